/*
 * Runs the game's main canvas: one thread loops painting, snapshotting input and updating
 * whichever GameHost screen is current, and switches screens when the static nextScene is set. Key
 * and pointer callbacks only OR bits into pending press and release masks. snapshotKeys folds
 * those into the static heldKeys, lastPressedKeys and lastReleasedKeys once per frame. On
 * construction it reads a text config resource and an exit-link resource into static fields and
 * GameFlags, choosing one entry by the phone's SMS-centre property, before the splash screen is
 * created and the thread started. Hiding the canvas pauses the loop until a touch or the key
 * mapped to 32 resumes it.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class MainCanvas extends Canvas implements Runnable {

   private byte unusedByte = (byte) 0;
   /**
    * Pending scene request read by updateScreen: -1 means none, 0 selects GameScreen and 1
    * MainMenuScreen; it is reset to -1 after the new screen's init.
    */
   public static byte nextScene = -1;
   public static int pendingSlot = -1;
   public static byte resetFlag = -1;
   public static boolean paused = false;
   public String aboutText = "";
   /**
    * Receives paint, update, pointer and hide calls; replaced only in updateScreen, after the old
    * one is disposed.
    */
   GameHost currentScreen;
   GameMidlet midlet = null;
   public static int stateCount = 1;
   /**
    * These defaults are replaced in the constructor from getHeight and getWidth, and later by
    * sizeChanged.
    */
   int screenHeight = 320;
   int screenWidth = 240;
   static int fontHeight;
   /**
    * Pixel width of one CJK ideograph in the shared font, measured once in the constructor.
    */
   static int cjkCharWidth;
   public static Font font;
   static boolean enabled = true;
   /**
    * Target frame length in milliseconds; run reads it once when the loop starts, so later changes
    * do not affect a running loop.
    */
   static int frameDelay = 40;
   /**
    * Volatile because startLoop and stopLoop may be called from threads other than the game thread
    * that polls it.
    */
   private volatile boolean loopActive = true;
   private Thread gameThread;
   static final String emptySlotLabel = "Chưa lưu trữ";
   /**
    * Three save-slot labels; setTimeLabel overwrites one with a play time, and the others keep
    * emptySlotLabel.
    */
   public String[] slotLabels = new String[]{emptySlotLabel, emptySlotLabel, emptySlotLabel};
   static String gameName = "";
   static boolean hasUrl = false;
   static String url = "";
   static String[] logos = null;
   /**
    * Volatile since lifecycle and input callbacks set it while the game thread reads it on each
    * pass.
    */
   volatile boolean inPause = false;
   boolean ready = true;
   static boolean touchEnabled = false;
   static String cachedText;
   static boolean hasExitLinks = true;
   int frameCounter = 0;
   /**
    * Bits pressed during the last frame, published by snapshotKeys for screens to read; they last
    * one frame.
    */
   public static int lastPressedKeys = 0; // (0,1,2,4,8...)
   public static int lastReleasedKeys = 0; // (0,1,2,4,8...)
   /**
    * Keys currently down: pressed bits are added and released bits removed once per frame.
    */
   public static int heldKeys = 0; // (0,1,2,4,8...)
   /**
    * Accumulated by keyPressed, addKeyMask and addKeyBits between frames, then cleared by
    * snapshotKeys.
    */
   private int pressedKeys = 0; // (0,1,2,4,8...)
   private int releasedKeys = 0; // (0,1,2,4,8...)
   /**
    * heldKeys as captured when hideNotify pauses; written back to heldKeys on resume if nonzero.
    */
   int savedKeys = 0;
   /**
    * While true, key and pointer events are dropped, except that a paused canvas can still be
    * resumed.
    */
   boolean inputLocked = false;
   /**
    * Set by hideNotify when sound was on, so that resuming restarts the music.
    */
   boolean resumeMusic = false;

   /**
    * Formats seconds as zero-padded minutes and seconds, so 125 gives 2 and 5, or "02:05". Minutes
    * are not wrapped into hours, so 3725 gives "62:05". slot must be 0 to 2.
    */
   public void setTimeLabel(int slot, long seconds) {
      int minutes = (int) (seconds / 60L);
      int rest = (int) (seconds % 60L);
      StringBuffer label = new StringBuffer();
      if (minutes >= 10) {
         label.append(minutes);
      } else {
         label.append(0);
         label.append(minutes);
      }

      label.append(":");
      if (rest >= 10) {
         label.append(rest);
      } else {
         label.append(0);
         label.append(rest);
      }

      this.slotLabels[slot] = null;
      this.slotLabels[slot] = label.toString();
   }

   /**
    * Reads a whole resource into memory in 1024-byte chunks and decodes it as UTF-8. A missing
    * resource or any read error yields the empty string instead of an exception; errors are only
    * printed.
    */
   public String readResourceText(String path) {
      String text = "";
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      byte[] buffer = new byte[1024];

      try {
         InputStream stream = this.getClass().getResourceAsStream(path);
         if (stream != null) {
            int count = 0;

            while ((count = stream.read(buffer)) > 0) {
               out.write(buffer, 0, count);
            }

            byte[] data = bytes.toByteArray();
            // Decoding all bytes at once avoids splitting a multi-byte UTF-8 character across
            // chunk boundaries.
            text = new String(data, "UTF-8");
            stream.close();
         }

         out.close();
         bytes.close();
         out = null;
         bytes = null;
      } catch (Exception e) {
         System.out.println("getTextByUTF Error:".concat(e.toString()));
         out = null;
         bytes = null;
      } finally {
         out = null;
         bytes = null;
      }

      return text;
   }

   /**
    * The config is parsed first because later setup reads the values it sets. The screen size is
    * taken from the canvas after full-screen mode is set. The thread starts only after the splash
    * screen is initialised, so the first update has a screen.
    */
   public MainCanvas(GameMidlet midlet) {
      this.parseConfig();
      new GameSaver(null, this);
      this.setFullScreenMode(true);
      this.screenHeight = this.getHeight();
      this.screenWidth = this.getWidth();
      this.midlet = midlet;
      // System face, plain style and small size in MIDP Font constants; every paint sets this
      // font.
      font = Font.getFont(0, 0, 8);
      fontHeight = font.getHeight();
      cjkCharWidth = font.stringWidth("一");
      this.gameThread = new Thread(this);
      GameScreen.sound = GameSettings.create(this);
      GameScreen.display = this;
      GameSaver saver = new GameSaver(null, this);
      saver.loadGame();
      saver = null;
      GameScreen.initData();
      this.currentScreen = SplashScreen.getInstance(this);
      this.currentScreen.init();
      this.gameThread.start();
   }

   /**
    * Each value is found by locating its key, then the "=" after it, and taking the text up to the
    * next CRLF, so every key must exist and its line must end in "\r\n". Lists are split on "&&":
    * "a&&b" gives {"a","b"} and an empty value gives one empty string. The s, c, pp and onePrice
    * lists are indexed together by the entry findCarrierIndex picks.
    */
   void parseConfig() {
      String config = this.readResourceText("tt");
      int start = 0;
      int end = 0;
      // The search starts at index 0; the value begins just after the "=" that follows
      // "@gamename".
      start = config.indexOf("=", config.indexOf("@gamename=", start));
      end = config.indexOf("\r\n", start);
      gameName = config.substring(start + 1, end);
      int keyPos = config.indexOf("=", config.indexOf("@s=", end));
      int lineEnd = config.indexOf("\r\n", keyPos);
      String value = config.substring(keyPos + 1, lineEnd);
      Vector parts = new Vector();
      int index = 0;
      int from = 0;

      // Each "&&" ends one piece. The text after the last separator is added after the loop, so
      // "x&&" yields "x" and "".
      while ((index = value.indexOf("&&", from)) != -1) {
         String piece = value.substring(from, index);
         from = index + 2;
         parts.addElement(piece);
      }

      parts.addElement(value.substring(from, value.length()));
      int count = parts.size();
      String[] sEntries = new String[count];

      for (int i = 0; i < count; i++) {
         sEntries[i] = (String) parts.elementAt(i);
      }

      parts.removeAllElements();
      parts = null;
      keyPos = config.indexOf("=", config.indexOf("@c=", 0));
      lineEnd = config.indexOf("\r\n", keyPos);
      value = config.substring(keyPos + 1, lineEnd);
      parts = new Vector();
      index = 0;
      from = 0;

      while ((index = value.indexOf("&&", from)) != -1) {
         String piece = value.substring(from, index);
         from = index + 2;
         parts.addElement(piece);
      }

      parts.addElement(value.substring(from, value.length()));
      count = parts.size();
      String[] cEntries = new String[count];

      for (int i = 0; i < count; i++) {
         cEntries[i] = (String) parts.elementAt(i);
      }

      parts.removeAllElements();
      parts = null;
      keyPos = config.indexOf("=", config.indexOf("@pp=", 0));
      lineEnd = config.indexOf("\r\n", keyPos);
      value = config.substring(keyPos + 1, lineEnd);
      parts = new Vector();
      index = 0;
      from = 0;

      while ((index = value.indexOf("&&", from)) != -1) {
         String piece = value.substring(from, index);
         from = index + 2;
         parts.addElement(piece);
      }

      parts.addElement(value.substring(from, value.length()));
      count = parts.size();
      String[] ppEntries = new String[cEntries.length];

      for (int i = 0; i < count; i++) {
         ppEntries[i] = (String) parts.elementAt(i);
      }

      parts.removeAllElements();
      parts = null;
      keyPos = config.indexOf("=", config.indexOf("@onePrice=", 0));
      lineEnd = config.indexOf("\r\n", keyPos);
      value = config.substring(keyPos + 1, lineEnd);
      parts = new Vector();
      index = 0;
      from = 0;

      while ((index = value.indexOf("&&", from)) != -1) {
         String piece = value.substring(from, index);
         from = index + 2;
         parts.addElement(piece);
      }

      parts.addElement(value.substring(from, value.length()));
      count = parts.size();
      // Each onePrice piece must be a decimal integer; parseInt throws otherwise.
      int[] prices = new int[cEntries.length];

      for (int i = 0; i < count; i++) {
         prices[i] = Integer.parseInt((String) parts.elementAt(i));
      }

      parts.removeAllElements();
      parts = null;
      // An empty noID value leaves excluded null, which makes findCarrierIndex return 0.
      keyPos = config.indexOf("=", config.indexOf("@noID=", 0));
      lineEnd = config.indexOf("\r\n", keyPos);
      int[][] excluded = null;
      value = config.substring(keyPos + 1, lineEnd);
      if (value != null && !value.equals("")) {
         parts = new Vector();
         index = 0;
         from = 0;

         while ((index = value.indexOf("&&", from)) != -1) {
            String piece = value.substring(from, index);
            from = index + 2;
            parts.addElement(piece);
         }

         parts.addElement(value.substring(from, value.length()));
         count = parts.size();
         excluded = new int[cEntries.length][];

         // Per entry, "none" leaves that row null; otherwise a comma list such as "3,7" becomes
         // {3, 7}.
         for (int i = 0; i < count; i++) {
            String entry = (String) parts.elementAt(i);
            if (!entry.equals("none")) {
               Vector numbers = new Vector();
               int comma = 0;
               int numFrom = 0;

               while ((comma = entry.indexOf(",", numFrom)) != -1) {
                  String piece = entry.substring(numFrom, comma);
                  numFrom = comma + 1;
                  numbers.addElement(piece);
               }

               numbers.addElement(entry.substring(numFrom, entry.length()));
               int numCount = numbers.size();
               excluded[i] = new int[numCount];

               for (int j = 0; j < numCount; j++) {
                  String number = (String) numbers.elementAt(j);
                  excluded[i][j] = Integer.parseInt(number);
               }

               numbers.removeAllElements();
               numbers = null;
            }
         }

         parts.removeAllElements();
         parts = null;
      }

      // The chosen index takes one value from each of the four lists into GameFlags.
      index = findCarrierIndex(excluded);
      GameFlags.sEntry = sEntries[index];
      GameFlags.cEntry = cEntries[index];
      GameFlags.ppEntry = ppEntries[index];
      GameFlags.onePrice = prices[index];
      sEntries = null;
      cEntries = null;
      ppEntries = null;
      prices = null;
      // The logo value is read here but split only after the url is read.
      keyPos = config.indexOf("=", config.indexOf("@logo=", 0));
      lineEnd = config.indexOf("\r\n", keyPos);
      value = config.substring(keyPos + 1, lineEnd);
      // hasUrl is cleared again below when the url value is empty.
      hasUrl = true;
      keyPos = config.indexOf("=", config.indexOf("@url=", 0));
      lineEnd = config.indexOf("\r\n", keyPos);
      url = config.substring(keyPos + 1, lineEnd);
      if (url == null || url.equals("")) {
         hasUrl = false;
      }

      parts = new Vector();
      // An empty logo value produces a zero-length logos array rather than one empty name.
      if (value != null && !value.equals("")) {
         index = 0;
         from = 0;

         while ((index = value.indexOf("&&", from)) != -1) {
            String piece = value.substring(from, index);
            from = index + 2;
            parts.addElement(piece);
         }

         parts.addElement(value.substring(from, value.length()));
      }

      logos = new String[parts.size()];
      parts.copyInto(logos);
      parts.removeAllElements();
      parts = null;
      // Unlike the earlier keys, "@about" and "@control" are searched from the last position
      // found, so they must appear after "@url=" in the file.
      keyPos = config.indexOf("=", config.indexOf("@about", keyPos));
      lineEnd = config.indexOf("\r\n", keyPos);
      this.aboutText = config.substring(keyPos + 1, lineEnd);
      keyPos = config.indexOf("=", config.indexOf("@control", keyPos));
      lineEnd = config.indexOf("\r\n", keyPos);
      // The control value runs to the end of the file, not the line; any "t" or "T" in it turns
      // touch on.
      value = config.substring(keyPos + 1, config.length());
      touchEnabled = false;
      if (value.indexOf("t") != -1 || value.indexOf("T") != -1) {
         touchEnabled = true;
      }

      this.parseExitUrls();
   }

   // Picks the first entry whose excluded region list does not cover the SMS centre's region.
   static int findCarrierIndex(int[][] excludedIds) {
      // Row i lists comma-separated SMS-centre numbers for region i. Row 0 is empty, so it never
      // matches a non-empty property.
      String[] smscNumbers = new String[]{"",
            "+8613800100500", "+8613800210500", "+8613800220500", "+8613800230500",
            "+8613800755500,+8613800756500,+8613800750500,+8613800752500,+8613800753500,+8613800762500,+8613800760500,+8613800759500,+8613800200500,+8613800751500,+8613800763500,+8613800754500,+8613800768500,+8613800757500,+8613800765500,+8613800758500,+8613800766500,+8613800769500,+8613800660500,+8613800661500,+8613800662500,+8613800663500,+8613800668500",
            "+8613800451500,+8613800452500,+8613800453500,+8613800454500,+8613800455500,+8613800456500,+8613800457500,+8613800458500,+8613800459500",
            "+8613800431500,+8613800436500,+8613800432500,+8613800437500,+8613800433500,+8613800438500,+8613800438500,+8613800434500,+8613800439500,+8613800435500",
            "+8613800411500,+8613800240500,+8613800410500,+8613800411500,+8613800412500,+8613800413500,+8613800414500,+8613800415500,+8613800416500,+8613800417500,+8613800418500,+8613800419500,+8613800421500,+8613800427500,+8613800429500",
            "+8613800311500,+8613800312500,+8613800318500,+8613800319500,+8613800310500,+8613800313500,+8613800314500,+8613800315500,+8613800316500,+8613800317500,+8613800335500",
            "+8613800351500,+8613800350500,+8613800352500,+8613800353500,+8613800354500,+8613800355500,+8613800357500,+8613800358500,+8613800359500,+8613800349500,+8613800356500",
            "+8613800891500,+8613800892500,+8613800894500,+8613800893500,+8613800897500,+8613800896500,+8613800895500",
            "+8613800531500,+8613800532500,+8613800533500,+8613800534500,+8613800535500,+8613800536500,+8613800537500,+8613800538500,+8613800539500,+8613800546500,+8613800631500,+8613800634500,+8613800635500,+8613800633500,+8613800632500,+8613800530500,+8613800543500",
            "+8613800471500,+8613800472500,+8613800473500,+8613800474500,+8613800475500,+8613800476500,+8613800477500,+8613800478500,+8613800479500,+8613800470500,+8613800483500,+8613800482500",
            "+8613800250500,+8613800511500,+8613800514500,+8613800512500,+8613800510500,+8613800519500,+8613800513500,+8613800516500,+8613800517500,+8613800515500,+8613800518500,+8613800523500,+8613800527500",
            "+8613800551500,+8613800565500,+8613800550500,+8613800566500,+8613800564500,+8613800551500,+8613800552500,+8613800553500,+8613800555500,+8613800562500,+8613800563500,+8613800559500,+8613800558500,+8613800561500,+8613800554500,+8613800557500",
            "+8613800371500,+8613800374500,+8613800378500,+8613800370500,+8613800395500,+8613800394500,+8613800375500,+8613800376500,+8613800377500,+8613800379500,+8613800391500,+8613800373500,+8613800392500,+8613800396500,+8613800393500,+8613800372500,+8613800398500",
            "+8613800290500,+8613800911500,+8613800912500,+8613800913500,+8613800914500,+8613800915500,+8613800916500,+8613800917500,+8613800919500,+8613800910500",
            "+8613800931500,+8613800943500,+8613800930500,+8613800941500,+8613800936500,+8613800935500,+8613800937500,+8613800938500,+8613800932500,+8613800933500,+8613800934500,+8613800939500",
            "+8613800951500,+8613800952500,+8613800953500,+8613800954500",
            "+8613800571500,+8613800572500,+8613800573500,+8613800574500,+8613800575500,+8613800576500,+8613800577500,+8613800578500,+8613800579500,+8613800570500,+8613800580500",
            "+8613800791500,+8613800793500,+8613800701500,+8613800794500,+8613800792500,+8613800795500,+8613800796500,+8613800797500,+8613800798500,+8613800799500,+8613800790500",
            "+8613800270500,+8613800711500,+8613800712500,+8613800713500,+8613800715500,+8613800710500,+8613800714500,+8613800719500,+8613800718500,+8613800717500,+8613800716500,+8613800728500,+8613800722500,+8613800724500",
            "+8613800731500,+8613800738500,+8613800732500,+8613800739500,+8613800733500,+8613800730500,+8613800734500,+8613800743500,+8613800735500,+8613800744500,+8613800736500,+8613800745500,+8613800737500,+8613800746500",
            "+8613800280500,+8613800812500,+8613800813500,+8613800816500,+8613800817500,+8613800826500,+8613800831500,+8613800832500,+8613800833500,+8613800834500,+8613800835500,+8613800836500,+8613800837500,+8613800838500,+8613800839500,+8613800830500,+8613800825500,+8613800827500,+8613800818500",
            "+8613800991500,+8613800990500,+8613800992500,+8613800993500,+8613800994500,+8613800995500,+8613800996500,+8613800997500,+8613800998500,+8613800999500,+8613800901500,+8613800902500,+8613800903500,+8613800906500,+8613800908500,+8613800909500",
            "+8613800591500,+8613800596500,+8613800592500,+8613800597500,+8613800593500,+8613800598500,+8613800594500,+8613800599500,+8613800595500",
            "+8613800851500,+8613800852500,+8613800853500,+8613800854500,+8613800855500,+8613800856500,+8613800857500,+8613800858500,+8613800859500",
            "+8613800871500,+8613800691500,+8613800877500,+8613800874500,+8613800875500,+8613800879500,+8613800878500,+8613800876500,+8613800888500,+8613800873500,+8613800873500,+8613800872500",
            "+8613800898500,+8613800899500,+8613800890500",
            "+8613800771500,+8613800772500,+8613800773500,+8613800774500,+8613800775500,+8613800776500,+8613800777500,+8613800778500,+8613800770500,+8613800779500",
            "+8613800971500,+8613800970500,+8613800972500,+8613800973500,+8613800974500,+8613800975500,+8613800976500,+8613800977500,+8613800978500,+8613800979500"};
      int fallback = 0;
      // Without an exclusion table the first entry is used.
      if (excludedIds == null) {
         return 0;
      } else {
         String smsc = System.getProperty("wireless.messaging.sms.smsc");
         // A missing or empty property, or one shorter than 11 characters, uses entry 0; the
         // length check also keeps substring(0, 5) below in range.
         if (smsc != null && !smsc.equals("") && smsc.length() >= 11) {
            // For such a value only entries listing 99 are wanted: the first of them is returned,
            // or 0 if none lists it.
            if (smsc.indexOf("86130", 0) != -1 || smsc.substring(0, 5).indexOf("130", 0) != -1) {
               for (int entry = 0; entry < excludedIds.length; entry++) {
                  if (excludedIds[entry] != null) {
                     for (int j = 0; j < excludedIds[entry].length; j++) {
                        if (excludedIds[entry][j] == 99) {
                           return entry;
                        }
                     }
                  }
               }

               return 0;
            } else {
               int region = -1;

               for (int i = 0; i < smscNumbers.length; i++) {
                  // Matching is by substring, so the property is found if it equals one listed
                  // number or any part of a row's text.
                  if (smscNumbers[i].indexOf(smsc, 0) != -1) {
                     region = i;
                     break;
                  }
               }

               // A centre found in no row uses entry 0.
               if (region == -1) {
                  return 0;
               } else {
                  // Worked case: with {{5,99},{3},null} and region 3, entry 0 is blocked by 99 and
                  // entry 1 by 3, and entry 2 is null, so 2 is returned. With region 4, entry 1 is
                  // returned.
                  for (int entry = 0; entry < excludedIds.length; entry++) {
                     boolean blocked = false;
                     // A null row, from "none", is taken and the scan stops, so entries after it
                     // are never checked.
                     if (excludedIds[entry] == null) {
                        fallback = entry;
                        break;
                     }

                     for (int j = 0; j < excludedIds[entry].length; j++) {
                        if (excludedIds[entry][j] == 99) {
                           blocked = true;
                           break;
                        }

                        if (excludedIds[entry][j] == region) {
                           blocked = true;
                           break;
                        }
                     }

                     if (!blocked) {
                        return entry;
                     }
                  }

                  // Either the null row found above, or 0 when every entry was blocked.
                  return fallback;
               }
            }
         } else {
            return 0;
         }
      }
   }

   void parseExitUrls() {
      String config = this.readResourceText("/exiturl.txt");
      int start = 0;
      int end = 0;
      start = config.indexOf("=", config.indexOf("@count=", start));
      end = config.indexOf("\r\n", start);
      // The count must be decimal; parseInt throws otherwise.
      int count = Integer.parseInt(config.substring(start + 1, end));
      hasExitLinks = false;
      if (count > 0) {
         hasExitLinks = true;
      }

      MainMenuScreen.imagePaths = new String[count];
      MainMenuScreen.linkUrls = new String[count];
      MainMenuScreen.descriptions = new String[count];

      for (int i = 0; i < count; i++) {
         start = config.indexOf("=", config.indexOf("@img=", start));
         end = config.indexOf("\r\n", start);
         MainMenuScreen.imagePaths[i] = config.substring(start + 1, end);
         start = config.indexOf("=", config.indexOf("@url=", start));
         end = config.indexOf("\r\n", start);
         MainMenuScreen.linkUrls[i] = config.substring(start + 1, end);
         start = config.indexOf("=", config.indexOf("@intro=", start));
         end = config.indexOf("\r\n", start);
         MainMenuScreen.descriptions[i] = config.substring(start + 1, end);
      }
   }

   /**
    * While paused only the pause screen is drawn and the current screen is skipped; otherwise
    * drawing is delegated to it.
    */
   protected void paint(Graphics g) {
      g.setFont(font);
      if (this.inPause) {
         g.setColor(0);
         g.fillRect(0, 0, this.screenWidth, this.screenHeight);
         g.setColor(16777215);
         // Centred horizontally and vertically; an anchor of 0 is treated by MIDP as top-left.
         g.drawString(
               "Nhấn phím trái",
               (this.screenWidth - font.stringWidth("Nhấn phím trái")) / 2,
               (this.screenHeight - fontHeight) / 2,
               0);
         // Anchor 36 is BOTTOM|LEFT, so this label sits in the bottom-left corner at y equal to
         // the screen height.
         g.drawString("Quay trở lại", 0, this.screenHeight, 36);
      } else if (this.currentScreen != null) {
         this.currentScreen.paint(g);
      }
   }

   /**
    * Each pass paints the previous update's state, then snapshots input and updates, then sleeps
    * off the rest of the frame. With delay 40 and a 15 ms frame it sleeps 25 ms, and frames longer
    * than 40 ms get no sleep. While paused the pass skips all work until inPause clears. When
    * loopActive goes false the current pass finishes and the MIDlet is destroyed.
    */
   public void run() {
      long frameStart = 0L;
      long elapsed = 0L;
      int delay = frameDelay;

      while (this.loopActive) {
         if (!this.inPause) {
            frameStart = System.currentTimeMillis();
            this.repaint();
            // serviceRepaints blocks until paint has run, so painting does not overlap the update
            // that follows on this thread.
            this.serviceRepaints();
            // Input is snapshotted before update so the screen sees one stable set of key bits for
            // the whole frame.
            this.snapshotKeys();
            this.updateScreen();
            elapsed = System.currentTimeMillis() - frameStart;
            if (elapsed < delay) {
               try {
                  Thread.sleep(delay - elapsed);
               } catch (InterruptedException e) {
               }
            }
         }
      }

      this.exitMidlet();
   }

   /**
    * frameCounter stays within 0 to 1000, restarting at 0 after 1000.
    */
   void updateScreen() {
      this.frameCounter++;
      if (this.frameCounter > 1000) {
         this.frameCounter = 0;
      }

      // A requested switch disposes the old screen, builds and inits the new one, then updates it
      // in the same frame.
      if (nextScene != -1) {
         if (this.currentScreen != null) {
            this.currentScreen.dispose();
            this.currentScreen = null;
         }

         switch (nextScene) {
            case 0:
               this.currentScreen = GameScreen.getInstance(this);
               break;
            case 1:
               this.currentScreen = MainMenuScreen.getInstance(this);
         }

         this.currentScreen.init();
         // Cleared only after init, so a value that init itself sets is overwritten.
         nextScene = -1;
      }

      this.currentScreen.update();
   }

   /**
    * While paused, any touch resumes play and restores the saved keys and the music. Otherwise
    * 30-pixel squares in the bottom corners act as keys 32 (left) and 64 (right), and other
    * touches go to the current screen.
    */
   protected void pointerPressed(int x, int y) {
      if (this.inPause) {
         this.inPause = false;
         if (this.savedKeys != 0) {
            heldKeys = this.savedKeys;
            this.savedKeys = 0;
         }

         if (this.resumeMusic) {
            GameScreen.sound.playMusic((byte) -99, -1);
         }
      } else if (!this.inputLocked) {
         // The bounds are strict, so an x of 0 or a y equal to the height falls outside the corner
         // square.
         if (x > 0 && x < 30 && y < this.getHeight() && y > this.getHeight() - 30) {
            this.addKeyMask(32);
         } else if (x > this.getWidth() - 30
               && x < this.getWidth()
               && y < this.getHeight()
               && y > this.getHeight() - 30) {
            this.addKeyMask(64);
         } else {
            // The local copy keeps the checked reference for the call even if the field is changed
            // in between.
            GameHost screen = this.currentScreen;
            if (screen != null) {
               screen.onPointerPressed(x, y);
            }
         }
      }
   }

   /**
    * Any release clears all held and pending key bits, including keys held on the keypad.
    */
   protected void pointerReleased(int x, int y) {
      if (!this.inputLocked) {
         this.clearKeys();
      }
   }

   public void addKeyMask(int mask) {
      this.pressedKeys |= mask;
   }

   /**
    * Worked case: pressing UP (1) sets bit 1 in heldKeys and lastPressedKeys, and its release next
    * frame clears it. A press and release in one frame still shows 1 in lastPressedKeys but leaves
    * heldKeys clear, because release bits are removed after press bits are added.
    */
   private void snapshotKeys() {
      lastPressedKeys = this.pressedKeys;
      lastReleasedKeys = this.releasedKeys;
      heldKeys |= this.pressedKeys;
      heldKeys &= ~this.releasedKeys;
      this.pressedKeys = 0;
      this.releasedKeys = 0;
   }

   /**
    * Drops keys already held and those waiting for the next snapshot; lastPressedKeys and
    * lastReleasedKeys keep their values until the next frame.
    */
   public void clearKeys() {
      heldKeys = 0;
      this.pressedKeys = 0;
      this.releasedKeys = 0;
   }

   /**
    * While paused only a key mapping to 32 resumes; all other keys are ignored and not queued.
    */
   protected void keyPressed(int keyCode) {
      if (this.inPause) {
         if (this.keyCodeToMask(keyCode) == 32) {
            if (this.savedKeys != 0) {
               heldKeys = this.savedKeys;
               this.savedKeys = 0;
            }

            this.inPause = false;
            if (this.resumeMusic) {
               GameScreen.sound.playMusic((byte) -99, -1);
            }
         }
      } else if (!this.inputLocked) {
         this.pressedKeys |= this.keyCodeToMask(keyCode);
      }
   }

   /**
    * Releases are queued even while paused, and snapshotKeys removes them from the restored
    * heldKeys on the first frame after resume.
    */
   protected void keyReleased(int keyCode) {
      if (!this.inputLocked) {
         this.releasedKeys |= this.keyCodeToMask(keyCode);
      }
   }

   /**
    * Game actions map to bits: UP 1, DOWN 2, LEFT 4, RIGHT 8, FIRE 16. Soft keys map to 32 (left)
    * and 64 (right). Keys that match neither fall through to GraphicsUtil.mapKeyCode.
    */
   public int keyCodeToMask(int keyCode) {
      // -999 marks that nothing has matched yet, so each later step runs only when the earlier
      // ones found nothing.
      int mask = -999;
      switch (this.getGameAction(keyCode)) {
         case 1:
            mask = 1;
            break;
         case 2:
            mask = 4;
            break;
         case 5:
            mask = 8;
            break;
         case 6:
            mask = 2;
            break;
         case 8:
            mask = 16;
      }

      // Checked only after getGameAction, so a code that also has a game action keeps the
      // game-action bit.
      if (mask == -999) {
         if (keyCode == 21 || keyCode == -21 || keyCode == -6) {
            mask = 32;
         } else if (keyCode == 22 || keyCode == -22 || keyCode == -7) {
            mask = 64;
         }
      }

      if (mask == -999) {
         // Whatever mapKeyCode returns is used as the mask unchanged.
         mask = GraphicsUtil.mapKeyCode(keyCode);
      }

      return mask;
   }

   /**
    * The bits reach heldKeys and lastPressedKeys at the next frame's snapshot.
    */
   public void addKeyBits(int mask) {
      this.pressedKeys |= mask;
   }

   /**
    * Failures from notifyDestroyed are swallowed so the game thread can still end.
    */
   public void exitMidlet() {
      try {
         this.midlet.notifyDestroyed();
      } catch (Exception e) {
      }
   }

   /**
    * Showing the canvas again does not resume play; that takes a touch or the key mapped to 32.
    */
   public void showNotify() {
   }

   /** The phone tells the canvas its real size once it is shown full screen. */
   protected void sizeChanged(int w, int h) {
      // Later paints and the pause screen use these values; the pointer corner checks read
      // getWidth and getHeight directly.
      this.screenWidth = w;
      this.screenHeight = h;
   }

   /**
    * When hidden outside a dialog, the held keys are saved and the pause screen is shown. With sound
    * on the music stops now and resumes (-99) when play resumes. The current screen is told of the
    * hide even if already paused.
    */
   public void hideNotify() {
      // Skipped when already paused, so savedKeys is not overwritten by a second hide, and while
      // GameFlags.dialogState is not -1.
      if (!this.inPause && GameFlags.dialogState == -1) {
         // Saved before clearKeys, which would otherwise lose them.
         this.savedKeys = heldKeys;
         this.clearKeys();
         this.inPause = true;
         this.resumeMusic = false;
         if (GameScreen.soundEnabled) {
            this.resumeMusic = true;
            GameScreen.sound.playMusic((byte) -1, 0);
         }

         // Drawn now because the run loop skips repainting while paused.
         this.repaint();
         this.serviceRepaints();
      }

      GameHost screen = this.currentScreen;
      if (screen != null) {
         screen.onHide();
      }
   }

   /**
    * Only sets the flag; once run has left its loop and called exitMidlet, this does not restart
    * it.
    */
   public void startLoop() {
      this.loopActive = true;
   }

   /**
    * The loop ends after its current pass, after which run destroys the MIDlet.
    */
   public void stopLoop() {
      this.loopActive = false;
   }
}
