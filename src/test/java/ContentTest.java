import static org.junit.Assert.*;

import org.junit.Test;

public class ContentTest {
    @Test
    public void contentWidgetsLayOutTheirImagesTablesAndMarkup() throws Exception {
        Emulator.start();
        Emulator.open("package://xml/content.xml");
        Form form = Emulator.screen("content");
        Panel panel = (Panel) form.getChild(0);
        ImageItem fitted = (ImageItem) panel.getChild(0);
        assertEquals(fitted.innerWidth, fitted.image.getWidth());
        assertEquals(fitted.innerHeight, fitted.image.getHeight());
        final Animation animation = (Animation) panel.getChild(1);
        final int frame = animation.framePosition;
        Emulator.waitFor("the next frame", new Emulator.Condition() {
            public boolean holds() {
                return animation.framePosition != frame;
            }
        });

        ImageItem square = (ImageItem) form.getChild(1);
        assertEquals(form.innerWidth, square.width);
        assertEquals(square.width, square.height);

        ProgressBar bar = (ProgressBar) form.getChild(3);
        assertEquals((bar.innerWidth + 1) / 2, (bar.value * bar.scale) >> 16);

        GridLayout table = (GridLayout) form.getChild(4);
        Cell a = table.getCell(0, 0), b = table.getCell(1, 0), c = table.getCell(2, 0);
        assertEquals(table.innerWidth * 40 / 100, a.width);
        assertEquals(30, b.width);
        assertEquals(table.innerWidth, c.x + c.width);
        assertEquals(0, table.getCell(0, 1).height);
        assertEquals(table.getCell(1, 1).y + table.getCell(1, 1).height, a.y + a.height);
        assertEquals(table.innerWidth, table.getCell(1, 1).x + table.getCell(1, 1).width);
        assertEquals(0, table.getCell(2, 1).width);

        RichTextList rich = (RichTextList) form.getChild(5);
        RichText bold = (RichText) rich.items.elementAt(1);
        assertEquals("bold", bold.text);
        assertEquals(1, bold.font.getStyle());
        assertTrue(rich.items.lastElement() instanceof RichImage);
        assertTrue(rich.height > 2 * bold.height);
    }
}
