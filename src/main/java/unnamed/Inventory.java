package unnamed;

/**
 * The item table read from /item.txt and the bag: one {itemId, count} row per item id, kept
 * compacted and sorted by category then id; an empty row is {0, -1}. Also holds the gold.
 */
public class Inventory {
   /**
    * One row per item id, so the bag always has a free row for any item not yet held.
    */
   static short[][] items;
   static String[] itemNames;
   static int[] category;
   static int[] type;
   static int[] price;
   static int[] hp;
   static int[] mp;
   static int[] heroMask;
   /** Per item: atk, def, hp, mp, str, agi, int, luk, crit, dodge; null for none. */
   static short[][] bonus;
   static boolean[] hasNextLevel;
   static int[] matId;
   static int[] matCount;
   static int[] points;
   static int[] title;
   /** Per title item: AP cost of attack, item, skill; null for none. */
   static short[][] costs;
   static String[] descriptions;
   private static int gold;

   static void load() {
      String[] lines = DataTable.readLines("/item.txt");
      // The table is sized by the largest id plus one, so ids may be sparse and in any order.
      int n = 0;
      for (int i = 0; i < lines.length; i++) {
         n = Math.max(n, Integer.parseInt(lines[i].substring(0, lines[i].indexOf('|'))) + 1);
      }
      itemNames = new String[n];
      category = new int[n];
      type = new int[n];
      price = new int[n];
      hp = new int[n];
      mp = new int[n];
      heroMask = new int[n];
      bonus = new short[n][];
      hasNextLevel = new boolean[n];
      matId = new int[n];
      matCount = new int[n];
      points = new int[n];
      title = new int[n];
      costs = new short[n][];
      descriptions = new String[n];
      // Ids with no line keep these defaults: empty name and text, category 2, type 20, price 1.
      for (int i = 0; i < n; i++) {
         itemNames[i] = "";
         descriptions[i] = "";
         category[i] = 2;
         type[i] = 20;
         price[i] = 1;
      }
      for (int i = 0; i < lines.length; i++) {
         String[] f = DrawUtil.split(lines[i], '|');
         int id = Integer.parseInt(f[0]);
         itemNames[id] = f[1];
         category[id] = DataTable.toInt(f[2]);
         type[id] = DataTable.toInt(f[3]);
         price[id] = DataTable.toInt(f[4]);
         hp[id] = DataTable.toInt(f[5]);
         mp[id] = DataTable.toInt(f[6]);
         heroMask[id] = DataTable.toInt(f[7]);
         bonus[id] = DrawUtil.parseShortArray(f[8], ',');
         hasNextLevel[id] = f[9].equals("1");
         matId[id] = DataTable.toInt(f[10]);
         matCount[id] = DataTable.toInt(f[11]);
         points[id] = DataTable.toInt(f[12]);
         title[id] = DataTable.toInt(f[13]);
         costs[id] = DrawUtil.parseShortArray(f[14], ',');
         descriptions[id] = f[15];
      }
      items = new short[n][2];
      clear();
   }

   /**
    * Row 0 is {0, -1}; findRow and matches skip any row with a count below 0, so the 0 id there
    * never counts as item 0.
    */
   private static void clear() {
      for (int r = 0; r < items.length; r++) {
         items[r][0] = 0;
         items[r][1] = -1;
      }
   }

   /** New game: empty bag, start gold and items. */
   static void reset() {
      // Clear first so the start items are the whole bag, not added to an old one.
      clear();
      gold = DataTable.startGold;
      for (int i = 0; i < DataTable.startItems.length; i++) {
         addItemCount(DataTable.startItems[i][0], DataTable.startItems[i][1]);
      }
   }

   static int getGold() {
      return gold;
   }

   static void setMoney(int n) {
      gold = n;
   }

   static void addGold(int n) {
      gold += n;
   }

   /** Adds n (negative to pay); refuses and returns false if the gold would drop below 0. */
   static boolean spendGold(int n) {
      if (gold + n < 0) {
         return false;
      }
      gold += n;
      return true;
   }

   /**
    * Rows with count -1 are skipped, so an empty row never matches id 0.
    */
   private static int findRow(short id) {
      for (int r = 0; r < items.length; r++) {
         if (items[r][1] >= 0 && items[r][0] == id) {
            return r;
         }
      }
      return -1;
   }

   /** Adds n of the item (negative removes), at most 99 held; ids below 0 are ignored. */
   static void addItemCount(short id, short n) {
      if (id < 0) {
         return;
      }
      int row = findRow(id);
      if (row >= 0) {
         // The sum is done in int, so it cannot wrap a short before the cap. For example, 95 + 10
         // gives 99, and 3 - 5 empties the row.
         int count = Math.min(99, items[row][1] + n);
         if (count <= 0) {
            items[row][0] = 0;
            items[row][1] = -1;
         } else {
            items[row][1] = (short) count;
         }
      } else if (n > 0) {
         row = 0;
         while (items[row][1] >= 0) {
            row++;
         }
         items[row][0] = id;
         items[row][1] = (short) Math.min(99, n);
      }
      // Restores the sorted, compacted order that getItemAt and the lists depend on.
      compact();
   }

