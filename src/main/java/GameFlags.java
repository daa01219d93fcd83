import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Purchase and gate flags, and the operator's billing entry chosen from the config.
 */
public class GameFlags {
  public static String sEntry, cEntry, ppEntry;
  public static int onePrice;
  /** -1 while no system dialog is up; otherwise hiding the canvas does not pause */
  public static int dialogState = -1;
  // Purchase flags (GameSaver's global record): flag1..flag5 = MenuScreen items 0..4, flagValue 1 = 9 (level cap).
  public static boolean flag1, flag2, flag3, flag4, flag5;
  public static int flagValue;
  public static boolean hardMode;
  public static int levelGate = 20;
  public static boolean quickSaveUnlocked;
  public static int saveSlot;
  /** Item index, shared by equipment types 0-4, of each Regulus set in MenuScreen's rank list. */
  static int[] regulusSets = {1, 2};

  /**
   * Paid unlock of item id (0-4 MenuScreen items, 9 level cap); true once bought. 0 and 9 are kept
   * and charged once; the others are charged on every purchase.
   */
  public static boolean tryUnlock(int id) {
    // Ids 0 and 9 are not charged again once set.
    if ((id == 0 || id == 9) && isSet(id)) {
      return true;
    }
    // When the charge fails, no flag or reward changes.
    if (!charge(id)) {
      return false;
    }
    // The shared GameScreen's player gets the reward.
    PlayerCharacter player = GameScreen.getInstance(GameScreen.display).player;
    switch (id) {
    case 0:
      flag1 = hardMode = true;
      break;
    case 1:
      flag2 = true;
      GameScreen.gold += 5000;
      break;
    case 2:
      flag3 = true;
      player.addLevels(3);
      break;
    case 3:
      flag4 = true;
      for (int t = 0; t < 5; t++) {
        // One item of each equipment type 0-4. MenuScreen.lastSelected must be 0 or 1 to index
        // regulusSets.
        player.addItems(ItemTable.createItemRef(t, regulusSets[MenuScreen.lastSelected]), 1);
      }
      break;
    case 4:
      flag5 = true;
      player.initStats();
      break;
    case 9:
      flagValue = 1;
    }
    return true;
  }

  /** True if paid flag id is set (9 = levelling past levelGate). */
  public static boolean isSet(int id) {
    switch (id) {
    case 0:
      return flag1;
    case 1:
      return flag2;
    case 2:
      return flag3;
    case 3:
      return flag4;
    case 4:
      return flag5;
    default:
      return id == 9 && flagValue == 1;
    }
  }

  /** Starts the purchase of product id (6 = "Mua point": one skill point); result ignored by callers. */
  public static void requestPurchase(int id) {
    // Without a successful send, no skill point is given.
    if (charge(id)) {
      PlayerCharacter player = GameScreen.getInstance(GameScreen.display).player;
      player.baseSkillPoints++;
      player.skillPoints++;
    }
  }

  /** Asks the operator's SMS billing to charge product id: paid when the message is sent. */
  static boolean charge(int id) {
    MessageConnection c = null;
    // dialogState holds the product id while the send may raise a system dialog, so hiding the
    // canvas then does not pause.
    dialogState = id;
    try {
      c = (MessageConnection) Connector.open("sms://" + sEntry);
      TextMessage m = (TextMessage) c.newMessage(MessageConnection.TEXT_MESSAGE);
      m.setAddress("sms://" + sEntry);
      // The payload is cEntry followed by the id, for example cEntry + "6" for a skill point.
      m.setPayloadText(cEntry + id);
      c.send(m);
      return true;
    } catch (Exception e) {
      return false;
    } finally {
      // It is reset whether the send succeeded or threw.
      dialogState = -1;
      try {
        // When open failed, c is null, and the exception from this call is caught below.
        c.close();
      } catch (Exception e) {
      }
    }
  }
}
