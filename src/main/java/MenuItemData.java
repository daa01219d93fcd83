import javax.microedition.lcdui.Image;

/**
 * Plain data holder for one menu entry; all fields are public and unchecked.
 */
public class MenuItemData {

    public String title;
    public int index;
    public Image image;
    public int width;
    public String description;
    public UnitTemplate[] frames;
    public int duration;
}
