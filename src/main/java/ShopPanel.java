/*
 * Runs a shop screen, or an inventory screen when built with shopType -1, as a small state machine
 * over the integer state. handleKey reads MainCanvas.heldKeys and moves the cursor for the current
 * state. On confirm or back it calls changeState, which resets the cursor and scroll and builds
 * option menus or confirm text; it closes the panel once the state falls to -1. A second switch
 * after each key then clamps the cursor and copies it into category, items, selectedIndex or
 * quantity. paint draws everything from these same fields: a 5x6 grid of SkillState entries for
 * inventory, or a three-row list of UnitTemplate entries with price, description and gold for a
 * shop. In shop mode the constant STATE_OPTIONS (2) is the quantity step and STATE_QUANTITY (3)
 * the buy confirmation.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 商店面板 (shopType==-1 时作为背包面板使用)
 */
public class ShopPanel {
    /** 商店类型/背包标记 (-1=背包模式) */
    private int shopType;
    /** 无效值常量 */
    private static final int NONE = -1;

    /** 当前状态: 0=分类选择, 1=物品列表; 背包模式 2=操作菜单, 3=数量选择, 4=确认; 商店模式 2=数量选择, 3=确认 */
    private int state;
    /** 游标位置 */
    private int cursor;
    /** 选中的分类 */
    private int category;
    /** 选中的物品索引 */
    private int selectedIndex;
    /** 未使用 */
    private int reserved;
    /** 未使用 */
    private int pendingCount;
    /** 未使用 */
    private int pendingValue = 0;
    /** 选中的数量 */
    private int quantity = 0;
    /** 当前可用操作选项 */
    private String[] options;

    /** 背景图与面板坐标 */
    private Image backgroundImage = null;
    /**
     * Top-left corner of the centred panel; paint and the menus position every element as an
     * offset from these two values.
     */
    private int originX = 0;
    private int originY = 0;

    /** UI图片 */
    private Image bigPanelImage = null;
    private Image priceImage = null;
    private Image cashImage = null;
    private Image selectedTabImage = null;
    private Image tabImage = null;
    private Image numberImage = null;

    /** 滚动偏移 */
    private int scrollOffset = 0;

    /** 物品列表 */
    private Vector items = null;
    /** 确认信息 */
    private String confirmText = null;
    /** 最后选择的操作 */
    private String lastCommand = null;
    /** 选中的物品 */
    private UnitTemplate selectedItem = null;
    /** 文本滚动 */
    private int textScroll = 0;

    /** 游戏画布引用 */
    private GameScreen canvas;

    /**
     * 构造商店面板
     */
    public ShopPanel(GameScreen canvas, int shopType) {
        // The canvas supplies the player, the gold dialogs and the caption, so it must be set
        // before loadImages runs.
        this.canvas = canvas;
        this.shopType = shopType;
        this.state = STATE_CATEGORY;
        // The NONE test comes first because -1 cannot index shopIds; a shop whose shopIds row
        // holds a single category skips tab selection and opens straight on the item list.
        if ((this.shopType != NONE)
                && (ItemTable.shopIds[this.shopType].length == 1))
            this.state = STATE_ITEMS;
        this.cursor = 0;
        this.category = 0;
        this.selectedIndex = 0;
        // Runs last because the inventory list is fetched by this.category, which must already be
        // 0.
        loadImages(this.shopType);
    }

    /** 加载所需图片和列表 */
    public void loadImages(int type) {
        this.backgroundImage = GraphicsUtil.loadImage(this.backgroundImage,
                "/ui/bg.png");
        this.bigPanelImage = GraphicsUtil.loadImage(this.bigPanelImage,
                "/ui/bigUI.png");
        // Centres the panel on screen; for example, a 240-pixel-wide screen and a 176-pixel-wide
        // panel give originX (240-176)/2 = 32. bigPanelImage must be loaded before this line.
        this.originX = (GameScreen.display.screenWidth - this.bigPanelImage
                .getWidth()) / 2;
        this.originY = (GameScreen.display.screenHeight - this.bigPanelImage
                .getHeight()) / 2;
        this.priceImage = GraphicsUtil.loadImage(this.priceImage,
                "/ui/price.png");
        this.cashImage = GraphicsUtil.loadImage(this.cashImage, "/ui/cash.png");
        this.numberImage = GraphicsUtil.loadImage(this.numberImage,
                "/ui/num.png");
        // Inventory mode uses the package tab strips and the player's items of the current
        // category; shop mode uses the shopping tabs and a filtered list.
        if (type == NONE) {
            this.selectedTabImage = GraphicsUtil.loadImage(
                    this.selectedTabImage, "/ui/package_op2.png");
            this.tabImage = GraphicsUtil.loadImage(this.tabImage,
                    "/ui/package_op.png");
            this.items = this.canvas.player
                    .getItemsByCategory(this.category);
        } else {
            this.selectedTabImage = GraphicsUtil.loadImage(
                    this.selectedTabImage, "/ui/shopping_op2.png");
            this.tabImage = GraphicsUtil.loadImage(this.tabImage,
                    "/ui/shopping_op.png");
            // Index 0 of the shop's shopIds row is the first category, which matches category 0
            // set by the constructor.
            this.items = collectItems(ItemTable.shopIds[type][0],
                    type);
        }
    }

