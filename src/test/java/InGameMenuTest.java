import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** The in-game menu (MainMenuScreen2, issue 5), opened in play with the left soft key. */
public class InGameMenuTest {
  Phone phone;
  GameScreen game;
  PlayerCharacter player;
  MainMenuScreen2 menu;

  /** A new game, in the town. */
  @Before
  public void newGame() throws Exception {
    phone = new Phone();
    game = phone.newGame();
    player = game.player;
  }

  /** Left soft key in play, then the picker's arrow presses right and fire on the tab. */
  void open(int tab) throws Exception {
    phone.press(Phone.LSK);
    menu = game.pauseMenu;
    assertEquals(1, game.panel);
    press(Phone.RIGHT, tab);
    phone.press(Phone.FIRE);
  }

  void press(int key, int n) throws Exception {
    for (int i = 0; i < n; i++) {
      phone.press(key);
    }
  }

  /** The dialog's text; fire closes it. */
  String dialog() throws Exception {
    assertNotNull(game.dialogLines);
    StringBuffer b = new StringBuffer();
    for (int i = 0; i < game.dialogLines.length; i++) {
      b.append(game.dialogLines[i]);
    }
    phone.press(Phone.FIRE);
    return b.toString();
  }

  void give(int type, int index, int n) {
    player.addItems(ItemTable.createItemRef(type, index), n);
  }

  SkillState bag(int type, int index) {
    for (int i = 0; i < player.inventory.size(); i++) {
      SkillState s = (SkillState) player.inventory.elementAt(i);
      if (s.job == type && s.level == index) {
        return s;
      }
    }
    return null;
  }

  Object field(String name) throws Exception {
    return FrontScreensTest.field(menu, name);
  }

  @Test
  public void pickerOpensTabsAndRightSoftReturnsToPlay() throws Exception {
    open(0);
    assertEquals(0, field("state"));
    phone.press(Phone.RSK);
    assertEquals(-1, field("state"));
    phone.press(Phone.LEFT);
    assertEquals(4, field("menuIndex"));
    phone.press(Phone.DOWN);
    phone.press(Phone.DOWN);
    phone.press(Phone.FIRE);
    assertEquals(1, field("state"));
    phone.press(Phone.RSK);
    phone.press(Phone.RSK);
    assertEquals(1, game.panel);
    phone.steps(10);
    assertEquals(0, game.panel);
  }

  @Test
  public void characterPointsAreAskedThenKeptOrReturned() throws Exception {
    player.levelUp();
    player.levelUp();
    int str = player.strength, dex = player.dexterity, atk = player.attack;
    open(0);
    press(Phone.RIGHT, 2);
    phone.press(Phone.DOWN);
    phone.press(Phone.RIGHT);
    phone.press(Phone.LEFT);
    assertEquals(str + 2, player.strength);
    assertEquals(dex, player.dexterity);
    assertEquals(atk + 4, player.attack);
    assertEquals(1, player.freePoints);
    phone.press(Phone.FIRE);
    phone.press(Phone.FIRE);
    assertEquals(str, player.strength);
    assertEquals(3, player.freePoints);
    phone.press(Phone.RIGHT);
    phone.press(Phone.RSK);
    phone.press(Phone.UP);
    phone.press(Phone.FIRE);
    phone.press(Phone.LEFT);
    assertEquals(str + 1, player.strength);
    assertEquals(2, player.freePoints);
    phone.press(Phone.RSK);
    assertEquals(-1, field("state"));
  }

