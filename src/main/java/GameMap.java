import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The map of the current scene: tile layers [layer][col][row] and which tiles block. It is read
 * from /map/&lt;scene&gt;.txt, `@key=value|` pairs (line ends free): @width, @height (in tiles), @tile
 * (tile size in pixels), @image (tile sheet, cells of @tile pixels, cell = tile id), @music,
 * @save (1 = may be saved), @start=x,y,facing, @block=ids of the tiles that block, one @layer per
 * layer (width*height tile ids row by row, 0 = none; the last layer is drawn over the actors and
 * never blocks, a 0 on the first blocks), and any number of @monster=type,x,y,level,
 * @organ=index,x,y,id[,linked ids...], @npc=kind,x,y and @exit=x,y,w,h,scene,x,y.
 */
public class GameMap {
  public int mapWidth, mapHeight;
  public short[][][] layers;
  int[] tileFlags = new int[0];
  public int tileSize = 16, music;
  public boolean saveable;
  public Image tileImage;
  public int[] start;
  public int[][] monsters, organs, npcs, exits;

  public int getTileFlags(short tile) {
    return tile >= 0 && tile < tileFlags.length ? tileFlags[tile] : 0;
  }

  public void load(int scene) {
    String data = GameScreen.display.readResourceText("/map/" + scene + ".txt");
    // Every key must be present in the file: a missing one gives an empty rows() result, and [0]
    // throws.
    mapWidth = rows(data, "@width=")[0][0];
    mapHeight = rows(data, "@height=")[0][0];
    tileSize = rows(data, "@tile=")[0][0];
    music = rows(data, "@music=")[0][0];
    saveable = rows(data, "@save=")[0][0] != 0;
    start = rows(data, "@start=")[0];
    // 7 is the length of "@image=".
    int i = data.indexOf("@image=") + 7;
    tileImage = GraphicsUtil.loadImage(null, data.substring(i, data.indexOf('|', i)));
    int[] block = rows(data, "@block=")[0];
    int n = 0;
    for (i = 0; i < block.length; i++) {
      n = Math.max(n, block[i] + 1);
    }
    // The table is sized to the highest blocking id + 1. For example, @block=3,7 gives 8 entries
    // with 3 and 7 set.
    tileFlags = new int[n];
    for (i = 0; i < block.length; i++) {
      tileFlags[block[i]] = 1;
    }
    int[][] l = rows(data, "@layer=");
    layers = new short[l.length][mapWidth][mapHeight];
    for (int k = 0; k < l.length; k++) {
      for (i = 0; i < mapWidth * mapHeight; i++) {
        // The file is row by row. With width 10, entry 23 goes to column 3, row 2.
        layers[k][i % mapWidth][i / mapWidth] = (short) l[k][i];
      }
    }
    monsters = rows(data, "@monster=");
    organs = rows(data, "@organ=");
    npcs = rows(data, "@npc=");
    exits = rows(data, "@exit=");
  }

  /** The comma lists after every occurrence of key, each up to its '|'. */
  static int[][] rows(String data, String key) {
    Vector v = new Vector();
    // The search restarts after i, so each occurrence is read once.
    for (int i = data.indexOf(key); i != -1; i = data.indexOf(key, i + 1)) {
      v.addElement(GraphicsUtil.readInts(data.substring(i + key.length(), data.indexOf('|', i))));
    }
    int[][] ret = new int[v.size()][];
    v.copyInto(ret);
    return ret;
  }
}
