package draberel;

/*
 * Use a pseudo-random substitution cipher to (weakly) encrypt byte arrays.
 * Not cryptographically secure.
 */
public class ByteCipher extends Cipher
{

  private byte[] data;

  private static final ByteCipher emptyInstance = new ByteCipher();

  public ByteCipher()
  {
    this(new byte[0]);
  }

  public ByteCipher(final byte[] data)
  {
    super();
    setData(data);
  }

  /*
   * Xor each byte in the byte array with a table value limited to 0-127.
   */
  public static byte[] xorDecode(final byte[] byteArray, int xor)
  {
    if (xor < 0)
      xor = Math.abs(xor);
    final byte[] newArray = new byte[byteArray.length];
    for (int i = 0; i < byteArray.length; i++)
      newArray[i] = (byte) (byteArray[i] ^ defaultTable[(i + xor) % 256] & 0x7F);
    return newArray;
  }

  public void setData(final byte[] data)
  {
    offset = (int) (random.nextFloat() * 256);
    this.data = new byte[data.length];
    for (int i = 0; i < data.length; i++)
      this.data[i] = (byte) (data[i] ^ table[(offset + i) % 256]);
  }

  public Object clone() throws CloneNotSupportedException
  {
    throw new CloneNotSupportedException();
  }

}
