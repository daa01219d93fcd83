/**
 * One task of /option/task.txt: its name in text, the contribution reward (@sw) and the kill
 * target {monsterType, kills} (@km, null when none).
 */
public class TextLabel {

   public String text;
   public boolean done;
   public boolean visible;
   public int width;
   public int index;
   public int reward;
   public int[] killTarget = null;
}
