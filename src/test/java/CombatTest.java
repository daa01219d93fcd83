/*
 * Plays combat in the field through the Phone harness, which presses keys and steps the game's own
 * frames. Before each test, field() seeds GraphicsUtil.rnd, starts a new game and loads scene 1.
 * It then clears that scene's monsters, puts the player at (200, 140) facing right and adds one
 * type-0 wolf 16 pixels to its right. Tests read and set game, player and monster fields directly.
 * until() steps frames up to a bound, kill() sets up a blow the asserts expect to finish a
 * monster, and barCell() samples the drawn quick bar. Some tests replace GraphicsUtil.rnd, or edit
 * a shared SkillTable row or the game's drop list, to force an outcome.
 */
import static org.junit.Assert.*;

import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;

/** Combat in the field, driven through the game's own frame. */
public class CombatTest implements Keys {
  Phone phone;
  GameScreen game;
  PlayerCharacter player;
  Fighter wolf;

  /** A new game, then the field with the player on open grass at (200, 140) facing right and one wolf. */
  @Before
  public void field() throws Exception {
    // A seeded generator makes every roll repeat from run to run; tests that need one exact roll
    // replace it again later.
    GraphicsUtil.rnd = new Random(7);
    phone = new Phone();
    game = phone.newGame();
    player = game.player;
    game.loadScene(1, -1, 0);
    // The monsters scene 1 placed are dropped, so each test fights only the ones it adds itself.
    game.monsters.removeAllElements();
    player.posX = 200;
    player.posY = 140;
    // Direction 3 is the facing right promised above, so the wolf 16 pixels further right is in
    // front of the player.
    player.setMotion(3, 0, -1);
    wolf = monster(0, 216, 140);
  }

  Fighter monster(int type, int x, int y) {
    // The id is the list size before adding, which is the index the monster gets when it is
    // appended.
    Fighter f = new Fighter(game, type, x, y, 2, 1);
    f.id = game.monsters.size();
    game.monsters.addElement(f);
    return f;
  }

  /** Steps until the condition holds, at most n frames; returns it. */
  boolean until(BooleanSupplier c, int n) throws Exception {
    // The condition is tested before each step, so one that already holds costs no frame. n caps
    // the wait, so a rule that never comes true fails the assert instead of hanging the run.
    for (int i = 0; i < n && !c.getAsBoolean(); i++) {
      phone.step();
    }
    // Read again after the loop, so the caller learns whether the condition held on the last frame
    // stepped and not only that the loop stopped.
    return c.getAsBoolean();
  }

  /** The colour in the middle of quick bar cell i (keys 1, 3, 7, 9, '*', '#') on the next frame. */
  int barCell(int i) throws Exception {
    // Cells lie 18 pixels apart, starting 45 left of centre, sampled 9 pixels above the bottom
    // edge. On a 240-wide screen, cell 0 is at x 75 and cell 4 (the '*' key) at x 75 + 72 = 147.
    return Phone.pixel(phone.step(), phone.canvas.screenWidth / 2 - 45 + i * 18, phone.canvas.screenHeight - 9);
  }

  /** One blow of the player on a wolf left with 1 hp: the kill. */
  void kill(Fighter f) throws Exception {
    // Turns the player right again in case earlier frames turned it. The target then stands 16
    // pixels in front with 1 hp, so one press of fire must bring it to 0.
    player.setMotion(3, 0, -1);
    f.hp = 1;
    f.posX = player.posX + 16;
    f.posY = player.posY;
    phone.press(FIRE);
    // Checked as soon as press returns, so the killing blow must land within the frames press
    // itself steps.
    assertEquals(0, f.hp);
  }

