import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game itself: the world of the current scene, the player, the monsters and the panels that
 * open over play. MainCanvas switches to it from the title menu.
 */
public class GameScreen implements GameHost {
  public static MainCanvas display;
  public static GameSettings sound;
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
  public OrganManager organManager;
  public GameMap map;
  public Vector monsters = new Vector();
  public Vector organs = new Vector();
  public Vector sortedPieces = new Vector();
  public Vector unsortedPieces = new Vector();
  public Vector placedBoxes = new Vector();
  public Vector dropRates = new Vector();
  public Vector effectFrames = new Vector();
  public Vector conditions = new Vector();
  public Vector actions = new Vector();
  public Vector buffList = new Vector();
  public int[] contribution = new int[1];
  public int[][] killCounts = new int[0][2];
  public int cameraX, cameraY;
  public int comboCount, shakeFrames, shakeAmount, activeIndex = -1;
  public String caption;
  public String[] dialogLines;
  public int lineHeight;
  public Image iconImage;
  public long playSeconds, lastCountTime;
  public boolean applyTriggerFlags, saveBlocked, musicOn, bossFlag;
  public int bossTimer;
  /** the town's NPCs: Actors whose id is the NPC kind (see talkTo) */
  public Vector npcs = new Vector();
  /** the open panel: 0 none (play), 1 MainMenuScreen2, 2 MenuScreen, 3 ShopPanel, 4 CraftDialog, 5 FusionScreen */
  public int panel;
  MainMenuScreen2 pauseMenu;
  MenuScreen buyMenu;
  ShopPanel shop;
  CraftDialog craft;
  FusionScreen fusion;
  /** addMessage's text and the ticks it still shows; showCaption's lines */
  String message;
  int messageTicks;
  String[] captionLines;
  /** the walking keys of facing 0 up, 1 down, 2 left, 3 right: an arrow or 2/8/4/6 */
  static final int[] WALK_KEYS = {1 | 512, 2 | 32768, 4 | 2048, 8 | 8192};

  /**
   * The canvas argument is not used. The first call builds the one shared instance.
   */
  public static GameScreen getInstance(MainCanvas canvas) {
    if (instance == null) {
      instance = new GameScreen();
    }
    return instance;
  }

  /** Loads the data tables once, in the order their users need them (the tasks, with their state, in init). */
  public static void initData() {
    SkillTable.load();
    ItemTable.loadItems();
    AiTable.loadAiTable();
    AiTable.loadProperties();
  }

  /**
   * Builds the world (combat logic, animations, organ table, player, lists), then loads the slot
   * MainCanvas.pendingSlot names (0..2), or starts a new game at scene 0's start.
   */
  public void init() {
    combatLogic = new Stage(this);
    // The pet bonuses are static, so they are zeroed for every new or loaded game.
    Stage.bonusHp = Stage.bonusMp = Stage.bonusAttack = Stage.bonusDefense = Stage.bonusStamina = Stage.bonusSpirit = Stage.bonusEvasion = 0;
    animationLoader = new AnimationSet(this);
    animationLoader.load(display);
    organManager = new OrganManager(this);
    organManager.loadOrgans();
    TaskConfig.loadTasks();
    // The player must exist before loadScene, which places it.
    player = new PlayerCharacter(this, (byte) 0, 0, 0, 1);
    player.level = 1;
    player.baseStrength = player.baseDexterity = player.baseConstitution = player.baseIntelligence = 4;
    player.hpPerDexterity = 20;
    player.mpPerIntelligence = 10;
    player.attackPerStrength = 2;
    player.defensePerDexterity = player.staminaPerConstitution = player.spiritPerIntelligence = 1;
    player.resetHero();
    // These lists carry progress between scenes. They are emptied so nothing from the last game
    // mixes into a new or loaded one.
    Vector[] saved = {placedBoxes, dropRates, effectFrames, conditions, actions, buffList};
    for (int i = 0; i < saved.length; i++) {
      saved[i].removeAllElements();
    }
    gold = 0;
    contribution = new int[1];
    killCounts = new int[0][2];
    playSeconds = 0;
    lastCountTime = System.currentTimeMillis();
    arrowImage = GraphicsUtil.loadImage(arrowImage, "/ui/arrow.png");
    lineHeight = MainCanvas.fontHeight + 2;
    panel = 0;
    dialogLines = null;
    caption = null;
    messageTicks = 0;
    int slot = MainCanvas.pendingSlot;
    // The slot is used once. Unless a slot is set again, the next init starts a new game.
    MainCanvas.pendingSlot = -1;
    // If loading fails, a new game starts at scene 0.
    if (slot >= 0 && new GameSaver(this, display).loadGameSlot(slot)) {
      // A loaded game resumes at the saved scene and position, keeping the facing.
      loadScene(currentScene, player.posX, player.posY);
    } else {
      loadScene(0, -1, 0);
    }
    refresh();
    // A key still held from the title menu must not act on the first tick.
    display.clearKeys();
  }

