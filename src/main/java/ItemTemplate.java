/**
 * One @property block of /option/property.txt: a kind of monster's stats, its attacks
 * {skillId, delay} and its drops {itemId, count, chance}.
 */
public class ItemTemplate {
   public int animIndex;
   public int shadow;
   public int speed;
   public String name;
   public int[][] drops;
   public int hp;
   public byte element;
   public int aiIndex;
   public int mp;
   public int powerAttack;
   public int techAttack;
   public int powerDefense;
   public int techDefense;
   public boolean relive = true;
   public int[][] attacks;
}
