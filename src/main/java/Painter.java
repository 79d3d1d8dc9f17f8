/*
 * Forwards drawing calls to the Graphics in its graphics field, which GameCanvas.paint sets each
 * frame; Glyph arguments are drawn through their image.
 */
import javax.microedition.lcdui.Graphics;

public final class Painter {
  /**
   * Null until the first paint, and until then every method here throws NullPointerException.
   */
  Graphics graphics;

  protected Painter() {
  }

  public final void drawImage(Glyph glyph, int x, int y, int anchor) {
    graphics.drawImage(glyph.image, x, y, anchor);
  }
  
  /**
   * Arguments follow Graphics.drawRegion: source rectangle, transform, destination point, anchor.
   */
  public final void drawImageRegion(Glyph glyph, int x, int y, int width, int height, int transform, int destX, int destY, int anchor) {
    graphics.drawRegion(glyph.image, x, y, width, height, transform, destX, destY, anchor);
  }

  public final void setColor(int color) {
    graphics.setColor(color);
  }

  public final void drawLine(int x, int y, int x2, int y2) {
    graphics.drawLine(x, y, x2, y2);
  }

  public final void fillRect(int x, int y, int x1, int y1) {
    graphics.fillRect(x, y, x1, y1);
  }

  public final void fillTriangle(int x, int y, int x1, int y1, int x2, int y2) {
    graphics.fillTriangle(x, y, x1, y1, x2, y2);
  }

  public final void setClip(int x, int y, int x1, int y1) {
    graphics.setClip(x, y, x1, y1);
  }

  public final void translate(int x, int y) {
    graphics.translate(x, y);
  }
}
