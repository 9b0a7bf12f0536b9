import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 *	General-purpose widget with a child hierarchy and keyboard focus navigation.
 *
 *	Initialize fonts with Widget.initResources.
 */

public class Widget
{

	/**
	 * Widgets created without a parent; paintAll paints them in this order and destroyAll empties
	 * the list.
	 */
	static protected Vector rootWidgets = new Vector();
	/**
	 * Receives events when dispatchEvent is given a null widget; changed only by setCurrent and
	 * restoreCurrent.
	 */
	static private Widget activeWidget;
	/**
	 * Holds earlier active widgets, each at most once, so that restoreCurrent can hand focus back;
	 * destroy removes dead widgets from it.
	 */
	static private Stack focusHistory = new Stack();

	static public int defaultTextColor = 0xffffff;

	public Widget parent;
	public int widgetId, x, y, width, height, flags;

	protected Vector children = new Vector();
	private Image image = null;

	public String text = null;
	protected BitmapFont font = null, focusFont = null;
	/**
	 * backColor 0xff00ff means "no fill": paintSelf skips the background rectangle for that value.
	 */
	protected int scrollColor, backColor = 0xff00ff, focusColor;
	/**
	 * Pairs of start and end character indexes, one pair per wrapped line, followed by a pair
	 * whose first entry is the widest line width.
	 */
	protected int[] lineOffsets;
	/**
	 * For image widgets these hold the drawing offset subtracted from x and y; for text widgets
	 * textOffsetX is the maximum line count passed to wrapText.
	 */
	public int textOffsetX, lineCount = 0;

	/**
	 * The child that receives forwarded keys and focus events in a frame; it is chosen by activate
	 * and moved by moveFocus.
	 */
	protected Widget subFocus = null;
	private Widget scrollTarget = null;
	public int keyCommand = -1;
	private boolean pressed;
	protected boolean active = false;
	/**
	 * contentHeight is the wrapped text height, never less than the box height; scrollOffset is
	 * how far the text is shifted up; scrollSpeed is pixels per updateScroll tick, where 0 means
	 * stopped and 1 means auto-scroll.
	 */
	private int contentHeight, scrollOffset;
	private int scrollSpeed;

	//	temp. message data...
	static private Widget infoWidget = null;
	/**
	 * Counts the trailing dots of the wait message from 1 to 4.
	 */
	static private int dotsPhase = 0;

	//	font data...
	static private int fontCount = 0;
	static private String[] fontFiles;

	static private int fontVariantCount = 0;
	static private int[] fontColors;
	static private int[] fontStyles;
	static private BitmapFont[] fonts;

	/**
	 * Holds the whole container most recently read by openResource, which the returned stream
	 * reads from.
	 */
	private static byte[] resourceData = null;

	/**
	*	Tests whether the language of a language option widget
	*	(widgetId between 170 and 174 inclusive) is in the enabled language list
	*/
	protected static boolean isLangEnabled(int aWidgetId)
	{
		// Reads the language list from the app property; a missing or empty value enables all five
		// languages. The test is a plain substring search, so "en" anywhere in the list enables
		// English.
		boolean result = true;
		String langList = null;

		try
		{
			langList = Railroad.instance.getAppProperty("C2M-LangList");
			if (null == langList)
			{
				langList = defaultLangList();
			}
			else
			{
				if (0 == langList.length())
				{
					langList = defaultLangList();
				}
			}
		}
		catch (NullPointerException e)
		{
			langList = Railroad.instance.getAppProperty("MIDlet-Jar-URL");
		}

		if (langList.length() > 0)
		{
			if (aWidgetId == 170)
				if (-1 == langList.indexOf("en")) result = false;
			if (aWidgetId == 171)
				if (-1 == langList.indexOf("fr")) result = false;
			if (aWidgetId == 172)
				if (-1 == langList.indexOf("de")) result = false;
			if (aWidgetId == 173)
				if (-1 == langList.indexOf("es")) result = false;
			if (aWidgetId == 174)
				if (-1 == langList.indexOf("it")) result = false;
		}
		return result;
	}

	/**
	*	fill in overall boundaries and ancestor
	*/
	protected final void attach(Widget aParent, int aWidgetId,
								int alX, int alY, int alWidth, int alHeight,
								int aFlags)
	{
		parent = aParent;
		widgetId = aWidgetId;
		x = alX;
		y = alY;
		width = alWidth;
		height = alHeight;
		flags = aFlags;

		// Resets scrolling so a widget starts unscrolled, with content exactly as tall as the box
		// until setText measures the text.
		scrollOffset = 0;
		contentHeight = height;
		scrollSpeed = 0;

		if (null == parent)
		{
			rootWidgets.addElement(this);
		}
		else
		{
			// language options are anchored only if the language is enabled
			if (aWidgetId == 170 || aWidgetId == 171 || aWidgetId == 172 || aWidgetId == 173 || aWidgetId == 174)
			{
				// A disabled language option is never added to the parent's children, so it is
				// neither painted nor reachable by focus moves.
				if (false != isLangEnabled(aWidgetId))
					parent.addChild(this);
			}
            else
				parent.addChild(this);
		}
	}

	Widget()
	{
	}

	/**
	*	initialize a Widget of ImageWidget type
	*/
	public Widget(	Widget aParent, int aWidgetId,
					int alX, int alY, int alWidth, int alHeight,
					int aFlags, Image img, int alTextOffsetX, int alLineCount)
	{
		image = img;
		textOffsetX = alTextOffsetX;
		lineCount = alLineCount;

	    // On wide screens the given box is replaced by the full wide screen size before the image
	    // is centred in it.
	    if (Railroad.isWide) {
	        alWidth = Railroad.wideWidth;
	        alHeight = Railroad.wideHeight;
	    }

    	if (null != image)
		{
    		// An image smaller than its box is centred by moving the origin and shrinking the box
    		// to the image. For example, a 100-pixel box with a 60-pixel image gives x += 20 and
    		// width 60.
    		if (image.getWidth() < alWidth)
    		{
   				alX += (alWidth - image.getWidth()) / 2;
    		    alWidth = image.getWidth();
    		}
   			if (image.getHeight() < alHeight)
   			{
   				alY += (alHeight - image.getHeight()) / 2;
    		    alHeight = image.getHeight();
    		}
		}


		// 0x8000 falls inside the 0xd000 mask that moveFocus and activate use, so image widgets
		// never take sub-focus.
		attach(aParent, aWidgetId, alX, alY, alWidth, alHeight, aFlags | 0x8000);

		active = true;
	}

	/**
	*	initialize a Widget of TextWidget type
	*/
	 Widget(Widget aParent, int aWidgetId,
					int alX, int alY, int alWidth, int alHeight,
					int aFlags, int aScrollColor, int aBackColor, String aText)
	{
		scrollColor = aScrollColor;
		backColor = aBackColor;

		// Bits 8–9 of the flags select the font style (0–3), and the scroll colour selects the
		// coloured variant.
		font = getFontFor(scrollColor, (aFlags & 0x300) >> 8);

		if (0 != (4 & flags))
		{
			lineOffsets = null;
		}
		else
		{
			if (null != font)
			{
				int safeLineHeight;

				// Sizes the offset table from how many lines fit in the box, falling back to 7
				// pixels per line and to at least one line. For example, height 40 with lineHeight
				// 10 gives 4 lines and an array of 10 ints.
				safeLineHeight = font.lineHeight;
				if (safeLineHeight <= 0)
					safeLineHeight = 7;

				textOffsetX = alHeight / safeLineHeight;
				if (textOffsetX <= 0)
					textOffsetX = 1;
				lineOffsets = new int[2 + 2 * textOffsetX];
			}
		}

		width = alWidth;
		height = alHeight;
		flags = aFlags;
		attach(aParent, aWidgetId, alX, alY, alWidth, alHeight, aFlags | 0x8000);

		// setText runs after attach so that width, height and flags are final when the text is
		// wrapped.
		setText(aText);

		active = true;
	}

