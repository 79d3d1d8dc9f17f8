import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host loads: it creates the game canvas once and starts its thread.
 */
public final class PlatformMIDlet extends MIDlet {
  public static Display display;
  public static PlatformMIDlet instance;
  public static Displayable mainDisplayable;
  public static Displayable returnScreen;

  public PlatformMIDlet() {
    instance = this;
  }

  protected void startApp() {
    // startApp runs again after every pauseApp; the null check makes the canvas and its thread get
    // created only on the first call.
    if (mainDisplayable == null) {
      display = Display.getDisplay(this);
      GameCanvas canvas = new GameCanvas();
      mainDisplayable = canvas;
      returnScreen = canvas;
      canvas.start();
    }
  }

  protected void pauseApp() {
  }

  /**
   * Ends the game loop; the game thread then calls notifyDestroyed.
   */
  public void destroyApp(boolean unconditional) {
    GameCanvas.exit();
  }
}
