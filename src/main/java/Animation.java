import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One .ani file: its images and its tracks of frames, read through SpriteSheetData.
 * <ul>
 * <li>tag 1 header: cell width and height of the image sheets (columns/rows are not used: a
 * sheet's columns are its width / cell width);</li>
 * <li>tag 2 names: the image of each slot (paths[slot]); images are loaded on first draw;</li>
 * <li>tag 3 frames: one drawable frame each: the image slot, the cell in that image (left to
 * right, then rows), offsetX/offsetY of the cell's top-left corner from the anchor;</li>
 * <li>tag 7 groups: groups[track] = the track's frames in order; frameIndex = index into frames,
 * flags bit 0 = mirrored;</li>
 * <li>tag 11 rects: rects[frame index][0] = body box, [1] = attack box (optional), relative to the
 * anchor.</li>
 * </ul>
 */
public class Animation {
  public Image[] images;
  public String[] paths;
  int cellW, cellH;
  ItemRecord[] frames;
  CellEntry[][] groups;
  Rect[][] rects;

  /**
   * A load error is only printed. The tables keep what was read, and the methods below treat
   * missing ones as empty.
   */
  public Animation(String path) {
    SpriteSheetData data = new SpriteSheetData();
    try {
      data.setPath(path);
      data.load();
    } catch (RuntimeException e) {
      System.out.println("Animation " + path + ": " + e);
    }
    cellW = data.cellWidth;
    cellH = data.cellHeight;
    frames = data.frames;
    groups = data.groups;
    rects = data.rects;
    // The arrays are sized to the highest slot + 1. For example, slots 0 and 3 give four entries,
    // and 1 and 2 stay null.
    int n = 0;
    for (int i = 0; data.names != null && i < data.names.length; i++) {
      n = Math.max(n, data.names[i].slot + 1);
    }
    paths = new String[n];
    images = new Image[n];
    for (int i = 0; data.names != null && i < data.names.length; i++) {
      // Entries with a negative slot are skipped.
      if (data.names[i].slot >= 0) {
        paths[data.names[i].slot] = data.names[i].path;
      }
    }
  }

  /**
   * Only the images are dropped. The paths stay, so the next draw loads them again. A null a does
   * nothing.
   */
  public static void release(Animation a) {
    for (int i = 0; a != null && i < a.images.length; i++) {
      a.images[i] = null;
    }
  }

  /**
   * Draws frame (modulo the track's length) of track with its anchor at x, y; flip mirrors it
   * around x.
   */
  public static void draw(Animation a, Graphics g, int x, int y, int track, int frame, boolean flip) {
    CellEntry e = entry(a, track, frame);
    if (e == null || a.frames == null || e.frameIndex >= a.frames.length) {
      return;
    }
    ItemRecord fr = a.frames[e.frameIndex];
    int slot = fr.imageSlot;
    if (slot >= a.images.length || a.paths[slot] == null) {
      return;
    }
    // The loaded image is kept in its slot, so it is read once.
    Image img = a.images[slot] = GraphicsUtil.loadImage(a.images[slot], a.paths[slot]);
    if (img == null) {
      a.paths[slot] = null; // missing: not tried again
      return;
    }
    // A cell size of 0 means the whole image is one cell.
    int w = a.cellW > 0 ? a.cellW : img.getWidth();
    int h = a.cellH > 0 ? a.cellH : img.getHeight();
    // The frame is mirrored when exactly one of flip and the entry's bit 0 is set.
    boolean mirror = flip != ((e.flags & 1) != 0);
    // Mirrored, the cell is reflected around x. For example, offsetX 5 and w 20 put its left edge
    // at x - 25.
    int dx = mirror ? -fr.offsetX - w : fr.offsetX;
    GraphicsUtil.drawFrame(g, img, x + dx, y + fr.offsetY, w, h, fr.cell, mirror);
  }

  public static int getFrameCount(Animation a, int track) {
    if (a == null || a.groups == null || track < 0 || track >= a.groups.length || a.groups[track] == null) {
      return 0;
    }
    return a.groups[track].length;
  }

  /** The body box of a frame, a fresh Rect (never null). */
  public static Rect buildRect(Animation a, int track, int frame) {
    Rect r = box(a, track, frame, 0);
    return r != null ? r : new Rect();
  }

  /** The second (attack) box of a frame, a fresh Rect, or null. */
  public static Rect getHitBox(Animation a, int track, int frame) {
    return box(a, track, frame, 1);
  }

  /** The entry of frame (modulo the track's length) of track, or null. */
  static CellEntry entry(Animation a, int track, int frame) {
    int n = getFrameCount(a, track);
    if (n == 0) {
      return null;
    }
    // % keeps the sign. For example, frame -1 of 6 gives -1, which becomes 5.
    frame %= n;
    return a.groups[track][frame < 0 ? frame + n : frame];
  }

  /** A copy of box i of the frame, or null. */
  static Rect box(Animation a, int track, int frame, int i) {
    CellEntry e = entry(a, track, frame);
    if (e == null || a.rects == null || e.frameIndex >= a.rects.length || a.rects[e.frameIndex] == null
        || i >= a.rects[e.frameIndex].length) {
      return null;
    }
    Rect src = a.rects[e.frameIndex][i];
    // The result is a copy, so callers may shift it to map coordinates without changing the table.
    Rect r = new Rect();
    r.x = src.x;
    r.y = src.y;
    r.w = src.w;
    r.h = src.h;
    return r;
  }
}
