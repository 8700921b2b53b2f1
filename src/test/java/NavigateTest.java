/*
 * Opens a navigation page three times. The focused link and the right soft key each lead to the
 * form named second, with the page left behind on top of the history. A link to a page that does
 * not exist shows the error form and leaves that page as current.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class NavigateTest {
    @Test
    public void eventsOpenTheirPagesAndAFailedPageShowsTheErrorPage() throws Exception {
        Emulator.start();
        Emulator.open("package://xml/nav.xml");
        Emulator.press(Emulator.FIRE);
        Emulator.screen("second");
        assertEquals("package://xml/nav.xml", Main.pageHistory.peek());

        Emulator.open("package://xml/nav.xml");
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.screen("second");

        Emulator.open("package://xml/nav.xml");
        // Two presses down reach the third link, whose page is missing.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.screen("error");
        assertEquals("package://xml/missing.xml", Main.currentPage);
    }
}
