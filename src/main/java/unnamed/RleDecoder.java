package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class RleDecoder {

    public byte[] data;

    /**
     * encodedLength counts source bytes, not output bytes; a run consumes two. For example, -3, 7 writes 7,
     * 7, 7 and advances i by 2.
     */
    public RleDecoder(byte encodedLength, DataInputStream source, ByteArrayOutputStream buffer) throws IOException {
        for(int i = 0; i < encodedLength; ++i) {
            byte b;
            // a negative byte is a run length followed by the value to repeat
            if((b = source.readByte()) < 0) {
                byte value = source.readByte();
                for(int j = 0; j < -b; ++j) {
                    buffer.write(value);
                }
                ++i;
            } else {
                buffer.write(b);
            }
        }

        this.data = buffer.toByteArray();
        // The buffer is emptied so the caller can reuse it for the next decode.
        buffer.reset();
    }
}
