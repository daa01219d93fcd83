/**
 * Runs one enemy. loadStats() builds its stats from an AiTable template scaled by level and
 * MainCanvas.stateCount, attack() applies the player's hits and pays experience on a kill,
 * spawnDrops() rolls loot, and think() runs once per tick. think() counts down to respawn while hp
 * is 0, applies the current status effect, then drives a state machine: state 0 wanders near the
 * spawn point, state 1 fights through actionStep (-1 close in, 0 reach cast range, 1 attack), and
 * state 3 waits after retreat(). Hits and kills write into shared game.player fields such as
 * selectedTarget. The super call reads AiTable.properties[typeId], so that table must be loaded
 * before construction.
 */
public class Fighter extends Actor {
  public boolean active = true;
  public int level;
  public AiRule info;
  public ItemTemplate template;
  public int state = 0;
  /**
   * -1 walks toward the player, 0 closes to cast range and faces the player, 1 launches the chosen
   * attack; think() moves between them.
   */
  public int actionStep = -1;
  /**
   * Ticks of standing still before the next action in state 1; also the wait counter for state 3.
   */
  public int cooldown = 4;
  public int typeId;
  /**
   * Set to attackWho on every hit and cleared to -1 on death.
   */
  public int targetIndex = -1;
  public int waitTicks = 0;
  /**
   * Direction of the last random wander step: 0 up, 1 down, 2 left, 3 right, matching the position
   * changes in retreat().
   */
  int lastDir = 0;
  boolean critical = false;
  int spareCounter = 0;
  boolean canMove = true;
  /**
   * Ticks left before a dead fighter tries to respawn; reset to 750 (30 * 25) on each respawn.
   */
  int respawnTimer = 750;
  int respawnPhase = -1;
  SkillData weapon = null;
  private SkillSlot projectile = null;
  private boolean attacking = false;
  private boolean facingRight = true;
  private boolean engaged = false;
  private int attackIndex = -1;
  /**
   * Subtracted from aggro to get the percent chance of attacking; grows by 20 when an attack is
   * chosen and by 10 when one is picked, and resets to 0 when the fighter only closes in.
   */
  private int rageCount = 0;
  /**
   * Reloaded from the template in every think(), so the slow effect halves it for one tick at a
   * time instead of compounding.
   */
  private int speed;
  int offsetX = 0;
  int offsetY = 0;

  public Fighter(GameScreen g, int typeId, int x, int y, int direction, int level) {
    super(g, (byte) AiTable.properties[typeId].animIndex, x, y, direction, 0, -1);
    this.typeId = typeId;
    this.level = level;
    loadStats();
  }

  public void applyEffect(UnitTemplate unit){
    if(unit == null)
      return;
    // bonus[0] is the percent chance to apply; bonus[2] is multiplied by 25 to get effectTicks, so
    // 4 gives 100 ticks.
    if(GraphicsUtil.random(100) < unit.bonus[0]){
      this.effectType = unit.type;
      this.effectValue = unit.bonus[1];
      this.effectTicks = unit.bonus[2] * 25;
      // Type 2 acts once, here, by healing the player by effectValue capped at maxHp; types 1, 3
      // and 4 act later in think().
      if(this.effectType == 2){
        game.player.hp += effectValue;
        if(game.player.hp > game.player.maxHp)
          game.player.hp = game.player.maxHp;
      }
    }
  }

