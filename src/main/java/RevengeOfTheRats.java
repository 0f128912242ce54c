import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Main MIDlet class for Revenge of the Rats.
 * Handles app lifecycle, vibration, and game canvas management.
 */
public class RevengeOfTheRats extends MIDlet {

  private RatsGameCanvas canvas;
  private Display display;

  /**
   * Constructor — creates the game canvas and display, then loads the assets.
   */
  public RevengeOfTheRats() {
    canvas = new RatsGameCanvas(this);
    display = Display.getDisplay(this);
    // Assets load in the constructor, so they are ready before startApp shows the canvas.
    canvas.loadAssets();
  }

  /**
   * Called when the MIDlet starts or resumes.
   */
  public void startApp() {
    // startApp also runs on resume, so the canvas is made current again each time.
    display.setCurrent(canvas);
  }

  /**
   * Called when the MIDlet is paused.
   */
  public void pauseApp() {
  }

  /**
   * Called when the MIDlet is destroyed.
   */
  public void destroyApp(boolean unconditional) {
  }

  /**
   * Triggers device vibration for the specified duration.
   */
  public void vibrate(int duration) {
    display.vibrate(duration);
  }

}
