/*
 * Drives GameScreen.instance set up as MyJMain.main does it (frame, panel, back buffer, init),
 * with input fed through its listener methods and each loop step run through its own tick. The
 * loop thread is not started, so every step is taken by the test. Runs in target/test-work, where
 * data.dat is removed after each test.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.EventQueue;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.Method;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Drives the game as a single-threaded harness. setUp rebuilds the window and back buffer through
 * private MyJMain steps reached by reflection. Each test then feeds made-up key, mouse, wheel and
 * window events straight into the listener methods. Nothing moves until step runs tick, so every
 * assertion reads game fields after an exact count of steps. GameScreen and MyJMain keep static
 * state that carries from one test to the next, so tearDown leaves windowed mode, disposes the
 * frame and clears the buffer and the saved file.
 */
class GameScreenTest {
  /**
   * The path is relative, so it resolves against the working directory; deleting it before the
   * first test keeps a file from an earlier run from seeding that test's menu values.
   */
  static final File DATA = new File("data.dat");
  /**
   * A fresh object per test, also stored in GameScreen.instance so static code and the test read
   * the same state.
   */
  GameScreen g;

  @BeforeAll
  static void parkPointer() throws Exception {
    DATA.delete();
    // The real pointer stays away from the window, so only the test's mouse events hover rows.
    new Robot().mouseMove(0, 0);
  }

  @BeforeEach
  void setUp() throws Exception {
    GameScreen.instance = g = new GameScreen();
    call(MyJMain.class, "setupWindow");
    // A fixed spot keeps the window clear of the pointer parked at 0,0 in parkPointer, so the real
    // pointer never hovers a menu row.
    MyJMain.frame.setLocation(128, 64);
    call(MyJMain.class, "packAndShow");
    // Follows the startup order: the window is shown first, then the back buffer and its graphics
    // are made, then init runs.
    GameScreen.backBuffer = GameScreen.getVolatileImage();
    GameScreen.bufferGraphics = GameScreen.getBackBufferGraphics();
    g.init();
    // Drains events queued while the window opened, so they cannot land during the test's first
    // step.
    settle();
  }

  @AfterEach
  void tearDown() throws Exception {
    // Full screen is static and changes the frame's decoration, so leaving it on would carry into
    // the next setupWindow.
    if (MyJMain.fullScreen) {
      MyJMain.toggleFullScreen();
    }
    MyJMain.frame.dispose();
    settle();
    GameScreen.backBuffer = null;
    DATA.delete();
  }

  /**
   * Looks only at methods declared on the class itself, not inherited ones, and invokes the first
   * whose name matches, so overloads cannot be told apart. A Class target gets a static call with
   * a null receiver. Anything the invoked method throws arrives wrapped in
   * InvocationTargetException.
   */
  static Object call(Object target, String name, Object... args) throws Exception {
    Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
    for (Method m : type.getDeclaredMethods()) {
      if (m.getName().equals(name)) {
        m.setAccessible(true);
        return m.invoke(target instanceof Class ? null : target, args);
      }
    }
    throw new NoSuchMethodException(name);
  }

  static void settle() throws Exception {
    // An empty task run by invokeAndWait returns only after every event queued before it has run;
    // it must not be called from the event thread itself.
    EventQueue.invokeAndWait(() -> { });
  }

  /**
   * Drains pending events before each tick so listener work queued by the window lands in order.
   */
  void step(int steps) throws Exception {
    for (int i = 0; i < steps; i++) {
      settle();
      // Clearing focusLost keeps steps running even if the system deactivates the real window
      // mid-test; the pause test reads focusLost right after windowDeactivated, before any step
      // clears it.
      g.focusLost = false;
      call(g, "tick");
    }
  }

  KeyEvent keyEvent(int id, int code) {
    return new KeyEvent(MyJMain.frame, id, 0, 0, code, KeyEvent.CHAR_UNDEFINED);
  }

  void hold(int code) {
    g.keyPressed(keyEvent(KeyEvent.KEY_PRESSED, code));
  }

  void release(int code) {
    g.keyReleased(keyEvent(KeyEvent.KEY_RELEASED, code));
  }

