/*
 * Runs page scripts from soft keys. Left goes back to the page before. Right clears the history
 * and ends the MIDlet, after which the script engine refuses further scripts.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ScriptTest {
    @Test
    public void scriptsGoBackClearTheHistoryAndExit() throws Exception {
        Emulator.start();
        Emulator.open("package://xml/second.xml");
        Emulator.open("package://xml/script.xml");
        // With second.xml opened before script.xml, the back script must return to the form named
        // second.
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.screen("second");
        Emulator.open("package://xml/script.xml");
        assertFalse(Main.pageHistory.isEmpty());
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor("the MIDlet to end", new Emulator.Condition() {
            public boolean holds() {
                return Main.instance == null && Desktop.stopped;
            }
        });
        assertTrue(Main.pageHistory.isEmpty());
        // Once the MIDlet has ended, execute answers false.
        assertFalse(Main.scriptEngine.execute("jump".toCharArray(), Main.pageContext.elements));
    }
}
