/*
 * Drives the system menu, the save mode and the item pick with key presses, then reads back the
 * scenes, panel fields and record stores they leave. record opens a named store and returns its
 * newest record as a stream, so save layouts are checked by reading ints at fixed byte offsets.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

/**
 * Modes 5 and 3: the system menu with saving, volume, help and quit; and mode 2, the item pick.
 */
public class SystemMenuTest {
   private static DataInputStream record(String name) throws Exception {
      RecordStore store = RecordStore.openRecordStore(name, false);
      // getNextRecordID minus one is the id of the last record added.
      byte[] data = store.getRecord(store.getNextRecordID() - 1);
      store.closeRecordStore();
      return new DataInputStream(new ByteArrayInputStream(data));
   }

   @Test
   public void saveWritesTheGameToTheStageStore() throws Exception {
      Play.open(5);
      CultivateScreen.levelByChar[0] = 3;
      Play.press(Play.DOWN, Play.DOWN, Play.OK, Play.OK);
      assertTrue(Game.hasSave("xmj_l1"));
      DataInputStream save = record("xmj_l1");
      assertEquals(10, save.readInt());
      assertEquals(3, save.readInt());
      // Two ints took 8 bytes, so skipping 3544 more reaches offset 3552, where the coins (500)
      // are stored, followed by another int (60).
      save.skip(3560 - 16);
      assertEquals(500, save.readInt());
      assertEquals(60, save.readInt());
      Play.press(Play.OK);
      assertEquals(0, CultivateScreen.panelState);
   }

   @Test
   public void saveModeWritesStageTwoAndCloses() throws Exception {
      Play.open(3);
      Game.stage = 1;
      Data.addCoins(7);
      Play.press(Play.OK);
      DataInputStream save = record("xmj_l2");
      // Offset 3552 again holds the coins: 507 is the 500 start plus 7, and stage 1 writes store
      // xmj_l2 where stage 0 wrote xmj_l1.
      save.skip(3560 - 8);
      assertEquals(507, save.readInt());
      Play.press(Play.OK);
      assertEquals(10, Game.currentScene);
   }

   @Test
   public void saveRefusedWhileLocked() {
      Play.open(5);
      Ui.saveLocked = true;
      Play.press(Play.DOWN, Play.DOWN, Play.OK);
      assertEquals("不能存档", Ui.message);
      assertEquals(0, CultivateScreen.panelState);
   }

   @Test
   public void volumeStepsWithinZeroToEightAndApplies() {
      Play.open(5);
      Res.volume = 7;
      Play.press(Play.DOWN, Play.DOWN, Play.DOWN, Play.OK, Play.RIGHT, Play.RIGHT);
      // Two RIGHTs from 7 stop at 8, and the player level is the volume times 100 over 8, so 8
      // gives 100 and 6 gives 75.
      assertEquals(8, Res.volume);
      assertEquals(100, Res.volumeControl.getLevel());
      Play.press(Play.LEFT, Play.LEFT);
      assertEquals(6, Res.volume);
      assertEquals(75, Res.volumeControl.getLevel());
      Play.press(Play.OK);
      assertEquals(0, CultivateScreen.panelState);
   }

   @Test
   public void helpWrapsTheTextAndScrollsWhileHeld() throws Exception {
      Play.open(5);
      Play.press(Play.DOWN, Play.DOWN, Play.DOWN, Play.DOWN, Play.OK);
      assertEquals("", Game.lines[0]);
      assertEquals("操作说明", Game.lines[1]);

      for(int line = 0; line < Game.lines.length; ++line) {
         // 152 pixels in the game font is the widest line that wrapping may produce.
         assertTrue(Text.font.stringWidth(Game.lines[line]) <= 152);
      }

      Field cursor = CultivateScreen.class.getDeclaredField("helpLine");
      cursor.setAccessible(true);
      Play.hold(Play.DOWN, 3);
      assertEquals((short)3, cursor.get(null));
      Play.hold(Play.DOWN, Game.lines.length);
      // Holding past the end stops the cursor at the length minus 6, and one UP frame then moves
      // it back to the length minus 7.
      assertEquals((short)(Game.lines.length - 6), cursor.get(null));
      Play.hold(Play.UP, 1);
      Play.press(Play.BACK);
      assertEquals((short)(Game.lines.length - 7), cursor.get(null));
      assertEquals(0, CultivateScreen.panelState);
   }

   @Test
   public void quitMainMenuShopAndBack() {
      Play.open(5);
      // UP wraps to the last row; BACK there leaves panelState at 0, while two OKs reach scene 13.
      Play.press(Play.UP, Play.OK, Play.BACK);
      assertEquals(0, CultivateScreen.panelState);
      Play.press(Play.OK, Play.OK);
      assertEquals(13, Game.currentScene);
      Play.open(5);
      Play.press(Play.OK);
      assertEquals(1, Game.currentScene);
      Play.open(5);
      Play.press(Play.DOWN, Play.OK);
      assertEquals(-1, CultivateScreen.panelState);
      assertEquals(3, CultivateScreen.equipCount);
      Play.open(5);
      Play.press(Play.BACK);
      assertEquals(10, Game.currentScene);
   }

   @Test
   public void itemPickStoresHeldPotionRowAndCloses() throws Exception {
      Play.open(2);
      // Row 5 leads to scene 11; UP then picks row 4, which is stored both in the settings and as
      // the first byte of store xmj_set.
      Play.press(Play.DOWN, Play.DOWN, Play.DOWN, Play.DOWN, Play.DOWN, Play.OK);
      assertEquals(11, Game.currentScene);
      Play.press(Play.UP, Play.OK);
      assertEquals(10, Game.currentScene);
      assertEquals(4, Game.settings.slot);
      assertEquals(4, record("xmj_set").readByte());
      assertFalse(Ui.busy);
   }
}
