import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the real game inside the test JVM, headless, the way MicroEmulator's own
 * org.microemu.app.Headless does: Common with a J2SE device and a display component that paints
 * into an off-screen image. It loads PlatformMIDlet with the properties of the tests' own
 * src/test/jad/game.jad, which starts behind the licence check (or -Demulator.jad=...), the device stubs/device/device.xml (240x320
 * Canvas) and an in-memory record store.
 *
 * <p>The MIDlet runs from the test class path through the system class loader, so tests read game
 * state directly (GameCanvas.instance, World fields, ...). The price: the game's static state
 * cannot be reset, so the game starts at most once per JVM. Start it in @BeforeClass, stop it in
 * @AfterClass, and run each test class in a fresh JVM (surefire reuseForks=false).
 *
 * <pre>
 * emu = Emulator.start();
 * emu.press(Emulator.FIRE);
 * emu.waitUntil("a level is loaded", 5000, () -&gt; ...game state...);
 * BufferedImage shot = emu.screen();
 * emu.stop();
 * </pre>
 */
public final class Emulator implements AutoCloseable {
  // MIDP key codes of the device's keys, as GameCanvas.mapKey expects them. Digits are '0'..'9'
  // (Canvas.KEY_NUM0..KEY_NUM9).
  public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
  /**
   * STAR and POUND are the character codes of '*' and '#'.
   */
  public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, CLEAR = -8, STAR = '*', POUND = '#';

  /** How long press() holds a key down, like a quick tap on a phone. */
  private static final long HOLD_MS = 100;
  /** J2SEInputMethod delivers keyReleased 50 ms late (to tell repeats from releases); wait it out. */
  private static final long RELEASE_DELAY_MS = 100;

  /**
   * Set before the emulator starts, so a start that fails also blocks a second attempt.
   */
  private static boolean used;

  static {
    // Must be set before AWT is first touched; CI has no display.
    System.setProperty("java.awt.headless", "true");
  }

  private final NoUiDisplayComponent display = new NoUiDisplayComponent();
  private final J2SEInputMethod input = new J2SEInputMethod();
  private MIDlet midlet;
  /** The URLs the game handed to the platform (MIDlet.platformRequest), in order. */
  public final List<String> requests = new java.util.concurrent.CopyOnWriteArrayList<>();

  private Emulator() {
  }

