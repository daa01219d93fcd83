/**
 * Base of everything that stands on the map: monsters (Fighter), the player (PlayerCharacter),
 * the pet (StatBonus) and map mechanisms (MapTile). It holds the position, the animation state,
 * the stats and the status timers that the subclasses and Stage read.
 */
public class Actor {
  GameScreen game;
  int id;
  /** offsetX/offsetY: where the actor stands now for OrganManager (the player's feet, a MapTile's top-left corner) */
  public int posX, posY, spawnX, spawnY, anchorX, anchorY, offsetX, offsetY, speed = 4;
  /** animation: index into the AnimationSet kind, the kind, the track and the frame in it */
  public int animType, frameNo, animGroup, animSub;
  /** animStep: ticks since the motion started */
  public int animStep, animId = -1, animCount, direction, action, loops;
  public boolean dirty;
  int nextDir = -1, nextAction, nextLoops;
  public int hp, maxHp, mp, maxMp, exp, expNeeded, attack, defense, stamina, spirit;
  public int magicAttack, magicDefense, baseAtk, atk, def, evade, guard, rangedGuard;
  public int attackBase, animValue, shield;
  public int attackBonus, hitBonus, defenseBonus, spiritBonus, critBonus;
  public int effectType = -1, effectValue, effectTicks, stunTicks, frozenTicks, phase, stance, invincibleTime;
  public boolean alive = true, hidden, idleFlag, castPending, attacking, blocking, knockedOut, facingLeft,
      offsetDraw, skillCooling, flying, dead;
  public int side;
  /** input of this tick; [2] nonzero while fire is held (OrganManager takes a switch with it) */
  public int[] input = new int[3];

  /**
   * animIndex becomes animType and animKind becomes frameNo. Position, spawn, anchor and offset
   * all start at (x, y).
   */
  public Actor(GameScreen g, byte animIndex, int x, int y, int dir, int animKind, int side) {
    this.game = g;
    this.animType = animIndex;
    this.frameNo = animKind;
    this.posX = this.spawnX = this.anchorX = this.offsetX = x;
    this.posY = this.spawnY = this.anchorY = this.offsetY = y;
    this.direction = dir;
    this.side = side;
  }

  /** Starts motion `action` facing `dir` for `loops` plays (-1 = forever); the track is action * 4 + dir. */
  public void setMotion(int dir, int action, int loops) {
    this.direction = dir;
    this.action = action;
    this.loops = loops;
    // For example, action 2 facing right (3) plays track 11.
    this.animGroup = action * 4 + dir;
    this.animSub = 0;
    this.animStep = 0;
    // The count restarts so that isAnimEnded measures plays of the new track only.
    this.playCount = 0;
  }

  /** Queues the motion to play once the current one ends (see setMotion). */
  public void queueMotion(int dir, int action, int loops) {
    this.nextDir = dir;
    this.nextAction = action;
    this.nextLoops = loops;
  }

  /** Facing: 0 up, 1 down, 2 left, 3 right. */
  public int getDirection() {
    return direction;
  }

  /** True while the actor plays motion `action`. */
  public boolean isInMotion(int action) {
    return this.action == action;
  }

  /** Nothing to do: the HUD draws the hp/mp bars from hp and mp every frame. */
  public void refreshStatus() {
  }

  /** The last damage pop-up (negative = critical) and the ticks it stays on screen. */
  public int shownDamage, damageTicks;
  /** Plays of the current track counted by nextFrame(); setMotion starts it at 0. */
  int playCount;

  /** Shows a damage pop-up of `amount` (negative = critical); hp is not changed. */
  public void showDamage(int amount) {
    this.shownDamage = amount;
    this.damageTicks = 20;
  }

  /** Frames in a track of animation `type` of AnimationSet kind `kind` (0 when either is missing). */
  static int trackLength(GameScreen g, int type, int kind, int track) {
    return Animation.getFrameCount(g.animationLoader.getFrame(type, kind), track);
  }

  /** True when the current track has played n times, or its n-th play has reached its last frame. */
  public boolean isAnimEnded(int n) {
    // For a 5-frame track, isAnimEnded(1) is true as soon as animSub reaches 4, before nextFrame
    // counts the play.
    return playCount >= n || (playCount >= n - 1 && animSub >= trackLength(game, animType, frameNo, animGroup) - 1);
  }

  /**
   * Advances animSub through the current track. At its end one play is counted; then the motion
   * queued by queueMotion starts, or the track wraps while loops are left (-1 = forever), or it
   * stays on its last frame.
   */
  public void nextFrame() {
    animStep++;
    // A missing track has length 0, so this test fails and every tick counts another play.
    if (animSub < trackLength(game, animType, frameNo, animGroup) - 1) {
      animSub++;
      return;
    }
    playCount++;
    // A queued motion wins over any loops that are left. nextDir -1 means nothing is queued.
    if (nextDir != -1) {
      setMotion(nextDir, nextAction, nextLoops);
      // setMotion leaves nextDir alone, so it is cleared here; otherwise the same motion would
      // start again at each end.
      nextDir = -1;
    } else if (loops < 0 || playCount < loops) {
      animSub = 0;
    }
  }

  /** Stops walking: a walking actor (motion 1) goes back to idle (motion 0) with the same facing. */
  public void stopMoving() {
    if (action == 1) setMotion(direction, 0, -1);
  }

  /**
   * While walking (motion 1), moves `speed` pixels towards the facing; with `collide` a step that
   * GameScreen.canMove refuses is not taken. Returns false when blocked.
   */
  public boolean tryMove(int speed, boolean collide) {
    // A standing or attacking actor does not move, and that does not count as blocked.
    if (action != 1) return true;
    if (collide && game.canMove(this, direction) != 0) return false;
    switch (direction) {
    case 0:
      posY -= speed;
      break;
    case 1:
      posY += speed;
      break;
    case 2:
      posX -= speed;
      break;
    case 3:
      posX += speed;
      break;
    }
    return true;
  }

  /**
   * The facing (0 up, 1 down, 2 left, 3 right) that leads towards (tx, ty): along the axis of the
   * larger distance when majorAxis, else along the other axis.
   */
  public int findStep(int tx, int ty, boolean majorAxis) {
    int dx = tx - posX;
    int dy = ty - posY;
    // When |dx| equals |dy| the step is vertical with majorAxis and horizontal without it.
    boolean horizontal = Math.abs(dx) > Math.abs(dy);
    if (!majorAxis) horizontal = !horizontal;
    if (horizontal) return dx < 0 ? 2 : 3;
    return dy < 0 ? 0 : 1;
  }

  /** True when the actor may start its next action: idle, walking, or its motion has ended with none queued. */
  public boolean canAct() {
    // && binds tighter than ||, so idle or walking is enough on its own.
    return action <= 1 || isAnimEnded(1) && nextDir == -1;
  }

  /** True once the frame in the track is at least n (Stage releases a waiting skill piece on it). */
  public boolean reachedFrame(int n) {
    // Compares the frame within the track, not animStep.
    return animSub >= n;
  }
}
