import static org.junit.Assert.*;

import org.junit.Test;

public class CacheTest {
    /**
     * True only when the form's first child is a rich list holding exactly one item, and that item
     * is an image.
     */
    private static boolean showsImage(String page, String form) throws Exception {
        Emulator.open(page);
        RichTextList list = (RichTextList) Emulator.screen(form).getChild(0);
        return list.items.size() == 1 && list.items.elementAt(0) instanceof RichImage;
    }

    @Test
    public void anImageIsTakenFromTheBufferWhileItsDateIsUnchanged() throws Exception {
        Emulator.startPortal();
        Emulator.start();
        assertTrue(showsImage("package://xml/cached.xml", "cached"));
        Emulator.portalServer.stop(0);
        assertTrue(showsImage("package://xml/cached.xml", "cached"));
        assertFalse(showsImage("package://xml/changed.xml", "changed"));
    }
}
