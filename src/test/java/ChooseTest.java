/*
 * Opens a page holding a combo box, a check box and a two-button radio group, and drives them with
 * keys. Fire toggles the check box. Fire on the second radio button selects it in the group. Fire
 * on the combo box opens a system List, and its OK sets the chosen text and index.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class ChooseTest {
    @Test
    public void aListChoiceShowsAndCheckAndRadioToggle() throws Exception {
        Emulator.start();
        Emulator.open("package://xml/choose.xml");
        Form form = Emulator.screen("choose");
        ComboBox fruit = (ComboBox) form.getChild(0);
        CheckBox agree = (CheckBox) form.getChild(1);
        RadioGroup size = (RadioGroup) form.getChild(2);
        RadioButton small = (RadioButton) size.getChild(0), large = (RadioButton) size.getChild(1);
        assertEquals("apple", fruit.selectedText);
        assertTrue(small.checked);

        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        assertSame(agree, form.focusedItem);
        Emulator.press(Emulator.FIRE);
        assertTrue(agree.checked);
        Emulator.press(Emulator.FIRE);
        assertFalse(agree.checked);

        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        assertSame(large, form.focusedItem);
        // Checking large must clear small and set the group's selectedIndex to 1.
        Emulator.press(Emulator.FIRE);
        assertTrue(large.checked);
        assertFalse(small.checked);
        assertEquals(1, size.selectedIndex);

        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.UP);
        assertSame(fruit, form.focusedItem);
        ((List) Emulator.fire(List.class)).setSelectedIndex(2, true);
        Emulator.answer(List.class, "OK");
        // OK also leads to the form named second, which must be showing before the choice is read.
        Emulator.screen("second");
        assertEquals("plum", fruit.selectedText);
        assertEquals(2, fruit.selectedIndex);
    }
}
