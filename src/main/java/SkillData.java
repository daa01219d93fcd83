/** One row of /option/magic.txt, as SkillTable.load writes it. */
public class SkillData {
  /**
   * Skill number that SkillTable.getSkill looks up.
   */
  public int id;
  public String name;
  public boolean sortable = true;
  public int imageId;
  public boolean mainSkill;
  public int requiredLevel, tier, rankId;
  public int[] prereqIds;
  /**
   * SkillSlot's constructor takes this as the animType of each piece of the skill.
   */
  public byte animId;
  public int type, area, hurt, effect;
  /**
   * Starts as three zeros; CombatTest swaps in its own array for skill 28.
   */
  public int[] effectValues = new int[3];
  public int cost, costType, delay;
  public String intro;
}