  /**
   * Press and release both happen before the tick, so a code takes effect only through what the
   * listeners record. Keys that must stay down across steps use hold, step and release instead.
   */
  void key(int... codes) throws Exception {
    for (int code : codes) {
      hold(code);
      release(code);
      step(1);
    }
  }

  MouseEvent mouse(int id, int x, int y, int button) {
    return new MouseEvent(MyJMain.panel, id, 0, 0, x, y, 1, false, button);
  }

  void moveMouse(int x, int y) {
    g.mouseMoved(mouse(MouseEvent.MOUSE_MOVED, x, y, 0));
  }

  void click(int x, int y, int button) throws Exception {
    // Hovering first makes the hovered row match the click point before the press arrives.
    moveMouse(x, y);
    g.mousePressed(mouse(MouseEvent.MOUSE_PRESSED, x, y, button));
    g.mouseReleased(mouse(MouseEvent.MOUSE_RELEASED, x, y, button));
    step(1);
  }

  void wheel(int notches) throws Exception {
    // Sent at a fixed point with one unit per notch. A positive count scrolls down, as wheel(3)
    // takes the instructions from 22 to 25.
    g.mouseWheelMoved(new MouseWheelEvent(MyJMain.panel, MouseEvent.MOUSE_WHEEL, 0, 0, 500, 400, 0, false,
        MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, notches));
    step(1);
  }

  void startGame() throws Exception {
    key(KeyEvent.VK_ENTER);
    // Checked here so a failed start shows up at the start rather than as a later gameplay
    // failure.
    assertEquals(GameScreen.GAME_SCREEN, g.screenState);
  }

  void addObject(int type, int... stats) throws Exception {
    // The varargs array reaches the game method as a single int[] argument.
    call(g, "addObject", type, stats);
  }

  @Test
  void startOpensTheWindowOnTheMainMenu() throws Exception {
    // main builds its own window, so the one from setUp is disposed first.
    MyJMain.frame.dispose();
    MyJMain.main(new String[0]);
    GameScreen started = GameScreen.instance;
    settle();
    assertEquals("Ultra Blaster", MyJMain.frame.getTitle());
    assertTrue(MyJMain.frame.isShowing());
    assertEquals(GameScreen.MAIN_MENU, started.screenState);
    assertEquals(2, started.menuValues[1]);
    assertEquals("Normal", GameScreen.difficultyNames[started.menuValues[1]]);
    // The started loop thread is left idle on its disposed window.
    MyJMain.frame.dispose();
    settle();
    // Marking focus lost leaves that loop idle, and the test's own object and window are put back
    // so tearDown disposes a live frame.
    started.focusLost = true;
    GameScreen.instance = g;
    call(MyJMain.class, "setupWindow");
    call(MyJMain.class, "packAndShow");
  }

  @Test
  void mainMenuMovesRowsAndCyclesValuesButTheDemoKeepsTheStandardShip() throws Exception {
    key(KeyEvent.VK_S);
    assertEquals(1, g.menuSelection);
    key(KeyEvent.VK_D, KeyEvent.VK_RIGHT);
    assertEquals(4, g.menuValues[1]);
    key(KeyEvent.VK_A, KeyEvent.VK_LEFT, KeyEvent.VK_LEFT, KeyEvent.VK_LEFT, KeyEvent.VK_LEFT);
    assertEquals(7, g.menuValues[1], "difficulty wraps below 0 to 7");
    key(KeyEvent.VK_D);
    assertEquals(0, g.menuValues[1], "and above 7 to 0");
    key(KeyEvent.VK_UP, KeyEvent.VK_W);
    assertEquals(6, g.menuSelection, "moving up from the first row wraps to the last");
    key(KeyEvent.VK_DOWN, KeyEvent.VK_DOWN, KeyEvent.VK_DOWN);
    assertEquals(2, g.menuSelection);
    key(KeyEvent.VK_A);
    assertEquals(5, g.menuValues[2]);
    moveMouse(500, 210);
    step(1);
    assertEquals(1, g.menuSelection, "hovering selects the row under the mouse");
    key(KeyEvent.VK_S);
    assertEquals(1, g.menuSelection, "keys do not move a hovered selection");
    click(500, 210, MouseEvent.BUTTON1);
    assertEquals(1, g.menuValues[1], "clicking an option row steps its value");
    // Clicking the start row starts at once. The assertions show the demo resets the ship choice
    // to 0 while keeping the difficulty stepped by the click.
    click(500, 150, MouseEvent.BUTTON1);
    assertEquals(GameScreen.GAME_SCREEN, g.screenState);
    assertEquals(0, g.menuValues[2]);
    assertEquals(0, g.craft);
    assertEquals(1, g.difficulty);
  }