	/**
	*	initialize a Widget of ButtonWidget type
	*/
	private Widget(Widget aParent, int aWidgetId,
					int alX, int alY, int alWidth, int alHeight,
					int aFlags, int aScrollColor, int aBackColor, int aFocusColor, String aText)
	{
		String text;

		/**
		*	first decode any UNICODE escape sequences
		*/
		text = aText;
		if (null != text)
		{
			text = Widget.decodeUnicodeEscapes(text);
		}

		if	((aWidgetId == 207) ||
			(aWidgetId ==  38) ||
			(aWidgetId == 1425))
		{
			// Widgets 207, 38 and 1425 replace their text with the label for the current language,
			// cut to at most 16 characters.
			text = localizedLabel();

			if (text.length() > 16)
			{
				text = text.substring(0, 16);
			}
		}

        if (	(aWidgetId == 170) ||
        		(aWidgetId == 171) ||
        		(aWidgetId == 172) ||
        		(aWidgetId == 173) ||
        		(aWidgetId == 174)) // language options, shifted up by the disabled languages before them
        {
        // Moves a language option up by one row for each disabled language listed before it, so
        // the enabled options stay contiguous. For example, with "en,de,it", widget 172 (de) skips
        // fr, so it moves up one row height.
        int langs = countDisabledLangs(aWidgetId);
        alY -= ( alHeight * langs );
        }

		this.text = text;
		scrollColor = aScrollColor;
		backColor = aBackColor;
		focusColor = aFocusColor;
		pressed = false;

		// Buttons keep a second font in the focus colour, which paintSelf uses while the button is
		// focused.
		font = getFontFor(scrollColor, (aFlags & 0x300) >> 8);
		focusFont = getFontFor(focusColor, (aFlags & 0x300) >> 8);

		// 0x400 marks a button; setText does not wrap its text, and handleEvent only reports
		// presses for widgets with this bit.
		attach(aParent, aWidgetId, alX, alY, alWidth, alHeight, aFlags | 0x400);

		active = true;
	}

    public static String defaultLangList()
    {
    return "en,fr,de,es,it";
    }

    protected static int countDisabledLangs(int aWidgetId)
    {
// Uses the same list lookup and fallback as isLangEnabled, but counts the languages that come
// before aWidgetId and are missing from the list.
int count = 0;
String langList = null;

try
{
    langList = Railroad.instance.getAppProperty("C2M-LangList");
    if (null == langList)
    {langList = defaultLangList();
    }
    else
    {if ( 0 == langList.length() )
     {langList = defaultLangList();
     }
    }
}
catch (NullPointerException e)
{
    langList = Railroad.instance.getAppProperty("MIDlet-Jar-URL");
}

    if (langList.length() > 0)
	{
	    if (aWidgetId > 170)
	    {if (-1 == langList.indexOf("en")) count++;}
	    if (aWidgetId > 171)
	    {if (-1 == langList.indexOf("fr")) count++;}
	    if (aWidgetId > 172)
	    {if (-1 == langList.indexOf("de")) count++;}
	    if (aWidgetId > 173)
	    {if (-1 == langList.indexOf("es")) count++;}
	    if (aWidgetId > 174)
	    {if (-1 == langList.indexOf("it")) count++;}
 	}
              
    return count;
    }

	public static String localizedLabel()
	{
		String result = " ";
		/**	label from the JAD for the current language,
		*	else from the string table
		*/

		try
		{
			// Language indexes 1–4 read their JAD label and fall back to string table keys 46–49;
			// any other index uses the en-GB label and key 45. A missing property decodes to "",
			// so it also takes the fallback.
			switch (Railroad.languageIndex)
			{
				case 1: /** fr-FR */
					{
						result = Widget.decodeUnicodeEscapes(Railroad.instance.getAppProperty("C2M-Label-fr-FR"));
						if (result.length() == 0)
							result = Railroad.stringTable.getString(46);	// fr-FR
						break;
					}
				case 2: /** de-DE */
					{
						result = Widget.decodeUnicodeEscapes(Railroad.instance.getAppProperty("C2M-Label-de-DE"));
						if (result.length() == 0)
							result = Railroad.stringTable.getString(47);	// de-DE
						break;
					}
				case 3: /** es-ES */
					{
						result = Widget.decodeUnicodeEscapes(Railroad.instance.getAppProperty("C2M-Label-es-ES"));
						if (result.length() == 0)
							result = Railroad.stringTable.getString(48);	// es-ES
						break;
					}
				case 4: /** it-IT */
					{
						result = Widget.decodeUnicodeEscapes(Railroad.instance.getAppProperty("C2M-Label-it-IT"));
						if (result.length() == 0)
							result = Railroad.stringTable.getString(49);	// it-IT
						break;
					}
				default:
					{
					/** en-GB, also for any other language index */
						result = Widget.decodeUnicodeEscapes(Railroad.instance.getAppProperty("C2M-Label-en-GB"));
						if (result.length() == 0)
							result = Railroad.stringTable.getString(45);	// en-GB
						break;
					}
			}
		}
		catch (NullPointerException e)
		{
			// A NullPointerException, for example with no string table yet, gives a single space
			// so callers can still measure and cut the label.
			result = " ";
		}

		return result;
	}

	public static String decodeUnicodeEscapes(String parseText)
	{
		int searchIndex = 0;
		String replaceEscape;
		String processText = parseText;

		// a JAD property that is not there reads as empty
		if (null == processText)
			return "";

		do
		{
			searchIndex = processText.indexOf("\\u", searchIndex);
			if (searchIndex != -1)
			{
				short replaceValue;
				// Short.parseShort accepts only values up to 7fff, so a larger escape throws
				// NumberFormatException; fewer than four characters after the escape throw
				// StringIndexOutOfBoundsException.
				replaceValue = Short.parseShort(processText.substring(searchIndex+2, searchIndex+6), 16);
				replaceEscape = String.valueOf((char)replaceValue);
				processText = processText.substring(0, searchIndex)+
											 replaceEscape+
											 processText.substring(searchIndex+6);
			}
		} while (searchIndex != -1);
		return processText;
	}

	public static void destroyAll()
	{
		Widget firstWidget;

		if (null == rootWidgets)
		{
			return;
		}

		// Each destroy removes its root from rootWidgets, so the loop always ends; the separate
		// info widget is not in this list and survives.
		while (false == rootWidgets.isEmpty())
		{
			firstWidget = (Widget) rootWidgets.firstElement();

			firstWidget.destroy();
		}

		focusHistory.removeAllElements();
		activeWidget = null;
	}

