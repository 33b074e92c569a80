package unnamed;

//******************************************************************************
// Abstract class DigestBase buffers input into 4-byte words and pads the message
// before handing it to a concrete digest implementation
//******************************************************************************
public abstract class DigestBase {
    // total number of bytes processed in the current message
    private long byteCount;

    // buffers holding the partial word being processed
    private byte[] buffer = new byte[4];
    /**
     * Holds 0 to 3 between calls and returns to 0 each time a full word is processed.
     */
    private int bufferOffset = 0;


   /**
    * processBlock called when the 4-byte buffer (one 32-bit word) is full
    * @param buf byte array repersenting the 4-byte block
    * @param offset integer offset within buf where block starts
    */
    protected abstract void processBlock(byte[] buf, int offset);

    /**
     * Called once from finish with the message length in bits, after padding has emptied the
     * buffer.
     */
    protected abstract void processLength(long byteCount);
    protected abstract void processFinalBlock();


    // Constructor
    protected DigestBase() {
    }


  /**
   * Add a single byte to the 1-word buffer, call {@code processBlock} if needed
     *
     * @param b byte to add
     */
    private void feedByte(byte b) {
        buffer[bufferOffset++] = b;
        if (bufferOffset == buffer.length) {
            processBlock(buffer, 0);
            bufferOffset = 0;
        }
        // Counts every byte fed, including the padding bytes that finish adds.
        byteCount++;
    }


  /**
   * Updates the hash value with the given input data
   *
   * @param input bytes to process
   * @param offset position in buf the of the first byte of input
   * @param length length of input after offset
   */
  public final void update (byte [] input, int offset, int length) {
        //feed bytes to fill current word
        while (bufferOffset != 0 && length > 0) {
            feedByte(input[offset++]);
            length--;
        }
        // process whole input words
        while (length > buffer.length) {
            processBlock(input, offset);
            offset += buffer.length;
            length -= buffer.length;
            // These bytes bypass feedByte, so the count has to be advanced here.
            byteCount += buffer.length;
        }
        // complete last partial buffer
        while (length > 0) {
            feedByte(input[offset++]);
            length--;
        }
    }

  /**
   * Indicates no more data will be processed, finish the calcualtion
   */
  public final void finish () {
        // calculate bit length before we add padding bytes
        long bitLength = byteCount << 3;
        // Append a 1 bit then zeros up to the next word boundary
        feedByte((byte) (1 << 7));
        // After 5 bytes the 0x80 lands at offset 1 and two zeros complete the word. After 3 bytes
        // the 0x80 completes it and no zeros follow.
        while (bufferOffset != 0){
            feedByte((byte) 0);
        }
        // Append Length
        processLength(bitLength);
        // complete last block
        processFinalBlock();
    }


  /**
   * Reset state for start of a new input stream.
   */
  public void reset() {
        byteCount = 0;
        bufferOffset = 0;
        for (int c = 0; c < buffer.length; c++){
            buffer [c] = 0;
        }
    }

}
