/*
 * Plays one MIDI clip at a time from a fixed list of resources on a background thread. load keeps
 * each clip's bytes, builds a realized Player per clip and starts the thread; play only records a
 * pending index, which the thread takes up under the object's lock, checks against the current
 * clip's priority, then prefetches and starts. A started player leaves the pool and is closed when
 * replaced, stopped or finished, and realizePlayers rebuilds missing players from the stored bytes
 * after every poll.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundManager
        implements Runnable, PlayerListener {

  /**
   * Raw clip bytes, kept so a used player can be rebuilt.
   */
  private byte[][] midiData;
  /**
   * -1 means no request; a later play call overwrites one not yet handled.
   */
  private int pendingIndex = -1;
  private int currentIndex = -1;
  private boolean running = true;
  private Player currentPlayer;
  private Player[] players;
  private int pollDelay = 16;
  /**
   * Empty names are skipped by load and leave their slot without a player.
   */
  private static String soundNames[] = {
    "Title",
    "SND_RING_COLLECTED",
    "SND_POINT_TALLY",
    "SND_YOU_ADVANCE__WIN_MEDAL",
    "SND_YOU_FAILED_TO_ADVANCE__FAILED_TO_MEDAL",
    "SND_DISC_SELECT_GREEN",
    "SND_1_2_3_GO",
    "SND_LAP_SIGNAL_FLASHES"
  };

  private static int priorities[] = {
    0,
    10,
    10,
    10,
    10,
    10,
    10,
    10
  };

  final void load() {
    midiData = new byte[soundNames.length][];

    for (int i = soundNames.length; --i >= 0;) {
      if (soundNames[i].length() != 0) {
        midiData[i] = Resources.readResourceBytes(soundNames[i] + ".mid");
      }
    }

    players = new Player[midiData.length];
    realizePlayers();
    new Thread(this).start();
  }

  public final synchronized void play(int soundId) {
    // A clip whose player is out of the pool, for example because it is playing and not yet
    // rebuilt, is ignored.
    if (soundId != -1 && players[soundId] != null) {
      pendingIndex = soundId;
    }
  }

  public final synchronized void stop() {
    try {
      pendingIndex = -1;
      currentIndex = -1;
      if (currentPlayer != null) {
        closePlayer(currentPlayer);
        currentPlayer = null;
      }

    } catch (Exception e) {
      GameScreen.logError("stop " + e);
    }
  }

  /**
   * Same steps as stop, without taking the lock.
   */
  public final void stopWithoutLock() {
    try {
      pendingIndex = -1;
      currentIndex = -1;
      if (currentPlayer != null) {
        closePlayer(currentPlayer);
        currentPlayer = null;
      }

    } catch (Exception e) {
      GameScreen.logError("stp nc " + e);
    }
  }

  private static void closePlayer(Player player) {
    if (player != null) {
      try {
        player.close();
      } catch (Throwable e) {
        GameScreen.logError("cls " + e);
      }
    }
  }

  // Recreates players that were consumed or failed; slows polling after failures.
  private void realizePlayers() {
    int errorCount = 0;

    int realizedCount = 0;
    for (int i = midiData.length; --i >= 0;) {
      if (players[i] == null && midiData[i] != null) {
        try {
          players[i] = Manager.createPlayer(
                  new ByteArrayInputStream(midiData[i]), "audio/midi");
        } catch (Exception e) {
          players[i] = null;
          continue;
        }
        try {
          players[i].realize();

          ++realizedCount;
        } catch (Exception e) {
          closePlayer(players[i]);
          players[i] = null;
          ++errorCount;
        }
      }
    }

    // Only realize failures count as errors: one slows polling to 500 ms, a later pass that
    // realizes a player restores 16 ms, and a pass with nothing to build keeps the delay.
    if (errorCount > 0) {
      pollDelay = 500;
    } else if (realizedCount > 0) {
      pollDelay = 16;
    }
  }

  public final void run() {
    while (running) {
      if (pendingIndex >= 0) {
        synchronized (this) {
          // stop() may have cleared the request while this thread waited for the lock.
          if (pendingIndex >= 0 && players[pendingIndex] != null) {
            int currentPriority = -1;
            if (currentIndex >= 0) {
              currentPriority = priorities[currentIndex];
            }

            // Besides the priority test, a switch between the title clip (index 0) and another
            // clip replaces; with the tables above, a title request while clip 3 plays passes only
            // the last test, since priority 0 is below 10.
            if (currentPlayer == null
                    || priorities[pendingIndex] >= currentPriority
                    || currentIndex == 0 && pendingIndex > 0
                    || currentIndex > 0 && pendingIndex == 0) {
              try {
                if (currentPlayer != null) {
                  closePlayer(currentPlayer);
                  Resources.sleep(50);
                  currentPlayer = null;
                }

                currentPlayer = players[pendingIndex];
                // The player leaves the pool because it is closed after use; realizePlayers builds
                // a new one from midiData on a later pass.
                players[pendingIndex] = null;
                boolean success = true;

                {
                  try {
                    currentPlayer.prefetch();
                  } catch (Exception e) {
                    GameScreen.logError("prefetch " + e);
                    success = false;
                    closePlayer(currentPlayer);
                    currentPlayer = null;
                  }

                  if (success) {
                    // A prefetch that returns without reaching PREFETCHED counts as a failure.
                    if (currentPlayer.getState() != Player.PREFETCHED) {
                      GameScreen.logError("prefetch silent");
                      success = false;
                      closePlayer(currentPlayer);
                      currentPlayer = null;
                    }
                  }

                }

                if (success) {
                  // Listening lets playerUpdate close the player at end of media.
                  currentPlayer.addPlayerListener(this);
                  try {
                    currentPlayer.start();
                  } catch (Exception e) {
                    GameScreen.logError("start " + e);
                    success = false;

                    closePlayer(currentPlayer);
                    currentPlayer = null;
                  }

                  if (success) {
                    currentIndex = pendingIndex;
                  }
                }
              } catch (Exception e) {
                GameScreen.logError("playSound " + pendingIndex + " :" + e);
              }
            }
          }
          // The request is cleared whether it played, was refused or failed, so it is never
          // retried.
          pendingIndex = -1;
        }
      }

      Resources.sleep(pollDelay);

      realizePlayers();
    }

    for (int i = midiData.length; --i >= 0;) {
      if (players[i] != null) {
        closePlayer(players[i]);
      }
    }

    players = null;
    currentPlayer = null;
  }

  public final synchronized void playerUpdate(Player player, String event, Object eventData) {
    // Only end of media releases the player, and only while it is still the current one; stopped
    // and closed events are ignored.
    if (event.equals(STOPPED) || event.equals(CLOSED)) {
    } else if (event.equals(END_OF_MEDIA)) {
      if (currentPlayer == player) {
        closePlayer(currentPlayer);
        currentPlayer = null;
      }
    }
  }
}
