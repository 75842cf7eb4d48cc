/*
 * Draws single frames from an image laid out as a grid: loadSheet splits the image into equal
 * cells, setFrame picks one, and draw clips to one cell at the destination and shifts the whole
 * image under it. A static helper draws one of four horizontal bands.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SpriteSheet {

  Image image;
  int frameWidth;
  int frameHeight;
  private int columns;
  private int rows;
  private int frameCol;
  private int frameRow;

  public final void loadSheet(String resourcePath, int columns, int rows) {
    image = Resources.loadImage(resourcePath);
    if (image != null) {
      this.columns = columns;
      this.rows = rows;
      // Integer division drops any remainder; a failed load leaves earlier sizes in place.
      frameWidth = image.getWidth() / this.columns;
      frameHeight = image.getHeight() / this.rows;
      frameRow = 0;
      frameCol = 0;
    }
  }

  public final void setFrame(int col, int row) {
    frameCol = col;
    frameRow = row;
  }

  public final void draw(Graphics g, int destX, int destY) {
    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    g.setClip(destX, destY, frameWidth, frameHeight);
    // A 64×32 image in 4 columns and 2 rows has 16×16 frames; frame (2, 1) at (10, 10) places the
    // image at (-22, -6).
    g.drawImage(image, destX - frameCol * frameWidth, destY - frameRow * frameHeight,
        Graphics.TOP | Graphics.LEFT);
    g.setClip(clipX, clipY, clipWidth, clipHeight);
  }

  public SpriteSheet() {
  }

  // Draws one of the four rows of tileImage; the clip is left set to that cell.
  public static void drawTransformed(Graphics g, int x, int y, int w, int h,
      int rotation, int row, Image tileImage, int flipType) {
    int width = tileImage.getWidth();
    int blockHeight = tileImage.getHeight() / 4;

    g.setClip(x, y, width, blockHeight);

    // Any nonzero flipType is passed to drawRegion as its transform; a 32×64 image has 16-pixel
    // bands, so row 2 shifts the image up 32.
    if (flipType == 0) {
      g.drawImage(tileImage, x - width * 0, y - row * blockHeight, Graphics.TOP | Graphics.LEFT);
    } else {
      g.drawRegion(tileImage, width * 0, row * blockHeight, width,
          blockHeight, flipType, x, y, Graphics.TOP | Graphics.LEFT);
    }
  }

}
