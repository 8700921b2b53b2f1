/*
 * Checks RecordBuffer, a store of byte records read back by name and by the number given when
 * written, kept within a byte size of 200 with the oldest record dropped first, and whose records
 * outlast close and a new instance.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class BufferTest {
    @Test
    public void theBufferKeepsRecordsByTimeWithinItsSizeOldestFirstOut() throws Exception {
        Emulator.start();
        RecordBuffer buffer = new RecordBuffer(200);
        buffer.writeRecord("a", new byte[100], 1);
        buffer.writeRecord("b", new byte[60], 2);
        assertEquals(100, buffer.readRecord("a", 1).length);
        assertNull(buffer.readRecord("a", 2));
        // a (100 bytes) and b (60) fill 160 of 200; adding c's 60 would make 220, so a, the
        // oldest, goes.
        buffer.writeRecord("c", new byte[60], 3);
        assertNull(buffer.readRecord("a", 1));
        assertEquals(60, buffer.readRecord("b", 2).length);
        // Writing b again at 4 replaces its record at 2.
        buffer.writeRecord("b", new byte[10], 4);
        assertNull(buffer.readRecord("b", 2));
        // 500 bytes exceed the whole 200, so nothing is kept.
        buffer.writeRecord("huge", new byte[500], 5);
        assertNull(buffer.readRecord("huge", 5));
        buffer.close();
        RecordBuffer reopened = new RecordBuffer(200);
        assertEquals(10, reopened.readRecord("b", 4).length);
        assertEquals(60, reopened.readRecord("c", 3).length);
    }
}
