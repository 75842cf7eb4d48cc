/*
 * Plays events through the hub and picker and checks GameLogic's results: a race scored against
 * its time limit, a distance pass that is saved and raises the row's difficulty, fouls that score
 * nothing, and rings that count only in the air with progress kept over the pause menu. GameLogic
 * is read by reflection through the screen's gameLogic field.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

public class PlayTest {
  @Before
  public void begin() throws Exception {
    Host.toMainMenu();
  }

  @AfterClass
  public static void end() throws Exception {
    Host.stop();
  }

  // From the main menu through the hub and the picker to the game of event row `row`.
  static void play(int row) throws Exception {
    Host.press(Host.SELECT);
    Host.waitSlot("1:2", 3000);
    fromHub(row);
  }

  /**
   * Each DOWN moves one hub row; SELECT three times then steps through 5:22 and 6:15 to the game
   * at 3:0.
   */
  static void fromHub(int row) throws Exception {
    for (int i = 0; i < row; ++i) {
      Host.press(Host.DOWN);
    }
    Host.press(Host.SELECT);
    Host.waitSlot("5:22", 3000);
    Host.press(Host.SELECT);
    Host.waitSlot("6:15", 3000);
    Host.press(Host.SELECT);
    Host.waitSlot("3:0", 3000);
  }

  static int position() throws Exception {
    return (Integer) Host.get(Host.field("gameLogic"), "position");
  }

  static final Callable<Boolean> LOCKED = new Callable<Boolean>() {
    public Boolean call() throws Exception {
      return (Boolean) Host.logic("inputLocked");
    }
  };

  static Callable<Boolean> past(final int metres) {
    return new Callable<Boolean>() {
      public Boolean call() throws Exception {
        // Metres become micrometres; 1000 m is 1e9, still inside int. inputLocked also counts, so
        // tapping stops once the event finishes.
        return position() >= metres * 1000000 || (Boolean) Host.logic("inputLocked");
      }
    };
  }

  // Once running, taps up and down in turn, with a jump every `jumpEvery` taps, until `done`.
  static void run(int jumpEvery, Callable<Boolean> done) throws Exception {
    Host.waitFor(new Callable<Boolean>() {
      public Boolean call() throws Exception {
        // State 2 is RUN; waiting for it sits out the 3 s count and, between attempts, the 1.5 s
        // result display.
        return (Integer) Host.get(Host.field("gameLogic"), "state") == 2;
      }
    }, 8000);
    for (int tap = 1; !done.call(); ++tap) {
      // Keys alternate starting from DOWN, since GameLogic adds speed only for a key other than
      // the last one.
      Host.press(tap % 2 == 0 ? Host.UP : Host.DOWN);
      if (jumpEvery > 0 && tap % jumpEvery == 0 && !done.call()) {
        Host.press(Host.SELECT);
      }
    }
  }

  static boolean layer(int id) throws Exception {
    for (int word : (int[]) Host.field("taskQueue")) {
      if (word >> 16 == id) {
        return true;
      }
    }
    return false;
  }

  static int target(int slot) throws Exception {
    // Four slots a row: slot 2 of cursor row r is index 4r + 2, its low 24 bits the score.
    return ((int[]) Host.field("slotScores"))[slot + (Host.integer("cursorRow") << 2)] & 0xFFFFFF;
  }

  @Test
  public void raceEndsOnTimeResultsAndFinalScreenIgnoringThePauseKey() throws Exception {
    play(1);
    run(5, past(1000));
    int seconds = Host.integer("seconds");
    assertTrue(seconds > 10 && seconds < 40);
    // step sets timePoints to (limit - seconds) * 50, so this pins the limit at 40 s: 25 s would
    // give 750.
    assertEquals((40 - seconds) * 50, Host.integer("timePoints"));
    assertEquals(Host.integer("ringCount") * 10 + Host.integer("timePoints"), Host.integer("score"));
    Host.waitFor(new Callable<Boolean>() {
      public Boolean call() throws Exception {
        return layer(17);
      }
    }, 1000);
    // finish set the right action to -1, so RIGHT_SOFT must leave the game slot unchanged.
    Host.press(Host.RIGHT_SOFT);
    assertEquals("3:0", Host.slot());
    Host.press(Host.SELECT);
    Host.waitSlot("8:0", 3000);
    assertTrue(layer(18));
    assertEquals(Host.integer("score") >= target(2), !(Boolean) Host.field("scoreTooLow"));
    assertEquals("", Host.errors());
  }

  @Test
  public void distancePassIsSavedAndStepsTheDifficulty() throws Exception {
    play(4);
    for (int attempt = 0; attempt < 2; ++attempt) {
      run(0, past(26));
      // Take-off counts from 27 m, the 30 m line less its 3 m zone; SELECT after 28 m lands inside
      // the zone.
      Host.waitFor(past(28), 3000);
      Host.press(Host.SELECT);
    }
    Host.waitFor(new Callable<Boolean>() {
      public Boolean call() throws Exception {
        return layer(16);
      }
    }, 3000);
    String[] labels = (String[]) Host.logic("scoreLabels");
    assertTrue(labels[0].matches("\\d\\.\\d\\dm") && labels[1].matches("\\d\\.\\d\\dm"));
    assertEquals("-", labels[2]);
    int cm = Integer.parseInt(labels[0].replaceAll("\\D", ""))
        + Integer.parseInt(labels[1].replaceAll("\\D", ""));
    // distance is whole metres of the summed centimetres: 312 + 287 = 599 cm gives 5 m and 250
    // points.
    assertEquals(cm / 100, Host.integer("distance"));
    assertEquals(cm / 100 * 50, Host.integer("distancePoints"));
    assertEquals(Host.integer("ringCount") * 10 + cm / 100 * 50, Host.integer("score"));
    // The first SELECT finds task 16, removes it and queues 17 via showTotals; the second reaches
    // 8:0.
    Host.press(Host.SELECT);
    assertTrue(layer(17) && !layer(16));
    Host.press(Host.SELECT);
    Host.waitSlot("8:0", 3000);
    int score = Host.integer("score");
    assertTrue(score + " " + labels[0] + " " + labels[1],
        score >= target(2) && Host.integer("newRank") < 3);
    assertEquals(score, ((int[]) Host.field("highScores"))[16] & 0xFFFFFF);

    Host.restart();
    Host.waitSlot("1:1", 15000);
    assertEquals(score, ((int[]) Host.field("highScores"))[16] & 0xFFFFFF);
    Host.press(Host.SELECT);
    Host.waitSlot("1:2", 3000);
    Host.press(Host.UP, Host.SELECT);
    Host.waitSlot("5:22", 3000);
    // After the restart the pass still shows: row 4's difficulty reads 1 and slot 2's target 600.
    assertEquals(1, ((short[]) Host.field("rowDifficulty"))[4]);
    assertEquals(600, target(2));
  }

  @Test
  public void crossingTheLineIsAFoulAndNoScoreFails() throws Exception {
    play(4);
    for (int attempt = 1; attempt <= 2; ++attempt) {
      final int made = attempt;
      // No jump is pressed, so each run ends by crossing the line, a foul labelled X.
      run(0, new Callable<Boolean>() {
        public Boolean call() throws Exception {
          return !"-".equals(((String[]) Host.logic("scoreLabels"))[made - 1]);
        }
      });
    }
    Host.waitFor(LOCKED, 3000);
    String[] labels = (String[]) Host.logic("scoreLabels");
    assertEquals("X X -", labels[0] + " " + labels[1] + " " + labels[2]);
    assertEquals(0, Host.integer("score"));
    Host.press(Host.SELECT, Host.SELECT);
    Host.waitSlot("8:0", 3000);
    assertTrue((Boolean) Host.field("scoreTooLow"));
    assertEquals(3, Host.integer("newRank"));
    assertFalse(((boolean[]) Host.field("rowNewRecord"))[4]);
  }

  @Test
  public void ringsCountOnlyInTheAirAndResumeKeepsProgress() throws Exception {
    play(0);
    run(0, past(12));
    assertEquals(0, Host.integer("ringCount"));
    run(0, past(17));
    // In a race SELECT only jumps; 500 ms in the air from 17 m must span the ring at 20 m for the
    // count to reach 1.
    Host.press(Host.SELECT);
    Host.waitFor(past(21), 3000);
    assertEquals(1, Host.integer("ringCount"));
    Host.press(Host.RIGHT_SOFT);
    Host.waitSlot("1:28", 3000);
    int at = position();
    Host.press(Host.SELECT);
    Host.waitSlot("3:0", 3000);
    // resume restarts the 3 s count at speed 0, so a second later the runner has not moved.
    Thread.sleep(1000);
    assertEquals(at, position());
    assertEquals(1, Host.integer("ringCount"));
    run(0, past(25));
  }
}