  @Test
  public void bagEquipsUnequipsUsesAndSetsQuickSlot() throws Exception {
    give(0, 0, 1);
    give(1, 0, 1);
    give(2, 0, 1);
    give(0, 0, 1);
    give(0, 1, 1);
    give(7, 0, 2);
    SkillState sword = bag(0, 0);
    int hp = player.maxHp, atk = player.attack;
    open(1);
    phone.press(Phone.DOWN);
    assertTrue(game.caption.indexOf("Kiếm gỗ") != -1);
    press(Phone.FIRE, 8);
    // sword, cap and coat: three level-0 pieces add the set bonus (+20 hp, +2 attack)
    assertEquals(hp + 10 + 20 + 20, player.maxHp);
    assertEquals(atk + 5 + 2, player.attack);
    assertTrue(player.inventory.contains(sword));
    assertNotSame(sword, player.equipment[0]);
    press(Phone.FIRE, 2);
    assertTrue(dialog().indexOf("Chưa thể đạt tới đẳng cấp") != -1);
    assertTrue(bag(0, 1) != null);
    press(Phone.UP, 2);
    press(Phone.FIRE, 2);
    assertNull(player.equipment[0]);
    assertEquals(hp + 30, player.maxHp);
    phone.press(Phone.RSK);
    phone.press(Phone.FIRE);
    phone.press(Phone.RIGHT);
    phone.press(Phone.DOWN);
    player.hp = 1;
    press(Phone.FIRE, 2);
    assertEquals(51, player.hp);
    assertEquals(1, bag(7, 0).prereqIds);
    phone.press(Phone.FIRE);
    phone.press(Phone.DOWN);
    phone.press(Phone.FIRE);
    phone.press(Phone.DOWN);
    phone.press(Phone.FIRE);
    assertEquals(7, player.quickSkillSlots[1][0]);
    assertEquals(0, player.quickSkillSlots[1][1]);
    phone.press(Phone.FIRE);
    phone.press(Phone.UP);
    phone.press(Phone.FIRE);
    assertTrue(dialog().indexOf("Bình máu nhỏ") != -1);
  }

  @Test
  public void bagTab4ListScrollAndGoldIconStayRight() throws Exception {
    give(0, 0, 1);
    give(8, 0, 200);
    for (int t = 8; t <= 11; t++) {
      for (int i = 0; i < ItemTable.itemTypes[t].frames.length; i++) {
        give(t, i, 1);
      }
    }
    player.equipItem(bag(0, 0));
    open(0);
    phone.press(Phone.RSK);
    phone.press(Phone.RIGHT);
    phone.press(Phone.FIRE);
    // the Bag shows gold with its own icon, not the character tab's contribution icon
    assertEquals(57, ((Image) field("cashImage")).getWidth());
    phone.press(Phone.LEFT);
    int n = ((Vector) field("itemList")).size();
    assertTrue(n >= 20);
    phone.press(Phone.DOWN);
    press(Phone.RIGHT, 4);
    press(Phone.DOWN, 3);
    // cursor 19 sits on the bottom row of the rows 5..19
    assertEquals(19, field("itemCursor"));
    assertEquals(5, field("listOffset"));
    press(Phone.UP, 4);
    phone.press(Phone.UP);
    press(Phone.FIRE, 2);
    assertNull(player.equipment[0]);
    assertEquals(n, ((Vector) field("itemList")).size());
  }

  @Test
  public void enchantCostsGoldAndUsesTheItem() throws Exception {
    give(0, 0, 1);
    give(10, 1, 1);
    GameScreen.gold = 299;
    open(1);
    phone.press(Phone.DOWN);
    phone.press(Phone.FIRE);
    phone.press(Phone.DOWN);
    phone.press(Phone.FIRE);
    phone.press(Phone.FIRE);
    phone.press(Phone.UP);
    phone.press(Phone.FIRE);
    assertEquals("Gold không đủ", dialog());
    assertEquals(-1, bag(0, 0).cooldown);
    GameScreen.gold = 300;
    press(Phone.FIRE, 2);
    assertTrue(dialog().indexOf("Thành công") != -1);
    assertEquals(1, bag(0, 0).cooldown);
    assertEquals(0, GameScreen.gold);
    assertNull(bag(10, 1));
  }

  @Test
  public void petColumnOpensAndLearnsABookThenIsSummoned() throws Exception {
    give(6, 1, 1);
    give(11, 2, 1);
    SkillState pet = bag(6, 1);
    pet.prereqIds = 3;
    GameScreen.gold = 1500;
    open(1);
    press(Phone.RIGHT, 2);
    phone.press(Phone.DOWN);
    phone.press(Phone.FIRE);
    phone.press(Phone.UP);
    phone.press(Phone.FIRE);
    phone.press(Phone.DOWN);
    phone.press(Phone.FIRE);
    assertEquals("Đẳng cấp không đủ", dialog());
    phone.press(Phone.UP);
    phone.press(Phone.FIRE);
    phone.press(Phone.UP);
    phone.press(Phone.FIRE);
    assertEquals("Mở thành công", dialog());
    assertEquals(1, pet.effects[0][0]);
    assertEquals(500, GameScreen.gold);
    press(Phone.FIRE, 2);
    phone.press(Phone.UP);
    phone.press(Phone.FIRE);
    assertTrue(dialog().indexOf("Đã học xong") != -1);
    assertEquals(0, GameScreen.gold);
    assertEquals(2, pet.effects[0][0]);
    assertEquals(11, pet.effects[0][1]);
    assertEquals(2, pet.effects[0][2]);
    assertNull(bag(11, 2));
    phone.press(Phone.RSK);
    press(Phone.FIRE, 2);
    assertSame(pet, player.equipment[5]);
    assertEquals(5, player.elementResist[2]);
    assertTrue(player.attackBonus > 0);
    phone.press(Phone.UP);
    press(Phone.RIGHT, 5);
    press(Phone.FIRE, 2);
    assertSame(pet, bag(6, 1));
    assertEquals(0, player.attackBonus);
  }

