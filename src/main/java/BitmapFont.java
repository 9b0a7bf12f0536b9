/*
 * Loads a bitmap font from a resource and serves its glyphs and metrics for measuring and drawing
 * text. loadFont reads the resource bytes once into a static buffer, takes the metrics from a
 * fixed header, and splits the body into per-character glyphs, where a glyph is a run of
 * x1,y1,x2,y2 byte strokes. getGlyph returns those strokes, adding a line stroke for underline or
 * strikethrough, and getCharWidth measures a glyph's width on first use and caches it. The
 * measuring methods add charSpacing after every character, and drawing goes through TextPainter
 * with this font and its colour.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * BitmapFont class for reading custom bitmap font data and writing to canvas.
 */
public final class BitmapFont{
	/**
	 * Read only inside loadFont, so it must be set before a font is loaded to have any effect.
	 */
	public static boolean stretchDiagonals = false;
	public int charSpacing = 2;
	public int yOffset;
	public int lineHeight;
	public int markerOffset;
	public int lineGap = 2;
	public int baseline;
	/**
	 * Indexed by character code minus 33, so '!' is glyph 0; space and control characters have no
	 * entry.
	 */
	private byte[][] glyphs;
	/**
	 * A zero entry means the width is not measured yet, so a glyph that measures 0 is measured
	 * again on every call.
	 */
	private int[] glyphWidths;
	public int spaceWidth;
	private final byte[] emptyGlyph = new byte[0];
	/**
	 * Shared by every instance; once filled, later loadFont calls parse these same bytes whatever
	 * resource name they pass.
	 */
	private static byte[] fontData = null;
	private TextPainter cache = new TextPainter();
	private int textColor = -1;

	/**
	 * Gets the glyph data for a given character, with an extra stroke
	 * appended for underline or strikethrough.
	 */
	public final byte[] getGlyph(char c, boolean underline, boolean strikethrough){
		if(c < ' '){
			return null;
		}
		if(c == ' '){
			return emptyGlyph;
		}
		int index;
		if((index = c - 33) >= glyphs.length){
			return null;
		}
		if(!strikethrough && !underline){
			return glyphs[index];
		}
		byte[] glyph = glyphs[index];
		// one stroke for each line, the strikethrough first
		byte[] modifiedGlyph = new byte[glyph.length + (strikethrough && underline ? 8 : 4)];
		System.arraycopy(glyph, 0, modifiedGlyph, 0, glyph.length);
		if(strikethrough){
			// Strikethrough runs from -charSpacing to width - charSpacing at height markerOffset;
			// each value is cast to a byte.
			modifiedGlyph[glyph.length] = (byte)(0 - charSpacing);
			modifiedGlyph[glyph.length + 1] = (byte)markerOffset;
			modifiedGlyph[glyph.length + 2] = (byte)(getCharWidth(c) - charSpacing);
			modifiedGlyph[glyph.length + 3] = (byte)markerOffset;
		}
		if(underline){
			modifiedGlyph[modifiedGlyph.length - 4] = (byte)(0 - charSpacing);
			modifiedGlyph[modifiedGlyph.length - 3] = (byte)((lineHeight - baseline) + yOffset);
			modifiedGlyph[modifiedGlyph.length - 2] = (byte)(getCharWidth(c) + charSpacing);
			modifiedGlyph[modifiedGlyph.length - 1] = (byte)((lineHeight - baseline) + yOffset);
		}
		return modifiedGlyph;
	}

	// Width of a glyph, measured over the x coordinates of its strokes
	private static int measureGlyphWidth(byte[] glyph){
		// maxX starts at 0, so the span is measured from 0 whenever every x is positive; x values
		// 2 and 5 give minX 2, maxX 5, width 3. An empty glyph gives 0.
		byte minX = glyph.length > 0 ? glyph[0] : 0;
		byte maxX = 0;
		for(int i = 0; i < glyph.length; i += 2){
			if(glyph[i] < minX){
				minX = glyph[i];
			}
			if(glyph[i] > maxX){
				maxX = glyph[i];
			}
		}
		return maxX - minX;
	}

	/**
	 * Gets the width of a given character.
	 */
	public final int getCharWidth(char c){
		if(c == ' '){
			return spaceWidth;
		}
		int index;
		if((index = c - 33) < 0 || index >= glyphs.length){
			return 0;
		}
		if(glyphWidths[index] > 0){
			return glyphWidths[index];
		}
		int width = measureGlyphWidth(glyphs[index]);
		glyphWidths[index] = width;
		return width;
	}

