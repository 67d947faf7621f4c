import javax.microedition.rms.RecordStoreException;

/**
 * The game's settings: the potion row picked on the item-pick screen, saved in record store
 * "xmj_set".
 */
public final class Settings {
   public int slot = -1;

   public void setSlot(int slot) {
      this.slot = slot;
   }

   /**
    * A failed write keeps the settings for this run only.
    */
   public void save() {
      try {
         Game.store("xmj_set", new byte[]{(byte)slot});
      } catch (RecordStoreException e) {
      }
   }
}
