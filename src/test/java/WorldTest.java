import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** The world of a new game (issue 3), driven from the title menu as a player drives it. */
public class WorldTest {
  Phone phone;
  GameScreen game;

  /** A new game, in the town. */
  @Before
  public void newGame() throws Exception {
    phone = new Phone();
    game = phone.newGame();
  }

  /** Holds a key for n frames, then lets it go. */
  void walk(int key, int n) throws Exception {
    phone.canvas.keyPressed(key);
    phone.steps(n);
    phone.canvas.keyReleased(key);
    phone.step();
  }

  MapTile organ(int unitId) {
    for (int i = 0; i < game.items.size(); i++) {
      if (((MapTile) game.items.elementAt(i)).unitId == unitId) {
        return (MapTile) game.items.elementAt(i);
      }
    }
    return null;
  }

  @Test
  public void newGameStartsInTheTownAndASavedSlotLoads() throws Exception {
    assertEquals(0, GameScreen.currentScene);
    assertEquals(200, game.player.posX);
    assertEquals(192, game.player.posY);
    assertTrue(game.player.hp > 0 && game.player.hp == game.player.maxHp);
    assertEquals(-1, MainCanvas.pendingState);
    walk(Phone.LEFT, 5);
    new GameSaver(game, GameScreen.display).saveGameSlot(1);
    game.resetGame();
    phone.step();
    MainCanvas.pendingState = 1;
    MainCanvas.nextScene = 0;
    phone.step();
    assertEquals(-1, MainCanvas.pendingState);
    assertEquals(180, game.player.posX);
    assertEquals(0, GameScreen.currentScene);
  }

  @Test
  public void mapFilesGiveLayersActorsAndTheSaveFlag() throws Exception {
    assertEquals(24, game.inputState.mapWidth);
    assertEquals(3, game.inputState.layers.length);
    assertEquals(5, game.npcs.size());
    assertFalse(game.exitRequested);
    game.loadScene(1, -1, 0);
    assertTrue(game.exitRequested);
    assertEquals(4, game.effects.size());
    assertEquals(5, game.items.size());
    assertEquals(2, organ(3).linkedIds[0]);
    Image img = phone.step();
    // the camera follows the player within the map: (40, 184) is near the top-left corner
    assertEquals(0, game.cameraX);
    assertEquals(Math.max(0, 184 - phone.canvas.screenHeight / 2), game.cameraY);
    assertEquals(0x3CA03C, Phone.pixel(img, 100, 100));
  }

  @Test
  public void arrowsAndDigitsWalkAndTurnThePlayer() throws Exception {
    walk(Phone.RIGHT, 5);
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
  public void wallsStopThePlayer() throws Exception {
    walk(Phone.LEFT, 60);
    assertEquals(24, game.player.posX);
  }

  @Test
  public void theMapEdgeStopsThePlayer() throws Exception {
    walk(Phone.UP, 60);
    assertEquals(8, game.player.posY);
  }

  @Test
  public void theExitLeadsToTheFieldAndItsMusic() throws Exception {
    walk(Phone.RIGHT, 42);
    assertEquals(1, GameScreen.currentScene);
    assertEquals(1, GameSettings.musicId);
    assertEquals(24, game.player.posX);
    walk(Phone.LEFT, 5);
    assertEquals(0, GameScreen.currentScene);
    assertEquals(0, GameSettings.musicId);
  }

  @Test
  public void theDoorStaysShutWithoutTheBox() throws Exception {
    game.loadScene(1, -1, 0);
    walk(Phone.DOWN, 4);
    walk(Phone.RIGHT, 55);
    walk(Phone.UP, 4);
    walk(Phone.RIGHT, 30);
    assertEquals(184, game.player.posY);
    assertTrue(organ(3).solid);
    assertEquals(312, game.player.posX);
  }

  @Test
  public void boxOpensTheDoorTrapHurtsAndTheSwitchStopsIt() throws Exception {
    game.loadScene(1, -1, 0);
    walk(Phone.RIGHT, 120);
    int[] drop = (int[]) game.dropList.elementAt(0);
    assertEquals(1, drop[0]);
    assertEquals(1, drop[1]);
    assertFalse(organ(2).solid);
    assertFalse(organ(3).solid);
    assertEquals(404, game.player.posX);
    int hp = game.player.hp;
    phone.steps(60);
    assertEquals(hp - 5, game.player.hp);
    phone.press(Phone.FIRE);
    assertFalse(organ(4).solid);
    hp = game.player.hp;
    phone.steps(60);
    assertEquals(hp, game.player.hp);
    // the box stays on the plate when the scene comes back
    game.loadScene(0, -1, 0);
    game.loadScene(1, -1, 0);
    assertEquals(drop[2], organ(1).offsetX);
  }

  @Test
  public void hudMessagesCaptionsAndDialogs() throws Exception {
    Image img = phone.step();
    assertEquals(0xFF2020, Phone.pixel(img, 5, 5));
    // an actor lower on the map stands in front: the NPC at (240, 72) hides the player above it
    game.player.posX = 240;
    game.player.posY = 68;
    img = phone.step();
    assertEquals(0xE68C1E, Phone.pixel(img, 240 - game.cameraX, 60 - game.cameraY));
    game.player.posY = 76;
    img = phone.step();
    assertEquals(0x2850DC, Phone.pixel(img, 240 - game.cameraX, 60 - game.cameraY));
    game.player.posX = 200;
    game.player.posY = 192;
    game.addMessage("Ma lực không đủ");
    phone.steps(60);
    assertEquals(0, game.messageTicks);
    game.showCaption("Một thanh kiếm rất dài", true);
    img = phone.step();
    assertEquals(0x182848, Phone.pixel(img, 10, phone.canvas.screenHeight - MainCanvas.fontHeight - 10));
    game.showCaption(null, false);
    game.addDialog("#Xin chào&Dòng hai");
    assertEquals(2, game.dialogLines.length);
    walk(Phone.RIGHT, 3);
    assertEquals(200, game.player.posX);
    phone.press(Phone.FIRE);
    assertNull(game.dialogLines);
    walk(Phone.RIGHT, 3);
    assertEquals(212, game.player.posX);
  }

  @Test
  public void softKeysOpenTheMenusAndPlayResumes() throws Exception {
    phone.press(Phone.LSK);
    assertEquals(1, game.panel);
    phone.press(Phone.RSK);
    phone.steps(30);
    assertEquals(0, game.panel);
    phone.press(Phone.RSK);
    assertEquals(2, game.panel);
    phone.press(Phone.RSK);
    assertEquals(0, game.panel);
    game.resetGame();
    phone.step();
    assertTrue(phone.canvas.currentScreen instanceof MainMenuScreen);
    // a new game does not keep the last hero's passive bonuses
    int maxHp = game.player.maxHp;
    Stage.countIf = 50;
    phone.press(Phone.FIRE);
    phone.press(Phone.FIRE);
    phone.press(Phone.RSK);
    assertEquals(maxHp, game.player.maxHp);
  }
}