	/**
	 * Loads the bitmap font data from a named resource and sets up glyph data and metrics.
	 */
	public static final BitmapFont loadFont(String resourceName){
		try{
			BitmapFont obj = new BitmapFont();
			if(fontData == null){
				fontData = loadFontData(resourceName);
			}
			ByteArrayInputStream bis = new ByteArrayInputStream(fontData);
			DataInputStream channel = new DataInputStream(bis);
			// The header is 18 bytes: nine single bytes, some of them skipped, then two ints, then
			// one skipped byte.
			channel.readByte();
			obj.lineHeight = channel.readByte();
			channel.readByte();
			obj.baseline = channel.readByte();
			obj.spaceWidth = channel.readByte();
			obj.markerOffset = channel.readByte();
			channel.readByte();
			obj.yOffset = channel.readByte();
			channel.readByte();
			int dataLength = channel.readInt();
			int charCount = channel.readInt();
			channel.readByte();
			byte[] d = new byte[dataLength];
			obj.glyphs = new byte[charCount][];
			obj.glyphWidths = new int[charCount];
			channel.read(d);
			channel.close();
			bis.close();
			int glyphStart = 0;
			int index = 0;
			// Glyphs are separated by the byte 127
			for(int i = 0; i < d.length; ++i){
				// The inner loop stops on the 127 separator, and the outer ++i steps past it; a
				// body with no final separator still yields its last glyph. More glyphs than
				// charCount throws, and the catch below returns null.
				while(i < d.length && d[i] != 127){
					i++;
				}
				byte[] glyph = new byte[i - glyphStart];
				System.arraycopy(d, glyphStart, glyph, 0, glyph.length);
				glyphStart = i + 1;
				if(stretchDiagonals){
					// Lengthen one-pixel diagonal strokes
					for(int q = 0; q < glyph.length; q += 4){
						// Matches a stroke one pixel apart in x whose end is one pixel lower, then
						// pushes its end point one pixel further along the same diagonal, so
						// (0,0)-(1,1) becomes (0,0)-(2,2).
						if((Math.abs(glyph[q] - glyph[q + 2]) == 1) && ((glyph[q + 1] - glyph[q + 3]) == -1)){
							if(glyph[q] < glyph[q + 2]){
								glyph[q + 2]++;
								if(glyph[q + 1] < glyph[q + 3]){
									glyph[q + 3]++;
								}else{
									glyph[q + 1]--;
								}
							}else{
								if(glyph[q + 3] < glyph[q + 1]){
									glyph[q + 1]--;
								}else{
									glyph[q + 3]++;
								}
								glyph[q + 2]--;
							}
						}
					}
				}
				obj.glyphs[index] = glyph;
				index++;
			}
			return obj;
		}catch(Exception e){
		}
		return null;
	}

	private int measureRange(String text, int startIndex, int length){
		if(text == null){
			return 0;
		}
		int totalWidth = 0;
		int endIndex = startIndex + length;
		// The range is clamped to the text's end, so an oversized length only measures what
		// exists.
		if(text.length() < endIndex){
			endIndex = text.length();
		}
		for(int i = startIndex; i < endIndex; ++i){
			totalWidth += getCharWidth(text.charAt(i)) + charSpacing;
		}
		return totalWidth;
	}

	private int measureString(String text){
		if(text == null){
			return 0;
		}
		int totalWidth = 0;
		int length = text.length();
		for(int i = 0; i < length; ++i){
			totalWidth += getCharWidth(text.charAt(i)) + charSpacing;
		}
		return totalWidth;
	}

	/**
	 * Measures the pixel width of a string; bold text adds one pixel per character.
	 */
	public final int measureText(String text, int flags){
		int boldOffset = 0;
		if((flags & 0x1000000) != 0){
			// Bold adds one pixel per character, matching the extra pixel drawn for bold glyphs.
			boldOffset = text.length();
		}
		return measureString(text) + boldOffset;
	}

	/**
	 * Draws text at a given position.
	 */
	public final int drawText(Graphics g, int x, int y, String text, int graphicsFlag){
		// Position relative to the bottom of the line
		if(0 != (graphicsFlag & 0x10000000)){
			// Flag 0x10000000 treats y as the bottom of the line by moving it up one lineHeight.
			y -= lineHeight;
			System.out.println(new StringBuffer().append("Height").append(lineHeight).toString());
		}
		TextPainter.draw(g, text, x, y, this, graphicsFlag, textColor);
		return 1;
	}

	/**
	 * Gets the width of an int-coded character.
	 */
	public final int getIntCharWidth(int charCode){
		return getCharWidth((char)charCode);
	}

	/**
	 * Measures the width of a string prefix.
	 */
	public final int measurePrefix(String text, int prefixLength){
		int width = 0;
		// A prefix length below 1 measures the whole string.
		if(prefixLength < 1){
			width = measureString(text);
		}else{
			width = measureRange(text, 0, prefixLength);
		}
		return width;
	}

	/**
	 * Sets the text colour.
	 */
	public final void setTextColor(int textColor){
		this.textColor = textColor;
	}

    private static byte[] loadFontData(String filename){
        // The leading "/" makes the path absolute. The first pass counts the bytes by skipping
        // through the stream, and a second stream then reads that many bytes; any exception is
        // ignored.
        InputStream stream = (filename = new StringBuffer().append("/").append(filename).toString()).getClass().getResourceAsStream(filename);
        DataInputStream dataStream = new DataInputStream(stream);
        int size = 0;
        try{
            size = (int)dataStream.skip(2147483647L);
            dataStream.close();
        }catch(Exception exception){
        }
        stream = filename.getClass().getResourceAsStream(filename);
        DataInputStream stream1 = new DataInputStream(stream);
        byte[] buffer = new byte[size];
        try{
            stream1.readFully(buffer, 0, size);
            stream1.close();
        }catch(Exception exception){
        }
        return buffer;
    }
}
