/*
 * Parses /data.txt in two passes over the same lines: the first finds the highest level and
 * enemy-type index and counts the item lines so the arrays can be sized, the second fills them.
 * Lines with any other tag are ignored, and indices with no line keep 0 or null. readLines also
 * serves other text resources such as scripts.
 */
package unnamed;

import java.util.Vector;

/**
 * Tables read from /data.txt: exp per level, enemy drop lists, new-game gold and items; also the
 * shared reader of the plain text data files.
 */
public class DataTable {
   static int[] exp;
   static short[][] drops;
   static int startGold;
   static short[][] startItems;

   static void load() {
      String[] lines = readLines("/data.txt");
      int levels = 1;
      int types = 0;
      int items = 0;
      for (int i = 0; i < lines.length; i++) {
         String[] f = DrawUtil.split(lines[i], '|');
         if (f[0].equals("E")) {
            // An index needs index + 1 slots; example: a highest line "E|12|..." gives 13 entries.
            // Starting at 1 keeps one slot even with no E lines.
            levels = Math.max(levels, Integer.parseInt(f[1]) + 1);
         } else if (f[0].equals("D")) {
            types = Math.max(types, Integer.parseInt(f[1]) + 1);
         } else if (f[0].equals("I")) {
            items++;
         }
      }
      exp = new int[levels];
      drops = new short[types][];
      startItems = new short[items][];
      // The counter is reused as the write position for the second pass.
      items = 0;
      for (int i = 0; i < lines.length; i++) {
         String[] f = DrawUtil.split(lines[i], '|');
         if (f[0].equals("E")) {
            exp[Integer.parseInt(f[1])] = Integer.parseInt(f[2]);
         } else if (f[0].equals("D")) {
            drops[Integer.parseInt(f[1])] = DrawUtil.parseShortArray(f[2], ',');
         } else if (f[0].equals("G")) {
            startGold = Integer.parseInt(f[1]);
         } else if (f[0].equals("I")) {
            startItems[items++] = new short[]{Short.parseShort(f[1]), Short.parseShort(f[2])};
         }
      }
   }

   /**
    * The lines of a UTF-8 text resource, without blank lines and lines starting with '#'.
    */
   static String[] readLines(String path) {
      Vector lines = new Vector();
      try {
         String text = new String(DrawUtil.readAllBytes(DataTable.class.getResourceAsStream(path)), "UTF-8");
         int start = 0;
         while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
               end = text.length();
            }
            // trim also drops a '\r' left by CRLF line endings.
            String line = text.substring(start, end).trim();
            if (line.length() > 0 && line.charAt(0) != '#') {
               lines.addElement(line);
            }
            start = end + 1;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
      String[] result = new String[lines.size()];
      lines.copyInto(result);
      return result;
   }

   static int toInt(String s) {
      // An empty field reads as 0 instead of throwing.
      return s.length() == 0 ? 0 : Integer.parseInt(s);
   }
}
