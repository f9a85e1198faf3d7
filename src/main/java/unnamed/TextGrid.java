/*
 * Paints a list of text rows inside a panel sized from the row count and width.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Rows of text: the intro poem and captions (drawn by GameView.drawTitle), the loading tip and the
 * message box (paint).
 */
public class TextGrid {
   public String[] items;
   public int x;
   public int top;
   public int rows;
   public int columns;
   public int width;
   public int cellHeight;
   public int spacing;

   public TextGrid(String[] items, int x, int top, int rows, int columns, int width) {
      this.items = items;
      this.x = x;
      this.top = top;
      this.rows = rows;
      this.columns = columns;
      this.width = width;
      this.cellHeight = GameView.fontHeight;
      this.spacing = 2;
   }

   public void paint(Graphics g) {
      // Rows sit cellHeight + 2 px apart. The panel starts 16 px above and left of the text, with
      // a size in 16 px units: width/16 + 2 across and rows × pitch / 16 + 3 down.
      int pitch = this.cellHeight + this.spacing;
      DrawUtil.drawPanel(g, GameView.battleUiImage, null, this.x - 16, this.top - 16, (this.width >> 4) + 2,
            (this.rows * pitch >> 4) + 3);
      // Every item is drawn, one pitch apart, even when there are more items than rows.
      for (int i = 0; i < this.items.length; i++) {
         DrawUtil.drawText(g, this.items[i], this.x, this.top + i * pitch, 0);
      }
   }
}
