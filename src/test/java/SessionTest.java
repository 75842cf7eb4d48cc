/*
 * Checks the game's answers to the host and to its own sound: music and effects through the sound
 * object's player, pause, hide and a stalled game thread opening the pause menu, the notice for a
 * full record store, destroyApp ending sound and loop, and HASH clearing the error log.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.concurrent.Callable;

import javax.microedition.media.Player;

import org.junit.AfterClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

public class SessionTest {
  @AfterClass
  public static void end() throws Exception {
    Host.stop();
  }

  static Object sound(String name) throws Exception {
    return Host.get(Host.field("sound"), name);
  }

  static Callable<Boolean> playing(final int index) {
    return new Callable<Boolean>() {
      public Boolean call() throws Exception {
        Player player = (Player) sound("currentPlayer");
        // Playing means the requested index is current and its Player has reached STARTED.
        return (Integer) sound("currentIndex") == index && player != null
            && player.getState() == Player.STARTED;
      }
    };
  }

  static Thread gameThread() {
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      for (StackTraceElement frame : thread.getStackTrace()) {
        // The game loop is found by a GameScreen.run stack frame; null once that loop has ended.
        if (frame.getClassName().equals("GameScreen") && frame.getMethodName().equals("run")) {
          return thread;
        }
      }
    }
    return null;
  }

  @Test
  public void titleMusicPlaysAnEffectPreemptsItAndStopEndsIt() throws Exception {
    Host.toMainMenu();
    Host.waitFor(playing(0), 3000);
    Host.call(Host.screen(), "playSound", new Class<?>[] {int.class}, 1);
    Host.waitFor(playing(1), 3000);
    Host.press(Host.DOWN, Host.DOWN, Host.SELECT);
    Host.waitSlot("1:3", 3000);
    // Opening options stops all sound: no player, index -1.
    assertNull(sound("currentPlayer"));
    assertEquals(-1, sound("currentIndex"));

    // A stop that lands while the sound thread waits for the lock to take a request.
    Object sound = Host.field("sound");
    synchronized (sound) {
      // Java monitors are reentrant, so reflected calls that lock the sound object again from this
      // thread still run.
      Host.call(Host.screen(), "playSound", new Class<?>[] {int.class}, 1);
      Thread.sleep(600);
      Host.call(sound, "stop", new Class<?>[0]);
    }
    // A later request must still play, so the stop left no stale state.
    Host.call(Host.screen(), "playSound", new Class<?>[] {int.class}, 1);
    Host.waitFor(playing(1), 3000);
  }

  @Test
  public void pauseMenuQuitsToTheMainMenuAfterConfirmation() throws Exception {
    Host.toMainMenu();
    PlayTest.play(0);
    Host.press(Host.RIGHT_SOFT);
    Host.waitSlot("1:28", 3000);
    assertEquals(6, Host.menu().length);
    // UP then SELECT on the pause menu's six items opens the quit confirmation 1:29, which quits
    // on UP then SELECT.
    Host.press(Host.UP, Host.SELECT);
    Host.waitSlot("1:29", 3000);
    Host.press(Host.UP, Host.SELECT);
    Host.waitSlot("1:1", 3000);
  }

  @Test
  public void hostPauseHidingAndAStallOpenThePauseMenuAndStopTheSound() throws Exception {
    Host.toMainMenu();
    PlayTest.play(0);
    Host.call(Host.screen(), "playSound", new Class<?>[] {int.class}, 0);
    Host.waitFor(playing(0), 3000);
    // pauseApp opens the pause menu and stops the music; SELECT on its first item resumes play.
    MIDletBridge.getMIDletAccess().pauseApp();
    Host.waitSlot("1:28", 3000);
    assertNull(sound("currentPlayer"));
    MIDletBridge.getMIDletAccess().startApp();
    Host.press(Host.SELECT);
    Host.waitSlot("3:0", 3000);
    Host.call(Host.screen(), "playSound", new Class<?>[] {int.class}, 0);
    Host.waitFor(playing(0), 3000);
    Host.call(Host.screen(), "hideNotify", new Class<?>[0]);
    Host.waitSlot("1:28", 3000);
    assertNull(sound("currentPlayer"));
    Host.call(Host.screen(), "showNotify", new Class<?>[0]);
    Host.press(Host.SELECT);
    Host.waitSlot("3:0", 3000);
    Thread game = gameThread();
    // A 3.3 s stall, made by suspending the game thread, must also open the pause menu once it
    // runs again.
    game.suspend();
    Thread.sleep(3300);
    game.resume();
    Host.waitSlot("1:28", 3000);
  }

  // A record store of the host's with no room left, so that every save fails as on a full phone.
  static class FullStore extends MemoryRecordStoreManager {
    public int getSizeAvailable(RecordStoreImpl store) {
      return 0;
    }
  }

  @Test
  public void aFullStoreShowsTheNoticeOnceWithContinueAndQuit() throws Exception {
    Host.toMainMenu();
    FullStore full = new FullStore();
    full.init(MIDletBridge.getMicroEmulator());
    ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(full);
    Host.press(Host.DOWN, Host.DOWN, Host.SELECT);
    Host.waitSlot("1:3", 3000);
    // Back from options saves, which fails and shows the notice at 1:32.
    Host.press(Host.RIGHT_SOFT);
    Host.waitSlot("1:32", 3000);
    assertEquals("Exit Continue", Host.menu()[0] + " " + Host.menu()[1]);
    // SELECT continues to the main menu, so the cursor starts on Continue.
    Host.press(Host.SELECT);
    Host.waitSlot("1:1", 3000);
    assertEquals(6, Host.menu().length);
    Host.press(Host.SELECT);
    Host.waitSlot("1:3", 3000);
    Host.press(Host.RIGHT_SOFT);
    Host.waitSlot("1:1", 3000);
    Thread.sleep(300);
    // A second failing save shows no notice: after 300 ms the slot is still the main menu.
    assertEquals("1:1", Host.slot());

    Host.restart();
    Host.waitSlot("1:7", 10000);
    Host.press(Host.LEFT_SOFT);
    // On a restart the notice comes after the language screen; UP then SELECT picks Exit and ends
    // the game.
    Host.waitSlot("1:32", 3000);
    Host.press(Host.UP, Host.SELECT);
    Host.waitFor(Host.ENDED, 3000);
  }

  @Test
  public void destroyAppStopsTheSoundAndTheGameLoop() throws Exception {
    Host.toMainMenu();
    Host.waitFor(playing(0), 3000);
    Object screen = Host.screen();
    Object sound = Host.field("sound");
    Host.stop();
    // Host.stop called destroyApp: the screen must be quitting, the player gone and the loop
    // ended.
    assertEquals(true, Host.get(screen, "quitting"));
    assertNull(Host.get(sound, "currentPlayer"));
    assertNull(gameThread());

    Host.toMainMenu();
    // A destroy that arrives while paused must end the loop too.
    MIDletBridge.getMIDletAccess().pauseApp();
    Host.stop();
    assertNull(gameThread());
  }

  @Test
  public void hashClearsTheErrorOverlay() throws Exception {
    Host.toMainMenu();
    Host.call(Host.gameClass("GameScreen"), "logError", new Class<?>[] {String.class}, "shown");
    assertEquals(true, Host.errors().contains("shown"));
    Host.press(Host.HASH);
    assertEquals("", Host.errors());
  }
}
