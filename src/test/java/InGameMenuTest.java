/*
 * Opens the in-game menu from play with the left soft key and drives its tabs with keys. open()
 * picks a tab with right presses from the first entry. give() and bag() put items into
 * player.inventory and find them again by type and index. field() reads the menu's private state
 * through Phone.field. Each test starts a new game. The asserts read the player, statics such as
 * GameScreen.gold, and the text that phone.dialog() returns.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** The in-game menu (MainMenuScreen2), opened in play with the left soft key. */
public class InGameMenuTest implements Keys {
  Phone phone;
  GameScreen game;
  PlayerCharacter player;
  MainMenuScreen2 menu;

  @Before
  public void newGame() throws Exception {
    game = (phone = new Phone()).newGame();
    player = game.player;
  }

  /** Left soft key in play, then the picker's arrow presses right and fire on the tab. */
  void open(int tab) throws Exception {
    phone.press(LSK);
    // The menu is fetched from game.pauseMenu only after the left soft press.
    menu = game.pauseMenu;
    phone.repeat(RIGHT, tab);
    phone.press(FIRE);
  }

  void give(int type, int index, int n) {
    player.addItems(ItemTable.createItemRef(type, index), n);
  }

  SkillState bag(int type, int index) {
    for (int i = 0; i < player.inventory.size(); i++) {
      SkillState s = (SkillState) player.inventory.elementAt(i);
      // job holds the item type and level its index, the same pair createItemRef takes; the first
      // match in the bag is returned.
      if (s.job == type && s.level == index) {
        return s;
      }
    }
    return null;
  }

  Object field(String name) throws Exception {
    return Phone.field(menu, name);
  }

  @Test
  public void pickerArrowsOpenTabsAndRightSoftLeavesThem() throws Exception {
    open(0);
    assertEquals(0, field("state"));
    phone.press(RSK);
    // State -1 is the tab picker.
    assertEquals(-1, field("state"));
    phone.press(LEFT);
    // Left from tab 0 wraps to tab 4.
    assertEquals(4, field("menuIndex"));
    phone.press(DOWN, DOWN, FIRE);
    assertEquals(1, field("state"));
  }

  @Test
  public void characterPointsAreAskedThenKeptOrReturned() throws Exception {
    player.levelUp();
    player.levelUp();
    int str = player.strength, dex = player.dexterity, atk = player.attack;
    open(0);
    // Right adds a point to the current row, and left takes back one not yet confirmed. Strength
    // ends 2 higher and attack 4 higher, 2 per point. Dexterity goes up and back down, leaving 1
    // of the 3 free points.
    phone.press(RIGHT, RIGHT, DOWN, RIGHT, LEFT);
    assertEquals(str + 2, player.strength);
    assertEquals(dex, player.dexterity);
    assertEquals(atk + 4, player.attack);
    assertEquals(1, player.freePoints);
    // fire asks; "no" returns the points
    phone.press(FIRE, FIRE);
    assertEquals(str, player.strength);
    // Answering no returns both strength points: freePoints is back to 3.
    assertEquals(3, player.freePoints);
    // right soft asks; "yes" keeps the point, which left no longer takes back
    phone.press(RIGHT, RSK, UP, FIRE, LEFT);
    assertEquals(str + 1, player.strength);
    assertEquals(2, player.freePoints);
  }

  @Test
  public void bagEquipsSortsUnequipsUsesSetsQuickSlotAndDescribes() throws Exception {
    // Two wooden swords (0, 0), pieces (1, 0), (2, 0) and (0, 1), and two potions (7, 0).
    give(0, 0, 1);
    give(1, 0, 1);
    give(2, 0, 1);
    give(0, 0, 1);
    give(0, 1, 1);
    give(7, 0, 2);
    SkillState sword = bag(0, 0);
    int hp = player.maxHp;
    open(1);
    phone.press(DOWN);
    assertTrue(game.caption.indexOf("Kiếm gỗ") != -1);
    phone.repeat(FIRE, 8);
    // sword, cap and coat: three level-0 pieces add the set bonus (+20 hp); the second sword sends the first back
    assertEquals(hp + 10 + 20 + 20, player.maxHp);
    assertNotSame(sword, player.equipment[0]);
    phone.press(FIRE, FIRE);
    assertTrue(phone.dialog().indexOf("Chưa thể đạt tới đẳng cấp") != -1);
    // "Sắp xếp": the bag in the order of the item table
    assertNotSame(sword, player.inventory.elementAt(0));
    phone.press(FIRE, DOWN, DOWN, FIRE);
    // Sorting brings the first sword back to the front of the bag.
    assertSame(sword, player.inventory.elementAt(0));
    phone.press(UP, UP, FIRE, FIRE);
    assertNull(player.equipment[0]);
    // With the sword off, the three-piece set ends, and the extra hp drops from 50 to 30.
    assertEquals(hp + 30, player.maxHp);
    // the consumables: use one, put it on '#', its details
    phone.press(RSK, FIRE, RIGHT, DOWN);
    player.hp = 1;
    phone.press(FIRE, FIRE);
    // One potion heals 50, from 1 to 51; prereqIds on the stack then reads 1.
    assertEquals(51, player.hp);
    assertEquals(1, bag(7, 0).prereqIds);
    phone.press(FIRE, DOWN, FIRE, DOWN, FIRE);
    assertArrayEquals(new int[] {7, 0}, player.quickSkillSlots[1]);
    phone.press(FIRE, UP, FIRE);
    assertTrue(phone.dialog().indexOf("Bình máu nhỏ") != -1);
  }

