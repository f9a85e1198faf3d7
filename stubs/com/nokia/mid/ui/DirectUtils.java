package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the Nokia UI API class of the same name, which no library available to the build
 * provides. It holds only what DrawUtil calls.
 */
public class DirectUtils {
   public static DirectGraphics getDirectGraphics(Graphics g) {
      return new DirectGraphics() {
         // Leaves pixels unchanged, unlike Nokia's, which fills them.
         public void getPixels(int[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format) {
         }
      };
   }
}
