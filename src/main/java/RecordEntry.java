/**
 * Holds a key, a timestamp, a Widget value and int flags; the three-argument constructor sets
 * flags to 0.
 */
public class RecordEntry {
	public String key;
	public long timestamp;
	public Widget value;
	public int flags;
	public RecordEntry(String key, long timestamp, Widget value) {
		this.key = key;
		this.timestamp = timestamp;
		this.value = value;
		this.flags = 0;
	}
	public RecordEntry(String key, long timestamp, Widget value, int flags) {
		this.key = key;
		this.timestamp = timestamp;
		this.value = value;
		this.flags = flags;
	}
}
