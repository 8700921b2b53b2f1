import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

public class UploadTest {
    /**
     * Presses down at most eight times until the wanted entry has focus, then fires it; the
     * assertion catches an entry never reached.
     */
    private static void choose(Form dialog, String entry) throws Exception {
        for (int i = 0; i < 8 && !entry.equals(dialog.focusedItem.text); i++) Emulator.press(Emulator.DOWN);
        assertEquals(entry, dialog.focusedItem.text);
        Emulator.press(Emulator.FIRE);
    }

    @Test
    public void aChosenFileIsPostedToThePortalWhichAnswersWithItsSize() throws Exception {
        // The folder sits under the emulator's file system in the new home, where the dialog lists
        // it as c, then photos.
        File folder = new File(Emulator.startPortal(), ".microemulator/filesystem/c/photos");
        folder.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(folder, "cat.jpg"));
        out.write(new byte[3001]);
        out.close();
        Emulator.start();
        Emulator.open("http://web2-stable.portal.example/jbox-web/trunk/web/jbox.php?service=catalog&action=first");
        Emulator.screen("catalog");
        Emulator.press(Emulator.SOFT_RIGHT);
        Form dialog = Emulator.screen("files");
        choose(dialog, "c");
        choose(dialog, "photos");
        choose(dialog, "cat.jpg");
        // The confirmation form's first StringItem must mention the size, surrounded by spaces.
        javax.microedition.lcdui.Form question = (javax.microedition.lcdui.Form) Emulator.answer(javax.microedition.lcdui.Form.class, "Да");
        assertTrue(((javax.microedition.lcdui.StringItem) question.get(0)).getText().indexOf(" 3001 ") > 0);
        Form answer = Emulator.screen("uploaded");
        assertEquals("3001 bytes", ((TextItem) answer.getChild(0)).text);
    }
}
