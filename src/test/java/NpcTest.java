import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The town NPCs: shop, selling, crafting, fusion and tasks, driven by keys. */
public class NpcTest implements Keys {
  Phone phone;
  GameScreen game;
  PlayerCharacter player;

  @Before
  public void newGame() throws Exception {
    game = (phone = new Phone()).newGame();
    player = game.player;
  }

  /** Walks up beside the NPC of that kind, presses fire, then the keys one after another. */
  void talk(int kind, int... keys) throws Exception {
    int[] npc = game.map.npcs[kind];
    // Steps are 4 px and the walk stops 24 px below the NPC: from y 184 to an NPC at y 96 is (184
    // - 96 - 24) / 4 = 16 steps up.
    int up = (player.posY - npc[2] - 24) / 4, across = Math.abs(npc[1] - player.posX) / 4;
    // No walk when the player is already at or above that row.
    if (up > 0) {
      phone.walk(UP, up);
    }
    if (across > 0) {
      phone.walk(npc[1] > player.posX ? RIGHT : LEFT, across);
    }
    phone.press(FIRE);
    phone.press(keys);
  }

  int count(int job, int level) {
    return player.countInventoryItem(ItemTable.createItemRef(job, level));
  }

  static final int U = UP, D = DOWN, L = LEFT, R = RIGHT, F = FIRE;

  @Test
  public void shopBuysForPriceTimesQuantityOrRefuses() throws Exception {
    // shop tabs 0,1,2,5,7,8,9: down 4 times is the potions; item, quantity 3, confirm, yes
    talk(0, D, D, D, D, F, F, U, U, F, U, F);
    assertEquals("Không đủ gold", phone.dialog());
    GameScreen.gold = 100;
    phone.press(F, U, U, F, U, F);
    assertTrue(phone.dialog().endsWith("Thành công"));
    // Three potions cost 60: 100 - 60 = 40.
    assertEquals(40, GameScreen.gold);
    assertEquals(3, count(7, 0));
    // the quest tab's token needs 10 contribution; a quest item is bought as itself
    phone.press(RSK, U, F, F, F, F);
    assertEquals("Cần10Đóng góp", phone.dialog());
    game.contribution[0] = 10;
    GameScreen.gold = 100;
    phone.press(F, F, F);
    phone.dialog();
    assertEquals(1, count(5, 0));
    // The token arrives as type 5, not as a sword.
    assertEquals(0, count(0, 0));
    // two swords (tab 0) are two records
    GameScreen.gold = 100;
    phone.press(RSK, U, U, U, F, F, U, F, U, F);
    phone.dialog();
    assertEquals(2, count(0, 0));
    // Each sword is its own record.
    assertNotSame(player.inventory.elementAt(2), player.inventory.elementAt(3));
    phone.press(RSK, RSK);
    assertEquals(0, game.panel);
    // a tab that lists two items shows two rows and stops on the second
    ItemTable.itemTypes[0].frames[2].showId = 0;
    try {
      talk(0, F, D, D);
      assertEquals("Kiếm sắt", ((UnitTemplate) Phone.field(game.shop, "selectedItem")).name);
    } finally {
      // Restored in finally because itemTypes is static and later tests read it.
      ItemTable.itemTypes[0].frames[2].showId = 1;
    }
  }

  @Test
  public void sellingPaysATenthAndIntroducesTheItem() throws Exception {
    player.addItems(ItemTable.createItemRef(8, 0), 5);
    // tab 4 (types 8-11), the item, "Bán ra", quantity 3, yes
    talk(1, R, R, R, R, F, F, F, U, U, F, D, F);
    // Three sold for 6 is 2 each.
    assertEquals(6, GameScreen.gold);
    assertEquals(2, count(8, 0));
    phone.press(F, D, F);
    assertTrue(phone.dialog().indexOf("Sắt vụn") != -1);
    // of two wooden swords (tab 0) the one chosen, the second, is sold
    player.addItems(ItemTable.createItemRef(0, 0), 1);
    player.addItems(ItemTable.createItemRef(0, 0), 1);
    // The scrap sits at 0, so the first wooden sword is at 1.
    SkillState first = (SkillState) player.inventory.elementAt(1);
    phone.press(RSK, RSK, L, L, L, L, F, R, F, F, D, F);
    assertEquals(1, count(0, 0));
    assertSame(first, player.inventory.elementAt(1));
  }

