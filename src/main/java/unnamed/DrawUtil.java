/*
 * Static helpers for a 240x320 MIDP screen. They draw clipped image regions, sheet tiles, text,
 * digit glyphs and framed panels. They also give random numbers, an integer power, string
 * splitting and PNG loading from a reordered resource format. Each clipped draw sets its own clip
 * and then resets it to 0,0,240,320, so callers can assume the full-screen clip afterwards. The
 * panel helpers build on drawNineSlicePanel and the two transform helpers.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DrawUtil {
   /**
    * TOP | LEFT (16 | 4) among the MIDP Graphics anchors.
    */
   public static int anchorTopLeft = 20;
   private static byte[] pngHeader = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82};
   private static byte[] pngTrailer = new byte[]{0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
   private static Random random = new Random(System.currentTimeMillis());

   static {
      // Draws a blank 1x1 image and reads its pixel back through DirectGraphics
      Image sourceImage = Image.createImage(1, 1);
      Image targetImage = Image.createImage(1, 1);
      Graphics targetGraphics = targetImage.getGraphics();
      int[] pixels = new int[1];
      targetGraphics.drawImage(sourceImage, 0, 0, anchorTopLeft);
      DirectGraphics directGraphics = DirectUtils.getDirectGraphics(targetGraphics);
      directGraphics.getPixels(pixels, 0, 1, 0, 0, 1, 1, 8888);
   }

   public static void drawTransformedRegion(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int transform, int dstX, int dstY) {
      // Sprite transforms 4 to 7 rotate by 90 or 270 degrees, so the drawn area is height wide and
      // width tall, and the clip is swapped to match.
      if (transform < 4) {
         graphics.setClip(dstX, dstY, width, height);
      } else {
         graphics.setClip(dstX, dstY, height, width);
      }

      graphics.drawRegion(image, srcX, srcY, width, height, transform, dstX, dstY, anchorTopLeft);
      graphics.setClip(0, 0, 240, 320);
   }

   public static void drawTileFromSheet(Graphics graphics, Image image, int index, int tileWidth, int tileHeight, int transform, int dstX, int dstY) {
      // Tiles are numbered row by row: a 64-pixel-wide sheet of 16x16 tiles has 4 per row, so
      // index 6 is column 2, row 1, with source (32,16).
      int tilesPerRow = image.getWidth() / tileWidth;
      int column = index % tilesPerRow;
      int row = index / tilesPerRow;
      int srcX = column * tileWidth;
      int srcY = row * tileHeight;
      drawTransformedRegion(graphics, image, srcX, srcY, tileWidth, tileHeight, transform, dstX, dstY);
   }

   public static void drawImageTransformed(Graphics graphics, Image image, int dstX, int dstY, int transform) {
      if (transform == 0) {
         graphics.setClip(dstX, dstY, image.getWidth(), image.getHeight());
         graphics.drawImage(image, dstX, dstY, anchorTopLeft);
      } else {
         drawTransformedRegion(graphics, image, 0, 0, image.getWidth(), image.getHeight(), transform, dstX, dstY);
      }

      graphics.setClip(0, 0, 240, 320);
   }

   public static int randomInRange(int min, int max) {
      // An empty range (max <= min) returns -1; otherwise the result is min plus the absolute
      // random draw modulo the span, e.g. min 5, max 8 and a draw of -10 give 5 + 10 % 3 = 6.
      return max <= min?-1:min + (Math.abs(random.nextInt()) % (max - min));
   }

   public static int randomBelow(int max, boolean positiveOnly) {
      // max 0 returns 0 to avoid division by zero. positiveOnly shifts unsigned by 1, clearing the
      // sign bit, so a draw of -7 with max 5 gives 4; without it the remainder is -2.
      return max == 0?0:(random.nextInt() >>> (positiveOnly?1:0)) % max;
   }

   public static int power(int base, int exp) {
      // Negative exponents return 0 and exp 0 returns 1; overflow wraps, e.g. power(2, 31) is
      // Integer.MIN_VALUE.
      if (exp < 0) {
         return 0;
      } else {
         int result = 1;

         for (int i = 0; i < exp; ++i) {
            result *= base;
         }

         return result;
      }
   }

   public static String[] split(String str, char delimiter) {
      int start = 0;
      Vector parts = new Vector();

      int pos;
      // Adjacent delimiters give empty parts, e.g. "a,,b" gives {"a", "", "b"}.
      while((pos = str.indexOf(delimiter, start)) != -1) {
         parts.addElement(str.substring(start, pos));
         start = pos + 1;
      }

      // The tail after the last delimiter is always added, so the result is never null and a
      // string without the delimiter gives one element.
      parts.addElement(str.substring(start));
      String[] arr = new String[parts.size()];
      parts.copyInto(arr);
      return arr;
   }

   public static short[] parseShortArray(String str, char delimiter) {
      // An empty string returns null, not an empty array.
      if (str.length() > 0) {
         // Always splits on a comma; spaces or values outside the short range make
         // Short.parseShort throw NumberFormatException, e.g. "1,-2" gives {1, -2}.
         String[] parts = split(str, ',');
         short[] values = new short[parts.length];

         for (int i = 0; i < values.length; ++i) {
            values[i] = Short.parseShort(parts[i]);
         }

         return values;
      } else {
         return null;
      }
   }

   public static void drawText(Graphics graphics, String text, int x, int y, int color) {
      graphics.setColor(color);
      // Anchor 0 means TOP | LEFT in MIDP; the color stays set on graphics after the call.
      graphics.drawString(text, x, y, 0);
   }

   public static void drawTextWithAlignment(Graphics graphics, String text, int x, int y, int color, int alignment) {
      graphics.setColor(color);
      graphics.drawString(text, x, y, alignment);
   }

   public static void drawDigitString(Graphics graphics, Image numberSheet, String numberStr, int startX, int y, int glyphWidth, int spacing) {
      for (int i = 0; i < numberStr.length(); ++i) {
         String digitStr = numberStr.substring(i, i + 1);
         // A one-character String's hashCode is its character code, e.g. '7' gives 55 and so digit
         // 7.
         int charCode = digitStr.hashCode();
         int digit;
         // the sheet holds 0-9 followed by '/'
         if (charCode == 47) {
            digit = 10;
         } else {
            digit = charCode - 48;
         }

         int drawX = startX + i * glyphWidth;
         graphics.setClip(drawX, y, glyphWidth, numberSheet.getHeight());
         // The whole sheet is shifted left by digit glyph widths, so only the wanted glyph falls
         // inside the clipped cell.
         graphics.drawImage(numberSheet, drawX - digit * glyphWidth, y, anchorTopLeft);
         graphics.setClip(0, 0, 240, 320);
      }

   }

   public static void drawNumber(Graphics graphics, Image numberSheet, int value, int x, int y, int glyphWidth, int spacing, boolean clip) {
      String valueStr;
      // '0' marks the tens place: below 10 it is the digit alone, 10 to 19 is '0' plus any units
      // (13 gives "03"), and from 20 it is the tens count, '0', then any units (23 gives "203", 30
      // gives "30").
      if (value < 10) {
         valueStr = Integer.toString(value);
      } else if (value < 20) {
         int units = value - 10;
         String suffix;
         if (units > 0) {
            suffix = Integer.toString(units);
         } else {
            suffix = "";
         }

         valueStr = "0" + suffix;
      } else {
         int units = value % 10;
         valueStr = Integer.toString(value / 10) + "0" + (units > 0?Integer.toString(units):"");
      }

      int spriteWidth = 18;    // width of each digit
      int spriteHeight = numberSheet.getHeight();

      for (int i = 0; i < valueStr.length(); ++i) {
         String digitStr = valueStr.substring(i, i + 1);
         int charCode = digitStr.hashCode();
         int glyph;
         // the sheet holds 1-9 followed by 0
         if (charCode == 48) {
            // '1' maps to glyph 0 and '0' to glyph 9, so "203" reads source x 18, 162 and 36.
            glyph = 9;
         } else {
            glyph = charCode - 49;
         }

         int srcX = spriteWidth * glyph;
         int dstX = x;
         // Glyphs stack downward 18 pixels apart at a fixed x.
         int dstY = i * 18 + y;
         graphics.drawRegion(numberSheet, srcX, 0, spriteWidth, spriteHeight, 0, dstX, dstY, 0);
      }
   }

   public static boolean rectsOverlap(int x, int y, int width, int height, int x2, int y2, int width2, int height2) {
      // Comparisons are inclusive, so rectangles that only touch along an edge overlap, e.g.
      // (0,0,10,10) and (10,0,5,5).
      return y2 + height2 >= y && y2 <= y + height && x2 + width2 >= x && x2 <= x + width;
   }

   public static byte[] readAllBytes(InputStream input) throws IOException {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      byte[] buffer = new byte[64];

      int read;
      while((read = input.read(buffer)) != -1) {
         output.write(buffer, 0, read);
      }

      byte[] bytes = output.toByteArray();
      output.close();
      // The caller's input is closed too and cannot be reused.
      input.close();
      return bytes;
   }

   public static Image loadPngResource(String path) {
      DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream(path));

      try {
         byte[] header = new byte[4];
         stream.readFully(header);
         // The first four bytes give the body length, big-endian; masking each byte with 255 stops
         // sign extension.
         int chunkLength = ((header[0] & 255) << 24) + ((header[1] & 255) << 16) + ((header[2] & 255) << 8) + (header[3] & 255);
         byte[] fullPng = new byte[pngHeader.length + chunkLength + pngTrailer.length];
         System.arraycopy(pngHeader, 0, fullPng, 0, pngHeader.length);
         System.arraycopy(pngTrailer, 0, fullPng, fullPng.length - pngTrailer.length, pngTrailer.length);
         int blockCount = chunkLength / 100;
         int remainder = chunkLength % 100;
         // Offset walks backward from the body's end, because the partial last block comes first
         // in the stream. For a 250-byte body: 50 bytes go into 216..265, then 116..215, then
         // 16..115.
         int offset = pngHeader.length + chunkLength;
         // the body is stored in 100-byte blocks in reverse order
         if (remainder != 0) {
            offset -= remainder;
            stream.readFully(fullPng, offset, remainder);
         }

         for (int i = blockCount - 1; i >= 0; --i) {
            offset -= 100;
            stream.readFully(fullPng, offset, 100);
         }

         stream.close();
         return Image.createImage(fullPng, 0, fullPng.length);
      } catch (Throwable e) {
         // Any failure, such as a short read (EOFException), is rethrown as the original throwable
         // without a throws clause.
         throw rethrow(e);
      }
   }

   public static void fillRectClipped(Graphics graphics, int color, int x, int y, int width, int height) {
      graphics.setClip(x, y, width, height);
      graphics.setColor(color);
      graphics.fillRect(x, y, width, height);
      graphics.setClip(0, 0, 240, 320);
   }

   public static void drawNineSlicePanel(Graphics graphics, Image panelImage, int x, int y, int cols, int rows, boolean skipCenter) {
      // panelImage is a 3x3 grid of 16-pixel tiles: corners sit at x and y of 0 or 32, edges
      // between them, and the fill at (16,16). cols and rows count tiles, so cols 4 and rows 3
      // give a 64x48 panel with top edge tiles at x+16 and x+32.
      int tileWidth = 16;
      int tileHeight = 16;
      graphics.setClip(x, y, cols << 4, rows << 4);
      graphics.drawRegion(panelImage, 0, 0, tileWidth, tileHeight, 0, x, y, 0); // top left corner

      int col;
      // With a count of 1 no edges are drawn and the opposite corners land on one spot.
      for (col = 0; col < cols - 2; ++col) {
         graphics.drawRegion(panelImage, 16, 0, tileWidth, tileHeight, 0, x + 16 * (col + 1), y, 0); // top edge
         graphics.drawRegion(panelImage, 16, 32, tileWidth, tileHeight, 0, x + 16 * (col + 1), y + 16 * (rows - 1), 0); // bottom edge
      }

      graphics.drawRegion(panelImage, 32, 0, tileWidth, tileHeight, 0, x + 16 * (cols - 1), y, 0); // top right corner

      int row;
      for (row = 0; row < rows - 2; ++row) {
         graphics.drawRegion(panelImage, 0, 16, tileWidth, tileHeight, 0, x, y + 16 * (row + 1), 0); // left edge
         graphics.drawRegion(panelImage, 32, 16, tileWidth, tileHeight, 0, x + 16 * (cols - 1), y + 16 * (row + 1), 0); // right edge
      }

      graphics.drawRegion(panelImage, 0, 32, tileWidth, tileHeight, 0, x, y + 16 * (rows - 1), 0); // bottom left
      graphics.drawRegion(panelImage, 32, 32, tileWidth, tileHeight, 0, x + 16 * (cols - 1), y + 16 * (rows - 1), 0); // bottom right

      // With skipCenter the interior keeps whatever was drawn there before, which drawPanel relies
      // on.
      if (!skipCenter) {
         for (col = 1; col < cols - 1; ++col) {
            for (row = 1; row < rows - 1; ++row) {
               graphics.drawRegion(panelImage, 16, 16, tileWidth, tileHeight, 0, x + (col << 4), y + (row << 4), 0);
            }
         }
      }

      graphics.setClip(0, 0, 240, 320);
   }

   /**
    * The window frame, then its band 6 pixels down: bandImage forms the left cap, and its mirror
    * (transform 2) forms the right cap. Middle tiles are added only when cols exceeds 13. Always
    * returns true.
    */
   public static boolean drawWindow(Graphics graphics, Image frameImage, Image bandImage, int x, int y, int cols, int rows) {
      // draw frame
      drawNineSlicePanel(graphics, frameImage, x, y, cols, rows, false);
      if (bandImage != null) {
         // draw the band inside the frame
         y += 6;
         int bandCols;
         if (cols > 13) {
            // Counts the middle tiles left between two caps of the band's width: cols 15 and a
            // 40-pixel band give 15 - 80 / 16 = 10.
            bandCols = cols - (bandImage.getWidth() << 1) / 16;

            for (int i = 0; i < bandCols; ++i) {
               drawTransformedRegion(graphics, bandImage, bandImage.getWidth() - 16, 0, 16, bandImage.getHeight(), 0, x + bandImage.getWidth() + (i << 4), y);
            }
         }

         // The caps are drawn after the middle tiles, so they sit on top at both ends.
         drawImageTransformed(graphics, bandImage, x, y, 0);
         drawImageTransformed(graphics, bandImage, x + cols * 16 - bandImage.getWidth(), y, 2);
      }

      return true;
   }

   public static void drawPanel(Graphics graphics, Image panelBg, Image arrow, int x, int y, int cols, int rows) {
      int col;
      int row;
      // The interior is filled here, so the frame that follows is drawn with skipCenter to avoid
      // drawing it twice.
      for (col = 0; col < cols; ++col) {
         for (row = 0; row < rows; ++row) {
            graphics.drawRegion(panelBg, 16, 16, 16, 16, 0, x + (col << 4), y + (row << 4), 0);
         }
      }

      drawNineSlicePanel(graphics, panelBg, x, y, cols, rows, true);
      if (arrow != null) {
         // The arrow appears as drawn at top-right; mirror (2) places it top-left, rotate 180 (3)
         // bottom-left, and mirror plus 180 (1) bottom-right.
         drawTransformedRegion(graphics, arrow, 0, 0, arrow.getWidth(), arrow.getHeight(), 2, x, y);
         drawImageTransformed(graphics, arrow, x + (cols << 4) - arrow.getWidth(), y, 0);
         drawTransformedRegion(graphics, arrow, 0, 0, arrow.getWidth(), arrow.getHeight(), 3, x, y + (rows << 4) - arrow.getHeight());
         drawTransformedRegion(graphics, arrow, 0, 0, arrow.getWidth(), arrow.getHeight(), 1, x + (cols << 4) - arrow.getWidth(), y + (rows << 4) - arrow.getHeight());
      }

   }

   /**
    * Under erasure the cast to T is unchecked, so the original throwable, checked or not, is
    * thrown as is. The RuntimeException return type only lets callers write throw rethrow(e).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
