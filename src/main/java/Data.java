/**
 * The game's state, catalogue and rules that the cultivation screen reads and changes. Members are
 * 0..2. Stat ids: 0 attack, 1 defence, 2 HP, 3 MP, 4 critical %, 5 speed, 6 dodge %, 7 accuracy,
 * 8 life steal %, 9 thorns %, and on potions 10 HP in % of the maximum, 11 MP in %, 12 revive.
 * Bag and worn rows follow the inventory layout described at CultivateScreen.itemSlots.
 */
public final class Data {
   /**
    * Text id of each member's name.
    */
   public static final int[] names = {44, 45, 46};
   /**
    * Each member's name as a String.
    */
   public static final String[] memberNames = {"云天", "青萝", "石磊"};
   public static short[][] baseStats;
   public static short[][] maxStats;
   /**
    * Current stats; column 2 is HP and 3 MP.
    */
   public static short[][] current;
   /**
    * The piece each member wears on each part 0..3 (id -1 empty).
    */
   public static short[][][] equipTable;
   public static final short[][] inventory = new short[100][];
   /**
    * Member ids of the party in slots 0..partyCount; -1 marks an empty slot.
    */
   public static int[] partyRows;
   public static int partyCount;
   /**
    * Names per kind: 0 weapons, 1 armour, 2 boots, 3 charms, 4 potions.
    */
   public static final String[][] itemNames = {
      {"青锋剑", "玄铁剑", "碧玉扇", "紫竹杖", "屠龙刀"},
      {"布衣", "锁子甲", "天蚕衣"},
      {"草鞋", "踏云靴"},
      {"玉佩", "护身符"},
      {"金创药", "回气丹", "大还丹", "凝神丹", "还魂丹", "九转丹"}};
   /**
    * Catalogue rows, one column before the inventory layout: owner, level, quantity, main stat,
    * its value, bonus field, then the bonus pairs.
    */
   public static final short[][][] itemStats = {
      {{-1, 1, 1, 0, 20, 0}, {-1, 8, 1, 0, 45, 11, 4, 5}, {1, 5, 1, 0, 35, 0}, {2, 5, 1, 0, 40, 0}, {-1, 30, 1, 0, 120, 12, 4, 10, 8, 5}},
      {{-1, 1, 1, 1, 8, 0}, {-1, 6, 1, 1, 25, 0}, {-1, 10, 1, 1, 40, 11, 6, 5}},
      {{-1, 1, 1, 5, 2, 0}, {-1, 6, 1, 5, 6, 11, 6, 3}},
      {{-1, 1, 1, 3, 20, 0}, {-1, 6, 1, 2, 60, 0}},
      {{-1, 0, 1, 2, 100, 0}, {-1, 0, 1, 3, 60, 0}, {-1, 0, 1, 10, 50, 0}, {-1, 0, 1, 11, 50, 0}, {-1, 0, 1, 12, 100, 0}, {-1, 0, 1, 2, 300, 0}}};
   /**
    * Text id of each stat id.
    */
   public static final int[] statIds = {23, 24, 28, 29, 26, 27, 25, 30, 31, 34, 28, 29, 41};
   /**
    * The stats compared for each equipment kind.
    */
   public static final byte[][] statKeys = {{0, 4, 7, 8}, {1, 2, 6, 9}, {5, 6, 1, 2}, {3, 2, 5, 4}};
   public static final int statCount = 4;
   /**
    * Shop rows: item id and unit price.
    */
   public static final short[][] shopRows = {
      {0, 100}, {1, 300}, {4, 5000}, {100, 60}, {101, 200}, {102, 400}, {200, 40}, {201, 180},
      {300, 80}, {301, 150}, {400, 20}, {401, 30}, {402, 80}, {403, 80}, {404, 150}, {405, 60}};
   public static final int shopRowCount = shopRows.length;
   private static int[] levels;
   private static int coins;
   private static int essence;

   /**
    * The state a new game starts in.
    */
   public static void newGame() {
      levels = new int[]{10, 8, 12};
      baseStats = new short[][]{{30, 15, 300, 120, 5, 12, 5, 10, 0, 0, 0, 0, 0}, {25, 12, 260, 160, 8, 15, 8, 12, 0, 0, 0, 0, 0}, {35, 18, 340, 100, 3, 10, 3, 8, 0, 0, 0, 0, 0}};
      maxStats = new short[3][13];
      current = new short[3][13];
      equipTable = new short[][][]{{row(0), row(100), row(200), row(300)}, {row(0), row(100), row(200), row(-1)}, {row(0), row(100), row(-1), row(-1)}};
      // id and count pairs; potion 405 starts at 0 held
      int[] bag = {400, 5, 401, 3, 402, 2, 403, 2, 404, 1, 405, 0, 1, 1, 2, 1, 3, 1, 4, 1, 101, 1, 201, 1, 301, 1};

      for(int slot = 0; slot < inventory.length; ++slot) {
         inventory[slot] = row(slot < bag.length / 2 ? bag[slot * 2] : -1);
         inventory[slot][3] = (short)(slot < bag.length / 2 ? bag[slot * 2 + 1] : 0);
      }

      partyRows = new int[]{0, 1, -1};
      partyCount = 2;
      coins = 500;
      essence = 60;

      for(int member = 0; member < 3; ++member) {
         recalc(member);
         System.arraycopy(maxStats[member], 0, current[member], 0, 13);
      }

      // member 0 is low on MP and member 1 has fallen
      current[0][3] = 40;
      current[1][2] = 0;
   }

