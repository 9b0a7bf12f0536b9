/*
 * Draws a string with a BitmapFont, either as wrapped lines or as one line aligned in a box with
 * an optional background fill. The public draw passes a width and height of 0 and background
 * colour 0, so alignment works from the text's own width around x.
 */
import javax.microedition.lcdui.Graphics;

public final class TextPainter {
   private static void drawText(Graphics g, String text, int x, int y, BitmapFont font, int flags, int color) {
        g.setColor(color);
      TextRenderer.drawText(g, font, text, x, y, flags);
   }

   private static void drawTextBlock(Graphics g, String text, int x, int y, int width, int height, BitmapFont font, int flags, int color, int bgColor) {
      // Bit 4 wraps the text to width and draws the wrapped lines from 0 to lines[0].length.
      if ((flags & 4) != 0) {
         int[][] lines = TextRenderer.wrapLines(text, font, width, flags);
         g.setColor(color);
         TextRenderer.drawWrappedLines(g, font, text, lines, 0, lines[0].length, x, y, width, flags);
      } else {
         int alignedX = alignX(text, x, width, font, flags);
         int alignedY = alignY(y, height, font, flags);
         // 0xFF00FF as background colour means no background fill
         if ((flags & 1) != 0 && (bgColor & 16777215) != 16711935) {
            // Bit 256 fills the full box; otherwise the fill is one pixel smaller in each
            // direction.
            if ((flags & 256) != 0) {
               fillRectColor(g, alignedX, alignedY, width, height, bgColor);
            } else {
               fillRectColor(g, alignedX, alignedY, width - 1, height - 1, bgColor);
            }
         }

         drawText(g, text, alignedX, alignedY, font, flags, color);
      }
   }

   private static int alignY(int y, int height, BitmapFont font, int flags) {
      // With a height of 20 and a lineHeight of 8, for example, y moves down by 6.
      if ((flags & 131072) != 0) {
         y += (height - font.lineHeight) / 2;
      }

      return y;
   }

   private static int alignX(String text, int x, int width, BitmapFont font, int flags) {
      // 589824 is the centre bit 65536 and the right bit 524288 combined.
      if ((flags & 589824) != 0) {
         int textWidth = font.measureText(text, flags);
         // Clamping to a positive width keeps the offset from going negative.
         if (width > 0 && textWidth > width) {
            textWidth = width;
         }

         // With width 0, a 40-pixel string moves left by 20 when centred and by 40 when
         // right-aligned.
         if ((flags & 65536) != 0) {
            x += (width - textWidth) / 2;
         } else if ((flags & 524288) != 0) {
            x += width - textWidth;
         }
      }

      return x;
   }

   public static final void draw(Graphics g, String text, int x, int y, BitmapFont font, int flags, int color) {
      drawAnchored(g, text, x, y, font, flags, color, 0);
   }

   private static void drawAnchored(Graphics g, String text, int x, int y, BitmapFont font, int flags, int color, int bgColor) {
      drawTextBlock(g, text, x, y, 0, 0, font, flags, color, bgColor);
   }

   private static void fillRectColor(Graphics g, int x, int y, int width, int height, int color) {
      g.setColor(color);
      g.fillRect(x, y, width, height);
   }
}
