import java.util.Random;

/**
 * Static helpers shared by the loaders and painters: random numbers, string lists, image entries,
 * panel heights, strip drawing and plain geometry.
 */
public final class GlyphLoader {
  private static final Random random = new Random();

  private GlyphLoader() {
  }

  /**
   * A random int from min to max, both included.
   */
  public static int randomInt(int min, int max) {
    // Masking the sign bit keeps the remainder non-negative, so min 3 and max 5 give 3, 4 or 5;
    // max - min + 1 must be positive, and zero throws ArithmeticException.
    return min + (random.nextInt() & 0x7FFFFFFF) % (max - min + 1);
  }

  /**
   * A short count, then that many UTF strings.
   */
  public static String[] readStrings(DataReader reader) {
    String[] strings = new String[reader.readShort()];
    for (int i = 0; i < strings.length; i++) {
      strings[i] = reader.readUTF();
    }
    return strings;
  }

  /**
   * Reads one image entry: a flag byte into flags[index], a short length, then that many bytes of
   * PNG into array[index]; a length of zero leaves the slot empty.
   */
  public static void loadGlyph(DataReader reader, Glyph[] array, byte[] flags, int index, int unused) {
    flags[index] = reader.readByte();
    int size = reader.readShort();
    // Cleared first so an entry with a length of zero or less never leaves an earlier image in the
    // slot.
    array[index] = null;
    if (size > 0) {
      byte[] data = new byte[size];
      reader.readFully(data);
      array[index] = Platform.createImage(data, 0, size);
    }
  }

  /**
   * Reads count image entries into slots 0 to count - 1.
   */
  public static void loadGlyphs(DataReader reader, Glyph[] array, byte[] flags, int count) {
    for (int i = 0; i < count; i++) {
      loadGlyph(reader, array, flags, i, -1);
    }
  }

  /**
   * The height left for a panel between a top and a bottom margin.
   */
  public static int computeY(int top, int bottom) {
    return GameCanvas.screenHeight - top - bottom;
  }

  public static String toHex(int value, int radix) {
    String text = Integer.toString(value, radix).toUpperCase();
    // Pads only to two characters, e.g. 10 in radix 16 gives "0A"; -1 already has two and stays
    // "-1".
    return text.length() < 2 ? "0".concat(text) : text;
  }

  /**
   * Draws cell (col, row) of a glyph cut into cols x rows equal cells, its top left at (x, y).
   */
  public static void drawSpriteFrame(Glyph glyph, int x, int y, int cols, int rows, int col, int row) {
    int width = glyph.image.getWidth() / cols;
    int height = glyph.image.getHeight() / rows;
    // Anchor 20 is TOP | LEFT, so (x, y) is the cell's top left corner.
    Platform.painter.drawImageRegion(glyph, col * width, row * height, width, height, 0, x, y, 20);
  }

  /**
   * Draws value with a strip of ten digit cells, digits cells wide from x with spacing pixels
   * between them; leading zeros are drawn only when zeros is set.
   */
  public static void drawFrameNumber(Glyph glyph, int value, int digits, int x, int y, int spacing, boolean zeros) {
    int width = glyph.image.getWidth() / 10;
    int divisor = 1;
    // divisor ends at 10 to the power digits - 1, e.g. 100 for 3 digits; higher digits are cut
    // off, so 1234 in 3 digits shows 234.
    for (int i = 1; i < digits; i++) {
      divisor *= 10;
    }
    for (int i = 0; i < digits; i++, divisor /= 10) {
      int digit = value / divisor % 10;
      // The ones place is always drawn, so 0 shows as one digit; skipped leading zeros leave blank
      // cells, which keeps the number right-aligned.
      if (zeros || value / divisor != 0 || divisor == 1) {
        drawSpriteFrame(glyph, x + i * (width + spacing), y, 10, 1, digit, 0);
      }
    }
  }

  public static int vectorLength(int x, int y) {
    // Doubles keep the squares from overflowing int; the root is truncated, e.g. (1, 1) gives 1.
    return (int) Math.sqrt((double) x * x + (double) y * y);
  }

  public static int distance(int x1, int y1, int x2, int y2) {
    return vectorLength(x2 - x1, y2 - y1);
  }

  public static boolean boxesOverlap(int left1, int top1, int right1, int bottom1, int left2, int top2, int right2, int bottom2) {
    return left1 < right2 && left2 < right1 && top1 < bottom2 && top2 < bottom1;
  }
}
