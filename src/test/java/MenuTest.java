/*
 * Drives the main menu and its submenus by key presses and checks GameScreen fields: saved
 * toggles, wrapping and remembered rows, help scrolling and key repeat, the about text, high score
 * pages, score reset, exit and the athlete change confirmation. Each test starts a fresh emulator.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {
  @AfterClass
  public static void end() throws Exception {
    Host.stop();
  }

  static void down(int times) throws Exception {
    for (int i = 0; i < times; ++i) {
      Host.press(Host.DOWN);
    }
  }

  @Test
  public void togglesRelabelAtOnceAndBackSavesThemAcrossARestart() throws Exception {
    Host.toMainMenu();
    down(2);
    Host.press(Host.SELECT);
    Host.waitSlot("1:3", 3000);
    assertEquals("Sound: On", Host.menu()[0]);
    // The labels are read with no wait, so each toggle must relabel its row within the 80 ms a
    // press takes.
    Host.press(Host.SELECT, Host.DOWN, Host.SELECT);
    assertEquals("Sound: Off", Host.menu()[0]);
    assertEquals("Vibration: Off", Host.menu()[1]);
    Host.press(Host.RIGHT_SOFT);
    Host.waitSlot("1:1", 3000);
    Host.restart();
    // No key is pressed here: with settings saved, the restarted game passes slot 2:1 on its own.
    Host.waitSlot("2:1", 5000);
    Host.waitSlot("1:1", 10000);
    assertEquals(false, Host.field("soundOn"));
    assertEquals(false, Host.field("vibrationOn"));
  }

  @Test
  public void menusWrapAndBackReturnsToTheRememberedRow() throws Exception {
    Host.toMainMenu();
    // UP from row 0 wraps to row 5, the last of six, and DOWN wraps back.
    Host.press(Host.UP);
    assertEquals(5, Host.integer("menuIndex"));
    Host.press(Host.DOWN);
    assertEquals(0, Host.integer("menuIndex"));
    down(2);
    Host.press(Host.SELECT);
    Host.waitSlot("1:3", 3000);
    Host.press(Host.RIGHT_SOFT);
    Host.waitSlot("1:1", 3000);
    // Back from options restores row 2, the row options was opened from.
    assertEquals(2, Host.integer("menuIndex"));
  }

  @Test
  public void helpPagesScrollBetweenTheirBoundsAndHeldKeysRepeat() throws Exception {
    Host.toMainMenu();
    down(3);
    Host.press(Host.SELECT);
    Host.waitSlot("1:5", 3000);
    assertEquals(7, Host.menu().length);
    assertEquals("Controls", Host.menu()[5]);
    Host.press(Host.SELECT);
    Host.waitSlot("4:13", 3000);
    assertEquals("Long Jump", Host.field("pageTitle"));
    assertEquals(50, Host.integer("scrollOffset"));
    Host.press(Host.UP);
    assertEquals(50, Host.integer("scrollOffset"));
    Host.press(Host.DOWN);
    int step = 50 - Host.integer("scrollOffset");
    assertTrue(step > 0);
    int min = Host.integer("scrollMin");
    // At least two steps of room remain below, so the held key has somewhere to scroll.
    assertTrue(min < 50 - step);
    // Held for a second: one step on the press, then one every 250 ms.
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Host.DOWN);
    Thread.sleep(1100);
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(Host.DOWN);
    // Counts only what the held key scrolled beyond the first DOWN's step; four steps are required
    // unless scrollMin stopped it first.
    int held = 50 - step - Host.integer("scrollOffset");
    assertTrue(held >= 4 * step || Host.integer("scrollOffset") == min);
    down(20);
    assertEquals(min, Host.integer("scrollOffset"));
    Host.press(Host.RIGHT_SOFT);
    Host.waitSlot("1:5", 3000);
  }

  @Test
  public void aboutShowsTheMidletVersion() throws Exception {
    Host.toMainMenu("MIDlet-Version: 2.5.1");
    down(4);
    Host.press(Host.SELECT);
    Host.waitSlot("4:16", 3000);
    assertEquals("About", Host.field("pageTitle"));
    // The version comes from the MIDlet-Version property handed to the emulator.
    assertTrue(((String) Host.field("currentText")).startsWith("Version 2.5.1."));
  }

  @Test
  public void highScoresSwitchEventsWithLeftAndRight() throws Exception {
    Host.toMainMenu();
    Host.press(Host.DOWN, Host.SELECT);
    Host.waitSlot("1:4", 3000);
    assertEquals(5, Host.menu().length);
    Host.press(Host.SELECT);
    Host.waitSlot("7:0", 3000);
    Host.press(Host.RIGHT);
    Host.waitSlot("7:1", 3000);
    // From page 7:1, two LEFT presses reach 7:0 and then wrap to 7:4.
    Host.press(Host.LEFT, Host.LEFT);
    Host.waitSlot("7:4", 3000);
    Host.press(Host.RIGHT_SOFT);
    Host.waitSlot("1:4", 3000);
    // Back selects the row of the page last shown, not the row first opened.
    assertEquals(4, Host.integer("menuIndex"));
  }

  @Test
  public void resetScoresEmptiesEveryTableAndSavesIt() throws Exception {
    Host.toMainMenu();
    int[] table = (int[]) Host.field("highScores");
    // Two entries are filled and saved first, so the reset has stored data to clear.
    table[0] = 1 << 24 | 900;
    table[12] = 2 << 24 | 2500;
    Host.call(Host.screen(), "saveScores", new Class<?>[0]);
    down(2);
    Host.press(Host.SELECT);
    Host.waitSlot("1:3", 3000);
    down(3);
    Host.press(Host.SELECT);
    Host.waitSlot("1:27", 3000);
    Host.press(Host.UP, Host.SELECT);
    Host.waitSlot("1:3", 3000);
    Host.restart();
    Host.waitSlot("1:1", 15000);
    for (int entry : (int[]) Host.field("highScores")) {
      // After the restart each entry must read 15 << 24, zero in the low 24 bits that hold a
      // score.
      assertEquals(15 << 24, entry);
    }
  }

  @Test
  public void exitEndsTheGameAfterConfirmation() throws Exception {
    Host.toMainMenu();
    Host.press(Host.UP, Host.SELECT);
    Host.waitSlot("1:6", 3000);
    // SELECT on the confirmation's first row cancels back to the exit row; UP then SELECT
    // confirms.
    Host.press(Host.SELECT);
    Host.waitSlot("1:1", 3000);
    assertEquals(5, Host.integer("menuIndex"));
    Host.press(Host.SELECT);
    Host.waitSlot("1:6", 3000);
    Host.press(Host.UP, Host.SELECT);
    Host.waitFor(Host.ENDED, 3000);
  }

  @Test
  public void selectOnTheChangeOfCharacterConfirmationResetsTheRow() throws Exception {
    Host.toMainMenu();
    ((short[]) Host.field("rowDifficulty"))[0] = 2;
    Host.press(Host.SELECT);
    Host.waitSlot("1:2", 3000);
    Host.press(Host.SELECT);
    Host.waitSlot("5:22", 3000);
    Host.press(Host.RIGHT, Host.SELECT);
    Host.waitSlot("6:23", 3000);
    assertTrue(((String) Host.field("currentText")).contains("Ace"));
    Host.press(Host.SELECT);
    Host.waitSlot("6:15", 3000);
    // Confirming the change of athlete clears row 0's raised difficulty and GameLogic.difficulty,
    // and records athlete 1.
    assertEquals(0, ((short[]) Host.field("rowDifficulty"))[0]);
    assertEquals(0, Host.logic("difficulty"));
    assertEquals(1, ((int[]) Host.field("characterChoice"))[0]);
  }
}
