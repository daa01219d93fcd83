/*
 * Tests the world of a new game started from the title menu. Each test drives the player with held
 * or pressed keys, or jumps with loadScene, then checks scene, position, map contents, organs and
 * painted pixels. organ returns the first entry in game.organs with the given unitId, or null when
 * none is left, as after a breakable organ is struck. Frame counts are tuned to this map's layout,
 * so changing map files or walking speed shifts many expected coordinates.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The world of a new game, driven from the title menu as a player drives it. */
public class WorldTest implements Keys {
  Phone phone;
  GameScreen game;

  @Before
  public void newGame() throws Exception {
    game = (phone = new Phone()).newGame();
  }

  MapTile organ(int unitId) {
    for (int i = 0; i < game.organs.size(); i++) {
      if (((MapTile) game.organs.elementAt(i)).unitId == unitId) {
        return (MapTile) game.organs.elementAt(i);
      }
    }
    return null;
  }

  @Test
  public void newGameStartsInTheTownAndAPendingSlotLoads() throws Exception {
    assertEquals(0, GameScreen.currentScene);
    assertEquals(200, game.player.posX);
    assertEquals(192, game.player.posY);
    assertTrue(game.player.hp > 0 && game.player.hp == game.player.maxHp);
    // init builds afresh: the last hero's passive bonuses do not stay
    int maxHp = game.player.maxHp;
    // Setting nextScene to 0 makes the next frame rebuild the scene. maxHp staying the same shows
    // the rebuild drops the raised Stage.bonusHp.
    Stage.bonusHp = 50;
    MainCanvas.nextScene = 0;
    phone.step();
    assertEquals(maxHp, game.player.maxHp);
    // a pending slot loads instead, and is reset
    game.player.posX = 180;
    // Saves slot 1 with posX 180. With pendingSlot set, the scene change loads that slot instead
    // of starting fresh, then resets pendingSlot to -1.
    new GameSaver(game, GameScreen.display).saveGameSlot(1);
    MainCanvas.pendingSlot = 1;
    MainCanvas.nextScene = 0;
    phone.step();
    assertEquals(-1, MainCanvas.pendingSlot);
    assertEquals(180, game.player.posX);
  }

  @Test
  public void mapFilesGiveLayersActorsAndTheSaveFlag() throws Exception {
    // The town map is 24 tiles wide, has three layers and five NPCs, and allows saving. Scene 1
    // blocks saving and holds four monsters and six organs, with organ 3 linked to organ 2.
    assertEquals(24, game.map.mapWidth);
    assertEquals(3, game.map.layers.length);
    assertEquals(5, game.npcs.size());
    assertFalse(game.saveBlocked);
    game.loadScene(1, -1, 0);
    assertTrue(game.saveBlocked);
    assertEquals(4, game.monsters.size());
    assertEquals(6, game.organs.size());
    assertEquals(2, organ(3).linkedIds[0]);
    // Painting this frame also moves the camera. Its vertical position centres on the start y of
    // 184, clamped at 0.
    int green = Phone.pixel(phone.step(), 100, 100);
    // the camera follows the player within the map: (40, 184) is near the top-left corner
    assertEquals(0, game.cameraX);
    assertEquals(Math.max(0, 184 - phone.canvas.screenHeight / 2), game.cameraY);
    assertEquals(0x3CA03C, green);
  }

  @Test
  public void arrowsAndDigitsWalkAndTurnThePlayer() throws Exception {
    // Right is direction 3, and releasing the key returns action to 0. The '8' key walks down (y
    // from 192 to 204) with action 1.
    phone.walk(RIGHT, 5);
    assertEquals(220, game.player.posX);
    assertEquals(3, game.player.getDirection());
    assertEquals(0, game.player.action);
    phone.canvas.keyPressed('8');
    phone.steps(3);
    assertEquals(1, game.player.action);
    assertEquals(1 * 4 + 1, game.player.animGroup);
    assertEquals(204, game.player.posY);
  }

  @Test
  public void wallsAndTheMapEdgeStopThePlayer() throws Exception {
    // The walk left stops at the wall (x 24), and the walk up stops at the map edge (y 8).
    phone.walk(LEFT, 60);
    assertEquals(24, game.player.posX);
    game.player.posX = 200;
    phone.walk(UP, 60);
    assertEquals(8, game.player.posY);
  }

  @Test
  public void theExitLeadsToTheFieldAndItsMusic() throws Exception {
    // The exit on the right leads to scene 1, whose music is 1, with the player placed at x 24;
    // five frames left lead back.
    phone.walk(RIGHT, 42);
    assertEquals(1, GameScreen.currentScene);
    assertEquals(1, GameSettings.musicId);
    assertEquals(24, game.player.posX);
    phone.walk(LEFT, 5);
    assertEquals(0, GameScreen.currentScene);
    assertEquals(0, GameSettings.musicId);
  }

