import static org.junit.Assert.*;

import org.junit.Test;

public class PageErrorsTest {
    @Test
    public void aPageThatDoesNotParseShowsNothingAndLeavesItsReason() throws Exception {
        Emulator.start();
        RichState state = new RichState();
        assertTrue(FormLoader.loadForm("package://xml/bad.xml", null, null, state));
        assertTrue(FormLoader.errorLog, FormLoader.errorLog.indexOf("(position:1:81) caused by") > 0);
        assertTrue(FormLoader.loadForm("package://xml/unknown.xml", null, null, state));
        assertTrue(FormLoader.errorLog, FormLoader.errorLog.indexOf("unknown element TWindow") > 0);
        assertTrue(state.elements.isEmpty());
        assertFalse(state.closed);
        assertEquals("start", Desktop.currentScreen.name);
    }
}
