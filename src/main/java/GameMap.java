/** The map of the current scene: tile layers [layer][col][row] and which tiles block. */
public class GameMap {
  public int mapWidth, mapHeight;
  public short[][][] layers;
  int[] tileFlags = new int[0];

  public int getTileFlags(short tile) {
    return tile >= 0 && tile < tileFlags.length ? tileFlags[tile] : 0;
  }
}
