import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's headless mode (memory record store), sends keys the way the
 * host does and reads the running game's fields by reflection: its classes belong to the host's
 * MIDlet class loader.
 */
final class Host {
  static final int UP = -1;
  static final int DOWN = -2;
  static final int LEFT = -3;
  static final int RIGHT = -4;
  static final int SELECT = -5;
  // Raw codes as the phone sends them; keyPressed swaps them.
  static final int LEFT_SOFT = -6;
  static final int RIGHT_SOFT = -7;
  static final int HASH = 35;

  static Object midlet;

  /** Starts a new emulator (empty record store) with the given JAD properties. */
  static void start(String... jad) throws Exception {
    // Only one emulator runs at a time. Any earlier game is destroyed first.
    stop();
    List<String> args = new ArrayList<String>();
    if (jad.length > 0) {
      // The JAD properties reach the emulator through a temporary file.
      File file = File.createTempFile("game", ".jad");
      file.deleteOnExit();
      FileWriter out = new FileWriter(file);
      for (String line : jad) {
        out.write(line + "\n");
      }
      out.close();
      args.add("--propertiesjad");
      args.add(file.getPath());
    }
    args.add("--classpath");
    args.add(new File("target/classes").getAbsolutePath());
    args.add("MIDletBasic");
    Headless.main(args.toArray(new String[0]));
    attach();
  }

  /** Ends the game as destroyApp does and starts it again on the same record store. */
  static void restart() throws Exception {
    stop();
    ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
    attach();
  }

  static void stop() throws Exception {
    if (midlet != null && MIDletBridge.getMIDletAccess() != null) {
      try {
        MIDletBridge.getMIDletAccess().destroyApp(true);
      } catch (RuntimeException hostClosingPlayers) {
        // The host's own list of media players can fail while it closes them.
      }
      // This gives the game and sound threads time to wind down before the next start.
      Thread.sleep(300);
    }
    midlet = null;
  }

  private static void attach() throws Exception {
    waitFor(new Callable<Boolean>() {
      public Boolean call() throws Exception {
        Object m = MIDletBridge.getCurrentMIDlet();
        // The MIDlet exists before its screen field is set, so both are awaited.
        return m != null && m.getClass().getName().equals("MIDletBasic") && get(m, "screen") != null;
      }
    }, 10000);
    midlet = MIDletBridge.getCurrentMIDlet();
  }

  static Object screen() throws Exception {
    return get(midlet, "screen");
  }

  static Class<?> gameClass(String name) throws Exception {
    // The test's own class loader would load a separate copy of the class with its own statics.
    return midlet.getClass().getClassLoader().loadClass(name);
  }

  static Object get(Object target, String name) throws Exception {
    Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
    // The search climbs to the class that declares the field, so private fields of superclasses
    // are found.
    while (type.getSuperclass() != null && !hasField(type, name)) {
      type = type.getSuperclass();
    }
    Field field = type.getDeclaredField(name);
    field.setAccessible(true);
    // A null target reads a static field.
    return field.get(target instanceof Class ? null : target);
  }

  private static boolean hasField(Class<?> type, String name) {
    for (Field field : type.getDeclaredFields()) {
      if (field.getName().equals(name)) {
        return true;
      }
    }
    return false;
  }

  /** The game has ended itself (notifyDestroyed). */
  static final Callable<Boolean> ENDED = new Callable<Boolean>() {
    public Boolean call() throws Exception {
      return (Boolean) get(midlet, "destroyed");
    }
  };

  /** Calls a method of a game object, or a static one of a game class. */
  static Object call(Object target, String name, Class<?>[] types, Object... args)
      throws Exception {
    Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
    // Only methods declared by the class itself are found, not inherited ones.
    Method method = type.getDeclaredMethod(name, types);
    method.setAccessible(true);
    return method.invoke(target instanceof Class ? null : target, args);
  }

  /** A field of the running GameScreen. */
  static Object field(String name) throws Exception {
    return get(screen(), name);
  }

  static int integer(String name) throws Exception {
    return ((Number) field(name)).intValue();
  }

  /** A static field of GameLogic. */
  static Object logic(String name) throws Exception {
    return get(gameClass("GameLogic"), name);
  }

  static void press(int... keys) throws Exception {
    for (int key : keys) {
      DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
      display.keyPressed(key);
      // The key stays down long enough for the game loop to see it before it is released.
      Thread.sleep(30);
      display.keyReleased(key);
      Thread.sleep(50);
    }
  }

  /** Id and parameter of the first update handler, such as "1:1" for the main menu. */
  static String slot() throws Exception {
    for (int word : (int[]) field("taskSlots")) {
      if (word != 0) {
        // The high 16 bits hold the id and the low 16 the signed parameter. For example 0x00010007
        // gives "1:7".
        return (word >> 16) + ":" + (short) word;
      }
    }
    // An empty string means no handler is set.
    return "";
  }

  static String[] menu() throws Exception {
    String[] labels = new String[integer("menuCount")];
    // Only the first menuCount labels belong to the current menu.
    System.arraycopy((String[]) field("menuLabels"), 0, labels, 0, labels.length);
    return labels;
  }

  static String text(int index) throws Exception {
    return ((String[]) get(gameClass("GameScreen"), "strings"))[index];
  }

  static String errors() throws Exception {
    StringBuilder all = new StringBuilder();
    for (String message : (String[]) get(gameClass("GameScreen"), "logMessages")) {
      if (message != null) {
        all.append(message).append('\n');
      }
    }
    return all.toString();
  }

  static void waitSlot(final String slot, long ms) throws Exception {
    waitFor(new Callable<Boolean>() {
      public Boolean call() throws Exception {
        return slot().equals(slot);
      }
    }, ms);
  }

  static void waitFor(Callable<Boolean> condition, long ms) throws Exception {
    long end = System.currentTimeMillis() + ms;
    while (!condition.call()) {
      // A timeout fails the test. Otherwise the condition is polled every 20 ms.
      assertTrue("timed out", System.currentTimeMillis() < end);
      Thread.sleep(20);
    }
  }

  /** From an empty store: English, sound on, through the splash to the main menu. */
  static void toMainMenu(String... jad) throws Exception {
    start(jad);
    // 1:7 is the language list, and its first row is taken.
    waitSlot("1:7", 10000);
    press(LEFT_SOFT);
    waitSlot("1:8", 5000);
    // 1:8 asks about sound, and UP with the left soft key turns it on.
    press(UP, LEFT_SOFT);
    waitSlot("1:1", 15000);
  }
}
