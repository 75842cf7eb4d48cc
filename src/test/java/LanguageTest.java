/*
 * Switches the language to French from the options and checks that the main menu relabels at once
 * and keeps it across a restart, with nothing logged.
 */
import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.Test;

public class LanguageTest {
  @AfterClass
  public static void end() throws Exception {
    Host.stop();
  }

  @Test
  public void aLanguageChosenFromOptionsChangesTheTextsAndSurvivesARestart() throws Exception {
    Host.toMainMenu();
    Host.press(Host.DOWN, Host.DOWN, Host.SELECT);
    Host.waitSlot("1:3", 3000);
    // The third options item opens the six-entry language list; its second entry is French.
    Host.press(Host.DOWN, Host.DOWN, Host.SELECT);
    Host.waitSlot("1:7", 3000);
    assertEquals(6, Host.menu().length);
    Host.press(Host.DOWN, Host.SELECT);
    Host.waitSlot("1:3", 3000);
    assertEquals("Son : Oui", Host.menu()[0]);
    Host.press(Host.RIGHT_SOFT);
    Host.waitSlot("1:1", 3000);
    assertEquals("Jouer", Host.menu()[0]);
    Host.restart();
    Host.waitSlot("1:1", 15000);
    assertEquals("Jouer", Host.menu()[0]);
    assertEquals("", Host.errors());
  }
}
