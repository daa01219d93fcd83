/**
 * Fields are narrowed to byte and short to keep each record small.
 */
public final class ItemRecord {
   public byte kind;
   public short count;
   public byte categoryCode;
   public short cost;
   public short level;
   public short stock;
   public byte flags;
   public byte rarity;
}
