import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The start, through the real MIDlet: on a first run the language chooser, then the splashes and
 * the loading gauge, then the sound prompt and the main menu.
 */
public class StartTest {
  @Test
  public void aFirstRunReachesTheMainMenu() {
    try (Emulator emu = Emulator.start()) {
      MenuGameCanvas game = (MenuGameCanvas) GameScreen.instance;
      // Style bit 0x800 marks the language chooser and 0x1000 the sound prompt.
      emu.waitUntil("the language chooser", 5000, () -> hasStyle(game.currentPanel, 0x800));
      emu.press(Emulator.DOWN);
      emu.press(Emulator.FIRE);
      emu.waitUntil("the loading splashes", 2000, () -> GameScreen.mode == 1);
      // The gauge is detected by the colour of the single pixel at (120, 311).
      emu.waitUntil("the loading gauge", 20000,
          () -> (emu.screen().getRGB(120, 311) & 0xFFFFFF) == 0xBFBBC1);
      emu.waitUntil("the sound prompt", 20000, () -> hasStyle(game.currentPanel, 0x1000));
      // Every bit of 0x5F9 must be set by the time the sound prompt shows.
      assertEquals(0x5F9, GameScreen.loadedFlags & 0x5F9);
      // de is the language one DOWN from the chooser's first entry.
      assertEquals("de", GameScreen.languageCodes[GameScreen.languageIndex]);
      emu.press(Emulator.FIRE);
      emu.waitUntil("the main menu", 2000, () -> game.currentPanel == game.mainPanel);
      // FIRE on the sound prompt leaves the volume byte at 1.
      assertEquals(1, GameScreen.getConfigByte(1));
    }
  }

  static boolean hasStyle(Panel panel, int style) {
    return panel != null && (panel.style & style) != 0;
  }
}
