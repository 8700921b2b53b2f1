/*
 * Decompresses a complete in-memory GZIP stream into a byte array sized from the stream's trailer.
 * decompress skips the header, reads the stored output length, then decodes DEFLATE blocks until
 * one is flagged final. For each Huffman block it builds a tree with buildHuffmanTable and walks
 * it bit by bit with decodeSymbol. readBits and decodeSymbol share the static inputPos, bitBuffer
 * and bitCount and read bits least significant first, so only one decompression can run at a time
 * and every read must go through them in stream order.
 */
import java.io.IOException;

/**
 * Pure Java GZIP/DEFLATE decompressor for J2ME.
 * Decodes stored, fixed Huffman and dynamic Huffman blocks.
 */
public class GzipInflater {

    /**
     * Indexed by length symbol minus 257; decompress rejects indices 29 and 30, so the last two
     * entries are never read.
     */
    public static final int[] lengthExtraBits = new int[] {
        0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2,
        3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0, 99, 99};
    /**
     * Base match length per length symbol; for example symbol 266 gives index 9, base 13 plus one
     * extra bit, so a length of 13 or 14.
     */
    public static final int[] lengthBase = new int[] {
        3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31,
        35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258, 0, 0};
    /**
     * Extra bit counts for distance symbols 0 to 29; symbols 30 and 31, which fixed blocks can
     * produce, are rejected before these tables are read.
     */
    public static final int[] distExtraBits = new int[] {
        0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6,
        7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13};
    /**
     * Base distances; for example symbol 4 gives 5 plus one extra bit, so 5 or 6 bytes back.
     */
    public static final int[] distBase = new int[] {
        1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193,
        257, 385, 513, 769, 1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289,
        16385, 24577};
    /**
     * Order in which a dynamic block header lists the 3-bit lengths of the code-length alphabet;
     * entries beyond hclen stay zero.
     */
    public static final int[] codeLengthOrder = new int[] {
        16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15};

    /**
     * Index of the next unread input byte; bitBuffer holds the byte last loaded and bitCount how
     * many of its bits are used, with 0 meaning the next read loads a fresh byte.
     */
    public static int inputPos;
    public static int bitBuffer;
    public static int bitCount;

