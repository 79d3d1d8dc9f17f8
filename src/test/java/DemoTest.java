import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * Demo mode (DemoMode: ON in the JAD): the demo start panel; level 3 won, after which the demo
 * message comes instead of the next level and level 4 stays locked; on exit the demo message whose
 * link hands the buy URL to the platform.
 */
public class DemoTest {
  @Test
  public void theDemoStopsAfterLevelThreeAndEndsWithItsBuyLink() throws InterruptedException {
    // Must be set before Emulator.start, which reads it to choose the JAD.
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
      // Levels 1 and 2 unlocked with the about codes, then level 3 played from the grid.
      emu.choose(3);
      emu.code('0', '0', '0');
      emu.code('9', '9');
      emu.code('9', '9');
      emu.step(Emulator.SOFT_RIGHT);
      emu.choose(42);
      emu.step(Emulator.FIRE);
      // FrameListener.level counts from 0, so 2 is level 3.
      assertEquals(2, FrameListener.level);
      emu.play(true);
      assertEquals(4, FrameListener.commandCode);
      Thread.sleep(1000);
      emu.step(Emulator.FIRE);
      assertEquals("the demo message", 72, game.currentPanel.leftButton.textIndex);
      emu.step(Emulator.SOFT_RIGHT);
      Panel grid = game.currentPanel;
      emu.step(Emulator.RIGHT);
      emu.step(Emulator.FIRE);
      // No level was started: subScreen stays null.
      assertEquals("level 4 locked", null, GameScreen.subScreen);
      assertEquals(grid, game.currentPanel);
      emu.step(Emulator.SOFT_RIGHT);
      assertEquals(game.mainPanel, game.currentPanel);
      emu.choose(1);
      emu.step(Emulator.FIRE);
      emu.press(Emulator.FIRE);
      emu.waitUntil("the MIDlet to end", 5000, () -> !emu.running());
      // Exactly one platform request, the buy URL from the demo JAD.
      assertEquals(Arrays.asList("http://localhost:8080/buy"), emu.requests);
    }
  }
}
