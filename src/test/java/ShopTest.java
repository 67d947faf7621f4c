/*
 * Drives the two shop modes with key presses and checks the coins, held counts, bag rows and
 * message that each purchase leaves. Every test starts from Play.open, so coins begin at the 500
 * that the refusal test still finds untouched.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Modes 1 and 4: the shops.
 */
public class ShopTest {
   @Test
   public void shopChargesPriceTimesCountAndBackOpensSystemMenu() {
      Play.open(1);
      Play.press(Play.OK, Play.OK, Play.RIGHT, Play.OK);
      assertEquals("购买成功", Ui.message);
      // The 500 start minus the 300 left is 200 spent on the count that RIGHT raised.
      assertEquals(300, Data.coins());
      assertEquals(2, Data.heldCount(0));
      Play.press(Play.OK, Play.BACK, Play.BACK);
      assertEquals(11, Game.currentScene);
      Play.press(Play.BACK);
      assertEquals(10, Game.currentScene);
   }

   @Test
   public void potionShopRefillsHeldRowAndBackReturnsToCaller() {
      Play.open(4);
      Play.press(Play.DOWN, Play.DOWN, Play.DOWN, Play.DOWN, Play.DOWN, Play.OK, Play.OK);
      assertEquals(1, Data.heldCount(405));
      assertEquals(440, Data.coins());
      int rows = 0;

      // Rows are matched on column 0, the item id; exactly one match shows the purchase added to
      // the held row rather than opening a second one.
      for(int slot = 0; slot < Data.inventory.length; ++slot) {
         rows += Data.inventory[slot][0] == 405 ? 1 : 0;
      }

      assertEquals(1, rows);
      Play.press(Play.OK, Play.BACK);
      assertEquals(10, Game.currentScene);
   }

   @Test
   public void shopRefusesTooFewCoinsFullStackAndFullBag() {
      Play.open(1);
      Play.press(Play.OK, Play.DOWN, Play.DOWN, Play.OK, Play.OK);
      assertEquals("金币不足", Ui.message);
      Data.addItem(0, 99, true);
      Play.press(Play.OK, Play.UP, Play.UP, Play.OK);
      assertEquals("该物品已到上限", Ui.message);

      for(int slot = 0; slot < Data.inventory.length; ++slot) {
         // -1 marks an empty slot, so filling each one with item 300 leaves the bag no room.
         if (Data.inventory[slot][0] == -1) {
            Data.inventory[slot][0] = 300;
         }
      }

      Play.press(Play.OK, Play.DOWN, Play.OK, Play.OK);
      assertEquals("背包空间不足", Ui.message);
      assertEquals(500, Data.coins());
   }
}
