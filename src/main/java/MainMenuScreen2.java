/*
 * Runs the in-game pause menu. paint() draws the game scene, a tiled backdrop and the active tab.
 * onKey() routes one key press per call: first to the skill detail or inlay popup when listMode or
 * inlayMode is set, otherwise by state to the tab picker or one of the five tab handlers. enter()
 * must run before the first paint, because it loads the backdrop and panel images and derives
 * panelX and panelY from the panel size. Each tab has an open method that loads its images and
 * resets its cursors, and a close method that drops them. The cursor, subCursor, mode, subStep and
 * taskList fields are reused by several tabs and popups, so their meaning depends on which one is
 * active.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen pause menu with five tabs (character, items, skill tree, tasks, options), driven by
 * state: -1 is the tab picker, 0..4 is the open tab. listMode and inlayMode are popups that take
 * over input before state is consulted.
 */
public class MainMenuScreen2 {
    private GameScreen mainCanvas;
    /**
     * Selects what paint and onKey serve. -1 is the tab picker with its animation; 0..4 is the
     * open tab, copied from menuIndex when confirm is pressed in the picker.
     */
    private int state = -1;
    /**
     * Step within the current tab. Character tab: 0 browsing stats, 1 allocation prompt. Items
     * tab: 0 browsing, 1 action menu, 3 shortcut-key picker. Skill tab: 0 browsing the tree, 1
     * popup menu. Options tab: 0 main list, 1 chosen entry, 2 quick-save purchase prompt.
     */
    private int mode = 0;
    /**
     * Shared cursor whose range depends on the active screen. It is 0..3 on the stat rows, 0..1 on
     * yes/no prompts, 0..4 on the options list, a row of the side-task list, and the selected
     * skill id on the skill tree.
     */
    private int cursor = 0;
    private Image bgImage = null;
    private Image panelImage = null;
    /**
     * Index of the first item shown in the 3x5 item grid. It is always set to a multiple of 5, so
     * the grid scrolls by whole rows.
     */
    private int listOffset = 0;
    private Animation menuAnim = null;
    /**
     * Animation played in the picker: 6 at entry, 5 after any key, 7 when backing out. Values 0..4
     * are the resting animation of the tab at menuIndex.
     */
    int animId = 0;
    /**
     * Paint-call counter for animId. The frame drawn is animTick / 3, so each animation frame
     * stays on screen for three paints.
     */
    int animTick = 0;
    /**
     * Top-left corner of the centred panel image. Every tab draws its boxes at fixed offsets from
     * panelX and panelY.
     */
    int panelX = 0;
    int panelY = 0;
    private Image iconsImage = null;
    private Image statFont = null;
    private Image numFont = null;
    private Image cashImage = null;
    private Image op2Image = null;
    private Image opImage = null;
    private Image mainImage = null;
    /**
     * Category tab of the items screen, 0..4. It wraps at both ends when moved on the tab row.
     */
    private int tabIndex = 0;
    /**
     * Items shown in the item grid. It is rebuilt from the player after every action that can add,
     * remove or reorder items.
     */
    private Vector itemList = null;
    /**
     * Index into player.equipment, laid out as a 3-row by 2-column grid, so moving up or down
     * changes it by 2 and the range is 0..5.
     */
    private int slotCursor = 0;
    /**
     * Absolute index into itemList, not into the visible grid. The cell on screen is itemCursor -
     * listOffset, counted row by row in rows of 5.
     */
    private int itemCursor = 0;
    /**
     * Where items-tab input goes: 0 is the category tab row, 1 the equipment grid, 2 the item
     * grid.
     */
    private int focusArea = 0;
    /**
     * Item the current actions, captions and comparisons apply to. It is an itemList entry, an
     * equipped item, or the item whose columns the skill detail panel edits.
     */
    private SkillState selectedItem = null;
    /**
     * Labels of the open popup menu. The action handlers compare the chosen label text, so a label
     * changed here must be changed in onSubMenuSelect or onSubMenuAction as well.
     */
    private String[] menuLabels = null;
    private Image skillPointImage = null;
    /**
     * Position handed to SkillTable.drawTree. Each paint moves it halfway toward currentPos, so
     * the tree slides while the two differ.
     */
    private int[] targetPos = { 100, 100 };
    /**
     * Position targetPos eases toward. While posMoving is set, it is pinned every frame to the
     * centre of the tree area.
     */
    private int[] currentPos = new int[2];
    /**
     * True while the skill tree slides in after openSkillPoints. paintSkillPoints clears it once
     * targetPos has reached currentPos.
     */
    public boolean posMoving = false;
    /**
     * The skill at cursor in the skill tab. Its description fills skillLines.
     */
    private SkillData selectedSkill = null;
    /**
     * Neighbour found by an arrow key on the tree. moveToSkill adopts it as the new selection.
     */
    private SkillData nextSkill = null;
    /**
     * Second cursor. It holds the first visible row in the task tab, the chosen entry in the
     * options tab, and the highlighted line of the skill tab popup.
     */
    private int subCursor = 0;
    /**
     * Description of selectedSkill, wrapped to 108 pixels. It scrolls upward through the lower box
     * of the skill tab.
     */
    private String[] skillLines = null;
    /**
     * Pixels the skill description has scrolled. It grows by one per paint and wraps back to 0.
     */
    private int scrollTick = 0;
    private Image taskFont = null;
    /**
     * Number of side-task rows that fit in the 76-pixel list box.
     */
    private int linesPerPage = 0;
    /**
     * Pixel height of one side-task row. This is the task tab's own value, separate from
     * mainCanvas.lineHeight.
     */
    private int lineHeight = 0;
    private boolean currentTaskFocused = true;
    private Image hintImage = null;
    private Image optionImage = null;
    private Image optionBtnImage = null;
    private Image optionsImage = null;
    private final int tabBag = 1;
    private final int tabMain = 0;
    private final int tabSkill = 2;
    private final int tabTask = 3;
    private final int tabOption = 4;
    /**
     * Tab highlighted in the picker. Confirm copies it into state.
     */
    private int menuIndex = 0;
    int selectedIndex = 0;
    /**
     * Set while the skill detail panel is open. The panel then replaces the current tab in both
     * paint and onKey.
     */
    private boolean listMode = false;
    /**
     * Set while the inlay popup is open. It takes input ahead of the items tab, which still paints
     * beneath it.
     */
    private boolean inlayMode = false;
    /**
     * Item list of whichever popup is open: type 10 items in the inlay popup, type 11 books in the
     * skill detail panel.
     */
    private Vector taskList = null;
    /**
     * First visible index of the popup grid, kept at a multiple of 5.
     */
    private int taskScroll = 0;
    /**
     * Absolute index into taskList of the highlighted popup cell.
     */
    private int taskCursor = 0;
    /**
     * Size of taskList at its last rebuild. The grids stop drawing cells at this count.
     */
    private int taskCount = 0;
    /**
     * Column 0..2 chosen in the skill detail panel. It also sets the cost and success threshold
     * for opening that column.
     */
    private int skillIndex = 0;
    /**
     * Step of the active popup. In the inlay popup 0 is browsing and 1 is the 300-gold confirm.
     * In the skill detail panel 0 picks a column, 1 confirms opening it, 2 browses books and 3
     * confirms learning.
     */
    private int subStep = 0;
    private Image kaiqiImage = null;
    private Image slvImage = null;
    /**
     * Text lines of the active view: accepted side-task names in the task tab, and either the
     * three save-slot labels or the wrapped help page in the options tab.
     */
    private String[] helpLines = null;
    /**
     * Task ids in the same order as helpLines while the task tab is open.
     */
    private int[] taskIds = null;
    private String[] tabLabels;
    /**
     * Working copy of the music switch edited on the sound page. It is only applied when that page
     * is confirmed, and enter() reloads it from GameScreen.soundEnabled.
     */
    private boolean musicOn;
    /**
     * Working copy of the volume, 0..100 in steps of 10. It is applied to the sound object only on
     * confirm.
     */
    private int volume;
    /**
     * Set after "Phím tắt" in the skill tab menu. The next confirm then writes the skill into the
     * chosen quick slot instead of running a menu action.
     */
    boolean pendingBind;
    
    public MainMenuScreen2(final GameScreen mainCanvas) {
        // Indexed by menuIndex and drawn in the picker's title panel.
        this.tabLabels = new String[] { "N.vật", "Túi đồ      ", "Skill", "N.vụ", "Cài đặt" };
        this.musicOn = false;
        this.volume = 0;
        this.pendingBind = false;
        this.mainCanvas = mainCanvas;
    }
    
    /**
     * Prepares the menu each time it is shown: loads the backdrop, panel and picker animation, and
     * resets the picker state. Later tabs rely on panelX and panelY set here.
     */
    public void enter() {
        this.bgImage = GraphicsUtil.loadImage(this.bgImage, "/ui/bg.png");
        this.panelImage = GraphicsUtil.loadImage(this.panelImage, "/ui/bigUI.png");
        this.menuAnim = new Animation("/ui/menuPackage.ani");
        this.state = -1;
        this.animId = 6;
        // Centres the panel. For example, a 240-pixel screen and a 190-pixel image give panelX
        // (240 - 190) / 2 = 25.
        this.panelX = (GameScreen.display.screenWidth - this.panelImage.getWidth()) / 2;
        this.panelY = (GameScreen.display.screenHeight - this.panelImage.getHeight()) / 2;
        this.subCursor = 0;
        this.cursor = 0;
        this.menuIndex = 0;
        this.mode = 0;
        // Copies the live sound settings into working fields, so edits in the options tab take
        // effect only when confirmed.
        this.musicOn = GameScreen.soundEnabled;
        this.volume = GameSettings.volume;
    }
    
    /**
     * Assets for the character tab (state 0).
     */
    public void loadCharacterImages() {
        this.cashImage = GraphicsUtil.loadImage(this.cashImage, "/ui/sw.png");
        this.iconsImage = GraphicsUtil.loadImage(this.iconsImage, "/ui/eng.png");
        this.statFont = GraphicsUtil.loadImage(this.statFont, "/ui/statefont.png");
        this.numFont = GraphicsUtil.loadImage(this.numFont, "/ui/num.png");
        this.mode = 0;
    }
    
    /**
     * Drops the character-tab images. onCharacterKey calls this before returning to the picker.
     */
    public void unloadCharacterImages() {
        this.iconsImage = null;
        this.statFont = null;
        this.numFont = null;
        this.cashImage = null;
    }
    
    /**
     * Draws the character tab. The top box holds the player's animated figure next to level, hp,
     * mp and exp. The lower box holds ten stat labels with values, the first four of which can
     * take points. The cash line and either a row arrow or the allocation prompt come last.
     */
    public void paintCharacter(final Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(this.panelX + 34, this.panelY + 36, 120, 68);
        graphics.fillRect(this.panelX + 34, this.panelY + 106, 120, 82);
        graphics.setColor(16114369);
        graphics.fillRect(this.panelX + 36, this.panelY + 38, 38, 64);
        graphics.setColor(13746341);
        graphics.fillRect(this.panelX + 38, this.panelY + 40, 34, 60);
        graphics.setColor(6574663);
        graphics.fillRect(this.panelX + 74, this.panelY + 38, 78, 64);
        graphics.fillRect(this.panelX + 36, this.panelY + 108, 116, 78);
        graphics.setColor(4799539);
        graphics.fillRect(this.panelX + 76, this.panelY + 40, 74, 60);
        graphics.fillRect(this.panelX + 38, this.panelY + 110, 54, 74);
        graphics.fillRect(this.panelX + 94, this.panelY + 110, 56, 74);
        // Draws the player's current animation frame, so the figure matches what the player shows
        // in the game.
        Animation.draw(this.mainCanvas.animationLoader.getFrame(this.mainCanvas.player.animType, this.mainCanvas.player.frameNo), graphics, this.panelX + 55, this.panelY + 91, 1, 0, false);
        int row = 0;
        // Four icon rows at 15-pixel spacing, matching the level, hp, mp and exp numbers drawn at
        // the same y positions below.
        while (row < 4) {
            GraphicsUtil.drawFrame(graphics, this.iconsImage, this.panelX + 77, this.panelY + 45 + 15 * row, 15, 6, row);
            ++row;
        }
        // Stat grid of 2 columns by 5 rows. The stat index is i * 5 + j, so i = 1, j = 2 gives
        // stat 7, drawn at panelX + 98, panelY + 142.
        for (int i = 0; i < 2; ++i) {
            for (int j = 0; j < 5; ++j) {
                GraphicsUtil.drawFrame(graphics, this.statFont, this.panelX + 41 + i * 57, this.panelY + 112 + 15 * j, 21, 10, i * 5 + j);
                // Only stats 0..3 show a pending bonus. These are the four rows the cursor can
                // reach and allocatePoint changes.
                if (i * 5 + j < 4) {
                    this.mainCanvas.player.drawStatBonus(graphics, this.numFont, i * 5 + j, this.panelX + 31 + i * 57, this.panelY + 112 + 15 * j);
                }
                this.mainCanvas.player.drawStatValue(graphics, this.numFont, i * 5 + j, this.panelX + 69 + i * 57, this.panelY + 112 + 15 * j, 1);
            }
        }
        GraphicsUtil.drawNumber(graphics, this.numFont, this.panelX + 94, this.panelY + 43, String.valueOf(this.mainCanvas.player.level) + "", 1, false);
        GraphicsUtil.drawNumber(graphics, this.numFont, this.panelX + 94, this.panelY + 58, "" + this.mainCanvas.player.hp + "/" + this.mainCanvas.player.maxHp, 1, false);
        GraphicsUtil.drawNumber(graphics, this.numFont, this.panelX + 94, this.panelY + 73, "" + this.mainCanvas.player.mp + "/" + this.mainCanvas.player.maxMp, 1, false);
        GraphicsUtil.drawNumber(graphics, this.numFont, this.panelX + 94, this.panelY + 88, "" + this.mainCanvas.player.exp + "/" + this.mainCanvas.player.expNeeded, 1, false);
        graphics.drawImage(this.cashImage, (GameScreen.display.screenWidth - 51) / 2, this.panelY + 195, 0);
        // Shows the first entry of mainCanvas.contribution as the cash figure of this tab, unlike
        // the items tab, which shows GameScreen.gold.
        GraphicsUtil.drawNumber(graphics, this.numFont, (GameScreen.display.screenWidth - 51) / 2 + 16, this.panelY + 199, String.valueOf(this.mainCanvas.contribution[0]) + "", 2, false);
        if (this.mode == 0) {
            // frameCounter / 3 % 3 nudges the arrow 0, 1 or 2 pixels right, giving a small wobble
            // that repeats every nine frames.
            graphics.drawImage(GameScreen.arrowImage, this.panelX + 83 + GameScreen.frameCounter / 3 % 3, this.panelY + 110 + 15 * this.cursor, 0);
        }
        else if (this.mode == 1) {
            // drawConfirm lays out the yes/no prompt with cursor as the current answer and returns
            // where the arrow belongs.
            final int[] arrowPos = GraphicsUtil.drawConfirm(this.mainCanvas, "Lập điểm thuộc tính ？", graphics, this.cursor);
            graphics.drawImage(GameScreen.arrowImage, arrowPos[0], arrowPos[1] - 5, 0);
        }
    }
    
