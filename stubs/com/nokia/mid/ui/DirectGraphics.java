package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API interface of the same name, which no library available to the
 * build provides. It holds only what DrawUtil calls.
 */
public interface DirectGraphics {
   void getPixels(int[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format);
}
