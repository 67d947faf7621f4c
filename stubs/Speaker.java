import javax.microedition.media.control.VolumeControl;

/**
 * Stand-in for the phone's music player, whose tunes are missing art: it keeps the volume level
 * (0..100) and the mute state that the player's VolumeControl would take.
 */
public final class Speaker implements VolumeControl {
   private int level;
   private boolean muted;

   public int setLevel(int level) {
      this.level = level < 0 ? 0 : level > 100 ? 100 : level;
      return this.level;
   }

   public int getLevel() {
      return level;
   }

   public void setMute(boolean muted) {
      this.muted = muted;
   }

   public boolean isMuted() {
      return muted;
   }
}
