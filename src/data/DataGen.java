import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import javax.imageio.ImageIO;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/**
 * Writes every resource file the game reads, in the byte formats of its readers (all
 * DataInputStream, big-endian). Run from the repository root:
 * java src/data/DataGen.java src/data target/data
 * Inputs: lang.txt (/lang), one text file per language code (/l18n__code; us.txt takes the
 * English texts of en.txt), levels.txt (levels and the per-level tables). Art is placeholder
 * shapes; the font is drawn from DejaVu Sans.
 */
public class DataGen {
  static Path in, out;
  static Font sans, bold;
  static final Color WHITE = Color.WHITE, DARK = new Color(0x202020);
  // Text groups of /l18n__xx: messages (76, read by GameScreen.loadMessages), then the six
  // groups of MenuGameCanvas.onMessagesLoaded. Minimum sizes come from the highest index read.
  static final String[] GROUPS = {"messages", "menu", "achievements", "powerups", "intros", "help", "about"};
  static final int[] SIZES = {76, 19, 27, 17, 14, 33, 3};
  // Sprite ids in /spr.
  // The device screen the levels are placed for (stubs/device/device.xml). World puts the ring's
  // pivot at the screen centre and, on turning levels only, moves units down by MENU_H =
  // (height - 220) / 2; the paddle line is at y 165 on any screen.
  static final int SCREEN_W = 240, SCREEN_H = 320, MENU_H = (SCREEN_H - 220) >> 1;
  static final int PIVOT_X = SCREEN_W / 2, PIVOT_Y = SCREEN_H / 2, PADDLE_Y = 165;
  // Paddle grid: 11 columns of 20 px centred on the screen (x 20..220), 6 rows of 18 px from y 20.
  static final int PADDLE_COLS = 11, PADDLE_ROWS = 6, PADDLE_DX = 20, PADDLE_DY = 18;
  /**
   * (240 - 10 * 20) / 2 = 20, so columns sit at x 20, 40, ... 220.
   */
  static final int PADDLE_X0 = (SCREEN_W - (PADDLE_COLS - 1) * PADDLE_DX) / 2, PADDLE_Y0 = 20;
  static final int BRICK = 0, BALL = 1, PADDLE = 2, ICONS = 3, BONUS = 4, ARROW = 5, BUMPER = 6,
      BOMB = 7, LAUNCHER = 8, SHOT = 9, CURSOR = 10, LOADING = 11, MENU_BALLS = 12, NET = 13, HUB = 14;

  public static void main(String[] args) throws Exception {
    // This is set before the first AWT call, so images and fonts can be made without a display.
    System.setProperty("java.awt.headless", "true");
    in = Paths.get(args[0]);
    out = Paths.get(args[1]);
    Files.createDirectories(out);
    String dir = "/usr/share/fonts/truetype/dejavu/";
    sans = Font.createFont(Font.TRUETYPE_FONT, new File(dir + "DejaVuSans.ttf"));
    bold = Font.createFont(Font.TRUETYPE_FONT, new File(dir + "DejaVuSans-Bold.ttf"));
    StringBuilder chars = new StringBuilder();
    List<String> langs = writeLang(chars);
    for (String code : langs) {
      writeTexts(code, chars);
    }
    // This runs after every language has been read, because the font must cover every character
    // the texts add to chars.
    writeFont(chars.toString());
    writeImages();
    writeSprites();
    writeLevelsAndTables();
  }

  // ---- output helpers ----

  /** A DataOutputStream over a byte buffer. */
  static class Bin extends DataOutputStream {
    Bin() {
      super(new ByteArrayOutputStream());
    }

    /**
     * out is the ByteArrayOutputStream handed to super.
     */
    byte[] bytes() {
      return ((ByteArrayOutputStream) out).toByteArray();
    }

    /** An image entry as GlyphLoader.loadGlyph reads it: flag byte, short length, PNG. */
    void entry(int flag, BufferedImage img) throws IOException {
      writeByte(flag);
      // A null image becomes its flag and a zero length, which is how unused slots are filled.
      if (img == null) {
        writeShort(0);
        return;
      }
      byte[] png = png(img);
      writeShort(png.length);
      write(png);
    }

    void save(String name) throws IOException {
      Files.write(DataGen.out.resolve(name), bytes());
    }
  }

  static byte[] png(BufferedImage img) throws IOException {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    ImageIO.write(img, "png", b);
    // entry() writes the length as a short, so a PNG must stay within 32767 bytes.
    if (b.size() > Short.MAX_VALUE) {
      throw new IllegalStateException("PNG too large for a short length");
    }
    return b.toByteArray();
  }

  static List<String> lines(String name) throws IOException {
    List<String> list = new ArrayList<>();
    for (String l : Files.readAllLines(in.resolve(name), StandardCharsets.UTF_8)) {
      // The "#" test runs on the untrimmed line, so only a "#" in the first column starts a
      // comment. Blank lines are dropped and the rest are trimmed.
      if (!l.trim().isEmpty() && !l.startsWith("#")) {
        list.add(l.trim());
      }
    }
    return list;
  }

  // ---- texts ----

  /** /lang: language codes (GlyphLoader.readStrings), then UTF key/value pairs to the end. */
  static List<String> writeLang(StringBuilder chars) throws IOException {
    List<String> ls = lines("lang.txt");
    // The first line lists the language codes, separated by whitespace. writeTexts runs for each
    // code, so each one needs its code.txt.
    List<String> langs = List.of(ls.get(0).split("\\s+"));
    Bin o = new Bin();
    o.writeShort(langs.size());
    for (String code : langs) {
      o.writeUTF(code);
    }
    // Each remaining line is a key, a space, then the value, which may itself hold spaces. Only
    // values are added to chars.
    for (String l : ls.subList(1, ls.size())) {
      int sp = l.indexOf(' ');
      o.writeUTF(l.substring(0, sp));
      o.writeUTF(l.substring(sp + 1));
      chars.append(l.substring(sp + 1));
    }
    o.save("lang");
    return langs;
  }