    /**
     * Key handler for the character tab. In mode 0 the cursor picks one of four stats and the side
     * keys add or remove a point through allocatePoint. Confirm or back with points still pending
     * opens the mode 1 prompt, and its answer either begins or cancels the allocation.
     */
    public void onCharacterKey() {
        switch (MainCanvas.heldKeys) {
            // Codes 1 and 512 move up. In the prompt the cursor flips between its two answers;
            // otherwise it moves through rows 0..3, wrapping from 0 to 3.
            case 1:
            case 512: {
                if (this.mode == 1 && this.cursor == 0) {
                    this.cursor = 1;
                    break;
                }
                --this.cursor;
                if (this.cursor < 0) {
                    this.cursor = 3;
                    break;
                }
                break;
            }
            // Codes 2 and 32768 mirror the case above, wrapping from row 3 to 0.
            case 2:
            case 32768: {
                if (this.mode == 1 && this.cursor == 1) {
                    this.cursor = 0;
                    break;
                }
                ++this.cursor;
                if (this.cursor > 3) {
                    this.cursor = 0;
                    break;
                }
                break;
            }
            // Codes 4 and 2048 take one point back from the stat under the cursor. In the prompt
            // they only switch the answer.
            case 4:
            case 2048: {
                if (this.mode == 1 && this.cursor == 0) {
                    this.cursor = 1;
                    break;
                }
                if (this.mode == 0) {
                    this.mainCanvas.player.allocatePoint(this.cursor, -1);
                    break;
                }
                break;
            }
            // Codes 8 and 8192 add one point to the stat under the cursor. In the prompt they only
            // switch the answer.
            case 8:
            case 8192: {
                if (this.mode == 1 && this.cursor == 1) {
                    this.cursor = 0;
                    break;
                }
                if (this.mode == 0) {
                    this.mainCanvas.player.allocatePoint(this.cursor, 1);
                    break;
                }
                break;
            }
            // Answer 1 begins the allocation and any other answer cancels it, then the tab returns
            // to mode 0. The pending check right after then reopens the prompt at once if points
            // are still pending, and a confirm in mode 0 with pending points also opens it.
            case 16:
            case 32:
            case 4096: {
                if (this.mode == 1) {
                    if (this.cursor == 1) {
                        this.mainCanvas.player.beginAllocation();
                    }
                    else {
                        this.mainCanvas.player.cancelAllocation();
                    }
                    this.mode = 0;
                }
                if (this.mainCanvas.player.hasPendingPoints()) {
                    ++this.mode;
                    this.cursor = 0;
                    break;
                }
                break;
            }
            // Back cannot leave while points are pending: it opens the prompt instead. With
            // nothing pending it unloads the images and returns to the picker. In mode 1 back only
            // resets the answer to 0.
            case 64: {
                if (this.mode == 0) {
                    if (this.mainCanvas.player.hasPendingPoints()) {
                        ++this.mode;
                    }
                    else {
                        this.unloadCharacterImages();
                        this.state = -1;
                    }
                }
                this.cursor = 0;
                break;
            }
        }
    }
    
    /**
     * Items tab (state 1). Tab 0 is selected first and itemList is loaded from it; tab 4 is the
     * only tab built from item types 8..11 instead of getItemsByCategory.
     */
    public void openItemScreen() {
        this.cashImage = GraphicsUtil.loadImage(this.cashImage, "/ui/cash.png");
        this.statFont = GraphicsUtil.loadImage(this.statFont, "/ui/statefont.png");
        this.numFont = GraphicsUtil.loadImage(this.numFont, "/ui/num.png");
        this.op2Image = GraphicsUtil.loadImage(this.op2Image, "/ui/package_op2.png");
        this.opImage = GraphicsUtil.loadImage(this.opImage, "/ui/package_op.png");
        this.mainImage = GraphicsUtil.loadImage(this.mainImage, "/ui/main.png");
        this.tabIndex = 0;
        this.listOffset = 0;
        this.mode = 0;
        this.focusArea = 0;
        this.itemList = this.mainCanvas.player.getItemsByCategory(this.tabIndex);
    }
    
    /**
     * Releases the items-tab images and resets focus and both cursors, so the next visit starts on
     * the tab row. tabIndex and the list are reset by openItemScreen instead.
     */
    public void closeItemScreen() {
        this.statFont = null;
        this.numFont = null;
        this.op2Image = null;
        this.opImage = null;
        this.mainImage = null;
        this.selectedItem = null;
        this.cashImage = null;
        this.focusArea = 0;
        this.slotCursor = 0;
        this.itemCursor = 0;
    }
    
    /**
     * Draws the items tab: equipment slots and stat values in the top box, the 3x5 item grid in
     * the bottom box, then the category tabs, a scroll thumb, gold, the action menu in modes 1 and
     * 3, and the inlay popup when it is open.
     */
    public void paintItemGrid(final Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(this.panelX + 34, this.panelY + 36, 120, 68);
        graphics.fillRect(this.panelX + 34, this.panelY + 120, 120, 68);
        graphics.setColor(6574663);
        graphics.fillRect(this.panelX + 36, this.panelY + 38, 116, 64);
        graphics.fillRect(this.panelX + 36, this.panelY + 122, 116, 64);
        graphics.setColor(4799539);
        graphics.fillRect(this.panelX + 38, this.panelY + 40, 112, 61);
        graphics.fillRect(this.panelX + 38, this.panelY + 123, 112, 61);
        graphics.drawImage(this.mainImage, this.panelX + 53, this.panelY + 42, 0);
        UnitTemplate template = null;
        UnitTemplate equippedTemplate = null;
        // The stat comparison is shown only while an item in tab 0 or 2 is highlighted. The slot
        // compared against is the item's job clamped to 5, so job 7 compares with equipment[5].
        if (this.focusArea == 2 && (this.tabIndex == 0 || this.tabIndex == 2)) {
            template = ItemTable.getItemDef(this.selectedItem);
            if (this.mainCanvas.player.equipment[(this.selectedItem.job >= 5) ? 5 : this.selectedItem.job] != null) {
                equippedTemplate = ItemTable.getItemDef(this.mainCanvas.player.equipment[(this.selectedItem.job >= 5) ? 5 : this.selectedItem.job]);
            }
        }
        // Four stat rows: the label frame is 5 + j, the player's stat value is drawn beside it,
        // and the comparison uses bonus index j + 2.
        int j = 0;
        while (j < 4) {
            GraphicsUtil.drawFrame(graphics, this.statFont, this.panelX + 104, this.panelY + 43 + 15 * j, 21, 10, 5 + j);
            this.mainCanvas.player.drawStatValue(graphics, this.numFont, j + 5, this.panelX + 130, this.panelY + 45 + 15 * j, 1);
            if (template != null) {
                int diff = 0;
                // For job 6 items, stats depend on prereqIds, so both the candidate and the item
                // in slot 5 are rebuilt from their template with their own prereqIds before
                // getItemStats. Other kinds use the template bonus directly.
                if (this.selectedItem.job == 6) {
                    final SkillState copy = ItemTable.toItemRef(template);
                    copy.prereqIds = this.selectedItem.prereqIds;
                    diff = ItemTable.getItemStats(copy)[j + 2];
                }
                else {
                    diff = template.bonus[j + 2];
                }
                if (equippedTemplate != null) {
                    if (this.selectedItem.job == 6) {
                        final SkillState equippedCopy = ItemTable.toItemRef(equippedTemplate);
                        equippedCopy.prereqIds = this.mainCanvas.player.equipment[5].prereqIds;
                        diff -= ItemTable.getItemStats(equippedCopy)[j + 2];
                    }
                    else {
                        diff -= equippedTemplate.bonus[j + 2];
                    }
                }
                // Only a nonzero difference is drawn. For example, a candidate bonus of 12 against
                // an equipped bonus of 8 shows "+4", and equal bonuses show nothing.
                if (diff > 0) {
                    GraphicsUtil.drawNumber(graphics, this.numFont, this.panelX + 153, this.panelY + 45 + 15 * j, "+" + String.valueOf(diff), 1, false);
                }
                else if (diff < 0) {
                    GraphicsUtil.drawNumber(graphics, this.numFont, this.panelX + 153, this.panelY + 45 + 15 * j, "" + String.valueOf(diff), 1, false);
                }
            }
            ++j;
        }
        // Offsets of the highlight relative to the panel, found while the grids are drawn. They
        // are also used to place the action menu.
        int cursorX = 0;
        int cursorY = 0;
        graphics.setColor(0);
        // Equipment grid of 3 rows by 2 columns, 42 pixels apart horizontally. Slot i * 2 + k is
        // the same index slotCursor uses.
        for (int i = 0; i < 3; ++i) {
            for (int k = 0; k < 2; ++k) {
                graphics.fillRect(this.panelX + 38 + 42 * k, this.panelY + 39 + i * 21, 20, 20);
                if (this.mainCanvas.player.equipment[i * 2 + k] != null) {
                    ItemTable.drawItem(this.mainCanvas.player.equipment[i * 2 + k], graphics, this.panelX + 40 + 42 * k, this.panelY + 41 + i * 21, true);
                }
                if (this.focusArea == 1 && i * 2 + k == this.slotCursor) {
                    cursorX = 37 + 42 * k;
                    cursorY = 38 + i * 21;
                }
            }
        }
        final int size = this.itemList.size();
        graphics.setColor(0);
        // Cell (row, col) shows itemList[row * 5 + col + listOffset]. Cells past the end of the
        // list are left as empty black squares.
        for (int row = 0; row < 3; ++row) {
            for (int col = 0; col < 5; ++col) {
                graphics.fillRect(this.panelX + 38 + 21 * col, this.panelY + 123 + row * 21, 20, 20);
                if (row * 5 + col + this.listOffset < size) {
                    ItemTable.drawItem((SkillState)this.itemList.elementAt(row * 5 + col + this.listOffset), graphics, this.panelX + 40 + col * 21, this.panelY + 125 + 21 * row, true);
                }
                if (this.focusArea == 2 && row * 5 + col + this.listOffset == this.itemCursor) {
                    cursorX = 37 + 21 * col;
                    cursorY = 122 + row * 21;
                }
            }
        }
        if (this.focusArea > 0) {
            graphics.setColor(11992832);
            graphics.drawRect(this.panelX + cursorX, this.panelY + cursorY, 22, 22);
            graphics.drawRect(this.panelX + cursorX + 1, this.panelY + cursorY + 1, 20, 20);
        }
        int tab = 0;
        // The selected tab is drawn large from op2Image only while the tab row has focus.
        // Otherwise every tab uses the small icon.
        while (tab < 5) {
            if (tab == this.tabIndex && this.focusArea == 0) {
                GraphicsUtil.drawFrame(graphics, this.op2Image, this.panelX + 22 + 20 * tab, this.panelY + 98, 28, 28, tab);
            }
            else {
                GraphicsUtil.drawFrame(graphics, this.opImage, this.panelX + 30 + 20 * tab, this.panelY + 105, 13, 13, tab);
            }
            ++tab;
        }
        // Scroll thumb position. For example, 23 items and listOffset 10 give 53 / (23 / 5 + 1) =
        // 10, times 10 / 5 = 2 rows, so a 20-pixel drop.
        final int scrollY = 53 / (this.itemList.size() / 5 + 1) * (this.listOffset / 5);
        graphics.setColor(0);
        graphics.fillRect(this.panelX + 144, this.panelY + 124 + scrollY, 7, 7);
        graphics.fillRect(this.panelX + 146, this.panelY + 126, 3, 56);
        graphics.setColor(16747265);
        graphics.fillRect(this.panelX + 146, this.panelY + 126 + scrollY, 3, 3);
        graphics.drawImage(this.cashImage, (GameScreen.display.screenWidth - 57) / 2, this.panelY + 195, 0);
        GraphicsUtil.drawNumber(graphics, this.numFont, (GameScreen.display.screenWidth - 57) / 2 + 16, this.panelY + 199, String.valueOf(GameScreen.gold) + "", 2, false);
        if (this.mode == 1 || this.mode == 3) {
            final int menuWidth = MainCanvas.cjkCharWidth * 4 + 10;
            final int menuHeight = this.menuLabels.length * (this.mainCanvas.lineHeight + 4) + 6;
            // offsetX and offsetY are measured back from the highlight, so the panel lands at
            // offsetX + cursorX + 10, which works out to the screen centre whatever the cursor
            // position.
            final int offsetX = (GameScreen.display.screenWidth - menuWidth) / 2 - cursorX - 10;
            final int offsetY = (GameScreen.display.screenHeight - menuHeight) / 2 - cursorY - 10;
            GraphicsUtil.drawPanel(graphics, offsetX + cursorX + 10, offsetY + cursorY + 10, menuWidth, menuHeight, true, 3);
            graphics.setColor(0);
            for (int line = 0; line < this.menuLabels.length; ++line) {
                graphics.drawString(this.menuLabels[line], offsetX + cursorX + 15, offsetY + cursorY + 15 + line * (this.mainCanvas.lineHeight + 4), 0);
                if (line == this.cursor) {
                    graphics.drawImage(GameScreen.arrowImage, offsetX + cursorX + menuWidth + GameScreen.frameCounter / 3 % 3, offsetY + cursorY + 15 + line * (this.mainCanvas.lineHeight + 4), 0);
                }
            }
        }
        if (this.inlayMode) {
            this.paintInlayPopup(graphics);
        }
    }
    
