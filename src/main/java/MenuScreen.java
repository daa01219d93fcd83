/*
 * Draws and drives an in-game menu of five entries over the game view, with a nested two-entry
 * list opened from the fourth entry. mode 0 shows the main list and mode 1 the nested list.
 * selected indexes whichever list the current mode shows, so every mode change resets it to 0.
 * Confirm presses go through GameFlags.tryUnlock and report success in a dialog. Back either
 * leaves the menu or returns to the main list.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuScreen {
   String[] menuItems = new String[]{"Gấp đôi", "Mua gold", "Thăng cấp", "Trang bị Regulus", "Tẩy điểm"};
   String[] descriptions = new String[]{"#Kinh nghiệm đánh quái，tỉ lệ rơi gold và vật phẩm", "#Có thể nhận đươc 5000 gold", "#Thăng 3 cấp", "#Mua set trang bị regulus", "#Hủy bỏ các điểm thuộc tính và kỹ năng"};
   String[] rankNames = new String[]{"Hiện viên bộ hạ", "Hiên viên bộ thượng"};
   GameScreen game = null;
   /**
    * 0 for the main list, 1 for the nested rank list.
    */
   int mode = 0;
   int selected = 0;
   int page = 0;
   /**
    * Static, so the chosen rank entry is kept at class level; it is set just before tryUnlock(3)
    * runs.
    */
   static int lastSelected = 0;
   private Image background = null;

   public MenuScreen(GameScreen game) {
      this.game = game;
   }

   public void reset() {
      this.selected = 0;
      this.background = GraphicsUtil.loadImage(this.background, "/ui/bg.png");
   }

   public void paint(Graphics g) {
      this.game.paintBackground(g);
      this.game.paintForeground(g);
      // Tile counts add one, so a 240-pixel width gives 240 / 32 + 1 = 8 tiles of 32 pixels and
      // covers any partial tile.
      int w = GameScreen.display.screenWidth / 32 + 1;
      int h = GameScreen.display.screenHeight / 32 + 1;

      for(int i = 0; i < w; ++i) {
         for(int j = 0; j < h; ++j) {
            g.drawImage(this.background, i * 32, j * 32, 0);
         }
      }

      GraphicsUtil.drawMenuList(GameScreen.display, this.menuItems, g, this.selected, 0, 0, GameScreen.display.screenWidth, GameScreen.display.screenHeight, this.mode == 0);
      GameScreen.drawCornerHints(g, 0);
      if(this.mode == 1) {
         // The panel fits every rank name plus 10 pixels of padding and is centred vertically.
         int rankBoxH = this.rankNames.length * this.game.lineHeight + 10;
         GraphicsUtil.drawPanel(g, 0, (GameScreen.display.screenHeight - rankBoxH) / 2, GameScreen.display.screenWidth, rankBoxH, true, 2);

         for(int i = 0; i < this.rankNames.length; ++i) {
            g.drawString(this.rankNames[i], (GameScreen.display.screenWidth - MainCanvas.font.stringWidth(this.rankNames[i])) / 2,
                    (GameScreen.display.screenHeight - rankBoxH) / 2 + 5 + i * this.game.lineHeight, 0);
         }

         // The arrow sits 10 pixels to the right of the centred selected name.
         g.drawImage(GameScreen.arrowImage, GameScreen.display.screenWidth / 2 + MainCanvas.font.stringWidth(this.rankNames[this.selected]) / 2 + 10,
                 (GameScreen.display.screenHeight - rankBoxH) / 2 + 10 + this.selected * this.game.lineHeight, 0);
      }

   }

   public void clearCache() {
      this.game.iconImage = null;
   }

   public void handleKey() {
      // Each case groups several key codes under one action; other codes do nothing, but the keys
      // are still cleared at the end.
      switch(MainCanvas.heldKeys) {
      case 1:
      case 4:
      case 512:
      case 2048:
         if(this.mode == 0) {
            --this.selected;
            // Up and down wrap around within the list that the current mode shows.
            if(this.selected < 0) {
               this.selected = this.menuItems.length - 1;
            }
         } else if(this.mode == 1) {
            --this.selected;
            if(this.selected < 0) {
               this.selected = this.rankNames.length - 1;
            }
         }
         break;
      case 2:
      case 8:
      case 8192:
      case 32768:
         if(this.mode == 0) {
            ++this.selected;
            if(this.selected > this.menuItems.length - 1) {
               this.selected = 0;
            }
         } else if(this.mode == 1) {
            ++this.selected;
            if(this.selected > this.rankNames.length - 1) {
               this.selected = 0;
            }
         }
         break;
      case 16:
      case 32:
      case 4096:
         if(this.mode == 1) {
            lastSelected = this.selected;
            GameFlags.tryUnlock(3);
         } else if(this.selected == 3) {
            if(this.mode == 0) {
               this.selected = 0;
               this.mode = 1;
            }
         } else if(this.selected == 2) {
            // Below levelGate, entry 2 unlocks directly; at or above it, tryUnlock(9) must succeed
            // first.
            if(this.game.player.level >= GameFlags.levelGate) {
               if(GameFlags.tryUnlock(9)) {
                  if(GameFlags.tryUnlock(this.selected)) {
                     StringBuffer buffer = new StringBuffer("Đã mở");
                     buffer.append(this.menuItems[this.selected]);
                     this.game.addDialog(buffer.toString());
                  }

                  this.game.caption = null;
               }
            } else {
               if(GameFlags.tryUnlock(this.selected)) {
                  StringBuffer buffer = new StringBuffer("Đã mở");
                  buffer.append(this.menuItems[this.selected]);
                  this.game.addDialog(buffer.toString());
               }

               this.game.caption = null;
            }
         } else if(GameFlags.tryUnlock(this.selected)) {
            StringBuffer buffer = new StringBuffer("Đã mở");
            buffer.append(this.menuItems[this.selected]);
            this.game.addDialog(buffer.toString());
         }

         // caption is cleared after every confirm press, whichever branch ran.
         this.game.caption = null;
         break;
      case 64:
         // Back from the main list drops the icon image and calls complete; from the nested list
         // it returns to mode 0.
         if(this.mode == 0) {
            this.clearCache();
            this.game.caption = null;
            this.game.complete();
         } else {
            --this.mode;
            this.selected = 0;
         }
         break;
      default:
         break;
      }

      // Clears the keys after handling, so the same press is not read again.
      GameScreen.display.clearKeys();
   }
}
