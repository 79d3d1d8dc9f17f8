/**
 * Reads and writes single bytes, big-endian 32-bit ints and byte runs at one cursor in the array
 * given to setBuffer, which rewinds the cursor to 0; each call moves the cursor past the bytes it
 * used.
 */
public final class ByteStream {
  private int position;
  private byte[] buffer;
  
  public final void setBuffer(byte[] buf, int pos, int cap) {
    buffer = buf;
    position = 0;
  }
  
  public final int getPosition() {
    return position;
  }
  
  public final byte readByte() {
    return buffer[position++];
  }
  
  public final int readInt() {
    int c1 = buffer[position++];
    int c2 = buffer[position++];
    int c3 = buffer[position++];
    int c4 = buffer[position++];
    // Masking stops sign extension: bytes 0xFF 0 0 1 give 0xFF000001, a negative int.
    return ((c1 & 255) << 24) | ((c2 & 255) << 16) | ((c3 & 255) << 8) | (c4 & 255);
  }
  
  public final void readBytes(byte[] input, int position, int count) {
    Platform.copyArray(buffer, this.position, input, 0, count);
    this.position += count;
  }
  
  public final void writeByte(int i) {
    buffer[position++] = (byte)i;
  }
  
  public final void writeInt(int i) {
    buffer[position++] = (byte)(i >>> 24);
    buffer[position++] = (byte)(i >>> 16);
    buffer[position++] = (byte)(i >>> 8);
    buffer[position++] = (byte)i;
  }
  
  public final void writeBytes(byte[] output, int unused, int length) {
    Platform.copyArray(output, 0, buffer, position, length);
    position += length;
  }
}
