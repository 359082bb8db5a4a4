package draberel;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;

/*
 * A sprite whose image is a grid of frames, of which it paints frame animFrame, and which can
 * slide to a position a few pixels each tick.
 */
public class AnimatedSprite extends ImageSprite
{

  public int animFrame;
  public boolean enabled = true, moving;
  private int rows = 1, cols = 1;
  private int targetX, targetY, speed;

  public AnimatedSprite()
  {}

  public AnimatedSprite(final Image image, final int rows, final int cols, final Rectangle clip)
  {
    this.rows = rows;
    this.cols = cols;
    this.clip = clip;
    setImage(image);
  }

  public void setImage(final Image image)
  {
    super.setImage(image);
    cellWidth /= cols;
    cellHeight /= rows;
  }

  public void setAnimFrame(final int frame)
  {
    if (animFrame != frame)
      invalidate();
    animFrame = frame;
  }

  public void setState(final int state)
  {
    setAnimFrame(state);
  }

  public boolean isOnScreen()
  {
    return visible;
  }

  public void setPosition(final int x, final int y)
  {
    moveHome(x, y);
  }

  /*
   * Put the sprite at (x, y) at once, ending any slide.
   */
  public void moveHome(final int x, final int y)
  {
    moving = false;
    super.setPosition(x, y);
  }

  /*
   * Move towards (x, y) by speed pixels a tick on each axis until there.
   */
  public void slideTo(final int x, final int y, final int speed)
  {
    targetX = x;
    targetY = y;
    this.speed = speed;
    moving = true;
  }

  public boolean update(final int time, final Rectangle requestedBounds)
  {
    if (moving)
    {
      super.setPosition(posX + step(targetX - posX), posY + step(targetY - posY));
      moving = posX != targetX || posY != targetY;
    }
    return super.update(time, requestedBounds);
  }

  private int step(final int distance)
  {
    return Math.max(-speed, Math.min(speed, distance));
  }

  public void paint(final Graphics g)
  {
    paintCell(g, animFrame % cols * cellWidth, animFrame / cols * cellHeight);
  }

  public void copyTo(final AnimatedSprite sprite)
  {
    super.copyTo(sprite);
    sprite.rows = rows;
    sprite.cols = cols;
    sprite.animFrame = animFrame;
    sprite.enabled = enabled;
  }

}
