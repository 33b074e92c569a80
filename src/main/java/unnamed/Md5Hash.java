/*
 * Computes the MD5 digest of a byte array once, at construction, and renders it as 32 lowercase
 * hexadecimal characters. A single static Md5 engine is shared by all instances.
 */
package unnamed;

public final class Md5Hash {
    private static Md5 md5 = new Md5();
    private byte[] digest;
    
    public Md5Hash(final byte[] content) {
        try {
            md5.update(content, 0, content.length);            
            this.digest = new byte[16];
            md5.digest(this.digest, 0);
        } catch (Exception ex) { 
            ex.printStackTrace();
        }
    }
    
    public final String toString() {
        String digest = new String();
        
        for (int i=0; i<this.digest.length; i++) {
            // Single-digit bytes get a leading "0", so 0x0a gives "0a" and each of the 16 bytes
            // takes two characters.
            if (Integer.toHexString(0xFF & this.digest[i]).length() == 1) {
                digest += "0" + Integer.toHexString(0xFF & this.digest[i]);
            } else {
                digest += Integer.toHexString(0xFF & this.digest[i]);
            }
        }
        
        return digest;
    }
}
