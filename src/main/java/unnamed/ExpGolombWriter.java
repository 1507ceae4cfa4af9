/*
 * Writes Exp-Golomb coded values, flags and raw bit fields on top of BitWriter; writeTrailingBits
 * closes the output with a 1 bit and zero padding and flushes the last byte.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public final class ExpGolombWriter extends BitWriter {

  public ExpGolombWriter(OutputStream stream) {
    super(stream);
  }

  private void writeExpGolomb(int value) throws IOException {
    long leadingZeros = 0;
    long codeNum = 0;

    // Finds the value's group: codeNum sums the sizes of the groups below. Value 4 passes groups
    // of size 1 and 2 (codeNum 3), stops at leadingZeros 2 and is written as 00 1 01.
    while (leadingZeros < 32) {
      if (value < codeNum + (1L << leadingZeros)) {
        break;
      }

      codeNum += 1L << leadingZeros;
      leadingZeros++;
    }

    if (!(leadingZeros < 32)) {
      leadingZeros = 0;
    }

    writeBits(0, (int) leadingZeros);
    writeBit(1);
    writeBits(value - codeNum, (int) leadingZeros);
  }

  public final void writeUnsignedLabeled(int value, String message) throws IOException {
    writeExpGolomb(value);
  }

  public final void writeSignedLabeled(int value, String message) throws IOException {
    // positive values map to odd code numbers, negative ones to even
    int subValue = (value <= 0 ? 0 : -1) + (value < 0 ? -1 : 1) * (value << 1);

    writeExpGolomb(subValue);
  }

  public final void writeFlagLabeled(boolean value, String message) throws IOException {
    writeBit(value ? 1 : 0);
  }

  public final void writeBitsLabeled(long data, int length, String message) throws IOException {
    for (int i = 0; i < length; i++) {
      int bit = (int) (data >> (length - i - 1)) & 1;
      writeBit(bit);
    }
  }

  public final void writeTrailingBits() throws IOException {
    writeBit(1);
    // After the 1 bit, zero bits fill the byte to eight; when the 1 bit lands in the eighth slot,
    // nothing is added.
    writeBits(0, 8 - bitCount);

    for (int i = bitCount; i < 8; i++) {
      bitBuffer[i] = 0;
    }

    bitCount = 0;

    // The full byte is written directly, since writeBit only flushes when a later bit arrives.
    super.flushByte();
  }
}
