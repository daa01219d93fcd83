/*
 * Models the player hero: four attributes (strength, dexterity, constitution, intelligence) are
 * multiplied by per-point factors into combat stats, and equipment, set bonuses and the global
 * Stage counters are added on top. recalcStats is the full rebuild: it resets the derived stats,
 * then recomputeEquipment adds slots 0 to 4, the set bonus, the resistances and the slot-5
 * StatBonus, then applyBonusStats runs. equipItem instead adjusts stats incrementally, so the two
 * paths must stay in step. The inventory is a Vector of SkillState entries: job indexes
 * ItemTable.itemTypes, level is the index within that type, and prereqIds holds the stack count,
 * capped at 50 per entry for stackable categories. Attribute points are spent through
 * beginAllocation, allocatePoint and then either keeping the result or calling cancelAllocation.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PlayerCharacter extends Actor {
    /**
     * Added to level in initStats to give totalPoints; baseSkillPoints does the same for
     * skillPoints.
     */
    public int baseFreePoints = 0;
    public int baseSkillPoints = 0;

    public int level;
    public int strength;
    public int dexterity;
    public int constitution;
    public int intelligence;
    public int evasionRate;
    /**
     * Set by beginAllocation to the free points on hand. allocatePoint never lets freePoints rise
     * above it, and cancelAllocation restores freePoints to it.
     */
    public int totalPoints;
    public int freePoints;
    /**
     * Points added to each attribute since beginAllocation. They are already counted in strength
     * and the other attributes, so cancelAllocation subtracts them back out.
     */
    public int pendingStrength;
    public int pendingDexterity;
    public int pendingConstitution;
    public int pendingIntelligence;

    /**
     * initStats sets each attribute to its base plus the current level; evasion uses baseEvasion
     * with no level added.
     */
    public int baseStrength;
    public int baseDexterity;
    public int baseConstitution;
    public int baseIntelligence;
    public int baseEvasion;

    /**
     * Per-point multipliers read by recalcStats: attack comes from strength, maxHp and defense
     * from dexterity, stamina from constitution, and maxMp and spirit from intelligence.
     */
    public int attackPerStrength;
    public int hpPerDexterity;
    public int defensePerDexterity;
    public int staminaPerConstitution;
    public int mpPerIntelligence;
    public int spiritPerIntelligence;

    /**
     * Indices into equipment. equipItem places an item in the slot equal to its job, and any job
     * above 5 goes into slot 5.
     */
    public final int slotMain = 0;
    public final int slotOff = 1;
    public final int slotHead = 2;
    public final int slotBody = 3;
    public final int slotAccessory = 4;
    public final int slotSpecial = 5;

    /**
     * Holds SkillState entries whose prereqIds is the number of units in that entry.
     */
    public Vector inventory;
    /**
     * Slots run from 0 to 5, matching slotMain through slotSpecial. Slot 5 is handled apart from
     * the others: it sets resistances and a StatBonus, and it adds no flat stats.
     */
    public SkillState[] equipment;
    boolean isInitialized;
    int idleCounter;
    /**
     * Created by recomputeEquipment or equipItem when slot 5 is filled. recomputeEquipment sets it
     * to null when slot 5 is empty.
     */
    public StatBonus pet;
    public Animation pendingAnimation;
    public int skillPoints;
    public Fighter selectedTarget;
    public boolean levelUpFlag;
    public boolean isDead;
    /**
     * applyDamage sets this and zeroes damageCounter when a hit lands and hp stays at zero or
     * above.
     */
    public boolean hasTakenDamage;
    public int damageCounter;
    /**
     * One value per template type, taken from slot-5 effects of kind 11. startAttack also reads
     * entry 3 to allow the last two combo blows.
     */
    public int[] elementResist;
    /**
     * Holds a row of ItemTable.equipSets: [0] set level, [1] piece count, [2] to [8] the seven
     * stat amounts in the same order as applyBonusStats. recalcSetBonus subtracts [2] to [8] again
     * only when [1] is non-zero.
     */
    public int[] setBonusStats;
    /**
     * Template from item table 10, chosen by the main-hand item's runeIndex; null when there is no
     * main-hand rune.
     */
    public UnitTemplate weaponRune;
    /**
     * Four indices into skills, bound to keys 256, 1024, 16384 and 65536; -1 means empty.
     */
    int[] quickSlots;
    /**
     * Two quick-item bindings, each a pair of item type and item level; -1 means empty.
     */
    int[][] quickSkillSlots;
    int[] sideTaskStates;
    int lastSkillIndex;
    /**
     * Set by applyDamage to record whether the 30-in-100 boost was rolled on the last hit that got
     * past the zero check.
     */
    boolean critFlag;
    /**
     * Sized SkillTable.topCount. Outside transform, useSkill indexes it by the value held in a
     * quick slot.
     */
    public SkillSlot[] skills;
    public boolean isTransformed;
    /**
     * When false, toggleTransform refuses in both directions.
     */
    public boolean canCast;
    /**
     * The transform effect now playing. While it is non-null, toggleTransform does nothing;
     * drawEffect clears it when the effect ends.
     */
    public Animation skillAnimation;
    public int animFrame;
    /**
     * Three slots built from SkillTable entries 25 to 27 while transformed; null otherwise.
     * transformSkillIds holds the matching ids, and 0 means empty.
     */
    public SkillSlot[] transformSkills;
    public int[] transformSkillIds;
    /**
     * Set by useSkill once the passive check passes, even if the cost check then fails.
     */
    boolean skillUsedThisTurn;
    /**
     * Holds the last three values passed to recordExpGain, newest at index 0. -1 fills the entries
     * that have not been written yet.
     */
    int[] recentExpGains;
    int recentHitCount;
    /** The /up.ani level-up animation. */
    public Animation levelUpAnim;
    /** Passed to the slot-5 StatBonus; transform moves statOffset by 16. */
    public int statBase;
    public int statOffset;
    /** Index into TaskConfig.tasks of the task being followed, -1 = none. */
    public int currentTask = -1;
    /** Percent bonuses; [4] raises drop chance and [5] raises exp (Fighter). */
    public int[] bonusPct = new int[6];
    public boolean berserk;
    /** Only saved and loaded by GameSaver. */
    public int coins;
    public int kills;
    public int rebirths;

    /**
     * Only sizes the containers: the inventory starts with capacity 10 and grows by 5, six
     * equipment slots are empty and all quick bindings are -1. No stats are derived until
     * initStats or resetHero runs.
     */
    public PlayerCharacter(GameScreen g, byte animIndex, int x, int y, int dir) {
        super(g, animIndex, x, y, dir, 1, 1);

        inventory = new Vector(10, 5);
        equipment = new SkillState[6];
        isInitialized = false;
        idleCounter = 0;
        pet = null;
        pendingAnimation = null;
        levelUpFlag = false;
        isDead = false;
        hasTakenDamage = false;
        damageCounter = 0;

        elementResist = new int[6];
        setBonusStats = new int[9];
        weaponRune = null;
        quickSlots = new int[]{-1, -1, -1, -1};
        quickSkillSlots = new int[][]{{-1, -1}, {-1, -1}};
        sideTaskStates = new int[TaskConfig.subCount];
        lastSkillIndex = -1;
        critFlag = false;
        skills = new SkillSlot[SkillTable.topCount];
        isTransformed = false;
        canCast = true;
        skillAnimation = null;
        animFrame = 0;
        transformSkills = null;
        transformSkillIds = new int[3];

        skillUsedThisTurn = false;
        recentExpGains = new int[]{-1, -1, -1};
        recentHitCount = 0;
    }

    /**
     * Entering transform needs mp of at least maxMp / 2, using integer division, and costs that
     * much. For example, maxMp 101 gives a cost of 50, so mp 50 succeeds and leaves 0. Leaving
     * transform is free. Both directions start /manChangeEffect.ani, and drawEffect plays it out.
     */
    public void toggleTransform() {
        if (skillAnimation != null) {
            return;
        }

        if (!canCast) {
            game.addDialog("Không thể mở kỹ năng này");
            return;
        }

        if (isTransformed) {
            isTransformed = false;
            // Leaving transform drops npcCache[1] and entering drops npcCache[0]. statOffset moves
            // by -16 here and +16 on entry, so the two directions cancel out.
            game.animationLoader.npcCache[1] = null;
            statOffset -= 16;
            transformSkills = null;
        } else {
            if (mp < maxMp / 2) {
                game.addMessage("Ma lực không đủ");
                return;
            }

            mp -= maxMp / 2;
            refreshStatus();

            isTransformed = true;
            game.animationLoader.npcCache[0] = null;
            statOffset += 16;
            transformSkills = new SkillSlot[3];

            // Builds one level-1 slot per transformSkillIds entry from skills 25, 26 and 27, and
            // runs computeStats on each. The ids are recorded so that useSkill can treat a
            // non-zero id as a filled slot.
            for (int i = 0; i < transformSkillIds.length; i++) {
                SkillData skill = SkillTable.getSkill(25 + i);
                transformSkills[i] = new SkillSlot(game, skill.id, 1, 1);
                game.combatLogic.computeStats(transformSkills[i]);
                transformSkillIds[i] = skill.id;
            }
        }

        skillAnimation = new Animation("/manChangeEffect.ani");
        animFrame = 0;
    }

    /**
     * Uses animation track 0 after entering transform and track 1 after leaving. The frame
     * advances only on even frameCounter ticks, so a 10-frame track lasts about 20 ticks before
     * the effect is cleared.
     */
    public void drawEffect(Graphics g, int x, int y) {
        if (skillAnimation == null) {
            return;
        }

        Animation.draw(skillAnimation, g, x, y, isTransformed ? 0 : 1, animFrame, false);

        if (GameScreen.frameCounter % 2 == 0) {
            animFrame++;
        }

        if (animFrame == Animation.getFrameCount(skillAnimation, isTransformed ? 0 : 1)) {
            skillAnimation = null;
            animFrame = 0;
        }
    }

    /**
     * Wipes the pet, inventory, target, equipment and all quick bindings, then rebuilds stats from
     * the base values at the current level. It finishes with hp and mp full and exp at 0.
     */
    public void resetHero() {
        pet = null;
        inventory.removeAllElements();
        selectedTarget = null;

        // A single loop over the six equipment slots also clears the four quick slots (i < 4) and
        // the two quick-item pairs (i < 2).
        for (int i = 0; i < 6; i++) {
            equipment[i] = null;
            if (i < 4) {
                quickSlots[i] = -1;
            }
            if (i < 2) {
                quickSkillSlots[i][0] = -1;
                quickSkillSlots[i][1] = -1;
            }
        }

        transformSkillIds = null;
        transformSkillIds = new int[3];
        initStats();
        recalcStats();
        onStatsChanged();

        expNeeded = expForLevel(level);
        hp = maxHp;
        mp = maxMp;
        exp = 0;
    }

    /**
     * Levels up only when exp strictly exceeds expNeeded. For example, with expNeeded 50 and exp
     * 45, a gain of 20 gives 65 > 50, so levelUp runs and resets exp to 0, which drops the 15
     * surplus. At most one level is gained per call.
     */
    public void addExperience(int amount) {
        exp += amount;
        recordExpGain(amount);

        if (exp > expNeeded) {
            animStep = 0;
            animCount = -99;
            levelUpAnim = new Animation("/up.ani");

            // At or above GameFlags.levelGate, a level is gained only when flag 9 is set. The
            // up.ani animation still restarts, and exp keeps growing past expNeeded, so each later
            // gain starts the animation again.
            if (level >= GameFlags.levelGate) {
                if (GameFlags.isSet(9)) {
                    levelUp();
                }
            } else {
                levelUp();
            }
        }
    }

    /**
     * Applies the same levelGate and flag 9 rule on every iteration, but with no exp check and no
     * animation.
     */
    public void addLevels(int levels) {
        for (int i = 0; i < levels; i++) {
            if (level >= GameFlags.levelGate) {
                if (GameFlags.isSet(9)) {
                    levelUp();
                }
            } else {
                levelUp();
            }
        }
    }

    public void refreshExpCap() {
        recalcStats();
        expNeeded = expForLevel(level);
    }

    /**
     * Uses the skill bound to a key. Outside transform the quick slot holds an index into skills.
     * In transform, transformSkillIds holds the skill index and transformSlotIndex picks the
     * entry in transformSkills. The order of checks is: empty slot, then cooldown, then passive,
     * then cost. Nothing is charged unless all of them pass.
     */
    public void useSkill(int key) {
        // The key is ignored while game.player's phase is 8 or higher, or while a skill is still
        // cooling.
        if (game.player.phase >= 8) {
            return;
        }

        if (skillCooling) {
            return;
        }

        int skillIndex = -1;
        int transformSlotIndex = 0;

        // Keys 256, 1024 and 16384 map to transform slots 0 to 2. Key 65536 works only outside
        // transform, where it maps to quickSlots[3].
        if (isTransformed) {
            switch (key) {
                case 256:
                    if (transformSkillIds[0] != 0) {
                        skillIndex = transformSkillIds[0];
                        transformSlotIndex = 0;
                    }
                    break;
                case 1024:
                    if (transformSkillIds[1] != 0) {
                        skillIndex = transformSkillIds[1];
                        transformSlotIndex = 1;
                    }
                    break;
                case 16384:
                    if (transformSkillIds[2] != 0) {
                        skillIndex = transformSkillIds[2];
                        transformSlotIndex = 2;
                    }
                    break;
            }
        } else {
            switch (key) {
                case 256:
                    if (quickSlots[0] != -1) {
                        skillIndex = quickSlots[0];
                    }
                    break;
                case 1024:
                    if (quickSlots[1] != -1) {
                        skillIndex = quickSlots[1];
                    }
                    break;
                case 16384:
                    if (quickSlots[2] != -1) {
                        skillIndex = quickSlots[2];
                    }
                    break;
                case 65536:
                    if (quickSlots[3] != -1) {
                        skillIndex = quickSlots[3];
                    }
                    break;
            }
        }

        if (skillIndex == -1) {
            game.addMessage("Hãy chuẩn bị kỹ năng");
            return;
        }

        // In transform the slot comes from transformSkills by position; otherwise skillIndex
        // indexes skills directly.
        SkillSlot skill = isTransformed ? transformSkills[transformSlotIndex] : skills[skillIndex];

        if (skill.cooldown != 0) {
            game.addMessage("Kỹ năng chưa được chuẩn bị");
            return;
        }

        SkillData skillData = SkillTable.getSkill(skill.skillId);

        if (skillData.type == -1) {
            game.addMessage("Kỹ năng bị động không dùng được");
            return;
        }

        skillUsedThisTurn = true;
        boolean canUse = false;

        // A costType of 0 charges hp and any other value charges mp, both on game.player. The pool
        // must be strictly greater than the cost: hp 10 cannot pay a cost of 10.
        if (skillData.costType == 0) {
            if (game.player.hp > skill.cost) {
                game.player.hp -= skill.cost;
                canUse = true;
            } else {
                game.addMessage("Hp không đủ");
            }
        } else if (game.player.mp > skill.cost) {
            game.player.mp -= skill.cost;
            canUse = true;
        } else {
            game.addMessage("Ma lực không đủ");
        }

        if (!canUse) {
            return;
        }

        // The cooldown is looked up by skillIndex, and skillCooling blocks every key until it is
        // cleared.
        skill.cooldown = SkillTable.getSkill(skillIndex).delay;
        skillCooling = true;

        // In transform, skill id 25 plays motion 3 and other skills play motion 4. Outside
        // transform, motion 7 plays first, then motion 9, 10 or 11 is queued for skill types 0, 1
        // and 2, and motion 12 for any other type.
        if (isTransformed) {
            if (skillIndex == 25) {
                setMotion(getDirection(), 3, 1);
            } else {
                setMotion(getDirection(), 4, 1);
            }
        } else {
            setMotion(getDirection(), 7, 1);

            if (skillData.type == 0) {
                queueMotion(getDirection(), 9, 1);
            } else if (skillData.type == 1) {
                queueMotion(getDirection(), 10, 1);
            } else if (skillData.type == 2) {
                queueMotion(getDirection(), 11, 1);
            } else {
                queueMotion(getDirection(), 12, 1);
            }
        }

        game.combatLogic.spawnPattern(skill, this);
    }

    /**
     * Returns the damage taken off hp, or 0 when already dead, evaded, absorbed by the shield or
     * reduced to nothing. Example for a physical hit of 100 against defense 30 with no bonus: 100
     * - 30 = 70, then minus 100 / 10 gives 60, then plus GraphicsUtil.random(20).
     */
    public int applyDamage(int amount, boolean isPhysical) {
        if (hp <= 0) {
            return 0;
        }

        int finalDamage = 0;

        if (isPhysical) {
            finalDamage = amount - defense - defenseBonus;
        } else {
            finalDamage = amount - spirit - spiritBonus;
        }

        finalDamage = finalDamage - amount / 10 + GraphicsUtil.random(amount / 5);

        // With evasionRate 30, a roll below 3 evades completely and a roll below 30 cuts a third,
        // turning 60 into 40. A second, independent roll below 30 / 3 = 10 also evades completely.
        int hit = GraphicsUtil.random(100);
        if (hit < evasionRate / 10) {
            finalDamage = 0;
        } else if (hit < evasionRate) {
            finalDamage -= finalDamage / 3;
        }

        if (GraphicsUtil.random(100) < evasionRate / 3) {
            finalDamage = 0;
        }

        if (finalDamage <= 0) {
            return 0;
        }

        // A 30-in-100 roll raises the damage by a third, so 40 becomes 53, and critFlag records
        // whether this roll succeeded.
        if (GraphicsUtil.random(100) < 30) {
            finalDamage += finalDamage / 3;
            critFlag = true;
        } else {
            critFlag = false;
        }

        if (finalDamage < 0) {
            finalDamage = 0;
        }

        // The shield absorbs damage first. For example, 40 damage against shield 10 leaves 30 for
        // hp. Transform then takes a fifth off that remainder, giving 24.
        if (shield >= finalDamage) {
            shield -= finalDamage;
            return 0;
        } else {
            if (shield < finalDamage) {
                finalDamage -= shield;
                shield = 0;
            }

            if (isTransformed) {
                finalDamage -= finalDamage / 5;
            }

            hp -= finalDamage;
            // Any damage that reaches hp resets the game's comboCount.
            game.comboCount = 0;

            // hp is clamped at 0. hasTakenDamage is set only when hp did not drop below zero.
            if (hp < 0) {
                hp = 0;
            } else {
                hasTakenDamage = true;
                damageCounter = 0;
            }

            return finalDamage;
        }
    }

    /**
     * Clears hidden and refills hp and mp; isDead is left as it is.
     */
    public void revive() {
        hidden = false;
        hp = maxHp;
        mp = maxMp;
    }

    /**
     * Stat indices 0 to 3 are strength, dexterity, constitution and intelligence, and a negative
     * points value takes points back. If the spend would leave freePoints negative, freePoints is
     * set to 0 and no stat changes. If a refund would push freePoints above totalPoints,
     * freePoints is capped and no stat changes.
     */
    public void allocatePoint(int stat, int points) {
        freePoints -= points;

        if (freePoints < 0) {
            freePoints = 0;
            return;
        }

        if (freePoints > totalPoints) {
            freePoints = totalPoints;
            return;
        }

        switch (stat) {
            case 0:
                pendingStrength += points;
                // A refund larger than the pending amount is rolled back, so an attribute never
                // falls below its value at beginAllocation.
                if (pendingStrength < 0) {
                    pendingStrength -= points;
                    freePoints += points;
                    return;
                }
                strength += points;
                break;
            case 1:
                pendingDexterity += points;
                if (pendingDexterity < 0) {
                    pendingDexterity -= points;
                    freePoints += points;
                    return;
                }
                dexterity += points;
                break;
            case 2:
                pendingConstitution += points;
                if (pendingConstitution < 0) {
                    pendingConstitution -= points;
                    freePoints += points;
                    return;
                }
                constitution += points;
                break;
            case 3:
                pendingIntelligence += points;
                if (pendingIntelligence < 0) {
                    pendingIntelligence -= points;
                    freePoints += points;
                    return;
                }
                intelligence += points;
                break;
        }

        // Rebuilds the derived stats at once, so the stat screen shows what the spend would give.
        recalcStats();
    }

    /**
     * Must run before allocatePoint. It fixes the cap for refunds and the point that
     * cancelAllocation restores to.
     */
    public void beginAllocation() {
        totalPoints = freePoints;
        pendingStrength = 0;
        pendingDexterity = 0;
        pendingConstitution = 0;
        pendingIntelligence = 0;
    }

    /**
     * Subtracts each pending amount from its attribute and restores freePoints to the total from
     * beginAllocation, then rebuilds the derived stats.
     */
    public void cancelAllocation() {
        freePoints = totalPoints;
        strength -= pendingStrength;
        pendingStrength = 0;
        dexterity -= pendingDexterity;
        pendingDexterity = 0;
        constitution -= pendingConstitution;
        pendingConstitution = 0;
        intelligence -= pendingIntelligence;
        pendingIntelligence = 0;
        recalcStats();
    }

    public boolean hasPendingPoints() {
        if (pendingStrength != 0) {
            return true;
        }
        if (pendingDexterity != 0) {
            return true;
        }
        if (pendingConstitution != 0) {
            return true;
        }
        if (pendingIntelligence != 0) {
            return true;
        }
        return false;
    }

    /**
     * Adds the global Stage bonus counters (bonusHp..bonusEvasion, stat order 0-6) on top of
     * everything else. It must run after recomputeEquipment inside recalcStats, because
     * recalcStats resets the stats first.
     */
    public void applyBonusStats() {
        maxHp += Stage.bonusHp;
        maxMp += Stage.bonusMp;
        attack += Stage.bonusAttack;
        defense += Stage.bonusDefense;
        stamina += Stage.bonusStamina;
        spirit += Stage.bonusSpirit;
        evasionRate += Stage.bonusEvasion;
    }

    /**
     * Adds flat stats from slots 0 to 4. The loop stops before slot 5, which instead supplies
     * elementResist and the equipped StatBonus. It assumes the base stats were just reset by
     * recalcStats; called any other way, it would add equipment stats a second time.
     */
    public void recomputeEquipment() {
        for (int i = 0; i < equipment.length - 1; i++) {
            if (equipment[i] == null) {
                continue;
            }

            maxHp += ItemTable.getItemStat(equipment[i], 0);
            maxMp += ItemTable.getItemStat(equipment[i], 1);
            attack += ItemTable.getItemStat(equipment[i], 2);
            defense += ItemTable.getItemStat(equipment[i], 3);
            stamina += ItemTable.getItemStat(equipment[i], 4);
            spirit += ItemTable.getItemStat(equipment[i], 5);
            evasionRate += ItemTable.getItemStat(equipment[i], 6);
        }

        // The rune is taken from the main-hand item again, so it matches whatever is in slot 0
        // now.
        weaponRune = null;

        if (equipment[0] != null && equipment[0].runeIndex != -1) {
            weaponRune = ItemTable.getItemDef(10, equipment[0].runeIndex);
        }

        // setBonusStats is cleared so that recalcSetBonus skips its subtraction step. Stats were
        // just rebuilt from scratch, so there is no old set bonus to take out.
        setBonusStats = null;
        setBonusStats = new int[9];
        recalcSetBonus();

        elementResist = null;
        elementResist = new int[6];

        if (equipment[5] != null) {
            for (int i = 0; i < 3; i++) {
                // An effect row with kind 11 at [1] carries a table-11 template id at [2].
                if (equipment[5].effects[i][1] == 11) {
                    UnitTemplate effect = ItemTable.getItemDef(11, equipment[5].effects[i][2]);
                    // Each resistance entry takes the template's bonus at its own type index. A
                    // later effect with the same index overwrites an earlier one.
                    elementResist[effect.type] = effect.bonus[effect.type];
                }
            }

            // An existing StatBonus is kept and only reloaded; a new one is made only when none
            // exists.
            if (pet == null) {
                pet = new StatBonus(game, (byte) ItemTable.getItemDef(equipment[5]).type, 0, statBase, statOffset, getDirection());
            }

            pet.load();
        } else {
            pet = null;
        }
    }

    /**
     * Each attribute becomes its base plus level, matching the +1 that levelUp gives per level.
     * For example, baseStrength 5 at level 3 gives strength 8. All points return as unspent, and
     * the quick slots and learned skills are cleared.
     */
    public void initStats() {
        quickSlots[0] = -1;
        quickSlots[1] = -1;
        quickSlots[2] = -1;
        quickSlots[3] = -1;

        strength = baseStrength + level;
        dexterity = baseDexterity + level;
        constitution = baseConstitution + level;
        intelligence = baseIntelligence + level;
        evasionRate = baseEvasion;
        totalPoints = level + baseFreePoints;
        freePoints = totalPoints;
        skillPoints = level + baseSkillPoints;

        if (skills != null) {
            for (int i = 0; i < skills.length; i++) {
                skills[i] = null;
            }
        }

        recalcStats();
    }

    /**
     * Shifts older values toward index 2. Recording 5 and then 7 into [-1, -1, -1] gives [7, 5,
     * -1].
     */
    public void recordExpGain(int amount) {
        for (int i = 2; i > 0; i--) {
            recentExpGains[i] = recentExpGains[i - 1];
        }
        recentExpGains[0] = amount;
    }

    /**
     * hp and mp are set before recalcStats. They therefore take the maximums from before the stat
     * gain, because recalcStats only lowers hp and mp to fit.
     */
    public void levelUp() {
        level++;
        totalPoints++;
        freePoints = totalPoints;
        skillPoints++;
        expNeeded = expForLevel(level);
        exp = 0;
        hp = maxHp;
        mp = maxMp;
        levelUpFlag = true;
        strength++;
        dexterity++;
        constitution++;
        intelligence++;
        recalcStats();
    }

    /**
     * Multiplies before dividing. Level 10 gives 36 * 15 * 10 / 10 + 10 = 550, cut to 183 because
     * levels up to 15 divide by 3. Level 20 gives 1810, and level 51 gives 10291, which is capped
     * to 9999.
     */
    public int expForLevel(int level) {
        int required = 36 * (level + 5) * level / 10 + 10;

        if (level <= 15) {
            required /= 3;
        }

        if (required > 9999) {
            required = 9999;
        }

        return required;
    }

    /**
     * Full rebuild in a fixed order: attributes times their factors, bonus fields zeroed,
     * equipment and set bonus, then Stage bonuses. For example, dexterity 10 with hpPerDexterity
     * 12 gives maxHp 120 before equipment. hp and mp are only lowered to fit the new maximums and
     * are never raised.
     */
    public void recalcStats() {
        maxHp = dexterity * hpPerDexterity;
        maxMp = intelligence * mpPerIntelligence;
        attack = strength * attackPerStrength;
        defense = dexterity * defensePerDexterity;
        stamina = constitution * staminaPerConstitution;
        spirit = intelligence * spiritPerIntelligence;
        evasionRate = baseEvasion;
        attackBonus = hitBonus = defenseBonus = spiritBonus = critBonus = 0;
        recomputeEquipment();
        applyBonusStats();

        if (hp > maxHp) {
            hp = maxHp;
        }

        if (mp > maxMp) {
            mp = maxMp;
        }
    }

    /**
     * Draws "+n" beside attributes 0 to 3 only while points are pending for that attribute.
     */
    public void drawStatBonus(Graphics g, Image numFont, int index, int x, int y) {
        switch (index) {
            case 0:
                if (pendingStrength != 0) {
                    GraphicsUtil.drawNumber(g, numFont, x, y, "+".concat(String.valueOf(pendingStrength)), 1, false);
                }
                break;
            case 1:
                if (pendingDexterity != 0) {
                    GraphicsUtil.drawNumber(g, numFont, x, y, "+".concat(String.valueOf(pendingDexterity)), 1, false);
                }
                break;
            case 2:
                if (pendingConstitution != 0) {
                    GraphicsUtil.drawNumber(g, numFont, x, y, "+".concat(String.valueOf(pendingConstitution)), 1, false);
                }
                break;
            case 3:
                if (pendingIntelligence != 0) {
                    GraphicsUtil.drawNumber(g, numFont, x, y, "+".concat(String.valueOf(pendingIntelligence)), 1, false);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Compares stat index + 2 of a candidate item with the item now in slot skill.job. For
     * example, attack 12 against 15 equipped gives delta -3, drawn as "-3" with anchor 2. A zero
     * delta draws nothing, and plusOnly drops the sign on both gains and losses.
     */
    public void drawEquipDelta(Graphics g, int index, SkillState skill, int x, int y, boolean plusOnly) {
        if (skill == null) {
            return;
        }

        int anchor = 1;
        String sign = "";
        int delta = ItemTable.getItemStat(skill, index + 2);

        if (equipment[skill.job] != null) {
            delta -= ItemTable.getItemStat(equipment[skill.job], index + 2);
        }

        if (delta < 0) {
            anchor = 2;
            sign = "-";
            delta *= -1;
        } else if (delta > 0) {
            sign = "+";
        }

        if (!sign.equals("")) {
            if (plusOnly) {
                sign = "";
            }
            GraphicsUtil.drawNumber(g, x, y, String.valueOf(sign).concat(String.valueOf(delta)), anchor, false);
        }
    }

    /**
     * Indices 0 to 10 follow the order of getStatValue. An attribute with pending points is drawn
     * with anchor 2 instead of the caller's anchor.
     */
    public void drawStatValue(Graphics g, Image numFont, int index, int x, int y, int anchor) {
        switch (index) {
            case 0:
                GraphicsUtil.drawNumber(g, numFont, x, y, String.valueOf(strength), pendingStrength == 0 ? anchor : 2, false);
                break;
            case 1:
                GraphicsUtil.drawNumber(g, numFont, x, y, String.valueOf(dexterity), pendingDexterity == 0 ? anchor : 2, false);
                break;
            case 2:
                GraphicsUtil.drawNumber(g, numFont, x, y, String.valueOf(constitution), pendingConstitution == 0 ? anchor : 2, false);
                break;
            case 3:
                GraphicsUtil.drawNumber(g, numFont, x, y, String.valueOf(intelligence), pendingIntelligence == 0 ? anchor : 2, false);
                break;
            case 4:
                GraphicsUtil.drawNumber(g, numFont, x, y, String.valueOf(freePoints), anchor, false);
                break;
            case 5:
                GraphicsUtil.drawNumber(g, numFont, x, y, String.valueOf(attack), anchor, false);
                break;
            case 6:
                GraphicsUtil.drawNumber(g, numFont, x, y, String.valueOf(defense), anchor, false);
                break;
            case 7:
                GraphicsUtil.drawNumber(g, numFont, x, y, String.valueOf(stamina), anchor, false);
                break;
            case 8:
                GraphicsUtil.drawNumber(g, numFont, x, y, String.valueOf(spirit), anchor, false);
                break;
            case 9:
                GraphicsUtil.drawNumber(g, numFont, x, y, String.valueOf(evasionRate), anchor, false);
                break;
            case 10:
                GraphicsUtil.drawNumber(g, numFont, x, y, String.valueOf(skillPoints), anchor, false);
                break;
        }
    }

    /**
     * Uses the same index order as drawStatValue, with each value passed through scaleStat. Any
     * other index returns 1.
     */
    public int getStatValue(int index) {
        switch (index) {
            case 0:
                return GraphicsUtil.scaleStat(strength);
            case 1:
                return GraphicsUtil.scaleStat(dexterity);
            case 2:
                return GraphicsUtil.scaleStat(constitution);
            case 3:
                return GraphicsUtil.scaleStat(intelligence);
            case 4:
                return GraphicsUtil.scaleStat(freePoints);
            case 5:
                return GraphicsUtil.scaleStat(attack);
            case 6:
                return GraphicsUtil.scaleStat(defense);
            case 7:
                return GraphicsUtil.scaleStat(stamina);
            case 8:
                return GraphicsUtil.scaleStat(spirit);
            case 9:
                return GraphicsUtil.scaleStat(evasionRate);
            case 10:
                return GraphicsUtil.scaleStat(skillPoints);
        }

        return 1;
    }

    public void onStatsChanged() {
    }

    /**
     * Sums the unit counts of inventory entries with the same type and level; equipped items are
     * not counted.
     */
    public int countInventoryItem(SkillState skill) {
        int total = 0;
        int size = inventory.size();
        SkillState item = null;

        for (int i = 0; i < size; i++) {
            item = (SkillState) inventory.elementAt(i);
            if (item.job == skill.job && item.level == skill.level) {
                total += item.prereqIds;
            }
        }

        return total;
    }

    /**
     * Checks the inventory first and then the six equipment slots, and stops as soon as the
     * running total covers needed. If nothing matches, the result is false even when needed is 0
     * or less.
     */
    public boolean hasItemCount(int type, int level, int needed) {
        int size = this.inventory.size();
        SkillState skill = null;

        for (int i = 0; i < size; i++) {
            skill = (SkillState) this.inventory.elementAt(i);
            if (skill.job != type || skill.level != level) {
                continue;
            }
            needed -= skill.prereqIds;
            if (needed <= 0) {
                return true;
            }
        }

        for (int i = 0; i < 6; i++) {
            skill = equipment[i];

            if (equipment[i] == null || skill.job != type || skill.level != level) {
                continue;
            }

            needed -= skill.prereqIds;

            if (needed <= 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * The index must be valid for the inventory Vector.
     */
    public boolean useInventoryItemAt(int index) {
        return consumeOne((SkillState) inventory.elementAt(index));
    }

    /**
     * Item types whose category is not 0, 2, 5 or 6 stack: one unit is taken off the stack, and
     * the entry is removed when it reaches zero. The other categories are removed as whole
     * entries. Only one entry is touched: the one handed in when the player holds it, else the
     * first that matches. The method returns false even when it consumes something.
     */
    public boolean consumeOne(SkillState skill) {
        int size = inventory.size();
        SkillState item = null;

        // indexOf returns -1 when the given entry is not held, and Math.max turns that into a
        // search from the start.
        for (int i = Math.max(0, inventory.indexOf(skill)); i < size; i++) {
            item = (SkillState) inventory.elementAt(i);
            if (item.job != skill.job || item.level != skill.level) {
                continue;
            }

            if (ItemTable.itemTypes[item.job].category != 0 && ItemTable.itemTypes[item.job].category != 2 && ItemTable.itemTypes[item.job].category != 5 && ItemTable.itemTypes[item.job].category != 6) {
                item.prereqIds--;

                if (item.prereqIds <= 0) {
                    inventory.removeElementAt(i);
                }
            } else {
                inventory.removeElementAt(i);
            }

            break;
        }

        return false;
    }

    // A count of -99 removes every matching item.
    public boolean removeItems(int type, int level, int count) {
        SkillState item = null;
        int size = inventory.size();
        int i = 0;

        while (i < size) {
            item = (SkillState) inventory.elementAt(i);
            if (item.job != type || item.level != level) {
                i++;
                continue;
            }

            if (ItemTable.itemTypes[item.job].category != 0 && ItemTable.itemTypes[item.job].category != 2 && ItemTable.itemTypes[item.job].category != 5 && ItemTable.itemTypes[item.job].category != 6) {
                item.prereqIds--;
                if (count != -99) {
                    count--;
                }

                if (item.prereqIds <= 0) {
                    inventory.removeElementAt(i);
                }
            } else {
                inventory.removeElementAt(i);
                if (count != -99) {
                    count--;
                }
            }

            size = inventory.size();

            if (count > 0 || count == -99) {
                continue;
            }

            return true;
        }

        if (count == -99) {
            return true;
        }

        return false;
    }

    /**
     * Non-stackable categories are added count times, each as a new reference.
     */
    public void addItems(SkillState skill, int count) {
        // The definition lookup's result is not used.
        int stackSize = count;
        ItemTable.getItemDef(skill);

        if (ItemTable.itemTypes[skill.job].category != 0 && ItemTable.itemTypes[skill.job].category != 2 && ItemTable.itemTypes[skill.job].category != 5 && ItemTable.itemTypes[skill.job].category != 6) {
            // Stackable items are added in stacks of at most 50.
            while (stackSize > 0) {
                // The same object is reused for each chunk. For example, a count of 120 is sent to
                // addStack as 50, 50 and 20, and addStack leaves prereqIds at zero or below.
                if (stackSize > 50) {
                    skill.prereqIds = 50;
                    stackSize -= 50;
                } else {
                    skill.prereqIds = stackSize;
                    stackSize -= skill.prereqIds;
                }

                addStack(skill);
            }
        } else {
            for (int j = 0; j < stackSize; j++) {
                addStack(ItemTable.createItemRef(skill.job, skill.level));
            }
        }
    }

    /**
     * Non-stackable entries are appended as they are. A stackable entry is merged into the first
     * matching stack below 50, and anything over 50 goes into new entries. For example, an
     * existing 45 plus 20 gives 65, so the existing stack is set to 50 and a new entry holds 15.
     * The passed object itself is never inserted.
     */
    public void addStack(SkillState skill) {
        if (ItemTable.itemTypes[skill.job].category == 0 || ItemTable.itemTypes[skill.job].category == 2 || ItemTable.itemTypes[skill.job].category == 5 || ItemTable.itemTypes[skill.job].category == 6) {
            inventory.addElement(skill);
            return;
        }

        int size = inventory.size();
        SkillState item = null;

        for (int i = 0; i < size; i++) {
            item = (SkillState) inventory.elementAt(i);
            if (skill.job != item.job || skill.level != item.level || item.prereqIds >= 50) {
                continue;
            }

            item.prereqIds += skill.prereqIds;

            if (item.prereqIds <= 50) {
                return;
            }

            skill.prereqIds = item.prereqIds - 50;
            item.prereqIds = 50;
            break;
        }

        // Each new entry gets at most 50 units. Subtracting 50 each time ends the loop with
        // prereqIds at zero or below.
        while (skill.prereqIds > 0) {
            SkillState newItem = ItemTable.createItemRef(skill.job, skill.level);

            if (skill.prereqIds > 50) {
                newItem.prereqIds = 50;
            } else {
                newItem.prereqIds = skill.prereqIds;
            }

            inventory.addElement(newItem);
            skill.prereqIds -= 50;
        }
    }

    /**
     * Fails if the item's required level is above the player's. Slot 5 swaps its StatBonus
     * and resistances but adds no flat stats. Other slots swap stats incrementally instead of
     * calling recalcStats. An item already in the slot goes back into the inventory.
     */
    public boolean equipItem(SkillState skill) {
        if (ItemTable.getItemDef(skill).levelLimit > level) {
            game.addDialog("Chưa thể đạt tới đẳng cấp của trang bị này");
            return false;
        }

        // The rune is refreshed only when a main-hand item (job 0) is equipped.
        if (skill.job == 0) {
            weaponRune = null;
        }

        if (skill.job == 0 && skill.runeIndex != -1) {
            weaponRune = ItemTable.getItemDef(10, skill.runeIndex);
        }

        inventory.removeElement(skill);
        int slot = skill.job > 5 ? 5 : skill.job;

        if (slot == 5) {
            if (equipment[slot] != null) {
                inventory.addElement(equipment[slot]);
            }

            equipment[slot] = null;
            equipment[slot] = skill;
            elementResist = null;
            elementResist = new int[6];

            for (int i = 0; i < 3; i++) {
                if (skill.effects[i][1] == 11) {
                    UnitTemplate effect = ItemTable.getItemDef(11, skill.effects[i][2]);
                    elementResist[effect.type] = effect.bonus[effect.type];
                }
            }

            // The old StatBonus is removed before a new one is made from the new item's type.
            if (pet != null) {
                pet.remove();
                pet = null;
            }

            pet = new StatBonus(game, (byte) ItemTable.getItemDef(skill).type, 0, statBase, statOffset, getDirection());
            pet.load();
            return true;
        }

        // The old item's flat stats are subtracted before the new item's are added. This relies on
        // the current stats already including the old item's stats.
        if (equipment[slot] != null) {
            inventory.addElement(equipment[slot]);
            maxHp -= ItemTable.getItemStat(equipment[slot], 0);
            maxMp -= ItemTable.getItemStat(equipment[slot], 1);
            attack -= ItemTable.getItemStat(equipment[slot], 2);
            defense -= ItemTable.getItemStat(equipment[slot], 3);
            stamina -= ItemTable.getItemStat(equipment[slot], 4);
            spirit -= ItemTable.getItemStat(equipment[slot], 5);
            evasionRate -= ItemTable.getItemStat(equipment[slot], 6);
            equipment[slot] = null;
        }

        equipment[slot] = skill;
        maxHp += ItemTable.getItemStat(equipment[slot], 0);
        maxMp += ItemTable.getItemStat(equipment[slot], 1);
        attack += ItemTable.getItemStat(equipment[slot], 2);
        defense += ItemTable.getItemStat(equipment[slot], 3);
        stamina += ItemTable.getItemStat(equipment[slot], 4);
        spirit += ItemTable.getItemStat(equipment[slot], 5);
        evasionRate += ItemTable.getItemStat(equipment[slot], 6);
        // Takes out the previous set bonus and applies the one for the new set of pieces.
        recalcSetBonus();

        return true;
    }

    /**
     * Groups slots 0 to 4 by item level and uses the first group with three or more pieces. Four
     * pieces count as three. For example, levels 7, 7, 7, 7, 2 give the group (7, 4), which looks
     * up the row (7, 3). It returns false when no group reaches three, leaving every bonus at
     * zero.
     */
    public boolean recalcSetBonus() {
        // Removes the old bonus using the row stored last time. That row must still be the one
        // whose stats were added.
        if (setBonusStats[1] != 0) {
            maxHp -= setBonusStats[2];
            maxMp -= setBonusStats[3];
            attack -= setBonusStats[4];
            defense -= setBonusStats[5];
            stamina -= setBonusStats[6];
            spirit -= setBonusStats[7];
            evasionRate -= setBonusStats[8];
        }

        setBonusStats = null;
        setBonusStats = new int[9];
        int[][] counter = new int[5][2];
        int setLevel = 0;
        int setPieces = 0;

        for (int i = 0; i < 5; i++) {
            int k = 0;
            if (equipment[i] != null) {
                for (k = 0; k < 5; k++) {
                    if (counter[k][0] == equipment[i].level) {
                        counter[k][1]++;
                        break;
                    }
                }

                if (k == 5) {
                    for (int j = 0; j < 5; j++) {
                        if (counter[j][1] == 0) {
                            counter[j][0] = equipment[i].level;
                            counter[j][1] = 1;
                            break;
                        }
                    }
                }
            }
        }

        int k = 0;

        // A set bonus needs at least three pieces; five pieces give the full bonus.
        while (k < counter.length) {
            if (counter[k][1] < 3) {
                k++;
                continue;
            }

            setLevel = counter[k][0];
            setPieces = counter[k][1];
            if (setPieces != 5) {
                setPieces = 3;
            }
            break;
        }

        if (k == 5) {
            return false;
        }

        for (int i = 0; i < ItemTable.equipSets.length; i++) {
            if (ItemTable.equipSets[i][0] == setLevel && ItemTable.equipSets[i][1] == setPieces) {
                // setBonusStats becomes the table row itself, not a copy. If no row matches, it
                // stays all zeros, the stats are unchanged and the method still returns true.
                setBonusStats = ItemTable.equipSets[i];
                break;
            }
        }

        maxHp += setBonusStats[2];
        maxMp += setBonusStats[3];
        attack += setBonusStats[4];
        defense += setBonusStats[5];
        stamina += setBonusStats[6];
        spirit += setBonusStats[7];
        evasionRate += setBonusStats[8];

        return true;
    }

    /**
     * Unlike equipItem, this runs a full recalcStats after moving the slot's item back into the
     * inventory.
     */
    public void unequipItem(SkillState skill) {
        int slot = skill.job > 5 ? 5 : skill.job;
        inventory.addElement(equipment[slot]);
        equipment[slot] = null;
        recalcStats();
    }

    /**
     * Returns true if any effect row has 0 at [2]; returns false when effects is null.
     */
    public boolean isPassive(SkillState skill) {
        if (skill.effects == null) {
            return false;
        }

        for (int i = 0; i < skill.effects.length; i++) {
            if (skill.effects[i][2] == 0) {
                return true;
            }
        }
        return false;
    }

    public void onUpdate() {
    }

    /**
     * Returns the first inventory item of category 1 whose template has a non-zero bonus at
     * bonusType, or null if there is none.
     */
    public SkillState findBuffItem(int bonusType) {
        SkillState skill = null;
        int size = inventory.size();

        for (int i = 0; i < size; i++) {
            skill = (SkillState) inventory.elementAt(i);
            if (ItemTable.itemTypes[skill.job].category != 1 || ItemTable.getItemDef(skill).bonus[bonusType] == 0) {
                continue;
            }
            return skill;
        }

        return null;
    }

    public void useQuickItem(boolean firstSlot) {
        int type;
        int level;

        if (firstSlot) {
            type = quickSkillSlots[0][0];
            level = quickSkillSlots[0][1];
        } else {
            type = quickSkillSlots[1][0];
            level = quickSkillSlots[1][1];
        }

        if (type == -1) {
            return;
        }

        // Equipped items count toward having one. A fresh reference is used, so consumeOne
        // searches the inventory from the start.
        if (hasItemCount(type, level, 1)) {
            useItem(ItemTable.createItemRef(type, level));
        }

        // Clear the slot once no item of that kind is left.
        if (!hasItemCount(type, level, 1)) {
            if (firstSlot) {
                quickSkillSlots[0][0] = -1;
                quickSkillSlots[0][1] = -1;
            } else {
                quickSkillSlots[1][0] = -1;
                quickSkillSlots[1][1] = -1;
            }
        }

        game.refresh();
    }

    /**
     * Items with index 0 to 11 in their type apply their bonus to this player. The item is
     * consumed whatever its index is.
     */
    public void useItem(SkillState skill) {
        UnitTemplate effect = ItemTable.getItemDef(skill);

        switch (effect.itemIndex) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                ItemTable.applyItemBonus(effect, this);
                break;
        }

        consumeOne(skill);
    }

    /**
     * Rebuilds the inventory in order of item type and then index within the type, where a type's
     * index range is the length of its frames array. The scan stops once every entry has been
     * moved. inventory then refers to a new Vector, and the old one is left without the moved
     * entries.
     */
    public void compactInventory() {
        Vector sorted = new Vector(10);
        int size = inventory.size();

        for (int i = 0; i < ItemTable.itemTypes.length; i++) {
            for (int j = 0; j < ItemTable.itemTypes[i].frames.length; j++) {
                for (int k = 0; k < size; k++) {
                    SkillState item = (SkillState) inventory.elementAt(k);

                    if (item.job != i || item.level != j) {
                        continue;
                    }

                    sorted.addElement(item);
                    inventory.removeElementAt(k);
                    k--;
                    size--;
                }
            }
            if (size == 0) {
                break;
            }
        }

        inventory = null;
        inventory = sorted;
    }

    /**
     * Results are grouped in the order the kinds are given, so a kind listed twice yields its
     * items twice.
     */
    public Vector getItemsOf(int[] kinds) {
        Vector result = new Vector(10);
        int size = inventory.size();

        for (int i = 0; i < kinds.length; i++) {
            for (int j = 0; j < size; j++) {
                SkillState item = (SkillState) inventory.elementAt(j);

                if (item.job == kinds[i]) {
                    result.addElement(item);
                }
            }
        }

        return result;
    }

    /**
     * Keeps inventory order and selects by the category of each item's type.
     */
    public Vector getItemsByCategory(int categoryCode) {
        Vector result = new Vector(5, 5);
        int size = inventory.size();

        for (int i = 0; i < size; i++) {
            SkillState item = (SkillState) inventory.elementAt(i);

            if (ItemTable.itemTypes[item.job].category == categoryCode) {
                result.addElement(item);
            }
        }

        return result;
    }

    /**
     * The fire key's combo: from idle or walking (motions 0 and 1) the first blow, motion 2; during
     * blows 2 to 5 the next one is queued, only outside transform; blows 5 and 6 also need elementResist[3].
     */
    public void startAttack() {
        if (isInMotion(1) || isInMotion(0)) {
            setMotion(getDirection(), 2, 1);
        } else {
            if (isInMotion(2) && !isTransformed) {
                queueMotion(getDirection(), 3, 1);
            } else if (isInMotion(3) && !isTransformed) {
                queueMotion(getDirection(), 4, 1);
            } else if (isInMotion(4) && !isTransformed && elementResist[3] != 0) {
                queueMotion(getDirection(), 5, 1);
            } else if (isInMotion(5) && !isTransformed && elementResist[3] != 0) {
                queueMotion(getDirection(), 6, 1);
            }
        }
    }
}
