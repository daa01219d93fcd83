import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The class the phone starts: it builds the one MainCanvas and shows it. */
public class GameMidlet extends MIDlet {
  MainCanvas canvas;

  protected void startApp() {
    // startApp runs again after a pause. The canvas is built once and only shown again.
    if (canvas == null) {
      canvas = new MainCanvas(this);
    }
    Display.getDisplay(this).setCurrent(canvas);
  }

  protected void pauseApp() {
  }

  protected void destroyApp(boolean unconditional) {
    if (canvas != null) {
      canvas.stopLoop();
    }
  }
}