	public final void destroy()
	{
		Widget child;

		image = null;
		text = null;
		lineOffsets = null;
		// Removes this widget from the history so restoreCurrent cannot bring a destroyed widget
		// back.
		focusHistory.removeElement(this);

		// A child's destroy removes it from this list through removeChild, so the list shrinks on
		// every pass; children is set to null afterwards, which paint and findChildById treat as
		// destroyed.
		while ((null != children) && (false == children.isEmpty()))
		{
			child = (Widget) children.firstElement();

			child.destroy();
		}
		children = null;

		if (null == parent)
		{
			rootWidgets.removeElement(this);
		}
		else
		{
			if (parent != null)
				parent.removeChild(this);
		}
		parent = null;

		focusFont = null;
		font = null;

		// Cancels any auto-scroll timer that setText registered.
		GameCanvas.removeTimer(this);
	}

	public final void addChild(Widget child)
	{
		children.addElement(child);
	}

	public final boolean removeChild(Widget child)
	{
		return children.removeElement(child);
	}

	public final BitmapFont getFont()
	{
		return font;
	}

	public final void setFont(BitmapFont font)
	{
		this.font = font;
		// Wraps the current text again so the line offsets match the new font's widths.
		setText(text);
	}

	public final void setText(String t)
	{
		int w = width;

		/**
		*	first decode any UNICODE escape sequences
		*/
		if (null != t)
		{
			t = Widget.decodeUnicodeEscapes(t);
		}

		// Flag 8 reserves 7 pixels on the right for the scroll bar that paintSelf draws.
		if (8 == (8 & flags))
			w -= 7;


		text = t;
		// Button text is never wrapped and keeps lineCount 0, so paintSelf draws it as a single
		// centred line.
		if ((null != text) && (1024 != (0x400 & flags)))
		{
			if (4 == (4 & flags))
			{
				// Scrolling text wraps twice: the first pass only counts lines (no output array,
				// up to 0x7fff lines), and the second fills an array sized from that count.
				textOffsetX = wrapText(font, text, null, w / 2, 0x7fff, false);
				if (textOffsetX <= 0)
					textOffsetX = 1;
				lineOffsets = new int[2 + 2 * textOffsetX];

				lineCount = wrapText(font, text, lineOffsets, w / 2, textOffsetX, false);

				// For example, 9 lines of height 10 give contentHeight 92; with a box height of 60
				// the text overflows, so auto-scroll starts at speed 1.
				contentHeight = 2 + (font.lineHeight * lineCount);
				if (contentHeight < height)
				{
					contentHeight = height;
				}
				else
				{
					scrollSpeed = 1;
				}

				GameCanvas.removeTimer(this);
				// Restarts the 125 ms scroll timer so only one timer runs per widget, even when
				// the text changes.
				GameCanvas.addTimer(this, 125);

				// Starts the text half a box below its top edge, so it scrolls into view from
				// below.
				scrollOffset = height / -2;
			}
			else
			{
                // For widget 111 inside a parent the offsets are refreshed but the earlier
                // lineCount is kept.
                if	(widgetId == 111 && parent != null)
                {
                	wrapText(font, text, lineOffsets, w / 2, textOffsetX, false);
                }
                else
				lineCount = wrapText(font, text, lineOffsets, w / 2, textOffsetX, false);
				contentHeight = height;
			}
		}
		else
		{
			lineCount = 0;
		}
	}

	public final int getContentHeight()
	{
		return contentHeight;
	}

	public final int getScrollOffset()
	{
		return scrollOffset;
	}


	public static void paintAll(Graphics gc)
	{
		Widget w;
		int i, count;
		String s;

		try
		{
			s = "....";
			// Cycles dotsPhase through 1, 2, 3, 4, 1, ..., showing one to four dots.
			dotsPhase = 1 + dotsPhase % 4;
			s = s.substring(0, dotsPhase);

			// If more than 2000 ms have passed since the canvas last painted, only the wait
			// message is painted and the widget tree is skipped.
			if(((System.currentTimeMillis() - Railroad.canvas.lastPaintTime) > 2000))
			{
				gc.setClip(0, 0, 240, 320);
				s = new StringBuffer().append(Railroad.stringTable.getString(12)).append(" ").append(s).toString();

                if (infoWidget == null)
                {
                    if (Railroad.isWide) {
    			        // The info widget is a text widget with font style 2 (0x200), created once
    			        // and then removed from rootWidgets. It is therefore painted only here and
    			        // is not removed by destroyAll.
    			        infoWidget = new Widget(null, 99, 5, 240, Railroad.wideWidth - 10, 40, 0x200, 0xffffff, 0, s);
    			    } else {
    		        infoWidget = new Widget(null, 99, 5, 240, 230, 40, 0x200, 0xffffff, 0, s);
    		        }
    	            rootWidgets.removeElement(infoWidget);
                } else if (infoWidget != null)
                {
                	infoWidget.setText(s);
                }

               gc.setClip( 0, 0, Railroad.wideWidth, Railroad.wideHeight);
               infoWidget.paintSelf(gc);
		        return;

			}
			else
			{
				// A normal paint resets the dots, so the next wait message starts with one dot.
				dotsPhase = 1;
			}

			for (i = 0, count = rootWidgets.size(); i < count; i++)
			{
					w = (Widget) rootWidgets.elementAt(i);
					w.paint(gc);

			}
		}
		catch (RuntimeException e)
		{
			// Any runtime error ends this frame's painting quietly; the next repaint tries again.
			return;
		}
	}


	public void paint(Graphics gc)
	{
		// Widgets that are hidden (0x1000), destroyed (children null) or inactive draw nothing,
		// and neither do their children.
		if ((0 == (flags & 0x1000)) && (null != children) && active)
		{
			// The clip is rebuilt from the whole canvas for every widget, then narrowed to the
			// parent's box and this box; boxes above the parent are not applied.
			gc.setClip(0, 0, Railroad.canvas.getWidth(), Railroad.canvas.getHeight());
			if (null != parent)
			{
				gc.clipRect(parent.x, parent.y, parent.width, parent.height);
			}
			gc.clipRect(x, y, width, height);
			paintSelf(gc);
			// paintSelf can lead to this widget being destroyed, so children is checked again
			// before use.
			if (null == children)
			{
				return;
			}

			try
			{
				for (int i = 0, size = children.size(); i < size; i++)
				{
					Widget childWidget = (Widget) children.elementAt(i);
					childWidget.paint(gc);
				}
			}
			catch (RuntimeException ee)
			{
				return;
			}
		}
	}

