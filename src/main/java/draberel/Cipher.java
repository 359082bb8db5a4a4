package draberel;

import java.util.Random;

/*
 * The pseudo-random substitution table (256 entries) that StringCipher and ByteCipher xor with.
 * Not cryptographically secure.
 */
public class Cipher
{

  protected static final int[] defaultTable = makeTable(0);

  protected final Random random = new Random();
  protected final long salt = random.nextLong();
  protected int[] table = defaultTable;
  protected int offset;

  /*
   * Make the table from a key: a permutation of 0-255 shuffled by a generator seeded with the key.
   */
  public void applyKey(final long key)
  {
    table = makeTable(key);
  }

  private static int[] makeTable(final long key)
  {
    final Random shuffle = new Random(key);
    final int[] newTable = new int[256];
    for (int i = 0; i < 256; i++)
      newTable[i] = i;
    for (int i = 255; i > 0; i--)
    {
      final int j = shuffle.nextInt(i + 1);
      final int swap = newTable[i];
      newTable[i] = newTable[j];
      newTable[j] = swap;
    }
    return newTable;
  }

}
