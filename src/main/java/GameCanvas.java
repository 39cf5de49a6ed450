import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas for the gameplay screen:
 * handles all game logic and display.
*/
public class GameCanvas extends FullCanvas implements Runnable {

  // Timing Constants
  private static final int TICK_MS = 150;
  /**
   * Upper bound in ms a spawned marble waits at the top before dropping on its own. It is
   * shortened by marbles dropped and by level.
   */
  private static final int BLINK_MS = 7500;

  // Gameplay Constants
  private static final int boardSize = 7;
  private static final int boardColumns = 7;
  /**
   * Every new marble appears in row 0 at this column.
   */
  private static final int startColumn = 3;
  /**
   * Colors run 1..maxColor, 0 is an empty cell, and color c is drawn with images[c-1].
   */
  private static final int maxColor = 6;
  private static final int spawnLimit = 4;

  Random random = new Random();

  // Member Variables
  private int marbleSize,     // width and height of one marble in the buffer
              cellStep,       // px distance between consecutive marbles in grid (marbleSize + gap)
              level=1,        // the number of the level
              levelTime,      // total time allowed for the level
              timeLeft,       // time left to complete the level
              bonusTime=0,    // extra time for clearing multiple marbles, total
              elapsedTime=0,  // real time elapsed since the start of the level
              score=0,        // total score
              marblesLeft;    // number of marbles left on the board
  private Marbles app;
  private boolean stopped = false,running=true;
  /**
   * Cell values are 0 empty, 1..6 a color, color+10 while blinking (not drawn), and negative while
   * marked by markConnected.
   */
  private int [][] board = new int[boardSize][boardColumns];
  /**
   * Four layouts of 49 cells each, read row by row, 7 per row. Row 0 is always empty so a marble
   * can spawn there.
   */
  private int levelPattern[][] ={{0,0,0,0,0,0,0,
                                  0,0,0,0,0,0,0,
                                  0,0,0,0,0,0,0,
                                  0,0,0,0,0,0,0,
                                  0,0,0,2,0,0,0,
                                  0,0,5,1,4,0,0,
                                  0,4,3,6,5,4,0},
                                 {0,0,0,0,0,0,0,
                                  0,0,0,0,0,0,0,
                                  0,0,0,0,0,0,0,
                                  0,0,0,0,0,0,0,
                                  0,4,2,0,4,6,0,
                                  0,3,5,0,1,2,0,
                                  0,1,6,5,4,3,0},
                                 {0,0,0,0,0,0,0,
                                  0,0,0,0,0,0,0,
                                  0,0,0,0,0,0,0,
                                  3,0,0,0,0,4,2,
                                  5,1,0,0,0,3,1,
                                  4,2,0,0,0,5,6,
                                  3,6,4,5,6,2,1},
                                 {0,0,0,0,0,0,0,
                                  0,0,0,0,0,0,0,
                                  0,1,0,0,0,0,0,
                                  3,4,0,0,0,5,6,
                                  5,2,3,4,0,1,3,
                                  3,4,5,2,5,6,2,
                                  4,6,2,3,1,3,5}};
  private int screenWidth,screenHeight,slack,topMargin,boardTop,boardLeft,boardXOffset,gap;
  private int background = 255,lines = 127,black = 0;
  private int phase;
  private Graphics bufferGraphics,backBufferGraphics;
  private Image boardBuffer,frameBuffer,backgroundImage;
  private Font font;
  private int fontHeight;
  private int nextMarble=0,action=0,row,column,marblesDropped,barWidth;
  /**
   * Counts same-color neighbors found beyond the start cell, so chain 2 means a group of three.
   */
  private static int chain = 0;
  /**
   * Reset by resetLevel to a per-level limit in ms; timeOut is compared against it to decide when
   * a bottom row is pushed in.
   */
  private long timer=0;   // interval before a new row is added from the bottom
  Image[] images=new Image[maxColor];
  boolean[] colorOnBoard=new boolean[maxColor];
  boolean blinkOn=true;
  static boolean idle=true;

