/*
 * Sprite with three states, 0 after setOn(false), 1 after setOn(true) or a missed click, and 2
 * after a hit. Each state maps to an animation frame, or to -1 for hidden. It starts in state 0,
 * invisible and disabled.
 */
package draberel;

import java.awt.Image;

public class TimedSwitch extends AnimatedSprite
{

  public int state;
  public int frames[] = new int[3];

  public TimedSwitch(final Image image, final int rows, final int cols, final int state2Frame, final int state1Frame, final int state0Frame)
  {
    super(image, rows, cols, null);
    state = 0;
    setFrames(state2Frame, state1Frame, state0Frame);
    visible = false;
    enabled = false;
  }

  public TimedSwitch()
  {
    state = 0;
    visible = false;
    enabled = false;
  }

  /**
   * Parameters run from state 2 down to state 0, the same order as the constructor.
   */
  public void setFrames(final int state2Frame, final int state1Frame, final int state0Frame)
  {
    frames[2] = state2Frame;
    frames[1] = state1Frame;
    frames[0] = state0Frame;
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
    // newState must be 0, 1 or 2, since it indexes frames directly.
    final int newStateFrame = frames[newState];
    if (newStateFrame == -1)
      setVisible(false);
    else
    {
      setAnimFrame(newStateFrame);
      // The switch is made visible only if it is not already on screen, so a visible switch just
      // changes frame.
      if (!isOnScreen())
        setVisible(true);
    }
    this.state = newState;
  }

}