  /**
   * Loads scene's map, its monsters, organs and NPCs, and plays its music; the player stands at
   * (x, y), or at the map's start when x &lt; 0. A box already dropped on a plate (placedBoxes) stays
   * where it landed.
   */
  public void loadScene(int scene, int x, int y) {
    currentScene = scene;
    map = new GameMap();
    map.load(scene);
    monsters.removeAllElements();
    organs.removeAllElements();
    sortedPieces.removeAllElements();
    unsortedPieces.removeAllElements();
    npcs.removeAllElements();
    // Drops belong to a scene. Leaving it discards those not picked up.
    drops.removeAllElements();
    // The target would point into the monster list that is being rebuilt.
    player.selectedTarget = null;
    for (int i = 0; i < map.monsters.length; i++) {
      int[] m = map.monsters[i];
      Fighter f = new Fighter(this, m[0], m[1], m[2], 1, m[3]);
      // The monster's id is its row in the map's @monster list.
      f.id = i;
      monsters.addElement(f);
    }
    for (int i = 0; i < map.organs.length; i++) {
      int[] o = map.organs[i];
      MapTile t = new MapTile(this, o[3], o[0], o[1], o[2]);
      // @organ=index,x,y,id,... The ids after the fourth field are linked. For example,
      // 2,5,6,9,10,11 links 10 and 11.
      t.linkedIds = new int[o.length - 4];
      System.arraycopy(o, 4, t.linkedIds, 0, t.linkedIds.length);
      // placedBoxes rows are {scene, unitId, x, y}. A later matching row overrides an earlier one.
      for (int j = 0; j < placedBoxes.size(); j++) {
        int[] d = (int[]) placedBoxes.elementAt(j);
        if (d[0] == scene && d[1] == t.unitId) {
          t.offsetX = d[2];
          t.offsetY = d[3];
        }
      }
      organs.addElement(t);
    }
    for (int i = 0; i < map.npcs.length; i++) {
      int[] n = map.npcs[i];
      // NPCs use animation type 2, kind 1, facing down and idle. Their id is the NPC kind.
      Actor a = new Actor(this, (byte) 2, n[1], n[2], 1, 1, 0);
      a.id = n[0];
      a.setMotion(1, 0, -1);
      npcs.addElement(a);
    }
    // x < 0 takes the map's start for both coordinates and for the facing.
    player.posX = x < 0 ? map.start[0] : x;
    player.posY = x < 0 ? map.start[1] : y;
    player.setMotion(x < 0 ? map.start[2] : player.getDirection(), 0, -1);
    saveBlocked = !map.saveable;
    // Music restarts only when the track changes, so scenes that share a track play on without a
    // break.
    if (soundEnabled && GameSettings.lastTrack != map.music) {
      sound.playMusic((byte) map.music, -1);
    }
    // musicId follows the scene even while sound is off.
    GameSettings.musicId = (byte) map.music;
  }

