/*
 * Plays the Marbles MIDlet end to end under MicroEmulator's windowless host. Each test starts the
 * MIDlet through Headless.main and presses keys through the display. It reads or rewrites the game
 * canvas's private fields and calls its methods by reflection, to lay out boards and to check
 * scores, phases and timers. The game moves on its own runner thread, so each check that follows a
 * key goes through waitFor, which polls the condition. Tones are caught from the log into one
 * shared list, which tests clear before the keys whose tones they count.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.log.Logger;

/**
 * Plays Marbles as MicroEmulator runs it with no window: the host starts the
 * MIDlet, keys go to the current canvas, results are read from the game.
 */
public class MarblesTest {

  /**
   * On the title SOFT1 opens help and SOFT2 starts the game; after a game ends, SOFT2 is Go and
   * SOFT1 leaves the MIDlet.
   */
  static final int SOFT1 = -6, SOFT2 = -7;
  /**
   * ENDGAME and WINGAME are compared with the game's phase field once its runner thread has
   * stopped.
   */
  static final int LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT, ENDGAME = 4, WINGAME = 5;
  /**
   * Vector, being synchronized, lets the logger add lines while a test thread clears and reads the
   * list.
   */
  static final List<String> sounds = new Vector<String>();

  static {
    // Keeps only messages beginning "Sound: ", so the tests count tones and not other log output.
    Logger.addAppender(e -> {
      if (e.getMessage().startsWith("Sound: "))
        sounds.add(e.getMessage());
    });
  }

  @Test
  public void titleKeysOpenHelpOrStartTheGame() throws Exception {
    start();
    assertNotNull(get(current(), "logoImage"));
    key(SOFT1);
    waitFor(() -> screen().equals("HelpCanvas"));
    assertNotNull(get(current(), "helpImage"));
    key(SOFT2);
    waitFor(() -> screen().equals("GameCanvas"));
    // Starts again to check that SOFT2 on the title goes straight to the game.
    start();
    key(SOFT2);
    waitFor(() -> screen().equals("GameCanvas"));
  }

  @Test
  public void marbleMovesWrapsAndLandsOnTheFirstFilledCell() throws Exception {
    Object game = startGame();
    int[][] board = board(game);
    assertEquals(3, get(game, "column"));
    assertTrue(board[0][3] >= 1 && board[0][3] <= 6);
    set(game, "nextMarble", 2);
    // From column 3: right to 4, 5 and 6, then right wraps to 0, and left wraps back to 6, then 5.
    move(game, RIGHT, 4);
    move(game, RIGHT, 5);
    move(game, RIGHT, 6);
    move(game, RIGHT, 0);
    move(game, LEFT, 6);
    move(game, LEFT, 5);
    drop(game, 1, 10);
    assertEquals("lands on the level's marble in column 5", 1, board[5][5]);
    assertEquals(4, board[6][5]);
    assertEquals("the next marble comes in", 2, board[0][3]);
    // The new marble's value goes above 10 while it blinks.
    waitFor(() -> board[0][3] > 10);
    // 20 is 10 for the drop made here plus 10 for the drop the game makes by itself.
    waitFor(() -> (Integer) get(game, "score") == 20);
    assertEquals("after blinking it drops by itself", 2, board[3][3]);
  }

  @Test
  public void chainsOfThreeClearAndMarblesAboveFall() throws Exception {
    Object game = startGame();
    int[][] board = board(game);
    clear(board);
    // Dropping colour 1 into column 2 makes four in a row across columns 0 to 3; the 2s above
    // columns 0 and 3 then fall into the emptied cells.
    board[6][0] = 1; board[6][1] = 1; board[6][3] = 1;
    board[5][0] = 2; board[5][3] = 2;
    board[6][5] = 3; board[6][6] = 3;
    set(game, "marblesLeft", 7);
    move(game, LEFT, 2);
    drop(game, 1, 50);
    // Four marbles cleared: 10 for the drop plus 20 for each of the third and fourth, 10 + 40 =
    // 50.
    assertEquals("10 a drop, 20 for each marble past the second", 50, get(game, "score"));
    assertEquals(4000, get(game, "bonusTime"));
    assertArrayEquals("greens fell, the blue pair stays", new int[] {2, 0, 0, 2, 0, 3, 3}, board[6]);
    assertArrayEquals(new int[7], board[5]);
    assertEquals(4, get(game, "marblesLeft"));
  }

  @Test
  public void key7TurnsTheSoundsOffAndOn() throws Exception {
    Object game = startGame();
    sounds.clear();
    drop(game, 1, 10);
    assertTrue(sounds.contains("Sound: 1000 Hz, 200 ms"));
    // Key 7 toggles sound; the list is cleared after the toggle, so only tones from the muted drop
    // are counted.
    key(Canvas.KEY_NUM7);
    sounds.clear();
    drop(game, 3, 20);
    assertEquals(0, sounds.size());
    key(Canvas.KEY_NUM7);
    drop(game, 5, 30);
    assertEquals(1, sounds.size());
  }

