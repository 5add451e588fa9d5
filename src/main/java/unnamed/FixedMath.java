/*
 * Arithmetic on 20.12 fixed-point ints, where 4096 is 1.0. multiply and divide skip work when an
 * operand has no fraction bits; otherwise they work on magnitudes, shrink the operands to stay
 * inside int range, and restore the sign last.
 */
package unnamed;

public final class FixedMath {
   /**
    * Adds half a unit away from zero before shifting, so 6144 (1.5) gives 2 and -6144 gives -2.
    */
   public static final int roundToInt(int value) {
      int half = 2048;
      if (value < 0) {
         half = -2048;
      }

      return value + half >> 12;
   }

   public static final int multiply(int left, int right) {
      if ((left & 4095) == 0) {
         return (left >> 12) * right;
      } else if ((right & 4095) == 0) {
         return left * (right >> 12);
      } else {
         boolean negative = left < 0 ^ right < 0;
         if (left < 0) {
            left = -left;
         }

         if (right < 0) {
            right = -right;
         }

         int shift = 12;
         int mask = 4095;

         // Each pass halves both operands and the shift, losing low bits to keep the partial
         // products in int range; the final left shift restores 20.12 scale.
         while((left > right ? left : right) >= (1 << 31 - shift)) {
            left >>= 1;
            right >>= 1;
            mask >>= 1;
            --shift;
         }

         int high = (left >> shift) * (right >> shift) << shift;
         int low = (left & mask) * (right & mask) >> shift;
         int crossLeft = (left & ~mask) * (right & mask) >> shift;
         int crossRight = (left & mask) * (right & ~mask) >> shift;
         // Example 6144 times 6144 (1.5 squared): high 4096, low 1024, each cross term 2048,
         // product 9216, which is 2.25.
         int product = high + (low + crossLeft + crossRight);
         product <<= 12 - shift;
         return negative ? -product : product;
      }
   }

   public static final int divide(int dividend, int divisor) {
      if (divisor == 4096) {
         return dividend;
      } else if ((divisor & 4095) == 0) {
         return dividend / (divisor >> 12);
      } else {
         boolean negative = dividend < 0 ^ divisor < 0;
         if (dividend < 0) {
            dividend = -dividend;
         }

         if (divisor < 0) {
            divisor = -divisor;
         }

         int shift;
         shift = 12;
         // scale both operands down until the shifted dividend fits in an int
         while((dividend > divisor ? dividend : divisor) >= 1 << 31 - shift) {
            dividend >>= 1;
            divisor >>= 1;
            --shift;
         }

         int quotient;
         // Example 4096 / 6144: (4096 << 12) / 6144 gives 2730, about 0.667.
         quotient = (dividend << shift) / divisor;
         quotient <<= 12 - shift;
         return negative ? -quotient : quotient;
      }
   }
}
