/*
 * Checks that a reader built over part of a byte array reads typed values in sequence and refuses
 * to read past the part's end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.EOFException;

import org.junit.Test;

/** The bytes reader: ByteDataReader over a slice of a byte array. */
public class ByteDataReaderTest {

    @Test
    public void readsTheSliceInOrderAndStopsAtItsEnd() throws Exception {
        byte[] data = {9, 1, (byte) 0xff, 0x12, 0x34, 0, 0, 1, 0, 7};
        ByteDataReader reader = ByteDataReader.wrap(data, 1, 8);
        assertEquals(8, reader.size());
        assertEquals(true, reader.readBoolean());
        assertEquals(255, reader.readUnsignedByte());
        assertEquals(0x1234, reader.readShort());
        // The slice holds bytes 1, 0xff, 0x12, 0x34, 0, 0, 1, 0, so these bytes form the int
        // 0x00000100, which is 256; the trailing 7 lies outside the slice.
        assertEquals(256, reader.readInt());
        try {
            reader.readByte();
            fail("read past the slice");
        } catch (EOFException expected) {
        }
    }
}
