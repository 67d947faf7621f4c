/*
 * Opens the status screen in mode 0 and steers it tab by tab with key presses, checking the panel
 * fields, the Data tables and the message that each action leaves. Play.open starts a new game and
 * sets each character's cultivation level to -1, so each test may rewrite the bag or the essence
 * freely.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Mode 0: status, equipment, items, cultivation and list tabs, and applyStats.
 */
public class StatusMenuTest {
   /**
    * Writes -1, the empty marker, into column 0 of every slot and leaves the other columns as they
    * were.
    */
   private static void emptyBag() {
      for(int slot = 0; slot < Data.inventory.length; ++slot) {
         Data.inventory[slot][0] = -1;
      }
   }

   @Test
   public void statusChangesMemberAndBackLeaves() {
      Play.open(0);
      Play.press(Play.OK, Play.RIGHT);
      assertEquals(1, CultivateScreen.selectedIndex);
      // A second RIGHT wraps the selection back to 0.
      Play.press(Play.RIGHT);
      assertEquals(0, CultivateScreen.selectedIndex);
      Play.press(Play.BACK, Play.BACK);
      assertEquals(10, Game.currentScene);
   }

   @Test
   public void equipmentSwapsPieceAndRaisesStats() {
      Play.open(0);
      Play.press(Play.RIGHT, Play.OK, Play.OK, Play.OK, Play.FIRE);
      assertEquals("装备成功", Ui.message);
      // Member 0's first part now holds piece 1, and the bag counts swap: piece 0 rises to 1 and
      // piece 1 falls to 0.
      assertEquals(1, Data.equipTable[0][0][0]);
      assertEquals(1, Data.heldCount(0));
      assertEquals(0, Data.heldCount(1));
      assertEquals(75, Data.maxStats[0][0]);
      assertEquals(10, Data.maxStats[0][4]);
   }

   @Test
   public void equipmentRefusesLevelAboveMemberAndEmptyPart() {
      Play.open(0);
      // DOWN moves to a piece above the member's level, so the part keeps piece 0.
      Play.press(Play.RIGHT, Play.OK, Play.OK, Play.OK, Play.DOWN, Play.OK);
      assertEquals("等级不足", Ui.message);
      assertEquals(0, Data.equipTable[0][0][0]);
      emptyBag();
      // Once the bag is emptied, reopening the part finds nothing to fit, and panelState stays at
      // 1.
      Play.press(Play.OK, Play.BACK, Play.OK);
      assertEquals("无可用装备", Ui.message);
      assertEquals(1, CultivateScreen.panelState);
   }

   @Test
   public void itemsUsePotionRaisesMpAndCountFalls() {
      Play.open(0);
      Play.press(Play.RIGHT, Play.RIGHT, Play.OK, Play.OK, Play.DOWN, Play.OK, Play.OK, Play.OK);
      assertEquals("使用成功", Ui.message);
      assertEquals(100, Data.current[0][3]);
      assertEquals(2, Data.heldCount(401));
   }

   @Test
   public void itemsRefuseFullHpFallenMemberFullMpAndUnheldPotion() {
      Play.open(0);
      Play.press(Play.RIGHT, Play.RIGHT, Play.OK, Play.OK, Play.OK, Play.OK, Play.OK);
      assertEquals("血已满", Ui.message);
      Play.press(Play.OK, Play.DOWN, Play.OK, Play.OK, Play.DOWN, Play.OK);
      assertEquals("阵亡人物无法使用", Ui.message);
      // Potion 404 on member 1 fills column 2 up to its max, and its count ending at 0 shows this
      // was the last one held.
      Play.press(Play.OK, Play.DOWN, Play.DOWN, Play.DOWN, Play.OK, Play.OK, Play.DOWN, Play.OK);
      assertEquals("使用成功", Ui.message);
      assertEquals(Data.maxStats[1][2], Data.current[1][2]);
      assertEquals(0, Data.heldCount(404));
      Play.press(Play.OK, Play.DOWN, Play.OK, Play.OK, Play.DOWN, Play.OK);
      assertEquals("魔已满", Ui.message);
      Play.press(Play.OK, Play.DOWN, Play.DOWN, Play.DOWN, Play.DOWN, Play.OK);
      assertEquals("请先购买", Ui.message);
   }