	public void paintSelf(Graphics gc)
	{
		BitmapFont f;
		int c;

		if (!active)
			return;

		// A button can be drawn by Railroad.drawMenuBar instead; a true result means it was drawn
		// there.
		if ((1024 == (flags & 0x400)) && Railroad.drawMenuBar(gc, this))
			return;

		if (null != image)
		{
			// Image widgets subtract the offsets kept in textOffsetX and lineCount from their
			// position.
			gc.drawImage(image, x - textOffsetX, y - lineCount, Graphics.TOP | Graphics.LEFT);
			return;
		}

		c = backColor;

		// The focus font applies only when both the focused bit (0x2000) and the button bit
		// (0x400) are set.
		if (9216 == (flags & 0x2400))
			f = focusFont;
		else
			f = font;

		if (0xff00ff != c)
		{
			if (0 != (flags & 0x4000))
				c = (c & 0xfefefe) >> 1;

			gc.setColor(c);
			gc.fillRect(x, y, width, height);
			// Frames (0x80) only fill their background and never draw text.
			if (128 == (flags & 0x80))
			{
				return;
			}

			if	(9216 == (flags & 0x2400))
			{
				// A focused button gets a one-pixel top line in colour 0x99 and a white bottom
				// line.
				gc.setColor(0x99);
				gc.fillRect(x, y, width, 1);
				gc.setColor(0xffffff);
				gc.fillRect(x, y + height - 1, width, 1);
			}
		}

		if (8 == (8 & flags))
			width -= 7;

		if ((null == text) || (null == f))
		{
		}
		else
		{
			// top of the text: raised for some labels of screen 16, while the widget stays where it is
			int textX, fontArea = 0, top = y;

			// Flag 1 right-aligns at the right edge, flag 2 left-aligns 2 pixels in, and otherwise
			// the text is centred; fontArea is the matching alignment code passed to
			// BitmapFont.drawText.
			if (0 != (flags & 1))
			{
                textX = x + width;
                fontArea = 0x80000;
            }
            else if (0 != (flags & 2))
			{
                textX = x + 2;
                fontArea = 0x40000;
            }
            else
			{
                // let the string display start at the Widget center
                textX = x + width/2;
                fontArea = 0x10000;
            }

            if	(Railroad.isWide)
	        {
	           	// On wide screens, widgets above the soft key bar are centred horizontally, except
	           	// on screens 30 and 34; this writes x itself, so the new position is kept after
	           	// painting.
	           	boolean aboveSoftKeyBar = (y < (Railroad.wideHeight - GameScreen.skBar.getHeight()));
	           	boolean singleColumn = ((GameScreen.screen != 30) &&
	           						  (GameScreen.screen != 34)); 
           				
		    	if (aboveSoftKeyBar & singleColumn)
    			{
        	        x = (Railroad.wideWidth >> 1) - (width >> 1);
					fontArea = 0x10001;
				}
            // Screens 30 and 34 use columns one third of the screen wide, placing a widget in the
            // left or right quarter depending on whether its centre lies at or left of 120 pixels.
            if	((GameScreen.screen == 30) ||
				 (GameScreen.screen == 34))
	            {
    	        	width =  Railroad.wideWidth / 3;

        	        if	(widgetId == 111)
                	{
                	fontArea = 0x80008;
                	textX = Railroad.wideWidth;
                	gc.setClip(0, 0, Railroad.wideWidth, Railroad.wideHeight);
                	}

	                if	(widgetId == 110)
	                {
    	            fontArea = 0x40004;
        	        x = 0;
            	    gc.setClip(0, 0, Railroad.wideWidth, Railroad.wideHeight);
                	}

	                if	(widgetId == 99)
	                {
            		textX = (Railroad.wideWidth >> 1);
					gc.setClip(0, 0, Railroad.wideWidth, Railroad.wideHeight);
	                fontArea = 0x10001;
	                }

                	if	(( x + (width/2)) <= 120) x = (Railroad.wideWidth >> 2) - (width / 2);
                	else x = Railroad.wideWidth - (Railroad.wideWidth >> 2) - (width / 2);

	                if	( x < 0 ) x = 0;
    	            
        	        gc.setClip(0, 0, Railroad.wideWidth, Railroad.wideHeight);
            	}

				if	(GameScreen.screen == 31)
		        {
		        gc.setClip(0, 0, Railroad.wideWidth, Railroad.wideHeight);
		        }

				if	((GameScreen.screen == 36) && (widgetId == 740))
	            {
	           	x = (Railroad.wideWidth >> 1) - (width / 2);
    	    	textX = x;
        	    gc.setClip( 0, 0, Railroad.wideWidth, Railroad.wideHeight);
    	        }

	        }

			if (0 == lineCount)
			{
				f.drawText(gc, textX, y + (height / 2) - 5, text, fontArea);
			}
			else
			{
				int textY;

				// Text that fits is placed at the top (flag 16), by per-screen rules, or centred;
				// text that overflows follows the scroll offset.
				if (contentHeight <= height)
				{
					if	(0 != (flags & 16))
					{
					textY = y + 1;
					}
        			else if ((widgetId != 110) && (GameScreen.screen == 16))
        			{
        			gc.setClip(0, 0, Railroad.wideWidth, Railroad.wideHeight);
					if	(	(	(widgetId == 621) ||
								(widgetId == 620)
							) && (						
								y > ( Railroad.wideHeight >> 4 )
							 )
						)
						{
						top-=10;		
						}
        			if	(	(widgetId == 99) && 
        					(	(	y > (Railroad.wideHeight >> 2)	)
        					) 
        				)
        				{
        				top-=10;
        				}
                	textY = top;
        			}
        			else if (GameScreen.screen == 37 || GameScreen.screen == 38)
            	    {
            	    textY = y;
            	    gc.setClip(0, 0, Railroad.wideWidth, Railroad.wideHeight);
            	    }
           	        else if	(GameScreen.screen == 23)
        			{
					textY = y + (height - (lineCount * f.lineHeight)) / 2;
        	        gc.setClip(0, 0, Railroad.wideWidth, Railroad.wideHeight);
        			}
        			else textY = y + (height - (lineCount * f.lineHeight)) / 2; // vertically centered
				}
				else
				{
					textY = y - scrollOffset;
				}

				for (int line = 0; line < lineCount; line++)
				{
					try
					{
						// Lines whose end index is 0 are skipped, but the pen still moves down by
						// one line height.
						if (lineOffsets[line * 2 + 1] > 0)
						{
							int offset = 0;
							if (lineCount >= 2)
							{
								offset = f.lineHeight;
							}

							// Draws only lines that overlap the box. With two or more lines the
							// upper bound is relaxed by one extra line height, so a line partly
							// above the top is still drawn.
							if (((textY + f.lineHeight - offset) >= top) && (textY < top + height))
							{
								f.drawText(gc, textX, textY, text.substring(lineOffsets[line * 2], lineOffsets[line * 2 + 1]), fontArea);
							}
						}
    					textY += f.lineHeight;
    				}
				 	catch (Exception exc) {
                	}
				}
			}
		}

		if (8 == (8 & flags))
		{
			gc.setColor(scrollColor);
			// The bar sits in the 7 pixels reserved on the right; scrollColor is reused as the bar
			// colour.
			drawScrollBar(gc, x + width, y, height, scrollOffset, contentHeight);
			width += 7;
		}

	}


	public final void repaintSelf()
	{
		Railroad.canvas.repaint(x, y, width, height);
	}

