import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * Reads primitive values from a data stream. End of stream is rethrown;
 * other I/O errors yield false or 0.
 */
public final class DataReader {
   boolean opened;
   int size;
   DataInputStream input;

   DataReader() {
   }

   /**
    * getSize
    * @return size
    */
   public final int getSize() {
      if (opened) {

        return size;
      }

      // This call always throws NullPointerException, so getSize only works after opened is set.
      return ((ByteArrayOutputStream) null).size();
   }

   /**
    * readBoolean
    * @return the value read, or false on an I/O error
    */
    public final boolean readBoolean() {
      try {
        return input.readBoolean();
      }
       catch (EOFException e) {
         // End of stream escapes as the original EOFException, undeclared, so callers can stop
         // reading; other I/O errors fall through to a default value.
         throw rethrowUnchecked(e);
       }
       catch (IOException e) {
         return false;
       }
      }

  /**
   * readByte
   * @return the value read, or 0 on an I/O error
   */
  public final byte readByte() {
    try {
      return input.readByte();
    }
     catch (EOFException e) {
       throw rethrowUnchecked(e);
     }
     catch (IOException e) {
       return 0;
     }
    }

    /**
     * readUnsignedByte
     * @return the value read, or 0 on an I/O error
     */
    public final int readUnsignedByte() {
      try {
        return input.readUnsignedByte();
      }
       catch (EOFException e) {
         throw rethrowUnchecked(e);
       }
       catch (IOException e) {
         return 0;
       }
      }

      /**
       * readShort
       * @return the value read, or 0 on an I/O error
       */
      public final short readShort() {
        try {
          return input.readShort();
        }
         catch (EOFException e) {
           throw rethrowUnchecked(e);
         }
         catch (IOException e) {
           return 0;
         }
        }

/**
 * readInt
 * @return the value read, or 0 on an I/O error
 */
        public final int readInt() {
          try {
            return input.readInt();
          }
           catch (EOFException e) {
             throw rethrowUnchecked(e);
           }
           catch (IOException e) {
             return 0;
           }
          }

   // Rethrows a checked exception without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
      // Generic cast trick: the cast is erased, so the checked exception is thrown unchanged. The
      // declared return type only lets callers write "throw".
      throw (T) thrown;
   }
}