  @Test
  public void skillTreeLearnsRaisesBindsAndAsksForPoints() throws Exception {
    player.skillPoints = 2;
    open(2);
    press(Phone.FIRE, 2);
    assertTrue(dialog().indexOf("Luyện tập thành công") != -1);
    assertEquals(1, player.skills[0].level);
    // the description is the learned skill's, not the one read before learning
    String lines = java.util.Arrays.asList((String[]) field("skillLines")).toString();
    assertTrue(lines.indexOf("Cấp bậc") != -1 && lines.indexOf("Chưa học") == -1);
    press(Phone.FIRE, 2);
    assertTrue(dialog().indexOf("Thăng cấp thành công") != -1);
    assertEquals(2, player.skills[0].level);
    assertEquals(0, player.skillPoints);
    phone.press(Phone.FIRE);
    phone.press(Phone.DOWN);
    phone.press(Phone.FIRE);
    press(Phone.DOWN, 2);
    phone.press(Phone.FIRE);
    assertEquals(0, player.quickSlots[2]);
    phone.press(Phone.FIRE);
    phone.press(Phone.UP);
    phone.press(Phone.FIRE);
    assertEquals(0, player.skillPoints);
    press(Phone.FIRE, 2);
    assertEquals("Không có điểm kỹ năng", dialog());
  }

  @Test
  public void tasksShowTheIntroWithKillsOrNoTask() throws Exception {
    open(3);
    phone.press(Phone.FIRE);
    assertEquals("Chưa nhận nhiệm vụ", dialog());
    phone.press(Phone.RSK);
    player.currentTask = 0;
    player.skillCooldowns[1] = 1;
    game.directions = new int[][] {{0, 2}};
    press(Phone.FIRE, 2);
    String intro = dialog();
    assertTrue(intro.startsWith("#Diệt sói/"));
    assertTrue(intro.endsWith("Đã bị giết chết#2/Con"));
    phone.press(Phone.DOWN);
    phone.press(Phone.FIRE);
    assertTrue(dialog().startsWith("#Dọn đường/"));
  }

  @Test
  public void optionsContinueSaveRowsSoundAndBackToTitle() throws Exception {
    open(4);
    phone.press(Phone.FIRE);
    assertEquals(0, game.panel);
    GameFlags.quickSaveUnlocked = false;
    open(4);
    phone.press(Phone.DOWN);
    phone.press(Phone.FIRE);
    assertEquals("Tự động lưu trữ", ((String[]) field("helpLines"))[0]);
    game.exitRequested = true;
    phone.press(Phone.FIRE);
    assertTrue(dialog().indexOf("không thể lưu trữ") != -1);
    game.exitRequested = false;
    GameScreen.gold = 3500;
    phone.press(Phone.FIRE);
    phone.press(Phone.UP);
    phone.press(Phone.FIRE);
    assertTrue(dialog().indexOf("thành công") != -1);
    assertTrue(GameFlags.quickSaveUnlocked);
    assertEquals(0, GameScreen.gold);
    phone.press(Phone.DOWN);
    phone.press(Phone.FIRE);
    assertEquals(1, GameFlags.saveSlot);
    assertEquals("Lưu trữ thành công", dialog());
    phone.press(Phone.RSK);
    press(Phone.DOWN, 2);
    phone.press(Phone.FIRE);
    boolean sound = GameScreen.soundEnabled;
    int volume = GameSettings.volume;
    phone.press(Phone.RIGHT);
    phone.press(Phone.DOWN);
    phone.press(Phone.RIGHT);
    phone.press(Phone.FIRE);
    assertEquals(!sound, GameScreen.soundEnabled);
    assertEquals(volume + 10, GameSettings.volume);
    phone.press(Phone.UP);
    phone.press(Phone.FIRE);
    phone.press(Phone.UP);
    phone.press(Phone.FIRE);
    phone.step();
    assertTrue(phone.canvas.currentScreen instanceof MainMenuScreen);
  }
}
