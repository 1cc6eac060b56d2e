/*
 * Keeps a bounded list of wrapped chat lines and paints them under a title bar, with a scrollbar
 * and a row of activity squares. addMessage hands each message to wrapMessage, which adds an
 * optional timestamp, records the text in the settings history and splits it into width-limited
 * ChatLine pieces through addLine, flagging the first piece with startsMessage. paint holds the
 * lock on the lines Vector while drawLines reads the pieces from scrollOffset and interprets
 * embedded control characters as colour and font-style changes. keyPressed either moves
 * scrollOffset and repaints, or hands the display to another window in DrasaLia.windows.
 */
package drasalia.bin;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The ChatCanvas is the Canvas that paints the chat on the screen and receives
 * key presses.
 */
public final class ChatCanvas extends Canvas
{

	/**
	 * The title that displays at the top of the canvas.
	 */
	public String title;

	/**
	 * The calendar is to determine the time, and stamp each line.
	 */
	private Calendar calendar = Calendar.getInstance();

	/**
	 * The vertical scrolloffset (in number of lines).
	 */
	public int scrollOffset;

	/**
	 * A ServerSettings object that contains the settings.
	 */
	private ServerSettings settings;

	/**
	 * Activity state of this canvas, shown in the activity indicator; reset to
	 * 0 whenever the canvas is painted.
	 */
	public int activity;

	/**
	 * Stores the current color code (mIRC mark-up color code) so it can be used
	 * for painting both the foreground and background colors on a line of chat.
	 */
	public int colorCode = -1;

	/**
	 * Pixel width a wrapped row may reach, 15 less than the canvas width.
	 */
	private int wrapWidth;

	/**
	 * Canvas height less 3; visibleLineCount divides it by the font height.
	 */
	private int visibleHeight;

	/**
	 * X position where each row's text starts.
	 */
	private int textX;

	/**
	 * Pixel height of the title bar; rows are drawn from this y downward and the scrollbar track
	 * starts here.
	 */
	private int headerHeight;

	/**
	 * A Vector object containing the lines of chat in the canvas.
	 */
	public Vector lines;

	/**
	 * Chat font from the settings; its height spaces the rows, its widths drive wrapping, and
	 * drawLines builds bold or underlined variants of it.
	 */
	private Font font;

	/**
	 * Creates a new ChatCanvas with a title and a reference to settings.
	 * 
	 * @param _title
	 *            the title of the window
	 * @param serversettings
	 *            a reference to a ServerSettings object for setting information
	 */
	public ChatCanvas(String _title, ServerSettings serversettings)
	{
		this.title = _title;

		this.settings = serversettings;

		this.textX = 0;
		this.headerHeight = 15;
		// Sizes are read once here, so a later change in canvas size neither rewraps nor resizes
		// rows.
		this.visibleHeight = this.getHeight() - 3;
		this.wrapWidth = this.getWidth() - 15;
		this.font = serversettings.createFont();

		this.lines = new Vector();
		this.scrollOffset = 0;
		this.activity = 0;
	}

	/**
	 * Paints the Canvas.
	 * 
	 * @param g
	 *            the Graphics element
	 */
	public final void paint(Graphics g)
	{
		synchronized (this.lines)
		{
			this.activity = 0;
			// Clear the screen.
			g.setColor(this.settings.backgroundColor[0],
					this.settings.backgroundColor[1],
					this.settings.backgroundColor[2]);
			g.fillRect(0, 0, this.getWidth(), this.getHeight());

			// Paint header bar.
			g.setColor(this.settings.headerColor[0],
					this.settings.headerColor[1], this.settings.headerColor[2]);
			g.fillRect(0, 0, this.getWidth(), this.headerHeight);

			// The title uses a fixed small bold system font, independent of the chat font.
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
					Font.SIZE_SMALL));
			g.setColor(this.settings.titleColor[0],
					this.settings.titleColor[1], this.settings.titleColor[2]);
			g.drawString(this.title, (this.getWidth() / 2) + 5, 0, Graphics.TOP
					| Graphics.HCENTER);