	public int handleEvent(int key, int loword, int hiword)
	{
		// Only frames (0x80) handle navigation keys here; all other keys and widgets go straight
		// to the switch below.
		if ((128 == (flags & 0x80)) && ((key == 0x201) || (key == 0x202) || (key == 0x203) ||
											(key == 0x205) || (key == 0x206) || (key == 0x112)))
		{
			// An inactive frame swallows navigation keys so they reach neither its children nor
			// the switch.
			if (!active)
				return 1;

			// A scrolling child gets the first chance at key presses, releases and 0x112; if it
			// handles them, focus does not move.
			if (null != scrollTarget && (key == 0x201 || key == 0x202 || key == 0x112) && (0 != scrollTarget.handleEvent(key, loword, hiword)))
			{
				return 1;
			}

			if (key == 0x201)
			{
				// Flag 1 lets a frame move focus vertically (1 or '2' up, 6 or '8' down), and flag
				// 2 horizontally (2 or '4' left, 5 or '6' right).
				if (0 != (flags & 1))
				{
					if ((loword == 1) || (loword == '2'))
					{
						moveFocus(0, -1);
						return 1;
					}
					else if ((loword == 6) || (loword == '8'))
					{
						moveFocus(0, 1);
						return 1;
					}
				}
				if (0 != (flags & 2))
				{
					if ((loword == 2) || (loword == '4'))
					{
						moveFocus(-1, 0);
						return 1;
					}
					else if ((loword == 5) || (loword == '6'))
					{
						moveFocus(1, 0);
						return 1;
					}
				}
			}
			else if (key == 0x205)
			{
				if (-1 != keyCommand)
				{
					// A frame with a keyCommand turns key 0x205 into a 0x109 command event sent to
					// itself.
					return handleEvent(0x109, keyCommand, 0);
				}
			}

			if (null != subFocus)
			{
				// All other navigation keys go to the focused child, and its result is returned,
				// so the frame's own switch is not reached.
				return subFocus.handleEvent(key, loword, hiword);
			}
		}

		switch (key)
		{
			case 0x100:
			{
				// 0x100 sets the dim bit 0x4000 and the unfocusable bit 0x8000; 0x101 clears both.
				// A loword of 0 asks for an immediate repaint.
				flags |= 0xc000;
				if (0 == loword)
				{
					repaintSelf();
				}
				return 1;
			}
			case 0x101:
			{
				flags &= ~0xc000;
				if (0 == loword)
				{
					repaintSelf();
				}
				return 1;
			}
			case 0x102:
			{
				// Focus gained (0x102) and focus lost (0x103) act only when the focused bit 0x2000
				// actually changes, and they pass the event on to the focused child.
				if (0 == (0x2000 & flags))
				{
					flags |= 0x2000;
					if (null != subFocus)
					{
						subFocus.handleEvent(key, loword, hiword);
					}
					repaintSelf();
				}
				return 1;
			}
			case 0x103:
			{
				pressed = false;
				if (0 != (0x2000 & flags))
				{
					flags &= ~0x2000;
					if (null != subFocus)
					{
						subFocus.handleEvent(key, loword, hiword);
					}
					repaintSelf();
				}
				return 1;
			}
			case 0x104:
			{
				// A nonzero loword shows the widget by clearing the hidden bit 0x1000; 0 hides it.
				// A repaint happens only when the state changes.
				if (0 != loword)
				{
					if (0 != (0x1000 & flags))
					{
						flags &= ~0x1000;
						repaintSelf();
					}
				}
				else if (0 == (flags & 0x1000))
				{
					flags |= 0x1000;
					repaintSelf();
				}

				return 1;
			}
			case 0x105:
			case 0x106:
			{
				// Repaints both the old and the new area, so nothing is left behind after a move
				// (0x105) or resize (0x106).
				repaintSelf();
				if (0x105 == key)
				{
					x = loword;
					y = hiword;
				}
				else
				{
					width = loword;
					height = hiword;
				}
				repaintSelf();
				return 1;
			}
			case 0x107:
			{
				pressed = false;
				return 1;
			}
			case 0x112:
			{
				// Stops only a manual scroll faster than 2 pixels; auto-scroll at speed 1 keeps
				// running.
				if (scrollSpeed > 2)
				{
					scrollSpeed = 0;
				}
				return 1;
			}
            case 0x201:
			{
				if (contentHeight > height)
				{
					if ((loword == 1) || (loword == '2'))
					{
						BitmapFont f = null;
						new BitmapFont();
						// The scroll step is the line height of font1.lf. With
						// Railroad.scrollByLine the speed is cleared after one updateScroll, so
						// each key press moves exactly one line.
						f = BitmapFont.loadFont("font1.lf");
						scrollSpeed = (-1 * f.lineHeight);

						updateScroll(0, 0);
						if (Railroad.scrollByLine)
							scrollSpeed = 0;
						return 1;
					}
					else if ((loword == 6) || (loword == '8'))
					{
						BitmapFont f = null;
						new BitmapFont();
						f = BitmapFont.loadFont("font1.lf");
						scrollSpeed = (+1 * f.lineHeight);

						updateScroll(0, 0);
						if (Railroad.scrollByLine)
							scrollSpeed = 0;

						return 1;
					}
				}
				// Pressing 8 or '5' only marks an active button as pressed; the report to the
				// parent waits for the release.
				if (active && (0 != (0x400 & flags)) && ((loword == 8) || (loword == '5')))
				{
					pressed = true;
					return 1;
				}
				return 0;
			}
			case 0x202:
			{
				// Releasing a key stops manual scrolling but keeps auto-scroll. A release without
				// an earlier press returns 0; otherwise it falls through into 0x206.
				if (1 != scrollSpeed)
				{
					scrollSpeed = 0;
				}
				if (!active || !pressed)
					return 0;
			}
			case 0x206:
			{
				if (active && (0 != (0x400 & flags)))
				{
					// pressed is cleared before the parent gets the 0x109 event with this widget's
					// id, so the hiword sent is always 0.
					pressed = false;

					if (null != parent)
					{
						parent.handleEvent(0x109, widgetId, pressed ? 1 : 0);
					}
					return 1;
				}
				return 0;
			}
		}

		return 0;
	}

	public void updateScroll(int elapsed, int timerId)
	{
		if (scrollSpeed != 0)
		{
			scrollOffset += scrollSpeed;

			// A negative speed stops at offset 0, while a positive speed may start from the
			// negative start offset. The offset is capped at contentHeight - height, which stops
			// auto-scroll at the end; for example, 92 - 60 stops at 32.
			if ((scrollOffset < 0) && (scrollSpeed < 0))
			{
				scrollOffset = 0;
				scrollSpeed = 0;
			}

			if (scrollOffset + height > contentHeight)
			{
				scrollOffset = contentHeight - height;
				scrollSpeed = 0;
			}
			repaintSelf();
		}
	}

	public static Widget setCurrent(Widget widget)
	{
		Widget result;

		// Making the current widget active again does nothing and sends no events.
		if (widget == activeWidget)
		{
			return activeWidget;
		}

		if (null != activeWidget)
		{
			// Removing before pushing keeps each widget at most once in the history.
			focusHistory.removeElement(activeWidget);
			focusHistory.push(activeWidget);
			activeWidget.handleEvent(0x103, 0, 0);
		}

		result = activeWidget;
		activeWidget = widget;
		// The new widget must not be null, because it is sent focus gained (0x102) at once; the
		// previous widget is returned.
		activeWidget.handleEvent(0x102, 0, 0);
		return result;
	}

	public static void restoreCurrent(Widget widget)
	{
		// Acts only when the given widget is the active one, so restoring an older widget does not
		// disturb the current focus.
		if (widget != activeWidget)
		{
			return;
		}

		activeWidget.handleEvent(0x103, 0, 0);
		if (focusHistory.empty())
		{
			activeWidget = null;
			return;
		}

		// Focus goes back to the most recent widget in the history, or to none when the history is
		// empty.
		activeWidget = (Widget) focusHistory.pop();
		activeWidget.handleEvent(0x102, 0, 0);
	}

	public static int dispatchEvent(Widget widget, int key, int loword, int hiword)
	{
		try
		{
			// A null target means the active widget; runtime errors while handling are turned into
			// 0, meaning "not handled".
			if ((null == widget) && (null != activeWidget))
			{
				widget = activeWidget;
			}

			if (null == widget)
			{
				return 0;
			}

			return widget.handleEvent(key, loword, hiword);
		}
		catch (RuntimeException e)
		{
			return 0;
		}
	}


