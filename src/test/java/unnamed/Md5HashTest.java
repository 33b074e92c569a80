/*
 * Checks that Md5Hash, given a byte array, prints the well-known 32-digit lowercase hex MD5 digest
 * through toString.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Md5HashTest {
    @Test
    public void givesTheStandardDigests() {
        // Empty input: the digest comes from padding alone.
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", new Md5Hash("".getBytes()).toString());
        assertEquals("900150983cd24fb0d6963f7d28e17f72", new Md5Hash("abc".getBytes()).toString());
        assertEquals("9e107d9d372bb6826bd81d3542a419d6",
                new Md5Hash("The quick brown fox jumps over the lazy dog".getBytes()).toString());
        // Eighty bytes need more than one 64-byte MD5 block.
        assertEquals("57edf4a22be3c955ac49da2e2107b67a",
                new Md5Hash("12345678901234567890123456789012345678901234567890123456789012345678901234567890".getBytes()).toString());
    }
}
