/*
 * Computes MD5 digests from the 4-byte groups DigestBase passes to processBlock and processLength.
 * processBlock packs each group into a little-endian word and runs the 64-step compression
 * whenever 16 words are waiting; processLength places the 64-bit message bit length in words 14
 * and 15; digest writes the state a, b, c, d out and resets. State and word buffer belong to the
 * instance, so one instance hashes one message at a time.
 */
package unnamed;

/**
 * MD5 (RFC 1321) over the 4-byte words that DigestBase hands on.
 */
public final class Md5 extends DigestBase {
    /**
     * Four rotation amounts per round, chosen in processFinalBlock by (i / 16) * 4 + i % 4.
     */
    private static final int[] SHIFTS = {7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21};
    private static final int[] SINES = new int[64];

    static {
        for (int i = 0; i < 64; i++) {
            // The value floor(|sin(i + 1)| * 2^32) needs 32 unsigned bits, so it goes through long
            // and keeps the low 32 bits; a direct cast to int would clamp at Integer.MAX_VALUE.
            SINES[i] = (int) (long) (Math.abs(Math.sin(i + 1)) * 4294967296.0);
        }
    }

    private int a, b, c, d;
    private int[] words = new int[16];
    private int wordCount;

    public Md5() {
        reset();
    }

    public void reset() {
        super.reset();
        a = 0x67452301;
        b = 0xefcdab89;
        c = 0x98badcfe;
        d = 0x10325476;
        wordCount = 0;
        for (int i = 0; i < 16; i++) {
            words[i] = 0;
        }
    }

    protected void processBlock(byte[] buf, int offset) {
        words[wordCount++] = (buf[offset] & 0xff) | ((buf[offset + 1] & 0xff) << 8)
                | ((buf[offset + 2] & 0xff) << 16) | ((buf[offset + 3] & 0xff) << 24);
        if (wordCount == 16) {
            processFinalBlock();
        }
    }

    protected void processLength(long bitLength) {
        // Only 15 words can be waiting here, since 16 are compressed at once; with 15 there is no
        // room for the two length words, so that block is compressed and the length goes into a
        // fresh, zeroed block.
        if (wordCount > 14) {
            processFinalBlock();
        }
        words[14] = (int) bitLength;
        words[15] = (int) (bitLength >>> 32);
        // Marks the block full; the compression of this last block is not run here.
        wordCount = 16;
    }

    protected void processFinalBlock() {
        int aa = a, bb = b, cc = c, dd = d;
        for (int i = 0; i < 64; i++) {
            int f, g;
            if (i < 16) {
                f = (bb & cc) | (~bb & dd);
                g = i;
            } else if (i < 32) {
                f = (dd & bb) | (~dd & cc);
                // For example i = 17 gives g = 86 % 16 = 6 and a rotation of SHIFTS[5] = 9.
                g = (5 * i + 1) % 16;
            } else if (i < 48) {
                f = bb ^ cc ^ dd;
                g = (3 * i + 5) % 16;
            } else {
                f = cc ^ (bb | ~dd);
                g = (7 * i) % 16;
            }
            int sum = aa + f + SINES[i] + words[g];
            int shift = SHIFTS[(i / 16) * 4 + i % 4];
            aa = dd;
            dd = cc;
            cc = bb;
            // A left rotation of sum by shift; the registers then move on, with a taking d, d
            // taking c and c taking b.
            bb = bb + ((sum << shift) | (sum >>> (32 - shift)));
        }
        a += aa;
        b += bb;
        c += cc;
        d += dd;
        // Zeroing the words keeps unused positions at zero for the block that follows.
        wordCount = 0;
        for (int i = 0; i < 16; i++) {
            words[i] = 0;
        }
    }

    /**
     * Finishes the message, writes the 16-byte digest at out[offset] and resets for the next one.
     */
    public final void digest(byte[] out, int offset) {
        finish();
        int[] state = {a, b, c, d};
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                // Each state word is written low byte first, a first, giving 16 bytes.
                out[offset + i * 4 + j] = (byte) (state[i] >>> (8 * j));
            }
        }
        reset();
    }
}