   /** Drops rows with no items and sorts the rest by category, then id. */
   private static void compact() {
      // Insertion sort in place. Row r is read before any shift, and shifts only write rows below
      // n, which is never past r, so no unread row is overwritten.
      int n = 0;
      for (int r = 0; r < items.length; r++) {
         // A count of 0 is dropped as well as -1.
         if (items[r][1] > 0) {
            short id = items[r][0];
            short count = items[r][1];
            int p = n++;
            while (p > 0 && (category[items[p - 1][0]] > category[id] || category[items[p - 1][0]] == category[id] && items[p - 1][0] > id)) {
               items[p][0] = items[p - 1][0];
               items[p][1] = items[p - 1][1];
               p--;
            }
            items[p][0] = id;
            items[p][1] = count;
         }
      }
      for (int r = n; r < items.length; r++) {
         items[r][0] = 0;
         items[r][1] = -1;
      }
   }

   static int getItemCount(short id) {
      int row = findRow(id);
      return row < 0 ? 0 : items[row][1];
   }

   private static boolean matches(short[] row, int filter, boolean byCategory, int hero) {
      short id = row[0];
      // By category the hero is ignored. By type the item must also be wearable by that hero.
      return id >= 0 && row[1] >= 0 && (filter == -1 || filter == (byCategory ? category[id] : type[id])) && (byCategory || canEquip(id, hero));
   }

   /**
    * The id of the n-th row of list whose category (byCategory) or type equals filter (-1: any);
    * by type only items the hero can equip count. -1 if there is none.
    */
   static short getItemAt(short[][] list, int n, int filter, boolean byCategory, int hero) {
      for (int r = 0; r < list.length; r++) {
         if (matches(list[r], filter, byCategory, hero)) {
            if (n == 0) {
               return list[r][0];
            }
            n--;
         }
      }
      return -1;
   }

   /** Rows in the bag of category cat (-1: all). */
   static int getListSize(int cat) {
      int count = 0;
      for (int r = 0; r < items.length; r++) {
         // The hero argument is unused when filtering by category.
         if (matches(items[r], cat, true, 0)) {
            count++;
         }
      }
      return count;
   }

   /** Rows in the bag the hero can wear in equipment slot slot. */
   static int countEquipable(int slot, int hero) {
      int count = 0;
      for (int r = 0; r < items.length; r++) {
         if (matches(items[r], slot, false, hero)) {
            count++;
         }
      }
      return count;
   }

   /** The row index in list of the n-th item the hero can wear in slot, -1 if none. */
   static int findEquipIndex(short[][] list, int n, int hero, int slot) {
      for (int r = 0; r < list.length; r++) {
         if (matches(list[r], slot, false, hero)) {
            if (n == 0) {
               return r;
            }
            n--;
         }
      }
      return -1;
   }

   static boolean canEquip(short id, int hero) {
      // Bit number hero of the mask. For example, mask 5 allows heroes 0 and 2.
      return (heroMask[id] & 1 << hero) != 0;
   }

   /** After equipment changes: compacts the bag and cuts HP and MP down to the new maxima. */
   static void rebuildStats() {
      compact();
      for (int i = 0; i < GameView.party.length; i++) {
         BattleUnit unit = GameView.party[i];
         if (unit != null) {
            // stats[1] is HP and stats[5] is MP. Only lowered, never raised, so a smaller maximum
            // takes effect at once.
            unit.stats[1] = Math.min(unit.stats[1], unit.getMaxHp());
            unit.stats[5] = Math.min(unit.stats[5], unit.getMaxMp());
         }
      }
   }

   static int getCategory(short id) {
      return category[id];
   }

   static int getItemType(short id) {
      return type[id];
   }

   static int getHpRestore(short id) {
      return hp[id];
   }

   static int getMpRestore(short id) {
      return mp[id];
   }

   static int getItemValueLow(short id) {
      // Reads the same hp column as getHpRestore.
      return hp[id];
   }

   static int getItemValueHigh(short id) {
      return mp[id];
   }

   static int itemValue(short id) {
      return price[id];
   }

   static String getItemName(int id) {
      // A negative id gives an empty name, but getItemDescription gives null.
      return id < 0 ? "" : itemNames[id];
   }

   static String getItemDescription(short id) {
      return id < 0 ? null : descriptions[id];
   }

   static int getMaterialId(short id) {
      return matId[id];
   }

   static int getRequiredPoints(short id) {
      return points[id];
   }
}