  @Test
  public void bagTab4ListScrollAndGoldIconStayRight() throws Exception {
    give(0, 0, 1);
    // Two hundred of (8, 0) plus one of every item of types 8 to 11 make the list long enough to
    // scroll.
    give(8, 0, 200);
    for (int t = 8; t <= 11; t++) {
      for (int i = 0; i < ItemTable.itemTypes[t].frames.length; i++) {
        give(t, i, 1);
      }
    }
    player.equipItem(bag(0, 0));
    open(0);
    phone.press(RSK, RIGHT, FIRE);
    // the Bag shows gold with its own icon, not the character tab's contribution icon
    assertEquals(57, ((Image) field("cashImage")).getWidth());
    phone.press(LEFT);
    int n = ((Vector) field("itemList")).size();
    assertTrue(n >= 20);
    phone.press(DOWN, RIGHT, RIGHT, RIGHT, RIGHT, DOWN, DOWN, DOWN);
    // cursor 19 sits on the bottom row of the rows 5..19
    assertEquals(19, field("itemCursor"));
    // An offset of 5 is 19 - 14, the first of 15 visible rows.
    assertEquals(5, field("listOffset"));
    phone.press(UP, UP, UP, UP, UP, FIRE, FIRE);
    assertNull(player.equipment[0]);
    // Taking the sword off from this list keeps the list the same length.
    assertEquals(n, ((Vector) field("itemList")).size());
  }

  @Test
  public void enchantCostsGoldAndUsesTheItem() throws Exception {
    give(0, 0, 1);
    give(10, 1, 1);
    // One gold short of the enchant's price; the refusal leaves the weapon's runeIndex at -1,
    // meaning none.
    GameScreen.gold = 299;
    open(1);
    phone.press(DOWN, FIRE, DOWN, FIRE, FIRE, UP, FIRE);
    assertEquals("Gold không đủ", phone.dialog());
    assertEquals(-1, bag(0, 0).runeIndex);
    GameScreen.gold = 300;
    phone.press(FIRE, FIRE);
    assertTrue(phone.dialog().indexOf("Thành công") != -1);
    // runeIndex becomes 1, the index of the (10, 1) rune, which leaves the bag, and all 300 gold
    // is spent.
    assertEquals(1, bag(0, 0).runeIndex);
    assertEquals(0, GameScreen.gold);
    assertNull(bag(10, 1));
    // the rune (Phù băng, defence +3) counts with the weapon while it is worn
    int defense = player.defense;
    assertTrue(player.equipItem(bag(0, 0)));
    assertEquals(defense + 3, player.defense);
    player.unequipItem(player.equipment[0]);
    assertEquals(defense, player.defense);
  }

  @Test
  public void petColumnOpensAndLearnsABookThenIsSummoned() throws Exception {
    give(6, 1, 1);
    give(11, 2, 1);
    SkillState pet = bag(6, 1);
    pet.prereqIds = 3;
    GameScreen.gold = 1500;
    open(1);
    phone.press(RIGHT, RIGHT, DOWN, FIRE, UP, FIRE, DOWN, FIRE);
    // First attempt: the refusal arrives as the dialog text.
    assertEquals("Đẳng cấp không đủ", phone.dialog());
    phone.press(UP, FIRE, UP, FIRE);
    assertEquals("Mở thành công", phone.dialog());
    assertEquals(1, pet.effects[0][0]);
    // Opening the column costs 1000, from 1500 to 500; learning the book then costs the other 500.
    assertEquals(500, GameScreen.gold);
    phone.press(FIRE, FIRE, UP, FIRE);
    assertTrue(phone.dialog().indexOf("Đã học xong") != -1);
    assertEquals(0, GameScreen.gold);
    // The learned row holds 2, then the book's type 11 and index 2, and the book is gone from the
    // bag.
    assertArrayEquals(new int[] {2, 11, 2}, pet.effects[0]);
    assertNull(bag(11, 2));
    phone.press(RSK, FIRE, FIRE);
    assertSame(pet, player.equipment[5]);
  }