  @Test
  public void fireStrikesWithComboShakeAndKnockBackAndTheWolfBitesBack() throws Exception {
    phone.canvas.keyPressed(FIRE);
    // A single step after the key goes down: the swing's first frame must already deal damage,
    // count the combo, shake the screen and knock the wolf back.
    phone.step();
    assertEquals(2, player.action);
    assertTrue(wolf.hp < wolf.maxHp);
    assertEquals(wolf.maxHp - wolf.hp, wolf.shownDamage);
    assertEquals(1, game.comboCount);
    assertTrue(game.shakeAmount > 0);
    // Knock-back moves the wolf 8 pixels away from the player, from 216 to 224.
    assertEquals(224, wolf.posX);
    assertEquals(3, wolf.state);
    // one press is one blow, even held; a press during the swing queues the next
    assertTrue(until(() -> player.action != 2, 20));
    assertEquals(0, player.action);
    // Fire is released before the next two presses so that both count as new presses. The second
    // lands during the first swing, and action 3 shows the queued follow-up starting.
    phone.canvas.keyReleased(FIRE);
    phone.press(FIRE, FIRE);
    assertTrue(until(() -> player.action == 3, 20));
    // With no more input the wolf attacks back; 300 frames is the budget for its bite to land.
    assertTrue(until(() -> player.hp < player.maxHp, 300));
    // Being bitten puts the player in action 8 and resets the combo counter to 0.
    assertEquals(8, player.action);
    assertEquals(0, game.comboCount);
  }

  @Test
  public void skillKeysCastOrSayWhyNot() throws Exception {
    // Only slot 0 gets computeStats; slot 2 is bound to key 7 just so that its refusal can be
    // seen.
    player.skills[0] = new SkillSlot(game, 0, 1, 1);
    player.skills[2] = new SkillSlot(game, 2, 1, 1);
    game.combatLogic.computeStats(player.skills[0]);
    // Quick slots 0 to 3 are keys 1, 3, 7 and 9, as in barCell. Key 1 casts skill 0, key 7 tries
    // skill 2, and key 3 finds its slot empty.
    player.quickSlots[0] = 0;
    player.quickSlots[2] = 2;
    assertEquals(0xC83CC8, barCell(0));
    // Moved 60 pixels ahead, out of reach of a blow. The stun keeps it from moving while the piece
    // travels.
    wolf.posX = 260;
    wolf.stunTicks = 60;
    // a dead wolf on the same spot, earlier in the list, shields it from no piece
    Fighter dead = new Fighter(game, 0, 260, 140, 2, 1);
    dead.hp = 0;
    dead.id = 1;
    // At the head of the list, the dead wolf is met first by any search of the monsters, ahead of
    // the live one.
    game.monsters.insertElementAt(dead, 0);
    phone.press('3');
    // Each refusal leaves its own line in game.message, so the asserts tell the three causes
    // apart.
    assertEquals("Hãy chuẩn bị kỹ năng", game.message);
    phone.press('7');
    assertEquals("Kỹ năng bị động không dùng được", game.message);
    // With 5 mp the cast is refused, although the successful cast below spends exactly 5.
    player.mp = 5;
    phone.press('1');
    assertEquals("Ma lực không đủ", game.message);
    player.mp = player.maxMp;
    phone.press('1');
    assertEquals(player.maxMp - 5, player.mp);
    // One cast of skill 0 makes exactly one piece in game.sortedPieces.
    assertEquals(1, game.sortedPieces.size());
    // the piece flies right and hurts the wolf, which stays stunned meanwhile
    assertTrue(until(() -> wolf.hp < wolf.maxHp, 30));
    // The same 8-pixel knock-back as a melee blow: 260 becomes 268.
    assertEquals(268, wolf.posX);
    // The player-wide skillCooling ends before slot 0's own cooldown does. So another press of 1
    // is refused with a message different from the empty-slot one.
    assertTrue(until(() -> !player.skillCooling, 30));
    phone.press('1');
    assertEquals("Kỹ năng chưa được chuẩn bị", game.message);
    // The slot cooldown, the piece and the stun all end within 60 more frames.
    assertTrue(until(() -> player.skills[0].cooldown == 0 && game.sortedPieces.isEmpty() && wolf.stunTicks == 0, 60));
  }

