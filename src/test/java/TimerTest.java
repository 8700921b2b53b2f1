/*
 * Passes only when the timer page leads to the form named second within the wait's ten seconds.
 */
import org.junit.Test;

public class TimerTest {
    @Test
    public void aTimerSendsEvent17AtItsInterval() throws Exception {
        Emulator.start();
        Emulator.open("package://xml/timer.xml");
        Emulator.screen("second");
    }
}
