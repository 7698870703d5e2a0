/*
 * Reads booleans, bytes, shorts and ints in order from one slice of a byte array, through a
 * DataInputStream, behind the DataSource interface. A reader can only be built with wrap, which
 * opens the stream over the slice. Each read then takes the next bytes, so callers must read in
 * the layout the data was written in.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

public class ByteDataReader implements DataSource {
    private boolean fromBytes;
    private int length;
    private int offset;
    private DataInputStream input;
    private byte[] data;
    private ByteArrayOutputStream output;

    private ByteDataReader() {
    }

    /**
     * The stream covers bytes offset to offset+length-1 only. For a 100-byte array wrapped at
     * offset 10 with length 8, two readInt calls use bytes 10 to 17, and a third throws
     * EOFException.
     */
    public static ByteDataReader wrap(byte[] data, int offset, int length) {
        ByteDataReader reader = new ByteDataReader();
        ByteArrayInputStream stream = new ByteArrayInputStream(data, offset, length);
        reader.input = new DataInputStream(stream);
        reader.data = data;
        reader.length = length;
        reader.offset = offset;
        reader.fromBytes = true;
        return reader;
    }

    @Override
    public int size() {
        // A reader made by wrap reports the slice length, not the bytes still unread.
        return this.fromBytes ? this.length : this.output.size();
    }

    @Override
    public boolean readBoolean() throws EOFException {
        try {
            return this.input.readBoolean();
        } catch (EOFException e) {
            // End of data reaches the caller. Any other IOException is absorbed, and the read
            // returns false here or 0 in the other read methods.
            throw e;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public byte readByte() throws EOFException {
        try {
            return this.input.readByte();
        } catch (EOFException e) {
            throw e;
        } catch (IOException e) {
            return 0;
        }
    }

    @Override
    public int readUnsignedByte() throws EOFException {
        try {
            return this.input.readUnsignedByte();
        } catch (EOFException e) {
            throw e;
        } catch (IOException e) {
            return 0;
        }
    }

    @Override
    public short readShort() throws EOFException {
        try {
            return this.input.readShort();
        } catch (EOFException e) {
            throw e;
        } catch (IOException e) {
            return 0;
        }
    }

    @Override
    public int readInt() throws EOFException {
        try {
            return this.input.readInt();
        } catch (EOFException e) {
            throw e;
        } catch (IOException e) {
            return 0;
        }
    }
}
