/*
 * Loads the skill table into parallel static arrays indexed by skill id, and derives per-level
 * values from {skillId, level} entries. Each row of /skill.txt splits on '|' into 17 fields. The
 * row's own id, not its line position, picks the slot, so the arrays are sized by line count and
 * ids must lie below it. skillIds then refers to BattleUnit's array as it stands when load runs.
 * MP cost, power and rate grow linearly from level 1.
 */
package unnamed;

/**
 * The skill table read from /skill.txt. A skill entry is {skillId, level}.
 */
public class Skill {
   static final int ATTACK = 0;
   static final int ULTIMATE = 3;
   static final int ENEMY_SIDE = 0;

   static String[] names;
   static short[][] skillIds;
   static int[] category;
   static int[] type;
   static boolean[] single;
   static int[] side;
   static int[] mp;
   static int[] mpPerLv;
   static int[] power;
   static int[] powerPerLv;
   static int[] effect;
   static int[] effectPerLv;
   static int[] rate;
   static int[] upCost;
   static boolean[] field;
   static boolean[] hidden;
   static String[] descriptions;

   static void load() {
      String[] lines = DataTable.readLines("/skill.txt");
      int n = lines.length;
      names = new String[n];
      category = new int[n];
      type = new int[n];
      single = new boolean[n];
      side = new int[n];
      mp = new int[n];
      mpPerLv = new int[n];
      power = new int[n];
      powerPerLv = new int[n];
      effect = new int[n];
      effectPerLv = new int[n];
      rate = new int[n];
      upCost = new int[n];
      field = new boolean[n];
      hidden = new boolean[n];
      descriptions = new String[n];
      for (int i = 0; i < n; i++) {
         String[] f = DrawUtil.split(lines[i], '|');
         // An id at or above the number of lines throws ArrayIndexOutOfBoundsException. A repeated
         // id overwrites the earlier row.
         int id = Integer.parseInt(f[0]);
         names[id] = f[1];
         category[id] = DataTable.toInt(f[2]);
         type[id] = DataTable.toInt(f[3]);
         // A flag is true only for the exact text "1".
         single[id] = f[4].equals("1");
         side[id] = DataTable.toInt(f[5]);
         mp[id] = DataTable.toInt(f[6]);
         mpPerLv[id] = DataTable.toInt(f[7]);
         power[id] = DataTable.toInt(f[8]);
         powerPerLv[id] = DataTable.toInt(f[9]);
         effect[id] = DataTable.toInt(f[10]);
         effectPerLv[id] = DataTable.toInt(f[11]);
         rate[id] = DataTable.toInt(f[12]);
         upCost[id] = DataTable.toInt(f[13]);
         field[id] = f[14].equals("1");
         hidden[id] = f[15].equals("1");
         descriptions[id] = f[16];
      }
      skillIds = BattleUnit.skillIds;
   }

   /** Level 0 (not learned yet) counts as level 1. */
   static int level(short[] entry) {
      return entry[1] > 1 ? entry[1] : 1;
   }

   static int getMpCost(short[] entry) {
      // Example: mp 30, mpPerLv 5 at level 3 gives 30 + 5 × 2 = 40 MP.
      return mp[entry[0]] + mpPerLv[entry[0]] * (level(entry) - 1);
   }

   static int getPowerPercent(short[] entry) {
      return power[entry[0]] + powerPerLv[entry[0]] * (level(entry) - 1);
   }

   static int getUpgradeCost(short[] entry) {
      // Uses the raw level rather than level(), so a level-0 entry costs upCost once and a level-2
      // entry costs three times it.
      return upCost[entry[0]] * (entry[1] + 1);
   }

   static String getDescription(short[] entry) {
      return descriptions[entry[0]];
   }

   static int getRate(short[] entry) {
      // Rises a fixed 5 per level above 1; for example, rate 20 at level 4 gives 35.
      return rate[entry[0]] + 5 * (level(entry) - 1);
   }

   static boolean isFieldUsable(short id) {
      return field[id];
   }
}
