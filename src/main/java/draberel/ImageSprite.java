/*
 * Holds an image, its cell size and a position, and marks the sprite changed through invalidate
 * whenever any of them moves. updateBounds builds the hit-test rectangle from the position and the
 * cell size. paintCell draws the whole image shifted so that one cell lands on the position,
 * clipped to that cell and to the optional clip.
 */
package draberel;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;

/*
 * A sprite that paints an image, or one cell of it, at (posX, posY).
 */
public class ImageSprite extends Sprite
{

  public int posX, posY;
  public Image image;
  public int cellWidth, cellHeight;
  public Rectangle clip;

  public void setImage(final Image image)
  {
    this.image = image;
    if (image != null)
    {
      // The cell starts as the whole image; AnimatedSprite.setImage then divides it by its columns
      // and rows.
      cellWidth = image.getWidth(null);
      cellHeight = image.getHeight(null);
    }
    invalidate();
  }

  public void setPosition(final int x, final int y)
  {
    posX = x;
    posY = y;
    invalidate();
  }

  public Rectangle updateBounds()
  {
    bounds.reshape(posX, posY, cellWidth, cellHeight);
    return bounds;
  }

  public void paint(final Graphics g)
  {
    paintCell(g, 0, 0);
  }

  /*
   * Paint the cell whose top left corner lies at (imageX, imageY) in the image.
   */
  protected void paintCell(final Graphics g, final int imageX, final int imageY)
  {
    if (image == null || !visible)
      return;
    final Graphics cellGraphics = g.create();
    // Successive clipRect calls intersect, so only pixels inside both the cell and clip are drawn.
    cellGraphics.clipRect(posX, posY, cellWidth, cellHeight);
    if (clip != null)
      cellGraphics.clipRect(clip.x, clip.y, clip.width, clip.height);
    // Shifting by the cell's corner puts that cell at the position: cell (64, 0) with posX 100
    // draws the image from x 36.
    cellGraphics.drawImage(image, posX - imageX, posY - imageY, null);
    // The clip lives on a copy made by create, so the caller's Graphics keeps its own clip.
    cellGraphics.dispose();
  }

  public ImageSprite duplicate()
  {
    final ImageSprite sprite = new ImageSprite();
    copyTo(sprite);
    return sprite;
  }

  public void copyTo(final ImageSprite sprite)
  {
    sprite.visible = visible;
    sprite.posX = posX;
    sprite.posY = posY;
    sprite.image = image;
    sprite.cellWidth = cellWidth;
    sprite.cellHeight = cellHeight;
    sprite.clip = clip;
    // The copy is marked changed so that the next frame paints it.
    sprite.invalidate();
  }

}
