/*
 * Declares a size plus sequential reads of primitive values, each of which throws EOFException
 * when the data runs out.
 */
import java.io.EOFException;

public interface DataSource {

    int size();

    boolean readBoolean() throws EOFException;

    byte readByte() throws EOFException;

    int readUnsignedByte() throws EOFException;

    short readShort() throws EOFException;

    int readInt() throws EOFException;
}
