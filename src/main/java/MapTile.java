public class MapTile extends Actor {

    int[] frameData = null;
    int tileType = 0;
    int tileRow = 0;
    int tileColumn = 0;
    int tileLayer = -1;
    int tileFlags = 0;
    int tileExtra = 0;
    boolean solid = false;
    boolean visible = true;

    public MapTile(GameScreen screen, int id, int index, int px, int py) {
        // tileData row layout: [0] type, [1] passed to Actor as a byte, [2..6] row, column, layer,
        // flags and extra. The position is rounded to a multiple of 4.
        super(screen, (byte) screen.battleState.tileData[index][1], id, (px / 4) * 4, (py / 4) * 4, 3, -1);
        tileType = screen.battleState.tileData[index][0];
        tileRow = screen.battleState.tileData[index][2];
        tileColumn = screen.battleState.tileData[index][3];
        tileLayer = screen.battleState.tileData[index][4];
        tileFlags = screen.battleState.tileData[index][5];
        tileExtra = screen.battleState.tileData[index][6];
        // Types 3 and 5 are hidden but still marked solid below.
        if (tileType == 3 || tileType == 5) {
            this.visible = false;
        }
        this.solid = true;
        // Snap the anchor position to the 4-pixel grid
        this.anchorX = px - (px % 4);
        this.anchorY = py - (py % 4);
    }
}
