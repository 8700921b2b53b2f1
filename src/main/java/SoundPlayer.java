import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Plays one sound at a time through static fields, so each new play stops the previous sound and
 * overwrites the state it used.
 */
public class SoundPlayer implements Runnable, PlayerListener {
	public static Player player = null;
	public static byte[] data = null;
	public static int type = 0;
	public static String[] mime = {"audio/midi", "audio/amr", "audio/x-wav", "audio/mpeg"};
	public static boolean done = false;
	private static final void reset() {
		player = null;
		data = null;
		type = 0;
	}
	public SoundPlayer(byte[] _data, int _type) {
		stop();
		data = _data;
		type = _type;
	}
	
	public void playerUpdate(Player p, String event, Object eventData) {
		// Events of a player that a newer sound has replaced leave the newer one playing.
		if (p != player || (event != PlayerListener.STOPPED) && (event != PlayerListener.END_OF_MEDIA) && (event != PlayerListener.ERROR)) return;
		stop();
	}
	public void run() {
		try {
			// type indexes mime: 0 MIDI, 1 AMR, 2 WAV, 3 MP3. Any other value throws, which sets
			// done and resets.
			player = Manager.createPlayer(new ByteArrayInputStream(data), mime[type]);
			player.addPlayerListener(this);
			player.realize();
			player.start();
			// This is set before polling so play() returns once playback starts. The thread then
			// waits until stop() clears player.
			done = true;
			while (player != null) Thread.sleep(500);
		} catch (Exception e) {
			done = true;
			if (player != null) player.close();
			reset();
		}
	}
	public static void play(byte[] data, int type) {
		try {
			done = false;
			// This blocks the caller until run() sets done, whether starting succeeded or failed.
			new Thread(new SoundPlayer(data, type)).start();
			while (!done) Thread.sleep(50);
		} catch (Exception e) {
		}
	}
	
	public static void stop() {
		if (player == null) return;
		try {
			player.stop();
			player.deallocate();
			player.close();
			reset();
		} catch (Exception e) {
			reset();
		}
	}
}
