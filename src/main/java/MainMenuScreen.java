/*
 * Runs the game's main menu. It plays a timed opening sequence, then shows an interactive list,
 * and each list entry opens its own sub-panel: a save-slot list, sound settings, help and about
 * text, scrolling credit or intro pages, an exit and a link. update advances the current mode each
 * frame and first passes any held key to handleKey. paint draws whatever the mode and state fields
 * select. The fields counter, subState and selected are shared across modes: counter is a timer or
 * frame index, subState is the highlighted top-level item and also picks the open sub-panel, and
 * selected is the row inside that panel. init must run before update or paint, because both read
 * the images and animations that init loads and that reset clears.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MainMenuScreen implements GameHost {
    /**
     * Only getInstance sets this. The no-argument constructor leaves game null, so an instance
     * built that way cannot be painted.
     */
    static MainMenuScreen instance = null;
    private MainCanvas game = null;
    private String linkUrl = "";
    /**
     * These are final fields with constant initializers, so they are constant expressions. That
     * lets the switches in update and paint use them as case labels; making them non-final would
     * break compilation.
     */
    private final byte stateBlack = 0;
    private final byte stateFlash = 1;
    private final byte stateOpening1 = 2;
    private final byte stateOpening2 = 3;
    private final byte stateSlideIn = 4;
    private final byte stateMenuRise = 5;
    private final byte stateEnd = 99;
    /**
     * -1 matches no case, so until init runs the opening switch in update does nothing and paint
     * draws nothing for the top-level menu.
     */
    private byte state = -1;
    private int subState;
    /**
     * Row index inside an open sub-panel. In the sound panel, 0 is the on/off row and 1 is the
     * volume row.
     */
    private int selected;
    /**
     * Number of stacked rows in menutext.png, used to slice it into rowHeight strips.
     */
    private int itemCount = 7;
    /**
     * Last reachable top-level index. With hasUrl it is 7 - 1 = 6, so the link item at index 6 is
     * included. Without it, it is 6 - 1 = 5.
     */
    private int maxIndex;
    private Image menuText = null;
    private Image renImage = null;
    private Animation menuDi = null;
    private Image menuBg = null;
    private Image titleImage = null;
    private Image musicImage = null;
    private Image bgImage = null;
    private Animation dh1Anim = null;
    private Animation dh2Anim = null;
    private Animation pageAnim = null;
    /**
     * Three drifting page sprites. Each row holds {x, y, animation frame}.
     */
    private int[][] positions = null;
    private Image tgImage = null;
    private int rowHeight;
    private int textWidth;
    /**
     * When true, paint draws the panel for subState instead of the top-level menu, and handleKey
     * routes keys to that panel.
     */
    private boolean inSubMenu = false;
    private String[] menuItems = null;
    private static int frameCount = 0;
    private boolean soundOn;
    /**
     * Percent in steps of 10. handleKey changes it without bounds, and update clamps it to 0..100
     * in the same frame.
     */
    private int volume = 20;
    private boolean introMode = false;
    private Image startImage = null;
    /**
     * Set to 1 by updateIntro once counter passes 100.
     */
    private int introDone = 0;

    public MainMenuScreen() {
    }

    /**
     * Creates the singleton lazily. The canvas argument is ignored on every later call.
     */
    public static MainMenuScreen getInstance(MainCanvas canvas) {
        if (instance == null) {
            instance = new MainMenuScreen(canvas);
        }
        return instance;
    }

    public MainMenuScreen(MainCanvas game) {
        this.game = game;
    }

    /**
     * Drops every image and animation so they can be reclaimed. init must run again before the
     * next paint, which dereferences them.
     */
    public void dispose() {
        // Delegates entirely to reset, so it also returns state to -1 and leaves any sub-panel.
        reset();
    }

    /**
     * Clears selection and resources but not creditMode, introMode or isExitButton. Callers that
     * leave those modes clear the flags themselves.
     */
    public void reset() {
        this.subState = 0;
        this.selected = 0;
        this.state = -1;
        this.menuItems = null;
        this.tgImage = null;
        this.menuText = null;
        this.menuDi = null;
        this.inSubMenu = false;
        this.menuBg = null;
        this.titleImage = null;
        this.renImage = null;
        this.dh1Anim = null;
        this.dh2Anim = null;
        this.pageAnim = null;
        this.startImage = null;
        this.musicImage = null;
        this.bgImage = null;
        this.positions = null;
    }
    
    public void init() {
        // Leaves any credit page left open from an earlier session and starts the opening from its
        // black stage.
        this.creditMode = false;
        this.state = this.stateBlack;
        this.subState = 0;
        this.pageAnim = new Animation("/menu/page.ani");
        this.positions = new int[3][3];
        for (int i = 0; i < 3; i++) {
            // x starts at screenWidth plus GraphicsUtil.random(screenWidth), and y at 60 minus a
            // random amount. Note that this uses the screenWidth value from before it is refreshed
            // further down.
            this.positions[i][0] = game.screenWidth + GraphicsUtil.random(game.screenWidth);
            this.positions[i][1] = 60 - GraphicsUtil.random(30);
            this.positions[i][2] = GraphicsUtil.random(6);
        }
        
        this.titleImage = GraphicsUtil.loadImage(this.titleImage, "/menu/title1.png");
        this.renImage = GraphicsUtil.loadImage(this.renImage, "/menu/ren.png");
        this.bgImage = GraphicsUtil.loadImage(this.bgImage, "/UIbg.png");
        this.musicImage = GraphicsUtil.loadImage(this.musicImage, "/music.png");
        if (MainCanvas.hasUrl) {
            // Chooses whether the link entry is reachable. The decrement below turns the count
            // into a last index.
            this.maxIndex = this.itemCount;
        } else {
            this.maxIndex = this.itemCount - 1;
        }
        this.maxIndex--;
        this.menuText = GraphicsUtil.loadImage(this.menuText, "/menu/menutext.png");
        this.menuDi = new Animation("/menu/menudi.ani");
        // For example, a 140-pixel-tall strip gives 140 / 7 = 20 pixels per row. drawImageRow then
        // shows the row numbered subState.
        this.rowHeight = this.menuText.getHeight() / this.itemCount;
        this.textWidth = this.menuText.getWidth();
        if (MainCanvas.hasExitLinks) {
            this.tgImage = GraphicsUtil.loadImage(this.tgImage, "/tg.png");
        }
        this.menuBg = GraphicsUtil.loadImage(this.menuBg, "/menu/menubg.png");
        // Refreshes the cached size from the canvas. paint and the slide-in stage read these
        // values.
        game.screenWidth = this.game.getWidth();
        game.screenHeight = this.game.getHeight();
        // The black stage counts up from 0.
        this.counter = 0;
    }

    public void update() {
        frameCount++;
        // Keys are handled before the mode runs, so a mode change made by a key takes effect in
        // this same update.
        if (MainCanvas.heldKeys != 0) {
            handleKey();
        }

        // Credit and intro pages bypass the opening sequence; they only scroll their text.
        if (this.creditMode) {
            this.scrollText();
            return;
        }
        if (this.introMode) {
            this.updateIntro();
            return;
        }

        // Opening animation stages, ending in the interactive menu (stateEnd)
        switch (this.state) {
            case stateBlack:
                // counter rises once every third canvas frame, so reaching 3 takes about nine
                // frames.
                if (game.frameCounter % 3 == 0) {
                    this.counter++;
                }

                if (this.counter == 3) {
                    // Both opening animations are created only when needed, and each is dropped
                    // when its stage ends.
                    this.dh2Anim = new Animation("/menu/dh2.ani");
                    this.dh1Anim = new Animation("/menu/dh1.ani");
                    this.counter = 0;
                    this.color = 0;
                    this.state = this.stateFlash;
                }
                break;
            // counter rises every update. It shows black for counts 1 to 3, white (0xFFFFFF) at 4
            // and 5, and moves on at 6.
            case stateFlash:
                this.counter++;

                if (this.counter == 4) {
                    this.color = 16777215;
                } else if (this.counter == 6) {
                    this.state = this.stateOpening1;
                    this.counter = 0;
                }
                break;
            case stateOpening1:
                if (game.frameCounter % 4 == 0) {
                    this.counter++;
                }
                // Ends on the last frame index (count - 1), so the final frame is drawn once
                // before the stage changes.
                if (this.counter == Animation.getFrameCount(this.dh1Anim, 0) - 1) {
                    this.dh1Anim = null;
                    this.counter = 0;
                    this.state = this.stateOpening2;
                }
                break;
            case stateOpening2:
                if (game.frameCounter % 4 == 0) {
                    this.counter++;
                }

                if (this.counter == Animation.getFrameCount(this.dh2Anim, 0) - 1) {
                    this.dh2Anim = null;
                    // counter is reused as the slide-in offset in pixels and starts one full
                    // screen height away.
                    this.counter = game.screenHeight;
                    this.state = this.stateSlideIn;
                }
                break;
            case stateSlideIn:
                // For example, a 320-pixel screen takes 16 updates to reach 0.
                this.counter -= 20;

                if (this.counter <= 0) {
                    this.counter = 0;
                    this.state = this.stateMenuRise;
                }
                break;
            case stateMenuRise:
                if (game.frameCounter % 2 == 0) {
                    this.counter++;
                }
                // Stops at the last frame of menuDi's first animation. stateEnd then draws its
                // animation 2 instead.
                if (this.counter == Animation.getFrameCount(this.menuDi, 0) - 1) {
                    this.counter = 0;
                    this.state = this.stateEnd;
                }
                break;
        }

        if (this.state == this.stateEnd) {
            for (int i = 0; i < 3; i++) {
                // Pages drift left by 1 or more pixels and downward each frame. Once one leaves
                // the left edge or the bottom, it respawns at screenWidth - 20, screenWidth or
                // screenWidth + 20 for i = 0, 1, 2.
                positions[i][0] -= 1 + GraphicsUtil.random(4);
                positions[i][1] += GraphicsUtil.random(5);
                if ((positions[i][0] < 0) || (positions[i][1] > game.screenHeight)) {
                    positions[i][0] = game.screenWidth + (i - 1) * 20;
                    positions[i][1] = 60 - GraphicsUtil.random(30);
                }
                // The frame advances every third canvas frame and wraps after 5, cycling through
                // six frames, 0 to 5.
                if (game.frameCounter % 3 == 1) {
                    positions[i][2] += 1;
                }
                if (positions[i][2] == 6) {
                    positions[i][2] = 0;
                }
            }
        }

        // The sound panel's keys move selected and volume without bounds. Here selected wraps
        // between its two rows (-1 becomes 1, 2 becomes 0) and volume is clamped.
        if (this.inSubMenu && this.subState == 2) {
            if (this.selected < 0) {
                this.selected = 1;
            } else if (this.selected > 1) {
                this.selected = 0;
            }
            if (volume < 0) {
                volume = 0;
            } else if (volume > 100) {
                volume = 100;
            }
        }
    }

    public void paint(Graphics graphics) {
        if (this.creditMode) {
            this.paintCredits(graphics);
            return;
        }
        if (this.introMode) {
            this.paintIntro(graphics);
            return;
        }

        if (!this.inSubMenu) {
            switch (this.state) {
                case stateBlack:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, game.screenWidth, game.screenHeight);
                    break;
                case stateFlash:
                    graphics.setColor(this.color);
                    graphics.fillRect(0, 0, game.screenWidth, game.screenHeight);
                    break;
                case stateOpening1:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, game.screenWidth, game.screenHeight);
                    // The animation is anchored lower than centre. For example, height 320 gives y
                    // = 205.
                    Animation.draw(this.dh1Anim, graphics, 0, (game.screenHeight + 90) / 2, 0, this.counter, false);
                    break;
                case stateOpening2:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, game.screenWidth, game.screenHeight);
                    Animation.draw(this.dh2Anim, graphics, 0, game.screenHeight, 0, this.counter, false);
                    break;
                case stateSlideIn:
                    graphics.drawImage(this.menuBg, 0, 0, 0);
                    // As counter falls from screenHeight to 0, the figure slides down into place.
                    // The title slides in from the left at a fifth of that speed, so counter 300
                    // puts it at x = -60.
                    graphics.drawImage(this.renImage, 0, -this.counter, 0);
                    graphics.drawImage(this.titleImage, -(this.counter / 5), 10, 0);
                    break;
                case stateMenuRise:
                    graphics.drawImage(this.menuBg, 0, 0, 0);
                    graphics.drawImage(this.renImage, 0, 0, 0);
                    graphics.drawImage(this.titleImage, 0, 10, 0);
                    Animation.draw(this.menuDi, graphics, game.screenWidth / 2, game.screenHeight - 30, 0, this.counter, false);
                    break;
                case stateEnd:
                    graphics.drawImage(this.menuBg, 0, 0, 0);
                    graphics.drawImage(this.renImage, 0, 0, 0);
                    graphics.drawImage(this.titleImage, 0, 10, 0);
                    // Uses animation 2 of menuDi and alternates frames 0 and 1 every three canvas
                    // frames.
                    Animation.draw(this.menuDi, graphics, game.screenWidth / 2, game.screenHeight - 30, 2, (game.frameCounter / 3) % 2, false);
                    // Draws only the highlighted item's row, centred, 41 pixels above the bottom.
                    GraphicsUtil.drawImageRow(graphics, this.menuText, (game.screenWidth - this.textWidth) / 2, game.screenHeight - 41, this.textWidth, this.rowHeight, this.subState);
                    if (MainCanvas.hasExitLinks) {
                        graphics.drawImage(this.tgImage, game.screenWidth - this.tgImage.getWidth(), game.screenHeight - this.tgImage.getHeight(), 0);
                    }
                    for (int i = 0; i < 3; i++) {
                        Animation.draw(this.pageAnim, graphics, this.positions[i][0], this.positions[i][1], 0, this.positions[i][2], false);
                    }
                    break;
            }
        } else {
            graphics.drawImage(this.bgImage, 0, 0, 0);
            GraphicsUtil.drawPanel(graphics, 0, 0, game.screenWidth, game.screenHeight, false, 2);
            switch (this.subState) {
                case 0:
                case 5:
                case 6:
                default:
                    break;
                case 1:
                    // The three save-slot rows built by selectMenuItem.
                    GraphicsUtil.drawMenuList(game, menuItems, graphics, selected, 10, 10, game.screenWidth - 20, game.screenHeight - 20, true);
                    GameScreen.drawCornerHints(graphics, 0);
                    if (emptySlotShown) {
                        // The empty-slot message sits in a bar one font line plus 10 pixels tall,
                        // centred vertically.
                        GraphicsUtil.drawPanel(graphics, 0, (game.screenHeight - (MainCanvas.fontHeight + 10)) / 2, game.screenWidth, MainCanvas.fontHeight + 10, true, 3);
                        graphics.setColor(0);
                        graphics.drawString("Chưa lưu", (game.screenWidth - MainCanvas.font.stringWidth("Chưa lưu")) / 2, (game.screenHeight - MainCanvas.fontHeight) / 2, 0);
                    }
                    break;
                case 2:
                    graphics.setColor(16777215);
                    // White highlight under the current setting: the left half when sound is on,
                    // the right half when it is off. It is five CJK character widths wide.
                    graphics.fillRect(((game.screenWidth / 2 - MainCanvas.cjkCharWidth * 5) / 2) + (this.soundOn ? 0 : game.screenWidth / 2),
                            ((game.screenHeight / 2 - MainCanvas.fontHeight) / 2) - 2, MainCanvas.cjkCharWidth * 5, MainCanvas.fontHeight + 4);

                    // Marks the volume row when it is selected.
                    if (selected == 1) {
                        graphics.fillRect(((game.screenWidth / 2 - MainCanvas.cjkCharWidth * 4) / 2), (game.screenHeight / 2 - MainCanvas.fontHeight / 2) - 2,
                                MainCanvas.cjkCharWidth * 4, MainCanvas.fontHeight + 4);
                    }

                    graphics.setColor(0);
                    graphics.drawString("Mở âm thanh", ((game.screenWidth / 2 - MainCanvas.cjkCharWidth * 3) / 2), (game.screenHeight / 2 - MainCanvas.fontHeight) / 2, 0);
                    graphics.drawString("Tắt âm thanh", ((game.screenWidth / 2 - MainCanvas.cjkCharWidth * 3) / 2) + (game.screenWidth / 2), (game.screenHeight / 2 - MainCanvas.fontHeight) / 2, 0);
                    graphics.drawString("Âm lượng", ((game.screenWidth / 2 - MainCanvas.cjkCharWidth * 2) / 2), game.screenHeight / 2 - MainCanvas.fontHeight / 2, 0);

                    // Volume bars: filled below the level, red at the level, outlined above
                    graphics.setColor(16777215);
                    // step is volume / 10. At 50, bars 0 to 4 are filled, bar 5 is red and bars 6
                    // to 9 are outlined. At 100, step is 10, so all ten are filled and none is
                    // red. Bar i starts stepSize * 2 * i from the left and is stepSize2 * i + 10
                    // tall, so every bar's bottom sits at screenHeight - 10.
                    int step = volume / 10;
                    int stepSize = (game.screenWidth - 20) / 20;
                    int stepSize2 = (game.screenHeight - 20) / 22;
                    for (int i = 0; i < 10; i++) {
                        if (i < step) {
                            graphics.fillRect((stepSize / 2) + 10 + (stepSize * i) * 2, game.screenHeight - 20 - (stepSize2 * i), stepSize, stepSize2 * i + 10);
                        } else if (i == step) {
                            graphics.setColor(16711680);
                            graphics.fillRect((stepSize / 2) + 10 + (stepSize * i) * 2, game.screenHeight - 20 - (stepSize2 * i), stepSize, stepSize2 * i + 10);
                            graphics.setColor(16777215);
                        } else {
                            graphics.drawRect((stepSize / 2) + 10 + (stepSize * i) * 2, game.screenHeight - 20 - (stepSize2 * i), stepSize, stepSize2 * i + 10);
                        }
                    }
                    GameScreen.drawCornerHints(graphics, 0);
                    break;
                case 3:
                case 4:
                    graphics.setColor(16777215);
                    // drawScrollText's return value is written back into selected, so the help and
                    // about panels take their scroll position from the painter, not from handleKey
                    // bounds.
                    this.selected = GraphicsUtil.drawScrollText(game, graphics, menuItems, selected, 10, 10, game.screenWidth - 20, game.screenHeight - 20, false);
                    GameScreen.drawCornerHints(graphics, 1);
                    break;
            }
        }
    }
    int scrollOffset;
    /**
     * Fill colour for the flash stage: 0, then white.
     */
    int color;
    /**
     * Shared timer and frame index. init, the stage changes and the intro all set or reuse it.
     */
    int counter = 2;
    /**
     * Y of the first line of scrolling text. scrollText lowers it by one pixel per update.
     */
    int textY;
    Image creditImage;
    /**
     * Parallel arrays indexed by the credit page that showCreditPage picks.
     */
    static String[] linkUrls;
    static String[] descriptions;
    static String[] imagePaths;
    /**
     * Wrapped text for whichever of the intro or credit page is showing.
     */
    String[] lines;
    boolean creditMode;
    boolean introRunning;
    /**
     * While true, the save-slot panel shows the empty-slot message and ignores movement and back
     * keys.
     */
    boolean emptySlotShown;

    void showCreditPage() {
        // Picks a random entry; linkUrls, descriptions and imagePaths must have matching lengths.
        int index = GraphicsUtil.random(imagePaths.length);
        // Starts the text just below the visible area, so it scrolls up into view.
        this.textY = game.getHeight();
        creditImage = GraphicsUtil.loadImage(this.creditImage, imagePaths[index]);
        // linkUrl is also what the select key later passes to platformRequest.
        this.linkUrl = linkUrls[index];
        this.lines = GraphicsUtil.wrapText(descriptions[index], game.getWidth() - 20, GameScreen.display);
        this.creditMode = true;
    }

    void showIntro() {
        this.textY = game.getHeight();
        // The start image is loaded here; paintIntro reads it, so showIntro must run before the
        // intro is painted.
        this.startImage = GraphicsUtil.loadImage(this.startImage, "/cg/start.png");
        String text = game.readResourceText("/intro");
        // Drops the first character of the resource text before wrapping it 10 pixels narrower
        // than the canvas.
        this.lines = GraphicsUtil.wrapText(text.substring(1, text.length()), game.getWidth() - 10, GameScreen.display);
        this.introMode = true;
    }

    /**
     * Draws the scrolling text first, then paints black bands over the top (one start-image
     * height) and the bottom line. Text passing under those bands is hidden, the start image and
     * the skip label go on top, and the caller's colour is restored at the end.
     */
    void paintIntro(Graphics graphics) {
        int oldColor = graphics.getColor();
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, game.getWidth(), game.getHeight());
        graphics.setColor(255, 255, 255);
        int lineHeight = MainCanvas.font.getHeight();
        for (int i = 0; i < this.lines.length; i++) {
            // Lines are spaced one font height plus 3 pixels apart.
            graphics.drawString(this.lines[i], 5, textY + i * (lineHeight + 3), 0);
        }
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, game.getWidth(), startImage.getHeight());
        graphics.drawImage(this.startImage, (game.screenWidth - this.startImage.getWidth()) / 2, 0, 0);
        graphics.fillRect(0, game.screenHeight - lineHeight, game.getWidth(), lineHeight);
        graphics.setColor(255, 255, 255);
        graphics.drawString("Bỏ qua", game.screenWidth - MainCanvas.font.stringWidth("Bỏ qua"), game.screenHeight - lineHeight, 0);
        graphics.setColor(oldColor);
    }

    void paintCredits(Graphics graphics) {
        int oldColor = graphics.getColor();
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, game.getWidth(), game.getHeight());
        graphics.setColor(255, 255, 255);
        int lineHeight = MainCanvas.font.getHeight();
        for (int i = 0; i < this.lines.length; i++) {
            graphics.drawString(this.lines[i], 5, textY + i * (lineHeight + 3), 0);
        }
        graphics.setColor(0, 0, 0);
        // The fixed 60-pixel top band matches the 60 used by scrollText, so the text wraps once
        // its last line has gone under this band.
        graphics.fillRect(0, 0, game.screenWidth, 60);
        if (this.creditImage != null) {
            graphics.drawImage(this.creditImage, (game.screenWidth - this.creditImage.getWidth()) / 2, 0, 0);
        }
        graphics.fillRect(0, game.screenHeight - lineHeight, game.getWidth(), lineHeight);
        graphics.setColor(255, 255, 255);
        graphics.drawString("Xem ", 0, game.screenHeight - lineHeight, 0);
        String label = "Quay lại";
        // When the credit page is opened from the menu's back key it reads as a return; otherwise
        // it reads as an exit.
        if (this.isExitButton) {
            label = "Thoát";
        }
        graphics.drawString(label, game.screenWidth - MainCanvas.font.stringWidth(label), game.screenHeight - lineHeight, 0);
        graphics.setColor(oldColor);
    }

    void updateIntro() {
        this.scrollText();
        // Counts updates until counter exceeds 100, then sets introDone to 1. counter continues
        // from whatever value the menu left in it.
        if (introDone != 1) {
            counter++;
            if (counter > 100) {
                introDone = 1;
            }
        }
    }
    /**
     * Set to false only when the back key opens credits from the menu. handleCreditKey sets it
     * back to true on return.
     */
    boolean isExitButton = true;

    void scrollText() {
        this.textY--;
        int lineHeight = MainCanvas.font.getHeight();
        // Wraps once every line has moved above y = 60. For example, 10 lines with a 16-pixel font
        // give 60 - 190 = -130.
        if (this.textY < 60 - this.lines.length * (lineHeight + 3)) {
            this.textY = game.getHeight();
        }
    }

    void handleIntroKey() {
        // Only key 64 is handled here. Any other key is not cleared, so handleKey sees it again on
        // the next update.
        switch (MainCanvas.heldKeys) {
            case 64:
                // Leaves the intro by queueing scene 0 and clearing the menu.
                MainCanvas.nextScene = 0;
                this.introMode = false;
                reset();
                game.clearKeys();
                break;
        }
    }

    void handleCreditKey() {
        switch (MainCanvas.heldKeys) {
            // These keys stop the loop and then open the page's link. Failures of either call are
            // ignored.
            case 16:
            case 32:
            case 4096:
                try {
                    game.stopLoop();
                } catch (Exception e) {
                }
                try {
                    game.midlet.platformRequest(this.linkUrl);
                } catch (ConnectionNotFoundException e) {
                }
                break;
            case 64:
                // On an exit page the back key stops the loop. Otherwise it returns to the
                // top-level menu and drops the credit image.
                if (isExitButton) {
                    game.stopLoop();
                } else {
                    this.creditImage = null;
                    this.inSubMenu = false;
                    this.creditMode = false;
                    this.isExitButton = true;
                    game.clearKeys();
                }
                break;
        }
    }

    public void selectMenuItem() {
        // Prepares the panel for the highlighted item. handleKey sets inSubMenu right after this
        // call, including for the intro, credits and link items, which take over through their own
        // modes.
        switch (this.subState) {
            case 0:
                this.showIntro();
                break;
            case 1:
                this.menuItems = null;
                // Slot 0 is the autosave row; rows 1 and 2 reuse the canvas's slot labels.
                // handleKey's wrap limits of 0 and 2 assume exactly these three rows.
                this.menuItems = new String[3];
                this.menuItems[0] = "Tự động lưu";
                this.menuItems[1] = game.slotLabels[1];
                this.menuItems[2] = game.slotLabels[2];
                break;
            case 2:
                // The panel edits a copy of the sound flag; it is applied only when the panel is
                // confirmed.
                this.soundOn = GameScreen.soundEnabled;
                break;
            case 3:
                String text = game.readResourceText("/help");
                // Like the intro, drops the first character, then wraps the text 40 pixels
                // narrower than the screen.
                this.menuItems = GraphicsUtil.wrapText(text.substring(1, text.length()), game.screenWidth - 40, game);
                break;
            case 4:
                this.menuItems = GraphicsUtil.wrapText(game.aboutText, game.screenWidth - 40, game);
                break;
            case 5:
                // Without exit links this item exits directly; with them, it shows a credit page,
                // which keeps isExitButton true.
                if (!MainCanvas.hasExitLinks) {
                    game.stopLoop();
                } else {
                    this.showCreditPage();
                }
                break;
            case 6:
                try {
                    game.stopLoop();
                } catch (Exception e) {
                }
                try {
                    game.midlet.platformRequest(MainCanvas.url);
                } catch (ConnectionNotFoundException e) {
                }
                break;
        }
    }
    
    /**
     * Checks modes in priority order: credits, then intro, then the top-level menu, then the open
     * panel selected by subState.
     */
    public void handleKey() {
        if (creditMode) {
            handleCreditKey();
            return;
        }
        if (introMode) {
            handleIntroKey();
            return;
        }
        if (!this.inSubMenu) {
            // During the opening, a confirm key skips straight to the interactive menu.
            if (this.state != this.stateEnd) {
                switch (MainCanvas.heldKeys) {
                    case 16:
                    case 32:
                    case 4096:
                        this.state = this.stateEnd;
                        this.counter = 0;
                        break;
                }
            } else {
                switch (MainCanvas.heldKeys) {
                    case 1:
                    case 4:
                    case 512:
                    case 2048:
                        // Movement wraps, so going up from 0 lands on maxIndex and going down from
                        // maxIndex lands on 0.
                        this.subState--;
                        if (this.subState < 0) {
                            this.subState = this.maxIndex;
                        }
                        break;
                    case 2:
                    case 8:
                    case 8192:
                    case 32768:
                        this.subState++;
                        if (this.subState > this.maxIndex) {
                            this.subState = 0;
                        }
                        break;
                    case 16:
                    case 32:
                    case 4096:
                        selectMenuItem();
                        this.inSubMenu = true;
                        break;
                    case 64:
                        if (MainCanvas.hasExitLinks) {
                            this.showCreditPage();
                            this.isExitButton = false;
                        }
                        break;
                }
            }
        } else if (this.subState == 1 || this.subState == 3 || this.subState == 4) {
            switch (MainCanvas.heldKeys) {
                case 1:
                case 4:
                case 512:
                case 2048:
                    // While the message is shown, this returns early, which also skips the
                    // clearKeys call at the end.
                    if(emptySlotShown) {
                        return;
                    }
                    this.selected--;
                    // Wrapping applies only to the three-row slot list. The help and about panels
                    // leave bounds to drawScrollText.
                    if (this.subState == 1 && this.selected < 0) {
                        this.selected = 2;
                    }
                    break;
                case 2:
                case 8:
                case 8192:
                case 32768:
                    if(emptySlotShown) {
                        return;
                    }
                    this.selected++;
                    if (this.subState == 1 && this.selected > 2) {
                        this.selected = 0;
                    }
                    break;
                case 16:
                case 32:
                case 4096:
                    if (this.subState == 1) {
                        // Choosing an empty slot toggles the message. Otherwise the slot index (0
                        // is autosave) is queued as the slot to load, with scene 0.
                        if (game.slotLabels[selected].equals(MainCanvas.emptySlotLabel)) {
                            // Confirming an empty slot toggles the message, so confirming again
                            // dismisses it.
                            emptySlotShown = !emptySlotShown;
                        } else {
                            MainCanvas.nextScene = 0;
                            MainCanvas.pendingSlot = selected;
                        }
                    }
                    break;
                case 64:
                    if(emptySlotShown) {
                        return;
                    }
                    // Back closes the panel and drops its list.
                    this.inSubMenu = false;
                    this.menuItems = null;
                    this.selected = 0;
                    break;
            }
        } else if (this.subState == 2) {
            switch (MainCanvas.heldKeys) {
                // Moves between the two rows; update wraps the value.
                case 1:
                case 512:
                    this.selected--;
                    break;
                case 2:
                case 32768:
                    this.selected++;
                    break;
                case 4:
                case 2048:
                    // Left and right both toggle the on/off row, so either direction flips it. On
                    // the volume row they step by 10, and update clamps the result.
                    if (this.selected == 0) {
                        if (this.soundOn) {
                            this.soundOn = false;
                        } else {
                            this.soundOn = true;
                        }
                    } else {
                        this.volume -= 10;
                    }
                    break;
                case 8:
                case 8192:
                    if (this.selected == 0) {
                        if (this.soundOn) {
                            this.soundOn = false;
                        } else {
                            this.soundOn = true;
                        }
                    } else {
                        this.volume += 10;
                    }
                    break;
                case 16:
                case 32:
                case 4096:
                    // Confirm applies the volume, then plays music 0 when sound is on or passes -1
                    // when it is off.
                    GameScreen.sound.setVolume(this.volume);
                    if (this.soundOn) {
                        GameScreen.sound.playMusic((byte) 0, -1);
                    } else {
                        GameScreen.sound.playMusic((byte) -1, -1);
                    }
                    this.inSubMenu = false;
                    this.menuItems = null;
                    this.selected = 0;
                    break;
                case 64:
                    // Back closes without applying anything. The volume field keeps its edited
                    // value.
                    this.inSubMenu = false;
                    this.menuItems = null;
                    this.selected = 0;
                    break;
            }
        }
        // Clearing after each handled key makes a held key act once rather than once per frame.
        game.clearKeys();
    }

    public void onHide() {
    }

    public void onStart() {
    }

    public void onPointerPressed(int x, int y) {
    }

    public void onPointerReleased(int x, int y) {
    }
}