  /**
   * The text groups of one language file, code.txt. A first line "@base xx" starts from the
   * texts of xx.txt and lets this file replace single entries (us.txt: the English texts with
   * the language's own name).
   */
  static Map<String, List<String>> readTexts(String code, StringBuilder chars) throws IOException {
    Map<String, List<String>> groups = new LinkedHashMap<>();
    List<String> cur = null;
    for (String l : lines(code + ".txt")) {
      if (l.startsWith("@base ")) {
        // This only sees groups already started, so "@base" must come before any "[group]" line.
        if (!groups.isEmpty()) {
          throw new IllegalStateException(code + ".txt: @base must come first");
        }
        // The base file is read with its own builder; its texts are added to chars below.
        Map<String, List<String>> base = readTexts(l.substring(6).trim(), new StringBuilder());
        for (Map.Entry<String, List<String>> e : base.entrySet()) {
          groups.put(e.getKey(), new ArrayList<>(e.getValue()));
          for (String t : e.getValue()) {
            chars.append(t);
          }
        }
        continue;
      }
      if (l.startsWith("[")) {
        cur = groups.computeIfAbsent(l.substring(1, l.length() - 1), k -> new ArrayList<>());
        continue;
      }
      int sp = l.indexOf(' ');
      int index = Integer.parseInt(l.substring(0, sp));
      // Missing indexes are filled with ".", and a repeated index replaces the earlier text.
      while (cur.size() <= index) {
        cur.add(".");
      }
      cur.set(index, l.substring(sp + 1));
      chars.append(l.substring(sp + 1));
    }
    return groups;
  }

  /** /l18n__code: no images, the 76 messages, then the six text groups. */
  static void writeTexts(String code, StringBuilder chars) throws IOException {
    Map<String, List<String>> groups = readTexts(code, chars);
    Bin o = new Bin();
    o.writeShort(0);
    o.writeShort(0);
    for (int g = 0; g < GROUPS.length; g++) {
      // A group absent from the file is written as its minimum count of ".".
      List<String> list = groups.getOrDefault(GROUPS[g], new ArrayList<>());
      while (list.size() < SIZES[g]) {
        list.add(".");
      }
      // Padding only lengthens a list, so this fails only when a message index of 76 or more was
      // given. Other groups may run past their minimum.
      if (g == 0 && list.size() != SIZES[0]) {
        throw new IllegalStateException(code + ": messages must be 0.." + (SIZES[0] - 1));
      }
      // messages and menu carry an extra zero short before their count.
      if (g < 2) {
        o.writeShort(0);
      }
      o.writeShort(list.size());
      for (String s : list) {
        o.writeUTF(s);
      }
    }
    o.save("l18n__" + code);
    // The language chooser runs before the font is loaded, so it shows these images.
    save("lp__" + code, textImage(groups.get("messages").get(0), bold.deriveFont(16f), WHITE));
  }

  // ---- font ----

  /**
   * /font for TextFont.load: four fonts, each its own image entry (flag 1 = one slot). Glyph
   * records (x, y, w, h, y offset) are A-Z, a-z, then one per character of the font's label
   * string, then ten diacritic records. No character is mapped through srcChars: accented
   * letters are labels with their own glyphs. The last record also sets the vertical
   * reference (its height plus tag 3) and is the dot drawn over a plain i in fonts 0 and 3, so
   * it is a transparent 1x1 pixel with tag 3 = -1.
   */
  static void writeFont(String used) throws IOException {
    // The TreeSet drops repeated characters and sorts the labels by char value. Printable ASCII
    // 33..126 is always included, whatever the texts use.
    TreeSet<Character> set = new TreeSet<>();
    for (char c = 33; c < 127; c++) {
      set.add(c);
    }
    for (char c : used.toCharArray()) {
      set.add(c);
    }
    StringBuilder labels = new StringBuilder();
    for (char c : set) {
      // Letters, the space and U+00A0 get no label. A-Z and a-z come first in fixed order, and the
      // space width is written on its own after each font's records.
      if (!(c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c == ' ' || c == 160)) {
        labels.append(c);
      }
    }
    StringBuilder order = new StringBuilder();
    for (char c = 'A'; c <= 'Z'; c++) {
      order.append(c);
    }
    for (char c = 'a'; c <= 'z'; c++) {
      order.append(c);
    }
    order.append(labels);
    // 0 small text, 1 highlighted item, 2 menu item, 3 titles
    Font[] fonts = {sans.deriveFont(11f), bold.deriveFont(12f), sans.deriveFont(12f), bold.deriveFont(13f)};
    Color[] colors = {WHITE, new Color(0xFFD840), WHITE, WHITE};
    Bin o = new Bin();
    o.writeShort(fonts.length);
    Bin meta = new Bin();
    for (int f = 0; f < fonts.length; f++) {
      FontMetrics fm = metrics(fonts[f]);
      int h = fm.getAscent() + fm.getDescent();
      int[][] rec = new int[order.length() + 10][];
      // Glyphs start at x 1 and every glyph is clipped to its own cell, so pixel (0, 0) is never
      // drawn into. It stays the transparent 1x1 cell that the ten extra records point at.
      int x = 1, y = 0, width = 1;
      for (int i = 0; i < order.length(); i++) {
        int w = fm.charWidth(order.charAt(i));
        // Rows wrap before 255 px because every record field is written as one byte.
        if (x + w > 255) {
          x = 1;
          y += h;
        }
        rec[i] = new int[] {x, y, w, h, 0};
        x += w;
        width = Math.max(width, x);
      }
      for (int i = order.length(); i < rec.length; i++) {
        rec[i] = new int[] {0, 0, 1, 1, 0};
      }
      // The last row's start y is written as a byte, and the glyph height must stay within 0..127.
      if (y > 255 || h > 127) {
        throw new IllegalStateException("font atlas too large");
      }
      BufferedImage img = new BufferedImage(width, y + h, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = graphics(img);
      g.setFont(fonts[f]);
      g.setColor(colors[f]);
      for (int i = 0; i < order.length(); i++) {
        // The clip keeps a glyph's overhang out of its neighbours' cells and off pixel (0, 0).
        g.setClip(rec[i][0], rec[i][1], rec[i][2], h);
        g.drawString(String.valueOf(order.charAt(i)), rec[i][0], rec[i][1] + fm.getAscent());
      }
      o.entry(1, img);
      meta.writeUTF(labels.toString());
      meta.writeShort(3);
      meta.writeByte(1);
      // Byte count of the records, five per record.
      meta.writeShort(rec.length * 5);
      for (int[] r : rec) {
        for (int v : r) {
          meta.writeByte(v);
        }
      }
      meta.writeByte(3);
      meta.writeByte(-1);
      meta.writeByte(8);
      meta.writeByte(fm.charWidth(' '));
    }
    // The per-font records go after all four image entries, behind two empty strings and three
    // zero shorts.
    o.writeUTF("");
    o.writeUTF("");
    o.writeShort(0);
    o.writeShort(0);
    o.writeShort(0);
    o.write(meta.bytes());
    o.save("font");
  }

  static FontMetrics metrics(Font f) {
    return graphics(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB)).getFontMetrics(f);
  }