  @Test
  public void monstersWanderChaseCastDieDropAndComeBack() throws Exception {
    // out of its sight the wolf wanders all four ways from its spawn (216, 140)
    player.posX = 100;
    // One bit for each way the wolf has been seen off its spawn: 1 left, 2 right, 4 up, 8 down. 15
    // means all four. An array lets the lambda update it.
    int[] ways = {0};
    assertTrue(until(() -> (ways[0] |= (wolf.posX < 216 ? 1 : 0) | (wolf.posX > 216 ? 2 : 0) | (wolf.posY < 140 ? 4 : 0)
        | (wolf.posY > 140 ? 8 : 0)) == 15, 400));
    wolf.effectType = 4;
    // An effect with 2 ticks left ends after two frames, and effectType returns to -1, meaning
    // none.
    wolf.effectTicks = 2;
    phone.steps(2);
    assertEquals(-1, wolf.effectType);
    // the bat flies over the player and casts its bite (skill 28) down at it, here with a hold of 1 s
    SkillTable.getSkill(28).effect = 3;
    // Edits the row that SkillTable.getSkill(28) returns, so the bat's bite carries effect 3 with
    // these values.
    SkillTable.getSkill(28).effectValues = new int[] {0, 1, 100};
    Fighter bat = monster(1, 100, 60);
    int hp = player.hp;
    assertTrue(until(() -> player.hp < hp, 400));
    // The bite leaves effect 3 on the player.
    assertEquals(3, player.effectType);
    phone.walk(LEFT, 12);
    // Under effect 3, twelve presses of left leave the player at x 100, where it stood.
    assertEquals(100, player.posX);
    // The hold ends within 30 frames.
    assertTrue(until(() -> player.effectType == -1, 30));
    // The bat is removed so that only the wolf reacts to the player from here on.
    game.monsters.removeElement(bat);
    // in sight it chases
    player.posX = wolf.posX - 40;
    player.posY = wolf.posY;
    // 40 pixels left of the wolf on its row is inside its sight, unlike x 100 before; state 1 is
    // the chase.
    assertTrue(until(() -> wolf.state == 1, 10));
    // a kill drops once (the shared list gives wolves a sure potion) and is counted
    game.dropRates.addElement(new int[] {0, 700, 2, 100});
    kill(wolf);
    // Counted right after the kill and again five frames later: the drops appear at once and are
    // not added again.
    int drops = game.drops.size();
    phone.steps(5);
    assertTrue(drops >= 1 && drops == game.drops.size());
    // Row 0 of killCounts reads monster type 0 with 1 kill.
    assertArrayEquals(new int[] {0, 1}, game.killCounts[0]);
    // A timer of 1 makes the return immediate. The wolf comes back with full hp at its spawn x
    // 216, not where it fell.
    wolf.respawnTimer = 1;
    assertTrue(until(() -> wolf.alive && wolf.hp == wolf.maxHp, 10));
    assertEquals(216, wolf.posX);
  }

  @Test
  public void walkingOntoDropsPicksThemUp() throws Exception {
    // The item drop with id 700 ends up in the bag as two of ItemTable ref (7, 0). The gold drop's
    // id of 7 is the amount of gold added.
    Drop potion = new Drop(0, 224, 128);
    potion.itemId = 700;
    potion.count = 2;
    game.addDrop(potion);
    Drop money = new Drop(1, 240, 128);
    money.itemId = 7;
    game.addDrop(money);
    // The wolf is sent off the row so it neither blocks nor bites the walk.
    wolf.posY = 300;
    int gold = GameScreen.gold;
    // Right is held, not tapped. The player reaches the drop at 224 before the one at 240, so the
    // item is picked up first and the gold second.
    phone.canvas.keyPressed(RIGHT);
    assertTrue(until(() -> game.drops.size() == 1, 20));
    assertEquals(2, player.countInventoryItem(ItemTable.createItemRef(7, 0)));
    assertEquals("Nhặt được Bình máu nhỏ x2", game.message);
    assertTrue(until(() -> game.drops.isEmpty(), 20));
    assertEquals(gold + 7, GameScreen.gold);
    assertEquals("Nhặt được 7 vàng", game.message);
  }

  @Test
  public void killsGiveExperienceLevelsAndPlayUpAni() throws Exception {
    // Experience set to exactly the threshold, so the kill's experience raises the player to level
    // 2.
    player.exp = player.expNeeded;
    int attack = player.attack;
    kill(wolf);
    assertEquals(2, player.level);
    // The level adds attackPerStrength to attack.
    assertEquals(attack + player.attackPerStrength, player.attack);
    assertNotNull(player.levelUpAnim);
    assertTrue(until(() -> player.levelUpAnim == null, 40));
  }

