/*
 * Starts the application through Host, waits for expected slots in order, presses keys and checks
 * the menus, version text and an empty error log.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Test;

public class StartTest {
  /**
   * Runs once after the class's tests, even when an assertion fails, so the started host is always
   * stopped.
   */
  @AfterClass
  public static void end() throws Exception {
    Host.stop();
  }

  @Test
  public void firstStartLeadsThroughLanguageSoundAndSplashToMainMenu() throws Exception {
    Host.start();
    Host.waitSlot("1:7", 10000);
    assertArrayEquals(new String[] {"English", "Français", "Deutsch", "Español", "Italiano",
        "Português"}, Host.menu());
    Host.press(Host.LEFT_SOFT);
    Host.waitSlot("1:8", 5000);
    assertEquals(2, Host.menu().length);
    Host.press(Host.UP, Host.LEFT_SOFT);
    // Each wait has its own limit, so these slots must appear in this order.
    Host.waitSlot("2:1", 5000);
    Host.waitSlot("2:2", 5000);
    Host.waitSlot("2:3", 5000);
    Host.waitSlot("1:1", 5000);
    assertEquals(6, Host.menu().length);
    assertEquals("Play", Host.menu()[0]);
    assertTrue(Host.text(80).startsWith("Version 1.0.0."));
    assertEquals("", Host.errors());
  }
}
