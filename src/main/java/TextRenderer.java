import javax.microedition.lcdui.Graphics;

/**
 * Handles text rendering, measurement and wrapping for the game.
 * Renders text using customized font files.
*/
public final class TextRenderer {

	// Characters considered as delimiters for word wrapping.
	private static final char[] DELIMITERS = { ' ', ',', ';', '.', '!', '?', '-' };
	
	/**
	 * setColor ignores the high byte, so the shadow is drawn black.
	 */
	public static int SHADOW_COLOR = 0xFF000000;

	/**
	 * Draws a single character glyph
	 * 
	 * @param graphics The graphics context
	 * @param c The character to draw
	 * @param font The font containing the character
	 * @param x X-coordinate for drawing
	 * @param y Y-coordinate for drawing
	 * @param graphicsFlags Flags for text styling (shadow, etc.)
	 * @return The width of the drawn character
	 */
	private static final int drawChar(Graphics graphics, char c, BitmapFont font, int x, int y, long graphicsFlags){
		// Flag bits: 0x2000000 underline, 0x4000000 strikethrough, 0x1000000 bold, 0x100 shadow.
		boolean isUnderlined = (graphicsFlags & 0x2000000L) != 0;
		boolean isStrikethrough = (graphicsFlags & 0x4000000L) != 0;
		drawGlyph(graphics, font.getGlyph(c, isUnderlined, isStrikethrough), graphicsFlags, x, y);
		// Bold characters are one pixel wider
		return font.getCharWidth(c) + font.charSpacing + ((graphicsFlags & 0x1000000L) != 0 ? 1 : 0);
	}

	/**
	 * Renders a character glyph with optional shadow effect and bold styling.
	 * The glyph is made up of a series of line strokes which are drawn in sequence.
	 * 
	 * @param graphics The graphics context for drawing
	 * @param glyph The byte array containing line stroke data for the character
	 * @param graphicsFlags Flags that control text styling like bold and shadow
	 * @param x The x-coordinate where the character should be drawn
	 * @param y The y-coordinate where the character should be drawn
	 */
	private static final void drawGlyph(Graphics graphics, byte[] glyph, long graphicsFlags, int x, int y){
		
		// Exit if the glyph data is null
		if (glyph == null ) {
			return;
		}
		// If shadow is enabled
		if((graphicsFlags & 0x100L) != 0){
			// Set the color to shadow color
			int currentColor = graphics.getColor();
			// The shadow is drawn before the glyph so the glyph lands on top; the colour is
			// restored afterwards.
			graphics.setColor(SHADOW_COLOR);

			// If bold is enabled
			if((graphicsFlags & 0x1000000L) != 0){
				// Draw the shadow
				drawStrokes(graphics, x + 1, y + 2, glyph);
				// A bold glyph is drawn at x and x+1, so its shadow is drawn at both offsets too.
				drawStrokes(graphics, x + 2, y + 2, glyph);
			}else{
				// Draw the shadow
				drawStrokes(graphics, x + 1, y + 1, glyph);
			}
			
			// Reset the color
			graphics.setColor(currentColor);
		}
		
		// If bold is enabled
		if((graphicsFlags & 0x1000000L) != 0){
			// Draw the bold glyph
			drawStrokes(graphics, x + 1, y, glyph);
		}
		// Draw the regular glyph
		drawStrokes(graphics, x, y, glyph);
	}

