import javax.microedition.lcdui.Image;

/**
 * One loaded image, as the painters and loaders hand it around.
 */
public final class Glyph {
  public final Image image;

  /**
   * Wraps the image as given; the drawing helpers read its width and height through it.
   */
  public Glyph(Image image) {
    this.image = image;
  }
}