			// Begin painting chat lines.
			this.drawLines(g);

			// drawLines can leave a bold or underlined variant selected, so the plain chat font is
			// set again.
			g.setFont(this.font);

			// Draw the scrollbar.
			int visibleLines = this.visibleLineCount();
			// The scrollbar appears only when lines exceed the visible rows, which also keeps the
			// divisor below above zero.
			if (this.lines.size() > visibleLines)
			{
				int bottomOfScrollbar = this.getHeight()
						- this.headerHeight;

				// With height 160 the track is 145 pixels; with 50 lines, 9 visible and
				// scrollOffset 20, topOffset is (20 * 135) / 41 = 65, so the thumb starts at y 80.
				int scrollbarHeight = 10;

				// the thumb position is scaled by the track's height, less the thumb
				int topOffset = (this.scrollOffset * (bottomOfScrollbar - scrollbarHeight))
						/ (this.lines.size() - visibleLines);

				// paint the scroller track
				g.setColor(this.settings.scrollTrackColor[0],
						this.settings.scrollTrackColor[1],
						this.settings.scrollTrackColor[2]);
				g.fillRect(this.getWidth() - 3, this.headerHeight, 2,
						bottomOfScrollbar);

				// paint the scroller thumb
				g.setColor(this.settings.scrollThumbColor[0],
						this.settings.scrollThumbColor[1],
						this.settings.scrollThumbColor[2]);
				g.fillRect(this.getWidth() - 3,
						(topOffset + this.headerHeight), 2, scrollbarHeight);
			}