	/**
	 * Draws character glyph strokes by interpreting the point data in the byte array. 
	 * Each stroke consists of two points (x1,y1,x2,y2) that define a line segment.
	 * 
	 * @param graphics The graphics context for drawing
	 * @param x Base x-coordinate offset
	 * @param y Base y-coordinate offset 
	 * @param glyph Byte array containing point data for each line stroke
	 */
	private static final void drawStrokes(Graphics graphics, int x, int y, byte[] glyph){
		// Cases fall through, one stroke each. For 13 strokes the loop draws 2 and cases 11 to 1
		// draw the rest. Leftover bytes short of a stroke are never drawn.
		int i = -1;
		int iterations = glyph.length >> 2;
		switch(glyph.length >> 2){
			case 0:
				break;
			default:
				for(;iterations > 11; iterations--){
					graphics.drawLine(x + glyph[++i], y + glyph[++i], x + glyph[++i], y + glyph[++i]);
				}
			case 11:
				graphics.drawLine(x + glyph[++i], y + glyph[++i], x + glyph[++i], y + glyph[++i]);
			case 10:
				graphics.drawLine(x + glyph[++i], y + glyph[++i], x + glyph[++i], y + glyph[++i]);
			case 9:
				graphics.drawLine(x + glyph[++i], y + glyph[++i], x + glyph[++i], y + glyph[++i]);
			case 8:
				graphics.drawLine(x + glyph[++i], y + glyph[++i], x + glyph[++i], y + glyph[++i]);
			case 7:
				graphics.drawLine(x + glyph[++i], y + glyph[++i], x + glyph[++i], y + glyph[++i]);
			case 6:
				graphics.drawLine(x + glyph[++i], y + glyph[++i], x + glyph[++i], y + glyph[++i]);
			case 5:
				graphics.drawLine(x + glyph[++i], y + glyph[++i], x + glyph[++i], y + glyph[++i]);
			case 4:
				graphics.drawLine(x + glyph[++i], y + glyph[++i], x + glyph[++i], y + glyph[++i]);
			case 3:
				graphics.drawLine(x + glyph[++i], y + glyph[++i], x + glyph[++i], y + glyph[++i]);
			case 2:
				graphics.drawLine(x + glyph[++i], y + glyph[++i], x + glyph[++i], y + glyph[++i]);
			case 1:
				graphics.drawLine(x + glyph[++i], y + glyph[++i], x + glyph[++i], y + glyph[++i]);
		}
	}

	/**
	 * Draws a range of characters from a string using the specified font.
	 * 
	 * @param graphics The graphics context to draw with
	 * @param font The font to use for rendering
	 * @param text The string to draw from
	 * @param start The starting index of characters to draw
	 * @param count Number of characters to draw
	 * @param x The x-coordinate to start drawing at
	 * @param y The y-coordinate to start drawing at
	 * @param graphicsFlags Flags controlling text rendering style
	 */
	private static void drawTextRange(Graphics graphics, BitmapFont font, String text, int start, int count, int x, int y, long graphicsFlags){
		int i = start;
		int end = start + count;
		for(;i < end; i++){
			// Each character moves x by its advance, which includes the bold pixel.
			x += drawChar(graphics, text.charAt(i), font, x, y, graphicsFlags);
		}
	}

	/**
	 * Draws a whole string on one line, without wrapping.
	 * 
	 * @param graphics The graphics context to draw with, its color already set
	 * @param font The font to use for rendering
	 * @param text The string to draw
	 * @param x The x-coordinate to start drawing at
	 * @param y The y-coordinate to start drawing at
	 * @param graphicsFlags Flags controlling text rendering style
	 */
	public static final void drawText(Graphics graphics, BitmapFont font, String text, int x, int y, long graphicsFlags){
		drawTextRange(graphics, font, text, 0, text.length(), x, y, graphicsFlags);
	}

	/**
	 * Draws all the visible wrapped lines of text that fit within the graphics clipping area.
	 * Each line's positioning (left, right, center aligned) is determined by the provided flags.
	 * 
	 * @param graphics The graphics context used for drawing
	 * @param font The bitmap font containing the character definitions
	 * @param text The string containing the full text to display
	 * @param chars The array containing end positions ([0]) and widths ([1]) of each line
	 * @param start The first line to draw
	 * @param end The last line to draw (exclusive)
	 * @param x The starting x coordinate of the text block
	 * @param y The starting y coordinate of the text block
	 * @param width The width of the text block for center alignment
	 * @param flags Flags controlling text alignment and style
	 */
	public static final void drawWrappedLines(Graphics graphics, BitmapFont font, String text, int[][] chars, int start, int end, int x, int y, int width, long flags){
		int textX = x; // X-coordinate for drawing each line, resets per line
		int textY = y; // Y-coordinate for drawing each line, increments per line
		int clipY = graphics.getClipY(); // Y-coordinate of the clipping region
		int clipBottom = clipY + graphics.getClipHeight(); // Bottom edge of the clipping region

		// Arrays for line end positions and line widths
		int ends[] = chars[0];   // ends[i] holds the end character index of line i
		int widths[] = chars[1]; // widths[i] holds the pixel width of line i
		int startCharIndex = 0;  // starting character index for the current line

		// The first line starts where the preceding line ends
		if(start > 0){
			// ends[i] is the exclusive end of line i. After a newline break, the next line starts
			// on the newline character, which draws nothing but still advances by charSpacing.
			startCharIndex = ends[start - 1];
		}
		for(int i = start; i < end; i++){
			// Exit loop early if the line would fall below the clipping region
			if(textY > clipBottom){
				return;
			}
			// Calculate horizontal position based on text alignment flags
			if((flags & 0x10000L) != 0){
				// Center the text horizontally in the width
				textX = (width - widths[i] >> 1) + x;
			}else if((flags & 0x80000L) != 0){
				// Right-align the text
				textX = width - widths[i] + x;
			}else{
				// Left-align the text
				textX = x;
			}
			// Only draw lines that reach into the clipping region
			if(textY + font.lineHeight > clipY){
				drawTextRange(graphics, font, text, startCharIndex, ends[i] - startCharIndex, textX, textY, flags);
			}
			startCharIndex = ends[i];

			// Move to the next line's vertical position
			textY += font.lineHeight + font.lineGap;
		}
	}