  // ---- placeholder art ----

  static Graphics2D graphics(BufferedImage img) {
    Graphics2D g = img.createGraphics();
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    return g;
  }

  static BufferedImage image(int w, int h) {
    return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
  }

  /** Draws text centred in the image. */
  static void label(BufferedImage img, String text, Font f, Color c) {
    Graphics2D g = graphics(img);
    FontMetrics fm = g.getFontMetrics(f);
    g.setFont(f);
    g.setColor(c);
    // The ascent-plus-descent box is centred, then moved down by the ascent to reach the baseline.
    g.drawString(text, (img.getWidth() - fm.stringWidth(text)) / 2,
        (img.getHeight() - fm.getAscent() - fm.getDescent()) / 2 + fm.getAscent());
  }

  static BufferedImage textImage(String text, Font f, Color c) {
    FontMetrics fm = metrics(f);
    BufferedImage img = image(fm.stringWidth(text) + 2, fm.getAscent() + fm.getDescent());
    label(img, text, f, c);
    return img;
  }

  /** A filled disc, rounded box ('r') or box ('b') of the given size, with an optional label. */
  static BufferedImage shape(char kind, int w, int h, int rgb, String text) {
    BufferedImage img = image(w, h);
    Graphics2D g = graphics(img);
    g.setColor(new Color(rgb));
    // Any kind other than 'o' or 'r' draws a plain box.
    if (kind == 'o') {
      g.fillOval(0, 0, w, h);
    } else if (kind == 'r') {
      g.fillRoundRect(0, 0, w, h, 6, 6);
    } else {
      g.fillRect(0, 0, w, h);
    }
    if (text != null) {
      label(img, text, bold.deriveFont(h * 0.7f), DARK);
    }
    return img;
  }

  static BufferedImage ring(int d, int rgb, float width) {
    BufferedImage img = image(d, d);
    Graphics2D g = graphics(img);
    g.setColor(new Color(rgb));
    g.setStroke(new BasicStroke(width));
    // Insetting by half the stroke keeps the outline inside the image. For d 16 and width 3, the
    // oval is at (1, 1), 12 px across.
    g.drawOval((int) width / 2, (int) width / 2, d - 1 - (int) width, d - 1 - (int) width);
    return img;
  }

  /** A strip of ten digit cells, for GlyphLoader.drawFrameNumber. */
  static BufferedImage digits(int w, int h, int rgb) {
    BufferedImage img = image(w * 10, h);
    // The font size equals the cell height, and digit d is centred in the cell at x = d * w.
    Font f = bold.deriveFont((float) h);
    for (int d = 0; d < 10; d++) {
      BufferedImage cell = image(w, h);
      label(cell, "" + d, f, new Color(rgb));
      graphics(img).drawImage(cell, d * w, 0, null);
    }
    return img;
  }

  static BufferedImage gradient(int w, int h, int top, int bottom) {
    BufferedImage img = image(w, h);
    Graphics2D g = graphics(img);
    g.setPaint(new java.awt.GradientPaint(0, 0, new Color(top), 0, h, new Color(bottom)));
    g.fillRect(0, 0, w, h);
    return img;
  }

  static void save(String name, BufferedImage img) throws IOException {
    Files.write(out.resolve(name), png(img));
  }

  /** MenuGameCanvas.loadImageSlot reads i<n>: a byte, a short length, the PNG. */
  static void slot(int n, BufferedImage img) throws IOException {
    Bin o = new Bin();
    o.entry(0, img);
    o.save("i" + n);
  }

  /** A copy of the image with a small "US" tag in its top right corner (the us variants). */
  static BufferedImage usMark(BufferedImage img) {
    BufferedImage copy = image(img.getWidth(), img.getHeight());
    Graphics2D g = graphics(copy);
    g.drawImage(img, 0, 0, null);
    BufferedImage tag = shape('r', 22, 12, 0xD04040, null);
    label(tag, "US", bold.deriveFont(9f), WHITE);
    g.drawImage(tag, img.getWidth() - tag.getWidth() - 2, 2, null);
    return copy;
  }

  static void writeImages() throws IOException {
    // Platform.loadImage: splash logo, loading screens, title banners
    BufferedImage logo = shape('r', 120, 60, 0xFFFFFF, null);
    // The 36 px disc at (42, 12) is centred in the 120x60 logo.
    graphics(logo).drawImage(shape('o', 36, 36, 0x24469D, null), 42, 12, null);
    save("br0", logo);
    BufferedImage splash = gradient(240, 300, 0x24469D, 0x0A1430);
    Graphics2D g = graphics(splash);
    g.drawImage(shape('o', 60, 60, 0xFFFFFF, null), 90, 90, null);
    g.drawImage(shape('r', 100, 14, 0xFFD840, null), 70, 220, null);
    save("splash_eu", splash);
    save("splash_us", usMark(splash));
    BufferedImage title = shape('r', 150, 36, 0xFFD840, null);
    g = graphics(title);
    for (int i = 0; i < 4; i++) {
      g.drawImage(shape('r', 24, 14, new int[] {0x40C040, 0xE0D020, 0xF08020, 0xE03030}[i], null), 12 + i * 28, 11, null);
    }
    g.drawImage(shape('o', 14, 14, 0xFFFFFF, null), 124, 11, null);
    save("mt_eu", title);
    save("mt_us", usMark(title));
    // loadImageSlot files
    slot(0, gradient(240, 320, 0x24469D, 0x0C1838));   // menu background
    slot(1, shape('r', 16, 16, 0x40B040, "\u2713"));   // OK / accept soft key
    BufferedImage arrows = image(11, 12);              // scroll arrows, 1 x 2 cells
    g = graphics(arrows);
    g.setColor(WHITE);
    g.fillPolygon(new int[] {0, 5, 10}, new int[] {5, 0, 5}, 3);
    g.fillPolygon(new int[] {0, 5, 10}, new int[] {6, 11, 6}, 3);
    slot(2, arrows);
    BufferedImage field = gradient(240, 320, 0x1A2A5A, 0x0A1026); // paddle levels
    g = graphics(field);
    g.setColor(new Color(0x181818));
    // The dark band covers y 171 to the bottom (171 + 149 = 320), below the paddle line.
    g.fillRect(0, 171, 240, 149);
    slot(3, field);
    BufferedImage ringBack = image(240, 320);           // turning levels: transparent, the ring
    // A 150 px ring drawn at (45, 85) is centred on (120, 160), the pivot.
    graphics(ringBack).drawImage(ring(150, 0x5070C0, 2f), 45, 85, null);
    slot(4, ringBack);
    slot(6, digits(11, 16, 0xFFFFFF));                  // level grid, open
    slot(7, digits(11, 16, 0x707070));                  // level grid, locked
    slot(8, digits(8, 11, 0xFFD840));                   // energy count
    slot(9, digits(8, 11, 0xFFFFFF));                   // score
    slot(10, shape('o', 22, 22, 0x40C040, "1"));        // difficulty icons
    slot(11, shape('o', 22, 22, 0xF08020, "2"));
    slot(12, shape('o', 22, 22, 0xE03030, "3"));
    slot(13, shape('o', 12, 12, 0x606060, null));       // achievement locked
    slot(14, shape('o', 12, 12, 0xFFD840, "\u2605"));   // achievement done
    BufferedImage dots = image(24, 6);                  // four cursor dots
    for (int i = 0; i < 4; i++) {
      graphics(dots).drawImage(shape('o', 6, 6, 0xFFD840, null), i * 6, 0, null);
    }
    slot(15, dots);
  }

