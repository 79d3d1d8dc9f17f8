/*
 * Checks the game's packaged resources by running its own loaders without a screen. setUp builds a
 * MicroEmulator device and a proxy emulator so lcdui Images can decode, fixes the screen at
 * 240x320, then reads the config, the font and the messages into one shared MenuGameCanvas. The
 * text test walks each language file section by section, and the other test covers images, sprite
 * tiles and every level built through World. Private reflective helpers reach members the test
 * cannot see, and assertEnd requires each reader to stop exactly at its last byte.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Loads every data file (written by src/data/DataGen.java, on the classpath root) through the
 * game's own readers. A reader that comes up short, bytes left over, a missing image or a level
 * that World cannot build fails the test.
 */
public class DataFilesTest {
  /**
   * Created once in setUp; both tests depend on the config and messages it loaded there.
   */
  private static MenuGameCanvas game;

  @BeforeClass
  public static void setUp() throws Exception {
    System.setProperty("java.awt.headless", "true");
    // A MicroEmulator device without a display, so lcdui Images can be decoded.
    final DeviceDisplay[] display = new DeviceDisplay[1];
    final DisplayComponent component = new NoUiDisplayComponent();
    final InputMethod input = new J2SEInputMethod();
    final FontManager fonts = new J2SEFontManager();
    // getDeviceDisplay reads through the one-slot array because J2SEDeviceDisplay takes this
    // context in its constructor, so the display can only be stored once the context exists.
    EmulatorContext context = new EmulatorContext() {
      public DisplayComponent getDisplayComponent() { return component; }
      public InputMethod getDeviceInputMethod() { return input; }
      public DeviceDisplay getDeviceDisplay() { return display[0]; }
      public FontManager getDeviceFontManager() { return fonts; }
      // Resources resolve from the test classpath root, where the data files are.
      public InputStream getResourceAsStream(String name) { return DataFilesTest.class.getResourceAsStream(name); }
      public boolean platformRequest(String url) { return false; }
    };
    display[0] = new J2SEDeviceDisplay(context);
    J2SEDevice device = new J2SEDevice();
    device.init(context);
    DeviceFactory.setDevice(device);
    // No JAD: every application property is absent.
    MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(DataFilesTest.class.getClassLoader(),
        new Class<?>[] {MicroEmulator.class}, (proxy, method, args) -> null));
    // Kept only for its constructor, which sets PlatformMIDlet.instance; the object itself is
    // dropped.
    new PlatformMIDlet();
    // The device's canvas (stubs/device/device.xml), which the levels are placed for.
    GameScreen.screenWidth = GameCanvas.screenWidth = 240;
    GameScreen.screenHeight = GameCanvas.screenHeight = 320;
    game = new MenuGameCanvas();
    // readConfig is private, so it is invoked reflectively with a null target, as a static method.
    call(GameScreen.class, null, "readConfig");
    assertEquals("languages with a text file", 3, GameScreen.languageCount);
    assertEquals("en", GameScreen.languageCodes[0]);
    assertEquals("de", GameScreen.languageCodes[1]);
    assertEquals("us", GameScreen.languageCodes[2]);
    // Picks the first language before the font and messages are loaded.
    GameScreen.languageIndex = 0;
    DataReader font = open("/font");
    TextFont.load(font);
    assertEnd(font, "/font");
    game.loadMessages();
  }

  @Test
  public void textsOfEveryLanguage() {
    for (int i = 0; i < GameScreen.languageCount; i++) {
      String name = "/l18n__" + GameScreen.languageCodes[i];
      DataReader reader = open(name);
      // The shorts skipped between sections are read only to move past them; their values are not
      // checked.
      reader.readShort();
      // Unsigned, so a count above 32767 is not read as negative.
      int count = reader.readUnsignedShort();
      // The decoded images go into throwaway arrays; what matters is that the stream advances past
      // every entry.
      GlyphLoader.loadGlyphs(reader, new Glyph[count], new byte[count], count);
      reader.readShort();
      assertEquals(name, 76, GameScreen.readStringArray(null, reader).length);
      reader.readShort();
      // The rest of the file goes to onMessagesLoaded, and assertEnd then requires that nothing is
      // left.
      game.onMessagesLoaded(reader);
      assertEnd(reader, name);
      assertNotNull("/lp__ image", Platform.loadImage("/lp__" + GameScreen.languageCodes[i]));
    }
  }

  @Test
  public void imagesSpritesTablesAndLevels() throws Exception {
    set(GameScreen.class, game, "subState", 0);
    // loadImages returns false until it is finished, so the empty loop keeps calling it; a loader
    // that never returns true hangs this test.
    while (!((Boolean) call(GameScreen.class, game, "loadImages")).booleanValue()) {
    }
    assertFalse("/l came up short", ((DataReader) get(GameScreen.class, game, "resourceStream")).isFailed());
    for (String name : new String[] {"/br0", "/splash_eu", "/splash_us", "/mt_eu", "/mt_us"}) {
      assertNotNull(name, Platform.loadImage(name));
    }
    for (int n : new int[] {0, 1, 2, 3, 4, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15}) {
      // The slot is cleared before each load, so a non-null result can only come from loading n.
      GameScreen.setImage(1, null);
      MenuGameCanvas.loadImageSlot(1, n);
      assertNotNull("i" + n, GameScreen.getImage(1));
    }

    // /spr holds a tile count, the tiles, a sprite count, then each sprite in turn.
    DataReader reader = open("/spr");
    int tiles = reader.readShort();
    Sprite.initTiles(tiles);
    Sprite.loadTiles(reader);
    Sprite.initSprites(reader.readShort());
    for (int i = 0; i < Sprite.sprites.length; i++) {
      (Sprite.sprites[i] = new Sprite()).load(reader);
    }
    assertEnd(reader, "/spr");
    // There is one /s file for each tile counted in /spr.
    for (int i = 0; i < tiles; i++) {
      Glyph[] tile = new Glyph[1];
      reader = open("/s" + i);
      GlyphLoader.loadGlyph(reader, tile, new byte[1], 0, -1);
      assertEnd(reader, "/s" + i);
      assertNotNull("/s" + i, tile[0]);
    }

    // World's constructor paces itself with repaints; let it run without a display.
    new GameCanvas();
    Thread pacer = new Thread() {
      public void run() {
        try {
          while (true) {
            set(GameCanvas.class, null, "repaintPending", Boolean.FALSE);
            set(FrameListener.class, null, "frameActive", Boolean.FALSE);
            set(FrameListener.class, null, "frameDeadline", Long.valueOf(0));
            Thread.sleep(1);
          }
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    };
    // As a daemon, the endless pacer does not keep the JVM alive after the tests finish.
    pacer.setDaemon(true);
    pacer.start();
    byte[] platforms = (byte[]) get(MenuGameCanvas.class, null, "levelPlatforms");
    assertEquals(41, platforms.length);
    for (int level = 0; level < platforms.length; level++) {
      reader = open("/level" + level);
      // Only the leading item count is read, so this reader is closed without assertEnd.
      int items = reader.readInt();
      reader.close();
      assertNotNull("/r" + level, Platform.openResourceReader("/r" + level));
      // Both statics are set before World is constructed.
      FrameListener.level = level;
      World.platform = platforms[level];
      World world = new World();
      // For example, a level file starting with 5 must yield a unitCount of at least 8.
      assertTrue("level " + level + " units", World.unitCount >= 3 + items);
      int breakable = 0;
      // Units below index 4 are skipped; the loop includes unitCount, so indices 4 to unitCount
      // are checked.
      for (int i = 4; i <= World.unitCount; i++) {
        breakable += Unit.instances[i].type < 10 ? 1 : 0;
      }
      assertTrue("level " + level + " has blocks to clear", breakable > 0);
      // Every unit whole on the field of the 240x320 screen: inside the walls and above the
      // paddle line (World.hitTest: x 3 to 237, y 3 to 165) on paddle levels, inside the ring
      // (World.hitRadius 72 around the pivot, the screen centre) on turning ones.
      for (int i = 4; i <= World.unitCount; i++) {
        Unit unit = Unit.instances[i];
        String where = "level " + level + " unit " + i + " at " + unit.getPosX() + ","
            + unit.getPosY();
        if (World.platform == 0) {
          assertTrue(where, unit.getPosX() - unit.radius > 3 && unit.getPosX() + unit.radius < 237
              && unit.getPosY() - unit.radius > 3 && unit.getPosY() + unit.radius < 165);
        } else {
          // For example, a unit at 120,100 with radius 5 gives 60 + 5 = 65, which is under 72 and
          // passes.
          assertTrue(where, Math.hypot(unit.getPosX() - 120, unit.getPosY() - 160) + unit.radius < 72);
        }
      }
      // Disposed before the next level builds a new World.
      world.dispose();
    }
  }

  private static DataReader open(String name) {
    DataReader reader = Platform.openResourceReader(name);
    assertNotNull(name, reader);
    return reader;
  }

  /** The reader read everything it wanted, and nothing is left. */
  private static void assertEnd(DataReader reader, String name) {
    assertFalse(name + " came up short", reader.isFailed());
    // Reading one byte past the end must set the failed flag; if it does not, bytes were left
    // unread.
    reader.readByte();
    assertTrue(name + " has bytes left over", reader.isFailed());
    reader.close();
  }

  private static Object call(Class<?> type, Object target, String method) throws Exception {
    // getDeclaredMethod with no parameter types finds only no-argument methods declared in that
    // exact class, not inherited ones.
    Method m = type.getDeclaredMethod(method);
    m.setAccessible(true);
    return m.invoke(target);
  }

  private static Field field(Class<?> type, String name) throws Exception {
    // Only fields declared in that exact class are found; setAccessible opens private ones.
    Field f = type.getDeclaredField(name);
    f.setAccessible(true);
    return f;
  }

  private static Object get(Class<?> type, Object target, String name) throws Exception {
    return field(type, name).get(target);
  }

  private static void set(Class<?> type, Object target, String name, Object value) throws Exception {
    field(type, name).set(target, value);
  }
}
