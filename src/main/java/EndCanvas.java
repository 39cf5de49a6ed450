import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 *
 * End screen canvas
 */
public class EndCanvas extends FullCanvas {

  private Marbles app;
  private Image bufferImage,endImage;
  private Graphics bufferGraphics;
  private int canvasWidth = getWidth();
  private int canvasHeight = getHeight();
  private int resultCode;

  /**
   * Constructor for EndCanvas
   */
  public EndCanvas(Marbles app,int resultCode) {
    // Set this object to point to the MIDlet
    this.app = app;
    this.resultCode=resultCode;
    // Initialize a buffer image
    bufferImage = Image.createImage(canvasWidth, canvasHeight);
    bufferGraphics = bufferImage.getGraphics();
    bufferGraphics.setGrayScale(255);
    bufferGraphics.fillRect(0, 0, getWidth(),getHeight());
    try {
      // Screens wider than 128 px get the large end artwork, all others the small one. If loading
      // throws, the exception is swallowed and endImage stays null.
      if (getWidth()>128)
        endImage = Image.createImage("/pics/tend.png");
      else
        endImage = Image.createImage("/pics/tend2.png");
    } catch(IOException e) {
    }
  }

  // Paints the EndCanvas object
  public void paint(Graphics graphics) {
    graphics.drawImage(endImage, getWidth()/2,getHeight()/2, Graphics.HCENTER | Graphics.VCENTER);
  }

  // Handles keystrokes for the EndCanvas object
  public void keyPressed(int keyCode) {
    // Only KEY_SOFTKEY2 is handled here, and it terminates the whole MIDlet; every other key is
    // ignored.
    if (keyCode == KEY_SOFTKEY2) {
      app.exitApp();
    }
  }
}
