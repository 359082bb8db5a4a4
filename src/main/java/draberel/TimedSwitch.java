package draberel;

import java.awt.Image;

public class TimedSwitch extends AnimatedSprite
{

  public int state;
  public int delays[] = new int[3];

  public TimedSwitch(final Image image, final int rows, final int cols, final int state2Delay, final int state1Delay, final int state0Delay)
  {
    super(image, rows, cols, null);
    state = 0;
    setDelays(state2Delay, state1Delay, state0Delay);
    visible = false;
    enabled = false;
  }

  public TimedSwitch()
  {
    state = 0;
    visible = false;
    enabled = false;
  }

  public void setDelays(final int state2Delay, final int state1Delay, final int state0Delay)
  {
    delays[2] = state2Delay;
    delays[1] = state1Delay;
    delays[0] = state0Delay;
  }

  public void setOn(final boolean on)
  {
    setState(on ? 1 : 0);
  }

  public boolean isActive()
  {
    return state != 0;
  }

  /*
   * Register a click on the object; return whether it hit the object. A hit switches to state 2, a miss to state 1.
   */
  public boolean click(final int x, final int y)
  {
    if (!this.isActive())
      return false;
    if (contains(x, y))
    {
      setState(2);
      return true;
    }
    setState(1);
    return false;
  }

  public void setState(final int newState)
  {
    final int newStateDelay = delays[newState];
    if (newStateDelay == -1)
      setVisible(false);
    else
    {
      setAnimFrame(newStateDelay);
      if (!isOnScreen())
        setVisible(true);
    }
    this.state = newState;
  }

}