  Thread runner;
  /**
   * The action values are 0 none, 1 left, ADVANCE down and 3 right. DROP, ENDGAME and WINGAME are
   * phases.
   */
  private static final int DROP = 1,
  ADVANCE = 2, ENDGAME = 4, WINGAME = 5;

  private Sound sndBreak;
  private Sound sndDrop;
  private Sound sndShuffle;
  private boolean soundEnabled=true;

  public GameCanvas(Marbles app) {
    // Set this object to point to the MIDlet
    this.app = app;
    // Initialize screen measurements and buffers
    screenHeight = getHeight();
    screenWidth = getWidth();
    boardBuffer = Image.createImage(screenWidth, screenHeight);
    frameBuffer = Image.createImage(screenWidth, screenHeight);
    bufferGraphics = boardBuffer.getGraphics();
    backBufferGraphics = frameBuffer.getGraphics();
    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    fontHeight = font.getHeight();
    try {
      // Larger screen artwork
      if (screenWidth>128) {
        images[0]=Image.createImage("/pics/img1.png");
        images[1]=Image.createImage("/pics/img2.png");
        images[2]=Image.createImage("/pics/img3.png");
        images[3]=Image.createImage("/pics/img4.png");
        images[4]=Image.createImage("/pics/img5.png");
        images[5]=Image.createImage("/pics/img6.png");
        backgroundImage=Image.createImage("/pics/mybg.png");
        marbleSize=22;
        gap=2;
        cellStep=marbleSize+gap;
        topMargin = marbleSize + 2;
      }
      // Smaller screen artwork
      else {
        images[0]=Image.createImage("/pics/img12.png");
        images[1]=Image.createImage("/pics/img22.png");
        images[2]=Image.createImage("/pics/img32.png");
        images[3]=Image.createImage("/pics/img42.png");
        images[4]=Image.createImage("/pics/img52.png");
        images[5]=Image.createImage("/pics/img62.png");
        backgroundImage=Image.createImage("/pics/mybg2.png");
        marbleSize=12;
        gap=1;
        cellStep=marbleSize+gap;
        topMargin = marbleSize + 1;
        bufferGraphics.setFont(font);
      }
    } catch(IOException e) {
    }
    barWidth=screenWidth-25;
    // Screen measurements based on screen height and width
    slack = 0;
    if (screenWidth>=176) {
      // Example at 176x208 with cellStep 24 and topMargin 24: boardTop = 36 + (208-24-10-168)/2 =
      // 39, and boardLeft = (176-168)/2 = 4.
      boardTop = topMargin + 12 + (screenHeight - topMargin - 10 - (boardSize * cellStep)) / 2;
      boardLeft = (screenWidth - (boardSize * cellStep)) / 2;
      // Widths above 176 shift the background image right by half the extra width.
      boardXOffset=(screenWidth-176)/2;
    } else {
      boardTop = topMargin + 12;
      // Example at 128 wide with cellStep 13: boardLeft = (128-91)/2 = 18.
      boardLeft = (screenWidth - (boardSize * cellStep)) / 2;
      boardXOffset=0;
    }
    // Initialize sound effect objects
    sndDrop = new Sound(1000, 200);
    sndBreak = new Sound(1000, 500);
    sndShuffle = new Sound(750, 300);
    resetLevel();
  }

  // Initializes game level
  public void resetLevel() {
    // Level 1 gets 99000 ms, minus 2000 per level. Level 16 gets 69000, and from level 17 on the
    // clamp gives 70000.
    levelTime = 99000 - ((level-1) * 2000);
    if (levelTime < 69000)
      levelTime = 70000;
    timeLeft = levelTime;
    phase = DROP;
    action = 0;
    for (int a=0;a<maxColor;a++)
      colorOnBoard[a] = false;
    fillBoard();
    row = 0;
    column = startColumn;
    // Level 1 gives 48800 ms. From level 13 the reduction is capped, giving 35000.
    timer = 50000 - Math.min(15000,level * 1200);
  }