    /** 收集商店物品 */
    public Vector collectItems(int typeIndex, int shopIndex) {
        // Keeps each frame of itemTypes[typeIndex] whose showId appears anywhere in
        // shopShowIds[shopIndex], in frame order; the break adds a frame once even if its showId
        // is listed twice, and an empty show list gives an empty Vector.
        Vector result = new Vector(5, 5);
        for (int i = 0; i < ItemTable.itemTypes[typeIndex].frames.length; i++) {
            int found = 0;
            for (int j = 0; j < ItemTable.shopShowIds[shopIndex].length; j++)
                if (ItemTable.shopShowIds[shopIndex][j] == ItemTable.itemTypes[typeIndex].frames[i].showId) {
                    found = 1;
                    break;
                }
            if (found != 0)
                result.addElement(ItemTable.itemTypes[typeIndex].frames[i]);
        }
        return result;
    }

    /** 释放所有图片和列表 */
    public void releaseImages() {
        // Drops every image and the list; after this, loadImages has to run again before paint can
        // draw the panel.
        this.backgroundImage = null;
        this.bigPanelImage = null;
        this.items = null;
        this.priceImage = null;
        this.cashImage = null;
        this.numberImage = null;
        this.selectedTabImage = null;
        this.tabImage = null;
    }

    /** 状态切换 */
    public void changeState(int newState, boolean shopMode) {
        // The state is stored first; each branch then resets the fields that the new state reads,
        // and may move the state again (inventory steps 1 and 3 can shift it by one).
        this.state = newState;
        if (shopMode) {
            // Entering the shop list always starts at the top row.
            if (this.state == STATE_ITEMS) {
                this.scrollOffset = 0;
                this.cursor = 0;
            } else if (this.state == STATE_CATEGORY) {
                this.selectedIndex = 0;
                this.cursor = this.category;
                this.scrollOffset = 0;
            } else if (this.state == STATE_OPTIONS) {
                this.cursor = 1;
                this.quantity = 1;
            }
        } else {
            // Inventory mode clears the menu on every change, so a stale menu is never drawn; only
            // state 2 rebuilds it.
            this.options = null;
            if (this.state == STATE_ITEMS) {
                // With nothing to select, the state drops back to 0 (tabs), which the later
                // branches then handle.
                if (this.items.size() == 0)
                    this.state -= 1;
                this.confirmText = null;
                // Returning from a menu or confirmation restores the grid cell the player was on.
                this.cursor = this.selectedIndex;
            } else if (this.state == STATE_CATEGORY) {
                this.selectedIndex = 0;
                this.cursor = this.category;
                this.scrollOffset = 0;
                this.state = STATE_CATEGORY;
            } else if (this.state == STATE_OPTIONS) {
                // Builds the menu for the selected entry. Any category other than 3 gets "Bán ra"
                // followed by "Giới thiệu"; category 3 gets only "Giới thiệu", which always fills
                // the last slot. For example, a category-1 item gives a two-entry menu with the
                // cursor on "Bán ra".
                SkillState itemRef = (SkillState) this.items
                        .elementAt(this.selectedIndex);
                this.options = null;
                if (ItemTable.itemTypes[itemRef.job].category != 3) {
                    this.options = new String[2];
                    this.options[0] = "Bán ra";
                } else {
                    this.options = new String[1];
                }
                this.options[(this.options.length - 1)] = "Giới thiệu";
                this.cursor = 0;
                this.quantity = 0;
            } else if (this.state == STATE_QUANTITY) {
                SkillState itemRef = (SkillState) this.items
                        .elementAt(this.selectedIndex);
                if ((ItemTable.itemTypes[itemRef.job].category == 0)
                        || (ItemTable.itemTypes[itemRef.job].category == 2)) {
                    this.state += 1;
                    this.quantity = 1;
                    // calcSellPrice reads this.quantity, so quantity has to be set on the line
                    // above before the text is built.
                    this.confirmText = String.valueOf(new StringBuffer(String
                            .valueOf(String
                                    .valueOf(ItemTable.getItemDef(itemRef).name)))
                            .append(" Tổng ").append(
                                    calcSellPrice(this.selectedIndex)).append(
                                    "Gold quyết định？"));
                }
            } else if (this.state == 4) {
                SkillState itemRef = (SkillState) this.items
                        .elementAt(this.selectedIndex);
                // A single unit omits the "*n/个" part, so the text shows only the name and the
                // total.
                if (this.quantity == 1) {
                    this.confirmText = String.valueOf(new StringBuffer(String
                            .valueOf(String
                                    .valueOf(ItemTable.getItemDef(itemRef).name)))
                            .append(" Tổng ").append(
                                    calcSellPrice(this.selectedIndex)).append(
                                    "Gold quyết định？"));
                } else
                    this.confirmText = String.valueOf(new StringBuffer(String
                            .valueOf(String
                                    .valueOf(ItemTable.getItemDef(itemRef).name)))
                            .append(" *").append(this.quantity)
                            .append("/个 ").append(" Tổng ").append(
                                    calcSellPrice(this.selectedIndex)).append(
                                    "Gold quyết định？"));
            }
        }
        // Reached in either mode when back is pressed at state 0. Item images and panel images are
        // released, the canvas icon is cleared, and the canvas is told the panel is finished.
        if (this.state == NONE) {
            ItemTable.clearItemImages();
            releaseImages();
            this.canvas.iconImage = null;
            this.canvas.complete();
        }
    }

