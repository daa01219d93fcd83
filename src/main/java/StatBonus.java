/**
 * Actor that adds the stats of the player's slot-5 equipment to the player's bonuses and advances
 * that item's counters. load copies stat entries 2 to 6 into fields and applies them. remove
 * subtracts the same stored values, so each apply needs one matching remove, and the fields must
 * not change between the two.
 */
public class StatBonus extends Actor {
    int evasionBonus = 0;

    public StatBonus(GameScreen g, byte animId, int startX, int startY, int direction, int duration) {
        super(g, animId, startX, startY, direction, 4, 1);
        setMotion(duration, 1, -1);
        // An item already at level 0 with progress 20 starts on animation 17, as tick would set
        // it.
        if (g.player.equipment[5] != null && g.player.equipment[5].level == 0 && g.player.equipment[5].progress == 20) {
            this.animId = 17;
        }
    }

    public void load() {
        int[] ap = ItemTable.getItemStats(game.player.equipment[5]);

        this.attackBonus = ap[2];
        this.defenseBonus = ap[3];
        this.hitBonus = ap[4];
        this.critBonus = ap[5];
        this.evasionBonus = ap[6];
        apply();
    }

    public void apply() {
        game.player.attackBonus += this.attackBonus;
        game.player.defenseBonus += this.defenseBonus;
        game.player.hitBonus += this.hitBonus;
        game.player.critBonus += this.critBonus;
        game.player.evasionRate += this.evasionBonus;
    }

    public void remove() {
        game.player.attackBonus -= this.attackBonus;
        game.player.defenseBonus -= this.defenseBonus;
        game.player.hitBonus -= this.hitBonus;
        game.player.critBonus -= this.critBonus;
        game.player.evasionRate -= this.evasionBonus;
    }

    // Advances the progress of the item in equipment slot 5
    public void tick() {
        // Unlike the constructor, this assumes slot 5 is filled.
        if (game.player.equipment[5].level == 0) {
            if (game.player.equipment[5].progress == 20) {
                return;
            }
            game.player.equipment[5].progress++;
            if (game.player.equipment[5].progress >= 20) {
                game.player.equipment[5].progress = 20;
                this.animId = 17;
            }
        } else if (game.player.equipment[5].prereqIds <= 10) {
            game.player.equipment[5].progress++;
            // For a level above 0: e.g. prereqIds 2 resets progress once it passes 50 and raises
            // prereqIds to 3; counting stops once prereqIds exceeds 10.
            if (game.player.equipment[5].progress > 30 + game.player.equipment[5].prereqIds * 10) {
                game.player.equipment[5].progress = 0;
                game.player.equipment[5].prereqIds++;
            }
        }
    }
}
