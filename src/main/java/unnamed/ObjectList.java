/*
 * Keeps objects in a growable array whose first size slots are in use and the rest are null.
 * Removal shifts later items down to keep their order and clears the freed last slot so it holds
 * no reference.
 */
package unnamed;

public final class ObjectList {
   public Object[] items;
   private int growStep;
   public int size;

   public ObjectList() {
      this(32, 32);
   }

   public ObjectList(int initialCapacity, int growStep) {
      this.items = new Object[initialCapacity];
      this.growStep = growStep;
   }

   /**
    * target must be below size, since only the array length bounds the read.
    */
   public final Object removeAt(int target) {
      Object removed = this.items[target];

      for(int index = target + 1; index < this.size; ++index) {
         this.items[index - 1] = this.items[index];
      }

      --this.size;
      this.items[this.size] = null;
      return removed;
   }

   /**
    * Removes only the first item whose equals accepts the argument, and returns false when none
    * matches.
    */
   public final boolean remove(Object item) {
      int target = -1;

      int pos;
      for(pos = 0; pos < this.size; ++pos) {
         if (this.items[pos].equals(item)) {
            target = pos;
            break;
         }
      }

      if (target == -1) {
         return false;
      } else {
         for(pos = target + 1; pos < this.size; ++pos) {
            this.items[pos - 1] = this.items[pos];
         }

         --this.size;
         this.items[this.size] = null;
         return true;
      }
   }

   public final void clear() {
      for(int index = 0; index < this.size; ++index) {
         this.items[index] = null;
      }

      this.size = 0;
   }

   public final void add(Object item) {
      // Grows by growStep, and a growStep of zero still grows by one so the write below fits; for
      // example, 32 full slots with step 32 become 64.
      if (this.size >= this.items.length) {
         int newSize = this.items.length + this.growStep;
         if (newSize == this.items.length) {
            ++newSize;
         }

         Object[] newItems = new Object[newSize];
         System.arraycopy(this.items, 0, newItems, 0, this.size);
         this.items = newItems;
      }

      this.items[this.size] = item;
      ++this.size;
   }
}
