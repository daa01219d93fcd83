/**
 * Built from ItemTable.itemTypes[job].frames[level]: prereqIds copies its useCount and effects
 * gets tier rows of 3; tier 0 leaves effects null except for job 6, which gets 3 by 3.
 */
public class SkillState {
    int job;
    int level;
    int runeIndex = -1;
    int prereqIds;
    int progress = 0;
    int[][] effects;

    public SkillState() {
    }

    public SkillState(int job, int level) {
        this.job = job;
        this.level = level;
        this.prereqIds = ItemTable.itemTypes[job].frames[level].useCount;
        if (ItemTable.itemTypes[job].frames[level].tier != 0) {
            this.effects = new int[ItemTable.itemTypes[job].frames[level].tier][3];
        } else if (job == 6) {
            this.effects = new int[3][3];
        }
    }
}