    public static byte[] decompress(byte[] gzipData) throws IOException {
        // Resets the shared reader state, since an earlier call can leave it partway through a
        // byte.
        inputPos = 0;
        bitBuffer = 0;
        bitCount = 0;

        // Parse GZIP header
        int magic = readBits(gzipData, 16);
        // Bits are read low byte first, so the magic bytes 1F 8B arrive as 0x8B1F.
        if (magic != 0x8B1F) {
            throw new IOException("Invalid GZIP format");
        }

        int compressionMethod = readBits(gzipData, 8);
        if (compressionMethod != 8) {
            throw new IOException("Invalid GZIP format");
        }

        // Every header read covers whole bytes, so bitCount is back to 0 here and inputPos can be
        // moved directly past fields.
        int flags = readBits(gzipData, 8);
        inputPos += 6; // skip mtime, extra flags, OS

        // FEXTRA
        if ((flags & 0x04) != 0) {
            int xlen = readBits(gzipData, 16);
            inputPos += xlen;
        }
        // FNAME
        if ((flags & 0x08) != 0) {
            // Skips a zero-terminated string, including its terminator.
            while (gzipData[inputPos++] != 0) {}
        }
        // FCOMMENT
        if ((flags & 0x10) != 0) {
            while (gzipData[inputPos++] != 0) {}
        }
        // FHCRC
        if ((flags & 0x02) != 0) {
            inputPos += 2;
        }

        // Read expected output size from trailer
        int dataStart = inputPos;
        // The last four bytes hold the uncompressed length modulo 2^32; they are read as two
        // little-endian halves and the position is restored afterwards.
        inputPos = gzipData.length - 4;
        int outputSize = readBits(gzipData, 16) | (readBits(gzipData, 16) << 16);
        inputPos = dataStart;

        // DEFLATE cannot expand data by more than 1032:1
        if (outputSize < 0 || (long) outputSize > (long) gzipData.length * 1032L) {
            throw new IOException("Invalid GZIP format");
        }

        // The buffer has the exact size, so every write below checks against its length instead of
        // growing it.
        byte[] output = new byte[outputSize];
        int outputPos = 0;

        // DEFLATE
        int bfinal;
        do {
            // Each block starts with a final-block flag and a 2-bit type; 0 is stored, 2 is
            // dynamic, and any other value, including 3, takes the fixed-code path.
            bfinal = readBits(gzipData, 1);
            int btype = readBits(gzipData, 2);

            if (btype == 0) {
                // Stored block
                bitCount = 0; // align to byte boundary
                // Resetting bitCount drops the unread bits of the current byte, so this read
                // starts at the byte at inputPos; the NLEN field that follows is skipped.
                int len = readBits(gzipData, 16);
                readBits(gzipData, 16); // nlen
                // Both the free output space and the remaining input must hold len bytes before
                // the copy.
                if (len > output.length - outputPos || len > gzipData.length - inputPos) {
                    throw new IOException("Invalid GZIP format");
                }
                System.arraycopy(gzipData, inputPos, output, outputPos, len);
                inputPos += len;
                outputPos += len;
            } else {
                int[] lengthTable;
                int[] distTable;

                if (btype == 2) {
                    // These give 257 to 288 literal/length codes, 1 to 32 distance codes and 4 to
                    // 19 code-length codes.
                    int hlit = readBits(gzipData, 5) + 257;
                    int hdist = readBits(gzipData, 5) + 1;
                    int hclen = readBits(gzipData, 4) + 4;

                    byte[] codeLengths = new byte[19];
                    for (int i = 0; i < hclen; i++) {
                        codeLengths[codeLengthOrder[i]] = (byte) readBits(gzipData, 3);
                    }

                    // Max symbol 18 covers the 19-symbol code-length alphabet.
                    int[] codeTable = buildHuffmanTable(codeLengths, 18);

                    // The literal/length and distance code lengths are one sequence, so a repeat
                    // may run on from one into the other.
                    byte[] allLengths = readCodeLengths(gzipData, codeTable, hlit + hdist);
                    byte[] litLenLengths = new byte[hlit];
                    System.arraycopy(allLengths, 0, litLenLengths, 0, hlit);
                    lengthTable = buildHuffmanTable(litLenLengths, hlit - 1);

                    byte[] distLengths = new byte[hdist];
                    System.arraycopy(allLengths, hlit, distLengths, 0, hdist);
                    distTable = buildHuffmanTable(distLengths, hdist - 1);
                } else {
                    // Fixed Huffman codes
                    byte[] fixedLitLengths = new byte[288];
                    // Fixed code: symbols 0-143 use 8 bits, 144-255 use 9, 256-279 use 7 and
                    // 280-287 use 8.
                    for (int i = 0; i < 144; i++) fixedLitLengths[i] = 8;
                    for (int i = 144; i < 256; i++) fixedLitLengths[i] = 9;
                    for (int i = 256; i < 280; i++) fixedLitLengths[i] = 7;
                    for (int i = 280; i < 288; i++) fixedLitLengths[i] = 8;
                    lengthTable = buildHuffmanTable(fixedLitLengths, 287);

                    byte[] fixedDistLengths = new byte[32];
                    // All 32 fixed distance codes have 5 bits; symbols 30 and 31 enter the tree
                    // but are rejected when decoded.
                    for (int i = 0; i < fixedDistLengths.length; i++) fixedDistLengths[i] = 5;
                    distTable = buildHuffmanTable(fixedDistLengths, 31);
                }

                // Decode symbols
                int symbol;
                // Symbol 256 ends the block; a lower symbol is a literal byte, a higher one a
                // length code followed by a distance code.
                while ((symbol = decodeSymbol(gzipData, lengthTable)) != 256) {
                    if (symbol > 256) {
                        // Length/distance pair
                        int lenIndex = symbol - 257;
                        if (lenIndex >= 29) {
                            throw new IOException("Invalid GZIP format");
                        }
                        int length = lengthBase[lenIndex];
                        int extra;
                        if ((extra = lengthExtraBits[lenIndex]) > 0) {
                            length += readBits(gzipData, extra);
                        }

                        int distIndex = decodeSymbol(gzipData, distTable);
                        if (distIndex >= distBase.length) {
                            throw new IOException("Invalid GZIP format");
                        }
                        int distance = distBase[distIndex];
                        if ((extra = distExtraBits[distIndex]) > 0) {
                            distance += readBits(gzipData, extra);
                        }
                        // A match may reach back only into bytes already written and must fit in
                        // the remaining output.
                        if (distance > outputPos || length > output.length - outputPos) {
                            throw new IOException("Invalid GZIP format");
                        }

                        // Copy from output buffer (handles overlapping)
                        int copyPos = outputPos - distance;
                        // When distance is shorter than length the regions overlap, so the copy
                        // goes in chunks from a fixed copyPos, each chunk doubling the repeated
                        // run. For distance 1 and length 5: copy 1 byte, then 2, then distance 4
                        // exceeds the remaining 2, which the final copy takes.
                        while (distance < length) {
                            System.arraycopy(output, copyPos, output, outputPos, distance);
                            outputPos += distance;
                            length -= distance;
                            distance <<= 1;
                        }
                        System.arraycopy(output, copyPos, output, outputPos, length);
                        outputPos += length;
                    } else {
                        if (outputPos >= output.length) {
                            throw new IOException("Invalid GZIP format");
                        }
                        output[outputPos++] = (byte) symbol;
                    }
                }
            }
        } while (bfinal == 0);

        return output;
    }

