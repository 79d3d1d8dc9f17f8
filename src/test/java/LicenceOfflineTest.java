import org.junit.Test;

/**
 * The licence check of the shipped JAD with no licence server listening: the game says the
 * connection failed and goes no further. A class of its own, as the game starts once per JVM.
 */
public class LicenceOfflineTest {
  @Test
  public void noLicenceServerEndsTheGameBeforeLoading() {
    // Expects the title the game shows when nothing answers on the licence port.
    LicenceTest.endsBeforeLoading("License: connection failed");
  }
}