  /** /l part 1 (GameScreen.loadImages): a count byte, then one entry per image slot. */
  static void writeScreenImages(Bin o) throws IOException {
    BufferedImage[] images = new BufferedImage[20];
    images[5] = shape('r', 16, 16, 0xD04040, "\u2190");  // back
    images[6] = shape('r', 16, 16, 0xD04040, "\u2715");  // exit / menu
    images[8] = shape('r', 16, 16, 0x808080, "II");      // pause, in game
    images[9] = shape('r', 16, 16, 0x4070D0, "\u2194");  // change an option
    images[19] = shape('b', 40, 14, 0xD04040, null);     // demo mark
    label(images[19], "DEMO", bold.deriveFont(10f), WHITE);
    o.writeByte(images.length);
    for (BufferedImage img : images) {
      o.entry(1, img);
    }
  }

  // ---- sprites ----

  /** One sprite: images (one cell each), frames (an image at an offset), sequences. */
  static class Spr {
    List<BufferedImage> images = new ArrayList<>();
    List<int[]> frames = new ArrayList<>();
    List<int[]> seqs = new ArrayList<>();

    /** Adds a frame centred on the sprite's position; returns its index. */
    int frame(BufferedImage img) {
      return frame(img, -img.getWidth() / 2, -img.getHeight() / 2);
    }

    int frame(BufferedImage img, int dx, int dy) {
      // BufferedImage is compared by identity. Passing the same object again reuses its cell, but
      // a fresh shape() call always adds a new cell, even if it looks the same.
      int i = images.indexOf(img);
      if (i < 0) {
        images.add(img);
        i = images.size() - 1;
      }
      frames.add(new int[] {i, dx, dy, img.getWidth(), img.getHeight()});
      return frames.size() - 1;
    }

    /** A sequence of (delay, frame) pairs; repeat 0 loops, 1 plays once (Sprite.advance). */
    void seq(int repeat, int... pairs) {
      int[] s = new int[3 + pairs.length];
      // 4 marks (delay, frame) pairs. moves() leaves 0 here, and writeSprites uses this byte to
      // count entries as pairs or quads. s[2] stays 0 in both cases.
      s[0] = 4;
      s[1] = repeat;
      System.arraycopy(pairs, 0, s, 3, pairs.length);
      seqs.add(s);
    }

    /** A looping sequence of (delay, x step, y step, frame) quads. */
    void moves(int... quads) {
      int[] s = new int[3 + quads.length];
      System.arraycopy(quads, 0, s, 3, quads.length);
      seqs.add(s);
    }
  }

  static void loops(Spr s, int count, int frame) {
    for (int i = 0; i < count; i++) {
      s.seq(0, 4, frame);
    }
  }

