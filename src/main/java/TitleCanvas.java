import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 *
 * Title screen canvas
 */
public class TitleCanvas extends FullCanvas {

  private Marbles app;
  Image bufferImage,logoImage;
  Graphics bufferGraphics;
  private int canvasWidth = getWidth();
  private int canvasHeight = getHeight();

  /**
   * Constructor for TitleCanvas
   */
  public TitleCanvas(Marbles app) {
    // Set this object to point to the MIDlet
    this.app = app;
    // Initialize a buffer image
    bufferImage = Image.createImage(canvasWidth, canvasHeight);
    bufferGraphics = bufferImage.getGraphics();
    bufferGraphics.setGrayScale(255);
    bufferGraphics.fillRect(0, 0, getWidth(),getHeight());
    try {
      // Screens wider than 128 px get the large logo. If loading throws, logoImage stays null.
      if (getWidth()>128)
        logoImage = Image.createImage("/pics/tlogo.png");
      else
        logoImage = Image.createImage("/pics/tlogo2.png");
    } catch(IOException e) {
    }
  }

  // Paints the TitleCanvas object
  public void paint(Graphics graphics) {
    graphics.drawImage(logoImage, getWidth()/2,getHeight()/2, Graphics.HCENTER | Graphics.VCENTER);
  }

  // Handles keystrokes for the TitleCanvas object
  public void keyPressed(int keyCode) {
    // KEY_SOFTKEY2 starts the game, and KEY_SOFTKEY1 opens help first.
    if (keyCode == KEY_SOFTKEY2) {
      app.startGame();
    }
    else if (keyCode == KEY_SOFTKEY1) {
      app.showHelp();
    }
  }
}