    /**
     * Key handler for the items tab. In mode 0 the arrows move focus between the tab row, the
     * equipment grid and the item grid, or move within them. Confirm builds an action menu for the
     * focused item, and actions run through onSubMenuSelect. After every key the selection and
     * caption are refreshed from the focus.
     */
    public void onItemKey() {
        switch (MainCanvas.heldKeys) {
            // Codes 1 and 512 move up. From the tab row they enter the equipment grid, and in the
            // equipment grid they move up one row of 2, clamped at 0. In the item grid they move
            // up one row of 5; moving above the first row returns focus to the tab row.
            case 1:
            case 512: {
                if (this.mode == 0) {
                    if (this.focusArea == 0) {
                        this.focusArea = 1;
                        break;
                    }
                    if (this.focusArea == 1) {
                        this.slotCursor -= 2;
                        if (this.slotCursor < 0) {
                            this.slotCursor = 0;
                        }
                        break;
                    }
                    if (this.focusArea == 2) {
                        this.itemCursor -= 5;
                        if (this.itemCursor < 0) {
                            this.itemCursor = 0;
                            this.focusArea = 0;
                        }
                        // Scrolls up so the cursor's row is the first one shown. For example,
                        // itemCursor 7 with listOffset 10 sets listOffset to 5.
                        if (this.itemCursor - this.listOffset < 0) {
                            this.listOffset = this.itemCursor / 5 * 5;
                        }
                        break;
                    }
                    break;
                }
                else {
                    // In the action menu or the shortcut picker the cursor wraps through
                    // menuLabels.
                    if (this.mode != 1 && this.mode != 3) {
                        break;
                    }
                    --this.cursor;
                    if (this.cursor < 0) {
                        this.cursor = this.menuLabels.length - 1;
                        break;
                    }
                    break;
                }
            }
            // Codes 2 and 32768 move down. The tab row drops into the item grid only when the list
            // has items. Moving past the last equipment row clamps to slot 5 and hands focus back
            // to the tab row.
            case 2:
            case 32768: {
                if (this.mode == 0) {
                    if (this.focusArea == 0 && this.itemList.size() != 0) {
                        this.focusArea = 2;
                        break;
                    }
                    if (this.focusArea == 1) {
                        this.slotCursor += 2;
                        if (this.slotCursor > 5) {
                            this.slotCursor = 5;
                            this.focusArea = 0;
                        }
                        break;
                    }
                    if (this.focusArea == 2) {
                        this.itemCursor += 5;
                        // Moving past the end stops on the last item, so a short final row still
                        // takes the cursor.
                        if (this.itemCursor >= this.itemList.size()) {
                            this.itemCursor = this.itemList.size() - 1;
                        }
                        // Keeps the cursor within the 15 visible cells. e.g. itemCursor 16 gives
                        // listOffset (16 / 5 - 2) * 5 = 5, which puts it in the bottom row.
                        if (this.itemCursor - this.listOffset > 14) {
                            this.listOffset = this.itemCursor / 5 - 2;
                            this.listOffset *= 5;
                            break;
                        }
                        break;
                    }
                    break;
                }
                else {
                    if (this.mode != 1 && this.mode != 3) {
                        break;
                    }
                    ++this.cursor;
                    if (this.cursor >= this.menuLabels.length) {
                        this.cursor = 0;
                        break;
                    }
                    break;
                }
            }
            // Codes 4 and 2048 move left. On the tab row they change category, wrapping from 0 to
            // 4 and reloading the list; category 4 gathers item types 8..11.
            case 4:
            case 2048: {
                if (this.mode == 0) {
                    if (this.focusArea == 0) {
                        --this.tabIndex;
                        if (this.tabIndex < 0) {
                            this.tabIndex = 4;
                        }
                        if (this.tabIndex == 4) {
                            this.itemList = this.mainCanvas.player.getItemsOf(new int[] { 8, 9, 10, 11 });
                            break;
                        }
                        this.itemList = this.mainCanvas.player.getItemsByCategory(this.tabIndex);
                        break;
                    }
                    else if (this.focusArea == 1) {
                        --this.slotCursor;
                        if (this.slotCursor < 0) {
                            this.slotCursor = 0;
                            break;
                        }
                        break;
                    }
                    else if (this.focusArea == 2) {
                        // Moving left from the first item hands focus back to the tab row.
                        --this.itemCursor;
                        if (this.itemCursor < 0) {
                            this.itemCursor = 0;
                            this.focusArea = 0;
                        }
                        if (this.itemCursor - this.listOffset < 0) {
                            this.listOffset = this.itemCursor / 5 * 5;
                            break;
                        }
                        break;
                    }
                    else {
                        break;
                    }
                }
                break;
            }
            // Codes 8 and 8192 move right, mirroring the left case. Moving right past slot 5
            // returns focus to the tab row.
            case 8:
            case 8192: {
                if (this.mode == 0) {
                    if (this.focusArea == 0) {
                        ++this.tabIndex;
                        if (this.tabIndex > 4) {
                            this.tabIndex = 0;
                        }
                        if (this.tabIndex == 4) {
                            this.itemList = this.mainCanvas.player.getItemsOf(new int[] { 8, 9, 10, 11 });
                            break;
                        }
                        this.itemList = this.mainCanvas.player.getItemsByCategory(this.tabIndex);
                        break;
                    }
                    else if (this.focusArea == 1) {
                        ++this.slotCursor;
                        if (this.slotCursor > 5) {
                            this.slotCursor = 5;
                            this.focusArea = 0;
                            break;
                        }
                        break;
                    }
                    else if (this.focusArea == 2) {
                        ++this.itemCursor;
                        if (this.itemCursor >= this.itemList.size()) {
                            this.itemCursor = this.itemList.size() - 1;
                        }
                        if (this.itemCursor - this.listOffset > 14) {
                            this.listOffset = this.itemCursor / 5 - 2;
                            this.listOffset *= 5;
                            break;
                        }
                        break;
                    }
                    else {
                        break;
                    }
                }
                break;
            }
            // Confirm. On the tab row it only clears keys and returns, skipping the caption
            // refresh at the end. On an empty equipment slot, mode is stepped down and then back
            // up, so it stays 0 and no menu opens.
            case 16:
            case 32:
            case 4096: {
                if (this.mode == 0) {
                    this.mainCanvas.dialogLines = null;
                    if (this.focusArea == 0) {
                        GameScreen.display.clearKeys();
                        return;
                    }
                    if (this.focusArea == 1) {
                        this.selectedItem = null;
                        // An equipped item offers only "Gỡ bỏ", which onSubMenuSelect handles by
                        // unequipping.
                        this.selectedItem = this.mainCanvas.player.equipment[this.slotCursor];
                        if (this.selectedItem != null) {
                            (this.menuLabels = new String[1])[0] = "Gỡ bỏ";
                        }
                        else {
                            --this.mode;
                        }
                    }
                    else if (this.focusArea == 2) {
                        // The offered actions depend on the item type's width: 0 equipment, 2
                        // summon, 1 usable, anything else only sort and details. Only job 0
                        // equipment gets "Khảm".
                        if (ItemTable.itemTypes[this.selectedItem.job].category == 0) {
                            if (this.selectedItem.job == 0) {
                                (this.menuLabels = new String[4])[0] = "Trang bị";
                                this.menuLabels[1] = "Khảm";
                                this.menuLabels[2] = "Sắp xếp";
                                this.menuLabels[3] = "Chi tiết";
                            }
                            else {
                                (this.menuLabels = new String[3])[0] = "Trang bị";
                                this.menuLabels[1] = "Sắp xếp";
                                this.menuLabels[2] = "Chi tiết";
                            }
                        }
                        else if (ItemTable.itemTypes[this.selectedItem.job].category == 2) {
                            (this.menuLabels = new String[4])[0] = "Triệu hồi";
                            this.menuLabels[1] = "Sắp xếp";
                            this.menuLabels[2] = "Chi tiết";
                            this.menuLabels[3] = "Kỹ năng";
                        }
                        else if (ItemTable.itemTypes[this.selectedItem.job].category == 1) {
                            (this.menuLabels = new String[4])[0] = "Sử dụng";
                            this.menuLabels[1] = "Phím tắt";
                            this.menuLabels[2] = "Sắp xếp";
                            this.menuLabels[3] = "Chi tiết";
                        }
                        else {
                            (this.menuLabels = new String[2])[0] = "Sắp xếp";
                            this.menuLabels[1] = "Chi tiết";
                        }
                    }
                    // Opens the menu just built, with its first entry highlighted.
                    ++this.mode;
                    this.cursor = 0;
                    break;
                }
                else if (this.mode == 1) {
                    this.mainCanvas.dialogLines = null;
                    // onSubMenuSelect steps mode back by one itself, so most actions land in mode
                    // 0. "Phím tắt" sets mode 4 first and lands in mode 3.
                    this.onSubMenuSelect(this.menuLabels[this.cursor]);
                    break;
                }
                else if (this.mode == 3) {
                    // Binds the item to quick slot cursor, which is 0 or 1 for the two labels set
                    // by "Phím tắt", storing its job and level.
                    this.mainCanvas.player.quickSkillSlots[this.cursor][0] = this.selectedItem.job;
                    this.mainCanvas.player.quickSkillSlots[this.cursor][1] = this.selectedItem.level;
                    this.mode = 0;
                    break;
                }
                else {
                    break;
                }
            }
            // Back leaves the tab from mode 0. From any menu it returns to browsing instead.
            case 64: {
                if (this.mode == 0) {
                    this.selectedItem = null;
                    this.closeItemScreen();
                    this.state = -1;
                    this.mainCanvas.dialogLines = null;
                }
                else {
                    this.mode = 0;
                }
                this.cursor = 0;
                break;
            }
        }
        // After every key: an emptied item grid, such as after the last item was used, sends focus
        // back to the tab row. Otherwise the selection is reloaded from the focused cell and its
        // description is shown. The caption is skipped while the inlay popup is open, because that
        // popup shows its own.
        if (this.focusArea == 2) {
            if (this.itemList.size() == 0) {
                this.itemCursor = 0;
                this.focusArea = 0;
            }
            else {
                this.selectedItem = (SkillState)this.itemList.elementAt(this.itemCursor);
                if (!this.inlayMode) {
                    this.mainCanvas.showCaption(ItemTable.describeItem(this.selectedItem, false), true);
                }
            }
        }
        else if (this.focusArea == 1) {
            this.selectedItem = this.mainCanvas.player.equipment[this.slotCursor];
            if (this.selectedItem != null) {
                this.mainCanvas.showCaption(ItemTable.describeItem(this.selectedItem, false), true);
            }
        }
        else {
            this.mainCanvas.caption = null;
        }
        // Clears the caption when no item is selected, for example on an empty equipment slot.
        if (this.selectedItem == null) {
            this.mainCanvas.caption = null;
        }
    }
    
    /**
     * Opens the inlay popup over the items tab, listing items of type 10. With none it closes
     * at once and shows a message instead.
     */
    public void openInlay() {
        this.hintImage = GraphicsUtil.loadImage(this.hintImage, "/ui/jiao.png");
        this.taskList = null;
        this.inlayMode = true;
        // Only items of type 10 can be applied in this popup.
        this.taskList = this.mainCanvas.player.getItemsOf(new int[] { 10 });
        this.taskCount = this.taskList.size();
        this.taskScroll = 0;
        this.taskCursor = 0;
        if (this.taskCount == 0) {
            this.closeInlay();
            this.mainCanvas.addDialog("Không có tài liệu hướng dẫn");
        }
        else {
            this.mainCanvas.showCaption(ItemTable.describeItem((SkillState)this.taskList.elementAt(this.taskCursor), false), true);
        }
    }
    
    /**
     * Closes the inlay popup and returns its step to browsing. It also clears the shared taskList,
     * which only the inlay popup and the skill detail panel use.
     */
    public void closeInlay() {
        this.inlayMode = false;
        this.taskList = null;
        this.hintImage = null;
        this.subStep = 0;
    }
    
    /**
     * Draws the inlay popup: a framed box centred on screen around a 120x72 area, holding a 3x5
     * grid of the listed items with a scroll thumb and highlight, plus the 300-gold prompt when
     * subStep is 1.
     */
    public void paintInlayPopup(final Graphics graphics) {
        final int left = (GameScreen.display.screenWidth - 120) / 2;
        final int top = (GameScreen.display.screenHeight - 72) / 2;
        graphics.setColor(3223857);
        graphics.fillRoundRect(left - 20, top - 20, 160, 112, 3, 3);
        graphics.setColor(0);
        graphics.fillRect(left - 18, top - 18, 156, 108);
        graphics.setColor(6574663);
        graphics.fillRect(left - 14, top - 14, 148, 100);
        graphics.setColor(0);
        graphics.fillRect(left - 12, top - 12, 144, 96);
        // The same 20x20 corner piece is drawn at all four corners, each with its own transform
        // code, 140 pixels apart across and 92 down.
        graphics.drawImage(this.hintImage, left - 20, top - 20, 0);
        GraphicsUtil.drawRegion(graphics, this.hintImage, 0, 0, 20, 20, 2, left - 20 + 140, top - 20, 0);
        GraphicsUtil.drawRegion(graphics, this.hintImage, 0, 0, 20, 20, 1, left - 20, top - 20 + 92, 0);
        GraphicsUtil.drawRegion(graphics, this.hintImage, 0, 0, 20, 20, 3, left - 20 + 140, top - 20 + 92, 0);
        graphics.setColor(4799539);
        graphics.fillRect(left + 2, top + 2, 116, 68);
        graphics.setColor(6574663);
        graphics.fillRect(left + 4, top + 4, 112, 64);
        graphics.setColor(0);
        graphics.fillRect(left + 113, top + 5, 3, 63);
        // Same thumb formula as the items tab but on a 60-pixel track. For example, 12 items and
        // taskScroll 5 give 60 / 3 * 1 = 20.
        final int scrollY = 60 / (this.taskList.size() / 5 + 1) * (this.taskScroll / 5);
        graphics.fillRect(left + 111, top + 3 + scrollY, 7, 7);
        graphics.setColor(16747265);
        graphics.fillRect(left + 113, top + 5 + scrollY, 3, 3);
        graphics.setColor(0);
        int cursorX = 0;
        int cursorY = 0;
        for (int i = 0; i < 3; ++i) {
            for (int j = 0; j < 5; ++j) {
                graphics.fillRect(left + 5 + 21 * j, top + 5 + i * 21, 20, 20);
                if (i * 5 + j + this.taskScroll < this.taskCount) {
                    ItemTable.drawItem((SkillState)this.taskList.elementAt(i * 5 + j + this.taskScroll), graphics, left + 7 + j * 21, top + 7 + 21 * i, true);
                }
                // Unlike paintItemGrid, the highlight here is kept in absolute screen coordinates.
                if (i * 5 + j + this.taskScroll == this.taskCursor) {
                    cursorX = left + 4 + 21 * j;
                    cursorY = top + 4 + i * 21;
                }
            }
        }
        graphics.setColor(11992832);
        graphics.drawRect(cursorX, cursorY, 22, 22);
        graphics.drawRect(cursorX + 1, cursorY + 1, 20, 20);
        if (this.subStep == 1) {
            final int[] arrowPos = GraphicsUtil.drawConfirm(this.mainCanvas, "Hướng dẫn cần 300 gold，đồng ý？", graphics, this.cursor);
            graphics.drawImage(GameScreen.arrowImage, arrowPos[0] + GameScreen.frameCounter / 3 % 3, arrowPos[1] - 6, 0);
        }
    }
    