  public void spawnDrops(){
    //drops defined by the template
    for(int i=0;i<this.template.drops.length;i++){
      // Hard mode doubles each percent chance, and bonusPct[4] raises it by that percent: 20 in
      // hard mode with a bonus of 50 gives 40 * 150 / 100 = 60.
      int chance = GameFlags.hardMode ? template.drops[i][2] * 2 : template.drops[i][2];
      if(game.player.bonusPct[4] != 0)
        chance = chance * (100 + game.player.bonusPct[4]) / 100;
      if(chance > GraphicsUtil.random(100)){
        // Drops land on the 16-pixel grid cell containing the fighter, so posX 37 becomes 32.
        Drop drop = new Drop(0, this.posX / 16 * 16, this.posY / 16 * 16);
        drop.itemId = this.template.drops[i][0];
        drop.count = this.template.drops[i][1];
        game.addDrop(drop);
      }
    }

    //drops from the shared drop list
    int len = game.dropRates.size();
    for(int i=0;i<len;i++){
      // Each shared row reads {typeId, itemId, count, chance}; only rows for this typeId apply,
      // and the player's drop bonus is not added here.
      int[] rate = (int[])game.dropRates.elementAt(i);
      if(rate[0] == typeId){
        int chance = GameFlags.hardMode ? rate[3]*2 : rate[3];
        if(chance > GraphicsUtil.random(100)){
          Drop drop = new Drop(0, this.posX / 16 * 16, this.posY / 16 * 16);
          drop.itemId  = rate[1];
          drop.count   = rate[2];
          game.addDrop(drop);
        }
      }
    }

    // A flat 30 percent roll for a type 1 drop whose itemId is level plus random(10), doubled in
    // hard mode.
    if(30 > GraphicsUtil.random(100)){
      Drop drop = new Drop(1, this.posX / 16 * 16, this.posY / 16 * 16);
      drop.itemId = level + GraphicsUtil.random(10);
      if(GameFlags.hardMode) drop.itemId *= 2;
      game.addDrop(drop);
    }
  }

  public int attack(int damage, boolean melee, int attackWho) {
    // A fighter already at 0 hp takes nothing and cannot give a second reward.
    if (this.hp == 0) return 0;
    int dealt = 0;
    // A melee blow is reduced by guard plus defenseBonus, any other by rangedGuard plus spiritBonus.
    if (melee) {
      dealt = damage - this.guard - this.defenseBonus;
      // Any hit, even one that ends up dealing nothing, makes the fighter track attackWho and
      // clears waitTicks.
      this.targetIndex = attackWho;
      this.waitTicks = 0;
    } else {
      dealt = damage - this.rangedGuard - this.spiritBonus;
      this.targetIndex = attackWho;
      this.waitTicks = 0;
    }

    // critBonus is a percent chance; a critical adds a third, so 30 becomes 40, and doubles the
    // screen shake below.
    if (GraphicsUtil.random(100) < game.player.critBonus) {
      dealt += dealt / 3;
      this.critical = true;
    } else {
      this.critical = false;
    }
    // Random spread around the value: at player level 4 it subtracts 10 and adds random(20).
    dealt = dealt - game.player.level * 5 / 2 + GraphicsUtil.random(game.player.level * 5);
    
    if(game.player.berserk)
      dealt += dealt / 2;
    
    // A hit reduced to 0 or less skips the combo count, shake and target selection.
    if (dealt <= 0) return 0;
    game.comboCount++;
    game.shakeFrames = 0;
    game.shakeAmount = 5 + GraphicsUtil.random(5);
    if (this.critical) game.shakeAmount *= 2;
    this.hp -= dealt;
    game.player.selectedTarget = this;
   
    // A fighter whose info.kind is above 10 is knocked out of motion 1 into motion 0 by a hit.
    if (this.isInMotion(1) && this.info.kind > 10)
      this.setMotion(this.getDirection(), 0, -1);
    
    // On a kill hp is clamped to 0, the fighter drops to state 0 and stops being the player's
    // target; think() then starts the respawn countdown.
    if (this.hp <= 0) {
      this.hp = 0;
      this.targetIndex = -1;
      this.state = 0;
      game.player.selectedTarget = null;
      
      game.player.addExperience(calcReward());

      // The pet ticks once per kill while equipment slot 5 is filled.
      if(game.player.equipment[5] != null)
        game.player.pet.tick();
    }

    return dealt;
  }

  public int calcReward(){
    //no reward for monsters far below the player level
    int diff = game.player.level - this.level;
    if(diff > 5) return 0;
    // Integer division runs left to right: level 10 gives 17 * 40 = 680, / 70 = 9, / 4 = 2, * 3 =
    // 6, + 3 = 9, and level 1 gives the floor value 3.
    int reward = 17 * (this.level + 3 * this.level) / 70 / 4 * 3 + 3;
    if(GameFlags.hardMode) reward *= 2;
    // bonusPct[5] raises the reward by that percent, truncated.
    if(game.player.bonusPct[5] > 0)
      reward = reward * (100 + game.player.bonusPct[5]) / 100;
    return reward;
  }

