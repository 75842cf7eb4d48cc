import javax.microedition.lcdui.Graphics;

/**
 * Plays one event. Icons 0 and 1 are races of recordCounts laps against recordLimits seconds;
 * icons 2 to 4 are distance events of recordCounts attempts. The runner speeds up on alternate
 * up and down taps and jumps on select; rings in the air are collected. Time advances in fixed
 * steps of 10 ms, positions are in micrometres and speeds in mm/s.
 */
final class GameLogic {

  // Index 0 up, 1 down, 2 select, 3 left soft key (taps only).
  static boolean[] keyDown = new boolean[4];
  static boolean[] keyTapped = new boolean[4];
  static boolean[] keyPending = new boolean[4];
  static int profile;
  static int difficulty;
  static int iconIndex;
  static int frameDelta;
  static int[] recordCounts = new int[5];
  static int[] recordLimits = new int[2];
  static boolean inputLocked;
  static String[] scoreLabels = new String[3];

  private static final int IDLE = 0;
  private static final int COUNT = 1;
  private static final int RUN = 2;
  private static final int SHOW = 3;
  private static final int DONE = 4;

  private static final int STEP = 10;
  private static final int METRE = 1000000;
  private static final int LAP = 100 * METRE;
  private static final int RING_GAP = 10 * METRE;
  private static final int TAKE_OFF = 30 * METRE;
  private static final int ZONE = 3 * METRE;
  private static final int TOP_SPEED = 12000;
  private static final int TAP_SPEED = 1000;
  private static final int AIR_TIME = 500;
  private static final int COUNT_TIME = 3000;
  private static final int SHOW_TIME = 1500;

  private final GameScreen screen;
  private int state;
  private int stepTime;
  private int position;
  private int speed;
  private int lastKey;
  private int airTime;
  private int nextRing;
  private int timer;
  private int clock;
  private int lap;
  private int attempt;
  private int totalCm;

  GameLogic(GameScreen screen) {
    this.screen = screen;
  }

  private static boolean race() {
    return iconIndex < 2;
  }

  /**
   * The hub opens or play is quit: any game ends.
   */
  final void begin() {
    state = IDLE;
    inputLocked = false;
  }

  final void reset() {
    inputLocked = false;
    screen.ringValue = 10;
    clock = 0;
    lap = 1;
    attempt = 0;
    totalCm = 0;
    for (int i = 0; i < 3; ++i) {
      scoreLabels[i] = "-";
    }
    startRun();
  }

  // A new race or attempt: standstill at the start, then the count.
  private void startRun() {
    position = 0;
    nextRing = RING_GAP;
    count();
  }

  /**
   * After the pause menu a run restarts the count; position, clock and rings are kept.
   */
  final void resume() {
    // In SHOW or DONE a resume leaves the state alone. In COUNT or RUN the speed is lost and the
    // count starts again.
    if (state == COUNT || state == RUN) {
      count();
    }
  }

  private void count() {
    speed = 0;
    lastKey = -1;
    airTime = 0;
    stepTime = 0;
    timer = COUNT_TIME;
    state = COUNT;
    screen.playSound(6);
  }

  final void update() {
    if (state == DONE) {
      if (keyTapped[2] || keyTapped[3]) {
        // A distance event shows task 16 first. The first tap swaps it for the totals (17), and
        // the next tap dispatches 21.
        if (GameScreen.hasTask(screen.taskQueue, 16)) {
          GameScreen.removeTask(screen.taskQueue, 16);
          showTotals();
        } else {
          screen.dispatchTask(21, 0);
        }
      }
      return;
    }
    if (state == RUN) {
      // Only a tap of the other key than the last one adds speed.
      for (int k = 0; k < 2; ++k) {
        // After count() lastKey is -1, so the first tap of either key counts.
        if (keyTapped[k] && lastKey != k) {
          lastKey = k;
          speed = Math.min(TOP_SPEED, speed + TAP_SPEED);
        }
      }
      // Select is ignored while already in the air. In a race it only jumps.
      if (keyTapped[2] && airTime == 0) {
        // The take-off zone is the 3 m before the line. The length in cm is speed * 3 / 40, less 1
        // cm for every 10000 µm short of the line. For example 12000 mm/s at 29 m gives 900 - 100
        // = 800, shown as "8.00m". It is never below 0.
        if (!race() && position >= TAKE_OFF - ZONE) {
          // Take-off: the length grows with speed, less what was left to the line.
          endAttempt(Math.max(0, speed * 3 / 40 - (TAKE_OFF - position) / 10000));
          return;
        }
        airTime = AIR_TIME;
      }
    }
    // The time left over stays in stepTime for the next frame. The loop stops at DONE so that no
    // step runs after a finish in the same frame.
    for (stepTime += frameDelta; stepTime >= STEP && state != DONE; stepTime -= STEP) {
      step();
    }
  }