  /** Puts the bag item at index with that quantity into the selected slot. */
  void put(int index, int quantity) throws Exception {
    phone.press(F);
    phone.repeat(R, index);
    phone.press(F);
    phone.repeat(U, quantity - 1);
    phone.press(F, U, F);
  }

  @Test
  public void craftingTakesGoldAndMaterialsForTheRecipe() throws Exception {
    player.addItems(ItemTable.createItemRef(8, 0), 3);
    player.addItems(ItemTable.createItemRef(8, 1), 2);
    GameScreen.gold = 350;
    talk(2, D, D, F);
    assertEquals("Hãy chọn đạo cụ để bỏ vào", phone.dialog());
    phone.press(D);
    put(0, 3);
    phone.press(D);
    put(1, 1);
    phone.press(D, F);
    assertEquals("Tất cả vật phẩm bạn chọn không thể hợp thành", phone.dialog());
    phone.press(U, F, U, F);
    put(1, 2);
    phone.press(D, F);
    assertEquals("Hợp thành thành công, tốn *300/gold", phone.dialog());
    assertEquals("Chúc mừng bạn *Kiếm lửa", phone.dialog());
    // 350 - 300.
    assertEquals(50, GameScreen.gold);
    assertEquals(1, count(0, 3));
    // The recipe uses up every material.
    assertEquals(0, count(8, 0) + count(8, 1));
  }

  @Test
  public void fusionHatchesTheGrownEggPlacedWithAGhostBook() throws Exception {
    player.addItems(ItemTable.createItemRef(6, 0), 1);
    player.addItems(ItemTable.createItemRef(6, 0), 1);
    player.addItems(ItemTable.createItemRef(9, 1), 1);
    SkillState young = (SkillState) player.inventory.elementAt(0), grown = (SkillState) player.inventory.elementAt(1);
    young.progress = 5;
    talk(3, F, F, U, F);
    assertEquals("Trứng pet nuôi dưỡng không đủ，không thể nở", phone.dialog());
    grown.progress = 20;
    phone.press(F, R, F, U, F, D, F, R, R, F, U, F, D, F);
    assertTrue(phone.dialog().startsWith("Chúc mừng bạn *"));
    // The young egg and the new pet remain; the grown egg and the book are used up.
    assertEquals(2, player.inventory.size());
    assertSame(young, player.inventory.elementAt(0));
    SkillState pet = (SkillState) player.inventory.elementAt(1);
    assertEquals(6, pet.job);
    assertEquals(1, (pet.level - 1) % 3);
  }

  @Test
  public void taskNpcGivesMainAndSideTasksAndPaysForKills() throws Exception {
    talk(4);
    phone.dialog();
    assertEquals(0, player.currentTask);
    assertEquals(1, player.sideTaskStates[0]);
    game.killCounts = new int[][] {{0, 5}};
    talk(4);
    assertTrue(phone.dialog().startsWith("Hoàn thành *Diệt sói"));
    // Contribution is 10 + 5.
    assertEquals(10 + 5, game.contribution[0]);
    assertEquals(1, player.currentTask);
    assertEquals(2, player.sideTaskStates[0]);
    talk(4);
    assertEquals("Chưa có nhiệm vụ mới", phone.dialog());
    assertEquals(1, player.currentTask);
    // "Quay lại menu", then a new game: the tasks start over
    phone.press(LSK, U, F, D, D, D, D, F, D, F);
    phone.press(F, F, RSK);
    // The new game makes a new player, so it is read again.
    player = game.player;
    talk(4);
    assertTrue(phone.dialog().startsWith("Nhận nhiệm vụ *Diệt sói"));
  }
}