   @Test
   public void itemsEquipBoundPieceOnItsOwnerOnly() {
      Play.open(0);
      Play.press(Play.RIGHT, Play.RIGHT, Play.OK, Play.DOWN, Play.OK, Play.DOWN, Play.OK, Play.OK, Play.OK);
      assertEquals("装备成功", Ui.message);
      // The bound piece lands on member 1 while member 0's part keeps piece 0.
      assertEquals(2, Data.equipTable[1][0][0]);
      assertEquals(0, Data.equipTable[0][0][0]);
      assertEquals(1, Data.heldCount(0));
      Play.press(Play.OK, Play.DOWN, Play.DOWN, Play.OK, Play.OK);
      assertEquals("无可装备对象", Ui.message);
   }

   @Test
   public void itemsDiscardTakesCountAndRemovesEmptiedRow() {
      Play.open(0);
      // The first discard, stepped up with RIGHT, leaves 2 of item 400; the second, stepped with
      // LEFT, takes the rest.
      Play.press(Play.RIGHT, Play.RIGHT, Play.OK, Play.OK, Play.OK, Play.DOWN, Play.OK, Play.RIGHT, Play.RIGHT, Play.OK);
      assertEquals(2, Data.heldCount(400));
      Play.press(Play.OK, Play.DOWN, Play.OK, Play.LEFT, Play.OK);
      assertEquals(0, Data.heldCount(400));

      for(int slot = 0; slot < Data.inventory.length; ++slot) {
         assertTrue(Data.inventory[slot][0] != 400);
      }

      emptyBag();
      Play.press(Play.BACK, Play.OK);
      assertEquals("无可用物品", Ui.message);
   }

   @Test
   public void cultivationBuysNextLevelWithEssence() {
      Play.open(0);
      Play.press(Play.RIGHT, Play.RIGHT, Play.RIGHT, Play.OK, Play.OK, Play.OK);
      assertEquals("升级成功", Ui.message);
      // The first purchase is level 0, so levelByChar goes from -1 to 0, 50 essence is left, and
      // column 2 reaches 360 in the base, max and current tables alike.
      assertEquals(0, CultivateScreen.levelByChar[0]);
      assertEquals(50, Data.essence());
      assertEquals(60, Data.baseStats[0][0]);
      assertEquals(360, Data.baseStats[0][2]);
      assertEquals(360, Data.maxStats[0][2]);
      assertEquals(360, Data.current[0][2]);
   }

   @Test
   public void cultivationRefusesSkippedLevelLowEssenceAndTopLevel() {
      Play.open(0);
      Play.press(Play.RIGHT, Play.RIGHT, Play.RIGHT, Play.OK, Play.DOWN, Play.DOWN, Play.OK, Play.OK);
      assertEquals("未达到修仙级别", Ui.message);
      // Taking away 55 essence leaves too little for level 0, so the purchase is refused and the
      // level stays at -1.
      Data.addEssence(-55);
      Play.press(Play.OK, Play.BACK, Play.UP, Play.UP, Play.OK, Play.OK);
      assertEquals("精魄不足", Ui.message);
      assertEquals(-1, CultivateScreen.levelByChar[0]);
      // Starting at level 8 covers the top: one purchase reaches 9 and leaves 5 essence, and the
      // retry changes neither value and closes the panel.
      CultivateScreen.levelByChar[0] = 8;
      Data.addEssence(100);
      Play.press(Play.OK, Play.BACK, Play.BACK, Play.OK, Play.OK, Play.OK);
      assertEquals("升级成功", Ui.message);
      Play.press(Play.OK, Play.OK);
      assertEquals(9, CultivateScreen.levelByChar[0]);
      assertEquals(5, Data.essence());
      assertEquals(0, CultivateScreen.panelState);
   }

   @Test
   public void listOpensChosenEntryNewestFirst() {
      Play.open(0);
      Play.press(Play.LEFT, Play.OK, Play.DOWN, Play.OK);
      // Index 1 opens text 9 and index 5 opens text 1.
      assertEquals(Labels.texts[9], Ui.message);
      Play.press(Play.OK, Play.DOWN, Play.DOWN, Play.DOWN, Play.DOWN, Play.DOWN, Play.OK);
      assertEquals(5, CultivateScreen.selectedIndex);
      assertEquals(Labels.texts[1], Ui.message);
   }

   @Test
   public void applyStatsAddsOneLevelOrEveryLevelUpTo() {
      Play.open(0);
      // A third argument of 1 adds a single level's gain and 0 adds every level up to 3, which
      // puts the two members' base column 0 at 120 and 205.
      CultivateScreen.applyStats(0, 3, 1);
      assertEquals(120, Data.baseStats[0][0]);
      assertEquals(Data.maxStats[0][0] + 90, Data.current[0][0]);
      CultivateScreen.applyStats(1, 3, 0);
      assertEquals(205, Data.baseStats[1][0]);
      assertEquals(Data.maxStats[1][0], Data.current[1][0]);
   }
}
