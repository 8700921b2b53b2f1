import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * A buffer of data kept by id and time in the MIDlet's record store "oglobuffer", at most max bytes
 * in all; the oldest records make room for new ones. Each record holds the id, the time and the data.
 */
public class RecordBuffer {
	public RecordStore store;
	public int max;
	public int size;
	// id -> {record id, time, record size}
	public Hashtable index = new Hashtable();

	public RecordBuffer(int max) {
		this.max = max;
		try {
			store = RecordStore.openRecordStore("oglobuffer", true);
			for (RecordEnumeration e = store.enumerateRecords(null, null, false); e.hasNextElement();) {
				int recordId = e.nextRecordId();
				byte[] record = store.getRecord(recordId);
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
				index.put(in.readUTF(), new long[] {recordId, in.readLong(), record.length});
				size += record.length;
			}
		} catch (Exception e) {
			store = null;
		}
	}
	public final void writeRecord(String id, byte[] data, long time) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeUTF(id);
			out.writeLong(time);
			out.write(data);
			byte[] record = bytes.toByteArray();
			if (store == null || record.length > max) return;
			remove(id);
			while (size + record.length > max) remove(oldest());
			index.put(id, new long[] {store.addRecord(record, 0, record.length), time, record.length});
			size += record.length;
		} catch (Exception e) {
		}
	}
	/**
	 * Returns null when the id is not kept, or is kept with another time.
	 */
	public final byte[] readRecord(String id, long time) {
		long[] entry = (long[]) index.get(id);
		if (store == null || entry == null || entry[1] != time) return null;
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord((int) entry[0])));
			in.readUTF();
			in.readLong();
			byte[] data = new byte[in.available()];
			in.readFully(data);
			return data;
		} catch (Exception e) {
			return null;
		}
	}
	private void remove(String id) throws Exception {
		long[] entry = (long[]) index.remove(id);
		if (entry == null) return;
		store.deleteRecord((int) entry[0]);
		size -= (int) entry[2];
	}
	private String oldest() {
		String oldest = null;
		for (Enumeration e = index.keys(); e.hasMoreElements();) {
			String id = (String) e.nextElement();
			if (oldest == null || ((long[]) index.get(id))[0] < ((long[]) index.get(oldest))[0]) oldest = id;
		}
		return oldest;
	}
	public final void close() {
		try {
			if (store != null) store.closeRecordStore();
		} catch (Exception e) {
		}
		store = null;
	}
}