  @Test
  void windowRowTogglesFullScreenInMainAndPauseMenus() throws Exception {
    // Three S presses reach the window row; its value is mirrored in pauseValues[2], and the pause
    // menu's window row is mirrored back in menuValues[3].
    key(KeyEvent.VK_S, KeyEvent.VK_S, KeyEvent.VK_S, KeyEvent.VK_D);
    assertTrue(MyJMain.fullScreen);
    assertTrue(MyJMain.frame.isUndecorated());
    assertEquals(1, g.pauseValues[2]);
    key(KeyEvent.VK_ENTER);
    assertFalse(MyJMain.fullScreen);
    assertEquals(0, g.pauseValues[2]);
    // W three times returns to row 0, Enter starts the game, and Escape pauses it.
    key(KeyEvent.VK_W, KeyEvent.VK_W, KeyEvent.VK_W, KeyEvent.VK_ENTER, KeyEvent.VK_ESCAPE);
    assertEquals(GameScreen.PAUSE_SCREEN, g.screenState);
    key(KeyEvent.VK_S, KeyEvent.VK_S, KeyEvent.VK_RIGHT);
    assertTrue(MyJMain.fullScreen);
    assertEquals(1, g.menuValues[3]);
    key(KeyEvent.VK_LEFT);
    assertFalse(MyJMain.fullScreen);
    assertEquals(0, g.menuValues[3]);
  }

  @Test
  void instructionsScrollWithinBoundsAndReturn() throws Exception {
    moveMouse(500, 600);
    // The pointer is moved off afterwards so hovering cannot steer the instruction screen's keys.
    click(500, 600, MouseEvent.BUTTON1);
    moveMouse(0, 0);
    assertEquals(GameScreen.INSTRUCTION_SCREEN, g.screenState);
    key(KeyEvent.VK_UP);
    assertEquals(0, g.instructionScroll);
    // The numbers fit a page of 20 lines and one line per key or notch: 0+20+1+1 is 22, three
    // notches give 25, and 25-20-1 is 4.
    key(KeyEvent.VK_PAGE_DOWN, KeyEvent.VK_DOWN, KeyEvent.VK_S);
    assertEquals(22, g.instructionScroll);
    wheel(3);
    assertEquals(25, g.instructionScroll);
    key(KeyEvent.VK_PAGE_UP, KeyEvent.VK_W);
    assertEquals(4, g.instructionScroll);
    // Scrolling is clamped at both ends: END then PAGE_DOWN stays at the maximum, and UP or a
    // negative wheel at the top stays at 0.
    key(KeyEvent.VK_END, KeyEvent.VK_PAGE_DOWN);
    assertEquals(g.maxInstructionScroll, g.instructionScroll);
    assertTrue(g.maxInstructionScroll > 20);
    key(KeyEvent.VK_HOME);
    assertEquals(0, g.instructionScroll);
    wheel(-5);
    assertEquals(0, g.instructionScroll);
    key(KeyEvent.VK_ESCAPE);
    assertEquals(GameScreen.MAIN_MENU, g.screenState);
    key(KeyEvent.VK_ENTER);
    assertEquals(GameScreen.INSTRUCTION_SCREEN, g.screenState, "Enter opens the selected row 4 again");
    key(KeyEvent.VK_ENTER);
    assertEquals(GameScreen.MAIN_MENU, g.screenState);
  }