    /**
     * Returns the next n bits, least significant first, as an unsigned value. If the current byte
     * is used up it loads a new one, then appends whole bytes until it holds at least n bits. For
     * bitCount 5 and n 6: 3 bits come from the old byte, the next byte is shifted left by 3, and
     * bitCount becomes (5+6)&7 = 3.
     */
    private static int readBits(byte[] data, int n) {
        int value;
        if (bitCount == 0) {
            bitBuffer = data[inputPos++] & 0xFF;
            value = bitBuffer;
        } else {
            value = bitBuffer >> bitCount;
        }
        int have = 8 - bitCount;
        while (have < n) {
            bitBuffer = data[inputPos++] & 0xFF;
            value |= bitBuffer << have;
            have += 8;
        }
        // A result of 0 means the last loaded byte is fully used and the next read loads another.
        bitCount = (bitCount + n) & 7;
        return value & ((1 << n) - 1);
    }

    /**
     * Walks the tree from the root, one input bit per step: a clear bit follows the child index in
     * the high half, a set bit the one in the low half. Inner nodes are non-negative and a leaf
     * has bit 31 set, so the loop stops at the first negative entry and returns its low 16 bits as
     * the symbol.
     */
    private static int decodeSymbol(byte[] data, int[] table) {
        int node = table[0];
        while (node >= 0) {
            if (bitCount == 0) {
                bitBuffer = data[inputPos++] & 0xFF;
            }
            node = (bitBuffer & (1 << bitCount)) == 0 ? table[node >> 16] : table[node & 0xFFFF];
            bitCount = (bitCount + 1) & 7;
        }
        return node & 0xFFFF;
    }

    /**
     * Decodes count lengths with the code-length tree: 0-15 are literal lengths, 16 repeats the
     * previous length 3-6 times, 17 writes 3-10 zeros and 18 writes 11-138 zeros. A repeat can
     * follow a repeat because prevCode is set to the value just written.
     */
    private static byte[] readCodeLengths(byte[] data, int[] codeTable, int count) {
        byte[] result = new byte[count];
        int index = 0;
        int i = 0;
        int prevCode = 0;
        while (i < count) {
            int code = decodeSymbol(data, codeTable);
            if (code >= 16) {
                int repeat;
                if (code == 16) {
                    repeat = 3 + readBits(data, 2);
                    code = prevCode;
                } else if (code == 17) {
                    repeat = 3 + readBits(data, 3);
                    code = 0;
                } else {
                    repeat = 11 + readBits(data, 7);
                    code = 0;
                }
                while (repeat-- > 0) {
                    result[i++] = (byte) code;
                }
            } else {
                result[i++] = (byte) code;
            }
            prevCode = code;
        }
        return result;
    }

    /**
     * Build Huffman decode table as a bit-packed tree.
     * Each node is an int where:
     *   - inner nodes are packed: (childForBit0 << 16) | childForBit1
     *   - leaf nodes have bit 31 set: 0x80000000 | symbol
     */
    private static int[] buildHuffmanTable(byte[] codeLengths, int maxSymbol) {
        // Counts how many symbols use each length, from 0 to 16.
        int[] bl_count = new int[17];
        int i;
        for (i = 0; i < codeLengths.length; i++) {
            bl_count[codeLengths[i]]++;
        }

        // Zero-length symbols are unused and must not take up codes.
        bl_count[0] = 0;
        int[] nextCode = new int[17];
        // Canonical codes: the first code of each length is the previous length's first code plus
        // its count, shifted left. For lengths 2,1,3,3 on symbols 0-3 this gives first codes 0, 2
        // and 6 for lengths 1-3, so symbol 1 gets 0, symbol 0 gets 10, and symbols 2 and 3 get 110
        // and 111.
        int code = 0;
        for (int bits = 1; bits <= 16; bits++) {
            code = (code + bl_count[bits - 1]) << 1;
            nextCode[bits] = code;
        }

        // Node 0 is the root and is never a child, so a child index of 0 marks an empty branch.
        int[] tree = new int[(maxSymbol << 1) + 16];
        int treeSize = 1; // next free slot (0 is root)

        for (int sym = 0; sym <= maxSymbol; sym++) {
            int len = codeLengths[sym];
            if (len == 0) continue;

            // Symbols of equal length take consecutive codes in symbol order.
            code = nextCode[len];
            nextCode[len]++;

            int node = 0;
            // Code bits are placed from the most significant down, the order in which decodeSymbol
            // reads them from the stream.
            for (int bit = len - 1; bit >= 0; bit--) {
                if ((code & (1 << bit)) == 0) {
                    int child = tree[node] >> 16;
                    if (child == 0) {
                        tree[node] |= treeSize << 16;
                        node = treeSize++;
                    } else {
                        node = child;
                    }
                } else {
                    int child = tree[node] & 0xFFFF;
                    if (child == 0) {
                        tree[node] |= treeSize;
                        node = treeSize++;
                    } else {
                        node = child;
                    }
                }
            }
            tree[node] = 0x80000000 | sym;
        }

        return tree;
    }
}