    /** 绘制 */
    public void paint(Graphics graphics) {
        // The canvas layers go first and the tiled background goes over them; the +1 covers a
        // partial tile, so a 240-pixel width gives 8 columns and 256 pixels.
        this.canvas.paintBackground(graphics);
        this.canvas.paintForeground(graphics);
        int tileCols = GameScreen.display.screenWidth / 32 + 1;
        int tileRows = GameScreen.display.screenHeight / 32 + 1;
        int col = 0;
        int row = 0;
        for (col = 0; col < tileCols; col++)
            for (row = 0; row < tileRows; row++)
                graphics.drawImage(this.backgroundImage, 32 * col, 32 * row,
                        0);
        graphics
                .drawImage(this.bigPanelImage, this.originX, this.originY, 0);
        int cursorX = 0;
        int cursorY = 0;
        // The inventory layout is three nested rectangles forming a frame, a scroll bar, tabs and
        // a 5-column by 6-row grid of 21-pixel cells, giving 30 visible slots.
        if (this.shopType == NONE) {
            int size = this.items.size();
            graphics.setColor(0);
            graphics
                    .fillRect(this.originX + 34, this.originY + 57, 120, 131);
            graphics.setColor(6574663);
            graphics
                    .fillRect(this.originX + 36, this.originY + 59, 116, 127);
            graphics.setColor(4799539);
            graphics.fillRect(this.originX + 38, this.originY + 61, 112,
                    123);
            // Integer thumb offset: 117 divided by the number of rows plus one, times the top row.
            // For example, 23 items give 23/5+1 = 5 and 117/5 = 23, so scrollOffset 10 (row 2)
            // places the thumb 46 pixels down.
            int scrollBarY = 117 / (this.items.size() / 5 + 1)
                    * (this.scrollOffset / 5);
            graphics.setColor(0);
            graphics
                    .fillRect(this.originX + 144, this.originY + 61 + scrollBarY, 7, 7);
            graphics.fillRect(this.originX + 146, this.originY + 63, 3, 120);
            graphics.setColor(16747265);
            graphics.fillRect(this.originX + 146,
                    this.originY + 63 + scrollBarY, 3, 3);
            graphics.setColor(0);
            for (row = 0; row < 6; row++)
                for (col = 0; col < 5; col++) {
                    graphics.fillRect(this.originX + 38 + 21 * col,
                            this.originY + 60 + row * 21, 20, 20);
                    // The slot index is row*5+col+scrollOffset; cells at or past the list size
                    // stay as empty black squares.
                    if (row * 5 + col + this.scrollOffset < size)
                        ItemTable.drawItem(
                                (SkillState) this.items.elementAt(row * 5 + col
                                        + this.scrollOffset), graphics,
                                this.originX + 40 + col * 21, this.originY + 62
                                        + 21 * row, true);
                    // Records the selected cell relative to the origin, so the highlight and the
                    // option menu can be placed after the loop.
                    if (row * 5 + col + this.scrollOffset == this.selectedIndex) {
                        cursorX = 37 + 21 * col;
                        cursorY = 59 + row * 21;
                    }
                }

            // Only the open tab during tab selection uses the larger 28-pixel frame, shifted up
            // and left so it covers the 13-pixel tab.
            for (col = 0; col < 5; col++)
                if ((col == this.category) && (this.state == STATE_CATEGORY))
                    GraphicsUtil.drawFrame(graphics,
                            this.selectedTabImage, this.originX + 33 + 20 * col,
                            this.originY + 35, 28, 28, col);
                else
                    GraphicsUtil.drawFrame(graphics, this.tabImage,
                            this.originX + 41 + 20 * col, this.originY + 42, 13,
                            13, col);
            if (this.state == STATE_ITEMS) {
                graphics.setColor(11992832);
                graphics.drawRect(this.originX + cursorX, this.originY + cursorY, 22,
                        22);
                graphics.drawRect(this.originX + cursorX + 1, this.originY + cursorY
                        + 1, 20, 20);
            } else if (this.state == STATE_OPTIONS) {
                // The menu opens 10 pixels right of and below the selected cell and is wide enough
                // for four CJK characters. The arrow sits after the highlighted option's text and
                // bobs 0 to 2 pixels, changing every 3 frames.
                int menuX = cursorX + (this.originX + 10);
                int menuY = cursorY + (this.originY + 10);
                GraphicsUtil.drawPanel(graphics, menuX, menuY,
                        4 * MainCanvas.cjkCharWidth + 15,
                        this.canvas.lineHeight * this.options.length + 10, true,
                        3);
                graphics.setColor(0);
                for (row = 0; row < this.options.length; row++)
                    graphics.drawString(this.options[row], menuX + 5, menuY + 5
                            + row * this.canvas.lineHeight, 0);
                graphics
                        .drawImage(
                                GameScreen.arrowImage,
                                menuX
                                        + this.options[this.cursor].length()
                                        * (MainCanvas.cjkCharWidth + 2)
                                        + GameScreen.frameCounter / 3 % 3,
                                menuY + 10 + this.cursor * this.canvas.lineHeight
                                        - 6, 0);
            } else if (this.state == STATE_QUANTITY) {
                // The quantity box is placed so its right edge is at originX+120 and its bottom at
                // originY+110.
                GraphicsUtil.drawPanel(graphics, this.originX + 120 - (MainCanvas.cjkCharWidth * 4
                                + 10), this.originY + 110 - (MainCanvas.fontHeight + 10),
                        MainCanvas.cjkCharWidth * 4 + 10, MainCanvas.fontHeight + 10,
                        true, 2);
                GraphicsUtil.drawText(
                        GameScreen.display,
                        graphics,
                        "@Số lượng/ "
                                .concat(String.valueOf(this.quantity)),
                        this.originX + 120 - (MainCanvas.cjkCharWidth * 4 + 10)
                                + 5,
                        this.originY + 110 - (MainCanvas.fontHeight + 10) + 5, 0);
            } else if ((this.state == 4) && (this.confirmText != null)) {
                // drawConfirm returns the position for the arrow, which bobs like the menu arrow.
                int[] hintPos = GraphicsUtil.drawConfirm(
                        this.canvas, this.confirmText, graphics,
                        this.cursor);
                graphics.drawImage(GameScreen.arrowImage, hintPos[0]
                        + GameScreen.frameCounter / 3 % 3, hintPos[1] - 6, 0);
            }
        } else {
            graphics.setColor(0);
            graphics.fillRect(this.originX + 46, this.originY + 35, 109,
                    21);
            graphics.fillRect(this.originX + 46, this.originY + 57, 109,
                    69);
            graphics.fillRect(this.originX + 35, this.originY + 140, 120,
                    49);
            graphics.setColor(13411656);
            graphics.fillRect(this.originX + 47, this.originY + 36, 107,
                    19);
            graphics.setColor(13746341);
            graphics.fillRect(this.originX + 37, this.originY + 142, 116,
                    45);
            graphics.setColor(16114369);
            graphics.fillRect(this.originX + 39, this.originY + 144, 112,
                    41);
            graphics.setColor(6574663);
            graphics.fillRect(this.originX + 48, this.originY + 59, 105,
                    65);
            graphics.setColor(4928033);
            // The shop name is right-aligned to originX+146; its y is raised by the line height,
            // capped at 18.
            graphics.drawString(ItemTable.shopNames[this.shopType], this.originX
                    + 146
                    - MainCanvas.font.stringWidth(ItemTable.shopNames[this.shopType]),
                    this.originY + 53
                            - (this.canvas.lineHeight > 18 ? 18
                                    : this.canvas.lineHeight), 0);
            // Shops with several categories draw a tab column 18 pixels apart, with the open tab
            // drawn larger on top; single-category shops draw only frame 5 of the selected strip.
            if (ItemTable.shopIds[this.shopType].length != 1) {
                for (col = 0; col < ItemTable.shopIds[this.shopType].length; col++)
                    GraphicsUtil.drawFrame(graphics,
                            this.tabImage, this.originX + 29, this.originY + 38
                                    + 18 * col, 13, 13, col);
                GraphicsUtil.drawFrame(graphics, this.selectedTabImage,
                        this.originX + 23, this.originY + 31 + 18 * this.category,
                        28, 28, this.category);
            } else {
                GraphicsUtil.drawFrame(graphics, this.selectedTabImage,
                        this.originX + 23, this.originY + 31, 28, 28, 5);
            }
            for (row = 0; row < 3; row++) {
                graphics.setColor(4799539);
                graphics.fillRect(this.originX + 50, this.originY + 61 + row
                        * 21, 101, 19);
                graphics.setColor(0);
                graphics.fillRect(this.originX + 49, this.originY + 61 + row
                        * 21, 19, 19);
            }
            this.items.size();
            graphics.setColor(13746341);
            // selectedItem is set only here, when the selected row is visible and the state is not
            // tab selection. buyItem and the buy prompt read it, so they rely on a paint having
            // happened in the current state.
            this.selectedItem = null;
            // Up to three rows are read from scrollOffset, as many as the list holds.
            for (row = 0; row < 3 && row + this.scrollOffset < this.items.size(); row++) {
                UnitTemplate template = (UnitTemplate) this.items
                        .elementAt(row + this.scrollOffset);
                // drawItem takes a SkillState, so a temporary one is built from the template's
                // type and item indices.
                SkillState itemRef = new SkillState(template.typeIndex,
                        template.itemIndex);
                ItemTable.drawItem(itemRef, graphics, this.originX + 51,
                        this.originY + 63 + row * 21, false);
                if ((row + this.scrollOffset == this.selectedIndex)
                        && (this.state != STATE_CATEGORY)) {
                    this.selectedItem = template;
                    graphics.setColor(11992832);
                    graphics.drawRect(this.originX + 48, this.originY + 60
                            + row * 21, 21, 21);
                    graphics.drawRect(this.originX + 49, this.originY + 61
                            + row * 21, 19, 19);
                    graphics.setColor(13746341);
                }
                // A name containing "/" has the width of "#/" added before centring within the
                // 83-pixel name area; for example, a 60-pixel name without "/" is drawn at
                // originX+69+11.
                int nameOffset = 0;
                if (template.name.indexOf("/") != -1)
                    nameOffset = MainCanvas.font.stringWidth("#/");
                GraphicsUtil.drawText(
                        GameScreen.display,
                        graphics,
                        template.name,
                        this.originX + 69
                                + (83 + nameOffset - MainCanvas.font
                                .stringWidth(template.name))
                                / 2,
                        this.originY + 60 + row * 21
                                + (19 - this.canvas.lineHeight) / 2, 0);
            }
            graphics
                    .drawImage(this.priceImage, this.originX + 92, this.originY
                            + 124, 0);
            // Price and description appear only while browsing the list with a visible selection.
            if ((this.selectedItem != null) && (this.state == STATE_ITEMS)) {
                GraphicsUtil.drawNumber(graphics,
                        this.numberImage, this.originX + 121, this.originY + 129,
                        String.valueOf(this.selectedItem.price), 0, false);
                String[] lines = GraphicsUtil.wrapText(
                        ItemTable.describeItem(ItemTable.createItemRef(this.selectedItem.typeIndex,
                                this.selectedItem.itemIndex), true), 110,
                        GameScreen.display);
                // Clipped to the description box. Lines start 41 pixels (the box height) below its
                // top and rise one pixel per paint. The scroll resets after all lines have passed:
                // with lineHeight 16 and 3 lines, that is after (16+2)*3+41 = 95 paints.
                graphics.setClip(this.originX + 39, this.originY + 144, 112,
                        41);
                graphics.setColor(0);
                for (int line = 0; line < lines.length; line++)
                    GraphicsUtil.drawText(
                            GameScreen.display,
                            graphics,
                            lines[line],
                            this.originX + 39,
                            this.originY + 144 + line
                                    * (this.canvas.lineHeight + 2)
                                    - this.textScroll + 41, 0);
                this.textScroll++;
                if (this.textScroll > (this.canvas.lineHeight + 2)
                        * lines.length + 41)
                    this.textScroll = 0;
                // Restores a full-screen clip so that the gold display and the hints are not cut
                // off.
                graphics.setClip(0, 0, GameScreen.display.screenWidth,
                        GameScreen.display.screenHeight);
            }
            graphics.drawImage(this.cashImage, this.originX + 63,
                    this.originY + 192, 0);
            GraphicsUtil.drawRegion(graphics, this.cashImage, 0, 0, 28, 16,
                    2, this.originX + 91, this.originY + 192, 0);
            // Centres the gold digits on originX+91 at 5 pixels per digit; "1234" shifts left by
            // 4*5/2 = 10.
            String goldText = String.valueOf(GameScreen.gold);
            GraphicsUtil.drawNumber(graphics,
                    this.numberImage, this.originX + 91 - goldText
                            .length() * 5 / 2, this.originY + 196,
                    goldText, 0, false);
            // In the shop, state 2 shows the quantity box and state 3 shows the buy prompt, whose
            // total is quantity*price (3 at 50 gold gives 150).
            if (this.state == STATE_OPTIONS) {
                GraphicsUtil.drawPanel(graphics, this.originX + 120 - (MainCanvas.cjkCharWidth * 4
                                + 10), this.originY + 110 - (MainCanvas.fontHeight + 10),
                        MainCanvas.cjkCharWidth * 4 + 10, MainCanvas.fontHeight + 10,
                        true, 2);
                GraphicsUtil.drawText(
                        GameScreen.display,
                        graphics,
                        "@Số lượng/ "
                                .concat(String.valueOf(this.quantity)),
                        this.originX + 120 - (MainCanvas.cjkCharWidth * 4 + 10)
                                + 5,
                        this.originY + 110 - (MainCanvas.fontHeight + 10) + 5, 0);
            } else if (this.state == STATE_QUANTITY) {
                String prompt = String.valueOf(
                        String.valueOf(new StringBuffer("Mua hay không *").append(
                                this.quantity).append("/个 #").append(
                                this.selectedItem.name).append("/ Cần *").append(
                                this.quantity * this.selectedItem.price).append(
                                "Gold/?")));
                int[] hintPos = GraphicsUtil.drawConfirm(this.canvas,
                        prompt, graphics, this.cursor);
                graphics.drawImage(GameScreen.arrowImage, hintPos[0]
                        + GameScreen.frameCounter / 3 % 3, hintPos[1] - 6, 0);
            }
        }
        // Corner hints are drawn last in both modes, so they stay on top.
        GameScreen.drawCornerHints(graphics, 0);
    }