  @Test
  void registrationRowTakesUpToEightCharactersAndAWrongKeyKeepsTheDemo() throws Exception {
    // Two UPs from row 0 wrap to row 5, the registration row.
    key(KeyEvent.VK_UP, KeyEvent.VK_UP, KeyEvent.VK_ENTER);
    assertTrue(g.enteringKey);
    // Digits and letters are typed, so W and S add text instead of moving rows; SPACE and MINUS
    // are dropped.
    key(KeyEvent.VK_1, KeyEvent.VK_S, KeyEvent.VK_W, KeyEvent.VK_SPACE, KeyEvent.VK_MINUS, KeyEvent.VK_Z);
    assertEquals("1SWZ", g.registrationInput, "W and S are typed, other keys ignored");
    assertEquals(5, g.menuSelection);
    // BACK_SPACE and LEFT each delete one character, taking 1SWZ to 1S.
    key(KeyEvent.VK_BACK_SPACE, KeyEvent.VK_LEFT);
    assertEquals("1S", g.registrationInput);
    // Only six of the eight keys fit the eight-character limit, so E and F are dropped.
    key(KeyEvent.VK_0, KeyEvent.VK_9, KeyEvent.VK_A, KeyEvent.VK_B, KeyEvent.VK_C, KeyEvent.VK_D, KeyEvent.VK_E, KeyEvent.VK_F);
    assertEquals("1S09ABCD", g.registrationInput);
    key(KeyEvent.VK_ENTER);
    assertEquals("", g.registrationInput);
    assertNotEquals(209976018, g.fullVersionKey);
    assertEquals(GameScreen.MAIN_MENU, g.screenState);
    key(KeyEvent.VK_7, KeyEvent.VK_DOWN);
    assertFalse(g.enteringKey, "moving away abandons the entry");
    assertEquals("", g.registrationInput);
    assertEquals(6, g.menuSelection);
  }

  @Test
  void playMovesFiresAndUsesItems() throws Exception {
    startGame();
    assertEquals(10, g.playerStats[1]);
    // A pickup is placed at x 2048 to check that it wraps along with the field.
    addObject(6, 0, 2048, 102400, 6, 1800, 0);
    hold(KeyEvent.VK_D);
    step(3);
    release(KeyEvent.VK_D);
    // Three steps at 5 per step give 944-15. The pickup moves 5461 per step, and the wrap adds
    // 966656, which is 944 << 10.
    assertEquals(944 - 15, g.playerStats[24], "moving right scrolls the field left, wrapping at 944");
    assertEquals(966656 + 2048 - 3 * 5461, g.objects[6][0][1], "a pickup wraps with the field");
    hold(KeyEvent.VK_UP);
    hold(KeyEvent.VK_DOWN);
    step(1);
    release(KeyEvent.VK_UP);
    release(KeyEvent.VK_DOWN);
    assertEquals(6, g.playerStats[25], "up wins over down");

    // Each volley takes 9216 from slot[2], so the 10-volley value shows how many shots were fired.
    int[] slot = g.objects[8][0];
    assertEquals(0, slot[1]);
    slot[2] = 9216 * 10;
    moveMouse(700, 367);
    // Pressed without release so the button stays held through the following steps.
    g.mousePressed(mouse(MouseEvent.MOUSE_PRESSED, 700, 367, MouseEvent.BUTTON1));
    step(1);
    assertEquals(1, g.objectCounts[4]);
    assertEquals(9216 * 9, slot[2]);
    assertTrue(g.objects[4][0][3] > 0, "the shot flies towards the mouse");
    step(4);
    // Four more held steps fire no second volley; after release, five steps fire none either.
    assertEquals(9216 * 8, slot[2], "the next volley waits for the cooldown");
    g.mouseReleased(mouse(MouseEvent.MOUSE_RELEASED, 700, 367, MouseEvent.BUTTON1));
    step(5);
    assertEquals(9216 * 8, slot[2]);

    g.playerStats[22] = 5; // shield
    g.playerStats[23] = 2;
    click(700, 367, MouseEvent.BUTTON3);
    // The shield lasts until 240 steps after the step it was used; playerStats[5] has already
    // moved one past that step.
    assertEquals(g.playerStats[5] - 1 + 240, g.playerStats[6]);
    assertEquals(1, g.playerStats[23], "using an item takes it from the store");
    g.playerStats[22] = 0; // blast rocket
    int launched = g.objectCounts[5];
    click(700, 367, MouseEvent.BUTTON3);
    assertEquals(launched + 1, g.objectCounts[5]);
    assertEquals(0, g.playerStats[23]);
    click(700, 367, MouseEvent.BUTTON3);
    assertEquals(launched + 1, g.objectCounts[5], "an empty store launches nothing");
  }