	public static void initResources(int alFontCount,
									 String[] alLabels,
									 int[] alFontStyles,
									 int[] alFontSizes,
									 int[][][] alCharWidths,
									 int[][][] alOffsets,
									 int alLangCount,
									 int[] alSizeIDs,
									 int[] alStyleIDs,
									 String[] alNames)
	{
		fontCount = alFontCount;
		fontFiles = alLabels;
		fontVariantCount = alLangCount;
		// The array passed as alSizeIDs serves as the colour column and alStyleIDs as the style
		// column of the variant table; the font cache has one slot per variant.
		fontColors = alSizeIDs;
		fontStyles = alStyleIDs;

		fonts = new BitmapFont[fontVariantCount];
	}

	public static BitmapFont getFontFor(int color, int fontStyle)
	{
		int index;
		BitmapFont result = null;

		try
		{
			// A style outside the loaded font files returns null directly, before any fallback.
			if (fontStyle >= fontCount)
			{
				return null;
			}

			for (index = 0; index < fontVariantCount; index++)
			{
				// Variants are matched on style and colour together; each one is loaded and
				// coloured on first use and then cached in fonts.
				if ((fontStyle == fontStyles[index]) && (color == fontColors[index]))
				{
					if (null == fonts[index])
					{
						fonts[index] = BitmapFont.loadFont(fontFiles[fontStyle]);
						fonts[index].setTextColor(color);
					}
					return fonts[index];
				}
			}
		}
		catch (Exception e)
		{
			result = null;
		}

		// If no variant matches, or loading fails, the first of the first three cache slots that
		// is already loaded is returned.
		if (fonts[0] != null)
			result = fonts[0];
		else if (fonts[1] != null)
			result = fonts[1];
		else if (fonts[2] != null)
			result = fonts[2];
		else
			result = null;

		return result;
	}


	public static byte[] readResource(String form)
	{
		InputStream is;
		DataInputStream dis;
		byte[] bytes;
		int count;
		String name;

		// Names that sort after "railroad.rsg" or "railroad_en.rsg" become the current language's
		// container. For example, "railroad_fr.rsg" compares '_' with '.', which is greater, so it
		// is replaced.
		if ((form.compareTo("railroad.rsg") > 0) || (form.compareTo("railroad_en.rsg") > 0))
		{
			form = getResourceName();
		}

		count = 0;
		name = "/" + form;
		is = name.getClass().getResourceAsStream(name);

		// Anzahl Bytes lesen

		dis = new DataInputStream(is);
		try
		{
			// The first stream is read only to find the resource length by skipping to its end; a
			// second stream is then opened to read exactly that many bytes.
			count = (int)dis.skip(0x7fffffff);
			dis.close();
		}
		catch (Exception e)
		{
		}

		is = name.getClass().getResourceAsStream(name);

		dis = new DataInputStream(is);
		bytes = new byte[count];

		// alle Bytes lesen

		try
		{
			dis.readFully(bytes, 0, count);
			dis.close();
		}
		catch (Exception e)
		{
		}

		return bytes;
	}

	public static DataInputStream openResource(String form, String target)
	{
		DataInputStream dis;
		int i;
		long addr_len;
		String name, fName;

		fName = getResourceName();

		// The whole container named by getResourceName is read into memory, and the returned
		// stream reads from that copy.
		resourceData = readResource(fName);

		// search the entry directory of the resource container

		ByteArrayInputStream bis = new ByteArrayInputStream(resourceData);
		dis = new DataInputStream(bis);

		try
		{
			// The container starts with 32 bytes the code does not read, then a marker int; any
			// other value returns null.
			dis.skipBytes(32);
			if (0x15000000L != dis.readInt())
			{
				return null;
			}

			// addr_len follows the stream position: 36 bytes of header, then 6 bytes per entry
			// (2-byte UTF length, 4-byte offset) plus the name. This equals the encoded size only
			// for names made of single-byte characters.
			addr_len = 36L;

			while (true)
			{
				// entry name and its data offset
				name = dis.readUTF();
				i = dis.readInt();
				addr_len += (6 + name.length());
				if (0 == target.compareTo(name))
				{
					// Skips from the current position to the entry's absolute data offset, so the
					// caller reads the section from its start.
					dis.skipBytes((int)(i - addr_len));
					return dis;
				}

				// An empty entry name ends the directory: the target is absent, so null is
				// returned.
				if (0 == name.length())
				{
					return null;
				}
			}
		}
		catch (IOException e)
		{
		}
		return null;
	}

	protected static String getResourceName()
	{
		String fileName;

	    switch (Railroad.languageIndex)
	    {
	        case 0:
	            fileName = "railroad_en.rsg";
	            break;
	        case 1:
	            fileName = "railroad_fr.rsg";
	            break;
	        case 2:
	            fileName = "railroad_de.rsg";
	            break;
	        case 3:
	            fileName = "railroad_es.rsg";
	            break;
	        case 4:
	            fileName = "railroad_it.rsg";
	            break;
	        default:
	            fileName = "railroad_en.rsg";
	            break;
	    }
	    return fileName;
	}

	private int stringCount;
	private int[] stringKeys;
	private String[] stringValues;

	Widget(String fName, String librarySection)
	{
		/**
		*	string table constructor
		*/

		loadStrings(fName, librarySection);

		parent = null;
	}

	protected final void loadStrings(String fName, String librarySection)
	{
		DataInputStream dis;
		int worker = 0;


		dis = openResource(fName, librarySection);

		if (null != dis)
		{
			try
			{
				stringCount = dis.readInt();
				// The progress total is a quarter of the string count, matching the refresh after
				// every fourth string below.
				Railroad.canvas.progressTotal = stringCount>>2;

				// A count of 1000 or more is treated as invalid, and the table is left empty.
				if (stringCount >= 1000)
				{
					stringCount = 0;
				}
				else
				{
					stringValues = new String[stringCount];
					stringKeys = new int[stringCount];

					for (int i = 0; i < stringCount; i++)
					{
						// Each entry is an int key followed by a UTF string; getString needs the
						// keys in ascending order.
						stringKeys[i] = dis.readInt();
						stringValues[i] = dis.readUTF();
						worker ++;
						if (0 == (worker & 3))
							Railroad.canvas.refresh();
						if (null == stringValues[i])
						{
							stringCount = i;
							break;
						}
					}
				}

				dis.close();
			}
			catch (IOException e)
			{
				stringKeys = null;
				stringValues = null;
				stringCount = 0;
			}
		}
		else
		{
			stringKeys = null;
			stringValues = null;
			stringCount = 0;
		}
		Railroad.canvas.progress = 0;
	}

	public final String getString(int reqKey)
	{
		int half;
		int low, high;

		// Binary search over the sorted keys, where low is the first index of the window and high
		// its size. For example, with keys {10, 20, 30} and key 30: half = 1, 30 > 20, so low = 2
		// and high = 1; then half = 0 and the key is found at index 2.
		for (low = 0, high = stringCount; high > 0; )
		{
			half = high >> 1;

			if (reqKey == stringKeys[low + half])
			{
				return decodeUnicodeEscapes(stringValues[low + half]);
			}
			else if (reqKey < stringKeys[low + half])
			{
				high = half;
			}
			else
			{
				low = low + half + 1;
				high -= half;
				high -= 1;
			}
		}

		// Returns null when the key is absent or the table failed to load.
		return null;
	}