  // Fills the board with colored Marbles
  public void fillBoard() {
    marblesLeft = 0;
    int a = 0;
    int pattern = (level-1)%4;
    for (int r = 0; r < boardSize; r++) {
      for (int l = 0; l < boardColumns; l++, a++) {
        board[r][l] = levelPattern[pattern][a];
        if (board[r][l] != 0)
          marblesLeft++;
      }
    }
    // The unsigned shift keeps the value non-negative, so the result is 1..6. This spawned marble
    // is not counted in marblesLeft until it lands.
    board[0][startColumn] = (random.nextInt() >>> 1) % maxColor + 1;
    nextMarble = (random.nextInt() >>> 1) % maxColor + 1;
    bufferGraphics.setGrayScale(background);
    bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
    for (int r = 0; r < boardSize; r++) {
      for (int l = 0; l < boardColumns; l++) { //paints each of the Marbles onto the board
        if (board[r][l] != 0) {
          int px = columnX(l);
          int py = rowY(r);
          bufferGraphics.drawImage(images[board[r][l]-1], px,py, Graphics.LEFT | Graphics.TOP);
        }
      }
    }
    drawNextPreview(nextMarble);
    bufferGraphics.setGrayScale(black);
    bufferGraphics.drawRect(1, topMargin + 2, barWidth, 8);
    marblesDropped = 0;
  }

  private int rowY(int row) {
    // Example on the large layout: row 3 is boardTop + 66 + 6.
    return boardTop + marbleSize*row+row*gap;
  }

  private int columnX(int column) {
    // Both branches give boardLeft for column 0.
    if (column>0) return boardLeft + marbleSize*column+column*gap;
    else return boardLeft + marbleSize*column;
  }

