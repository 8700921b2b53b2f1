import static org.junit.Assert.*;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

public class SubmitTest {
    private static void type(String text) throws Exception {
        ((TextBox) Emulator.fire(TextBox.class)).setString(text);
        Emulator.answer(TextBox.class, "OK");
        Thread.sleep(300);
    }

    @Test
    public void loggingInSendsTheFieldsAndTheNextStartOpensTheCatalog() throws Exception {
        Emulator.startPortal();
        Emulator.start();
        Form start = Emulator.screen("start");
        while (start.focusedItem != start.getChild(3)) Emulator.press(Emulator.DOWN);
        type("bob");
        while (start.focusedItem != start.getChild(5)) Emulator.press(Emulator.DOWN);
        type("se\tcret");
        Emulator.press(Emulator.SOFT_RIGHT);
        Form catalog = Emulator.screen("catalog");
        assertEquals("bob", ((TextItem) catalog.getChild(0)).text);
        // the tab reaches the portal escaped, and comes back in a page attribute as a space
        assertTrue(Main.queryString, Main.queryString.startsWith("&uid=bob&password=se cret&tid="));

        Main.stopLoop();
        Emulator.waitFor("the MIDlet to end", new Emulator.Condition() {
            public boolean holds() {
                return Main.instance == null;
            }
        });
        // the static state a new start of the phone's VM would begin with, canvas included
        Main.mainThread = null;
        Main.canvas = new Desktop();
        Main.queryString = null;
        Main.pageContext.reset();
        Emulator.start();
        assertEquals("bob", ((TextItem) Emulator.screen("catalog").getChild(0)).text);
    }

    private int bits, count;
    private java.io.ByteArrayOutputStream deflated = new java.io.ByteArrayOutputStream();

    /** Writes a value's low n bits, first bit first; a Huffman code goes in from its top bit. */
    private void write(int value, int n, boolean code) {
        for (int i = 0; i < n; i++) {
            bits |= (code ? value >> (n - 1 - i) : value >> i) << count & 1 << count;
            if (++count == 8) {
                deflated.write(bits);
                bits = count = 0;
            }
        }
    }

    @Test
    public void aRepeatedCodeLengthMayRunOnFromTheLiteralsIntoTheDistances() throws Exception {
        write(1, 1, false); // the last block
        write(2, 2, false); // with its own codes
        write(0, 5, false); // 257 literal/length codes
        write(1, 5, false); // 2 distance codes
        write(14, 4, false); // 18 code length code lengths, in their order 16 17 18 0 8 7 9 6 10 5 11 4 12 3 13 2 14 1
        int[] order = {2, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 2};
        for (int i = 0; i < order.length; i++) write(order[i], 3, false);
        // codes 1 = 00, 2 = 01, 16 = 10, 18 = 11: 97 zeros, 'a' 1, 157 zeros, 255 2, then 2 three
        // times more for 256 and both distances
        write(3, 2, true); write(86, 7, false);
        write(0, 2, true);
        write(3, 2, true); write(127, 7, false);
        write(3, 2, true); write(8, 7, false);
        write(1, 2, true);
        write(2, 2, true); write(0, 2, false);
        write(0, 1, true); write(0, 1, true); write(3, 2, true); // 'a' = 0, 'a', end = 11
        write(0, 7, false);
        byte[] data = deflated.toByteArray();
        byte[] gzip = new byte[18 + data.length];
        gzip[0] = 0x1F; gzip[1] = (byte) 0x8B; gzip[2] = 8;
        System.arraycopy(data, 0, gzip, 10, data.length);
        gzip[gzip.length - 4] = 2;
        assertEquals("aa", new String(GzipInflater.decompress(gzip), "US-ASCII"));
    }
}
