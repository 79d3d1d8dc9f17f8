import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;

/**
 * The licence check of the shipped src/main/jad/game.jad (EnableMRC: ON): the stand-in server
 * refuses, the game shows the answer and goes no further. LicenceOfflineTest runs the same start
 * with no server listening.
 */
public class LicenceTest {
  @Test
  public void aRefusedLicenceEndsTheGameBeforeLoading() throws Exception {
    // Started before the game; HttpServer keeps serving on its own thread after main returns.
    LicenceServer.main(new String[] {"8089"});
    endsBeforeLoading("License: refused");
  }

  /** Starts the shipped JAD, chooses a language and expects the licence alert, then the end. */
  static void endsBeforeLoading(String answer) {
    System.setProperty("emulator.jad", "src/main/jad/game.jad");
    try (Emulator emu = Emulator.start()) {
      // The chooser is up once a panel is current; FIRE takes the highlighted language.
      emu.waitUntil("the language chooser", 5000, () -> Emulator.game().currentPanel != null);
      emu.step(Emulator.FIRE);
      emu.waitUntil("the licence answer", 10000,
          () -> PlatformMIDlet.display.getCurrent() instanceof Alert);
      Displayable alert = PlatformMIDlet.display.getCurrent();
      assertEquals(answer, alert.getTitle().trim());
      // Dismissing the alert with the right soft key must end the MIDlet.
      emu.press(Emulator.SOFT_RIGHT);
      emu.waitUntil("the MIDlet to end", 5000, () -> !emu.running());
      // Bit 0x08 of loadedFlags must still be clear, since the game ended before loading.
      assertEquals(0, GameScreen.loadedFlags & 0x08);
    }
  }
}