  @Test
  public void gameOverComesFromTheTopRowTheTimeAndTheRisingRows() throws Exception {
    Object game = startGame();
    int[][] board = board(game);
    set(game, "level", 2);
    // Rows 1 to 6 of column 3 alternate 2, 1, 2, 1, 2, 1, so no three match and the dropped marble
    // stays in row 0.
    for (int r = 1; r < 7; r++)
      board[r][3] = r % 2 + 1;
    key(keyCode(Canvas.DOWN));
    waitFor(() -> get(game, "runner") == null);
    assertEquals("a marble left in the top row", ENDGAME, get(game, "phase"));
    goAgain(game);
    assertEquals("Go after Game Over is level 1", 1, get(game, "level"));
    assertEquals(0, get(game, "score"));
    assertEquals(2, board(game)[4][3]);

    set(game, "elapsedTime", 99000);
    waitFor(() -> get(game, "runner") == null);
    assertEquals("the time ran out", ENDGAME, get(game, "phase"));
    goAgain(game);

    // Rows taken before the rise, to compare with the rows one higher after it.
    int[] bottom = board(game)[6].clone(), row4 = board(game)[4].clone();
    sounds.clear();
    set(game, "timer", 750L);
    waitFor(() -> board(game)[3][3] != 0);
    assertArrayEquals("the board moves up a row", bottom, board(game)[5]);
    assertArrayEquals(row4, board(game)[3]);
    for (int c = 0; c < 7; c++)
      assertTrue(board(game)[6][c] != 0);
    assertTrue(sounds.contains("Sound: 750 Hz, 300 ms"));
    waitFor(() -> get(game, "runner") == null);
    assertEquals("a row pushed while row 1 is filled", ENDGAME, get(game, "phase"));
    MIDletBridge.getMIDletAccess().pauseApp();
    MIDletBridge.getMIDletAccess().startApp();
    assertNull("an ended game stays ended after a pause", get(game, "runner"));
    // SOFT1 after the ended game makes the host leave Marbles.
    key(SOFT1);
    waitForExit();
  }

  @Test
  public void clearedBoardWinsAndLevelTwoLeadsToTheEndScreen() throws Exception {
    Object game = startGame();
    winLevel(game);
    goAgain(game);
    assertEquals("Go after You Win is the next level", 2, get(game, "level"));
    // Each levelPattern row is one level, kept as a flat 7 by 7 array read row by row: level 2 is
    // index 1, and cell (r, c) is at r * 7 + c. Row 0 holds the falling marble, so it is skipped.
    int[][] layout = (int[][]) get(game, "levelPattern");
    int[][] board = board(game);
    for (int r = 1; r < 7; r++)
      for (int c = 0; c < 7; c++)
        assertEquals(layout[1][r * 7 + c], board[r][c]);
    winLevel(game);
    waitFor(() -> screen().equals("EndCanvas"));
    assertNotNull(get(current(), "endImage"));
    key(SOFT2);
    waitForExit();
  }

  @Test
  public void pauseStopsTheGameAndStartAppCarriesItOn() throws Exception {
    Object game = startGame();
    drop(game, 1, 10);
    Thread runner = (Thread) get(game, "runner");
    MIDletBridge.getMIDletAccess().pauseApp();
    // Pausing has to stop the runner thread, which is given up to a second to finish.
    runner.join(1000);
    assertFalse(runner.isAlive());
    int[][] before = deepCopy(board(game));
    int elapsed = (Integer) get(game, "elapsedTime");
    // elapsedTime must stay frozen across 300 ms of pause.
    Thread.sleep(300);
    assertEquals(elapsed, get(game, "elapsedTime"));
    MIDletBridge.getMIDletAccess().startApp();
    assertEquals("GameCanvas", screen());
    assertTrue(((Thread) get(game, "runner")).isAlive());
    assertArrayEquals(before, board(game));
    assertEquals(10, get(game, "score"));
    // A move after startApp shows that keys work again.
    move(game, LEFT, 2);
  }

  @Test
  public void bothScreenSizesLayTheBoardOnScreen() throws Exception {
    // The default screen fits marbles of 22 pixels; a 128 by 128 screen fits 12.
    checkLayout(startGame(), 22);
    checkLayout(startGame("--resizableDevice", "128", "128"), 12);
  }

  // Checks the marble size and that the bottom right marble is drawn on screen in its colour
  private void checkLayout(Object game, int marbleSize) throws Exception {
    Canvas canvas = (Canvas) game;
    assertEquals(marbleSize, get(game, "marbleSize"));
    int x = (Integer) call(game, "columnX", 6), y = (Integer) call(game, "rowY", 6);
    assertTrue(x + marbleSize <= canvas.getWidth() && y + marbleSize <= canvas.getHeight());
    board(game)[6][6] = 3;
    // Gives the game thread time to redraw boardBuffer with the new marble.
    Thread.sleep(2400);
    int[] pixel = new int[1];
    ((javax.microedition.lcdui.Image) get(game, "boardBuffer")).getRGB(pixel, 0, 1, x + 1, y + 1, 1, 1);
    // The mask drops the alpha byte, so only the RGB value is compared.
    assertEquals(0x283cdc, pixel[0] & 0xffffff);
  }

