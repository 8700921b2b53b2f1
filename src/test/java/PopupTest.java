/*
 * Opens a popup menu from its owner form with the right soft key and fires its focused item, which
 * must open the form named second.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PopupTest {
    @Test
    public void aPopupMenuOpensAnchoredToItsOwnerAndItsItemOpensItsPage() throws Exception {
        Emulator.start();
        Emulator.open("package://xml/popup.xml");
        Form owner = Emulator.screen("owner");
        Emulator.press(Emulator.SOFT_RIGHT);
        Form menu = Emulator.screen("menu");
        // The menu's right and bottom edges end one pixel inside the owner's drawn area.
        assertEquals(owner.drawX + owner.innerWidth - 1, menu.x + menu.width);
        assertEquals(owner.drawY + owner.innerHeight - 1, menu.y + menu.height);
        assertEquals("Second", menu.focusedItem.text);
        Emulator.press(Emulator.FIRE);
        Emulator.screen("second");
    }
}