  /**
   * One tick: a dialog waits for fire or a soft key; an open panel gets the keys; otherwise the soft
   * keys open the menus, the player walks, the organs work and an exit changes the scene.
   */
  public void update() {
    frameCounter++;
    // While a dialog shows, play stops entirely: no timers, monsters, or organs.
    if (dialogLines != null) {
      if ((MainCanvas.lastPressedKeys & (16 | 32 | 64 | 4096)) != 0) {
        dialogLines = null;
        display.clearKeys();
      }
      return;
    }
    if (messageTicks > 0) {
      messageTicks--;
    }
    int keys = MainCanvas.heldKeys;
    // A panel takes the whole tick, so the world is frozen under it. Its handler runs only while
    // some key is held.
    if (panel != 0) {
      if (keys != 0) {
        switch (panel) {
        case 1:
          pauseMenu.onKey();
          break;
        case 2:
          buyMenu.handleKey();
          break;
        case 3:
          shop.handleKey();
          break;
        case 4:
          craft.handleKey();
          break;
        case 5:
          fusion.handleKey();
          break;
        }
      }
      return;
    }
    // Only soft key 32 held alone opens the pause menu. The pause menu is built once, while the
    // buy menu is rebuilt each time.
    if (keys == 32) {
      if (pauseMenu == null) {
        pauseMenu = new MainMenuScreen2(this);
      }
      pauseMenu.enter();
      panel = 1;
      display.clearKeys();
      return;
    }
    if (keys == 64) {
      buyMenu = new MenuScreen(this);
      buyMenu.reset();
      panel = 2;
      display.clearKeys();
      return;
    }
    // At hp 0, fall() replaces the rest of the tick.
    if (player.hp <= 0) {
      fall();
      return;
    }
    // a status from a monster's skill (Stage): 1 hurts every second, 3 holds the player, 4 slows
    countDown(player);
    // countDown has already run, so status 1 hurts when its ticks are a multiple of 25 (one second
    // at 40 ms) and stops at 0. hp never drops below 0.
    if (player.effectType == 1 && player.effectTicks % 25 == 0) {
      player.hp = Math.max(0, player.hp - player.effectValue);
      player.showDamage(player.effectValue);
    }
    int pressed = MainCanvas.lastPressedKeys;
    if (player.effectType == 3) {
      // Status 3 blocks walking, attacks, skills and items.
      keys = pressed = 0;
    }
    int dir = -1;
    // Counting down lets the lowest facing win when several keys are held. For example, up + right
    // walks up.
    for (int i = 3; i >= 0; i--) {
      if ((keys & WALK_KEYS[i]) != 0) {
        dir = i;
      }
    }
    // idle or walking, or a motion that has ended with none queued after it
    if (player.canAct()) {
      // The walk restarts only on a new facing, so the walking track is not reset each tick.
      if (dir >= 0 && (player.action != 1 || player.getDirection() != dir)) {
        player.setMotion(dir, 1, -1);
      } else if (dir < 0 && player.action != 0) {
        player.setMotion(player.getDirection(), 0, -1);
      }
      // Status 4 halves the step: speed 4 becomes 2.
      player.tryMove(player.effectType == 4 ? player.speed / 2 : player.speed, true);
    }
    player.nextFrame();
    // OrganManager reads the feet after the move.
    player.offsetX = player.posX;
    player.offsetY = player.posY;
    player.input[2] = keys & (16 | 4096);
    // ---- combat ----
    // A press of fire talks to an NPC standing next to the player, else attacks (held fire lets
    // the attack box take a switch, OrganManager case 1); keys 1/3/7/9 cast, 0 transforms, '*'
    // and '#' use the quick items.
    // a blow, and Stage's skill damage, start from the attack plus the pet's bonus
    player.attackBase = player.attack + player.attackBonus;
    // An NPC within 24 pixels takes the press and ends the tick, so no attack starts. Only the
    // first such NPC is talked to.
    if ((pressed & (16 | 4096)) != 0) {
      for (int i = 0; i < npcs.size(); i++) {
        Actor a = (Actor) npcs.elementAt(i);
        if (GraphicsUtil.withinRange(a.posX, a.posY, player.posX, player.posY, 24)) {
          talkTo(a.id);
          return;
        }
      }
      player.startAttack();
    }
    // pressed must equal one key exactly. Two keys pressed together do nothing here.
    switch (pressed) {
    case 256:
    case 1024:
    case 16384:
    case 65536:
      player.useSkill(pressed);
      break;
    case 128:
      player.toggleTransform();
      break;
    case 1 << 17:
    case 1 << 18:
      player.useQuickItem(pressed == 1 << 17);
      break;
    }
    coolDown(player.skills);
    coolDown(player.transformSkills);
    // The skill's cooling ends once its motion has played and nothing is queued after it.
    if (player.skillCooling && player.nextDir == -1 && player.isAnimEnded(1)) {
      player.skillCooling = false;
    }
    // the player's blow lands on the monsters its attack box meets, once per swing
    if (player.action >= 2 && player.action <= 6 && strikes(player)) {
      Rect hit = box(player, true);
      for (int i = 0; i < monsters.size(); i++) {
        Fighter f = (Fighter) monsters.elementAt(i);
        if (f.hp > 0 && GraphicsUtil.intersects(hit, box(f, false))) {
          combatLogic.hitMonster(f, player.attackBase, true, player.getDirection());
        }
      }
    }
    // the monsters: status timers, thinking, a monster's bite, and a kill's drops and count
    for (int i = 0; i < monsters.size(); i++) {
      Fighter f = (Fighter) monsters.elementAt(i);
      countDown(f);
      f.think();
      // alive turns false here, so drops and the kill count happen once. The monster stays in the
      // list.
      if (f.hp == 0 && f.alive) {
        f.alive = false;
        f.spawnDrops();
        countKill(f.typeId);
      } else if (f.hp > 0 && f.isInMotion(2) && strikes(f) && GraphicsUtil.intersects(box(f, true), box(player, false))) {
        combatLogic.hitPlayer(f, f.atk, true);
      }
    }
    combatLogic.updateSprites();
    // Going backwards keeps removal from skipping the next drop.
    for (int i = drops.size() - 1; i >= 0; i--) {
      Drop d = (Drop) drops.elementAt(i);
      // A drop is picked up when the player's position lies inside its 16 x 16 square.
      if (GraphicsUtil.overlaps(d.x, d.y, 16, 16, player.posX, player.posY)) {
        drops.removeElementAt(i);
        if (d.kind == 1) {
          gold += d.itemId;
          addMessage("Nhặt được " + d.itemId + " vàng");
        } else {
          player.addItems(d.item, d.count);
          addMessage("Nhặt được " + ItemTable.getItemDef(d.item).name + " x" + d.count);
        }
      }
    }
    if (shakeAmount > 0 && ++shakeFrames > 8) {
      shakeAmount = 0;
    }
    // Each frame of the level-up animation lasts 2 ticks. For example, 6 frames show for 12 ticks.
    if (player.levelUpAnim != null && ++upFrame >= 2 * Animation.getFrameCount(player.levelUpAnim, 0)) {
      player.levelUpAnim = null;
      upFrame = 0;
    }
    // ---- end of combat ----
    organManager.update();
    // Only the first exit the player stands in is taken, after the organs have worked.
    for (int i = 0; i < map.exits.length; i++) {
      int[] e = map.exits[i];
      if (GraphicsUtil.overlaps(e[0], e[1], e[2], e[3], player.posX, player.posY)) {
        loadScene(e[4], e[5], e[6]);
        break;
      }
    }
  }