  static List<Spr> sprites() {
    List<Spr> list = new ArrayList<>();
    // The index in this list is the sprite id, so BRICK..HUB must keep their values 0..14 in this
    // order.
    for (int i = 0; i <= HUB; i++) {
      list.add(new Spr());
    }
    // Blocks (unit types below 10, radius 8): sequences 0-7 are the hit states, the number is
    // the hits left; 8 starts a fly-off, 9 flies, 10 is a caught piece, 11 breaks.
    Spr s = list.get(BRICK);
    int[] hitColors = {0x20A0C0, 0x4060E0, 0x9040D0, 0xD040A0, 0xE03030, 0xF08020, 0xE0D020, 0x40C040};
    for (int st = 0; st < 8; st++) {
      // State st shows 8 - st, the hits left. brick() stores state 8 - hits, so 8 hits is state 0
      // and 1 hit is state 7.
      s.seq(0, 4, s.frame(shape('r', 16, 16, hitColors[st], "" + (8 - st))));
    }
    int piece = s.frame(shape('r', 12, 12, 0xA0A0A0, null));
    int small = s.frame(shape('r', 8, 8, 0xA0A0A0, null));
    s.seq(1, 2, piece, 2, small);
    s.seq(1, 2, small);
    s.seq(1, 2, s.frame(shape('r', 16, 16, 0xFFFFFF, null)), 2, small);
    s.seq(1, 1, s.frame(ring(16, 0xFFFFFF, 2f)), 1, s.frame(ring(20, 0xFFD840, 2f)), 1, s.frame(ring(24, 0xF08020, 1f)));
    // Ball (radius 3): 0 plain, 1 lost (must end), 2 fire, 3 big (radius 8), 4 shock,
    // 5 power, 6-8 plain, 9 ram with 8 facings clockwise from up (World reads the frame index).
    s = list.get(BALL);
    int plain = s.frame(shape('o', 7, 7, 0xFFFFFF, null));
    s.seq(0, 4, plain);
    s.seq(1, 2, s.frame(shape('o', 7, 7, 0x909090, null)), 2, s.frame(shape('o', 5, 5, 0x707070, null)),
        2, s.frame(shape('o', 3, 3, 0x505050, null)));
    s.seq(0, 4, s.frame(shape('o', 7, 7, 0xFF6020, null)));
    s.seq(0, 4, s.frame(shape('o', 17, 17, 0xC0E0FF, null)));
    s.seq(0, 4, s.frame(shape('o', 7, 7, 0xFFF040, null)));
    s.seq(0, 4, s.frame(shape('o', 7, 7, 0x40E040, null)));
    loops(s, 3, plain);
    int[] ram = new int[16];
    for (int k = 0; k < 8; k++) {
      BufferedImage img = shape('o', 9, 9, 0x40E0E0, null);
      Graphics2D g = graphics(img);
      g.setColor(DARK);
      // Positive angles turn clockwise on screen in Java2D. Facing k is therefore k * 45 degrees
      // clockwise from the mark at the top.
      g.rotate(Math.PI / 4 * k, 4.5, 4.5);
      g.fillRect(4, 0, 2, 4);
      ram[2 * k] = 2;
      ram[2 * k + 1] = s.frame(img);
    }
    s.seq(0, ram);
    // Paddle: 45 wide on the paddle line (y 165-170); World plays sequence 3.
    s = list.get(PADDLE);
    loops(s, 4, s.frame(shape('r', 45, 6, 0xF0F0F0, null), -22, -2));
    // Power-up icons, 16x16 drawn from their top left; the sequence is the one drawIconRow uses.
    s = list.get(ICONS);
    String[] icon = {"W", "", "P", "S", "B", "", "", "-", "", "", "+", "N", "F", "R"};
    for (int i = 0; i < icon.length; i++) {
      s.seq(0, 4, s.frame(shape('r', 16, 16, icon[i].isEmpty() ? 0x606060 : 0x60C0FF, icon[i]), 0, 0));
    }
    // Hidden bonus box (type 12); its first frame's header gives every unit's collision box.
    s = list.get(BONUS);
    int box = s.frame(shape('r', 16, 16, 0xFFC020, "?"));
    int box2 = s.frame(shape('r', 16, 16, 0xFFE080, "?"));
    s.seq(0, 4, box, 4, box2);
    s.seq(0, 4, box, 4, box2);
    s.seq(0, 2, box, 2, box2);
    s.seq(1, 2, s.frame(shape('r', 16, 16, 0xFFFFFF, null)), 2, box2);
    // Arrow (type 10): state 0 left, 1 up, 2 right, 3 down
    s = list.get(ARROW);
    for (String a : new String[] {"\u2190", "\u2191", "\u2192", "\u2193"}) {
      s.seq(0, 4, s.frame(shape('o', 16, 16, 0x30B0B0, a)));
    }
    // Bumper (type 11): 0 idle, 1 hit
    s = list.get(BUMPER);
    int bump = s.frame(ring(16, 0x60A0FF, 3f));
    s.seq(0, 4, bump);
    s.seq(0, 3, s.frame(shape('o', 16, 16, 0xA0E0FF, null)), 3, bump);
    // Bomb (type 19): states 0-4 loop, state 5 explodes and must end
    s = list.get(BOMB);
    for (int st = 0; st < 5; st++) {
      s.seq(0, 4, s.frame(shape('o', 16, 16, 0x303030 + st * 0x280000, "" + (5 - st))));
    }
    s.seq(1, 2, s.frame(shape('o', 20, 20, 0xFFD840, null)), 2, s.frame(shape('o', 28, 28, 0xF08020, null)),
        2, s.frame(ring(36, 0xE03030, 3f)));
    // Launcher (type 15): 0 on, 1-8 firing (down, left, up, right, and the diagonals), 9-10 off
    s = list.get(LAUNCHER);
    int on = s.frame(shape('b', 16, 16, 0xC03030, null));
    int on2 = s.frame(shape('b', 16, 16, 0xF06060, null));
    int off = s.frame(shape('b', 16, 16, 0x707070, null));
    s.seq(0, 4, on, 4, on2);
    for (String a : new String[] {"\u2193", "\u2190", "\u2191", "\u2192", "\u2199", "\u2198", "\u2196", "\u2197"}) {
      s.seq(0, 6, s.frame(shape('b', 16, 16, 0xF06060, a)), 6, on);
    }
    s.seq(0, 4, off);
    s.seq(0, 4, off);
    // Launcher shot (type 100): 0 flying, 1 caught (must end)
    s = list.get(SHOT);
    int shot = s.frame(shape('o', 8, 8, 0xFF4040, null));
    s.seq(0, 3, shot);
    s.seq(1, 2, s.frame(shape('o', 8, 8, 0xFFFFFF, null)), 2, shot);
    // Menu: grid cursor (around the level number right of the cell point), loading, balls
    s = list.get(CURSOR);
    s.seq(0, 5, s.frame(ring(26, 0xFFD840, 2f), -1, -13), 5, s.frame(ring(24, 0xFFE880, 2f), 0, -12));
    s = list.get(LOADING);
    int[] spin = new int[16];
    for (int k = 0; k < 8; k++) {
      BufferedImage img = ring(24, 0x404060, 2f);
      Graphics2D g = graphics(img);
      g.setColor(new Color(0xFFD840));
      // The dot circles the ring's centre (12, 12) at radius 8, clockwise from the top. For
      // example, k = 2 puts the 6 px dot at (17, 9), centred at (20, 12).
      g.fillOval(9 + (int) Math.round(8 * Math.sin(Math.PI / 4 * k)), 9 - (int) Math.round(8 * Math.cos(Math.PI / 4 * k)), 6, 6);
      spin[2 * k] = 1;
      spin[2 * k + 1] = s.frame(img);
    }
    s.seq(0, spin);
    // Three balls moving in closed loops over the menu background (steps sum to zero)
    s = list.get(MENU_BALLS);
    s.moves(20, 4, 4, s.frame(shape('o', 12, 12, 0xFFFFFF, null), -86, -6), 20, 4, -4, 0, 20, -4, -4, 0, 20, -4, 4, 0);
    s.moves(25, -3, 3, s.frame(shape('o', 10, 10, 0x80C0FF, null), -5, -80), 25, 3, 3, 1, 25, 3, -3, 1, 25, -3, -3, 1);
    s.moves(40, 3, -2, s.frame(shape('o', 8, 8, 0xFFD840, null), -64, 36), 40, -3, 2, 2);
    // Safety net along the paddle line (menu sprite 0) and the ring's hub (menu sprite 1)
    s = list.get(NET);
    s.seq(0, 3, s.frame(shape('b', 100, 3, 0x40E0FF, null), 0, -1), 3, s.frame(shape('b', 100, 3, 0xA0F0FF, null), 0, -1));
    s = list.get(HUB);
    s.seq(0, 4, s.frame(ring(12, 0x5070C0, 2f)));
    return list;
  }

