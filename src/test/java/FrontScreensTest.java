/*
 * Drives the front screens through Phone, whose canvas starts on the splash, by pressing keys and
 * stepping frames. Each test reads the statics that start filled and, through Phone.field, the
 * menus' private fields. The exit and pause tests run the canvas as a Runnable on a thread of
 * their own. They join it to see the loop end, either after the menu's quit or after stopLoop.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.Test;

/** Start, splash, title menu and pause, driven as a player drives them. */
public class FrontScreensTest implements Keys {
  Phone phone;
  MainCanvas canvas;

  @Before
  public void start() throws Exception {
    canvas = (phone = new Phone()).canvas;
  }

  @Test
  public void startParsesConfigAndShowsSplash() throws Exception {
    assertTrue(canvas.currentScreen instanceof SplashScreen);
    // These statics are already filled by the start, before any frame is stepped.
    assertEquals("Program", MainCanvas.gameName);
    assertEquals("1000", GameFlags.sEntry);
    assertEquals(2, GameFlags.onePrice);
    assertEquals(2, MainCanvas.logos.length);
    assertTrue(MainCanvas.hasExitLinks);
    assertEquals(1, MainMenuScreen.linkUrls.length);
    assertNotNull(SkillTable.allSkills);
    assertNotNull(AiTable.properties);
  }

  @Test
  public void splashShowsLogosThenSoundPromptYesTurnsMusicOn() throws Exception {
    // Frame 1 is taken at once, and the next after 61 steps, so each logo is sampled while it is
    // up.
    Image first = phone.step();
    phone.steps(60);
    Image second = phone.step();
    // the two logos are centred on white: red first, then blue
    assertEquals(0xC82828, Phone.pixel(first, canvas.screenWidth / 2, canvas.screenHeight / 2));
    assertEquals(0x2828C8, Phone.pixel(second, canvas.screenWidth / 2, canvas.screenHeight / 2));
    // Forty-five more frames bring up the sound prompt. The left soft key answers yes, turns sound
    // on with volume 20 and opens the title menu.
    phone.steps(45);
    phone.press(LSK);
    assertTrue(GameScreen.soundEnabled);
    assertEquals(20, GameSettings.volume);
    assertTrue(canvas.currentScreen instanceof MainMenuScreen);
  }

  @Test
  public void titleMenuArrowsHelpAboutAndSound() throws Exception {
    // titleMenu(RSK) answers the sound prompt with the right soft key, which leaves sound off.
    MainMenuScreen menu = phone.titleMenu(RSK);
    assertFalse(GameScreen.soundEnabled); // "no" on the splash
    // items: 0 new game, 1 load, 2 sound, 3 help, 4 about, 5 exit, 6 more games; up wraps to 6
    phone.press(UP);
    assertEquals(6, Phone.field(menu, "subState"));
    // From item 6, four presses of down wrap to 0 and end on 3, the help.
    phone.press(DOWN, DOWN, DOWN, DOWN, FIRE);
    String[] help = (String[]) Phone.field(menu, "menuItems");
    assertTrue(help.length > 1 && help[0].startsWith("Phím"));
    // the key names show as written once drawText's markup is read off
    String shown = "";
    for (int i = 0; i < help.length; i++) {
      // Removes the markup characters and turns ^x into x.
      shown += help[i].replaceAll("\\^(.)|[@#*$/]", "$1") + " ";
    }
    assertTrue(shown.contains("2/4/6/8") && shown.contains("1/3/7/9") && shown.contains("Phím * và #"));
    phone.press(DOWN);
    assertEquals(1, Phone.field(menu, "selected"));
    // Leaves help, and down moves from 3 to 4, the about page, whose first line starts with the
    // game name.
    phone.press(RSK, DOWN, FIRE);
    assertTrue(((String[]) Phone.field(menu, "menuItems"))[0].startsWith("Program"));
    // sound on, volume one step up, OK
    phone.press(RSK, UP, UP, FIRE, LEFT, DOWN, RIGHT, FIRE);
    // From the about item, two ups reach 2, sound. In its dialog, left, down, right turn sound on
    // and raise the volume from 20 to 30.
    assertTrue(GameScreen.soundEnabled);
    assertEquals(30, GameSettings.volume);
  }

  @Test
  public void newGameIntroSkipsToGame() throws Exception {
    MainMenuScreen menu = phone.titleMenu(RSK);
    phone.press(FIRE);
    assertEquals(Boolean.TRUE, Phone.field(menu, "introMode"));
    phone.steps(5);
    phone.press(RSK);
    assertTrue(canvas.currentScreen instanceof GameScreen);
    assertEquals(0, MainCanvas.heldKeys);
  }

  @Test
  public void exitShowsLinkPageWhoseBackQuits() throws Exception {
    MainMenuScreen menu = phone.titleMenu(RSK);
    phone.press(RSK);
    assertEquals(Boolean.TRUE, Phone.field(menu, "creditMode"));
    assertEquals("http://localhost/", Phone.field(menu, "linkUrl"));
    phone.press(RSK);
    assertEquals(Boolean.FALSE, Phone.field(menu, "creditMode"));
    phone.press(UP, UP, FIRE);
    assertEquals(Boolean.TRUE, Phone.field(menu, "creditMode"));
    // "Thoát" ends the game's own frame loop, which then destroys the MIDlet
    canvas.startLoop();
    // The loop is started before the quit, so only the quit can end it. The join waits up to 2 s,
    // and the thread must be dead afterwards.
    phone.press(RSK);
    Thread loop = new Thread(canvas);
    loop.start();
    loop.join(2000);
    assertFalse(loop.isAlive());
    assertEquals(Boolean.TRUE, Phone.field(phone.midlet, MIDlet.class, "destroyed"));
  }

  @Test
  public void pauseStopsMusicAndLeftSoftResumesTheRunningLoop() throws Exception {
    phone.titleMenu(LSK);
    assertTrue(GameScreen.soundEnabled);
    canvas.startLoop();
    Thread loop = new Thread(canvas);
    loop.start();
    canvas.hideNotify();
    // Hiding the canvas pauses the game and stops the music.
    assertTrue(canvas.inPause);
    assertFalse(GameScreen.soundEnabled);
    canvas.keyPressed(RSK);
    Thread.sleep(1500); // the paused loop spins long enough to be compiled
    // The right soft key does not end the pause; only the left soft key resumes.
    assertTrue(canvas.inPause);
    // The frame counter is taken while paused; after the resume it must have moved on.
    int frame = canvas.frameCounter;
    canvas.keyPressed(LSK);
    assertFalse(canvas.inPause);
    assertTrue(GameScreen.soundEnabled);
    Thread.sleep(400);
    // stopLoop ends the thread within the join's 2 s.
    canvas.stopLoop();
    loop.join(2000);
    assertTrue(canvas.frameCounter != frame);
    assertFalse(loop.isAlive());
  }

  @Test
  public void keyMasksAreTheCodes() {
    // Key '5' is bit 12, 128 << 5 = 4096.
    assertEquals(128 << 5, canvas.keyCodeToMask('5'));
    int star = canvas.keyCodeToMask('*'), hash = canvas.keyCodeToMask('#');
    assertTrue(star != 0 && hash != 0 && star != hash);
    assertEquals(0, (star | hash) & 0x1FFFF); // past the arrows, soft keys and digits
    // A key code with no mapping gives mask 0.
    assertEquals(0, canvas.keyCodeToMask(99));
    assertEquals(2, canvas.keyCodeToMask(DOWN));
    assertEquals(8, canvas.keyCodeToMask(RIGHT));
  }
}
