/*
 * Turns a protobuf ByteString into C-style escaped text, reading its bytes through the small
 * ByteSource interface, which ByteSourceByteString adapts to a ByteString.
 */
package unnamed;

import com.google.protobuf.ByteString;

/**
 * Utility for escaping byte strings in a way C/C++ would.
 */
final class ByteEscaper {

  /**
   * Escape a byte string in the way that C/C++ would.
   * <p>
   * Printable bytes (32 to 126) are kept as they are, except for \ ' and " which get a backslash.
   * The control characters \a \b \t \n \v \f \r use their short escapes. All other bytes are
   * escaped in the style of \007.
   *
   * @param data Data to escape.
   * @return Escaped data as a string.
   */
  static String escape(ByteString data) {
    ByteSource byteSource = new ByteSourceByteString(data);
    // The capacity is the byte count, the exact size when nothing needs escaping; escapes make the
    // builder grow.
    StringBuilder sb = new StringBuilder(byteSource.size());

    for (int i = 0; i < byteSource.size(); i++) {
      byte c = byteSource.byteAt(i);

      switch (c) {
        case '\n':
          sb.append("\\n");
          break;
        case '\\':
          sb.append("\\\\");
          break;
        case '\'':
          sb.append("\\'");
          break;
        case '\"':
          sb.append("\\\"");
          break;
        case '\007':
          sb.append("\\a");
          break;
        case '\b':
          sb.append("\\b");
          break;
        case '\f':
          sb.append("\\f");
          break;
        case '\r':
          sb.append("\\r");
          break;
        case '\t':
          sb.append("\\t");
          break;
        // Vertical tab has no Java char escape, so its byte value is written out.
        case (byte) 0x0B:
          sb.append("\\v");
          break;
        default:
          // Java bytes are signed, so bytes 128 to 255 arrive here as negative values and fall to
          // the octal branch.
          if (c >= 32 && c <= 126) {
            sb.append((char) c);
          } else {
            // Three octal digits from bits 7-6, 5-3 and 2-0: byte 27 gives \033, and byte 0xFF (-1
            // here) gives \377, since the masks keep only the low bits of the widened value.
            sb.append('\\')
                .append((char) (((c >>> 6) & 0x3) + '0'))
                .append((char) (((c >>> 3) & 0x7) + '0'))
                .append((char) (((c >>> 0) & 0x7) + '0'));
          }
      }
    }

    return sb.toString();
  }

  /**
   * Lets escape read bytes by index without depending on ByteString directly.
   */
  interface ByteSource {
    int size();

    byte byteAt(int offset);
  }

  private static final class ByteSourceByteString implements ByteSource {
    final ByteString data;

    private ByteSourceByteString(ByteString data) {
      this.data = data;
    }

    public int size() {
      return data.size();
    }

    public byte byteAt(int index) {
      return data.byteAt(index);
    }
  }
}
