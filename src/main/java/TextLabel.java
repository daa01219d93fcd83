/**
 * bounds starts null and has no set length.
 */
public class TextLabel {

   public String text;
   public boolean focused;
   public boolean visible;
   public int width;
   public int x;
   public int y;
   public int[] bounds = null;
}
