/*
 * Runs the game with demo or upsell properties in its JAD: a timed demo that closes play after its
 * seconds, a level demo that refuses some hub rows and athletes, and menu items that end the game
 * when selected. Each test starts its own emulator through Host.toMainMenu, and the class stops
 * the last one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Test;

public class DemoTest {
  static final String DEMO = "Glu-Demo-Enabled: true";
  static final String URL = "Glu-Demo-Url: http://localhost/full";

  @AfterClass
  public static void end() throws Exception {
    Host.stop();
  }

  @Test
  public void aTimedDemoEndsPlayAfterItsSecondsOnTheDemoPage() throws Exception {
    Host.toMainMenu(DEMO, URL, "ms-demoDuration: 4");
    assertEquals(7, Host.menu().length);
    assertEquals("Full game Play demo", Host.menu()[0] + " " + Host.menu()[1]);
    // DOWN then SELECT picks the second item, Play demo, whose notice page must state the duration
    // given by the property.
    Host.press(Host.DOWN, Host.SELECT);
    Host.waitSlot("4:35", 3000);
    assertEquals("Demo: you can play for 4 seconds.", Host.field("currentText"));
    Host.press(Host.LEFT_SOFT);
    Host.waitSlot("1:2", 3000);
    PlayTest.fromHub(0);
    long start = System.currentTimeMillis();
    Host.waitSlot("4:0", 8000);
    // Only a lower bound is checked: play must not end much before the 4 s the property allows.
    assertTrue(System.currentTimeMillis() - start > 3000);
    assertEquals(Host.text(93), Host.field("currentText"));
    Host.press(Host.LEFT_SOFT);
    Host.waitFor(Host.ENDED, 3000);
  }

  @Test
  public void aDemoOfLevelsOffersOnlySomeEventsAndTheFirstAthlete() throws Exception {
    Host.toMainMenu(DEMO, URL, "ms-demoLevels: 2");
    Host.press(Host.DOWN, Host.SELECT);
    Host.waitSlot("4:35", 3000);
    assertTrue(((String) Host.field("currentText")).startsWith("Demo: 2 level(s)"));
    Host.press(Host.LEFT_SOFT);
    Host.waitSlot("1:2", 3000);
    // Row 1 of the hub is refused: after 300 ms the slot is still the hub.
    Host.press(Host.DOWN, Host.SELECT);
    Thread.sleep(300);
    assertEquals("1:2", Host.slot());
    Host.press(Host.UP, Host.SELECT);
    Host.waitSlot("5:22", 3000);
    // The second athlete is refused the same way; LEFT back to the first one lets the picker move
    // on.
    Host.press(Host.RIGHT, Host.SELECT);
    Thread.sleep(300);
    assertEquals("5:22", Host.slot());
    Host.press(Host.LEFT, Host.SELECT);
    Host.waitSlot("6:15", 3000);
  }

  @Test
  public void theFullGameItemOpensTheLinkAndEndsTheGame() throws Exception {
    Host.toMainMenu(DEMO, URL);
    Host.press(Host.SELECT);
    Host.waitFor(Host.ENDED, 3000);
  }

  @Test
  public void theUpsellItemBlinksAndOpensTheLink() throws Exception {
    Host.toMainMenu("Glu-Upsell-Enabled: true", "Glu-Upsell-Url: http://localhost/buy");
    assertEquals(7, Host.menu().length);
    assertEquals("Get the full game", Host.menu()[1]);
    // The item is hidden while animFrame is below 7.
    boolean hidden = false;
    boolean shown = false;
    // Samples animFrame up to 200 times, 5 ms apart, until it has been seen on both sides of 7.
    for (int i = 0; i < 200 && !(hidden && shown); ++i) {
      hidden |= Host.integer("animFrame") < 7;
      shown |= Host.integer("animFrame") >= 7;
      Thread.sleep(5);
    }
    assertTrue(hidden && shown);
    Host.press(Host.DOWN, Host.SELECT);
    Host.waitFor(Host.ENDED, 3000);
  }
}
