/*
 * Names a region of a byte array by its start offset and length.
 */
package unnamed;

public final class ByteSlice {
   public byte[] data;
   public int offset;
   public int length;

   public final void setData(byte[] data, int offset, int length) {
      this.data = data;
      this.offset = offset;
      this.length = length;
   }
}