  // Handles main game logic
  public void run () {
    long nextClock = 0;
    long timeStart = 0, timeOut = 0;
    boolean first=true,matchCheck=true;

    drawReadyText();
    repaint();
    serviceRepaints();
    try {
      // Holds the "Ready...Go" text on screen for 2 s before play starts.
      Thread.sleep(2000);
    }
    catch (Exception ex2) {}
    while (!isStopped() && running) {
      // Keeps track of screen clock
      long currentTime = System.currentTimeMillis();
      if (first) {
        timeStart = currentTime;
        first = false;
      }
      // Check for time out
      timeOut += TICK_MS;
      elapsedTime += TICK_MS;
      timeLeft = levelTime - elapsedTime + bonusTime;
      // If the current time exceeds the scheduled execution time,
      // resets the scheduled execution time
      if (nextClock < currentTime + TICK_MS) {
        nextClock = currentTime + TICK_MS;
      }

      // Sleeps the thread until the next game interval
      // specified by 'nextClock'
      try {
        Thread.sleep(nextClock - currentTime);
      }
      catch (Exception ex) {}
      nextClock = System.currentTimeMillis() + TICK_MS;

      // Switches between the different phases of the game
      switch (phase)
      {
        case (DROP):
        {
          // Each dropped marble cuts 4 ms from the spawn waits, up to 1000 ms after 250 drops.
          int delayCut=Math.min(1000,marblesDropped * 4);
          // Flashes blinker at the spawn location
          if (action != ADVANCE) {
            // Flashes the blinker and starts dropping the marble
            // if no input is received in time
            if (nextClock - TICK_MS - timeStart > spawnLimit * 1000 - delayCut)
            {
              // Adding 10 hides the cell from drawBoard, so toggling makes the marble flash.
              if (blinkOn) {
                board[0][column] = board[0][column] + 10;
                blinkOn = false;
              } else {
                board[0][column] = board[0][column] - 10;
                blinkOn = true;
              }
              // after the spawn time limit, starts advancing the marble
              if (nextClock - TICK_MS - timeStart > (BLINK_MS - (delayCut + Math.min(1000,level * 150)))) {
                timeStart=nextClock;
                action = ADVANCE;
                // Strip the blink offset so a real color is moved down.
                if (row == 0 && board[0][column] > 10)
                  board[0][column] = board[0][column] - 10;
              }
            }
          }
          // Checks the action being performed
          if (action == 0) {
            // Adds a row of marbles from the bottom when the timer runs out
            if (timeOut >= timer) {
              // Row 1 is checked before the shift. A settled marble there would be pushed into row
              // 0, which ends the game.
              for (int c = 0; c < boardColumns; c++) {
                if (board[1][c] != 0 && board[1][c] <= 9)
                  phase = ENDGAME;
              }
              addBottomRow();
              timeOut = 0;
            }
            drawTimerBar(timeOut);
          }
          // Moves the marble one column to the left
          else if (action == 1) {
            // Moving left from column 0 wraps to column 6.
            int c = column - 1;
            if (c <= -1)
              c = 6;
            moveMarble(column, 0, c, 0, board[0][column]);
            column = c;
            action = 0;
          }
          // Advance piece downward one block at a time
          else if (action == ADVANCE) {
            // Down may be pressed while the marble is hidden, so restore its color first.
            if (board[row][column] > 10)
              board[row][column] = board[row][column] - 10;
            timeStart = 0;
            int r = row + 1;
            // The marble falls one row per tick while the cell below is empty and row 6 is not
            // passed.
            if (r <= 6 && board[r][column] == 0) {
              moveMarble(column, row, column, r, board[row][column]);
              row = r;
            } else {
              if (soundEnabled)
                sndDrop.play(1);
              // The landed marble is counted only now.
              marblesLeft++;
              marblesDropped++;
              score += 10;
              matchCheck=true;
              // Row 0 is included because the marble may have landed there.
              if (!clearMatches(0)) {
                matchCheck=false;
              }
              else {
                repaint();   serviceRepaints();
              }
              if (!isStopped()) {
                for (int c = 0; c < boardColumns; c++) {
                  // Any settled marble still in row 0 after clearing ends the game. This includes
                  // one that could not fall at all.
                  if (board[0][c] != 0 && board[0][c] <= 9)
                    phase = ENDGAME;
                }
                if (phase != ENDGAME) {
                  int sPiece = (random.nextInt() >>> 1) % maxColor + 1;
                  // With few marbles left, only colors still on the board are offered
                  if (marblesLeft<15) {
                    for (int n = 0; n < maxColor; n++) {
                      colorOnBoard[n] = false;
                    }
                    for (int i = 6; i >0; i--) {
                      for (int j = 0 ; j <boardColumns; j++) {
                        if (board[i][j] ==1) {
                          colorOnBoard[0]=true;
                        }
                        else if (board[i][j] ==2) {
                          colorOnBoard[1]=true;
                        }
                        else if (board[i][j] ==3) {
                          colorOnBoard[2]=true;
                        }
                        else if (board[i][j] ==4) {
                          colorOnBoard[3]=true;
                        }
                        else if (board[i][j] ==5) {
                          colorOnBoard[4]=true;
                        }
                        else if (board[i][j] ==6) {
                          colorOnBoard[5]=true;
                        }
                      }
                    }
                    // If no color is present, the random pick is kept; without this guard the loop
                    // below could never end.
                    if (colorOnBoard[0] || colorOnBoard[1] || colorOnBoard[2] || colorOnBoard[3] || colorOnBoard[4] || colorOnBoard[5]) {
                      while (true) {
                        if (colorOnBoard[sPiece-1])
                          break;
                        sPiece = (random.nextInt() >>> 1) % maxColor + 1;
                      }
                    }
                  }
                  // The queued marble spawns now, and the freshly drawn color becomes the preview.
                  board[0][startColumn] = nextMarble;
                  column = startColumn;
                  row = 0;
                  nextMarble=sPiece;
                  drawNextPreview(sPiece);
                }
              }
              chain = 0;
              action = 0;
              blinkOn = true;
              first = true;
            }
          }
          //	Move piece to the right
          else if (action == 3) {
            int c = column + 1;
            if (c >= boardColumns)
              c = 0;
            moveMarble(column, 0, c, 0, board[0][column]);
            column = c;
            action = 0;
          }
          // The game ends once 900 ms or less remain.
          if (timeLeft <= 900)
            phase = ENDGAME;
          // If no marbles are left on the board, the level is won
          if (marblesLeft == 0)
            phase = WINGAME;
          break;
        }
        case (ENDGAME):
        {
              // endGame sets stopped, so the loop exits after this frame.
              drawCenteredText("Game Over");
            drawEndButtons();
            endGame();
          break;
        }
        case (WINGAME):
        {
          drawCenteredText("You Win");
          drawEndButtons();
          endGame();
          break;
        }
      }

      // Check for matches
      if (matchCheck) {
        if (!clearMatches(1)) {
          matchCheck=false;
        }
      }
      drawHud();
      if (!isStopped())
        drawBoard();

      // Triggers paint() on the canvas
        repaint();   serviceRepaints();
    }
  }