	/**
	 * Checks if a character is a delimiter
	 */
	private static boolean isDelimiter(char c) {
		for (int j = 0; j < DELIMITERS.length; j++) {
			if (c == DELIMITERS[j]) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Wraps text into lines based on the given parameters.
	 * Returns an array of line boundaries and line widths.
	 *
	 * @param text The text to be wrapped
	 * @param font The font used to render the text
	 * @param maxWidth The maximum line width allowed
	 * @param graphicsFlags Flags controlling the fonts graphicsFlags
	 * @return A 2D array where [0] contains line boundary positions and [1] contains line widths.
	 */
	public static final int[][] wrapLines(String text, BitmapFont font, int maxWidth, int graphicsFlags) {
		// Null text or a width of 5 or less gives two empty arrays, so there are no lines.
		if (text == null || maxWidth <= 5) {
			return new int[2][0];
		}

		ObjectList lineBoundaries = new ObjectList();
		ObjectList lineWidths = new ObjectList();

		int currentWidth = 0;
		int lineStart = 0;
		int spacing = font.charSpacing;

		// Bold characters are one pixel wider
		if ((graphicsFlags & 0x1000000) != 0) {
			spacing += 1;
		}

		int length = text.length();
		for (int i = 0; i < length; i++) {
			char c = text.charAt(i);

			// A newline ends the line at its own index, and its width is not added.
			if (c == '\n' || c == '\r') {
				lineBoundaries.add(new Integer(i));
				lineWidths.add(new Integer(currentWidth));
				lineStart = i + 1;
				currentWidth = 0;
			} else {
				// Width includes spacing after every character, bold adding 1 each.
				currentWidth += font.getCharWidth(c) + spacing;
				if (currentWidth > maxWidth) {
					int overflowWidth = currentWidth;
					boolean foundDelimiter = false;
					// This backs up toward lineStart, dropping character j+1 each step, so
					// currentWidth becomes the width up to and including j. A delimiter at
					// lineStart itself is never used.
					for (int j = i - 1; j > lineStart; j--) {
						currentWidth -= (font.getCharWidth(text.charAt(j + 1)) + spacing);
						if (isDelimiter(text.charAt(j))) {
							int boundary = j + 1;
							if (boundary >= length) {
								boundary = j;
							}
							lineWidths.add(new Integer(currentWidth));
							lineBoundaries.add(new Integer(boundary));
							// Scanning resumes at the boundary, because the loop's i++ follows.
							i = boundary > 0 ? boundary - 1 : boundary;
							lineStart = boundary;
							currentWidth = 0;
							foundDelimiter = true;
							break;
						}
					}

					// No delimiter found: break before the overflowing character,
					// or after it when it is wider than a whole line by itself
					if (!foundDelimiter) {
						// The line ends before the overflowing character, which is scanned again.
						// If it was the first character on the line, it gets a line of its own.
						int lineWidth = overflowWidth;
						if (i > lineStart) {
							lineWidth -= (font.getCharWidth(text.charAt(i)) + spacing);
							i--;
						}
						lineWidths.add(new Integer(lineWidth));
						lineBoundaries.add(new Integer(i + 1));
						lineStart = i + 1;
						currentWidth = 0;
					}
				}
			}
		}

		// Add the last line
		lineWidths.add(new Integer(currentWidth));
		lineBoundaries.add(new Integer(length));
		int[][] result = new int[2][lineBoundaries.getSize()];
		for (int i = 0; i < lineBoundaries.getSize(); i++) {
			result[0][i] = ((Integer)lineBoundaries.get(i)).intValue();
			result[1][i] = ((Integer)lineWidths.get(i)).intValue();
		}

		lineWidths.clear();
		lineBoundaries.clear();

		return result;
	}
}