  public void loadStats() {

    // The static tables load on first use and are then shared by every fighter.
    if (AiTable.aiRules == null) AiTable.loadAiTable();
    if (AiTable.properties == null) AiTable.loadProperties();
    this.template = AiTable.properties[this.typeId];
    this.maxHp = this.template.hp;
    this.baseAtk = this.template.mp;
    this.def = this.template.powerAttack;
    this.guard = this.template.powerDefense;
    this.evade = this.template.techAttack;
    this.rangedGuard = this.template.techDefense;

    //get stronger with each level
    for (int i = 0; i < this.level; i++) {
      // Each level compounds with integer truncation, so small stats stop growing: a guard of 19
      // stays 19 (19 * 105 / 100), while maxHp 100 becomes 107 then 114 over two levels.
      this.maxHp = this.maxHp * 107 / 100;
      this.baseAtk = this.baseAtk * 107 / 100;
      this.def = this.def * 106 / 100;
      this.guard = this.guard * 105 / 100;
      this.evade = this.evade * 106 / 100;
      this.rangedGuard = this.rangedGuard * 105 / 100;
    }

    if (MainCanvas.stateCount != 1) {
      // Adds a fifth of each stat per stateCount, so 2 turns 100 into 140 and 0 adds nothing.
      this.maxHp += this.maxHp / 5 * MainCanvas.stateCount;
      this.baseAtk += this.baseAtk / 5 * MainCanvas.stateCount;
      this.def += this.def / 5 * MainCanvas.stateCount;
      this.guard += this.guard / 5 * MainCanvas.stateCount;
      this.evade += this.evade / 5 * MainCanvas.stateCount;
      this.rangedGuard += this.rangedGuard / 5 * MainCanvas.stateCount;
    }

    // Starts at full hp, with atk and attackBase both equal to the scaled baseAtk.
    this.hp = this.maxHp;
    this.atk = this.attackBase = this.baseAtk;
    this.info = AiTable.aiRules[ this.template.aiIndex ];
    this.flying = this.info.flying;
  }