    /**
     * Same grid navigation as the items tab. Confirm opens the 300-gold prompt, and "yes" copies
     * the rune's level into selectedItem.runeIndex and consumes the rune.
     */
    public void onInlayKey() {
        switch (MainCanvas.heldKeys) {
            case 1:
            case 512: {
                // While browsing, the arrows move by a row of 5 or by one cell, clamped to the
                // list and scrolled so the cursor stays within the 15 visible cells.
                if (this.subStep == 0) {
                    this.taskCursor -= 5;
                    if (this.taskCursor < 0) {
                        this.taskCursor = 0;
                    }
                    if (this.taskCursor - this.taskScroll < 0) {
                        this.taskScroll = this.taskCursor / 5 * 5;
                        break;
                    }
                    break;
                }
                else {
                    // On the prompt, every arrow key just toggles the answer between 0 and 1.
                    if (this.subStep == 1) {
                        --this.cursor;
                        if (this.cursor < 0) {
                            this.cursor = 1;
                            break;
                        }
                        break;
                    }
                    break;
                }
            }
            case 2:
            case 32768: {
                if (this.subStep == 0) {
                    this.taskCursor += 5;
                    if (this.taskCursor >= this.taskList.size()) {
                        this.taskCursor = this.taskList.size() - 1;
                    }
                    if (this.taskCursor - this.taskScroll > 14) {
                        this.taskScroll = this.taskCursor / 5 - 2;
                        this.taskScroll *= 5;
                        break;
                    }
                    break;
                }
                else {
                    if (this.subStep == 1) {
                        ++this.cursor;
                        if (this.cursor > 1) {
                            this.cursor = 0;
                            break;
                        }
                        break;
                    }
                    break;
                }
            }
            case 4:
            case 2048: {
                if (this.subStep == 0) {
                    --this.taskCursor;
                    if (this.taskCursor < 0) {
                        this.taskCursor = 0;
                    }
                    if (this.taskCursor - this.taskScroll < 0) {
                        this.taskScroll = this.taskCursor / 5 * 5;
                        break;
                    }
                    break;
                }
                else {
                    if (this.subStep == 1) {
                        --this.cursor;
                        if (this.cursor < 0) {
                            this.cursor = 1;
                        }
                    }
                    break;
                }
            }
            case 8:
            case 8192: {
                if (this.subStep == 0) {
                    ++this.taskCursor;
                    if (this.taskCursor >= this.taskList.size()) {
                        this.taskCursor = this.taskList.size() - 1;
                    }
                    if (this.taskCursor - this.taskScroll > 14) {
                        this.taskScroll = this.taskCursor / 5 - 2;
                        this.taskScroll *= 5;
                        break;
                    }
                    break;
                }
                else {
                    if (this.subStep == 1) {
                        ++this.cursor;
                        if (this.cursor > 1) {
                            this.cursor = 0;
                            break;
                        }
                        break;
                    }
                    break;
                }
            }
            case 16:
            case 32:
            case 4096: {
                // The first confirm raises the prompt; the second applies the answer.
                if (this.subStep == 0) {
                    ++this.subStep;
                    break;
                }
                else if (this.subStep == 1) {
                    if (this.cursor == 1) {
                        // With less than 300 gold the popup stays open, shows a message and
                        // returns to browsing. For example, gold 250 leaves the gold and the item
                        // unchanged.
                        if (GameScreen.gold >= 300) {
                            GameScreen.gold -= 300;
                            final SkillState rune = (SkillState)this.taskList.elementAt(this.taskCursor);
                            this.selectedItem.runeIndex = rune.level;
                            this.mainCanvas.addDialog("#" + ItemTable.getItemDef(this.selectedItem).name + "/Hướng dẫn*" + ItemTable.getItemDef(rune).name + "/Thành công");
                            this.mainCanvas.player.consumeOne(rune);
                            // closeInlay clears taskList; the caption refresh below checks for
                            // null because of this.
                            this.closeInlay();
                            break;
                        }
                        this.mainCanvas.addDialog("Gold không đủ");
                        this.subStep = 0;
                        break;
                    }
                    else {
                        // Any other answer just returns to browsing.
                        this.subStep = 0;
                        break;
                    }
                }
                else {
                    break;
                }
            }
            // Back closes the whole popup from either step.
            case 64: {
                this.closeInlay();
                break;
            }
        }
        // The caption follows the cursor only while browsing.
        if (this.subStep == 0 && this.taskList != null) {
            this.mainCanvas.showCaption(ItemTable.describeItem((SkillState)this.taskList.elementAt(this.taskCursor), false), true);
        }
    }
    
    /**
     * Draws the skill detail panel in place of the current tab. The item name and its looping
     * animation sit top left, its three columns on the right, the grid of type 11 books at the
     * bottom, and either the grid highlight or a gold prompt depending on subStep.
     */
    public void paintSkillDetail(final Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(this.panelX + 34, this.panelY + 36, 120, 82);
        graphics.fillRect(this.panelX + 34, this.panelY + 120, 120, 68);
        graphics.setColor(16114369);
        graphics.fillRect(this.panelX + 36, this.panelY + 38, 56, 14);
        graphics.fillRect(this.panelX + 36, this.panelY + 54, 56, 62);
        graphics.setColor(13746341);
        graphics.fillRect(this.panelX + 38, this.panelY + 40, 52, 10);
        graphics.fillRect(this.panelX + 38, this.panelY + 56, 52, 58);
        graphics.setColor(6574663);
        graphics.fillRect(this.panelX + 36, this.panelY + 122, 116, 64);
        // The three columns are stacked 27 pixels apart. Each draws its label and a state frame
        // from kaiqiImage.
        for (int i = 0; i < 3; ++i) {
            graphics.setColor(13411656);
            graphics.fillRect(this.panelX + 94, this.panelY + 38 + i * 27, 58, 24);
            graphics.setColor(5053708);
            graphics.fillRect(this.panelX + 96, this.panelY + 40 + i * 27, 54, 20);
            graphics.setColor(13411656);
            graphics.fillRect(this.panelX + 121, this.panelY + 42 + i * 27, 27, 16);
            int frameOffset = 0;
            // Adding 2 to the frame index marks the column under skillIndex, but only while
            // columns are being picked in step 0.
            if (this.subStep == 0 && i == this.skillIndex) {
                frameOffset = 2;
            }
            // A first value of 0 means the column is still closed: it shows its label frame i and
            // state frame 0. An opened column shows an icon box and state frame 1, plus the
            // learned book's icon when the stored type is 11.
            if (this.selectedItem.effects[i][0] == 0) {
                GraphicsUtil.drawFrame(graphics, this.slvImage, this.panelX + 99, this.panelY + 46 + i * 27, 19, 8, i);
                GraphicsUtil.drawFrame(graphics, this.kaiqiImage, this.panelX + 124, this.panelY + 45 + i * 27, 21, 10, 0 + frameOffset);
            }
            else {
                graphics.setColor(0);
                graphics.fillRect(this.panelX + 96, this.panelY + 40 + i * 27, 20, 20);
                graphics.setColor(13411656);
                graphics.fillRect(this.panelX + 116, this.panelY + 40 + i * 27, 3, 20);
                if (this.selectedItem.effects[i][1] == 11) {
                    ItemTable.drawItem(ItemTable.createItemRef(this.selectedItem.effects[i][1], this.selectedItem.effects[i][2]), graphics, this.panelX + 98, this.panelY + 42 + 27 * i, true);
                }
                GraphicsUtil.drawFrame(graphics, this.kaiqiImage, this.panelX + 124, this.panelY + 45 + i * 27, 21, 10, 1 + frameOffset);
            }
        }
        graphics.setColor(0);
        graphics.fillRect(this.panelX + 146, this.panelY + 126, 3, 57);
        // Same thumb formula as the items tab on a 57-pixel track.
        final int scrollY = 57 / (this.taskList.size() / 5 + 1) * (this.taskScroll / 5);
        graphics.fillRect(this.panelX + 144, this.panelY + 124 + scrollY, 7, 7);
        graphics.setColor(16747265);
        graphics.fillRect(this.panelX + 146, this.panelY + 126 + scrollY, 3, 3);
        graphics.setColor(0);
        int cursorX = 0;
        int cursorY = 0;
        for (int j = 0; j < 3; ++j) {
            for (int k = 0; k < 5; ++k) {
                graphics.fillRect(this.panelX + 38 + 21 * k, this.panelY + 123 + j * 21, 20, 20);
                if (j * 5 + k + this.taskScroll < this.taskCount) {
                    ItemTable.drawItem((SkillState)this.taskList.elementAt(j * 5 + k + this.taskScroll), graphics, this.panelX + 40 + k * 21, this.panelY + 125 + 21 * j, true);
                }
                if (j * 5 + k + this.taskScroll == this.taskCursor) {
                    cursorX = this.panelX + 37 + 21 * k;
                    cursorY = this.panelY + 122 + j * 21;
                }
            }
        }
        graphics.setColor(0);
        int stringWidth = 0;
        // When the name contains "/", the width of "#/" is added back, which shifts the centred
        // text half that width to the right.
        if (ItemTable.getItemDef(this.selectedItem).name.indexOf("/") != -1) {
            stringWidth = MainCanvas.font.stringWidth("#/");
        }
        GraphicsUtil.drawText(GameScreen.display, graphics, ItemTable.getItemDef(this.selectedItem).name, this.panelX + 36 + (56 + stringWidth - MainCanvas.font.stringWidth(ItemTable.getItemDef(this.selectedItem).name)) / 2, this.panelY + 38 + (14 - MainCanvas.fontHeight) / 2, 0);
        final Animation anim = this.mainCanvas.animationLoader.getFrame(ItemTable.getItemDef(this.selectedItem).type, 0);
        // Plays animation 1 of the item's type at half the frame rate, as frameCounter / 2 modulo
        // that animation's frame count.
        Animation.draw(anim, graphics, this.panelX + 63, this.panelY + 56 + (58 + Animation.buildRect(anim, 1, 0).y) / 2, 1, GameScreen.frameCounter / 2 % Animation.getFrameCount(anim, 1), false);
        // The grid highlight is only drawn while a book is being chosen in step 2.
        if (this.subStep == 2) {
            graphics.setColor(11992832);
            graphics.drawRect(cursorX, cursorY, 22, 22);
            graphics.drawRect(cursorX + 1, cursorY + 1, 20, 20);
        }
        if (this.subStep == 1 || this.subStep == 3) {
            String message = "Mở cột kỹ năng cần 1000 gold，đồng ý ？";
            if (this.subStep == 3) {
                // Learning costs the column's first value times 500 gold. A freshly opened column
                // holds 1, so its first book costs 500, and after one learning it holds 2, so the
                // next costs 1000.
                message = "Học#" + ItemTable.getItemDef((SkillState)this.taskList.elementAt(this.taskCursor)).name + "/Cần*" + this.selectedItem.effects[this.skillIndex][0] * 500 + "/Đồng，đồng ý học？";
            }
            final int[] arrowPos = GraphicsUtil.drawConfirm(this.mainCanvas, message, graphics, this.cursor);
            graphics.drawImage(GameScreen.arrowImage, arrowPos[0] + GameScreen.frameCounter / 3 % 3, arrowPos[1] - 6, 0);
        }
    }
    
    /**
     * Opened from the "Kỹ năng" action. Loads skill books (type 11) into taskList, which is shared
     * with the inlay popup.
     */
    public void openSkillPanel() {
        this.kaiqiImage = GraphicsUtil.loadImage(this.kaiqiImage, "/ui/kaiqi.png");
        this.slvImage = GraphicsUtil.loadImage(this.slvImage, "/ui/slv.png");
        this.listMode = true;
        this.taskList = null;
        this.taskList = this.mainCanvas.player.getItemsOf(new int[] { 11 });
        this.taskCount = this.taskList.size();
        this.taskScroll = 0;
        this.taskCursor = 0;
        this.subStep = 0;
        this.skillIndex = 0;
    }
    
    /**
     * Drops the panel images and hands painting and input back to the items tab. mode was already
     * stepped back when the panel was opened from the action menu.
     */
    public void closeSkillPanel() {
        this.kaiqiImage = null;
        this.slvImage = null;
        this.listMode = false;
    }
    
