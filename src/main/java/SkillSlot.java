/**
 * A learned skill of an actor, or one live piece of a cast that Stage moves and tests for hits.
 */
public class SkillSlot {
  GameScreen game;
  public int skillId, level, side, cooldown, power, range, cost;
  public int timer = -1, velocity = 4, delay, life, moveMode, moveDir, posX, posY, anchorX, anchorY;
  public int animType, animGroup, animSub, frameNo, hitType, hits;
  public boolean forceReady = true, ready, active = true;
  public Actor actor;
  public java.util.Vector hitList = new java.util.Vector();

  public SkillSlot(GameScreen game, int skillId, int level, int side) {
    this.game = game;
    this.skillId = skillId;
    this.level = level;
    this.side = side;
    // a piece draws and hits with its skill's magic animation (AnimationSet kind 2)
    this.animType = SkillTable.getSkill(skillId).animId;
    // advanceFrame and isFinished pass this to Actor.trackLength, so track lengths come from the
    // same set as the drawing.
    this.frameNo = 2;
    this.hitType = 2;
  }

  /** Facing of the piece (0 up, 1 down, 2 left, 3 right); setMotion keeps the plays left (-1 = forever) in life. */
  public int direction;

  /** Places the piece. */
  public void setPosition(int x, int y) {
    this.posX = x;
    this.posY = y;
  }

  /** Remembers the spawn point as the anchor (Stage measures travel from it). */
  public void setAnchor(int x, int y) {
    this.anchorX = x;
    this.anchorY = y;
  }

  /** Starts motion `action` facing `dir` for `loops` plays (-1 = forever); the track is action * 4 + dir. */
  public void setMotion(int dir, int action, int loops) {
    this.direction = dir;
    this.life = loops;
    // Action 2 facing right (3) plays track 11.
    this.animGroup = action * 4 + dir;
    // A new motion always starts at frame 0, never partway through the old track.
    this.animSub = 0;
  }

  /** Does nothing (only kind 4 calls it, with 1, 0, 1). */
  public void setMove(int mode, int dir, int steps) {
  }

  /** Facing set by setMotion. */
  public int direction() {
    return direction;
  }

  /** Advances animSub; after the last frame one play is used up (life, -1 = forever) and the track wraps. */
  public void advanceFrame() {
    // animSub stays within 0 to length - 1.
    if (animSub < Actor.trackLength(game, animType, frameNo, animGroup) - 1) {
      animSub++;
      return;
    }
    animSub = 0;
    // Only a positive count goes down, so -1 plays forever and 0 stays at 0.
    if (life > 0) life--;
  }

  /** True on the last frame of the current track. */
  public boolean isFinished() {
    // A track of one frame, or none, counts as finished on every frame.
    return animSub >= Actor.trackLength(game, animType, frameNo, animGroup) - 1;
  }

  /** True on frame n of the track. */
  public boolean isAtFrame(int n) {
    return animSub == n;
  }
}