  /** The open panel over the scene, or the scene with its actors and the HUD; then captions and dialogs. */
  public void paint(Graphics g) {
    int w = display.screenWidth;
    int h = display.screenHeight;
    // Panels 1-3 cover the screen. The crafting and fusion panels are drawn over the map without
    // its actors.
    switch (panel) {
    case 1:
      pauseMenu.paint(g);
      break;
    case 2:
      buyMenu.paint(g);
      break;
    case 3:
      shop.paint(g);
      break;
    case 4:
    case 5:
      paintBackground(g);
      paintForeground(g);
      if (panel == 4) {
        craft.draw(g);
      } else {
        fusion.paint(g);
      }
      break;
    default:
      paintBackground(g);
      for (int i = 0; i < drops.size(); i++) {
        Drop d = (Drop) drops.elementAt(i);
        if (d.kind == 1) {
          g.setColor(0xffd700);
          // Money is an 8 x 8 square centred in its 16 x 16 cell.
          g.fillRect(d.x + 4 - cameraX, d.y + 4 - cameraY, 8, 8);
        } else {
          ItemTable.drawItem(d.item, g, d.x - cameraX, d.y - cameraY, false);
        }
      }
      paintActors(g);
      drawPieces(g, sortedPieces);
      drawPieces(g, unsortedPieces);
      int px = player.posX - cameraX;
      int py = player.posY - cameraY;
      player.drawEffect(g, px, py);
      if (player.levelUpAnim != null) {
        Animation.draw(player.levelUpAnim, g, px, py, 0, upFrame / 2, false);
      }
      paintForeground(g);
      drawDamage(g, player);
      for (int i = 0; i < monsters.size(); i++) {
        drawDamage(g, (Actor) monsters.elementAt(i));
      }
      g.setColor(0);
      g.fillRect(2, 2, 64, 20);
      drawBar(g, 4, player.hp, player.maxHp, 0xff2020);
      drawBar(g, 10, player.mp, player.maxMp, 0x2060ff);
      drawBar(g, 16, player.exp, player.expNeeded, 0xe0c000);
      g.setColor(0xffffff);
      g.drawString("Lv" + player.level, 68, 2, 0);
      Fighter t = player.selectedTarget;
      if (t != null && t.hp > 0) {
        g.setColor(0);
        g.fillRect(w - 66, 2, 64, 8);
        g.setColor(0xff2020);
        // For example, 30 of 120 hp fills 15 of the 60 pixels.
        g.fillRect(w - 64, 4, 60 * t.hp / t.maxHp, 4);
      }
      if (comboCount > 1) {
        g.setColor(0xffffff);
        g.drawString(comboCount + " Combo", w - 2, 12, Graphics.TOP | Graphics.RIGHT);
      }
      // the quick bar: skill keys 1, 3, 7, 9, then the items on '*' and '#'
      int x = w / 2 - 54;
      g.setColor(0);
      g.fillRect(x, h - 18, 108, 18);
      for (int i = 0; i < 6; i++, x += 18) {
        int s = i < 4 ? player.quickSlots[i] : -1;
        if (s != -1 && player.skills[s] != null) {
          SkillTable.drawIcon(SkillTable.getSkill(player.skills[s].skillId).imageId, g, x + 1, h - 17);
        } else if (i >= 4 && quickItems[i - 4] != null) {
          ItemTable.drawItem(quickItems[i - 4], g, x + 1, h - 17, false);
        }
      }
    }
    if (caption != null) {
      // The caption box ends one font height above the screen's bottom.
      drawBox(g, captionLines, h - captionLines.length * lineHeight - 8 - MainCanvas.fontHeight);
    }
    if (messageTicks > 0) {
      drawBox(g, new String[] {message}, h / 4);
    }
    if (dialogLines != null) {
      drawBox(g, dialogLines, (h - dialogLines.length * lineHeight) / 2);
    }
  }

