import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game itself: the world of the current scene, the player, the monsters and the panels that
 * open over play. MainCanvas switches to it from the title menu.
 */
public class GameScreen implements GameHost {
  public static MainCanvas display;
  public static GameSettings menu;
  /** sound on; the splash prompt and the sound options set it */
  public static boolean soundEnabled;
  public static Image arrowImage;
  public static int frameCounter;
  public static int gold;
  public static int currentScene;
  static GameScreen instance;

  public PlayerCharacter player;
  public Stage combatLogic;
  public AnimationSet animationLoader;
  public OrganManager battleState;
  public GameMap inputState;
  public Vector effects = new Vector();
  public Vector items = new Vector();
  public Vector blockList = new Vector();
  public Vector effects2 = new Vector();
  public Vector dropList = new Vector();
  public Vector dropList2 = new Vector();
  public Vector effectFrames = new Vector();
  public Vector conditions = new Vector();
  public Vector actions = new Vector();
  public Vector buffList = new Vector();
  public int[] contribution = new int[1];
  public int[][] directions = new int[0][2];
  public int cameraX, cameraY;
  public int comboCount, shakeFrames, shakeAmount, activeIndex = -1;
  public String caption;
  public String[] dialogLines;
  public int lineHeight;
  public Image iconImage;
  public long startTime, lastFrameTime;
  public boolean applyTriggerFlags, exitRequested, musicOn, bossFlag;
  public int bossTimer;

  public static GameScreen getInstance(MainCanvas canvas) {
    if (instance == null) {
      instance = new GameScreen();
    }
    return instance;
  }

  /** Loads the data tables once, in the order their users need them. */
  public static void initData() {
    SkillTable.load();
    ItemTable.loadItems();
    TaskConfig.loadTasks();
    AiTable.loadAiTable();
    AiTable.loadProperties();
  }

  public void init() {
  }

  public void update() {
  }

  public void paint(Graphics g) {
  }

  public void dispose() {
  }

  public void onPointerPressed(int x, int y) {
  }

  public void onHide() {
  }

  /** the HUD's quick bar: the game itself, which redraws the quick slots on refresh() */
  public static GameScreen quickBar;

  /** Soft-key labels in the corners: mode 0 lists, 1 text pages. */
  public static void drawCornerHints(Graphics g, int mode) {
    int y = display.screenHeight - MainCanvas.fontHeight;
    g.setColor(0xFFFFFF);
    if (mode == 0) {
      g.drawString("Chọn", 2, y, 0);
    }
    g.drawString("Quay lại", display.screenWidth - 2 - MainCanvas.font.stringWidth("Quay lại"), y, 0);
  }

  /** The craft recipe for two inputs (quantities in prereqIds): a new result, or null. */
  public static SkillState findFormula(SkillState a, SkillState b) {
    return null;
  }

  public void refresh() {
  }

  /** A modal dialog in the `#`/`&` markup; play waits while it shows. */
  public void addDialog(String markup) {
  }

  /** A short message over play. */
  public void addMessage(String text) {
  }

  /** The caption line of a panel; null hides it. */
  public void showCaption(String text, boolean wrap) {
    caption = text;
  }

  /** Closes the open panel and resumes play. */
  public void complete() {
  }

  /** Back to the title menu. */
  public void resetGame() {
  }

  /** The scene under a panel. */
  public void paintBackground(Graphics g) {
  }

  public void paintForeground(Graphics g) {
  }

  /** 0 when the actor may step one step in dir (0 up, 1 down, 2 left, 3 right). */
  public int canMove(Actor a, int dir) {
    return 0;
  }

  /** 0 when the tile is walkable. */
  public int isTileBlocked(int col, int row) {
    return 0;
  }

  /** The tiles {col, row} a box covers. */
  public int[][] getOccupiedTiles(int x, int y, int w, int h) {
    return new int[0][2];
  }

  public Vector concatEntityLists(Vector a, Vector b) {
    Vector v = new Vector();
    for (int i = 0; i < a.size(); i++) {
      v.addElement(a.elementAt(i));
    }
    for (int i = 0; i < b.size(); i++) {
      v.addElement(b.elementAt(i));
    }
    return v;
  }

  public void addDrop(Drop d) {
  }
}