	private void setSubFocus(Widget newSubFocus)
	{
		if (null != subFocus)
		{
			// The old child is told it lost focus before the new one gains it, so at most one
			// child shows as focused.
			subFocus.handleEvent(0x103, 0, 0);
		}

		subFocus = newSubFocus;

		if (null != subFocus)
		{
			subFocus.handleEvent(0x102, 0, 0);
		}
	}

	/**
	*	move the sub focus to the nearest focusable child in the given direction
	*/
	private void moveFocus(int xDirection, int yDirection)
	{
		Widget bestWidget, elementWidget;

		int dx, dy;
		int delta, inDirection, bestRate, directionRate;
		int bestWrapRate;
		Enumeration elements;

		bestRate = 0;
		bestWrapRate = 10000;

		// Without a current sub-focus, the first child that is not unfocusable (0x8000), dimmed
		// (0x4000) or hidden (0x1000) gets focus, whatever the direction.
		if (null == subFocus)
		{
			elements = children.elements();
			while (elements.hasMoreElements())
			{
				elementWidget = (Widget) elements.nextElement();
				if (0 == (elementWidget.flags & 0xd000))
				{
					setSubFocus(elementWidget);
					return;
				}
			}
			return;
		}

		// Candidates are measured from a point one widget width or height ahead of the current
		// focus.
		dx = subFocus.x + (xDirection * subFocus.width);
		dy = subFocus.y + (yDirection * subFocus.height);

		if (0 != xDirection)
		{
			// In the first pass a candidate must score below the current widget's size on that
			// axis, or lie ahead in the direction and beat the best score so far.
			bestRate = subFocus.width;
		}
		else if (0 != yDirection)
		{
			bestRate = subFocus.height;
		}

		// pass 1 restarts from the screen edge, pass 2 drops the distance limit
		int pass = 0;
		bestWidget = null;

		do
		{
			// Moves the enumeration to the current focus, so the scan below starts just after it
			// and wraps around the children until it reaches it again.
			for (elements = children.elements(), elementWidget = (Widget) elements.nextElement(); elementWidget != subFocus; elementWidget = (Widget) elements.nextElement())
			{
			}

			while (true)
			{
				if (!elements.hasMoreElements())
				{
					elements = children.elements();
				}
				elementWidget = (Widget) elements.nextElement();
				if (elementWidget == subFocus)
				{
					break;
				}

				if (null == elementWidget)
				{
					break;
				}

				if (0 == (elementWidget.flags & 0xd000))
				{
					directionRate = 0;
					inDirection = 0;

					if (0 != xDirection)
					{
						delta = elementWidget.x - dx;
						if (((delta < 0) && (xDirection < 0)) || ((delta > 0) && (xDirection > 0)))
						{
							inDirection = 1;
						}
						directionRate = Math.abs(delta);

						// In passes 0 and 1 the score also adds the distance on the other axis, so
						// widgets in line with the focus win.
						if (pass < 2)	// the first two passes also weigh the cross-axis distance
						{
							directionRate += Math.abs(elementWidget.y - dy);
						}
					}

					if (0 != yDirection)
					{
						delta = elementWidget.y - dy;
						if (((delta < 0) && (yDirection < 0)) || ((delta > 0) && (yDirection > 0)))
						{
							inDirection = 1;
						}
						directionRate += Math.abs(delta);

						if (pass < 2)	// the first two passes also weigh the cross-axis distance
						{
							directionRate += Math.abs(elementWidget.x - dx);
						}
					}

					if ((directionRate < bestRate) || ((0 != inDirection) && (directionRate < bestWrapRate)))
					{
						bestWidget = elementWidget;
						if (bestRate > directionRate)
						{
							bestRate = directionRate;
						}
						bestWrapRate = directionRate;
					}
				}
			}

			if (null == bestWidget)
			{
				// If nothing was found, pass 1 measures again from the screen edge behind the
				// direction of travel, so focus can wrap around.
				if (0 == pass)
				{
					if (xDirection > 0)
					{
						dx = 0;
					}
					else if (0 == xDirection)
					{
						dx = Railroad.canvas.getWidth() / 2;
					}
					else
					{
						dx = Railroad.canvas.getWidth();
					}

					if (yDirection > 0)
					{
						dy = 0;
					}
					else if (0 == yDirection)
					{
						dy = Railroad.canvas.getHeight() / 2;
					}
					else
					{
						dy = Railroad.canvas.getHeight();
					}
					pass++;
				}
				else if (1 == pass)
				{
					// Pass 2 raises the limit to 10000 and ignores the other axis, so any
					// focusable child can win; after that the search stops.
					bestRate = 10000;
					pass++;
				}
				else
				{
					break;
				}
			}
		}
		while (null == bestWidget);

		if (null != bestWidget)
		{
			setSubFocus(bestWidget);
		}
	}

	public final void activate()
	{
		Enumeration elements;
		Widget subWidget;

		if (null == children)
			return;

		// Sub-focus goes to the first focusable child, and the scroll target to the last child
		// with flag 4. If no child can take focus, the scroll target gets focus.
		scrollTarget = null;
		subFocus = null;

		elements = children.elements();
		while (elements.hasMoreElements())
		{
			subWidget = (Widget) elements.nextElement();
			// 0x107 clears any pressed state left over on each child and on this widget.
			subWidget.handleEvent(0x107, 0, 0);
			if ((null == subFocus) && (0 == (subWidget.flags & 0xd000)))
			{
				subFocus = subWidget;
			}

			if (4 == (4 & subWidget.flags))
			{
				scrollTarget = subWidget;
			}
		}

		if (null == subFocus)
		{
			subFocus = scrollTarget;
		}

		handleEvent(0x107, 0, 0);

		// The sub-focus is chosen before setCurrent, so the focus gained event that setCurrent
		// sends is passed on to that child.
		setCurrent(this);

		active = true;
		repaintSelf();
	}

	public final void deactivate()
	{
		active = false;

		if (null != subFocus)
		{
			subFocus.handleEvent(0x103, 0, 0);
			subFocus = null;
		}

		// 0x108 is sent before restoreCurrent and destroy, while the widget still has its state.
		handleEvent(0x108, 0, 0);

		// Focus returns to the previous widget before this one is destroyed; destroy keeps x, y,
		// width and height, so the final repaint still covers the old area.
		restoreCurrent(this);
		destroy();
		System.gc();

		repaintSelf();
	}

	public final Widget findChildById(int aChildId)
	{
		Enumeration elements;
		Widget child;

		if (null == children)
		{
			return null;
		}

		elements = children.elements();
		while (elements.hasMoreElements())
		{
			child = (Widget) elements.nextElement();

			if (child.widgetId == aChildId)
			{
				return child;
			}
		}

		return null;
	}

