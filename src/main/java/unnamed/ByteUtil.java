/*
 * Small static helpers: a garbage-collect-and-pause step, and big-endian reads from byte arrays.
 */
package unnamed;

public final class ByteUtil {
    /**
     * Runs gc twice, sleeps 40 ms and yields; any exception is ignored.
     */
    public static final void gcAndPause() {
        try {
            System.gc();
            System.gc();
            Thread.sleep(40L);
            Thread.yield();
        } catch (Exception exception) {
        }
    }

    // Big-endian 16-bit value
    public static final short readShort(byte data[], int i) {
        // Masking with 0xFF stops sign extension; for example, bytes 0x12,0x34 give 0x1234.
        return (short) ((data[i + 1] & 0xFF) + ((data[i] & 0xFF) << 8));
    }

    // Big-endian 32-bit value
    public static final int readInt(byte data[], int i) {
        return (data[i + 3] & 255) + ((data[i + 2] & 255) << 8) + ((data[i + 1] & 255) << 16)
                + ((data[i] & 255) << 24);
    }
}
