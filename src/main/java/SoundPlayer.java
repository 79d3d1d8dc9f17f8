/*
 * Plays one clip through an MMAPI Player built from in-memory bytes or a resource, with the MIME
 * type "audio/" plus an entry of formats. The constructor registers the object with Updatable;
 * onStart prepares a new or existing player, applies the stored volume (and the loop count on a
 * new player) and starts it, while onStop and notifyStop stop, deallocate and close it and drop
 * the reference.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer extends Updatable implements PlayerListener {
  /**
   * Indexed by the constructor's fmt: 0 gives "audio/midi", 5 gives "audio/aac".
   */
  private static final String[] formats = {
      "midi",
      "x-wav",
      "amr",
      "x-ogg",
      "mpeg",
      "aac"
   };
  
  private int formatIndex;
  private byte[] data;
  /**
   * Level for VolumeControl.setLevel, whose scale is 0 to 100.
   */
  private int volume;
  private int loopCount;
  private Player player;
  
  public SoundPlayer(int fmt, byte[] data) {
    formatIndex = fmt;
    this.data = data;
    Updatable.attach(this);
  }
  
  public final void setLoopCount(int loops) {
    loopCount = loops;
  }
  
  /**
   * Without a player the level is only stored and applied by the next onStart.
   */
  public final void setVolume(int v) {
    if(volume != v) {
      volume = v;
      if(player != null) {
        applyVolume();
      }
    }
  }
  
  /**
   * With an existing player only prefetch and volume are redone; if that throws, the player is
   * released and the start returns early.
   */
  public final void onStart() {
    Platform.sleep(150);
    int fails = 0;
    while(true) {
      if(player != null) {
        try {
          player.prefetch();
          applyVolume();
        } catch(Exception e) {
          onStop();
        }
      } else {
        InputStream stream;
        if(data != null) {
          stream = new ByteArrayInputStream(data, 0, data.length);
        } else {
          stream = getClass().getResourceAsStream(null);
        }
        try {
          player = Manager.createPlayer(stream, new StringBuffer().append("audio/").append(formats[formatIndex]).toString());
          player.realize();
          player.prefetch();
          player.setLoopCount(loopCount);
          applyVolume();
        } catch(Exception e) {
          // A player that failed to realize or prefetch is closed and dropped, so the null check
          // below returns without playing.
          if(player != null) {
            try {
              player.close();
            } catch(Exception e1) {
            }
            player = null;
          }
        } finally {
          try {
            stream.close();
          } catch(Exception e) {
          }
        }
      }
      if(player == null) {
        return;
      }
      boolean ok = true;
      try {
        player.start();
      } catch(Exception e) {
        ok = false;
      }
      if(ok) {
        Platform.sleep(150);
        return;
      }
      // start failed: release the player and retry up to three times
      fails++;
      onStop();
      Platform.sleep(2000);
      // Since onStop nulled the player, each retry builds a fresh one; the third failure ends the
      // call after about 6 s of pauses in total.
      if(fails < 3) {
        continue;
      }
      return;
    }
  }
  
  public final void onStop() {
    if(player == null) {
      return;
    }
    try {
      player.stop();
    } catch(Exception e) {
    }
    try {
      player.deallocate();
    } catch(Exception e) {
    }
    try {
      player.close();
    } catch(Exception e) {
    }
    // A null player makes the next onStart build a new one instead of reusing it.
    player = null;
  }

  public final void notifyStop() {
    if(player == null) {
      return;
    }
    try {
      player.stop();
    } catch(Exception e) {
    }
    try {
      player.deallocate();
    } catch(Exception e) {
    }
    try {
      player.close();
    } catch(Exception e) {
    }
    player = null;
  }

  public final void playerUpdate(Player player, String event, Object eventData) {
  }
  
  private void applyVolume() {
    VolumeControl vc;
    // Without a VolumeControl the volume is left unchanged.
    if((vc = (VolumeControl)player.getControl("VolumeControl")) != null) {
      vc.setLevel(volume);
    }
  }
}
