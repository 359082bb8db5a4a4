/*
 * Weak XOR substitution over strings, using tables from the Cipher base class. The constructors
 * and encodeText store the text xored with the instance table at a random offset. Static xorDecode
 * and instance encodeChecked apply a table masked to 7 bits at an offset the caller gives. Cloning
 * is refused.
 */
package draberel;

import java.util.zip.CRC32;

/*
 * Use a pseudo-random substitution cipher to (weakly) encrypt strings.
 * Not cryptographically secure.
 */
public class StringCipher extends Cipher
{

  private String text;

  private static final StringCipher defaultInstance = new StringCipher();
  private static final StringCipher randomInstance = new StringCipher();
  private static final char[] emptyChars =
  {};
  private static final char[] HEX_DIGITS =
  {
    '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
  };

  public StringCipher()
  {
    this("");
  }

  public StringCipher(final String text)
  {
    super();
    encodeText(text);
  }

  public void encodeText(final String text)
  {
    // The offset is 0 to 255, and indices wrap modulo 256 so they stay within the table.
    offset = (int) (random.nextFloat() * 256);
    this.text = new String();
    for (int i = 0; i < text.length(); i++)
      this.text += (char) (text.charAt(i) ^ table[(offset + i) % 256]);
  }

  /*
   * Xor each character in the String with a table value limited to 0-127, in order.
   */
  public static String xorDecode(final String str, int xor)
  {
    if (xor < 0)
      xor = Math.abs(xor);
    byte[] strBytes = str.getBytes();
    final byte[] newStr = new byte[strBytes.length];
    for (int i = 0; i < str.length(); i++)
      newStr[i] = (byte) (strBytes[i] ^ defaultTable[(i + xor) % 256] & 0x7F);
    return new String(newStr);
  }

  public String encodeChecked(final String str, int xor)
  {
    if (xor < 0)
      xor = Math.abs(xor);
    // The salt key is applied to this instance's table first. The CRC32 of the original bytes is
    // then appended in decimal.
    this.applyKey(salt);
    byte[] strBytes = str.getBytes();
    final byte[] newStr = new byte[strBytes.length];
    final CRC32 crc = new CRC32();
    crc.update(strBytes);
    for (int i = 0; i < str.length(); i++)
      newStr[i] = (byte) (strBytes[i] ^ table[(i + xor) % 256] & 0x7F);
    return new String(newStr) + "" + crc.getValue();
  }

  public static String toHex(final String str)
  {
    final byte[] bytes = str.getBytes();
    final StringBuffer buffer = new StringBuffer();
    int value;
    for (int i = 0; i < bytes.length; i++)
    {
      value = bytes[i];
      // Bytes are signed, so -1 becomes 255 and prints as FF. The letter A, 65, prints as 41.
      if (value < 0)
        value += 256;
      buffer.append(HEX_DIGITS[value / 16]);
      buffer.append(HEX_DIGITS[value % 16]);
    }
    return buffer.toString();
  }

  public Object clone() throws CloneNotSupportedException
  {
    throw new CloneNotSupportedException();
  }

}
