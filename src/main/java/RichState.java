/*
 * Holds layout flags and a Vector of elements; reset restores the initial values and empties the
 * list for reuse.
 */
import java.util.Vector;

public class RichState {
	public boolean loaded;
	public boolean pendingBreak;
	public boolean lineStart = true;
	public Vector elements;
	public RichState() {
		elements = new Vector();
	}
	public void reset() {
		loaded = false;
		pendingBreak = false;
		lineStart = true;
		elements.removeAllElements();
	}
}
