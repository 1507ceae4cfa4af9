/*
 * Adds Exp-Golomb decoding and labelled reads to BitReader. Each labelled read formats a line from
 * the bit position, the label, the raw bits held in buffer and the decoded value, then empties
 * buffer so the next line shows only its own bits.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class LoggingBitReader extends BitReader {

  public LoggingBitReader(InputStream inputStream) throws IOException {
    super(inputStream);
  }

  public final long readBitsLogged(int count, String message) throws IOException {
    long result = readBits(count);
    logValue(message, String.valueOf(result));

    return result;
  }

  public final int readExpGolombCode() throws IOException {
    int leadingZeros = 0;

    // Counts zero bits up to the first 1; at the end of the stream readBit returns -1, which also
    // stops the loop.
    while (readBit() == 0) {
      leadingZeros++;
    }

    int value = 0;
    if (leadingZeros > 0) {
      // For example bits 00101: two zeros, then the suffix 01, giving (4 - 1) + 1 = 4.
      value = (int) (((1 << leadingZeros) - 1) + readBits(leadingZeros));
    }

    return value;
  }

  public final int readUnsignedExpGolomb(String message) throws IOException {
    int result = readExpGolombCode();
    logValue(message, String.valueOf(result));

    return result;
  }

  public final int readSignedExpGolomb(String message) throws IOException {
    int codeNum = readExpGolombCode();
    // Maps code numbers back to signed values: 5 gives 3, 6 gives -3 and 0 gives 0.
    int result = (int) Math.pow(-1, codeNum - 1) * ((codeNum >> 1) + (codeNum & 1));

    logValue(message, String.valueOf(result));

    return result;
  }

  public final boolean readFlag(String message) throws IOException {
    boolean result = readBit() != 0;
    logValue(message, result ? "1" : "0");
    return result;
  }

  private void logValue(String message, String value) {
    StringBuilder headBuilder = new StringBuilder();
    // Subtracting the buffered bits gives the position where this value's bits began: 40 bits read
    // with 5 buffered gives @35. bitsRead is static, so it counts bits from every reader.
    String readBitsString = String.valueOf(bitsRead - buffer.length);
    int diff = 8 - readBitsString.length();
    headBuilder.append("@" + readBitsString);
    for (int i = 0; i < diff; i++) {
      headBuilder.append(' ');
    }
    headBuilder.append(message);
    // The label is padded so that the raw bits end at column 100.
    int diff1 = 100 - headBuilder.length() - buffer.length;
    for (int i = 0; i < diff1; i++) {
      headBuilder.append(' ');
    }
    headBuilder.append(buffer).append(" (" + value + ")");
    buffer.length = 0;
  }
}
