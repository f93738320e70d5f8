/*
 * Runs an arcade shooter on a 1024×768 screen. A loop thread advances one step roughly 30 times a
 * second. Each step it takes a snapshot of the mouse and keyboard state gathered by the AWT
 * listener methods, updates either a menu, the instruction pager or the game world, and draws into
 * a shared volatile back buffer before asking the frame to repaint. The world is a 944×734
 * wrapping field in fixed point, 1024 units per pixel, with the player fixed at its centre, so
 * player movement shifts every other object instead. Game objects are int arrays in fifteen typed
 * lists, changed mostly through addObject, removeObject and setField so the time-machine craft can
 * log each step and undo it in restoreHistory.
 */
import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.VolatileImage;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Random;

final class GameScreen implements KeyListener, MouseListener, MouseMotionListener, MouseWheelListener, WindowListener, ComponentListener, Runnable {

  /**
   * Seeded from the clock, so spawn edges, speeds, enemy designs, support types and item drops
   * differ from run to run.
   */
  private Random random = new Random(System.currentTimeMillis());
  private int[] sinTable = new int[91]; // sin of 0..90 degrees, scaled by 1024
  private int[] asinTable = new int[1025]; // asin of 0/1024 to 1024/1024, in degrees

  /**
   * The listener methods write into pendingInput while holding this object's lock. Once per step,
   * tick swaps the two buffers, so the game reads a stable snapshot in frameInput while new events
   * keep arriving in the other one.
   */
  private InputState frameInput = new InputState();
  private InputState pendingInput = new InputState();

  /**
   * One of the four state constants below. tick dispatches on it and treats any value other than
   * the three menu states as the running game.
   */
  int screenState;

  final static int MAIN_MENU = 0;
  final static int GAME_SCREEN = 1;
  final static int PAUSE_SCREEN = 2;
  final static int INSTRUCTION_SCREEN = 3;

  /**
   * focusLost makes tick skip all updating and drawing while the window is inactive. mouseOutside
   * freezes a running game behind the paused overlay until the mouse moves or enters again.
   */
  boolean focusLost, mouseOutside;
  /**
   * Set by windowDeactivated on the event thread and consumed by the next tick, which only turns
   * it into a full redraw.
   */
  boolean pauseRequested;
  boolean quitRequested;
  /**
   * Set when a game is left for the main menu. The next updateMainMenu call then runs clearWorld
   * on the loop thread and clears this flag.
   */
  boolean resetPending;

  /**
   * When true, the next draw also repaints the static parts: titles, the dimmed game frame and the
   * scroll arrows. The draw methods reset it. The back-buffer helpers set it when the buffer is
   * created, recreated or has lost its contents.
   */
  boolean redrawNeeded;
  int menuSelection;
  /**
   * Index 1 holds the difficulty (0–7), index 2 the craft (0–5) and index 3 the
   * windowed/full-screen choice. pauseValues[2] holds the same one window mode for the pause
   * menu; each menu's change sets both. Other slots belong to rows that have no options and stay 0.
   */
  int[] menuValues = new int[7], pauseValues = new int[7];
  /**
   * Best score per craft index. It is saved together with the full-version value and the craft and
   * difficulty choices.
   */
  int[] highScores = new int[6];
  /**
   * All full-version checks in this class compare this field with 209976018. That value is stored
   * after a matching registration entry and restored by loadProgress.
   */
  int fullVersionKey;

  /**
   * Up to 8 characters from 0–9 and A–Z typed while enteringKey is true. It is cleared when entry
   * ends or the selection moves away.
   */
  String registrationInput = "";
  boolean enteringKey;
  /**
   * A pre-rendered page holding every instruction line. drawInstructions builds it lazily;
   * updateInstructions drops it on leaving, so the next visit rebuilds it with the current full or
   * demo text.
   */
  BufferedImage instructionImage;
  /**
   * Index of the first visible instruction line, clamped each step to 0..maxInstructionScroll.
   */
  int instructionScroll;
  Polygon scrollUpArrow, scrollDownArrow;
  /**
   * Screen to return to when the instructions close, either the main menu or the pause menu.
   */
  int returnState;

  /**
   * objects[type][i] is the int array of object i of one of 15 types. objectCounts[type] says how
   * many leading entries are live, and each list doubles when full. Types: 0 gunships, 1 support
   * enemies, 2 support ships, 3 enemy shots, 4 player shots, 5 launched items and effect areas, 6
   * pickups, 7 rings, 8 ammo slots, 9 links, 10 spread upgrades, 11 drop counters, 12 player
   * stats, 13 support beams, 14 player beams.
   */
  int[][][] objects;
  int[] objectCounts;
  /**
   * True only for the time-machine craft. While set, changes to types below 13 are logged into
   * history[historyIndex], so restoreHistory can reverse one step at a time.
   */
  boolean recording = false;
  /**
   * Ring of 150 per-step change logs, five seconds at 30 steps a second. historyCounts[slot] is
   * the number of entries used in that slot's log.
   */
  int[][][] history;
  int historyIndex;
  int[] historyCounts;
  /**
   * Ids rise with every add and are not handed out twice within a game. A lower id therefore means
   * an older object, and an id plus an index hint still identifies an object after removals have
   * reordered its list.
   */
  int nextObjectId;

  /**
   * Per-step copies of the input: left button held, Space pressed this step, right button pressed
   * this step.
   */
  boolean fireRequested, spacePressed, secondaryPressed;
  int[] playerStats;

  /**
   * Set by chainFrom. At the start of the next simulated step every enemy's chain mark, field 15,
   * is reset to 0.
   */
  boolean flagsDirty;

  /**
   * Outputs of beamCollision and trackCollision: whether contact happened, and the contact point.
   * trackCollision also gives the offset from the first object to the second.
   */
  boolean collided;
  int hitX, hitY;
  int hitDx, hitDy;
  /**
   * Output of withinRange. Bit 1 or 2 means the shortest x distance crossed the left or right
   * seam; bit 4 or 8 means the same for y. Callers shift one coordinate by a field size to aim or
   * draw across the seam.
   */
  int wrapFlags = 0;
  /**
   * Output of isCloser: the scaled squared distance of the last accepted candidate.
   */
  int lastDistance = -1;
  /**
   * Output of findNearest: the list and index of the closest enemy, or -1 for both when no enemy
   * exists.
   */
  int nearestType = -1, nearestIndex = -1;

  /**
   * drawWrapped and drawWrappedVertical pass only coordinates, so callers set these fields before
   * each call. drawObject reads kind, size, second endpoint, inner and glow radius, subtype and
   * flash from them.
   */
  int drawKind, drawX, drawY, drawX2, drawY2, drawSize, innerRadius, glowRadius, drawSubtype, flashTimer;
  /**
   * wrapBoth selects the two-endpoint wrap rule used for beams. hasOutline adds the frozen ring
   * around an enemy.
   */
  boolean wrapBoth, hasOutline;

  /**
   * Outputs of findTarget: the weapon type, the ammo-slot index (-1 when nothing can fire) and the
   * ammo cost of one shot. targetEntity is that slot's array.
   */
  int targetType, targetIndex = -1, targetCost;
  int[] targetEntity;
  /**
   * Scratch rectangle reused for every side bar, ammo bar and the field border.
   */
  Rectangle barRect = new Rectangle(0, 0, 0, 0);
  /**
   * Weapon type of the slot with the highest firing order. It is captured while drawing the ammo
   * bars and used to colour the spread-upgrade lines.
   */
  int weaponType;
  /**
   * Scratch weights for the item-drop roll in spawnWave, one per item type, with totalWeight as
   * their sum.
   */
  int[] itemWeights = new int[8];
  int totalWeight;
  /**
   * Indices copied from the menu when a game starts. Crafts 1–5 are only taken from the menu in
   * the full version; the demo forces the stored choice back to 0.
   */
  int craft, difficulty;
  /**
   * True while the time machine replays history backwards instead of simulating.
   */
  boolean timeRewinding;
  /**
   * timeMeter is the time-machine charge, 1024 per step of rewind, kept between 0 and 153600 (150
   * steps). spreadLevel is 1 plus the active spread upgrades, doubled in the blaster drone's mode;
   * a volley fires 2 × spreadLevel − 1 streams.
   */
  int timeMeter, maxHealth, spreadLevel;
  /**
   * A field-sized gradient tile. drawGame draws four copies around the background offset so it
   * scrolls with wrap.
   */
  BufferedImage backgroundTile = createBackgroundTile();

  AffineTransform transform = new AffineTransform();
  final static Color highlightColor = new Color(96, 96, 255);
  final static Color darkBlue = new Color(0, 0, 196);
  final static Color enemyRed = new Color(196, 0, 0);
  final static Color brown = new Color(128, 64, 0);
  /**
   * Gunship tables indexed by spin level, which is strength / 1843 + 1 capped at 8. scaleTable
   * raises the cost of spinning designs, and spreadMin/MaxTable bound the random rotation in
   * degrees added after each volley.
   */
  final static int[] scaleTable = { 0, 153, 256, 358, 512, 563, 614, 819, 1024 };
  final static int[] spreadMinTable = { 0, 180, 90, 45, 0, 20, 45, 90, 180 };
  final static int[] spreadMaxTable = { 0, 180, 90, 45, 20, 45, 90, 180, 360 };
  /**
   * Indexed by difficulty 0–7. levelSizeTable sets the starting enemy strength budget relative to
   * the easiest level. levelRateTable scales how much each kill raises all spawning budgets.
   */
  final static int[] levelSizeTable = { 6, 8, 11, 15, 20, 26, 33, 41 };
  final static int[] levelRateTable = { 204, 204, 204, 204, 204, 204, 204, 204 };
  /**
   * Score needed for the survival bonus and the bonus paid, per difficulty. On difficulty 0 both
   * are 0, so the bonus is marked as done at once.
   */
  final static int[] scoreTargetTable = { 0, 5500, 8000, 10500, 14000, 18000, 23000, 29000 };
  final static int[] bonusTable = { 0, 2000, 3000, 4000, 5000, 6000, 7000, 8000 };

  /**
   * Main-menu row geometry in screen pixels, used for both drawing and mouse hit tests.
   * menuOptionCounts gives how many values a row cycles through; 0 marks a plain button.
   */
  final static int[] menuRowHeights = { 42, 79, 190, 79, 42, 42, 42 };
  final static int[] menuRowTops = { 135, 193, 288, 494, 589, 647, 705 };
  final static int[] menuOptionCounts = { 0, 8, 6, 2, 0, 0, 0 };
  /**
   * The same geometry for the five pause-menu rows. Only row 2, the window mode, has options.
   */
  final static int[] pauseRowHeights = { 42, 42, 79, 42, 42 };
  final static int[] pauseRowTops = { 258, 316, 374, 469, 527 };
  final static int[] pauseOptionCounts = { 0, 0, 2, 0, 0 };

  /**
   * Display names indexed by difficulty and by craft. craftNamesFull appends the demo notice to
   * every craft that needs the full version.
   */
  final static String[] difficultyNames = new String[] { "Beginner", "Easy", "Normal", "Hard", "Very Hard", "Extremely Hard", "Almost Impossible", "Maybe Impossible" };
  final static String[] craftNames = new String[] { "Standard Ship", "Science Vessel", "Beam Fighter", "Time Machine", "Blaster Drone", "Mag Corvette" };
  final static String[] craftNamesFull = new String[] { "Standard Ship", "Science Vessel (FULL VERSION ONLY)", "Beam Fighter (FULL VERSION ONLY)", "Time Machine (FULL VERSION ONLY)", "Blaster Drone (FULL VERSION ONLY)", "Mag Corvette (FULL VERSION ONLY)" };
  /**
   * Two description lines per craft, shown under the craft choice on the main menu.
   */
  final static String[][] craftDescriptions = new String[][] {
      { "No Bonus", "No Special Ability" },
      { "+50% Items", "Press Space To Change Items" },
      { "+50% Beam Damage", "Press Space To Toggle Between Beams And Shots" },
      { "+50% Time Ripper Damage", "Press Space To Toggle Time Rewind" },
      { "+40% Ammo", "Press Space To Toggle Double Ammo Consumption For Double Fire Streams" },
      { "+50% Health", "Press Space To Toggle Enemy Repulsion" }
  };
  /**
   * Names for stored-item types 0–5, shown with the stored count at the bottom of the game screen.
   */
  final static String[] itemNames = new String[] {
      "Blast Rocket",
      "Stardust Rocket",
      "Freeze Rocket",
      "Bouncy Ball",
      "Warp",
      "Sheild"
  };

  /**
   * One string per 29-pixel line of the full-version instructions. instructionColors and
   * instructionBold give the colour and weight for the same line index, so the three arrays must
   * stay the same length.
   */
  final static String[] instructionLines = new String[] {
      "Avoid the yellow shots using A, S, D, and F or the arrow keys.",
      "Your craft's structural integrity is the green bar on the left.",
      "",
      "Shoot the red enemies by pressing the left mouse button.",
      "Some enemies repair, sheild, or speed up nearby enemies.",
      "When you destroy enemies, your score goes up.",
      "If you survive long enough to get a high enough score, you will get a bonus.",
      "The target score and bonus are at the bottom right.",
      "See if you can beat your high score.",
      "",
      "Stay near the blue support ships to get ammo.",
      "Ammo is shown at the right side of the screen.",
      "Different colors represent ammo for different weapons.",
      "",
      "Enemies sometimes drop items when destroyed.",
      "Collect items before they disappear.",
      "Some items can be stored.",
      "Press the right mouse button to use a stored item.",
      "You can store 4 items.",
      "When you collect a new item, old items are converted to the new item's type.",
      "Stored items are shown at the bottom of the screen in the middle.",
      "",
      "Press escape to access the pause menu during the game.",
      "",
      "Enemies",
      "Gunship - Fires yellow shots.",
      "Nano-Repair Ship - Repairs nearby enemies.",
      "Sheild Generator - Gives sheilds to nearby enemies.",
      "Refire Facilitator - Improves the firing rate of nearby enemies.",
      "",
      "Weapons",
      "Mass Driver - Good damage and efficiency.",
      "Seeker - Shots seek enemies.",
      "Time Ripper - Erases the influence of destroyed enemies from the timeline.",
      "Laser Beam - Hits instantly at any range.",
      "Ion Beam - Grows more powerful and efficient the longer it is fired.",
      "Prism Beam - Chains through nearby enemies.",
      "",
      "Items",
      "Blast Rocket - Explodes, damaging enemies.",
      "Freeze Rocket - Freezes enemies and enemy shots.  Damages enemies.",
      "Stardust Rocket - Collects enemy shots and releases them as seeker shots.",
      "Bouncy Ball - Bounces off enemies, damaging and pushing them.",
      "Warp - Teleports your craft and wreaks havok at the destination.",
      "Sheild - A temporary shield consumes enemy shots generating seeker shots.",
      "Instant Repair - Instantly repairs your craft.",
      "Weapon Spread Upgrade - Temporarily fire in more directions at once.",
      "",
      "Classes",
      "Press space to use a class's special ability.",
      "Standard Ship - Nothing special.",
      "Science Vessel - Stores more items, finds more items, and can use any item at any time.",
      "Beam Fighter - Deals more damage with beam weapons.",
      "Can swap between beam and non-beam weapons at will.",
      "Time Machine - Deals extra damage with the time ripper and can rewind time.",
      "The time travel meter is the purple bar on the left.",
      "Blaster Drone - Better ammo efficiency.",
      "Can fire extra streams for extra ammo.",
      "Mag Corvette - More resilient than the average ship and magnetically repels enemies."
  };

  final static Color[] instructionColors = new Color[] {
      Color.WHITE,
      Color.WHITE,
      Color.WHITE,
      Color.RED,
      Color.RED,
      Color.RED,
      Color.RED,
      Color.RED,
      Color.RED,
      Color.WHITE,
      Color.BLUE,
      Color.BLUE,
      Color.BLUE,
      Color.WHITE,
      Color.WHITE,
      Color.WHITE,
      Color.WHITE,
      Color.WHITE,
      Color.WHITE,
      Color.WHITE,
      Color.WHITE,
      Color.WHITE,
      Color.WHITE,
      Color.WHITE,
      Color.WHITE,
      Color.RED,
      Color.GREEN,
      Color.WHITE,
      Color.ORANGE,
      Color.WHITE,
      Color.WHITE,
      Color.GREEN,
      brown,
      Color.MAGENTA,
      Color.RED,
      darkBlue,
      Color.LIGHT_GRAY,
      Color.WHITE,
      Color.WHITE,
      Color.RED,
      highlightColor,
      Color.YELLOW,
      brown,
      Color.MAGENTA,
      Color.WHITE,
      Color.GREEN,
      darkBlue,
      Color.WHITE,
      Color.WHITE,
      Color.WHITE,
      Color.WHITE,
      Color.WHITE,
      Color.WHITE,
      Color.GRAY,
      Color.WHITE,
      Color.GRAY,
      Color.WHITE,
      Color.GRAY,
      Color.WHITE
  };

  final static boolean[] instructionBold = new boolean[] {
      false,
      false,
      false,
      false,
      false,
      false,
      false,
      false,
      false,
      false,
      false,
      false,
      false,
      false,
      false,
      false,
      false,
      false,
      false,
      false,
      false,
      false,
      false,
      false,
      true,
      false,
      false,
      false,
      false,
      false,
      true,
      false,
      false,
      false,
      false,
      false,
      false,
      false,
      true,
      false,
      false,
      false,
      false,
      false,
      false,
      false,
      false,
      false,
      true,
      false,
      false,
      false,
      false,
      false,
      false,
      false,
      false,
      false,
      false
  };

  /**
   * Demo text for the same line positions. drawInstructions walks it using
   * instructionLines.length, so it, demoInstructionColors and demoInstructionBold need at least
   * that many entries.
   */
  final static String[] demoInstructionLines = new String[] {
      "Avoid the yellow shots using A, S, D, and F or the arrow keys.",
      "Your craft's structural integrity is the green bar on the left.",
      "",
      "Shoot the red enemies by pressing the left mouse button.",
      "Some enemies repair, sheild, or speed up nearby enemies.",
      "When you destroy enemies, your score goes up.",
      "If you survive long enough to get a high enough score, you will get a bonus.",
      "The target score and bonus are at the bottom right.",
      "See if you can beat your high score.",
      "",
      "Stay near the blue support ships to get ammo.",
      "Ammo is shown at the right side of the screen.",
      "Different colors represent ammo for different weapons.",
      "",
      "Enemies sometimes drop items when destroyed.",
      "Collect items before they disappear.",
      "Some items can be stored.",
      "Press the right mouse button to use a stored item.",
      "You can store 4 items.",
      "When you collect a new item, old items are converted to the new item's type.",
      "Stored items are shown at the bottom of the screen in the middle.",
      "",
      "Press escape to access the pause menu during the game.",
      "",
      "Enemies",
      "Gunship - Fires yellow shots.",
      "Nano-Repair Ship - Repairs nearby enemies.",
      "Sheild Generator - Gives sheilds to nearby enemies.",
      "Refire Facilitator - Improves the firing rate of nearby enemies.",
      "",
      "Weapons",
      "Mass Driver - Good damage and efficiency.",
      "Seeker - Shots seek enemies. (FULL VERSION ONLY)",
      "Time Ripper - Erases the influence of destroyed enemies from the timeline. (FULL VERSION ONLY)",
      "Laser Beam - Hits instantly at any range.",
      "Ion Beam - Grows more powerful and efficient the longer it is fired. (FULL VERSION ONLY)",
      "Prism Beam - Chains through nearby enemies. (FULL VERSION ONLY)",
      "",
      "Items",
      "Blast Rocket - Explodes, damaging enemies.",
      "Freeze Rocket - Freezes enemies and enemy shots.  Damages enemies. (FULL VERSION ONLY)",
      "Stardust Rocket - Collects enemy shots and releases them as seeker shots. (FULL VERSION ONLY)",
      "Bouncy Ball - Bounces off enemies, damaging and pushing them. (FULL VERSION ONLY)",
      "Warp - Teleports your craft and wreaks havok at the destination.",
      "Sheild - A temporary shield consumes enemy shots generating seeker shots. (FULL VERSION ONLY)",
      "Instant Repair - Instantly repairs your craft.",
      "Weapon Spread Upgrade - Temporarily fire in more directions at once. (FULL VERSION ONLY)",
      "",
      "Classes",
      "Press space to use a class's special ability.",
      "Standard Ship - Nothing special.",
      "Science Vessel - Stores more items, finds more items, and can use any item at any time. (FULL VERSION ONLY)",
      "Beam Fighter - Deals more damage with beam weapons. (FULL VERSION ONLY)",
      "Can swap between beam and non-beam weapons at will.",
      "Time Machine - Deals extra damage with the time ripper and can rewind time. (FULL VERSION ONLY)",
      "The time travel meter is the purple bar on the left.",
      "Blaster Drone - Better ammo efficiency. (FULL VERSION ONLY)",
      "Can fire extra streams for extra ammo.",
      "Mag Corvette - More resilient than the average ship and magnetically repels enemies. (FULL VERSION ONLY)"
  };

  /**
   * Lines for features locked in the demo are drawn in grey.
   */
  final static Color[] demoInstructionColors = new Color[] {
      Color.WHITE,
      Color.WHITE,
      Color.WHITE,
      Color.RED,
      Color.RED,
      Color.RED,
      Color.RED,
      Color.RED,
      Color.RED,
      Color.WHITE,
      Color.BLUE,
      Color.BLUE,
      Color.BLUE,
      Color.WHITE,
      Color.WHITE,
      Color.WHITE,
      Color.WHITE,
      Color.WHITE,
      Color.WHITE,
      Color.WHITE,
      Color.WHITE,
      Color.WHITE,
      Color.WHITE,
      Color.WHITE,
      Color.WHITE,
      Color.RED,
      Color.GREEN,
      Color.WHITE,
      Color.ORANGE,
      Color.WHITE,
      Color.WHITE,
      Color.GREEN,
      Color.GRAY,
      Color.GRAY,
      Color.RED,
      Color.GRAY,
      Color.GRAY,
      Color.WHITE,
      Color.WHITE,
      Color.RED,
      Color.GRAY,
      Color.GRAY,
      Color.GRAY,
      Color.MAGENTA,
      Color.GRAY,
      Color.GREEN,
      Color.GRAY,
      Color.WHITE,
      Color.WHITE,
      Color.GRAY,
      Color.WHITE,
      Color.GRAY,
      Color.GRAY,
      Color.GRAY,
      Color.GRAY,
      Color.GRAY,
      Color.GRAY,
      Color.GRAY,
      Color.GRAY
  };

  final static boolean[] demoInstructionBold = new boolean[] {
      false,
      false,
      false,
      false,
      false,
      false,
      false,
      false,
      false,
      false,
      false,
      false,
      false,
      false,
      false,
      false,
      false,
      false,
      false,
      false,
      false,
      false,
      false,
      false,
      true,
      false,
      false,
      false,
      false,
      false,
      true,
      false,
      false,
      false,
      false,
      false,
      false,
      false,
      true,
      false,
      false,
      false,
      false,
      false,
      false,
      false,
      false,
      false,
      true,
      false,
      false,
      false,
      false,
      false,
      false,
      false,
      false,
      false,
      false
  };

  /**
   * Last starting line that still fills the 20-line viewport.
   */
  final static int maxInstructionScroll = instructionLines.length - 20;

  /**
   * Shared fonts. Each draw method sets the one it needs before measuring or drawing text.
   */
  final static Font itemFont = new Font("SansSerif", Font.BOLD, 20);
  final static Font smallFont = new Font("SansSerif", Font.PLAIN, 12);
  final static Font titleFont = new Font("SansSerif", Font.BOLD, 30);
  final static Font subtitleFont = new Font("SansSerif", Font.BOLD, 14);
  final static Font menuFont = new Font("SansSerif", Font.BOLD, 24);
  final static Font headerFont = new Font("SansSerif", Font.BOLD, 36);
  final static Font italicTitleFont = new Font("SansSerif", Font.ITALIC, 30);
  final static Font instructionFont = new Font("SansSerif", Font.PLAIN, 20);
  final static Font boldInstructionFont = new Font("SansSerif", Font.BOLD, 20);

