/*
 * Tests the purchase menu, opened with the right soft key during play, and the SMS charge sent
 * through org.microemu.cldc.sms.Connection. Each test starts a new game on a fresh Phone with
 * Connection answering unpaid. A whileSending hook copies GameFlags.dialogState into charged at
 * the moment send runs, so a test learns which product was charged even when the payment fails.
 * GameFlags and Connection keep their state in static fields that outlive a test, so unpaid()
 * clears them both before and after each test. buy and buyRegulus move through the list by key
 * presses.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.cldc.sms.Connection;

/** The purchase menu (right soft in play) and the SMS billing, whose stand-in answers unpaid. */
public class PurchaseTest implements Keys {
  Phone phone;
  GameScreen game;
  PlayerCharacter player;
  /** The product of the last charge (dialogState while sending), -1 none. */
  int charged = -1;

  /** A new game, with no purchase made yet. */
  @Before
  public void newGame() throws Exception {
    phone = new Phone();
    // Clearing here as well as in @After keeps static flags left over from another test class out
    // of this one.
    unpaid();
    // The hook runs inside send before the paid check, so charged is set whether the charge
    // succeeds or throws.
    Connection.whileSending = new Runnable() {
      public void run() {
        charged = GameFlags.dialogState;
      }
    };
    game = phone.newGame();
    player = game.player;
  }

  /** The stand-in back to unpaid, and no purchase made. */
  @After
  public void unpaid() {
    Connection.answerPaid(false);
    Connection.whileSending = null;
    GameFlags.flag1 = GameFlags.flag2 = GameFlags.flag3 = GameFlags.flag4 = GameFlags.flag5 = GameFlags.hardMode = false;
    GameFlags.flagValue = 0;
  }

  /** In the purchase menu's list: down to item, fire, back up; the dialog's first line (closed), or null. */
  String buy(int item) throws Exception {
    phone.repeat(DOWN, item);
    phone.press(FIRE);
    // A null dialogLines means no confirmation appeared. When one did, the single extra FIRE below
    // closes it; repeat with 0 presses nothing.
    String shown = game.dialogLines == null ? null : game.dialogLines[0];
    phone.repeat(FIRE, shown == null ? 0 : 1);
    // Returning to entry 0 lets the next buy count its DOWN presses from the top of the list.
    phone.repeat(UP, item);
    return shown;
  }

  /** In the purchase menu's list: "Trang bị Regulus", then fire on set s of its rank list. */
  void buyRegulus(int set) throws Exception {
    // Three DOWN presses reach entry 3. FIRE opens its rank list, where set more DOWN presses
    // choose the rank.
    phone.press(DOWN, DOWN, DOWN, FIRE);
    phone.repeat(DOWN, set);
    phone.press(FIRE);
  }

  /**
   * Checks the hard-mode flag and the flags that the paid tests below expect purchases to set: 0
   * with hard mode, 1 to 4 with Regulus, and 9 with the level purchase.
   */
  boolean anyFlag() {
    return GameFlags.hardMode || GameFlags.isSet(0) || GameFlags.isSet(1) || GameFlags.isSet(2) || GameFlags.isSet(3) || GameFlags.isSet(4) || GameFlags.isSet(9);
  }

  @Test
  public void menuArrowsWrapAndRightSoftGoesBack() throws Exception {
    // Top-level list of five entries: UP from 0 wraps to 4, and DOWN from 4 wraps back to 0. The
    // '8' key is pressed three times in place of DOWN before FIRE opens the sub-list (mode 1).
    phone.press(RSK);
    MenuScreen menu = game.buyMenu;
    phone.press(UP);
    assertEquals(4, menu.selected);
    phone.press(DOWN);
    assertEquals(0, menu.selected);
    phone.press('8', '8', '8', FIRE);
    assertEquals(1, menu.mode);
    phone.press(UP);
    assertEquals(1, menu.selected);
    phone.press(RSK);
    assertEquals(0, menu.mode);
  }

  @Test
  public void unpaidPurchasesGrantNothing() throws Exception {
    int bag = player.inventory.size();
    player.freePoints = 0;
    phone.press(RSK);
    // Visits items 0, 1, 2 and 4. Item 3 opens the Regulus rank list instead of charging, so it is
    // bought separately below.
    for (int item = 0; item < 5; item += item == 2 ? 2 : 1) {
      assertNull(buy(item));
      assertEquals(item, charged);
    }
    buyRegulus(1);
    assertNull(game.dialogLines);
    // The Regulus charge is product 3, and its failure leaves no dialog open.
    assertEquals(3, charged);
    assertFalse(anyFlag());
    assertEquals(0, GameScreen.gold);
    assertEquals(1, player.level);
    assertEquals(0, player.freePoints);
    assertEquals(bag, player.inventory.size());
    assertEquals(-1, GameFlags.dialogState);
  }