  public void think() {
    //check enemy spawntimer
    if (this.hp == 0) {
      // While dead the timer drops by one per tick; at 0 it retries on every fourth frame until
      // the fighter can move in lastDir, then refills hp, resets the timer and puts the fighter
      // back at its spawn point.
      if (this.respawnTimer > 0) {
        this.respawnTimer--;
      }
      else if (this.respawnTimer == 0) {
        if (GameScreen.display.frameCounter % 4 == 0) {
          if (game.canMove(this, this.lastDir) == 0) {
            this.hp = this.maxHp;
            this.respawnTimer = 30 * 25;
            this.respawnPhase = 0;
            this.effectType = -1;
            this.alive = true;
            this.posX = this.spawnX;
            this.posY = this.spawnY;
          }
        }
      }
      // A dead fighter does nothing else this tick.
      return;
    }

    // Kind 99 only animates: no effects, movement or fighting.
    if(info.kind == 99){
      nextFrame();
      return;
    }
    
    speed = template.speed;

    //immediate effects here
    if(this.effectType != -1){
      switch(this.effectType){
        case 1:
          // Poison strikes once per 25 effectTicks for effectValue / 2 plus random(effectValue),
          // so 10 deals from 5 upward; a poison kill pays experience as attack() does.
          if(this.effectTicks % 25 == 0){
            int poisonDamage = this.effectValue / 2 + GraphicsUtil.random(this.effectValue);
            if(this.hp > 0){
              this.hp -= poisonDamage;
              showDamage(poisonDamage);
            }
            if(this.hp <= 0){
              this.hp = 0;
              this.targetIndex = -1;
              this.state = 0;
              game.player.selectedTarget = null;

              game.player.addExperience(calcReward());

              if(game.player.equipment[5] != null)
                game.player.pet.tick();
            }
          }
          break;

        // Type 3 holds the fighter in motion 0, drops it to state 0 and cancels any pending cast,
        // skipping the rest of the AI.
        case 3:
          if(!isInMotion(0))
            this.setMotion(this.getDirection(), 0, -1);
          this.state = 0;
          this.castPending = false;
          return;
        case 4:
          speed /= 2;
          break;
      }
    }

    // No AI runs while the player is farther off than a screen height.
    if (!this.isPlayerWithin(GameScreen.display.screenHeight)) return;
    // Stunned or frozen fighters neither move nor act.
    if (this.stunTicks == 0 && this.frozenTicks == 0) {
      if (this.state == 0) {
        if (this.info.stationary || this.info.flying) {
          this.stopMoving();
        } else {
          //make looks more realistic
          if (GameScreen.frameCounter % 5 == 0 && (GraphicsUtil.random(100) - this.info.aggro) <= 30) {
            // Reached on every fifth frame when random(100) minus aggro is at most 30, so aggro 20
            // passes on rolls up to 50.
            this.lastDir = GraphicsUtil.random(4);
            this.setMotion(this.lastDir, 1, -1);
          }

          // Leash: stops once more than half of sightRange from the spawn point and still heading
          // farther out.
          if ((this.posY > this.spawnY + (this.info.sightRange / 2) && this.lastDir == 1) ||
            (this.posY < this.spawnY - (this.info.sightRange / 2) && this.lastDir == 0) ||
            (this.posX > this.spawnX + (this.info.sightRange / 2) && this.lastDir == 3) ||
            (this.posX < this.spawnX - (this.info.sightRange / 2) && this.lastDir == 2)) {
            this.stopMoving();
          }

          // Blocked movement also ends the walk.
          if (!this.tryMove(speed, true)) this.stopMoving();
        }

        // Chasing starts only while the player is alive and the rule allows it.
        if (this.isPlayerWithin(this.info.sightRange) && this.info.chases) {
          if (game.player.hp > 0) this.state = 1;
        }
        this.nextFrame();
      }
      else if (this.state == 1) {
        // Fighters without spells always use step 0 and only close to cast range.
        if(!this.info.hasSpells){
          this.actionStep = 0;
        } else {
          boolean isFleeing = false;

          //return to normal if we lost it
          if (!this.isPlayerWithin(info.castRange) && this.actionStep == 0)
            this.actionStep = -1;

          // Only an engaged fighter, one that has reached the player through step -1, picks a new
          // action.
          if (this.actionStep == -1 && this.engaged) {
            // Kinds 11 and 5 never take this branch and always go down the fleeing path.
            if (this.isPlayerWithin(info.castRange) && info.kind != 11 && info.kind != 5) {
              this.idleFlag = false;
              this.actionStep = 0;

              // Each chosen attack lowers the next chance by 20 until a close-in step resets
              // rageCount.
              if (GraphicsUtil.random(100) < (this.info.aggro - this.rageCount)) {
                this.actionStep = 1;
                isFleeing = false;
                this.rageCount += 20;
              }
              //reset rage count
              if (this.actionStep == 0)
                this.rageCount = 0;
            } else {
              // Out of cast range it still moves to step 1, but marked as fleeing.
              this.actionStep = 1;
              isFleeing = true;
            }

            //set random attack here
            if (this.actionStep == 1) {
              // A fleeing fighter has a 50 percent chance to give up, disengage and return to step
              // -1.
              if (isFleeing && GraphicsUtil.random(2) == 0) {
                this.actionStep = -1;
                this.engaged = false;
              }
              else {
                this.rageCount += 10;
                // choose attack
                int attackCount = template.attacks.length;
                //above half health the last attack is not used
                if (this.hp * 2 > this.maxHp && attackCount > 1)
                  attackCount--;

                // With three attacks and hp above half, only indices 0 and 1 can come out, as
                // random(50) % 2.
                this.attackIndex = GraphicsUtil.random(50) % attackCount;

                int[] item = this.template.attacks[attackIndex];

                // The chosen skill becomes a SkillSlot with item[1] as its delay, and its stats
                // are computed now so step 1 can launch it.
                this.weapon = SkillTable.getSkill(item[0]);
                this.projectile = new SkillSlot(game, weapon.id, 1, -1);
                this.projectile.delay = item[1];
                game.combatLogic.computeStats(this.projectile);
              }
            }
          }
        }

        // Random pause: an idle fighter able to act waits 4 ticks when random(100) minus aggro
        // exceeds 60, so higher aggro pauses less often.
        if (this.cooldown <= 0 && (GraphicsUtil.random(100) - this.info.aggro) > 60 && this.canAct()) this.cooldown = 4;

        // During the wait it stands still and no action step runs.
        if (this.cooldown > 0) {
            this.cooldown--;
            this.stopMoving();
        } else {
          switch (this.actionStep) { //action queue
          case -1 :
            //find an open spot nearby the player
            int r = 20;
            // Flying fighters aim 40 pixels above the player with reach 20, kind 15 uses reach 60
            // and others 40; reaching the spot marks the fighter engaged.
            if(this.info.flying){
              if (tryStep(r, 0, -40)) this.engaged = true;
            }
            else {
              if(info.kind == 15){
                r = 60;
                if (tryStep(r, 0, 0)) this.engaged = true;
              }
              else {
                r = 40;
                if (tryStep(r, 0, 0)) this.engaged = true;
              }
            }

            break;

          case 0 : //casting
            // Within twice castRange and able to act it faces the player in motion 2, or a mobile
            // fighter goes idle if the player is dead; once motion 2 finishes it falls back to
            // step -1.
            if (tryStep(this.info.castRange * 2, 0, 0) && this.canAct()) {
              //return to idle if player was defeated
              if (game.player.hp <= 0 && !this.info.stationary) this.state = 0;
              else this.setMotion(this.findStep(game.player.posX, game.player.posY, true),2,1);
            }
            else if (this.isAnimEnded(1) && this.isInMotion(2)) this.actionStep = -1; //redo
            break;

          case 1 :

            // Launches the attack once: attack 0 plays motion 3 and any other plays motion 4, and
            // castPending blocks a second launch until that animation ends.
            if (this.canAct() && !this.isInMotion(3) && !this.isInMotion(4)
                 && !this.castPending) {
              //face our target
              if(attackIndex == 0)
                this.setMotion(this.findStep(game.player.posX, game.player.posY, true), 3, 1);
              else
                 this.setMotion(this.findStep(game.player.posX, game.player.posY, true), 4, 1);
                 
              game.combatLogic.spawnPattern(this.projectile, this);
              this.castPending = true;
            } //repeat attack after cancel
            else if (this.isAnimEnded(1) && (this.isInMotion(3) || this.isInMotion(4))) {
              //time to rethink
              this.actionStep = -1;
              // After an attack the fighter waits 25 ticks before rethinking.
              this.cooldown = 25;
              this.castPending = false;
            }
            break;
          }
        }

        this.nextFrame();
      } else if (this.state == 3) {
        // On the tick cooldown reaches exactly 0 the fighter resumes state 1 with cooldown 4,
        // which the decrement below makes 3.
        if (this.cooldown == 0) {
          this.state = 1;
          this.cooldown = 4;
        }
        this.cooldown--;
      }
    }
  }