    /**
     * Key handler for the skill detail panel. In step 0 the arrows pick a column; confirm on a
     * closed column leads to the 1000-gold prompt, and on an open column to the book grid. In step
     * 2 confirm leads to the learning prompt.
     */
    public void onSkillKey() {
        switch (MainCanvas.heldKeys) {
            // In step 0, up and left both cycle skillIndex backward through 0..2, and down and
            // right cycle it forward, wrapping at both ends.
            case 1:
            case 512: {
                if (this.subStep == 0) {
                    --this.skillIndex;
                    if (this.skillIndex < 0) {
                        this.skillIndex = 2;
                        break;
                    }
                    break;
                }
                else if (this.subStep == 1 || this.subStep == 3) {
                    --this.cursor;
                    if (this.cursor < 0) {
                        this.cursor = 1;
                        break;
                    }
                    break;
                }
                else {
                    // In step 2 the book grid moves like the other item grids: by 5 rows or 1
                    // cell, clamped, and scrolled into view.
                    if (this.subStep == 2) {
                        this.taskCursor -= 5;
                        if (this.taskCursor < 0) {
                            this.taskCursor = 0;
                        }
                        if (this.taskCursor - this.taskScroll < 0) {
                            this.taskScroll = this.taskCursor / 5 * 5;
                            break;
                        }
                        break;
                    }
                    break;
                }
            }
            case 2:
            case 32768: {
                if (this.subStep == 0) {
                    ++this.skillIndex;
                    if (this.skillIndex > 2) {
                        this.skillIndex = 0;
                        break;
                    }
                    break;
                }
                else if (this.subStep == 1 || this.subStep == 3) {
                    ++this.cursor;
                    if (this.cursor > 1) {
                        this.cursor = 0;
                        break;
                    }
                    break;
                }
                else {
                    if (this.subStep == 2) {
                        this.taskCursor += 5;
                        if (this.taskCursor >= this.taskList.size()) {
                            this.taskCursor = this.taskList.size() - 1;
                        }
                        if (this.taskCursor - this.taskScroll > 14) {
                            this.taskScroll = this.taskCursor / 5 - 2;
                            this.taskScroll *= 5;
                            break;
                        }
                        break;
                    }
                    break;
                }
            }
            case 4:
            case 2048: {
                if (this.subStep == 0) {
                    --this.skillIndex;
                    if (this.skillIndex < 0) {
                        this.skillIndex = 2;
                        break;
                    }
                    break;
                }
                else if (this.subStep == 1 || this.subStep == 3) {
                    --this.cursor;
                    if (this.cursor < 0) {
                        this.cursor = 1;
                        break;
                    }
                    break;
                }
                else {
                    if (this.subStep == 2) {
                        --this.taskCursor;
                        if (this.taskCursor < 0) {
                            this.taskCursor = 0;
                        }
                        if (this.taskCursor - this.taskScroll < 0) {
                            this.taskScroll = this.taskCursor / 5 * 5;
                            break;
                        }
                        break;
                    }
                    break;
                }
            }
            case 8:
            case 8192: {
                if (this.subStep == 0) {
                    ++this.skillIndex;
                    if (this.skillIndex > 2) {
                        this.skillIndex = 0;
                        break;
                    }
                    break;
                }
                else if (this.subStep == 1 || this.subStep == 3) {
                    ++this.cursor;
                    if (this.cursor > 1) {
                        this.cursor = 0;
                        break;
                    }
                    break;
                }
                else {
                    if (this.subStep == 2) {
                        ++this.taskCursor;
                        if (this.taskCursor >= this.taskList.size()) {
                            this.taskCursor = this.taskList.size() - 1;
                        }
                        if (this.taskCursor - this.taskScroll > 14) {
                            this.taskScroll = this.taskCursor / 5 - 2;
                            this.taskScroll *= 5;
                            break;
                        }
                        break;
                    }
                    break;
                }
            }
            case 16:
            case 32:
            case 4096: {
                if (this.subStep == 0) {
                    if (this.selectedItem.effects[this.skillIndex][0] == 0) {
                        this.cursor = 0;
                        // Opening needs prereqIds of at least (skillIndex + 1) * 3, so 3 for
                        // column 0, 6 for column 1 and 9 for column 2. Otherwise a message is
                        // shown and the panel stays in step 0.
                        if (this.selectedItem.prereqIds >= (this.skillIndex + 1) * 3) {
                            this.subStep = 1;
                            break;
                        }
                        this.mainCanvas.addDialog("Đẳng cấp không đủ");
                        break;
                    }
                    else {
                        // An open column with no type 11 books shows a message instead of entering
                        // the empty grid.
                        if (this.taskCount == 0) {
                            this.mainCanvas.addDialog("Không có kỹ năng đạo cụ");
                            break;
                        }
                        this.taskCursor = 0;
                        this.subStep = 2;
                        break;
                    }
                }
                else {
                    if (this.subStep == 1) {
                        if (this.cursor == 1) {
                            // The 1000 gold is taken before the roll, so it is spent whether or
                            // not the column opens. The roll must be at most 100, 60 or 20 for
                            // columns 0, 1 and 2.
                            if (GameScreen.gold >= 1000) {
                                GameScreen.gold -= 1000;
                                // chance to open drops by 40 points per further column
                                if (GraphicsUtil.random(100) <= 100 - this.skillIndex * 40) {
                                    this.selectedItem.effects[this.skillIndex][0] = 1;
                                    this.mainCanvas.addDialog("Mở thành công");
                                }
                                else {
                                    this.mainCanvas.addDialog("Mở thất bại");
                                }
                            }
                            else {
                                this.mainCanvas.addDialog("Gold không đủ");
                            }
                        }
                        // Any answer, and any outcome, returns to picking columns.
                        this.subStep = 0;
                        break;
                    }
                    if (this.subStep == 2) {
                        // Moves from the book grid to the learning prompt, starting on answer 0.
                        ++this.subStep;
                        this.cursor = 0;
                        break;
                    }
                    if (this.subStep == 3) {
                        if (this.cursor == 1) {
                            // On payment the column's counter rises by one and stores the book's
                            // job and level. The book is consumed and the list rebuilt.
                            if (GameScreen.gold >= this.selectedItem.effects[this.skillIndex][0] * 500) {
                                GameScreen.gold -= this.selectedItem.effects[this.skillIndex][0] * 500;
                                final SkillState book = (SkillState)this.taskList.elementAt(this.taskCursor);
                                this.subStep = 0;
                                this.selectedItem.effects[this.skillIndex][0]++;
                                this.selectedItem.effects[this.skillIndex][1] = book.job;
                                this.selectedItem.effects[this.skillIndex][2] = book.level;
                                this.mainCanvas.addDialog("#" + ItemTable.getItemDef(this.selectedItem).name + "/ Đã học xong *" + ItemTable.getItemDef(book).name + "/");
                                this.mainCanvas.player.consumeOne(book);
                                this.taskList = null;
                                this.taskList = this.mainCanvas.player.getItemsOf(new int[] { 11 });
                                // Pulls the cursor back one place, and the view back one row when
                                // needed, because the consumed book leaves the list. For example,
                                // cursor 5 with taskScroll 5 becomes cursor 4 with taskScroll 0.
                                if (this.taskCursor > 0) {
                                    --this.taskCursor;
                                }
                                if (this.taskScroll > this.taskCursor) {
                                    this.taskScroll -= 5;
                                }
                                this.taskCount = this.taskList.size();
                                // Clamps to the rebuilt list. For example, 3 books left with the
                                // cursor at 3 ends at 2, and an empty list leaves the cursor at
                                // -1.
                                if (this.taskCursor >= this.taskCount - 1) {
                                    this.taskCursor = this.taskCount - 1;
                                }
                            }
                            else {
                                this.mainCanvas.addDialog("Gold không đủ");
                            }
                        }
                        this.subStep = 0;
                        break;
                    }
                    break;
                }
            }
            // Back steps out of a prompt or the book grid to column picking. From step 0 it closes
            // the panel.
            case 64: {
                if (this.subStep != 0) {
                    this.subStep = 0;
                    break;
                }
                this.closeSkillPanel();
                break;
            }
        }
        // While choosing a book, the caption shows the intro text of the book under the cursor.
        if (this.subStep == 2) {
            this.mainCanvas.showCaption(String.valueOf(ItemTable.getItemDef((SkillState)this.taskList.elementAt(this.taskCursor)).intro) + "", true);
        }
    }
    
    /**
     * Opens the skill tab on skill 0 with its description wrapped and the slide-in animation
     * started. onKey resets cursor to 0 after this returns, which matches the skill chosen here.
     */
    public void openSkillPoints() {
        this.numFont = GraphicsUtil.loadImage(this.numFont, "/ui/num.png");
        this.skillPointImage = GraphicsUtil.loadImage(this.skillPointImage, "/ui/skillpoint.png");
        this.posMoving = true;
        this.cursor = 0;
        this.mode = 0;
        this.selectedSkill = SkillTable.getSkill(this.cursor);
        this.skillLines = GraphicsUtil.wrapText(SkillTable.describe(this.mainCanvas.player, this.selectedSkill), 108, GameScreen.display);
    }
    
    /**
     * Releases the skill-tab images and texts. This also clears cashImage, which the items and
     * character tabs reload when they open.
     */
    public void closeSkillPoints() {
        this.numFont = null;
        this.skillPointImage = null;
        this.selectedSkill = null;
        this.nextSkill = null;
        this.skillLines = null;
        this.cashImage = null;
    }
    
    /**
     * Draws the skill tab: the point counter, the skill tree in a 112x79 viewport, the scrolling
     * description of the selected skill, and either a pointer beside the tree or the popup menu
     * with its arrow.
     */
    public void paintSkillPoints(final Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(this.panelX + 34, this.panelY + 36, 120, 101);
        graphics.fillRect(this.panelX + 34, this.panelY + 139, 120, 49);
        graphics.setColor(13746341);
        graphics.fillRect(this.panelX + 36, this.panelY + 141, 116, 45);
        graphics.setColor(16114369);
        graphics.fillRect(this.panelX + 38, this.panelY + 143, 112, 41);
        graphics.setColor(4799539);
        graphics.fillRect(this.panelX + 38, this.panelY + 40, 112, 93);
        graphics.setColor(6574663);
        graphics.fillRect(this.panelX + 36, this.panelY + 38, 116, 97);
        graphics.drawImage(this.skillPointImage, this.panelX + 83, this.panelY + 36, 0);
        GraphicsUtil.drawNumber(graphics, this.numFont, this.panelX + 132, this.panelY + 41, String.valueOf(this.mainCanvas.player.skillPoints) + "", 0, false);
        final int width = 112;
        final int height = 79;
        int x = this.panelX + 38;
        int y = this.panelY + 54;
        // During the slide-in, currentPos is pinned to the viewport centre less half a 16-pixel
        // node, here x + 48 and y + 31. targetPos closes half the gap each frame, and posMoving
        // ends once the two match.
        if (this.posMoving) {
            this.currentPos[0] = x + (width - 16) / 2;
            this.currentPos[1] = y + (height - 16) / 2;
            this.moveTowards(this.targetPos, this.currentPos);
            if (this.targetPos[0] == this.currentPos[0] && this.targetPos[1] == this.currentPos[1]) {
                this.posMoving = false;
            }
        }
        else {
            // After the slide-in, the same easing plays out the short moves started by
            // moveToSkill.
            this.moveTowards(this.targetPos, this.currentPos);
        }
        SkillTable.drawTree(this.mainCanvas.player, this.cursor, graphics, x, y, width, height, this.targetPos);
        // Clips to the description box. Text starts 41 pixels below the box top and rises one
        // pixel per paint.
        graphics.setClip(this.panelX + 38, this.panelY + 143, 112, 41);
        graphics.setColor(0);
        for (int i = 0; i < this.skillLines.length; ++i) {
            GraphicsUtil.drawText(GameScreen.display, graphics, this.skillLines[i], this.panelX + 38, this.panelY + 143 + i * (this.mainCanvas.lineHeight + 2) - this.scrollTick + 41, 0);
        }
        ++this.scrollTick;
        // Wraps once the whole text has scrolled out. For example, 3 lines at lineHeight 12 wrap
        // after 14 * 3 + 41 = 83 ticks.
        if (this.scrollTick > (this.mainCanvas.lineHeight + 2) * this.skillLines.length + 41) {
            this.scrollTick = 0;
        }
        // Restores the full-screen clip so the menu and arrow below can draw outside the box.
        graphics.setClip(0, 0, GameScreen.display.screenWidth, GameScreen.display.screenHeight);
        final int padding = 10;
        int arrowX = 0;
        int arrowY = 0;
        if (this.mode == 0) {
            arrowX = x + (width + 42) / 2;
            arrowY = y + height / 2;
        }
        else if (this.mode == 1) {
            final int menuWidth = MainCanvas.cjkCharWidth * 4 + padding;
            final int menuHeight = this.menuLabels.length * (this.mainCanvas.lineHeight + 4) + 6;
            GraphicsUtil.drawPanel(graphics, x + (width - menuWidth) / 2, y + (height - menuHeight) / 2, menuWidth, menuHeight, true, 3);
            graphics.setColor(78, 143, 212);
            for (int j = 0; j < this.menuLabels.length; ++j) {
                graphics.drawString(this.menuLabels[j], x + (width - menuWidth) / 2 + 5, y + (height - menuHeight) / 2 + 5 + j * (this.mainCanvas.lineHeight + 4), 0);
            }
            // The arrow sits two thirds across the menu, on the row given by subCursor.
            arrowX = x + (width - menuWidth) / 2 + menuWidth / 3 * 2;
            arrowY = y + (height - menuHeight) / 2 + 10 + this.subCursor * (this.mainCanvas.lineHeight + 4);
        }
        graphics.drawImage(GameScreen.arrowImage, arrowX + GameScreen.frameCounter / 3 % 3, arrowY, 0);
    }
    
