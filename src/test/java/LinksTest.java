import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/**
 * The portal links of the main menu: a popup that Back closes, and whose OK hands the JAD's URL to
 * the platform, then the MIDlet ends; the US portal shows with the us language.
 */
public class LinksTest {
  @Test
  public void thePortalPopupsHandOnTheUrlAndEnd() {
    try (Emulator emu = Emulator.start()) {
      MenuGameCanvas game = Emulator.game();
      emu.toMainMenu();
      emu.choose(25);
      emu.step(Emulator.SOFT_RIGHT);
      assertEquals(game.mainPanel, game.currentPanel);
      emu.choose(18);
      emu.step(Emulator.DOWN);
      emu.step(Emulator.FIRE);
      emu.step(Emulator.FIRE);
      // The US portal shows only with the us language, so the language is switched first.
      assertEquals("us", GameScreen.languageCodes[GameScreen.languageIndex]);
      emu.step(Emulator.SOFT_RIGHT);
      emu.choose(73);
      emu.press(Emulator.FIRE);
      emu.waitUntil("the MIDlet to end", 5000, () -> !emu.running());
      // The popup closed with Back made no request, so the US portal's URL is the only one.
      assertEquals(Arrays.asList("http://localhost:8080/us-portal"), emu.requests);
    }
  }
}