  /**
   * /spr (GameScreen.loadSprites, Sprite.loadTiles and Sprite.load) and one tile image /s<n>
   * per sprite (Sprite.flushTiles). A frame is one cell; its 5-byte header holds the frame's
   * box (min x, min y, max x, max y) after the type byte.
   */
  static void writeSprites() throws IOException {
    List<Spr> list = sprites();
    Bin o = new Bin();
    o.writeShort(list.size());
    int cells = 0;
    for (Spr s : list) {
      cells += s.images.size();
    }
    o.writeShort(cells);
    o.writeShort(list.size());
    int[] base = new int[list.size()];
    // base[t] is the sprite's first cell in the global numbering, after the cells of all earlier
    // sprites. A frame writes base[t] plus its local image index.
    for (int t = 0, next = 0; t < list.size(); t++) {
      Spr s = list.get(t);
      base[t] = next;
      next += s.images.size();
      o.writeShort(s.images.size());
      o.writeByte(t);
      int x = 0, y = 0, rowH = 0, w = 1, h = 1;
      int[][] at = new int[s.images.size()][];
      for (int i = 0; i < at.length; i++) {
        BufferedImage img = s.images.get(i);
        // Cell rows wrap before 255 px because x, y, w and h are written as bytes.
        if (x + img.getWidth() > 255) {
          x = 0;
          y += rowH;
          rowH = 0;
        }
        at[i] = new int[] {x, y};
        for (int v : new int[] {x, y, img.getWidth(), img.getHeight()}) {
          o.writeByte(v);
        }
        x += img.getWidth();
        rowH = Math.max(rowH, img.getHeight());
        w = Math.max(w, x);
        h = Math.max(h, y + rowH);
      }
      // The tile is at least 1x1, even for a sprite without images.
      BufferedImage tile = image(w, h);
      for (int i = 0; i < at.length; i++) {
        graphics(tile).drawImage(s.images.get(i), at[i][0], at[i][1], null);
      }
      Bin file = new Bin();
      file.entry(1, tile);
      file.save("s" + t);
    }
    // Sprite definitions follow all the cell tables. Each starts with two zero shorts and a zero
    // long.
    o.writeShort(list.size());
    for (int t = 0; t < list.size(); t++) {
      Spr s = list.get(t);
      o.writeShort(0);
      o.writeShort(0);
      o.writeLong(0);
      o.writeShort(s.frames.size());
      for (int[] f : s.frames) {
        o.writeShort(1);
        // Offsets and box corners are single bytes, so dx, dy, dx + w and dy + h must stay in
        // -128..127.
        o.write(new byte[] {0, (byte) f[1], (byte) f[2], (byte) (f[1] + f[3]), (byte) (f[2] + f[4]),
            (byte) f[1], (byte) f[2]});
        o.writeShort(base[t] + f[0]);
      }
      o.writeShort(s.seqs.size());
      for (int[] q : s.seqs) {
        // The entry count is in pairs when the first byte is 4, and in quads otherwise.
        o.writeShort((q.length - 3) / (q[0] == 4 ? 2 : 4));
        o.writeByte(q[0]);
        o.writeByte(q[1]);
        o.writeByte(q[2]);
        for (int i = 3; i < q.length; i++) {
          o.writeShort(q[i]);
        }
      }
    }
    o.save("spr");
  }

  // ---- music ----

  /** One short MIDI tune (type 0), for SoundManager.load as player type 2 (audio/midi). */
  static byte[] tune() throws Exception {
    Sequence seq = new Sequence(Sequence.PPQ, 4);
    Track t = seq.createTrack();
    // Tempo: 0x07A120 = 500000 microseconds per quarter note, which is 120 beats per minute. At 4
    // ticks per quarter, a 2-tick melody note is an eighth and a 4-tick bass note a quarter. Both
    // parts end at tick 32, two bars of 4/4.
    t.add(new MidiEvent(new MetaMessage(0x51, new byte[] {0x07, (byte) 0xA1, 0x20}, 3), 0));
    t.add(new MidiEvent(new ShortMessage(ShortMessage.PROGRAM_CHANGE, 0, 80, 0), 0));
    t.add(new MidiEvent(new ShortMessage(ShortMessage.PROGRAM_CHANGE, 1, 33, 0), 0));
    int[] melody = {72, 76, 79, 76, 74, 77, 81, 77, 72, 76, 79, 84, 83, 79, 74, 71};
    int[] bass = {48, 48, 53, 53, 48, 48, 43, 43};
    for (int i = 0; i < melody.length; i++) {
      note(t, 0, melody[i], i * 2, 2);
    }
    for (int i = 0; i < bass.length; i++) {
      note(t, 1, bass[i], i * 4, 4);
    }
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    // Type 0 allows one track only, which is why both channels share one Track.
    MidiSystem.write(seq, 0, b);
    return b.toByteArray();
  }

