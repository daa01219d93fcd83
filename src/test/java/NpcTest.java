import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The town NPCs (issue 6): shop, selling, crafting, fusion and tasks, driven by keys. */
public class NpcTest {
  Phone phone;
  GameScreen game;
  PlayerCharacter player;

  /** A new game, in the town. */
  @Before
  public void newGame() throws Exception {
    phone = new Phone();
    game = phone.newGame();
    player = game.player;
  }

  /** Walks up beside the NPC of that kind, presses fire, then the keys one after another. */
  void talk(int kind, int[] keys) throws Exception {
    int[] npc = game.inputState.npcs[kind];
    walk(U, (player.posY - npc[2] - 24) / 4);
    walk(npc[1] > player.posX ? R : Phone.LEFT, Math.abs(npc[1] - player.posX) / 4);
    phone.press(F);
    press(keys);
  }

  void walk(int key, int frames) throws Exception {
    if (frames > 0) {
      phone.canvas.keyPressed(key);
      phone.steps(frames);
      phone.canvas.keyReleased(key);
      phone.step();
    }
  }

  void press(int[] keys) throws Exception {
    for (int i = 0; i < keys.length; i++) {
      phone.press(keys[i]);
    }
  }

  /** The dialog's text once one shows (within 200 frames); fire closes it. */
  String dialog() throws Exception {
    for (int i = 0; i < 200 && game.dialogLines == null; i++) {
      phone.step();
    }
    StringBuffer s = new StringBuffer();
    for (int i = 0; i < game.dialogLines.length; i++) {
      s.append(game.dialogLines[i]);
    }
    phone.press(F);
    return s.toString();
  }

  int count(int job, int level) {
    return player.countInventoryItem(ItemTable.createItemRef(job, level));
  }

  static final int U = Phone.UP, D = Phone.DOWN, R = Phone.RIGHT, F = Phone.FIRE;
  // shop tabs 0,1,2,5,7,8,9: down 4 times is the potions; item, quantity 3, confirm, yes
  static final int[] BUY_3_POTIONS = {D, D, D, D, F, F, U, U, F, U, F};

  @Test
  public void shopBuysForPriceTimesQuantityOrRefuses() throws Exception {
    talk(0, BUY_3_POTIONS);
    assertEquals("Không đủ gold", dialog());
    GameScreen.gold = 100;
    press(new int[] {F, U, U, F, U, F});
    assertTrue(dialog().endsWith("Thành công"));
    assertEquals(40, GameScreen.gold);
    assertEquals(3, count(7, 0));
    // the quest tab's token needs 10 contribution; a quest item is bought as itself
    press(new int[] {Phone.RSK, U, F, F, F, F});
    assertEquals("Cần10Đóng góp", dialog());
    game.contribution[0] = 10;
    GameScreen.gold = 100;
    press(new int[] {F, F, F});
    dialog();
    assertEquals(1, count(5, 0));
    assertEquals(0, count(0, 0));
    // two swords (tab 0) are two records
    GameScreen.gold = 100;
    press(new int[] {Phone.RSK, U, U, U, F, F, U, F, U, F});
    dialog();
    assertEquals(2, count(0, 0));
    assertNotSame(player.inventory.elementAt(2), player.inventory.elementAt(3));
    press(new int[] {Phone.RSK, Phone.RSK});
    assertEquals(0, game.panel);
  }

  @Test
  public void sellingPaysATenthAndIntroducesTheItem() throws Exception {
    player.addItems(ItemTable.createItemRef(8, 0), 5);
    // tab 4 (types 8-11), the item, "Bán ra", quantity 3, yes
    talk(1, new int[] {R, R, R, R, F, F, F, U, U, F, D, F});
    assertEquals(6, GameScreen.gold);
    assertEquals(2, count(8, 0));
    press(new int[] {F, D, F});
    assertTrue(dialog().indexOf("Sắt vụn") != -1);
  }

  /** Puts the bag item at index with that quantity into the selected slot. */
  static int[] put(int index, int quantity) {
    int[] keys = new int[index + quantity + 4];
    keys[0] = F;
    for (int i = 0; i < index; i++) {
      keys[1 + i] = R;
    }
    keys[1 + index] = F;
    for (int i = 0; i < quantity - 1; i++) {
      keys[2 + index + i] = U;
    }
    keys[index + quantity + 1] = F;
    keys[index + quantity + 2] = U;
    keys[index + quantity + 3] = F;
    return keys;
  }

  @Test
  public void craftingTakesGoldAndMaterialsForTheRecipe() throws Exception {
    player.addItems(ItemTable.createItemRef(8, 0), 3);
    player.addItems(ItemTable.createItemRef(8, 1), 2);
    GameScreen.gold = 350;
    talk(2, new int[] {D, D, F});
    assertEquals("Hãy chọn đạo cụ để bỏ vào", dialog());
    press(new int[] {D});
    press(put(0, 3));
    press(new int[] {D});
    press(put(1, 1));
    press(new int[] {D, F});
    assertEquals("Tất cả vật phẩm bạn chọn không thể hợp thành", dialog());
    press(new int[] {U, F, U, F});
    press(put(1, 2));
    press(new int[] {D, F});
    assertEquals("Hợp thành thành công, tốn *300/gold", dialog());
    assertEquals("Chúc mừng bạn *Kiếm lửa", dialog());
    assertEquals(50, GameScreen.gold);
    assertEquals(1, count(0, 3));
    assertEquals(0, count(8, 0) + count(8, 1));
  }

  @Test
  public void fusionHatchesAGrownEggWithAGhostBook() throws Exception {
    player.addItems(ItemTable.createItemRef(6, 0), 1);
    player.addItems(ItemTable.createItemRef(9, 1), 1);
    SkillState egg = (SkillState) player.inventory.elementAt(0);
    talk(3, new int[] {F, F, U, F});
    assertEquals("Trứng pet nuôi dưỡng không đủ，không thể nở", dialog());
    egg.progress = 20;
    press(new int[] {F, F, U, F, D, F, R, F, U, F, D, F});
    assertTrue(dialog().startsWith("Chúc mừng bạn *"));
    assertEquals(1, player.inventory.size());
    SkillState pet = (SkillState) player.inventory.elementAt(0);
    assertEquals(6, pet.job);
    assertEquals(1, (pet.level - 1) % 3);
  }

  @Test
  public void taskNpcGivesMainAndSideTasksAndPaysForKills() throws Exception {
    talk(4, new int[0]);
    dialog();
    assertEquals(0, player.currentTask);
    assertEquals(1, player.skillCooldowns[0]);
    game.directions = new int[][] {{0, 5}};
    talk(4, new int[0]);
    assertTrue(dialog().startsWith("Hoàn thành *Diệt sói"));
    assertEquals(10 + 5, game.contribution[0]);
    assertEquals(1, player.currentTask);
    assertEquals(2, player.skillCooldowns[0]);
    talk(4, new int[0]);
    assertEquals("Chưa có nhiệm vụ mới", dialog());
    assertEquals(1, player.currentTask);
    // "Quay lại menu", then a new game: the tasks start over
    press(new int[] {Phone.LSK, U, F, D, D, D, D, F, D, F});
    press(new int[] {F, F, Phone.RSK});
    player = game.player;
    talk(4, new int[0]);
    assertTrue(dialog().startsWith("Nhận nhiệm vụ *Diệt sói"));
  }
}