			// Draw an activity indicator showing what chat windows are active.
			int squareTop = 2;
			int squareSize = 3;
			// One 3-pixel square is drawn per window, its x being the window's index times 5.
			Vector windows = DrasaLia.windows;
			for (int i = windows.size() - 1; i >= 0; i--)
			{
				ChatWindow window = (ChatWindow) windows.elementAt(i);
				// With consoleMode 0 console windows are skipped, leaving an empty slot because x
				// still comes from the index.
				if ((this.settings.consoleMode == 0)
						&& (window instanceof ConsoleScreen))
				{
					continue;
				}
				else
				{
					// Colour precedence is this canvas's own window, then activity 1, then any
					// other nonzero activity, then the default colour.
					if ((window.view != null)
							&& (window.view.equals(this)))
					{
						g.setColor(this.settings.ownWindowColor[0],
								this.settings.ownWindowColor[1],
								this.settings.ownWindowColor[2]);
					}
					else if (window.view.activity == 1)
					{
						g.setColor(this.settings.highlightColor[0],
								this.settings.highlightColor[1],
								this.settings.highlightColor[2]);
					}
					else if (window.view.activity != 0)
					{
						g.setColor(this.settings.activityColor[0],
								this.settings.activityColor[1],
								this.settings.activityColor[2]);
					}
					else
					{
						g.setColor(this.settings.defaultColor[0],
								this.settings.defaultColor[1],
								this.settings.defaultColor[2]);
					}

					g.fillRect(i * 5, squareTop, squareSize, squareSize);
				}
			}
		}
	}

	/**
	 * Adds a message to the chat window.
	 * 
	 * @param line
	 *            The chat line
	 */
	public final synchronized void addMessage(ChatLine line)
	{
		if ((line != null) && (line.text != null))
		{
			// The count before wrapping decides whether the view was at the bottom and should
			// follow new text.
			int oldLineCount = this.lines.size();

			this.wrapMessage(line);

			// Example: 20 lines, 9 visible, offset 11 gives 20 >= 20, so adding 2 pieces moves the
			// offset to 13; an offset of 5 leaves the view where the reader put it.
			if (this.scrollOffset + this.visibleLineCount() >= oldLineCount)
			{
				this.scrollOffset = this.lines.size()
						- this.visibleLineCount();
			}

			// With fewer lines than visible rows the difference is negative and is clamped here.
			if (this.scrollOffset < 0)
			{
				this.scrollOffset = 0;
			}
		}
	}

	/**
	 * Key event handler.
	 * 
	 * @param keycode
	 *            The int. representation of the key pressed
	 */
	public final void keyPressed(int keycode)
	{

		// Taken once, before any branch changes the view.
		int lineCount = this.lines.size();

		// Scrolling up one line only repaints if there is room; otherwise the method ends without
		// a repaint.
		if ((keycode == this.getKeyCode(Canvas.UP)) || (keycode == -1)
				|| (keycode == Canvas.KEY_NUM2))
		{
			if (this.scrollOffset > 0)
			{
				this.scrollOffset--;
				this.repaint();
				return;
			}
		}
		else if ((keycode == this.getKeyCode(Canvas.DOWN))
				|| (keycode == -2) || (keycode == Canvas.KEY_NUM8))
		{
			if (this.scrollOffset + this.visibleLineCount() < lineCount)
			{
				this.scrollOffset++;
				this.repaint();
				return;
			}
		}
		else if (keycode == Canvas.KEY_NUM3)
		{
			// Page up by one screen, clamped at 0.
			if (this.scrollOffset > 0)
			{
				int visibleLines = this.visibleLineCount();
				if (this.scrollOffset - visibleLines < 0)
				{
					this.scrollOffset = 0;
				}
				else
				{
					this.scrollOffset -= visibleLines;
				}
				this.repaint();
				return;
			}
		}
		else if (keycode == Canvas.KEY_NUM9)
		{
			// Page down by one screen, clamped so the last line stays at the bottom: 50 lines, 9
			// visible, offset 38 gives 47 > 41, so the offset becomes 41.
			if (this.scrollOffset + this.visibleLineCount() < lineCount)
			{
				int visibleLines = this.visibleLineCount();
				if (this.scrollOffset + visibleLines > lineCount
						- visibleLines)
				{
					this.scrollOffset = lineCount - visibleLines;
				}
				else
				{
					this.scrollOffset += visibleLines;
				}
				this.repaint();
				return;
			}
		}
		else if (keycode == Canvas.KEY_NUM1)
		{
			// Jumps to the first stored line.
			this.scrollOffset = 0;
			this.repaint();
			return;
		}
		else if (keycode == Canvas.KEY_NUM7)
		{
			// Jumps to the last screenful, or to 0 when everything fits.
			this.scrollOffset = lineCount - this.visibleLineCount();
			if (this.scrollOffset < 0)
			{
				this.scrollOffset = 0;
			}
			this.repaint();
			return;
		}
		else if ((keycode == this.getKeyCode(Canvas.RIGHT))
				|| (keycode == -4)
				|| (keycode == Canvas.KEY_NUM6))
		{
			// Shows the window after the shown one in DrasaLia.windows, wrapping from the last to the
			// first.
			Enumeration e = DrasaLia.windows.elements();
			// The iterator keeps running after the shown window is found and its successor shown.
			while (e.hasMoreElements())
			{
				ChatWindow window = (ChatWindow) e.nextElement();
				if (window.view.isShown())
				{
					if (e.hasMoreElements())
					{
						((ChatWindow) e.nextElement()).showChat();
					}
					else
					{
						((ChatWindow) DrasaLia.windows.firstElement())
								.showChat();
					}
				}
			}
			return;
		}
		else if ((keycode == this.getKeyCode(Canvas.LEFT))
				|| (keycode == -3)
				|| (keycode == Canvas.KEY_NUM4))
		{
			// Shows the window before the shown one, wrapping from the first to the last.
			for (int j = 0; j < DrasaLia.windows.size(); j++)
			{
				ChatWindow window = (ChatWindow) DrasaLia.windows.elementAt(j);

				if (window.view.isShown())
				{
					if (j == 0)
					{
						((ChatWindow) DrasaLia.windows.lastElement()).showChat();
					}
					else
					{
						((ChatWindow) DrasaLia.windows.elementAt(j - 1)).showChat();
					}
				}
			}
			return;
		}
		else if (keycode == Canvas.KEY_STAR)
		{
			// Opens the composer with empty text on the shown window.
			for (int j = 0; j < DrasaLia.windows.size(); j++)
			{
				ChatWindow window = (ChatWindow) DrasaLia.windows.elementAt(j);

				if (window.view.isShown())
				{
					window.openComposer("");
				}
			}
		}
	}

	private int visibleLineCount()
	{
		// Rows that fit, less one: visibleHeight 157 with a 15-pixel font gives 10 - 1 = 9.
		return (this.visibleHeight / this.font.getHeight()) - 1;
	}

	private void addLine(ChatLine line)
	{
		// Once maxLines is reached the oldest row is dropped; scrollOffset is not adjusted here.
		if (this.lines.size() >= this.settings.maxLines)
		{
			this.lines.removeElementAt(0);
		}
		this.lines.addElement(line);
	}

	private void wrapMessage(ChatLine line)
	{
		String[] words = null;
		boolean newline = true;

		// A fresh Calendar gives the current time for the stamp.
		this.calendar = Calendar.getInstance();

		// The stamp reads "[H:MM]" with the hour unpadded and minutes padded, so 9:05 gives
		// "[9:05]", joined to the first word without a space.
		if (this.settings.timestamps)
			words = IrcText.split("[" + this.calendar.get(Calendar.HOUR_OF_DAY)
					+ ":"
					+ (this.calendar.get(Calendar.MINUTE) < 10 ? "0" : "")
					+ this.calendar.get(Calendar.MINUTE) + "]" + line.text, " ");
		else
			words = IrcText.split(line.text, " ");

		// Text starting with "***" is kept out of the history; other text is stored with the stamp
		// when stamps are on.
		if ((this.settings.timestamps) && (!(line.text.startsWith("***"))))
			this.settings.history.addElement("["
					+ this.calendar.get(Calendar.HOUR_OF_DAY)
					+ ":"
					+ (this.calendar.get(Calendar.MINUTE) < 10 ? "0" : "")
					+ this.calendar.get(Calendar.MINUTE) + "]" + line.text);
		else if (!(line.text.startsWith("***")))
		{
			this.settings.history.addElement(line.text);
		}
		// One oldest entry is dropped once the history reaches 10, so a history that starts under
		// 10 holds at most 9 after this.
		if (this.settings.history.size() >= 10)
		{
			this.settings.history.removeElementAt(0);
		}

		String newLine = "";
		int newLineWidth = 0;

		for (int i = 0; i < words.length; i++)
		{
			// The trailing space makes each measured width include the gap to the next word.
			String word = words[i] + " ";

			// Formatting is stripped before measuring so control codes take no width.
			int wordWidth = this.font
					.stringWidth(IrcText.stripFormatting(word));

			// A word wider than a whole row is split character by character, each character
			// measured alone.
			if (wordWidth > this.wrapWidth)
			{
				for (int k = 0; k < word.length(); k++)
				{
					StringBuffer temp = new StringBuffer();
					temp.append(word.charAt(k));
					int tempWidth = this.font.stringWidth(temp.toString());
					newLineWidth += tempWidth;

					// The overflowing character starts the next row and the row built so far is
					// emitted.
					if (newLineWidth > this.wrapWidth)
					{
						ChatLine l = new ChatLine(newLine, line.type);
						// Only the first piece emitted for a message gets startsMessage set; drawLines
						// treats that flag as the start of a message.
						if (newline)
						{
							l.startsMessage = true;
						}
						newline = false;
						this.addLine(l);
						newLine = temp.toString();
						newLineWidth = tempWidth;
					}
					else
					{
						newLine = newLine + temp.toString();
					}
				}
			}
			else
			{
				newLineWidth += wordWidth;

				// Example: wrapWidth 161, row at 150, a 20-pixel word gives 170 > 161, so the row
				// is emitted and the word starts a new one.
				if (newLineWidth > this.wrapWidth)
				{
					ChatLine l = new ChatLine(newLine, line.type);
					if (newline)
					{
						l.startsMessage = true;
					}
					newline = false;

					this.addLine(l);
					newLine = word;
					newLineWidth = wordWidth;
				}
				else
				{
					newLine = newLine + word;
				}
			}
		}

		// The remaining text is always emitted as the last row of the message.
		ChatLine finished = new ChatLine(newLine, line.type);

		// newline still true means the whole message fit on one row.
		if (newline)
		{
			finished.startsMessage = true;
		}

		this.addLine(finished);
	}

	private void drawLines(Graphics g)
	{
		// Counts rows actually drawn, so it sets each row's y.
		int y = 0;
		int colorCode = -1;
		g.setFont(this.font);
		int visibleLines = this.visibleLineCount();
		// Number of continuation rows above scrollOffset belonging to the message shown at the
		// top.
		int realScrollOffset = 0;

		if (this.lines.size() > 0)
		{
			// Walks back to the message start: scrollOffset 12 with a start at 10 counts rows 12
			// and 11, giving 2, so drawing begins at row 10.
			for (int j = this.scrollOffset; j >= 0; j--)
			{
				ChatLine cl = (ChatLine) this.lines.elementAt(j);
				if (cl.startsMessage)
				{
					break;
				}
				else
				{
					realScrollOffset++;
				}
			}
		}

		for (int i = this.scrollOffset - realScrollOffset; i < this.scrollOffset
				+ visibleLines; i++)
		{
			// Stops at the end of the list when fewer rows remain than fit.
			if (i >= this.lines.size())
				break;

			ChatLine l = (ChatLine) this.lines.elementAt(i);

			// A message start resets the type colour, the font and the background fill.
			if (l.startsMessage)
			{
				this.setLineColor(g, l);
				g.setFont(this.font);
				colorCode = -1;
			}

			String str = l.text;
			int width = this.textX;
			int strIndex = 0;

			do
			{
				// findFormatCode returns the earliest control character as {index, code}, index -1
				// when none remain.
				int[] codeInfo = findFormatCode(str);
				int code = codeInfo[1];
				strIndex = codeInfo[0];

				if (strIndex != -1)
				{
					String sub_str = str.substring(0, strIndex);
					str = str.substring(strIndex);

					// The background rectangle goes down before the text so the text stays
					// readable over it.
					if (colorCode != -1)
					{
						int currentColor = g.getColor();

						g.setColor(colorCode);

						g.fillRect(width, this.headerHeight
								+ (y * this.font.getHeight()),
								this.font.stringWidth(sub_str), this.font
										.getHeight());
						g.setColor(currentColor);
					}

					// Rows above scrollOffset are only parsed so their formatting carries into the
					// first visible row.
					if (i >= this.scrollOffset)
					{
						g.drawString(sub_str, width, this.headerHeight
								+ (y * this.font.getHeight()),
								Graphics.TOP | Graphics.LEFT);
					}

					// The advance uses the current Graphics font, so bold segments push later text
					// further right.
					width += g.getFont().stringWidth(sub_str);

					if ((code == 3) || (code == 4))
					{ // if code == 0x03 or 0x04, color code
						String colorString = leadingCodeArg(str);

						// Drops the code character together with its digits and commas.
						str = str
								.substring(colorString.length() + 1);

						colorCode = applyColorCode(g, colorString, l);
					}
					else if (code == 2)
					{ // if code == 0x02, bold
						str = str.substring(1);

						// Styles already in the base font are never toggled; otherwise the bit is
						// removed if set and added if not.
						if (!this.font.isBold())
						{
							int st = g.getFont().getStyle();

							if (g.getFont().isBold())
							{
								st -= Font.STYLE_BOLD;
							}
							else
							{
								st |= Font.STYLE_BOLD;
							}

							g.setFont(Font.getFont(this.font.getFace(), st,
									this.font.getSize()));
						}
					}
					else if (code == 31)
					{ // if code == 0x1F, underline
						str = str.substring(1);

						if (!this.font.isUnderlined())
						{
							int st = g.getFont().getStyle();

							if (g.getFont().isUnderlined())
							{
								st -= Font.STYLE_UNDERLINED;
							}
							else
							{
								st |= Font.STYLE_UNDERLINED;
							}

							g.setFont(Font.getFont(this.font.getFace(), st,
									this.font.getSize()));
						}
					}
					else if (code == 35)
					{ // if code == 0x23, italics
						str = str.substring(1);

						if (!this.font.isItalic())
						{
							int st = g.getFont().getStyle();

							if (g.getFont().isItalic())
							{
								st -= Font.STYLE_ITALIC;
							}
							else
							{
								st |= Font.STYLE_ITALIC;
							}

							g.setFont(Font.getFont(this.font.getFace(), st,
									this.font.getSize()));
						}
					}
					else if (code == 17)
					{ // 0x11, end-of-control-sequence
						// 0x11 resets font and background and sets black text.
						str = str.substring(1);
						g.setFont(this.font);
						colorCode = -1;
						g.setColor(0x000000);
					}
				}
				else
				{
					// No code remains, so the rest of the row is filled and drawn as one piece.
					if (colorCode != -1)
					{
						int clr = g.getColor();
						g.setColor(colorCode);
						g.fillRect(width, this.headerHeight
								+ (y * this.font.getHeight()), g.getFont()
								.stringWidth(str), this.font.getHeight());
						g.setColor(clr);
					}
					if (i >= this.scrollOffset)
						g.drawString(str, width, this.headerHeight
								+ (y * this.font.getHeight()), Graphics.TOP
								| Graphics.LEFT);
				}
			}
			while (strIndex != -1);

			// Rows above scrollOffset take no screen space.
			if(i >= this.scrollOffset)
			{
				y++;
			}
		}
	}

	/**
	 * Line types 1 to 6 pick their colour from the settings; any other type is drawn black.
	 */
	private void setLineColor(Graphics g, ChatLine line)
	{
		if (line.type == 2)
		{
			g.setColor(this.settings.systemColor[0],
					this.settings.systemColor[1], this.settings.systemColor[2]);
		}
		else if (line.type == 3)
		{
			g.setColor(this.settings.errorColor[0], this.settings.errorColor[1],
					this.settings.errorColor[2]);
		}
		else if (line.type == 1)
		{
			g.setColor(this.settings.joinColor[0], this.settings.joinColor[1],
					this.settings.joinColor[2]);
		}
		else if (line.type == 4)
		{
			g.setColor(this.settings.actionColor[0],
					this.settings.actionColor[1], this.settings.actionColor[2]);
		}
		else if (line.type == 5)
		{
			g.setColor(this.settings.noticeColor[0],
					this.settings.noticeColor[1], this.settings.noticeColor[2]);
		}
		else if (line.type == 6)
		{
			g.setColor(this.settings.serverColor[0],
					this.settings.serverColor[1], this.settings.serverColor[2]);
		}
		else
		{
			g.setColor(0x000000);
		}
	}

	private static int[] findFormatCode(String str)
	{
		int[] result = new int[2];
		result[0] = Integer.MAX_VALUE;

		int colorSpot = str.indexOf(0x03);
		if ((colorSpot > -1) && (colorSpot < result[0]))
		{
			result[1] = 0x03;
			result[0] = colorSpot;
		}

		int extSpot = str.indexOf(0x04);
		if ((extSpot > -1) && (extSpot < result[0]))
		{
			result[1] = 0x04;
			result[0] = extSpot;
		}

		int boldSpot = str.indexOf(0x02);
		if ((boldSpot > -1) && (boldSpot < result[0]))
		{
			result[1] = 0x02;
			result[0] = boldSpot;
		}

		int underSpot = str.indexOf(0x1F);
		if ((underSpot > -1) && (underSpot < result[0]))
		{
			result[1] = 0x1F;
			result[0] = underSpot;
		}

		int eoseqSpot = str.indexOf(0x11);
		if ((eoseqSpot > -1) && (eoseqSpot < result[0]))
		{
			result[1] = 0x11;
			result[0] = eoseqSpot;
		}

		// When nothing is found the index becomes -1 and the code stays 0.
		result[0] = result[0] == Integer.MAX_VALUE ? -1 : result[0];

		return result;
	}

	private int applyColorCode(Graphics g, String colorString, ChatLine l)
	{
		// "fg,bg" sets the foreground and returns bg as RGB for the background fill; "fg" alone
		// sets the foreground and keeps the background stored in the colorCode field across calls;
		// empty restores the line type color and returns -1. A non-numeric foreground or
		// background returns -1.
		int comma = colorString.indexOf(",");

		// An empty argument clears the stored background before parsing.
		if (colorString.equals(""))
		{
			this.colorCode = -1;
		}

		try
		{
			if (comma != -1)
			{
				// For "4,1" the stored background becomes 1, the foreground is set from code 4 and
				// the RGB of code 1 is returned.
				this.colorCode = Integer.parseInt(colorString
						.substring(comma + 1));
			}

			if (comma != -1)
			{
				g.setColor(colorFromCode(Integer.parseInt(colorString
						.substring(0, comma))));

				return colorFromCode(Integer.parseInt(colorString
						.substring(comma + 1)));
			}
			else if (!colorString.equals(""))
			{
				g.setColor(colorFromCode(Integer.parseInt(colorString)));
			}
			else
			{
				this.setLineColor(g, l);
			}

			if (this.colorCode == -1)
			{
				return -1;
			}

			return colorFromCode(this.colorCode);
		}
		catch (NumberFormatException nfe)
		{
			return -1;
		}

	}

	/**
	 * Codes 0 to 15 map to fixed RGB values; any other number is returned as is and used directly
	 * as an RGB value.
	 */
	private static int colorFromCode(int code)
	{
		switch (code)
		{
			case 0:
			{
				return 0xFFFFFF;
			}
	
			case 1:
			{
				return 0x000000;
			}
	
			case 2:
			{
				return 0x00007F;
			}
	
			case 3:
			{
				return 0x009300;
			}
	
			case 4:
			{
				return 0xFF0000;
			}
	
			case 5:
			{
				return 0x7F0000;
			}
	
			case 6:
			{
				return 0x9C009C;
			}
	
			case 7:
			{
				return 0xFC7F00;
			}
	
			case 8:
			{
				return 0xFFFF00;
			}
	
			case 9:
			{
				return 0x00FC00;
			}
	
			case 10:
			{
				return 0x009393;
			}
	
			case 11:
			{
				return 0x00FFFF;
			}
	
			case 12:
			{
				return 0x0000FC;
			}
	
			case 13:
			{
				return 0xFF00FF;
			}
	
			case 14:
			{
				return 0x7F7F7F;
			}
	
			case 15:
			{
				return 0xD2D2D2;
			}
	
			default:
			{
				return code;
			}
		}
	}

	private static String leadingCodeArg(String str)
	{
		// The char argument selects the StringBuffer(int capacity) constructor, so the code
		// character itself is not appended; the result holds only the digits and commas after it,
		// at most two digits before and after each comma.
		StringBuffer arg = new StringBuffer(str.charAt(0));
		int digits = 0;

		for (int i = 1; i < str.length(); i++)
		{
			char chr = str.charAt(i);

			if ((chr == ',') || (Character.isDigit(chr) && (digits < 2)))
			{
				digits = (chr == ',') ? 0 : digits + 1;
				arg.append(chr);
			}
			else
			{
				break;
			}
		}

		return arg.toString();
	}
}
