import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Drawing, text, key and number helpers shared by all screens.
 * <p>
 * Text markup (drawText, wrapText, drawConfirm, drawScrollText): '@', '#', '*' and '$' switch to a
 * colour, '/' switches back to the colour the text started with, '&amp;' (or '\n') ends a line,
 * '^' draws the next character as it is (so "^/" is a visible slash); '\r' is ignored.
 */
public class GraphicsUtil {
  static Random rnd = new Random();

  /** Markup colour characters and their colours. */
  private static final String COLOUR_CHARS = "@#*$";
  private static final int[] COLOURS = {0xe08000, 0x0080ff, 0xff2020, 0x20a020};

  public static int random(int n) {
    // nextInt can be negative; masking the sign bit keeps the remainder in 0..n-1. n of 0 or less
    // gives 0 rather than dividing by zero.
    return n <= 0 ? 0 : (rnd.nextInt() & 0x7fffffff) % n;
  }

  public static Image loadImage(Image cached, String path) {
    if (cached != null) {
      return cached;
    }
    try {
      return Image.createImage(path);
    } catch (Exception e) {
      System.out.println("loadImage " + path + ": " + e);
      return null;
    }
  }

  /** '0'..'9' give 128 &lt;&lt; digit, '*' 1 &lt;&lt; 17, '#' 1 &lt;&lt; 18, anything else 0. */
  public static int mapKeyCode(int keyCode) {
    if (keyCode >= 48 && keyCode <= 57) {
      // Each key gets its own bit: '0' (48) gives bit 7, '9' bit 16, then '*' bit 17 and '#' bit
      // 18. For example, '3' (51) gives 128 << 3 = 1024.
      return 128 << (keyCode - 48);
    }
    if (keyCode == 42) {
      return 1 << 17;
    }
    if (keyCode == 35) {
      return 1 << 18;
    }
    return 0;
  }

  public static void drawFrame(Graphics g, Image img, int x, int y, int w, int h, int cell) {
    drawFrame(g, img, x, y, w, h, cell, false);
  }