  /** A bar 60 pixels long at full: v of max. */
  void drawBar(Graphics g, int y, int v, int max, int color) {
    g.setColor(color);
    // The value is clamped to 0..max. For example, 50 of 200 gives 15 pixels. max <= 0 draws
    // nothing.
    g.fillRect(4, y, max > 0 ? 60 * Math.max(0, Math.min(v, max)) / max : 0, 4);
  }

  /** Lines of markup in a framed box across the screen, from y. */
  void drawBox(Graphics g, String[] lines, int y) {
    GraphicsUtil.drawPanel(g, 2, y, display.screenWidth - 4, lines.length * lineHeight + 8, true, 2);
    for (int i = 0; i < lines.length; i++) {
      GraphicsUtil.drawText(display, g, lines[i], 6, y + 4 + i * lineHeight, 0);
    }
  }

  /** Organs lying flat (not visible) first, then the standing actors, the lower on screen the later. */
  void paintActors(Graphics g) {
    // The + 1 is for the player.
    int n = monsters.size() + npcs.size() + organs.size() + 1;
    // The array only grows and is reused between frames.
    if (drawOrder.length < n) {
      drawOrder = new Actor[n];
    }
    n = 0;
    // Pass 0 takes the monsters, 1 the NPCs, 2 the organs, and 3 the player alone.
    for (int l = 0; l < 4; l++) {
      Vector v = l == 0 ? monsters : l == 1 ? npcs : organs;
      for (int i = 0; i < (l < 3 ? v.size() : 1); i++) {
        Actor a = l < 3 ? (Actor) v.elementAt(i) : player;
        // Flat organs are drawn at once, so every standing actor covers them.
        if (a instanceof MapTile && !((MapTile) a).visible) {
          drawActor(g, a);
        } else if ((!(a instanceof Fighter) || a.hp > 0) && !a.hidden) {
          int j = n++;
          // Insertion sort. The strict > keeps actors of equal depth in list order, with the
          // player last.
          for (; j > 0 && depth(drawOrder[j - 1]) > depth(a); j--) {
            drawOrder[j] = drawOrder[j - 1];
          }
          drawOrder[j] = a;
        }
      }
    }
    for (int i = 0; i < n; i++) {
      drawActor(g, drawOrder[i]);
    }
  }

  /** paintActors' standing actors in drawing order, kept between frames */
  Actor[] drawOrder = new Actor[0];

  /** The live skill pieces of a list that are ready. */
  void drawPieces(Graphics g, Vector pieces) {
    for (int i = 0; i < pieces.size(); i++) {
      SkillSlot sl = (SkillSlot) pieces.elementAt(i);
      if (sl.ready) {
        Animation.draw(animationLoader.getFrame(sl.animType, sl.frameNo), g, sl.posX - cameraX, sl.posY - cameraY, sl.animGroup, sl.animSub, false);
      }
    }
  }

  /** A MapTile stands at offsetX/offsetY, the others at posX/posY. */
  int depth(Actor a) {
    // A MapTile's offsetY is its top-left corner, while the others stand by their feet.
    return a instanceof MapTile ? a.offsetY : a.posY;
  }

