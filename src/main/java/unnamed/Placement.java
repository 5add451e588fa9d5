package unnamed;

/**
 * Offsets are bytes, so each stays within -128..127.
 */
public final class Placement {
   public static Placement[] leftSlots;
   public static Placement[] rightSlots;
   public NullTermString tile;
   public int index;
   public byte offsetX;
   public byte offsetY;

   public Placement(NullTermString tile, int index, byte offsetX, byte offsetY) {
      this.tile = tile;
      this.index = index;
      this.offsetX = offsetX;
      this.offsetY = offsetY;
   }
}