  @Test
  public void theDoorStaysShutWithoutTheBox() throws Exception {
    // This route reaches the door without the box: door organ 3 stays solid, and the player stops
    // at x 312.
    game.loadScene(1, -1, 0);
    phone.walk(DOWN, 4);
    phone.walk(RIGHT, 55);
    phone.walk(UP, 4);
    phone.walk(RIGHT, 30);
    assertEquals(184, game.player.posY);
    assertTrue(organ(3).solid);
    assertEquals(312, game.player.posX);
  }

  @Test
  public void boxOpensTheDoorTrapHurtsAndTheSwitchStopsIt() throws Exception {
    game.loadScene(1, -1, 0);
    // The walk pushes the box onto the plate, which records it in placedBoxes and opens organs 2
    // and 3. Over 60 frames on the trap hp falls by 5; FIRE at the switch clears organ 4, and the
    // damage stops.
    phone.walk(RIGHT, 120);
    int[] drop = (int[]) game.placedBoxes.elementAt(0);
    assertEquals(1, drop[0]);
    assertEquals(1, drop[1]);
    assertFalse(organ(2).solid);
    assertFalse(organ(3).solid);
    assertEquals(404, game.player.posX);
    int hp = game.player.hp;
    phone.steps(60);
    assertEquals(hp - 5, game.player.hp);
    phone.press(FIRE);
    assertFalse(organ(4).solid);
    hp = game.player.hp;
    phone.steps(60);
    assertEquals(hp, game.player.hp);
    // the box stays on the plate when the scene comes back
    game.loadScene(0, -1, 0);
    game.loadScene(1, -1, 0);
    // The placed box is rebuilt where it was dropped, at drop[2].
    assertEquals(drop[2], organ(1).offsetX);
  }

  @Test
  public void theBreakableOrganGoesWhenStruck() throws Exception {
    game.loadScene(1, -1, 0);
    phone.walk(RIGHT, 22);
    phone.walk(UP, 20);
    assertTrue(organ(6).solid);
    phone.press(FIRE);
    // Striking removes the organ from the list rather than just clearing solid.
    assertNull(organ(6));
  }

  @Test
  public void hudActorsByDepthMessagesCaptionsAndDialogs() throws Exception {
    // box is the fill colour of the message and caption boxes; (5, 5) is the red of the HUD.
    int h = phone.canvas.screenHeight, box = 0x182848;
    assertEquals(0xFF2020, Phone.pixel(phone.step(), 5, 5));
    // an actor lower on the map stands in front: the NPC at (240, 72) hides the player above it
    game.player.posX = 240;
    game.player.posY = 68;
    assertEquals(0xE68C1E, Phone.pixel(phone.step(), 240 - game.cameraX, 60 - game.cameraY));
    game.player.posY = 76;
    assertEquals(0x2850DC, Phone.pixel(phone.step(), 240 - game.cameraX, 60 - game.cameraY));
    game.player.posX = 200;
    game.player.posY = 192;
    // a message shows in its box for two seconds
    game.addMessage("Ma lực không đủ");
    // Sixty frames later the message box is gone from that spot.
    assertEquals(box, Phone.pixel(phone.step(), 10, h / 4 + 3));
    phone.steps(60);
    assertTrue(box != Phone.pixel(phone.step(), 10, h / 4 + 3));
    game.showCaption("Một thanh kiếm rất dài", true);
    assertEquals(box, Phone.pixel(phone.step(), 10, h - MainCanvas.fontHeight - 10));
    game.showCaption(null, false);
    // '#' and '&' in the text split it into two lines. While the dialog is open walking does not
    // move the player, and once FIRE closes it the player moves again.
    game.addDialog("#Xin chào&Dòng hai");
    assertEquals(2, game.dialogLines.length);
    phone.walk(RIGHT, 3);
    assertEquals(200, game.player.posX);
    phone.press(FIRE);
    assertNull(game.dialogLines);
    phone.walk(RIGHT, 3);
    assertEquals(212, game.player.posX);
  }

  @Test
  public void softKeysOpenTheMenusAndCompleteClosesThem() throws Exception {
    // Left soft opens panel 1, and the right soft key then closes it after 30 frames. Right soft
    // in play opens panel 2, and pressing it again closes it.
    phone.press(LSK);
    assertEquals(1, game.panel);
    phone.press(RSK);
    phone.steps(30);
    assertEquals(0, game.panel);
    phone.press(RSK);
    assertEquals(2, game.panel);
    phone.press(RSK);
    assertEquals(0, game.panel);
  }
}
