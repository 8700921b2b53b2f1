/*
 * Starts the MIDlet and checks the start form's title and texts. It checks that the session id was
 * stored in the record store and that the loading indicator has eight frames. It also checks that
 * some pixel in the title bar is white.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StartTest {
    @Test
    public void startKeepsTheSessionAndShowsTheStartPage() throws Exception {
        Emulator.start();
        Form start = Emulator.screen("start");
        assertEquals("package://xml/index.xml", Main.currentPage);
        assertEquals("Portal", start.text);
        assertEquals("Log in", start.texts[1]);
        RecordStore store = RecordStore.openRecordStore("oglodbase", false);
        byte[] record = store.getRecord(1);
        // The first byte of the record is the length of the text that follows.
        assertEquals("&tid=" + Main.sessionId, new String(record, 1, record[0]));
        assertEquals(8, ((Animation) Main.loadingIndicator.getChild(0)).images.size());
        // the title is drawn in the white bitmap font on the bar
        int[] row = new int[176];
        // Reads the screen row at y 10 and requires a white pixel among its first 40.
        Desktop.backBuffer.getRGB(row, 0, 176, 0, 10, 176, 1);
        boolean white = false;
        for (int i = 0; i < 40; i++) white |= (row[i] & 0xFFFFFF) == 0xFFFFFF;
        assertTrue(white);
    }
}
