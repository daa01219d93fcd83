import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.Test;

/** Start, splash, title menu and pause, driven as a player drives them. */
public class FrontScreensTest {
  Phone phone;
  MainCanvas canvas;

  @Before
  public void start() throws Exception {
    phone = new Phone();
    canvas = phone.canvas;
  }

  /** Leaves the splash with a soft key and skips the title menu's opening. */
  MainMenuScreen toMenu(int softKey) throws Exception {
    phone.steps(102);
    phone.press(softKey);
    assertTrue(canvas.currentScreen instanceof MainMenuScreen);
    phone.press(Phone.FIRE);
    return (MainMenuScreen) canvas.currentScreen;
  }

  @Test
  public void startParsesConfigAndShowsSplash() throws Exception {
    assertTrue(canvas.currentScreen instanceof SplashScreen);
    assertEquals("Program", MainCanvas.gameName);
    assertEquals("1000", GameFlags.sEntry);
    assertEquals(2, GameFlags.onePrice);
    assertEquals(2, MainCanvas.logos.length);
    assertTrue(MainCanvas.hasExitLinks);
    assertEquals(1, MainMenuScreen.titles.length);
    assertNotNull(SkillTable.allSkills);
    assertNotNull(AiTable.properties);
  }

  @Test
  public void splashShowsLogosThenSoundPromptYesTurnsMusicOn() throws Exception {
    Image first = phone.step();
    phone.steps(60);
    Image second = phone.step();
    // the two logos are centred on white: red first, then blue
    assertEquals(0xC82828, Phone.pixel(first, canvas.screenWidth / 2, canvas.screenHeight / 2));
    assertEquals(0x2828C8, Phone.pixel(second, canvas.screenWidth / 2, canvas.screenHeight / 2));
    phone.steps(45);
    phone.press(Phone.LSK);
    assertTrue(GameScreen.soundEnabled);
    assertEquals(20, GameSettings.volume);
    assertTrue(canvas.currentScreen instanceof MainMenuScreen);
  }

  @Test
  public void splashNoKeepsSoundOff() throws Exception {
    phone.steps(102);
    phone.press(Phone.RSK);
    assertFalse(GameScreen.soundEnabled);
    assertTrue(canvas.currentScreen instanceof MainMenuScreen);
  }

  @Test
  public void titleMenuHelpAboutAndSound() throws Exception {
    MainMenuScreen menu = toMenu(Phone.RSK);
    // items: 0 new game, 1 load, 2 sound, 3 help, 4 about, 5 exit, 6 more games; up wraps to 6
    phone.press(Phone.UP);
    assertEquals(6, field(menu, "subState"));
    phone.press(Phone.DOWN);
    phone.press(Phone.DOWN);
    phone.press(Phone.DOWN);
    phone.press(Phone.DOWN);
    phone.press(Phone.FIRE);
    String[] help = (String[]) field(menu, "menuItems");
    assertTrue(help.length > 1);
    assertTrue(help[0].startsWith("Phím"));
    phone.press(Phone.DOWN);
    assertEquals(1, field(menu, "selected"));
    phone.press(Phone.RSK);
    phone.press(Phone.DOWN);
    phone.press(Phone.FIRE);
    String[] about = (String[]) field(menu, "menuItems");
    assertTrue(about[0].startsWith("Program"));
    phone.press(Phone.RSK);
    phone.press(Phone.UP);
    phone.press(Phone.UP);
    phone.press(Phone.FIRE);
    phone.press(Phone.LEFT);
    phone.press(Phone.DOWN);
    phone.press(Phone.RIGHT);
    phone.press(Phone.FIRE);
    assertTrue(GameScreen.soundEnabled);
    assertEquals(30, GameSettings.volume);
  }

  @Test
  public void newGameIntroSkipsToGame() throws Exception {
    MainMenuScreen menu = toMenu(Phone.RSK);
    phone.press(Phone.FIRE);
    assertEquals(Boolean.TRUE, field(menu, "introMode"));
    phone.steps(5);
    phone.press(Phone.RSK);
    assertTrue(canvas.currentScreen instanceof GameScreen);
    assertEquals(0, MainCanvas.heldKeys);
  }

  @Test
  public void exitShowsLinkPageWhoseBackQuits() throws Exception {
    MainMenuScreen menu = toMenu(Phone.RSK);
    phone.press(Phone.RSK);
    assertEquals(Boolean.TRUE, field(menu, "creditMode"));
    assertEquals("http://localhost/", field(menu, "headerText"));
    phone.press(Phone.RSK);
    assertEquals(Boolean.FALSE, field(menu, "creditMode"));
    phone.press(Phone.UP);
    phone.press(Phone.UP);
    phone.press(Phone.FIRE);
    assertEquals(Boolean.TRUE, field(menu, "creditMode"));
    phone.press(Phone.RSK);
    assertEquals(Boolean.TRUE, field(phone.midlet, MIDlet.class, "destroyed"));
  }

  @Test
  public void pauseStopsMusicAndLeftSoftResumes() throws Exception {
    toMenu(Phone.LSK);
    assertTrue(GameScreen.soundEnabled);
    canvas.hideNotify();
    assertTrue(canvas.inPause);
    assertFalse(GameScreen.soundEnabled);
    canvas.keyPressed(Phone.RSK);
    assertTrue(canvas.inPause);
    canvas.keyPressed(Phone.LSK);
    assertFalse(canvas.inPause);
    assertTrue(GameScreen.soundEnabled);
  }

  @Test
  public void digitAndStarKeysMapToTheirBits() {
    assertEquals(512, canvas.keyCodeToMask('2'));
    assertEquals(4096, canvas.keyCodeToMask('5'));
    assertEquals(65536, canvas.keyCodeToMask('9'));
    assertEquals(128, canvas.keyCodeToMask('0'));
    assertTrue(canvas.keyCodeToMask('*') != canvas.keyCodeToMask('#'));
    assertEquals(0, canvas.keyCodeToMask('*') & 0x1FFFF);
    assertEquals(0, canvas.keyCodeToMask(99));
    assertEquals(32, canvas.keyCodeToMask(Phone.LSK));
    assertEquals(2, canvas.keyCodeToMask(Phone.DOWN));
    assertEquals(8, canvas.keyCodeToMask(Phone.RIGHT));
  }

  static Object field(Object o, String name) throws Exception {
    return field(o, o.getClass(), name);
  }

  static Object field(Object o, Class c, String name) throws Exception {
    java.lang.reflect.Field f = c.getDeclaredField(name);
    f.setAccessible(true);
    return f.get(o);
  }
}