  /**
   * Starts the game; returns once the game thread has created its game object, from when on key
   * presses are safe (GameCanvas.keyPressed throws, and kills the emulator's event thread, before).
   */
  public static synchronized Emulator start() {
    String basedir = System.getProperty("basedir", ".");
    File jad = new File(System.getProperty("emulator.jad", basedir + "/src/test/jad/game.jad"));
    // Checked before used is set, so a missing JAD does not use up the one start.
    if (!jad.isFile()) {
      throw new IllegalStateException("No JAD at " + jad.getAbsolutePath());
    }
    if (used) {
      throw new IllegalStateException("The game's static state survives stop(): start it once per "
          + "JVM (surefire reuseForks=false, one Emulator per test class)");
    }
    used = true;
    Emulator emulator = new Emulator();
    Common common = new Common(emulator.context());
    List<String> args = Arrays.asList(
        "--rms", "memory",
        // Descriptors are looked up as class path resources; a directory URL must end in '/'.
        "--classpath", new File(basedir, "stubs").getAbsoluteFile().toURI().toString(),
        "--device", "device/device.xml",
        // The game's classes come from the test class path, shared with the tests.
        "--appclassloader", "system",
        "PlatformMIDlet", "--propertiesjad", jad.getAbsolutePath());
    // The DeviceEntry is only the fallback used when --device is missing.
    common.initParams(new ArrayList<String>(args), new DeviceEntry("Default device", null,
        "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
    common.initMIDlet(true);
    emulator.midlet = MIDletBridge.getCurrentMIDlet();
    if (!(emulator.midlet instanceof PlatformMIDlet)) {
      throw new IllegalStateException("PlatformMIDlet did not start; see the emulator's log");
    }
    // gameCanvasStatic returns the first static HookListener field of GameCanvas; it stays null
    // until the game thread has made its game.
    if (!emulator.poll(10000, () -> gameCanvasStatic(HookListener.class) != null)) {
      throw new IllegalStateException("The game thread did not create its game within 10 s");
    }
    return emulator;
  }

  /** What Headless builds: J2SE display, fonts and input, painting into an off-screen image. */
  private EmulatorContext context() {
    return new EmulatorContext() {
      // The display is built from this context itself.
      private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
      private final FontManager fonts = new J2SEFontManager();

      public DisplayComponent getDisplayComponent() {
        return display;
      }

      public InputMethod getDeviceInputMethod() {
        return input;
      }

      public DeviceDisplay getDeviceDisplay() {
        return deviceDisplay;
      }

      public FontManager getDeviceFontManager() {
        return fonts;
      }

      public InputStream getResourceAsStream(String name) {
        // Names are resolved against the MIDlet's class, so a leading '/' means the class path
        // root.
        return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
      }

      public boolean platformRequest(String url) {
        requests.add(url);
        // The request is only recorded; nothing is opened.
        return false;
      }
    };
  }

  /** Taps a key: press, hold briefly, release; returns once the Canvas has been sent both events. */
  public void press(int keyCode) {
    keyDown(keyCode);
    sleep(HOLD_MS);
    keyUp(keyCode);
  }

  /**
   * Presses a key and leaves it down (Canvas.keyPressed). Keys go through the device's input method
   * exactly as the emulator window sends keyboard keys: soft keys trigger a Command instead when
   * the current screen has one on that key (as on an Alert).
   */
  public void keyDown(int keyCode) {
    // '\0' passes no character with the key.
    input.buttonPressed(button(keyCode), '\0');
    flush();
  }

  /** Releases a key (Canvas.keyReleased). */
  public void keyUp(int keyCode) {
    input.buttonReleased(button(keyCode), '\0');
    // The release reaches the queue only after the input method's delay; flushing earlier would
    // return before keyReleased was queued.
    sleep(RELEASE_DELAY_MS);
    flush();
  }

  private static J2SEButton button(int keyCode) {
    for (Object button : DeviceFactory.getDevice().getButtons()) {
      // The first button with that code wins.
      if (((J2SEButton) button).getKeyCode() == keyCode) {
        return (J2SEButton) button;
      }
    }
    throw new IllegalArgumentException("The device has no key with code " + keyCode);
  }

  /** Waits until the display's event queue has handled every event queued so far (keys, paints). */
  private void flush() {
    MIDletAccess access = access();
    if (access == null || access.getDisplayAccess() == null) {
      return;
    }
    CountDownLatch done = new CountDownLatch(1);
    // callSerially runs after the events queued before it, so the latch opens once those are
    // handled.
    access.getDisplayAccess().getDisplay().callSerially(done::countDown);
    try {
      if (!done.await(5, TimeUnit.SECONDS)) {
        throw new AssertionError("The emulator's event thread is stuck or died (an exception in a "
            + "Canvas callback such as keyPressed or paint?)");
      }
    } catch (InterruptedException e) {
      // Restores the interrupt flag for the caller.
      Thread.currentThread().interrupt();
    }
  }

  /** Polls the condition every 20 ms; true once it holds, false if timeoutMs passed first. */
  public boolean poll(long timeoutMs, BooleanSupplier condition) {
    long end = System.currentTimeMillis() + timeoutMs;
    while (!condition.getAsBoolean()) {
      // The condition is tested at least once, even with a timeout of 0.
      if (System.currentTimeMillis() > end) {
        return false;
      }
      sleep(20);
    }
    return true;
  }

  /** Like poll, but fails the test with "Timed out waiting for: what". */
  public void waitUntil(String what, long timeoutMs, BooleanSupplier condition) {
    if (!poll(timeoutMs, condition)) {
      throw new AssertionError("Timed out waiting for: " + what);
    }
  }

  /**
   * A copy of the Canvas area (240x320) as last painted, black before the first paint. It never
   * asks for a repaint: the game's paint() draws only frames the game thread requested.
   */
  public BufferedImage screen() {
    Rectangle area = ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay())
        .getDisplayPaintable();
    // A new TYPE_INT_RGB image starts black, which is what is returned before the first paint.
    BufferedImage copy = new BufferedImage(area.width, area.height, BufferedImage.TYPE_INT_RGB);
    J2SEMutableImage painted = (J2SEMutableImage) display.getDisplayImage();
    if (painted != null) {
      Graphics g = copy.getGraphics();
      // Shifts by the Canvas's offset so only the Canvas area lands in the copy.
      g.drawImage(painted.getImage(), -area.x, -area.y, null);
      g.dispose();
    }
    return copy;
  }

  /** The game's menu canvas, once the game thread has made it. */
  public static MenuGameCanvas game() {
    return (MenuGameCanvas) GameScreen.instance;
  }

  /** Goes from a first start through the language chooser (first language) and sound prompt (yes). */
  public void toMainMenu() {
    waitUntil("the language chooser", 5000, () -> game().currentPanel != null);
    step(FIRE);
    waitUntil("the sound prompt", 20000,
        () -> game().currentPanel != null && (game().currentPanel.style & 0x1000) != 0);
    step(FIRE);
    waitUntil("the main menu", 2000, () -> game().currentPanel == game().mainPanel);
  }

  /** Moves the current panel's selection to the row showing message number text, then fires. */
  public void choose(int text) {
    Panel panel = game().currentPanel;
    int target = -1;
    // The last row with that message wins; with none, target stays -1 and the check after the loop
    // fails.
    for (int i = 0; i < panel.items.size(); i++) {
      if (((Element) panel.items.elementAt(i)).textIndex == text) {
        target = i;
      }
    }
    // Up if the row lies above the current selection, otherwise down.
    int key = target < panel.items.indexOf(panel.selectedItem) ? UP : DOWN;
    // At most 12 steps, so a menu that wraps or lacks the row cannot loop forever.
    for (int i = 0; i < 12 && panel.selectedItem.textIndex != text; i++) {
      step(key);
    }
    if (panel.selectedItem.textIndex != text) {
      throw new AssertionError("no row with message " + text);
    }
    step(FIRE);
  }

  /**
   * Plays the level that is loading until it ends (ten minutes at most) and its result shows: fire
   * closes the intro and launches each held ball; with follow set, the paddle is kept under the
   * ball or the launcher turned toward it.
   */
  public void play(boolean follow) {
    waitUntil("the level", 10000, () -> GameScreen.subScreen instanceof World && GameScreen.mode == 3);
    World world = (World) GameScreen.subScreen;
    int held = 0;
    long fired = 0;
    long end = System.currentTimeMillis() + 600000;
    while (FrameListener.commandCode == 0 && System.currentTimeMillis() < end) {
      int key = 0;
      if (follow) {
        key = follow(world);
      }
      // Keys change only when the wanted direction changes, so a held key is not pressed again
      // each pass.
      if (key != held) {
        if (held != 0) {
          keyUp(held);
        }
        if (key != 0) {
          keyDown(key);
        }
        held = key;
      }
      // Fire while a ball is held, and otherwise at most once a second.
      if (World.ballHeld || System.currentTimeMillis() - fired > 1000) {
        press(FIRE);
        fired = System.currentTimeMillis();
      }
      sleep(10);
    }
    if (held != 0) {
      keyUp(held);
    }
    waitUntil("the result", 10000, () -> GameScreen.subScreen == null && game().currentPanel != null
        && (game().currentPanel.style & 0x20010) == 0x20010);
  }

  /** The key that brings the paddle under the ball, or turns the launcher toward it; 0 for none. */
  private static int follow(World world) {
    Unit ball = Unit.instances[0];
    if (World.platform == 0) {
      // A dead zone of 10 pixels either side keeps the paddle from jittering.
      int offset = ball.getPosX() - world.getAimX();
      return offset < -10 ? LEFT : offset > 10 ? RIGHT : 0;
    }
    // The launch point and the ball as seen from the pivot, the screen's centre; the ball is
    // taken on along its course to where it will cross the launcher's circle.
    long aimX = world.getAimX() - (GameScreen.screenWidth >> 1);
    long aimY = world.getAimY() - (GameScreen.screenHeight >> 1);
    long ballX = ball.getPosX() - (GameScreen.screenWidth >> 1);
    long ballY = ball.getPosY() - (GameScreen.screenHeight >> 1);
    long velX = ball.getVelX();
    long velY = ball.getVelY();
    // Solves |ball + t*vel| = |aim| for the positive t: along is ball.vel, past is |ball|^2 -
    // |aim|^2. With the ball at the pivot, vel (1,0) and |aim| 72: along 0, past -5184, t = 72, so
    // the point is (72,0).
    long along = ballX * velX + ballY * velY;
    long speed2 = velX * velX + velY * velY;
    long past = ballX * ballX + ballY * ballY - (aimX * aimX + aimY * aimY);
    // Only a moving ball inside the circle (past < 0) is carried forward; otherwise its current
    // position is used.
    if (speed2 > 0 && past < 0) {
      // Products are taken in double so the squared terms cannot overflow a long.
      double time = (Math.sqrt((double) along * along - (double) speed2 * past) - along) / speed2;
      ballX += Math.round(time * velX);
      ballY += Math.round(time * velY);
    }
    // The sign of the cross product tells on which side of the launch direction the point lies.
    long cross = aimX * ballY - aimY * ballX;
    // Still while that point is within about 7 degrees of the launcher.
    if (Math.abs(cross) * 8 < aimX * ballX + aimY * ballY) {
      return 0;
    }
    return cross < 0 ? LEFT : RIGHT;
  }

  /** Enters a code the way the about screen takes it: #, the digits, then *. */
  public void code(char... digits) {
    step(POUND);
    for (char digit : digits) {
      step(digit);
    }
    step(STAR);
  }

  /** Presses a key and waits until the menu loop has taken it. */
  public void step(int keyCode) {
    press(keyCode);
    // The menu loop sets GameScreen.keyCode back to 0 once it has taken the key.
    waitUntil("the key to be taken", 2000, () -> GameScreen.keyCode == 0);
    sleep(50);
    // The 50 ms lets the game thread enter onPanelKey before its stack is sampled; the key counts
    // as handled once that frame is gone.
    Thread gameThread = gameCanvasStatic(Thread.class);
    waitUntil("the key to be handled", 10000, () -> !Arrays.stream(gameThread.getStackTrace())
        .anyMatch(frame -> frame.getMethodName().equals("onPanelKey")));
  }

  /**
   * Destroys the MIDlet and waits up to 5 s for the game thread (GameCanvas's static Thread) to
   * end. The game cannot be started again in this JVM.
   */
  public void stop() {
    MIDletAccess access = access();
    if (access == null) {
      return;
    }
    try {
      // Unconditional destroy; PlatformMIDlet.destroyApp only calls GameCanvas.exit.
      access.destroyApp(true);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
    // destroyApp only flags the game loop to end; the game thread then calls notifyDestroyed.
    Thread gameThread = gameCanvasStatic(Thread.class);
    if (gameThread != null) {
      try {
        gameThread.join(5000);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
  }

  /** The running MIDlet's access, or null once it has ended. */
  private MIDletAccess access() {
    // The context is gone once the MIDlet has ended, which makes stop() a no-op the second time.
    return MIDletBridge.getMIDletContext(midlet) == null ? null : MIDletBridge.getMIDletAccess(midlet);
  }

  /** Whether the game thread still runs. */
  public boolean running() {
    Thread gameThread = gameCanvasStatic(Thread.class);
    return gameThread != null && gameThread.isAlive();
  }

  /** The value of GameCanvas's private static field of the given type (its game, its thread). */
  private static <T> T gameCanvasStatic(Class<T> type) {
    for (Field field : GameCanvas.class.getDeclaredFields()) {
      // The type must match exactly; a field of a subclass type is not found.
      if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
        field.setAccessible(true);
        try {
          return type.cast(field.get(null));
        } catch (IllegalAccessException e) {
          throw new IllegalStateException(e);
        }
      }
    }
    throw new IllegalStateException("GameCanvas has no static " + type.getName() + " field");
  }

  @Override
  public void close() {
    stop();
  }

  private static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }
}