  private void step() {
    if (state == COUNT || state == SHOW) {
      timer -= STEP;
      if (timer > 0) {
        return;
      }
      if (state == COUNT) {
        state = RUN;
      } else if (attempt < recordCounts[iconIndex]) {
        startRun();
      } else {
        finish();
      }
      return;
    }
    if (state != RUN) {
      return;
    }
    clock += STEP;
    // Speed drops by 1/200 each 10 ms step, so 12000 loses 60. With integer division nothing is
    // lost below 200 mm/s, so a slow runner keeps that speed.
    speed -= speed / 200;
    // mm/s times 10 ms gives micrometres. At 12000 mm/s that is 120000 µm, or 0.12 m, per step.
    position += speed * STEP;
    if (airTime > 0) {
      airTime -= STEP;
    }
    if (position >= nextRing) {
      // A ring passed in the air is collected; one passed on the ground is missed.
      if (airTime > 0) {
        ++screen.ringCount;
        screen.playSound(1);
      }
      nextRing += RING_GAP;
    }
    if (race()) {
      // lap never goes past recordCounts. The sound plays once, when the last lap begins.
      if (position >= lap * LAP && lap < recordCounts[iconIndex]) {
        if (++lap == recordCounts[iconIndex]) {
          screen.playSound(7);
        }
      }
      // Positions are int micrometres and hold at most about 2147 m, so a race must have at most
      // 21 laps of 100 m.
      if (position >= recordCounts[iconIndex] * LAP) {
        screen.seconds = clock / 1000;
        // Whole seconds are used, truncated. For example a limit of 40 with 25 s gives 750 points.
        // Running over the limit gives 0.
        screen.timePoints = Math.max(0, (recordLimits[iconIndex] - screen.seconds) * 50);
        finish();
      }
    } else if (position >= TAKE_OFF) {
      // Crossing the line without a take-off is a foul.
      screen.vibrate(300);
      endAttempt(-1);
    }
  }

  // cm is the attempt's length, or -1 for a foul.
  private void endAttempt(int cm) {
    String label = "X";
    if (cm >= 0) {
      totalCm += cm;
      label = metres(cm);
    }
    // scoreLabels has 3 entries, so a distance event can have at most 3 attempts.
    scoreLabels[attempt++] = label;
    // Only the total is converted, truncated to whole metres. For example 415 + 398 = 813 cm gives
    // 8 m and 400 points.
    screen.distance = totalCm / 100;
    screen.distancePoints = screen.distance * 50;
    timer = SHOW_TIME;
    state = SHOW;
  }

  private static String metres(int cm) {
    // Cents are padded to two digits: 5 gives "0.05m" and 813 gives "8.13m".
    return cm / 100 + "." + (cm % 100 < 10 ? "0" : "") + cm % 100 + "m";
  }

  private void finish() {
    state = DONE;
    inputLocked = true;
    screen.setRightAction(-1);
    screen.setLeftAction(0);
    // A race adds time points and a distance event adds distance points, never both.
    screen.score = screen.ringCount * screen.ringValue + (race() ? screen.timePoints : screen.distancePoints);
    if (race()) {
      showTotals();
    } else {
      GameScreen.addTask(screen.taskQueue, 16, 0);
    }
  }

  private void showTotals() {
    GameScreen.addTask(screen.taskQueue, 17, 0);
    screen.playSound(2);
  }

  // One metre is 12 pixels; the runner stands at x = 60.
  private static int screenX(int at, int from) {
    // One pixel is 83333 µm. For example a point 5 m ahead is drawn at x = 120.
    return 60 + (at - from) / (METRE / 12);
  }

  final void draw(Graphics g) {
    BitmapFont font = screen.textFont;
    int ground = 240;
    g.setColor(0x9ad8f5);
    g.fillRect(0, 0, 240, ground);
    g.setColor(0xc0603a);
    g.fillRect(0, ground, 240, 320 - ground);
    g.setColor(0xffffff);
    // Distance marks every 5 m scroll with the runner.
    for (int m = position / (5 * METRE) * 5 - 5; m < position / METRE + 20; m += 5) {
      int x = screenX(m * METRE, position);
      g.drawLine(x, ground, x, ground + 10);
      font.drawText(g, String.valueOf(m), x + 2, ground + 10);
    }
    int line = race() ? recordCounts[iconIndex] * LAP : TAKE_OFF;
    g.fillRect(screenX(line, position), ground - 60, 3, 60);
    g.setColor(0xf0c000);
    // Rings are drawn only up to 20 m ahead and short of the line.
    for (int r = nextRing; r < position + 20 * METRE && r < line; r += RING_GAP) {
      g.drawArc(screenX(r, position) - 8, ground - 75, 16, 24, 0, 360);
    }
    int lift = airTime > 0 ? 40 : 0;
    g.setColor(0x202060);
    g.fillRect(52, ground - 40 - lift, 16, 40);
    g.setColor(0x000000);
    String text;
    if (race()) {
      int s = clock / 1000;
      text = GameScreen.strings[51] + " " + s / 60 + ":" + (s % 60 < 10 ? "0" : "") + s % 60
          + "  " + lap + "/" + recordCounts[iconIndex];
    } else {
      // After the last attempt this shows count/count rather than going past it.
      text = GameScreen.strings[46] + " " + Math.min(attempt + 1, recordCounts[iconIndex])
          + "/" + recordCounts[iconIndex];
    }
    font.drawText(g, text, 5, 5);
    font.drawText(g, GameScreen.strings[55] + " " + screen.ringCount, 5, 5 + font.lineHeight);
    g.drawRect(5, 7 + 2 * font.lineHeight, 101, 8);
    g.fillRect(6, 8 + 2 * font.lineHeight, speed * 100 / TOP_SPEED, 7);
    if (state == SHOW) {
      // SHOW is only entered after endAttempt has raised attempt, so attempt - 1 is at least 0.
      text = GameScreen.strings[52] + " " + scoreLabels[attempt - 1];
      font.drawText(g, text, 120 - (font.measureText(text) >> 1), 120);
    } else if (state == COUNT) {
      // This rounds up: 3000 shows 3 and 10 shows 1. The state changes before 0 could be shown.
      text = String.valueOf((timer + 999) / 1000);
      screen.titleFont.drawText(g, text, 120 - (screen.titleFont.measureText(text) >> 1), 110);
    }
  }
}