  @Test
  public void paidPurchasesGrantEachItemAndSetItsFlag() throws Exception {
    Connection.answerPaid(true);
    // Spending a point before the purchases lets buy(4) show the refund: strength returns to base
    // plus level, 4 + 4.
    player.allocatePoint(0, 1);
    player.beginAllocation();
    player.skillPoints = 0;
    phone.press(RSK);
    assertEquals("Đã mởGấp đôi", buy(0));
    assertTrue(GameFlags.hardMode && GameFlags.isSet(0));
    assertTrue(buy(1).startsWith("Đã mở"));
    assertEquals(5000, GameScreen.gold);
    assertTrue(buy(2).startsWith("Đã mở"));
    assertEquals(4, player.level);
    assertTrue(buy(4).startsWith("Đã mở"));
    assertEquals(player.totalPoints, player.freePoints);
    assertEquals(4, player.freePoints);
    assertEquals(4, player.skillPoints);
    assertEquals(4 + 4, player.strength); // base + level: the spent point is back
    buyRegulus(1);
    for (int t = 0; t < 5; t++) {
      SkillState piece = (SkillState) player.inventory.elementAt(player.inventory.size() - 5 + t);
      assertEquals(t, piece.job);
      assertEquals(GameFlags.regulusSets[1], piece.level);
    }
    assertTrue(GameFlags.isSet(1) && GameFlags.isSet(2) && GameFlags.isSet(3) && GameFlags.isSet(4));
    // the kept unlock is not charged again
    Connection.answerPaid(false);
    charged = -1;
    phone.press(RSK);
    assertEquals("Đã mởGấp đôi", buy(0));
    assertEquals(-1, charged);
  }

  @Test
  public void levelGateNeedsFlag9InPlayAndThroughLevelPurchase() throws Exception {
    // Starts one level below the gate. A paid level purchase then stops at the gate, and
    // experience cannot pass it until flag 9 is set.
    while (player.level < GameFlags.levelGate - 1) {
      player.levelUp();
    }
    Connection.answerPaid(true);
    phone.press(RSK);
    buy(2);
    assertEquals(GameFlags.levelGate, player.level);
    assertFalse(GameFlags.isSet(9));
    player.addExperience(player.expNeeded + 1);
    assertEquals(GameFlags.levelGate, player.level);
    Connection.answerPaid(false);
    // An unpaid try changes neither the level nor flag 9.
    assertNull(buy(2));
    assertEquals(GameFlags.levelGate, player.level);
    assertFalse(GameFlags.isSet(9));
    Connection.answerPaid(true);
    // Paid with flag 9 now set: three levels past the gate, and experience then keeps levelling.
    assertTrue(buy(2).startsWith("Đã mở"));
    assertTrue(GameFlags.isSet(9));
    assertEquals(GameFlags.levelGate + 3, player.level);
    player.addExperience(player.expNeeded + 1);
    assertEquals(GameFlags.levelGate + 4, player.level);
  }

  @Test
  public void buyPointInTheSkillTreeGoesThroughTheCharge() throws Exception {
    int points = player.skillPoints;
    // Reaches the buy-point action of the skill tree, whose charge is product 6. Unpaid it adds
    // nothing, and paid it adds one skill point.
    phone.press(LSK, RIGHT, RIGHT, FIRE);
    phone.steps(20);
    phone.press(FIRE, UP, FIRE);
    assertEquals(6, charged);
    assertEquals(points, player.skillPoints);
    Connection.answerPaid(true);
    phone.press(FIRE, UP, FIRE);
    assertEquals(points + 1, player.skillPoints);
  }

  @Test
  public void chargeKeepsTheCanvasFromPausingWhileItRuns() throws Exception {
    // seen[0] holds dialogState during send, and seen[1] records whether hideNotify paused the
    // canvas at that moment. A pause is expected only after the charge ends.
    final int[] seen = new int[2];
    Connection.whileSending = new Runnable() {
      public void run() {
        seen[0] = GameFlags.dialogState;
        phone.canvas.hideNotify();
        seen[1] = phone.canvas.inPause ? 1 : 0;
      }
    };
    phone.press(RSK);
    buy(1);
    assertTrue(seen[0] != -1);
    assertEquals(0, seen[1]);
    assertEquals(-1, GameFlags.dialogState);
    phone.canvas.hideNotify();
    assertTrue(phone.canvas.inPause);
  }
}