  //force a direction
  public void moveTo(int direction) {
      // trackLength minus one, divided by 4, becomes the motion argument: a length of 13 gives 3;
      // the current facing is kept.
      int frames = trackLength(this.game, this.animType, this.frameNo, this.animGroup) - 1;
      setMotion(getDirection(), frames / 4, direction);
  }

  public void retreat(int dir, int steps) {
    // A push above 10 replaces dir with the step toward the player and flips its low bit, giving
    // the opposite direction (0 with 1, 2 with 3), and moves 10 fewer steps; the aim point is 16
    // higher when the player is berserk.
    if (steps > 10) {
      dir = findStep(game.player.posX, game.player.posY - (game.player.berserk ? 16 : 0), true);
      if (dir % 2 == 0) dir += 1;
      else dir -= 1;
      steps -= 10;
    }

    // A negative kind is never pushed and keeps its current state.
    if (info.kind < 0) return;
    // Moves 4 pixels per step until the steps run out or the way is blocked, so a push of 14
    // becomes 4 steps, 16 pixels.
    for (int f = 0; f < steps && game.canMove(this, dir) == 0; f++) {
      switch(dir)
      {
      case 0:
        this.posY -= 4;
        break;
      case 1:
        this.posY += 4;
        break;
      case 2:
        this.posX -= 4;
        break;
      case 3:
        this.posX += 4;
        break;
      }
    }
    this.stopMoving();
    // State 3 makes think() wait on cooldown before fighting again.
    this.state = 3;
  }

