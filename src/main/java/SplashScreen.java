/*
 * Drives the start-up screens: up to two logo images on white, then a final screen with an image,
 * a title line and two corner labels, where a key choice turns sound on or off and asks the host
 * for scene 1. update() advances phase from frameTicks, which rise by one per call, and certain
 * keys skip ahead; paint() draws whatever phase holds. Instances come from getInstance(host), and
 * init() must run before update() or paint() because it loads the images and measures the text.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashScreen implements GameHost {
  static SplashScreen instance = null;
  private MainCanvas host = null;
  private Image[] frames = null;
  private Image logo = null;
  /**
   * -1 before the first update, then 0 and 1 for logo frames and 2 for the final screen.
   */
  private byte phase = -1;
  private int titleHeight;
  private int noWidth;
  private String title;
  private int titleWidth;
  final private byte stateLoading = 0;
  final private byte stateIntro = 1;
  final private byte stateDone = 2;
  static int frameTicks = 0;
  
  public SplashScreen(){}

  public void init(){
    host.screenHeight = host.getHeight();
    host.screenWidth = host.getWidth();
    if(host.logos != null && host.logos.length != 0){
      this.frames = new Image[host.logos.length];
      for(int i=0;i<host.logos.length;i++)
        this.frames[i] = GraphicsUtil.loadImage(this.frames[i], "/"+host.logos[i]);
      // Two logos start at phase 0 and show for 50 ticks each; a single logo starts at 1 with
      // frameTicks at 50, so it shows for the remaining 50.
      this.phase = (byte)(2 - frames.length);
      if(this.frames.length == 1)
        this.frameTicks = 50;
    } else 
      this.phase = stateDone;

    this.logo = GraphicsUtil.loadImage(this.logo, "/music.png");
    this.title = "Publisher.example";
    this.titleWidth = host.font.stringWidth(title);
    this.titleHeight = host.font.getHeight();
    this.noWidth = MainCanvas.font.stringWidth("Không");
  }

  public static SplashScreen getInstance(MainCanvas host){
    if(instance == null)
      instance = new SplashScreen(host);
    return instance;
  }
  
  public SplashScreen(MainCanvas host){
    this.host = host;
  }

  public void dispose(){
    for(int i=0;i<host.logos.length;i++)
      this.frames[i] = null;
    this.logo = null;
  }
  
  public void update(){
    this.frameTicks++;

    // Phase only moves forward: the checks raise it to 0 at once, to 1 past 50 ticks and to 2 past
    // 100.
    if(this.frameTicks >= 1 && this.phase < 0)
      this.phase = stateLoading;
    else if(this.frameTicks > 50 && this.phase < stateIntro)
      this.phase = stateIntro;
    else if(this.frameTicks > 100 && this.phase < stateDone)
      this.phase = stateDone;

    if(host.heldKeys != 0){
      if(this.phase != stateDone){
        switch(host.heldKeys)
        {
        // Keys 16, 32 and 4096 skip one logo phase each.
        case 16:
        case 32:
        case 4096:
          this.phase++;
          break;
        }
      }
      else{
        // On the done screen key 32 turns sound on at volume 20 and plays track 0; key 64
        // starts with sound off.
        switch(host.heldKeys)
        {
        case 32:
          GameScreen.sound.setVolume(20);
          GameScreen.sound.playMusic((byte)0,-1);
          host.nextScene = 1;
          GameScreen.soundEnabled = true;
          break;
        case 64:
          GameScreen.sound.playMusic((byte)-1, 0);
          host.nextScene = 1;
          GameScreen.soundEnabled = false;
          break;
        }
      }
      // Clearing keys keeps the same held value from being handled again on the next update.
      host.clearKeys();
    }
  }
  
  public void paint(Graphics g){
    switch(phase)
    {
    case stateLoading:
    case stateIntro:
      g.setColor(255, 255, 255);
      g.fillRect(0, 0, host.screenWidth, host.screenHeight);
      // Centres the image, always frame 0 with one logo and otherwise the frame matching phase; a
      // 100-pixel-wide image on a 240-pixel screen draws at x 70.
      g.drawImage(this.frames[frames.length == 1 ? 0 : phase],
                  (host.screenWidth - this.frames[frames.length == 1 ? 0 : phase].getWidth()) / 2,
                  (host.screenHeight - this.frames[frames.length == 1 ? 0 : phase].getHeight()) / 2, 0);
      break;
    case stateDone:
      g.setColor(0x00FFFFFF);
      g.fillRect(0, 0, this.host.screenWidth, this.host.screenHeight);
      // The image sits at fixed offsets, 15 left and 30 up from the centre, not at offsets taken
      // from its size.
      g.drawImage(this.logo, this.host.screenWidth / 2 - 15, this.host.screenHeight / 2 - 30, 0);
      g.setColor(0x00000000);
      g.drawString(this.title, (this.host.screenWidth - this.titleWidth) / 2, this.host.screenHeight / 2, 0);
      // Both labels sit on the bottom edge, the second right-aligned using the width measured in
      // init().
      g.drawString("Có", 0, this.host.screenHeight - this.titleHeight, 0);
      g.drawString("Không", this.host.screenWidth - this.noWidth, this.host.screenHeight - this.titleHeight, 0);
      break;
    }
  }
  
  public void showNotify() {}
  public void onHide() {}
  public void onPointerPressed(int x, int y) {}
  
  public void keyPressed(int keyCode, int extra){}
  public void keyReleased(int keyCode, int extra){}
}
