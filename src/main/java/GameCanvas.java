/*
 * Runs the game loop on its own thread: run makes this canvas current, loads fonts, starts a
 * MenuGameCanvas and calls its update until exit sets state to 1, then destroys the MIDlet. Hiding
 * the canvas turns into pause and resume calls between updates, keys are mapped to small codes
 * before reaching the game, and repaintAndWait makes drawing synchronous through the
 * repaintPending flag.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

final class GameCanvas extends Canvas implements Runnable {
  public static GameCanvas instance = null;
  /**
   * 0 while running, 1 after exit; volatile so the game thread sees the write made by exit.
   */
  private static volatile int state;
  private static Thread gameThread;
  public static int screenWidth;
  public static int screenHeight;
  private volatile boolean shown;
  private volatile boolean pauseRequested;

  public GameCanvas() {
    super();
    instance = this;
  }

  public final void start() {
    state = 0;
    gameThread = new Thread(this);
    gameThread.start();
  }

  public static void exit() {
    state = 1;
    Updatable.stopAll();
  }
  
  public final void showNotify() {
    shown = true;
  }

  /**
   * Flags a pause for the game thread and stops the players while the canvas is hidden.
   */
  public final void hideNotify() {
    pauseRequested = true;
    shown = false;
    Updatable.stopAll();
  }

  private static volatile HookListener game;

  public final void run() {
    try {
      Displayable disp = this;
      if (PlatformMIDlet.display.getCurrent() != disp) {
        PlatformMIDlet.display.setCurrent(disp);
      }
      screenWidth = getWidth();
      screenHeight = getHeight();
      Platform.initFonts();
      game = new MenuGameCanvas();
      while (state != 1) {
        GameCanvas gameCanvas = this;
        if (gameCanvas.pauseRequested) {
          game.pause();
          // The loop repeats if another hide arrives during the wait, so resume runs only once the
          // canvas is shown again.
          while (gameCanvas.pauseRequested) {
            gameCanvas.pauseRequested = false;
            do {
              Platform.sleep(100);
            } while (!gameCanvas.shown);
          }
          game.resume();
        }
        game.update();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Reached after a normal exit and after an exception alike.
    PlatformMIDlet.instance.notifyDestroyed();
  }
  
  public final void keyPressed(int k) {
    int keyCode = mapKey(k);
    // Keys that come before the game object exists, while the fonts load, are dropped.
    if (game != null) {
      game.keyPressed(keyCode);
    }
  }
  
  public final void keyReleased(int k) {
    int keyCode = mapKey(k);
    if (game != null) {
      game.keyReleased(keyCode);
    }
  }
  
  /**
   * Digits give 1 to 10 (KEY_NUM0 is 1, KEY_NUM9 is 10), star 11, pound 12, the negative codes -8
   * to -1 give 13 to 20 in the order listed, and anything else -1.
   */
  private static int mapKey(int id) {
    switch(id) {
    case KEY_STAR:
      id = 11;
      break;
      
    case KEY_POUND:
      id = 12;
      break;

    case KEY_NUM0:
    case KEY_NUM1:
    case KEY_NUM2:
    case KEY_NUM3:
    case KEY_NUM4:
    case KEY_NUM5:
    case KEY_NUM6:
    case KEY_NUM7:
    case KEY_NUM8:
    case KEY_NUM9:
      id = id + 1 - KEY_NUM0;
      break;
      
    case -8:
      id = 13;
      break;
      
    case -7:
      id = 15;
      break;
      
    case -6:
      id = 14;
      break;
      
    case -5:
      id = 16;
      break;
      
    case -4:
      id = 20;
      break;

    case -3:
      id = 19;
      break;

    case -2:
      id = 18;
      break;

    case -1:
      id = 17;
      break;
      
    default:
      id = -1;
      break;
    }
    return id;
  }
  
  public final void paint(Graphics g) {
    // Only a repaint asked for by repaintAndWait draws; other paint calls return at once.
    if(!repaintPending) {
      return;
    }
    Platform.graphics = g;
    Platform.painter.graphics = g;
    screenWidth = getWidth();
    screenHeight = getHeight();
    try {
      g = Platform.graphics;
      // Removes any leftover translation so the game draws from the screen origin.
      g.translate(-g.getTranslateX(), -g.getTranslateY());
      game.paint();
    } catch(Exception e) {
    }
    // Cleared even when game.paint throws, so repaintAndWait never waits on a failed frame.
    repaintPending = false;
  }
  
  protected final void sizeChanged(int width, int height) {
  }

  private static volatile boolean repaintPending;
  
  public static void repaintAndWait() {
    repaintPending = true;
    Canvas instance = GameCanvas.instance;
    instance.repaint();
    instance.serviceRepaints();
    // Polls every 10 ms until paint has cleared the flag.
    while(repaintPending) {
      Platform.sleep(10);
    }
  }
}
