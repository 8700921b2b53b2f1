/*
 * Runs script actions from a page. One sends a text message, which the sms stub writes to a
 * temporary log. One plays a WAV sound through SilentMixer. A second play replaces the first, and
 * a stop clears the player.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class SmsSoundTest {
    @Test
    public void aScriptSendsATextMessageAndPlaysASound() throws Exception {
        final File log = File.createTempFile("sms", ".log");
        // The property is set before the MIDlet starts so that the stub's send appends to this
        // file.
        System.setProperty("sms.log", log.getPath());
        Emulator.start();
        Emulator.open("package://xml/script.xml");
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the message", new Emulator.Condition() {
            public boolean holds() throws Exception {
                return log.length() > 0;
            }
        });
        assertEquals("5550100 hello there", new String(Files.readAllBytes(log.toPath()), "UTF-8").trim());
        assertTrue(SmsTextUtil.sent);

        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the sound", new Emulator.Condition() {
            public boolean holds() {
                return SoundPlayer.done && SoundPlayer.player != null;
            }
        });
        // The type and the byte count are read from SoundPlayer's fields once playback has been
        // reported done with a player present.
        assertEquals(2, SoundPlayer.type);
        assertEquals(16044, SoundPlayer.data.length);
        // a second sound closes the first, whose end, when it comes, leaves the second playing
        javax.microedition.media.Player first = SoundPlayer.player;
        long started = System.currentTimeMillis();
        Thread.sleep(500);
        Main.runScript("play 2 package://resource/tone.wav");
        // Exactly one clip is open, so playing the second sound closed the first.
        assertEquals(1, SilentMixer.open.size());
        // Sleeps until 2200 ms after the first player was taken, leaving the first clip room to
        // end, and then checks that the second player is still held.
        Thread.sleep(started + 2200 - System.currentTimeMillis());
        assertNotNull(SoundPlayer.player);
        assertNotSame(first, SoundPlayer.player);
        Main.runScript("stop");
        assertNull(SoundPlayer.player);
    }
}
