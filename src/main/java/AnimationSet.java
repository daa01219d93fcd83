/*
 * Builds Animation objects on demand and caches them in four kinds (monster, npc, magic, sprite),
 * each with a parallel array of names parsed from one resource text. load must run before
 * getFrame, getNpcImage or releaseAll, because the cache and name arrays are created there.
 * getFrame picks a cache by type code and fills an empty slot on first request, and releaseAll
 * frees the npc, monster and magic entries so they are rebuilt on the next request.
 */
import javax.microedition.lcdui.Image;

public class AnimationSet {

  /**
   * Each cache array is sized to its names array by load, and a null slot means that animation has
   * not been built yet.
   */
  Animation[] magicCache;
  String[] magicNames;
  Animation[] npcCache;
  String[] npcNames;
  Animation[] monsterCache;
  String[] monsterNames;
  Animation[] spriteCache;
  String[] spriteNames;
  GameScreen screen;

  public AnimationSet(GameScreen screen) {
    this.screen = screen;
  }

  /**
   * Type 0 is monster, 1 npc, 2 magic and 3 sprite, and any other type returns null; index must
   * lie within that kind's names array.
   */
  public Animation getFrame(int index, int type) {
    switch(type) {
    case 0:
      if(monsterCache[index] == null) {
        monsterCache[index] = new Animation(monsterNames[index]);
      }
      return monsterCache[index];
    case 1:
      // For npc frames, indexes 0 and 1 are swapped to follow the player's form. A transformed
      // player always gets entry 1 and an untransformed one entry 0, whichever of the two was
      // asked for.
      if(index == 0 && screen.player.isTransformed == true) {
        index = 1;
      } else if(index == 1 && screen.player.isTransformed == false) {
        index = 0;
      }
      if(npcCache[index] == null) {
        npcCache[index] = new Animation(npcNames[index]);
      }
      return npcCache[index];
    case 2:
      if(magicCache[index] == null) {
        magicCache[index] = new Animation(magicNames[index]);
      }
      return magicCache[index];
    case 3:
      if(spriteCache[index] == null) {
        spriteCache[index] = new Animation(spriteNames[index]);
      }
      return spriteCache[index];
    }
    return null;
  }

  /**
   * Reads npc entry 0 directly, without the transformation swap in getFrame, and stores its second
   * image back into the animation so later calls reuse it.
   */
  public Image getNpcImage() {
    if(npcCache[0] == null) {
      npcCache[0] = new Animation(npcNames[0]);
    }
    if(npcCache[0].images[1] == null) {
      npcCache[0].images[1] = GraphicsUtil.loadImage(npcCache[0].images[1], npcCache[0].paths[1]);
    }
    return npcCache[0].images[1];
  }

  /**
   * Slots are nulled after release so getFrame rebuilds them; the arrays themselves and the sprite
   * cache are left as they are.
   */
  public void releaseAll() {
    for(int i = 0; i < npcCache.length; i++) {
      if(npcCache[i] != null) {
        Animation.release(npcCache[i]);
      }
      npcCache[i] = null;
    }
    for(int i = 0; i < monsterCache.length; i++) {
      if(monsterCache[i] != null) {
        Animation.release(monsterCache[i]);
      }
      monsterCache[i] = null;
    }
    for(int i = 0; i < magicCache.length; i++) {
      if(magicCache[i] != null) {
        Animation.release(magicCache[i]);
      }
      magicCache[i] = null;
    }
  }

  /**
   * All four kinds come from the same text, and each cache is replaced by a new empty array
   * whenever that kind's names are found.
   */
  public void load(MainCanvas canvas) {
    String data = canvas.readResourceText("/option/ani.txt");
    npcNames = parseNames(data, "npc", npcNames);
    if(npcNames != null) {
      npcCache = new Animation[npcNames.length];
    }
    magicNames = parseNames(data, "magic", magicNames);
    if(magicNames != null) {
      magicCache = new Animation[magicNames.length];
    }
    monsterNames = parseNames(data, "monster", monsterNames);
    if(monsterNames != null) {
      monsterCache = new Animation[monsterNames.length];
    }
    spriteNames = parseNames(data, "sprite", spriteNames);
    if(spriteNames != null) {
      spriteCache = new Animation[spriteNames.length];
    }
  }

  String[] parseNames(String data, String nextLine, String[] previous) {
    int pos = 0;
    int end = 0;
    pos = data.indexOf(String.valueOf(nextLine).concat("Count="), 0);
    if(pos == -1) {
      return null;
    }
    end = data.indexOf("\r\n", pos);
    String countStr = data.substring(data.indexOf("=", pos) + 1, end);
    int count = Integer.parseInt(countStr);
    if(count == 0) {
      return null;
    }
    String[] names = new String[count];
    for(int i = 0; i < count; i++) {
      // Each search starts at the previous line end, so entries are taken in file order after the
      // count line, and the '=' found is the one inside "@ani=".
      pos = data.indexOf("=", data.indexOf("@ani=", end));
      end = data.indexOf("\r\n", pos);
      names[i] = data.substring(pos + 1, end);
    }
    return names;
  }
}
