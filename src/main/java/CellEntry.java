/** One entry of a group in an .ani file (SpriteSheetData, tag 7). */
public class CellEntry {
  /**
   * frameIndex indexes both Animation.frames and rects. Bit 0 of flags mirrors.
   */
  public byte kind, flags;
  public short frameIndex;
}
