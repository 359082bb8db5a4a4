package draberel;

import java.awt.Graphics;
import java.awt.Rectangle;

/*
 * Base of every sprite: visibility, bounds for hit tests and a changed flag that tells the
 * animation loop to repaint.
 */
public class Sprite
{

  public boolean visible = true;
  public Rectangle bounds = new Rectangle();
  private boolean changed = true;

  public boolean isVisible()
  {
    return visible;
  }

  public void setVisible(final boolean visible)
  {
    if (this.visible != visible)
      invalidate();
    this.visible = visible;
  }

  public boolean contains(final int x, final int y)
  {
    return updateBounds().inside(x, y);
  }

  public Rectangle updateBounds()
  {
    return bounds;
  }

  /*
   * Mark the sprite as changed, so that the next frame repaints it.
   */
  public void invalidate()
  {
    changed = true;
  }

  /*
   * Advance the sprite to the given tick; return whether it changed since the last update.
   */
  public boolean update(final int time, final Rectangle requestedBounds)
  {
    final boolean wasChanged = changed;
    changed = false;
    return wasChanged;
  }

  public void paint(final Graphics g)
  {}

}
