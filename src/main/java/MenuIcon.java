import javax.microedition.lcdui.Image;

/**
 * One image of an .ani file (SpriteSheetData, tag 2): its slot number and resource path.
 */
public final class MenuIcon {
   public short slot;
   public String path;
   public Image icon;
}
