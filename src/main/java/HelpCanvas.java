import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 *
 * Help screen canvas
 */
public class HelpCanvas extends FullCanvas {

  private Marbles app;
  private Image bufferImage,helpImage;
  private Graphics bufferGraphics;
  private int canvasWidth = getWidth();
  private int canvasHeight = getHeight();

  /**
   * Constructor for HelpCanvas
   */
  public HelpCanvas(Marbles app) {
    // Set this object to point to the MIDlet
    this.app = app;
    // Initialize a buffer image
    bufferImage = Image.createImage(canvasWidth, canvasHeight);
    bufferGraphics = bufferImage.getGraphics();
    bufferGraphics.setGrayScale(255);
    bufferGraphics.fillRect(0, 0, getWidth(),getHeight());
    try {
      // Screens wider than 128 px get the large help artwork. If loading throws, helpImage stays
      // null.
      if (getWidth()>128)
        helpImage = Image.createImage("/pics/help.png");
      else
        helpImage = Image.createImage("/pics/help2.png");
    } catch(IOException e) {
    }
  }

  // Paints the HelpCanvas object
  public void paint(Graphics graphics) {
    graphics.drawImage(helpImage, getWidth()/2,getHeight()/2, Graphics.HCENTER | Graphics.VCENTER);
  }

  // Handles keystrokes for the HelpCanvas object
  public void keyPressed(int keyCode) {
    // KEY_SOFTKEY2 starts a new game. startGame then drops this screen's reference.
    if (keyCode == KEY_SOFTKEY2) {
      app.startGame();
    }
  }
}