  // Clears marbles for match of three or more
  private boolean clearMatches(int firstRow) {
    boolean matchFound = false;
    scan:
    for (int r = 6; r >=firstRow; r--) {
      for (int l = 0; l < boardColumns; l++) {
        // Reset for every start cell so each group is counted alone.
        chain = 0;
        if (board[r][l] != 0) {
          markConnected(l, r,board[r][l]);
          if (chain>=2) {
            matchFound = true;
            removeMarked();
            dropMarbles();
            unmarkAll();
            // A group of three (chain 2) earns 2000 ms and 20 points. A group of four earns 4000
            // ms and 40 points.
            bonusTime += (chain-1) * 2000;
            score += (chain-1) * 20;
            chain = 0;
            break scan;
          }
          // Group too small: restore the signs before trying the next cell.
          unmarkAll();
        }
      }
    }
    if (matchFound && soundEnabled)
      sndBreak.play(1);
    return matchFound;
  }

  // Paints the buffered screen
  public void paint(Graphics g){
    g.drawImage(boardBuffer, 0,0, Graphics.LEFT | Graphics.TOP);
  }

  // Draws the heads-up display
  private void drawHud() {
    int thisSec = timeLeft / 1000;
    bufferGraphics.setGrayScale(background);
    // Clears the text strip but not the preview square on the right.
    bufferGraphics.fillRect(0, 0, screenWidth - marbleSize - 2*gap, topMargin);
    bufferGraphics.setGrayScale(black);
    bufferGraphics.drawString("T: " + thisSec + " S: " + score+" L: "+level, 1, 1, Graphics.LEFT | Graphics.TOP);
  }

  // Draws the piece to be placed next
  private void drawNextPreview(int nextPiece) {
    bufferGraphics.setGrayScale(background);
    // The preview occupies the top right corner.
    bufferGraphics.fillRect(screenWidth - marbleSize - 2 * gap, 2, marbleSize, marbleSize);
    bufferGraphics.drawImage(images[nextPiece-1], screenWidth - marbleSize - 2 * gap, 2, Graphics.LEFT | Graphics.TOP);
  }

  // Draws the timer as a red, green, yellow bar at the top of the screen
  private void drawTimerBar(long t) {
    int w=0;
    // Example: timer 48800 and barWidth 151 with t = 24400 gives w = 75 - 4 = 71.
    if (t>0) w = (int)(t*barWidth/timer)-4;
    // t is 0 right after a row push, so the bar is emptied.
    if (t==0) {
      bufferGraphics.setGrayScale(background);
      bufferGraphics.fillRect(2, topMargin+3, barWidth-1, 7);
    }
    else if (t > timer * 3/4) {
      bufferGraphics.setColor(255, 0, 0);
      bufferGraphics.fillRect(2, topMargin+3, w,7);
    }
    else if (t >timer / 2) {
      bufferGraphics.setColor(255, 255, 0);
      bufferGraphics.fillRect(2,topMargin+3, w, 7);
    }
    else {
      bufferGraphics.setColor(0, 255, 0);
      bufferGraphics.fillRect(2,topMargin + 3, w,7);
    }
  }

