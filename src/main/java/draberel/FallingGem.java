/*
 * Sprite for a gem that update moves each tick: a small jitter while held, a sideways slide, and
 * an idle frame cycle or a fade-out. fall moves it down with acceleration on each call. The
 * moveHome override records home and stops any slide. update moves through the inherited moveHome
 * so that home stays fixed.
 */
package draberel;

import java.awt.Image;
import java.awt.Rectangle;

public class FallingGem extends AnimatedSprite
{

  private float fallY;
  private float fallSpeed;
  private boolean falling = false, held = false;
  public boolean fadingOut;
  private int homeX, homeY;
  public boolean bounces = true;
  private boolean sliding = false;
  private int slideSpeed = 0;
  public int frame;

  /**
   * A frame of -1 starts the idle cycle at frame 10, which update then advances; any other value
   * is shown directly, and any fade is cancelled.
   */
  public void setFrame(final int frame)
  {
    this.fadingOut = false;
    this.frame = frame;
    if (frame != -1)
      super.setAnimFrame(frame);
    else
      super.setAnimFrame(10);
  }

  public void setSlideSpeed(final int slideSpeed)
  {
    this.sliding = true;
    this.slideSpeed = slideSpeed;
  }

  private FallingGem()
  {}

  public FallingGem(final Image image, final int rows, final int cols)
  {
    super(image, rows, cols, null);
  }

  public int getSlideSpeed()
  {
    if (this.sliding)
      return this.slideSpeed;
    return 0;
  }

  // Accelerates the gem downward until it rests at endY.
  public void fall(final int speed, final int endY)
  {
    // Only the first call uses speed and starts from the current y. Each call then adds 0.6 to the
    // speed after moving, so from y 100 at speed 2 the gem reaches 102, 104.6, 107.8, and stops at
    // endY.
    if (!this.falling)
      startFall(speed);
    this.fallY += this.fallSpeed;
    this.fallSpeed += 0.6;
    if (fallY >= endY)
      fallY = endY;
    moveHome(posX, (int) fallY);
  }

  public boolean update(final int time, final Rectangle requestedBounds)
  {
    // A four-tick cycle moves the gem one pixel left, back, one pixel down and back, around the
    // stored home.
    if (held)
      switch (time % 4)
      {
      case 0:
        super.moveHome(homeX - 1, homeY);
        break;
      case 2:
        super.moveHome(homeX, homeY + 1);
        break;
      case 1:
      case 3:
        super.moveHome(homeX, homeY);
        break;
      }
    if (sliding)
      super.moveHome(posX + slideSpeed, posY);
    if (frame == -1)
      if (time % 2 == 0)
      {
        int newFrame = animFrame + 1;
        if (newFrame > 15)
          newFrame = 10;
        super.setAnimFrame(newFrame);
      }
    // The fade shows frames 16, 17 and 18, one per update, and the next update hides the gem.
    if (fadingOut)
    {
      int newFrame = animFrame + 1;
      if (newFrame > 18)
      {
        this.fadingOut = false;
        setVisible(false);
      }
      else
        super.setAnimFrame(newFrame);
    }
    return super.update(time, requestedBounds);
  }

  public ImageSprite duplicate()
  {
    FallingGem gem = new FallingGem();
    copyTo(gem);
    return gem;
  }

  public void release()
  {
    this.falling = false;
  }

  public void moveHome(final int newHomeX, final int newHomeY)
  {
    this.homeX = newHomeX;
    this.homeY = newHomeY;
    this.sliding = false;
    super.moveHome(newHomeX, newHomeY);
  }

  public void setHeld(final boolean setHeld)
  {
    // Repeating the same state does nothing, so a second hold cannot overwrite home with a
    // jittered position.
    if (setHeld == this.held)
      return;
    if (setHeld)
    {
      homeX = posX;
      homeY = posY;
    }
    else
      moveHome(homeX, homeY);
    this.held = setHeld;
  }

  public void startFadeOut()
  {
    this.fadingOut = true;
    frame = 16;
    super.setAnimFrame(16);
  }

  public void setBounces(final boolean shouldBounce)
  {
    falling = false;
    fadingOut = false;
    bounces = shouldBounce;
  }

  public void startFall(final float fallSpeed)
  {
    setHeld(false);
    falling = true;
    this.fallSpeed = fallSpeed;
    this.fallY = posY;
  }

  public void copyFrom(final FallingGem gem)
  {
    moveHome(gem.posX, gem.posY);
    setFrame(gem.frame);
    setBounces(gem.bounces);
    if (gem.falling)
      startFall(gem.fallSpeed);
  }

}
