/**
 * One frame of an .ani file (SpriteSheetData, tag 3); fields are narrowed to byte and short to
 * keep each record small.
 */
public final class ItemRecord {
   public byte kind;
   public short offsetX;
   public byte categoryCode;
   public short imageSlot;
   public short cell;
   public short offsetY;
   public byte flags;
   public byte rarity;
}