  void drawActor(Graphics g, Actor a) {
    int x = a instanceof MapTile ? a.offsetX : a.posX;
    Animation.draw(animationLoader.getFrame(a.animType, a.frameNo), g, x - cameraX, depth(a) - cameraY, a.animGroup, a.animSub, false);
  }

  public void dispose() {
    animationLoader.releaseAll();
  }

  public void onPointerPressed(int x, int y) {
  }

  public void onHide() {
  }

  /** Soft-key labels in the corners: mode 0 lists, 1 text pages. */
  public static void drawCornerHints(Graphics g, int mode) {
    int y = display.screenHeight - MainCanvas.fontHeight;
    g.setColor(0xFFFFFF);
    if (mode == 0) {
      g.drawString("Chọn", 2, y, 0);
    }
    g.drawString("Quay lại", display.screenWidth - 2 - MainCanvas.font.stringWidth("Quay lại"), y, 0);
  }

  /** /option/formula.txt: {typeA, levelA, countA, typeB, levelB, countB, resultType, resultLevel} */
  static int[][] recipes;

  /** The craft recipe for two inputs (quantities in prereqIds), in either order: a new result, or null. */
  public static SkillState findFormula(SkillState a, SkillState b) {
    if (recipes == null) {
      String data = display.readResourceText("/option/formula.txt");
      // The recipe rows are the text after the "=" that follows "@formula", up to "|", with 8 ints
      // per row.
      int pos = data.indexOf("=", data.indexOf("@formula")) + 1;
      recipes = GraphicsUtil.parseIntList2D(data.substring(pos, data.indexOf("|", pos)), 8);
    }
    for (int i = 0; i < recipes.length; i++) {
      int[] r = recipes[i];
      // Either order of the two inputs matches. The first matching row wins.
      if (r[0] == a.job && r[1] == a.level && r[2] == a.prereqIds && r[3] == b.job && r[4] == b.level && r[5] == b.prereqIds
          || r[0] == b.job && r[1] == b.level && r[2] == b.prereqIds && r[3] == a.job && r[4] == a.level && r[5] == a.prereqIds) {
        return ItemTable.createItemRef(r[6], r[7]);
      }
    }
    return null;
  }

  /** the items on the quick keys '*' and '#' (null = none), rebuilt by refresh() */
  SkillState[] quickItems = new SkillState[2];

  /** Rebuilds the quick bar's items from player.quickSkillSlots {type, index}. */
  public void refresh() {
    for (int i = 0; i < 2; i++) {
      int[] q = player.quickSkillSlots[i];
      // A type of -1 marks an empty quick key.
      quickItems[i] = q[0] == -1 ? null : ItemTable.createItemRef(q[0], q[1]);
    }
  }

  /** A modal dialog in the `#`/`&` markup; play waits while it shows, fire or a soft key closes it. */
  public void addDialog(String markup) {
    // The 12 pixels are the text margins inside drawBox's panel.
    dialogLines = GraphicsUtil.wrapText(markup, display.screenWidth - 12, display);
  }

  /** A short message over play, for 2 seconds. */
  public void addMessage(String text) {
    message = text;
    // 50 ticks of 40 ms.
    messageTicks = 50;
  }

  /** The caption box at the bottom, wrapped to the screen when wrap; null hides it. */
  public void showCaption(String text, boolean wrap) {
    caption = text;
    // A null caption still gives a one-line array. paint tests caption, not captionLines.
    captionLines = text == null || !wrap ? new String[] {text} : GraphicsUtil.wrapText(text, display.screenWidth - 12, display);
  }

  /** Opens the panel of an NPC: 0 shop, 1 selling, 2 crafting, 3 fusion, 4 tasks. */
  public void talkTo(int npcKind) {
    switch (npcKind) {
    case 0:
    case 1:
      // Kind 0 opens the shop in mode 0, and kind 1 opens it in mode -1 for selling.
      shop = new ShopPanel(this, npcKind == 0 ? 0 : -1);
      panel = 3;
      break;
    case 2:
      craft = new CraftDialog(this);
      craft.loadImages();
      panel = 4;
      break;
    case 3:
      fusion = new FusionScreen(this);
      fusion.loadImages();
      panel = 5;
      break;
    case 4:
      TaskConfig.talk(this);
      break;
    }
    // The talk key must not act on the new panel's first tick.
    display.clearKeys();
  }

  /** Closes the open panel and resumes play. */
  public void complete() {
    // Only the crafting and fusion panels load images of their own.
    if (panel == 4) {
      craft.releaseImages();
    } else if (panel == 5) {
      fusion.releaseImages();
    }
    // A panel may have changed the items behind the quick keys.
    refresh();
    panel = 0;
    display.clearKeys();
  }

