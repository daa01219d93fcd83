/*
 * Runs a two-slot crafting panel: the player picks two materials from a scrolling 5x3 bag grid
 * into slots, then presses a craft button that plays a swap animation, charges gold and adds the
 * result item. handleKey changes state according to mode, while draw both renders and advances the
 * animation one step per call, so the animation's pace follows the draw rate. loadImages must run
 * before draw or handleKey, since it creates slots and bagItems; releaseImages drops the images.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CraftDialog {

  GameScreen screen;
  /**
   * Top-left corner of the centered panel, and every drawing offset below is relative to it.
   */
  int originX;
  int originY;
  private Image bigUiImage;
  private Image frameImage;
  private Image scImage;      // slot frames
  private Image titleImage;   // title bar
  private Image buttonImage;  // button
  private Image buttonBgImage;
  /**
   * Player items whose type is listed in materialTypes; it is fetched again after a successful
   * craft.
   */
  private Vector bagItems = null;
  int selectedSlot = 0;       // 0-1 material slots, 2 craft button
  int confirmChoice = 0;      // yes/no choice of the confirm prompt
  /**
   * Index into bagItems of the bag cursor; scrollOffset is the first visible item and is only ever
   * set to a multiple of 5.
   */
  int bagIndex = 0;
  int mode = 0;               // 0 slots, 1 bag, 2 remove confirm, 3 put-in confirm, 4 quantity
  SkillState[] slots = null;  // the two materials to combine
  int scrollOffset = 0;
  boolean animating = false;  // 是否在播放换位动画
  /**
   * Phases 0 and 1 orbit the slots out and back, 2 slides them together, 3 to 7 flash the screen
   * and craft, and 8 drops the result.
   */
  int animPhase = 0;          // 动画帧
  /**
   * Of these types, only bag items whose job is 8 may be put into a slot.
   */
  int[] materialTypes = new int[] {
      0, 1, 2, 3, 4, 8
  };
  int flashTimer = 0;         // craft button press highlight counter
  /**
   * Set by craft from GameScreen.findFormula; its level sets the gold cost.
   */
  SkillState compoundResult = null;
  int slideY = 0;             // 动画y轴
  int quantity = 0;           // 数量
  /**
   * Phase 0 counts this down from 370 to 0 in steps of 10, and phase 1 counts it back up.
   */
  int angle = 270 + 100;      // 换位动画角度
  /**
   * The start values (0, 20) put slot 1 at y+83 and slot 0 at y+43 around the center, matching the
   * static layout.
   */
  int offsetX = 0;            // 换位动画偏移
  int offsetY = 20;           // 换位动画偏移

  public CraftDialog(GameScreen screen) {
    this.screen = screen;
  }

  /**
   * Clears both slots and the selection each time the panel opens, then centers the panel on the
   * screen.
   */
  public void loadImages() {
    slots = new SkillState[2];
    selectedSlot = 0;
    bigUiImage = GraphicsUtil.loadImage(bigUiImage, "/ui/bigUI.png");
    frameImage = GraphicsUtil.loadImage(frameImage, "/ccshop/hcui.png");
    scImage = GraphicsUtil.loadImage(scImage, "/ccshop/sc.png");
    titleImage = GraphicsUtil.loadImage(titleImage, "/ccshop/titleF.png");
    buttonImage = GraphicsUtil.loadImage(buttonImage, "/ccshop/buttonF.png");
    buttonBgImage = GraphicsUtil.loadImage(buttonBgImage, "/ccshop/buttonbg.png");
    originX = (GameScreen.display.screenWidth - bigUiImage.getWidth()) / 2;
    originY = (GameScreen.display.screenHeight - bigUiImage.getHeight()) / 2;
    bagItems = screen.player.getItemsOf(materialTypes);
  }

  public void drawSlot(Graphics g, int x, int y, int slotIdx) {
    // slotIdx also picks the frame from the 18x18 strip, and the item is drawn 1px inside it.
    GraphicsUtil.drawFrame(g, scImage, x, y, 18, 18, slotIdx);
    if(slots[slotIdx] != null) {
      ItemTable.drawItem(slots[slotIdx], g, x + 1, y + 1, true);
    }
  }

  /**
   * Looks up a formula for the two slot items and charges level*100 gold, so a level 3 result
   * costs 300. Inventory items are removed by passing each slot's prereqIds, which handleKey sets
   * to the chosen quantity. On any failure the slots are kept and false is returned; the result
   * itself is added by draw when the drop animation ends.
   */
  public boolean craft() {
    compoundResult = GameScreen.findFormula(slots[0], slots[1]);
    if(compoundResult == null) {
      screen.addDialog("Tất cả vật phẩm bạn chọn không thể hợp thành");
      return false;
    }
    if(GameScreen.gold >= compoundResult.level * 100) {
      GameScreen.gold -= compoundResult.level * 100;
      screen.addDialog(String.valueOf((new StringBuffer("Hợp thành thành công, tốn *")).append(compoundResult.level * 100).append("/gold")));
      screen.player.removeItems(slots[0].job, slots[0].level, slots[0].prereqIds);
      screen.player.removeItems(slots[1].job, slots[1].level, slots[1].prereqIds);
      slots[0] = null;
      slots[1] = null;
      return true;
    }
    screen.addDialog("Gold không đủ");
    return false;
  }

  public void draw(Graphics g) {
    g.drawImage(bigUiImage, originX, originY, 0);
    g.drawImage(frameImage, originX + 32, originY + 33, 0);
    // Character 0 is color 0, which is black.
    g.setColor('\0');
    g.fillRect(originX + 32, originY + 114, 120, 72);
    g.setColor(0x493c33);
    g.fillRect(originX + 34, originY + 116, 116, 68);
    g.setColor(0x645247);
    g.fillRect(originX + 36, originY + 118, 112, 64);
    g.setColor('\0');
    g.fillRect(originX + 144, originY + 118, 3, 63);
    GraphicsUtil.drawFrame(g, titleImage, originX + 109, originY + 37, 34, 20, 0);
    GraphicsUtil.drawFrame(g, scImage, originX + 102, originY + 63, 18, 18, 2);
    if(!animating) {
      for(int slot = 0; slot < 2; slot++) {
        drawSlot(g, originX + 62, originY + 43 + 40 * slot, slot);
      }

    } else {
      // Midpoint between the two static slot centers (y+52 and y+92), around which the slots
      // orbit.
      int centerX = originX + 62 + 9;
      int centerY = originY + 63 + 9;
      if(animPhase == 0) {
        angle -= 10;
        offsetX = (int)(20D * Math.sin(Math.toRadians(angle)));
        offsetY = (int)(20D * Math.cos(Math.toRadians(angle)));
        // 37 steps from 370 bring the angle to 0.
        if(angle <= 0) {
          animPhase++;
        }
      } else if(animPhase == 1) {
        angle += 10;
        offsetX = (int)(20D * Math.sin(Math.toRadians(angle)));
        offsetY = (int)(20D * Math.cos(Math.toRadians(angle)));
        if(angle >= 270 + 100) {
          animPhase++;
        }
      } else if(animPhase == 2) {
        offsetX = 0;
        // Phase 1 ends at 370 degrees, where offsetY is (int)(20*cos 370°) = 19, so this takes 19
        // frames to reach 0.
        offsetY--;
        if(offsetY == 0) {
          animPhase++;
        }
      } else if(animPhase < 3 || animPhase == 8) {
        if(animPhase == 8) {
          GraphicsUtil.drawFrame(g, scImage, originX + 102, originY + 63 + slideY, 18, 18, 2);
          ItemTable.drawItem(compoundResult, g, originX + 103, originY + 64 + slideY, true);
          slideY += 3;
          // At 3px per frame, the drop stops when slideY reaches 93, after 31 frames.
          if(slideY > 90) {
            animating = false;
            animPhase = 0;
            screen.player.addStack(compoundResult);
            bagItems = null;
            bagItems = screen.player.getItemsOf(materialTypes);
            StringBuffer tip = (new StringBuffer("Chúc mừng bạn *"));
            tip.append(ItemTable.getItemDef(compoundResult.job, compoundResult.level).name);
            screen.addDialog(tip.toString());
          }
        }
      } else {
        // Phase 4 sets no color, so it fills with black from the earlier setColor. Each of these
        // phases fills the whole screen and returns early, skipping the cursor and bag.
        if(animPhase == 3) {
          g.setColor(0xffffff);
        } else if(animPhase == 5) {
          g.setColor('\0');
        } else if(animPhase == 6) {
          g.setColor(0xffffff);
        } else if(animPhase == 7) {
          // If craft fails, animPhase still increments to 1, but animating is false and handleKey
          // sets it back to 0 on the next start.
          if(craft()) {
            slideY = 0;
            offsetX = 0;
            offsetY = 20;
          } else {
            animating = false;
            animPhase = 0;
          }
        }
        animPhase++;
        g.fillRect(0, 0, GameScreen.display.screenWidth, GameScreen.display.screenHeight);
        return;
      }
      if(animPhase <= 7) {
        g.setColor(0x8deeee);
        // frameCounter/2%4 steps the scan line through y offsets 0, 7, 14 and 21, moving every 2
        // frames.
        g.drawLine(originX + 135, originY + 63 + 7 * (GameScreen.frameCounter / 2 % 4), originX + 150, originY + 63 + 7 * (GameScreen.frameCounter / 2 % 4));
      }
      // Slot 1 is drawn at +offset and slot 0 at -offset, so the two always sit opposite each
      // other.
      drawSlot(g, (centerX + offsetX) - 9, (centerY + offsetY) - 9, 1);
      drawSlot(g, (centerX - offsetX) - 9, (centerY - offsetY) - 9, 0);
    }
    int cursorX = 0;
    int cursorY = 0;
    switch(mode) {
      case 0:
        if(selectedSlot == 0) {
          cursorX = originX + 60;
          cursorY = originY + 41;
        } else if(selectedSlot == 1) {
          cursorX = originX + 60;
          cursorY = originY + 81;
        } else if(selectedSlot == 2 && flashTimer <= 0) {
          GraphicsUtil.drawFrame(g, buttonBgImage, originX + 108, originY + 94, 36, 12, 0);
        }
        break;
      case 1:
        int relIndex = bagIndex - scrollOffset;
        // Five columns at a 21px pitch: bagIndex 7 with scrollOffset 0 gives column 2, row 1, at
        // x+78, y+138.
        cursorX = originX + 36 + relIndex % 5 * 21;
        cursorY = originY + 117 + relIndex / 5 * 21;
        break;
    }
    // Set to 3 when crafting starts, so the pressed-button frame shows for 3 draws.
    if(flashTimer > 0) {
      GraphicsUtil.drawFrame(g, buttonBgImage, originX + 108, originY + 94, 36, 12, 1);
      flashTimer--;
    }
    GraphicsUtil.drawFrame(g, buttonImage, originX + 116, originY + 95, 21, 10, 0);
    int bagCount = bagItems.size();
    g.setColor('\0');
    // 15 cells in 5 columns and 3 rows; cells beyond the item count stay empty.
    for(int i = 0; i < 15; i++) {
      g.fillRect(originX + 37 + 21 * (i % 5), originY + 119 + i / 5 * 21, 20, 20);
      if(scrollOffset + i < bagCount) {
        ItemTable.drawItem((SkillState)bagItems.elementAt(scrollOffset + i), g, originX + 38 + i % 5 * 21, originY + 119 + i / 5 * 21, true);
      }
    }
    int scrollY = 118;
    if(bagCount > 15) {
      // Integer division: with 30 items, 58/6 = 9px per row, so scrollOffset 10 moves the thumb
      // down 18px to y+136.
      scrollY += 58 / (bagCount / 5) * (scrollOffset / 5);
    }
    g.setColor('\0');
    g.fillRect(originX + 142, originY + scrollY, 7, 7);
    g.setColor(0xff8b01);
    g.fillRect(originX + 144, originY + scrollY + 2, 3, 3);
    // Mode 3 names the bag item being put in and mode 2 the slot item being removed; drawConfirm
    // returns the point where the bobbing arrow is drawn.
    if(mode == 2 || mode == 3) {
      StringBuffer swapText = (new StringBuffer("Có hay không*"));
      if(mode == 3) {
        swapText.append(ItemTable.getItemDef(((SkillState)bagItems.elementAt(bagIndex)).job, ((SkillState)bagItems.elementAt(bagIndex)).level).name);
        swapText.append("/bỏ vào");
      } else {
        swapText.append(ItemTable.getItemDef(slots[selectedSlot].job, slots[selectedSlot].level).name);
        swapText.append("/gỡ bỏ");
      }
      int wrapped[] = GraphicsUtil.drawConfirm(screen, swapText.toString(), g, confirmChoice);
      g.drawImage(GameScreen.arrowImage, wrapped[0] + 5 + GameScreen.frameCounter / 3 % 3, wrapped[1] - 6, 0);
    }
    // The box cursor shows only in modes 0 and 1, and not while the craft button is selected.
    if((mode != 0 || selectedSlot != 2) && (mode == 0 || mode == 1)) {
      g.setColor(0xb7ff01);
      g.drawRect(cursorX, cursorY, 21, 21);
      g.drawRect(cursorX + 1, cursorY + 1, 19, 19);
    }
    if(mode == 4) {
      // The quantity panel's right edge sits at x+120 and its bottom at y+110.
      GraphicsUtil.drawPanel(g, (originX + 120) - (MainCanvas.cjkCharWidth * 4 + 10), (originY + 110) - (MainCanvas.fontHeight + 10), MainCanvas.cjkCharWidth * 4 + 10, MainCanvas.fontHeight + 10, true, 2);
      GraphicsUtil.drawText(GameScreen.display, g, "@Số mục/ ".concat(String.valueOf(quantity)), ((originX + 120) - (MainCanvas.cjkCharWidth * 4 + 10)) + 5, ((originY + 110) - (MainCanvas.fontHeight + 10)) + 5, 0);
    }
  }

  public void handleKey() {
    // Keys pressed during the animation are thrown away.
    if(animating) {
      GameScreen.display.clearKeys();
      return;
    }
    if(mode == 0) {
      // Matches exact codes, so combined key states are ignored. Keys are cleared at the end, so
      // each press acts once.
      switch(MainCanvas.heldKeys) {
        case 1:
        case 8:
        case 512: 
        case 8192: 
          // Selection wraps through slot 0, slot 1 and the craft button.
          selectedSlot--;
          if(selectedSlot < 0) {
            selectedSlot = 2;
          }
          break;
        case 2:
        case 2048: 
        case 32768: 
        case 4:
          selectedSlot++;
          if(selectedSlot > 2) {
            selectedSlot = 0;
          }
          break;
        case 16:
        case 4096: 
          if(selectedSlot == 2) {
            // Crafting needs both slots filled, and it starts the animation at phase 0 together
            // with the button flash.
            if(slots[0] == null || slots[1] == null) {
              screen.addDialog("Hãy chọn đạo cụ để bỏ vào");
            } else {
              animating = true;
              animPhase = 0;
              flashTimer = 3;
            }
          } else if(slots[selectedSlot] == null) {
            // Opening the bag needs at least two materials. The cursor is clamped in case the bag
            // has shrunk, and the view scrolls back so the cursor is visible.
            if(bagItems == null || bagItems.size() < 2) {
              screen.addDialog("Nguyên liệu trong hành trang không đủ");
              GameScreen.display.clearKeys();
              return;
            }
            if(bagIndex > bagItems.size() - 1) {
              bagIndex = bagItems.size() - 1;
            }
            if(bagIndex - scrollOffset < 0) {
              scrollOffset = 5 * (bagIndex / 5);
            }
            screen.showCaption(ItemTable.describeItem((SkillState)bagItems.elementAt(bagIndex), false), true);
            mode++;
          } else {
            // Choosing an occupied slot asks for confirmation to remove its item.
            mode = 2;
          }
          break;
        case 64:
          screen.complete();
          break;
      }
    } else if(mode == 1) {
      switch(MainCanvas.heldKeys) {
        case 1:
        case 512: 
          // Moving up from the top row leaves the cursor where it was: 3 becomes -2, then 3 again.
          bagIndex -= 5;
          if(bagIndex < 0) {
            bagIndex += 5;
          }
          if(bagIndex - scrollOffset < 0) {
            scrollOffset = 5 * (bagIndex / 5);
          }
          screen.showCaption(ItemTable.describeItem((SkillState)bagItems.elementAt(bagIndex), false), true);
          break;
        case 2:
        case 32768: 
          bagIndex += 5;
          // Moving down past the end jumps to the last item only if it lies on a lower row: with
          // 12 items, 8 goes to 13, is undone to 8, and then becomes 11.
          if(bagIndex >= bagItems.size()) {
            bagIndex -= 5;
            if(bagIndex / 5 < (bagItems.size() - 1) / 5) {
              bagIndex = bagItems.size() - 1;
            }
          }
          // Keeps the cursor within the 3 visible rows: bagIndex 15 scrolls to 5*(3-2) = 5, making
          // its row the bottom one.
          if((bagIndex - scrollOffset) + 1 > 15) {
            scrollOffset = 5 * (bagIndex / 5 - 2);
          }
          screen.showCaption(ItemTable.describeItem((SkillState)bagItems.elementAt(bagIndex), false), true);
          break;
        case 4:
        case 2048: 
          bagIndex--;
          if(bagIndex < 0) {
            bagIndex = 0;
          }
          if(bagIndex - scrollOffset < 0) {
            scrollOffset = 5 * (bagIndex / 5);
          }
          screen.showCaption(ItemTable.describeItem((SkillState)bagItems.elementAt(bagIndex), false), true);
          break;
        case 8:
        case 8192: 
          bagIndex++;
          if(bagIndex >= bagItems.size()) {
            bagIndex--;
          }
          if((bagIndex - scrollOffset) + 1 > 15) {
            scrollOffset = 5 * (bagIndex / 5 - 2);
          }
          screen.showCaption(ItemTable.describeItem((SkillState)bagItems.elementAt(bagIndex), false), true);
          break;
        case 16:
        case 4096: 
          // Only items whose job is 8 go on to quantity entry, which starts at 1.
          if(((SkillState)bagItems.elementAt(bagIndex)).job == 8) {
            mode = 4;
            quantity = 1;
          } else {
            screen.addDialog("Hãy chọn nguyên liệu để hợp thành");
          }
          screen.caption = null;
          break;
        case 64:
          mode = 0;
          screen.caption = null;
          break;
      }
    } else if(mode == 2 || mode == 3) {
      switch(MainCanvas.heldKeys) {
        case 1:
        case 4:
        case 512: 
        case 2048: 
          confirmChoice--;
          if(confirmChoice < 0) {
            confirmChoice = 1;
          }
          break;
        case 2:
        case 8:
        case 8192: 
        case 32768: 
          confirmChoice++;
          if(confirmChoice > 1) {
            confirmChoice = 0;
          }
          break;
        case 16:
        case 4096: 
          // Choice 1 is the one that acts. The new slot item copies the bag item's job and level
          // and carries the quantity in prereqIds.
          if(confirmChoice == 1) {
            if(mode == 3) {
              SkillState bagItem = (SkillState)bagItems.elementAt(bagIndex);
              slots[selectedSlot] = new SkillState(bagItem.job, bagItem.level);
              slots[selectedSlot].prereqIds = quantity;
            } else {
              slots[selectedSlot] = null;
            }
          }
          // Both yes and no return to slot mode and reset the choice.
          mode = 0;
          confirmChoice = 0;
          break;
      }
    } else if(mode == 4) {
      switch(MainCanvas.heldKeys) {
        case 1:
        case 4:
        case 512: 
        case 2048: 
          quantity++;
          // The quantity is capped by countInventoryItem for the selected bag item. Up and left increase
          // it, while down and right decrease it, with a floor of 1.
          if(quantity > screen.player.countInventoryItem((SkillState)bagItems.elementAt(bagIndex))) {
            quantity--;
          }
          break;
        case 2:
        case 8:
        case 8192: 
        case 32768: 
          quantity--;
          if(quantity < 1) {
            quantity = 1;
          }
          break;
        case 16:
        case 4096: 
          // Confirming the quantity moves to the put-in confirmation.
          mode = 3;
          break;
        case 64:
          mode = 0;
          break;
      }
    }
    GameScreen.display.clearKeys();
  }

  public void reset() {
  }

  /**
   * Only the images are dropped; loadImages must run again before the next draw.
   */
  public void releaseImages() {
    bigUiImage = null;
    frameImage = null;
    scImage = null;
    titleImage = null;
    buttonImage = null;
    buttonBgImage = null;
    System.gc();
  }
}