  @Test
  public void keyZeroTransformsForHalfTheMpAndBack() throws Exception {
    wolf.posY = 300;
    // One mp below half is refused. The cost is maxMp / 2 in integer division, so with maxMp 101
    // the spell takes 50 and leaves 51.
    player.mp = player.maxMp / 2 - 1;
    phone.press('0');
    assertEquals("Ma lực không đủ", game.message);
    assertFalse(player.isTransformed);
    player.mp = player.maxMp;
    phone.press('0');
    assertTrue(player.isTransformed);
    assertEquals(player.maxMp - player.maxMp / 2, player.mp);
    assertNotNull(player.skillAnimation);
    assertTrue(until(() -> player.skillAnimation == null, 40));
    // While transformed, key 1 uses transformSkills, which this test never fills, and starts
    // action 3.
    phone.press('1');
    assertEquals(3, player.action);
    assertTrue(player.transformSkills[0].cooldown > 0);
    assertTrue(until(() -> !player.skillCooling, 30));
    phone.press('0');
    assertFalse(player.isTransformed);
  }

  @Test
  public void starAndHashUseTheQuickItems() throws Exception {
    // Keys '*' and '#' read quickSkillSlots[0] and [1], each a {type, index} pair of an item ref.
    player.addItems(ItemTable.createItemRef(7, 0), 2);
    player.addItems(ItemTable.createItemRef(7, 2), 1);
    player.quickSkillSlots[0] = new int[] {7, 0};
    player.quickSkillSlots[1] = new int[] {7, 2};
    player.hp = 10;
    player.mp = 0;
    phone.press('*');
    // Potion (7, 0) heals 50, from 10 to 60, and uses one of the two.
    assertEquals(60, player.hp);
    assertEquals(1, player.countInventoryItem(ItemTable.createItemRef(7, 0)));
    assertEquals(0xF05050, barCell(4));
    phone.press('#');
    assertEquals(40, player.mp);
    // The only (7, 2) was used up, so its quick slot is cleared to -1.
    assertEquals(-1, player.quickSkillSlots[1][0]);
    // both keys on the last potion: once it is drunk the other key heals no more
    player.quickSkillSlots[1] = new int[] {7, 0};
    wolf.posY = 300;
    player.hp = 10;
    phone.press('*', '#');
    // The first key drinks the last (7, 0). The second then finds none, so its slot is cleared and
    // hp stays at 60.
    assertEquals(60, player.hp);
    assertEquals(-1, player.quickSkillSlots[1][0]);
  }

  @Test
  public void aPetAddsItsBonusOnceGivesCriticalsAndEachKillTicksIt() throws Exception {
    SkillState pet = ItemTable.createItemRef(6, 1);
    assertTrue(player.equipItem(pet));
    // Index 2 of the pet's item stats is the attack bonus it adds, and index 5 its crit bonus.
    int bonus = ItemTable.getItemStats(pet)[2];
    assertTrue(bonus > 0);
    assertEquals(bonus, player.attackBonus);
    player.levelUp();
    player.levelUp();
    // Two level-ups recompute the stats, yet the pet's bonus is still counted only once.
    assertEquals(bonus, player.attackBonus);
    assertEquals(ItemTable.getItemStats(pet)[5], player.critBonus);
    assertEquals(0, player.spiritBonus);
    GraphicsUtil.rnd = new Random() {
      public int nextInt() {
        return 0; // every roll is the lowest: the pet's 1% crit hits
      }
    };
    kill(wolf);
    assertTrue(wolf.critical);
    // A kill while the pet is worn raises its progress by 1.
    assertEquals(1, pet.progress);
  }

  @Test
  public void aWolfDropsAPetEggThatKillsRaise() throws Exception {
    GraphicsUtil.rnd = new Random() {
      public int nextInt() {
        return 0; // every drop chance comes up
      }
    };
    kill(wolf);
    // Eight steps to the right cross the spot where the drops fell, picking them up.
    phone.walk(RIGHT, 8);
    SkillState egg = null;
    for (int i = 0; i < player.inventory.size(); i++) {
      if (((SkillState) player.inventory.elementAt(i)).job == 6) {
        egg = (SkillState) player.inventory.elementAt(i);
      }
    }
    // A freshly dropped egg has level 0.
    assertEquals(0, egg.level);
    assertTrue(player.equipItem(egg));
    for (int i = 0; i < 25; i++) {
      kill(monster(0, 0, 0));
    }
    // Twenty-five kills leave the egg's progress at 20.
    assertEquals(20, egg.progress);
  }