  /** Back to the title menu. */
  public void resetGame() {
    MainCanvas.nextScene = 1;
  }

  /** The scene under a panel: the map's layers but the last, the camera following the player. */
  public void paintBackground(Graphics g) {
    int w = display.screenWidth;
    int h = display.screenHeight;
    // The camera centres the player within the map. For example, a 640-pixel map on a 240 screen
    // limits cameraX to 0..400.
    cameraX = clamp(player.posX - w / 2, map.mapWidth * map.tileSize - w);
    cameraY = clamp(player.posY - h / 2, map.mapHeight * map.tileSize - h);
    if (shakeAmount > 0) {
      // The shake alternates between +half and -half: amount 6 gives +3 and -3.
      cameraY += shakeFrames % 2 == 0 ? shakeAmount / 2 : -shakeAmount / 2;
    }
    g.setColor(0);
    g.fillRect(0, 0, w, h);
    for (int l = 0; l < map.layers.length - 1; l++) {
      paintLayer(g, l);
    }
  }

  /** The map's last layer, over the actors. */
  public void paintForeground(Graphics g) {
    paintLayer(g, map.layers.length - 1);
  }

  void paintLayer(Graphics g, int l) {
    int ts = map.tileSize;
    // Only the tiles on screen are drawn.
    for (int c = Math.max(0, cameraX / ts); c < map.mapWidth && c * ts < cameraX + display.screenWidth; c++) {
      for (int r = Math.max(0, cameraY / ts); r < map.mapHeight && r * ts < cameraY + display.screenHeight; r++) {
        if (map.layers[l][c][r] != 0) {
          GraphicsUtil.drawFrame(g, map.tileImage, c * ts - cameraX, r * ts - cameraY, ts, ts, map.layers[l][c][r]);
        }
      }
    }
  }

  /** v within 0..max; a map smaller than the screen (max &lt; 0) is centred. */
  static int clamp(int v, int max) {
    return max < 0 ? max / 2 : Math.max(0, Math.min(v, max));
  }

  /**
   * 0 when the actor's body box may move 4 pixels in dir (0 up, 1 down, 2 left, 3 right): 1 = a
   * blocking tile or the map's edge, 2 = a solid standing MapTile.
   */
  public int canMove(Actor a, int dir) {
    Rect r = Animation.buildRect(animationLoader.getFrame(a.animType, a.frameNo), a.animGroup, a.animSub);
    // The probe is always 4 pixels, whatever speed the actor walks at.
    r.x += a.posX + (dir == 2 ? -4 : dir == 3 ? 4 : 0);
    r.y += a.posY + (dir == 0 ? -4 : dir == 1 ? 4 : 0);
    int[][] cells = getOccupiedTiles(r.x, r.y, r.w, r.h);
    for (int i = 0; i < cells.length; i++) {
      if (isTileBlocked(cells[i][0], cells[i][1]) != 0) {
        return 1;
      }
    }
    for (int i = 0; i < organs.size(); i++) {
      MapTile t = (MapTile) organs.elementAt(i);
      Rect b = Animation.buildRect(animationLoader.getFrame(t.animType, t.frameNo), t.animGroup, t.animSub);
      // Only organs that are both solid and visible block. Their box is placed at offsetX/offsetY.
      if (t.solid && t.visible && GraphicsUtil.intersects(r.x, r.y, r.w, r.h, b.x + t.offsetX, b.y + t.offsetY, b.w, b.h)) {
        return 2;
      }
    }
    return 0;
  }

  /** 0 when the tile is walkable: inside the map, not empty on the first layer, no blocking tile but on the last layer. */
  public int isTileBlocked(int col, int row) {
    if (col < 0 || row < 0 || col >= map.mapWidth || row >= map.mapHeight) {
      return 1;
    }
    for (int l = 0; l < map.layers.length - 1; l++) {
      short t = map.layers[l][col][row];
      // Tile 0 on the first layer is a hole and blocks. The last layer is never checked.
      if (t == 0 && l == 0 || map.getTileFlags(t) != 0) {
        return 1;
      }
    }
    return 0;
  }

  /** The tiles {col, row} a box covers (-1 for any left of or above the map). */
  public int[][] getOccupiedTiles(int x, int y, int w, int h) {
    int c0 = cell(x);
    int r0 = cell(y);
    // w - 1 keeps a box ending on a tile edge out of the next tile. For example, x 0, w 16 and
    // tile 16 give column 0 only.
    int c1 = cell(x + w - 1);
    int r1 = cell(y + h - 1);
    int[][] cells = new int[(c1 - c0 + 1) * (r1 - r0 + 1)][];
    int n = 0;
    for (int c = c0; c <= c1; c++) {
      for (int r = r0; r <= r1; r++) {
        cells[n++] = new int[] {c, r};
      }
    }
    return cells;
  }

