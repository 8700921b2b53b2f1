import static org.junit.Assert.*;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

public class SubmitTest {
    private static void type(String text) throws Exception {
        ((TextBox) Emulator.fire(TextBox.class)).setString(text);
        Emulator.answer(TextBox.class, "OK");
        Thread.sleep(300);
    }

    @Test
    public void loggingInSendsTheFieldsAndTheNextStartOpensTheCatalog() throws Exception {
        Emulator.startPortal();
        Emulator.start();
        Form start = Emulator.screen("start");
        while (start.focusedItem != start.getChild(3)) Emulator.press(Emulator.DOWN);
        type("bob");
        while (start.focusedItem != start.getChild(5)) Emulator.press(Emulator.DOWN);
        type("secret");
        Emulator.press(Emulator.SOFT_RIGHT);
        Form catalog = Emulator.screen("catalog");
        assertEquals("bob", ((TextItem) catalog.getChild(0)).text);
        assertTrue(Main.queryString.startsWith("&uid=bob&password=secret&tid="));

        Main.stopLoop();
        Emulator.waitFor("the MIDlet to end", new Emulator.Condition() {
            public boolean holds() {
                return Main.instance == null;
            }
        });
        Main.mainThread = null;
        Main.queryString = null;
        Main.pageContext.reset();
        Emulator.start();
        assertEquals("bob", ((TextItem) Emulator.screen("catalog").getChild(0)).text);
    }
}