    public void onEnter() {
    }

    /** 购买物品 */
    public void buyItem() {
        // The message is started before the checks, but it is only shown on success.
        StringBuffer message = new StringBuffer(String
                .valueOf(String.valueOf(new StringBuffer("Mua *")
                        .append(this.quantity).append("/Cái#"))));
        message.append(this.selectedItem.name);
        // The contribution requirement is checked before gold; failing it shows a dialog and
        // returns with gold and inventory unchanged.
        if (this.selectedItem.contribution > this.canvas.contribution[0]) {
            this.canvas.addDialog(String.valueOf(new StringBuffer(
                    "Cần").append(this.selectedItem.contribution)
                    .append("Đóng góp")));
            return;
        }
        // The total must not exceed gold (equal is allowed). For example, price 50, quantity 3 and
        // 150 gold succeed and leave 0.
        if (this.selectedItem.price * this.quantity <= GameScreen.gold) {
            GameScreen.gold -= this.selectedItem.price * this.quantity;
            this.canvas.player.addItems(
                    ItemTable.toItemRef(this.selectedItem),
                    this.quantity);
            message.append("/ Thành công");
            this.canvas.addDialog(message.toString());
        } else {
            this.canvas.addDialog("Không đủ gold");
        }
    }

    /** 命令处理 */
    public void handleCommand(String command) {
        // Gold is credited through calcSellPrice with the current quantity; the message recomputes
        // the same value because nothing changes between the two calls.
        if (command.equals("Bán ra")) {
            GameScreen.gold += calcSellPrice(this.selectedIndex);
            this.canvas.addMessage(String.valueOf(new StringBuffer(
                    "Nhận").append(calcSellPrice(this.selectedIndex)).append(
                    "Gold")));
            SkillState itemRef = (SkillState) this.items
                    .elementAt(this.selectedIndex);
            // Categories 0 and 2 lose one entry through consumeOne; other categories remove
            // quantity units by job and level. In both cases selectedIndex steps back by one
            // unless it is already 0.
            if ((ItemTable.itemTypes[itemRef.job].category == 0)
                    || (ItemTable.itemTypes[itemRef.job].category == 2)) {
                this.canvas.player.consumeOne(itemRef);
                if (this.selectedIndex > 0)
                    this.selectedIndex -= 1;
            } else {
                this.canvas.player.removeItems(itemRef.job,
                        itemRef.level, this.quantity);
                if (this.selectedIndex > 0)
                    this.selectedIndex -= 1;
            }
        }
        // The list is reloaded after every command so the grid matches the inventory; category 4
        // gathers item types 8 to 11.
        if (this.category == 4)
            this.items = this.canvas.player
                    .getItemsOf(new int[]{8, 9, 10, 11});
        else
            this.items = this.canvas.player
                    .getItemsByCategory(this.category);
        // Only non-sell commands step the state back here; after a sale, the confirm handler in
        // handleKey moves the state to the list.
        if (!command.equals("Bán ra"))
            changeState(--this.state, false);
    }

