/*
 * Parses a map resource line by line into two tile layers, a passability grid and trigger tiles,
 * then draws the visible part of either layer scrolled by offsetX and offsetY. load starts from a
 * 15×20 grid of 16 px tiles, so a 'bg' or 'fg' block is read with whatever size line came before
 * it. Passability is built from the background layer alone, after all lines are read, and
 * isPassable and isFree only read it. Drawing skips empty tiles (-1) and does nothing while the
 * tileset or the layer is missing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A level map read from a text resource: size, tileset, blocked tile ids, a background and a foreground
 * layer of one character per tile ('.' empty, else a base-36 tile id), and trigger tiles with their scripts.
 */
public class TileMap {
   /** Scroll position in px (GameView writes -cameraX, -cameraY plus the shake). */
   public short offsetX;
   public short offsetY;
   public int columns;
   public int rows;
   public int tileWidth;
   public int tileHeight;
   public int pixelWidth;
   public int pixelHeight;
   public int[] triggerTiles;
   public String[] triggerScripts;
   /** Background and foreground tile ids; freed during battles. */
   public byte[][] mapLayers;
   /** The tileset image; freed during battles. */
   public Image tileset;
   private boolean[] passable;
   private int viewW;
   private int viewH;

   public TileMap(String path, int viewW, int viewH, boolean f) {
      this.viewW = viewW;
      this.viewH = viewH;
      load(path, f);
   }

   public void load(String path, boolean f) {
      GameView.mapFile = path;
      columns = 15;
      rows = 20;
      tileWidth = 16;
      tileHeight = 16;
      mapLayers = new byte[2][];
      tileset = null;
      String blocked = "";
      // Triggers collect here, at most 40, and are trimmed to the actual count after parsing.
      int[] tiles = new int[40];
      String[] scripts = new String[40];
      int triggers = 0;
      String[] lines = DataTable.readLines(path);
      for (int i = 0; i < lines.length; i++) {
         String[] w = DrawUtil.split(lines[i], ' ');
         if (w[0].equals("size")) {
            columns = Integer.parseInt(w[1]);
            rows = Integer.parseInt(w[2]);
            tileWidth = Integer.parseInt(w[3]);
            tileHeight = Integer.parseInt(w[4]);
         } else if (w[0].equals("tileset")) {
            tileset = GameView.loadImage(w[1], 0);
         } else if (w[0].equals("block")) {
            // Keeps the whole line plus a trailing space, so every id in it, the last included, is
            // enclosed in spaces for the later indexOf search. A second block line replaces the
            // first.
            blocked = lines[i] + " ";
         } else if (w[0].equals("bg") || w[0].equals("fg")) {
            byte[] layer = new byte[columns * rows];
            for (int r = 0; r < rows; r++) {
               // Consumes the next rows lines as the layer body, moving the outer loop index past
               // them. Each of those lines needs at least columns characters.
               String row = lines[++i];
               for (int c = 0; c < columns; c++) {
                  char ch = row.charAt(c);
                  // '.' becomes -1, and a base-36 digit gives 0..35, for example 'a' gives 10 and
                  // 'z' gives 35. Character.digit also returns -1 for any other character, which
                  // makes that tile empty too.
                  layer[r * columns + c] = (byte) (ch == '.' ? -1 : Character.digit(ch, 36));
               }
            }
            mapLayers[w[0].equals("bg") ? 0 : 1] = layer;
         } else if (w[0].equals("trigger")) {
            // A trigger line reads column, row, script and is stored as the flat index row ×
            // columns + col. For example, col 3 and row 2 on a 15-column map give 33.
            tiles[triggers] = Integer.parseInt(w[2]) * columns + Integer.parseInt(w[1]);
            scripts[triggers++] = w[3];
         }
      }
      pixelWidth = columns * tileWidth;
      pixelHeight = rows * tileHeight;
      triggerTiles = new int[triggers];
      triggerScripts = new String[triggers];
      System.arraycopy(tiles, 0, triggerTiles, 0, triggers);
      System.arraycopy(scripts, 0, triggerScripts, 0, triggers);
      passable = new boolean[columns * rows];
      for (int i = 0; i < passable.length; i++) {
         // Without a bg layer every tile is passable. Otherwise a tile is blocked when its id,
         // wrapped in spaces, occurs in the block line.
         passable[i] = mapLayers[0] == null || blocked.indexOf(" " + mapLayers[0][i] + " ") < 0;
      }
   }

   public boolean isPassable(int col, int row) {
      // Anything outside the grid counts as blocked.
      return col >= 0 && row >= 0 && col < columns && row < rows && passable[row * columns + col];
   }

   public boolean isFree(int px, int py) {
      // Negative pixels are rejected before dividing, because integer division would round -1..-15
      // to tile 0.
      return px >= 0 && py >= 0 && isPassable(px / tileWidth, py / tileHeight);
   }

   public void drawBackground(Graphics g, int x, int y) {
      drawLayer(g, 0, x, y);
   }

   public void drawForeground(Graphics g, int x, int y) {
      drawLayer(g, 1, x, y);
   }

   private void drawLayer(Graphics g, int index, int x, int y) {
      if (tileset == null || mapLayers == null || mapLayers[index] == null) {
         return;
      }
      byte[] layer = mapLayers[index];
      // Covers from the tile under the scroll offset across the view plus two extra tiles, clamped
      // to the map. For example, offsetX 40 with 16 px tiles and a 240 px view gives columns 2 up
      // to 19.
      int c0 = Math.max(0, offsetX / tileWidth);
      int r0 = Math.max(0, offsetY / tileHeight);
      int c1 = Math.min(columns, c0 + viewW / tileWidth + 2);
      int r1 = Math.min(rows, r0 + viewH / tileHeight + 2);
      for (int r = r0; r < r1; r++) {
         for (int c = c0; c < c1; c++) {
            int t = layer[r * columns + c];
            if (t >= 0) {
               // Each tile is placed relative to x, y and shifted back by the scroll offset.
               DrawUtil.drawTileFromSheet(g, tileset, t, tileWidth, tileHeight, 0,
                     x - offsetX + c * tileWidth, y - offsetY + r * tileHeight);
            }
         }
      }
   }
}