    /**
     * Key handler for the skill tab. In mode 0 the arrows walk the tree through SkillTable
     * lookups, but only while the tree is at rest. Confirm opens a menu of actions whose entries
     * depend on whether the skill can be learned and on its type. The "Phím tắt" entry switches
     * the menu to four quick slots, and the next confirm binds the skill.
     */
    public void onSkillPointsKey() {
        switch (MainCanvas.heldKeys) {
            case 1:
            case 512: {
                if (this.mode == 0) {
                    // Moves are ignored until targetPos has caught up with currentPos, so a new
                    // slide never starts from the middle of another.
                    if (this.currentPos[0] == this.targetPos[0] && this.currentPos[1] == this.targetPos[1]) {
                        // Up goes to the skill's primary prerequisite; nothing happens when it has
                        // none.
                        this.nextSkill = SkillTable.findPrimaryPrerequisite(this.selectedSkill);
                        if (this.nextSkill != null) {
                            this.moveToSkill();
                            break;
                        }
                        break;
                    }
                    else {
                        break;
                    }
                }
                else {
                    if (this.mode == 1 || this.mode == 2) {
                        --this.subCursor;
                        if (this.subCursor < 0) {
                            this.subCursor = this.menuLabels.length - 1;
                            break;
                        }
                        break;
                    }
                    break;
                }
            }
            case 2:
            case 32768: {
                if (this.mode == 0) {
                    if (this.currentPos[0] == this.targetPos[0] && this.currentPos[1] == this.targetPos[1]) {
                        // Down goes to the skill found by findNextSkill.
                        this.nextSkill = SkillTable.findNextSkill(this.selectedSkill);
                        if (this.nextSkill != null) {
                            this.moveToSkill();
                            break;
                        }
                        break;
                    }
                    else {
                        break;
                    }
                }
                else {
                    if (this.mode == 1 || this.mode == 2) {
                        ++this.subCursor;
                        if (this.subCursor >= this.menuLabels.length) {
                            this.subCursor = 0;
                            break;
                        }
                        break;
                    }
                    break;
                }
            }
            case 4:
            case 2048: {
                if (this.mode == 0 && this.currentPos[0] == this.targetPos[0] && this.currentPos[1] == this.targetPos[1]) {
                    // Left and right step rankId by one within the same tier. A missing neighbour
                    // leaves the selection unchanged.
                    this.nextSkill = SkillTable.findSkill(this.selectedSkill.tier, this.selectedSkill.rankId - 1);
                    if (this.nextSkill != null) {
                        SkillTable.offsetBetween(this.cursor, this.nextSkill.id);
                        this.moveToSkill();
                        break;
                    }
                    break;
                }
                else {
                    break;
                }
            }
            case 8:
            case 8192: {
                if (this.mode == 0 && this.currentPos[0] == this.targetPos[0] && this.currentPos[1] == this.targetPos[1]) {
                    this.nextSkill = SkillTable.findSkill(this.selectedSkill.tier, this.selectedSkill.rankId + 1);
                    if (this.nextSkill != null) {
                        this.moveToSkill();
                        break;
                    }
                    break;
                }
                else {
                    break;
                }
            }
            case 16:
            case 32:
            case 4096: {
                if (this.mode == 0) {
                    this.menuLabels = null;
                    this.subCursor = 0;
                    // A locked skill only offers buying points. An unlearned or passive skill
                    // (type -1) gets "Cộng" plus buy. An active skill also gets "Phím tắt".
                    // The last entry is always "Mua point".
                    if (!SkillTable.canLearn(this.mainCanvas.player, this.cursor)) {
                        (this.menuLabels = new String[1])[0] = "Mua point";
                    }
                    else {
                        if (this.mainCanvas.player.skills[this.cursor] == null) {
                            (this.menuLabels = new String[2])[0] = "Cộng";
                        }
                        else if (SkillTable.getSkill(this.mainCanvas.player.skills[this.cursor].skillId).type == -1) {
                            (this.menuLabels = new String[2])[0] = "Cộng";
                        }
                        else {
                            (this.menuLabels = new String[3])[0] = "Cộng";
                            this.menuLabels[1] = "Phím tắt";
                        }
                        this.menuLabels[this.menuLabels.length - 1] = "Mua point";
                    }
                    if (this.menuLabels == null) {
                        --this.mode;
                    }
                }
                // On a second confirm the chosen line runs its action, or, after "Phím tắt",
                // stores the skill id in quickSlots. Both paths lower mode by 2 so that the
                // increment below ends at 0. A first confirm from mode 0 skips this block and the
                // increment opens the menu in mode 1.
                if (this.mode == 1) {
                    if (!this.pendingBind) {
                        this.onSubMenuAction(this.menuLabels[this.subCursor]);
                    }
                    else {
                        this.mainCanvas.player.quickSlots[this.subCursor] = this.cursor;
                        this.mode -= 2;
                        this.pendingBind = false;
                    }
                }
                ++this.mode;
                break;
            }
            // Back from the tree returns to the picker and parks targetPos at 250, 250. With
            // posMoving set, the next openSkillPoints slides the tree in from there. Back from the
            // menu just closes it and drops a pending binding.
            case 64: {
                if (this.mode == 0) {
                    this.targetPos[0] = 250;
                    this.targetPos[1] = 250;
                    this.state = -1;
                    this.cursor = 0;
                    this.mainCanvas.dialogLines = null;
                    break;
                }
                this.mode = 0;
                this.pendingBind = false;
                break;
            }
        }
    }
    
    /**
     * Opens the task tab. For example, fontHeight 12 gives 76 / 20 = 3 rows of 76 / 3 = 25 pixels
     * each.
     */
    public void openTask() {
        this.taskFont = GraphicsUtil.loadImage(this.taskFont, "/ui/taskFont.png");
        this.linesPerPage = 76 / (MainCanvas.fontHeight + 8);
        this.lineHeight = 76 / this.linesPerPage;
        this.subCursor = 0;
        this.currentTaskFocused = true;
        // Fills helpLines and taskIds with the accepted side tasks. With none, helpLines is null
        // and the list box stays empty.
        this.loadTaskList();
    }
    
    public void closeTask() {
        this.taskFont = null;
        this.taskIds = null;
        this.helpLines = null;
    }
    
    /**
     * Task tab: the current task on top, and below it a scrolled list of accepted side tasks.
     * currentTaskFocused puts the highlight on the current task, else on the list.
     */
    public void paintTaskList(final Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(this.panelX + 34, this.panelY + 36, 120, 49);
        graphics.fillRect(this.panelX + 34, this.panelY + 87, 120, 101);
        graphics.setColor(13746341);
        graphics.fillRect(this.panelX + 36, this.panelY + 38, 116, 19);
        graphics.fillRect(this.panelX + 36, this.panelY + 89, 116, 19);
        graphics.setColor(16114369);
        graphics.fillRect(this.panelX + 38, this.panelY + 40, 112, 15);
        graphics.fillRect(this.panelX + 38, this.panelY + 91, 112, 15);
        graphics.setColor(6574663);
        graphics.fillRect(this.panelX + 36, this.panelY + 57, 116, 26);
        graphics.fillRect(this.panelX + 36, this.panelY + 108, 116, 78);
        graphics.setColor(4799539);
        graphics.fillRect(this.panelX + 38, this.panelY + 59, 112, 22);
        // Every row background is drawn, even when there are fewer tasks than rows.
        for (int i = 0; i < this.linesPerPage; ++i) {
            graphics.fillRect(this.panelX + 38, this.panelY + 110 + i * this.lineHeight, 112, this.lineHeight - 2);
        }
        GraphicsUtil.drawFrame(graphics, this.taskFont, this.panelX + 69, this.panelY + 42, 47, 11, 0);
        GraphicsUtil.drawFrame(graphics, this.taskFont, this.panelX + 69, this.panelY + 93, 47, 11, 1);
        String taskName = "Không";
        graphics.setColor(0);
        if (this.mainCanvas.player.currentTask != -1) {
            taskName = TaskConfig.tasks[this.mainCanvas.player.currentTask].text;
        }
        graphics.drawString(taskName, this.panelX + 45, this.panelY + 59 + (22 - MainCanvas.fontHeight) / 2, 0);
        if (this.helpLines != null) {
            // Draws at most linesPerPage names, starting at the first visible row subCursor.
            for (int i = 0; i < ((this.linesPerPage > this.helpLines.length) ? this.helpLines.length : this.linesPerPage); ++i) {
                if (!this.currentTaskFocused && i + this.subCursor == this.cursor) {
                    graphics.setColor(11992832);
                    graphics.drawRect(this.panelX + 38, this.panelY + 110 + i * this.lineHeight, 112, this.lineHeight - 2);
                    graphics.drawRect(this.panelX + 37, this.panelY + 109 + i * this.lineHeight, 114, this.lineHeight);
                    graphics.setColor(0);
                }
                graphics.drawString(this.helpLines[i + this.subCursor], this.panelX + 45, this.panelY + 110 + i * this.lineHeight + (this.lineHeight - 2 - MainCanvas.fontHeight) / 2, 0);
            }
        }
        graphics.setColor(11992832);
        if (this.currentTaskFocused) {
            graphics.drawRect(this.panelX + 37, this.panelY + 58, 114, 24);
            graphics.drawRect(this.panelX + 38, this.panelY + 59, 112, 22);
        }
    }
    
    /**
     * Key handler for the task tab: moves the highlight between the current task and the side-task
     * list, scrolls the list, and on confirm shows the selected task's intro as a dialog.
     */
    public void onTaskKey() {
        switch (MainCanvas.heldKeys) {
            // Codes 1, 4 and 512 move up a row. From the top row, focus returns to the current
            // task. The view scrolls up so that subCursor never passes the cursor.
            case 1:
            case 4:
            case 512: {
                if (!this.currentTaskFocused) {
                    if (this.cursor == 0) {
                        this.currentTaskFocused = true;
                    }
                    else {
                        --this.cursor;
                    }
                }
                if (this.subCursor >= this.cursor) {
                    this.subCursor = this.cursor;
                    break;
                }
                break;
            }
            // Codes 2, 8 and 32768 do nothing without side tasks. The first press only moves focus
            // from the current task into the list, keeping the row.
            case 2:
            case 8:
            case 32768: {
                if (this.taskIds == null || this.taskIds.length <= 0) {
                    break;
                }
                if (this.currentTaskFocused) {
                    this.currentTaskFocused = false;
                }
                else if (this.cursor < this.taskIds.length - 1) {
                    ++this.cursor;
                }
                // Scrolls so the cursor is the last visible row. For example, 3 rows per page and
                // cursor 4 give subCursor 2, showing rows 2..4.
                if (this.cursor - this.linesPerPage >= 0) {
                    this.subCursor = this.cursor - this.linesPerPage + 1;
                    break;
                }
                break;
            }
            case 16:
            case 32:
            case 4096: {
                int taskId = -1;
                if (this.currentTaskFocused) {
                    if (this.mainCanvas.player.currentTask != -1) {
                        taskId = this.mainCanvas.player.currentTask;
                    }
                }
                else {
                    taskId = this.taskIds[this.cursor];
                }
                if (taskId != -1) {
                    final StringBuffer sb = new StringBuffer("/option/taskintro/");
                    sb.append(taskId);
                    sb.append(".txt");
                    // The intro is read from a per-task text resource, and the first character of
                    // that text is skipped before it is shown.
                    final String text = GameScreen.display.readResourceText(sb.toString());
                    String intro = text.substring(1, text.length());
                    // Tasks with a kill target add the current kill count, looked up by matching
                    // the target id in mainCanvas.killCounts.
                    if (TaskConfig.tasks[taskId].killTarget != null) {
                        String withKills = String.valueOf(intro).concat("Đã bị giết chết#");
                        for (int i = 0; i < this.mainCanvas.killCounts.length; ++i) {
                            if (this.mainCanvas.killCounts[i][0] == TaskConfig.tasks[taskId].killTarget[0]) {
                                withKills = String.valueOf(withKills).concat(String.valueOf(this.mainCanvas.killCounts[i][1]));
                                break;
                            }
                        }
                        intro = String.valueOf(withKills).concat("/Con");
                    }
                    this.mainCanvas.addDialog(intro);
                    break;
                }
                // Shown when the current task is focused but the player has none.
                this.mainCanvas.addDialog("Chưa nhận nhiệm vụ");
                break;
            }
            case 64: {
                this.state = -1;
                this.closeTask();
                break;
            }
        }
    }
    
    public void openOptions() {
        this.optionImage = GraphicsUtil.loadImage(this.optionImage, "/ui/option_memu.png");
        this.optionBtnImage = GraphicsUtil.loadImage(this.optionBtnImage, "/ui/op.png");
        this.optionsImage = GraphicsUtil.loadImage(this.optionsImage, "/ui/option_set.png");
        this.cursor = 0;
        this.subCursor = 0;
        this.mode = 0;
    }
    
    public void closeOptions() {
        this.optionImage = null;
        this.optionBtnImage = null;
        this.optionsImage = null;
    }
    