  // Draws the game board
  private void drawBoard() {
    bufferGraphics.setGrayScale(background);
    bufferGraphics.fillRect(0, topMargin + 12, screenWidth,screenHeight - topMargin);
    bufferGraphics.drawImage(backgroundImage, boardXOffset, boardTop, Graphics.LEFT | Graphics.TOP);
    for (int r = 0; r < boardSize; r++) {
      for (int l = 0; l < boardColumns; l++) {
        if (board[r][l] != 0) {
          // Blinking cells (value above 9) are skipped, which produces the flash.
          if (board[r][l] <= 9) {
            int px = columnX(l);
            int py = rowY(r);
            bufferGraphics.drawImage(images[board[r][l] - 1], px, py, Graphics.LEFT | Graphics.TOP);
          }
        }
      }
    }
  }

  // Moves marble within the grid
  private void moveMarble(int column, int row, int endCol, int endRow, int color) {
    clearCell(column, row);
    board[endRow][endCol] =  color;
  }

  // Marks all marbles of the same color connected to board[y][x]
  // and counts them in chain
  private void markConnected(int x, int y, int color) {
    // Negating the visited cell keeps it from matching the positive color again, so no cell is
    // counted twice.
    board[y][x] *= -1;
    //Check right
    if (x < 6 && y >= 0 && y <= 7 && board[y][x + 1] == color) {
      chain++;
      markConnected(x + 1, y,color);
    }
    //Check left
    if (x > 0 && y >= 0 && y <= 7 && board[y][x - 1] == color) {
      chain++;
      markConnected(x - 1, y,color);
    }
    //Check down
    if (x >= 0 && x <= 6 && y < 6 && board[y + 1][x] == color) {
      chain++;
      markConnected(x, y + 1,color);
    }
    //Check up
    if (x >= 0 && x <= 6 && y > 0 && board[y - 1][x] == color) {
      chain++;
      markConnected(x, y - 1,color);
    }
  }

  // Unmarks all of the marked blocks
  private void unmarkAll() {
    for (int i = 0; i < boardSize; i++) {
      for (int j = 0; j < boardColumns; j++) {
        if (board[i][j] < 0) {
          board[i][j] *= -1;
        }
      }
    }
  }

  // Removes the marked blocks
  private void removeMarked() {
    for (int i = 0; i < boardSize; i++) {
      for (int j = 0; j < boardColumns; j++) {
        // Only cells negated by markConnected are removed, each lowering marblesLeft.
        if (board[i][j] < 0) {
          board[i][j] = 0;
          clearCell(j, i);
          marblesLeft--;
        }
      }
    }
  }

  // Moves marbles down if there is a space under them
  private void dropMarbles() {
    boolean recheck = true;
    while (recheck) {
      recheck = false;
      // Rows 5..1 fall. A marble in row 0 never falls, and passes repeat until nothing moves.
      for (int s = boardSize - 2; s >= 1; s--) {
        for (int t = 0; t < boardColumns; t++) {
          if (board[s + 1][t] == 0 && board[s][t] != 0) {
            moveMarble(t, s, t, s + 1, board[s][t]);
            recheck = true;
          }
        }
      }
    }
  }

  // Removes the marble from the given cell
  private void clearCell(int x, int y) {
    board[y][x] = 0;
  }

