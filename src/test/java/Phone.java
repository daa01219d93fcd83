import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper: the headless MicroEmulator phone, and the game's MIDlet started on it with its
 * frame loop stopped, so a test drives the frames itself: keys into MainCanvas's key methods,
 * then MainCanvas's own frame step.
 */
public class Phone implements Keys {
  /**
   * Set once the emulator has been set up; it lives for the whole JVM, so every Phone shares one
   * emulator.
   */
  private static boolean ready;
  MainCanvas canvas;
  GameMidlet midlet;

  /**
   * Runs its body only once; later calls return at once. A test that opens the record store before
   * making a Phone calls this first.
   */
  static synchronized void boot() {
    if (ready) {
      return;
    }
    EmulatorContext ctx = new EmulatorContext() {
      DisplayComponent dc = new NoUiDisplayComponent();
      InputMethod im = new J2SEInputMethod();
      DeviceDisplay dd = new J2SEDeviceDisplay(this);
      FontManager fm = new J2SEFontManager();

      public DisplayComponent getDisplayComponent() {
        return dc;
      }

      public InputMethod getDeviceInputMethod() {
        return im;
      }

      public DeviceDisplay getDeviceDisplay() {
        return dd;
      }

      public FontManager getDeviceFontManager() {
        return fm;
      }

      public InputStream getResourceAsStream(String name) {
        return getClass().getResourceAsStream(name);
      }

      public boolean platformRequest(String url) {
        return false;
      }
    };
    // "--rms memory" asks for in-memory record stores, so a slot saved by one Phone is still there
    // for the next Phone in the same run.
    java.util.List params = new java.util.ArrayList();
    params.add("--rms");
    params.add("memory");
    new Common(ctx).initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
        J2SEDevice.class);
    ready = true;
  }

  /** Starts the MIDlet as the phone does and stops its frame thread. */
  Phone() throws Exception {
    boot();
    // These statics outlive a Phone; without the reset, a second Phone would start on the screens
    // and counters the last test left.
    SplashScreen.instance = null;
    SplashScreen.frameTicks = 0;
    MainMenuScreen.instance = null;
    GameScreen.instance = null;
    GameScreen.frameCounter = 0;
    MainCanvas.nextScene = -1;
    MainCanvas.pendingSlot = -1;
    midlet = new GameMidlet();
    midlet.startApp();
    canvas = midlet.canvas;
    // Stop the canvas's own loop and wait for its thread, so no frame runs alongside step(). The
    // join gives up after 5 s and carries on.
    canvas.stopLoop();
    Field thread = MainCanvas.class.getDeclaredField("gameThread");
    thread.setAccessible(true);
    ((Thread) thread.get(canvas)).join(5000);
    // Drops any key state gathered during startup.
    canvas.clearKeys();
  }

  /** One frame as MainCanvas.run runs it: paint, take the keys, update. */
  Image step() throws Exception {
    // A new image each frame, returned so a test can read that frame's pixels.
    Image img = Image.createImage(canvas.screenWidth, canvas.screenHeight);
    canvas.paint(img.getGraphics());
    // snapshotKeys is private and reached by reflection. The order is paint, then snapshot, then
    // update, as in MainCanvas.run.
    Method snap = MainCanvas.class.getDeclaredMethod("snapshotKeys");
    snap.setAccessible(true);
    snap.invoke(canvas);
    canvas.updateScreen();
    return img;
  }

  void steps(int n) throws Exception {
    for (int i = 0; i < n; i++) {
      step();
    }
  }

  /** Presses and releases each key in turn, one frame each. */
  void press(int... keys) throws Exception {
    // Each key takes two frames: one seen pressed, one seen released.
    for (int i = 0; i < keys.length; i++) {
      canvas.keyPressed(keys[i]);
      step();
      canvas.keyReleased(keys[i]);
      step();
    }
  }

  void repeat(int key, int n) throws Exception {
    for (int i = 0; i < n; i++) {
      press(key);
    }
  }

  /** Holds a key for n frames, then lets it go. */
  void walk(int key, int n) throws Exception {
    canvas.keyPressed(key);
    steps(n);
    canvas.keyReleased(key);
    step();
  }

  /** The splash left with a soft key (left: sound on), and the title menu's opening skipped. */
  MainMenuScreen titleMenu(int softKey) throws Exception {
    // The splash runs 102 frames before the keys; the fire after the soft key skips the menu's
    // opening.
    steps(102);
    press(softKey, FIRE);
    return (MainMenuScreen) canvas.currentScreen;
  }

  /** Title menu, New game, "Bỏ qua": the town of a new game. */
  GameScreen newGame() throws Exception {
    titleMenu(RSK);
    press(FIRE, RSK);
    return (GameScreen) canvas.currentScreen;
  }

  /** The game's dialog text once one shows (within 200 frames); fire closes it. */
  String dialog() throws Exception {
    // Waits at most 200 frames. If no dialog shows by then, dialogLines is still null and the loop
    // below throws NullPointerException.
    for (int i = 0; i < 200 && GameScreen.instance.dialogLines == null; i++) {
      step();
    }
    StringBuffer b = new StringBuffer();
    for (int i = 0; i < GameScreen.instance.dialogLines.length; i++) {
      b.append(GameScreen.instance.dialogLines[i]);
    }
    press(FIRE);
    return b.toString();
  }

  static Object field(Object o, String name) throws Exception {
    // Looks only at o's runtime class. A field declared in a superclass needs the three-argument
    // form.
    return field(o, o.getClass(), name);
  }

  static Object field(Object o, Class c, String name) throws Exception {
    Field f = c.getDeclaredField(name);
    f.setAccessible(true);
    return f.get(o);
  }

  /** The colour a player sees at (x, y) of a painted frame. */
  static int pixel(Image img, int x, int y) {
    int[] rgb = new int[1];
    img.getRGB(rgb, 0, 1, x, y, 1, 1);
    // Masks off alpha so the result compares with 0xRRGGBB constants.
    return rgb[0] & 0xFFFFFF;
  }
}

/** The phone's key codes; a test class implements this to name them plainly. */
interface Keys {
  /**
   * Negative codes are the arrows, fire and soft keys; digit keys are passed as their chars, such
   * as '8'.
   */
  int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;
}
