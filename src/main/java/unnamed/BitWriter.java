/*
 * Packs bits into bytes, most significant first: writeBit fills the eight-slot bitBuffer and
 * writes the full byte only when a ninth bit arrives, so the last byte stays pending until a
 * subclass flushes it.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes data to a byte stream bit wise.
 */
public class BitWriter {

  private final OutputStream out;
  int[] bitBuffer = new int[8];
  int bitCount;

  public BitWriter(OutputStream stream) {
    this.out = stream;
  }

  final void flushByte() throws IOException {
    int integer = (bitBuffer[0] << 7)
        | (bitBuffer[1] << 6)
        | (bitBuffer[2] << 5)
        | (bitBuffer[3] << 4)
        | (bitBuffer[4] << 3)
        | (bitBuffer[5] << 2)
        | (bitBuffer[6] << 1)
        | bitBuffer[7];

    out.write(integer);
  }

  public final void writeBit(int bit) throws IOException {
    if (bitCount == 8) {
      bitCount = 0;
      flushByte();
    }

    bitBuffer[bitCount++] = bit;
  }

  public final void writeBits(long data, int bitCount) throws IOException {
    for (int i = 0; i < bitCount; i++) {
      // Bits go out from the highest of the low bitCount bits down; data 5 with bitCount 3 writes
      // 1, 0, 1.
      int bit = (int) (data >> (bitCount - i - 1)) & 1;
      writeBit(bit);
    }
  }
}
