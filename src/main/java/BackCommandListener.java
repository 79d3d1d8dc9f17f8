/*
 * Any command it receives switches the display back to PlatformMIDlet.returnScreen.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

final class BackCommandListener implements CommandListener {
  public final void commandAction(Command command, Displayable disp) {
    PlatformMIDlet.display.setCurrent(PlatformMIDlet.returnScreen);
  }
}