    /** 选项处理 */
    public void handleOption(String option) {
        // Stores the option so the confirm step (state 4) can pass it to handleCommand.
        this.lastCommand = option;
        this.confirmText = null;
        SkillState itemRef = (SkillState) this.items
                .elementAt(this.selectedIndex);
        // Stepping back here means handleKey's following ++state lands on state 2 again.
        // changeState(1) and then changeState(2) rebuild the menu with the cursor at 0, so the
        // description dialog appears and the menu reopens.
        if (option.equals("Giới thiệu")) {
            this.canvas.addDialog(ItemTable.describeItem(
                    itemRef, true));
            changeState(--this.state, false);
        } else if (option.equals("Bán ra")) {
            ItemTable.getItemDef(itemRef);
            if (ItemTable.itemTypes[itemRef.job].category == 3) {
                this.canvas.addDialog("Vật phẩm nhiệm vụ không thể bán");
                changeState(--this.state, false);
            }
        }
    }

    /**计算出售价格 */
    int calcSellPrice(int index) {
        // Works on the current list, not the raw inventory, so index must be valid in items.
        SkillState itemRef = (SkillState) this.items
                .elementAt(index);
        UnitTemplate itemDef = ItemTable.getItemDef(itemRef);
        // The number of units is quantity, except for category 0, where it is prereqIds divided by
        // useCount (which must be non-zero). The price is a tenth per unit with integer rounding
        // down: price 120 and quantity 3 give 36; prereqIds 50 and useCount 10 give 5 units and
        // 60.
        int i = 1 * this.quantity;
        if (ItemTable.itemTypes[itemRef.job].category == 0)
            i = itemRef.prereqIds / itemDef.useCount;
        return i * itemDef.price / 10;
    }

