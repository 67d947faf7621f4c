/*
 * Runs a multi-tab menu screen whose state lives entirely in static fields. enter records the
 * scene to return to, switches Game to scene 11 and calls reset, which builds the tab set and the
 * starting focus for one of six sub-modes. From then on, update reads input and paint draws. Both
 * dispatch on tabIds[cursor] to paired handler and painter methods for the party, equipment,
 * inventory, log, system menu, shop and cultivation tabs. panelState gives the depth inside a tab:
 * -1 means the tab bar has focus, and 0 to 2 are successive levels within one tab. The choice box
 * and quantity box are driven from paint, and update does nothing while either is open.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CultivateScreen {
   /**
    * Scene that was current when enter ran. handleMain and closeAll reopen it, and paint skips the
    * background layers when it is 8.
    */
   public static int sceneId = -1;
   /**
    * Which reset case built the screen. Back, confirm and tab-change handling branch on it in
    * several places.
    */
   private static int subMode = -1;
   /**
    * -1 puts focus on the tab bar (handled by handleMain). 0, 1 and 2 are successive depths inside
    * the active tab, and each tab's handler gives them its own meaning.
    */
   public static int panelState = -1;
   /**
    * Index into tabIds of the active tab. handleMain wraps it within 0..tabCount-1.
    */
   public static int cursor;
   /**
    * Reused by each tab: party member index, inventory kind tab, shop row, log entry or system
    * menu entry, depending on which tab is active.
    */
   public static int selectedIndex;
   /**
    * In the equipment tab this is the equipment part 0..3. In the inventory tab it is the index
    * into itemSlots of the highlighted item.
    */
   public static int itemCursor;
   /**
    * Index into itemSlots of the highlighted candidate while the equipment candidate list
    * (panelState 2) is open.
    */
   public static int scrollIndex;
   /**
    * Visible row 0..3 of the highlighted entry in a four-row list. The list handlers keep it equal
    * to the entry index minus pageOffset.
    */
   public static int rowCursor;
   /**
    * Text ids of the tabs built by reset. paint and update switch on these values, so each id also
    * selects the tab's painter and handler.
    */
   private static int[] tabIds;
   private static int tabCount;
   public static Image backImage;
   public static Image frameImage;
   /**
    * Counts 0..15 in update. animTick >> 3 gives a 0/1 phase that the pointers and cursors use to
    * blink.
    */
   private static byte animTick;
   /**
    * Scales every shop price shown and charged in the list. It starts at 1 and reset only ever
    * sets it to 1.
    */
   private static int multiplier;
   /**
    * One row per party member with four icon cells in frameImage, one per equipment slot.
    */
   private static byte[][] partIcons;
   /**
    * Working copy of the filtered inventory rows, 100 by 15. Column 0 is the item id, where id /
    * 100 is the kind, id % 100 the index and -1 means empty. Column 1 is the owner (-1 for any
    * member), 2 is compared against Data.levelOf, 3 is the quantity, and 4/5 are the main stat and
    * its value. The ones digit of column 6 is the bonus count, and pairs from column 7 hold the
    * bonus stats and values.
    */
   public static short[][] itemSlots;
   /**
    * Number of valid leading rows in itemSlots after the last fill. Every list painter and cursor
    * bound reads it.
    */
   public static int itemCount;
   private static final int[] statTextIds;
   public static final int[] menuIcons;
   /**
    * Parallel to statTextIds: the maxStats column shown next to each label.
    */
   private static final byte[] statColumns;
   /**
    * Index of the first entry shown in the current four-row list. In the cultivation tab it counts
    * levels scrolled past the first one offered.
    */
   public static int pageOffset;
   /**
    * Labels of the six inventory kind tabs. Its length bounds selectedIndex in handleTabs, and
    * openTab maps index 5 to the full list.
    */
   private static int[] kindTabIds;
   /**
    * Shop rows copied by loadShopRows. Column 0 is the item id and column 1 is the base price,
    * which is multiplied by multiplier.
    */
   public static short[][] equipSlots;
   public static int equipCount;
   /**
    * First log entry shown in paintLog's five rows. handleLog shifts it to keep the selection
    * visible.
    */
   private static byte listBase;
   /**
    * Cultivation level (index 0..9) under the cursor. It indexes upgradeCost, levelTextIds and,
    * minus one, levelNames.
    */
   private static int upgradeLevel;
   /**
    * Highest cultivation level reached per character id 0..2, with -1 for none. levelByChar + 1 is
    * the first level that can be bought.
    */
   public static int[] levelByChar;
   /**
    * One cost per level index 0..9, the same length as levelTextIds and levelNames.
    */
   private static int[] upgradeCost;
   private static final int[] levelTextIds;
   private static final String[] levelNames;
   private static String message;
   /**
    * Per-level gain for six stat columns. applyStats and buildUpgradeText multiply each entry by
    * the level number.
    */
   private static int[] statWeights;
   private static String[] messageLines;
   private static int messageLineCount;
   /**
    * Text ids of the system menu entries. handleSystemMenu and paintSystemMenu also switch on
    * these values, so 5 to 8, 100 and 101 each select an action.
    */
   private static final int[] mainMenuIds;
   /**
    * Set by saveGame and cleared by loadSaveText. While set, the save view only accepts the 458784
    * key mask to leave.
    */
   private static boolean saveDone;
   private static int saveTextId;
   /**
    * helpLine is the first help line shown, helpPositions the number of scroll positions and
    * helpVisible how many lines paintHelp draws. loadHelp sets all three.
    */
   private static short helpLine;
   private static short helpPositions;
   private static short helpVisible;
   /**
    * While true, paint shows the quantity box and update ignores input. The fields below hold the
    * box's kind, limit, count, unit price, item id and flag.
    */
   private static boolean purchasePending;
   private static byte purchaseKind;
   private static int purchaseMax;
   private static int purchaseCount;
   private static int unitPrice;
   private static int purchaseTarget;
   private static boolean purchaseFlag;
   private static int[] purchaseTitleIds;
   /**
    * Shared open flag for the choice box. The three flags below pick its layout and input rules in
    * paintChoice and handleChoice, and enhanceOverlay is checked first.
    */
   private static boolean overlayOpen;
   private static boolean equipOverlay;
   private static boolean enhanceOverlay;
   private static boolean useOverlay;
   /**
    * Owner taken from the item in equipChoice. Any value other than -1 locks the choice cursor to
    * the single owner entry.
    */
   private static int equipTarget;
   private static int[] choiceIds;
   private static int choiceCursor;
   private static int choiceCount;
   /**
    * Character ids of the present party members in partyIds[0..partySize-1]. loadParty fills them,
    * and partyPanels holds matching portrait panels when they are loaded.
    */
   private static int[] partyIds;
   private static int partySize;
   private static int[] beforeStats;
   private static int[] afterStats;
   private static Panel[] partyPanels;

   /**
    * Must run before update or paint. The current scene is stored first, before Game switches to
    * scene 11, so closeAll and handleMain can return to it.
    */
   public static void enter(int mode) {
      sceneId = Game.currentScene;
      subMode = mode;
      Game.open(11);
      reset();
   }

   /**
    * Clears the cursors and overlays, then builds the tab set for subMode. Each case also decides
    * whether the screen starts on the tab bar (panelState -1) or inside a tab.
    */
   private static void reset() {
      animTick = 0;
      overlayOpen = false;
      purchasePending = false;
      Ui.busy = false;
      cursor = 0;
      selectedIndex = 0;
      itemCursor = 0;
      scrollIndex = 0;
      rowCursor = 0;
      pageOffset = 0;
      switch(subMode) {
      case 0:
         // Sub-mode 0 has five tabs. tabIds index 2 is the inventory, 3 is cultivation (87), and
         // the six kind labels feed the inventory's kind column.
         tabIds = new int[]{0, 14, 2, 87, 3};
         kindTabIds = new int[]{80, 81, 82, 83, 84, 85};
         tabCount = tabIds.length;
         panelState = -1;
         frameImage = Res.loadImage("/u/p");
         // Loads the party with portrait panels placed at the spot the party tab uses. handleMain
         // moves them for the cultivation tab.
         loadParty(true, Screen.centerX() + 32 + 21 + 20, Screen.centerY() + 83 - 4 + 50);
         return;
      case 1:
         if (Game.flag) {
            if (Game.check(12)) {
            }

            // multiplier is set only when Game.flag is set. Otherwise it keeps the value it
            // already had.
            multiplier = 1;
         }

         // Sub-mode 1 is the shop. The tab index equals the shop kind, so the first tab shows kind
         // 0 rows and handleMain reloads the rows by cursor whenever the tab changes.
         tabIds = new int[]{81, 82, 83, 84, 80};
         tabCount = tabIds.length;
         loadShopRows(0);
         panelState = -1;
         return;
      case 2:
         // Sub-mode 2 is a single item tab. openTab(0, true) lists kind 4 items and moves focus
         // into the list when at least one exists; when there are none it shows a message and
         // leaves panelState as it was.
         tabIds = new int[]{98};
         tabCount = tabIds.length;
         if (subMode == 2) {
            openTab(0, true);
         } else {
            panelState = 0;
            openTab(0, false);
         }

         // Only partyIds and partySize are needed here, for the equip and use target list, so no
         // panels are built.
         loadParty(false, 0, 0);
         break;
      case 3:
         // Sub-mode 3 goes straight to the save view. Entry 2 of mainMenuIds is id 5, and
         // panelState 1 shows that entry's detail.
         tabIds = new int[]{4};
         tabCount = tabIds.length;
         panelState = 1;
         selectedIndex = 2;
         loadSaveText();
         return;
      case 4:
         // Sub-mode 4 is a single shop tab with kind 4 rows and focus already in the list. Backing
         // out of it closes the whole screen in handleList.
         tabIds = new int[]{99};
         tabCount = tabIds.length;
         loadShopRows(4);
         panelState = 0;
         return;
      case 5:
         // Sub-mode 5 shows the system menu list with the tab bar hidden (see paintTabBar).
         tabIds = new int[]{4};
         tabCount = tabIds.length;
         panelState = 0;
         loadSaveText();
         return;
      default:
         break;
      }

   }

   /**
    * Drops the images and party panels held by this screen and returns to the scene recorded in
    * enter. partySize -1 marks that no party list is loaded until loadParty runs again.
    */
   public static void closeAll() {
      backImage = null;
      frameImage = null;

      for(int member = 0; member < partySize; ++member) {
         partyPanels[member] = null;
      }

      partySize = -1;
      Game.open(sceneId);
   }

   /**
    * Draw order: background layers unless scene 8, then the HUD, tab bar, the active tab's body,
    * then both overlays on top and finally the footer.
    */
   public static void paint(Graphics g) {
      switch(sceneId) {
      case 8:
         break;
      default:
         Screen.drawBackground(g, Screen.centerX(), Screen.centerY());
         Ui.drawLayer(g);
         Ui.drawBanner(g, 0, 136);
      }

      Ui.drawHud(g);
      paintTabBar(g);
      // The same tab ids drive update, so every painter has a matching handler.
      switch(tabIds[cursor]) {
      case 0:
         paintParty(g);
         break;
      case 2:
      case 98:
         paintInventory(g);
         break;
      case 3:
         paintLog(g);
         break;
      case 4:
         paintSystemMenu(g);
         break;
      case 14:
         paintEquipment(g);
         break;
      case 80:
      case 81:
      case 82:
      case 83:
      case 84:
      case 99:
         paintShop(g);
         break;
      case 87:
         paintCultivation(g);
      }

      // The overlay painters also call handleChoice and handlePurchase, so overlay input is read
      // during painting while update skips all input.
      paintChoice(g);
      paintPurchase(g);
      Ui.drawFooter(g);
   }

   /**
    * Nothing runs while Ui.busy is set. Otherwise animTick advances and, when no overlay is open,
    * input goes to handleMain for the tab bar or to the active tab's handler.
    */
   public static void update() {
      if (!Ui.busy) {
         ++animTick;
         // Keeps animTick within 0..15, so animTick >> 3 gives 0 for eight ticks and then 1 for
         // eight.
         if (animTick > 15) {
            animTick = 0;
         }

         if (!overlayOpen) {
            if (!purchasePending) {
               if (panelState == -1) {
                  handleMain();
               } else {
                  switch(tabIds[cursor]) {
                  case 0:
                     handleMemberSwitch();
                     return;
                  case 2:
                  case 98:
                     handleInventory();
                     return;
                  case 3:
                     handleLog();
                     return;
                  case 4:
                     handleSystemMenu();
                     return;
                  case 14:
                     handleEquipment();
                     return;
                  case 80:
                  case 81:
                  case 82:
                  case 83:
                  case 84:
                  case 99:
                     // updateShop falls through to the default break. Case 87 sits after default
                     // and is reached only through its own label.
                     updateShop();
                  default:
                     break;
                  case 87:
                     handleCultivation();
                  }

               }
            }
         }
      }
   }

   /**
    * Handles input while the tab bar has focus: leave, move between tabs, or enter the active tab.
    */
   private static void handleMain() {
      if (Game.isPressed(262144)) {
         // In the shop, leaving re-enters this screen as sub-mode 5 instead of returning to the
         // saved scene.
         if (subMode == 1) {
            enter(5);
         } else {
            Game.open(sceneId);
         }

      } else {
         if (Game.isPressed(4112)) {
            // Moves to the previous tab with wrap-around. With five tabs, going left from 0 gives
            // 4.
            --cursor;
            if (cursor < 0) {
               cursor = tabCount - 1;
            }

            switch(subMode) {
            case 0:
               // In sub-mode 0 the party tab (0) and cultivation tab (3) place the portrait at
               // different x positions, so it is moved on every tab change that lands on them.
               if (cursor == 0) {
                  placePortrait(selectedIndex, Screen.centerX() + 32 + 21 + 20, Screen.centerY() + 83 - 4 + 50);
                  return;
               }

               if (cursor == 3) {
                  placePortrait(selectedIndex, Screen.centerX() + 42 + 20, Screen.centerY() + 83 - 4 + 50);
                  // The cultivation cursor starts one past the member's recorded level. A member
                  // at -1 starts at level 0.
                  upgradeLevel = levelByChar[partyIds[selectedIndex]] + 1;
                  buildUpgradeText(-1);
               }
               break;
            case 1:
               // Tab index equals shop kind, so the rows are refilled for the new tab.
               loadShopRows(cursor);
            }

         } else if (Game.isPressed(8256)) {
            ++cursor;
            if (cursor > tabCount - 1) {
               cursor = 0;
            }

            switch(subMode) {
            case 0:
               if (cursor == 0) {
                  placePortrait(selectedIndex, Screen.centerX() + 32 + 21 + 20, Screen.centerY() + 83 - 4 + 50);
                  return;
               }

               if (cursor == 3) {
                  placePortrait(selectedIndex, Screen.centerX() + 42 + 20, Screen.centerY() + 83 - 4 + 50);
                  upgradeLevel = levelByChar[partyIds[selectedIndex]] + 1;
                  buildUpgradeText(-1);
               }
               break;
            case 1:
               loadShopRows(cursor);
            }

         } else if (Game.isPressed(229664)) {
            switch(subMode) {
            case 0:
               if (cursor == 2) {
                  openTab(0, false);
               } else if (cursor == 3) {
                  placePortrait(selectedIndex, Screen.centerX() + 42 + 20, Screen.centerY() + 83 - 4 + 50);
                  upgradeLevel = levelByChar[partyIds[selectedIndex]] + 1;
                  buildUpgradeText(-1);
               }
            default:
               // Reached by every sub-mode, including 0 through the fall-through. Entering any tab
               // starts at depth 0 with selectedIndex and itemCursor at 0.
               panelState = 0;
               selectedIndex = 0;
               itemCursor = 0;
            }
         }
      }
   }

   /**
    * Shows the member's name button, four equipment slot rows and the candidate list. With a part
    * chosen (panelState 1) it adds a cursor on that slot and the equipped item's stats at the
    * bottom.
    */
   private static void paintEquipment(Graphics g) {
      Ui.clear(g, true, true);
      // Arrows beside the name appear only when the member can be switched, at depth 0 with more
      // than one member.
      if (panelState == 0 && partySize > 1) {
         Ui.drawPointer(g, 90, 85, 60, animTick >> 3, false);
      }

      Ui.drawPanel(g, 42, 191, 156, 50, 0);
      paintCandidateList(g);
      paintButton(g, 90, 80, 60, Data.names[partyIds[selectedIndex]], panelState == 0);

      for(int slot = 0; slot < 4; ++slot) {
         paintPartySlot(g, 42, 103 + slot * 22, partyIds[selectedIndex], slot);
      }

      if (panelState == 1) {
         // The cursor y uses the same 22-pixel step as the slot rows, so it lands on slot
         // itemCursor.
         paintGuarded(g, 66, 103 + itemCursor * 22, 58, 22, -(animTick >> 3));
         paintItemRow(g, Data.equipTable[partyIds[selectedIndex]][itemCursor], 47, 196);
      }

   }

   /**
    * Right-hand column of four boxes. Candidates are listed only at depth 1 or 2, and the column
    * is left empty while an overlay is open.
    */
   private static void paintCandidateList(Graphics g) {
      Ui.drawPanel(g, 120, 103, 78, 86, 2);

      for(int box = 0; box < 4; ++box) {
         Ui.drawBox(g, 121, 22 * box + 83 + 20, 74, 23, 0);
      }

      if (overlayOpen) {
         return;
      }

      // At depth 2 the candidate under the cursor is compared with the equipped item in the bottom
      // panel.
      if (panelState == 2) {
         paintCandidate(g, scrollIndex, 47, 168);
      }

      int row;
      int y;
      short id;
      if (panelState == 1 || panelState == 2) {
         // With fewer than four candidates the rows are drawn from 0 and the remaining boxes get
         // placeholder text 54. Otherwise four rows are drawn starting at pageOffset.
         if (itemCount < 4) {
            for(row = 0; row < itemCount; ++row) {
               y = 22 * row + 83 + 27;
               id = itemSlots[row + pageOffset][0];
               Ui.drawText(g, Data.itemNames[id / 100][id % 100], 125, y, textColor(0), 20);
               paintQuantity(g, row, 173, y);
            }

            for(row = itemCount; row < 4; ++row) {
               Ui.drawText(g, Res.texts[54], 161, 22 * row + 83 + 34, 3085102, 3);
            }
         } else {
            for(row = 0; row < 4; ++row) {
               y = 22 * row + 83 + 27;
               id = itemSlots[row + pageOffset][0];
               Ui.drawText(g, Data.itemNames[id / 100][id % 100], 124, y, textColor(0), 20);
               // The quantity index must include pageOffset, or the amounts would belong to the
               // first four rows rather than the visible ones.
               paintQuantity(g, row + pageOffset, 172, y);
            }
         }
      }

      if (panelState == 2) {
         paintGuarded(g, 119, 22 * rowCursor + 83 + 20, 78, 23, -(animTick >> 3));
      }

      // The scroll bar receives itemCount only at depth 2, so it shows no range while the parts
      // are being chosen.
      Ui.drawScrollBar(g, 194, 102, 92, panelState == 2 ? itemCount : 0, scrollIndex);
   }

   /**
    * Items whose column 6 lies in 1..9 show text 32 in place of stats. An item with 0 or at least
    * 10 there gets the before/after comparison.
    */
   private static void paintCandidate(Graphics g, int index, int x, int y) {
      if (index < itemCount) {
         short id;
         if ((id = itemSlots[index][0]) > -1) {
            if (itemSlots[index][6] > 0 && itemSlots[index][6] < 10) {
               Ui.drawText(g, Res.texts[32], x, y + 14, 16711680, 0);
            } else {
               paintItemStats(g, id, x, y + 28, 0);
            }

         }
      }
   }

   /**
    * Each slot is a 26-pixel icon box followed by a 54-pixel name box. An equipTable id of -1
    * marks an empty slot, which shows text 54 under the icon.
    */
   private static void paintPartySlot(Graphics g, int x, int y, int member, int slot) {
      Ui.drawBox(g, x, y, 26, 23, 0);
      Ui.drawBox(g, x + 26, y, 54, 23, 0);
      short id;
      if ((id = Data.equipTable[member][slot][0]) > -1) {
         paintIcon(g, partIcons[member][slot], x + 13, y + 13);
         Ui.drawText(g, Data.itemNames[id / 100][id % 100], x + 53, y + 13, 3085102, 3);
      } else {
         paintIcon(g, partIcons[member][slot], x + 13, y + 13);
         Ui.drawText(g, Res.texts[54], x + 53, y + 13, 3085102, 3);
      }

   }

   /**
    * Lays out an item's main stat (columns 4 and 5), then text 18 with column 2 at x 120. Bonuses
    * follow two per line.
    */
   private static void paintItemRow(Graphics g, short[] item, int x, int y) {
      if (item[0] > -1) {
         Ui.drawText(g, Res.texts[Data.statIds[item[4]]], x, y, 3085102, 0);
         paintSlotItem(g, item[5], x + 24, y, 1);
         Ui.drawText(g, Res.texts[18], 120, y, 3085102, 20);
         paintSlotItem(g, item[2], 180, y, 0);
         if (item[6] > 0) {
            int offset = 14;

            for(int bonus = 0; bonus < item[6] % 10; ++bonus) {
               // x + (120 - x) * (bonus % 2) places even bonuses at x and odd ones at 120. With
               // three bonuses they fall at (x, y+14), (120, y+14) and (x, y+28).
               Ui.drawText(g, Res.texts[Data.statIds[item[7 + (bonus << 1)]]], x + (120 - x) * (bonus % 2), y + offset, 3085102, 0);
               paintSlotItem(g, item[8 + (bonus << 1)], x + (120 - x) * (bonus % 2) + 24, y + offset, bonusValueKind(item[7 + (bonus << 1)]));
               if (bonus % 2 != 0) {
                  offset += 14;
               }
            }

         }
      }
   }

   /**
    * Three depths: 0 switches the member, 1 picks the part 0..3 in itemCursor, and 2 walks the
    * candidate items in itemSlots with scrollIndex.
    */
   private static void handleEquipment() {
      if (panelState == 2) {
         // The 266256 key mask leaves the candidate list for part selection and resets the list
         // position, so reopening starts at the top.
         if (Game.isPressed(266256)) {
            panelState = 1;
            scrollIndex = 0;
            rowCursor = 0;
            pageOffset = 0;
         } else if (Game.isPressed(196640)) {
            // A candidate can be equipped only if the cursor is on a real row. Column 2 must not
            // exceed the member's Data.levelOf value, or a message is shown instead.
            if (scrollIndex < itemCount && itemSlots[scrollIndex][0] > -1) {
               if (itemSlots[scrollIndex][2] > Data.levelOf(partyIds[selectedIndex])) {
                  Ui.showMessage("等级不足", 16711680);
                  return;
               }

               Data.equip(partyIds[selectedIndex], scrollIndex);
               rowCursor = 0;
               pageOffset = 0;
               scrollIndex = 0;
               // The inventory changed, so the candidates are filtered again. When none remain,
               // focus returns to part selection.
               refreshItems(itemCursor, partyIds[selectedIndex], false);
               if (itemCount == 0) {
                  panelState = 1;
               }

               Ui.showMessage("装备成功", 3085102);
               beforeStats = statsOf(Data.equipTable[partyIds[selectedIndex]][itemCursor]);
               afterStats = statsOf(itemSlots[scrollIndex]);
            }
         } else if (Game.isPressed(16388)) {
            // Pages up only when the cursor is already on the top row. With 6 items, pageOffset 2
            // and scrollIndex 2 on row 0, pressing up gives pageOffset 1 and scrollIndex 1, still
            // on row 0.
            if (scrollIndex <= itemCount - 4 && rowCursor == 0) {
               pageOffset = pageOffset - 1 < 0 ? 0 : pageOffset - 1;
            }

            scrollIndex = scrollIndex - 1 < 0 ? 0 : scrollIndex - 1;
            rowCursor = rowCursor - 1 < 0 ? 0 : rowCursor - 1;
            if (scrollIndex < itemCount && itemSlots[scrollIndex][0] > -1) {
               afterStats = statsOf(itemSlots[scrollIndex]);
            }
         } else if (Game.isPressed(33024)) {
            if (rowCursor == 3 && scrollIndex >= 3) {
               // Pages down only from the bottom row, capped at itemCount - 4. With 6 items and
               // scrollIndex 3 on row 3, pressing down gives pageOffset 1 and scrollIndex 4 with
               // rowCursor staying 3.
               pageOffset = pageOffset + 1 > itemCount - 1 - 3 ? pageOffset : pageOffset + 1;
            }

            scrollIndex = scrollIndex + 1 > itemCount - 1 ? scrollIndex : scrollIndex + 1;
            // With fewer than four items the row equals the index because the list never pages.
            rowCursor = itemCount < 4 ? scrollIndex : rowCursor + 1 > 3 ? rowCursor : rowCursor + 1;
            if (scrollIndex < itemCount && itemSlots[scrollIndex][0] > -1) {
               afterStats = statsOf(itemSlots[scrollIndex]);
            }
         }
      } else if (panelState == 0) {
         handleMemberSwitch();
         if (Game.isPressed(229664)) {
            // Entering part selection loads the candidates for the current part without opening
            // them, so the column already shows them.
            panelState = 1;
            refreshItems(itemCursor, partyIds[selectedIndex], false);
         }
      } else if (panelState == 1) {
         // The 204896 key mask opens the candidate list. refreshItems switches to depth 2 only if
         // at least one candidate exists.
         if (Game.isPressed(204896)) {
            refreshItems(itemCursor, partyIds[selectedIndex], true);
         } else {
            if (Game.isPressed(16388)) {
               // The part cursor wraps across the four slots, and each move refills the candidates
               // for the new part.
               itemCursor = itemCursor - 1 < 0 ? 3 : itemCursor - 1;
               refreshItems(itemCursor, partyIds[selectedIndex], false);
               return;
            }

            if (Game.isPressed(33024)) {
               itemCursor = itemCursor + 1 > 3 ? 0 : itemCursor + 1;
               refreshItems(itemCursor, partyIds[selectedIndex], false);
               return;
            }

            if (Game.isPressed(262144)) {
               itemCursor = 0;
               panelState = 0;
               return;
            }
         }
      }

   }

   /**
    * Copies into itemSlots every row among the first 100 of Data.inventory whose kind is part and
    * whose owner is member or -1, then sorts them by id. beforeStats and afterStats are set from
    * the equipped item and the first candidate so the comparison is ready.
    */
   private static void refreshItems(int part, int member, boolean open) {
      itemCount = 0;

      for(int slot = 0; slot < 100; ++slot) {
         if (Data.inventory[slot][0] > -1 && Data.inventory[slot][0] / 100 == part && (Data.inventory[slot][1] == member || Data.inventory[slot][1] == -1)) {
            System.arraycopy(Data.inventory[slot], 0, itemSlots[itemCount], 0, Data.inventory[slot].length);
            ++itemCount;
         }
      }

      sortItems();
      if (open) {
         // Opening an empty list only shows a message. Depth and cursors stay unchanged.
         if (itemCount == 0) {
            Ui.showMessage("无可用装备", 3085102);
            return;
         }

         beforeStats = statsOf(Data.equipTable[member][part]);
         afterStats = statsOf(itemSlots[0]);
         panelState = 2;
         scrollIndex = 0;
         return;
      }

      beforeStats = statsOf(Data.equipTable[member][part]);
      afterStats = statsOf(itemSlots[0]);
   }

   private static void paintParty(Graphics g) {
      Ui.clear(g, true, true);
      paintMemberHeader(g);
      paintPartyInfo(g, 47, 180);
   }

   /**
    * Draws the member's number panel, the level line and a two-column stat grid whose values come
    * from Data.maxStats at the columns listed in statColumns.
    */
   private static void paintPartyInfo(Graphics g, int x, int y) {
      Ui.drawPanel(g, x + 70 - 9, y - 75, 92, 50, 0);
      Ui.drawNumber(g, x + 70 - 4, y - 65, partyIds[selectedIndex], 56, 3085102, true, true);
      Ui.drawPanel(g, x - 5, y - 12, 156, 72, 0);
      Ui.drawText(g, Res.texts[22], x, y, 3085102, 0);
      Ui.drawLevel(g, x + 36, y, partyIds[selectedIndex]);

      for(int stat = 0; stat < statTextIds.length; ++stat) {
         if (stat % 2 == 0) {
            Ui.drawText(g, Res.texts[statTextIds[stat]], x, y + (stat / 2 + 1) * 14, 3085102, 0);
            paintSlotItem(g, Data.maxStats[partyIds[selectedIndex]][statColumns[stat]], x + 36, y + (stat / 2 + 1) * 14, statValueKind(statColumns[stat]));
         } else {
            Ui.drawText(g, Res.texts[statTextIds[stat]], 120, y + (stat + 1) / 2 * 14, 3085102, 0);
            paintSlotItem(g, Data.maxStats[partyIds[selectedIndex]][statColumns[stat]], 156, y + (stat + 1) / 2 * 14, statValueKind(statColumns[stat]));
         }
      }

   }

   /**
    * The 262144 key mask returns to the tab bar with member 0 selected. Left and right wrap over
    * the party, and each path that changes the member moves that member's panel to the portrait
    * spot.
    */
   private static void handleMemberSwitch() {
      if (Game.isPressed(262144)) {
         panelState = -1;
         selectedIndex = 0;
      } else {
         if (Game.isPressed(4112)) {
            --selectedIndex;
            if (selectedIndex < 0) {
               selectedIndex = partySize - 1;
            }

            placePortrait(selectedIndex, Screen.centerX() + 32 + 21 + 20, Screen.centerY() + 83 - 4 + 50);
            return;
         }

         // Without a key nothing moves. The right key is the only input that falls through to the
         // wrap below.
         if (!Game.isPressed(8256)) {
            return;
         }

         ++selectedIndex;
         if (selectedIndex > partySize - 1) {
            selectedIndex = 0;
         }
      }

      placePortrait(selectedIndex, Screen.centerX() + 32 + 21 + 20, Screen.centerY() + 83 - 4 + 50);
   }

   /**
    * subMode is passed as mode; only mode 4 is treated specially, when handleList leaves.
    */
   private static void paintShop(Graphics g) {
      paintList(g, subMode);
   }

   private static void updateShop() {
      handleList(subMode);
   }

   /**
    * Draws the coin total, the detail panel for row selectedIndex and four shop rows from
    * pageOffset. The rows and cursor are hidden while the quantity box or enhance overlay is open.
    */
   private static void paintList(Graphics g, int mode) {
      Ui.clear(g, true, true);
      paintCoins(g);
      Ui.drawPanel(g, 42, 160, 156, 78, 0);
      paintItems(g, selectedIndex, 47, 165);
      if (!purchasePending && !enhanceOverlay) {
         for(int row = 0; row < 4; ++row) {
            int y = 19 * row + 83;
            if (row < equipCount) {
               Ui.drawBox(g, 42, y, 151, 20, 0);
               short id = equipSlots[row + pageOffset][0];
               Ui.drawText(g, Data.itemNames[id / 100][id % 100], 47, y + 5, 3085102, 0);
               // The price shown is column 1 times multiplier. That is the same product
               // startPurchase receives as the unit price.
               paintSlotItem(g, equipSlots[row + pageOffset][1] * multiplier, 183, y + 3, 5);
            } else {
               Ui.drawBox(g, 42, y, 151, 20, 0);
            }
         }

         if (panelState != -1) {
            paintGuarded(g, 40, 19 * rowCursor + 83, 155, 20, -(animTick >> 3));
         }

         Ui.drawScrollBar(g, 193, 82, 80, equipCount, selectedIndex);
      }
   }

   /**
    * Kind 4 items show a name and their shop stat. Other kinds show the owner from itemStats
    * column 0 when it is not -1, text 18 with column 1, and then column 5 decides the rest.
    */
   private static void paintItems(Graphics g, int index, int x, int y) {
      if (index < equipCount) {
         short id = equipSlots[index][0];
         int offset = 14;
         if (id / 100 == 4) {
            Ui.drawText(g, Data.itemNames[id / 100][id % 100], x, y, 3085102, 0);
            paintShopStat(g, index, x, y + 14);
         } else {
            Ui.drawText(g, Data.itemNames[id / 100][id % 100], x, y, textColor(0), 0);
            if (Data.itemStats[id / 100][id % 100][0] > -1) {
               Ui.drawText(g, Res.texts[Data.names[Data.itemStats[id / 100][id % 100][0]]], x + 176 - 30 - 24, y + 14, 3085102, 24);
               Ui.drawText(g, Res.texts[17], x + 176 - 30, y + 14, 3085102, 24);
            }

            Ui.drawText(g, Res.texts[18], x, y + 14, 3085102, 20);
            paintSlotItem(g, Data.itemStats[id / 100][id % 100][1], x + 60, y + 14, 0);
            offset += 14;
            // Column 5 in 1..9 shows text 32. At 10 or more the shop stat is followed by column 5
            // % 10 bonuses from columns 6 and 7 onward, so 12 lists two. Zero or less shows the
            // shop stat alone.
            if (Data.itemStats[id / 100][id % 100][5] > 0) {
               if (Data.itemStats[id / 100][id % 100][5] < 10) {
                  Ui.drawText(g, Res.texts[32], x, y + 28, 16711680, 0);
               } else {
                  paintShopStat(g, index, x, y + 28);
                  offset += 14;

                  for(int bonus = 0; bonus < Data.itemStats[id / 100][id % 100][5] % 10; ++bonus) {
                     Ui.drawText(g, Res.texts[Data.statIds[Data.itemStats[id / 100][id % 100][6 + (bonus << 1)]]], x + (120 - x) * (bonus % 2), y + offset, 3085102, 0);
                     paintSlotItem(g, Data.itemStats[id / 100][id % 100][7 + (bonus << 1)], x + (120 - x) * (bonus % 2) + 36, y + offset, bonusValueKind(Data.itemStats[id / 100][id % 100][6 + (bonus << 1)]));
                     if (bonus % 2 != 0) {
                        offset += 14;
                     }
                  }

               }
            } else {
               paintShopStat(g, index, x, y + 28);
            }
         }
      }
   }

   /**
    * Back leaves the list, and in mode 4 closes the whole screen. Confirm opens the quantity box
    * for the highlighted row, and up and down scroll the same way as the equipment list.
    */
   private static void handleList(int mode) {
      if (Game.isPressed(262144)) {
         if (mode == 4) {
            closeAll();
            return;
         }

         panelState = -1;
         selectedIndex = 0;
         pageOffset = 0;
         rowCursor = 0;
      } else if (Game.isPressed(196640)) {
         // The value Data.heldCount returns for the item is capped at 99 here. The purchase limit
         // is 99 minus that value, so 95 leaves 4.
         if (Data.heldCount(equipSlots[selectedIndex][0]) == 99) {
            Ui.showMessage("该物品已到上限", 16711680);
            return;
         }

         // Purchase kind 1 with a limit that tops the held count up to 99. The unit price is
         // column 1 times multiplier and the box starts at a count of 1.
         startPurchase((byte)1, 99 - Data.heldCount(equipSlots[selectedIndex][0]), equipSlots[selectedIndex][0], equipSlots[selectedIndex][1] * multiplier, false);
      } else if (Game.isPressed(16388)) {
         if (selectedIndex <= equipCount - 4 && rowCursor == 0) {
            pageOffset = pageOffset - 1 < 0 ? 0 : pageOffset - 1;
         }

         selectedIndex = selectedIndex - 1 < 0 ? 0 : selectedIndex - 1;
         rowCursor = rowCursor - 1 < 0 ? 0 : rowCursor - 1;
      } else if (Game.isPressed(33024)) {
         if (rowCursor == 3 && selectedIndex >= 3) {
            pageOffset = pageOffset + 1 > equipCount - 1 - 3 ? pageOffset : pageOffset + 1;
         }

         selectedIndex = selectedIndex + 1 > equipCount - 1 ? selectedIndex : selectedIndex + 1;
         // rowCursor is capped at min(equipCount, 4) - 1. With two rows it stops at 1 while
         // selectedIndex also stops at 1.
         rowCursor = rowCursor + 1 > (equipCount < 4 ? equipCount : 4) - 1 ? rowCursor : rowCursor + 1;
      }

   }

   private static void paintInventory(Graphics g) {
      paintMenu(g, subMode);
   }

   private static void handleInventory() {
      handleTabs(subMode);
   }

   /**
    * Mode 2 draws a full-width list with no kind column. The other modes draw the six kind tabs on
    * the left and shift the list right by 36.
    */
   private static void paintMenu(Graphics g, int mode) {
      Ui.clear(g, true, true);
      paintCoins(g);
      if (mode == 2) {
         Ui.drawPanel(g, 42, 160, 154, 78, 0);
         if (!equipOverlay && panelState == 1) {
            // In mode 2 the detail appears only inside the list. Other modes also show it at depth
            // 0, previewing the item at itemCursor while a kind tab is highlighted.
            paintCell(g, itemCursor, 47, 165, mode);
         }

         paintItemList(g, 0);
      } else {
         for(int tab = 0; tab < kindTabIds.length; ++tab) {
            int y = 83 + tab * 26;
            Ui.drawBox(g, 42, y, 36, 26, 0);
            Ui.drawText(g, Res.texts[kindTabIds[tab]], 60, y + 13, 3085102, 3);
         }

         if (panelState == 0) {
            paintGuarded(g, 41, 83 + selectedIndex * 26, 38, 26, -(animTick >> 3));
         }

         Ui.drawPanel(g, 78, 160, 120, 78, 0);
         if (!equipOverlay && (panelState == 1 || panelState == 0)) {
            paintCell(g, itemCursor, 83, 165, mode);
         }

         paintItemList(g, 36);
      }
   }

   /**
    * Draws column 3, the quantity of itemSlots[index], with the leading glyph of kind 4.
    */
   private static void paintQuantity(Graphics g, int index, int x, int y) {
      for(int slot = 0; slot < Data.inventory.length; ++slot) {
         paintSlotItem(g, itemSlots[index][3], x, y, 4);
      }

   }

   /**
    * Uses the same paging as the other lists but with 19-pixel rows. indent narrows the boxes to
    * leave room for the kind column.
    */
   private static void paintItemList(Graphics g, int indent) {
      for(int box = 0; box < 4; ++box) {
         Ui.drawBox(g, 42 + indent, 19 * box + 83, 146 - indent, 20, 0);
      }

      int row;
      int x;
      int y;
      short id;
      if (panelState == 1 || panelState == 0) {
         if (itemCount < 4) {
            for(row = 0; row < itemCount; ++row) {
               x = 42 + indent + 5;
               y = 19 * row + 83 + 5;
               id = itemSlots[row][0];
               Ui.drawText(g, Data.itemNames[id / 100][id % 100], x, y, textColor(0), 0);
               paintQuantity(g, row, x + 60, y);
            }
         } else {
            for(row = 0; row < 4; ++row) {
               x = 42 + indent + 5;
               y = 19 * row + 83 + 5;
               id = itemSlots[row + pageOffset][0];
               Ui.drawText(g, Data.itemNames[id / 100][id % 100], x, y, textColor(0), 0);
               paintQuantity(g, row + pageOffset, x + 60, y);
            }
         }
      }

      if (panelState == 1) {
         paintGuarded(g, 42 + indent - 2, 19 * rowCursor + 83, 150 - indent, 20, -(animTick >> 3));
      }

      Ui.drawScrollBar(g, 190, 81, 81, panelState == 1 ? itemCount : 0, itemCursor);
   }

   /**
    * Shows the detail of itemSlots[index]. Kind 4 gets its name and main stat, and other kinds get
    * owner, requirement and bonuses. Mode 1 also prints text 43 with column 2 times 10, so a value
    * of 3 shows 30.
    */
   private static void paintCell(Graphics g, int index, int x, int y, int mode) {
      if (itemCount != 0) {
         short id;
         if ((id = itemSlots[index][0]) > -1) {
            if (mode == 1) {
               Ui.drawText(g, Res.texts[43], 120, y, 13762815, 0);
               Ui.drawDigits(g, itemSlots[index][2] * 10, 156, y + 3, 2, 2, 0);
            }

            int offset = 14;
            if (id / 100 == 4) {
               Ui.drawText(g, Data.itemNames[id / 100][id % 100], x, y, 3085102, 0);
               paintSlotName(g, index, x, y + 14);
            } else {
               if (itemSlots[index][1] > -1) {
                  Ui.drawText(g, Res.texts[Data.names[itemSlots[index][1]]], x, y, 3085102, 20);
                  Ui.drawText(g, Res.texts[17], x + 36, y, 3085102, 20);
               }

               // The column 2 requirement is printed only when it is above 1.
               if (itemSlots[index][2] > 1) {
                  Ui.drawText(g, Res.texts[18], x, y + 14, 3085102, 20);
                  paintSlotItem(g, itemSlots[index][2], x + 60, y + 14, 0);
                  offset += 14;
               }

               if (itemSlots[index][6] > 0) {
                  paintSlotBonus(g, index, x, y + offset);
                  offset += 14;

                  // Bonuses are laid out two per line, with the right column at x 140 and the
                  // values 24 pixels after each label.
                  for(int bonus = 0; bonus < itemSlots[index][6] % 10; ++bonus) {
                     Ui.drawText(g, Res.texts[Data.statIds[itemSlots[index][7 + (bonus << 1)]]], x + (140 - x) * (bonus % 2), y + offset, 3085102, 0);
                     paintSlotItem(g, itemSlots[index][8 + (bonus << 1)], x + (140 - x) * (bonus % 2) + 24, y + offset, bonusValueKind(itemSlots[index][7 + (bonus << 1)]));
                     if (bonus % 2 != 0) {
                        offset += 14;
                     }
                  }

               } else {
                  paintSlotBonus(g, index, x, y + offset);
               }
            }
         }
      }
   }

   /**
    * Keeps the shop rows whose id / 100 equals kind, copying each row into equipSlots in table
    * order.
    */
   private static void loadShopRows(int kind) {
      equipCount = 0;

      for(int row = 0; row < Data.shopRowCount; ++row) {
         if (Data.shopRows[row][0] / 100 == kind) {
            System.arraycopy(Data.shopRows[row], 0, equipSlots[equipCount], 0, Data.shopRows[row].length);
            ++equipCount;
         }
      }

   }

   /**
    * Tab 0 lists kind 4 items, tabs 1 to 4 list kinds 0 to 3, and any other tab lists everything.
    * kindTabIds has six entries, so tab 5 is the full list.
    */
   private static void openTab(int tab, boolean open) {
      switch(tab) {
      case 0:
         fillByKind((byte)4, open);
         break;
      case 1:
         fillByKind((byte)0, open);
         break;
      case 2:
         fillByKind((byte)1, open);
         break;
      case 3:
         fillByKind((byte)2, open);
         break;
      case 4:
         fillByKind((byte)3, open);
         break;
      default:
         fillAll(open);
      }

      sortItems();
   }

   /**
    * Lists every inventory row of one kind regardless of owner. Opening needs at least one row,
    * then moves focus into the list at item 0.
    */
   private static void fillByKind(byte kind, boolean open) {
      itemCount = 0;

      for(int slot = 0; slot < Data.inventory.length; ++slot) {
         if (Data.inventory[slot][0] > -1 && Data.inventory[slot][0] / 100 == kind) {
            System.arraycopy(Data.inventory[slot], 0, itemSlots[itemCount], 0, Data.inventory[slot].length);
            ++itemCount;
         }
      }

      if (open) {
         if (itemCount == 0) {
            Ui.showMessage("无可用物品", 3085102);
            return;
         }

         panelState = 1;
         itemCursor = 0;
      }

   }

   /**
    * Same as fillByKind but without the kind test, for the last kind tab.
    */
   private static void fillAll(boolean open) {
      itemCount = 0;

      for(int slot = 0; slot < Data.inventory.length; ++slot) {
         if (Data.inventory[slot][0] > -1) {
            System.arraycopy(Data.inventory[slot], 0, itemSlots[itemCount], 0, Data.inventory[slot].length);
            ++itemCount;
         }
      }

      if (open) {
         if (itemCount == 0) {
            Ui.showMessage("无可用物品", 3085102);
            return;
         }

         panelState = 1;
         itemCursor = 0;
      }

   }

   // bubble sort of the listed items by item id
   private static void sortItems() {
      // swap only holds a row reference during each exchange. Rows are swapped by reference, not
      // copied.
      short[][] swap = new short[100][15];

      // Only the first itemCount rows are ordered. A row moves only when the next id is strictly
      // smaller, so equal ids keep their order: 205, 101, 101 becomes 101, 101, 205.
      for(int pass = 0; pass < itemCount - 1; ++pass) {
         for(int slot = 0; slot < itemCount - 1 - pass; ++slot) {
            if (itemSlots[slot + 1][0] < itemSlots[slot][0]) {
               swap[slot] = itemSlots[slot];
               itemSlots[slot] = itemSlots[slot + 1];
               itemSlots[slot + 1] = swap[slot];
            }
         }
      }

   }

   /**
    * Depth 0 walks the kind tabs and previews each one's list without opening it. Depth 1 walks
    * the list, and confirm acts on the item at itemCursor according to mode.
    */
   private static void handleTabs(int mode) {
      if (panelState == 0) {
         if (Game.isPressed(262144)) {
            panelState = -1;
            selectedIndex = 0;
            itemCursor = 0;
         } else if (Game.isPressed(16388)) {
            // Kind tabs wrap over all six. Going up from 0 gives 5, which openTab turns into the
            // full list.
            selectedIndex = selectedIndex - 1 < 0 ? kindTabIds.length - 1 : selectedIndex - 1;
            openTab(selectedIndex, false);
         } else if (Game.isPressed(33024)) {
            selectedIndex = selectedIndex + 1 > kindTabIds.length - 1 ? 0 : selectedIndex + 1;
            openTab(selectedIndex, false);
         } else if (Game.isPressed(204896)) {
            openTab(selectedIndex, true);
         }
      } else if (panelState == 1) {
         // The 266256 key mask backs out of the list. In mode 2, where there is no kind column, it
         // closes the screen.
         if (Game.isPressed(266256)) {
            if (mode == 2) {
               closeAll();
            } else {
               panelState = 0;
            }

            itemCursor = 0;
            rowCursor = 0;
            pageOffset = 0;
            return;
         }

         if (Game.isPressed(196640)) {
            switch(mode) {
            case 0:
               if (itemSlots[itemCursor][0] / 100 == 4) {
                  if (itemSlots[itemCursor][3] > 0) {
                     // Kind 4 items offer choice ids 13 and 16 only while column 3 is above 0.
                     // Other kinds offer 14 and 16, and handleChoice sends 13 and 14 to
                     // equipChoice and 16 to the quantity box.
                     startChoice(new int[]{13, 16}, false);
                  } else {
                     Ui.showMessage("请先购买", 16711680);
                  }

                  return;
               }

               startChoice(new int[]{14, 16}, false);
               break;
            case 2:
               // In subMode 2, confirming an item whose quantity is above 0 stores its index in
               // Game.settings, saves and closes.
               if (itemSlots[itemCursor][3] > 0) {
                  Game.settings.setSlot(itemCursor);
                  Game.settings.save();
                  closeAll();
               }
            }
         } else if (Game.isPressed(16388)) {
            // Same paging rules as the equipment list, applied to itemCursor and rowCursor.
            if (itemCursor <= itemCount - 4 && rowCursor == 0) {
               pageOffset = pageOffset - 1 < 0 ? 0 : pageOffset - 1;
            }

            itemCursor = itemCursor - 1 < 0 ? 0 : itemCursor - 1;
            rowCursor = rowCursor - 1 < 0 ? 0 : rowCursor - 1;
         } else if (Game.isPressed(33024)) {
            if (rowCursor == 3 && itemCursor >= 3) {
               pageOffset = pageOffset + 1 > itemCount - 1 - 3 ? pageOffset : pageOffset + 1;
            }

            itemCursor = itemCursor + 1 > itemCount - 1 ? itemCursor : itemCursor + 1;
            rowCursor = itemCount < 4 ? itemCursor : rowCursor + 1 > 3 ? rowCursor : rowCursor + 1;
         }
      }

   }

   /**
    * Five rows are shown, newest first. Row r reads Labels.texts at (listSize - (listBase + r)) <<
    * 1. With listSize 3 and listBase 0, the rows use 6, 4, 2 and 0, and row 4 gets -2 and shows
    * the fallback text.
    */
   private static void paintLog(Graphics g) {
      Ui.clear(g, true, true);
      // The count is listSize + 1 because the entries run from 0 to listSize.
      Ui.drawScrollBar(g, 190, 88, 138, Game.listSize + 1, selectedIndex);
      int row;
      int label;
      if (panelState == -1) {
         for(row = 0; row < 5; ++row) {
            Ui.drawBox(g, 50, 90 + row * 27, 140, 26, 2);
            if ((label = Game.listSize - (listBase + row) << 1) >= 0) {
               Ui.drawText(g, Labels.texts[label], 120, 90 + row * 27 + 14 - Text.baseline, 15526577, 17);
            } else {
               Ui.drawText(g, "空", 120, 90 + row * 27 + 14 - Text.baseline, 15526577, 17);
            }
         }
      } else {
         for(row = 0; row < 5; ++row) {
            // The highlighted row is selectedIndex - listBase. At depth -1 no row is highlighted.
            Ui.drawBox(g, 50, 90 + row * 27, 140, 26, selectedIndex - listBase == row ? 0 : 2);
            if ((label = Game.listSize - (listBase + row) << 1) >= 0) {
               Ui.drawText(g, Labels.texts[label], 120, 90 + row * 27 + 14 - Text.baseline, selectedIndex - listBase == row ? 3085102 : 15526577, 17);
            } else {
               Ui.drawText(g, "空", 120, 90 + row * 27 + 14 - Text.baseline, selectedIndex - listBase == row ? 3085102 : 15526577, 17);
            }
         }
      }

   }

   /**
    * Confirm selects entry listSize - selectedIndex, which matches the newest-first order used by
    * paintLog.
    */
   private static void handleLog() {
      if (Game.isPressed(262144)) {
         listBase = 0;
         selectedIndex = 0;
         panelState = -1;
      } else if (Game.isPressed(196640)) {
         Game.selectItem((short)(Game.listSize - selectedIndex));
      } else if (Game.isPressed(16388)) {
         --selectedIndex;
         // The window shifts up once the selection is within one row of the top. Moving above
         // entry 0 returns focus to the tab bar.
         if (listBase > 0 && selectedIndex - listBase < 1) {
            --listBase;
         }

         if (selectedIndex < 0) {
            selectedIndex = 0;
            panelState = -1;
         }
      } else if (Game.isPressed(33024)) {
         // Down stops at entry listSize, the last one.
         if (selectedIndex >= Game.listSize) {
            return;
         }

         ++selectedIndex;
         // The window shifts down when the selection reaches row 4 and entries remain beyond the
         // window. With listSize 6, selectedIndex 3 and listBase 0, pressing down gives
         // selectedIndex 4 and listBase 1.
         if (listBase + 5 < Game.listSize + 1 && selectedIndex - listBase >= 4) {
            ++listBase;
         }
      }

   }

   /**
    * At depths -1 and 0 this draws the portrait, name, current level (text 113 at -1), the essence
    * balance and the levels still to buy. At depth 1 it draws the wrapped upgrade message.
    */
   private static void paintCultivation(Graphics g) {
      Ui.clear(g, true, true);
      int row;
      if (panelState == -1 || panelState == 0) {
         Ui.drawBox(g, 42, 83, 40, 50, 6);
         partyPanels[selectedIndex].paint(g);
         if (panelState == 0 && partySize > 1) {
            Ui.drawPointer(g, 111, 93, 60, animTick >> 3, false);
         }

         paintButton(g, 111, 88, 60, Data.names[partyIds[selectedIndex]], true);
         Ui.drawBox(g, 87, 113, 108, 20, 0);
         Ui.drawText(g, Res.texts[112], 94, 123, 3085102, 6);
         if (levelByChar[partyIds[selectedIndex]] == -1) {
            Ui.drawText(g, Res.texts[113], 154, 123, 3085102, 6);
         } else {
            Ui.drawText(g, Res.texts[levelTextIds[levelByChar[partyIds[selectedIndex]]]], 154, 123, 3085102, 6);
         }

         paintBalance(g);
         // At the last level the list is replaced by the message buildUpgradeText(-1) produced.
         if (levelByChar[partyIds[selectedIndex]] + 1 == levelTextIds.length) {
            Ui.drawBox(g, 42, 138, 156, 96, 0);

            for(row = 0; row < messageLineCount; ++row) {
               Ui.drawText(g, messageLines[row], 120, 143 + row * Text.lineHeight, 3085102, 17);
            }

            return;
         }

         for(row = 0; row < 4; ++row) {
            Ui.drawBox(g, 42, 138 + row * 24, 146, 24, 0);
            // Rows past level 9 stay blank. A member at level 7 sees levels 8 and 9 followed by
            // two empty rows.
            if (row + pageOffset + levelByChar[partyIds[selectedIndex]] + 1 <= levelTextIds.length - 1) {
               Ui.drawText(g, Res.texts[levelTextIds[row + pageOffset + levelByChar[partyIds[selectedIndex]] + 1]], 110, 138 + row * 24 + 12, 3085102, 3);
            }
         }

         if (panelState == 0) {
            // The row is upgradeLevel - pageOffset - levelByChar - 1. Its y of 138 + 24 * row
            // matches the row boxes drawn above.
            paintGuarded(g, 40, 24 * (upgradeLevel - pageOffset - levelByChar[partyIds[selectedIndex]] - 1) + 83 + 50 + 5, 150, 24, -(animTick >> 3));
         }

         // The range is the number of levels still to buy, and the position is the cursor's offset
         // from the first of them.
         Ui.drawScrollBar(g, 190, 138, 96, panelState == 0 ? levelTextIds.length - levelByChar[partyIds[selectedIndex]] - 1 : 0, upgradeLevel - levelByChar[partyIds[selectedIndex]] - 1);
      } else if (panelState == 1) {
         for(row = 0; row < messageLineCount; ++row) {
            Ui.drawText(g, messageLines[row], 42, 83 + row * Text.lineHeight, 15526577, 20);
         }

      }
   }

   /**
    * Depth 0 chooses the member and target level. Depth 1 is the confirm box, which spends essence
    * and raises the level by one.
    */
   private static void handleCultivation() {
      if (panelState == 0) {
         if (Game.isPressed(262144)) {
            panelState = -1;
            upgradeLevel = 0;
            pageOffset = 0;
            selectedIndex = 0;
            buildUpgradeText(-1);
         } else if (!Game.isPressed(131072) && !Game.isPressed(65568)) {
            if (Game.isPressed(4112)) {
               --selectedIndex;
               if (selectedIndex < 0) {
                  selectedIndex = partySize - 1;
               }

               placePortrait(selectedIndex, Screen.centerX() + 42 + 20, Screen.centerY() + 83 - 4 + 50);
               // Changing the member resets the cursor to that member's next level and scrolls
               // back to the top.
               upgradeLevel = levelByChar[partyIds[selectedIndex]] + 1;
               pageOffset = 0;
               buildUpgradeText(-1);
            } else if (Game.isPressed(8256)) {
               ++selectedIndex;
               if (selectedIndex > partySize - 1) {
                  selectedIndex = 0;
               }

               placePortrait(selectedIndex, Screen.centerX() + 42 + 20, Screen.centerY() + 83 - 4 + 50);
               upgradeLevel = levelByChar[partyIds[selectedIndex]] + 1;
               pageOffset = 0;
               buildUpgradeText(-1);
            } else if (Game.isPressed(16388)) {
               --upgradeLevel;
               // The cursor cannot go below the first level still to buy.
               if (upgradeLevel < levelByChar[partyIds[selectedIndex]] + 1) {
                  upgradeLevel = levelByChar[partyIds[selectedIndex]] + 1;
               } else if (upgradeLevel < levelTextIds.length - 4 && upgradeLevel - pageOffset == -1 + levelByChar[partyIds[selectedIndex]] + 1) {
                  --pageOffset;
               }
            } else if (Game.isPressed(33024)) {
               ++upgradeLevel;
               if (upgradeLevel > levelTextIds.length - 1) {
                  upgradeLevel = levelTextIds.length - 1;
               } else if (upgradeLevel > 3 + levelByChar[partyIds[selectedIndex]] + 1 && upgradeLevel - pageOffset == 4 + levelByChar[partyIds[selectedIndex]] + 1) {
                  ++pageOffset;
               }
            }
         } else if (levelByChar[partyIds[selectedIndex]] != 9) {
            // The message multiplies statWeights by upgradeLevel + 1, the level number counted
            // from 1.
            buildUpgradeText(upgradeLevel + 1);
            panelState = 1;
         }
      } else if (panelState == 1) {
         if (Game.isPressed(131072) || Game.isPressed(65568)) {
            // Only the next level can be bought. With levelByChar 2, upgradeLevel 3 passes and 4
            // is refused.
            if (levelByChar[partyIds[selectedIndex]] < upgradeLevel - 1) {
               Ui.showMessage("未达到修仙级别", 16711680);
               return;
            }

            // Level index 0 costs 10 essence and index 9 costs 100.
            if (upgradeCost[upgradeLevel] <= Data.essence()) {
               Data.addEssence(-upgradeCost[upgradeLevel]);
               // Adds one level's worth of statWeights times (upgradeLevel + 1) to both the base
               // and current values. Buying index 0 adds 30 to stat 0 and 60 to stat 2.
               applyStats(partyIds[selectedIndex], upgradeLevel + 1, 1);
               Data.recalc(partyIds[selectedIndex]);
               // The new level is recorded after the stats are applied and recalculated;
               // upgradeLevel then points at the following level. After the last level the box
               // closes to the final message, as panelState 0 opens none at level 9.
               levelByChar[partyIds[selectedIndex]] = upgradeLevel;
               ++upgradeLevel;
               if (upgradeLevel == upgradeCost.length) {
                  panelState = 0;
                  buildUpgradeText(-1);
               }

               Ui.showMessage("升级成功", 16711680);
               return;
            }

            Ui.showMessage("精魄不足", 16711680);
         } else if (Game.isPressed(262144)) {
            panelState = 0;
         }
      }

   }

   /**
    * level -1 builds the congratulation text, wrapped at 136. Any other value lists the gains as
    * statWeights times level for stats 2, 3, 0, 1 and 5, then the cost at upgradeLevel, wrapped at
    * 156. For level 3 that gives 180, 108, 90, 30 and 3.
    */
   public static void buildUpgradeText(int level) {
      if (level == -1) {
         message = "$恭喜您！$" + Data.memberNames[partyIds[selectedIndex]] + "已经修炼到最高境界。";
         messageLines = Text.wrap(message, 136);
         messageLineCount = messageLines.length;
      } else {
         if (upgradeLevel == 0) {
            message = "$需修仙级别：无$生命+" + statWeights[2] * level + "，魔力+" + statWeights[3] * level + "，攻击+" + statWeights[0] * level + "，防御+" + statWeights[1] * level + "，速度+" + statWeights[5] * level + "。升级需" + upgradeCost[upgradeLevel] + "个精魄，是否升级？";
         } else {
            // The requirement names the level before upgradeLevel, and level 0 needs none.
            message = "$需修仙级别：" + levelNames[upgradeLevel - 1] + "$生命+" + statWeights[2] * level + "，魔力+" + statWeights[3] * level + "，攻击+" + statWeights[0] * level + "，防御+" + statWeights[1] * level + "，速度+" + statWeights[5] * level + "。升级需" + upgradeCost[upgradeLevel] + "个精魄，是否升级？";
         }

         messageLines = Text.wrap(message, 156);
         messageLineCount = messageLines.length;
      }

   }

   /**
    * Mode 1 adds one level's bonus to both Data.baseStats and Data.current. Any other mode adds to
    * Data.baseStats alone the bonuses for every level up to level.
    */
   public static void applyStats(int member, int level, int mode) {
      if (mode == 1) {
         for(int stat = 0; stat < statWeights.length; ++stat) {
            Data.baseStats[member][stat] += statWeights[stat] * level;
            Data.current[member][stat] += statWeights[stat] * level;
         }

      } else {
         // every level up to the given one adds its own weighted bonus
         for(int stat = 0; stat < statWeights.length; ++stat) {
            // For stat 0 at level 3 this adds 30 * (3 + 2 + 1) = 180.
            for(int step = level; step > 0; --step) {
               Data.baseStats[member][stat] += statWeights[stat] * step;
            }
         }

      }
   }

   /**
    * Depth -1 draws the entries as plain buttons. Depth 0 highlights selectedIndex and gives entry
    * 0 color 16711680. Deeper states show the detail for the selected entry's id.
    */
   private static void paintSystemMenu(Graphics g) {
      if (panelState == -1) {
         Ui.clear(g, true, true);

         for(int entry = 0; entry < mainMenuIds.length; ++entry) {
            // Entries are centred in a 320-pixel height with a 25-pixel step. Six entries start at
            // (320 - 150) / 2 = 85.
            paintButton(g, 75, (320 - mainMenuIds.length * 25) / 2 + entry * 25, 90, mainMenuIds[entry], false);
         }

      } else if (panelState == 0) {
         Ui.clear(g, true, true);

         for(int entry = 0; entry < mainMenuIds.length; ++entry) {
            Ui.drawBox(g, 75, (320 - mainMenuIds.length * 25) / 2 + entry * 25, 90, 20, entry == selectedIndex ? 0 : 2);
            Ui.drawText(g, Res.texts[mainMenuIds[entry]], 120, (320 - mainMenuIds.length * 25) / 2 + entry * 25 + 11, entry == 0 ? 16711680 : entry == selectedIndex ? 3085102 : 15526577, 3);
         }

      } else {
         switch(mainMenuIds[selectedIndex]) {
         case 5:
            Ui.clear(g, true, true);
            Ui.drawBox(g, 40, 130, 160, 60, 0);
            Ui.drawText(g, Res.texts[saveTextId], 120, 160, 3085102, 3);
            return;
         case 6:
            Ui.clear(g, true, false);
            drawArchiveButton(g);
            return;
         case 7:
            Ui.clear(g, true, true);
            paintHelp(g);
            return;
         case 8:
            Ui.clear(g, true, true);
            Ui.drawBox(g, 40, 130, 160, 60, 0);
            Ui.drawText(g, Res.texts[33], 120, 160, 3085102, 3);
            break;
         default:
            break;
         }
      }
   }

   /**
    * At depth 0 confirm runs the entry's action and then opens its detail view, except id 101,
    * which re-enters the screen as sub-mode 1. In the detail view each id reads its own keys.
    */
   private static void handleSystemMenu() {
      if (panelState == 0) {
         if (Game.isPressed(262144)) {
            Game.open(10);
         } else if (Game.isPressed(196640)) {
            switch(mainMenuIds[selectedIndex]) {
            case 5:
               // With Ui.saveLocked set, the message is shown and the detail view does not open.
               if (Ui.saveLocked) {
                  Ui.showMessage("不能存档", 3085102);
                  return;
               }

               loadSaveText();
               break;
            case 7:
               loadHelp();
               itemCursor = 0;
               break;
            case 100:
               Game.launch(1, true);
               break;
            case 101:
               enter(1);
               return;
            }

            // Reached for ids 5 to 8 and 100, including ids with no action of their own, so their
            // detail view shows.
            panelState = 1;
         } else if (Game.isPressed(16388)) {
            --selectedIndex;
            if (selectedIndex < 0) {
               selectedIndex = mainMenuIds.length - 1;
            }
         } else if (Game.isPressed(33024)) {
            ++selectedIndex;
            if (selectedIndex > mainMenuIds.length - 1) {
               selectedIndex = 0;
            }
         }
      } else {
         switch(mainMenuIds[selectedIndex]) {
         case 5:
            if (saveDone) {
               // Once saved, only the 458784 key mask is read. Sub-mode 3 closes the screen, while
               // other sub-modes return to the entry list.
               if (Game.isPressed(458784)) {
                  if (subMode == 3) {
                     closeAll();
                  } else {
                     panelState = 0;
                  }
               }
            } else if (Game.isPressed(196640)) {
               // Game.stage is narrowed to a byte. Only stages 0 and 1 set a result text in
               // saveGame.
               saveGame((byte)Game.stage);
            } else if (Game.isPressed(262144)) {
               if (subMode == 3) {
                  closeAll();
               } else {
                  panelState = 0;
               }
            }
            break;
         case 6:
            if (Game.isPressed(196640)) {
               panelState = 0;
            } else if (Game.isPressed(8256)) {
               // Res.volume stays within 0..8, one step per bar drawn by drawArchiveButton.
               if (Res.volume < 8) {
                  ++Res.volume;
                  Res.applyVolume(Res.volumeControl);
               }
            } else if (Game.isPressed(4112) && Res.volume > 0) {
               --Res.volume;
               Res.applyVolume(Res.volumeControl);
            }
            break;
         case 7:
            // The help text scrolls for as long as the key is held, with helpLine kept
            // within 0..helpPositions - 1.
            if (Game.isHeld(16388)) {
               if (helpLine > 0) {
                  --helpLine;
               }
            } else if (Game.isHeld(33024)) {
               if (helpLine < helpPositions - 1) {
                  ++helpLine;
               }
            } else if (Game.isPressed(458784)) {
               panelState = 0;
            }
            break;
         case 8:
            if (Game.isPressed(262144)) {
               panelState = 0;
            } else if (Game.isPressed(196640)) {
               Game.goTo((byte)13);
            }
         // Case 8 runs into this return, which has no further effect.
         case 100:
            return;
         }

      }
   }

   /**
    * Stages 0 and 1 each check their own record store and show text 37 when it holds the save, 38
    * otherwise. Any other stage keeps the previous saveTextId.
    */
   private static void saveGame(byte slot) {
      saveDone = true;
      Game.saveGame();
      switch(slot) {
      case 0:
         if (Game.hasSave("xmj_l1")) {
            saveTextId = 37;
         } else {
            saveTextId = 38;
         }
         break;
      case 1:
         if (Game.hasSave("xmj_l2")) {
            saveTextId = 37;
         } else {
            saveTextId = 38;
         }
      }

   }

   /**
    * Six lines show at once, so there are lines - 5 scroll positions. Ten lines give helpPositions
    * 5, and the last position shows lines 4 to 9. Five lines or fewer give one page showing all of
    * them.
    */
   private static void loadHelp() {
      Game.lines = Text.wrap(Text.source, 152);
      helpLine = 0;
      Game.lineCount = Game.lines.length - 6 + 1;
      if (Game.lineCount > 0) {
         helpPositions = (short)Game.lineCount;
         helpVisible = 6;
      } else {
         helpPositions = 1;
         helpVisible = (short)Game.lines.length;
      }

   }

   private static void paintHelp(Graphics g) {
      Ui.drawScrollBar(g, 189, 81, 154, helpPositions, helpLine);
      Ui.drawDivider(g);

      // Draws helpVisible lines starting at helpLine, 24 pixels apart.
      for(int line = 0; line < helpVisible; ++line) {
         Ui.drawText(g, Game.lines[line + helpLine], 42, 88 + line * 24, 15526577, 20);
      }

   }

   /**
    * Draws the volume box: text 6, eight bars and a blinking pointer across them.
    */
   public static void drawArchiveButton(Graphics g) {
      Ui.drawBox(g, 50, 130, 140, 60, 0);
      Ui.drawText(g, Res.texts[6], 120, 158, 3085102, 33);

      // Bar heights grow 2, 4, ... 16 and every bar ends at y 177, so they rise from left to
      // right. The first Res.volume bars are filled.
      for(int bar = 0; bar < 8; ++bar) {
         Ui.drawBar(g, 80 + bar * 10, 161 + (7 - bar) * 2, 9, (1 + bar) * 2, bar < Res.volume ? 16776960 : 0);
      }

      Ui.drawPointer(g, 70, 160, 100, animTick >> 3, false);
   }

   /**
    * Opens the quantity box. purchaseKind indexes purchaseTitleIds (0..2) for the title, and the
    * count starts at 1.
    */
   private static void startPurchase(byte kind, int max, int target, int price, boolean flag) {
      overlayOpen = false;
      purchasePending = true;
      purchaseKind = kind;
      purchaseCount = 1;
      purchaseMax = max;
      purchaseTarget = target;
      unitPrice = price;
      purchaseFlag = flag;
      Game.refresh();
   }

   /**
    * The title comes from purchaseKind, the count is shown with arrows only when more than one
    * unit is allowed, and the total unitPrice * purchaseCount is shown for every kind but 0. Input
    * is handled in the same call.
    */
   private static void paintPurchase(Graphics g) {
      if (purchasePending) {
         Ui.drawBox(g, 42, 83, 156, 72, 0);
         Ui.drawText(g, Res.texts[purchaseTitleIds[purchaseKind]], 120, 90, 3085102, 24);
         Ui.drawText(g, Res.texts[42], 120, 90, 3085102, 20);
         Ui.drawDigits(g, purchaseCount, 120, 111, 2, 2, 17);
         if (purchaseMax > 1) {
            Ui.drawPointer(g, 100, 108, 40, animTick >> 3, false);
         }

         if (purchaseKind != 0) {
            paintCoinBar(g, 126, unitPrice * purchaseCount);
         }

         handlePurchase();
      }
   }

   /**
    * The count wraps within 1..purchaseMax in both directions; with a max of 5, going down from 1
    * gives 5. Kind 0 costs nothing and kind 2 pays unitPrice * count to the player; both then go
    * through Data.removeItem and reload the tab. Kind 1 spends coins and returns before the reload.
    */
   private static void handlePurchase() {
      if (!Ui.busy) {
         if (Game.isPressed(262144)) {
            purchasePending = false;
         } else if (Game.isPressed(4112)) {
            if (purchaseMax > 1) {
               --purchaseCount;
               if (purchaseCount < 1) {
                  purchaseCount = purchaseMax;
               }
            }
         } else if (Game.isPressed(8256)) {
            if (purchaseMax > 1) {
               ++purchaseCount;
               if (purchaseCount > purchaseMax) {
                  purchaseCount = 1;
               }
            }
         } else if (Game.isPressed(196640)) {
            purchasePending = false;
            switch(purchaseKind) {
            case 0:
               break;
            case 1:
               // Coins and bag room are checked before anything changes, so a refused purchase
               // leaves coins and inventory as they were.
               if (unitPrice * purchaseCount <= Data.coins()) {
                  if (Data.lacksRoom(1)) {
                     Ui.showMessage("背包空间不足", 16711680);
                     return;
                  }

                  Data.addCoins(-(unitPrice * purchaseCount));
                  Data.addItem(purchaseTarget, purchaseCount, true);
                  Ui.showMessage("购买成功", 3085102);
                  // When purchaseFlag is set the purchase also calls Game.finish and returns.
                  if (purchaseFlag) {
                     Game.finish();
                     return;
                  }
               } else {
                  Ui.showMessage("金币不足", 16711680);
               }

               return;
            case 2:
               Data.addCoins(unitPrice * purchaseCount);
               break;
            default:
               return;
            }

            // Removes purchaseCount from the item at itemCursor and lists the current kind tab
            // again. An empty list returns focus to the kind tabs.
            Data.removeItem(itemCursor, purchaseCount);
            rowCursor = 0;
            pageOffset = 0;
            itemCursor = 0;
            openTab(selectedIndex, false);
            if (itemCount == 0) {
               panelState = 0;
            }
         }

      }
   }

   /**
    * Opens the plain choice box with ids as text labels. equipTarget -1 leaves the cursor free to
    * move.
    */
   private static void startChoice(int[] ids, boolean useMode) {
      overlayOpen = true;
      equipOverlay = false;
      enhanceOverlay = false;
      useOverlay = useMode;
      choiceCursor = 0;
      choiceIds = ids;
      choiceCount = choiceIds.length;
      equipTarget = -1;
      Game.refresh();
   }

   /**
    * An owner of -1 offers every party member, and any other owner offers only that member with
    * the cursor locked. An owner missing from the party shows a message instead.
    */
   private static void equipChoice() {
      if (isInParty(itemSlots[itemCursor][1])) {
         equipOverlay = true;
         overlayOpen = true;
         choiceCursor = 0;
         equipTarget = itemSlots[itemCursor][1];
         if (equipTarget == -1) {
            choiceIds = new int[partySize];

            for(int member = 0; member < partySize; ++member) {
               choiceIds[member] = partyIds[member];
            }
         } else {
            choiceIds = new int[]{equipTarget};
         }

         choiceCount = choiceIds.length;
         // Kind 4 items have no equipment comparison. For others, the first target's equipped item
         // for this kind is set up as beforeStats.
         if (itemSlots[itemCursor][0] / 100 != 4) {
            beforeStats = statsOf(Data.equipTable[choiceIds[choiceCursor]][itemSlots[itemCursor][0] / 100]);
            afterStats = statsOf(itemSlots[itemCursor]);
         }

         Game.refresh();
      } else {
         Ui.showMessage("无可装备对象", 16711680);
      }
   }

   /**
    * Chooses one of four layouts: the enhance box, the target list with a preview, the plain text
    * choices, or the use box. The use box charges column 2 of itemSlots[scrollIndex] times 20.
    */
   private static void paintChoice(Graphics g) {
      if (overlayOpen) {
         int entry;
         if (enhanceOverlay) {
            Ui.drawBox(g, 42, 83, 156, 72, 0);
            Ui.drawText(g, Res.texts[52], 120, 93, 3085102, 17);
            paintCoinBar(g, 111, Data.inventory[selectedIndex][2] * 20);
            Ui.drawText(g, Res.texts[53], 120, 138, 255, 17);
         } else if (!useOverlay) {
            if (equipOverlay) {
               Ui.drawBox(g, 80, 120 - (choiceCount * 12 + 10), 80, choiceCount * 24 + 16, 2);

               for(entry = 0; entry < choiceCount; ++entry) {
                  paintButton(g, 90, 120 - choiceCount * 12 + entry * 24, 60, Data.names[choiceIds[entry]], choiceCursor == entry);
               }

               Ui.drawCursor(g, 86, 120 - choiceCount * 12 + choiceCursor * 24 - 4, 68, 28, -(animTick >> 3));
               paintItemSlot(g, itemCursor, 83, 165);
            } else {
               // The box is centred on y 125. With two choices it starts at 125 - 34 = 91 and is
               // 64 high, with buttons at 101 and 125.
               Ui.drawBox(g, 90, 125 - (choiceCount * 12 + 10), 60, choiceCount * 24 + 16, 2);

               for(entry = 0; entry < choiceCount; ++entry) {
                  paintButton(g, 100, 125 - choiceCount * 12 + entry * 24, 40, choiceIds[entry], choiceCursor == entry);
               }

               Ui.drawCursor(g, 96, 125 - choiceCount * 12 + choiceCursor * 24 - 4, 48, 28, -(animTick >> 3));
            }
         } else {
            Ui.drawBox(g, 42, 83, 156, 72, 0);
            Ui.drawText(g, Res.texts[52], 120, 93, 3085102, 17);
            paintCoinBar(g, 111, itemSlots[scrollIndex][2] * 20);
            Ui.drawText(g, Res.texts[53], 120, 138, 255, 17);
         }

         handleChoice();
      }

   }

   /**
    * The enhance and use boxes both close on back or confirm. Confirm charges column 2 times 20
    * coins, so 5 costs 100, and adds 10 to column 6.
    */
   private static void handleChoice() {
      if (!Ui.busy) {
         if (enhanceOverlay) {
            if (Game.isPressed(262144)) {
               overlayOpen = false;
               enhanceOverlay = false;
            } else if (Game.isPressed(196640)) {
               overlayOpen = false;
               enhanceOverlay = false;
               if (Data.coins() >= Data.inventory[itemCursor][2] * 20) {
                  Data.addCoins(-(Data.inventory[itemCursor][2] * 20));
                  Data.inventory[itemCursor][6] += 10;
                  Ui.showMessage("鉴定成功", 3085102);
               } else {
                  Ui.showMessage("金币不足", 16711680);
               }
            }
         } else if (useOverlay) {
            if (Game.isPressed(262144)) {
               overlayOpen = false;
               useOverlay = false;
            } else if (Game.isPressed(196640)) {
               overlayOpen = false;
               useOverlay = false;
               if (Data.coins() >= itemSlots[scrollIndex][2] * 20) {
                  Data.addCoins(-(itemSlots[scrollIndex][2] * 20));
                  itemSlots[scrollIndex][6] += 10;
                  Ui.showMessage("鉴定成功", 3085102);
               } else {
                  Ui.showMessage("金币不足", 16711680);
               }
            }
         } else if (equipOverlay) {
            if (Game.isPressed(262144)) {
               overlayOpen = false;
               equipOverlay = false;
            } else if (Game.isPressed(196640)) {
               overlayOpen = false;
               equipOverlay = false;
               // Non-kind-4 items are equipped on the chosen member after the level check. Kind 4
               // items are used instead, after the checks below on the target's current values.
               if (itemSlots[itemCursor][0] / 100 != 4) {
                  if (itemSlots[itemCursor][2] > Data.levelOf(choiceIds[choiceCursor])) {
                     Ui.showMessage("等级不足", 16711680);
                     return;
                  }

                  int part = itemSlots[itemCursor][0] / 100;
                  Data.equip(choiceIds[choiceCursor], itemCursor);
                  itemCursor = 0;
                  rowCursor = 0;
                  pageOffset = 0;
                  openTab(selectedIndex, false);
                  if (itemCount == 0) {
                     panelState = 0;
                  }

                  Ui.showMessage("装备成功", 3085102);
                  beforeStats = statsOf(Data.equipTable[choiceIds[choiceCursor]][part]);
                  afterStats = statsOf(itemSlots[itemCursor]);
                  return;
               }

               // Column 2 of Data.current at 0 or below refuses every item except those with
               // column 4 equal to 12.
               if (Data.current[choiceIds[choiceCursor]][2] <= 0 && itemSlots[itemCursor][4] != 12) {
                  Ui.showMessage("阵亡人物无法使用", 16711680);
                  return;
               }

               // Items with stat 2 or 3 are refused when that current value already equals its
               // maximum.
               if (itemSlots[itemCursor][4] == 2 && Data.current[choiceIds[choiceCursor]][2] == Data.maxStats[choiceIds[choiceCursor]][2]) {
                  Ui.showMessage("血已满", 3085102);
                  return;
               }

               if (itemSlots[itemCursor][4] == 3 && Data.current[choiceIds[choiceCursor]][3] == Data.maxStats[choiceIds[choiceCursor]][3]) {
                  Ui.showMessage("魔已满", 3085102);
                  return;
               }

               Data.useItem(choiceIds[choiceCursor], itemCursor);
               itemCursor = 0;
               rowCursor = 0;
               pageOffset = 0;
               openTab(selectedIndex, false);
               if (itemCount == 0) {
                  panelState = 0;
               }

               Ui.showMessage("使用成功", 3085102);
               // In sub-mode 2 the chosen position is stored in Picker.selected and the screen
               // closes.
               if (subMode == 2) {
                  Picker.selected = choiceCursor;
                  closeAll();
                  return;
               }
            } else if (Game.isPressed(16388)) {
               // With a single owner locked in, up and down do nothing.
               if (equipTarget != -1) {
                  return;
               }

               --choiceCursor;
               if (choiceCursor < 0) {
                  choiceCursor = choiceCount - 1;
               }

               if (itemSlots[itemCursor][0] / 100 != 4) {
                  beforeStats = statsOf(Data.equipTable[partyIds[choiceCursor]][itemSlots[itemCursor][0] / 100]);
               }
            } else if (Game.isPressed(33024)) {
               if (equipTarget != -1) {
                  return;
               }

               ++choiceCursor;
               if (choiceCursor > choiceCount - 1) {
                  choiceCursor = 0;
               }

               if (itemSlots[itemCursor][0] / 100 != 4) {
                  beforeStats = statsOf(Data.equipTable[partyIds[choiceCursor]][itemSlots[itemCursor][0] / 100]);
               }
            }
         } else {
            // Back skips every branch and reaches the line that closes the box.
            if (!Game.isPressed(262144)) {
               if (Game.isPressed(16388)) {
                  if (equipTarget != -1) {
                     return;
                  }

                  --choiceCursor;
                  if (choiceCursor < 0) {
                     choiceCursor = choiceCount - 1;
                  }
                  return;
               }

               if (Game.isPressed(33024)) {
                  if (equipTarget != -1) {
                     return;
                  }

                  ++choiceCursor;
                  if (choiceCursor > choiceCount - 1) {
                     choiceCursor = 0;
                  }
                  return;
               }

               if (!Game.isPressed(196640)) {
                  return;
               }

               // Ids 13 and 14 go on to the target list and 15 switches to the enhance box; these
               // keep the box open. Id 16 opens the quantity box with a limit equal to the item's
               // quantity, and then the box closes.
               switch(choiceIds[choiceCursor]) {
               case 13:
               case 14:
                  equipChoice();
                  return;
               case 15:
                  enhanceOverlay = true;
                  return;
               case 16:
                  startPurchase((byte)0, itemSlots[itemCursor][3], itemSlots[itemCursor][0], 0, false);
               }
            }

            overlayOpen = false;
         }

      }
   }

   /**
    * Kind 4 items preview their effect on the target under choiceCursor. Other kinds show name,
    * requirement, text 55 and the stat comparison.
    */
   private static void paintItemSlot(Graphics g, int index, int x, int y) {
      short id;
      if ((id = itemSlots[index][0]) > -1) {
         if (id / 100 == 4) {
            Ui.drawText(g, Data.itemNames[id / 100][id % 100], x, y, 3085102, 0);
            short hp;
            if ((hp = Data.current[partyIds[choiceCursor]][2]) <= 0 && itemSlots[index][4] != 12) {
               Ui.drawText(g, Res.texts[58], x, y + 14, 16711680, 0);
            } else {
               short mp = Data.current[partyIds[choiceCursor]][3];
               short maxHp = Data.maxStats[partyIds[choiceCursor]][2];
               short maxMp = Data.maxStats[partyIds[choiceCursor]][3];
               Ui.drawText(g, Res.texts[56], x, y + 14, 3085102, 0);
               int restored;
               switch(itemSlots[index][4]) {
               case 10:
                  Ui.drawNumberBar(g, x + 24, y + 14, partyIds[choiceCursor], hp, 70, 0);
                  // The restored value adds column 5 percent of the maximum. A maximum of 200,
                  // column 5 of 30 and a current value of 50 give 110.
                  restored = hp + maxHp * itemSlots[index][5] / 100;
                  Ui.drawNumberBar(g, x + 24, y + 42, partyIds[choiceCursor], restored, 70, 0);
                  break;
               case 11:
                  Ui.drawNumberBar(g, x + 24, y + 14, partyIds[choiceCursor], mp, 70, 1);
                  restored = mp + maxMp * itemSlots[index][5] / 100;
                  Ui.drawNumberBar(g, x + 24, y + 42, partyIds[choiceCursor], restored, 70, 1);
                  break;
               case 12:
                  Ui.drawNumberBar(g, x + 24, y + 14, partyIds[choiceCursor], hp, 70, 0);
                  Ui.drawNumberBar(g, x + 36, y + 42, partyIds[choiceCursor], maxHp, 70, 0);
               }

               Ui.drawText(g, Res.texts[57], x, y + 42, 3085102, 0);
            }

         } else {
            Ui.drawText(g, Data.itemNames[id / 100][id % 100], x, y, textColor(0), 0);
            Ui.drawText(g, Res.texts[18], 130, y, 3085102, 20);
            paintSlotItem(g, itemSlots[index][2], 178, y, 0);
            Ui.drawText(g, Res.texts[55], x, y + 14, 3085102, 0);
            paintItemStats(g, id, x, y + 28, 28);
         }
      }
   }

   /**
    * Lists Data.statCount stats for the item's kind, two per line. Each gets mark frame 14 for a
    * gain, 25 for a loss or 36 for no change, followed by the size of the difference.
    */
   private static void paintItemStats(Graphics g, int id, int x, int y, int gap) {
      int offset = 0;

      for(int entry = 0; entry < Data.statCount; ++entry) {
         // gap pushes the right column further right, by 28 in the target preview.
         Ui.drawText(g, Res.texts[Data.statIds[Data.statKeys[id / 100][entry]]], x + (120 - x + gap) * (entry % 2), y + offset, 3085102, 0);
         byte stat = Data.statKeys[id / 100][entry];
         // With beforeStats 12 and afterStats 20 this shows frame 14 and 8.
         if (afterStats[stat] > beforeStats[stat]) {
            Ui.drawFrame(g, Res.marks, 14, 0, 11, 11, 0, x + (120 - x + gap) * (entry % 2) + 24, y + offset);
            paintSlotItem(g, afterStats[stat] - beforeStats[stat], x + (120 - x + gap) * (entry % 2) + 36, y + offset, statValueKind(stat));
         } else if (afterStats[stat] < beforeStats[stat]) {
            Ui.drawFrame(g, Res.marks, 25, 0, 11, 11, 0, x + (120 - x + gap) * (entry % 2) + 24, y + offset);
            paintSlotItem(g, beforeStats[stat] - afterStats[stat], x + (120 - x + gap) * (entry % 2) + 36, y + offset, statValueKind(stat));
         } else {
            Ui.drawFrame(g, Res.marks, 36, 0, 11, 11, 0, x + (120 - x + gap) * (entry % 2) + 24, y + offset);
            paintSlotItem(g, 0, x + (120 - x + gap) * (entry % 2) + 36, y + offset, statValueKind(stat));
         }

         if (entry % 2 != 0) {
            offset += 14;
         }
      }

   }

   private static void paintLevelBox(Graphics g, int x, int y, int member) {
      Ui.drawBox(g, x, y, 60, 20, 0);
      Ui.drawText(g, Res.texts[19], x + 5, y + 5, 3085102, 0);
      paintSlotItem(g, Data.levelOf(member), x + 5 + 36, y + 5, 0);
   }

   /**
    * A selected button uses box style 0 and color 3085102, and an unselected one style 2 and color
    * 15526577. The text is centred in the button.
    */
   private static void paintButton(Graphics g, int x, int y, int width, int textId, boolean selected) {
      Ui.drawBox(g, x, y, width, 20, selected ? 0 : 2);
      Ui.drawText(g, Res.texts[textId], x + (width >> 1), y + 11, selected ? 3085102 : 15526577, 3);
   }

   /**
    * Main stat with a trailing glyph. Items whose column 4 is 12 put the value at x + 84 instead
    * of x + 24.
    */
   private static void paintSlotName(Graphics g, int index, int x, int y) {
      Ui.drawText(g, Res.texts[Data.statIds[itemSlots[index][4]]], x, y, 3085102, 0);
      if (itemSlots[index][4] == 12) {
         paintSlotItem(g, itemSlots[index][5], x + 84, y, 2);
      } else {
         paintSlotItem(g, itemSlots[index][5], x + 24, y, 2);
      }

   }

   private static void paintSlotBonus(Graphics g, int index, int x, int y) {
      Ui.drawText(g, Res.texts[Data.statIds[itemSlots[index][4]]], x, y, 3085102, 0);
      paintSlotItem(g, itemSlots[index][5], x + 24, y, 1);
   }

   /**
    * Shop stat from itemStats columns 3 and 4. Kind 4 items get the trailing glyph and other kinds
    * the leading one.
    */
   private static void paintShopStat(Graphics g, int index, int x, int y) {
      short id = equipSlots[index][0];
      Ui.drawText(g, Res.texts[Data.statIds[Data.itemStats[id / 100][id % 100][3]]], x, y, 3085102, 0);
      if (id / 100 == 4) {
         paintSlotItem(g, Data.itemStats[id / 100][id % 100][4], x + 36, y, 2);
      } else {
         paintSlotItem(g, Data.itemStats[id / 100][id % 100][4], x + 36, y, 1);
      }

   }

   private static void paintCoins(Graphics g) {
      Ui.drawBox(g, 80, 238, 80, 20, 0);
      Ui.drawImage(g, Res.coin, 0, 90, 242, 0);
      Ui.drawDigits(g, Data.coins(), 130, 252, 2, 2, 33);
   }

   private static void paintBalance(Graphics g) {
      Ui.drawBox(g, 80, 236, 80, 20, 0);
      Ui.drawText(g, Res.texts[88], 90, 240, 3085102, 20);
      paintSlotItem(g, Data.essence(), 126, 240, 0);
   }

   private static void paintCoinBar(Graphics g, int y, int amount) {
      Ui.drawBox(g, 80, y, 80, 20, 0);
      Ui.drawImage(g, Res.coin, 0, 90, y + 4, 0);
      Ui.drawDigits(g, amount, 130, y + 14, 2, 2, 33);
   }

   private static void paintMemberHeader(Graphics g) {
      Ui.drawBox(g, 53, 83, 40, 50, 6);
      partyPanels[selectedIndex].paint(g);
      if (panelState == 0 && partySize > 1) {
         Ui.drawPointer(g, 53, 100, 40, animTick >> 3, false);
      }

      paintButton(g, 120, 83, 60, Data.names[partyIds[selectedIndex]], true);
      paintLevelBox(g, 43, 133, partyIds[selectedIndex]);
   }

   private static void paintIcon(Graphics g, int icon, int x, int y) {
      // frameImage is a grid six cells wide of 16-pixel cells. Icon 7 reads column 1, row 1 at
      // (16, 16), and the -8 offsets centre it on x, y.
      Ui.drawFrame(g, frameImage, icon % 6 << 4, icon / 6 << 4, 16, 16, 0, x - 8, y - 8);
   }

   // kind picks the glyphs drawn around the digits
   public static void paintSlotItem(Graphics g, int value, int x, int y, int kind) {
      // Kind 1 draws a leading glyph, 2 a trailing glyph, 3 both, 4 a different leading glyph, 5
      // digits next to the coin image, and anything else digits alone.
      y += 2;
      int digits;
      switch(kind) {
      case 1:
         Ui.drawFrame(g, Res.symbols[2], 77, 0, 7, 9, 0, x, y);
         Ui.drawDigits(g, value, x + 7, y, 2, 2, 0);
         break;
      case 2:
         digits = Ui.drawDigits(g, value, x, y, 2, 2, 0);
         // The trailing glyph is placed 6 pixels per digit from the value drawDigits returns. A
         // return of 2 puts it at x + 13.
         Ui.drawFrame(g, Res.symbols[2], 84, 0, 7, 9, 0, x + 1 + digits * 6, y);
         break;
      case 3:
         Ui.drawFrame(g, Res.symbols[2], 77, 0, 7, 9, 0, x, y);
         digits = Ui.drawDigits(g, value, x + 6, y, 2, 2, 0);
         Ui.drawFrame(g, Res.symbols[2], 84, 0, 7, 9, 0, x + 7 + digits * 6, y);
         break;
      case 4:
         Ui.drawFrame(g, Res.symbols[2], 91, 0, 7, 9, 0, x, y);
         Ui.drawDigits(g, value, x + 7, y, 2, 2, 0);
         break;
      case 5:
         Ui.drawDigits(g, value, x - 24, y, 2, 2, 20);
         Ui.drawImage(g, Res.coin, 0, x - 24 - 5, y - 1, 24);
         break;
      default:
         Ui.drawDigits(g, value, x, y, 2, 2, 0);
      }

   }

   /**
    * The cursor is drawn only when nothing else holds focus: Ui.busy is clear and neither overlay
    * is open.
    */
   private static void paintGuarded(Graphics g, int x, int y, int width, int height, int phase) {
      if (Ui.busy) {
         return;
      } else if (overlayOpen) {
         return;
      } else if (purchasePending) {
         return;
      } else {
         Ui.drawCursor(g, x, y, width, height, phase);
      }
   }

   /**
    * Hidden in sub-modes 3 and 5. A single tab is centred at x 102. Otherwise tabs are 35 pixels
    * wide from x 32, so tab 2 starts at 102, and the active one uses style 0 while the rest use 7.
    */
   private static void paintTabBar(Graphics g) {
      if (subMode != 5) {
         if (subMode != 3) {
            for(int tab = 0; tab < tabCount; ++tab) {
               if (tabCount == 1) {
                  Ui.drawBox(g, 102, 58, 35, 20, 0);
                  Ui.drawText(g, Res.texts[tabIds[tab]], 119, 68, 3085102, 3);
               } else {
                  Ui.drawBox(g, 32 + 35 * tab, 58, 35, 20, tab == cursor ? 0 : 7);
                  Ui.drawText(g, Res.texts[tabIds[tab]], 32 + 35 * tab + 17, 68, 3085102, 3);
               }
            }

         }
      }
   }

   /**
    * The paintSlotItem kind for a bonus value. Stats 4, 6, 8 and 9 get glyphs on both sides
    * (kind 3); all others get a leading glyph (kind 1).
    */
   private static int bonusValueKind(int stat) {
      switch(stat) {
      case 4:
      case 6:
      case 8:
      case 9:
         return 3;
      case 5:
      case 7:
      default:
         return 1;
      }
   }

   /**
    * Covers the same stats as bonusValueKind, but for totals: kind 2, trailing glyph only, for
    * stats 4, 6, 8 and 9, and plain digits for all others.
    */
   private static int statValueKind(int stat) {
      switch(stat) {
      case 4:
      case 6:
      case 8:
      case 9:
         return 2;
      case 5:
      case 7:
      default:
         return 0;
      }
   }

   /**
    * Every call in this class passes 0, which yields 3085102.
    */
   private static int textColor(int grade) {
      switch(grade) {
      case 1:
         return 218862;
      case 2:
         return 16743936;
      case 3:
         return 830464;
      case 4:
         return 13762815;
      default:
         return 3085102;
      }
   }

   /**
    * Column 9 of the stage row set to anything but -1 selects text 36, otherwise 35. This also
    * clears the save result.
    */
   private static void loadSaveText() {
      if (Game.stageTable[Game.stage][9] != -1) {
         saveTextId = 36;
      } else {
         saveTextId = 35;
      }

      saveDone = false;
   }

   /**
    * Scans rows 0 through Data.partyCount inclusive and keeps, in order, the values 0..2, which
    * are the character ids that the three-entry arrays here index. With panels, member 0 is placed
    * with mode 5 and the others with mode 1.
    */
   private static void loadParty(boolean withPanels, int x, int y) {
      partySize = 0;

      for(int slot = 0; slot <= Data.partyCount; ++slot) {
         if (Data.partyRows[slot] >= 0 && Data.partyRows[slot] <= 2) {
            partyIds[partySize] = Data.partyRows[slot];
            ++partySize;
         }
      }

      if (withPanels) {
         for(int member = 0; member < partySize; ++member) {
            partyPanels[member] = Panel.of(Res.panelIds[partyIds[member]]);
            partyPanels[member].place(x, y, member == 0 ? 5 : 1);
         }

      }
   }

   /**
    * Places the panel at index at the given spot with mode 5.
    */
   private static void placePortrait(int index, int x, int y) {
      for(int member = 0; member < partySize; ++member) {
         partyPanels[index].place(x, y, 5);
      }

   }

   /**
    * An owner of -1 belongs to no one and counts as present. Otherwise the member must be among
    * the first partySize ids.
    */
   private static boolean isInParty(int member) {
      if (member == -1) {
         return true;
      } else {
         for(int slot = 0; slot < partySize; ++slot) {
            if (partyIds[slot] == member) {
               return true;
            }
         }

         return false;
      }
   }

   /**
    * Builds a 13-entry total indexed by stat id: the main stat (column 4 gets column 5) plus
    * column 6 % 10 bonus pairs. Column 4 of 0 with 12, one bonus on stat 0 worth 3 and column 6 of
    * 11 gives stats[0] = 15. Empty rows give all zeros.
    */
   private static int[] statsOf(short[] item) {
      int[] stats = new int[13];
      if (item[0] > -1) {
         stats[item[4]] += item[5];

         for(int bonus = 0; bonus < item[6] % 10; ++bonus) {
            stats[item[7 + (bonus << 1)]] += item[8 + (bonus << 1)];
         }

         return stats;
      } else {
         return stats;
      }
   }

   static {
      // Starting values for the shared state. Lengths set here, such as ten levels and six stat
      // weights, bound the loops and cursors above.
      subMode = -1;
      cursor = 0;
      selectedIndex = 0;
      itemCursor = 0;
      scrollIndex = 0;
      rowCursor = 0;
      tabIds = null;
      tabCount = 0;
      animTick = 0;
      multiplier = 1;
      // Three rows, one per character id; the last three icons are the same for everyone.
      partIcons = new byte[][]{{0, 4, 5, 3}, {1, 4, 5, 3}, {2, 4, 5, 3}};
      itemSlots = new short[100][15];
      itemCount = 0;
      statTextIds = new int[]{23, 24, 26, 27, 25};
      menuIcons = new int[]{20, 21};
      statColumns = new byte[]{0, 1, 4, 5, 6};
      pageOffset = 0;
      kindTabIds = null;
      equipSlots = new short[100][2];
      equipCount = 0;
      listBase = 0;
      upgradeLevel = 0;
      // All three characters start with no cultivation level.
      levelByChar = new int[]{-1, -1, -1};
      upgradeCost = new int[]{10, 20, 30, 40, 50, 60, 70, 80, 90, 100};
      levelTextIds = new int[]{102, 103, 104, 105, 106, 107, 108, 109, 110, 111};
      levelNames = new String[]{"散人", "灵虚", "和合", "元婴", "空冥", "履霜", "渡劫", "寂灭", "大乘", "上仙"};
      message = null;
      // Six weights in stat-column order. Stat 4 gains nothing per level.
      statWeights = new int[]{30, 10, 60, 36, 0, 1};
      messageLines = null;
      mainMenuIds = new int[]{100, 101, 5, 6, 7, 8};
      saveDone = false;
      helpLine = 0;
      helpPositions = 0;
      helpVisible = 0;
      purchasePending = false;
      purchaseKind = -1;
      purchaseMax = 99;
      purchaseCount = 1;
      unitPrice = 1;
      purchaseTarget = 1;
      purchaseFlag = false;
      // Titles for purchase kinds 0, 1 and 2 in the quantity box.
      purchaseTitleIds = new int[]{16, 39, 40};
      overlayOpen = false;
      equipOverlay = false;
      enhanceOverlay = false;
      useOverlay = false;
      equipTarget = -1;
      choiceIds = null;
      choiceCursor = 0;
      choiceCount = 0;
      partyIds = new int[3];
      partySize = 0;
      partyPanels = new Panel[3];
   }
}