  // Adds a row of marbles from the bottom
  private void addBottomRow() {
    int color=1;
    // Ascending order empties each row before the row below moves into it. Row 0 is overwritten
    // only where row 1 is occupied.
    for (int r = 1; r < boardSize; r++) {
      for (int l = 0; l < boardColumns; l++) {
        if (board[r][l]!=0)
          moveMarble(l, r, l, r - 1, board[r][l]);
      }
    }
    for (int l = 0; l < boardColumns; l++) {
      boolean check=true;
      // A new color is redrawn until it differs from its left neighbor and from the cell above, so
      // no new pair forms.
      while(check==true) {
        check=false;
        color = (random.nextInt() >>> 1) % maxColor + 1;
        if (l!=0) {
          if (color == board[6][l-1]||color == board[5][l]) {
            check=true;
          }
        }
        else {
          if (color == board[5][l]) {
            check=true;
          }
        }
      }
      board[6][l] = color;
    }
    // The new bottom row always adds 7 marbles.
    marblesLeft += boardColumns;
    if (soundEnabled)
      sndShuffle.play(1);
  }

  // Returns true if the game is currently in a stopped state
  private boolean isStopped() {
    return stopped;
  }

  private void drawReadyText() {
    bufferGraphics.setGrayScale(black);
    bufferGraphics.drawString("Ready...Go", screenWidth/2, screenHeight/2,
                              Graphics.HCENTER | Graphics.TOP);
  }
  private void drawEndButtons() {
    bufferGraphics.setGrayScale(black);
    bufferGraphics.drawString("Exit", 1, screenHeight-fontHeight-1,
                              Graphics.LEFT | Graphics.TOP);
      bufferGraphics.drawString("Go", screenWidth-15, screenHeight-fontHeight-1,
                              Graphics.LEFT | Graphics.TOP);
  }
  // Draw a centered message
  private void drawCenteredText(String text) {
    bufferGraphics.setGrayScale(black);
    bufferGraphics.drawString(text, screenWidth/2, screenHeight/2,
                              Graphics.HCENTER | Graphics.TOP);
  }

  // Ends the game
  public void endGame() {
    // A null runner lets keyPressed act on the soft keys.
    runner = null;
    stopped = true;
    // The end screen is shown only after winning level 2.
    if (level==2 && phase==WINGAME) app.showEnd(1);
  }

  // Restarts the game at level one if game over, otherwise continues
  void restartGame() {
    timeLeft = levelTime;
    // A win advances the level; a loss restarts at level 1. Score is reset either way.
    if (phase==WINGAME)
      level++;
    else
      level=1;
    score = 0;
    chain = 0;
    elapsedTime = 0;
    bonusTime = 0;
    bufferGraphics.setGrayScale(background);
    bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
    resetLevel();
    // A stopped run loop has already exited, so a new thread is needed.
    if (stopped) {
      stopped = false;
      startThread();
    }
    stopped = false;
    running = true;
  }

  // Starts the animation thread
  synchronized void startThread() {
    running = true;
    runner = new Thread(this);
    runner.start();
  }

  // Pauses the animation thread
  void stopThread() {
    // The run loop exits at its next check; the thread is not interrupted.
    running = false;
  }

  // Destroys objects associated with the game's state
  void releaseResources() {
    sndShuffle = null;
    sndBreak = null;
    sndDrop = null;
    app.destroyApp(true);
  }

  // getter for running
  public boolean isRunning() {
    return running;
  }

  // Handles keystrokes for the GameCanvas object
  public void keyPressed(int keyCode) {
    // Only one move is queued at a time, and the run loop consumes it on the next tick.
    if (action == 0) {
      switch(getGameAction(keyCode)) {
        case  (LEFT):
              action=1;
            idle=false;
            break;
        case (DOWN):
            action=ADVANCE;
            idle=false;
            break;
        case (RIGHT):
            action=3;
            idle=false;
            break;
        default:
          break;
      }
    }
    // The soft keys act only after endGame has cleared runner.
    if (runner == null && keyCode == KEY_SOFTKEY2)
      restartGame();
    else if (runner == null && keyCode == KEY_SOFTKEY1) {
      running = false;
      runner = null;
      app.exitApp();
    }
    // The 7 key toggles sound at any time.
    if (keyCode == KEY_NUM7)
      soundEnabled = !soundEnabled;
  }

}
