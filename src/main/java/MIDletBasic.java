/*
 * Application entry point: the first startApp creates, shows and threads the game screen, later
 * calls only clear its pause flag; pauseApp sets pause flags and stops sound, destroyApp cleans
 * up.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MIDletBasic extends MIDlet {
  public static MIDletBasic instance;
  private GameScreen screen;

  public MIDletBasic() {
    instance = this;
  }

  public void startApp() {
    if (screen == null) {
      screen = new GameScreen();
      Display.getDisplay(this).setCurrent(screen);
      new Thread(screen).start();
    }
    screen.paused = false;
  }

  public void pauseApp() {
    this.screen.paused = true;
    this.screen.suspended = true;
    this.screen.sound.stopWithoutLock();
  }

  public void destroyApp(boolean unconditional) {
    screen.cleanup();
    if (instance != null) {
      instance = null;
    }
  }
}
