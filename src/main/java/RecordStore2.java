public class RecordStore2 {
	public RecordStore2(int max) {
	}
	public final void writeRecord(String id, byte[] data, long time) {
	}
	/**
	 * This always returns null, so callers must handle a missing record.
	 */
	public final byte[] readRecord(String id, long time) {
		return null;
	}
	public final void close() {
	}
}
