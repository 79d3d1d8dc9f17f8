import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * Demo mode (DemoMode: ON in the JAD): the demo start panel, and on exit the demo message whose
 * link hands the buy URL to the platform.
 */
public class DemoTest {
  @Test
  public void theDemoStartsWithItsPanelAndEndsWithItsBuyLink() {
    System.setProperty("emulator.jad", "src/test/jad/game-demo.jad");
    try (Emulator emu = Emulator.start()) {
      MenuGameCanvas game = Emulator.game();
      emu.waitUntil("the language chooser", 5000, () -> game.currentPanel != null);
      emu.step(Emulator.FIRE);
      emu.waitUntil("the demo start panel", 20000,
          () -> game.currentPanel != null && (game.currentPanel.style & 0x30800) == 0x30000);
      assertTrue(GameScreen.demoMode);
      emu.step(Emulator.FIRE);
      emu.step(Emulator.FIRE);
      assertEquals(game.mainPanel, game.currentPanel);
      emu.choose(1);
      emu.step(Emulator.FIRE);
      emu.press(Emulator.FIRE);
      emu.waitUntil("the MIDlet to end", 5000, () -> !emu.running());
      assertEquals(Arrays.asList("http://localhost:8080/buy"), emu.requests);
    }
  }
}
