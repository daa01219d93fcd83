/*
 * Loads skill definitions from magic.txt into allSkills and answers questions about the tree
 * formed by its first topCount entries. A tree skill is found by tier and rankId and lists its
 * prerequisites as rankIds in the tier below. findSkill resolves those pairs, and getBaseRank
 * follows one prerequisite branch down to a root to pick a column. drawTree and offsetBetween turn
 * tier and column into a 50-pixel grid, while canLearn, drawTree and describe compare the player's
 * skill entries with each prerequisite's requiredLevel. load must run first, because every other
 * method reads allSkills or topCount.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SkillTable {
    static SkillData[] allSkills;
    private static Image displayImage;
    private static String iconImagePath;
    /**
     * Number of leading allSkills entries that form the tree; lookups by tier and rankId scan only
     * these.
     */
    public static int topCount;

    /**
     * Pixel offset of start's cell from end's cell, as column difference and tier difference times
     * 50; e.g. base ranks 3 and 1 in the same tier give {100, 0}. Both ids must be valid, since
     * getSkill returns null otherwise.
     */
    public static int[] offsetBetween(int start, int end) {
        int[] offset = new int[2];
        SkillData start2 = getSkill(start);
        SkillData end2 = getSkill(end);

        offset[0] = (getBaseRank(start) - getBaseRank(end)) * 50;
        offset[1] = (start2.tier - end2.tier) * 50;

        return offset;
    }

    /**
     * Draws every tree skill relative to skill i, whose cell sits at offset; only cells inside the
     * clip rectangle (clipX, clipY, clipW, clipH) are filled.
     */
    public static void drawTree(PlayerCharacter player, int i, Graphics g, int clipX, int clipY, int clipW, int clipH, int offset[]) {
        if (displayImage == null) {
            displayImage = GraphicsUtil.loadImage(displayImage, SkillTable.iconImagePath);
        }

        SkillData ss = getSkill(i);
        int b = 0;

        for (; b < topCount; b++) {
            g.setClip(clipX, clipY, clipW, clipH);
            SkillData s = getSkill(b);
            // A cell's position is the focus cell's offset plus its grid distance from skill i;
            // e.g. offset {40, 60}, with b one column right of i and one tier below, gives rx 90
            // and ry 110.
            int rx = offset[0] + (getBaseRank(b) - getBaseRank(i)) * 50;
            int ry = offset[1] + (s.tier - ss.tier) * 50;

            // Lines are drawn before the cell so its box covers their ends. Each prerequisite must
            // resolve to a tree skill in the tier above, or pre is null and pre.id throws.
            if (s.prereqIds != null) {
                for (int j = 0; j < s.prereqIds.length; j++) {
                    SkillData pre = findSkill(s.tier - 1, s.prereqIds[j]);

                    g.setColor(0xff0000);
                    boolean met = false;
                    // A prerequisite that is learned at its required level gets a yellow line,
                    // otherwise a red one; met also adds two parallel strokes so met links look
                    // thicker.
                    if ((player.skills[pre.id] != null) && (player.skills[pre.id].level >= pre.requiredLevel)) {
                        met = true;
                        g.setColor(0xffe400);
                    }

                    // The prerequisite that getBaseRank follows (index 1, or index 0 when it is
                    // the only one) shares this cell's column and gets a straight vertical line.
                    // Every other prerequisite gets an elbow that runs dx pixels sideways at ry -
                    // 10 and then up into its column.
                    if ((j != 1) && ((j != 0) || (s.prereqIds.length != 1))) {
                        int dx = (getBaseRank(pre.id) - getBaseRank(b)) * 50;
                        g.drawLine(rx + 10, ry - 10, rx + 10 + dx, ry - 10);
                        // Ending at ry - 29 stops the line just below the box drawn one tier, or
                        // 50 pixels, higher.
                        g.drawLine(rx + 10 + dx, ry - 10, rx + 10 + dx, ry - 29);
                        if (met) {
                            g.drawLine(rx + 10, ry - 9, rx + 10 + dx, ry - 9);
                            g.drawLine(rx + 10, ry - 11, rx + 10 + dx, ry - 11);
                            g.drawLine(rx + 9 + dx, ry - 10, rx + 9 + dx, ry - 29);
                            g.drawLine(rx + 11 + dx, ry - 10, rx + 11 + dx, ry - 29);
                        }
                    } else {
                        g.drawLine(rx + 10, ry, rx + 10, ry - 29);
                        if (met) {
                            g.drawLine(rx + 9, ry, rx + 9, ry - 29);
                            g.drawLine(rx + 11, ry, rx + 11, ry - 29);
                        }
                    }

                }

            }

            // Only the box is skipped outside the clip; the lines above are drawn anyway and
            // clipped by Graphics.
            if (GraphicsUtil.intersects(clipX, clipY, clipW, clipH, rx, ry, 20, 20)) {
                // Yellow marks a learnable skill and red one not yet learnable; green overrides
                // both once the player has the skill.
                if (canLearn(player, b)) {
                    g.setColor(0xffff00);
                } else {
                    g.setColor(0xff0000);
                }

                if (player.skills[b] != null) {
                    g.setColor(0x00ff00);

                }

                g.fillRect(rx - 1, ry - 1, 21, 21);
                g.setColor(0x000000);
                g.drawRect(rx - 1, ry - 1, 21, 21);

                GraphicsUtil.drawFrame(g, displayImage, rx + 2, ry + 2, 16, 16, s.imageId, false);

                if (player.skills[b] != null) {
                    g.setClip(clipX, clipY, clipW, clipH);
                    // The last number argument is (level - 1) / 3, so levels 1 to 3 pass 0 and
                    // levels 4 to 6 pass 1.
                    GraphicsUtil.drawNumber(g, rx + 13, ry + 13, player.skills[b].level + "", (player.skills[b].level - 1) / 3, true);
                }

            }

        }

    }

    /**
     * Skills without prerequisites, including every non-tree skill, are always learnable.
     * Otherwise each prerequisite must be learned at or above that prerequisite's own
     * requiredLevel, not this skill's.
     */
    public static boolean canLearn(PlayerCharacter player, int skillID) {
        SkillData s = getSkill(skillID);
        if (s.prereqIds == null) {
            return true;
        }

        for (int i = 0; i < s.prereqIds.length; i++) {
            SkillData pre = findSkill(s.tier - 1, s.prereqIds[i]);

            if ((player.skills[pre.id] == null) || (player.skills[pre.id].level < pre.requiredLevel)) {
                return false;
            }
        }
        return true;
    }

    public static String describe(PlayerCharacter player, SkillData skill) {
        StringBuffer buffer = new StringBuffer("$");
        buffer.append(skill.name);
        buffer.append("/&$Kỹ năng cụ thể&$");
        buffer.append(skill.intro);
        buffer.append("/&*Trạng thái :/&");
        if (player.skills[skill.id] == null) {
            buffer.append("$Chưa học /&");
        } else {
            buffer.append("$Cấp bậc  /");
            buffer.append(player.skills[skill.id].level);
            buffer.append("&");
        }
        // Prerequisites are listed only for unlearned skills above tier 0, which assumes those
        // skills have prereqIds.
        if ((skill.tier != 0) && (player.skills[skill.id] == null)) {
            buffer.append("$Yêu cầu học:");
            for (int i = 0; i < skill.prereqIds.length; i++) {
                buffer.append("  /#");
                buffer.append(findSkill(skill.tier - 1, skill.prereqIds[i]).name);
                buffer.append("/ Lv ");
                buffer.append(findSkill(skill.tier - 1, skill.prereqIds[i]).requiredLevel);
            }
            buffer.append("&");
        }

        if (skill.type == -1) {
            buffer.append("$Kỹ năng bị động /&");
            if (skill.costType == 0) {
                // The passive value grows linearly; e.g. effectValues {2, 10, 5} at level 3 gives
                // 10 + 2 * 5 = 20. Passives with a non-zero costType get only the passive header.
                appendStatLabel(skill.effectValues[0], buffer);
                if (player.skills[skill.id] != null) {
                    buffer.append((player.skills[skill.id].level - 1) * skill.effectValues[2] + skill.effectValues[1]);
                } else {
                    buffer.append(" ???? ");
                }
            }
        } else {
            buffer.append("$Kỹ năng chủ động");
            buffer.append(" Tiêu hao");
            if (skill.costType == 0) {
                buffer.append("Máu : /  ");
            } else {
                buffer.append("Mana : /  ");
            }

            if (player.skills[skill.id] != null) {
                buffer.append(player.skills[skill.id].cost);
            } else {
                buffer.append(" ???? ");
            }
            buffer.append("&$Sát thương :/");

            if (player.skills[skill.id] != null) {
                // Types up to 2 show effectValues[0] + effectValues[1] * level as a percentage;
                // e.g. {100, 20} at level 3 gives 160%. Higher types show the learned entry's
                // power.
                if (skill.type <= 2) {
                    buffer.append(new StringBuffer(String.valueOf((skill.effectValues[0] + skill.effectValues[1] * player.skills[skill.id].level))).append("%"));
                } else {
                    buffer.append(player.skills[skill.id].power);
                }

            } else {
                buffer.append(" ???? ");
            }

        }

        return buffer.toString();
    }

    /**
     * Types outside 0 to 6 append nothing, so the value that follows has no label.
     */
    public static void appendStatLabel(int type, StringBuffer buffer) {
        switch (type) {
            case 0:
                buffer.append("$Tăng máu：/");
                break;
            case 1:
                buffer.append("$Tăng mana：/");
                break;
            case 2:
                buffer.append("$Công vật：/");
                break;
            case 3:
                buffer.append("$Thủ vật：/");
                break;
            case 4:
                buffer.append("$Công ma：/");
                break;
            case 5:
                buffer.append("$Thủ ma：/");
                break;
            case 6:
                buffer.append("$Trọng kích：/");
        }
    }

    /**
     * Walks down the tiers along the same branch as findPrimaryPrerequisite until a skill has no
     * prerequisites, and returns that root's rankId as the column. Every chain must end at a root;
     * an unresolved prerequisite makes findSkill return null and the loop throws.
     */
    public static int getBaseRank(int skillID) {
        SkillData s = getSkill(skillID);

        for (; s.prereqIds != null; ) {
            if (s.prereqIds.length == 1) {
                s = findSkill(s.tier - 1, s.prereqIds[0]);
            } else {
                s = findSkill(s.tier - 1, s.prereqIds[1]);
            }

        }

        return s.rankId;
    }

    public static void drawPlaceholder(int skillID, Graphics graphics, int x, int y) {
    }

    public static void drawIcon(int iconIndex, Graphics graphics, int x, int y) {
        if (displayImage == null) {
            displayImage = GraphicsUtil.loadImage(displayImage, SkillTable.iconImagePath);
        }

        GraphicsUtil.drawFrame(graphics, displayImage, x, y, 16, 16, iconIndex, false);
    }

    /**
     * One cursor k runs through the whole file, so records must appear in order, with their fields
     * in the order read here. Each search starts after the previous value.
     */
    public static void load() {
        String text = GameScreen.display.readResourceText("/option/magic.txt");
        int k = 0;
        k = text.indexOf("@imgSrc=", k);
        k = text.indexOf("=", k);
        SkillTable.iconImagePath = text.substring(k + 1, text.indexOf("|", k));

        k = text.indexOf("@count=", k);
        k = text.indexOf("=", k);
        // Header counts end at CRLF, whereas record fields end at "|".
        int count = Integer.parseInt(text.substring(k + 1, text.indexOf("\r\n", k)));

        k = text.indexOf("@maincount=", k);
        k = text.indexOf("=", k);
        int treeLeft = Integer.parseInt(text.substring(k + 1, text.indexOf("\r\n", k)));
        topCount = treeLeft;

        allSkills = new SkillData[count];
        for (int i = 0; i < allSkills.length; i++) {
            SkillData s = new SkillData();

            s.id = i;

            k = text.indexOf("@magic=", k);
            k = text.indexOf("=", k);
            s.name = text.substring(k + 1, text.indexOf("|", k));

            k = text.indexOf("@sort", k);
            k = text.indexOf("=", k);
            String sort = text.substring(k + 1, text.indexOf("|", k));

            // Only the exact value F changes sortable; any other value keeps the SkillData
            // default.
            if (sort.equals("F")) {
                s.sortable = false;
            }

            k = text.indexOf("@imgID=", k);
            k = text.indexOf("=", k);
            s.imageId = Integer.parseInt(text.substring(k + 1, text.indexOf("|", k)));

            // The first "maincount" entries belong to the skill tree and carry rank data
            if (treeLeft > 0) {
                s.mainSkill = true;

                treeLeft--;
                k = text.indexOf("@liml=", k);
                k = text.indexOf("=", k);
                s.requiredLevel = Integer.parseInt(text.substring(k + 1, text.indexOf("|", k)));

                k = text.indexOf("@rank=", k);
                k = text.indexOf("=", k);
                s.tier = Integer.parseInt(text.substring(k + 1, text.indexOf("|", k)));

                k = text.indexOf("@rankid=", k);
                k = text.indexOf("=", k);
                s.rankId = Integer.parseInt(text.substring(k + 1, text.indexOf("|", k)));

                k = text.indexOf("@needcount=", k);
                k = text.indexOf("=", k);
                int needCount = Integer.parseInt(text.substring(k + 1, text.indexOf("|", k)));
                // A need count of 0 skips "@needID" and leaves prereqIds null, which marks a tree
                // root.
                if (needCount != 0) {
                    k = text.indexOf("@needID=", k);
                    k = text.indexOf("=", k);
                    s.prereqIds = GraphicsUtil.parseIntList(text.substring(k + 1, text.indexOf("|", k)), needCount);
                }
            }

            k = text.indexOf("@aniID=", k);
            k = text.indexOf("=", k);
            s.animId = (byte) Integer.parseInt(text.substring(k + 1, text.indexOf("|", k)));

            k = text.indexOf("@type=", k);
            k = text.indexOf("=", k);
            s.type = Integer.parseInt(text.substring(k + 1, text.indexOf("|", k)));

            k = text.indexOf("@area=", k);
            k = text.indexOf("=", k);
            s.area = Integer.parseInt(text.substring(k + 1, text.indexOf("|", k)));

            k = text.indexOf("@hurt=", k);
            k = text.indexOf("=", k);
            s.hurt = Integer.parseInt(text.substring(k + 1, text.indexOf("|", k)));

            k = text.indexOf("@effect=", k);
            k = text.indexOf("=", k);
            s.effect = Integer.parseInt(text.substring(k + 1, text.indexOf("|", k)));

            k = text.indexOf("@fuhurt=", k);
            k = text.indexOf("=", k);
            // The number of values parsed is taken from the existing effectValues array, so
            // SkillData must allocate it before this line.
            s.effectValues = GraphicsUtil.parseIntList(text.substring(k + 1, text.indexOf("|", k)), s.effectValues.length);

            k = text.indexOf("@cost=", k);
            k = text.indexOf("=", k);
            s.cost = Integer.parseInt(text.substring(k + 1, text.indexOf("|", k)));

            k = text.indexOf("@costtype=", k);
            k = text.indexOf("=", k);
            s.costType = Integer.parseInt(text.substring(k + 1, text.indexOf("|", k)));

            k = text.indexOf("@delay=", k);
            k = text.indexOf("=", k);
            s.delay = Integer.parseInt(text.substring(k + 1, text.indexOf("|", k)));

            k = text.indexOf("@intro=", k);
            k = text.indexOf("=", k);
            // The intro runs to the end of its line, so it may contain "|".
            s.intro = text.substring(k + 1, text.indexOf("\r\n", k));

            allSkills[i] = s;

        }

    }

    /**
     * Out-of-range ids, negatives included, give null instead of throwing.
     */
    public static SkillData getSkill(int id) {
        if ((id >= 0) && (id < allSkills.length)) {
            return allSkills[id];
        }
        return null;
    }

    /**
     * Returns the first tree skill in array order that is one tier higher and lists this skill's
     * rankId, or null if there is none. Every tree skill in that tier must have prereqIds, or the
     * inner loop throws.
     */
    public static SkillData findNextSkill(SkillData skill) {
        for (int x = 0; x < topCount; x++) {
            if (allSkills[x].tier == skill.tier + 1) {
                for (int j = 0; j < allSkills[x].prereqIds.length; j++) {
                    if (allSkills[x].prereqIds[j] == skill.rankId) {
                        return allSkills[x];
                    }
                }

            }

        }

        return null;
    }

    /**
     * Picks index 1 when there are two or more prerequisites and index 0 when there is one,
     * matching getBaseRank and drawTree's straight line; an empty list gives null.
     */
    public static SkillData findPrimaryPrerequisite(SkillData skill) {
        if (skill.prereqIds == null) {
            return null;
        }
        if (skill.prereqIds.length == 1) {
            return findSkill(skill.tier - 1, skill.prereqIds[0]);
        }
        if (skill.prereqIds.length > 1) {
            return findSkill(skill.tier - 1, skill.prereqIds[1]);
        }
        return null;
    }

    /**
     * Linear scan of the tree entries for the first matching pair. Negative arguments give null,
     * so asking for tier - 1 of a tier-0 skill yields null.
     */
    public static SkillData findSkill(int tier, int rankId) {
        if ((tier < 0) || (rankId < 0)) {
            return null;
        }

        for (int i = 0; i < topCount; i++) {
            if ((allSkills[i].tier == tier) && (allSkills[i].rankId == rankId)) {
                return allSkills[i];
            }
        }

        return null;
    }
}