  @Test
  public void atZeroHpThePlayerFallsThenRevivesAtTheStart() throws Exception {
    player.hp = 1;
    // At 224 the wolf is 24 pixels away, close enough to bite.
    wolf.posX = 224;
    assertTrue(until(() -> player.hp == 0, 300));
    phone.step();
    assertEquals(8, player.action);
    // After the fall the player is hidden and a dialog opens. Fire there revives the player with
    // full hp at (40, 184).
    assertTrue(until(() -> game.dialogLines != null, 20));
    assertTrue(player.hidden);
    phone.press(FIRE);
    assertEquals(player.maxHp, player.hp);
    assertEquals(40, player.posX);
    assertEquals(184, player.posY);
    assertFalse(player.hidden);
  }

  @Test
  public void fireNextToAnNpcTalksInsteadOfAttacking() throws Exception {
    // Scene 0 puts an NPC beside (48, 88). Fire opens panel 3 instead of starting a swing, so the
    // action stays 0.
    game.loadScene(0, -1, 0);
    player.posX = 48;
    player.posY = 88;
    phone.press(FIRE);
    assertEquals(3, game.panel);
    assertEquals(0, player.action);
  }

  // ---- rules ----

  @Test
  public void aSkillStillHitsPastADeadMonsterAndKind18SpreadsFourPieces() throws Exception {
    Fighter dead = monster(0, 216, 140);
    dead.hp = 0;
    game.monsters.removeElement(wolf);
    // The live wolf goes to the end of the list, so any search meets the dead one first.
    game.monsters.addElement(wolf);
    wolf.posX = dead.posX = 240;
    wolf.stunTicks = dead.stunTicks = 100;
    // Both wolves are stunned in place at 240, and the long timer keeps the dead one from coming
    // back during the test.
    dead.respawnTimer = 999;
    player.skills[0] = new SkillSlot(game, 0, 1, 1);
    game.combatLogic.computeStats(player.skills[0]);
    player.quickSlots[0] = 0;
    phone.press('1');
    assertTrue(until(() -> wolf.hp < wolf.maxHp, 30));
    // kind 18 (skill 8 on key 9) sends its four pieces from four points
    player.skills[8] = new SkillSlot(game, 8, 1, 1);
    game.combatLogic.computeStats(player.skills[8]);
    player.quickSlots[3] = 8;
    // Key 9 is quick slot 3; the press only casts once skillCooling has ended.
    assertTrue(until(() -> !player.skillCooling, 30));
    phone.press('9');
    java.util.Set<String> at = new java.util.HashSet<String>();
    for (int i = 0; i < game.sortedPieces.size(); i++) {
      SkillSlot p = (SkillSlot) game.sortedPieces.elementAt(i);
      if (p.skillId == 8) {
        at.add(p.posX + "," + p.posY);
      }
    }
    // The positions go into a set, so four entries mean four distinct starting points.
    assertEquals(4, at.size());
  }

  @Test
  public void aShieldAsBigAsTheBlowTakesItAll() throws Exception {
    player.shield = 3;
    GraphicsUtil.rnd = new Random(0); // a roll that is not critical: defense + 3 leaves 3
    // applyDamage returns the hp lost. Defense takes its share, and the 3 points left are all
    // soaked by the 3-point shield, so the shield ends empty and hp stays full.
    assertEquals(0, player.applyDamage(player.defense + 3, true));
    assertFalse(player.critFlag);
    assertEquals(0, player.shield);
    assertEquals(player.maxHp, player.hp);
  }

  @Test
  public void aFlierEngagesFortyPixelsAboveThePlayer() throws Exception {
    Fighter bat = monster(1, player.posX, player.posY - 40);
    // With the same arguments, collides reports a hit while the bat is 40 pixels above the player
    // and a miss once it is on the player's row.
    assertTrue(bat.collides(20, 0, -40));
    bat.posY = player.posY;
    assertFalse(bat.collides(20, 0, -40));
  }

  @Test
  public void aMonsterRestartingItsSwingPlaysItThrough() throws Exception {
    // Huge hp keeps the player alive through all 120 frames of bites.
    player.hp = player.maxHp = 100000;
    // last holds the wolf's frame from the previous step while it swings, and -1 otherwise. Frame
    // 1 on two steps in a row would mean the swing restarted instead of moving on.
    for (int i = 0, last = -1; i < 120; i++, last = wolf.action == 2 ? wolf.animSub : -1) {
      phone.step();
      assertFalse(wolf.action == 2 && wolf.animSub == 1 && last == 1);
    }
  }
}
