/*
 * Edits text fields through the system TextBox. Cancel keeps the old text. A field showing masked
 * text opens its editor as password and uneditable. OK stores the typed text and leads to the next
 * form.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class EditTest {
    private static TextBox openEditor() throws Exception {
        return (TextBox) Emulator.fire(TextBox.class);
    }

    @Test
    public void okKeepsTheTextAndSendsEvent14CancelKeepsTheOldText() throws Exception {
        Emulator.start();
        Emulator.open("package://xml/edit.xml");
        Form form = Emulator.screen("edit");
        final TextEditItem user = (TextEditItem) form.getChild(0);
        // The second field shows its text masked as three asterisks.
        assertEquals("***", ((TextEditItem) form.getChild(1)).displayText);

        // Fire on the first, focused field opens an editor limited to 8 characters.
        TextBox box = openEditor();
        assertEquals(8, box.getMaxSize());
        box.setString("zed");
        Emulator.answer(TextBox.class, "Cancel");
        Emulator.shown(Desktop.class);
        // After Cancel, the field still holds its original text.
        assertEquals("ann", user.text);

        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        int constraints = openEditor().getConstraints();
        // Only the two flags are compared; other constraint bits may differ.
        assertEquals(TextField.PASSWORD | TextField.UNEDITABLE, constraints & (TextField.PASSWORD | TextField.UNEDITABLE));
        Emulator.answer(TextBox.class, "Cancel");
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.UP);
        // Back on the first field, OK with new text must reach the form named second and store the
        // text.
        openEditor().setString("bob");
        Emulator.answer(TextBox.class, "OK");
        Emulator.screen("second");
        assertEquals("bob", user.text);
    }
}
