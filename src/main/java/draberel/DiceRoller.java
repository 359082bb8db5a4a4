package draberel;

import java.util.Random;

public class DiceRoller
{

  private final Random random = new Random();

  /*
   * A pseudo-random int from 0 to n-1.
   */
  public int roll(final int n)
  {
    return random.nextInt(n);
  }

}
