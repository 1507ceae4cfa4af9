/*
 * Fixed 50-char buffer; toString returns only the first length chars.
 */
package unnamed;

public final class CharBuffer {
  public char[] chars = new char[50];
  public int length;

  @Override
  public final String toString() {
    return new String(chars, 0, length);
  }
}
