/*
 * Tests saving and loading through the record store "ProgramGameStore". Phone boots the emulator
 * once per JVM with memory-backed RMS, so a store written under one Phone is still there when a
 * later Phone starts, which stands in for a restart. One test saves through the in-game menus and
 * checks that loading the slot rebuilds the same state. The others cover an empty slot and the
 * global record read when the title menu opens. Saving and loading write static flags and
 * Stage.bonusEvasion, so clearFlags resets them after each test.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** Saving to a slot in play, and loading it from the title menu after a restart. */
public class SaveTest implements Keys {
  Phone phone;

  @After
  public void clearFlags() {
    GameFlags.flag1 = GameFlags.flag2 = GameFlags.quickSaveUnlocked = GameFlags.hardMode = false;
    GameFlags.flagValue = Stage.bonusEvasion = 0;
  }

  /** Starts the phone and opens the title menu's load list. */
  MainMenuScreen toLoadList() throws Exception {
    // Right soft key leaves the splash; DOWN and FIRE on the title menu open the load list.
    MainMenuScreen menu = (phone = new Phone()).titleMenu(RSK);
    phone.press(DOWN, FIRE);
    return menu;
  }

  @Test
  public void savedSlotLoadsTheSameGameAfterRestart() throws Exception {
    phone = new Phone();
    GameScreen game = phone.newGame();
    PlayerCharacter p = game.player;
    phone.walk(RIGHT, 4);
    GameScreen.gold = 5000;
    p.addLevels(2);
    p.allocatePoint(0, 1);
    p.beginAllocation();
    p.addExperience(5);
    p.addItems(ItemTable.createItemRef(1, 0), 3);
    p.skills[0] = new SkillSlot(game, 0, 2, 1);
    p.quickSlots[0] = 0;
    game.killCounts = new int[][] {{0, 3}};
    game.contribution[0] = 7;
    p.currentTask = 1;
    p.sideTaskStates[0] = 2;
    p.mp = 3;
    game.placedBoxes.addElement(new int[] {0, 1, 8, 16});
    p.quickSkillSlots[0] = new int[] {7, 0};
    p.equipItem(ItemTable.createItemRef(0, 0));
    SkillState pet = ItemTable.createItemRef(6, 1);
    pet.effects[0][0] = 1; // a column opened, no book learned
    pet.effects[1] = new int[] {2, 11, 1}; // a book learned
    p.equipItem(pet);
    Stage.bonusEvasion = 3; // an evasion passive
    p.baseSkillPoints = 1; // a bought point
    // Captured before saving, so the comparison after loading covers every field changed above.
    String before = state(game);
    GameFlags.quickSaveUnlocked = true;
    // left soft -> Options -> save -> slot 1
    phone.press(LSK, UP, FIRE, DOWN, FIRE, DOWN, FIRE);
    Stage.bonusEvasion = 0; // as a restart does
    assertEquals("Lưu trữ thành công", game.dialogLines[0]);
    String label = phone.canvas.slotLabels[1];
    // The slot's label is a two-digit "mm:ss" time, and the load list must show the same text for
    // slot 1.
    assertTrue(label, label.matches("\\d\\d:\\d\\d"));
    MainMenuScreen menu = toLoadList();
    assertEquals(label, ((String[]) Phone.field(menu, "menuItems"))[1]);
    // The cursor starts on slot 0, so one DOWN picks slot 1.
    phone.press(DOWN, FIRE);
    game = (GameScreen) phone.canvas.currentScreen;
    assertEquals(before, state(game));
  }

  /**
   * Joins scene, position, statistics, items, skills, tasks, boxes, equipment and the static
   * bonuses into one string. A single assertEquals then checks all of them, and a failure shows
   * which part differs.
   */
  static String state(GameScreen g) {
    PlayerCharacter p = g.player;
    SkillState item = (SkillState) p.inventory.elementAt(0);
    return "scene " + GameScreen.currentScene + " at " + p.posX + "," + p.posY + " facing " + p.getDirection()
        + " gold " + GameScreen.gold + " level " + p.level + " exp " + p.exp + " str " + p.strength
        + " free " + p.freePoints + " hp " + p.hp + " atk " + p.attack + " items " + p.inventory.size()
        + " " + item.job + "/" + item.prereqIds + " skill " + p.skills[0].level + " quick " + p.quickSlots[0]
        + " kills " + g.killCounts[0][1] + " contribution " + g.contribution[0] + " tasks " + p.currentTask + "/"
        + p.sideTaskStates[0] + " mp " + p.mp + " box " + ((int[]) g.placedBoxes.elementAt(0))[3] + " item slot "
        + p.quickSkillSlots[0][0] + " sword " + p.equipment[0].job + " pet " + java.util.Arrays.deepToString(p.equipment[5].effects)
        + " evasion " + Stage.bonusEvasion + " bought " + p.baseSkillPoints;
  }

  @Test
  public void emptySlotShowsNotSavedAndLoadsNothing() throws Exception {
    // boot sets up the emulator's RMS before the delete. The exception is ignored because the
    // store may not exist yet.
    Phone.boot();
    try {
      RecordStore.deleteRecordStore("ProgramGameStore");
    } catch (Exception e) {
    }
    MainMenuScreen menu = toLoadList();
    // FIRE on an empty slot shows the "not saved" notice and sets no pendingSlot. While the notice
    // is up DOWN leaves selected at 0, and the next FIRE only dismisses the notice, keeping this
    // menu.
    phone.press(FIRE);
    assertEquals(Boolean.TRUE, Phone.field(menu, "emptySlotShown"));
    assertEquals(-1, MainCanvas.pendingSlot);
    phone.press(DOWN);
    assertEquals(0, Phone.field(menu, "selected"));
    phone.press(FIRE);
    assertEquals(Boolean.FALSE, Phone.field(menu, "emptySlotShown"));
    assertSame(menu, phone.canvas.currentScreen);
  }

  @Test
  public void globalRecordIsReadAtStart() throws Exception {
    phone = new Phone();
    GameScreen game = GameScreen.getInstance(phone.canvas);
    game.playSeconds = 89;
    // Saved play time is playSeconds plus the time since lastCountTime, so the slot label is
    // expected to read 03:30.
    game.lastCountTime = System.currentTimeMillis() - 120000L; // two minutes played since
    GameFlags.flag1 = GameFlags.flag2 = GameFlags.quickSaveUnlocked = true;
    GameFlags.flagValue = 7;
    new GameSaver(game, phone.canvas).saveGame(2);
    // Cleared before the title menu reads the global record, so the asserts below show values
    // restored from the store. hardMode comes back true even though only flag1 was set before the
    // save.
    GameFlags.flag1 = GameFlags.flag2 = GameFlags.quickSaveUnlocked = false;
    GameFlags.flagValue = 0;
    MainMenuScreen menu = toLoadList();
    assertEquals("03:30", ((String[]) Phone.field(menu, "menuItems"))[2]);
    assertTrue(GameFlags.flag2);
    assertTrue(GameFlags.quickSaveUnlocked);
    assertTrue(GameFlags.hardMode);
    assertEquals(7, GameFlags.flagValue);
    // Removes the store so later tests start without saved slots.
    RecordStore.deleteRecordStore("ProgramGameStore");
  }
}