  /**
   * Draws cell number cell of a sheet of w x h cells: left to right, then the next row (columns =
   * image width / w, so a strip one cell wide stacks its cells vertically).
   */
  public static void drawFrame(Graphics g, Image img, int x, int y, int w, int h, int cell, boolean flip) {
    if (img == null || w <= 0 || h <= 0 || cell < 0) {
      return;
    }
    int cols = img.getWidth() / w;
    if (cols <= 0) {
      return;
    }
    // For example, w 16 on a 64-wide image gives 4 columns, so cell 5 starts at (16, h).
    drawRegion(g, img, (cell % cols) * w, (cell / cols) * h, w, h, flip ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
  }

  /** Graphics.drawRegion; nothing for a null image or a region outside the image. */
  public static void drawRegion(Graphics g, Image img, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
    // Graphics.drawRegion throws for a region outside the image, so such a region is dropped here
    // instead.
    if (img == null || w <= 0 || h <= 0 || sx < 0 || sy < 0 || sx + w > img.getWidth() || sy + h > img.getHeight()) {
      return;
    }
    g.drawRegion(img, sx, sy, w, h, transform, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
  }

  /** The row-th band (rowH high, w wide) of a vertical strip. */
  public static void drawImageRow(Graphics g, Image img, int x, int y, int w, int rowH, int row) {
    drawRegion(g, img, 0, row * rowH, w, rowH, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * A framed box. Style 3 is light (beige) and leaves the colour black; other styles are dark and
   * leave the colour white, so text drawn next stays readable.
   */
  public static void drawPanel(Graphics g, int x, int y, int w, int h, boolean fill, int style) {
    boolean light = style == 3;
    if (fill) {
      g.setColor(light ? 0xd1c0a5 : 0x182848);
      g.fillRect(x, y, w, h);
    }
    g.setColor(light ? 0x6b4a2a : 0xffffff);
    g.drawRect(x, y, w - 1, h - 1);
    g.setColor(light ? 0xf5e2c1 : 0x5070b0);
    g.drawRect(x + 1, y + 1, w - 3, h - 3);
    g.setColor(light ? 0x000000 : 0xffffff);
  }

  /**
   * A centred vertical list in the box; when active the selected line gets a bar. A list taller
   * than the box scrolls to keep the selection visible.
   */
  public static void drawMenuList(MainCanvas c, String[] items, Graphics g, int sel, int x, int y, int w, int h, boolean active) {
    if (items == null) {
      return;
    }
    Font f = font();
    int lineH = f.getHeight() + 6;
    // At least one line shows even when the box is shorter than a line.
    int visible = Math.max(1, Math.min(items.length, h / lineH));
    int first = Math.max(0, Math.min(sel - visible / 2, items.length - visible));
    int top = y + (h - visible * lineH) / 2;
    for (int i = 0; i < visible; i++) {
      String s = items[first + i] == null ? "" : items[first + i];
      int ty = top + i * lineH;
      if (active && first + i == sel) {
        g.setColor(0xd1c0a5);
        g.fillRect(x + w / 6, ty, w - w / 3, lineH);
        g.setColor(0xf5e2c1);
        g.drawRect(x + w / 6, ty, w - w / 3 - 1, lineH - 1);
        g.setColor(0);
      } else {
        // Other lines get a black copy one pixel right and down as a shadow under the white text;
        // the selected line is drawn in black on the bar.
        g.setColor(0);
        g.drawString(s, x + w / 2 + 1, ty + 4, Graphics.TOP | Graphics.HCENTER);
        g.setColor(0xffffff);
      }
      g.drawString(s, x + w / 2, ty + 3, Graphics.TOP | Graphics.HCENTER);
    }
  }

  /**
   * Draws lines from top in the box (line height = font height + 2) in the current colour and
   * returns top clamped to [0, max(0, lines - visible)]. arrows adds small up/down marks when
   * there is more text above/below.
   */
  public static int drawScrollText(MainCanvas c, Graphics g, String[] lines, int top, int x, int y, int w, int h, boolean arrows) {
    if (lines == null) {
      return 0;
    }
    int lineH = font().getHeight() + 2;
    int visible = Math.max(1, h / lineH);
    // With fewer lines than fit, lines.length - visible is negative and top becomes 0.
    top = Math.max(0, Math.min(top, lines.length - visible));
    for (int i = 0; i < visible && top + i < lines.length; i++) {
      drawText(c, g, lines[top + i], x, y + i * lineH, 0);
    }
    if (arrows) {
      int ax = x + w - 6;
      if (top > 0) {
        g.fillTriangle(ax, y + 5, ax + 5, y + 5, ax + 2, y);
      }
      if (top + visible < lines.length) {
        g.fillTriangle(ax, y + h - 5, ax + 5, y + h - 5, ax + 2, y + h);
      }
    }
    return top;
  }

  /**
   * Breaks markup text into lines no wider than width (markup characters take no room). '&amp;'
   * and '\n' force a break; otherwise a line breaks at its last space, or before the character
   * that does not fit when there is no space. A colour open at a break is reopened on the next
   * line. A trailing empty line is dropped.
   */
  public static String[] wrapText(String text, int width, MainCanvas c) {
    Font f = font();
    Vector out = new Vector();
    StringBuffer line = new StringBuffer();
    int lineW = 0;
    int breakAt = -1;
    char colour = 0;
    char breakColour = 0;
    int n = text == null ? 0 : text.length();
    for (int i = 0; i < n; i++) {
      char ch = text.charAt(i);
      if (ch == '\r') {
        continue;
      }
      // a space that does not fit breaks the line as '&' does, and is dropped
      if (ch == '&' || ch == '\n' || ch == ' ' && lineW > 0 && lineW + f.charWidth(' ') > width) {
        out.addElement(line.toString());
        line = new StringBuffer();
        // A colour still open is repeated at the start of the new line, because drawText draws
        // each line starting in the base colour.
        if (colour != 0) {
          line.append(colour);
        }
        lineW = 0;
        breakAt = -1;
        continue;
      }
      // Colour characters take no width and are kept as they are, for drawText.
      if (COLOUR_CHARS.indexOf(ch) != -1 || ch == '/') {
        colour = ch == '/' ? 0 : ch;
        line.append(ch);
        continue;
      }
      boolean escaped = ch == '^' && i + 1 < n;
      if (escaped) {
        ch = text.charAt(++i);
      }
      int cw = f.charWidth(ch);
      // lineW > 0 lets a character wider than width still go on an empty line, so each pass always
      // adds a character.
      if (lineW + cw > width && lineW > 0) {
        String s = line.toString();
        String tail = "";
        char tailColour = colour;
        // The text after the last space moves to the new line in the colour open at that space;
        // the space stays at the end of the line above.
        if (breakAt > 0) {
          tail = s.substring(breakAt);
          s = s.substring(0, breakAt);
          tailColour = breakColour;
        }
        out.addElement(s);
        line = new StringBuffer();
        if (tailColour != 0) {
          line.append(tailColour);
        }
        line.append(tail);
        lineW = textWidth(tail);
        breakAt = -1;
      }
      // The '^' is kept so drawText still draws the next character as it is.
      if (escaped) {
        line.append('^');
      }
      line.append(ch);
      lineW += cw;
      if (ch == ' ' && !escaped) {
        // breakAt points just past the space. An escaped space ("^ ") is not a break point.
        breakAt = line.length();
        breakColour = colour;
      }
    }
    String last = line.toString();
    // A last line of markup only is dropped unless it is the only line, so the result always holds
    // at least one line.
    if (textWidth(last) > 0 || out.size() == 0) {
      out.addElement(last);
    }
    String[] ret = new String[out.size()];
    out.copyInto(ret);
    return ret;
  }

  /**
   * A centred yes/no box with the wrapped markup and "Có" / "Không" under it; choice 1 highlights
   * "Có", anything else "Không". Returns {x, y} for the arrow image: x left of the highlighted
   * word, y the middle of its line.
   */
  public static int[] drawConfirm(GameScreen game, String markup, Graphics g, int choice) {
    MainCanvas d = GameScreen.display;
    int sw = d == null ? 240 : d.screenWidth;
    int sh = d == null ? 320 : d.screenHeight;
    Font f = font();
    int lineH = f.getHeight() + 2;
    // Three quarters of the screen, at least 140, at most the screen minus 10. 240 wide gives 180;
    // 176 wide gives 140.
    int boxW = Math.min(sw - 10, Math.max(140, sw * 3 / 4));
    String[] lines = wrapText(markup, boxW - 16, d);
    // One extra line holds the "Có" / "Không" row.
    int boxH = (lines.length + 1) * lineH + 22;
    int bx = (sw - boxW) / 2;
    int by = (sh - boxH) / 2;
    drawPanel(g, bx, by, boxW, boxH, true, 3);
    for (int i = 0; i < lines.length; i++) {
      g.setColor(0);
      drawText(d, g, lines[i], bx + boxW / 2, by + 8 + i * lineH, Graphics.TOP | Graphics.HCENTER);
    }
    int rowY = by + 14 + lines.length * lineH;
    String[] words = {"Có", "Không"};
    int[] pos = new int[2];
    for (int i = 0; i < 2; i++) {
      // The words are centred at one quarter and three quarters of the box width.
      int cx = bx + boxW * (1 + 2 * i) / 4;
      // True for "Có" when choice is 1, and for "Không" otherwise.
      boolean on = (choice == 1) == (i == 0);
      g.setColor(on ? 0xc00000 : 0);
      g.drawString(words[i], cx, rowY, Graphics.TOP | Graphics.HCENTER);
      if (on) {
        int aw = GameScreen.arrowImage == null ? 8 : GameScreen.arrowImage.getWidth();
        // The arrow ends 2 pixels left of the highlighted word.
        pos[0] = cx - f.stringWidth(words[i]) / 2 - aw - 2;
        pos[1] = rowY + f.getHeight() / 2;
      }
    }
    g.setColor(0);
    return pos;
  }

  /**
   * Draws one line of markup (see the class comment) starting in the current colour, which is
   * restored afterwards. anchor: 0 = TOP|LEFT; HCENTER/RIGHT use the width without markup.
   */
  public static void drawText(MainCanvas c, Graphics g, String markup, int x, int y, int anchor) {
    if (markup == null) {
      return;
    }
    Font f = font();
    if ((anchor & Graphics.HCENTER) != 0) {
      x -= textWidth(markup) / 2;
    } else if ((anchor & Graphics.RIGHT) != 0) {
      x -= textWidth(markup);
    }
    // Only the vertical part of the anchor is kept. Each segment is drawn LEFT because x was
    // already shifted for HCENTER/RIGHT.
    int v = anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE);
    v = (v == 0 ? Graphics.TOP : v) | Graphics.LEFT;
    int base = g.getColor();
    StringBuffer seg = new StringBuffer();
    int n = markup.length();
    // The extra pass with i == n flushes the last segment.
    for (int i = 0; i <= n; i++) {
      char ch = i < n ? markup.charAt(i) : 0;
      boolean colourChar = COLOUR_CHARS.indexOf(ch) != -1 && ch != 0;
      // '&' only ends a segment here and is not drawn; line breaks are wrapText's job.
      if (i == n || colourChar || ch == '/' || ch == '&') {
        if (seg.length() > 0) {
          String s = seg.toString();
          g.drawString(s, x, y, v);
          x += f.stringWidth(s);
          seg.setLength(0);
        }
        if (colourChar) {
          g.setColor(COLOURS[COLOUR_CHARS.indexOf(ch)]);
        } else if (ch == '/') {
          g.setColor(base);
        }
        continue;
      }
      if (ch == '^' && i + 1 < n) {
        ch = markup.charAt(++i);
      }
      if (ch != '\r' && ch != '\n') {
        seg.append(ch);
      }
    }
    g.setColor(base);
  }

  /**
   * Digits from a digit font: 10 cells in a row (cell width = image width / 10), 3 rows of
   * styles 0..2 (cell height = image height / 3). Other characters use the system font. right:
   * x is the right end of the text. A null font falls back to the 6-argument version.
   */
  public static void drawNumber(Graphics g, Image font, int x, int y, String s, int style, boolean right) {
    if (s == null) {
      return;
    }
    if (font == null) {
      drawNumber(g, x, y, s, style, right);
      return;
    }
    Font f = font();
    int cw = font.getWidth() / 10;
    int ch = font.getHeight() / 3;
    // Styles outside 0..2 fall back to the nearest row.
    int row = Math.max(0, Math.min(2, style));
    if (right) {
      // For right alignment, the whole width is subtracted first, and the text is then drawn left
      // to right.
      for (int i = 0; i < s.length(); i++) {
        char d = s.charAt(i);
        x -= d >= '0' && d <= '9' ? cw : f.charWidth(d);
      }
    }
    for (int i = 0; i < s.length(); i++) {
      char d = s.charAt(i);
      if (d >= '0' && d <= '9') {
        drawRegion(g, font, (d - '0') * cw, row * ch, cw, ch, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
        x += cw;
      } else {
        g.drawString(String.valueOf(d), x, y, Graphics.TOP | Graphics.LEFT);
        x += f.charWidth(d);
      }
    }
  }

  /**
   * The text with g.drawString; style 0 white, 1 green, 2 red, others the current colour (which
   * is restored). right: x is the right end of the text.
   */
  public static void drawNumber(Graphics g, int x, int y, String s, int style, boolean right) {
    if (s == null) {
      return;
    }
    int base = g.getColor();
    if (style >= 0 && style <= 2) {
      g.setColor(style == 0 ? 0xffffff : style == 1 ? 0x00ff00 : 0xff0000);
    }
    g.drawString(s, x, y, Graphics.TOP | (right ? Graphics.RIGHT : Graphics.LEFT));
    g.setColor(base);
  }

  public static boolean overlaps(int x, int y, int w, int h, int px, int py) {
    // The right and bottom edges are outside the box.
    return px >= x && px < x + w && py >= y && py < y + h;
  }

  /** True when the two points are at most r apart (straight-line distance). */
  public static boolean withinRange(int x1, int y1, int x2, int y2, int r) {
    int dx = x1 - x2;
    int dy = y1 - y2;
    // Compares squares, so no square root is needed. dx 3, dy 4, r 5: 25 <= 25 is true.
    return dx * dx + dy * dy <= r * r;
  }

  /** True when the two rectangles share at least one pixel. */
  public static boolean intersects(int x, int y, int w, int h, int x2, int y2, int w2, int h2) {
    // Strict comparisons: rectangles that only touch at an edge do not intersect.
    return x < x2 + w2 && x2 < x + w && y < y2 + h2 && y2 < y + h;
  }

  public static boolean intersects(Rect a, Rect b) {
    if (a == null || b == null) {
      return false;
    }
    return intersects(a.x, a.y, a.w, a.h, b.x, b.y, b.w, b.h);
  }

  /** The value as shown; stats are not scaled. */
  public static int scaleStat(int v) {
    return v;
  }

  /**
   * The first n integers of s; anything but digits and '-' separates them (so "1,2,3" and
   * "{1,2}{3}" both work). Missing values are 0.
   */
  public static int[] parseIntList(String s, int n) {
    int[] ret = new int[Math.max(0, n)];
    int[] all = readInts(s);
    for (int i = 0; i < ret.length && i < all.length; i++) {
      ret[i] = all[i];
    }
    return ret;
  }

  /**
   * The integers of s in rows of cols, e.g. "1,2,3,4,5,6" or "{1,2,3}{4,5,6}" with cols 3 give
   * {{1,2,3},{4,5,6}}; an incomplete last row is padded with 0.
   */
  public static int[][] parseIntList2D(String s, int cols) {
    int[] all = readInts(s);
    if (cols <= 0) {
      return new int[0][0];
    }
    // Rounds up. 7 values with cols 3 give 3 rows, the last being {7, 0, 0}.
    int[][] ret = new int[(all.length + cols - 1) / cols][cols];
    for (int i = 0; i < all.length; i++) {
      ret[i / cols][i % cols] = all[i];
    }
    return ret;
  }

  /** "/img/x.ani" gives "/img"; "/x.ani" or a name without '/' gives "". */
  public static String getParentPath(String path) {
    int i = path.lastIndexOf('/');
    // A '/' only at the start also gives "", so the root is never returned as "/".
    return i <= 0 ? "" : path.substring(0, i);
  }

  private static Font font() {
    // Falls back to the platform default font when MainCanvas.font is not set.
    return MainCanvas.font != null ? MainCanvas.font : Font.getDefaultFont();
  }

  /** Width of markup text without its markup characters. */
  private static int textWidth(String markup) {
    Font f = font();
    int w = 0;
    int n = markup.length();
    for (int i = 0; i < n; i++) {
      char ch = markup.charAt(i);
      // These are the characters drawText does not draw, so measured and drawn widths agree.
      if (COLOUR_CHARS.indexOf(ch) != -1 || ch == '/' || ch == '&' || ch == '\r' || ch == '\n') {
        continue;
      }
      if (ch == '^' && i + 1 < n) {
        ch = markup.charAt(++i);
      }
      w += f.charWidth(ch);
    }
    return w;
  }

  /** All integers in s, in order. */
  static int[] readInts(String s) {
    Vector v = new Vector();
    int n = s == null ? 0 : s.length();
    int i = 0;
    while (i < n) {
      char ch = s.charAt(i);
      // '-' is a sign only directly before a digit, so "1-2" gives {1, -2}.
      boolean neg = ch == '-' && i + 1 < n && Character.isDigit(s.charAt(i + 1));
      if (!neg && !Character.isDigit(ch)) {
        i++;
        continue;
      }
      int j = i + 1;
      while (j < n && Character.isDigit(s.charAt(j))) {
        j++;
      }
      // Integer.parseInt throws NumberFormatException for a run of digits too long for an int.
      v.addElement(new Integer(Integer.parseInt(s.substring(i, j))));
      i = j;
    }
    int[] ret = new int[v.size()];
    for (int k = 0; k < ret.length; k++) {
      ret[k] = ((Integer) v.elementAt(k)).intValue();
    }
    return ret;
  }
}
