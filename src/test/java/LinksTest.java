import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/**
 * The portal link of the main menu: its popup hands the JAD's URL to the platform, then the
 * MIDlet ends.
 */
public class LinksTest {
  @Test
  public void thePortalPopupHandsOnTheUrlAndEnds() {
    try (Emulator emu = Emulator.start()) {
      emu.toMainMenu();
      emu.choose(25);
      emu.press(Emulator.FIRE);
      emu.waitUntil("the MIDlet to end", 5000, () -> !emu.running());
      assertEquals(Arrays.asList("http://localhost:8080/portal"), emu.requests);
    }
  }
}
