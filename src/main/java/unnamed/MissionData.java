package unnamed;

import java.util.Vector;

/**
 * Missions read from /mission.txt: the main story missions (shown by progress) and the accepted
 * side missions, each an int[] {missionId, counter} in entries.
 */
public class MissionData {
   static Vector entries;
   static int progress;
   private static int[] kind;
   private static String[] names;
   private static String[] descriptions;
   private static int[] needItem;
   private static int[] needCount;
   private static short[][] rewardItems;
   private static int[] rewardGold;

   static void load() {
      String[] lines = DataTable.readLines("/mission.txt");
      // Arrays are sized by the line count, so ids must run 0..n-1. A larger id throws.
      int n = lines.length;
      kind = new int[n];
      names = new String[n];
      descriptions = new String[n];
      needItem = new int[n];
      needCount = new int[n];
      rewardItems = new short[n][];
      rewardGold = new int[n];
      for (int i = 0; i < n; i++) {
         String[] f = DrawUtil.split(lines[i], '|');
         int id = Integer.parseInt(f[0]);
         kind[id] = DataTable.toInt(f[1]);
         names[id] = f[2];
         descriptions[id] = f[3];
         needItem[id] = DataTable.toInt(f[4]);
         needCount[id] = DataTable.toInt(f[5]);
         rewardItems[id] = DrawUtil.parseShortArray(f[6], ',');
         rewardGold[id] = DataTable.toInt(f[7]);
      }
      entries = new Vector();
      progress = 0;
   }

   static int count() {
      return entries.size();
   }

   /** The main mission row plus one row per active side mission. */
   static int getSlotCount() {
      return 1 + entries.size();
   }

   /** The progress-th main mission, -1 if there is none. */
   private static int mainMission() {
      // Main missions are those of kind 0, counted in id order. progress picks the n-th one; past
      // the last one there is none.
      int n = progress;
      for (int i = 0; i < kind.length; i++) {
         if (kind[i] == 0) {
            if (n == 0) {
               return i;
            }
            n--;
         }
      }
      return -1;
   }

   static String getCurrentMissionName() {
      int m = mainMission();
      return m < 0 ? "" : names[m];
   }

   static String getCurrentMissionDescription() {
      int m = mainMission();
      return m < 0 ? "" : descriptions[m];
   }

   static String getSubMissionName(int i) {
      // An index past the end gives an empty string.
      return i < entries.size() ? names[((int[]) entries.elementAt(i))[0]] : "";
   }

   static String getSubMissionDetail(int i) {
      return i < entries.size() ? descriptions[((int[]) entries.elementAt(i))[0]] : "";
   }

   private static int find(int id) {
      for (int i = 0; i < entries.size(); i++) {
         if (((int[]) entries.elementAt(i))[0] == id) {
            return i;
         }
      }
      return -1;
   }

   static void acceptMission(short id) {
      // A mission already active is not added twice. Its counter starts at 0.
      if (find(id) < 0) {
         entries.addElement(new int[]{id, 0});
      }
   }

   /**
    * True if the mission is active and the needed items are held. Then it is also completed: the
    * items are taken, the entry is removed and the reward items and gold are given.
    */
   static boolean tryComplete(short id) {
      int i = find(id);
      // A mission with needItem below 0 and needCount 0 passes: a negative id is held 0 times and
      // removing it is ignored.
      if (i < 0 || Inventory.getItemCount((short) needItem[id]) < needCount[id]) {
         return false;
      }
      // Needed items are taken before rewards are given, so a reward of the same item is not
      // consumed.
      Inventory.addItemCount((short) needItem[id], (short) -needCount[id]);
      entries.removeElementAt(i);
      if (rewardItems[id] != null) {
         for (int k = 0; k < rewardItems[id].length; k++) {
            // One of each listed reward. addItemCount caps the count at 99, so any excess is lost.
            Inventory.addItemCount(rewardItems[id][k], (short) 1);
         }
      }
      Inventory.addGold(rewardGold[id]);
      return true;
   }

   /** The names of the reward items, null if there are none. */
   static String[] getRewardItems(short id) {
      if (rewardItems[id] == null) {
         return null;
      }
      String[] result = new String[rewardItems[id].length];
      for (int k = 0; k < result.length; k++) {
         result[k] = Inventory.getItemName(rewardItems[id][k]);
      }
      return result;
   }

   static int getRewardGold(short id) {
      return rewardGold[id];
   }
}