  @Test
  public void skillTreeArrowsLearnRaiseAndBind() throws Exception {
    player.skillPoints = 2;
    open(2);
    phone.steps(20);
    // at is the targetPos before any move and is never updated. Each move's offset is compared
    // with it: the sign of dx plus 3 times the sign of dy, so 1 is right, -1 left, 3 down and -3
    // up.
    int[] at = ((int[]) field("targetPos")).clone(), keys = {RIGHT, DOWN, UP, LEFT}, path = new int[4], slide = new int[4];
    // skill 0, right 1, down 4 (which needs 1), up 1, left 0: each new cell slides in from the side moved to
    for (int i = 0; i < 4; i++) {
      phone.press(keys[i]);
      int[] t = (int[]) field("targetPos");
      slide[i] = Integer.signum(t[0] - at[0]) + 3 * Integer.signum(t[1] - at[1]);
      phone.steps(20);
      path[i] = (Integer) field("cursor");
    }
    assertArrayEquals(new int[] {1, 4, 1, 0}, path);
    assertArrayEquals(new int[] {1, 3, -3, -1}, slide);
    phone.press(FIRE, FIRE);
    // Learning skill 0 at level 1 spends one of the two skill points.
    assertTrue(phone.dialog().indexOf("Luyện tập thành công") != -1);
    assertEquals(1, player.skills[0].level);
    // the description is the learned skill's, not the one read before learning
    String lines = java.util.Arrays.asList((String[]) field("skillLines")).toString();
    assertTrue(lines.indexOf("Cấp bậc") != -1 && lines.indexOf("Chưa học") == -1);
    phone.press(FIRE, FIRE);
    assertTrue(phone.dialog().indexOf("Thăng cấp thành công") != -1);
    // Raising skill 0 to level 2 spends the other point, so a later raise is refused.
    assertEquals(2, player.skills[0].level);
    phone.press(FIRE, DOWN, FIRE, DOWN, DOWN, FIRE);
    // Skill 0 is now bound to quick slot 2, key 7.
    assertEquals(0, player.quickSlots[2]);
    phone.press(FIRE, FIRE);
    assertEquals("Không có điểm kỹ năng", phone.dialog());
  }

  @Test
  public void tasksShowTheIntroWithKillsOrNoTask() throws Exception {
    open(3);
    phone.press(FIRE);
    // With no task taken, the tasks tab shows only the refusal.
    assertEquals("Chưa nhận nhiệm vụ", phone.dialog());
    phone.press(RSK);
    player.currentTask = 0;
    player.sideTaskStates[1] = 1;
    // Task 0, side task 1 in state 1 and two kills of type 0 give two entries, and the intro ends
    // with the kill count 2.
    game.killCounts = new int[][] {{0, 2}};
    phone.press(FIRE, FIRE);
    String intro = phone.dialog();
    assertTrue(intro.startsWith("#Diệt sói/"));
    assertTrue(intro.endsWith("Đã bị giết chết#2/Con"));
    phone.press(DOWN, FIRE);
    assertTrue(phone.dialog().startsWith("#Dọn đường/"));
  }

  @Test
  public void optionsContinueSaveRowsHelpSoundAndBackToTitle() throws Exception {
    open(4);
    phone.press(FIRE);
    // Continue returns to play, panel 0.
    assertEquals(0, game.panel);
    GameFlags.quickSaveUnlocked = false;
    open(4);
    phone.press(DOWN, FIRE);
    assertEquals("Tự động lưu trữ", ((String[]) field("helpLines"))[0]);
    game.saveBlocked = true;
    phone.press(FIRE);
    // With saveBlocked set, saving is refused; once it is cleared, saving goes through.
    assertTrue(phone.dialog().indexOf("không thể lưu trữ") != -1);
    game.saveBlocked = false;
    GameScreen.gold = 3500;
    phone.press(FIRE, UP, FIRE);
    assertTrue(phone.dialog().indexOf("thành công") != -1);
    assertTrue(GameFlags.quickSaveUnlocked);
    // Unlocking quick save takes all 3500 gold.
    assertEquals(0, GameScreen.gold);
    phone.press(RSK, DOWN, DOWN, FIRE);
    assertTrue(((String[]) field("helpLines"))[0].startsWith("Phím mũi tên"));
    phone.press(RSK, DOWN, DOWN, DOWN, FIRE);
    boolean sound = GameScreen.soundEnabled;
    int volume = GameSettings.volume;
    phone.press(RIGHT, DOWN, RIGHT, FIRE);
    assertEquals(!sound, GameScreen.soundEnabled);
    // Right on the sound row flips sound, and right on the volume row adds 10.
    assertEquals(volume + 10, GameSettings.volume);
    phone.press(UP, FIRE, UP, FIRE);
    // The switch back to the title screen takes one more frame.
    phone.step();
    assertTrue(phone.canvas.currentScreen instanceof MainMenuScreen);
  }
}