  static void note(Track t, int ch, int key, int at, int len) throws Exception {
    t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, ch, key, 90), at));
    t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, ch, key, 0), at + len));
  }

  // ---- levels and tables ----

  /** A parsed level of levels.txt. */
  static class Level {
    int platform, speed, energy, regen, drain;
    int[] intro = {};
    List<int[]> units = new ArrayList<>(); // type, x, y, then (id, value) parameter pairs
    List<int[]> waypoints = new ArrayList<>();
  }

  static List<Level> readLevels() throws IOException {
    List<Level> levels = new ArrayList<>();
    Level lv = null;
    int row = 0;
    for (String l : lines("levels.txt")) {
      String[] p = l.split("\\s+");
      if (p[0].equals("level")) {
        // Level headers must run 0, 1, 2, ... in file order, and row restarts at 0 for each level.
        if (Integer.parseInt(p[1]) != levels.size()) {
          throw new IllegalStateException("levels must be numbered 0, 1, ...: " + l);
        }
        lv = new Level();
        levels.add(lv);
        lv.platform = Integer.parseInt(p[2]);
        lv.speed = Integer.parseInt(p[3]);
        lv.energy = Integer.parseInt(p[4]);
        lv.regen = Integer.parseInt(p[5]);
        lv.drain = Integer.parseInt(p[6]);
        if (p.length > 7) {
          lv.intro = ints(p[7]);
        }
        row = 0;
      } else if (p[0].equals("path")) {
        if (lv.platform != 0) {
          // waypoints are screen pixels, but turning levels shift units down by MENU_H
          throw new IllegalStateException("paths are for paddle levels only: " + l);
        }
        int hits = Integer.parseInt(p[1]);
        for (int i = 3; i < p.length; i++) {
          int[] w = ints(p[i]);
          // Waypoints must lie at least 8 px inside the sides and top, and 16 px above the paddle
          // line: x 8..232, y 8..149.
          if (w[0] < 8 || w[0] > SCREEN_W - 8 || w[1] < 8 || w[1] > PADDLE_Y - 16) {
            throw new IllegalStateException("waypoint off the field: " + l);
          }
          lv.waypoints.add(w);
        }
        // p[2] lists waypoint indexes, and a block is placed on each, with parameter 14 set to
        // that index. Indexes count every waypoint of the level so far, including those from
        // earlier path lines.
        for (int k : ints(p[2])) {
          int[] w = lv.waypoints.get(k);
          lv.units.add(brick(w[0], w[1], hits, 14, k));
        }
      } else {
        boolean turning = lv.platform != 0;
        // Turning grids are at most 7x7, paddle grids 11 columns by 6 rows. Path lines do not
        // advance row.
        if (l.length() > (turning ? 7 : PADDLE_COLS) || row >= (turning ? 7 : PADDLE_ROWS)) {
          throw new IllegalStateException("grid too large: " + l);
        }
        for (int c = 0; c < l.length(); c++) {
          char ch = l.charAt(c);
          // Screen positions on the 240x320 device: paddle cells from the top left, turning
          // cells around the pivot.
          int x = turning ? PIVOT_X + (c - 3) * 16 : PADDLE_X0 + c * PADDLE_DX;
          int y = turning ? PIVOT_Y + (row - 3) * 16 : PADDLE_Y0 + row * PADDLE_DY;
          if (ch != '.' && turning && Math.hypot(x - PIVOT_X, y - PIVOT_Y) > 58) {
            throw new IllegalStateException("outside the ring: " + l);
          }
          // World adds MENU_H to every unit y on turning levels, so the file holds y - MENU_H.
          if (turning) {
            // With MENU_H = 50, the pivot row at y 160 is stored as 110.
            y -= MENU_H;
          }
          if (ch >= '1' && ch <= '8') {
            lv.units.add(brick(x, y, ch - '0', -1, 0));
          } else if (ch == 'B') {
            // stepLength 3 (a hit and a half per state), pushes neighbours (rank + 1) states
            // and other bombs 5 states, within 24 px
            lv.units.add(new int[] {19, x, y, 12, 3, 1, 2, 2, 5, 9, 24});
          } else if ("<^>v".indexOf(ch) >= 0) {
            lv.units.add(new int[] {10, x, y, 13, "<^>v".indexOf(ch)});
          } else if (ch == 'O') {
            lv.units.add(new int[] {11, x, y});
          } else if (ch == 'L') {
            lv.units.add(new int[] {15, x, y});
          } else if (ch != '.') {
            throw new IllegalStateException("unknown cell '" + ch + "' in " + l);
          }
        }
        row++;
      }
    }
    // Every per-level file and table is written for exactly this many levels.
    if (levels.size() != 41) {
      throw new IllegalStateException("41 levels needed, found " + levels.size());
    }
    return levels;
  }

  /** A block taking the given hits (state 8 - hits), optionally riding a waypoint loop. */
  static int[] brick(int x, int y, int hits, int param, int value) {
    // A block outside a path carries only its state pair. A path block adds the (param, value)
    // pair.
    return param < 0 ? new int[] {0, x, y, 13, 8 - hits} : new int[] {0, x, y, 13, 8 - hits, param, value};
  }

  static int[] ints(String csv) {
    String[] p = csv.split(",");
    int[] v = new int[p.length];
    for (int i = 0; i < p.length; i++) {
      v[i] = Integer.parseInt(p[i]);
    }
    return v;
  }

  /**
   * /r<n> and /level<n> (World's constructor) and /l: the screen images, the music and the
   * tables of MenuGameCanvas.readScreenData.
   */
  static void writeLevelsAndTables() throws Exception {
    List<Level> levels = readLevels();
    int n = levels.size();
    for (int i = 0; i < n; i++) {
      Level lv = levels.get(i);
      // introTexts holds 16 runs: levels 0-14, then level 32 as the 16th.
      if (lv.intro.length > 0 && i > 14 && i != 32) {
        throw new IllegalStateException("only levels 0-14 and 32 show an intro: level " + i);
      }
      // waypoints: 12-bit x and y, both scaled by 0.74 when read, then the next waypoint
      Bin r = new Bin();
      r.writeShort(lv.waypoints.size());
      for (int k = 0; k < lv.waypoints.size(); k++) {
        int[] w = lv.waypoints.get(k);
        // x and y get 12 bits each, so stored values must stay in 0..4095 or they spill into the
        // other field. The waypoint bounds in readLevels keep them well inside that range.
        r.writeInt((unscale(w[0], 0.74) << 12) | unscale(w[1], 0.74));
        r.writeShort(1);
        // The last waypoint points back to 0, which closes the loop. A level without paths writes
        // count 0 and never reaches the modulo.
        r.writeByte((k + 1) % lv.waypoints.size());
      }
      r.save("r" + i);
      // units: x scaled by 0.74, y by 0.76
      Bin u = new Bin();
      u.writeInt(lv.units.size());
      // 13 of World's slots are counted as taken before any unit, and each launcher (type 15)
      // counts twice.
      int count = 4 + 9;
      for (int[] unit : lv.units) {
        count += unit[0] == 15 ? 2 : 1;
        u.writeByte(0);
        // Parameter count: type, x and y, plus one per (id, value) pair after the first three
        // ints.
        u.writeShort(3 + (unit.length - 3) / 2);
        u.writeByte(11);
        u.writeByte(unit[0]);
        u.writeByte(6);
        u.writeShort(unscale(unit[1], 0.74));
        u.writeByte(7);
        u.writeShort(unscale(unit[2], 0.76));
        for (int k = 3; k < unit.length; k += 2) {
          u.writeByte(unit[k]);
          // The value width depends on the id: 12 is an int, 1 and 2 are shorts, and every other
          // id is one byte. Larger values keep only the bits that fit.
          if (unit[k] == 12) {
            u.writeInt(unit[k + 1]);
          } else if (unit[k] == 1 || unit[k] == 2) {
            u.writeShort(unit[k + 1]);
          } else {
            u.writeByte(unit[k + 1]);
          }
        }
      }
      if (count > 105) {
        throw new IllegalStateException("level " + i + " has more units than World's 105 slots");
      }
      u.save("level" + i);
    }

    Bin o = new Bin();
    writeScreenImages(o);
    // SoundManager.load: one MIDI player bound to tracks 0-3
    byte[] midi = tune();
    o.writeShort(1);
    o.writeByte(2);
    o.writeShort(midi.length);
    o.write(midi);
    o.writeShort(4);
    o.write(new byte[] {0, 1, 2, 3});
    o.writeShort(0);
    // readScreenData: sprite ids by slot (MenuGameCanvas.spriteIds; ConstantTable.unitSpriteSlots:
    // 0 blocks, 2 arrows, 3 bumpers, 4 bonus boxes, 7 launchers, 15 paddle, 16 icons,
    // 19 launcher shots, 20 bombs, 21 ball; unused slots point at the block sprite)
    int[] spriteIds = new int[25];
    spriteIds[2] = ARROW;
    spriteIds[3] = BUMPER;
    spriteIds[4] = BONUS;
    spriteIds[7] = LAUNCHER;
    spriteIds[15] = PADDLE;
    spriteIds[16] = ICONS;
    spriteIds[19] = SHOT;
    spriteIds[20] = BOMB;
    spriteIds[21] = BALL;
    // Slot 0 sits between zero shorts, and slots 1-24 follow as plain bytes. Unset slots stay 0,
    // the block sprite.
    o.writeShort(0);
    o.writeByte(spriteIds[0]);
    o.writeShort(0);
    for (int i = 1; i < 25; i++) {
      o.writeByte(spriteIds[i]);
    }
    table(o, levels, lv -> lv.speed);   // base ball speed (ballSpeeds)
    o.writeShort(0);                     // tableB, unused
    o.writeInt(999);                     // World.maxAmmo
    table(o, levels, lv -> lv.regen);    // ammoRegenTable
    table(o, levels, lv -> lv.drain);    // ammoDrainTable
    // introTexts: 16 runs of intro text ids, for levels 0-14 and (the last) level 32
    Bin runs = new Bin();
    for (int i = 0; i < 16; i++) {
      int[] ids = levels.get(i < 15 ? i : 32).intro;
      runs.writeByte(ids.length);
      for (int id : ids) {
        runs.writeByte(id);
      }
    }
    // This is the length in bytes of all runs, not the run count.
    o.writeShort(runs.size());
    o.write(runs.bytes());
    o.writeShort(n);                     // levelAmmoTable: energy at the start
    for (Level lv : levels) {
      // Start energy is a full int, unlike the byte-per-level tables.
      o.writeInt(lv.energy);
    }
    table(o, levels, lv -> 1);                         // levelSpeedTable: catcher corner group
    table(o, levels, lv -> lv.platform != 0 ? 0 : 1);  // levelSpriteTable: hub on turning levels
    table(o, levels, lv -> 1);                         // levelCaps, only its length counts
    table(o, levels, lv -> lv.platform);               // levelPlatforms: platform per level
    table(o, levels, lv -> lv.platform != 0 ? 3 : 0);  // levelBackgrounds: background i4 or i3
    o.writeShort(4);                     // menu sprites: ball count, balls, cursor, loading
    o.write(new byte[] {1, 3, 2, MENU_BALLS, 3, CURSOR, 4, LOADING});
    o.writeShort(2);                     // menuSpriteIds: net, hub
    o.writeByte(NET);
    o.writeShort(0);
    o.writeByte(HUB);
    o.writeShort(0);
    // particle effects (ParticleEffect.configure): 0 hit, 1 break, 2-5 unused, 6-8 ball glows
    int[][] fx = {
        {2, 6, 0, 179, 1, 2, 4, 8, 0, 179, 1, 2, 4, 8, 1, 2, 0xFFFFFF, 0xFFF080},
        {2, 10, 0, 179, 1, 3, 6, 10, 0, 179, 1, 3, 6, 10, 2, 3, 0xF08020, 0xE03030, 0xFFD840},
        {2, 1, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 1, 1, 1, 1, 0},
        {2, 1, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 1, 1, 1, 1, 0},
        {2, 1, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 1, 1, 1, 1, 0},
        {2, 1, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 1, 1, 1, 1, 0},
        {0, 5, 0, 179, 0, 1, 2, 5, 0, 179, 0, 1, 2, 5, 1, 2, 0xFF4020, 0xFFA020},
        {0, 3, 0, 179, 0, 1, 2, 4, 0, 179, 0, 1, 2, 4, 1, 1, 0x80C0FF},
        {0, 5, 0, 179, 0, 1, 2, 5, 0, 179, 0, 1, 2, 5, 1, 2, 0x40E040, 0xC0FFC0}};
    o.writeShort(fx.length);
    // Fields 2, 3, 8 and 9 are shorts; the other 12 of the first 16 are bytes. Every row needs at
    // least 16 fields, and the rest are colours written as ints after their count.
    for (int[] f : fx) {
      for (int i = 0; i < 16; i++) {
        if (i == 2 || i == 3 || i == 8 || i == 9) {
          o.writeShort(f[i]);
        } else {
          o.writeByte(f[i]);
        }
      }
      o.writeShort(f.length - 16);
      for (int i = 16; i < f.length; i++) {
        o.writeInt(f[i]);
      }
      o.writeShort(0);
    }
    o.save("l");
  }

  /** Editor units as World reads them: value * factor in 13-bit fixed point, truncated. */
  static int unscale(int pixels, double factor) {
    // Starts two below the exact quotient because fixed() truncates both the factor and the
    // product, so the read-back can fall short of pixels * factor. From there the loop climbs to
    // the smallest v that reads back as at least pixels. With a factor below 1, each step raises
    // fixed() by at most 1, so the result reads back as exactly pixels. Example, 120 px at 0.74:
    // the start is 161, fixed gives 119 and 119, then 120 at v = 163.
    int v = (int) Math.ceil(pixels / factor) - 2;
    while (fixed(v, factor) < pixels) {
      v++;
    }
    return v;
  }

  static int fixed(int v, double factor) {
    // At 0.74, f = 6062 (0.74 * 8192 = 6062.08, truncated). The 1e-9 stops a product that lands
    // just under a whole number from losing one. The two shifts take 26 bits off v * f * 8192,
    // which is floor(v * f / 8192) for v of 0 or more.
    long f = (long) (factor * 8192 + 1e-9);
    return (int) (((long) v << 13) * f >> 13 >> 13);
  }

  interface Field {
    int of(Level lv);
  }

  /** A short count, then one byte per level. */
  static void table(Bin o, List<Level> levels, Field f) throws IOException {
    o.writeShort(levels.size());
    for (Level lv : levels) {
      o.writeByte(f.of(lv));
    }
  }
}