	Widget(Widget aParent, String fName, String librarySection, boolean enableProgress)
	{
		DataInputStream dis;
		int c;
		int i;
		int fId, fFlags, fColor, fBackColor, fType, fX, fY, fWidth, fHeight;
		String text;

		parent = aParent;
		widgetId = 1;
		subFocus = null;
		backColor = 0;

		dis = openResource(fName, librarySection);
		if (null != dis)
		{
			try
			{
				// Frame record: flags (with 0x80 always added), child count, then x, y, width and
				// height as unsigned shorts, clamped to the canvas.
				flags = 0x80 | dis.readInt();	// CLIP - frames don't paint bg
				c = dis.readInt();	// # children
				x = 0xffff & dis.readShort();
				y = 0xffff & dis.readShort();
				width = 0xffff & dis.readShort();
				height = 0xffff & dis.readShort();
				if (width > Railroad.canvas.getWidth())
				{
					width = Railroad.canvas.getWidth();
				}
				if (height > Railroad.canvas.getHeight())
				{
					height = Railroad.canvas.getHeight();
				}

		        if (Railroad.isWide) {
		            width = Railroad.wideWidth;
		            height = Railroad.wideHeight;
    		    }


				if	(enableProgress)
				{
					Railroad.canvas.progressTotal = 1+c;
					Railroad.canvas.refresh();
				}

				for (i = 0; i < c; i++)
				{
					// Each child record has id, flags, colour, back colour, a type byte, geometry
					// and one UTF string.
					fId = dis.readInt();	// widgetId
					fFlags = dis.readInt();	// flags
					fColor = dis.readInt();	// color (frame, scrollColor)
					fBackColor = dis.readInt();	// backColor
					fType = dis.readByte();
					fX = 0xffff & dis.readShort();
					fY = 0xffff & dis.readShort();
					fWidth = 0xffff & dis.readShort();
					fHeight = 0xffff & dis.readShort();

					switch (fType)
					{
						case 0:
						{
							text = dis.readUTF();
							// Type 0 creates a button whose focus colour is defaultTextColor.
							new Widget(this, fId, fX, fY, fWidth, fHeight, fFlags, fColor, fBackColor, defaultTextColor, text);
							break;
						}
						case 1:
						{
							text = dis.readUTF();
							new Widget(this, fId, fX, fY, fWidth, fHeight, fFlags, fColor, fBackColor, text);
							break;
						}
						case 2:
						{
							text = dis.readUTF();

							Image img = Railroad.loadImage(text);

							// For image children the record's colour and back colour are passed as
							// the drawing offsets that paintSelf subtracts from x and y.
							new Widget(this, fId, fX, fY, fWidth, fHeight, fFlags, img, fColor, fBackColor);

							break;
						}
					}

					if	(enableProgress)
					Railroad.canvas.refresh();
				}

				dis.close();

			}
			catch (IOException e)
			{
				// If reading fails, the frame gets an empty box with no flags, but children
				// created so far stay attached.
				x = 0;
				y = 0;
				width = 0;
				height = 0;
				flags = 0;
				return;
			}
		}
		else
		{
			x = 0;
			y = 0;
			width = 0;
			height = 0;
			flags = 0;
		}

		if	(enableProgress)
		{
			Railroad.canvas.progress = 0;
		}
	}

	protected static int wrapText(BitmapFont f, String source, int[] outOffsets, int maxwidth, int maxlines, boolean NoWrap)
	{
		int lineStart, lastSpace, spaceWidth, lineWidth, nextWidth, padded;
		int widest;
		int lineCount;
		char breakChar;
		char c;

		int i = 0;
		lastSpace = -1;
		lineWidth = 0;
		lineStart = 0;
		spaceWidth = 0;
		widest = 0;
		lineCount = 0;

		// Walks the characters, adding up widths and remembering the last break point (after a
		// space, or after a hyphen not preceded by the remembered space). A line ends on overflow
		// or on CR/LF. For example, "ab cd" with 3-pixel chars and maxwidth 10 gives lines [0,3]
		// and [3,5], then the widest pair (9, 0).
		while (i < source.length())
		{
			c = source.charAt(i);
			nextWidth = lineWidth + f.getIntCharWidth(c);

			if ((nextWidth > maxwidth) || ('\r' == c) || ('\n' == c))
			{
				// word wrap: break at the last space or hyphen unless this is a line break
				if (('\r' != c) && ('\n' != c) && ((' ' != c) || NoWrap))
				{
					// A line that overflows on a character other than a space goes back to the
					// last break point; a line with no break point is cut at the overflowing
					// character.
					if (lastSpace >= 0)
					{
						i = lastSpace;
						lineWidth = spaceWidth;
					}
				}

				// store line end
				if (null != outOffsets)
				{
					outOffsets[2 * lineCount] = lineStart;
					outOffsets[2 * lineCount + 1] = i;
				}

				if (lineWidth > widest)
				{
					widest = lineWidth;
				}

				// skip line breaks and spaces
				padded = 0;
				breakChar = c;
				do
				{
					c = source.charAt(i);

					if ('\r' == c)
					{
						if (0 != (1 & padded))
						{
							break;
						}
						padded |= 1;	// skip at most two
					}
					else if ('\n' == c)
					{
						if (0 != (2 & padded))
						{
							break;
						}
						padded |= 2;	// skip at most two
					}
					else if ((' ' == c) && !NoWrap && (breakChar == c))
					{
					}
					else
					{
						break;
					}

					i++;
				} while (i < source.length());

				lineCount++;
				// Returns early once maxlines lines are stored, without writing the widest pair.
				if (lineCount == maxlines)
				{
					return lineCount;
				}

				lineWidth = 0;
				spaceWidth = 0;
				lastSpace = -1;
				lineStart = i;
			}
			else
			{
				// '~' takes no room on the line
				if ('~' != c)
				{
					lineWidth = nextWidth;
					if (('-' == c) && ((-1 == lastSpace) || (' ' != source.charAt(lastSpace))))
					{
						lastSpace = i + 1;
						spaceWidth = lineWidth;
					}
					else if (' ' == c)
					{
						lastSpace = i + 1;
						spaceWidth = lineWidth;
					}
				}
				i++;
			}
		}

		// Any text after the last break becomes the final line.
		if (i != lineStart)
		{
			if (null != outOffsets)
			{
				outOffsets[2 * lineCount] = lineStart;
				outOffsets[2 * lineCount + 1] = i;
			}

			if (lineWidth > widest)
			{
				widest = lineWidth;
			}

			lineCount++;
		}

		if (null != outOffsets)
		{
			// The widest-line pair follows the last line, which is why callers size the array as 2
			// + 2 * lines.
			outOffsets[2 * lineCount] = widest;
			outOffsets[2 * lineCount + 1] = 0;
		}

		return lineCount;
	}

	public static void drawScrollBar(Graphics gc, int xw, int yw, int height, int offset, int total)
	{

		int sbh, sbofs;

		gc.setClip(xw, yw, 7, height);
		gc.fillRect(xw + 3, yw, 1, height);
		gc.fillRect(xw + 2, yw + 1, 3, 1);
		gc.fillRect(xw + 1, yw + 2, 5, 1);

		gc.fillRect(xw + 2, yw + height - 2, 3, 1);
		gc.fillRect(xw + 1, yw + height - 3, 5, 1);

		// The thumb height is the track (height - 8) scaled by height / total, and its offset is
		// the free track scaled by offset / (total - height). For example, height 100, total 200
		// and offset 50 give a thumb of 46 at offset 23. total is a divisor here.
		sbh = height * (height - 8) / total;
		sbofs = height - 8 - sbh;

		if (total - height > 0)
		{
			if (offset > 0)
			{
				sbofs = sbofs * offset / (total - height);
			}
			else
			{
				sbofs = 0;
			}
		}
		else
		{
			sbofs = 0;
		}

		gc.fillRect(xw + 2, yw + 4 + sbofs, 3, sbh);
	}


}
