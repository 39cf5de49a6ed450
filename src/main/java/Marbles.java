import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 *
 * Marbles
 *
 */
public class Marbles extends MIDlet {

  // Member variables for all canvas objects used
  private TitleCanvas titleScreen = new TitleCanvas(this);
  private GameCanvas gameScreen;
  private HelpCanvas helpScreen;
  private EndCanvas endScreen;

  /**
   * Called when the MIDlet is started; shows the title screen
   */
  public void startApp() throws MIDletStateChangeException {
    // titleScreen is nulled once help or the game is shown. After that, a restart resumes the game
    // if its thread reference is still set.
    if (titleScreen != null) {
      Display.getDisplay(this).setCurrent(titleScreen);
    } else if (gameScreen != null && gameScreen.runner != null) {
      resumeGame();
    }
  }

  /**
   * Called before the MIDlet enters the Paused state
   */
  public void pauseApp() {
    if (gameScreen != null) {
      // Pausing only clears running; the game loop then ends by itself.
      gameScreen.stopThread();
    }
  }

  /**
   * Called before the MIDlet is terminated
   */
  public void destroyApp(boolean unconditional) {
  }

  /** Methods for changing the display
   * to a different canvas
   */

  // Shows the help screen
  public void showHelp() {
    helpScreen = new HelpCanvas(this);
    Display.getDisplay(this).setCurrent(helpScreen);
    if (titleScreen != null) {
      titleScreen = null;
      System.gc();
    }
  }

  // Shows the game screen
  public void startGame() {
    // A new canvas is built on every call, so play always begins at level 1 with score 0.
    gameScreen = new GameCanvas(this);
    Display.getDisplay(this).setCurrent(gameScreen);
    if (helpScreen != null) {
      helpScreen = null;
    }
    if (titleScreen != null) {
      titleScreen = null;
    }
    // Runs after the other screens are released, so their images can be reclaimed.
    System.gc();
    gameScreen.startThread();
  }

  // Returns to the game screen and restarts the game thread
  public void resumeGame() {
    Display.getDisplay(this).setCurrent(gameScreen);
    helpScreen = null;
    // Pausing ended the previous thread, so a new one is started.
    gameScreen.startThread();
  }

  // Shows the end screen with the given result code
  public void showEnd(int resultCode) {
    endScreen = new EndCanvas(this,resultCode);
    Display.getDisplay(this).setCurrent(endScreen );
  }

  /**
   * Called to terminate the MIDlet
   */
  public void exitApp() {
    destroyApp(false);
    notifyDestroyed();
  }
}
