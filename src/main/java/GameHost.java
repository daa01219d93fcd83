import javax.microedition.lcdui.Graphics;

/** A screen that MainCanvas runs: it is initialised, updated each 40 ms tick and painted. */
public interface GameHost {
  void init();

  void update();

  void paint(Graphics g);

  /**
   * GameScreen releases all its animations here.
   */
  void dispose();

  void onPointerPressed(int x, int y);

  void onHide();
}