  @Test
  void spaceUsesTheSpecialOfFullVersionCraftsStartedBehindTheCheck() throws Exception {
    // Each pass starts a game, toggles the special, then goes back through the pause menu's row 1
    // to the main menu.
    for (int craft : new int[] { 2, 4, 5 }) {
      g.craft = craft;
      key(KeyEvent.VK_ENTER);
      assertEquals(craft, g.craft, "the demo start keeps the craft set by the test");
      key(KeyEvent.VK_SPACE);
      assertEquals(8, g.playerStats[3] & 8, "Space toggles the mode of craft " + craft);
      key(KeyEvent.VK_ESCAPE, KeyEvent.VK_S, KeyEvent.VK_ENTER);
    }
    assertEquals(15, g.maxHealth, "the armoured craft has +50% health");
    g.craft = 1;
    // Two SPACE presses move the stored item from 0 to 2; from 5 one press wraps it to 0.
    key(KeyEvent.VK_ENTER, KeyEvent.VK_SPACE, KeyEvent.VK_SPACE);
    assertEquals(2, g.playerStats[22], "the science vessel cycles its stored item");
    g.playerStats[22] = 5;
    key(KeyEvent.VK_SPACE);
    assertEquals(0, g.playerStats[22]);
  }

  @Test
  void enemiesSpawnHitsScoreAndLosingEndsTheGame() throws Exception {
    g.menuValues[1] = 1;
    startGame();
    assertTrue(g.objectCounts[0] > 0, "the first wave is spawned at the start");
    int[] enemy = g.objects[0][0];
    // The enemy is pinned still near the aim point, and bit 0 of its flags is cleared, so the held
    // fire can kill it within the ten-step limit.
    enemy[1] = enemy[5] = 483328 + 60 * 1024;
    enemy[2] = enemy[6] = 375808;
    enemy[3] = enemy[4] = 0;
    enemy[8] = 1024;
    enemy[12] = 0;
    // The enemy's value is kept now because the kill removes it from the array.
    int value = enemy[10] >> 10;
    g.objects[8][0][2] = 9216 * 10;
    moveMouse(700, 367);
    g.mousePressed(mouse(MouseEvent.MOUSE_PRESSED, 700, 367, MouseEvent.BUTTON1));
    for (int i = 0; i < 10 && g.playerStats[4] == 0; i++) {
      step(1);
    }
    g.mouseReleased(mouse(MouseEvent.MOUSE_RELEASED, 700, 367, MouseEvent.BUTTON1));
    assertTrue(value > 0);
    assertEquals(value, g.playerStats[4], "a kill scores the enemy's value");
    assertTrue(g.playerStats[9] > 8 << 10, "and raises the strength target");

    g.playerStats[4] = 5400;
    g.highScores[0] = 100;
    g.playerStats[1] = 1;
    // Every existing type-3 object is stopped and moved aside so that only the one added next can
    // hit the player.
    for (int i = 0; i < g.objectCounts[3]; i++) {
      g.objects[3][i][3] = g.objects[3][i][4] = 0;
      g.objects[3][i][1] = g.objects[3][i][5] = 0;
    }
    // A type-3 object moving at -8192 is placed 15 units along from the point used in the last
    // block, so it reaches the player in one step.
    addObject(3, 0, 483328 + 15 * 1024, 375808, -8192, 0, 483328 + 15 * 1024, 375808, 0, -1, -1, -1, -1, -1);
    step(1);
    assertEquals(2, g.playerStats[3] & 2, "the last hit point lost ends the game");
    assertEquals(5400, g.highScores[0]);
    assertTrue(DATA.exists(), "the high score is saved at once");
    // The finished game stays on the game screen until Enter is pressed.
    step(2);
    assertEquals(GameScreen.GAME_SCREEN, g.screenState);
    key(KeyEvent.VK_ENTER);
    assertEquals(GameScreen.MAIN_MENU, g.screenState);
    step(1);
    // The world is freed one step after the switch to the menu, not in the key handler.
    assertNull(g.objects, "the menu clears the finished world");
  }

