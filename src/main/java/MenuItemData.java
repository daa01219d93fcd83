import javax.microedition.lcdui.Image;

/**
 * One @typeName block of /option/itemValue.txt: an item type, its image and its items (frames).
 */
public class MenuItemData {

    public String title;
    public int imageIndex;
    public Image image;
    public int category;
    public String imagePath;
    public UnitTemplate[] frames;
    public int tCount;
}
