/** A box in pixels. */
public class Rect {
  /**
   * x, y is the top-left corner; the right and bottom edges are excluded.
   */
  public int x, y, w, h;
}