  @Test
  void pauseResumesReturnsToMenuAndOpensInstructions() throws Exception {
    startGame();
    key(KeyEvent.VK_ESCAPE);
    assertEquals(GameScreen.PAUSE_SCREEN, g.screenState);
    int step = g.playerStats[5];
    step(3);
    assertEquals(step, g.playerStats[5], "the world waits while paused");
    key(KeyEvent.VK_ESCAPE);
    assertEquals(GameScreen.GAME_SCREEN, g.screenState);
    // Enter on the pause menu's first row resumes play.
    key(KeyEvent.VK_ESCAPE, KeyEvent.VK_ENTER);
    assertEquals(GameScreen.GAME_SCREEN, g.screenState);
    // Two W presses from row 0 wrap to the instructions row; Escape there returns to pause, not to
    // the main menu.
    key(KeyEvent.VK_ESCAPE, KeyEvent.VK_W, KeyEvent.VK_W, KeyEvent.VK_ENTER);
    assertEquals(GameScreen.INSTRUCTION_SCREEN, g.screenState);
    key(KeyEvent.VK_ESCAPE);
    assertEquals(GameScreen.PAUSE_SCREEN, g.screenState);
    key(KeyEvent.VK_ESCAPE);

    // Losing window focus pauses the game and sets focusLost; gaining it back clears the flag but
    // stays paused.
    g.windowDeactivated(new WindowEvent(MyJMain.frame, WindowEvent.WINDOW_DEACTIVATED));
    assertEquals(GameScreen.PAUSE_SCREEN, g.screenState);
    assertTrue(g.focusLost);
    g.windowActivated(new WindowEvent(MyJMain.frame, WindowEvent.WINDOW_ACTIVATED));
    assertFalse(g.focusLost);

    // The click at y 330 hits the pause menu's row that returns to the main menu. The reset is
    // only flagged here and carried out on the next step.
    click(500, 330, MouseEvent.BUTTON1);
    assertEquals(GameScreen.MAIN_MENU, g.screenState);
    assertTrue(g.resetPending);
    step(1);
    assertNull(g.objects);
    assertNull(g.playerStats);
  }

  @Test
  void mouseLeavingTheWindowFreezesTheGame() throws Exception {
    startGame();
    // Leaving the window halts steps, and the count checks that re-entry resumes from exactly
    // where it stopped.
    g.mouseExited(mouse(MouseEvent.MOUSE_EXITED, -5, 300, 0));
    int step = g.playerStats[5];
    step(2);
    assertEquals(step, g.playerStats[5]);
    g.mouseEntered(mouse(MouseEvent.MOUSE_ENTERED, 5, 300, 0));
    step(1);
    assertEquals(step + 1, g.playerStats[5]);
  }

  @Test
  void progressIsSavedAndLoadedAndAMissingFileKeepsTheDefaults() throws Exception {
    assertEquals(2, g.menuValues[1]);
    assertEquals(0, g.highScores[3]);
    g.highScores[3] = 4321;
    g.menuValues[1] = 6;
    g.menuValues[2] = 4;
    // UP from row 0 wraps to row 6, Quit.
    key(KeyEvent.VK_UP, KeyEvent.VK_ENTER);
    assertTrue(g.quitRequested, "Quit ends the program");
    assertTrue(DATA.exists(), "after saving the progress");
    // Saving writes a 36-byte file, and setUp below reads it back into the scores and menu values.
    assertEquals(36, DATA.length());
    MyJMain.frame.dispose();
    setUp();
    assertEquals(4321, g.highScores[3]);
    assertEquals(6, g.menuValues[1]);
    assertEquals(4, g.menuValues[2]);
    g.windowClosing(new WindowEvent(MyJMain.frame, WindowEvent.WINDOW_CLOSING));
    assertEquals(36, DATA.length(), "closing the window saves too");
  }

