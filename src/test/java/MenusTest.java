/*
 * Every test shares one emulator and one canvas, opened in start and closed in stop. Each test
 * picks its entry from the main menu it finds, so NAME_ASCENDING fixes the run order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The main menu's jobs other than play, through the real MIDlet. Each test starts and ends on the
 * main menu; exit comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {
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

  private void back() {
    emu.step(Emulator.SOFT_RIGHT);
  }

  @Test
  public void test1OptionsStepTheVolumeAndLanguageAndBackSaves() {
    emu.choose(18);
    Panel options = game.currentPanel;
    // Each FIRE adds one to config byte 1 and wraps after 3, so from 1 the four presses give 2, 3
    // and 0 and end back at 1.
    int[] volumes = {2, 3, 0, 1};
    for (int volume : volumes) {
      emu.step(Emulator.FIRE);
      assertEquals(volume, GameScreen.getConfigByte(1));
    }
    String english = GameScreen.messages[0];
    // DOWN selects the language row, and FIRE steps languageIndex to 1 and replaces messages at
    // once with that language's texts.
    emu.step(Emulator.DOWN);
    emu.step(Emulator.FIRE);
    assertEquals(1, GameScreen.languageIndex);
    assertNotEquals(english, GameScreen.messages[0]);
    back();
    assertEquals(game.mainPanel, game.currentPanel);
    // Back stores the settings in record 0, with byte 1 holding the volume and byte 7 the language
    // index.
    byte[] record = Platform.readRecordBytes(0);
    assertEquals(1, record[1]);
    assertEquals(1, record[7]);
    emu.choose(18);
    // A second visit gets the same panel object, and the same DOWN is needed again to reach the
    // language row.
    assertEquals(options, game.currentPanel);
    emu.step(Emulator.DOWN);
    emu.step(Emulator.FIRE);
    // Two more steps wrap the language round to English again for the tests that follow.
    emu.step(Emulator.FIRE);
    assertEquals(english, GameScreen.messages[0]);
    back();
  }

  @Test
  public void test2HelpShowsFourTopicPages() {
    emu.choose(2);
    Panel topics = game.currentPanel;
    assertEquals(4, topics.items.size());
    // Each topic's page: its title, then its first help text (help entries 0, 3, 5 and 23).
    int[] firstText = {0, 3, 5, 23};
    for (int topic = 0; topic < 4; topic++) {
      emu.step(Emulator.FIRE);
      Panel page = game.currentPanel;
      assertNotEquals(topics, page);
      // The page's first label is the topic's name from texts[0], starting at entry 3.
      assertEquals(MenuGameCanvas.texts[0][3 + topic], page.labels[0]);
      // Comparing against wrapText at the page's width checks that the first row is the first
      // wrapped line, not the whole text.
      assertEquals(Panel.wrapText(MenuGameCanvas.texts[4][firstText[topic]], page.width, 0)[0],
          ((Element) page.items.elementAt(0)).value);
      back();
      assertEquals(topics, game.currentPanel);
      // Back keeps the topic selection, so DOWN moves on to the next topic.
      emu.step(Emulator.DOWN);
    }
    back();
    assertEquals(game.mainPanel, game.currentPanel);
  }

  @Test
  public void test3AboutTakesCodesOnlyAfterTheToggle() {
    emu.choose(3);
    Panel about = game.currentPanel;
    int ammo = World.maxAmmo;
    // Before the 000 toggle the about page ignores codes, so 22 leaves maxAmmo alone.
    emu.code('2', '2');
    assertEquals(ammo, World.maxAmmo);
    emu.code('0', '0', '0');
    emu.code('2', '2');
    // After 000, code 22 raises maxAmmo by 100.
    assertEquals(ammo + 100, World.maxAmmo);
    // 55 replaces the about page with a 41-row panel, and a single Back from it reaches the main
    // menu.
    emu.code('5', '5');
    Panel scores = game.currentPanel;
    assertNotEquals(about, scores);
    assertEquals(41, scores.items.size());
    emu.code('0', '0', '0');
    emu.code('2', '2');
    // A second 000 followed by 22 leaves maxAmmo unchanged.
    assertEquals(ammo + 100, World.maxAmmo);
    back();
    assertEquals(game.mainPanel, game.currentPanel);
  }

  @Test
  public void test4AchievementsListTheNamedOnes() {
    emu.choose(69);
    Panel list = game.currentPanel;
    int named = 0;
    for (int index = 0; index < 9; index++) {
      // Entries equal to "." get no row, so the list holds one row per other name among the first
      // nine.
      named += MenuGameCanvas.texts[1][index].equals(".") ? 0 : 1;
    }
    assertEquals(named, list.items.size());
    int first = list.selectedItem.align;
    emu.step(Emulator.DOWN);
    // DOWN moves to a row whose align is larger.
    assertTrue(list.selectedItem.align > first);
    back();
    assertEquals(game.mainPanel, game.currentPanel);
  }

  @Test
  public void test5ExitAsksThenEndsTheMidlet() {
    emu.choose(1);
    // Exit first shows a confirmation panel, and FIRE accepts it.
    assertNotEquals(game.mainPanel, game.currentPanel);
    emu.step(Emulator.FIRE);
    emu.waitUntil("the MIDlet to end", 5000, () -> !emu.running());
  }
}
