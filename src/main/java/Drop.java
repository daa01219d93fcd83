/**
 * Something a killed monster leaves on the map: kind 0 count items of ItemTable type itemId / 100,
 * index itemId % 100; kind 1 money (amount in itemId).
 */
public class Drop {
  /**
   * itemId 305 means ItemTable type 3, index 5. For money it is the amount.
   */
  public int kind, x, y, itemId, count;

  public Drop(int kind, int x, int y) {
    this.kind = kind;
    this.x = x;
    this.y = y;
  }

  /** a kind 0 drop's item, made by GameScreen.addDrop from itemId */
  public SkillState item;
}