   /**
    * One piece of item id in the inventory layout; id -1 gives an empty row.
    */
   private static short[] row(int id) {
      short[] row = new short[15];
      row[0] = (short)id;
      if (id > -1) {
         System.arraycopy(itemStats[id / 100][id % 100], 0, row, 1, itemStats[id / 100][id % 100].length);
      }

      return row;
   }

   /**
    * The member's level, which a piece's required level is checked against.
    */
   public static int levelOf(int member) {
      return levels[member];
   }

   /**
    * Maximum stats: base stats plus the main stat and bonus pairs of every worn piece. Current HP
    * and MP are kept within them.
    */
   public static void recalc(int member) {
      short[] max = maxStats[member];
      System.arraycopy(baseStats[member], 0, max, 0, max.length);

      for(int part = 0; part < 4; ++part) {
         short[] piece = equipTable[member][part];
         if (piece[0] > -1) {
            max[piece[4]] += piece[5];

            for(int bonus = 0; bonus < piece[6] % 10; ++bonus) {
               max[piece[7 + (bonus << 1)]] += piece[8 + (bonus << 1)];
            }
         }
      }

      for(int stat = 2; stat < 4; ++stat) {
         if (current[member][stat] > max[stat]) {
            current[member][stat] = max[stat];
         }
      }
   }

   /**
    * Puts the piece listed at index of CultivateScreen.itemSlots on the member's part (id / 100);
    * the piece worn there goes back in the bag.
    */
   public static void equip(int member, int index) {
      short[] row = find(index);
      short[] piece = new short[15];
      System.arraycopy(row, 0, piece, 0, 15);
      piece[3] = 1;
      take(row, 1);
      short[] worn = equipTable[member][piece[0] / 100];
      equipTable[member][piece[0] / 100] = piece;
      if (worn[0] > -1) {
         put(worn, 1, true);
      }

      recalc(member);
   }

   /**
    * Applies the potion listed at index of CultivateScreen.itemSlots to the member: its main stat
    * 2 or 3 raises HP or MP by its value, 10 or 11 by its value in % of the maximum, and 12 revives
    * to full HP. A used-up row stays in the bag at 0 held.
    */
   public static void useItem(int member, int index) {
      short[] row = find(index);
      switch(row[4]) {
      case 2:
      case 3:
         raise(member, row[4], row[5]);
         break;
      case 10:
      case 11:
         raise(member, row[4] - 8, maxStats[member][row[4] - 8] * row[5] / 100);
         break;
      case 12:
         raise(member, 2, maxStats[member][2]);
      }

      --row[3];
   }

   private static void raise(int member, int stat, int amount) {
      int value = current[member][stat] + amount;
      current[member][stat] = (short)(value > maxStats[member][stat] ? maxStats[member][stat] : value);
   }

   /**
    * Takes count of the item listed at index of CultivateScreen.itemSlots out of the bag, for a
    * discard or a sale. A row that reaches 0 is removed.
    */
   public static void removeItem(int index, int count) {
      take(find(index), count);
   }

   private static void take(short[] row, int count) {
      row[3] -= count;
      if (row[3] <= 0) {
         row[0] = -1;
      }
   }

   /**
    * Puts count of item id in the bag from its catalogue row; with stack set they join a row of
    * the same item.
    */
   public static void addItem(int id, int count, boolean stack) {
      put(row(id), count, stack);
   }

   private static void put(short[] item, int count, boolean stack) {
      int free = -1;

      for(int slot = inventory.length - 1; slot >= 0; --slot) {
         if (stack && same(inventory[slot], item, true)) {
            inventory[slot][3] += count;
            return;
         }

         if (inventory[slot][0] == -1) {
            free = slot;
         }
      }

      if (free > -1) {
         System.arraycopy(item, 0, inventory[free], 0, 15);
         inventory[free][3] = (short)count;
      }
   }

   /**
    * The bag row that CultivateScreen.itemSlots[index] was copied from.
    */
   private static short[] find(int index) {
      for(int slot = 0; slot < inventory.length; ++slot) {
         if (same(inventory[slot], CultivateScreen.itemSlots[index], false)) {
            return inventory[slot];
         }
      }

      return null;
   }

   private static boolean same(short[] row, short[] item, boolean anyCount) {
      for(int column = 0; column < 15; ++column) {
         if (row[column] != item[column] && (column != 3 || !anyCount)) {
            return false;
         }
      }

      return true;
   }

   /**
    * How many of item id the bag holds.
    */
   public static int heldCount(int id) {
      int held = 0;

      for(int slot = 0; slot < inventory.length; ++slot) {
         if (inventory[slot][0] == id) {
            held += inventory[slot][3];
         }
      }

      return held;
   }

   /**
    * True when the bag has fewer than rows empty rows.
    */
   public static boolean lacksRoom(int rows) {
      for(int slot = 0; slot < inventory.length; ++slot) {
         if (inventory[slot][0] == -1 && --rows <= 0) {
            return false;
         }
      }

      return true;
   }

   public static int coins() {
      return coins;
   }

   public static void addCoins(int amount) {
      coins += amount;
   }

   public static int essence() {
      return essence;
   }

   public static void addEssence(int amount) {
      essence += amount;
   }
}
