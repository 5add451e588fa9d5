package unnamed;

public final class ByteSlice {
   public byte[] data;
   public int offset;
   public int length;

   public final void setData(byte[] _data, int newOffset, int _length) {
      this.data = _data;
      this.offset = newOffset;
      this.length = _length;
   }
}