  int cell(int v) {
    // Division rounds toward zero, so -5 would land in tile 0. -1 is outside the map instead.
    return v < 0 ? -1 : v / map.tileSize;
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

  /** the drops lying on the map of this scene */
  public Vector drops = new Vector();
  /** the frame of /up.ani (PlayerCharacter.levelUpAnim) shown, in half frames */
  int upFrame;

  /** A drop lies on the map; an item's ref is made once from its itemId (type * 100 + index). */
  public void addDrop(Drop d) {
    if (d.kind == 0) {
      // itemId 305 gives type 3, index 5.
      d.item = ItemTable.createItemRef(d.itemId / 100, d.itemId % 100);
    }
    drops.addElement(d);
  }

  /** A kill of a monster of that type, counted in killCounts' {type, kills}. */
  void countKill(int type) {
    for (int i = 0; i < killCounts.length; i++) {
      if (killCounts[i][0] == type) {
        killCounts[i][1]++;
        return;
      }
    }
    // The table grows by one row for each new monster type.
    int[][] d = new int[killCounts.length + 1][];
    System.arraycopy(killCounts, 0, d, 0, killCounts.length);
    d[killCounts.length] = new int[] {type, 1};
    killCounts = d;
  }

  /** Counts down an actor's status (effectType ends with its ticks), stun, freeze and damage pop-up. */
  void countDown(Actor a) {
    if (a.effectTicks > 0 && --a.effectTicks == 0) {
      a.effectType = -1;
    }
    if (a.stunTicks > 0) {
      a.stunTicks--;
    }
    if (a.frozenTicks > 0) {
      a.frozenTicks--;
    }
    if (a.damageTicks > 0) {
      a.damageTicks--;
    }
  }

  /** Counts down the cooldowns of the skills. */
  void coolDown(SkillSlot[] skills) {
    for (int i = 0; skills != null && i < skills.length; i++) {
      if (skills[i] != null && skills[i].cooldown > 0) {
        skills[i].cooldown--;
      }
    }
  }

  /** The actor's body box, or its attack box when attack (null if the frame has none), on the map. */
  Rect box(Actor a, boolean attack) {
    Animation an = animationLoader.getFrame(a.animType, a.frameNo);
    Rect r = attack ? Animation.getHitBox(an, a.animGroup, a.animSub) : Animation.buildRect(an, a.animGroup, a.animSub);
    if (r != null) {
      r.x += a.posX;
      r.y += a.posY;
    }
    return r;
  }

  /** True on the frame where the actor's attack box appears, so a swing strikes once. */
  boolean strikes(Actor a) {
    Animation an = animationLoader.getFrame(a.animType, a.frameNo);
    // animSub 0 always counts as the start of a strike, even when the track loops from an attack
    // frame.
    return Animation.getHitBox(an, a.animGroup, a.animSub) != null
        && (a.animSub == 0 || Animation.getHitBox(an, a.animGroup, a.animSub - 1) == null);
  }

  /** The damage an actor took, rising over it while damageTicks last; red for a critical or the player. */
  void drawDamage(Graphics g, Actor a) {
    if (a.damageTicks > 0) {
      // damageTicks run 20 to 0, so the number rises from 24 to 44 pixels above the actor.
      GraphicsUtil.drawNumber(g, a.posX - cameraX, a.posY - cameraY - 44 + a.damageTicks, String.valueOf(Math.abs(a.shownDamage)),
          a.shownDamage < 0 || a == player ? 2 : 0, false);
    }
  }

  /**
   * The player at hp 0: falls (motion 8), then lies hidden behind a dialog; once it is closed the
   * player revives at the start of the scene.
   */
  void fall() {
    player.nextFrame();
    // The first tick at hp 0 starts the fall once and drops any queued motion.
    if (!player.isDead) {
      player.isDead = true;
      player.nextDir = -1;
      player.setMotion(player.getDirection(), 8, 1);
    } else if (player.hidden) {
      player.revive();
      player.isDead = false;
      loadScene(currentScene, -1, 0);
    } else if (player.isAnimEnded(1)) {
      player.hidden = true;
      addDialog("Bạn đã gục ngã!&Hồi sinh ở đầu khu vực.");
    }
  }
}
