public class MapTile extends Actor {

    int[] frameData = null;
    int tileType = 0;
    int stop = 0;
    int deadMode = 0;
    int magic = -1;
    int waitPeriod = 0;
    int hurt = 0;
    boolean solid = false;
    boolean visible = true;
    int unitId;
    int[] linkedIds = new int[0];

    public MapTile(GameScreen screen, int id, int index, int px, int py) {
        // organTable row layout: [0] type, [1] passed to Actor as a byte, [2..6] stop, dead, magic,
        // wait and hurt. The position is rounded to a multiple of 4.
        super(screen, (byte) screen.organManager.organTable[index][1], (px / 4) * 4, (py / 4) * 4, 0, 3, -1);
        this.unitId = id;
        tileType = screen.organManager.organTable[index][0];
        stop = screen.organManager.organTable[index][2];
        deadMode = screen.organManager.organTable[index][3];
        magic = screen.organManager.organTable[index][4];
        waitPeriod = screen.organManager.organTable[index][5];
        hurt = screen.organManager.organTable[index][6];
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
