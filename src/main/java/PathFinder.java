/*
 * Finds a route between two map tiles with an A* search over a grid of Node objects built once per
 * map size and reused on every call. findPath seeds the open list with the start, repeatedly
 * closes the open node with the lowest fCost via lowestNode, scores its four orthogonal
 * neighbours, and on reaching the goal follows parent links back to the start. Each tile step
 * costs 16 while the Manhattan estimate counts 1 per tile, so the estimate never exceeds the true
 * cost and the route found is a shortest one.
 */
import java.util.Vector;

public class PathFinder {
  GameScreen owner;
  Fighter fighter;

  class Node {
    public int col;
    public int row;
    public Node parent;
    public int gCost = 0;
    public int hCost = 0;
    public int fCost = 0;

    public Node(int col, int row) {
      this.col = col;
      this.row = row;
    }

  }

  /**
   * Costs and parents persist between calls; a node's values are overwritten when it first joins
   * the open list in a later search.
   */
  Node[][] nodes;

  Vector openList = new Vector();
  Vector closedList = new Vector();

  public PathFinder(GameScreen owner, Fighter fighter) {
    this.owner = owner;
    this.fighter = fighter;
    // Indexed [col][row]: the first index runs to map.mapWidth and the second to
    // map.mapHeight.
    this.nodes = new Node[owner.map.mapWidth][owner.map.mapHeight];
    for (int c = 0; c < owner.map.mapWidth;c++)
      for (int r = 0; r < owner.map.mapHeight;r++)
        this.nodes[c][r] = new Node(c, r);
  }

  /**
   * Returns [col, row] pairs ordered from the goal back to the tile next to the start, without the
   * start itself; an empty array when start equals goal, and null for negative coordinates, an
   * unreachable goal, a caught exception or when MainCanvas.enabled turns false.
   */
  public int[][] findPath(int startX, int startY, int endX, int endY) {
    if (startX < 0 | startY < 0 | endX < 0 | endY < 0) return null;

    this.openList.removeAllElements();
    this.closedList.removeAllElements();
    Node currentNode;
    Node start = this.nodes[startX][startY];
    start.gCost = 0;

    start.hCost = Math.abs(start.col - endX) + Math.abs(start.row - endY);
    start.fCost = start.gCost + start.hCost;
    // A start that is its own parent marks where the back-trace stops.
    start.parent = start;

    this.openList.addElement(start);

    int[][] way = null;

    int[][] dirs = {{0,-1},{-1,0},{1,0},{0,1}};

    while (true) {
      try {
        currentNode = lowestNode(this.openList);
        this.openList.removeElement(currentNode);
        this.closedList.addElement(currentNode);

        for (int i = 0; i < dirs.length; i++) {

          // Tiles on the outer border rows and columns are never entered, so a goal there is never
          // reached.
          if (currentNode.row + dirs[i][1] < 1 || currentNode.row + dirs[i][1] > this.owner.map.mapHeight - 2) continue;
          if (currentNode.col + dirs[i][0] < 1 || currentNode.col + dirs[i][0] > this.owner.map.mapWidth - 2) continue;
          Node node = this.nodes[currentNode.col + dirs[i][0]] [currentNode.row + dirs[i][1]];
          if (this.closedList.contains(node)) continue;
          if (owner.isTileBlocked(node.col, node.row) != 0) continue;
          int g = currentNode.gCost;
          if (dirs[i][0] != 0 && dirs[i][1] != 0) {
            g += 32;
          } else {
            g += 16;
          }

          if (!this.openList.contains(node)) { //not in openlist
            this.openList.addElement(node);
            node.parent = currentNode;
            node.gCost = g;
            node.hCost = Math.abs(node.col - endX) + Math.abs(node.row - endY);
            node.fCost = node.gCost + node.hCost;
          } else {
            // An open tile reached more cheaply is re-parented to the current node.
            if (g < node.gCost) {
              //found shorter path
              node.parent = currentNode;
              node.gCost = g;
              node.hCost = Math.abs(node.col - endX) + Math.abs(node.row - endY);
              node.fCost = node.gCost + node.hCost;
            }
          }
        }

        //check if we found the path
        if (currentNode.col == endX && currentNode.row == endY) {
          Vector x = new Vector();
          Vector y = new Vector();
          while(MainCanvas.enabled){
            if(currentNode.col == startX && currentNode.row == startY) break;
            if(currentNode.parent == currentNode) break;
            x.addElement(new Integer(currentNode.col));
            y.addElement(new Integer(currentNode.row));
            currentNode = currentNode.parent;
          }
          way = new int[x.size()][2];
          for (int i=0;i<x.size();i++) {
            way[i][0] = ((Integer)x.elementAt(i)).intValue();
            way[i][1] = ((Integer)y.elementAt(i)).intValue();
          }
          x = null;
          y = null;
          break;
        }

        // An empty open list means the goal cannot be reached, leaving way null.
        if (this.openList.isEmpty()) break;
        if(!MainCanvas.enabled) break;
      }
      catch (Exception e) {
        e.printStackTrace();
        break;
      }

    }

    return way;
  }

  /**
   * Linear scan; on equal fCost the earliest-added node wins, and an empty list gives null.
   */
  public Node lowestNode(Vector list) {
    Node temp = null;
    int i = Integer.MAX_VALUE;
    for (int l = 0; l < list.size(); l++) {
      Node node = (Node)list.elementAt(l);
      if (i > node.fCost) {
        temp = (Node)list.elementAt(l);
        i = node.fCost;
      }
    }
    return temp;
  }

  public void pickLowest(Vector list) {
    // finds the node with the lowest F cost without using it
    Node temp = null;
    int i = Integer.MAX_VALUE;
    for (int l = 0; l < list.size(); l++) {
      Node node = (Node)list.elementAt(l);
      if (i > node.fCost) {
        temp = (Node)list.elementAt(l);
        i = node.fCost;
      }
    }
  }
}