    /**
     * Draws the options tab. The five-entry list appears in mode 0 and behind the quit prompt. For
     * a chosen entry it draws the help text, the three save slots (also behind the purchase
     * prompt) or the sound page. The prompts are drawn last so they sit on top.
     */
    public void paintOptions(final Graphics graphics) {
        if (this.mode == 0 || (this.mode == 1 && this.subCursor == 4)) {
            graphics.setColor(0);
            graphics.fillRect(this.panelX + 34, this.panelY + 36, 120, 152);
            graphics.setColor(6574919);
            graphics.fillRect(this.panelX + 36, this.panelY + 38, 116, 148);
            graphics.setColor(4799539);
            graphics.fillRect(this.panelX + 38, this.panelY + 40, 112, 144);
            graphics.drawImage(this.optionsImage, this.panelX + 63, this.panelY + 40, 0);
            int row = 0;
            while (row < 5) {
                graphics.setColor(0);
                graphics.fillRect(this.panelX + 47, this.panelY + 63 + row * 24, 94, 20);
                if (row == this.cursor && this.mode == 0) {
                    graphics.setColor(16770048);
                    graphics.fillRect(this.panelX + 49, this.panelY + 65 + row * 24, 90, 16);
                    graphics.setColor(16747008);
                    graphics.fillRect(this.panelX + 51, this.panelY + 67 + row * 24, 86, 12);
                    graphics.drawImage(this.optionBtnImage, this.panelX + 26, this.panelY + 61 + row * 24, 0);
                    GraphicsUtil.drawRegion(graphics, this.optionBtnImage, 0, 0, 25, 24, 2, this.panelX + 137, this.panelY + 61 + row * 24, 0);
                }
                else {
                    graphics.setColor(16114369);
                    graphics.fillRect(this.panelX + 49, this.panelY + 65 + row * 24, 90, 16);
                    graphics.setColor(13746341);
                    graphics.fillRect(this.panelX + 51, this.panelY + 67 + row * 24, 86, 12);
                }
                GraphicsUtil.drawFrame(graphics, this.optionImage, this.panelX + 70, this.panelY + 67 + row * 24, 47, 11, row);
                ++row;
            }
        }
        else if (this.mode == 1 || (this.subCursor == 1 && this.mode == 2)) {
            if (this.subCursor == 2) {
                graphics.setColor(0);
                graphics.fillRect(this.panelX + 34, this.panelY + 36, 120, 152);
                graphics.setColor(16114369);
                graphics.fillRect(this.panelX + 36, this.panelY + 38, 116, 148);
                graphics.setColor(13746341);
                graphics.fillRect(this.panelX + 38, this.panelY + 40, 112, 144);
                graphics.setColor(0);
                // drawScrollText draws the help lines from position cursor and returns the value
                // kept as the new scroll position.
                this.cursor = GraphicsUtil.drawScrollText(GameScreen.display, graphics, this.helpLines, this.cursor, this.panelX + 39, this.panelY + 42, 110, 140, false);
            }
            else if (this.subCursor == 1) {
                // Three save slots at 45-pixel spacing, labelled from helpLines. The highlight is
                // shown only in mode 1, not while the purchase prompt is up.
                int row = 0;
                while (row < 3) {
                    graphics.setColor(0);
                    graphics.fillRect(this.panelX + 47, this.panelY + 55 + row * 45, 94, 20);
                    if (row == this.cursor && this.mode == 1) {
                        graphics.setColor(16770048);
                        graphics.fillRect(this.panelX + 49, this.panelY + 57 + row * 45, 90, 16);
                        graphics.setColor(16747008);
                        graphics.fillRect(this.panelX + 51, this.panelY + 59 + row * 45, 86, 12);
                        graphics.drawImage(this.optionBtnImage, this.panelX + 26, this.panelY + 53 + row * 45, 0);
                        GraphicsUtil.drawRegion(graphics, this.optionBtnImage, 0, 0, 25, 24, 2, this.panelX + 137, this.panelY + 53 + row * 45, 0);
                    }
                    else {
                        graphics.setColor(16114369);
                        graphics.fillRect(this.panelX + 49, this.panelY + 57 + row * 45, 90, 16);
                        graphics.setColor(13746341);
                        graphics.fillRect(this.panelX + 51, this.panelY + 59 + row * 45, 86, 12);
                    }
                    graphics.setColor(0);
                    graphics.drawString(this.helpLines[row], this.panelX + 51 + (86 - MainCanvas.font.stringWidth(this.helpLines[row])) / 2, this.panelY + 59 + row * 45 + (12 - this.mainCanvas.lineHeight) / 2, 0);
                    ++row;
                }
            }
            else if (this.subCursor == 3) {
                graphics.setColor(0);
                graphics.fillRect(this.panelX + 34, this.panelY + 36, 120, 152);
                graphics.setColor(6574919);
                graphics.fillRect(this.panelX + 36, this.panelY + 38, 116, 148);
                graphics.setColor(4799539);
                graphics.fillRect(this.panelX + 38, this.panelY + 40, 112, 144);
                graphics.setColor(16777215);
                // With the cursor on the first row, the label matching the current musicOn value
                // is drawn in the highlight colour.
                if (this.musicOn && this.cursor == 0) {
                    graphics.setColor(16711680);
                }
                graphics.drawString("Mở âm thanh", this.panelX + 42, this.panelY + 51, 0);
                graphics.setColor(16777215);
                if (!this.musicOn && this.cursor == 0) {
                    graphics.setColor(16711680);
                }
                graphics.drawString("Tắt âm thanh", this.panelX + 98, this.panelY + 51, 0);
                graphics.setColor(16777215);
                // Ten bars, 10 pixels apart, each 8 pixels taller than the last and
                // bottom-aligned. For example, volume 40 fills bars 0..3, and with the cursor on
                // the volume row bar 4 is drawn in the highlight colour.
                final int filled = this.volume / 10;
                final int barWidth = 5;
                final int barStep = 8;
                for (int j = 0; j < 10; ++j) {
                    if (j < filled) {
                        graphics.fillRect(this.panelX + 45 + j * 10, this.panelY + 177 - barStep * j, barWidth, barStep * j + 1);
                    }
                    else if (j == filled && this.cursor == 1) {
                        graphics.setColor(16711680);
                        graphics.fillRect(this.panelX + 45 + j * 10, this.panelY + 177 - barStep * j, barWidth, barStep * j + 1);
                        graphics.setColor(16777215);
                    }
                    else {
                        graphics.drawRect(this.panelX + 45 + j * 10, this.panelY + 177 - barStep * j, barWidth, barStep * j + 1);
                    }
                }
            }
        }
        if (this.mode == 1 && this.subCursor == 4) {
            final int[] arrowPos = GraphicsUtil.drawConfirm(this.mainCanvas, "Quay lại menu", graphics, this.cursor);
            graphics.drawImage(GameScreen.arrowImage, arrowPos[0] + GameScreen.frameCounter / 3 % 3, arrowPos[1] - 6, 0);
        }
        if (this.subCursor == 1 && this.mode == 2) {
            final int[] buyPos = GraphicsUtil.drawConfirm(this.mainCanvas, "Mua lưu trữ nhanh cần 3500 gold，đồng ý？", graphics, this.cursor);
            graphics.drawImage(GameScreen.arrowImage, buyPos[0] + GameScreen.frameCounter / 3 % 3, buyPos[1] - 6, 0);
        }
    }
    
    /**
     * Key handler for the options tab, split by screen: the sound page, the quit prompt, and a
     * shared branch for the main list, help, save slots and purchase prompt. Cursor limits are
     * applied after each key.
     */
    public void onOptionsKey() {
        if (this.mode == 1 && this.subCursor == 3) {
            // On the sound page, up and down choose between the switch row and the volume row.
            // Left and right flip the switch or change the volume by 10.
            switch (MainCanvas.heldKeys) {
                case 1:
                case 512: {
                    --this.cursor;
                    break;
                }
                case 2:
                case 32768: {
                    ++this.cursor;
                    break;
                }
                case 4:
                case 2048: {
                    if (this.cursor == 0) {
                        if (this.musicOn) {
                            this.musicOn = false;
                            break;
                        }
                        this.musicOn = true;
                        break;
                    }
                    else {
                        this.volume -= 10;
                        break;
                    }
                }
                case 8:
                case 8192: {
                    if (this.cursor == 0) {
                        if (this.musicOn) {
                            this.musicOn = false;
                            break;
                        }
                        this.musicOn = true;
                        break;
                    }
                    else {
                        this.volume += 10;
                        break;
                    }
                }
                // Confirm applies the working copies to the sound object, starting the configured
                // track or passing -1 for music off, then returns to the list.
                case 16:
                case 32:
                case 4096: {
                    GameScreen.sound.setVolume(this.volume);
                    if (this.musicOn) {
                        GameScreen.sound.playMusic(GameSettings.musicId, -1);
                    }
                    else {
                        // A music id of -1 stops the music.
                        GameScreen.sound.playMusic((byte)(-1), -1);
                    }
                    --this.mode;
                    this.cursor = 0;
                    break;
                }
                // Back returns to the list without applying. The edited copies remain until
                // enter() reloads them.
                case 64: {
                    --this.mode;
                    this.cursor = 0;
                    break;
                }
            }
            // The sound page clamps rather than wraps: the cursor stays 0..1 and the volume
            // 0..100, so 100 plus 10 stays 100.
            if (this.cursor < 0) {
                this.cursor = 0;
            }
            else if (this.cursor > 1) {
                this.cursor = 1;
            }
            if (this.volume < 0) {
                this.volume = 0;
            }
            else if (this.volume > 100) {
                this.volume = 100;
            }
        }
        else if (this.mode == 1 && this.subCursor == 4) {
            switch (MainCanvas.heldKeys) {
                case 1:
                case 4:
                case 512:
                case 2048: {
                    --this.cursor;
                    if (this.cursor < 0) {
                        this.cursor = 1;
                        break;
                    }
                    break;
                }
                case 2:
                case 8:
                case 8192:
                case 32768: {
                    ++this.cursor;
                    if (this.cursor > 1) {
                        this.cursor = 0;
                        break;
                    }
                    break;
                }
                // Answer 1 resets the game through mainCanvas.resetGame(). The other answer
                // returns to the top of the list.
                case 16:
                case 32:
                case 4096: {
                    if (this.cursor == 1) {
                        this.mainCanvas.resetGame();
                        break;
                    }
                    this.mode = 0;
                    this.subCursor = 0;
                    this.cursor = 0;
                    break;
                }
            }
        }
        else {
            switch (MainCanvas.heldKeys) {
                case 1:
                case 4:
                case 512: {
                    --this.cursor;
                    break;
                }
                case 2:
                case 8:
                case 32768: {
                    ++this.cursor;
                    break;
                }
                case 16:
                case 32:
                case 4096: {
                    // Confirm on the main list remembers the entry in subCursor and prepares it.
                    // Entry 0 closes the whole menu, 1 loads the slot labels, 2 wraps the help
                    // text to 100 pixels, and 3 and 4 need no setup. The increment further down
                    // then moves to mode 1.
                    if (this.mode == 0) {
                        this.subCursor = this.cursor;
                        this.cursor = 0;
                        this.helpLines = null;
                        switch (this.subCursor) {
                            case 0: {
                                this.close();
                                break;
                            }
                            case 1: {
                                (this.helpLines = new String[3])[0] = "Tự động lưu trữ";
                                this.helpLines[1] = GameScreen.display.slotLabels[1];
                                this.helpLines[2] = GameScreen.display.slotLabels[2];
                                break;
                            }
                            case 2: {
                                final String s = GameScreen.display.readResourceText("/help");
                                this.helpLines = GraphicsUtil.wrapText(s.substring(1, s.length()), 100, GameScreen.display);
                                break;
                            }
                            case 4: {
                                this.cursor = 0;
                                break;
                            }
                        }
                    }
                    else if (this.subCursor == 1) {
                        if (this.mode == 1) {
                            // Saving is refused on maps that set saveBlocked.
                            if (!this.mainCanvas.saveBlocked) {
                                if (GameFlags.quickSaveUnlocked) {
                                    GameFlags.saveSlot = this.cursor;
                                    new GameSaver(this.mainCanvas, GameScreen.display).saveGameSlot(GameFlags.saveSlot);
                                    if (GameFlags.saveSlot == 0) {
                                        this.helpLines[0] = "Tự động lưu trữ";
                                    }
                                    else {
                                        this.helpLines[GameFlags.saveSlot] = GameScreen.display.slotLabels[GameFlags.saveSlot];
                                    }
                                    // This decrement and the one for a blocked map are undone by
                                    // the increment below, so the slot list stays open after a
                                    // save or a refused save.
                                    --this.mode;
                                }
                                else {
                                    this.cursor = 0;
                                    ++this.mode;
                                }
                            }
                            else {
                                this.mainCanvas.addDialog("Bản đồ hiện tại không thể lưu trữ");
                                --this.mode;
                            }
                        }
                        else if (this.mode == 2) {
                            // Any answer to the purchase prompt returns to the slot list. A
                            // successful purchase lets the next confirm on a slot save directly.
                            if (this.cursor == 1) {
                                if (GameScreen.gold >= 3500) {
                                    GameScreen.gold -= 3500;
                                    GameFlags.quickSaveUnlocked = true;
                                    this.mainCanvas.addDialog("Mua lưu trữ nhanh thành công");
                                }
                                else {
                                    this.mainCanvas.addDialog("Gold không đủ");
                                }
                            }
                            this.cursor = 0;
                            --this.mode;
                        }
                    }
                    // Moves one step deeper unless the screen is already the slot list or the
                    // purchase prompt. For example, confirm on the help page leaves mode at 1.
                    if (this.mode != 1 && (this.subCursor != 1 || this.mode != 2)) {
                        ++this.mode;
                        break;
                    }
                    break;
                }
                // Back from the list leaves to the picker and releases the option images.
                // Elsewhere it steps back one mode, so the purchase prompt returns to the slot
                // list.
                case 64: {
                    if (this.mode == 0) {
                        this.state = -1;
                        this.closeOptions();
                    }
                    --this.mode;
                    break;
                }
            }
            // Cursor limits per screen: slots wrap through 0..2, the purchase prompt through 0..1,
            // and the main list through 0..4. The help page leaves its value to drawScrollText.
            if (this.subCursor == 1 && this.mode == 1) {
                if (this.cursor < 0) {
                    this.cursor = 2;
                }
                else if (this.cursor > 2) {
                    this.cursor = 0;
                }
            }
            else if (this.subCursor == 1 && this.mode == 2) {
                if (this.cursor < 0) {
                    this.cursor = 1;
                }
                else if (this.cursor > 1) {
                    this.cursor = 0;
                }
            }
            if (this.mode == 0) {
                if (this.cursor < 0) {
                    this.cursor = 4;
                }
                else if (this.cursor > 4) {
                    this.cursor = 0;
                }
            }
        }
    }
    