  /**
   * Returns true only when the fighter already reaches the player's position shifted by the
   * offsets; otherwise a mobile fighter turns and walks toward that point and the result is false.
   */
  public boolean tryStep(int coneSize, int xOffset, int yOffset) {

    if (this.collides(coneSize, xOffset, yOffset)) return true;
    if (!this.info.stationary) {

      // Turning happens only when able to act or late in the animation (animSub above 4); a ground
      // fighter blocked ahead takes the alternate step from findStep with false.
      if (this.canAct() || this.animSub > 4) {
          this.setMotion(this.findStep(game.player.posX + xOffset, game.player.posY + yOffset, true), 1, -1);
        if (game.canMove(this, this.getDirection()) != 0 && !this.info.flying) this.setMotion(this.findStep(game.player.posX + xOffset, game.player.posY + yOffset,
            false), 1, -1);
      }

      //check if we're stuck
      if (((Math.abs(this.posX - game.player.posX - xOffset) <= 4) || (Math.abs(this.posY - game.player.posY - yOffset) <= 4)) &&
        this.getDirection() == this.findStep(game.player.posX + xOffset, game.player.posY + yOffset, false) && game.
        canMove(this, this.findStep(game.player.posX + xOffset, game.player.posY + yOffset, true)) == 0) {
          // When lined up within 4 pixels on one axis, still facing the alternate step, and the
          // direct step is open, it switches back to the direct step.
          this.setMotion(this.findStep(game.player.posX + xOffset, game.player.posY + yOffset, true), 1, -1);
      }
      // Ground fighters pass true to tryMove, flying ones false.
      this.tryMove(speed, !this.info.flying);
    }
    return false;
  }

  boolean walkSteps(int steps) {
    // Moves in 4-pixel steps and drops any remainder (10 gives two steps, 8 pixels); the first
    // blocked step returns false, keeping the moves already made.
    for (int f = 0; f < steps / 4; f++) {
      if (game.canMove(this, this.getDirection()) != 0) return false;
      switch (direction % 4) {
      case 0:
          this.posY -= 4;
          break;
      case 1:
          this.posY += 4;
          break;
      case 2:
          this.posX -= 4;
          break;
      case 3:
          this.posX += 4;
          break;
      }
    }
    return true;
  }


  public boolean collides(int size, int x, int y) {
    boolean hit = false;
    Animation set = game.animationLoader.getFrame(this.animType, this.frameNo);
    Rect hitBox = Animation.getHitBox(set, this.animGroup, this.animSub);
    int myX = this.posX;
    int myY = this.posY;
    if (hitBox != null) {
        // Measures from the centre of the current hitbox when the frame has one, otherwise from
        // the raw position.
        myX += hitBox.x + hitBox.w / 2;
        myY += hitBox.y + hitBox.h / 2;
    }
    // Hits when inside a cross of arms size+8 around the player's feet moved by (x, y), or within
    // 30 of a point 8 above them.
    myX -= x;
    myY -= y;
    // With size 20 each arm of the cross is 56 long and 16 thick.
    if (GraphicsUtil.overlaps(game.player.posX - size - 8, game.player.posY - 16, size * 2 + 16, 16, myX, myY) ||
        GraphicsUtil.overlaps(game.player.posX - 8, game.player.posY - size - 16, 16, size * 2 + 16, myX, myY) ||
        GraphicsUtil.withinRange(myX, myY, game.player.posX, game.player.posY - 8, 30)) {
        hit = true;
    }
    return hit;
  }

  /** True when the hitbox centre is within size of the player. */
  public boolean isPlayerWithin(int size){


    Animation set = game.animationLoader.getFrame(this.animType, this.frameNo);
    Rect hitBox = Animation.getHitBox(set, this.animGroup, this.animSub);
    int myX = this.posX;
    int myY = this.posY;
    if (hitBox != null) {
        myX += hitBox.x + hitBox.w / 2;
        myY += hitBox.y + hitBox.h / 2;
    }

    boolean hit = false;
    // The point 8 above the player's feet is the same one collides() uses for its radius test.
    if(GraphicsUtil.withinRange(myX, myY, game.player.posX, game.player.posY - 8, size))
      hit = true;

    return hit;
  }
}