  // Clears the board but for two reds, and drops a third beside them
  private void winLevel(Object game) throws Exception {
    int[][] board = board(game);
    clear(board);
    // Two reds plus the red moved into column 2 make three; they clear every marble left.
    board[6][0] = 1; board[6][1] = 1;
    set(game, "marblesLeft", 2);
    board[0][3] = 1;
    move(game, LEFT, 2);
    key(keyCode(Canvas.DOWN));
    waitFor(() -> get(game, "runner") == null);
    assertEquals(WINGAME, get(game, "phase"));
  }

  // Waits for the host to end the MIDlet
  private void waitForExit() throws Exception {
    // The host is done once the current MIDlet is no longer Marbles.
    waitFor(() -> !"Marbles".equals(MIDletBridge.getCurrentMIDlet().getClass().getName()));
  }

  // Presses Go and waits for the new game to start
  private void goAgain(Object game) throws Exception {
    key(SOFT2);
    // A new runner thread shows that the next game is under way.
    waitFor(() -> get(game, "runner") != null);
  }

  // Drops the current marble in the given colour and waits for the score to reach score
  private void drop(Object game, int colour, int score) throws Exception {
    // Overwrites the falling marble's top-row cell to fix its colour.
    board(game)[0][(Integer) get(game, "column")] = colour;
    key(keyCode(Canvas.DOWN));
    // Also waits for action to be 0, so the next key isn't sent mid-step.
    waitFor(() -> (Integer) get(game, "score") == score && (Integer) get(game, "action") == 0);
  }

  // Presses a direction and waits for the marble to reach column
  private void move(Object game, int direction, int column) throws Exception {
    key(keyCode(direction));
    waitFor(() -> (Integer) get(game, "column") == column && (Integer) get(game, "action") == 0);
  }

  private Object startGame(String... args) throws Exception {
    start(args);
    key(SOFT2);
    waitFor(() -> screen().equals("GameCanvas"));
    return current();
  }

  private void start(String... args) throws Exception {
    // The MIDlet's class name goes after any host options.
    String[] all = new String[args.length + 1];
    System.arraycopy(args, 0, all, 0, args.length);
    all[args.length] = "Marbles";
    Headless.main(all);
    waitFor(() -> screen().equals("TitleCanvas"));
  }

  private static DisplayAccess display() {
    return MIDletBridge.getMIDletAccess().getDisplayAccess();
  }

  private static Displayable current() {
    return display().getCurrent();
  }

  private static String screen() {
    Displayable d = current();
    // An empty name when nothing is shown keeps the equals checks inside waitFor from throwing.
    return d == null ? "" : d.getClass().getName();
  }

  private static void key(int keyCode) {
    display().keyPressed(keyCode);
  }

  private static int keyCode(int gameAction) {
    // Asks the canvas for the device's code for the game action, instead of assuming one.
    return ((Canvas) current()).getKeyCode(gameAction);
  }

  private static void clear(int[][] board) {
    for (int[] row : board)
      java.util.Arrays.fill(row, 0);
  }

  private static int[][] deepCopy(int[][] board) {
    // Copies each row, so later writes to the board don't reach the copy.
    int[][] copy = new int[board.length][];
    for (int r = 0; r < board.length; r++)
      copy[r] = board[r].clone();
    return copy;
  }

  private static int[][] board(Object game) {
    return (int[][]) get(game, "board");
  }

  private static Field field(Object o, String name) throws NoSuchFieldException {
    // getDeclaredField searches only the runtime class, so the field must be declared on the
    // game's own class and not inherited.
    Field f = o.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f;
  }

  private static Object get(Object o, String name) {
    try {
      return field(o, name).get(o);
    } catch (Exception e) {
      // Wrapped as an AssertionError so get can be used inside waitFor lambdas, which can't throw
      // checked exceptions.
      throw new AssertionError(e);
    }
  }

  private static void set(Object o, String name, Object value) throws Exception {
    field(o, name).set(o, value);
  }

  private static Object call(Object o, String name, int arg) throws Exception {
    // Finds only a method taking a single int.
    java.lang.reflect.Method m = o.getClass().getDeclaredMethod(name, int.class);
    m.setAccessible(true);
    return m.invoke(o, arg);
  }

  private static void waitFor(BooleanSupplier condition) throws InterruptedException {
    // Fails with "timed out" after 15 seconds and polls every 10 ms until then.
    long end = System.currentTimeMillis() + 15000;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      Thread.sleep(10);
    }
  }
}
