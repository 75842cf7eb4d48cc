/*
 * Runs a MIDP game canvas on one thread. run() loads resources behind a timed splash sequence,
 * then drives menus, text pages, score tables and play through two small arrays of packed task
 * words. Each loop pass asks for a repaint and waits until paint() has walked taskQueue. It then
 * runs taskSlots, whose entries consume queued key codes and call dispatchTask, and dispatchTask
 * switches screens by clearing and refilling both arrays. The current screen lives in shared
 * fields (menu arrays, currentText, lineStarts, soft-key tasks), and a small screen stack records
 * where Back returns. Settings, per-character high scores and per-row progress are kept as records
 * 1, 2 and 3 of one record store, and the three latest log lines are drawn over every frame.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

final class GameScreen extends GameCanvas implements Runnable
{
    /**
     * Set by cleanup() and by dispatch task 3. run() tests it once per pass and inside its wait
     * loops, then leaves the main loop and calls notifyDestroyed.
     */
    private boolean quitting;
    private static Font font;
    /**
     * The three most recent log lines, kept as a ring. Each new line is written at logIndex, so
     * logIndex also marks the oldest entry, which paint() draws first. The pound key clears all
     * three.
     */
    private static String[] logMessages;
    private static int logIndex;
    private static int errorCount;
    public static final Integer BOX;
    /**
     * Draw list of sixteen packed task words, with the id in the high 16 bits and the parameter in
     * the low 16 bits; 0 marks a free entry. paint() draws the entries in array order, so an
     * earlier entry ends up underneath a later one.
     */
    public int[] taskQueue;
    /**
     * Logic list of six packed task words. run() executes them in array order once per loop pass,
     * after the frame has been painted. Each screen built by dispatchTask puts its input-handling
     * task here.
     */
    private int[] taskSlots;
    /**
     * Raised when a task rebuilds or reorders the lists. Both walks test it after each entry and
     * stop, so an entry that was cleared or shifted is not run or drawn in the same pass. Draw
     * task 7 with parameter 1 and logic task 1 with parameter 32 raise it on purpose, so that the
     * entries behind them are skipped.
     */
    private boolean needsRedraw;
    /**
     * String-table indexes of the language names; entry l names language l + 1. The trailing zero
     * entries are never listed, because the mask used by screen 7 has no bits set above language
     * 7.
     */
    private int[] languageNames;
    boolean paused;
    /**
     * Set by hideNotify and cleared by showNotify. run() idles while it is true.
     */
    private boolean hidden;
    /**
     * One-shot request, raised by hideNotify or by the stall check. On the next loop pass, run()
     * stops sound, drops queued keys and idles until the screen is visible and unpaused.
     */
    boolean suspended;
    /**
     * Raised for the rest of one loop pass when more than three seconds passed since the previous
     * pass while the game task was active. The game task then opens the pause menu. It is cleared
     * at the end of every pass.
     */
    private boolean stalled;
    private volatile boolean running;
    /**
     * Handshake between run() and paint(): run() sets it before repaint() and spins until paint()
     * clears it as its last step. A paint that starts while it is false draws nothing.
     */
    private boolean repainting;
    private Image menuBackground;
    private Image splashImage;
    private Image hubImage;
    private Image logoImage;
    /**
     * A SpriteSheet's frameWidth stays 0 until loadSheet runs. initScreen relies on this for the
     * tile, frame and border sheets to do each loading stage only once.
     */
    private SpriteSheet cursorSprite;
    private SpriteSheet arrowSprite;
    /**
     * Soft-key icon sheet. Most layouts keep its frameHeight free at the bottom of the 320-pixel
     * screen for the icons.
     */
    SpriteSheet iconSprite;
    private SpriteSheet eventSprite;
    private SpriteSheet characterSprite;
    private SpriteSheet frameSprite;
    private SpriteSheet tileSprite;
    private SpriteSheet borderSprite;
    private SpriteSheet medalSprite;
    public BitmapFont textFont;
    public BitmapFont titleFont;
    /**
     * Icon frame for each soft key: draw task 6 draws index 0 at the bottom right and index 1 at
     * the bottom left. A value of -1 hides that icon.
     */
    private int[] softKeyActions;
    /**
     * String table of the current language, filled by loadLanguage. Code addresses entries by
     * fixed index. loadLanguage also rewrites entries 80, 94 and 95 once their '@' placeholders
     * are filled.
     */
    public static String[] strings;
    private int frameCounter;
    /**
     * Deadline in milliseconds for the current splash image. Logic task 2 moves to the next step
     * once System.currentTimeMillis() passes it. Every splash step sets it 2000 ms ahead.
     */
    private long screenTimeout;
    /**
     * Time at which the blinking event marker on the character screen next toggles between shown
     * (800 ms) and hidden (200 ms).
     */
    private long blinkTime;
    /**
     * Time of the last scroll step. Logic task 4 uses it to repeat a held scroll key every 250 ms.
     */
    private long lastKeyTime;
    /**
     * The MIDlet-Version JAD attribute, or "1.0.0" when that attribute is absent. It is inserted
     * at the '@' in string 80.
     */
    private String version;
    private boolean soundOn;
    private boolean vibrationOn;
    private int language;
    /**
     * Read as the last field of settings record 1 and written back unchanged by saveSettings.
     */
    private long savedTime;
    /**
     * True only when the upsell JAD property reads "true" and an upsell URL property exists. It
     * adds a blinking item to the main menu and enables dispatch task 26.
     */
    private boolean upsellEnabled;
    private String upsellUrl;
    /**
     * Counts 0 to 75 on each pass of the menu logic while upsell is on. For the first 7 counts of
     * every cycle the upsell item is not drawn, which makes it blink.
     */
    private int animFrame;
    /**
     * True only when the demo JAD property reads "true" and a demo URL exists. It adds demo pages
     * to the main menu, limits which characters and profiles can be chosen, and may end play after
     * a time limit.
     */
    boolean demoMode;
    private String demoUrl;
    private long demoElapsed;
    /**
     * Demo time limit in seconds, or -1 when none is set. The game task compares the summed frame
     * time in milliseconds with demoDuration * 1000.
     */
    long demoDuration;
    /**
     * Demo level count from the JAD, or 1 when neither limit property is given. It stays -1
     * outside demo mode and when a duration is set. Here it only chooses and fills the demo limit
     * text.
     */
    private int demoLevels;
    /**
     * Selected row of the character list. It indexes enabledCharacters and every per-row array
     * (rowDifficulty, rowNewRecord, characterChoice, and the four-word blocks of slotScores and
     * highScores).
     */
    private int cursorRow;
    /**
     * Position in the profile picker, an index into profileIds. characterChoice keeps the position
     * chosen for each row.
     */
    private int characterIndex;
    /**
     * Result fields shown by draw task 17. Dispatch task 15 sets them to 0 before each run.
     * ringPoints is recomputed from ringCount and ringValue whenever the results are drawn.
     */
    int ringPoints;
    int timePoints;
    int ringCount;
    int ringValue;
    int distancePoints;
    int distance;
    int seconds;
    int score;
    /**
     * Size of the bordered board panel. Width is fixed at 220, and every board draw task sets the
     * height to 250 before calling drawBoard.
     */
    private int boardWidth;
    private int boardHeight;
    /**
     * Set when a finished run falls short of the pass mark. Draw task 18 then shows an extra hint
     * text just above the soft-key icons.
     */
    private boolean scoreTooLow;
    private boolean arrowVisible;
    /**
     * Halves the gap reserved for the logo above menus and titles. It is set only by the first-run
     * language screen and cleared when the splash starts.
     */
    private boolean compactHeader;
    /**
     * Makes sound 0 play only the first time the main menu opens after start-up.
     */
    private boolean introPlayed;
    /**
     * Set by writeRecord when the record store is full, at most once per run. run() turns it into
     * the storage-full overlay of dispatch task 24.
     */
    private boolean storageFull;
    private boolean storageFullWarned;
    /**
     * Pre-wrapped text of info pages 16 and 9 to 15, built by loadLanguage. Dispatch task 11 then
     * only swaps array references when it opens a page.
     */
    private int[] pageLines16;
    private int[] pageLines9;
    private int[] pageLines10;
    private int[] pageLines11;
    private int[] pageLines12;
    private int[] pageLines13;
    private int[] pageLines14;
    private int[] pageLines15;
    /**
     * Pre-wrapped demo limit and demo info texts, built only in demo mode.
     */
    private int[] demoLimitLines;
    private int[] demoInfoLines;
    /**
     * Wrapped entries of currentText as returned in the first array of Resources.splitLines. Each
     * text-drawing task passes every entry, together with currentText, to the font's range-drawing
     * calls.
     */
    private int[] lineStarts;
    private String currentText;
    /**
     * Vertical position of the first text line on a scroll page. 50 is the top of the visible
     * band, and smaller values scroll further down, as far as scrollMin.
     */
    private int scrollOffset;
    private int scrollMin;
    private String pageTitle;
    /**
     * Set when play starts, resumes or pauses. The next game frame then uses a delta of 0 instead
     * of the time spent in menus.
     */
    private static boolean frameReset;
    private static long lastFrameTime;
    private GameLogic gameLogic;
    private static int[] characterNames;
    /**
     * Character ids offered in the character lists. initScreen builds it from a five-bit mask that
     * has every bit set, so it holds the ids 0 to 4.
     */
    private int[] enabledCharacters;
    /**
     * Help page id for each character id; it becomes the parameter of dispatch task 11.
     */
    private int[] helpPages;
    /**
     * Four slots per row, at index slot + row * 4. Each word holds a profile id from bit 24 up and
     * a score in the low 24 bits. Slots 0 to 2 are the targets, and slot 3 starts as the current
     * profile with score 0.
     */
    private int[] slotScores;
    private static int[] profileNames;
    /**
     * Profile ids offered by the picker; initScreen fills them as 0 to 3 in order.
     */
    private int[] profileIds;
    private static int[] statLabels;
    private static final int[][] cursorPositions;
    private static int[] difficultyNames;
    private static int[] headerColors;
    private static int[] bodyColors;
    /**
     * Difficulty 0, 1 or 2 for each row, saved in record 3 and copied into GameLogic.difficulty
     * when a row is entered.
     */
    private short[] rowDifficulty;
    private byte[] recordData;
    /**
     * Rank 0 to 3 of the last run among its row's slots, as returned by insertScore. Draw task 18
     * stars that rank and, when it is below 3, shows medal frame newRank.
     */
    private int newRank;
    /**
     * GameLogic.profile as it was before dispatch task 13 replaced it. A difference forces new
     * targets.
     */
    private int previousProfile;
    /**
     * For each row, records whether the last run ranked within the first three slots. The next
     * visit to the row advances its difficulty and clears the flag.
     */
    private boolean[] rowNewRecord;
    /**
     * Forces new targets on the next dispatch task 13. It is set when the character screen opens
     * and when a character change is confirmed.
     */
    private boolean slotDirty;
    /**
     * Permanent score table with four entries per row, at index entry + row * 4, each word being
     * profile << 24 | score. Entries are in descending score order, and a row ends at the first
     * word whose profile field is 15. It is saved as record 2.
     */
    private int[] highScores;
    /**
     * Profile picker position chosen for each row, saved in record 3 and compared with
     * characterIndex by dispatch task 22.
     */
    private int[] characterChoice;
    /**
     * Parameter of the splash step that last timed out. Draw task 4 adds the demo label while it
     * is 2, that is, while the title image shows.
     */
    private int splashStage;
    /**
     * Packed tasks run by the two soft keys. A value of -1 makes that key do nothing.
     */
    private int leftTask;
    private int rightTask;
    /**
     * Screen ids from the root at index 0 up to the current screen at stackTop. Back (dispatch
     * task 4) pops one level and rebuilds the screen below. The array holds four levels.
     */
    private int[] screenStack;
    /**
     * Menu highlight remembered for each stack depth. The menu logic stores it before acting on a
     * key, and screens that read it restore the highlight when they reopen.
     */
    private int[] stackSelection;
    private int stackTop;
    /**
     * State of the screen underneath the storage-full overlay: saved by dispatch task 24 and put
     * back by task 25.
     */
    private int savedMenuCount;
    private int savedMenuIndex;
    private String savedItem0;
    private String savedItem1;
    private String savedText;
    private int[] savedLines;
    private int savedRightTask;
    private int savedLeftTask;
    private int savedRightAction;
    private int savedLeftAction;
    private int savedAction0;
    private int savedAction1;
    /**
     * Shared random source, used only to shuffle which profiles appear on the targets.
     */
    private static Random random;
    /**
     * Current menu. Labels and packed actions share an index and hold up to eight items; menuCount
     * is the number in use and menuIndex the highlighted one.
     */
    private String[] menuLabels;
    private int[] menuActions;
    private int menuCount;
    private int menuIndex;
    /**
     * First visible row of a long menu. Draw task 3 moves it so that menuIndex stays on screen.
     */
    private int menuTop;
    /**
     * Ring of pending key codes: keyPressed writes at keyTail, the logic tasks read from keyHead,
     * and both wrap with & 3. Equal indexes mean empty, so at most three keys can wait; a fourth
     * makes the ring read as empty.
     */
    private int[] keyQueue;
    private int keyTail;
    private int keyHead;
    /**
     * Held state of the keys that support auto-repeat and game input. Index 0 is for -1 and
     * KEY_NUM2, index 1 for -2 and KEY_NUM8, and index 4 for -5 and KEY_NUM5. keyPressed sets
     * them, keyReleased and clearInput clear them.
     */
    private boolean[] keysDown;
    SoundManager sound;
    
    /**
     * Adds the "FATAL: " prefix, prints the text and overwrites the oldest of the three ring
     * entries with it. Unlike logError, it keeps no count.
     */
    public static void logFatal(final String message) {
        final String string = "FATAL: " + message;
        System.out.println(string);
        GameScreen.logMessages[GameScreen.logIndex] = string;
        GameScreen.logIndex = (GameScreen.logIndex + 1) % GameScreen.logMessages.length;
    }
    
    /**
     * Each line carries a running error count and the free heap in bytes; the fifth error, for
     * example, reads "ERR4 <message> <free bytes>". Like logFatal, it overwrites the oldest ring
     * entry.
     */
    public static void logError(final String message) {
        final String string = "ERR" + GameScreen.errorCount++ + " " + message + " " + String.valueOf(Runtime.getRuntime().freeMemory());
        System.out.println(string);
        GameScreen.logMessages[GameScreen.logIndex] = string;
        GameScreen.logIndex = (GameScreen.logIndex + 1) % GameScreen.logMessages.length;
    }
    
    /**
     * Zero is the free marker that addTask tests and both walks skip, so a cleared list is empty
     * and refills from its first entry.
     */
    private static void clearTasks(final int[] array) {
        for (int i = 0; i < array.length; ++i) {
            array[i] = 0;
        }
    }
    
    /**
     * Stores packTask(id, param) in the first zero entry. Task id 0 with parameter 0 packs to 0 and
     * would read as a free entry, so ids start at 1. When the array is full the task is dropped
     * after logging.
     */
    public static void addTask(final int[] array, final int id, final int param) {
        for (int i = 0; i < array.length; ++i) {
            if (array[i] == 0) {
                array[i] = (id << 16 | (param & 0xFFFF));
                return;
            }
        }
        logFatal("newTask - no free tasks");
    }
    
    /**
     * Puts the task at index 0 and shifts every entry before the first free one down by one, so
     * the new task runs or draws before all others. Example: [A, B, 0, C] with X gives [X, A, B,
     * C]. When no entry is free, the last one is pushed out and an error is logged.
     */
    private static void insertTaskFirst(final int[] array, final int id, final int param) {
        int n3 = array[0];
        array[0] = (id << 16 | (param & 0xFFFF));
        for (int i = 1; i < array.length; ++i) {
            if (array[i] == 0) {
                array[i] = n3;
                return;
            }
            final int n4 = array[i];
            array[i] = n3;
            n3 = n4;
            if (i == array.length - 1) {
                logError("newTaskTop - no place");
            }
        }
    }
    
    /**
     * Clears only the first entry with the id, compared after an arithmetic shift, so ids
     * must stay below 0x8000.
     */
    public static boolean removeTask(final int[] array, final int id) {
        for (int i = 0; i < array.length; ++i) {
            if (array[i] != 0 && array[i] >> 16 == id) {
                array[i] = 0;
                return true;
            }
        }
        logError("delTask - no task" + id);
        return false;
    }
    
    /**
     * Replaces the parameter of the first task whose id is 2 and returns the old parameter as a
     * signed short. Every caller passes 2, and the splash logic uses it to advance its step in
     * place. When no such task exists, it logs and returns 0.
     */
    private static int updateTask(final int[] array, final int id, final int param) {
        for (int i = 0; i < array.length; ++i) {
            if (array[i] != 0 && array[i] >> 16 == 2) {
                final short n3 = (short)array[i];
                array[i] = (2 << 16 | (param & 0xFFFF));
                return n3;
            }
        }
        logError("updateTask - no task" + 2);
        return 0;
    }
    
    /**
     * Unlike removeTask, this does not skip free entries, and a free entry reads as id 0. Only
     * positive ids therefore give a meaningful answer; draw task 3 uses it with id 9 to see
     * whether a title sits above the menu.
     */
    public static boolean hasTask(final int[] array, final int id) {
        for (int i = 0; i < array.length; ++i) {
            if (array[i] >> 16 == id) {
                return true;
            }
        }
        return false;
    }
    
    // A task word holds the task id in the high 16 bits and its parameter in the low 16 bits.
    static int packTask(final int id, final int param) {
        return id << 16 | (param & 0xFFFF);
    }
    
    /**
     * Reads the string table of a language and rebuilds every pre-wrapped text that depends on it.
     * initScreen calls it at start-up and dispatch task 2 calls it when the language changes.
     */
    private void loadLanguage(final int language) {
        // Language n is read from the resource "n.lng": a big-endian short count, then that many
        // strings in the modified UTF-8 format that DataInputStream.readUTF reads.
        final String string = Integer.toString(language) + ".lng";
        try {
            final DataInputStream openResourceStream = Resources.openResourceStream(string);
            GameScreen.strings = new String[openResourceStream.readShort()];
            for (int i = 0; i < GameScreen.strings.length; ++i) {
                GameScreen.strings[i] = openResourceStream.readUTF();
            }
            openResourceStream.close();
        }
        catch (Exception ex) {
            logFatal("Can't read language " + string);
        }
        // Pages 73 to 80 are wrapped here once per language, at the 220-pixel width that the
        // scroll page draws into, so that opening a page needs no layout work.
        this.pageLines9 = Resources.splitLines(GameScreen.strings[73], 220, 100, this.textFont)[0];
        this.pageLines10 = Resources.splitLines(GameScreen.strings[74], 220, 100, this.textFont)[0];
        this.pageLines11 = Resources.splitLines(GameScreen.strings[75], 220, 100, this.textFont)[0];
        this.pageLines12 = Resources.splitLines(GameScreen.strings[76], 220, 100, this.textFont)[0];
        this.pageLines13 = Resources.splitLines(GameScreen.strings[77], 220, 100, this.textFont)[0];
        this.pageLines14 = Resources.splitLines(GameScreen.strings[78], 220, 100, this.textFont)[0];
        this.pageLines15 = Resources.splitLines(GameScreen.strings[79], 220, 100, this.textFont)[0];
        String s = GameScreen.strings[80];
        // Only the first '@' is replaced, and only when it is not the first character, because an
        // index of 0 fails the > 0 test. The filled text is written back into strings, so the
        // placeholder is gone until the table is read again.
        final int index = s.indexOf(64);
        if (index > 0) {
            GameScreen.strings[80] = s.substring(0, index) + this.version + s.substring(index + 1);
        }
        this.pageLines16 = Resources.splitLines(GameScreen.strings[80], 220, 100, this.textFont)[0];
        // Exactly one demo limit text is filled in: a time limit when demoDuration is set,
        // otherwise a level count. initScreen never sets both limits in demo mode, so s2 always
        // comes from the entry being written. Example: a demoDuration of 120 turns "... @ ..." in
        // entry 95 into "... 120 ...".
        if (this.demoMode) {
            String s2 = GameScreen.strings[95];
            if (this.demoLevels > -1) {
                s2 = GameScreen.strings[94];
            }
            final int lastIndex = s2.indexOf(64);
            if (this.demoDuration > -1L) {
                if (lastIndex > 0) {
                    GameScreen.strings[95] = s2.substring(0, lastIndex) + this.demoDuration + s2.substring(lastIndex + 1);
                }
                this.demoLimitLines = Resources.splitLines(GameScreen.strings[95], 220, 100, this.textFont)[0];
            }
            else if (this.demoLevels > -1) {
                if (lastIndex > 0) {
                    GameScreen.strings[94] = s2.substring(0, lastIndex) + this.demoLevels + s2.substring(lastIndex + 1);
                }
                this.demoLimitLines = Resources.splitLines(GameScreen.strings[94], 220, 100, this.textFont)[0];
            }
            this.demoInfoLines = Resources.splitLines(GameScreen.strings[93], 220, 100, this.textFont)[0];
        }
    }
    
    /**
     * Clears the pending, tapped and down flags of the four logical game keys, so that a key seen
     * before a screen change does not act in the next game frame.
     */
    private static void resetFlags() {
        for (int i = 0; i < 4; ++i) {
            GameLogic.keyPending[i] = false;
            GameLogic.keyTapped[i] = GameLogic.keyDown[i] = false;
        }
    }
    
    /**
     * The icon arguments are frame indexes into iconSprite, and -1 hides the icon. The task
     * arguments are packed task words dispatched when the matching soft key arrives, and -1
     * disables that key. The right-hand pair comes first.
     */
    public final void setSoftKeys(final int rightIcon, final int rightTask, final int leftIcon, final int leftTask) {
        this.setLeftAction(leftIcon);
        this.setRightAction(rightIcon);
        this.rightTask = rightTask;
        this.leftTask = leftTask;
    }
    
    /**
     * softKeyActions[1] is drawn at the bottom left and softKeyActions[0] at the bottom right.
     * Draw tasks 13 and 15 call these setters on every frame to change the keys while a screen is
     * open.
     */
    public final void setLeftAction(final int icon) {
        if (this.softKeyActions[1] != icon) {
            this.softKeyActions[1] = icon;
        }
    }
    
    public final void setRightAction(final int icon) {
        if (this.softKeyActions[0] != icon) {
            this.softKeyActions[0] = icon;
        }
    }
    
    /**
     * Central state change. task picks the action and param is its parameter, the low 16 bits
     * of a packed task word. Many actions clear and rebuild both task lists, so callers must not
     * rely on list contents after calling this.
     */
    final void dispatchTask(final int task, final int param) {
        switch (task) {
            // Opens menu screen param. It clears both lists, adds draw task 1 (background) first
            // and logic task 1 (menu keys) with the screen id, lets the chosen screen add its own
            // draw tasks, and adds draw task 6 (soft-key icons) last so the icons sit on top.
            case 1: {
                clearInput();
                clearTasks(this.taskQueue);
                // Screen 2 gets no background entry, because its hub image comes from draw task
                // 12. Screen 1 is the only one that leaves the current sound playing.
                if (param != 2) {
                    addTask(this.taskQueue, 1, 0);
                }
                if (param != 1) {
                    this.sound.stop();
                }
                clearTasks(this.taskSlots);
                this.needsRedraw = true;
                // Resetting menuCount empties the menu before the screen adds its items, and
                // menuTop 0 scrolls a long list back to its first row.
                this.menuCount = 0;
                this.menuTop = 0;
                addTask(this.taskSlots, 1, param);
                switch (param) {
                    // The main menu is the stack root: stackTop returns to 0 and the highlight
                    // saved for depth 0 is restored. The highlight falls back to 0 when the menu
                    // has become shorter, for example after upsell or demo items are left out.
                    case 1: {
                        // Demo mode adds an item for dispatch task 27 and replaces the item that
                        // opens screen 2 with one for task 30. With upsell also on, the menu
                        // reaches eight items, the full capacity of menuLabels.
                        if (this.demoMode) {
                            this.addMenuItem(GameScreen.strings[99], 27, 27);
                        }
                        if (this.demoMode) {
                            this.addMenuItem(GameScreen.strings[98], 30, 35);
                        }
                        else {
                            this.addMenuItem(GameScreen.strings[8], 1, 2);
                        }
                        if (this.upsellEnabled) {
                            this.addMenuItem(GameScreen.strings[89], 26, 33);
                        }
                        this.addMenuItem(GameScreen.strings[14], 1, 4);
                        this.addMenuItem(GameScreen.strings[9], 1, 3);
                        this.addMenuItem(GameScreen.strings[10], 1, 5);
                        this.addMenuItem(GameScreen.strings[11], 11, 16);
                        this.addMenuItem(GameScreen.strings[7], 1, 6);
                        // The right soft key goes to the quit confirmation (screen 6), and the
                        // left one acts on the highlighted item through task 5.
                        this.setSoftKeys(3, packTask(1, 6), 0, packTask(5, 0));
                        this.stackTop = 0;
                        this.screenStack[this.stackTop] = 1;
                        this.menuIndex = this.stackSelection[this.stackTop];
                        if (this.menuIndex < 0 || this.menuIndex >= this.menuCount) {
                            this.menuIndex = 0;
                        }
                        addTask(this.taskQueue, 3, 0);
                        addTask(this.taskQueue, 14, 0);
                        // Sound 0 plays only the first time the main menu opens after start-up;
                        // later visits skip it through introPlayed.
                        if (!this.introPlayed) {
                            this.playSound(0);
                            this.introPlayed = true;
                            break;
                        }
                        break;
                    }
                    // Each visit calls gameLogic.begin(). There is one item per enabled character,
                    // each dispatching task 14 with its row, and the highlight comes from
                    // cursorRow rather than from stackSelection.
                    case 2: {
                        this.gameLogic.begin();
                        for (int i = 0; i < this.enabledCharacters.length; ++i) {
                            this.addMenuItem(GameScreen.strings[GameScreen.characterNames[this.enabledCharacters[i]]], 14, i);
                        }
                        this.menuIndex = this.cursorRow;
                        // The screen is pushed only when the top entry is not already 2, so
                        // reopening it from its own sub-screens does not add a stack level.
                        if (this.screenStack[this.stackTop] != 2) {
                            this.screenStack[++this.stackTop] = 2;
                        }
                        this.setSoftKeys(1, packTask(4, 0), 0, packTask(5, 0));
                        addTask(this.taskQueue, 12, 0);
                        addTask(this.taskQueue, 13, 0);
                        // The event marker starts visible for 800 ms before draw task 13 begins
                        // toggling it. slotDirty makes the next target board draw new targets.
                        this.arrowVisible = true;
                        this.blinkTime = System.currentTimeMillis() + 800L;
                        this.slotDirty = true;
                        break;
                    }
                    // The two toggle items show their current state as a suffix and dispatch task
                    // 9 with 30 or 31. Task 9 edits the label in place. The right soft key runs
                    // task 8, which saves settings before going back.
                    case 3: {
                        this.addMenuItem(GameScreen.strings[19] + (this.soundOn ? GameScreen.strings[4] : GameScreen.strings[5]), 9, 30);
                        this.addMenuItem(GameScreen.strings[20] + (this.vibrationOn ? GameScreen.strings[4] : GameScreen.strings[5]), 9, 31);
                        this.addMenuItem(GameScreen.strings[57], 1, 7);
                        this.addMenuItem(GameScreen.strings[21], 1, 27);
                        if (this.screenStack[this.stackTop] != 3) {
                            this.screenStack[++this.stackTop] = 3;
                        }
                        this.menuIndex = this.stackSelection[this.stackTop];
                        this.setSoftKeys(1, packTask(8, 0), 0, packTask(5, 0));
                        addTask(this.taskQueue, 3, 0);
                        addTask(this.taskQueue, 14, 0);
                        addTask(this.taskQueue, 9, 9);
                        break;
                    }
                    // Each item opens the high-score view (task 12) for its row. Draw task 9 with
                    // 14 puts string 14 above the list as a title.
                    case 4: {
                        for (int j = 0; j < this.enabledCharacters.length; ++j) {
                            this.addMenuItem(GameScreen.strings[GameScreen.characterNames[this.enabledCharacters[j]]], 12, j);
                        }
                        this.setSoftKeys(1, packTask(4, 0), 0, packTask(5, 0));
                        if (this.screenStack[this.stackTop] != 4) {
                            this.screenStack[++this.stackTop] = 4;
                        }
                        this.menuIndex = this.stackSelection[this.stackTop];
                        addTask(this.taskQueue, 3, 0);
                        addTask(this.taskQueue, 14, 0);
                        addTask(this.taskQueue, 9, 14);
                        break;
                    }
                    // Each character item opens that character's help page through helpPages, and
                    // two further items open general pages 14 and 15.
                    case 5: {
                        System.out.println("help");
                        for (int k = 0; k < this.enabledCharacters.length; ++k) {
                            this.addMenuItem(GameScreen.strings[GameScreen.characterNames[this.enabledCharacters[k]]], 11, this.helpPages[this.enabledCharacters[k]]);
                        }
                        this.addMenuItem(GameScreen.strings[15], 11, 14);
                        this.addMenuItem(GameScreen.strings[16], 11, 15);
                        this.setSoftKeys(1, packTask(4, 0), 0, packTask(5, 0));
                        if (this.screenStack[this.stackTop] != 5) {
                            this.screenStack[++this.stackTop] = 5;
                        }
                        this.menuIndex = this.stackSelection[this.stackTop];
                        addTask(this.taskQueue, 3, 0);
                        addTask(this.taskQueue, 14, 0);
                        addTask(this.taskQueue, 9, 10);
                        break;
                    }
                    // Quit confirmation: the text of string 0, then two items. The first quits
                    // (task 3), the second goes back (task 4), and the second is preselected. Draw
                    // task 7 draws text and items together.
                    case 6: {
                        this.setSoftKeys(1, packTask(4, 0), 0, packTask(5, 0));
                        this.addMenuItem(GameScreen.strings[1], 3, 0);
                        this.addMenuItem(GameScreen.strings[2], 4, 0);
                        this.menuIndex = 1;
                        this.screenStack[++this.stackTop] = 6;
                        this.currentText = GameScreen.strings[0];
                        this.lineStarts = Resources.splitLines(this.currentText, 220, 100, this.textFont)[0];
                        addTask(this.taskQueue, 14, 0);
                        addTask(this.taskQueue, 7, 0);
                        break;
                    }
                    // Language 1 is always the first item. For l = 0 to 9 the candidate id is l +
                    // 1, and 0xBE has bits 1, 2, 3, 4, 5 and 7 set. With id 1 skipped because it
                    // is already listed, the items are languages 1, 2, 3, 4, 5 and 7, and the
                    // current language is preselected.
                    case 7: {
                        this.menuIndex = 0;
                        this.addMenuItem(GameScreen.strings[this.languageNames[0]], 2, 1);
                        if (1 == this.language) {
                            this.menuIndex = 0;
                        }
                        for (int l = 0; l < this.languageNames.length; ++l) {
                            final int n3 = l + 1;
                            if (n3 != 1) {
                                if ((0xBE & 1 << n3) != 0x0) {
                                    this.addMenuItem(GameScreen.strings[this.languageNames[l]], 2, n3);
                                    if (n3 == this.language) {
                                        this.menuIndex = this.menuCount - 1;
                                    }
                                }
                            }
                        }
                        if (this.menuIndex < 0 || this.menuIndex >= this.menuCount) {
                            this.menuIndex = 0;
                        }
                        this.screenStack[++this.stackTop] = 7;
                        // At depth 1 or less this is the first-run prompt, which run() opens when
                        // no language is stored. It has no Back key, no logo entry and a compact
                        // header. Opened from the options at depth 2, it gets Back and the logo.
                        if (this.stackTop <= 1) {
                            this.setSoftKeys(-1, -1, 0, packTask(5, 0));
                            this.compactHeader = true;
                        }
                        else {
                            this.setSoftKeys(1, packTask(4, 0), 0, packTask(5, 0));
                            addTask(this.taskQueue, 14, 0);
                        }
                        addTask(this.taskQueue, 3, 0);
                        addTask(this.taskQueue, 9, 57);
                        break;
                    }
                    // Sound prompt: two items dispatch task 7 with 1 or 0, and the second is
                    // preselected. The right soft task is -1, so logic task 1 ignores the select
                    // key here and the choice is made with the key that runs the left task.
                    case 8: {
                        this.addMenuItem(GameScreen.strings[4], 7, 1);
                        this.addMenuItem(GameScreen.strings[5], 7, 0);
                        this.menuIndex = 1;
                        this.setSoftKeys(-1, -1, 0, packTask(5, 0));
                        addTask(this.taskQueue, 3, 0);
                        addTask(this.taskQueue, 9, 18);
                        break;
                    }
                    // Confirmation for clearing the score table: the first item runs task 16 and
                    // the second goes back. Draw task 7 shows string 48 above them.
                    case 27: {
                        this.setSoftKeys(1, packTask(4, 0), 0, packTask(5, 0));
                        this.addMenuItem(GameScreen.strings[1], 16, 0);
                        this.addMenuItem(GameScreen.strings[2], 4, 0);
                        this.menuIndex = 1;
                        this.screenStack[++this.stackTop] = 27;
                        this.currentText = GameScreen.strings[48];
                        this.lineStarts = Resources.splitLines(this.currentText, 220, 100, this.textFont)[0];
                        addTask(this.taskQueue, 14, 0);
                        addTask(this.taskQueue, 7, 0);
                        break;
                    }
                    // Pause menu, opened by task 17 during play. It becomes the stack root at
                    // depth 0. The first item resumes through task 19, and both soft keys resume
                    // as well.
                    case 28: {
                        this.addMenuItem(GameScreen.strings[13], 19, 0);
                        this.addMenuItem(GameScreen.strings[14], 1, 4);
                        this.addMenuItem(GameScreen.strings[9], 1, 3);
                        this.addMenuItem(GameScreen.strings[10], 1, 5);
                        this.addMenuItem(GameScreen.strings[11], 11, 16);
                        this.addMenuItem(GameScreen.strings[17], 1, 29);
                        this.setSoftKeys(1, packTask(19, 0), 0, packTask(19, 0));
                        this.stackTop = 0;
                        this.screenStack[this.stackTop] = 28;
                        this.menuIndex = this.stackSelection[this.stackTop];
                        addTask(this.taskQueue, 3, 0);
                        addTask(this.taskQueue, 14, 0);
                        break;
                    }
                    // Confirmation for leaving a run: the first item returns to the main menu
                    // through task 18, or in demo mode opens the demo end page through task 29.
                    case 29: {
                        if (this.demoMode) {
                            this.addMenuItem(GameScreen.strings[1], 29, 0);
                        }
                        else {
                            this.addMenuItem(GameScreen.strings[1], 18, 0);
                        }
                        this.addMenuItem(GameScreen.strings[2], 4, 0);
                        this.menuIndex = 1;
                        this.screenStack[++this.stackTop] = 29;
                        this.currentText = GameScreen.strings[49];
                        this.lineStarts = Resources.splitLines(this.currentText, 220, 100, this.textFont)[0];
                        addTask(this.taskQueue, 14, 0);
                        addTask(this.taskQueue, 7, 0);
                        this.setSoftKeys(1, packTask(4, 0), 0, packTask(5, 0));
                        break;
                    }
                }
                // Added after every screen's own entries, so the soft-key icons are drawn last.
                addTask(this.taskQueue, 6, 0);
                break;
            }
            case 2: {
                // The table is read again only when the language actually changes. Depth 1 or less
                // means the first-run prompt: settings are saved and the sound prompt (screen 8)
                // follows. From the options, task 8 saves and returns.
                if (this.language != param) {
                    this.loadLanguage(param);
                    this.language = param;
                }
                if (this.stackTop <= 1) {
                    this.saveSettings();
                    this.dispatchTask(1, 8);
                }
                else {
                    this.dispatchTask(8, 0);
                }
                break;
            }
            case 3: {
                this.sound.stop();
                this.quitting = true;
                break;
            }
            case 4: {
                // Forgets the highlight at the current depth, pops one level and rebuilds the
                // screen below. Where that screen reads stackSelection, its own highlight is
                // restored.
                this.stackSelection[this.stackTop] = 0;
                this.dispatchTask(1, this.screenStack[--this.stackTop]);
                break;
            }
            case 5: {
                // Runs the highlighted item's packed action. The cast to short gives the parameter
                // as a signed 16-bit value, matching how addMenuItem packed it.
                this.dispatchTask(this.menuActions[this.menuIndex] >> 16, (short)this.menuActions[this.menuIndex]);
                break;
            }
            case 7: {
                // Answer to the sound prompt. It stores the choice, saves settings and starts the
                // splash sequence in the same way run() does when settings already exist.
                if ((byte)param == 1) {
                    this.soundOn = true;
                }
                else {
                    this.soundOn = false;
                }
                this.saveSettings();
                clearTasks(this.taskSlots);
                this.needsRedraw = true;
                this.splashImage = Resources.loadImage("Pub");
                addTask(this.taskSlots, 2, 1);
                clearTasks(this.taskQueue);
                addTask(this.taskQueue, 4, 0);
                this.screenTimeout = System.currentTimeMillis() + 2000L;
                this.compactHeader = false;
                break;
            }
            case 8: {
                // Back from the options screen: settings are saved first, so toggles changed with
                // task 9 persist.
                this.saveSettings();
                this.stackSelection[this.stackTop] = 0;
                this.dispatchTask(1, this.screenStack[--this.stackTop]);
                break;
            }
            case 9: {
                // Toggles edit the highlighted label in place instead of rebuilding the menu.
                // Turning sound on plays sound 1, and turning vibration on vibrates for 100 ms,
                // both as a sample.
                switch (param) {
                    case 30: {
                        if (this.soundOn) {
                            this.menuLabels[this.menuIndex] = GameScreen.strings[19] + GameScreen.strings[5];
                            this.soundOn = false;
                            this.sound.stop();
                            break;
                        }
                        this.menuLabels[this.menuIndex] = GameScreen.strings[19] + GameScreen.strings[4];
                        this.soundOn = true;
                        this.playSound(1);
                        break;
                    }
                    case 31: {
                        if (this.vibrationOn) {
                            this.menuLabels[this.menuIndex] = GameScreen.strings[20] + GameScreen.strings[5];
                            this.vibrationOn = false;
                            break;
                        }
                        this.menuLabels[this.menuIndex] = GameScreen.strings[20] + GameScreen.strings[4];
                        this.vibrationOn = true;
                        this.vibrate(100);
                        break;
                    }
                }
                break;
            }
            case 10: {
                // One step is lineHeight - 3 pixels, the spacing of draw task 8. Parameter 0 moves
                // the text down, capped at 50 (first line at the top); parameter 1 moves it up, as
                // far as scrollMin. Example: lineHeight 20 gives steps of 17.
                final int n4 = this.textFont.lineHeight - 3;
                if (param == 0) {
                    this.scrollOffset += n4;
                    if (this.scrollOffset > 50) {
                        this.scrollOffset = 50;
                    }
                }
                if (param == 1) {
                    this.scrollOffset -= n4;
                    if (this.scrollOffset < this.scrollMin) {
                        this.scrollOffset = this.scrollMin;
                    }
                    break;
                }
                break;
            }
            case 11: {
                // Opens scroll page param: draw tasks 1, 8 and 6, logic task 4, and only a Back
                // soft key. The page is always pushed onto the stack.
                clearInput();
                clearTasks(this.taskQueue);
                addTask(this.taskQueue, 1, 0);
                clearTasks(this.taskSlots);
                this.needsRedraw = true;
                addTask(this.taskSlots, 4, param);
                this.setSoftKeys(1, packTask(4, 0), -1, -1);
                this.screenStack[++this.stackTop] = 11;
                // A provisional lower limit. Draw task 8 replaces it with the real limit on the
                // page's first frame, and page 15 starts at 0 instead.
                this.scrollMin = -320;
                switch (param) {
                    case 9: {
                        this.pageTitle = GameScreen.strings[22];
                        this.lineStarts = this.pageLines9;
                        this.currentText = GameScreen.strings[73];
                        break;
                    }
                    case 10: {
                        this.pageTitle = GameScreen.strings[24];
                        this.lineStarts = this.pageLines10;
                        this.currentText = GameScreen.strings[74];
                        break;
                    }
                    case 11: {
                        this.pageTitle = GameScreen.strings[23];
                        this.lineStarts = this.pageLines11;
                        this.currentText = GameScreen.strings[75];
                        break;
                    }
                    case 12: {
                        this.pageTitle = GameScreen.strings[25];
                        this.lineStarts = this.pageLines12;
                        this.currentText = GameScreen.strings[76];
                        break;
                    }
                    case 13: {
                        this.pageTitle = GameScreen.strings[26];
                        this.lineStarts = this.pageLines13;
                        this.currentText = GameScreen.strings[77];
                        break;
                    }
                    case 14: {
                        this.pageTitle = GameScreen.strings[15];
                        this.lineStarts = this.pageLines14;
                        this.currentText = GameScreen.strings[78];
                        break;
                    }
                    case 15: {
                        this.pageTitle = GameScreen.strings[16];
                        this.lineStarts = this.pageLines15;
                        this.currentText = GameScreen.strings[79];
                        this.scrollMin = 0;
                        break;
                    }
                    case 16: {
                        this.sound.stop();
                        this.pageTitle = GameScreen.strings[11];
                        this.lineStarts = this.pageLines16;
                        this.currentText = GameScreen.strings[80];
                        break;
                    }
                }
                // Offset 50 puts the first text line at the top of the clip band that draw task 8
                // uses.
                this.scrollOffset = 50;
                addTask(this.taskQueue, 8, 0);
                addTask(this.taskQueue, 6, 0);
                break;
            }
            case 12: {
                // High-score view for row param, with logic task 7 and draw task 10. It pushes a
                // level only when the top is not already 12, so stepping between characters with
                // left and right replaces the view in place.
                clearInput();
                clearTasks(this.taskQueue);
                addTask(this.taskQueue, 1, 0);
                clearTasks(this.taskSlots);
                this.needsRedraw = true;
                addTask(this.taskSlots, 7, param);
                this.setSoftKeys(1, packTask(4, 0), -1, -1);
                if (this.screenStack[this.stackTop] != 12) {
                    ++this.stackTop;
                }
                this.screenStack[this.stackTop] = 12;
                addTask(this.taskQueue, 10, param);
                addTask(this.taskQueue, 6, 0);
                addTask(this.taskQueue, 14, 0);
                break;
            }
            case 13: {
                // Target board shown before a run. The chosen profile becomes GameLogic.profile,
                // and the row's choice is saved when it changed.
                this.sound.stop();
                this.previousProfile = GameLogic.profile;
                GameLogic.profile = this.profileIds[this.characterIndex];
                if (this.characterIndex != this.characterChoice[this.cursorRow]) {
                    this.characterChoice[this.cursorRow] = this.characterIndex;
                    this.saveProgress();
                }
                clearInput();
                clearTasks(this.taskQueue);
                addTask(this.taskQueue, 12, 0);
                clearTasks(this.taskSlots);
                this.needsRedraw = true;
                addTask(this.taskSlots, 6, 15);
                this.setSoftKeys(1, packTask(14, this.cursorRow), 0, packTask(15, 0));
                GameLogic.difficulty = this.rowDifficulty[this.cursorRow];
                // A new record on the previous visit advances the row's difficulty 0 to 1 to 2 and
                // back to 0, draws fresh targets and saves. Dispatch task 14 does the same, and
                // the flag is cleared, so a record advances the row only once.
                if (this.rowNewRecord[this.cursorRow]) {
                    if (GameLogic.difficulty < 2) {
                        ++GameLogic.difficulty;
                    }
                    else {
                        GameLogic.difficulty = 0;
                    }
                    this.rowDifficulty[this.cursorRow] = (short)GameLogic.difficulty;
                    this.randomizeSlots();
                    this.rowNewRecord[this.cursorRow] = false;
                    this.slotDirty = false;
                    this.saveProgress();
                }
                else if (this.slotScores[0 + (this.cursorRow << 2)] == 0 || this.previousProfile != GameLogic.profile || this.slotDirty) {
                    this.randomizeSlots();
                    this.slotDirty = false;
                }
                // At difficulty 2 draw task 11 shows all three targets; otherwise it shows only
                // the third. The text is wrapped 20 pixels narrower than the board for its
                // margins.
                if (GameLogic.difficulty == 2) {
                    this.lineStarts = Resources.splitLines(GameScreen.strings[41], this.boardWidth - 20, 100, this.textFont)[0];
                    this.currentText = GameScreen.strings[41];
                    addTask(this.taskQueue, 11, 0);
                }
                else {
                    this.lineStarts = Resources.splitLines(GameScreen.strings[40], this.boardWidth - 20, 100, this.textFont)[0];
                    this.currentText = GameScreen.strings[40];
                    addTask(this.taskQueue, 11, 1);
                }
                addTask(this.taskQueue, 6, 0);
                // Maps the row's character id to GameLogic.iconIndex. For example, character 0
                // uses icon 3 and character 3 uses icon 1.
                switch (this.enabledCharacters[this.cursorRow]) {
                    case 0: {
                        GameLogic.iconIndex = 3;
                        break;
                    }
                    case 1: {
                        GameLogic.iconIndex = 0;
                        break;
                    }
                    case 2: {
                        GameLogic.iconIndex = 2;
                        break;
                    }
                    case 3: {
                        GameLogic.iconIndex = 1;
                        break;
                    }
                    case 4: {
                        GameLogic.iconIndex = 4;
                        break;
                    }
                }
                break;
            }
            case 14: {
                // Profile picker for row param, with logic task 5 (select runs task 22) and draw
                // task 15 on the hub image. The picker starts at the profile saved for the row.
                // The right soft key returns to the character screen.
                this.cursorRow = param;
                this.characterIndex = this.characterChoice[this.cursorRow];
                GameLogic.difficulty = this.rowDifficulty[this.cursorRow];
                if (this.rowNewRecord[this.cursorRow]) {
                    if (GameLogic.difficulty < 2) {
                        ++GameLogic.difficulty;
                    }
                    else {
                        GameLogic.difficulty = 0;
                    }
                    this.rowDifficulty[this.cursorRow] = (short)GameLogic.difficulty;
                    this.randomizeSlots();
                    this.rowNewRecord[this.cursorRow] = false;
                    this.saveProgress();
                }
                clearInput();
                this.setSoftKeys(1, packTask(1, 2), 0, packTask(22, this.cursorRow));
                clearTasks(this.taskQueue);
                addTask(this.taskQueue, 12, 0);
                clearTasks(this.taskSlots);
                this.needsRedraw = true;
                addTask(this.taskSlots, 5, 22);
                addTask(this.taskQueue, 15, 0);
                addTask(this.taskQueue, 6, 0);
                break;
            }
            case 15: {
                // Starts a run: the result fields are zeroed, GameLogic is reset, and frameReset
                // makes the first frame's delta 0. The right soft key pauses through task 17.
                // Every remembered menu highlight is cleared.
                this.timePoints = 0;
                this.distancePoints = 0;
                this.ringCount = 0;
                this.ringPoints = 0;
                this.seconds = 0;
                this.distance = 0;
                this.score = 0;
                clearInput();
                resetFlags();
                this.gameLogic.reset();
                GameScreen.frameReset = true;
                this.setSoftKeys(2, packTask(17, 0), -1, -1);
                clearTasks(this.taskSlots);
                this.needsRedraw = true;
                addTask(this.taskSlots, 3, 0);
                clearTasks(this.taskQueue);
                addTask(this.taskQueue, 5, 0);
                addTask(this.taskQueue, 6, 0);
                for (int n5 = 0; n5 < this.stackSelection.length; ++n5) {
                    this.stackSelection[n5] = 0;
                }
                break;
            }
            case 16: {
                // Pops the confirmation screen, clears and saves the score table, and rebuilds the
                // screen below.
                --this.stackTop;
                this.resetScores();
                this.saveScores();
                this.dispatchTask(1, this.screenStack[this.stackTop]);
                break;
            }
            case 17: {
                // Pause. frameReset stops the time spent in the pause menu from counting as one
                // long frame after resuming.
                GameScreen.frameReset = true;
                resetFlags();
                this.dispatchTask(1, 28);
                break;
            }
            case 18: {
                // Leaves a run for the main menu. begin() runs again, and every remembered
                // highlight is cleared, so the menu opens at its first item.
                this.gameLogic.begin();
                for (int n6 = 0; n6 < this.stackSelection.length; ++n6) {
                    this.stackSelection[n6] = 0;
                }
                this.dispatchTask(1, 1);
                break;
            }
            case 19: {
                // Resume: rebuilds the game lists without resetting GameLogic, and stackTop 0
                // drops the pause menu from the stack before gameLogic.resume() runs.
                clearInput();
                resetFlags();
                GameScreen.frameReset = true;
                this.setSoftKeys(2, packTask(17, 0), -1, -1);
                clearTasks(this.taskSlots);
                this.needsRedraw = true;
                addTask(this.taskSlots, 3, 0);
                this.stackTop = 0;
                clearTasks(this.taskQueue);
                addTask(this.taskQueue, 5, 0);
                addTask(this.taskQueue, 6, 0);
                this.gameLogic.resume();
                break;
            }
            case 21: {
                // Example: slots 500, 300, 200 and a run of 300 give rank 1 and the order 500, 300
                // (new), 300, 200. Ranks 0 to 2 mark the row so that its difficulty advances on
                // the next visit.
                this.newRank = this.insertScore(this.score);
                this.rowNewRecord[this.cursorRow] = (this.newRank < 3);
                this.saveProgress();
                clearInput();
                // Makes the main menu the stack root again.
                this.screenStack[0] = 1;
                clearTasks(this.taskQueue);
                addTask(this.taskQueue, 1, 0);
                clearTasks(this.taskSlots);
                addTask(this.taskSlots, 8, 0);
                this.needsRedraw = true;
                this.scoreTooLow = false;
                // Passing needs at least the third target's score. Only a pass can enter the
                // permanent table through updateHighScores, and a changed table is saved at once.
                final int n7 = this.slotScores[2 + (this.cursorRow << 2)] & 0xFFFFFF;
                if (this.score >= n7) {
                    // At difficulty 2 a pass shows the full ranking with medal (draw task 18,
                    // parameter 0), and its only soft key returns to the character screen. At
                    // lower difficulties the plain ranking shows, and the key retries the row
                    // through task 13.
                    if (GameLogic.difficulty == 2) {
                        if (this.updateHighScores(this.score)) {
                            this.lineStarts = Resources.splitLines(GameScreen.strings[67], 220, 100, this.textFont)[0];
                            this.currentText = GameScreen.strings[67];
                            this.saveScores();
                        }
                        else {
                            this.lineStarts = Resources.splitLines(GameScreen.strings[66], 220, 100, this.textFont)[0];
                            this.currentText = GameScreen.strings[66];
                        }
                        addTask(this.taskQueue, 18, 0);
                        this.setSoftKeys(-1, -1, 0, packTask(1, 2));
                    }
                    else {
                        if (this.updateHighScores(this.score)) {
                            this.lineStarts = Resources.splitLines(GameScreen.strings[68], 220, 100, this.textFont)[0];
                            this.currentText = GameScreen.strings[68];
                            this.saveScores();
                        }
                        else {
                            this.lineStarts = Resources.splitLines(GameScreen.strings[69], 220, 100, this.textFont)[0];
                            this.currentText = GameScreen.strings[69];
                        }
                        addTask(this.taskQueue, 18, 1);
                        this.setSoftKeys(-1, -1, 0, packTask(13, this.cursorRow));
                    }
                    this.playSound(3);
                }
                else {
                    // A run below the mark shows the ranking with a hint. The right soft key
                    // returns to the character screen and the left one retries through task 13.
                    if (GameLogic.difficulty == 2) {
                        this.lineStarts = Resources.splitLines(GameScreen.strings[70], 220, 100, this.textFont)[0];
                        this.currentText = GameScreen.strings[70];
                    }
                    else {
                        this.lineStarts = Resources.splitLines(GameScreen.strings[71], 220, 100, this.textFont)[0];
                        this.currentText = GameScreen.strings[71];
                    }
                    this.scoreTooLow = true;
                    this.setSoftKeys(3, packTask(1, 2), 0, packTask(13, this.cursorRow));
                    addTask(this.taskQueue, 18, 1);
                    this.playSound(4);
                }
                addTask(this.taskQueue, 6, 0);
                break;
            }
            case 22: {
                // Keeping the saved profile, or playing at difficulty 0, needs no warning and goes
                // straight to the target board. Otherwise a warning board asks for confirmation,
                // because task 23 resets the row to difficulty 0.
                if (this.characterIndex == this.characterChoice[this.cursorRow] || GameLogic.difficulty == 0) {
                    this.dispatchTask(13, this.cursorRow);
                    break;
                }
                clearInput();
                this.setSoftKeys(1, packTask(14, this.cursorRow), 0, packTask(23, 0));
                clearTasks(this.taskQueue);
                addTask(this.taskQueue, 12, 0);
                clearTasks(this.taskSlots);
                this.needsRedraw = true;
                final String string = GameScreen.strings[87];
                final int index = string.indexOf(64);
                // When string 87 has no '@' after its first character, the string is shown as it
                // is.
                if (index > 0) {
                    // '@' is replaced by the name of the profile behind the row's previously
                    // chosen character.
                    final String string2 = string.substring(0, index) + GameScreen.strings[GameScreen.profileNames[this.profileIds[this.characterChoice[this.cursorRow]]]] + string.substring(index + 1);
                    this.lineStarts = Resources.splitLines(string2, this.boardWidth - 20, 100, this.textFont)[0];
                    this.currentText = string2;
                }
                else {
                    this.lineStarts = Resources.splitLines(GameScreen.strings[87], this.boardWidth - 20, 100, this.textFont)[0];
                    this.currentText = GameScreen.strings[87];
                }
                // Logic task 6 with 23 makes the select key confirm, and the left soft key does
                // the same. The right key returns to the picker.
                addTask(this.taskSlots, 6, 23);
                addTask(this.taskQueue, 19, 0);
                addTask(this.taskQueue, 6, 0);
                break;
            }
            case 23: {
                // Confirms a profile change: the row drops to difficulty 0, loses its record flag
                // and gets new targets, and this is saved before the target board opens.
                this.rowDifficulty[this.cursorRow] = 0;
                this.rowNewRecord[this.cursorRow] = false;
                this.slotDirty = true;
                this.saveProgress();
                this.dispatchTask(13, this.cursorRow);
                break;
            }
            case 24: {
                // Storage-full overlay, raised once per run by run(). Only items 0 and 1 are
                // saved, because the overlay's two items overwrite only those. Restoring menuCount
                // makes the rest reachable again.
                clearInput();
                this.savedRightTask = this.rightTask;
                this.savedLeftTask = this.leftTask;
                this.savedLeftAction = this.softKeyActions[1];
                this.savedRightAction = this.softKeyActions[0];
                // The right task is 0 rather than -1. Dispatching task 0 does nothing, but logic
                // task 1 honours the select key only while neither soft task is -1, so select
                // still works in the overlay.
                this.setSoftKeys(-1, 0, 0, packTask(5, 0));
                this.savedMenuCount = this.menuCount;
                this.savedMenuIndex = this.menuIndex;
                this.savedItem0 = this.menuLabels[0];
                this.savedItem1 = this.menuLabels[1];
                this.savedAction0 = this.menuActions[0];
                this.savedAction1 = this.menuActions[1];
                this.menuCount = 0;
                this.addMenuItem(GameScreen.strings[7], 3, 0);
                this.addMenuItem(GameScreen.strings[13], 25, 0);
                this.savedText = this.currentText;
                this.savedLines = this.lineStarts;
                this.menuIndex = 1;
                this.currentText = GameScreen.strings[88];
                this.lineStarts = Resources.splitLines(this.currentText, 220, 100, this.textFont)[0];
                // The inserts leave the draw list starting with 1, 6, and 7 with parameter 1. Draw
                // task 7 with parameter 1 raises needsRedraw, so paint stops there and the covered
                // screen is not drawn. Logic task 1 with 32 likewise stops the covered screen's
                // logic.
                insertTaskFirst(this.taskSlots, 1, 32);
                insertTaskFirst(this.taskQueue, 7, 1);
                insertTaskFirst(this.taskQueue, 6, 0);
                insertTaskFirst(this.taskQueue, 1, 0);
                break;
            }
            case 25: {
                // Dismisses the overlay. removeTask clears the first entry with each id, and those
                // are the entries inserted at the front, so the covered screen's own tasks run
                // again.
                this.menuCount = this.savedMenuCount;
                this.menuIndex = this.savedMenuIndex;
                this.menuLabels[0] = this.savedItem0;
                this.menuLabels[1] = this.savedItem1;
                this.menuActions[0] = this.savedAction0;
                this.menuActions[1] = this.savedAction1;
                this.setSoftKeys(this.savedRightAction, this.savedRightTask, this.savedLeftAction, this.savedLeftTask);
                this.currentText = this.savedText;
                this.lineStarts = this.savedLines;
                this.savedLines = null;
                removeTask(this.taskSlots, 1);
                removeTask(this.taskQueue, 1);
                removeTask(this.taskQueue, 7);
                removeTask(this.taskQueue, 6);
                break;
            }
            case 26: {
                // Opens the upsell URL through platformRequest and then asks the MIDlet to be
                // destroyed.
                if (this.upsellEnabled) {
                    openUrl(this.upsellUrl);
                    MIDletBasic.instance.notifyDestroyed();
                    break;
                }
                break;
            }
            case 27: {
                // Demo info: builds a scroll page, then opens the demo URL and asks the MIDlet to
                // be destroyed.
                if (this.demoMode) {
                    clearInput();
                    clearTasks(this.taskQueue);
                    addTask(this.taskQueue, 1, 0);
                    clearTasks(this.taskSlots);
                    this.needsRedraw = true;
                    addTask(this.taskSlots, 4, param);
                    this.screenStack[++this.stackTop] = 27;
                    this.scrollMin = -320;
                    this.pageTitle = GameScreen.strings[99];
                    this.lineStarts = this.demoInfoLines;
                    openUrl(this.demoUrl);
                    MIDletBasic.instance.notifyDestroyed();
                    this.scrollOffset = 50;
                    addTask(this.taskQueue, 8, 0);
                    addTask(this.taskQueue, 6, 0);
                    break;
                }
                break;
            }
            case 28: {
                // Demo upsell from the demo end page: clears the lists, then opens the upsell URL
                // and asks the MIDlet to be destroyed.
                if (this.demoMode) {
                    clearInput();
                    clearTasks(this.taskQueue);
                    addTask(this.taskQueue, 1, 0);
                    clearTasks(this.taskSlots);
                    this.needsRedraw = true;
                    openUrl(this.upsellUrl);
                    MIDletBasic.instance.notifyDestroyed();
                    break;
                }
                break;
            }
            case 29: {
                // Demo end page, opened when the demo time runs out during play. The right soft
                // key goes to the main menu and the left one to the upsell task 28.
                if (!this.demoMode) {
                    break;
                }
                clearInput();
                clearTasks(this.taskQueue);
                addTask(this.taskQueue, 1, 0);
                clearTasks(this.taskSlots);
                this.needsRedraw = true;
                addTask(this.taskSlots, 4, param);
                this.screenStack[++this.stackTop] = 27;
                this.scrollMin = -320;
                this.pageTitle = GameScreen.strings[99];
                this.lineStarts = this.demoInfoLines;
                this.setSoftKeys(1, packTask(1, 1), 0, packTask(28, 0));
                this.currentText = GameScreen.strings[93];
                this.scrollOffset = 50;
                addTask(this.taskQueue, 8, 0);
                addTask(this.taskQueue, 6, 0);
                break;
            }
            case 30: {
                // Demo limit page from the main menu. It pushes screen 1, so Back leads to the
                // main menu. The right soft key also goes there and the left one opens the
                // character screen.
                if (!this.demoMode) {
                    break;
                }
                clearInput();
                clearTasks(this.taskQueue);
                addTask(this.taskQueue, 1, 0);
                clearTasks(this.taskSlots);
                this.needsRedraw = true;
                addTask(this.taskSlots, 4, param);
                this.screenStack[++this.stackTop] = 1;
                this.scrollMin = -320;
                this.pageTitle = GameScreen.strings[97];
                this.lineStarts = this.demoLimitLines;
                if (this.demoDuration > -1L) {
                    this.currentText = GameScreen.strings[95];
                }
                else if (this.demoLevels > -1) {
                    this.currentText = GameScreen.strings[94];
                }
                this.setSoftKeys(1, packTask(1, 1), 0, packTask(1, 2));
                this.scrollOffset = 50;
                addTask(this.taskQueue, 8, 0);
                addTask(this.taskQueue, 6, 0);
                break;
            }
        }
    }
    
    /**
     * platformRequest failures are ignored, so the caller carries on, and the demo and upsell
     * tasks then ask for destruction anyway.
     */
    private static void openUrl(final String url) {
        try {
            MIDletBasic.instance.platformRequest(url);
        }
        catch (Exception ex) {}
    }
    
    /**
     * Loads resources in four stages: stage 0 at start-up, stages 1 to 3 while the splash images
     * show. Stages 1 to 3 first test a sheet's frameWidth, which stays 0 until that sheet loads.
     * Logic task 2 can therefore call a stage on every pass of its timer, and the work happens
     * once.
     */
    private void initScreen(final int stage) {
        switch (stage) {
            case 0: {
                // Settings are read first, so that the stored language decides which table loads
                // at the end of this stage.
                this.loadSettings();
                String jadProperty = Resources.getJadProperty("MIDlet-Version");
                if (jadProperty == null) {
                    jadProperty = "1.0.0";
                }
                this.version = jadProperty;
                this.menuBackground = Resources.loadImage("MenuBG");
                Resources.debug = false;
                this.logoImage = Resources.loadImage("Logo");
                Resources.debug = true;
                this.cursorSprite.loadSheet("Cursor", 2, 1);
                this.iconSprite.loadSheet("Icons", 4, 1);
                this.arrowSprite.loadSheet("arrows", 1, 2);
                this.titleFont = new BitmapFont("F1", " ~\u00a1\u00a1\u00a9\u00a9\u00ae\u00ae\u00bf\u00bf\u00b0\u00b0\u00c0\u00ff\u0410\u042f\u0401\u0401\u0430\u044f\u0451\u0451", null, null);
                this.textFont = new BitmapFont("F2", " ~\u00a1\u00a1\u00a9\u00a9\u00ae\u00ae\u00bf\u00bf\u00b0\u00b0\u00c0\u00ff\u0410\u042f\u0401\u0401\u0430\u044f\u0451\u0451", null, null);
                // Makes every digit as wide as the widest one, so numbers line up in score
                // columns. Narrower digits are centred by moving their parts right by half the
                // difference, rounded up. Example: widest 9 and a digit advance of 6 give a shift
                // of (9 - 6 + 1) >> 1 = 2.
                byte widest = 0;
                for (char digit = '0'; digit <= '9'; ++digit) {
                    final int glyph = this.textFont.charToIndex[digit] & 0xFF;
                    if (widest < this.textFont.advance[glyph]) {
                        widest = this.textFont.advance[glyph];
                    }
                }
                for (char digit = '0'; digit <= '9'; ++digit) {
                    final int glyph = this.textFont.charToIndex[digit] & 0xFF;
                    final int shift = widest - this.textFont.advance[glyph] + 1 >> 1;
                    if (shift > 0) {
                        for (int i = 0; i < this.textFont.partCount[glyph]; ++i) {
                            final short part = this.textFont.partIndex[(glyph << 1) + i];
                            // Parts with glyph height 0 are not moved.
                            if (this.textFont.glyphHeights[part] != 0) {
                                this.textFont.partOffsetX[(glyph << 1) + i] += shift;
                            }
                        }
                    }
                    this.textFont.advance[glyph] = widest;
                }
                // The title font draws with letters 4 pixels closer than their advance.
                this.titleFont.letterSpacing = -4;
                // Upsell is enabled only when the property, trimmed, equals "true" and a URL
                // property exists; a flag without a URL leaves it off.
                final String jadProperty2 = Resources.getJadProperty("Glu-Upsell-Enabled");
                this.upsellEnabled = false;
                if (jadProperty2 != null) {
                    final String trim = jadProperty2.trim();
                    if (trim.equals("true")) {
                        final String jadProperty3 = Resources.getJadProperty("Glu-Upsell-Url");
                        if (jadProperty3 != null) {
                            this.upsellUrl = jadProperty3.trim();
                            this.upsellEnabled = true;
                        }
                    }
                }
                final String jadProperty4 = Resources.getJadProperty("Glu-Demo-Enabled");
                this.demoMode = false;
                if (jadProperty4 != null) {
                    final String trim2 = jadProperty4.trim();
                    if (trim2.equals("true")) {
                        final String jadProperty5 = Resources.getJadProperty("Glu-Demo-Url");
                        if (jadProperty5 != null) {
                            this.demoUrl = jadProperty5.trim();
                            this.demoMode = true;
                        }
                    }
                }
                // In demo mode a duration property wins. Without one, a level count is read,
                // defaulting to 1, so exactly one of the two limits is set.
                if (this.demoMode) {
                    final String jadProperty6 = Resources.getJadProperty("ms-demoDuration");
                    if (jadProperty6 != null) {
                        this.demoDuration = Integer.valueOf(jadProperty6).intValue();
                    }
                    else {
                        final String jadProperty7 = Resources.getJadProperty("ms-demoLevels");
                        if (jadProperty7 != null) {
                            this.demoLevels = Integer.valueOf(jadProperty7).intValue();
                        }
                        else {
                            this.demoLevels = 1;
                        }
                    }
                }
                // Language 0 means no stored settings, so language 1 is loaded.
                this.loadLanguage((this.language != 0) ? this.language : 1);
                break;
            }
            case 1: {
                // Stage 1 loads the tile sheet and creates GameLogic, which every later screen
                // uses.
                if (this.tileSprite.frameWidth == 0) {
                    this.tileSprite.loadSheet("h", 1, 2);
                    this.gameLogic = new GameLogic(this);
                    break;
                }
                break;
            }
            case 2: {
                if (this.frameSprite.frameWidth == 0) {
                    this.frameSprite.loadSheet("c", 2, 2);
                    // Counts the set bits of the five-bit character mask and lists their ids. With
                    // 0x1F every bit is set, giving five rows with ids 0 to 4.
                    int i = 0;
                    for (int j = 0; j < 5; ++j) {
                        if ((0x1F & 1 << j) != 0x0) {
                            ++i;
                        }
                    }
                    this.enabledCharacters = new int[i];
                    int n11 = 0;
                    for (int n12 = 0; n12 < 5; ++n12) {
                        if ((0x1F & 1 << n12) != 0x0) {
                            this.enabledCharacters[n11++] = n12;
                        }
                    }
                    this.rowNewRecord = new boolean[i];
                    this.rowDifficulty = new short[i];
                    this.slotScores = new int[i << 2];
                    this.characterChoice = new int[i];
                    for (int k = 0; k < this.enabledCharacters.length; ++k) {
                        for (int l = 0; l < 4; ++l) {
                            // Each row starts with slots tagged profile 0, 1, 2 and 3 and score 0.
                            // dispatch task 13 sees that empty first score and draws targets.
                            this.slotScores[l + (k << 2)] = l << 24;
                        }
                        this.rowDifficulty[k] = 0;
                        this.rowNewRecord[k] = false;
                        this.characterChoice[k] = 0;
                    }
                    this.highScores = new int[i << 2];
                    for (int n13 = 0; n13 < this.enabledCharacters.length << 2; ++n13) {
                        // 251658240 is 15 << 24 with score 0, the end-of-row marker that
                        // updateHighScores and draw task 10 stop at.
                        this.highScores[n13] = 251658240;
                    }
                    this.cursorRow = 0;
                    this.profileIds = new int[4];
                    int n15 = 0;
                    for (int n16 = 0; n16 < 4; ++n16) {
                        this.profileIds[n15++] = n16;
                    }
                    // A demo without a time limit uses its own character sheet. The sheet is split
                    // into as many frames as there are profiles.
                    if (this.demoMode && this.demoDuration == -1L) {
                        this.characterSprite.loadSheet("Characters_demo", this.profileIds.length, 1);
                    }
                    else {
                        this.characterSprite.loadSheet("Characters", this.profileIds.length, 1);
                    }
                    Resources.debug = false;
                    this.medalSprite.loadSheet("medals", 3, 1);
                    Resources.debug = true;
                    this.sound.load();
                    break;
                }
                break;
            }
            case 3: {
                if (this.borderSprite.frameWidth == 0) {
                    this.borderSprite.loadSheet("v", 2, 1);
                    // Reads per-character bytes from records.bin into GameLogic's tables at fixed
                    // offsets. The two limits are stored in units of 10. randomizeSlots later
                    // reads target scores from the same array.
                    this.recordData = Resources.readResourceBytes("records.bin");
                    GameLogic.recordCounts[3] = (this.recordData[1] & 0xFF);
                    GameLogic.recordLimits[0] = (this.recordData[11] & 0xFF) * 10;
                    GameLogic.recordCounts[0] = (this.recordData[12] & 0xFF);
                    GameLogic.recordCounts[2] = (this.recordData[23] & 0xFF);
                    GameLogic.recordLimits[1] = (this.recordData[33] & 0xFF) * 10;
                    GameLogic.recordCounts[1] = (this.recordData[34] & 0xFF);
                    GameLogic.recordCounts[4] = (this.recordData[45] & 0xFF);
                    this.hubImage = Resources.loadImage("Hub");
                    this.eventSprite.loadSheet("events", 4, 1);
                    final byte[] record;
                    // Saved high scores (record 2) replace the defaults. A short record fills the
                    // leading entries and leaves the rest at the end marker.
                    if ((record = readRecord("sog", 2)) != null) {
                        final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record);
                        final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                        try {
                            for (int n17 = 0; n17 < this.enabledCharacters.length << 2; ++n17) {
                                this.highScores[n17] = dataInputStream.readInt();
                            }
                        }
                        catch (Exception ex) {}
                        try {
                            dataInputStream.close();
                        }
                        catch (Exception ex2) {}
                    }
                    // Progress is read only here, after stage 2 has sized the per-row arrays it
                    // fills.
                    this.loadProgress();
                }
                break;
            }
        }
    }
    
    /**
     * Sets every entry to the end marker (profile 15, score 0), which empties each row.
     */
    private void resetScores() {
        for (int i = 0; i < this.enabledCharacters.length << 2; ++i) {
            this.highScores[i] = 251658240;
        }
    }
    
    // Fills the target slots with the record scores, each tagged with one of the other profiles in random order.
    private void randomizeSlots() {
        final int profile = GameLogic.profile;
        // n, n2 and n3 are the three profile ids other than the current one, in ascending order;
        // for profile 2 they are 0, 1 and 3.
        int n = (profile > 0) ? 0 : 1;
        int n2 = (profile > 1) ? 1 : 2;
        int n3 = (profile > 2) ? 2 : 3;
        final int nextInt = GameScreen.random.nextInt();
        // Bits 0, 1 and 2 of one random int each decide one swap, which sets the order in which
        // the three other profiles appear on the targets.
        if ((nextInt & 0x1) != 0x0) {
            final int n4 = n;
            n = n3;
            n3 = n4;
        }
        if ((nextInt & 0x2) != 0x0) {
            final int n4 = n;
            n = n2;
            n2 = n4;
        }
        if ((nextInt & 0x4) != 0x0) {
            final int n4 = n2;
            n2 = n3;
            n3 = n4;
        }
        // A character's bytes start at character * 11 + 2, three per difficulty. Character 1 at
        // difficulty 2 reads bytes 19, 20 and 21, and a byte of 45 gives a target score of 4500.
        final int slotScore = (this.recordData[this.enabledCharacters[this.cursorRow] * 11 + 2 + GameLogic.difficulty * 3] & 0xFF) * 100;
        this.slotScores[0 + (this.cursorRow << 2)] = (n << 24 | slotScore);
        final int slotScore2 = (this.recordData[this.enabledCharacters[this.cursorRow] * 11 + 2 + GameLogic.difficulty * 3 + 1] & 0xFF) * 100;
        this.slotScores[1 + (this.cursorRow << 2)] = (n2 << 24 | slotScore2);
        final int slotScore3 = (this.recordData[this.enabledCharacters[this.cursorRow] * 11 + 2 + GameLogic.difficulty * 3 + 2] & 0xFF) * 100;
        this.slotScores[2 + (this.cursorRow << 2)] = (n3 << 24 | slotScore3);
        this.slotScores[3 + (this.cursorRow << 2)] = GameLogic.profile << 24;
    }
    
    /**
     * Places a finished run among the row's slots: it takes the first of slots 0 to 2 whose score
     * it reaches, ties included, and shifts the later slots down so that the old slot 3 drops out.
     * Example: slots 500, 300, 200 and a run of 250 give rank 2. A run below all three replaces
     * slot 3 and returns 3.
     */
    private int insertScore(final int score) {
        for (int i = 0; i < 3; ++i) {
            if (score >= (this.slotScores[i + (this.cursorRow << 2)] & 0xFFFFFF)) {
                for (int j = 3; j > i; --j) {
                    this.slotScores[j + (this.cursorRow << 2)] = this.slotScores[j - 1 + (this.cursorRow << 2)];
                }
                this.slotScores[i + (this.cursorRow << 2)] = (GameLogic.profile << 24 | score);
                return i;
            }
        }
        this.slotScores[3 + (this.cursorRow << 2)] = (GameLogic.profile << 24 | score);
        return 3;
    }
    
    /**
     * Merges the run into the row's permanent table and reports whether the table changed. A
     * profile that is already listed only moves up on a strictly higher score, so a tie returns
     * false. A new profile is inserted in score order or appended before the end marker.
     */
    private boolean updateHighScores(final int score) {
        int i;
        // Each profile appears at most once per row, and there are four. While GameLogic.profile
        // is one of them, a full row contains that profile and the scan stops within the row.
        for (i = 0; this.highScores[i + (this.cursorRow << 2)] >> 24 != 15; ++i) {
            if (this.highScores[i + (this.cursorRow << 2)] >> 24 == GameLogic.profile) {
                // Example: a row of P0 900, P2 400, P1 300 and profile 1 scoring 500 becomes P0
                // 900, P1 500, P2 400 after the swaps below.
                if (score > (this.highScores[i + (this.cursorRow << 2)] & 0xFFFFFF)) {
                    this.highScores[i + (this.cursorRow << 2)] = (GameLogic.profile << 24 | score);
                    for (int j = i - 1; j >= 0; --j) {
                        if (score > (this.highScores[j + (this.cursorRow << 2)] & 0xFFFFFF)) {
                            this.highScores[j + 1 + (this.cursorRow << 2)] = this.highScores[j + (this.cursorRow << 2)];
                            this.highScores[j + (this.cursorRow << 2)] = (GameLogic.profile << 24 | score);
                        }
                    }
                    return true;
                }
                return false;
            }
        }
        // Example: a row of P0 900, P2 400 and profile 3 scoring 500 becomes P0 900, P3 500, P2
        // 400. The end marker in the fourth entry is left untouched.
        for (int k = 0; k < i; ++k) {
            if (score > (this.highScores[k + (this.cursorRow << 2)] & 0xFFFFFF)) {
                for (int l = i; l > k; --l) {
                    this.highScores[l + (this.cursorRow << 2)] = this.highScores[l - 1 + (this.cursorRow << 2)];
                }
                this.highScores[k + (this.cursorRow << 2)] = (GameLogic.profile << 24 | score);
                return true;
            }
        }
        this.highScores[i + (this.cursorRow << 2)] = (GameLogic.profile << 24 | score);
        return true;
    }
    
    /**
     * Draws a cursor on each side of a label whose left edge is at x. inward picks which of the
     * two frames faces the label on each side.
     */
    private void drawCursor(final Graphics g, final int x, final int y, final boolean inward) {
        final int n3 = (int)System.currentTimeMillis();
        // Bobbing offset: time in 64 ms steps, taken modulo 8, minus 4, with the sign dropped. It
        // runs 4, 3, 2, 1, 0, 1, 2, 3 and repeats every 512 ms.
        int n4 = (n3 >> 6 & 0x7) - 4;
        if (n4 < 0) {
            n4 = -n4;
        }
        final int measureText = this.textFont.measureText("a");
        if (inward) {
            this.cursorSprite.setFrame(0, 0);
        }
        else {
            this.cursorSprite.setFrame(1, 0);
        }
        this.cursorSprite.draw(g, x - this.cursorSprite.frameWidth - measureText - n4, y + (this.textFont.lineHeight - this.cursorSprite.frameHeight >> 1));
        if (inward) {
            this.cursorSprite.setFrame(1, 0);
        }
        else {
            this.cursorSprite.setFrame(0, 0);
        }
        // Mirrors the left cursor: 240 - x is the right edge of a centred label that starts at x.
        this.cursorSprite.draw(g, 240 - x + measureText + n4, y + (this.textFont.lineHeight - this.cursorSprite.frameHeight >> 1));
    }
    
    /**
     * Draws the board panel at x n and y n2 with a header band two text lines (n3) tall. The
     * header and body colours are picked by GameLogic.difficulty. The edges are tiled, the corners
     * are drawn over them, and the difficulty and character names are centred in the header. The
     * return value is the y just below the header.
     */
    private int drawBoard(final Graphics g, final int n, final int n2, final int n3) {
        g.setColor(GameScreen.headerColors[GameLogic.difficulty]);
        g.fillRect(n, n2, this.boardWidth, n3 << 1);
        g.setColor(GameScreen.bodyColors[GameLogic.difficulty]);
        g.fillRect(n, n2 + (n3 << 1), this.boardWidth, this.boardHeight - (n3 << 1));
        final int boardWidth = this.boardWidth;
        final int boardHeight = this.boardHeight;
        final int n4 = boardWidth;
        final int n5 = n2;
        final int n6 = n;
        final Graphics graphics = g;
        final GameScreen gameScreen = this;
        // The top and bottom edges span from the inner side of one corner piece to the other.
        final int n7 = n6 - gameScreen.borderSprite.frameWidth + gameScreen.frameSprite.frameWidth;
        final int n8 = n6 + n4 + gameScreen.borderSprite.frameWidth - gameScreen.frameSprite.frameWidth;
        gameScreen.tileSprite.setFrame(0, 0);
        // The final tile is moved left so that it ends flush with the span, overlapping its
        // neighbour. Example: a span from 0 to 50 with 16-pixel tiles draws at 0, 16, 32 and 34.
        for (int i = n7; i < n8; i += this.tileSprite.frameWidth) {
            if (i + this.tileSprite.frameWidth <= n8) {
                this.tileSprite.draw(graphics, i, n5 - this.tileSprite.frameHeight);
            }
            else {
                this.tileSprite.draw(graphics, n8 - this.tileSprite.frameWidth, n5 - this.tileSprite.frameHeight);
            }
        }
        this.tileSprite.setFrame(0, 1);
        for (int j = n7; j < n8; j += this.tileSprite.frameWidth) {
            if (j + this.tileSprite.frameWidth <= n8) {
                this.tileSprite.draw(graphics, j, n5 + boardHeight);
            }
            else {
                this.tileSprite.draw(graphics, n8 - this.tileSprite.frameWidth, n5 + boardHeight);
            }
        }
        // The side borders are tiled the same way between the top and bottom edges, with the last
        // piece pulled up to end flush.
        final int n9 = n5 - this.tileSprite.frameHeight + this.frameSprite.frameHeight;
        final int n10 = n5 + boardHeight + this.tileSprite.frameHeight - this.frameSprite.frameHeight;
        this.borderSprite.setFrame(0, 0);
        for (int k = n9; k < n10; k += this.borderSprite.frameHeight) {
            if (k + this.borderSprite.frameHeight <= n10) {
                this.borderSprite.draw(graphics, n6 - this.borderSprite.frameWidth, k);
            }
            else {
                this.borderSprite.draw(graphics, n6 - this.borderSprite.frameWidth, n10 - this.borderSprite.frameHeight);
            }
        }
        this.borderSprite.setFrame(1, 0);
        for (int l = n9; l < n10; l += this.borderSprite.frameHeight) {
            if (l + this.borderSprite.frameHeight <= n10) {
                this.borderSprite.draw(graphics, n6 + n4, l);
            }
            else {
                this.borderSprite.draw(graphics, n6 + n4, n10 - this.borderSprite.frameHeight);
            }
        }
        // The four corner frames are drawn last so that they cover the ends of the tiled edges.
        this.frameSprite.setFrame(0, 0);
        this.frameSprite.draw(graphics, n6 - this.borderSprite.frameWidth, n5 - this.tileSprite.frameHeight);
        this.frameSprite.setFrame(1, 0);
        this.frameSprite.draw(graphics, n6 + n4 + this.borderSprite.frameWidth - this.frameSprite.frameWidth, n5 - this.tileSprite.frameHeight);
        this.frameSprite.setFrame(0, 1);
        this.frameSprite.draw(graphics, n6 - this.borderSprite.frameWidth, n5 + boardHeight + this.tileSprite.frameHeight - this.frameSprite.frameHeight);
        this.frameSprite.setFrame(1, 1);
        this.frameSprite.draw(graphics, n6 + n4 + this.borderSprite.frameWidth - this.frameSprite.frameWidth, n5 + boardHeight + this.tileSprite.frameHeight - this.frameSprite.frameHeight);
        final int n11 = n + (this.boardWidth >> 1);
        final String s = GameScreen.strings[GameScreen.difficultyNames[GameLogic.difficulty]];
        this.textFont.drawText(g, s, n11 - (this.textFont.measureText(s) >> 1), n2);
        final String s2 = GameScreen.strings[GameScreen.characterNames[this.enabledCharacters[this.cursorRow]]];
        this.textFont.drawText(g, s2, n11 - (this.textFont.measureText(s2) >> 1), n2 + n3);
        return n2 + n3 + n3;
    }
    
    /**
     * Appends one item. The action is packed like a task word and later run through dispatchTask
     * by task 5 or the select key.
     */
    private void addMenuItem(final String label, final int task, final int param) {
        this.menuLabels[this.menuCount] = label;
        this.menuActions[this.menuCount] = (task << 16 | (param & 0xFFFF));
        ++this.menuCount;
    }
    
    /**
     * super(false) keeps key events flowing to keyPressed and keyReleased. Only the objects are
     * created here; images, fonts and strings load later in initScreen, from run().
     */
    public GameScreen() {
        super(false);
        this.taskQueue = new int[16];
        this.taskSlots = new int[6];
        this.languageNames = new int[] { 58, 59, 60, 61, 62, 63, 64, 0, 0, 0 };
        this.running = true;
        this.cursorSprite = new SpriteSheet();
        this.arrowSprite = new SpriteSheet();
        this.iconSprite = new SpriteSheet();
        this.eventSprite = new SpriteSheet();
        this.characterSprite = new SpriteSheet();
        this.frameSprite = new SpriteSheet();
        this.tileSprite = new SpriteSheet();
        this.borderSprite = new SpriteSheet();
        this.medalSprite = new SpriteSheet();
        this.softKeyActions = new int[2];
        this.lastKeyTime = System.currentTimeMillis();
        this.soundOn = true;
        this.vibrationOn = true;
        this.language = 0;
        this.animFrame = 0;
        this.demoElapsed = 0L;
        this.demoDuration = -1L;
        this.demoLevels = -1;
        this.boardWidth = 220;
        this.arrowVisible = true;
        this.scrollOffset = 0;
        this.helpPages = new int[] { 13, 9, 10, 11, 12 };
        this.screenStack = new int[4];
        this.stackSelection = new int[4];
        this.stackTop = 0;
        this.menuLabels = new String[8];
        this.menuActions = new int[8];
        this.keyQueue = new int[4];
        this.keyTail = 0;
        this.keyHead = 0;
        this.keysDown = new boolean[5];
        this.sound = new SoundManager();
        super.setFullScreenMode(true);
    }
    
    /**
     * Ends run()'s loop and stops the sound; called from destroyApp.
     */
    public final void cleanup() {
        this.quitting = true;
        this.sound.stop();
    }
    
    /**
     * Stops sound without changing any other state.
     */
    public final void pauseAudio() {
        this.sound.stop();
    }
    
    /**
     * Raises suspended as well as hidden, so that run() drops sound and queued keys and idles
     * until the canvas is shown again.
     */
    public final void hideNotify() {
        this.hidden = true;
        this.suspended = true;
        this.sound.stop();
    }
    
    /**
     * Only hidden is cleared; the suspension has already been taken by run().
     */
    public final void showNotify() {
        this.hidden = false;
    }
    
    /**
     * Main loop. After start-up it repeats: stall check, then either idling after a suspension or
     * a waited repaint, then one walk of taskSlots and a check for the storage-full overlay. Any
     * Throwable from the logic is logged and the loop continues. After quitting it asks the MIDlet
     * to be destroyed.
     */
    public final void run() {
        // No loading starts until the canvas is shown and neither paused nor hidden.
        while (!super.isShown() || this.paused || this.hidden) {
            Resources.sleep(16);
        }
        clearTasks(this.taskSlots);
        this.needsRedraw = true;
        this.initScreen(0);
        // Language 0 means no settings record was read, so the first-run language prompt opens.
        // Otherwise the splash starts straight away with a 2-second image.
        if (this.language == 0) {
            this.dispatchTask(1, 7);
        }
        else {
            this.splashImage = Resources.loadImage("Pub");
            addTask(this.taskSlots, 2, 1);
            clearTasks(this.taskQueue);
            addTask(this.taskQueue, 4, 0);
            this.screenTimeout = System.currentTimeMillis() + 2000L;
        }
        System.out.println("started");
        long currentTimeMillis = System.currentTimeMillis();
        while (!this.quitting) {
            final long currentTimeMillis2 = System.currentTimeMillis();
            // A gap of more than 3 seconds since the previous pass, for example after idling while
            // hidden, raises stalled and suspended when the game task with parameter 0 is in the
            // logic list.
            if (currentTimeMillis2 - currentTimeMillis > 3000L) {
                for (int i = 0; i < this.taskSlots.length; ++i) {
                    if (this.taskSlots[i] == 3 << 16) {
                        this.stalled = true;
                        this.suspended = true;
                        break;
                    }
                }
            }
            currentTimeMillis = currentTimeMillis2;
            // On suspension, sound and queued input are dropped and the loop idles until the
            // screen is visible and unpaused again, or destroyed. The splash timer is then
            // restarted so a splash shown after resuming keeps its full two seconds.
            if (this.suspended) {
                this.suspended = false;
                this.sound.stop();
                clearInput();
                do {
                    Resources.sleep(16);
                } while ((this.paused || this.hidden) && !this.quitting);
                this.screenTimeout = System.currentTimeMillis() + 2000L;
            }
            else {
                // frameCounter counts executed logic tasks, and a collection runs on every pass
                // where it is a multiple of 100.
                if (this.frameCounter % 100 == 0) {
                    System.gc();
                }
                // Wait for paint() to finish before serviceRepaints and the next logic pass.
                // Without this wait, dispatchTask could clear taskQueue while paint() is iterating
                // it. Once destroyed, the host paints no more, so quitting ends the wait.
                this.repainting = true;
                super.repaint();
                while (this.repainting && !this.quitting) {
                    Resources.sleep(1);
                }
                // serviceRepaints runs after the handshake has already finished, so it only
                // flushes anything still pending.
                super.serviceRepaints();
            }
            try {
                final GameScreen gameScreen = this;
                // Cleared before the walk so that only tasks run in this pass can stop it.
                gameScreen.needsRedraw = false;
                for (int i = 0; i < gameScreen.taskSlots.length; ++i) {
                    if (gameScreen.taskSlots[i] != 0) {
                        final int n = gameScreen.taskSlots[i] >> 16;
                        final short n2 = (short)gameScreen.taskSlots[i];
                        final int n3 = n;
                        final GameScreen gameScreen2 = gameScreen;
                        ++gameScreen2.frameCounter;
                        taskSwitch:
                        switch (n3) {
                            // Menu logic: handles all queued keys, then the upsell blink count.
                            // The soft keys run their tasks, select runs the highlighted item, and
                            // up and down move the highlight with wrap-around.
                            case 1: {
                                while (gameScreen2.keyHead != gameScreen2.keyTail) {
                                    final int n4 = gameScreen2.keyQueue[gameScreen2.keyHead];
                                    gameScreen2.keyHead = (gameScreen2.keyHead + 1 & 0x3);
                                    switch (n4) {
                                        case -11:
                                        case -6: {
                                            // The highlight is stored before acting, so that a
                                            // screen opened from here can come back to the same
                                            // item.
                                            gameScreen2.stackSelection[gameScreen2.stackTop] = gameScreen2.menuIndex;
                                            if (gameScreen2.rightTask != -1) {
                                                gameScreen2.dispatchTask(gameScreen2.rightTask >> 16, (short)gameScreen2.rightTask);
                                            }
                                            continue;
                                        }
                                        case -7: {
                                            gameScreen2.stackSelection[gameScreen2.stackTop] = gameScreen2.menuIndex;
                                            if (gameScreen2.leftTask != -1) {
                                                gameScreen2.dispatchTask(gameScreen2.leftTask >> 16, (short)gameScreen2.leftTask);
                                            }
                                            continue;
                                        }
                                        case -5:
                                        case KEY_NUM5: {
                                            gameScreen2.stackSelection[gameScreen2.stackTop] = gameScreen2.menuIndex;
                                            // Select runs the item only when neither soft task is
                                            // -1. A screen with a disabled soft key, such as the
                                            // sound prompt, is therefore answered with the other
                                            // key.
                                            if (gameScreen2.leftTask != -1 && gameScreen2.rightTask != -1 && gameScreen2.menuIndex != -1) {
                                                gameScreen2.dispatchTask(gameScreen2.menuActions[gameScreen2.menuIndex] >> 16, (short)gameScreen2.menuActions[gameScreen2.menuIndex]);
                                            }
                                            continue;
                                        }
                                        case -2:
                                        case KEY_NUM8: {
                                            // Moving past the last item wraps to the first, and
                                            // moving above the first wraps to the last.
                                            if (gameScreen2.menuIndex < gameScreen2.menuCount - 1) {
                                                ++gameScreen2.menuIndex;
                                                continue;
                                            }
                                            gameScreen2.menuIndex = 0;
                                            continue;
                                        }
                                        case -1:
                                        case KEY_NUM2: {
                                            if (gameScreen2.menuIndex > 0) {
                                                --gameScreen2.menuIndex;
                                                continue;
                                            }
                                            gameScreen2.menuIndex = gameScreen2.menuCount - 1;
                                            continue;
                                        }
                                    }
                                }
                                if (gameScreen2.upsellEnabled && ++gameScreen2.animFrame > 75) {
                                    gameScreen2.animFrame = 0;
                                }
                                // Parameter 32 marks the storage-full overlay. Raising needsRedraw
                                // ends this walk here, so the covered screen's logic does not run.
                                if (n2 == 32) {
                                    gameScreen2.needsRedraw = true;
                                }
                                break;
                            }
                            // Splash logic. While the timer runs, it calls the stage matching its
                            // parameter on every pass, and the stage's guard makes the work happen
                            // once. When the timer expires, it shows the next image and rewrites
                            // its parameter.
                            case 2: {
                                if (System.currentTimeMillis() < gameScreen2.screenTimeout) {
                                    switch (n2) {
                                        case 1: {
                                            gameScreen2.initScreen(1);
                                            break;
                                        }
                                        case 2: {
                                            gameScreen2.initScreen(2);
                                            break;
                                        }
                                        case 3: {
                                            gameScreen2.initScreen(3);
                                            break;
                                        }
                                    }
                                    break;
                                }
                                // paint() reads splashStage as the stage that just ended. It is
                                // 2 while the title image shows, which is when the demo label is
                                // drawn.
                                gameScreen2.splashStage = n2;
                                // Order on expiry: step 1 loads stage 1 and, if an optional second
                                // image loads, shows it as step 4. Step 4, or step 1 when that
                                // image is absent, shows the Dev image as step 2. Step 2 loads
                                // stage 2 and shows Title as step 3. Step 3 loads stage 3 and
                                // opens the main menu.
                                switch (n2) {
                                    case 1: {
                                        gameScreen2.initScreen(1);
                                        Resources.debug = false;
                                        gameScreen2.splashImage = Resources.loadImage("samsung");
                                        Resources.debug = true;
                                        if (gameScreen2.splashImage != null) {
                                            gameScreen2.screenTimeout = System.currentTimeMillis() + 2000L;
                                            gameScreen2.needsRedraw = true;
                                            // updateTask changes only this entry's parameter, so
                                            // the same splash task continues with the next step.
                                            updateTask(gameScreen2.taskSlots, 2, 4);
                                            break taskSwitch;
                                        }
                                        break;
                                    }
                                    case 2: {
                                        gameScreen2.initScreen(2);
                                        gameScreen2.splashImage = Resources.loadImage("Title");
                                        gameScreen2.needsRedraw = true;
                                        gameScreen2.screenTimeout = System.currentTimeMillis() + 2000L;
                                        updateTask(gameScreen2.taskSlots, 2, 3);
                                        break taskSwitch;
                                    }
                                    case 3: {
                                        gameScreen2.initScreen(3);
                                        gameScreen2.splashImage = null;
                                        clearTasks(gameScreen2.taskQueue);
                                        clearTasks(gameScreen2.taskSlots);
                                        gameScreen2.needsRedraw = true;
                                        // The lists are cleared before the menu is built, which
                                        // ends the splash task.
                                        gameScreen2.dispatchTask(1, 1);
                                        break taskSwitch;
                                    }
                                    case 4: {
                                        break;
                                    }
                                    default: {
                                        break taskSwitch;
                                    }
                                }
                                // Reached from step 4, and from step 1 when its optional image is
                                // missing.
                                gameScreen2.splashImage = Resources.loadImage("Dev");
                                gameScreen2.screenTimeout = System.currentTimeMillis() + 2000L;
                                gameScreen2.needsRedraw = true;
                                updateTask(gameScreen2.taskSlots, 2, 2);
                                break;
                            }
                            // Game logic, one update per pass. It works out the frame delta,
                            // applies the demo time limit, turns queued keys into GameLogic key
                            // flags, updates the game, and then clears one-frame flags.
                            case 3: {
                                // The game runs only while not suspended, paused, hidden or
                                // stalled; otherwise it opens the pause menu.
                                // GameLogic.inputLocked overrides all four conditions and keeps
                                // the game running.
                                if (!gameScreen2.suspended && !gameScreen2.paused && !gameScreen2.hidden && !gameScreen2.stalled || GameLogic.inputLocked) {
                                    final long currentTimeMillis3 = System.currentTimeMillis();
                                    // The delta is the time since the previous game frame, capped
                                    // at 200 ms. A 1500 ms gap, for example, counts as 200, and
                                    // after frameReset the delta is 0.
                                    if (GameScreen.frameReset) {
                                        GameLogic.frameDelta = 0;
                                        GameScreen.frameReset = false;
                                    }
                                    else {
                                        GameLogic.frameDelta = (int)(currentTimeMillis3 - GameScreen.lastFrameTime);
                                        if (GameLogic.frameDelta > 200) {
                                            GameLogic.frameDelta = 200;
                                        }
                                    }
                                    GameScreen.lastFrameTime = currentTimeMillis3;
                                    // Demo play time accumulates from the capped deltas. Reaching
                                    // the limit resets the count and opens the demo end page.
                                    if (gameScreen2.demoMode && gameScreen2.demoDuration > -1L) {
                                        gameScreen2.demoElapsed += GameLogic.frameDelta;
                                        if (gameScreen2.demoElapsed >= gameScreen2.demoDuration * 1000L) {
                                            gameScreen2.demoElapsed = 0L;
                                            gameScreen2.dispatchTask(29, 0);
                                            break;
                                        }
                                    }
                                    // b stays true unless the pause key was handled. A paused
                                    // frame does not call update, because the pause has already
                                    // rebuilt the lists.
                                    boolean b = true;
                                    while (gameScreen2.keyHead != gameScreen2.keyTail) {
                                        final int n5 = gameScreen2.keyQueue[gameScreen2.keyHead];
                                        gameScreen2.keyHead = (gameScreen2.keyHead + 1 & 0x3);
                                        switch (n5) {
                                            // The pause key is ignored while GameLogic.inputLocked
                                            // is set.
                                            case -11:
                                            case -6: {
                                                if (GameLogic.inputLocked) {
                                                    continue;
                                                }
                                                b = false;
                                                gameScreen2.dispatchTask(17, 0);
                                                continue;
                                            }
                                            // This soft key only sets a one-frame tap for logical
                                            // key 3.
                                            case -7: {
                                                GameLogic.keyTapped[3] = true;
                                                continue;
                                            }
                                            case -5:
                                            case KEY_NUM5: {
                                                GameLogic.keyDown[2] = true;
                                                GameLogic.keyTapped[2] = true;
                                                continue;
                                            }
                                            case -2:
                                            case KEY_NUM8: {
                                                GameLogic.keyDown[1] = true;
                                                GameLogic.keyTapped[1] = true;
                                                continue;
                                            }
                                            case -1:
                                            case KEY_NUM2: {
                                                GameLogic.keyDown[0] = true;
                                                GameLogic.keyTapped[0] = true;
                                                continue;
                                            }
                                        }
                                    }
                                    // A logical key that is down while its physical key is no
                                    // longer held becomes pending, and pending keys are released
                                    // after this update. A held key therefore stays down across
                                    // frames, and a press released within one frame still counts
                                    // for exactly one update.
                                    if (GameLogic.keyDown[2] && !gameScreen2.keysDown[4]) {
                                        GameLogic.keyPending[2] = true;
                                    }
                                    if (GameLogic.keyDown[0] && !gameScreen2.keysDown[0]) {
                                        GameLogic.keyPending[0] = true;
                                    }
                                    if (GameLogic.keyDown[1] && !gameScreen2.keysDown[1]) {
                                        GameLogic.keyPending[1] = true;
                                    }
                                    if (b) {
                                        gameScreen2.gameLogic.update();
                                    }
                                    // Taps last one frame, and pending keys are released here.
                                    // keyDown of keys still held is kept.
                                    for (int j = 0; j < 4; ++j) {
                                        if (GameLogic.keyPending[j]) {
                                            GameLogic.keyDown[j] = false;
                                            GameLogic.keyPending[j] = false;
                                        }
                                        GameLogic.keyTapped[j] = false;
                                    }
                                    break;
                                }
                                gameScreen2.dispatchTask(17, 0);
                                break;
                            }
                            // Scroll page logic. The soft keys run their tasks, and -2/KEY_NUM8
                            // scroll up while -1/KEY_NUM2 scroll down through dispatch task 10.
                            case 4: {
                                while (gameScreen2.keyHead != gameScreen2.keyTail) {
                                    final int n6 = gameScreen2.keyQueue[gameScreen2.keyHead];
                                    gameScreen2.keyHead = (gameScreen2.keyHead + 1 & 0x3);
                                    switch (n6) {
                                        case -11:
                                        case -6: {
                                            if (gameScreen2.rightTask != -1) {
                                                gameScreen2.dispatchTask(gameScreen2.rightTask >> 16, (short)gameScreen2.rightTask);
                                            }
                                            continue;
                                        }
                                        case -7: {
                                            if (gameScreen2.leftTask != -1) {
                                                gameScreen2.dispatchTask(gameScreen2.leftTask >> 16, (short)gameScreen2.leftTask);
                                            }
                                            continue;
                                        }
                                        case -2:
                                        case KEY_NUM8: {
                                            gameScreen2.dispatchTask(10, 1);
                                            gameScreen2.lastKeyTime = System.currentTimeMillis();
                                            continue;
                                        }
                                        case -1:
                                        case KEY_NUM2: {
                                            gameScreen2.dispatchTask(10, 0);
                                            gameScreen2.lastKeyTime = System.currentTimeMillis();
                                            continue;
                                        }
                                    }
                                }
                                // While a scroll key is held, one more step is taken every 250 ms
                                // after the last step.
                                if (gameScreen2.keysDown[1] || gameScreen2.keysDown[0]) {
                                    final long currentTimeMillis4 = System.currentTimeMillis();
                                    if (currentTimeMillis4 - gameScreen2.lastKeyTime > 250L) {
                                        gameScreen2.lastKeyTime = currentTimeMillis4;
                                        if (gameScreen2.keysDown[1]) {
                                            gameScreen2.dispatchTask(10, 1);
                                        }
                                        if (gameScreen2.keysDown[0]) {
                                            gameScreen2.dispatchTask(10, 0);
                                        }
                                    }
                                }
                                break;
                            }
                            // Profile picker logic. Select runs the task in the parameter (22),
                            // and left and right cycle the profile with wrap-around.
                            case 5: {
                                while (gameScreen2.keyHead != gameScreen2.keyTail) {
                                    final int n7 = gameScreen2.keyQueue[gameScreen2.keyHead];
                                    gameScreen2.keyHead = (gameScreen2.keyHead + 1 & 0x3);
                                    switch (n7) {
                                        case -11:
                                        case -6: {
                                            if (gameScreen2.rightTask != -1) {
                                                gameScreen2.dispatchTask(gameScreen2.rightTask >> 16, (short)gameScreen2.rightTask);
                                            }
                                            continue;
                                        }
                                        case -7: {
                                            if (gameScreen2.leftTask != -1) {
                                                gameScreen2.dispatchTask(gameScreen2.leftTask >> 16, (short)gameScreen2.leftTask);
                                            }
                                            continue;
                                        }
                                        case -5:
                                        case KEY_NUM5: {
                                            // In demo mode only profile 0 can be selected.
                                            if (gameScreen2.demoMode && gameScreen2.characterIndex != 0) {
                                                continue;
                                            }
                                            gameScreen2.dispatchTask(n2, 0);
                                            continue;
                                        }
                                        case -4:
                                        case KEY_NUM6: {
                                            if (gameScreen2.characterIndex < gameScreen2.profileIds.length - 1) {
                                                ++gameScreen2.characterIndex;
                                                continue;
                                            }
                                            gameScreen2.characterIndex = 0;
                                            continue;
                                        }
                                        case -3:
                                        case KEY_NUM4: {
                                            if (gameScreen2.characterIndex > 0) {
                                                --gameScreen2.characterIndex;
                                                continue;
                                            }
                                            gameScreen2.characterIndex = gameScreen2.profileIds.length - 1;
                                            continue;
                                        }
                                    }
                                }
                                break;
                            }
                            case 6: {
                                while (gameScreen2.keyHead != gameScreen2.keyTail) {
                                    final int n8 = gameScreen2.keyQueue[gameScreen2.keyHead];
                                    gameScreen2.keyHead = (gameScreen2.keyHead + 1 & 0x3);
                                    switch (n8) {
                                        case -11:
                                        case -6: {
                                            if (gameScreen2.rightTask != -1) {
                                                gameScreen2.dispatchTask(gameScreen2.rightTask >> 16, (short)gameScreen2.rightTask);
                                            }
                                            continue;
                                        }
                                        case -7: {
                                            if (gameScreen2.leftTask != -1) {
                                                gameScreen2.dispatchTask(gameScreen2.leftTask >> 16, (short)gameScreen2.leftTask);
                                            }
                                            continue;
                                        }
                                        case -5:
                                        case KEY_NUM5: {
                                            // The parameter is the task to run on select: 15
                                            // starts the game and 23 confirms a change of character.
                                            gameScreen2.dispatchTask(n2, 0);
                                            continue;
                                        }
                                    }
                                }
                                break;
                            }
                            // High-score view logic. Left and right step to the next or previous
                            // character and reopen the view at once through the item's action.
                            case 7: {
                                while (gameScreen2.keyHead != gameScreen2.keyTail) {
                                    final int n9 = gameScreen2.keyQueue[gameScreen2.keyHead];
                                    gameScreen2.keyHead = (gameScreen2.keyHead + 1 & 0x3);
                                    switch (n9) {
                                        case -11:
                                        case -6: {
                                            // The highlight is stored one level below, on the list
                                            // screen that Back returns to, so that the list
                                            // reopens at the character last viewed.
                                            gameScreen2.stackSelection[gameScreen2.stackTop - 1] = gameScreen2.menuIndex;
                                            if (gameScreen2.rightTask != -1) {
                                                gameScreen2.dispatchTask(gameScreen2.rightTask >> 16, (short)gameScreen2.rightTask);
                                            }
                                            continue;
                                        }
                                        case -4:
                                        case KEY_NUM6: {
                                            if (gameScreen2.menuIndex < gameScreen2.menuCount - 1) {
                                                ++gameScreen2.menuIndex;
                                            }
                                            else {
                                                gameScreen2.menuIndex = 0;
                                            }
                                            if (gameScreen2.menuIndex != -1) {
                                                gameScreen2.dispatchTask(gameScreen2.menuActions[gameScreen2.menuIndex] >> 16, (short)gameScreen2.menuActions[gameScreen2.menuIndex]);
                                            }
                                            continue;
                                        }
                                        case -3:
                                        case KEY_NUM4: {
                                            if (gameScreen2.menuIndex > 0) {
                                                --gameScreen2.menuIndex;
                                            }
                                            else {
                                                gameScreen2.menuIndex = gameScreen2.menuCount - 1;
                                            }
                                            if (gameScreen2.menuIndex != -1) {
                                                gameScreen2.dispatchTask(gameScreen2.menuActions[gameScreen2.menuIndex] >> 16, (short)gameScreen2.menuActions[gameScreen2.menuIndex]);
                                            }
                                            continue;
                                        }
                                    }
                                }
                                break;
                            }
                            // Results logic: -6 and -11 run the right task, while -7, -5 and
                            // KEY_NUM5 all run the left task.
                            case 8: {
                                while (gameScreen2.keyHead != gameScreen2.keyTail) {
                                    final int n10 = gameScreen2.keyQueue[gameScreen2.keyHead];
                                    gameScreen2.keyHead = (gameScreen2.keyHead + 1 & 0x3);
                                    switch (n10) {
                                        case -11:
                                        case -6: {
                                            if (gameScreen2.rightTask != -1) {
                                                gameScreen2.dispatchTask(gameScreen2.rightTask >> 16, (short)gameScreen2.rightTask);
                                            }
                                            continue;
                                        }
                                        case -7:
                                        case -5:
                                        case KEY_NUM5: {
                                            if (gameScreen2.leftTask != -1) {
                                                gameScreen2.dispatchTask(gameScreen2.leftTask >> 16, (short)gameScreen2.leftTask);
                                            }
                                            continue;
                                        }
                                    }
                                }
                                break;
                            }
                        }
                        // Stops the walk once a task has rebuilt the lists; the next pass starts
                        // from the new entries.
                        if (gameScreen.needsRedraw) {
                            break;
                        }
                    }
                }
                // The overlay is raised here, after the walk, because writeRecord runs inside
                // tasks that may have just rebuilt the lists.
                if (gameScreen.storageFull) {
                    gameScreen.storageFull = false;
                    gameScreen.dispatchTask(24, 0);
                }
            }
            catch (Throwable t) {
                logError("calc exception " + t);
                t.printStackTrace();
            }
            // A stall lasts only for the pass in which it was detected.
            this.stalled = false;
        }
        MIDletBasic.instance.notifyDestroyed();
    }
    
    /**
     * Draws the draw list in order, then the log overlay, and finally clears repainting, which
     * releases run(). A drawing error is logged and the overlay still draws, so the handshake is
     * always completed.
     */
    public final void paint(final Graphics graphics) {
        // Only a paint that run() asked for and waits on walks the task lists; one the host starts
        // at another time would race run() changing them, so it draws nothing and the last frame
        // stays.
        if (!this.repainting) {
            return;
        }
        try {
            final Graphics graphics2 = graphics;
            final GameScreen gameScreen = this;
            // Draw task 7 with parameter 1 raises needsRedraw, so the walk stops after it and
            // leaves the covered screen undrawn.
            gameScreen.needsRedraw = false;
            for (int i = 0; i < gameScreen.taskQueue.length; ++i) {
                if (gameScreen.taskQueue[i] != 0) {
                    final int n = gameScreen.taskQueue[i] >> 16;
                    final short n2 = (short)gameScreen.taskQueue[i];
                    final int n3 = n;
                    final Graphics g = graphics2;
                    final GameScreen gameScreen2 = gameScreen;
                    switch (n3) {
                        // Background for menus. An image 240 pixels wide or more is drawn once at
                        // the top left.
                        case 1: {
                            final int width;
                            // An image narrower than 240 is repeated across. Example: width 120
                            // and height 400 give 2 copies stepping down 40 pixels, the first at y
                            // = -80.
                            if ((width = gameScreen2.menuBackground.getWidth()) < 240) {
                                final int height = gameScreen2.menuBackground.getHeight();
                                final int n4 = width + 240 - 1;
                                final int n5 = n4 / width;
                                final int n6 = (height - 320) / n5;
                                int n7 = 0;
                                int n8 = 320 - height;
                                int j = 0;
                                while (j < n5) {
                                    g.drawImage(gameScreen2.menuBackground, n7, n8, Graphics.TOP | Graphics.LEFT);
                                    ++j;
                                    n7 += width;
                                    n8 += n6;
                                }
                                break;
                            }
                            g.drawImage(gameScreen2.menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                            break;
                        }
                        // Vertical menu list. The top is set by the logo and any title, the number
                        // of visible rows comes from the room left above the soft-key icons, and
                        // scroll arrows bob above and below when rows are hidden.
                        case 3: {
                            // Starting height: 2 pixels plus the logo, halved for the compact
                            // first-run header.
                            int n9 = 2 + ((gameScreen2.logoImage != null) ? gameScreen2.logoImage.getHeight() : 0);
                            if (gameScreen2.compactHeader && gameScreen2.logoImage != null) {
                                n9 >>= 1;
                            }
                            int n10;
                            // A title from draw task 9 adds one title-font line and a quarter text
                            // line; otherwise the list starts half a text line lower.
                            if (hasTask(gameScreen2.taskQueue, 9)) {
                                n10 = n9 + gameScreen2.titleFont.lineHeight + (gameScreen2.textFont.lineHeight >> 2);
                            }
                            else {
                                n10 = n9 + (gameScreen2.textFont.lineHeight >> 1);
                            }
                            int n11 = n10;
                            int n14 = 0;
                            // Example: a top of 100, icons 20 tall and text lines of 20 give (320
                            // - 100 - 20) / 20 = 10 visible rows.
                            final int n13 = (320 - n10 - gameScreen2.iconSprite.frameHeight) / gameScreen2.textFont.lineHeight;
                            // Keeps the highlight inside the visible window by moving menuTop the
                            // least needed in either direction.
                            if (gameScreen2.menuIndex < gameScreen2.menuTop) {
                                gameScreen2.menuTop = gameScreen2.menuIndex;
                            }
                            if (gameScreen2.menuIndex >= gameScreen2.menuTop + n13) {
                                gameScreen2.menuTop = gameScreen2.menuIndex - n13 + 1;
                            }
                            for (int k = gameScreen2.menuTop; k < gameScreen2.menuCount; ++k) {
                                if (k >= gameScreen2.menuTop + n13) {
                                    n14 = 1;
                                    break;
                                }
                                // Each label is centred on the 240-pixel width.
                                final int n15 = 240 - gameScreen2.textFont.measureText(gameScreen2.menuLabels[k]) >> 1;
                                boolean b = false;
                                // The upsell label is hidden during the first 7 counts of
                                // animFrame's cycle, and its cursor still shows when it is
                                // highlighted.
                                if (gameScreen2.menuLabels[k].startsWith(GameScreen.strings[89]) && gameScreen2.animFrame < 7) {
                                    b = true;
                                }
                                // A single-item menu gets no cursor.
                                if (k == gameScreen2.menuIndex && gameScreen2.menuCount != 1) {
                                    if (!b) {
                                        gameScreen2.textFont.drawText(g, gameScreen2.menuLabels[k], n15, n11);
                                    }
                                    gameScreen2.drawCursor(g, n15, n11, true);
                                }
                                else if (!b) {
                                    gameScreen2.textFont.drawText(g, gameScreen2.menuLabels[k], n15, n11);
                                }
                                n11 += gameScreen2.textFont.lineHeight;
                            }
                            final int n16 = (int)System.currentTimeMillis();
                            int n17 = (n16 >> 6 & 0x7) - 4;
                            if (n17 < 0) {
                                n17 = -n17;
                            }
                            // The up arrow shows when rows are hidden above, and the down arrow
                            // when the loop stopped early at the last visible row.
                            if (gameScreen2.menuTop != 0) {
                                gameScreen2.arrowSprite.setFrame(0, 1);
                                gameScreen2.arrowSprite.draw(g, 240 - gameScreen2.arrowSprite.frameWidth >> 1, n10 - gameScreen2.arrowSprite.frameHeight - n17);
                            }
                            if (n14 != 0) {
                                gameScreen2.arrowSprite.setFrame(0, 0);
                                gameScreen2.arrowSprite.draw(g, 240 - gameScreen2.arrowSprite.frameWidth >> 1, n11 + n17);
                            }
                            break;
                        }
                        // Splash image centred on white. The demo label appears at the top while
                        // the title image shows.
                        case 4: {
                            if (gameScreen2.splashImage != null) {
                                g.setColor(16777215);
                                g.fillRect(0, 0, 240, 320);
                                switch (gameScreen2.splashStage) {
                                    case 5: {
                                        break;
                                    }
                                    default: {
                                        g.drawImage(gameScreen2.splashImage, 240 - gameScreen2.splashImage.getWidth() >> 1, 320 - gameScreen2.splashImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
                                        if (gameScreen2.demoMode && gameScreen2.splashStage == 2) {
                                            g.setColor(16777215);
                                            g.drawString(GameScreen.strings[97], 120, 20, Graphics.TOP | Graphics.HCENTER);
                                            break;
                                        }
                                        break;
                                    }
                                }
                            }
                            break;
                        }
                        case 5: {
                            gameScreen2.gameLogic.draw(g);
                            break;
                        }
                        // Soft-key icons 3 pixels above the bottom edge, the left one 7 pixels
                        // from the left edge and the right one 7 pixels from the right edge.
                        case 6: {
                            final int n18 = 233 - gameScreen2.iconSprite.frameWidth;
                            if (gameScreen2.softKeyActions[1] != -1) {
                                gameScreen2.iconSprite.setFrame(gameScreen2.softKeyActions[1], 0);
                                gameScreen2.iconSprite.draw(g, 7, 317 - gameScreen2.iconSprite.frameHeight);
                            }
                            if (gameScreen2.softKeyActions[0] != -1) {
                                gameScreen2.iconSprite.setFrame(gameScreen2.softKeyActions[0], 0);
                                gameScreen2.iconSprite.draw(g, n18, 317 - gameScreen2.iconSprite.frameHeight);
                            }
                            break;
                        }
                        // Centred text block followed by the menu items, with one blank line
                        // between them. Parameter 1 skips the logo gap and stops the draw walk
                        // after this entry.
                        case 7: {
                            int n19 = 2 + ((gameScreen2.logoImage != null && n2 != 1) ? gameScreen2.logoImage.getHeight() : 0) + (gameScreen2.textFont.lineHeight >> 1);
                            for (int l = 0; l < gameScreen2.lineStarts.length; ++l) {
                                gameScreen2.textFont.drawRange(g, gameScreen2.lineStarts[l], gameScreen2.currentText, 240 - gameScreen2.textFont.measureRange(gameScreen2.currentText, gameScreen2.lineStarts[l]) >> 1, n19);
                                n19 += gameScreen2.textFont.lineHeight;
                            }
                            gameScreen2.textFont.measureText("a");
                            // The first menu row is one line below the last text line, because the
                            // position steps before each item is drawn.
                            for (int n20 = 0; n20 < gameScreen2.menuCount; ++n20) {
                                n19 += gameScreen2.textFont.lineHeight;
                                final int n21 = 240 - gameScreen2.textFont.measureText(gameScreen2.menuLabels[n20]) >> 1;
                                if (n20 == gameScreen2.menuIndex && gameScreen2.menuCount != 1) {
                                    gameScreen2.textFont.drawText(g, gameScreen2.menuLabels[n20], n21, n19);
                                    gameScreen2.drawCursor(g, n21, n19, true);
                                }
                                else {
                                    gameScreen2.textFont.drawText(g, gameScreen2.menuLabels[n20], n21, n19);
                                }
                            }
                            if (n2 == 1) {
                                gameScreen2.needsRedraw = true;
                            }
                            break;
                        }
                        // Scrolling text page: a centred title at y 5, then text clipped to a band
                        // 220 wide from y 50 to 290, with lines lineHeight - 3 apart, starting at
                        // scrollOffset.
                        case 8: {
                            final int n22 = 240 - gameScreen2.titleFont.measureText(gameScreen2.pageTitle) >> 1;
                            gameScreen2.titleFont.drawText(g, gameScreen2.pageTitle, n22, 5);
                            final int clipX = g.getClipX();
                            final int clipY = g.getClipY();
                            final int clipWidth = g.getClipWidth();
                            final int clipHeight = g.getClipHeight();
                            g.setClip(10, 50, 220, 240);
                            final int n23 = gameScreen2.textFont.lineHeight - 3;
                            int n26 = gameScreen2.scrollOffset;
                            final int n24 = gameScreen2.textFont.lineHeight >> 2;
                            final int n25 = gameScreen2.textFont.lineHeight * 3 / 4;
                            for (int n27 = 0; n27 < gameScreen2.lineStarts.length; ++n27) {
                                // Only lines that reach into the band, give or take part of a
                                // line, are drawn; the clip trims the rest.
                                if (n26 + n23 > n24 + 50 && n26 < 290 - n25) {
                                    gameScreen2.textFont.drawRangeClipped(g, gameScreen2.lineStarts[n27], gameScreen2.currentText, 10, n26, true);
                                }
                                n26 += n23;
                            }
                            g.setClip(clipX, clipY, clipWidth, clipHeight);
                            // Lowest offset, at which the last line still fits. Example: 30 lines
                            // at 17 pixels are 510 tall, and 240 / 17 * 17 = 238, so scrollMin =
                            // 50 + 238 - 510 = -222. A short text gives more than 50 and is held
                            // at 50, so it cannot scroll.
                            gameScreen2.scrollMin = 50 + 240 / n23 * n23 - (n26 - gameScreen2.scrollOffset);
                            if (gameScreen2.scrollMin > 50) {
                                gameScreen2.scrollMin = 50;
                            }
                            // The up arrow shows when text is hidden above, and the down arrow
                            // when scrolling can go further.
                            if (gameScreen2.scrollOffset < 50) {
                                gameScreen2.arrowSprite.setFrame(0, 1);
                                gameScreen2.arrowSprite.draw(g, 240 - gameScreen2.arrowSprite.frameWidth >> 1, 50 - gameScreen2.arrowSprite.frameHeight - (gameScreen2.textFont.lineHeight >> 3));
                            }
                            if (gameScreen2.scrollOffset > gameScreen2.scrollMin) {
                                gameScreen2.arrowSprite.setFrame(0, 0);
                                gameScreen2.arrowSprite.draw(g, 240 - gameScreen2.arrowSprite.frameWidth >> 1, 290 + (gameScreen2.textFont.lineHeight >> 3));
                            }
                            break;
                        }
                        // Title string with index n2, centred below the logo gap and halved for
                        // the compact header.
                        case 9: {
                            int n28 = 2 + ((gameScreen2.logoImage != null) ? gameScreen2.logoImage.getHeight() : 0);
                            if (gameScreen2.compactHeader && gameScreen2.logoImage != null) {
                                n28 >>= 1;
                            }
                            gameScreen2.titleFont.drawText(g, GameScreen.strings[n2], 240 - gameScreen2.titleFont.measureText(GameScreen.strings[n2]) >> 1, n28);
                            break;
                        }
                        // High-score view for row n2: the character name between outward cursors,
                        // then up to four rows of profile name and right-aligned score.
                        case 10: {
                            final short n29 = n2;
                            final int n30 = gameScreen2.textFont.lineHeight;
                            final int n31 = ((gameScreen2.logoImage != null) ? gameScreen2.logoImage.getHeight() : 0) + 10;
                            final int n32 = 240 - gameScreen2.textFont.measureText(GameScreen.strings[GameScreen.characterNames[gameScreen2.enabledCharacters[n29]]]) >> 1;
                            gameScreen2.textFont.drawText(g, GameScreen.strings[GameScreen.characterNames[gameScreen2.enabledCharacters[n29]]], n32, n31);
                            gameScreen2.drawCursor(g, n32, n31, false);
                            final int n33 = n31 + gameScreen2.textFont.lineHeight;
                            // Centres four rows between the name and the soft-key icons. Example:
                            // name bottom 60, icons 20 tall and lines of 20 give a first row at 60
                            // + 78 = 138.
                            int n34 = n33 + (320 - n33 - gameScreen2.iconSprite.frameHeight - 3 - gameScreen2.profileIds.length * n30 >> 1);
                            // The loop stops at the end marker, so a row with two entries draws
                            // only two.
                            for (int n35 = 0; n35 < 4 && gameScreen2.highScores[n35 + (n29 << 2)] >> 24 != 15; ++n35) {
                                gameScreen2.textFont.drawText(g, GameScreen.strings[GameScreen.profileNames[gameScreen2.highScores[n35 + (n29 << 2)] >> 24]], 10, n34);
                                final int n36 = gameScreen2.highScores[n35 + (n29 << 2)] & 0xFFFFFF;
                                gameScreen2.textFont.drawAligned(g, String.valueOf(n36), 230, n34, 2);
                                n34 += n30;
                            }
                            break;
                        }
                        // Target board. Parameter 0 lists all three targets with their labels, and
                        // parameter 1 only the third target under string 39.
                        case 11: {
                            final int n37 = gameScreen2.textFont.lineHeight;
                            switch (n2) {
                                case 0: {
                                    gameScreen2.boardHeight = 250;
                                    final int n38 = 240 - gameScreen2.boardWidth >> 1;
                                    final int n39 = 320 - gameScreen2.iconSprite.frameHeight - gameScreen2.boardHeight >> 1;
                                    final int n40 = n39 + gameScreen2.boardHeight;
                                    // Targets are placed from the middle of the board body.
                                    // Parameter 0 moves them directly below the text when they
                                    // would overlap it or run past the board's bottom.
                                    int n41 = n39 + (n37 << 1) + (gameScreen2.boardHeight - (n37 << 1) >> 1);
                                    final int n42 = n38 + gameScreen2.boardWidth - 10;
                                    final int drawBoard = gameScreen2.drawBoard(g, n38, n39, n37);
                                    int n43 = drawBoard + 16;
                                    for (int n44 = 0; n44 < gameScreen2.lineStarts.length; ++n44) {
                                        gameScreen2.textFont.drawRange(g, gameScreen2.lineStarts[n44], gameScreen2.currentText, n38 + 10, n43);
                                        n43 += n37;
                                    }
                                    if (n41 < n43 || n41 + n37 * 3 > n40) {
                                        n41 = n43;
                                    }
                                    for (int n45 = 0; n45 < 3; ++n45) {
                                        gameScreen2.textFont.drawText(g, GameScreen.strings[GameScreen.statLabels[n45]], n38 + 10, n41);
                                        final int n46 = gameScreen2.slotScores[n45 + (gameScreen2.cursorRow << 2)] & 0xFFFFFF;
                                        gameScreen2.textFont.drawAligned(g, String.valueOf(n46), n42, n41, 2);
                                        n41 += n37;
                                    }
                                    break;
                                }
                                case 1: {
                                    gameScreen2.boardHeight = 250;
                                    final int n47 = 240 - gameScreen2.boardWidth >> 1;
                                    final int n48 = 320 - gameScreen2.iconSprite.frameHeight - gameScreen2.boardHeight >> 1;
                                    int n50 = n48 + (n37 << 1) + (gameScreen2.boardHeight - (n37 << 1) >> 1);
                                    final int n51 = n47 + gameScreen2.boardWidth - 10;
                                    final int drawBoard2 = gameScreen2.drawBoard(g, n47, n48, n37);
                                    int n52 = drawBoard2 + (n37 >> 1);
                                    for (int n53 = 0; n53 < gameScreen2.lineStarts.length; ++n53) {
                                        gameScreen2.textFont.drawRange(g, gameScreen2.lineStarts[n53], gameScreen2.currentText, n47 + 10, n52);
                                        n52 += n37;
                                    }
                                    if (n50 < n52) {
                                        n50 = n52;
                                    }
                                    gameScreen2.textFont.drawText(g, GameScreen.strings[39], n47 + 10, n50);
                                    final int n54 = gameScreen2.slotScores[2 + (gameScreen2.cursorRow << 2)] & 0xFFFFFF;
                                    gameScreen2.textFont.drawAligned(g, String.valueOf(n54), n51, n50, 2);
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                            break;
                        }
                        // Full-screen hub image behind the character screen.
                        case 12: {
                            g.drawImage(gameScreen2.hubImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                            break;
                        }
                        // Character screen header: the highlighted name with bobbing arrows above
                        // and below, and a blinking event marker at that character's fixed
                        // position on the hub image.
                        case 13: {
                            // A demo without a time limit removes the select action for every
                            // character except ids 0 and 3.
                            if (gameScreen2.demoMode && gameScreen2.demoDuration == -1L) {
                                if (gameScreen2.enabledCharacters[gameScreen2.menuIndex] != 3 && gameScreen2.enabledCharacters[gameScreen2.menuIndex] != 0) {
                                    gameScreen2.setSoftKeys(1, packTask(4, 0), -1, -1);
                                }
                                else {
                                    gameScreen2.setSoftKeys(1, packTask(4, 0), 0, packTask(5, 0));
                                }
                            }
                            else {
                                gameScreen2.setSoftKeys(1, packTask(4, 0), 0, packTask(5, 0));
                            }
                            final int n55 = 240 - gameScreen2.titleFont.measureText(gameScreen2.menuLabels[gameScreen2.menuIndex]) >> 1;
                            gameScreen2.titleFont.drawText(g, gameScreen2.menuLabels[gameScreen2.menuIndex], n55, 5);
                            final int n56 = (int)System.currentTimeMillis();
                            int n57 = (n56 >> 6 & 0x7) - 4;
                            if (n57 < 0) {
                                n57 = -n57;
                            }
                            final int n58 = n55 + (gameScreen2.titleFont.measureText(gameScreen2.menuLabels[gameScreen2.menuIndex]) - gameScreen2.arrowSprite.frameWidth >> 1);
                            final int n59 = 5 + gameScreen2.titleFont.lineHeight / 4;
                            gameScreen2.arrowSprite.setFrame(0, 1);
                            gameScreen2.arrowSprite.draw(g, n58, n59 - gameScreen2.arrowSprite.frameHeight - n57);
                            gameScreen2.arrowSprite.setFrame(0, 0);
                            gameScreen2.arrowSprite.draw(g, n58, n59 + gameScreen2.titleFont.lineHeight * 7 / 10 + n57);
                            switch (gameScreen2.enabledCharacters[gameScreen2.menuIndex]) {
                                case 0: {
                                    gameScreen2.eventSprite.setFrame(2, 0);
                                    break;
                                }
                                case 1: {
                                    gameScreen2.eventSprite.setFrame(1, 0);
                                    break;
                                }
                                case 2: {
                                    gameScreen2.eventSprite.setFrame(0, 0);
                                    break;
                                }
                                case 3: {
                                    gameScreen2.eventSprite.setFrame(1, 0);
                                    break;
                                }
                                case 4: {
                                    gameScreen2.eventSprite.setFrame(3, 0);
                                    break;
                                }
                            }
                            // The marker is visible for 800 ms and hidden for 200 ms.
                            if (System.currentTimeMillis() > gameScreen2.blinkTime) {
                                gameScreen2.arrowVisible = !gameScreen2.arrowVisible;
                                gameScreen2.blinkTime = System.currentTimeMillis() + (gameScreen2.arrowVisible ? 800 : 200);
                            }
                            if (gameScreen2.arrowVisible) {
                                gameScreen2.eventSprite.draw(g, GameScreen.cursorPositions[gameScreen2.enabledCharacters[gameScreen2.menuIndex]][0], GameScreen.cursorPositions[gameScreen2.enabledCharacters[gameScreen2.menuIndex]][1]);
                            }
                            break;
                        }
                        case 14: {
                            if (gameScreen2.logoImage != null) {
                                g.drawImage(gameScreen2.logoImage, 240 - gameScreen2.logoImage.getWidth() >> 1, 2, Graphics.TOP | Graphics.LEFT);
                            }
                            break;
                        }
                        // Profile picker board: a heading, the profile's character frame between
                        // bobbing cursors, and the profile name below.
                        case 15: {
                            // In a demo without a time limit, only profile 0 keeps the select
                            // action.
                            if (gameScreen2.demoMode && gameScreen2.demoDuration == -1L && gameScreen2.characterIndex != 0) {
                                gameScreen2.setSoftKeys(1, packTask(1, 2), -1, -1);
                            }
                            else {
                                gameScreen2.setSoftKeys(1, packTask(1, 2), 0, packTask(22, gameScreen2.cursorRow));
                            }
                            gameScreen2.boardHeight = 250;
                            final int lineHeight = gameScreen2.textFont.lineHeight;
                            final int n60 = 240 - gameScreen2.boardWidth >> 1;
                            final int n61 = 320 - gameScreen2.iconSprite.frameHeight - gameScreen2.boardHeight >> 1;
                            final int drawBoard3 = gameScreen2.drawBoard(g, n60, n61, lineHeight);
                            final int n63 = gameScreen2.boardWidth - gameScreen2.textFont.measureText(GameScreen.strings[47]) >> 1;
                            int n64 = drawBoard3 + (lineHeight >> 1);
                            gameScreen2.textFont.drawText(g, GameScreen.strings[47], n60 + n63, n64);
                            n64 += lineHeight + (lineHeight >> 1);
                            gameScreen2.characterSprite.setFrame(gameScreen2.characterIndex, 0);
                            final int n65 = gameScreen2.boardWidth - gameScreen2.characterSprite.frameWidth >> 1;
                            gameScreen2.characterSprite.draw(g, n60 + n65, n64);
                            final int n66 = (int)System.currentTimeMillis();
                            int n67 = (n66 >> 6 & 0x7) - 4;
                            if (n67 < 0) {
                                n67 = -n67;
                            }
                            gameScreen2.cursorSprite.setFrame(1, 0);
                            gameScreen2.cursorSprite.draw(g, n60 + (n65 >> 1) - n67, n64 + (gameScreen2.characterSprite.frameHeight >> 1));
                            gameScreen2.cursorSprite.setFrame(0, 0);
                            gameScreen2.cursorSprite.draw(g, n60 + n65 + gameScreen2.characterSprite.frameWidth + (n65 >> 1) - gameScreen2.cursorSprite.frameWidth + n67, n64 + (gameScreen2.characterSprite.frameHeight >> 1));
                            n64 += gameScreen2.characterSprite.frameHeight;
                            final String string = GameScreen.strings[GameScreen.profileNames[gameScreen2.profileIds[gameScreen2.characterIndex]]];
                            gameScreen2.textFont.drawText(g, string, n60 + (gameScreen2.boardWidth - gameScreen2.textFont.measureText(string) >> 1), n64);
                            break;
                        }
                        // Board listing three entries of GameLogic.scoreLabels, spread over the
                        // space left below the header.
                        case 16: {
                            gameScreen2.boardHeight = 250;
                            final int lineHeight2 = gameScreen2.textFont.lineHeight;
                            final int n68 = 240 - gameScreen2.boardWidth >> 1;
                            final int n69 = 320 - gameScreen2.boardHeight >> 1;
                            final int drawBoard4 = gameScreen2.drawBoard(g, n68, n69, lineHeight2);
                            final int n71 = n68 + gameScreen2.boardWidth - 10;
                            final int n72 = gameScreen2.boardHeight - (lineHeight2 << 1) - lineHeight2 * 3;
                            switch (n2) {
                                case 0: {
                                    int n73 = drawBoard4 + n72 / 4;
                                    gameScreen2.textFont.drawText(g, GameScreen.strings[46] + " 1:", n68 + 10, n73);
                                    gameScreen2.textFont.drawAligned(g, GameLogic.scoreLabels[0], n71, n73, 2);
                                    n73 += lineHeight2 + n72 / 4;
                                    gameScreen2.textFont.drawText(g, GameScreen.strings[46] + " 2:", n68 + 10, n73);
                                    gameScreen2.textFont.drawAligned(g, GameLogic.scoreLabels[1], n71, n73, 2);
                                    n73 += lineHeight2 + n72 / 4;
                                    gameScreen2.textFont.drawText(g, GameScreen.strings[46] + " 3:", n68 + 10, n73);
                                    gameScreen2.textFont.drawAligned(g, GameLogic.scoreLabels[2], n71, n73, 2);
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                            break;
                        }
                        // Results breakdown: rings as count times value, then distance or time,
                        // then the total. The rows are spread over the board body.
                        case 17: {
                            gameScreen2.boardHeight = 250;
                            final int lineHeight3 = gameScreen2.textFont.lineHeight;
                            // Three-digit ring counts get a narrower margin and separator so the
                            // line still fits.
                            final int n74 = (gameScreen2.ringCount > 99) ? 5 : 10;
                            final int n75 = 240 - gameScreen2.boardWidth >> 1;
                            final int n76 = 320 - gameScreen2.boardHeight >> 1;
                            final int drawBoard5 = gameScreen2.drawBoard(g, n75, n76, lineHeight3);
                            final int n78 = n75 + gameScreen2.boardWidth - n74;
                            final int n79 = gameScreen2.boardHeight - (lineHeight3 << 1) - lineHeight3 * 3;
                            int n80 = drawBoard5 + n79 / 4;
                            gameScreen2.textFont.drawText(g, GameScreen.strings[55], n75 + n74, n80);
                            gameScreen2.textFont.drawText(g, gameScreen2.ringCount + ((gameScreen2.ringCount > 99) ? "x" : " x ") + gameScreen2.ringValue, n75 + n74 + gameScreen2.textFont.measureText(GameScreen.strings[55]) + ((gameScreen2.ringCount > 99) ? (gameScreen2.textFont.spaceWidth >> 1) : gameScreen2.textFont.spaceWidth), n80);
                            // Ring points are derived here from the ring count and value each time
                            // the results are drawn.
                            gameScreen2.ringPoints = gameScreen2.ringCount * gameScreen2.ringValue;
                            gameScreen2.textFont.drawAligned(g, String.valueOf(gameScreen2.ringPoints), n78, n80, 2);
                            n80 += lineHeight3 + n79 / 4;
                            // Characters 0, 2 and 4 score by distance in metres; the others by
                            // time.
                            final int n81 = gameScreen2.enabledCharacters[gameScreen2.cursorRow];
                            if (n81 == 4 || n81 == 0 || n81 == 2) {
                                gameScreen2.textFont.drawText(g, GameScreen.strings[52], n75 + n74, n80);
                                gameScreen2.textFont.drawText(g, gameScreen2.distance + "m", n75 + n74 + gameScreen2.textFont.measureText(GameScreen.strings[52]) + gameScreen2.textFont.spaceWidth, n80);
                                gameScreen2.textFont.drawAligned(g, String.valueOf(gameScreen2.distancePoints), n78, n80, 2);
                            }
                            else {
                                gameScreen2.textFont.drawText(g, GameScreen.strings[51], n75 + n74, n80);
                                String string2;
                                // Seconds are shown as minutes:seconds with two second digits; 65
                                // becomes "1:05".
                                if ((string2 = String.valueOf(gameScreen2.seconds % 60)).length() == 1) {
                                    string2 = "0" + string2;
                                }
                                final String string3 = gameScreen2.seconds / 60 + ":" + string2;
                                gameScreen2.textFont.drawText(g, string3, n75 + n74 + gameScreen2.textFont.measureText(GameScreen.strings[51]) + gameScreen2.textFont.spaceWidth, n80);
                                gameScreen2.textFont.drawAligned(g, String.valueOf(gameScreen2.timePoints), n78, n80, 2);
                            }
                            n80 += lineHeight3 + n79 / 4;
                            gameScreen2.textFont.drawText(g, GameScreen.strings[56], n75 + n74, n80);
                            gameScreen2.textFont.drawAligned(g, String.valueOf(gameScreen2.score), n78, n80, 2);
                            break;
                        }
                        // Ranking after a run: a title, the four slots with a star at newRank,
                        // then the result text. Parameter 0 adds a label column and a medal for
                        // ranks 0 to 2.
                        case 18: {
                            final int lineHeight4 = gameScreen2.textFont.lineHeight;
                            // The star column is at least 10 pixels wide, or the star's width plus
                            // 2 when that is larger.
                            final int max = Math.max(2 + gameScreen2.textFont.measureText("*"), 10);
                            gameScreen2.titleFont.drawText(g, GameScreen.strings[65], 240 - gameScreen2.titleFont.measureText(GameScreen.strings[65]) >> 1, 0);
                            int n82 = 0 + gameScreen2.titleFont.lineHeight;
                            switch (n2) {
                                case 0: {
                                    final int measureText = gameScreen2.textFont.measureText(GameScreen.strings[30]);
                                    final int measureText2 = gameScreen2.textFont.measureText(GameScreen.strings[33]);
                                    // The label column starts after a name column as wide as
                                    // string 30, plus half the room left once a five-digit score
                                    // and string 33 also fit into 230. Example: 10 + 40 + (230 -
                                    // 10 - 40 - 50 - 60) / 2 = 85.
                                    final int n83 = max + measureText + (230 - max - measureText - gameScreen2.textFont.measureText("00000") - measureText2 >> 1);
                                    for (int n84 = 0; n84 < 4; ++n84) {
                                        if (n84 == gameScreen2.newRank) {
                                            gameScreen2.textFont.drawText(g, "*", 1, n82);
                                        }
                                        gameScreen2.textFont.drawText(g, GameScreen.strings[GameScreen.profileNames[gameScreen2.slotScores[n84 + (gameScreen2.cursorRow << 2)] >> 24]], max, n82);
                                        // statLabels ends with -1, so the fourth row gets an empty
                                        // label.
                                        if (GameScreen.statLabels[n84] == -1) {
                                            gameScreen2.textFont.drawText(g, "", n83, n82);
                                        }
                                        else {
                                            gameScreen2.textFont.drawText(g, GameScreen.strings[GameScreen.statLabels[n84]], n83, n82);
                                        }
                                        gameScreen2.textFont.drawAligned(g, String.valueOf(gameScreen2.slotScores[n84 + (gameScreen2.cursorRow << 2)] & 0xFFFFFF), 230, n82, 2);
                                        n82 += lineHeight4;
                                    }
                                    if (gameScreen2.newRank < 3 && gameScreen2.medalSprite.frameWidth != 0) {
                                        gameScreen2.medalSprite.setFrame(gameScreen2.newRank, 0);
                                        gameScreen2.medalSprite.draw(g, 240 - gameScreen2.medalSprite.frameWidth >> 1, n82);
                                    }
                                    break;
                                }
                                case 1: {
                                    for (int n85 = 0; n85 < 4; ++n85) {
                                        if (n85 == gameScreen2.newRank) {
                                            gameScreen2.textFont.drawText(g, "*", 1, n82);
                                        }
                                        gameScreen2.textFont.drawText(g, GameScreen.strings[GameScreen.profileNames[gameScreen2.slotScores[n85 + (gameScreen2.cursorRow << 2)] >> 24]], max, n82);
                                        gameScreen2.textFont.drawAligned(g, String.valueOf(gameScreen2.slotScores[n85 + (gameScreen2.cursorRow << 2)] & 0xFFFFFF), 230, n82, 2);
                                        n82 += lineHeight4;
                                    }
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                            // Language 6 leaves out the half-line gap above the result text.
                            if (gameScreen2.language != 6) {
                                n82 += lineHeight4 >> 1;
                            }
                            for (int n86 = 0; n86 < gameScreen2.lineStarts.length; ++n86) {
                                gameScreen2.textFont.drawRange(g, gameScreen2.lineStarts[n86], gameScreen2.currentText, 10, n82);
                                n82 += lineHeight4;
                            }
                            if (gameScreen2.scoreTooLow) {
                                gameScreen2.textFont.drawText(g, GameScreen.strings[72], 240 - gameScreen2.textFont.measureText(GameScreen.strings[72]) >> 1, 320 - gameScreen2.iconSprite.frameHeight - lineHeight4);
                            }
                            break;
                        }
                        case 19: {
                            final int lineHeight5 = gameScreen2.textFont.lineHeight;
                            gameScreen2.boardHeight = 250;
                            final int n87 = 240 - gameScreen2.boardWidth >> 1;
                            final int n88 = 320 - gameScreen2.iconSprite.frameHeight - gameScreen2.boardHeight >> 1;
                            final int drawBoard6 = gameScreen2.drawBoard(g, n87, n88, lineHeight5);
                            int n90 = drawBoard6 + (lineHeight5 >> 1);
                            for (int n91 = 0; n91 < gameScreen2.lineStarts.length; ++n91) {
                                gameScreen2.textFont.drawRange(g, gameScreen2.lineStarts[n91], gameScreen2.currentText, n87 + 10, n90);
                                n90 += lineHeight5;
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
                if (gameScreen.needsRedraw) {
                    break;
                }
            }
        }
        catch (Throwable t) {
            logError("draw exception " + t);
            t.printStackTrace();
        }
        // Log overlay in the system font, drawn even after a drawing error.
        graphics.setFont(GameScreen.font);
        graphics.setColor(0);
        int n92 = 0;
        // Drawing starts at logIndex, the oldest entry, so lines run from oldest to newest down
        // the screen.
        int n93 = GameScreen.logIndex;
        do {
            if (GameScreen.logMessages[n93] != null) {
                String rest = GameScreen.logMessages[n93];
                String line = rest;
                boolean wrapped;
                do {
                    wrapped = false;
                    // Wraps at the longest prefix that fits in 240 pixels and keeps the rest for
                    // the next line.
                    for (int n94 = 1; n94 <= rest.length(); ++n94) {
                        if (GameScreen.font.stringWidth(rest.substring(0, n94)) > 240) {
                            line = rest.substring(0, n94 - 1);
                            rest = rest.substring(n94 - 1);
                            wrapped = true;
                            break;
                        }
                    }
                    if (!wrapped) {
                        line = rest;
                    }
                    graphics.drawString(line, 2, n92, Graphics.TOP | Graphics.LEFT);
                    n92 += GameScreen.font.getHeight();
                } while (wrapped);
            }
            n93 = (n93 + 1) % GameScreen.logMessages.length;
        } while (n93 != GameScreen.logIndex);
        // Releases run(), which is waiting in its repaint loop.
        this.repainting = false;
    }
    
    /**
     * Codes -6 and -7 are swapped before anything else, so every handler treats a press of -6 as
     * -7 and the other way round.
     */
    public final void keyPressed(int keyCode) {
        if (keyCode == -6) {
            keyCode = -7;
        }
        else if (keyCode == -7) {
            keyCode = -6;
        }
        // Queued for the current logic task, which reads the codes in order on its next pass.
        this.keyQueue[this.keyTail] = keyCode;
        this.keyTail = (this.keyTail + 1 & 0x3);
        switch (keyCode) {
            case -5:
            case KEY_NUM5: {
                this.keysDown[4] = true;
                break;
            }
            case -2:
            case KEY_NUM8: {
                this.keysDown[1] = true;
                break;
            }
            case -1:
            case KEY_NUM2: {
                this.keysDown[0] = true;
                break;
            }
        }
        // The pound key clears the log overlay, and it is still queued like any other key.
        if (keyCode == KEY_POUND) {
            for (int i = 0; i < GameScreen.logMessages.length; ++i) {
                GameScreen.logMessages[i] = null;
            }
        }
    }
    
    /**
     * Codes -6 and -7 are not tracked as held, so the swap done in keyPressed is not needed here.
     */
    public final void keyReleased(final int keyCode) {
        switch (keyCode) {
            case -5:
            case KEY_NUM5: {
                this.keysDown[4] = false;
                break;
            }
            case -2:
            case KEY_NUM8: {
                this.keysDown[1] = false;
                break;
            }
            case -1:
            case KEY_NUM2: {
                this.keysDown[0] = false;
                break;
            }
        }
    }
    
    /**
     * Empties the key ring and the held flags, so keys pressed on the previous screen do not act
     * on the new one.
     */
    private void clearInput() {
        this.keyTail = (this.keyHead = 0);
        for (int i = 0; i < this.keysDown.length; ++i) {
            this.keysDown[i] = false;
        }
    }
    
    /**
     * Touch input is ignored; all control goes through key codes.
     */
    public final void pointerPressed(final int x, final int y) {
    }
    
    public final void pointerReleased(final int x, final int y) {
    }
    
    public final void pointerDragged(final int x, final int y) {
    }
    
    /**
     * Record 1 holds a byte (language), two booleans (sound, vibration) and a long, in that
     * order; saveSettings writes the same layout. A short record keeps the fields read before the
     * failure, and this still returns true.
     */
    private boolean loadSettings() {
        final byte[] record;
        if ((record = readRecord("sog", 1)) == null) {
            return false;
        }
        final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record);
        final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
        try {
            this.language = dataInputStream.readByte();
            this.soundOn = dataInputStream.readBoolean();
            this.vibrationOn = dataInputStream.readBoolean();
            this.savedTime = dataInputStream.readLong();
        }
        catch (Exception ex) {}
        try {
            dataInputStream.close();
        }
        catch (Exception ex2) {}
        return true;
    }
    
    /**
     * Record 3 holds a short difficulty for each row, then an int profile choice for each row,
     * then a boolean record flag for each row, in the layout saveProgress writes. A short record
     * keeps the values read before the failure, and the method still returns true.
     */
    private boolean loadProgress() {
        final byte[] record;
        if ((record = readRecord("sog", 3)) == null) {
            return false;
        }
        final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record);
        final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
        try {
            for (int i = 0; i < this.enabledCharacters.length; ++i) {
                this.rowDifficulty[i] = dataInputStream.readShort();
            }
            for (int j = 0; j < this.enabledCharacters.length; ++j) {
                this.characterChoice[j] = dataInputStream.readInt();
            }
            for (int k = 0; k < this.enabledCharacters.length; ++k) {
                this.rowNewRecord[k] = dataInputStream.readBoolean();
            }
        }
        catch (Exception ex) {}
        try {
            dataInputStream.close();
        }
        catch (Exception ex2) {}
        return true;
    }
    
    /**
     * Writes record 1 in the layout loadSettings reads. A failure is only logged, except a full
     * store, which writeRecord turns into the overlay.
     */
    private void saveSettings() {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            dataOutputStream.writeByte(this.language);
            dataOutputStream.writeBoolean(this.soundOn);
            dataOutputStream.writeBoolean(this.vibrationOn);
            dataOutputStream.writeLong(this.savedTime);
            writeRecord("sog", byteArrayOutputStream.toByteArray(), 1);
        }
        catch (Exception ex) {
            logError("save exception");
        }
    }
    
    /**
     * Writes all four entries of every row as ints, record 2, which stage 3 of initScreen reads
     * back.
     */
    private void saveScores() {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            for (int i = 0; i < this.enabledCharacters.length << 2; ++i) {
                dataOutputStream.writeInt(this.highScores[i]);
            }
            writeRecord("sog", byteArrayOutputStream.toByteArray(), 2);
        }
        catch (Exception ex) {
            logError("save exception");
        }
    }
    
    private void saveProgress() {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            for (int i = 0; i < this.enabledCharacters.length; ++i) {
                dataOutputStream.writeShort(this.rowDifficulty[i]);
            }
            for (int j = 0; j < this.enabledCharacters.length; ++j) {
                dataOutputStream.writeInt(this.characterChoice[j]);
            }
            for (int k = 0; k < this.enabledCharacters.length; ++k) {
                dataOutputStream.writeBoolean(this.rowNewRecord[k]);
            }
            writeRecord("sog", byteArrayOutputStream.toByteArray(), 3);
        }
        catch (Exception ex) {
            logError("save exception");
        }
    }
    
    /**
     * Returns null when the store does not exist, since it is opened without creating it, or when
     * the record cannot be read. The store is closed either way.
     */
    private static byte[] readRecord(final String storeName, final int recordId) {
        RecordStore openRecordStore = null;
        byte[] record;
        try {
            openRecordStore = RecordStore.openRecordStore(storeName, false);
            record = openRecordStore.getRecord(recordId);
        }
        catch (Exception ex) {
            record = null;
        }
        if (openRecordStore != null) {
            try {
                openRecordStore.closeRecordStore();
            }
            catch (RecordStoreException ex2) {}
        }
        return record;
    }
    
    /**
     * Appends when the store holds fewer than recordId records, after empty records for any
     * missing ids below it; otherwise overwrites the record.
     */
    private void writeRecord(final String storeName, final byte[] data, final int recordId) {
        RecordStore openRecordStore = null;
        try {
            openRecordStore = RecordStore.openRecordStore(storeName, true);
            // Earlier ids are filled with empty records, so the new data lands on recordId. With
            // an empty store and id 3, two empty records are added before the data.
            while (openRecordStore.getNumRecords() < recordId - 1) {
                openRecordStore.addRecord(null, 0, 0);
            }
            if (openRecordStore.getNumRecords() < recordId) {
                openRecordStore.addRecord(data, 0, data.length);
            }
            else {
                try {
                    openRecordStore.setRecord(recordId, data, 0, data.length);
                }
                catch (InvalidRecordIDException ex2) {}
            }
        }
        catch (RecordStoreFullException ex) {
            // Only the first full-store failure in a run raises the overlay; later ones change
            // nothing.
            if (!this.storageFullWarned) {
                this.storageFull = true;
                this.storageFullWarned = true;
            }
        }
        catch (Exception ex3) {}
        if (openRecordStore != null) {
            try {
                openRecordStore.closeRecordStore();
            }
            catch (RecordStoreException ex4) {}
        }
    }
    
    /**
     * Sound plays only while the sound setting is on; the id is handed to SoundManager.
     */
    final void playSound(final int soundId) {
        if (this.soundOn) {
            this.sound.play(soundId);
        }
    }
    
    /**
     * duration is the vibration length in milliseconds.
     */
    final void vibrate(final int duration) {
        // Vibration happens only while the vibration setting is on.
        if (this.vibrationOn) {
            Display.getDisplay(MIDletBasic.instance).vibrate(duration);
        }
    }
    
    static {
        // Used only for the log overlay.
        GameScreen.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        // Three log lines are kept and drawn.
        GameScreen.logMessages = new String[3];
        GameScreen.logIndex = 0;
        GameScreen.errorCount = 0;
        new Integer(0);
        new Integer(1);
        new Integer(2);
        new Integer(3);
        new Integer(4);
        new Integer(5);
        new Integer(6);
        new Integer(7);
        new Integer(8);
        new Integer(9);
        new Integer(10);
        new Integer(11);
        new Integer(12);
        new Integer(13);
        new Integer(14);
        new Integer(15);
        new Integer(16);
        new Integer(17);
        new Integer(18);
        new Integer(19);
        new Integer(20);
        new Integer(21);
        new Integer(22);
        // BOX holds the Integer 23.
        BOX = new Integer(23);
        new Integer(24);
        new Integer(25);
        new Integer(26);
        new Integer(27);
        new Integer(28);
        new Integer(29);
        new Integer(30);
        // String indexes of the character names, indexed by character id 0 to 4.
        GameScreen.characterNames = new int[] { 26, 22, 24, 23, 25 };
        // String indexes of the profile names, indexed by profile 0 to 3.
        GameScreen.profileNames = new int[] { 28, 29, 30, 31 };
        // String indexes of the target labels for slots 0 to 2; slot 3 has -1 and no label.
        GameScreen.statLabels = new int[] { 32, 33, 34, -1 };
        // Position of the blinking event marker on the hub image for each character id, as x then
        // y.
        cursorPositions = new int[][] { { 90, 65 }, { 7, 85 }, { 43, 135 }, { 190, 195 }, { 90, 257 } };
        // Indexed by difficulty 0 to 2: name strings, then header and body colours of the board.
        GameScreen.difficultyNames = new int[] { 35, 37, 38 };
        GameScreen.headerColors = new int[] { 6800943, 15190310, 16617594 };
        GameScreen.bodyColors = new int[] { 11057784, 13688432, 14854327 };
        new Integer(0);
        // One Random instance is created for the whole class and shared by every target shuffle.
        GameScreen.random = new Random();
    }
}