  @Test
  void survivalBonusFollowsTheDifficultyTables() throws Exception {
    // Difficulty 0 gives a strength target of 6 << 10 and no support chance; difficulty 7 gives 41
    // << 10 and a support chance capped at 512.
    g.menuValues[1] = 0;
    startGame();
    assertEquals(6 << 10, g.playerStats[9]);
    assertEquals(0, g.playerStats[18]);
    step(1);
    assertEquals(-2, g.playerStats[21], "difficulty 0 has no bonus");
    key(KeyEvent.VK_ESCAPE, KeyEvent.VK_S, KeyEvent.VK_ENTER);
    g.menuValues[1] = 7;
    startGame();
    assertEquals(41 << 10, g.playerStats[9]);
    assertEquals(512, g.playerStats[18], "the support chance is capped");
    // The bonus starts at a score of 29000: one point below leaves the marker at -1. Reaching it
    // adds 8000, giving 37000, and sets the marker 300 steps after the step it was earned.
    g.playerStats[4] = 28999;
    step(1);
    assertEquals(-1, g.playerStats[21]);
    g.playerStats[4] = 29000;
    step(1);
    assertEquals(37000, g.playerStats[4]);
    assertEquals(g.playerStats[5] - 1 + 300, g.playerStats[21]);
  }

  @Test
  void theDemoDropsOnlyItsOwnWeapons() throws Exception {
    int[] indices = new int[6];
    // Only entries 0 and 3 are compared. In {3,0,0,3,0,0} both hold the lowest value, 3, so two
    // indices come back in order; in {1,0,0,2,0,0} only index 0 does.
    assertEquals(2, call(g, "countMinIndices", indices, new int[] { 3, 0, 0, 3, 0, 0 }));
    assertArrayEquals(new int[] { 0, 3 }, java.util.Arrays.copyOf(indices, 2));
    int[] counts = { 1, 0, 0, 2, 0, 0 };
    assertEquals(1, call(g, "countMinIndices", indices, counts));
    assertEquals(0, indices[0]);
  }

  @Test
  void pickupsFillTheStoreUpToItsLimit() throws Exception {
    startGame();
    // Five kind-1 pickups are dropped one per step onto the same spot, so each is collected as it
    // lands.
    for (int i = 0; i < 5; i++) {
      addObject(6, 0, 483328, 375808, 1, 10000, 0);
      step(1);
    }
    // The store stops at 4, so the fifth pickup stays on the field.
    assertEquals(4, g.playerStats[23]);
    assertEquals(1, g.playerStats[22]);
    assertEquals(1, g.objectCounts[6], "a pickup stays while the store is full");
    g.playerStats[1] = 7;
    // The leftover pickup is turned into a repair, which is taken even with the store full and
    // brings 7 hit points back to 10.
    g.objects[6][0][3] = 6; // repair
    step(1);
    assertEquals(10, g.playerStats[1]);
    assertEquals(0, g.objectCounts[6]);
  }

  @Test
  void theTimeMachineRewindsRecordedSteps() throws Exception {
    g.craft = 3;
    startGame();
    // The meter rises 256 per step while the craft moves 5 per step, so ten steps give 46080+2560
    // and 944-50.
    assertEquals(46080, g.timeMeter);
    hold(KeyEvent.VK_D);
    step(10);
    release(KeyEvent.VK_D);
    int meter = g.timeMeter;
    assertEquals(46080 + 10 * 256, meter);
    assertEquals(944 - 50, g.playerStats[24]);
    key(KeyEvent.VK_SPACE);
    assertTrue(g.timeRewinding);
    // Starting the rewind costs 30720, and the key's own tick, which rewinds one step, costs 1024
    // more.
    assertEquals(meter - 30720 - 1024, g.timeMeter);
    assertEquals(944 - 45, g.playerStats[24], "each rewound step undoes one step");
    step(4);
    // Four more rewound steps give 944-25 in all, and the step counter falls from 10 to 5.
    assertEquals(944 - 25, g.playerStats[24]);
    assertEquals(5, g.playerStats[5]);
    key(KeyEvent.VK_SPACE);
    assertFalse(g.timeRewinding);
    int stepNow = g.playerStats[5];
    // The meter is now too low to start another rewind, so this tick runs forward one step.
    key(KeyEvent.VK_SPACE);
    assertFalse(g.timeRewinding, "a low meter cannot start a rewind");
    assertEquals(stepNow + 1, g.playerStats[5]);
  }
}
