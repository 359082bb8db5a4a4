/*
 * Sprite that draws an integer from a strip of image cells, right to left, with optional commas, a
 * minus sign, and a fractional mode that puts the last two digits after a mark and adds a leading
 * symbol cell. setImage splits the image into 10 cells in compact mode or 15 otherwise. setValue
 * recomputes the width in half cells, and paint and updateBounds both place the text from that
 * width and the alignment.
 */
package draberel;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;

/*
 * Display a score in the specified image.
 */
public class ScoreDisplay extends AnimatedSprite
{

  public int value = 0, width = 0, minDigits = 0, align = 0;
  public boolean fractional, compact;

  public ScoreDisplay(final boolean fractional, final boolean compact)
  {
    super();
    this.fractional = fractional;
    this.compact = compact;
  }

  public ScoreDisplay()
  {
    super();
    this.fractional = false;
    this.compact = false;
  }

  /**
   * Width is counted in half cells: two per digit, one per comma or fraction mark, two per sign or
   * symbol. For 12345, non-compact gives 10 plus (10-2)/6 = 1 comma, so 11; fractional gives 10
   * plus 2 for the symbol plus 1 for the mark, so 13.
   */
  private void computeWidth()
  {
    this.width = 2;
    int tempValue = value;
    if (tempValue < 0)
      tempValue *= -1;
    tempValue /= 10;
    while (tempValue > 0)
    {
      tempValue /= 10;
      width += 2;
    }
    if (width < minDigits * 2)
      width = minDigits * 2;
    if (fractional)
    {
      width += (width - 6) / 6;
      width += 2;
      if (value % 100 != 0)
        width++;
      else if (value != 0)
        width -= 4;
    }
    else if (!compact)
      width += (width - 2) / 6;
    if (value < 0 && !compact)
      width += 2;
  }

  public ImageSprite duplicate()
  {
    final ScoreDisplay score = new ScoreDisplay(fractional, compact);
    copyTo(score);
    return score;
  }

  public void copyTo(final ScoreDisplay sprite)
  {
    super.copyTo(sprite);
    sprite.align = align;
    sprite.minDigits = minDigits;
    sprite.width = width;
    sprite.value = value;
  }

  public void paint(final Graphics g)
  {
    if (image == null || !visible)
      return;
    int currY = posY;
    int tempValue = value;
    if (tempValue < 0)
      tempValue *= -1;
    int digitWidth = digitsWidth();
    int currX;
    // Drawing runs leftward from the right edge. Align 0 puts the left edge at posX, 2 puts the
    // right edge there, and 1 centers on posX; other values draw nothing.
    if (align == 1)
      currX = posX + digitWidth / 2;
    else if (align == 2)
      currX = posX;
    else if (align == 0)
      currX = posX + digitWidth;
    else
      return;
    int drawDigit = 0;
    // A whole amount such as 1200 drops its two zero fraction digits. drawDigit starts at 3, so no
    // mark is drawn and commas still group the integer part. This matches the 4 half cells
    // computeWidth removes.
    if (fractional && tempValue >= 100 && tempValue % 100 == 0)
    {
      tempValue /= 100;
      drawDigit = 3;
    }
    Graphics cellGraphics;
    while (true)
    {
      final int digit = tempValue % 10;
      tempValue /= 10;
      cellGraphics = g.create();
      currX -= cellWidth;
      cellGraphics.clipRect(currX, currY, cellWidth, cellHeight);
      if (this.clip != null)
        cellGraphics.clipRect(this.clip.x, this.clip.y, this.clip.width, this.clip.height);
      // Non-compact strips hold the digits in cells 5 to 14. The image is shifted left by the cell
      // index times cellWidth so the wanted cell lands inside the one-cell clip.
      cellGraphics.drawImage(image, currX - cellWidth * (digit + (compact ? 0 : 5)), currY, null);
      cellGraphics.dispose();
      drawDigit++;
      if (drawDigit == 2 && fractional)
      {
        // Draw fraction mark
        cellGraphics = g.create();
        currX -= cellWidth / 2;
        cellGraphics.clipRect(currX, currY, cellWidth / 2, cellHeight);
        if (this.clip != null)
          cellGraphics.clipRect(this.clip.x, this.clip.y, this.clip.width, this.clip.height);
        cellGraphics.drawImage(image, currX - cellWidth * 4, currY, null);
        cellGraphics.dispose();
        drawDigit = 3;
      }
      else if (drawDigit % 3 == 0 && tempValue > 0 && !compact)
      {
        // Draw comma
        cellGraphics = g.create();
        currX -= cellWidth / 2;
        cellGraphics.clipRect(currX, currY, cellWidth / 2, cellHeight);
        if (this.clip != null)
          cellGraphics.clipRect(this.clip.x, this.clip.y, this.clip.width, this.clip.height);
        cellGraphics.drawImage(image, currX - cellWidth * 3, currY, null);
        cellGraphics.dispose();
      }
      // Drawing stops once no digits remain, the fraction mark has been passed in fractional mode,
      // and at least minDigits positions have been drawn.
      if (tempValue <= 0 && (!fractional || drawDigit >= 3 || value <= 0) && drawDigit >= minDigits)
        break;
    }
    if (fractional)
    {
      // Draw leading symbol
      cellGraphics = g.create();
      currX -= cellWidth;
      cellGraphics.clipRect(currX, currY, cellWidth, cellHeight);
      if (this.clip != null)
        cellGraphics.clipRect(this.clip.x, this.clip.y, this.clip.width, this.clip.height);
      cellGraphics.drawImage(image, currX - cellWidth * 2, currY, null);
      cellGraphics.dispose();
    }
    if (value < 0 && !compact)
    {
      // Draw negative sign
      cellGraphics = g.create();
      currX -= cellWidth;
      cellGraphics.clipRect(currX, currY, cellWidth, cellHeight);
      if (this.clip != null)
        cellGraphics.clipRect(this.clip.x, this.clip.y, this.clip.width, this.clip.height);
      cellGraphics.drawImage(image, currX - cellWidth * 1, currY, null);
      cellGraphics.dispose();
    }
    cellGraphics.dispose();
  }

  public Rectangle updateBounds()
  {
    final int width = digitsWidth();
    if (align == 1)
      bounds.reshape(posX + width / 2 - width, posY, width, cellHeight);
    else if (align == 2)
      bounds.reshape(posX - width, posY, width, cellHeight);
    else if (align == 0)
      bounds.reshape(posX, posY, width, cellHeight);
    return bounds;
  }

  public int digitsWidth()
  {
    return cellWidth * width / 2;
  }

  public void setAlign(final int align)
  {
    this.align = align;
  }

  public void setImage(final Image image)
  {
    super.setImage(image);
    if (image != null)
      cellWidth /= compact ? 10 : 15;
  }

  public void setValue(final int newValue)
  {
    invalidate();
    // invalidate runs once with the old value and width and once with the new ones, because
    // computeWidth runs between the two calls.
    this.value = newValue;
    computeWidth();
    invalidate();
  }

}
