/*
 * Presses down twelve times on a long form. Each press may scroll at most 24 pixels, with the
 * scroll bar value following the offset. Focus must change on at least six presses and end on the
 * selectable item Eight. Right and left switch to another form and back.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MoveTest {
    @Test
    public void downScrollsALongFormAtMost24PixelsAPressAndRightSwitchesForms() throws Exception {
        Emulator.start();
        Emulator.open("package://xml/move.xml");
        Form form = Emulator.screen("long");
        assertNotNull(form.scrollBar);
        int focusChanges = 0;
        Widget focused = form.focusedItem;
        // Every press is measured on its own, so a single jump over 24 pixels fails even if the
        // total is small.
        for (int i = 0; i < 12; i++) {
            int before = form.scrollOffset;
            Emulator.press(Emulator.DOWN);
            assertTrue(form.scrollOffset - before <= 24);
            assertEquals(form.scrollOffset, form.scrollBar.value);
            if (form.focusedItem != focused) focusChanges++;
            focused = form.focusedItem;
        }
        assertTrue(form.scrollOffset > 0);
        assertTrue(focusChanges >= 6);
        assertEquals("Eight", form.focusedItem.caption);
        assertTrue(form.isSelectable(form.focusedItem));
        // items scrolled above the view stay clipped below the title bar
        assertNotEquals(0xFFFFFF, Emulator.pixel(100, form.titleBarY + form.titleBarHeight - 3));

        // Right opens the form named other, and left must return to the long form.
        Emulator.press(Emulator.RIGHT);
        Emulator.screen("other");
        Emulator.press(Emulator.LEFT);
        Emulator.screen("long");
    }
}
