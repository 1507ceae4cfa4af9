/*
 * Reads a stream one bit at a time, most significant bit first, keeping the current and next byte
 * so that advanceByte can shift them along. reset rewinds to the mark set in the constructor and
 * reloads both bytes. readBit records each bit as a '0' or '1' char in buffer and counts it in the
 * static bitsRead, which LoggingBitReader uses to format its log lines.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads or navigates data from a byte stream by bits.
 */
public class BitReader {

  private InputStream input;
  int bitIndex;
  int byteIndex;
  protected CharBuffer buffer = new CharBuffer();
  private int currentByte;
  private int nextByte;

  public BitReader(InputStream input) throws IOException {
    this.input = input;

    // The mark limit covers everything available now, so reset can return to the start; the stream
    // must support mark.
    this.input.mark(input.available() + 1);

    currentByte = input.read();
    nextByte = input.read();
    // byteIndex starts at 1 because two bytes have already been read.
    byteIndex = 1;
  }

  public final void reset() {
    try {
      input.reset();

      currentByte = input.read();
      nextByte = input.read();

      bitIndex = 0;
      byteIndex = 1;
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  public final int readBit() throws IOException {
    int bit = -1;

    // A bitIndex of 8 means every bit of currentByte is used, so the next byte is loaded first.
    if (bitIndex == 8) {
      advanceByte();
    }

    if (currentByte == -1) {
      return bit;
    }

    // Bit 0 is the most significant: with currentByte 0xA0 and bitIndex 0, (0xA0 >> 7) & 1 gives
    // 1.
    bit = (currentByte >> (7 - bitIndex)) & 1;

    bitIndex++;

    // record the bit as text, as long as there is room left
    int bitChar = bit == 0 ? '0' : '1';
    if (buffer.length < buffer.chars.length - 1) {
      buffer.chars[buffer.length] = (char) bitChar;
      buffer.length++;
    }

    bitsRead++;

    return bit;
  }

  protected static int bitsRead;

  public final long readBits(int count) throws IOException {
    if (count > 64) {
      throw new IllegalArgumentException("Can not readByte more then 64 bit");
    }

    long value = 0;

    for (int i = 0; i < count; i++) {
      value = (value << 1) | readBit();
    }

    return value;
  }

  public final int advanceByte() throws IOException {
    currentByte = nextByte;
    nextByte = input.read();

    bitIndex = 0;
    byteIndex++;
    return currentByte;
  }

  public final int readAlignedByte() throws IOException {
    // A partly read byte is dropped, so the result always starts on a byte boundary.
    if (bitIndex > 0) {
      advanceByte();
    }

    int returnByte = currentByte;
    advanceByte();

    return returnByte;
  }
}