    /**
     * Draws the game scene, covers it with the tiled backdrop, adds the panel when a tab is open,
     * and then draws the skill detail panel, the picker or the current tab.
     */
    public void paint(final Graphics graphics) {
        this.mainCanvas.paintBackground(graphics);
        this.mainCanvas.paintForeground(graphics);
        // Enough 32-pixel tiles to cover the screen. For example, a width of 240 gives 240 / 32 +
        // 1 = 8 columns.
        final int tilesX = GameScreen.display.screenWidth / 32 + 1;
        final int tilesY = GameScreen.display.screenHeight / 32 + 1;
        for (int i = 0; i < tilesX; ++i) {
            for (int j = 0; j < tilesY; ++j) {
                graphics.drawImage(this.bgImage, i * 32, j * 32, 0);
            }
        }
        if (this.state != -1) {
            graphics.drawImage(this.panelImage, this.panelX, this.panelY, 0);
        }
        // The skill detail panel is drawn in place of the items tab for as long as listMode is
        // set.
        if (this.listMode) {
            this.paintSkillDetail(graphics);
        }
        else {
            switch (this.state) {
                case -1: {
                    final int titleWidth = MainCanvas.font.stringWidth("1 2") + 100;
                    GraphicsUtil.drawPanel(graphics, (GameScreen.display.screenWidth - titleWidth) / 2, 0, titleWidth, MainCanvas.fontHeight + 10, true, 3);
                    graphics.setColor(0);
                    graphics.drawString(this.tabLabels[this.menuIndex], (GameScreen.display.screenWidth - titleWidth) / 2 + 50, 5, 0);
                    Animation.draw(this.menuAnim, graphics, GameScreen.display.screenWidth / 2, GameScreen.display.screenHeight / 2, this.animId, this.animTick / 3, false);
                    // Advances until the last frame of the current animation, then chains: 6 leads
                    // to 5, 5 leads to the animation of menuIndex, which then holds on its last
                    // frame, and 7 closes the menu.
                    if (this.animTick / 3 < Animation.getFrameCount(this.menuAnim, this.animId) - 1) {
                        ++this.animTick;
                        break;
                    }
                    if (this.animId == 6) {
                        this.animId = 5;
                        this.animTick = 0;
                        break;
                    }
                    if (this.animId == 7) {
                        this.close();
                        this.animTick = 0;
                        break;
                    }
                    if (this.animId == 5) {
                        this.animId = this.menuIndex;
                        this.animTick = 0;
                        break;
                    }
                    break;
                }
                case 0: {
                    this.paintCharacter(graphics);
                    break;
                }
                case 1: {
                    this.paintItemGrid(graphics);
                    break;
                }
                case 2: {
                    this.paintSkillPoints(graphics);
                    break;
                }
                case 3: {
                    this.paintTaskList(graphics);
                    break;
                }
                case 4: {
                    this.paintOptions(graphics);
                    break;
                }
            }
        }
        // Drawn after everything else so the corner hints stay visible over any tab.
        GameScreen.drawCornerHints(graphics, 0);
    }
    
    /**
     * Moves target halfway toward current on each axis. Integer halving alone would leave a gap of
     * 1 unclosed, so that case steps by exactly 1. For example, target 0 and current 5 give 2, 3,
     * 4 and then 5.
     */
    public void moveTowards(final int[] target, final int[] current) {
        final int dx = target[0] - current[0];
        final int dy = target[1] - current[1];
        if (dx < 0) {
            target[0] -= dx / 2;
            if (dx == -1) {
                target[0]++;
            }
        }
        else if (dx > 0) {
            target[0] -= dx / 2;
            if (dx == 1) {
                target[0]--;
            }
        }
        if (dy < 0) {
            target[1] -= dy / 2;
            if (dy == -1) {
                target[1]++;
            }
        }
        else if (dy > 0) {
            target[1] -= dy / 2;
            if (dy == 1) {
                target[1]--;
            }
        }
    }
    
    public void onHide() {
    }
    
    /**
     * Runs the action menu entry named by s for selectedItem. The list-changing actions rebuild
     * itemList with the same source the tab uses. The closing decrement returns mode 1 to 0, or
     * mode 4, set by "Phím tắt", to the shortcut picker in mode 3.
     */
    void onSubMenuSelect(final String s) {
        if (s.equals("Sắp xếp")) {
            // Sorting reorders the inventory, so both cursor and view go back to the start.
            this.mainCanvas.player.compactInventory();
            this.itemCursor = 0;
            this.listOffset = 0;
            if (this.tabIndex == 4) {
                this.itemList = this.mainCanvas.player.getItemsOf(new int[] { 8, 9, 10, 11 });
            }
            else {
                this.itemList = this.mainCanvas.player.getItemsByCategory(this.tabIndex);
            }
        }
        else if (s.equals("Trang bị") || s.equals("Triệu hồi")) {
            this.mainCanvas.player.equipItem(this.selectedItem);
            // The equipped item leaves the list, so the cursor steps back one place and the view
            // back one row if needed. For example, cursor 10 with listOffset 10 becomes cursor 9
            // with listOffset 5.
            if (this.itemCursor > 0) {
                --this.itemCursor;
            }
            if (this.listOffset > this.itemCursor) {
                this.listOffset -= 5;
            }
            this.itemList = (this.tabIndex == 4) ? this.mainCanvas.player.getItemsOf(new int[] { 8, 9, 10, 11 }) : this.mainCanvas.player.getItemsByCategory(this.tabIndex);
        }
        else if (s.equals("Chi tiết")) {
            this.mainCanvas.addDialog(ItemTable.describeItem(this.selectedItem, false));
        }
        else if (s.equals("Kỹ năng")) {
            this.openSkillPanel();
        }
        else if (s.equals("Khảm")) {
            this.openInlay();
        }
        else if (s.equals("Phím tắt")) {
            this.menuLabels = null;
            (this.menuLabels = new String[2])[0] = "Phím*";
            this.menuLabels[1] = "Phím #";
            this.mode = 4;
        }
        else if (s.equals("Sử dụng")) {
            // The cursor steps back only when the item's prereqIds is 1, before useItem runs.
            if (this.selectedItem.prereqIds == 1) {
                if (this.itemCursor > 0) {
                    --this.itemCursor;
                }
                if (this.listOffset > this.itemCursor) {
                    this.listOffset -= 5;
                }
            }
            this.mainCanvas.player.useItem(this.selectedItem);
            this.itemList = (this.tabIndex == 4) ? this.mainCanvas.player.getItemsOf(new int[] { 8, 9, 10, 11 }) : this.mainCanvas.player.getItemsByCategory(this.tabIndex);
        }
        else if (s.equals("Gỡ bỏ")) {
            this.mainCanvas.player.unequipItem(this.selectedItem);
            this.itemList = (this.tabIndex == 4) ? this.mainCanvas.player.getItemsOf(new int[] { 8, 9, 10, 11 }) : this.mainCanvas.player.getItemsByCategory(this.tabIndex);
        }
        --this.mode;
        this.cursor = 0;
    }
    
    /**
     * Runs a skill tab menu entry for the skill at cursor. The closing mode -= 2 pairs with the
     * caller's increment, returning to mode 0. "Phím tắt" adds one first, so it ends in mode 1
     * showing the quick-slot labels.
     */
    void onSubMenuAction(final String s) {
        final SkillData skill = SkillTable.getSkill(this.cursor);
        if (s.equals("Phím tắt")) {
            this.menuLabels = null;
            (this.menuLabels = new String[4])[0] = "Phím 1";
            this.menuLabels[1] = "Phím 3";
            this.menuLabels[2] = "Phím 7";
            this.menuLabels[3] = "Phím 9";
            this.subCursor = 0;
            this.pendingBind = true;
            ++this.mode;
        }
        else if (s.equals("Giới thiệu")) {
            this.mainCanvas.showCaption(SkillTable.describe(this.mainCanvas.player, skill), true);
        }
        else if (s.equals("Mua point")) {
            GameFlags.requestPurchase(6);
        }
        else if (s.equals("Cộng") && this.mainCanvas.player.skills[this.cursor] == null) {
            // Both learning and leveling refuse when the player has no skill points left.
            if (this.mainCanvas.player.skillPoints == 0) {
                this.mainCanvas.addDialog("Không có điểm kỹ năng");
            }
            else {
                this.mainCanvas.player.skills[this.cursor] = new SkillSlot(this.mainCanvas, skill.id, 1, 1);
                this.mainCanvas.combatLogic.computeStats(this.mainCanvas.player.skills[this.cursor]);
                if (skill.type == -1 && skill.costType == 0) {
                    this.mainCanvas.combatLogic.addBonus(skill.effectValues[0], skill.effectValues[1]);
                    this.mainCanvas.player.recalcStats();
                }
                this.skillLines = GraphicsUtil.wrapText(SkillTable.describe(this.mainCanvas.player, skill), 108, GameScreen.display);
                this.mainCanvas.player.skillPoints--;
                final StringBuffer sb = new StringBuffer("《");
                sb.append(skill.name);
                sb.append("》Luyện tập thành công");
                this.mainCanvas.addDialog(sb.toString());
            }
        }
        else if (s.equals("Cộng")) {
            if (this.mainCanvas.player.skillPoints == 0) {
                this.mainCanvas.addDialog("Không có điểm kỹ năng");
            }
            else {
                final StringBuffer sb2 = new StringBuffer("《");
                sb2.append(skill.name);
                // Levels stop at 9. A maxed skill only shows a message and costs no point. Each
                // level-up of a passive with costType 0 adds effectValues[2] instead of the
                // first-level value.
                if (this.mainCanvas.player.skills[this.cursor].level < 9) {
                    this.mainCanvas.player.skills[this.cursor].level++;
                    this.mainCanvas.combatLogic.computeStats(this.mainCanvas.player.skills[this.cursor]);
                    if (skill.type == -1 && skill.costType == 0) {
                        this.mainCanvas.combatLogic.addBonus(skill.effectValues[0], skill.effectValues[2]);
                        this.mainCanvas.player.recalcStats();
                    }
                    this.skillLines = GraphicsUtil.wrapText(SkillTable.describe(this.mainCanvas.player, skill), 108, GameScreen.display);
                    this.mainCanvas.player.skillPoints--;
                    sb2.append("》Thăng cấp thành công");
                }
                else {
                    sb2.append("》Đã đến cấp cao nhất");
                }
                this.mainCanvas.addDialog(sb2.toString());
            }
        }
        this.mode -= 2;
    }
    
    /**
     * Selects nextSkill and starts a slide. currentPos takes the resting position, and targetPos
     * is shifted back by the offset between the old and new nodes. Easing in paint then brings the
     * tree back to rest, centred on the new skill. The description restarts from the bottom of its
     * box.
     */
    public void moveToSkill() {
        final int[] offsetBetween = SkillTable.offsetBetween(this.cursor, this.nextSkill.id);
        this.currentPos[0] = this.targetPos[0];
        this.currentPos[1] = this.targetPos[1];
        this.targetPos[0] -= offsetBetween[0];
        this.targetPos[1] -= offsetBetween[1];
        this.cursor = this.nextSkill.id;
        this.selectedSkill = this.nextSkill;
        this.skillLines = GraphicsUtil.wrapText(SkillTable.describe(this.mainCanvas.player, this.selectedSkill), 108, GameScreen.display);
        this.scrollTick = 0;
    }
    
    /**
     * Entry point for one key press. The popups get the key first. The picker changes menuIndex or
     * opens the chosen tab, and the tabs handle their own keys. Every path ends by clearing the
     * keys.
     */
    public void onKey() {
        if (this.listMode) {
            this.onSkillKey();
            GameScreen.display.clearKeys();
            return;
        }
        if (this.inlayMode) {
            this.onInlayKey();
            GameScreen.display.clearKeys();
            return;
        }
        switch (this.state) {
            case -1: {
                switch (MainCanvas.heldKeys) {
                    // Any direction moves through the five tabs, wrapping at both ends.
                    case 1:
                    case 4:
                    case 512:
                    case 2048: {
                        --this.menuIndex;
                        if (this.menuIndex == -1) {
                            this.menuIndex = 4;
                            break;
                        }
                        break;
                    }
                    case 2:
                    case 8:
                    case 8192:
                    case 32768: {
                        ++this.menuIndex;
                        if (this.menuIndex > 4) {
                            this.menuIndex = 0;
                            break;
                        }
                        break;
                    }
                    case 16:
                    case 32:
                    case 4096: {
                        // Opens the chosen tab. The cursor reset after the switch applies to every
                        // tab, including those whose open method set it already.
                        this.state = this.menuIndex;
                        switch (this.menuIndex) {
                            case 0: {
                                this.loadCharacterImages();
                                break;
                            }
                            case 1: {
                                this.openItemScreen();
                                break;
                            }
                            case 2: {
                                this.openSkillPoints();
                                break;
                            }
                            case 3: {
                                this.openTask();
                                break;
                            }
                            case 4: {
                                this.openOptions();
                                break;
                            }
                        }
                        this.cursor = 0;
                        break;
                    }
                    case 64: {
                        // Back only starts the closing animation. paint calls close() once it has
                        // finished.
                        this.animId = 7;
                        break;
                    }
                }
                // Any other key restarts transition animation 5, which then settles on the
                // animation of the tab now at menuIndex.
                if (this.animId != 7) {
                    this.animId = 5;
                    this.animTick = 0;
                    break;
                }
                break;
            }
            case 0: {
                this.onCharacterKey();
                break;
            }
            case 1: {
                this.onItemKey();
                break;
            }
            case 2: {
                this.onSkillPointsKey();
                break;
            }
            case 3: {
                this.onTaskKey();
                break;
            }
            case 4: {
                this.onOptionsKey();
                break;
            }
        }
        GameScreen.display.clearKeys();
    }
    
    /**
     * Builds the side-task list from tasks with state 1. Ids are offset by TaskConfig.mainCount
     * because sideTaskStates covers only the tasks after the main ones.
     */
    public void loadTaskList() {
        final Vector vector = new Vector();
        for (int i = 0; i < this.mainCanvas.player.sideTaskStates.length; ++i) {
            if (this.mainCanvas.player.sideTaskStates[i] == 1) {
                // Side-task state i belongs to task i + TaskConfig.mainCount. The ids are stored
                // as strings and parsed back below.
                vector.addElement(String.valueOf(i + TaskConfig.mainCount));
            }
        }
        final int size = vector.size();
        this.helpLines = null;
        // With no accepted side tasks, helpLines stays null, which both the painter and onTaskKey
        // check for.
        if (size != 0) {
            this.taskIds = new int[size];
            this.helpLines = new String[size];
            for (int j = 0; j < size; ++j) {
                this.taskIds[j] = Integer.parseInt(vector.elementAt(j).toString());
                this.helpLines[j] = TaskConfig.tasks[this.taskIds[j]].text;
            }
        }
    }
    
    /**
     * Drops the menu images and returns control through complete.
     */
    public void close() {
        this.bgImage = null;
        this.panelImage = null;
        // The option images are released here too, because entry 0 of the options list closes the
        // menu directly.
        this.closeOptions();
        this.mainCanvas.complete();
    }
}
