package oracle.pgx.common.util;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads a line of at most {@link #MAX_LINE_LENGTH} bytes, so a stream without line breaks cannot
 * exhaust memory.
 */
public final class SecureLineReader {
  public static final int MAX_LINE_LENGTH = 1 << 20;

  private SecureLineReader() {
  }

  /**
   * Returns the line without its terminator ("\n" or "\r\n"), or null at the end of the stream.
   */
  public static String readLine(DataInput in) throws IOException {
    ByteArrayOutputStream line = new ByteArrayOutputStream();
    try {
      for (byte b = in.readByte(); b != '\n'; b = in.readByte()) {
        if (line.size() == MAX_LINE_LENGTH) {
          throw new IOException("line longer than " + MAX_LINE_LENGTH + " bytes");
        }
        line.write(b);
      }
    } catch (EOFException e) {
      if (line.size() == 0) {
        return null;
      }
    }
    String text = line.toString(StandardCharsets.UTF_8);
    return text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
  }
}
