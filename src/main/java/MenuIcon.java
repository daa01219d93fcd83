import javax.microedition.lcdui.Image;

/**
 * Plain holder tying a slot number to its label and icon.
 */
public final class MenuIcon {
   public short slot;
   public String label;
   public Image icon;
}
