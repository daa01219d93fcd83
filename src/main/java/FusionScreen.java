/*
 * Runs a two-slot item fusion panel: loadImages loads the artwork, centres the panel on the
 * background and lists the player's job 6 and job 9 items. handleKey reads MainCanvas.heldKeys to
 * move through the state field: choosing a slot or the fuse button, browsing the inventory, and
 * confirm dialogs for removing or placing an item. It also starts the animation. Each paint call
 * draws the panel and advances the animation one step; near its end paint calls fuseItems, which
 * consumes both materials and yields a job 6 item that is added to the inventory. releaseImages
 * drops the images, so loadImages must run again before paint.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FusionScreen
{

    GameScreen game;
    int originX;
    int originY; //position of bg
    private Image bgImage; //background image
    private Image hcImage; //material board image
    private Image scImage;
    private Image titleImage;
    private Image buttonImage;
    private Image buttonBgImage;
    /**
     * Inventory items whose job is in slotTypes, as returned by getItemsOf; itemCursor and
     * scrollTop index into it, and it is rebuilt in loadImages and after each fusion so consumed
     * materials drop out.
     */
    private Vector items = null;
    /**
     * Selection in state 0: 0 and 1 are the two slots and 2 is the fuse button; moving wraps
     * around in both directions.
     */
    int cursor = 0;
    /**
     * Choice in the confirm dialogs of states 2 and 3: 1 accepts and 0 declines; it is set back to
     * 0 whenever a choice returns to state 0.
     */
    int confirmSel = 0;
    int itemCursor = 0;
    int state = 0; //0: dang chon item; 1: dang chon item trong hanh trang; 2: cho chap nhan; 3: cho chap nhan bo vao
    SkillState[] slots = null; //materials
    /**
     * Index of the first item shown in the five-by-three grid; it only takes multiples of 5, so
     * the grid scrolls a whole row at a time.
     */
    int scrollTop = 0;
    boolean animating = false;
    /**
     * Animation phase used by paint: 0 and 1 swing the slots round the centre and back, 2 closes
     * them together, 3 fuses, and 8 drops the result; values up to 7 also draw the moving line.
     */
    int animStep = 0;
    /**
     * Jobs accepted as materials; the same array filters the inventory list, and fusion needs one
     * slot of each.
     */
    int[] slotTypes =
    {
        6, 9
    };

    public void loadImages()
    {
        // A fresh array, so materials placed before the screen was last left no longer show in the
        // slots.
        slots = new SkillState[2];
        cursor = 0;
        bgImage = GraphicsUtil.loadImage(bgImage, "/ui/bigUI.png");
        hcImage = GraphicsUtil.loadImage(hcImage, "/ccshop/hcui.png");
        scImage = GraphicsUtil.loadImage(scImage, "/ccshop/sc.png");
        titleImage = GraphicsUtil.loadImage(titleImage, "/ccshop/titleF.png");
        buttonImage = GraphicsUtil.loadImage(buttonImage, "/ccshop/buttonF.png");
        buttonBgImage = GraphicsUtil.loadImage(buttonBgImage, "/ccshop/buttonbg.png");
        // Centres the panel from the background's size; every other position drawn is an offset
        // from this origin.
        originX = (GameScreen.display.screenWidth - bgImage.getWidth()) / 2;
        originY = (GameScreen.display.screenHeight - bgImage.getHeight()) / 2;
        items = game.player.getItemsOf(slotTypes);
    }

    public FusionScreen(GameScreen game)
    {
        this.game = game;
    }

    public void drawSlot(Graphics g, int x, int y, int index)
    {
        // The frame index equals the slot index, so the two slots use different frames of the same
        // strip.
        GraphicsUtil.drawFrame(g, scImage, x, y, 18, 18, index);
        if (slots[index] != null)
            ItemTable.drawItem(slots[index], g, x + 1, y + 1, false);
    }
    int shakeTicks = 0;
    SkillState resultItem = null;

    /**
     * Builds the result from the level of the job 9 material and a roll, as a job 6 item at level
     * 1 + idx * 3 + that level. It then removes one of each material from the inventory and
     * empties both slots, and it returns true in every case.
     */
    public boolean fuseItems()
    {
        for (int i = 0; i < 2; i++)
        {
            if (slots[i].job == 9)
            {
                int idx = 0;
                int rand = GraphicsUtil.random(100);
                // Roll bands: below 30 gives idx 0, 30 to 54 gives 1, 55 to 74 gives 2, 75 to 84
                // gives 3, 85 to 94 gives 4, and 95 to 99 gives 5.
                if (rand >= 30)
                {
                    if (rand < 55)
                    {
                        idx = 1;
                    }
                    else if (rand < 75)
                    {
                        idx = 2;
                    }
                    else if (rand < 85)
                    {
                        idx = 3;
                    }
                    else if (rand < 95)
                    {
                        idx = 4;
                    }
                    else if (rand < 100)
                    {
                        idx = 5;
                    }
                }
                // For example, a roll of 60 (idx 2) with a level 1 material gives level 1 + 6 + 1
                // = 8; the loop stops at the first job 9 slot.
                resultItem = ItemTable.createItemRef(6, 1 + idx * 3 + slots[i].level);
                break;
            }
        }
        // Both consumes run before the slots are nulled, since they need the item references.
        game.player.consumeOne(slots[0]);
        game.player.consumeOne(slots[1]);
        slots[0] = null;
        slots[1] = null;
        return true;
    }
    int fallY = 0;
    /**
     * Starts 10 above a full turn, so the first decrement in paint lands on 360, the resting
     * position; step 1 climbs back to this value, so the next fusion starts the same way.
     */
    int angle = 360 + 10;
    int swayX = 0;
    /**
     * Half the 40-pixel gap between the two slot rows; step 3 restores it for the next run.
     */
    int swayY = 20;

    public void paint(Graphics g)
    {
        g.drawImage(bgImage, originX, originY, 0);
        g.drawImage(hcImage, originX + 32, originY + 33, 0);
        g.setColor(0x00000000);
        // Layered rectangles form the bordered inventory area; the black strip at x + 144 is the
        // track the scroll thumb moves along.
        g.fillRect(originX + 32, originY + 114, 120, 72);
        g.setColor(0x00493C33);
        g.fillRect(originX + 34, originY + 116, 116, 68);
        g.setColor(0x00645247);
        g.fillRect(originX + 36, originY + 118, 112, 64);
        g.setColor(0x00000000);
        g.fillRect(originX + 144, originY + 118, 3, 63);
        GraphicsUtil.drawFrame(g, titleImage, originX + 109, originY + 37, 34, 20, 1);
        // Result slot on the right, drawn with frame 2; step 8 draws the same frame falling from
        // here.
        GraphicsUtil.drawFrame(g, scImage, originX + 102, originY + 63, 18, 18, 2);
        if (!animating)
        {
            for (int i = 0; i < 2; i++)
            {
                drawSlot(g, originX + 62, originY + 43 + i * 40, i);
            }
        }
        else
        {
            // x, y is the midpoint between the resting slots (centres at 43 + 9 and 83 + 9,
            // averaging 63 + 9), and the animation turns them about it.
            int delta = 20;
            int x = originX + 62 + 9;
            int y = originY + 63 + 9;
            if (animStep == 0)
            {
                angle -= 10;
                // With delta 20 at angle 360, swayX is 0 and swayY is 20, which puts slot 1 at
                // originY + 83 and slot 0 at originY + 43, the same places used when idle.
                swayX = (int) (delta * Math.sin(Math.toRadians(angle)));
                swayY = (int) (delta * Math.cos(Math.toRadians(angle)));
                // The angle falls by 10 per call from 370 to exactly 0, taking 37 calls, and then
                // step 1 turns the slots back the other way.
                if(angle <= 0)
                    animStep ++;
            }
            else if (animStep == 1)
            {
                angle += 10;
                swayX = (int) (delta * Math.sin(Math.toRadians(angle)));
                swayY = (int) (delta * Math.cos(Math.toRadians(angle)));
                // Stops at 370, where the integer casts leave swayX at 3 and swayY at 19 (20 times
                // cos 10 degrees is about 19.7).
                if(angle >= 360 + 10)
                    animStep ++;
            }
            else if (animStep == 2)
            {
                swayX = 0;
                // Closes the slots one pixel per call; because swayY starts this step at 19, it
                // reaches exactly 0 and both slots overlap at the centre.
                swayY --;
                if(swayY == 0)
                    animStep ++;
            }
            else if (animStep == 3)
            {
                // Whichever branch runs, animStep ends at 8 for the drop phase; the resets put the
                // falling result and the slot offsets back at their start.
                if (fuseItems())
                {
                    fallY = 0;
                    swayX = 0;
                    swayY = 20;
                }
                else
                {
                    animating = false;
                    animStep = 0;
                }
                animStep = 8;
            }
            else if(animStep == 8)
            {
                GraphicsUtil.drawFrame(g, scImage, originX + 102, originY + 63 + fallY, 18, 18, 2);
                ItemTable.drawItem(resultItem, g, originX + 103, originY + 63 + 1 + fallY, false);
                // Falls 3 pixels per call; once past 90 (after 31 calls, at 93) the result is
                // added to the inventory and the list is rebuilt.
                fallY += 3;
                if (fallY > 90)
                {
                    animating = false;
                    animStep = 0;
                    game.player.addItems(resultItem, 1);
                    items = null;
                    items = game.player.getItemsOf(slotTypes);
                    StringBuffer str = new StringBuffer("Chúc mừng bạn *");
                    str.append(ItemTable.getItemDef(resultItem.job, resultItem.level).name);
                    // The dialog names the new item through its definition, looked up by job and
                    // level.
                    game.addDialog(str.toString());
                }
            }
            if(animStep <= 7)
            {
                g.setColor(0x00FF389B);
                // The line's y steps through 0, 7, 14 and 21 pixels below the result slot,
                // advancing every two counts of GameScreen.frameCounter.
                g.drawLine(originX + 135, originY + 63 + 7 * ((GameScreen.frameCounter / 2) % 4), originX + 150, originY + 63 + 7 * ((GameScreen.frameCounter / 2) % 4));
            }
            // Slot 1 is offset by plus sway and slot 0 by minus sway, so they stay opposite each
            // other around the centre; in step 8 both slots are already empty and only their
            // frames show.
            drawSlot(g, x + swayX - 9, y + swayY - 9, 1);
            drawSlot(g, x - swayX - 9, y - swayY - 9, 0);
        }
        int cursorX = 0;
        int cursorY = 0;
        switch (state)
        {
            case 0:
                if (cursor == 0)
                {
                    cursorX = originX + 60;
                    cursorY = originY + 41;
                }
                else if (cursor == 1)
                {
                    cursorX = originX + 60;
                    cursorY = originY + 81;
                }
                else if (cursor == 2 && shakeTicks <= 0)
                {
                    // The button highlight shows only while shakeTicks is not showing a press.
                    GraphicsUtil.drawFrame(g, buttonBgImage, originX + 108, originY + 94, 36, 12, 0);
                }
                break;
            case 1:
                // Places the cursor cell from the item's position relative to scrollTop, in a
                // five-column grid with a 21-pixel pitch: itemCursor 12 with scrollTop 5 gives
                // visible index 7, column 2, row 1.
                cursorX = originX + 36 + ((itemCursor - scrollTop) % 5) * 21;
                cursorY = originY + 117 + ((itemCursor - scrollTop) / 5) * 21;
                break;
        }
        if (shakeTicks > 0)
        {
            // The pressed button frame shows for shakeTicks calls after a fusion starts, counting
            // down once per paint.
            GraphicsUtil.drawFrame(g, buttonBgImage, originX + 108, originY + 94, 36, 12, 1);
            shakeTicks--;
        }
        GraphicsUtil.drawFrame(g, buttonImage, originX + 116, originY + 95, 21, 10, 1);
        int size = items.size();
        // Always draws 15 cells (three rows of five) and fills an item only where the list has an
        // entry at scrollTop + i.
        for (int i = 0; i < 15; i++)
        {
            g.fillRect(originX + 37 + 21 * (i % 5), originY + 119 + (i / 5) * 21, 20, 20);
            if (scrollTop + i < size)
            {
                ItemTable.drawItem((SkillState) items.elementAt(scrollTop + i), g, originX + 38 + (i % 5) * 21, originY + 119 + (i / 5) * 21, true);
            }
        }
        int barY = 118;
        if(size > 15)
            barY += (58 / (size / 5)) * (scrollTop / 5);
        g.setColor(0x00000000);
        g.fillRect(originX + 142, originY + barY, 7, 7);
        g.setColor(0x00FF8B01);
        g.fillRect(originX + 144, originY + barY + 2, 3, 3);
        if (state == 2 || state == 3)
        {
            StringBuffer str = new StringBuffer("Có bỏ *");
            if (state == 3)
            {
                // State 3 names the inventory item about to go in; state 2 names the item already
                // in the selected slot.
                str.append(ItemTable.getItemDef(((SkillState) items.elementAt(itemCursor)).job, ((SkillState) items.elementAt(itemCursor)).level).name);
                str.append("/vào không");
            }
            else
            {
                str.append(ItemTable.getItemDef(slots[cursor].job, slots[cursor].level).name);
                str.append("/gỡ bỏ");
            }
            int[] pos = GraphicsUtil.drawConfirm(game, str.toString(), g, confirmSel);
            // The arrow bobs 0 to 2 pixels beside the position returned by drawConfirm.
            g.drawImage(GameScreen.arrowImage, pos[0] + 5 + (GameScreen.frameCounter / 3) % 3, pos[1] - 6, 0);
        }
        // The rectangle cursor appears in states 0 and 1, except in state 0 on the button, which
        // has its own highlight.
        if ((state != 0 || cursor != 2) && (state == 0 || state == 1))
        {
            g.setColor(0x00B7FF01);
            g.drawRect(cursorX, cursorY, 21, 21);
            g.drawRect(cursorX + 1, cursorY + 1, 19, 19);
        }
    }

    public void handleKey()
    {
        if(animating) // check if update it was in animation, then ignore all keys
        {
            GameScreen.display.clearKeys();
            return;
        }
        if (state == 0)
        {
            // heldKeys is matched against single bits, so a combination of bits matches no case
            // and is ignored; the keys are cleared afterwards, so one press acts once.
            switch (MainCanvas.heldKeys)
            {
                case 1 << 9:
                case 1 << 3:
                case 1 << 0:
                case 1 << 13:
                    --cursor;
                    if (cursor < 0)
                    {
                        cursor = 2;
                    }
                    break;
                case 1 << 11:
                case 1 << 1:
                case 1 << 2:
                case 1 << 15:
                    ++cursor;
                    if (cursor > 2)
                    {
                        cursor = 0;
                    }
                    break;
                case 1 << 12:
                case 1 << 4:
                    if (cursor != 2)
                    {
                        if (slots[cursor] != null)
                        {
                            // A filled slot asks to remove its item instead of opening the
                            // inventory.
                            state = 2;
                            break;
                        }
                        // Two materials are needed, so fewer than two listed items stops here;
                        // keys are cleared before the early return because the clearKeys at the
                        // end is skipped.
                        if (items == null || items.size() < 2)
                        {
                            game.addDialog("Nguyên liệu trong hành trang không đủ");
                            GameScreen.display.clearKeys();
                            return;
                        }
                        // Goes from state 0 to 1, browsing the inventory from the first item,
                        // which the caption describes.
                        itemCursor = 0;
                        scrollTop = 0;
                        game.showCaption(ItemTable.describeItem((SkillState) items.elementAt(itemCursor), false), true);
                        ++state;
                        break;
                    }
                    else
                    {
                        if (slots[0] != null && slots[1] != null)
                        {
                            // Only a job 6 and job 9 pair, in either order, starts the animation;
                            // shakeTicks 3 shows the pressed button for three paints.
                            if(slots[0].job == 6 && slots[1].job == 9 || slots[0].job == 9 && slots[1].job == 6)
                            {
                                animating = true;
                                animStep = 0;
                                shakeTicks = 3;
                                break;
                            }
                            else if(slots[0].job == 6)
                                game.addDialog("Thiếu quỷ kinh，không thể hợp thành");
                            else if(slots[0].job == 9)
                                game.addDialog("Thiếu trứng pet，không thể hợp thành");
                            break;
                        }
                        // Reached when either slot is empty.
                        game.addDialog("Hãy bỏ đạo cụ vào");
                    }
                    break;
                case 1 << 6:
                    game.complete();
                    break;
            }
        }
        else if (state == 1)
        {
            switch (MainCanvas.heldKeys)
            {
                case 1 << 9:
                case 1 << 0:
                {
                    // Moving up a row below 0 is undone; if the cursor goes above scrollTop, the
                    // view scrolls to the start of the cursor's row.
                    itemCursor -= 5;
                    if (itemCursor < 0)
                    {
                        itemCursor += 5;
                    }
                    if (itemCursor - scrollTop < 0)
                    {
                        scrollTop = (itemCursor / 5) * 5;
                    }
                    game.showCaption(ItemTable.describeItem((SkillState) items.elementAt(itemCursor), false), true);
                    break;
                }
                case 1 << 1:
                case 1 << 15:
                {
                    itemCursor += 5;
                    if (itemCursor >= items.size())
                    {
                        itemCursor -= 5;
                        // Moving down a row past the end is undone, but if a shorter last row
                        // exists the cursor jumps to the last item: with 13 items, itemCursor 8
                        // goes to 13, back to 8, then to 12.
                        if (itemCursor / 5 < (items.size() - 1) / 5)
                            itemCursor = items.size() - 1;
                    }
                    if (itemCursor - scrollTop > 14)
                    {
                        // Scrolls so that the cursor's row becomes the bottom visible row:
                        // itemCursor 16 is in row 3, so scrollTop becomes 5 and the cursor shows
                        // at visible index 11.
                        scrollTop = (itemCursor / 5 - 2) * 5;
                    }
                    game.showCaption(ItemTable.describeItem((SkillState) items.elementAt(itemCursor), false), true);
                    break;
                }
                case 1 << 2:
                case 1 << 11:
                    --itemCursor;
                    if (itemCursor < 0)
                    {
                        itemCursor = 0;
                    }
                    if (itemCursor - scrollTop < 0)
                    {
                        scrollTop = (itemCursor / 5) * 5;
                    }
                    game.showCaption(ItemTable.describeItem((SkillState) items.elementAt(itemCursor), false), true);
                    break;
                case 1 << 3:
                case 1 << 13:
                    ++itemCursor;
                    if (itemCursor >= items.size())
                    {
                        --itemCursor;
                    }
                    if (itemCursor - scrollTop > 14)
                    {
                        scrollTop = (itemCursor / 5 - 2) * 5;
                    }
                    game.showCaption(ItemTable.describeItem((SkillState) items.elementAt(itemCursor), false), true);
                    break;
                case 1 << 12:
                case 1 << 4:
                    // Goes on to confirm placing the item; the slot to fill is still the one
                    // cursor chose in state 0.
                    state = 3;
                    game.caption = null;
                    break;
                case 1 << 6:
                    state = 0;
                    game.caption = null;
                    break;
            }
        }
        else if (state == 2 || state == 3)
        {
            switch (MainCanvas.heldKeys)
            {
                case 1 << 9:
                case 1 << 2:
                case 1 << 0:
                case 1 << 11:
                    // Two options, wrapping between 0 and 1.
                    confirmSel--;
                    if (confirmSel < 0)
                    {
                        confirmSel = 1;
                    }
                    break;
                case 1 << 13:
                case 1 << 1:
                case 1 << 3:
                case 1 << 15:
                    confirmSel++;
                    if (confirmSel > 1)
                    {
                        confirmSel = 0;
                    }
                    break;
                case 1 << 12:
                case 1 << 4:
                    if (confirmSel == 1)
                    {
                        if (state == 3)
                        {
                            SkillState item = (SkillState)items.elementAt(itemCursor);
                            // A job 6 item at level 0 goes in only with progress of at least 20, a
                            // job 9 item goes in at any level, and any other item is refused with
                            // a dialog.
                            if (item.job == 6 && item.level == 0)
                                if (item.progress < 20)
                                    game.addDialog("Trứng pet nuôi dưỡng không đủ，không thể nở");
                                else
                                    slots[cursor] = item;
                            else if (item.job == 9)
                                slots[cursor] = item;
                            else
                                game.addDialog("Không thể bỏ pet vào");
                        }
                        else
                        {
                            slots[cursor] = null;
                        }
                        // Accepting, whether the item was placed or refused, returns to state 0
                        // with the inventory view reset.
                        confirmSel = 0;
                        state = 0;
                        itemCursor = 0;
                        scrollTop = 0;
                        break;
                    }
                    // Declining a placement returns to browsing at the same item; declining a
                    // removal returns to state 0.
                    if (state == 3)
                    {
                        state = 1;
                    }
                    else
                    {
                        confirmSel = 0;
                        state = 0;
                    }
                    break;
            }
        }
        GameScreen.display.clearKeys();
    }

    public void onPause()
    {
    }

    public void releaseImages()
    {
        // Once these are null, loadImages must run again before paint draws with them.
        bgImage = null;
        hcImage = null;
        scImage = null;
        titleImage = null;
        buttonImage = null;
        buttonBgImage = null;
        System.gc();
    }
}
