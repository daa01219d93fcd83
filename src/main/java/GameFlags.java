/**
 * Purchase and gate flags, and the operator's billing entry chosen from the config.
 */
public class GameFlags {
  public static String sEntry, cEntry, ppEntry;
  public static int onePrice;
  /** -1 while no system dialog is up; otherwise hiding the canvas does not pause */
  public static int dialogState = -1;
  public static boolean flag1, flag2, flag3, flag4, flag5;
  public static int flagValue;
  public static boolean hardMode;
  public static int levelGate = 20;
  public static boolean quickSaveUnlocked;
  public static int saveSlot;

  /** Paid unlock of item id (0-4 MenuScreen items, 9 level cap); true once bought. Purchase path is written later. */
  public static boolean tryUnlock(int id) { return false; }

  /** True if paid flag id is set (9 = levelling past levelGate). Purchase path is written later. */
  public static boolean isSet(int id) { return false; }

  /** Starts the purchase of product id (6 = "Mua point"); result ignored by callers. Purchase path is written later. */
  public static void requestPurchase(int id) { }
}
