import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Play, through the real MIDlet: a paddle level played to a win (the paddle follows the ball) and
 * a turning level to a loss (the launcher never turns, so balls are lost until the energy is gone).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
  private static Emulator emu;
  private static MenuGameCanvas game;

  @BeforeClass
  public static void start() {
    emu = Emulator.start();
    emu.toMainMenu();
    game = Emulator.game();
  }

  @AfterClass
  public static void stop() {
    emu.stop();
  }

  /**
   * Plays the level that is loading until it ends: fire closes the intro and launches each held
   * ball; with follow set, the paddle is kept under the ball.
   */
  private void play(boolean follow) {
    emu.waitUntil("the level", 10000, () -> GameScreen.subScreen instanceof World && GameScreen.mode == 3);
    World world = (World) GameScreen.subScreen;
    int held = 0;
    long fired = 0;
    long end = System.currentTimeMillis() + 240000;
    while (FrameListener.commandCode == 0 && System.currentTimeMillis() < end) {
      int key = 0;
      if (follow) {
        int offset = Unit.instances[0].getPosX() - world.getAimX();
        key = offset < -10 ? Emulator.LEFT : offset > 10 ? Emulator.RIGHT : 0;
      }
      if (key != held) {
        if (held != 0) {
          emu.keyUp(held);
        }
        if (key != 0) {
          emu.keyDown(key);
        }
        held = key;
      }
      if (World.fireRequested || System.currentTimeMillis() - fired > 1000) {
        emu.press(Emulator.FIRE);
        fired = System.currentTimeMillis();
      }
    }
    if (held != 0) {
      emu.keyUp(held);
    }
    emu.waitUntil("the result", 10000, () -> GameScreen.subScreen == null && game.currentPanel != null
        && (game.currentPanel.style & 0x20010) == 0x20010);
  }

  @Test
  public void test1APaddleLevelIsWonAndUnlocksTheNext() {
    emu.choose(42);
    emu.step(Emulator.FIRE);
    assertEquals(0, World.platform);
    play(true);
    assertEquals(4, FrameListener.commandCode);
    assertTrue(World.ammoGaugeX > 0);
    emu.step(Emulator.SOFT_RIGHT);
    assertEquals(game.mainPanel, game.currentPanel);
  }

  @Test
  public void test2ATurningLevelIsLostWhenTheEnergyRunsOut() throws InterruptedException {
    emu.choose(3);
    emu.code('0', '0', '0');
    emu.code('7', '9');
    emu.step(Emulator.SOFT_RIGHT);
    emu.choose(42);
    emu.step(Emulator.FIRE);
    emu.step(Emulator.DOWN);
    emu.step(Emulator.FIRE);
    assertEquals(4, FrameListener.pendingEvent);
    assertEquals(1, World.platform);
    play(false);
    assertEquals(2, FrameListener.commandCode);
    assertTrue(World.ammo <= 0);
    Thread.sleep(1000);
    emu.step(Emulator.FIRE);
    assertEquals("the level grid", 0x52020, game.currentPanel.style);
    emu.step(Emulator.SOFT_RIGHT);
    emu.step(Emulator.SOFT_RIGHT);
    assertEquals(game.mainPanel, game.currentPanel);
  }

  @Test
  public void test3ThePauseMenuResumesRestartsAndLeaves() {
    emu.choose(42);
    emu.step(Emulator.FIRE);
    emu.step(Emulator.FIRE);
    assertEquals(0, FrameListener.pendingEvent);
    emu.waitUntil("the level", 10000, () -> GameScreen.subScreen instanceof World && GameScreen.mode == 3);
    FrameListener level = GameScreen.subScreen;
    pause();
    emu.choose(14);
    assertEquals(3, GameScreen.mode);
    assertEquals(level, GameScreen.subScreen);
    pause();
    emu.choose(18);
    emu.step(Emulator.SOFT_RIGHT);
    assertEquals(game.inGamePanel, game.currentPanel);
    emu.choose(36);
    emu.step(Emulator.FIRE);
    emu.waitUntil("the level again", 10000, () -> GameScreen.subScreen != level && GameScreen.mode == 3);
    pause();
    emu.choose(67);
    emu.step(Emulator.FIRE);
    assertEquals(game.mainPanel, game.currentPanel);
    assertEquals(null, GameScreen.subScreen);
  }

  private void pause() {
    emu.press(Emulator.SOFT_RIGHT);
    emu.waitUntil("the pause menu", 2000, () -> game.currentPanel == game.inGamePanel);
  }
}
