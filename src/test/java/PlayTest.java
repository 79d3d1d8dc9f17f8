import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Play, through the real MIDlet: a paddle level and a turning level played to a win (the paddle
 * follows the ball, the launcher turns toward it), and a level lost (nothing moves, so balls are
 * lost until the energy is gone).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
  /**
   * One MIDlet serves the whole class; test3 repeats test2's grid steps, so the names fix the
   * order.
   */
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

  @Test
  public void test1APaddleLevelIsWonAndUnlocksTheNext() {
    emu.choose(42);
    emu.step(Emulator.FIRE);
    assertEquals(0, World.platform);
    emu.play(true);
    // A first win leaves commandCode 4; test2's replayed win leaves 1 and test3's loss leaves 2.
    assertEquals(4, FrameListener.commandCode);
    assertTrue(World.score > 0);
    emu.step(Emulator.SOFT_RIGHT);
    assertEquals(game.mainPanel, game.currentPanel);
  }

  @Test
  public void test2ATurningLevelIsWonByTurningTheLauncher() throws InterruptedException {
    emu.choose(3);
    // About takes codes only after 000, so 000 comes before 79.
    emu.code('0', '0', '0');
    emu.code('7', '9');
    emu.step(Emulator.SOFT_RIGHT);
    emu.choose(42);
    emu.step(Emulator.FIRE);
    emu.step(Emulator.DOWN);
    emu.step(Emulator.FIRE);
    assertEquals(4, FrameListener.level);
    emu.play(true);
    assertEquals(1, World.platform);
    assertEquals(2, World.levelPlatform);
    assertEquals(1, FrameListener.commandCode);
    continueToTheGridAndBack();
  }

  @Test
  public void test3ALevelIsLostWhenTheEnergyRunsOut() throws InterruptedException {
    emu.choose(42);
    emu.step(Emulator.FIRE);
    emu.step(Emulator.DOWN);
    emu.step(Emulator.FIRE);
    emu.play(false);
    assertEquals(2, FrameListener.commandCode);
    assertTrue(World.ammo <= 0);
    continueToTheGridAndBack();
  }

  /** Continue on a replayed level's result opens the level grid; back twice to the main menu. */
  private void continueToTheGridAndBack() throws InterruptedException {
    // The result takes no Continue in its first second.
    Thread.sleep(1000);
    emu.step(Emulator.FIRE);
    assertEquals("the level grid", 0x52020, game.currentPanel.style);
    emu.step(Emulator.SOFT_RIGHT);
    emu.step(Emulator.SOFT_RIGHT);
    assertEquals(game.mainPanel, game.currentPanel);
  }

  @Test
  public void test4ThePauseMenuResumesRestartsAndLeaves() throws ReflectiveOperationException {
    // As left by a level that ended with the wide paddle (85) and the big ball (8) on.
    for (String name : new String[] {"paddleWidth", "ballRadius"}) {
      Field field = World.class.getDeclaredField(name);
      field.setAccessible(true);
      // The fields are private, so they are set by reflection; the next level must reset both.
      field.setInt(null, name.equals("paddleWidth") ? 85 : 8);
    }
    emu.choose(42);
    emu.step(Emulator.FIRE);
    emu.step(Emulator.FIRE);
    assertEquals(0, FrameListener.level);
    // A World as subScreen in mode 3 means the level is running.
    emu.waitUntil("the level", 10000, () -> GameScreen.subScreen instanceof World && GameScreen.mode == 3);
    FrameListener level = GameScreen.subScreen;
    // The next level starts with the plain paddle centred and the plain ball.
    assertEquals((GameScreen.screenWidth - 45 >> 1) + 22, ((World) level).getAimX());
    assertEquals(3, Unit.instances[0].radius);
    pause();
    // Choosing 14 resumes, so the same level object carries on in mode 3.
    emu.choose(14);
    assertEquals(3, GameScreen.mode);
    assertEquals(level, GameScreen.subScreen);
    pause();
    emu.choose(18);
    emu.step(Emulator.SOFT_RIGHT);
    assertEquals(game.inGamePanel, game.currentPanel);
    emu.choose(36);
    emu.step(Emulator.FIRE);
    // A restart builds a new level object, so the wait compares it by identity with the old one.
    emu.waitUntil("the level again", 10000, () -> GameScreen.subScreen != level && GameScreen.mode == 3);
    pause();
    emu.choose(67);
    emu.step(Emulator.FIRE);
    assertEquals(game.mainPanel, game.currentPanel);
    // Leaving the level clears subScreen.
    assertEquals(null, GameScreen.subScreen);
  }

  private void pause() {
    emu.press(Emulator.SOFT_RIGHT);
    // The pause menu shows after the key press, so it is waited for, up to 2 s.
    emu.waitUntil("the pause menu", 2000, () -> game.currentPanel == game.inGamePanel);
  }
}