  /**
   * 60% black wash drawn over the frozen game frame for the pause menu and the mouse-out overlay.
   */
  final static AlphaComposite pauseComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.6f);

  /**
   * Must refer to the running screen before getVolatileImage or getBackBufferGraphics is called,
   * because both set its redrawNeeded.
   */
  static GameScreen instance;

  /**
   * Shared 1024×768 volatile image that all drawing goes to. bufferGraphics is the context most
   * recently obtained from it.
   */
  static VolatileImage backBuffer;
  static Graphics2D bufferGraphics;

  /**
   * Fills the lookup tables used by unitVector and angleOf. The casts truncate, so sinTable[90] is
   * 1024, asinTable[1024] is 90 and entries in between are rounded down.
   */
  GameScreen() {
    for (int i = 0; i < 91; i++) {
      sinTable[i] = (int) (Math.sin(Math.toRadians(i)) * 1024);
    }
    for (int i = 0; i < 1025; i++) {
      asinTable[i] = (int) (Math.toDegrees(Math.asin((double) i / 1024)));
    }
  }

  /**
   * Sets the default difficulty to index 2 ("Normal"). loadProgress may then override difficulty
   * and craft from the save file before the main menu is shown.
   */
  void init() {
    menuValues[1] = 2;
    loadProgress();
    screenState = MAIN_MENU;
    redrawNeeded = true;
  }

  /**
   * Drops every reference to the finished game's world. drawGame and updateGame must not run again
   * until startGame rebuilds these arrays.
   */
  private void clearWorld() {
    objects = null;
    objectCounts = null;
    history = null;
    historyIndex = 0;
    historyCounts = null;
    nextObjectId = 0;
    playerStats = null;
    targetEntity = null;
  }

  /**
   * Starts each step about 33 ms after the previous one started (1000 / 30 with integer division).
   * A step that overruns is followed at once by the next. The loop exits the process once
   * quitRequested is set.
   */
  public final void run() {
    long sleepTime;
    long targetLoopTime = 1000 / 30;
    while (!quitRequested) {
      long startTime = System.currentTimeMillis();
      tick();

      // Gives other threads, such as the one delivering input events, a chance to run even when
      // the step used up its whole time budget.
      Thread.yield();
      if ((sleepTime = startTime + targetLoopTime - System.currentTimeMillis()) > 0) {
        try {
          Thread.sleep(sleepTime);
        } catch (InterruptedException ex) {
        }
      }
    }
    System.exit(0);
  }

  /**
   * One loop step: snapshot the input, then update and draw whichever screen is active.
   */
  private void tick() {
    synchronized (this) {
      // Held keys, buttons and the mouse position carry over into the buffer that will collect the
      // next step's events, while press flags and wheel notches start empty. The swap below hands
      // the presses just collected to this step. Example: a key pressed and released between two
      // steps still appears once in frameInput.keysPressed.
      System.arraycopy(pendingInput.keysDown, 0, frameInput.keysDown, 0, 256);
      for (int i = 0; i < 256; i++) {
        frameInput.keysPressed[i] = false;
      }
      frameInput.leftButtonDown = pendingInput.leftButtonDown;
      frameInput.leftButtonPressed = false;
      frameInput.rightButtonDown = pendingInput.rightButtonDown;
      frameInput.rightButtonPressed = false;
      frameInput.mousePosition.x = pendingInput.mousePosition.x;
      frameInput.mousePosition.y = pendingInput.mousePosition.y;
      frameInput.wheelRotation = 0;
      InputState it = pendingInput;
      pendingInput = frameInput;
      frameInput = it;
    }

    // Turns a pause started on the event thread into a full redraw here, on the loop thread.
    if (pauseRequested) {
      redrawNeeded = true;
      pauseRequested = false;
    }

    // While the window is inactive nothing is updated or drawn. Held input was already cleared by
    // windowDeactivated.
    if (focusLost)
      return;

    switch (screenState) {
      case MAIN_MENU:
        updateMainMenu();
        break;

      case PAUSE_SCREEN:
        updatePauseMenu();
        break;

      case INSTRUCTION_SCREEN:
        updateInstructions();
        break;
      default:

        // Escape opens the pause menu. Setting redrawNeeded makes its first draw render the dimmed
        // game frame underneath.
        if (frameInput.keysPressed[KeyEvent.VK_ESCAPE]) {
          screenState = PAUSE_SCREEN;
          redrawNeeded = true;
          menuSelection = 0;
          break;
        }

        // With the mouse outside the window the world stays frozen. The paused frame is drawn once
        // and left alone until the mouse returns and clears mouseOutside.
        if (mouseOutside) {
          if (redrawNeeded) {
            bufferGraphics = getBackBufferGraphics();
            Graphics2D g = bufferGraphics;
            g.clearRect(0, 0, 1024, 768);
            drawGame();

            g = bufferGraphics;
            g.setComposite(pauseComposite);
            g.setColor(Color.BLACK);
            g.fillRect(0, 0, 1024, 768);
            g.setPaintMode();
            g.setFont(titleFont);
            g.setColor(Color.WHITE);
            // The title's top is placed so it sits just above the vertical middle, and the hint's
            // top just below it.
            drawCentered("Paused", 768 - g.getFontMetrics().getHeight() - 10 >> 1);

            g.setFont(subtitleFont);
            g.setColor(highlightColor);
            drawCentered("Move mouse back into window to unpause", 768 + g.getFontMetrics().getHeight() + 10 >> 1);
            MyJMain.frame.repaint();

            redrawNeeded = false;
          }
        } else {
          updateGame();
        }
    }
  }

  /**
   * Handles the main menu for one step: the deferred world reset, registration-key typing, mouse
   * hover, activation, keyboard navigation and value cycling. It then redraws the rows and
   * requests a repaint.
   */
  private void updateMainMenu() {
    if (resetPending) {
      clearWorld();
      resetPending = false;
    }

    if (enteringKey) {
      if (frameInput.keysPressed[KeyEvent.VK_ENTER]) {
        // A matching entry stores the full-version value and saves it at once. Either way, Enter
        // ends key entry and clears the typed text.
        if (registrationInput.equals("AU59T2X3")) {
          fullVersionKey = 209976018;
          saveProgress();
        }

        enteringKey = false;
        registrationInput = "";
      } else if ((frameInput.keysPressed[KeyEvent.VK_LEFT] || frameInput.keysPressed[KeyEvent.VK_BACK_SPACE]) && registrationInput.length() > 0) {
        registrationInput = registrationInput.substring(0, registrationInput.length() - 1);
      } else if (registrationInput.length() < 8) {
        // Scans key codes 0–9 and then A–Z, which are consecutive runs in KeyEvent, and appends
        // the first pressed one, so at most one character is added per step. Example: a pressed D
        // appends 'A' + (VK_D − VK_A) = 'D'.
        int k = KeyEvent.VK_0;
        boolean numeric = true;
        while (true) {
          if (frameInput.keysPressed[k]) {
            if (numeric) {
              registrationInput += (char) ('0' + (k - KeyEvent.VK_0));
            } else {
              registrationInput += (char) ('A' + (k - KeyEvent.VK_A));
            }
            break;
          }
          if (k == KeyEvent.VK_9) {
            k = KeyEvent.VK_A;
            numeric = false;
          } else if (k == KeyEvent.VK_Z) {
            break;
          } else {
            k++;
          }
        }
      }
    }

    // Set to 1 when the mouse is over a selectable row. A click only activates a hovered row,
    // while Enter and Space act on the keyboard selection.
    int selectedMenuItem = 0;
    int mouseX = frameInput.mousePosition.x;

    // Hover follows the mouse only inside the 904-pixel column of rows and not while a key is
    // being typed. Once the full version is active, the upgrade row (5) cannot be hovered.
    if (!enteringKey && mouseX >= 60 && mouseX < 964) {
      int mouseY = frameInput.mousePosition.y;
      for (int i = 0; i < 7; i++) {
        if (mouseY >= menuRowTops[i] && mouseY < menuRowTops[i] + menuRowHeights[i]) {
          if (i != 5 || fullVersionKey != 209976018) {
            selectedMenuItem = 1;
            menuSelection = i;
            break;
          }
        }
      }
    }

    int valueChange = 0;
    // While a key is being typed nothing is activated, so Space cannot start a game or change a
    // row.
    if (!enteringKey && (frameInput.leftButtonPressed && selectedMenuItem != 0 || frameInput.keysPressed[KeyEvent.VK_ENTER] || frameInput.keysPressed[KeyEvent.VK_SPACE])) {

      switch (menuSelection) {
        case 0: // start
          // Only the full version takes the craft from the menu. The demo forces the stored choice
          // back to the standard ship.
          if (fullVersionKey == 209976018) {
            craft = menuValues[2]; // craft
          } else {
            menuValues[2] = 0; // craft
          }
          difficulty = menuValues[1];
          startGame();
          screenState = GAME_SCREEN;
          return;

        case 4:
          screenState = INSTRUCTION_SCREEN; // instructions
          returnState = MAIN_MENU;
          redrawNeeded = true;
          return;

        case 5: // upgrade to full version
          if (fullVersionKey != 209976018) {
            enteringKey = true;
          }
          break;

        case 6:
          quitRequested = true;
          saveProgress();
          break;

        // Activating an option row steps its value forward by one, the same as pressing right.
        default: // difficulty, craft, fullscreen or not
          valueChange = 1;
          break;
      }
    } else if (enteringKey || selectedMenuItem == 0) {
      // Keyboard navigation runs while typing a key or when the mouse is not over a row, so a
      // hovering mouse keeps control of the selection. While typing, only the arrow keys move,
      // because W and S are valid key characters. Moving also abandons the entry.
      if (frameInput.keysPressed[KeyEvent.VK_DOWN] || !enteringKey && frameInput.keysPressed[KeyEvent.VK_S]) {
        menuSelection++;
        // Skips the upgrade row once the full version is active. Example: moving down from row 4
        // gives 5, which is bumped to 6.
        if (menuSelection == 5 && fullVersionKey == 209976018) {
          menuSelection++;
        }
        menuSelection %= 7;
        enteringKey = false;
        registrationInput = "";
      } else if (frameInput.keysPressed[KeyEvent.VK_UP] || !enteringKey && frameInput.keysPressed[KeyEvent.VK_W]) {
        menuSelection--;
        if (menuSelection == 5 && fullVersionKey == 209976018) {
          menuSelection--;
        }
        if (menuSelection < 0) {
          menuSelection = 6;
        }
        enteringKey = false;
        registrationInput = "";
      }
    }

    // Left/right or A/D also change the selected row's value. Rows with an option count of 0
    // ignore the change.
    if (frameInput.keysPressed[KeyEvent.VK_LEFT] || frameInput.keysPressed[KeyEvent.VK_A]) {
      valueChange = -1;
    } else if (frameInput.keysPressed[KeyEvent.VK_RIGHT] || frameInput.keysPressed[KeyEvent.VK_D]) {
      valueChange = 1;
    }

    int optionCount;
    // Wraps the value around its option count. Example: difficulty 7 plus 1 gives 8, which is not
    // below 8, so it becomes 0; craft 0 minus 1 becomes 5.
    if (valueChange != 0 && (optionCount = menuOptionCounts[menuSelection]) > 0) {
      int value = menuValues[menuSelection];
      value += valueChange;
      if (value < 0) {
        value = optionCount - 1;
      }
      if (value >= optionCount) {
        value = 0;
      }
      menuValues[menuSelection] = value;

      // Row 3 has only two values, so each change calls MyJMain.toggleFullScreen once.
      if (menuSelection == 3) {
        pauseValues[2] = value;
        MyJMain.toggleFullScreen();
      }
    }

    drawMainMenu();
    MyJMain.frame.repaint();
  }

  /**
   * Draws the title only when redrawNeeded is set, but repaints all seven rows every step so the
   * highlighted row and the values stay current.
   */
  private void drawMainMenu() {
    bufferGraphics = getBackBufferGraphics();
    Graphics2D g = bufferGraphics;

    if (redrawNeeded) {
      g.clearRect(0, 0, 1024, 768);
      g.setColor(Color.BLUE);
      g.setFont(headerFont);
      String s;
      if (fullVersionKey == 209976018) {
        s = "Ultra Blaster";
      } else {
        s = "Ultra Blaster Demo";
      }
      drawCentered(s, 20);
      g.setColor(Color.WHITE);
      g.setFont(italicTitleFont);
      drawCentered("Main Menu", 77);
      redrawNeeded = false;
    }

    for (int i = 0; i < 7; i++) {
      String s;
      int itemTop = menuRowTops[i];
      int itemHeight = menuRowHeights[i];
      int value = menuValues[i];
      if (menuSelection == i) {
        g.setColor(Color.BLUE);
      } else {
        g.setColor(enemyRed);
      }
      // The selected row is filled blue and the others dark red, each with a white border. Text
      // starts 5 pixels below the row top, and further lines are 37 pixels apart.
      g.fillRect(60, itemTop, 904, itemHeight);
      g.setColor(Color.WHITE);
      g.drawRect(60, itemTop, 904, itemHeight);
      itemTop += 5;
      g.setFont(menuFont);

      switch (i) {
        case 0: // start
          s = "START";
          drawCentered(s, itemTop);
          break;
        case 1: // difficulty
          s = "< CHOOSE DIFFICULTY >";
          drawCentered(s, itemTop);
          itemTop += 37;
          s = difficultyNames[value];
          drawCentered(s, itemTop);
          break;
        case 2: // craft
          s = "< CHOOSE CRAFT >";
          drawCentered(s, itemTop);
          itemTop += 37;
          if (fullVersionKey == 209976018) {
            s = craftNames[value];
            drawCentered(s, itemTop);

          } else {

            // In the demo, crafts other than the standard ship are named in grey with the
            // full-version notice. Their high score and descriptions are still shown.
            if (value != 0) {
              g.setColor(Color.GRAY);
            }
            s = craftNamesFull[value];
            drawCentered(s, itemTop);
          }
          itemTop += 37;
          s = "High Score: " + highScores[value];
          drawCentered(s, itemTop);
          itemTop += 37;
          s = craftDescriptions[value][0];
          drawCentered(s, itemTop);
          itemTop += 37;
          s = craftDescriptions[value][1];
          drawCentered(s, itemTop);
          g.setColor(Color.WHITE);
          break;
        case 3: // fullscreen or not
          if (value == 0) {
            g.setColor(Color.YELLOW);
          } else {
            g.setColor(Color.GRAY);
          }
          s = "WINDOWED";
          drawCentered(s, itemTop);
          itemTop += 37;
          if (value == 1) {
            g.setColor(Color.YELLOW);
          } else {
            g.setColor(Color.GRAY);
          }
          s = "FULL SCREEN";
          drawCentered(s, itemTop);
          break;
        case 4:
          s = "INSTRUCTIONS";
          drawCentered(s, itemTop);
          break;

        case 5: // upgrade to full version
          if (fullVersionKey == 209976018) {
            g.setColor(Color.GRAY);
            s = "ALREADY UPGRADED TO FULL VERSION";
            drawCentered(s, itemTop);
          } else if (enteringKey) {
            s = "ENTER REGISTRATION KEY: " + registrationInput;
            drawCentered(s, itemTop);
          } else {
            s = "UPGRADE TO FULL VERSION";
            drawCentered(s, itemTop);
          }
          break;

        case 6:
          s = "QUIT";
          drawCentered(s, itemTop);
          break;
      }
    }
  }

  /**
   * Handles the pause menu like updateMainMenu but with five rows: resume, main menu, window mode,
   * instructions and quit. Escape resumes directly.
   */
  private void updatePauseMenu() {
    if (frameInput.keysPressed[KeyEvent.VK_ESCAPE]) {
      screenState = GAME_SCREEN;
      redrawNeeded = true;
      return;
    }

    int selectedMenuItem = 0;
    int mouseX = frameInput.mousePosition.x;

    // Hover selects the row under the mouse inside the 904-pixel column. The rows in pauseRowTops
    // do not overlap, so at most one matches.
    if (mouseX >= 60 && mouseX < 964) {
      int mouseY = frameInput.mousePosition.y;
      for (int i = 0; i < 5; i++) {
        if (mouseY >= pauseRowTops[i] && mouseY < pauseRowTops[i] + pauseRowHeights[i]) {
          selectedMenuItem = 1;
          menuSelection = i;
        }
      }
    }

    int valueChange = 0;
    if (frameInput.leftButtonPressed && selectedMenuItem != 0 || frameInput.keysPressed[KeyEvent.VK_ENTER] || frameInput.keysPressed[KeyEvent.VK_SPACE]) {

      switch (menuSelection) {
        case 0: // resume
          screenState = GAME_SCREEN;
          redrawNeeded = true;
          return;

        case 1: // main menu
          // Clearing the world is deferred through resetPending to the next updateMainMenu call.
          resetPending = true;
          menuSelection = 0;
          screenState = MAIN_MENU;
          redrawNeeded = true;
          return;

        case 3:
          screenState = INSTRUCTION_SCREEN;
          returnState = PAUSE_SCREEN;
          redrawNeeded = true;
          return;

        case 4: // quit
          quitRequested = true;
          saveProgress();
          break;

        default: // fullscreen or not
          valueChange = 1;
          break;
      }
    } else if (frameInput.keysPressed[KeyEvent.VK_DOWN] || frameInput.keysPressed[KeyEvent.VK_S]) {
      menuSelection++;
      menuSelection %= 5;
    } else if (frameInput.keysPressed[KeyEvent.VK_UP] || frameInput.keysPressed[KeyEvent.VK_W]) {
      menuSelection--;
      if (menuSelection < 0) {
        menuSelection = 4;
      }
    }

    if (frameInput.keysPressed[KeyEvent.VK_LEFT] || frameInput.keysPressed[KeyEvent.VK_A]) {
      valueChange = -1;
    } else if (frameInput.keysPressed[KeyEvent.VK_RIGHT] || frameInput.keysPressed[KeyEvent.VK_D]) {
      valueChange = 1;
    }

    int optionCount;
    if (valueChange != 0 && (optionCount = pauseOptionCounts[menuSelection]) > 0) {
      int value = pauseValues[menuSelection];
      value += valueChange;
      if (value < 0) {
        value = optionCount - 1;
      }
      if (value >= optionCount) {
        value = 0;
      }
      pauseValues[menuSelection] = value;

      if (menuSelection == 2) {
        menuValues[3] = value;
        MyJMain.toggleFullScreen();
      }
    }
    drawPauseMenu();
    MyJMain.frame.repaint();
  }

  /**
   * Draws the dimmed game frame and the title only on a redraw, then the five rows on top every
   * step. The dimmed frame stays in the buffer between steps because the rows only cover their own
   * rectangles.
   */
  private void drawPauseMenu() {
    bufferGraphics = getBackBufferGraphics();
    Graphics2D g = bufferGraphics;

    if (redrawNeeded) {
      g.clearRect(0, 0, 1024, 768);
      drawGame();
      g = bufferGraphics;
      g.setComposite(pauseComposite);
      g.setColor(Color.BLACK);
      g.fillRect(0, 0, 1024, 768);
      g.setPaintMode();
      g.setColor(Color.BLUE);
      g.setFont(headerFont);
      String s;
      if (fullVersionKey == 209976018) {
        s = "Ultra Blaster";
      } else {
        s = "Ultra Blaster Demo";
      }
      drawCentered(s, 20);
      g.setColor(Color.WHITE);
      g.setFont(italicTitleFont);
      drawCentered("Pause Menu", 77);
      redrawNeeded = false;
    }

    for (int i = 0; i < 5; i++) {
      int top = pauseRowTops[i];
      int itemHeight = pauseRowHeights[i];
      int value = pauseValues[i];

      if (menuSelection == i) {
        g.setColor(Color.BLUE);
      } else {
        g.setColor(enemyRed);
      }

      g.fillRect(60, top, 904, itemHeight);
      g.setColor(Color.WHITE);
      g.drawRect(60, top, 904, itemHeight);
      top += 5;
      g.setFont(menuFont);

      switch (i) {
        case 0: // resume
          drawCentered("RESUME", top);
          break;

        case 1: // main menu
          drawCentered("MAIN MENU", top);
          break;

        case 2: // fullscreen or not
          if (value == 0) {
            g.setColor(Color.YELLOW);
          } else {
            g.setColor(Color.GRAY);
          }
          drawCentered("WINDOWED", top);
          top += 37;
          if (value == 1) {
            g.setColor(Color.YELLOW);
          } else {
            g.setColor(Color.GRAY);
          }
          drawCentered("FULL SCREEN", top);
          break;

        case 3:
          drawCentered("INSTRUCTIONS", top);
          break;

        case 4:
          drawCentered("QUIT", top);
          break;

      }
    }
  }

  /**
   * Scrolls one line for W/S or the arrow keys, 20 lines for Page Up/Down, and by the wheel's
   * notch count. Home and End jump to the ends. The result is clamped to 0..maxInstructionScroll.
   * Escape or Enter returns to returnState and drops the cached page.
   */
  private void updateInstructions() {
    if (frameInput.keysPressed[KeyEvent.VK_ESCAPE] || frameInput.keysPressed[KeyEvent.VK_ENTER]) {
      instructionImage = null;
      instructionScroll = 0;
      screenState = returnState;
      redrawNeeded = true;
      return;
    }

    if (frameInput.keysPressed[KeyEvent.VK_PAGE_UP]) {
      instructionScroll -= 20;
    }
    if (frameInput.keysPressed[KeyEvent.VK_PAGE_DOWN]) {
      instructionScroll += 20;
    }
    if (frameInput.keysPressed[KeyEvent.VK_W] || frameInput.keysPressed[KeyEvent.VK_UP]) {
      instructionScroll--;
    }
    if (frameInput.keysPressed[KeyEvent.VK_S] || frameInput.keysPressed[KeyEvent.VK_DOWN]) {
      instructionScroll++;
    }
    if (frameInput.keysPressed[KeyEvent.VK_HOME]) {
      instructionScroll = 0;
    }
    if (frameInput.keysPressed[KeyEvent.VK_END]) {
      instructionScroll = maxInstructionScroll;
    }
    instructionScroll += frameInput.wheelRotation;

    if (instructionScroll > maxInstructionScroll) {
      instructionScroll = maxInstructionScroll;
    }
    if (instructionScroll < 0) {
      instructionScroll = 0;
    }

    drawInstructions();
    MyJMain.frame.repaint();
  }

  private void drawInstructions() {
    bufferGraphics = getBackBufferGraphics();
    if (instructionImage == null) {
      // The height covers the 148-pixel top margin, one 29-pixel row per line and a small bottom
      // margin.
      instructionImage = new BufferedImage(1024, 148 + 29 * instructionLines.length - 3 + 23, BufferedImage.TYPE_INT_RGB);
      Graphics2D g = (Graphics2D) instructionImage.getGraphics();
      int top = 148;
      for (int i = 0; i < instructionLines.length; i++) {
        // The full-version check picks which text, colour and bold tables are used for each line.
        if (fullVersionKey == 209976018) {
          if (instructionBold[i]) {
            g.setFont(boldInstructionFont);
          } else {
            g.setFont(instructionFont);
          }
          g.setColor(instructionColors[i]);
          drawCenteredText(instructionLines[i], top, g);
          top += 29;
        } else {
          if (demoInstructionBold[i]) {
            g.setFont(boldInstructionFont);
          } else {
            g.setFont(instructionFont);
          }
          g.setColor(demoInstructionColors[i]);
          drawCenteredText(demoInstructionLines[i], top, g);
          top += 29;
        }
      }
      // Small triangles just above and below the viewport show that the page scrolls.
      int[] arrowX = new int[] { 1024 / 2 - 10, 1024 / 2 + 10, 1024 / 2 };
      int[] upArrowY = new int[] { 148 - 3, 148 - 3, 148 - 3 - 10 };
      int[] downArrowY = new int[] { 748, 748, 748 + 10 };
      scrollUpArrow = new Polygon(arrowX, upArrowY, 3);
      scrollDownArrow = new Polygon(arrowX, downArrowY, 3);
    }
    if (redrawNeeded) {
      bufferGraphics.clearRect(0, 0, 1024, 768);

      bufferGraphics.setColor(Color.BLUE);
      bufferGraphics.setFont(headerFont);
      String s;
      if (fullVersionKey == 209976018) {
        s = "Ultra Blaster";
      } else {
        s = "Ultra Blaster Demo";
      }
      drawCentered(s, 20);
      bufferGraphics.setColor(Color.WHITE);
      bufferGraphics.setFont(italicTitleFont);
      drawCentered("Instructions", 77);

      bufferGraphics.fillPolygon(scrollUpArrow);
      bufferGraphics.fillPolygon(scrollDownArrow);
      redrawNeeded = false;
    }

    transform.setToTranslation(0, -instructionScroll * 29);
    // The clip stops the image from painting over the title and arrows. It is reset afterwards for
    // later drawing.
    bufferGraphics.setClip(0, 148, 1024, 580);
    bufferGraphics.drawImage(instructionImage, transform, null);
    bufferGraphics.setClip(0, 0, 1024, 768);
  }

  private void drawCentered(String str, int y) {
    drawCenteredText(str, y, bufferGraphics);
  }

  /**
   * Centres the string on the 1024-pixel screen; the shift binds after the subtraction, so x is
   * (1024 − width) / 2. y is the top of the text, and the ascent is added to get the baseline.
   */
  private static void drawCenteredText(String str, int y, Graphics2D g) {
    FontMetrics fm = g.getFontMetrics();
    int h = fm.getAscent();
    int x = 1024 - fm.stringWidth(str) >> 1;

    g.drawString(str, x, y + h);
  }

  /**
   * Builds a fresh world for the chosen craft and difficulty: empty lists, the player stats
   * object, six ammo slots and eight drop counters, then the first wave. History recording is only
   * switched on afterwards, so the setup itself can never be rewound.
   */
  private void startGame() {
    recording = false;
    objects = new int[15][][];
    objectCounts = new int[15];
    nextObjectId = 0;
    for (int i = 0; i < 15; i++) {
      objects[i] = new int[1][];
    }
    maxHealth = 10;

    if (craft == 5) {
      // The armoured craft gets 1.5 times the health: 10 × 1536 >> 10 = 15.
      maxHealth = (maxHealth * 1536) >> 10;
    }
    // Budgets are fixed point with 1024 = 1. Example at difficulty 2: weight (11 − 6) × 1024 / 6 =
    // 853; ship weight 853 × 409 >> 10 = 340; enemy strength target 11 × 1024 = 11264; ship target
    // 307 + 101 = 408; enemy count target 5120 + 5 × 511 = 7675, about 7.5 enemies; ship count
    // target 3072 + 3 × 118 = 3426; support chance 169 out of 1024.
    int difficultyWeight = (levelSizeTable[difficulty] - levelSizeTable[0] << 10) / levelSizeTable[0];
    int shipWeight = difficultyWeight * 409 >> 10;
    int enemyTarget = levelSizeTable[difficulty] << 10;
    int shipTarget = 307 + (shipWeight * 307 >> 10);
    int enemyCountTarget = 5120 + 5 * (614 * difficultyWeight >> 10);
    int shipCountTarget = 3072 + 3 * (358 * shipWeight >> 10);
    int supportChance = 0 + (204 * difficultyWeight >> 10);

    if (supportChance > 512) {
      supportChance = 512;
    }

    // Every playerStats[n] and setField(12, 0, n, ...) call relies on this index order, so new
    // fields may only be appended.
    int[] statsArray = new int[] {
        0, // id
        maxHealth, // hit points
        0, // fire cooldown step, negative while the ion beam charges
        0, // flags: 1 firing, 2 dead, 4 alternate barrel, 8 special mode
        0, // score
        0, // step
        0, // shield end step
        0, // enemy value in play
        0, // enemy strength in play
        enemyTarget, // enemy strength target
        0, // support ship strength in play
        shipTarget, // support ship strength target
        0, // support ship strength to remove
        0, // enemy count
        enemyCountTarget, // enemy count target
        0, // support ship count
        shipCountTarget, // support ship count target
        0, // item drop budget
        supportChance, // chance of a support enemy
        0, // ammo
        0, // beam ammo
        -1, // bonus message end step
        0, // stored item type
        0, // stored item count
        0, // background x
        0, // background y
        -1 // last fired weapon
    };

    // The player stats object is the only object of type 12 and sits at index 0, which is why
    // setField(12, 0, ...) reaches it.
    addObject(12, statsArray);
    playerStats = statsArray;

    if (craft == 3) {
      // The time machine starts with 46080, exactly the minimum needed to start a rewind.
      timeMeter = 46080;
    } else {
      timeMeter = 0;
    }

    // one ammo slot per weapon
    for (int i = 0; i < 6; i++) {
      // Slot i holds weapon type i with no ammo and firing order i. findTarget prefers the highest
      // order, so higher types are tried first until markTarget reorders the slots.
      addObject(8, new int[] { 0, i, 0, i });
    }

    // drop counters per item type
    for (int i = 0; i < 8; i++) {
      // Field 1 of each counter counts how often that item type has dropped. spawnWave lowers a
      // type's drop weight as this count grows.
      addObject(11, new int[] { 0, 0 });
    }

    // With no kill, this call only fills the enemy and support-ship budgets. No item can drop
    // because killedStrength is 0.
    spawnWave(0, 0, 0, 0);

    if (craft == 3) {
      // Recording starts after setup, so the first logged change belongs to the first game step.
      recording = true;
      history = new int[150][][];
      historyCounts = new int[150];
    } else {
      history = null;
      historyCounts = null;
    }

    historyIndex = 0;
    timeRewinding = false;

    System.out.println("startGame Done");
  }

  /**
   * Draws the world into the 944×734 field at x offset 40: background, ships, enemies, pickups,
   * items, ranges, beams, player, shots and rings. It then draws, in screen coordinates, the side
   * bars, ammo bars, the bottom status strip and any game-over or bonus message. Positions are
   * converted from fixed point with >> 10.
   */
  private void drawGame() {
    String msg;
    bufferGraphics = getBackBufferGraphics();

    Graphics2D g = bufferGraphics;

    // Field coordinates are shifted 40 pixels right and clipped to the field until the translate
    // back further down.
    g.translate(40, 0);
    g.setClip(0, 0, 944, 734);
    int step = playerStats[5];
    if (playerStats != null) {
      int centerX = playerStats[24];
      int centerY = playerStats[25];
      // Four copies, at the offset and one field width or height to the left and above it, cover
      // the whole field for any offset in 0..943 × 0..733.
      transform.setToTranslation(centerX, centerY);
      bufferGraphics.drawImage(backgroundTile, transform, null);
      transform.setToTranslation(centerX - 944, centerY);
      bufferGraphics.drawImage(backgroundTile, transform, null);
      transform.setToTranslation(centerX, centerY - 734);
      bufferGraphics.drawImage(backgroundTile, transform, null);
      transform.setToTranslation(centerX - 944, centerY - 734);
      bufferGraphics.drawImage(backgroundTile, transform, null);

      // support ships
      for (int i = 0; i < objectCounts[2]; i++) {
        int[] shipStats = objects[2][i];
        drawKind = 2;
        drawX = shipStats[1] >> 10;
        drawY = shipStats[2] >> 10;
        drawSize = 22;
        wrapBoth = false;
        drawSubtype = shipStats[8];

        // A positive flash value is the step the arrival flash ends; a negative one is minus the
        // step the ship will be removed. Converting it to steps left here lets drawObject fade
        // from white to blue while appearing and toward white while leaving.
        flashTimer = shipStats[11];

        if (flashTimer < 0) {
          flashTimer += step;
        } else if (flashTimer > 0) {
          flashTimer -= step;
        }
        drawWrapped(drawX, drawY, 0, 0);
      }

      // gunships and support enemies
      for (int j = 0; j <= 1; j++) {
        for (int i = 0; i < objectCounts[j]; i++) {
          int[] enemyStats = objects[j][i];
          int shield = enemyStats[12];
          glowRadius = 0;

          if (shield > 0) {
            if (shield > 51200) {
              shield = 51200;
            }
            // The shield glow grows from 30 to 36 pixels as the shield rises to 51200. It is at
            // least 31 so it always shows beyond the 30-pixel body.
            glowRadius = 30 + 6 * shield / 51200;
            if (glowRadius < 31) {
              glowRadius = 31;
            }
          }

          drawKind = 0;
          drawX = enemyStats[1] >> 10;
          drawY = enemyStats[2] >> 10;

          // The black core grows with damage up to about 90% of the 30-pixel radius. Example: at
          // half health 30 × 51200 / 102400 = 15, and 15 × 921 >> 10 = 13.
          innerRadius = 30 * (enemyStats[9] - enemyStats[8]) / enemyStats[9] * 921 >> 10;

          drawSize = 30;
          if (glowRadius > 0) {
            drawSize = glowRadius;
          }
          wrapBoth = false;
          hasOutline = false;

          // Field 13 is the freeze end step, or -1 when not frozen, so a frozen enemy gets the
          // outline.
          if (enemyStats[13] >= 0) {
            hasOutline = true;
          }

          drawSubtype = -1;
          if (j == 1) {
            drawSubtype = enemyStats[16];
          }

          // Enemies only use the positive spawn flash, turned here into steps remaining.
          flashTimer = enemyStats[14];
          if (flashTimer > 0) {
            flashTimer -= step;
          }
          drawWrapped(drawX, drawY, 0, 0);
        }
      }

      // item pickups
      for (int i = 0; i < objectCounts[6]; i++) {
        int[] pickupStats = objects[6][i];
        drawKind = 6;
        drawX = pickupStats[1] >> 10;
        drawY = pickupStats[2] >> 10;
        drawSize = 12;
        drawSubtype = pickupStats[3];
        wrapBoth = false;
        // Pickups follow the support-ship flash convention: an appearing flash, then a fade to
        // white during their last 54 steps.
        flashTimer = pickupStats[5];
        if (flashTimer < 0) {
          flashTimer += step;
        } else if (flashTimer > 0) {
          flashTimer -= step;
        }
        drawWrapped(drawX, drawY, 0, 0);
      }

      // launched items and their effects
      for (int i = 0; i < objectCounts[5]; i++) {
        int[] rocketStats = objects[5][i];
        drawKind = 5;
        drawX = rocketStats[1] >> 10;
        drawY = rocketStats[2] >> 10;
        wrapBoth = false;
        drawSubtype = rocketStats[7];

        // Rockets in flight are small discs. Effect areas draw an outer ring at drawSize and an
        // inner ring at innerRadius that follows the area's current size. Example: 20 steps after
        // a blast begins, the inner radius is 175 × 20 / 45 = 77.
        switch (drawSubtype) {
          case 0:
          case 1:
          case 2:
            drawSize = 5;
            break;
          case 3:
            drawSize = 14;
            break;
          case 4:
            drawSize = 135;
            innerRadius = 175 * (step + 45 - rocketStats[9]) / 45;
            break;
          case 9:
            drawSize = 135;
            innerRadius = 175 * (step + 45 - rocketStats[9]) / 45;
            break;
          case 10:
            drawSize = 150;
            // The stardust field shrinks instead, to 190 × steps left / 60.
            innerRadius = 190 * (rocketStats[9] - step) / 60;
            break;
          case 11:
            drawSize = 135;
            innerRadius = 175 * (step + 45 - rocketStats[9]) / 45;
            break;
        }
        drawWrapped(drawX, drawY, 0, 0);
        // The stardust field also draws its small rocket disc at the centre.
        if (drawSubtype == 10) {
          drawSubtype = 1;
          drawSize = 5;
          drawWrapped(drawX, drawY, 0, 0);
        }
      }

      // support ship ranges
      for (int i = 0; i < objectCounts[2]; i++) {
        int[] shipStats = objects[2][i];
        drawKind = 15;
        drawX = shipStats[1] >> 10;
        drawY = shipStats[2] >> 10;
        drawSize = shipStats[9];
        wrapBoth = false;
        drawSubtype = shipStats[8];
        drawWrapped(drawX, drawY, 0, 0);
      }

      // support enemy ranges
      for (int i = 0; i < objectCounts[1]; i++) {
        int[] supportStats = objects[1][i];
        drawKind = 16;
        drawX = supportStats[1] >> 10;
        drawY = supportStats[2] >> 10;
        drawSize = supportStats[17];
        wrapBoth = false;
        drawSubtype = -1;
        drawSubtype = supportStats[16];
        drawWrapped(drawX, drawY, 0, 0);
      }

      // support beams
      for (int i = 0; i < objectCounts[13]; i++) {
        int[] beamStats = objects[13][i];
        drawKind = 13;
        drawX = beamStats[1] >> 10;
        drawY = beamStats[2] >> 10;
        drawX2 = beamStats[3] >> 10;
        drawY2 = beamStats[4] >> 10;
        drawSubtype = beamStats[5];
        wrapBoth = true;
        drawWrapped(drawX, drawY, drawX2, drawY2);
      }

      // The armoured craft's repulsion circle, 160 pixels around the player at field position
      // (472, 367).
      if (craft == 5 && (playerStats[3] & 8) != 0) {
        g.setColor(Color.MAGENTA);
        g.drawOval(312, 207, 320, 320);
      }

      // Damage hole in the player's 15-pixel body; 13815 >> 10 is about 13.5 pixels at zero
      // health. Example: max 10 with 5 left gives 13815 × 5 / 10 = 6907, and >> 10 gives 6.
      innerRadius = 13815 * (maxHealth - playerStats[1]) / maxHealth >> 10;

      int shieldTime;
      // Over a 240-step shield, shieldTime runs 1..6, widening the white glow to 16..21 pixels. It
      // stays non-positive when no shield is up.
      if ((shieldTime = playerStats[6] - step) > 0) {
        shieldTime = 6 * (shieldTime - 1) / 240 + 1;
        glowRadius = 15 + shieldTime;
      }
      int cooldown;
      // A negative cooldown means the charging weapon is building charge. Its magenta halo widens
      // by 6 pixels per 30720 of charge.
      if ((cooldown = playerStats[2]) < 0) {
        g.setColor(Color.MAGENTA);
        int chargeRadius = 15 + shieldTime + 6 * -cooldown / 30720;
        g.fillOval(472 - chargeRadius, 367 - chargeRadius, chargeRadius << 1, chargeRadius << 1);
      }
      if (shieldTime > 0) {
        g.setColor(Color.WHITE);
        g.fillOval(472 - glowRadius, 367 - glowRadius, glowRadius << 1, glowRadius << 1);
      }
      g.setColor(Color.GREEN);
      g.fillOval(457, 352, 30, 30);

      if (innerRadius != 0) {
        g.setColor(Color.BLACK);
        g.fillOval(472 - innerRadius, 367 - innerRadius, innerRadius * 2, innerRadius * 2);
      }

      // Shared rectangle for shot sprites: 8 pixels wide for player shots, then resized to 10 for
      // enemy shots.
      Rectangle itemRectangle = new Rectangle(0, 0, 8, 8);

      // player shots
      for (int i = 0; i < objectCounts[4]; i++) {
        int[] shotStats = objects[4][i];
        itemRectangle.x = (shotStats[1] >> 10) - (8 >> 1);
        itemRectangle.y = (shotStats[2] >> 10) - (8 >> 1);
        int shotType = shotStats[7];
        // Player shots are coloured by weapon type, and the seeking type 2 gets a red centre.
        g.setColor(pickupColor(shotType));
        g.fillOval(itemRectangle.x, itemRectangle.y, itemRectangle.width, itemRectangle.height);
        if (shotType == 2) {
          g.setColor(enemyRed);
          g.fillOval(itemRectangle.x + 1, itemRectangle.y + 1, itemRectangle.width - 2, itemRectangle.height - 2);
        }
      }

      // player beams
      for (int i = 0; i < objectCounts[14]; i++) {
        int[] playerRayStats = objects[14][i];
        drawKind = 14;
        drawX = playerRayStats[1] >> 10;
        drawY = playerRayStats[2] >> 10;
        drawX2 = playerRayStats[3] >> 10;
        drawY2 = playerRayStats[4] >> 10;
        drawSubtype = playerRayStats[5];
        wrapBoth = true;
        drawSize = 2;

        // The charging beam is 1 pixel wide plus 3 per 30719 of charge. The extra outline colours
        // in drawObject appear once drawSize reaches 2 and then 3.
        if (drawSubtype == 5) {
          drawSize = -playerStats[2] * 3 / (30 * 1024 - 1) + 1;
        }

        // Only the chain beam (type 4) is drawn wrapped. Other player beams run from the player to
        // a point inside the field.
        if (drawSubtype == 4) {
          drawWrapped(drawX, drawY, drawX2, drawY2);
        } else {
          drawObject(drawX, drawY, drawX2, drawY2);
        }
      }

      itemRectangle.width = 10;
      itemRectangle.height = 10;

      // enemy shots
      for (int i = 0; i < objectCounts[3]; i++) {
        int[] shotStats = objects[3][i];
        itemRectangle.x = (shotStats[1] >> 10) - (10 >> 1);
        itemRectangle.y = (shotStats[2] >> 10) - (10 >> 1);
        g.setColor(Color.YELLOW);
        g.fillOval(itemRectangle.x, itemRectangle.y, itemRectangle.width, itemRectangle.height);
        // Field 12 of an enemy shot is its freeze end step or -1. Frozen shots get a blue outline.
        if (shotStats[12] >= 0) {
          g.setColor(highlightColor);
          g.drawOval(itemRectangle.x - 1, itemRectangle.y - 1, itemRectangle.width + 2, itemRectangle.height + 2);
        }
      }

      // shrinking rings
      for (int i = 0; i < objectCounts[7]; i++) {
        int[] ringStats = objects[7][i];
        drawX = ringStats[1] >> 10;
        drawY = ringStats[2] >> 10;
        drawKind = 7;
        wrapBoth = false;
        // Field 3 is the step the ring ends, so the radius grows from 0 to field 4 over the ring's
        // 30 steps. Example: 10 steps in, a radius-34 ring is 34 × 10 / 30 = 11.
        drawSize = ringStats[4] * (30 - ringStats[3] + step) / 30;

        drawWrapped(drawX, drawY, 0, 0);
      }

      // Back to screen coordinates. The margins around the field are cleared so nothing drawn near
      // an edge spills into the bars or the strip.
      g.translate(-40, 0);
      g.setClip(0, 0, 1024, 768);
      g.clearRect(0, 0, 40, 768);
      g.clearRect(984, 0, 40, 768);
      g.clearRect(40, 734, 944, 34);

      barRect.x = 0;
      // The health bar fills the left column from the bottom. Example: max 10 with 7 left puts the
      // top at 3 × 768 / 10 = 230, with a height of 538.
      barRect.y = (maxHealth - playerStats[1]) * 768 / maxHealth;

      barRect.width = 40;
      if (craft == 3) {
        barRect.width = 20;
      }
      barRect.height = 768 - barRect.y;
      g.setColor(Color.GREEN);
      g.fill(barRect);
      barRect.y = 0;
      barRect.height = 768;

      if (craft == 3) {
        barRect.x = 20;
        // The time meter fills the right half of the left column. At the 46080 rewind threshold
        // its top is at 537, so it is 231 pixels high.
        barRect.y = (153600 - timeMeter) * 768 / 153600;
        barRect.width = 20;
        barRect.height = 768 - barRect.y;
        g.setColor(Color.MAGENTA);
        g.fill(barRect);

        barRect.y = 0;
        barRect.height = 768;
      }
      // Ammo bars stack upward from the bottom, so drawUpgradeBars starts from y 768 and moves
      // barRect.y up by each bar's height.
      barRect.y = 768;

      barRect.width = 40;
      if (craft == 2) {
        barRect.width = 20;
      }
      barRect.x = 1024 - barRect.width;

      // The beam fighter shows beams in the outer 20-pixel column and shots in the inner one. It
      // frames the column its mode bit selects: set means shots (x 984), clear means beams.
      if (craft == 2) {
        drawUpgradeBars(2);

        barRect.x = barRect.x - 20;
        barRect.y = 768;

        drawUpgradeBars(1);

        g.setColor(Color.YELLOW);
        barRect.height = 766;
        barRect.y = 1;

        barRect.width--;
        if ((playerStats[3] & 8) != 0) {
          barRect.x = 984;
        } else {
          barRect.x = 1004;
        }

        g.draw(barRect);
        barRect.x++;
        barRect.y++;
        barRect.width -= 2;
        barRect.height -= 2;
        g.draw(barRect);
      } else {
        drawUpgradeBars(3);
      }
      g.setColor(pickupColor(weaponType));
      int y = 730;
      for (int i = 0; i < objectCounts[10]; i++) {
        int[] spreadStats = objects[10][i];
        y -= 3;
        int x = 944 * (spreadStats[1] - step) / 900;
        x >>= 1;
        g.drawLine(512 - x, y, 512 + x, y);
      }

      int itemCount = playerStats[23];
      // The science vessel always shows its selected item type, even with none stored.
      if (itemCount > 0 || craft == 1) {
        int itemType = playerStats[22];
        msg = itemNames[itemType] + " x " + itemCount;

        g.setFont(itemFont);
        FontMetrics fm = g.getFontMetrics();
        int w = fm.stringWidth(msg);
        int h = fm.getHeight();
        int a = fm.getAscent();
        g.setColor(bulletColor(itemType));
        // Centred in the 34-pixel strip below the field: baseline = 768 − (34 + height) / 2 +
        // ascent.
        g.drawString(msg, 40 + ((944 - w) >> 1), 768 - ((34 + h) >> 1) + a);
      }

      msg = "Score: " + playerStats[4];
      g.setFont(smallFont);
      FontMetrics fm = g.getFontMetrics();
      int w = fm.stringWidth(msg);
      int h = fm.getHeight();
      int a = fm.getAscent();

      g.setColor(Color.WHITE);
      g.drawString(msg, 40 + ((380 - w) >> 1), 768 - ((34 + h) >> 1) + a);

      // The target line disappears once the score reaches the survival target.
      if (playerStats[4] < scoreTargetTable[difficulty]) {
        msg = "Survival Target: " + scoreTargetTable[difficulty] + " (-" + (scoreTargetTable[difficulty] - playerStats[4]) + ") Bonus: " + bonusTable[difficulty];
        g.drawString(msg, 40 + ((1508 - fm.stringWidth(msg)) >> 1), 768 - ((34 + h) >> 1) + a);
      }

      barRect.x = 40;
      barRect.y = -1;
      barRect.width = 944 - 1;
      barRect.height = 734 - 1;
      g.setColor(Color.WHITE);
      g.draw(barRect);

      // Bit 2 of the flags means death. With at least 46080 in the time meter the player may
      // rewind and the title says "You Died!"; otherwise only Enter back to the menu is offered.
      // Messages stack upward from y 719 with 6-pixel gaps.
      if ((playerStats[3] & 2) != 0) { // game over
        y = 719;
        if (timeMeter >= 46080) {
          msg = "Press Space To Rewind.";
          g.setFont(subtitleFont);
          fm = g.getFontMetrics();
          w = fm.stringWidth(msg);
          h = fm.getHeight();
          a = fm.getAscent();
          g.setColor(highlightColor);
          g.drawString(msg, 40 + ((944 - w) >> 1), (y -= h) + a);
        } else {
          msg = "Press Enter To Return to Main Menu.";
          g.setFont(subtitleFont);
          fm = g.getFontMetrics();
          w = fm.stringWidth(msg);
          h = fm.getHeight();
          a = fm.getAscent();
          g.setColor(Color.RED);
          g.drawString(msg, 40 + ((944 - w) >> 1), (y -= h) + a);
        }
        y -= 6;
        msg = "You Died!";
        if (timeMeter < 46080) {
          msg = "Game Over!";
        }
        g.setFont(titleFont);
        fm = g.getFontMetrics();
        w = fm.stringWidth(msg);
        h = fm.getHeight();
        a = fm.getAscent();
        g.setColor(Color.GREEN);
        g.drawString(msg, 40 + ((944 - w) >> 1), (y -= h) + a);

      } else if (playerStats[21] > step) { // survival bonus
        // Field 21 holds the step the bonus message ends, or a negative marker, so the message
        // shows for 300 steps after the bonus is paid.
        y = 719;
        msg = "Try a harder difficulty level!";
        g.setFont(subtitleFont);
        fm = g.getFontMetrics();
        w = fm.stringWidth(msg);
        h = fm.getHeight();
        a = fm.getAscent();
        g.setColor(Color.RED);
        g.drawString(msg, 40 + ((944 - w) >> 1), (y -= h) + a);
        y -= 6;
        msg = "+" + bonusTable[difficulty];
        g.setFont(subtitleFont);
        fm = g.getFontMetrics();
        w = fm.stringWidth(msg);
        h = fm.getHeight();
        a = fm.getAscent();
        g.setColor(highlightColor);
        g.drawString(msg, 40 + ((944 - w) >> 1), (y -= h) + a);
        y -= 6;
        msg = "Survival Bonus!";
        g.setFont(titleFont);
        fm = g.getFontMetrics();
        w = fm.stringWidth(msg);
        h = fm.getHeight();
        a = fm.getAscent();
        g.setColor(Color.GREEN);
        g.drawString(msg, 40 + ((944 - w) >> 1), (y -= h) + a);
      }
    }
  }

  // draws an object again where it wraps around the left or right edge
  private void drawWrapped(int x, int y, int x2, int y2) {

    // Draws the original first. A sprite within drawSize of the left or right edge gets a copy one
    // field width across; a beam (wrapBoth) gets one when an endpoint lies outside. Every copy
    // also gets its vertical copies from drawWrappedVertical, so an object near a corner can be
    // drawn four times.
    drawWrappedVertical(x, y, x2, y2);

    if (wrapBoth) {
      if (x < 0 || x2 < 0) {
        x += 944;
        x2 += 944;
        drawWrappedVertical(x, y, x2, y2);
      }
      if (x > 944 || x2 > 944) {
        x -= 944;
        x2 -= 944;
        drawWrappedVertical(x, y, x2, y2);
      }
    } else {
      if (x < drawSize) {
        x += 944;
        drawWrappedVertical(x, y, x2, y2);
      }

      if (x > (944) - drawSize) {
        x -= 944;
        drawWrappedVertical(x, y, x2, y2);
      }
    }
  }

  /**
   * Same rule for the top and bottom edges, using the 734-pixel field height.
   */
  private void drawWrappedVertical(int x, int y, int x2, int y2) {
    drawObject(x, y, x2, y2);

    if (wrapBoth) {
      if (y < 0 || y2 < 0) {
        y += 734;
        y2 += 734;
        drawObject(x, y, x2, y2);
      }
      if (y > 734 || y2 > 734) {
        y -= 734;
        y2 -= 734;
        drawObject(x, y, x2, y2);
      }
    } else {
      if (y < drawSize) {
        y += 734;
        drawObject(x, y, x2, y2);
      }

      if (y > (734) - drawSize) {
        y -= 734;
        drawObject(x, y, x2, y2);
      }
    }
  }

  /**
   * Draws one object at the given position using the draw* fields. Flashing colours blend toward
   * white with weight flashTimer / 54. Example: red with flashTimer 27 becomes (254, 127, 127),
   * since 255 × 27 / 54 = 127 is added to each channel.
   */
  private void drawObject(int x, int y, int x2, int y2) {
    Color drawColor;
    switch (drawKind) {
      case 0: // gunship or support enemy
        {
          // The freeze outline sits one pixel outside the shield glow when there is one, otherwise
          // just outside the 30-pixel body.
          int outlineRadius = 31;
          if (glowRadius > 0) {
            outlineRadius = glowRadius + 1;
            bufferGraphics.setColor(Color.WHITE);
            bufferGraphics.fillOval(x - glowRadius, y - glowRadius, glowRadius << 1, glowRadius << 1);
          }
          drawColor = Color.RED;

          if (flashTimer != 0) {
            int remaining = 54 - flashTimer;
            drawColor = new Color(drawColor.getRed() * remaining / 54 + Color.WHITE.getRed() * flashTimer / 54,
                drawColor.getGreen() * remaining / 54 + Color.WHITE.getGreen() * flashTimer / 54,
                drawColor.getBlue() * remaining / 54 + Color.WHITE.getBlue() * flashTimer / 54);
          }
          bufferGraphics.setColor(drawColor);
          bufferGraphics.fillOval(x - 30, y - 30, 60, 60);

          bufferGraphics.setColor(Color.BLACK);
          bufferGraphics.fillOval(x - innerRadius, y - innerRadius, innerRadius << 1, innerRadius << 1);

          // Support enemies carry a 20-pixel centre dot in the colour of their support type.
          if (drawSubtype != -1) {
            bufferGraphics.setColor(statusColor(drawSubtype));
            bufferGraphics.fillOval(x - 10, y - 10, 20, 20);
          }

          if (hasOutline) {
            bufferGraphics.setColor(highlightColor);
            bufferGraphics.drawOval(x - outlineRadius, y - outlineRadius, outlineRadius << 1, outlineRadius << 1);
            return;
          }
          break;
        }

      case 2: // support ship
        {
          drawColor = Color.BLUE;

          if (flashTimer != 0) {
            if (flashTimer < 0) {
              // A negative value (steps left before removal, negated) becomes steps elapsed in the
              // 54-step fade, so the ship whitens as it goes.
              flashTimer = 54 + flashTimer;
            }
            int remaining = 54 - flashTimer;
            drawColor = new Color(drawColor.getRed() * remaining / 54 + Color.WHITE.getRed() * flashTimer / 54,
                drawColor.getGreen() * remaining / 54 + Color.WHITE.getGreen() * flashTimer / 54,
                drawColor.getBlue() * remaining / 54 + Color.WHITE.getBlue() * flashTimer / 54);
          }

          bufferGraphics.setColor(drawColor);
          bufferGraphics.fillOval(x - 22, y - 22, 44, 44);

          // The inner disc shows which weapon's ammo the ship hands out.
          bufferGraphics.setColor(pickupColor(drawSubtype));
          bufferGraphics.fillOval(x - 12, y - 12, 24, 24);
          return;
        }

      case 5: // launched item
        switch (drawSubtype) {
          case 0:
          case 1:
          case 2:
          case 3:
            bufferGraphics.setColor(Color.RED);
            bufferGraphics.fillOval(x - drawSize, y - drawSize, drawSize << 1, drawSize << 1);
            bufferGraphics.setColor(Color.GREEN);
            // Three nested discs: red rim, green ring, then the item colour. The shift binds after
            // the subtraction, so the inner diameters are 2 × (drawSize − 1) and 2 × (drawSize −
            // 2).
            bufferGraphics.fillOval(x - drawSize + 1, y - drawSize + 1, drawSize - 1 << 1, drawSize - 1 << 1);
            bufferGraphics.setColor(bulletColor(drawSubtype));
            bufferGraphics.fillOval(x - drawSize + 2, y - drawSize + 2, drawSize - 2 << 1, drawSize - 2 << 1);
            break;

          case 4:
          case 9:
          case 10:
          case 11:
            {
              drawColor = bulletColor(drawSubtype);
              // The inner ring is capped at the outer ring's size.
              int drawOutlineSize = innerRadius;
              if (drawOutlineSize > drawSize) {
                drawOutlineSize = drawSize;
              }
              bufferGraphics.setColor(drawColor);
              bufferGraphics.drawOval(x - drawSize, y - drawSize, drawSize << 1, drawSize << 1);
              bufferGraphics.drawOval(x - drawOutlineSize, y - drawOutlineSize, drawOutlineSize << 1, drawOutlineSize << 1);
              break;
            }
        }
        return;

      case 6: // item pickup
        {
          bufferGraphics.setColor(Color.BLUE);
          bufferGraphics.fillOval(x - 12, y - 12, 24, 24);
          bufferGraphics.setColor(Color.GREEN);
          bufferGraphics.fillOval(x - 12 + 1, y - 12 + 1, 22, 22);

          drawColor = bulletColor(drawSubtype);

          if (flashTimer != 0) {
            if (flashTimer < 0) {
              flashTimer = 54 + flashTimer;
            }
            int remaining = 54 - flashTimer;
            drawColor = new Color(drawColor.getRed() * remaining / 54 + Color.WHITE.getRed() * flashTimer / 54,
                drawColor.getGreen() * remaining / 54 + Color.WHITE.getGreen() * flashTimer / 54,
                drawColor.getBlue() * remaining / 54 + Color.WHITE.getBlue() * flashTimer / 54);
          }
          bufferGraphics.setColor(drawColor);
          bufferGraphics.fillOval(x - 12 + 2, y - 12 + 2, 20, 20);
          return;
        }

      case 7: // shrinking ring
        bufferGraphics.setColor(Color.MAGENTA);
        bufferGraphics.drawOval(x - drawSize, y - drawSize, drawSize << 1, drawSize << 1);
        break;

      case 13: // support beam
      case 14: // player beam
        {
          Color color = null;
          Color color2 = null;
          Color lineColor;
          // Support beams are blue for ammo transfer (subtype 0) and red with the support type's
          // colour otherwise. Player beams are coloured by weapon type, and the charging beam
          // gains outlines as drawSize reaches 2 and 3.
          if (drawKind == 13) {
            if (drawSubtype == 0) {
              lineColor = Color.BLUE;
            } else {
              lineColor = Color.RED;
              color = statusColor(drawSubtype);
            }
          } else {
            switch (drawSubtype) {
              case 3:
                lineColor = Color.PINK;
                color = Color.ORANGE;
                break;
              case 4:
                lineColor = Color.WHITE;
                color = highlightColor;
                break;
              default:
                lineColor = highlightColor;
                if (drawSize >= 2) {
                  color = Color.BLUE;
                }
                if (drawSize >= 3) {
                  color2 = darkBlue;
                }
                break;
            }
          }

          if (color != null) {
            int distX = x2 - x;
            if (distX < 0) {
              distX = -distX;
            }
            int distY = y2 - y;
            if (distY < 0) {
              distY = -distY;
            }

            int width, height;
            // Outline lines are offset one pixel across the beam's main direction: vertically for
            // mostly horizontal beams, horizontally otherwise. The second outline sits 2 pixels
            // out.
            if (distY < distX) {
              width = 0;
              height = 1;
            } else {
              width = 1;
              height = 0;
            }
            bufferGraphics.setColor(color);

            bufferGraphics.drawLine(x - width, y - height, x2 - width, y2 - height);
            bufferGraphics.drawLine(x + width, y + height, x2 + width, y2 + height);

            width <<= 1;
            height <<= 1;

            if (color2 != null) {
              bufferGraphics.setColor(color2);

              bufferGraphics.drawLine(x - width, y - height, x2 - width, y2 - height);
              bufferGraphics.drawLine(x + width, y + height, x2 + width, y2 + height);
            }
          }

          bufferGraphics.setColor(lineColor);
          bufferGraphics.drawLine(x, y, x2, y2);
          return;
        }

      case 15: // support ship range
        bufferGraphics.setColor(Color.BLUE);
        bufferGraphics.drawOval(x - drawSize, y - drawSize, drawSize << 1, drawSize << 1);
        return;

      case 16: // support enemy range
        bufferGraphics.setColor(Color.RED);
        bufferGraphics.drawOval(x - drawSize, y - drawSize, drawSize << 1, drawSize << 1);
        return;
    }
  }

  // weapon colors
  private static Color pickupColor(int type) {
    // Colour per weapon type 0–5, used for shots, ammo bars, support-ship centres and the spread
    // lines. Any other value is white.
    switch (type) {
      case 0:
        return Color.GREEN;
      case 1:
        return Color.MAGENTA;
      case 2:
        return brown;
      case 3:
        return Color.RED;
      case 4:
        return Color.LIGHT_GRAY;
      case 5:
        return darkBlue;
      default:
        return Color.WHITE;
    }
  }

  // item colors
  private static Color bulletColor(int type) {
    // Colour per item type, including the effect types 9–11 that rockets turn into. Types with no
    // case, such as the science vessel's type 8, are grey.
    switch (type) {
      case 0:
        return Color.RED;
      case 1:
        return Color.YELLOW;
      case 2:
        return highlightColor;
      case 3:
        return brown;
      case 4:
        return Color.MAGENTA;
      case 5:
        return Color.WHITE;
      case 6:
        return Color.GREEN;
      case 7:
        return darkBlue;
      case 9:
        return Color.ORANGE;
      case 10:
        return Color.YELLOW;
      case 11:
        return highlightColor;
      default:
        return Color.GRAY;
    }
  }

  // support enemy colors
  private static Color statusColor(int type) {
    switch (type) {
      case 1:
        return Color.ORANGE;
      case 2:
        return Color.GREEN;
      default:
        return Color.WHITE;
    }
  }

  /**
   * Returns the back buffer for display, or null when its contents were just restored and must be
   * redrawn first. Creating or recreating the image also requests a full redraw.
   */
  static VolatileImage getVolatileImage() {
    if (backBuffer == null) {
      backBuffer = MyJMain.panel.getGraphicsConfiguration().createCompatibleVolatileImage(1024, 768);
      instance.redrawNeeded = true;
    }
    int valImage = backBuffer.validate(MyJMain.panel.getGraphicsConfiguration());
    if (valImage == VolatileImage.IMAGE_INCOMPATIBLE) {
      backBuffer = MyJMain.panel.getGraphicsConfiguration().createCompatibleVolatileImage(1024, 768);
      instance.redrawNeeded = true;
    } else if (valImage == VolatileImage.IMAGE_RESTORED) {
      instance.redrawNeeded = true;
      return null;
    }
    return backBuffer;
  }

  /**
   * Makes sure the back buffer exists and is valid, then returns a new graphics context on it with
   * black as the clear colour. Unlike getVolatileImage it still returns a context after a restore
   * and only sets redrawNeeded, so the next draw repaints everything.
   */
  static Graphics2D getBackBufferGraphics() {
    if (backBuffer == null) {
      backBuffer = MyJMain.panel.getGraphicsConfiguration().createCompatibleVolatileImage(1024, 768);
      instance.redrawNeeded = true;
    }
    int valImage = backBuffer.validate(MyJMain.panel.getGraphicsConfiguration());
    if (valImage == VolatileImage.IMAGE_INCOMPATIBLE) {
      backBuffer = MyJMain.panel.getGraphicsConfiguration().createCompatibleVolatileImage(1024, 768);
      instance.redrawNeeded = true;
    } else if (valImage == VolatileImage.IMAGE_RESTORED) {
      instance.redrawNeeded = true;
    }
    Graphics2D g = (Graphics2D) backBuffer.getGraphics();
    g.setBackground(Color.BLACK);
    return g;
  }

  /**
   * Builds a smooth gradient: red rises from 0 at the left and right edges to 64 at the centre
   * column, and blue does the same vertically. Each pixel is packed as (red << 16) + blue.
   * Example: the centre pixel (472, 367) has red 64 and blue 64.
   */
  private static BufferedImage createBackgroundTile() {
    BufferedImage tile = new BufferedImage(944, 734, BufferedImage.TYPE_INT_RGB);
    int[] data = new int[944 * 734];
    int index = 0;
    int red, blue;
    for (int y = 0; y < 734; y++) {
      if (y > 367) {
        blue = 734 - y;
      } else {
        blue = y;
      }
      blue *= 2;
      blue *= 64;
      blue /= 734;
      for (int x = 0; x < 944; x++) {
        if (x > 472) {
          red = 944 - x;
        } else {
          red = x;
        }
        red *= 2;
        red *= 64;
        red /= 944;
        data[index] = (red << 16) + blue;
        index++;
      }
    }
    tile.setRGB(0, 0, 944, 734, data, 0, 944);
    return tile;
  }

  // mode bit 1 draws shot weapons, bit 2 draws beam weapons
  private void drawUpgradeBars(int mode) {
    // Walks the firing orders from 0 upward, finding the slot with each order by a linear search,
    // and stacks one bar per slot whose weapon class is selected by mode. A full 3072000 of ammo
    // fills the 768-pixel height. The weapon of the highest-order slot is stored in weaponType.
    int upgradeCount = objectCounts[8];
    for (int i = 0; i < upgradeCount; i++) {
      int[] upgradeStats = null;
      for (int j = 0; j < upgradeCount; j++) {
        upgradeStats = objects[8][j];
        if (upgradeStats[3] == i) {
          break;
        }
      }
      int weaponType = upgradeStats[1];
      int weaponCharge = upgradeStats[2];
      if (i == upgradeCount - 1) this.weaponType = weaponType;
      if (weaponType >= 3 ? (mode & 2) != 0 : (mode & 1) != 0) {
        bufferGraphics.setColor(pickupColor(weaponType));
        // The long cast keeps weaponCharge × 768 from overflowing int; 3072000 × 768 is over two
        // billion.
        barRect.height = (int) ((long) weaponCharge * 768 / 3072000);
        barRect.y -= barRect.height;
        bufferGraphics.fill(barRect);
      }
    }
  }

  /**
   * Advances the game one step. It clears last step's beams, lets the time machine record or
   * rewind, and, unless the player is dead or rewinding, runs the simulation: input, world shift,
   * items, enemy support, firing, collisions, edge wrap and pickups, then increments the step
   * counter. The frame is drawn in every case.
   */
  private void updateGame() {
    // Beams (types 13 and 14) live for a single step and are not logged, so they are rebuilt every
    // step.
    for (int objectType = 13; objectType < 15; objectType++) {
      while (objectCounts[objectType] > 0) {
        removeObject(objectType, 0);
      }
    }

    spacePressed = false;
    if (frameInput.keysPressed[KeyEvent.VK_SPACE]) {
      spacePressed = true;
    }

    // Space toggles rewinding. Starting needs 46080 in the meter and costs 30720 up front;
    // stopping is always allowed. Because each simulated step ends by advancing historyIndex,
    // starting moves it back to the last completed step's slot and stopping moves it forward
    // again.
    if (craft == 3) {
      if (spacePressed && (timeRewinding || timeMeter >= 46080)) {
        timeRewinding = !timeRewinding;
        if (timeRewinding) {
          timeMeter -= 30 * 1024;
          historyIndex--;
          if (historyIndex < 0) {
            historyIndex = 149;
          }
        } else {
          historyIndex++;
          historyIndex %= 150;
        }
      }
      // Each rewound step costs 1024 and undoes one slot. When the meter runs low, or the slot
      // holds no log because it is older than 150 steps or was never recorded, rewinding stops and
      // the index points at a fresh slot again.
      if (timeRewinding) {
        if (timeMeter < 1024) {
          timeRewinding = false;
          historyIndex++;
          historyIndex %= 150;
        } else {
          timeMeter -= 1024;
        }
        if (restoreHistory()) {
          historyIndex--;
          if (historyIndex < 0) {
            historyIndex = 149;
          }
        } else {
          timeRewinding = false;
          historyIndex++;
          historyIndex %= 150;
        }

      }

      // A new empty 16-entry log for this step; recordHistory doubles it when needed.
      if (!timeRewinding) {
        history[historyIndex] = new int[16][];
        historyCounts[historyIndex] = 0;
      }
    }

    // While dead the world stays frozen. Enter returns to the menu only when a rewind is not
    // possible.
    if ((playerStats[3] & 2) != 0) { // game over
      if (timeMeter < 46080 && frameInput.keysPressed[KeyEvent.VK_ENTER]) {
        resetPending = true;
        menuSelection = 0;
        screenState = MAIN_MENU;
        redrawNeeded = true;
        return;
      }

    } else if (!timeRewinding) {
      fireRequested = false;
      if (frameInput.leftButtonDown) {
        fireRequested = true;
      }

      secondaryPressed = false;
      if (frameInput.rightButtonPressed) {
        secondaryPressed = true;
      }

      int moveX = 0;
      int moveY = 0;

      // Left wins over right and up over down. Each axis moves 5461 fixed-point units, about 5.3
      // pixels a step.
      if (!frameInput.keysDown[KeyEvent.VK_LEFT] && !frameInput.keysDown[KeyEvent.VK_A]) {
        if (frameInput.keysDown[KeyEvent.VK_RIGHT] || frameInput.keysDown[KeyEvent.VK_D]) {
          moveX = 5461;
        }
      } else {
        moveX = -5461;
      }

      if (!frameInput.keysDown[KeyEvent.VK_UP] && !frameInput.keysDown[KeyEvent.VK_W]) {
        if (frameInput.keysDown[KeyEvent.VK_DOWN] || frameInput.keysDown[KeyEvent.VK_S]) {
          moveY = 5461;
        }
      } else {
        moveY = -5461;
      }

      int step = playerStats[5];
      int warpX = 0;
      int warpY = 0;
      int warpType;
      // Warp: the world is shifted by the mouse's offset from the player, so the player lands
      // where the mouse was. An arrival effect is added at the mouse's field position, which the
      // shift below moves onto the player. The shift binds after the subtraction, so warpX is
      // (mouse x − 512) × 1024.
      if (secondaryPressed && playerStats[23] > 0 && (warpType = playerStats[22]) == 4) { // warp
        secondaryPressed = false;

        warpX = frameInput.mousePosition.x - 512 << 10;
        warpY = frameInput.mousePosition.y - 367 << 10;

        int posX = frameInput.mousePosition.x - 40 << 10;
        int posY = frameInput.mousePosition.y - 0 << 10;

        // Fields: id, position, zero velocity, next position, item type 4, counter 0, end step 45
        // steps ahead, and a final 0.
        addObject(5, new int[] { 0, posX, posY, 0, 0, posX, posY, warpType, 0, step + 45, 0 });

        consumeItem();
      }

      // Removal moves the last ring into slot i, so i is checked again.
      for (int i = 0; i < objectCounts[7]; i++) {
        int[] ringStats = objects[7][i];
        if (ringStats[3] <= step) {
          removeObject(7, i);
          i--;
        }
      }

      // Each gunship's working fire period restarts from its base value. Refire supports shorten
      // it again later in this step; these direct writes are rebuilt every step and are not
      // logged.
      for (int i = 0; i < objectCounts[0]; i++) {
        int[] gunshipStats = objects[0][i];
        gunshipStats[22] = gunshipStats[17];
      }

      // Chain marks left by the last step's chain beam are reset here, again by direct, unlogged
      // writes.
      if (flagsDirty) {
        for (int i = 0; i <= 1; i++) {
          for (int j = 0; j < objectCounts[i]; j++) {
            int[] enemyStats = objects[i][j];
            enemyStats[15] = 0;
          }
        }

        flagsDirty = false;
      }

      int shieldEnd = playerStats[6];
      // Field 6 is the shield end step or -1. An expired shield is set back to -1.
      if (shieldEnd != 1 && shieldEnd <= step) {
        setField(12, 0, 6, -1);
      }

      // Field 21 is -1 until the survival target is reached. It then holds the end of a 300-step
      // message, or -2 when the bonus is 0 (difficulty 0, where the target is also 0).
      if (playerStats[21] == -1 && playerStats[4] >= scoreTargetTable[difficulty]) {
        if (bonusTable[difficulty] <= 0) {
          setField(12, 0, 21, -2);
        } else {
          setField(12, 0, 21, step + 300);
          setField(12, 0, 4, playerStats[4] + bonusTable[difficulty]);
        }
      }

      // spreadLevel starts at 1 and gains one for each unexpired spread upgrade. Expired entries
      // are removed here, and i is re-checked after each removal.
      spreadLevel = 1;
      for (int i = 0; i < objectCounts[10]; i++) {
        int[] spreadStats = objects[10][i];
        if (spreadStats[1] <= step) {
          removeObject(10, i);
          i--;
        } else {
          spreadLevel++;
        }
      }

      // The science vessel cycles its stored item type through 0..5 with Space.
      if (craft == 1 && spacePressed) { // science vessel
        int nextItem = playerStats[22];
        nextItem++;
        setField(12, 0, 22, nextItem % 6);
      }

      // Three crafts toggle mode bit 8 with Space. For the beam fighter it prefers shots over
      // beams, for the blaster drone it doubles streams and ammo cost, and for the armoured craft
      // it turns on repulsion.
      if ((craft == 2 || craft == 4 || craft == 5) && spacePressed) {
        setField(12, 0, 3, playerStats[3] ^ 8);
      }

      if (craft == 4 && (playerStats[3] & 8) != 0) {
        spreadLevel <<= 1;
      }

      if (craft == 3) { // time machine
        timeMeter += 256;
        if (timeMeter > 153600) {
          timeMeter = 153600;
        }
      }

      // The player never moves. Every object of type 0–7 is shifted the opposite way, and the
      // background offset follows with wrap into 0..943 and 0..733.
      int totalX = moveX + warpX;
      int totalY = moveY + warpY;

      int backgroundX = playerStats[24] - (totalX >> 10);
      int backgroundY = playerStats[25] - (totalY >> 10);

      if (backgroundX < 0) {
        backgroundX += 944;
      }
      if (backgroundX >= 944) {
        backgroundX -= 944;
      }
      if (backgroundY < 0) {
        backgroundY += 734;
      }
      if (backgroundY >= 734) {
        backgroundY -= 734;
      }
      setField(12, 0, 24, backgroundX);
      setField(12, 0, 25, backgroundY);

      for (int i = 0; i < 15; i++) {
        if (i <= 7) {
          int entityCount = objectCounts[i];
          for (int j = 0; j < entityCount; j++) {
            int[] stats = objects[i][j];

            // Fields 1–2 hold the current position and 5–6 the position after this step's own
            // velocity, which the collision sweeps use. The edge pass near the end commits 5–6
            // into 1–2.
            stats[1] -= totalX;
            stats[2] -= totalY;

            int newX = stats[1];
            int newY = stats[2];

            // Types 0–5 also move by their velocity unless frozen; types 6 and 7 only shift with
            // the world.
            if (i <= 5) {
              // frozen enemies and frozen shots do not move
              if ((i != 0 && i != 1 || stats[13] < 0) && (i != 3 || stats[12] < 0)) {
                newX += stats[3];
                newY += stats[4];
              }
              stats[5] = newX;
              stats[6] = newY;

            } else {
              // Pickups and rings wrap here, as they have no next position for the edge pass.
              setField(i, j, 1, wrapCoordinate(newX, 966656));
              setField(i, j, 2, wrapCoordinate(newY, 751616));
            }
          }
        }
      }

      // Armoured-craft repulsion: enemies within 160 pixels of the player turn 4 degrees a step
      // toward heading away from it.
      if (craft == 5 && (playerStats[3] & 8) != 0) {
        steerTowards(483328, 375808, 160, 4);
      }

      // Launched items. Expired effect areas end, and a stardust field first releases what it
      // collected. Rockets reaching their end step become effect areas. Active areas and bouncy
      // balls then act on enemies and shots.
      for (int i = 0; i < objectCounts[5]; i++) {
        int[] rocket = objects[5][i];
        int rocketType = rocket[7];

        if (rocketType >= 4 && rocket[9] <= step) {
          int collected;
          if (rocketType == 10 && (collected = rocket[8]) != 0) {
            // release the collected shots as seekers
            int shotCount = collected * 1740 >> 10;
            // About 1.7 seekers per collected shot, spread evenly around the circle. Example: 5
            // collected gives 5 × 1740 >> 10 = 8 shots, 45 degrees apart.
            int directionOffset = 360 / shotCount;
            int direction = 0;
            int shotPosX = rocket[5];
            int shotPosY = rocket[6];
            for (int j = 0; j < shotCount; j++) {
              Point shotDirection = unitVector(direction);
              shotDirection.x = shotDirection.x * 7168 >> 10;
              shotDirection.y = shotDirection.y * 7168 >> 10;
              addObject(4, new int[] { 0, shotPosX, shotPosY, shotDirection.x, shotDirection.y, shotPosX, shotPosY, 2 });
              direction += directionOffset;
            }
          }
          removeObject(5, i);
          i--;
          // Links with this item as source are dropped along with it.
          removeLinks(rocket[0]);
        } else {
          // Blast, stardust and freeze rockets (types 0–2) stop at their end step, which was set
          // at launch from the distance to the mouse. They become area types 9–11 lasting 45
          // steps, or 60 for stardust.
          if (rocketType <= 2 && rocket[9] <= step) {
            // the rocket stops and becomes its effect area
            setField(5, i, 3, 0);
            setField(5, i, 4, 0);
            int effectPeriod = 45;
            switch (rocketType) {
              case 0:
                rocketType = 9;
                break;
              case 1:
                rocketType = 10;
                effectPeriod = 60;
                break;
              case 2:
                rocketType = 11;
                break;
            }
            setField(5, i, 7, rocketType);
            setField(5, i, 9, step + effectPeriod);
          }

          if (rocketType > 2) {
            int rocketX = rocket[1];
            int rocketY = rocket[2];
            int nextX = rocket[5];
            int nextY = rocket[6];

            switch (rocketType) {
              case 3: // bouncy ball
                if (rocket[9] <= step) {
                  removeObject(5, i);
                  i--;
                  break;
                }

                for (int list = 0; list <= 1; list++) {
                  int j = 0;
                  while (j < objectCounts[list]) {
                    int[] enemyStats = objects[list][j];
                    // Ball radius 14 against enemy radius 30. The inner loop breaks on the first
                    // contact, so at most one enemy per list is handled each step.
                    trackCollision(rocketX, rocketY, nextX, nextY, enemyStats[1], enemyStats[2], enemyStats[5], enemyStats[6], 14, 30);
                    if (!collided) {
                      j++;
                      continue;
                    }
                    int enemyId = enemyStats[0];
                    // Field 8 remembers the last enemy hit, so the ball cannot hit it again while
                    // still overlapping. A wall bounce clears it.
                    if (enemyId == rocket[8]) {
                      System.out.println("Bouncy Skipping Collision with: " + enemyId + " Step " + step);
                    } else {
                      int oldHitPoints = enemyStats[8];
                      boolean killed = damageObject(list, j, 20480, false, false);
                      System.out.println("Bouncy Collided with: " + enemyId + " Reduced HP from " + oldHitPoints + " to " + enemyStats[8] + " Step " + step + " Last Collided With " + rocket[8]);
                      if (killed) {
                        System.out.println("Kill YES");
                      } else {
                        System.out.println("Kill NO");
                      }
                      // Reflects the velocity about the contact normal when moving into the enemy.
                      // The normal is 1024 long, so >> 9 subtracts twice the projection. Example:
                      // velocity (13653, 0) against normal (1024, 0) gives along = 13653 and a new
                      // velocity of (−13653, 0).
                      Point normal = new Point(hitDx, hitDy);
                      normalizeVector(normal);
                      int velocityX = rocket[3];
                      int velocityY = rocket[4];
                      int along;
                      if ((along = (normal.x * velocityX >> 10) + (normal.y * velocityY >> 10)) > 0) {
                        velocityX -= along * normal.x >> 9;
                        velocityY -= along * normal.y >> 9;
                      }
                      setField(5, i, 3, velocityX);
                      setField(5, i, 4, velocityY);
                      // The ball's next position moves to the contact point, backed off 4 pixels
                      // along the normal.
                      setField(5, i, 5, hitX - (normal.x << 2));
                      setField(5, i, 6, hitY - (normal.y << 2));
                      setField(5, i, 8, enemyId);
                    }
                    break;
                  }
                }

                // The ball also absorbs any enemy shot it sweeps through, with a combined radius
                // of 19.
                for (int j = 0; j < objectCounts[3]; j++) {
                  int[] shotStats = objects[3][j];
                  if (sweepWrapped(rocketX, rocketY, nextX, nextY, shotStats[1], shotStats[2], shotStats[5], shotStats[6], 19, 0) != -1) {
                    removeObject(3, j);
                    j--;
                  }
                }
                break;

              case 4: // warp arrival
                {
                  // The warp area grows by 175 pixels over its 45 steps without a cap. It clears
                  // enemy shots it reaches, damages each enemy once, and turns nearby enemies 6
                  // degrees a step away from its centre.
                  int areaSize = 175 * (step + 45 - rocket[9]) / 45;
                  for (int j = 0; j < objectCounts[3]; j++) {
                    int[] shotStats = objects[3][j];
                    // The shift binds after the addition, so the range is (areaSize + 5) × 1024.
                    if (withinRange(nextX, nextY, shotStats[5], shotStats[6], areaSize + 5 << 10)) {
                      removeObject(3, j);
                      j--;
                    }
                  }
                  applyAreaEffect(nextX, nextY, areaSize, rocket[0]);
                  steerTowards(rocketX, rocketY, areaSize, 6);
                  break;
                }

              case 9: // blast
                {
                  int areaSize;
                  if ((areaSize = 175 * (step + 45 - rocket[9]) / 45) > 135) {
                    areaSize = 135;
                  }
                  applyAreaEffect(nextX, nextY, areaSize, rocket[0]);
                  break;
                }

              case 10: // stardust field pulls enemy shots in
                {
                  int areaSize;
                  // Unclaimed shots (field 10 is -1) inside the field are aimed at its centre at
                  // 3413 units a step and tagged with the rocket's index, id and arrival step. The
                  // wrap flags make a shot take the short way across a seam. Example: 100 pixels
                  // away gives arrival 102400 / 3413 = 30 steps later.
                  if ((areaSize = 190 * (rocket[9] - step) / 60) > 150) {
                    areaSize = 150;
                  }
                  for (int j = 0; j < objectCounts[3]; j++) {
                    int[] shotStats = objects[3][j];
                    if (shotStats[10] == -1) {
                      int shotX = shotStats[5];
                      int shotY = shotStats[6];
                      if (withinRange(nextX, nextY, shotX, shotY, areaSize + 5 << 10)) {
                        Point direction = new Point((nextX >> 10) - (shotX >> 10), (nextY >> 10) - (shotY >> 10));
                        if ((wrapFlags & 1) != 0) {
                          direction.x -= 944;
                        } else if ((wrapFlags & 2) != 0) {
                          direction.x += 944;
                        }
                        if ((wrapFlags & 4) != 0) {
                          direction.y -= 734;
                        } else if ((wrapFlags & 8) != 0) {
                          direction.y += 734;
                        }
                        int distance = normalizeVector(direction);
                        setField(3, j, 3, direction.x * 3413 >> 10);
                        setField(3, j, 4, direction.y * 3413 >> 10);
                        setField(3, j, 9, i);
                        setField(3, j, 10, rocket[0]);
                        setField(3, j, 11, (distance << 10) / 3413 + step);
                      }
                    }
                  }
                  break;
                }

              case 11: // freeze field
                {
                  // Freezes enemies and enemy shots in the area for 300 steps. Ones already frozen
                  // keep their current end step.
                  int areaSize;
                  if ((areaSize = 175 * (step + 45 - rocket[9]) / 45) > 135) {
                    areaSize = 135;
                  }
                  for (int j = 0; j <= 1; j++) {
                    for (int k = 0; k < objectCounts[j]; k++) {
                      int[] enemyStats = objects[j][k];
                      if (enemyStats[13] == -1 && withinRange(nextX, nextY, enemyStats[5], enemyStats[6], areaSize + 30 << 10)) {
                        setField(j, k, 13, step + 300);
                      }
                    }
                  }
                  for (int j = 0; j < objectCounts[3]; j++) {
                    int[] shotStats = objects[3][j];
                    if (shotStats[12] == -1 && withinRange(nextX, nextY, shotStats[5], shotStats[6], areaSize + 5 << 10)) {
                      setField(3, j, 12, step + 300);
                    }
                  }
                  applyAreaEffect(nextX, nextY, areaSize, rocket[0]);
                  break;
                }
            }
          }
        }
      }

      // A pulled shot reaching its arrival step is absorbed into its stardust field if that field
      // still exists, raising the field's counter. Otherwise the claim is cleared so another field
      // can take it. Frozen shots thaw at their end step.
      for (int i = 0; i < objectCounts[3]; i++) {
        int[] shotStats = objects[3][i];
        int arrival = shotStats[11];
        if (arrival != -1 && step >= shotStats[11] && -1 != shotStats[10]) {
          int rocketId = shotStats[10];
          int rocketIndex;
          if ((rocketIndex = findObjectIndex(5, shotStats[9], rocketId)) != -1) {
            setField(5, rocketIndex, 8, objects[5][rocketIndex][8] + 1);
            removeObject(3, i);
            i--;
            continue;
          }
          setField(3, i, 9, -1);
          setField(3, i, 10, -1);
          setField(3, i, 11, -1);
        }
        int freezeEnd;
        if ((freezeEnd = shotStats[12]) >= 0 && freezeEnd <= step) {
          setField(3, i, 12, -1);
        }
      }

      // Enemies thaw at their freeze end step, and the spawn flash value is cleared once it is
      // over.
      for (int j = 0; j <= 1; j++) {
        for (int i = 0; i < objectCounts[j]; i++) {
          int[] enemyStats = objects[j][i];

          int freezeEnd;
          if ((freezeEnd = enemyStats[13]) >= 0 && freezeEnd <= step) {
            setField(j, i, 13, -1);
          }

          int flashEnd;
          if ((flashEnd = enemyStats[14]) != 0 && flashEnd <= step) {
            setField(j, i, 14, 0);
          }
        }
      }

      int fired = 0;

      int cooldown = playerStats[2];

      // Fires when the cooldown step has come, or on any step while charging (negative cooldown).
      if (fireRequested && (cooldown < 0 || cooldown >= 0 && cooldown <= step)) {

        // With charging true, the charging weapon's cost grows with the charge built so far.
        findTarget(true);

        if (targetIndex >= 0) {

          fired = 1;
          int playerFlags = playerStats[3];
          int playerFlipBit = playerFlags & 4;

          // Stream 0 goes straight at the mouse. Odd streams turn right and even ones left, 15
          // degrees for the first pair and 30 for all later ones. Example: spreadLevel 2 gives
          // three streams at −15, 0 and +15 degrees.
          for (int i = 0; i < (spreadLevel << 1) - 1; i++) {
            Point bulletDirectionVector = new Point(frameInput.mousePosition.x - 512, frameInput.mousePosition.y - 367);
            if (i != 0) {
              int baseAngle = angleOf(bulletDirectionVector);
              int newValue;
              if ((i & 1) == 1) { // odd (right)
                newValue = (baseAngle + (i == 1 ? 15 : 30)) % 360;
              } else if ((newValue = baseAngle + (i == 2 ? -15 : -30)) < 0) { // even (left)
                newValue += 360;
              }

              bulletDirectionVector = unitVector(newValue);
            } else {
              normalizeVector(bulletDirectionVector);
            }
            // Player position in fixed point: (472, 367) pixels.
            int shotX = 483328;
            int shotY = 375808;

            // Beam weapons start 15 pixels out and end where their ray leaves the box 0..966655 ×
            // 0..751615. The exit is found by intersecting the ray with the x edge and the y edge
            // it heads for and keeping the nearer point.
            if (targetType >= 3) { // beams reach to the edge of the field
              int startX = shotX + bulletDirectionVector.x * 15;
              int startY = shotY + bulletDirectionVector.y * 15;

              int newX = 0;
              int newY = 0;
              int xEdge = 0, xEdgeY = 0;
              int yEdgeX = 0, yEdge = 0;
              int noXEdge = 0;
              int foundTarget = 0;

              if (bulletDirectionVector.x > 0) {
                xEdge = 966655;
                xEdgeY = startY + (966655 - startX) / bulletDirectionVector.x * bulletDirectionVector.y;
              } else if (bulletDirectionVector.x < 0) {
                xEdge = 0;
                xEdgeY = startY - startX / bulletDirectionVector.x * bulletDirectionVector.y;
              } else {
                noXEdge = 1;
              }

              if (bulletDirectionVector.y > 0) {
                yEdge = 751615;
                yEdgeX = startX + (751615 - startY) / bulletDirectionVector.y * bulletDirectionVector.x;
                if (yEdge >= xEdgeY && noXEdge == 0) {
                  if (xEdgeY < yEdge) {
                    newX = xEdge;
                    newY = xEdgeY;
                    foundTarget = 1;
                  }
                } else {
                  newX = yEdgeX;
                  newY = yEdge;
                  foundTarget = 1;
                }
              } else if (bulletDirectionVector.y < 0) {
                yEdge = 0;
                yEdgeX = startX - startY / bulletDirectionVector.y * bulletDirectionVector.x;
                if (0 <= xEdgeY && noXEdge == 0) {
                  if (xEdgeY > 0) {
                    newX = xEdge;
                    newY = xEdgeY;
                    foundTarget = 1;
                  }
                } else {
                  newX = yEdgeX;
                  newY = 0;
                  foundTarget = 1;
                }
              } else {
                newX = xEdge;
                newY = xEdgeY;
                foundTarget = 1;
              }
              if (foundTarget == 0) {
                if (bulletDirectionVector.x > 0) {
                  if (xEdge < yEdgeX) {
                    newX = xEdge;
                    newY = xEdgeY;
                  } else {
                    newX = yEdgeX;
                    newY = yEdge;
                  }
                } else if (xEdge > yEdgeX) {
                  newX = xEdge;
                  newY = xEdgeY;
                } else {
                  newX = yEdgeX;
                  newY = yEdge;
                }
              }
              addObject(14, new int[] { 0, startX, startY, newX, newY, targetType });

            } else {
              // Shots spawn 14 pixels ahead (√216 truncated) and 3 pixels to one side. The side
              // alternates per volley through flag bit 4. Speed is 8874 units a step, or 7168 for
              // seekers.
              Point sideVector = new Point(bulletDirectionVector.y, -bulletDirectionVector.x);

              int spawnDistance = (int) (Math.sqrt(216));
              int bulletSpawnX = shotX + bulletDirectionVector.x * spawnDistance;
              int bulletSpawnY = shotY + bulletDirectionVector.y * spawnDistance;

              int shotSpeed = targetType == 2 ? 7168 : 8874;

              int packetVelocityX = bulletDirectionVector.x * shotSpeed >> 10;
              int packetVelocityY = bulletDirectionVector.y * shotSpeed >> 10;
              int spawnX;
              int spawnY;
              if (playerFlipBit == 0) {
                spawnX = bulletSpawnX + sideVector.x * 3;
                spawnY = bulletSpawnY + sideVector.y * 3;
              } else {
                spawnX = bulletSpawnX - sideVector.x * 3;
                spawnY = bulletSpawnY - sideVector.y * 3;
              }

              addObject(4, new int[] { 0, spawnX, spawnY, packetVelocityX, packetVelocityY, spawnX, spawnY, targetType });
            }
          }

          // Only shot weapons alternate barrels.
          if (targetType < 3) {
            setField(12, 0, 3, playerFlags ^ 4);
          }

          int weaponCycle = 0;

          // Shot weapons wait 4 or 3 steps between volleys, and beams can fire every step. The
          // charging weapon instead lowers its negative cooldown by 227 each step it fires,
          // building charge.
          switch (targetType) {
            case 0:
              weaponCycle = 4;
              break;
            case 1:
              weaponCycle = 3;
              break;
            case 2:
              weaponCycle = 4;
              break;
            case 5:
              setField(12, 0, 2, cooldown - 227);
              break;
          }
          if (weaponCycle != 0) {
            setField(12, 0, 2, step + weaponCycle);
          }

          // Ammo comes off the shared total and off the slot; the beam fighter's beams use the
          // separate beam total. Field 26 remembers the weapon just fired, letting a beam keep
          // firing below its four-shot reserve.
          if (craft == 2 && targetType >= 3) {
            setField(12, 0, 20, playerStats[20] - targetCost);
          } else {
            setField(12, 0, 19, playerStats[19] - targetCost);
          }

          setField(8, targetIndex, 2, targetEntity[2] - targetCost);
          setField(12, 0, 26, targetType);

          // Re-selects at the base cost so markTarget promotes the slot that will fire next and
          // moves the cooldown into or out of charging.
          findTarget(false);
          markTarget(targetIndex);
        }
      }

      // Releasing the trigger resets the charge to -1.
      if (cooldown < 0 && fired == 0) {
        cooldown = -1;
        setField(12, 0, 2, -1);
      }

      // Flag bit 1 marks firing this step. When not firing, field 26 goes back to -1, so returning
      // to a beam later needs the four-shot reserve again.
      int tempFlags = playerStats[3];
      if (fired != 0) {
        tempFlags = tempFlags | 1;
      } else {
        tempFlags = tempFlags & ~1;
        setField(12, 0, 26, -1);
      }
      setField(12, 0, 3, tempFlags);

      // Right click uses a stored item; warp was handled earlier and cleared secondaryPressed. A
      // shield lasts 240 steps, a bouncy ball flies 210 steps at 13653 units, and other rockets
      // fly at 15360 units until they reach the mouse point. Example: a mouse 150 pixels away
      // gives an end step 153600 / 15360 = 10 steps ahead.
      if (secondaryPressed && playerStats[23] > 0) {
        int itemType;
        if ((itemType = playerStats[22]) == 5) { // shield
          setField(12, 0, 6, step + 240);

        } else {
          Point bulletDirectionVector = new Point(frameInput.mousePosition.x - 512, frameInput.mousePosition.y - 367);

          int distance = normalizeVector(bulletDirectionVector);

          int launchSpeed = 15360;
          int endStep;

          if (itemType == 3) { // bouncy ball
            launchSpeed = 13653;
            endStep = step + 210;
          } else {
            endStep = step + (distance << 10) / 15360;
          }

          int bulletSpawnX = 483328 + bulletDirectionVector.x * 15;
          int bulletSpawnY = 375808 + bulletDirectionVector.y * 15;
          int packetVelocityX = bulletDirectionVector.x * launchSpeed >> 10;
          int packetVelocityY = bulletDirectionVector.y * launchSpeed >> 10;

          // Field 8 starts at -1 for the bouncy ball (no enemy hit yet) and as a collection count
          // of 0 otherwise.
          addObject(5, new int[] { 0, bulletSpawnX, bulletSpawnY, packetVelocityX, packetVelocityY, bulletSpawnX, bulletSpawnY, itemType, itemType == 3 ? -1 : 0, endStep, 0 });
        }
        consumeItem();
      }

      // support enemies act on nearby enemies
      for (int i = 0; i < objectCounts[1]; i++) {
        // Each support enemy that is not frozen affects every other enemy within 30 pixels plus
        // its radius. Refire shortens gunships' working fire period; repair and shield add up to a
        // cap. Each effect is accumulated as a link with the amount given, and a red support beam
        // is drawn.
        int[] supportStats = objects[1][i];
        if (supportStats[13] < step) {
          for (int j = 0; j <= 1; j++) {
            for (int k = 0; k < objectCounts[j]; k++) {
              if (k != i || j != 1) {
                int[] enemyStats = objects[j][k];
                int supportType = supportStats[16];
                int noEffect = 0;
                if (withinRange(supportStats[5], supportStats[6], enemyStats[5], enemyStats[6], 30 + supportStats[17] << 10)) {
                  switch (supportType) {
                    case 1: // refire
                      {
                        if (j == 1) {
                          noEffect = 1;
                          break;
                        }
                        int oldPeriod = enemyStats[22];
                        int newPeriod;
                        // The period is divided by 1 + amount / 1024 and never drops below 1, and
                        // the gain recorded is the relative shortening. Example: period 30 with
                        // amount 512 becomes 30 × 1024 / 1536 = 20, and the gain is 10 × 1024 / 20
                        // = 512.
                        if ((newPeriod = (oldPeriod << 10) / (1024 + supportStats[18])) <= 0) {
                          newPeriod = 1;
                        }
                        enemyStats[22] = newPeriod;
                        int gain = (oldPeriod - newPeriod << 10) / newPeriod;
                        addOrMergeLink(supportStats[0], j, k, enemyStats[0], gain);
                        break;
                      }
                    case 2: // repair
                      {
                        int hitPoints = enemyStats[8];
                        int maxHitPoints = enemyStats[9];
                        int oldHitPoints = hitPoints;
                        int newHitPoints;
                        if ((newHitPoints = hitPoints + supportStats[18]) > maxHitPoints) {
                          newHitPoints = maxHitPoints;
                        }
                        if (oldHitPoints == newHitPoints) {
                          noEffect = 1;
                          break;
                        }
                        setField(j, k, 8, newHitPoints);
                        addOrMergeLink(supportStats[0], j, k, enemyStats[0], newHitPoints - oldHitPoints);
                        break;
                      }
                    case 3: // shield
                      {
                        int shield = enemyStats[12];
                        int oldShield = shield;
                        int maxShield = supportStats[19];
                        int newShield;
                        if ((newShield = shield + supportStats[18]) > maxShield) {
                          newShield = maxShield;
                        }
                        if (oldShield == newShield) {
                          noEffect = 1;
                          break;
                        }
                        setField(j, k, 12, newShield);
                        addOrMergeLink(supportStats[0], j, k, enemyStats[0], newShield - oldShield);
                        break;
                      }
                  }
                  if (noEffect == 0) {
                    int beamX = supportStats[5];
                    int beamY = supportStats[6];
                    int targetX = enemyStats[5];
                    int targetY = enemyStats[6];
                    // The beam starts from the support's copy on the target's side of the seam, so
                    // it spans the gap the short way.
                    if ((wrapFlags & 1) != 0) {
                      beamX -= 966656;
                    } else if ((wrapFlags & 2) != 0) {
                      beamX += 966656;
                    }
                    if ((wrapFlags & 4) != 0) {
                      beamY -= 751616;
                    } else if ((wrapFlags & 8) != 0) {
                      beamY += 751616;
                    }
                    addObject(13, new int[] { 0, beamX, beamY, targetX, targetY, supportType });
                  }
                }
              }
            }
          }
        }
      }

      // gunships fire
      for (int i = 0; i < objectCounts[0]; i++) {
        int[] gunshipStats = objects[0][i];
        // A gunship fires when its next-fire step has come and it is not frozen. It fires one shot
        // per stream, evenly spaced, at 3413 units a step. Its start angle then turns by its
        // rotation, and the next volley is set after the working period in field 22.
        if (gunshipStats[18] <= step && gunshipStats[13] < 0) {
          int streams = gunshipStats[16];
          int angle = gunshipStats[20];
          for (int j = 0; j < streams; j++) {
            Point direction = unitVector(angle);
            int posX = gunshipStats[5];
            int posY = gunshipStats[6];
            int velocityX = direction.x * 3413 >> 10;
            int velocityY = direction.y * 3413 >> 10;
            switch (streams) {
              case 2:
                angle += 180;
                break;
              case 4:
                angle += 90;
                break;
              case 8:
                angle += 45;
                break;
            }
            angle %= 360;
            // Fields 7–8 record the firing gunship's index and id, so a hit on the player can be
            // credited to it. Fields 9–12 start as unclaimed and unfrozen.
            addObject(3, new int[] { 0, posX, posY, velocityX, velocityY, posX, posY, i, gunshipStats[0], -1, -1, -1, -1 });
          }
          setField(0, i, 20, (gunshipStats[20] + gunshipStats[19]) % 360);
          setField(0, i, 18, step + gunshipStats[22]);
        }
      }

      // support ships hand out ammo
      for (int i = 0; i < objectCounts[2]; i++) {
        int[] shipStats = objects[2][i];
        // Within 15 pixels plus its radius, a support ship draws a blue beam and adds 1365 units
        // (about 1.3) of ammo a step to its weapon's slot. The gain is cut so the shared total
        // never passes 3072000.
        if (withinRange(shipStats[5], shipStats[6], 483328, 375808, 15 + shipStats[9] << 10)) {
          addObject(13, new int[] { 0, shipStats[5], shipStats[6], 483328, 375808, 0 });
          int upgradeCount = objectCounts[8];
          int[] upgradeStats = null;
          int upgradeIndex;
          // Finds the ammo slot of the ship's weapon; startGame created one slot per weapon type.
          for (upgradeIndex = 0; upgradeIndex < upgradeCount && (upgradeStats = objects[8][upgradeIndex])[1] != shipStats[8]; upgradeIndex++) {
          }
          int ammoField = 19;
          if (craft == 2 && shipStats[8] >= 3) {
            ammoField = 20;
          }
          int ammoGain = 1365;
          if (1365 + playerStats[ammoField] >= 3072000) {
            ammoGain = 3072000 - playerStats[ammoField];
          }
          setField(8, upgradeIndex, 2, upgradeStats[2] + ammoGain);
          setField(12, 0, ammoField, playerStats[ammoField] + ammoGain);
        }
        // A negative flash is minus the removal step set when spawnWave retires the ship; a
        // positive one is the end of its arrival flash.
        int flash;
        if ((flash = shipStats[11]) != 0) {
          if (flash < 0) {
            if (-flash <= step) {
              removeObject(2, i);
              i--;
            }
          } else if (flash <= step) {
            setField(2, i, 11, 0);
          }
        }
      }

      // player shots
      for (int i = 0; i < objectCounts[4]; i++) {
        // Each player shot sweeps against every enemy with a combined radius of 34. The first hit
        // deals 5 health, or 7.5 for type 1 on the time machine, passes the time-rip flag for type
        // 1, and removes the shot.
        int[] bullet = objects[4][i];
        int hit = 0;
        for (int j = 0; j <= 1; j++) {
          for (int k = 0; k < objectCounts[j]; k++) {
            int[] enemyStats = objects[j][k];
            if (-1 != sweepWrapped(bullet[1], bullet[2], bullet[5], bullet[6], enemyStats[1], enemyStats[2], enemyStats[5], enemyStats[6], 34, 0)) {
              int damage;
              switch (bullet[7]) {
                case 1:
                  damage = 5120;
                  if (craft == 3) {
                    damage = 7680;
                  }
                  break;
                case 2:
                  damage = 5120;
                  break;
                default:
                  damage = 5120;
                  break;
              }
              damageObject(j, k, damage, false, bullet[7] == 1);
              hit = 1;
              removeObject(4, i);
              i--;
              // Pushing k and j past their limits ends both loops after this shot's removal.
              k = objectCounts[j];
              j = 1;
            }
          }
        }
        // A seeker that hit nothing turns up to 6 degrees a step toward the nearest enemy, the
        // shorter way round, keeping a speed of 7168 units.
        if (hit == 0 && bullet[7] == 2) { // seeker
          int bulletX = bullet[1];
          int bulletY = bullet[2];
          findNearest(bulletX, bulletY);
          if (nearestIndex != -1) {
            int[] enemyStats = objects[nearestType][nearestIndex];
            Point velocity = new Point(bullet[3], bullet[4]);
            int wantedAngle = angleOf(new Point((enemyStats[5] >> 10) - (bulletX >> 10), (enemyStats[6] >> 10) - (bulletY >> 10)));
            int currentAngle = angleOf(velocity);
            int turnLeft = 0;
            int difference;
            if ((difference = wantedAngle - currentAngle) <= 6 && difference >= -6) {
              currentAngle = wantedAngle;
            } else {
              if (difference > 0) {
                if (difference > 180) {
                  turnLeft = 1;
                }
              } else if (difference > -180) {
                turnLeft = 1;
              }
              if (turnLeft != 0) {
                currentAngle -= 6;
                if (currentAngle < 0) {
                  currentAngle += 360;
                }
              } else {
                currentAngle += 6;
                currentAngle %= 360;
              }
            }
            Point newVelocity = unitVector(currentAngle);
            newVelocity.x = newVelocity.x * 7168 >> 10;
            newVelocity.y = newVelocity.y * 7168 >> 10;
            setField(4, i, 3, newVelocity.x);
            setField(4, i, 4, newVelocity.y);
          }
        }
      }

      // player beams
      int beamCount = objectCounts[14];
      // Each beam checks every enemy and is cut short at each hit. Later enemies only count if
      // they lie before the current end, so the last hit recorded is the one nearest the start.
      for (int i = 0; i < beamCount; i++) {
        int[] beam = objects[14][i];
        int hitIndex = -1;
        int hitList = -1;
        int beamType = beam[5];
        int endX = beam[3];
        int endY = beam[4];
        for (int j = 0; j <= 1; j++) {
          for (int k = 0; k < objectCounts[j]; k++) {
            int[] enemyStats = objects[j][k];
            beamCollision(beam[1], beam[2], beam[3], beam[4], enemyStats[1], enemyStats[2], enemyStats[5], enemyStats[6], 0, 30);
            if (collided) {
              if (beamType == 4) {
                endX = enemyStats[5];
                endY = enemyStats[6];
              }
              hitIndex = k;
              hitList = j;
              beam[3] = hitX;
              beam[4] = hitY;
            }
          }
        }
        if (hitIndex >= 0) {
          // The chain beam's drawn end moves to the hit enemy's centre, taken on the near side of
          // any seam. chainFrom then marks every enemy linked through 110-pixel hops, and each
          // marked enemy takes 853 once, or 1279 for the beam fighter.
          if (beamType == 4) { // prism beam chains through nearby enemies
            int diffX = beam[3] - endX;
            int diffY = beam[4] - endY;
            if (diffX < -483328) {
              endX -= 966656;
            } else if (diffX > 483328) {
              endX += 966656;
            }
            if (diffY < -375808) {
              endY -= 751616;
            } else if (diffY > 375808) {
              endY += 751616;
            }
            beam[3] = endX;
            beam[4] = endY;
            chainFrom(hitList, hitIndex);
            for (int j = 0; j <= 1; j++) {
              for (int k = 0; k < objectCounts[j]; k++) {
                int[] enemyStats = objects[j][k];
                if (enemyStats[15] == 2) {
                  enemyStats[15] = 3;
                  int damage = 853;
                  if (craft == 2) {
                    damage = 1279;
                  }
                  // A kill moves another enemy into index k, so k is checked again.
                  if (damageObject(j, k, damage, false, false)) {
                    k--;
                  }
                }
              }
            }
          } else {
            int damage;
            // Charging-beam damage grows with the charge: 70 × (charge / 32) / 30. Example: charge
            // 6810 gives 70 × 212 / 30 = 494 per step. The beam fighter deals 1.5 times any beam
            // damage.
            if (beamType == 5) { // ion beam grows with charge
              if (cooldown < 0) {
                damage = 70 * (-cooldown >> 5) / 30;
              } else {
                damage = 0;
              }
            } else {
              damage = 1433;
            }
            if (craft == 2) {
              damage = damage * 1536 >> 10;
            }
            damageObject(hitList, hitIndex, damage, false, false);
          }
        }
      }

      // enemy shots hit the player
      for (int i = 0; i < objectCounts[3]; i++) {
        // Enemy shots sweep against the player's own step of movement, from its position before
        // the world shift, with a combined radius of 20. A shielded player turns the shot into a
        // seeker; otherwise one health is lost and the gunship that fired is credited with a hit.
        int[] bullet = objects[3][i];
        if (-1 != sweepWrapped(bullet[1], bullet[2], bullet[5], bullet[6], 483328 - moveX, 375808 - moveY, 483328, 375808, 20, 0)) {
          removeObject(3, i);
          i--;

          if (playerStats[6] > step) { // shield turns the shot into a seeker
            Point packetVelocityVector = new Point(bullet[3], bullet[4]);
            normalizeVector(packetVelocityVector);
            packetVelocityVector.x = packetVelocityVector.x * 7168 >> 10;
            packetVelocityVector.y = packetVelocityVector.y * 7168 >> 10;
            addObject(4, new int[] { 0, bullet[1], bullet[2], packetVelocityVector.x, packetVelocityVector.y, bullet[1], bullet[2], 2 });
          } else {
            int parentIndex;
            if ((parentIndex = findObjectIndex(0, bullet[7], bullet[8])) != -1) {
              setField(0, parentIndex, 21, objects[0][parentIndex][21] + 1);
            }

            boolean gameOver = reduceHealth();

            if (gameOver) {
              // On death the score may become the craft's high score and is saved at once, then
              // flag bit 2 stops play.
              if (playerStats[4] > highScores[craft]) {
                highScores[craft] = playerStats[4];
              }
              saveProgress();

              setField(12, 0, 3, playerStats[3] | 2);
            }
          }
        }
      }

      // Commits each moved object's next position. Seekers and bouncy balls bounce off the walls,
      // and a bounce also lets the ball hit the same enemy again. Straight shots leaving the field
      // are removed, and everything else wraps to the opposite side.
      for (int j = 0; j < 15; j++) {
        if (j <= 5) {
          int entityCount = objectCounts[j];
          for (int i = 0; i < entityCount; i++) {
            int[] stats = objects[j][i];

            int newX = stats[5];
            int newY = stats[6];

            int bouncyBall = j == 5 && stats[7] == 3 ? 1 : 0;

            if (j == 4 && stats[7] == 2 || bouncyBall != 0) { // seekers and bouncy balls bounce off the edges
              int dx = stats[3];
              int dy = stats[4];

              int reversed = 0;

              if (newX < 0 && dx < 0 || newX >= 966656 && dx > 0) {
                dx = -dx;
                reversed = 1;
              }
              if (newY < 0 && dy < 0 || newY >= 751616 && dy > 0) {
                dy = -dy;
                reversed = 1;
              }

              if (reversed != 0) {
                setField(j, i, 3, dx);
                setField(j, i, 4, dy);
                if (bouncyBall != 0) {
                  setField(5, i, 8, -1);
                }
              }

            } else {
              // Shot removal at the field edge applies to enemy shots and to player shot types 0
              // and 1.
              if ((j == 4 && (stats[7] == 0 || stats[7] == 1) || j == 3)
                  && (newX < 0 || newX >= 966656 || newY < 0 || newY >= 751616)) {
                // shots leaving the field disappear
                removeObject(j, i);
                i--;
                // The count was read before the loop, and the last object has just moved into
                // index i, so both are adjusted.
                entityCount--;
                continue;
              }
              newX = wrapCoordinate(newX, 966656);
              newY = wrapCoordinate(newY, 751616);
            }
            setField(j, i, 1, newX);
            setField(j, i, 2, newY);

            setField(j, i, 5, newX);
            setField(j, i, 6, newY);
          }
        }
      }

      // item pickups
      for (int i = 0; i < objectCounts[6]; i++) {
        // A pickup expires 1800 steps after dropping and then fades for 54 steps before removal.
        // Touching it within 27 pixels collects it. Repair heals 3 if the player is hurt; a spread
        // upgrade adds 900 steps of extra streams. Other items add to the store (4 slots, 6 for
        // the science vessel) and set its type, except on the science vessel.
        int[] pickupStats = objects[6][i];
        int flash;
        if ((flash = pickupStats[5]) != 0) {
          if (flash < 0) {
            if (-flash <= step) {
              removeObject(6, i);
              i--;
              continue;
            }
          } else if (flash <= step) {
            setField(6, i, 5, 0);
          }
        } else if (pickupStats[4] <= step) {
          // Marks the fade with minus the step it will be removed, 54 steps from now.
          setField(6, i, 5, -step - 54);
        }

        if (withinRange(pickupStats[1], pickupStats[2], 483328, 375808, 27 * 1024)) {
          int pickupType = pickupStats[3];
          int collected = 1;
          if (pickupType == 6) { // instant repair
            if (maxHealth == playerStats[1]) {
              collected = 0;
            } else {
              healPlayer(3);
            }
          } else if (pickupType == 7) { // weapon spread upgrade
            addSortedEntry(step + 900);
          } else {
            int itemCount;
            if ((itemCount = playerStats[23]) < (craft == 1 ? 6 : 4)) {
              itemCount++;
              setField(12, 0, 23, itemCount);
            } else {
              collected = 0;
            }
            if (craft != 1) {
              setField(12, 0, 22, pickupType);
            }
          }

          if (collected != 0) {
            removeObject(6, i);
            i--;
          }
        }
      }

      // The step counter is a logged player field, so a rewind restores it too. historyIndex then
      // moves on to the next step's slot.
      setField(12, 0, 5, step + 1);
      historyIndex++;
      historyIndex %= 150;
    }

    drawGame();
    MyJMain.frame.repaint();
  }

  // spawns enemies and support ships up to the level budgets, and drops items for kills
  private void spawnWave(int killedStrength, int killedValue, int dropX, int dropY) {
    // Updates every spawning budget after a kill, or at game start with zeros, then fills the
    // field. Budgets are fixed point with 1024 = 1. killShare is the killed enemy's share of the
    // value in play, and growth = killShare × levelRate / 1024 raises the targets in proportion.
    // Example: killing one of four equal-value enemies gives killShare 256 and growth 51.
    double enemyStrength = playerStats[8] - killedStrength;
    double enemyValue = playerStats[7] - killedValue;
    double shipStrength = playerStats[10];
    double enemyTotal = playerStats[13];
    double shipTotal = playerStats[15];
    // A kill takes one enemy (1024) off the count.
    if (killedValue != 0) {
      enemyTotal -= 1024.0;
    }
    double killShare;
    if (enemyValue + killedValue == 0.0) {
      killShare = 0.0;
    } else {
      killShare = killedValue / (enemyValue + killedValue) * 1024.0;
    }
    double growth = killShare * levelRateTable[difficulty] / 1024.0;
    double strengthGrowth = growth * enemyStrength / 1024.0;
    double shipGrowthRate = growth * 409.0 / 1024.0;
    double shipGrowth = shipGrowthRate * shipStrength / 1024.0;
    double removalRate = killShare * 409.0 / 1024.0;
    double strengthTarget = playerStats[9] + strengthGrowth;
    double shipTarget = playerStats[11] + shipGrowth;
    double shipRemoval = playerStats[12] + removalRate * shipStrength / 1024.0;
    double countTarget = playerStats[14] + growth * 614.0 / 1024.0 * enemyTotal / 1024.0;
    double shipCountTarget = playerStats[16] + shipGrowthRate * 358.0 / 1024.0 * shipTotal / 1024.0;
    // Every call adds one unit to the item budget, and a drop costs 3584 (2389 for the science
    // vessel). That is about one drop per 3.5 kills, or per 2.3 on the science vessel.
    double itemBudget = playerStats[17] + 1024;
    double supportChance;
    if ((supportChance = playerStats[18] + growth * 204.0 / 1024.0) > 512.0) {
      supportChance = 512.0;
    }
    int flashEnd = playerStats[5] + 54;

    // Adds enemies while the strength target has room and the count target leaves room for one
    // more; with no enemies at all at least one is added. Each new enemy aims at room / countRoom
    // strength, at least 1843.
    while (true) {
      double room = strengthTarget - enemyStrength;
      double countRoom = countTarget - enemyTotal;
      if (enemyTotal > 0.0 && (room <= 0.0 || countRoom < 1024.0)) {
        break;
      }
      double strength;
      if ((strength = room * 1024.0 / countRoom) < 1843.0) {
        strength = 1843.0;
      }
      // Every enemy starts with 100 health (102400).
      int hitPoints = 102400 * 1024 >> 10;
      int speed = randomSpeed();
      Point position = randomEdgePoint(30);
      Point velocity = randomVelocity(position, speed);
      // Support enemies can only appear once some strength is in play. The chance is supportChance
      // out of 1024.
      if (random.nextInt(1024) < supportChance && enemyStrength > 0.0) {
        // support enemy: 1 refire, 2 repair, 3 shield
        int supportType = random.nextInt(3) + 1;
        // Support radius is 175 × (594..1453) / 1024, about 101 to 248 pixels.
        double radius = 175 * (594 + random.nextInt(860)) / 1024.0;
        // Cost grows with the share of the field the radius covers times the strength in play. The
        // amount (refire rate, repair per step, or shield per step plus a shield cap) is sized
        // from strength over that scale with a random factor, and the cost is recomputed from the
        // actual amount.
        double area = 3216.0 * radius / 944.0 * radius / 734.0;
        double costScale = area * enemyStrength / 1024.0;
        switch (supportType) {
          case 1:
            costScale = costScale * 512.0 / 1024.0;
            break;
          case 2:
            costScale = costScale * 853.0 / 102400.0 * 900.0;
            break;
          case 3:
            costScale = costScale * 682.0 / 102400.0 * 3.0 * 40960.0 / 102400.0 * 900.0;
            break;
        }
        double ratio = strength / costScale;
        double amount = 0.0;
        double maxShield = 0.0;
        switch (supportType) {
          case 1:
            amount = 512.0 * ratio * (308 + random.nextInt(1432)) / 1024.0;
            break;
          case 2:
            amount = 853.0 * ratio * (512 + random.nextInt(1024)) / 1024.0;
            break;
          case 3:
            {
              double sqrt = Math.sqrt(ratio);
              amount = 853.0 * sqrt * (256 + random.nextInt(1536)) / 1024.0;
              maxShield = 40960.0 * sqrt * (512 + random.nextInt(1024)) / 1024.0;
              break;
            }
        }
        double cost = 3216.0 * radius / 944.0 * radius / 734.0 * enemyStrength / 1024.0;
        switch (supportType) {
          case 1:
            cost = cost * amount / 1024.0;
            break;
          case 2:
            cost = cost * amount / 102400.0 * 900.0;
            break;
          case 3:
            cost = cost * amount / 102400.0 * 3.0 * maxShield / 102400.0 * 900.0;
            break;
        }
        // An enemy over budget is still added when no enemy exists, or when a roll below cost is
        // at most cost − room. Otherwise the loop stops.
        if (!(cost > room) || !(enemyTotal > 0.0) || !(random.nextInt((int) cost) > cost - room)) {
          // Value grows with cost and speed. On a kill it adds value / 1024 to the score and
          // weighs the kill in killShare.
          double value = cost * (speed + 5631) / 4.0 / 1877.0 * 100;
          double strengthCost = 0.0;
          // Only refire supports add to the strength in play; repair and shield supports only
          // count toward the enemy total.
          if (supportType == 1) {
            strengthCost = cost;
          }
          // Support layout: 7 speed, 8–9 health and max, 10 value, 11 strength cost, 12 shield, 13
          // freeze end (-1), 14 spawn flash end, 15 chain mark, 16 support type, 17 radius, 18
          // amount, 19 shield cap.
          addObject(1, new int[] { 0, position.x, position.y, velocity.x, velocity.y, position.x, position.y, speed, hitPoints, hitPoints, (int) value,
              (int) strengthCost, 0, -1, flashEnd, 0, supportType, (int) radius, (int) amount, (int) maxShield });
          enemyStrength += strengthCost;
          enemyValue += value;
          enemyTotal += 1024.0;
          continue;
        }
      } else {
        // gunship: more streams are likelier for weaker ships
        int strengthLevel = (int) (strength / 1843.0);
        // Stronger designs shift the weights toward more streams. The roll walks the weights while
        // it reaches the current one. Example: with weights 8, 4, 2, 1 a roll of 9 passes the
        // first (9 >= 8), leaves 1, stops at index 1, and gives 2 streams.
        int[] streamWeights = new int[4];
        int weightSum;
        if (strengthLevel >= 8) {
          streamWeights[3] = 2;
          streamWeights[2] = 2;
          streamWeights[1] = 2;
          streamWeights[0] = 1;
          weightSum = 7;
        } else if (strengthLevel >= 4) {
          streamWeights[3] = 1;
          streamWeights[2] = 2;
          streamWeights[1] = 2;
          streamWeights[0] = 2;
          weightSum = 7;
        } else if (strengthLevel >= 2) {
          streamWeights[3] = 1;
          streamWeights[2] = 2;
          streamWeights[1] = 4;
          streamWeights[0] = 4;
          weightSum = 11;
        } else {
          streamWeights[3] = 1;
          streamWeights[2] = 2;
          streamWeights[1] = 4;
          streamWeights[0] = 8;
          weightSum = 15;
        }
        int roll = random.nextInt(weightSum);
        int streamIndex = 0;
        for (; roll >= streamWeights[streamIndex]; roll -= streamWeights[streamIndex], streamIndex++) {
        }
        int streams = 1 << streamIndex;
        // Start angles are multiples of 90 degrees, or 45 for four streams, so volleys begin on
        // the axes or the diagonals.
        int startAngle = 0;
        switch (streams) {
          case 1:
            startAngle = 90 * random.nextInt(4);
            break;
          case 2:
            startAngle = 90 * random.nextInt(2);
            break;
          case 4:
            startAngle = 45 * random.nextInt(2);
            break;
        }
        int spinLevel;
        if ((spinLevel = (int) (strength / 1843.0 + 1.0)) > 8) {
          spinLevel = 8;
        }
        double spinFactor = 1024 + scaleTable[spinLevel];
        int rotation = spreadMinTable[spinLevel] + random.nextInt(spreadMaxTable[spinLevel] - spreadMinTable[spinLevel] + 1);
        // The fire rate (volleys per 30 steps, × 1024) is sized so the design's cost lands near
        // its target strength. Faster ships, more streams or more spin lower it, and a random
        // factor of 0.65..1.35 applies. firePeriod = 30720 / fireRate steps; e.g. a rate of 1024
        // means one volley every 30 steps.
        double fireRate = strength * 4.0 * 1877.0 / (speed + 5631) / streams * 1024.0 / spinFactor * (666 + random.nextInt(716)) / 1024.0;
        double cost = streams * fireRate * (speed + 5631) / 4.0 / 1877.0 * spinFactor / 1024.0;
        double firePeriod = 30720.0 / fireRate;
        if (!(cost > room) || !(enemyTotal > 0.0) || !(random.nextInt((int) cost) > cost - room)) {
          double value = cost * (speed + 5631) / 4.0 / 1877.0 * 100;
          // Gunship layout: 7 speed, 8–9 health, 10 value, 11 cost, 12 shield, 13 freeze end, 14
          // spawn flash end, 15 chain mark, 16 streams, 17 base fire period, 18 next fire step
          // (now), 19 rotation per volley, 20 current angle, 21 hits on the player, 22 working
          // fire period.
          addObject(0, new int[] { 0, position.x, position.y, velocity.x, velocity.y, position.x, position.y, speed, hitPoints, hitPoints, (int) value,
              (int) cost, 0, -1, flashEnd, 0, streams, (int) firePeriod, playerStats[5], rotation, startAngle, 0, (int) firePeriod });
          enemyStrength += cost;
          enemyValue += value;
          enemyTotal += 1024.0;
          continue;
        }
      }
      break;
    }

    // retire the oldest support ships
    while (!(shipRemoval <= 0.0)) {
      // While the removal budget is positive, the oldest support ship (lowest id) is given a
      // removal step 54 steps ahead, and its cost comes off the budget and the ship strength. The
      // loop stops when no ship exists or a ship costing more than the budget fails a random roll.
      int[][] ships = objects[2];
      int oldestId = Integer.MAX_VALUE;
      int oldestIndex = -1;
      for (int i = 0; i < objectCounts[2]; i++) {
        int[] shipStats = ships[i];
        if (oldestId > shipStats[0]) {
          oldestId = shipStats[0];
          oldestIndex = i;
        }
      }
      int cost;
      if (oldestId == Integer.MAX_VALUE || (cost = ships[oldestIndex][10]) > shipRemoval && random.nextInt(cost) > cost - shipRemoval) {
        break;
      }
      setField(2, oldestIndex, 11, -flashEnd);
      shipRemoval -= cost;
      shipStrength -= cost;
      shipTotal -= 1024.0;
    }

    // New support ships are given the weapon types with the fewest ships so far, chosen at random
    // among ties, so every available weapon keeps a source of ammo.
    int[] typeCounts = new int[6];
    int shipCount = objectCounts[2];
    for (int i = 0; i < shipCount; i++) {
      typeCounts[objects[2][i][8]]++;
    }
    int[] leastUsed = new int[6];
    int leastUsedCount = countMinIndices(leastUsed, typeCounts);
    while (true) {
      int shipRoom = (int) (shipTarget - shipStrength);
      int shipCountRoom = (int) (shipCountTarget - shipTotal);
      if (shipTotal > 0.0 && (shipRoom <= 0 || shipCountRoom < 1024)) {
        break;
      }
      int strengthPerShip = (shipRoom << 10) / shipCountRoom;
      int speed = randomSpeed();
      Point position = randomEdgePoint(22);
      Point velocity = randomVelocity(position, speed);
      int weapon = leastUsed[random.nextInt(leastUsedCount)];
      typeCounts[weapon]++;
      leastUsedCount = countMinIndices(leastUsed, typeCounts);
      // The radius is sized so the ship's share of the field matches the strength per ship. Faster
      // ships get a larger radius, and a random factor of 0.8..1.2 applies. shipCost is then
      // recomputed from the actual radius.
      int baseRadius = (int) Math.sqrt(strengthPerShip * 944 / 3216 * 734);
      int scaledRadius = baseRadius * 7508 / (9385 - speed);
      int shipRadius = scaledRadius * (820 + random.nextInt(408)) >> 10;
      int area = 3216 * shipRadius / 944 * shipRadius / 734;
      int shipCost = area * (9385 - speed) / 7508;
      if (shipCost > shipRoom && shipTotal > 0.0 && random.nextInt(shipCost) > shipCost - shipRoom) {
        break;
      }
      // Support ship layout: 7 speed, 8 weapon type, 9 radius, 10 cost, 11 flash.
      addObject(2, new int[] { 0, position.x, position.y, velocity.x, velocity.y, position.x, position.y, speed, weapon, shipRadius, shipCost, flashEnd });
      shipStrength += shipCost;
      shipTotal += 1024.0;
    }

    // Item drops follow kills only, at the killed enemy's position, while the budget allows. Each
    // type is weighted 1048576 / (times dropped + 1), favouring rarely dropped types; the demo can
    // only drop types 0, 4 and 6. Example: counts of 0 and 3 give weights 1048576 and 262144.
    if (killedStrength > 0) {
      int dropCost = craft == 1 ? 2389 : 3584;
      if (itemBudget > dropCost) {
        itemBudget -= dropCost;
        totalWeight = 0;
        // rarer items were dropped less often so far
        for (int i = 0; i < 8; i++) {
          int weight;
          if (fullVersionKey != 209976018 && i != 0 && i != 6 && i != 4) {
            weight = 0;
          } else {
            weight = 1048576 / (objects[11][i][1] + 1);
          }
          itemWeights[i] = weight;
          totalWeight += weight;
        }
        int itemType = -1;
        // Walks the weights until the roll goes negative. Zero-weight types are passed over
        // because subtracting 0 leaves the roll non-negative.
        for (int roll = random.nextInt(totalWeight); roll >= 0; roll -= itemWeights[itemType]) {
          itemType++;
        }
        setField(11, itemType, 1, objects[11][itemType][1] + 1);
        // The science vessel gets the generic type 8 for storable items and chooses its stored
        // type with Space instead.
        if (craft == 1 && itemType < 6) {
          itemType = 8;
        }
        // Pickups last 1800 steps (60 seconds) before fading.
        int expireStep = playerStats[5] + 1800;
        addObject(6, new int[] { 0, dropX, dropY, itemType, expireStep, flashEnd });
      }
    }

    // The budgets are stored back as ints through setField, so the time machine logs them.
    setField(12, 0, 8, (int) enemyStrength);
    setField(12, 0, 7, (int) enemyValue);
    setField(12, 0, 9, (int) strengthTarget);
    setField(12, 0, 10, (int) shipStrength);
    setField(12, 0, 11, (int) shipTarget);
    setField(12, 0, 12, (int) shipRemoval);
    setField(12, 0, 13, (int) enemyTotal);
    setField(12, 0, 14, (int) countTarget);
    setField(12, 0, 15, (int) shipTotal);
    setField(12, 0, 16, (int) shipCountTarget);
    setField(12, 0, 17, (int) itemBudget);
    setField(12, 0, 18, (int) supportChance);
  }

  // collects the weapon types with the fewest support ships; the demo only offers types 0 and 3
  private int countMinIndices(int[] indices, int[] counts) {
    // Fills indices with every allowed weapon type whose count equals the minimum and returns how
    // many there are. Types excluded in the demo have their count set to -1, which never equals
    // the non-negative minimum.
    int matchCount = 0;
    int minCount = Integer.MAX_VALUE;
    for (int i = 0; i < 6; i++) {
      if (fullVersionKey != 209976018 && i != 0 && i != 3) {
        if (fullVersionKey != 209976018) {
          counts[i] = -1;
        }
      } else {
        int reservedCount = counts[i];
        if (reservedCount < minCount) {
          minCount = reservedCount;
          matchCount = 1;
        } else if (reservedCount == minCount) {
          matchCount++;
        }
      }
    }
    int count = 0;
    for (int i = 0; i < 6; i++) {
      if (counts[i] == minCount) {
        indices[count] = i;
        count++;
      }
    }
    return matchCount;
  }

  /**
   * Called from mouseExited on the event thread; tick then draws the paused overlay.
   */
  private void pauseForMouse() {
    mouseOutside = true;
    redrawNeeded = true;
  }

  public final void keyTyped(KeyEvent event) {
  }

  /**
   * Only key codes below 256 are tracked. Releasing clears the held flag but leaves any press flag
   * for the step to see.
   */
  public final void keyReleased(KeyEvent event) {
    synchronized (this) {
      int keyCode;
      if ((keyCode = event.getKeyCode()) < 256) {
        pendingInput.keysDown[keyCode] = false;
      }
    }
  }

  /**
   * Sets both flags; the pressed flag lasts until the next step takes the buffer.
   */
  public final void keyPressed(KeyEvent event) {
    synchronized (this) {
      int keyCode;
      if ((keyCode = event.getKeyCode()) < 256) {
        pendingInput.keysDown[keyCode] = true;
        pendingInput.keysPressed[keyCode] = true;
      }
    }
  }

  public final void mouseClicked(MouseEvent event) {
  }

  /**
   * Entering the window ends the mouse-out pause.
   */
  public final void mouseEntered(MouseEvent event) {
    synchronized (this) {
      pendingInput.mousePosition.x = event.getX();
      pendingInput.mousePosition.y = event.getY();
      mouseOutside = false;
    }
  }

  /**
   * Only the running game pauses when the mouse leaves; menus keep working.
   */
  public final void mouseExited(MouseEvent event) {
    synchronized (this) {
      pendingInput.mousePosition.x = event.getX();
      pendingInput.mousePosition.y = event.getY();
      if (screenState == GAME_SCREEN) {
        pauseForMouse();
      }
    }
  }

  /**
   * Button 1 fires and button 3 uses a stored item.
   */
  public final void mousePressed(MouseEvent event) {
    synchronized (this) {
      if (event.getButton() == MouseEvent.BUTTON1) {
        pendingInput.leftButtonDown = true;
        pendingInput.leftButtonPressed = true;
      } else if (event.getButton() == MouseEvent.BUTTON3) {
        pendingInput.rightButtonDown = true;
        pendingInput.rightButtonPressed = true;
      }
    }
  }

  public final void mouseReleased(MouseEvent event) {
    synchronized (this) {
      if (event.getButton() == MouseEvent.BUTTON1) {
        pendingInput.leftButtonDown = false;
      } else if (event.getButton() == MouseEvent.BUTTON3) {
        pendingInput.rightButtonDown = false;
      }
    }
  }

  public final void mouseMoved(MouseEvent event) {
    synchronized (this) {
      mouseOutside = false;
      pendingInput.mousePosition.x = event.getX();
      pendingInput.mousePosition.y = event.getY();
    }
  }

  public final void mouseDragged(MouseEvent event) {
    synchronized (this) {
      mouseOutside = false;
      pendingInput.mousePosition.x = event.getX();
      pendingInput.mousePosition.y = event.getY();
    }
  }

  /**
   * Notches add up until the next step reads them.
   */
  public final void mouseWheelMoved(MouseWheelEvent event) {
    synchronized (this) {
      pendingInput.wheelRotation += event.getWheelRotation();
    }
  }

  public final void windowClosed(WindowEvent event) {
  }

  /**
   * Saves high scores and settings as the window closes.
   */
  public final void windowClosing(WindowEvent event) {
    saveProgress();
  }

  public final void windowActivated(WindowEvent event) {
    focusLost = false;
  }

  /**
   * Losing focus pauses a live game and draws the pause menu at once, here on the event thread.
   * Held keys and buttons are cleared so nothing stays pressed when focus returns.
   */
  public final void windowDeactivated(WindowEvent event) {
    if (screenState == GAME_SCREEN && (playerStats[3] & 2) == 0) {
      screenState = PAUSE_SCREEN;
      pauseRequested = true;
      menuSelection = 0;
      drawPauseMenu();
      MyJMain.frame.repaint();
    }
    focusLost = true;
    for (int i = 0; i < 256; i++) {
      pendingInput.keysDown[i] = false;
    }
    pendingInput.leftButtonDown = false;
    pendingInput.rightButtonDown = false;
  }

  public final void windowDeiconified(WindowEvent event) {
  }

  public final void windowIconified(WindowEvent event) {
  }

  public final void windowOpened(WindowEvent event) {
  }

  public final void componentShown(ComponentEvent event) {
  }

  public final void componentMoved(ComponentEvent event) {
  }

  public final void componentHidden(ComponentEvent event) {
  }

  public final void componentResized(ComponentEvent event) {
  }

  // brings a coordinate that left the field by less than one field size back into 0..size − 1
  private static int wrapCoordinate(int value, int size) {
    if (value < 0) {
      return value + size;
    } else if (value >= size) {
      return value - size;
    }
    return value;
  }

  // scales the vector to length 1024 and returns its original length
  private static int normalizeVector(Point point) {
    // Example: (3, 4) has length 5 and becomes (614, 819). A zero vector becomes (0, −1024),
    // pointing up the screen.
    double x = point.x;
    double y = point.y;
    int length;
    if ((length = (int) Math.sqrt(x * x + y * y)) == 0) {
      point.x = 0;
      point.y = -1024;
    } else {
      point.x <<= 10;
      point.y <<= 10;
      point.x /= length;
      point.y /= length;
    }
    return length;
  }

  /**
   * Angles are degrees 0–359 with y growing downward, so 90 points down the screen. Values come
   * from sinTable by quadrant; for example, 120 degrees gives y = sinTable[60] and x =
   * −sinTable[30].
   */
  private Point unitVector(int angle) {
    Point point = new Point();
    if (angle == 0) {
      point.y = 0;
      point.x = 1024;
    } else if (angle == 90) {
      point.y = 1024;
      point.x = 0;
    } else if (angle == 180) {
      point.y = 0;
      point.x = -1024;
    } else if (angle == 270) {
      point.y = -1024;
      point.x = 0;
    } else if (angle < 90) {
      point.y = sinTable[angle];
      point.x = sinTable[90 - angle];
    } else if (angle < 180) {
      point.y = sinTable[180 - angle];
      point.x = -sinTable[angle - 90];
    } else if (angle < 270) {
      point.y = -sinTable[angle - 180];
      point.x = -sinTable[270 - angle];
    } else {
      point.y = -sinTable[360 - angle];
      point.x = sinTable[angle - 270];
    }
    return point;
  }

  /**
   * Inverse of unitVector. It normalizes the point in place (callers pass throwaway points), folds
   * it into the first quadrant and adds the asin of the remaining y. Example: (0, −5) becomes (0,
   * −1024); the negative y adds 180 and flips it to (0, 1024), giving 180 + 90 = 270.
   */
  private int angleOf(Point point) {
    int angle = 0;
    normalizeVector(point);
    int x = point.x;
    int y;
    if ((y = point.y) < 0) {
      angle += 180;
      x = -x;
      y = -y;
    }
    if (x < 0) {
      angle += 90;
      y = -x;
    }
    return angle + asinTable[y];
  }

  /**
   * Picks a point margin pixels inside a random edge (0 top, 1 bottom, 2 left, 3 right), so a new
   * ship of that radius starts inside the field. The result is in fixed point.
   */
  private Point randomEdgePoint(int margin) {
    int side = random.nextInt(4);
    Point point = new Point();
    if ((side & 2) == 0) {
      point.x = margin + random.nextInt(944 - (margin << 1));
      if (side == 0) {
        point.y = margin;
      } else {
        point.y = 734 - margin;
      }
    } else {
      point.y = margin + random.nextInt(734 - (margin << 1));
      if (side == 2) {
        point.x = margin;
      } else {
        point.x = 944 - margin;
      }
    }
    point.x <<= 10;
    point.y <<= 10;
    return point;
  }

  // random velocity of the given speed heading into the field
  private Point randomVelocity(Point position, int speed) {
    // The x part is random below speed and y takes the rest of the length. The signs are chosen to
    // point toward the field centre.
    Point velocity = new Point();
    velocity.x = random.nextInt(speed);
    velocity.y = (int) Math.sqrt(speed * speed - velocity.x * velocity.x);
    if (position.x >= 483328) {
      velocity.x = -velocity.x;
    }
    if (position.y >= 375808) {
      velocity.y = -velocity.y;
    }
    return velocity;
  }

  /**
   * Speeds from 1503 to 2249 units, about 1.5 to 2.2 pixels a step.
   */
  private int randomSpeed() {
    return 1877 * (820 + random.nextInt(408)) >> 10;
  }

  // picks the ammo slot to fire from and its ammo cost
  private void findTarget(boolean charging) {
    // Chooses the slot with the highest firing order that has ammo for one shot. A beam also needs
    // to be the weapon fired last step or to hold four shots' worth. The beam fighter makes two
    // passes: first the class its mode bit prefers (shots when set, beams when clear), then the
    // other. It then flips the bit to match the class chosen.
    targetIndex = -1;
    int bestOrder = -1;
    int cooldown = playerStats[2];
    int cost = 0;
    int flags = playerStats[3];
    int modeBitClear = (flags & 8) == 0 ? 1 : 0;
    for (int pass = 0; pass < (craft == 2 ? 2 : 1); pass++) {
      int parity = 0;
      if (craft == 2) {
        if (modeBitClear != 0) {
          parity++;
        }
        if (pass == 0) {
          parity++;
        }
      }
      for (int i = objectCounts[8] - 1; i >= 0; i--) {
        targetEntity = objects[8][i];
        targetType = targetEntity[1];
        if (craft == 2) {
          int slotParity = parity;
          if (targetType >= 3) {
            slotParity++;
          }
          if (slotParity % 2 == 0) {
            continue;
          }
        }
        if (targetEntity[3] > bestOrder) {
          switch (targetType) {
            // Ammo cost per shot in fixed point. When charging is true, the charging weapon's cost
            // rises with the charge. Example: charge 6810 costs 512 + 106 × 212 / 30 = 1261.
            case 0:
              cost = 9216;
              break;
            case 1:
              cost = 13312;
              break;
            case 2:
              cost = 13312;
              break;
            case 3:
              cost = 3413;
              break;
            case 4:
              cost = 2560;
              break;
            case 5:
              if (charging) {
                if (cooldown < 0) {
                  cost = 512 + 106 * (-cooldown >> 5) / 30;
                  break;
                }
                cost = 1642;
                break;
              }
              cost = 1642;
              break;
          }
          // The blaster drone pays about 70% (716 / 1024), twice that with its mode on, to match
          // its doubled streams.
          if (craft == 4) {
            cost = cost * 716 >> 10;
            if ((playerStats[3] & 8) != 0) {
              cost <<= 1;
            }
          }
          int ammo;
          if ((ammo = targetEntity[2]) >= cost && (targetType < 3 || playerStats[26] == targetType || ammo >= 4 * cost)) {
            bestOrder = targetEntity[3];
            targetIndex = i;
            targetCost = cost;
          }
        }
      }
      if (targetIndex != -1) {
        break;
      }
    }
    if (targetIndex == -1) {
      targetType = -1;
      return;
    }
    targetEntity = objects[8][targetIndex];
    targetType = targetEntity[1];
    if (craft == 2) {
      if (targetType >= 3) {
        if (modeBitClear == 0) {
          setField(12, 0, 3, flags ^ 8);
          return;
        }
      } else if (modeBitClear != 0) {
        setField(12, 0, 3, flags ^ 8);
      }
    }
  }

  // moves the used slot to the back of the firing order
  private void markTarget(int index) {
    // Promotes the slot just used to order 5 and moves the slots above it down one. Because
    // findTarget prefers the highest order, the slot stays first choice until its ammo runs out.
    // The cooldown then enters charging (-1) for the charging weapon, or resets to 0 when another
    // weapon takes over.
    int order;
    if (index != -1 && (order = objects[8][index][3]) != 5) {
      int upgradeCount = objectCounts[8];
      for (int i = 0; i < upgradeCount; i++) {
        if (index == i) {
          setField(8, i, 3, 5);
        } else {
          int[] upgradeStats;
          if ((upgradeStats = objects[8][i])[3] > order) {
            setField(8, i, 3, upgradeStats[3] - 1);
          }
        }
      }
    }
    int cooldown = playerStats[2];
    if (index != -1 && objects[8][index][1] == 5) {
      if (cooldown >= 0) {
        setField(12, 0, 2, -1);
        return;
      }
    } else if (cooldown < 0) {
      setField(12, 0, 2, 0);
    }
  }

  /**
   * Removes one stored item, never going below zero.
   */
  private void consumeItem() {
    int itemCount;
    if ((itemCount = playerStats[23]) > 0) {
      itemCount--;
      setField(12, 0, 23, itemCount);
    }
  }

  // checks the distance across the wrapping field; wrapFlags records which edge was crossed
  private boolean withinRange(int x1, int y1, int x2, int y2, int range) {
    // dx and dy become absolute shortest distances across the wrapping field; a gap over half the
    // field is measured the other way. Example: x values 920 pixels apart are treated as 24 pixels
    // apart across the seam.
    int dx = x2 - x1;
    int dy = y2 - y1;
    wrapFlags = 0;
    if (dx < 0) {
      if (dx < -483328) {
        dx += 966656;
        wrapFlags |= 1;
      } else {
        dx = -dx;
      }
    } else if (dx > 483328) {
      dx = -(dx - 966656);
      wrapFlags |= 2;
    }
    if (dy < 0) {
      if (dy < -375808) {
        dy += 751616;
        wrapFlags |= 4;
      } else {
        dy = -dy;
      }
    } else if (dy > 375808) {
      dy = -(dy - 751616);
      wrapFlags |= 8;
    }
    // If dx + dy is already below range the point is inside. Otherwise the squared distance is
    // compared after dividing by 32, which keeps the squares within int range.
    if (dx < range && dy < range) {
      if (dx + dy < range) {
        return true;
      }
      int sx = dx >> 5;
      int sy = dy >> 5;
      int distSquared = sx * sx + sy * sy;
      int scaledRange = range >> 5;
      if (distSquared < scaledRange * scaledRange) {
        return true;
      }
    }
    return false;
  }

  /**
   * Does not wrap. Compares squared distances in 1/32-pixel units against bestDistance, which
   * findNearest starts at Integer.MAX_VALUE and then replaces with lastDistance.
   */
  private boolean isCloser(int x1, int y1, int x2, int y2, int bestDistance) {
    int dx = x1 - x2;
    int dy = y1 - y2;
    if (dx < 0) {
      dx = -dx;
    }
    if (dy < 0) {
      dy = -dy;
    }
    int sx = dx >> 5;
    int sy = dy >> 5;
    if (sx * sx < bestDistance && sy * sy < bestDistance) {
      int sum;
      if ((sum = sx + sy) * sum < bestDistance) {
        lastDistance = sx * sx + sy * sy;
        return true;
      }
      int distSquared;
      if ((distSquared = sx * sx + sy * sy) < bestDistance) {
        lastDistance = distSquared;
        return true;
      }
    }
    return false;
  }

  // tries the movement against every wrapped copy of both objects
  private int sweepWrapped(int x1, int y1, int nextX1, int nextY1, int x2, int y2, int nextX2, int nextY2, int radius, int depth) {
    // Recurses four levels. At each level it first tries the current coordinates, then, if that
    // level's axis lies within radius of an edge, a copy shifted one field size. Level 0 shifts
    // object 1 in x, level 1 object 1 in y, level 2 object 2 in x and level 3 object 2 in y. Up to
    // 16 combinations reach sweepCollision, and the first contact found is returned.
    int margin = radius << 10;
    if (depth < 4) {
      int result = sweepWrapped(x1, y1, nextX1, nextY1, x2, y2, nextX2, nextY2, radius, depth + 1);
      if (result != -1) {
        return result;
      }
      switch (depth) {
        case 0:
          if (x1 >= margin && nextX1 >= margin) {
            if (x1 < 966656 - margin && nextX1 < 966656 - margin) {
              return -1;
            }
            x1 -= 966656;
            nextX1 -= 966656;
            break;
          }
          x1 += 966656;
          nextX1 += 966656;
          break;
        case 1:
          if (y1 >= margin && nextY1 >= margin) {
            if (y1 < 751616 - margin && nextY1 < 751616 - margin) {
              return -1;
            }
            y1 -= 751616;
            nextY1 -= 751616;
            break;
          }
          y1 += 751616;
          nextY1 += 751616;
          break;
        case 2:
          if (x2 >= margin && nextX2 >= margin) {
            if (x2 < 966656 - margin && nextX2 < 966656 - margin) {
              return -1;
            }
            x2 -= 966656;
            nextX2 -= 966656;
            break;
          }
          x2 += 966656;
          nextX2 += 966656;
          break;
        case 3:
          if (y2 >= margin && nextY2 >= margin) {
            if (y2 < 751616 - margin && nextY2 < 751616 - margin) {
              return -1;
            }
            y2 -= 751616;
            nextY2 -= 751616;
            break;
          }
          y2 += 751616;
          nextY2 += 751616;
          break;
      }
      return sweepWrapped(x1, y1, nextX1, nextY1, x2, y2, nextX2, nextY2, radius, depth + 1);
    }
    return sweepCollision(x1, y1, nextX1, nextY1, x2, y2, nextX2, nextY2, radius);
  }

  // returns the time of first contact in 1/1024 of the step, or -1 when there is none
  private static int sweepCollision(int x1, int y1, int nextX1, int nextY1, int x2, int y2, int nextX2, int nextY2, int radius) {
    // Bounding-box checks on the swept positions reject distant pairs cheaply. The relative motion
    // is then solved in whole pixels as a quadratic for when the distance equals radius. Example:
    // 50 pixels apart, closing at 30 a step, with radius 34, gives t = 16/30, returned as 546.
    int margin = radius << 10;
    int minX1 = x1;
    if (nextX1 < minX1) {
      minX1 = nextX1;
    }
    int low1 = minX1 - margin;
    int maxX2 = x2;
    if (nextX2 > maxX2) {
      maxX2 = nextX2;
    }
    if (maxX2 + margin < low1) {
      return -1;
    }
    int minX2 = x2;
    if (nextX2 < minX2) {
      minX2 = nextX2;
    }
    int low2 = minX2 - margin;
    int maxX1 = x1;
    if (nextX1 > maxX1) {
      maxX1 = nextX1;
    }
    if (maxX1 + margin < low2) {
      return -1;
    }
    int minY1 = y1;
    if (nextY1 < minY1) {
      minY1 = nextY1;
    }
    int low3 = minY1 - margin;
    int maxY2 = y2;
    if (nextY2 > maxY2) {
      maxY2 = nextY2;
    }
    if (maxY2 + margin < low3) {
      return -1;
    }
    int minY2 = y2;
    if (nextY2 < minY2) {
      minY2 = nextY2;
    }
    int low4 = minY2 - margin;
    int maxY1 = y1;
    if (nextY1 > maxY1) {
      maxY1 = nextY1;
    }
    if (maxY1 + margin < low4) {
      return -1;
    }
    float offsetX = x2 - x1 >> 10;
    float offsetY = y2 - y1 >> 10;
    float relativeX = nextX2 - x2 - (nextX1 - x1) >> 10;
    float relativeY = nextY2 - y2 - (nextY1 - y1) >> 10;
    float c;
    if ((c = offsetX * offsetX + offsetY * offsetY - radius * radius) <= 0.0F) {
      return 0;
    }
    float a = relativeX * relativeX + relativeY * relativeY;
    float b = 2.0F * (relativeX * offsetX + relativeY * offsetY);
    if (a == 0.0F) {
      if (b != 0.0F) {
        float t;
        if (!((t = -c / b) < 0.0F) && !(t > 1.0F)) {
          return (int) (t * 1024.0F);
        }
        return -1;
      }
    } else {
      float discriminant;
      if ((discriminant = b * b - 4.0F * a * c) >= 0.0F) {
        float root = (int) Math.sqrt(discriminant);
        float t1 = (-b - root) / 2.0F / a;
        float t2;
        if ((t2 = (-b + root) / 2.0F / a) < 0.0F) {
          return -1;
        }
        if (t1 > 1.0F) {
          return -1;
        }
        if (t1 < 0.0F) {
          return (int) (t2 * 1024.0F);
        }
        return (int) (t1 * 1024.0F);
      }
    }
    return -1;
  }

  /**
   * Sets collided and the contact point, weighting the two centres by the other's radius at the
   * contact time. With radius1 of 0 (a beam tip), the point is the beam's own position at contact.
   */
  private void beamCollision(int x1, int y1, int nextX1, int nextY1, int x2, int y2, int nextX2, int nextY2, int radius1, int radius2) {
    int time;
    if ((time = sweepWrapped(x1, y1, nextX1, nextY1, x2, y2, nextX2, nextY2, radius1 + radius2, 0)) == -1) {
      collided = false;
      return;
    }
    if (time == 0) {
      collided = true;
      hitX = (x2 * radius1 + x1 * radius2) / (radius1 + radius2);
      hitY = (y2 * radius1 + y1 * radius2) / (radius1 + radius2);
      return;
    }
    // (next − current) >> 10, times the 1024-scaled time, gives the fixed-point distance travelled
    // up to contact.
    int contactX1 = x1 + (nextX1 - x1 >> 10) * time;
    int contactY1 = y1 + (nextY1 - y1 >> 10) * time;
    int contactX2 = x2 + (nextX2 - x2 >> 10) * time;
    int contactY2 = y2 + (nextY2 - y2 >> 10) * time;
    collided = true;
    hitX = (contactX1 * radius2 + contactX2 * radius1) / (radius1 + radius2);
    hitY = (contactY1 * radius2 + contactY2 * radius1) / (radius1 + radius2);
  }

  /**
   * Like beamCollision, but reports the first object's position at contact and the offset to the
   * second. The bouncy ball turns that offset into its bounce normal.
   */
  private void trackCollision(int x1, int y1, int nextX1, int nextY1, int x2, int y2, int nextX2, int nextY2, int radius1, int radius2) {
    int time;
    if ((time = sweepWrapped(x1, y1, nextX1, nextY1, x2, y2, nextX2, nextY2, radius1 + radius2, 0)) == -1) {
      collided = false;
      return;
    }
    if (time == 0) {
      collided = true;
      hitDx = x2 - x1;
      hitDy = y2 - y1;
      Point direction = new Point(hitDx, hitDy);
      normalizeVector(direction);
      hitX = x2 - direction.x * (radius1 + radius2);
      hitY = y2 - direction.y * (radius1 + radius2);
      return;
    }
    int contactX1 = x1 + (nextX1 - x1 >> 10) * time;
    int contactY1 = y1 + (nextY1 - y1 >> 10) * time;
    int contactX2 = x2 + (nextX2 - x2 >> 10) * time;
    int contactY2 = y2 + (nextY2 - y2 >> 10) * time;
    collided = true;
    hitX = contactX1;
    hitY = contactY1;
    hitDx = contactX2 - contactX1;
    hitDy = contactY2 - contactY1;
  }

  // damages every enemy in the area once per source
  private void applyAreaEffect(int x, int y, int radius, int sourceId) {
    // Damages each enemy inside the area by 35 health, once per source. A surviving enemy gets a
    // link from the source, and hasLink skips it on later steps until the source's links are
    // removed.
    for (int i = 0; i <= 1; i++) {
      for (int j = 0; j < objectCounts[i]; j++) {
        int[] enemyStats = objects[i][j];
        if (!hasLink(sourceId, enemyStats[0]) && sweepWrapped(x, y, x, y, enemyStats[1], enemyStats[2], enemyStats[5], enemyStats[6], radius + 30, 0) != -1) {
          if (damageObject(i, j, 35840, false, false)) {
            j--;
          } else {
            addLink(sourceId, i, j, enemyStats[0], 0);
          }
        }
      }
    }
  }

  /**
   * Nearest enemy by straight, unwrapped distance, using isCloser's running best.
   */
  private void findNearest(int x, int y) {
    int bestDistance = Integer.MAX_VALUE;
    int bestIndex = -1;
    int bestType = -1;
    for (int i = 0; i <= 1; i++) {
      for (int j = 0; j < objectCounts[i]; j++) {
        int[] enemyStats = objects[i][j];
        if (isCloser(x, y, enemyStats[1], enemyStats[2], bestDistance)) {
          bestDistance = lastDistance;
          bestIndex = j;
          bestType = i;
        }
      }
    }
    nearestType = bestType;
    nearestIndex = bestIndex;
  }

  // turns the heading of enemies in range by the given angle
  private void steerTowards(int x, int y, int radius, int turnAngle) {
    // awayAngle points from (x, y) to the enemy. Each enemy in range turns turnAngle degrees the
    // shorter way toward it and keeps its speed, so it is steered away from the point.
    for (int i = 0; i <= 1; i++) {
      for (int j = 0; j < objectCounts[i]; j++) {
        int[] enemyStats = objects[i][j];
        if (sweepWrapped(x, y, x, y, enemyStats[1], enemyStats[2], enemyStats[5], enemyStats[6], radius, 0) != -1) {
          Point velocity = new Point(enemyStats[3], enemyStats[4]);
          int awayAngle = angleOf(new Point((enemyStats[5] >> 10) - (x >> 10), (enemyStats[6] >> 10) - (y >> 10)));
          int currentAngle = angleOf(velocity);
          int speed = enemyStats[7];
          int turnLeft = 0;
          int difference;
          if ((difference = awayAngle - currentAngle) > 0) {
            if (difference > 180) {
              turnLeft = 1;
            }
          } else if (difference > -180) {
            turnLeft = 1;
          }
          int newAngle;
          if (turnLeft != 0) {
            if ((newAngle = currentAngle - turnAngle) < 0) {
              newAngle += 360;
            }
          } else {
            newAngle = (currentAngle + turnAngle) % 360;
          }
          Point newVelocity = unitVector(newAngle);
          newVelocity.x = newVelocity.x * speed >> 10;
          newVelocity.y = newVelocity.y * speed >> 10;
          setField(i, j, 3, newVelocity.x);
          setField(i, j, 4, newVelocity.y);
        }
      }
    }
  }

  // marks every enemy reachable through a chain of nearby enemies and draws the chain beams
  private void chainFrom(int list, int index) {
    // Marks: 0 unvisited, 1 reached but not yet expanded, 2 expanded, and 3 once the caller has
    // damaged it. Starting from the hit enemy, it expands one mark-1 enemy at a time: every
    // unvisited enemy within 110 pixels is marked and gets a chain beam. It then searches both
    // lists cyclically for the next mark-1 enemy and stops when the search returns to where it
    // began.
    flagsDirty = true;
    objects[list][index][15] = 1;
    int started = 0;
    int currentList = list;
    int currentIndex = index;
    int[] current = objects[currentList][currentIndex];
    int searchList = list;
    int searchIndex = index + 1;
    int done = 0;
    while (true) {
      if (started != 0) {
        while (true) {
          if (searchIndex == objectCounts[searchList]) {
            searchIndex = 0;
            if (++searchList == 2) {
              searchList = 0;
            }
            // Skips an empty list; the other list holds at least the current enemy.
            while (objectCounts[searchList] == 0) {
              if (++searchList == 2) {
                searchList = 0;
              }
            }
          }
          if ((current = objects[searchList][searchIndex])[15] == 1) {
            currentIndex = searchIndex;
            currentList = searchList;
            searchIndex++;
            break;
          }
          if (searchIndex == currentIndex && searchList == currentList) {
            done = 1;
            break;
          }
          searchIndex++;
        }
      }
      if (done != 0) {
        return;
      }
      started = 1;
      for (int i = 0; i <= 1; i++) {
        for (int j = 0; j < objectCounts[i]; j++) {
          int[] enemyStats;
          if ((enemyStats = objects[i][j])[15] == 0 && withinRange(enemyStats[5], enemyStats[6], current[5], current[6], 112640)) {
            enemyStats[15] = 1;
            int targetX = enemyStats[5];
            int targetY = enemyStats[6];
            if ((wrapFlags & 1) != 0) {
              targetX -= 966656;
            } else if ((wrapFlags & 2) != 0) {
              targetX += 966656;
            }
            if ((wrapFlags & 4) != 0) {
              targetY -= 751616;
            } else if ((wrapFlags & 8) != 0) {
              targetY += 751616;
            }
            addObject(14, new int[] { 0, current[5], current[6], targetX, targetY, 4 });
          }
        }
      }
      current[15] = 2;
    }
  }

  // keeps the spread upgrade end steps sorted
  private void addSortedEntry(int endStep) {
    // Adds the new end step and moves it toward the front, keeping entries in descending end-step
    // order, so drawGame draws the longest-lasting line lowest.
    addObject(10, new int[] { 0, endStep });
    int count;
    for (int i = (count = objectCounts[10]) - 2; i >= 0; i--) {
      int[] entry;
      if ((entry = objects[10][i])[1] < endStep) {
        setField(10, i + 1, 1, entry[1]);
        setField(10, i, 1, endStep);
      }
    }
  }

  /**
   * Adds the amount to an existing link from this source to this target and refreshes its index
   * hint; otherwise starts a new link.
   */
  private void addOrMergeLink(int sourceId, int list, int index, int targetId, int amount) {
    for (int i = 0; i < objectCounts[9]; i++) {
      int[] link;
      if ((link = objects[9][i])[1] == sourceId && link[4] == targetId) {
        setField(9, i, 5, link[5] + amount);
        setField(9, i, 3, index);
        return;
      }
    }
    addObject(9, new int[] { 0, sourceId, list, index, targetId, amount });
  }

  private void addLink(int sourceId, int list, int index, int targetId, int amount) {
    addObject(9, new int[] { 0, sourceId, list, index, targetId, amount });
  }

  private boolean hasLink(int sourceId, int targetId) {
    // Linear scan of all links, matching source and target ids.
    for (int i = 0; i < objectCounts[9]; i++) {
      int[] link;
      if ((link = objects[9][i])[1] == sourceId && link[4] == targetId) {
        return true;
      }
    }
    return false;
  }

  private void removeLinks(int sourceId) {
    // Removal swaps the last link in, so i is checked again.
    for (int i = 0; i < objectCounts[9]; i++) {
      int[] link;
      if ((link = objects[9][i])[1] == sourceId) {
        removeObject(9, i);
        i--;
      }
    }
  }

  // time ripper on a support enemy undoes what it gave to other enemies
  private void undoSupport(int[] supportStats) {
    // For every living enemy this support helped, a ring appears on it. A refire gain is paid back
    // by delaying its next volley by gain / 1024 steps; a total gain of 51200 delays it 50 steps.
    // Repair or shield is taken back as damage, with repair ignoring the shield. The damage is
    // flagged as a time rip, so a target it kills is undone too.
    int supportType = supportStats[16];
    int supportId = supportStats[0];
    int ringEnd = playerStats[5] + 30;
    for (int i = 0; i < objectCounts[9]; i++) {
      int[] link;
      int list = (link = objects[9][i])[2];
      int targetIndex;
      if (link[1] == supportId && (targetIndex = findObjectIndex(list, link[3], link[4])) != -1) {
        int[] targetStats = objects[list][targetIndex];
        addObject(7, new int[] { 0, targetStats[5], targetStats[6], ringEnd, 34 });
        if (supportType == 1) {
          setField(list, targetIndex, 18, targetStats[18] + (link[5] >> 10));
        } else {
          damageObject(list, targetIndex, link[5], supportType == 2, true);
        }
      }
    }
  }

  // time ripper on a gunship undoes the damage its shots did
  private void undoGunship(int[] gunshipStats) {
    // Heals the player by the number of hits this gunship's shots landed, with a ring on the
    // player. It also removes the gunship's shots still in flight, marking each with a ring.
    int ringEnd = playerStats[5] + 30;
    int hits;
    if ((hits = gunshipStats[21]) > 0) {
      healPlayer(hits);
      addObject(7, new int[] { 0, 483328, 375808, ringEnd, 19 });
    }
    for (int i = 0; i < objectCounts[3]; i++) {
      int[] shotStats;
      if ((shotStats = objects[3][i])[8] == gunshipStats[0]) {
        int shotX = shotStats[1];
        int shotY = shotStats[2];
        addObject(7, new int[] { 0, shotX, shotY, ringEnd, 9 });
        removeObject(3, i);
        i--;
      }
    }
  }

  // returns true when the enemy was destroyed
  private boolean damageObject(int list, int index, int damage, boolean ignoreShield, boolean timeRip) {
    // The shield absorbs damage first unless ignoreShield is set, and only the rest reaches
    // health. On a kill the score rises by value / 1024, spawnWave refills the field from the
    // enemy's data before it is removed, the time-rip undo runs, and a support's links are
    // dropped. Example: shield 3000 against damage 5120 leaves shield 0 and 2120 health damage.
    int[] stats;
    int hitPoints = (stats = objects[list][index])[8];
    if (!ignoreShield) {
      int shield;
      if ((shield = stats[12] - damage) < 0) {
        damage = -shield;
        shield = 0;
      } else {
        damage = 0;
      }
      setField(list, index, 12, shield);
      if (damage <= 0) {
        return false;
      }
    }
    int remaining;
    if ((remaining = hitPoints - damage) <= 0) {
      setField(12, 0, 4, playerStats[4] + (stats[10] >> 10));
      spawnWave(stats[11], stats[10], stats[1], stats[2]);
      removeObject(list, index);
      // stats still refers to the removed enemy's array, so the undo helpers can read its id and
      // data.
      if (timeRip) {
        if (list == 1) {
          undoSupport(stats);
        } else {
          undoGunship(stats);
        }
      }
      if (list == 1) {
        removeLinks(stats[0]);
      }
      return true;
    }
    setField(list, index, 8, remaining);
    return false;
  }

  /**
   * Removes one health and returns true at 0 or below.
   */
  private boolean reduceHealth() {
    int health = playerStats[1];
    health--;
    setField(12, 0, 1, health);
    if (health <= 0) {
      return true;
    }
    return false;
  }

  /**
   * Returns whether healing was possible; health is capped at maxHealth.
   */
  private boolean healPlayer(int amount) {
    int health = playerStats[1];
    boolean healed = true;
    if (health == maxHealth || amount == 0) {
      healed = false;
    }
    int newHealth;
    if ((newHealth = health + amount) > maxHealth) {
      newHealth = maxHealth;
    }
    setField(12, 0, 1, newHealth);
    return healed;
  }

  /**
   * Writes nine ints in a fixed order: six high scores, the full-version value, the craft and the
   * difficulty. loadProgress reads the same order. Any I/O error is ignored.
   */
  private void saveProgress() {
    try {
      FileOutputStream stream = new FileOutputStream("data.dat");
      DataOutputStream dataStream = new DataOutputStream(stream);
      for (int i = 0; i < 6; i++) {
        dataStream.writeInt(highScores[i]);
      }
      dataStream.writeInt(fullVersionKey);
      dataStream.writeInt(menuValues[2]);
      dataStream.writeInt(menuValues[1]);
      dataStream.close();
    } catch (Exception ex) {
    }
  }

  /**
   * A missing or short file leaves every field not yet read at its current value.
   */
  private void loadProgress() {
    try {
      FileInputStream stream = new FileInputStream("data.dat");
      DataInputStream dataStream = new DataInputStream(stream);
      for (int i = 0; i < 6; i++) {
        highScores[i] = dataStream.readInt();
      }
      fullVersionKey = dataStream.readInt();
      menuValues[2] = dataStream.readInt();
      menuValues[1] = dataStream.readInt();
      dataStream.close();
    } catch (Exception ex) {
    }
  }

  /**
   * Appends the object, writes the next id into stats[0], doubles the list when full and returns
   * the index. When recording, it logs an add, which restoreHistory undoes by dropping the list's
   * last entry, so undo must run in reverse order.
   */
  private int addObject(int type, int[] stats) {
    int length = objects[type].length;
    int index = objectCounts[type]++;
    stats[0] = nextObjectId++;
    if (index >= length) {
      int[][] grown = new int[length * 2][];
      System.arraycopy(objects[type], 0, grown, 0, length);
      objects[type] = grown;
    }
    objects[type][index] = stats;
    if (recording && type < 13) {
      int[] entry = new int[2];
      entry[0] = 0;
      entry[1] = type;
      recordHistory(entry);
    }
    return index;
  }

  /**
   * Moves the last object into the hole, so indices are not stable after a removal and callers
   * re-check index i. When recording, the whole array is saved with its index so restoreHistory
   * can put it back.
   */
  private void removeObject(int type, int index) {
    if (recording && type < 13) {
      int[] stats = objects[type][index];
      int[] entry = new int[3 + stats.length];
      entry[0] = 1;
      entry[1] = type;
      entry[2] = index;
      System.arraycopy(stats, 0, entry, 3, stats.length);
      recordHistory(entry);
    }
    objectCounts[type]--;
    int last = objectCounts[type];
    objects[type][index] = objects[type][last];
    objects[type][last] = null;
  }

  /**
   * Logs the old value before writing, for types below 13 while recording. Writes made directly
   * into an array skip this log.
   */
  private void setField(int type, int index, int field, int value) {
    if (recording && type < 13) {
      int oldValue = objects[type][index][field];
      int[] entry = new int[5];
      entry[0] = 3;
      entry[1] = type;
      entry[2] = index;
      entry[3] = field;
      entry[4] = oldValue;
      recordHistory(entry);
    }
    objects[type][index][field] = value;
  }

  /**
   * Tries the remembered index first, then scans the live objects by id, returning -1 if the
   * object is gone. Example: a shot's parent hint may point at a different gunship after removals,
   * and the id check catches that.
   */
  private int findObjectIndex(int type, int hintIndex, int id) {
    int[] stats;
    if ((stats = objects[type][hintIndex]) != null && stats[0] == id) {
      return hintIndex;
    }
    int count = objectCounts[type];
    for (int i = 0; i < count; i++) {
      int[] candidate;
      if ((candidate = objects[type][i]) != null && candidate[0] == id) {
        return i;
      }
    }
    return -1;
  }

  // undoes the changes recorded for the current history slot
  private boolean restoreHistory() {
    // Undoes one step's log in reverse order. Adds are popped off the list's end. A removal is
    // reversed by moving the current occupant to the end and restoring the saved copy at its
    // index. A field change gets its old value back. Returns false when the slot holds no log.
    int[][] entries;
    if ((entries = history[historyIndex]) == null) {
      return false;
    }
    for (int i = historyCounts[historyIndex] - 1; i >= 0; i--) {
      int[] entry;
      int kind = (entry = entries[i])[0];
      int type = entry[1];
      int index = 0;
      if (kind != 0) {
        index = entry[2];
      }
      switch (kind) {
        case 0: // added
          objects[type][--objectCounts[type]] = null;
          break;
        case 1: // removed
          {
            int length = entry.length - 3;
            int count = objectCounts[type];
            objects[type][count] = objects[type][index];
            objects[type][index] = new int[length];
            System.arraycopy(entry, 3, objects[type][index], 0, length);
            objectCounts[type]++;
            break;
          }
        case 2:
          System.arraycopy(entry, 4, objects[type][index], entry[3], entry.length - 4);
          break;
        case 3: // field changed
          objects[type][index][entry[3]] = entry[4];
          break;
      }
    }
    history[historyIndex] = null;
    historyCounts[historyIndex] = 0;
    return true;
  }

  /**
   * Appends an entry to the current slot's log, doubling the log array when full. The slot must
   * already have been created by updateGame for this step.
   */
  private void recordHistory(int[] entry) {
    int[][] entries;
    int length = (entries = history[this.historyIndex]).length;
    int[] counts = this.historyCounts;
    int slot = this.historyIndex;
    int position = counts[slot];
    counts[slot] = position + 1;
    if (position >= length) {
      int[][] grown = new int[length * 2][];
      System.arraycopy(entries, 0, grown, 0, length);
      history[this.historyIndex] = grown;
    }
    history[this.historyIndex][position] = entry;
  }
}