    /**计算背包物品的剩余价格 */
    int calcLeftover(int index) {
        // Reads player.inventory directly, so index refers to the inventory order rather than the
        // filtered list. For example, price 100, prereqIds 5 and useCount 10 give 5/10 = 0 and
        // return 100.
        SkillState itemRef = (SkillState) this.canvas.player.inventory
                .elementAt(index);
        UnitTemplate itemDef = ItemTable.getItemDef(itemRef);
        // Integer division runs first, so the subtracted part is a whole multiple of price.
        return itemDef.price - itemRef.prereqIds
                / itemDef.useCount * itemDef.price;
    }

    /** 处理按键 */
    public void handleKey() {
        if (this.shopType == NONE) {
            // Matches the exact key value, so each direction has two accepted codes and a
            // combination of keys matches no case.
            switch (MainCanvas.heldKeys) {
                case 1 /* 上 */:
                case 512 /* 上 */:
                    switch (this.state) {
                        case STATE_CATEGORY:
                            this.cursor -= 1;
                            if (this.cursor < 0)
                                this.cursor = 4;
                            break;
                        case STATE_ITEMS:
                            // Moves up one row, or to slot 0 from the first row. If the cursor
                            // goes above the window, scrollOffset snaps to the start of the
                            // cursor's row: cursor 12 with scroll 10 goes to 7, and scroll becomes
                            // 5.
                            if (this.cursor >= 5) {
                                this.cursor -= 5;
                            } else if (this.cursor > 0)
                                this.cursor = 0;
                            if (this.cursor - this.scrollOffset < 0)
                                this.scrollOffset = this.cursor / 5 * 5;
                            this.selectedIndex = this.cursor;
                            break;
                        case STATE_OPTIONS:
                            this.cursor -= 1;
                            if (this.cursor < 0)
                                this.cursor = (this.options.length - 1);
                            break;
                        case STATE_QUANTITY:
                            // Up raises the count by one, capped at the entry's prereqIds; down
                            // lowers it to a minimum of 1.
                            if (this.cursor < ((SkillState) this.items
                                    .elementAt(this.selectedIndex)).prereqIds)
                                this.cursor += 1;
                            break;
                        default:
                            // In state 4, up and right set the cursor to 0 and down and left set
                            // it to 1; only cursor 1 carries out the stored command.
                            this.cursor = 0;
                    }
                    break;
                case 2 /* 下 */:
                case 32768 /* 下 */:
                    switch (this.state) {
                        case STATE_CATEGORY:
                            this.cursor += 1;
                            if (this.cursor > 4)
                                this.cursor = 0;
                            break;
                        case STATE_ITEMS:
                            // Moves down a row while a full row remains below; otherwise it jumps
                            // to the last item.
                            if (this.cursor < this.items.size() - 5) {
                                this.cursor += 5;
                            } else if (this.cursor < this.items.size() - 1)
                                this.cursor = (this.items.size() - 1);
                            // Past the sixth visible row, the window is moved so the cursor's row
                            // becomes the sixth row: cursor 32 is in row 6, so scroll becomes 5
                            // and shows slots 5 to 34.
                            if (this.cursor - this.scrollOffset > 29)
                                this.scrollOffset = (this.cursor / 5 - 5) * 5;
                            this.selectedIndex = this.cursor;
                            break;
                        case STATE_OPTIONS:
                            this.cursor += 1;
                            if (this.cursor > this.options.length - 1)
                                this.cursor = 0;
                            break;
                        case STATE_QUANTITY:
                            if (this.cursor > 1)
                                this.cursor -= 1;
                            break;
                        default:
                            this.cursor = 1;
                    }
                    break;
                case 4 /* 左 */:
                case 2048 /* 左 */:
                    switch (this.state) {
                        case STATE_CATEGORY:
                            this.cursor -= 1;
                            if (this.cursor < 0)
                                this.cursor = 4;
                            break;
                        case STATE_ITEMS:
                            // Left and right step one slot without wrapping, and reuse the same
                            // window rules as up and down.
                            if (this.cursor > 0)
                                this.cursor -= 1;
                            if (this.cursor - this.scrollOffset < 0)
                                this.scrollOffset = this.cursor / 5 * 5;
                            this.selectedIndex = this.cursor;
                            break;
                        case STATE_OPTIONS:
                            this.cursor -= 1;
                            if (this.cursor < 0)
                                this.cursor = (this.options.length - 1);
                            break;
                        case STATE_QUANTITY:
                            if (this.cursor < ((SkillState) this.items
                                    .elementAt(this.selectedIndex)).prereqIds)
                                this.cursor += 1;
                            break;
                        default:
                            this.cursor = 1;
                    }
                    break;
                case 8 /* 右 */:
                case 8192 /* 右 */:
                    switch (this.state) {
                        case STATE_CATEGORY:
                            this.cursor += 1;
                            if (this.cursor > 4)
                                this.cursor = 0;
                            break;
                        case STATE_ITEMS:
                            if (this.cursor < this.items.size() - 1)
                                this.cursor += 1;
                            if (this.cursor - this.scrollOffset > 29)
                                this.scrollOffset = (this.cursor / 5 - 5) * 5;
                            this.selectedIndex = this.cursor;
                            break;
                        case STATE_OPTIONS:
                            this.cursor += 1;
                            if (this.cursor > this.options.length - 1)
                                this.cursor = 0;
                            break;
                        case STATE_QUANTITY:
                            if (this.cursor > 1)
                                this.cursor -= 1;
                            break;
                        default:
                            this.cursor = 0;
                    }
                    break;
                case 32 /* 确认 */:
                case 16 /* 确认 */:
                case 4096 /* 确认 */:
                    switch (this.state) {
                        // After a confirmed or cancelled command the list is shown again; if the
                        // list is now empty, the tabs are shown instead.
                        case 4:
                            if (this.cursor == 1)
                                handleCommand(this.lastCommand);
                            changeState(STATE_ITEMS, false);
                            if (this.items.size() == 0)
                                changeState(STATE_CATEGORY, false);
                            break;
                        case STATE_OPTIONS:
                            // handleOption runs before the state is advanced, because it may step
                            // the state back itself.
                            handleOption(this.options[this.cursor]);
                            changeState(++this.state, false);
                            break;
                        default:
                            changeState(++this.state, false);
                    }
                    break;
                case 64 /* 返回 */:
                    // Back from state 0 reaches -1, and changeState then closes the panel.
                    changeState(--this.state, false);
                    break;
                default:
                    break;
            }
            // Runs after every call. In state 0 the cursor becomes the category, the list is
            // reloaded and the caption is cleared. In state 1 the caption describes the item under
            // the cursor, which needs a non-empty list; changeState guarantees this by falling
            // back to tabs when the list is empty.
            switch (this.state) {
                case STATE_CATEGORY: {
                    this.category = this.cursor;
                    if (this.category == 4)
                        this.items = this.canvas.player
                                .getItemsOf(new int[]{8, 9, 10, 11});
                    else
                        this.items = this.canvas.player
                                .getItemsByCategory(this.category);
                    this.canvas.caption = null;
                    break;
                }
                case STATE_ITEMS: {
                    this.canvas.showCaption(ItemTable.describeItem(
                            (SkillState) this.items
                                    .elementAt(this.cursor), true), true);
                    break;
                }
                case STATE_OPTIONS:
                    this.canvas.caption = null;
                    break;
                case STATE_QUANTITY:
                    // Keeps the count at least 1 and copies it into quantity for the confirm text.
                    if (this.cursor < 1)
                        this.cursor = 1;
                    this.quantity = this.cursor;
                    break;
            }
        } else {
            switch (MainCanvas.heldKeys) {
                case 1 /* 上 */:
                case 512 /* 上 */:
                case 4 /* 左 */:
                case 2048 /* 左 */:
                    // Each direction moves the cursor by one. In the quantity step (STATE_OPTIONS)
                    // the direction is reversed, so up and left raise the count.
                    if (this.state == STATE_OPTIONS)
                        this.cursor += 1;
                    else
                        this.cursor -= 1;
                    break;
                case 2 /* 下 */:
                case 32768 /* 下 */:
                case 8 /* 右 */:
                case 8192 /* 右 */:
                    if (this.state == STATE_OPTIONS)
                        this.cursor -= 1;
                    else
                        this.cursor += 1;
                    break;
                case 32 /* 确认 */:
                case 16 /* 确认 */:
                case 4096 /* 确认 */:
                    // At the buy prompt, only cursor 1 buys; either choice returns to the list.
                    if (this.state == STATE_QUANTITY) {
                        if (this.cursor == 1)
                            buyItem();
                        changeState(STATE_ITEMS, true);
                    } else {
                        changeState(++this.state, true);
                    }
                    break;
                case 64 /* 返回 */:
                    changeState(--this.state, true);
                    break;
            }
            switch (this.state) {
                case STATE_CATEGORY:
                    // Tabs wrap within the shop's categories, and each move refilters the list for
                    // the item type of the newly selected tab.
                    if (this.cursor >= ItemTable.shopIds[this.shopType].length)
                        this.cursor = 0;
                    else if (this.cursor < 0)
                        this.cursor = (ItemTable.shopIds[this.shopType].length - 1);
                    this.items = collectItems(ItemTable.shopIds[this.shopType][this.cursor],
                            this.shopType);
                    this.category = this.cursor;
                    break;
                case STATE_ITEMS:
                    // Any key in the list restarts the description scroll.
                    this.textScroll = 0;
                    if (this.cursor < 0) {
                        this.cursor = 0;
                    } else if (this.cursor > this.items.size() - 1)
                        this.cursor = (this.items.size() - 1);
                    // Keeps a three-row window: moving below it sets scrollOffset to cursor-2
                    // (scroll 0 and cursor 3 give scroll 1, showing 1 to 3), and moving above it
                    // lowers the offset by one.
                    if (this.cursor > this.scrollOffset + 2) {
                        this.scrollOffset = (this.cursor - 2);
                    } else if (this.cursor <= this.scrollOffset - 1)
                        this.scrollOffset -= 1;
                    this.selectedIndex = this.cursor;
                    break;
                case STATE_OPTIONS:
                    // The quantity has a floor of 1 and no upper limit here.
                    if (this.cursor < 1)
                        this.cursor = 1;
                    this.quantity = this.cursor;
                    break;
                case STATE_QUANTITY:
                    // The prompt cursor wraps between 0 and 1: going below 0 gives 1 and going
                    // above 1 gives 0.
                    if (this.cursor < 0)
                        this.cursor = 1;
                    if (this.cursor > 1)
                        this.cursor = 0;
                    break;
            }

        }
        GameScreen.display.clearKeys();
    }

    /** 状态: 分类选择 */
    private static final int STATE_CATEGORY = 0;
    /** 状态: 物品列表 */
    private static final int STATE_ITEMS = 1;
    /** 状态: 操作菜单 */
    private static final int STATE_OPTIONS = 2;
    /** 状态: 数量选择 */
    private static final int STATE_QUANTITY = 3;
}
