import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Sound: plays the music clips /music/<track>.mid through the phone's media player and keeps the
 * volume. Track -1 stops the music, -99 resumes the last track; a track of 0 or more turns sound
 * on (GameScreen.soundEnabled) and -1 turns it off.
 */
public class GameSettings {
  /** 0..100 */
  public static int volume = 20;
  /** the current scene's music */
  public static byte musicId = 0;
  static byte lastTrack = -1;
  Player player;

  public static GameSettings create(MainCanvas canvas) {
    return new GameSettings();
  }

  /** loops -1 plays the track forever. */
  public void playMusic(byte track, int loops) {
    // Before any track has played, lastTrack is still -1, so -99 then stops the music instead of
    // resuming it.
    if (track == -99) {
      track = lastTrack;
    }
    // The old player is always closed first, so switching or stopping never leaves two clips
    // playing.
    if (player != null) {
      player.close();
      player = null;
    }
    GameScreen.soundEnabled = track >= 0;
    if (track < 0) {
      return;
    }
    // Only a real track is remembered, so -99 after a stop brings back the track that was stopped.
    lastTrack = track;
    try {
      InputStream in = getClass().getResourceAsStream("/music/" + track + ".mid");
      player = Manager.createPlayer(in, "audio/midi");
      player.realize();
      player.setLoopCount(loops);
      // setVolume reaches the player only once player is set, so the volume is applied here before
      // start.
      setVolume(volume);
      player.start();
    } catch (Exception e) {
      // A phone without a MIDI device stays silent.
      System.out.println("music: " + e);
    }
  }

  public void setVolume(int v) {
    volume = v;
    if (player != null) {
      VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
      if (control != null) {
        control.setLevel(v);
      }
    }
  }
}
