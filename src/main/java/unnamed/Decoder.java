package unnamed;

import java.io.IOException;

/**
 * Decodes animation resources. Ours are stored plain, so the bytes are returned as they are.
 */
public final class Decoder {
   /**
    * Returns the same array, not a copy.
    */
   public static byte[] decode(byte[] data) throws IOException {
      return data;
   }
}
