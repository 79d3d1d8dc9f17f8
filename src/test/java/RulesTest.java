/*
 * One emulator, started in start and stopped in stop, has the game's messages, fonts and sprite
 * ids loaded before any test builds its own Panel or Unit. Hand-built panels trace selection and
 * scrolling, and wrapText is checked for widths and breaks. Units are made in a fresh four-slot
 * registry to trace block states, a puller's timing and ballistic motion tick by tick.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, checked on the game's own classes once the real MIDlet has loaded
 * its data: panel keys and text wrapping, unit state steps and movement.
 */
public class RulesTest {
  private static Emulator emu;

  @BeforeClass
  public static void start() {
    emu = Emulator.start();
    emu.toMainMenu();
  }

  @AfterClass
  public static void stop() {
    emu.stop();
  }

  @Test
  public void panelKeysSkipTextRowsAndScrollTheWindow() {
    // Room for three rows of font 2 plus 4 pixels, so the seven items below cannot all show at
    // once and the panel has to scroll.
    Panel panel = new Panel(200, 3 * TextFont.getHeight(2) + 4);
    for (int row = 0; row < 5; row++) {
      panel.addItem(GameScreen.createSelector(42, GameScreen.messages));
      if (row == 0) {
        // A text row after the first selector, which key moves must skip.
        panel.addText("text");
      }
    }
    Element choice = panel.addItem(new Element(0, new int[] {8, 61, 62}));
    panel.refresh();
    // Set after refresh, so getWidth must follow the current index; index 1 shows messages[61].
    choice.index = 1;
    assertEquals(TextFont.measureText(choice.fontId, GameScreen.messages[61]), choice.getWidth());
    assertEquals(panel.items.elementAt(0), panel.selectedItem);
    // Key 18 moves down from item 0 to item 2, passing over the text row.
    panel.handleKey(18);
    assertEquals(panel.items.elementAt(2), panel.selectedItem);
    for (int i = 0; i < 4; i++) {
      // Key 9 also moves down one selectable item each time: 3, 4, 5, then the choice at 6.
      panel.handleKey(9);
    }
    assertEquals(choice, panel.selectedItem);
    assertTrue(panel.topIndex > 0);
    for (int i = 0; i < 6; i++) {
      // Key 17 moves up: five presses reach item 0 through items 5, 4, 3 and 2 and over the text
      // row, the sixth leaves it there without wrapping, and topIndex scrolls back to 0.
      panel.handleKey(17);
    }
    assertEquals(0, panel.topIndex);
    assertEquals(panel.items.elementAt(0), panel.selectedItem);
  }

  @Test
  public void wrappedLinesFitTheWidthAndBreakAtBars() {
    String text = "Break every block to clear the level before the energy runs out, "
        + "and catch the falling bonuses.";
    String[] lines = Panel.wrapText(text, 100, 0);
    assertTrue(lines.length > 2);
    StringBuffer joined = new StringBuffer();
    for (String line : lines) {
      // Each line must be narrower than the width once its surrounding spaces are trimmed.
      assertTrue(line, TextFont.measureText(0, line.trim()) < 100);
      joined.append(' ').append(line.trim());
    }
    // Rejoining with single spaces gives the text back, so breaks fall only at spaces and no word
    // is lost.
    assertEquals(text, joined.toString().trim());
    // A bar forces a break even though the whole text would fit on one line.
    assertEquals(2, Panel.wrapText("one|two", 200, 0).length);
    Panel panel = new Panel(200, 100);
    panel.addText("one\n\ntwo");
    // The empty line between the two newlines stays as an item of its own.
    assertEquals(3, panel.items.size());
    // A run with no spaces is still cut so that each piece fits within 60.
    for (String line : Panel.wrapText("abcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxyz", 60, 0)) {
      assertTrue(line, TextFont.measureText(0, line) <= 60);
    }
  }

  @Test
  public void blocksStepThroughTheirStatesAndBreakAtEight() {
    // A fresh four-slot registry, so units from the loaded game or from earlier tests take no
    // part.
    Unit.instances = new Unit[4];
    Unit.instanceCount = 0;
    Unit block = new Unit(1, 50, 50, 5, MenuGameCanvas.spriteIds[0], 0);
    block.setStepLength(800);
    // With true the movement changes the state at once: 100 gives state 1, and 250 more gives
    // state 3.
    block.addMovement(100, true);
    assertEquals(1, block.getState());
    block.addMovement(250, true);
    assertEquals(3, block.getState());
    block.setState(2);
    // After setState(2), -150 leaves the state at 2.
    block.addMovement(-150, true);
    assertEquals(2, block.getState());
    assertTrue(block.isAlive());
    // Another 600 of movement ends the block.
    block.addMovement(600, true);
    assertFalse(block.isAlive());

    Unit pushed = new Unit(1, 80, 50, 5, MenuGameCanvas.spriteIds[0], 0);
    pushed.setStepLength(800);
    // With false only state 1 shows at once, and later updates bring it to 2 within four ticks and
    // no further.
    pushed.addMovement(250, false);
    assertEquals(1, pushed.getState());
    for (int tick = 0; tick < 4; tick++) {
      pushed.update();
    }
    assertEquals(2, pushed.getState());
    for (int tick = 0; tick < 4; tick++) {
      pushed.update();
    }
    assertEquals(2, pushed.getState());
  }

  @Test
  public void aPullerPullsTheBallThenWaitsTenTicks() {
    Unit.instances = new Unit[4];
    Unit.instanceCount = 0;
    Unit ball = new Unit(50, 100, 100, 3, -1, 0);
    // The puller sits 5 to the right of the ball, and its first update gives the ball a positive x
    // velocity, toward it.
    Unit puller = new Unit(18, 105, 100, 8, -1, 0);
    ball.setVelocity(0, 10);
    puller.update();
    assertTrue(ball.getVelX() > 0);
    for (int tick = 0; tick < 9; tick++) {
      // The velocity is reset on each tick, so any pull would show as a nonzero x velocity.
      ball.setVelocity(0, 10);
      puller.update();
      assertEquals(0, ball.getVelX());
    }
    // The tenth update after the pull acts on the ball again.
    puller.update();
    assertTrue(ball.getVelX() > 0);
  }

  @Test
  public void ballisticUnitsMoveAlongTheirDirectionUntilTheyStop() {
    Unit.instances = new Unit[4];
    Unit.instanceCount = 0;
    Unit ball = new Unit(50, 100, 100, 3, -1, 0);
    ball.setVelocity(3, 4);
    // Direction (3, 4) has length 5, and speed 10 moves it twice that, by +6 and +8 to (106, 108);
    // the second argument lowers the speed by 5 on each tick.
    ball.setSpeed(10, -5);
    ball.update();
    assertEquals(106, ball.getPosX());
    assertEquals(108, ball.getPosY());
    // At speed 5 the step is +3 and +4, to (109, 112).
    ball.update();
    assertEquals(109, ball.getPosX());
    assertEquals(112, ball.getPosY());
    // At speed 0 the ball stays put and stops moving.
    ball.update();
    assertEquals(109, ball.getPosX());
    assertFalse(ball.isMoving());
  }
}
