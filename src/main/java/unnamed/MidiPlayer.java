/*
 * Opens a MIDI resource as an MMAPI player and runs realize, prefetch, loop count and start in
 * that order, keeping the result in the public player field. Any exception during that setup
 * closes whatever player was made and puts a Silent object in its place, so release and later
 * calls on player need no null checks.
 */
package unnamed;

import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays a MIDI resource through MMAPI. When the phone cannot play it, player is a silent stand-in
 * so the game goes on without music.
 */
public final class MidiPlayer {
   public Player player;

   public MidiPlayer(String path, int loops) {
      try {
         this.player = Manager.createPlayer(getClass().getResourceAsStream(path), "audio/midi");
         this.player.realize();
         this.player.prefetch();
         this.player.setLoopCount(loops);
         this.player.start();
      } catch (Exception e) {
         e.printStackTrace();
         // player is still null when createPlayer itself threw.
         if (this.player != null) {
            this.player.close();
         }
         this.player = new Silent();
      }
   }

   public void release() {
      // An exception from stop is ignored so that close is still reached.
      try {
         this.player.stop();
      } catch (Exception e) {
      }
      this.player.close();
   }

   /**
    * Playback calls do nothing, and state goes from REALIZED to CLOSED only through close.
    */
   private static final class Silent implements Player, VolumeControl {
      private int state = REALIZED;
      private int level = 100;
      private boolean muted;

      public void realize() {}
      public void prefetch() {}
      public void start() {}
      public void stop() {}
      public void deallocate() {}
      public void close() { state = CLOSED; }
      public long setMediaTime(long now) { return 0; }
      public long getMediaTime() { return 0; }
      public int getState() { return state; }
      public long getDuration() { return TIME_UNKNOWN; }
      public String getContentType() { return "audio/midi"; }
      public void setLoopCount(int count) {}
      public void addPlayerListener(PlayerListener listener) {}
      public void removePlayerListener(PlayerListener listener) {}
      public Control[] getControls() { return new Control[]{this}; }
      /**
       * Only the name "VolumeControl" returns this object; any other type gives null.
       */
      public Control getControl(String type) { return "VolumeControl".equals(type) ? this : null; }
      public void setMute(boolean mute) { muted = mute; }
      public boolean isMuted() { return muted; }
      /**
       * The level is stored as given, without clamping, and returned.
       */
      public int setLevel(int value) { level = value; return level; }
      public int getLevel() { return level; }
   }
}
