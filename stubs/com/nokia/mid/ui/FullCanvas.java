// Stand-in for the Nokia UI API's FullCanvas, which no registry serves:
// a Canvas that takes the whole screen and hands the soft keys to keyPressed.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Commands are not blocked here; Nokia's FullCanvas throws IllegalStateException from addCommand.
 */
public abstract class FullCanvas extends Canvas {

  // Key codes that MicroEmulator's default phone sends for its soft keys
  public static final int KEY_SOFTKEY1 = -6;
  public static final int KEY_SOFTKEY2 = -7;

  // Full screen from the start, so getWidth()/getHeight() give the whole screen
  protected FullCanvas() {
    setFullScreenMode(true);
  }
}
