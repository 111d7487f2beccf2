/*
 * Wraps a string into lines for a 176x220 screen and draws a window of them, with an optional
 * scroll bar. layoutText measures each character, stores every line as a start/end index pair and
 * works out the visible line count and top offset. showText calls it once, then again at a
 * narrower width when scrolling is asked for and the text overflows. paint draws lines from
 * firstLine, and scroll moves firstLine within bounds.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public final class MessageBox {
	public String text = null;
	public int textColor;
	public int x;
	public int y;
	public int width;
	public int height;
	private int topOffset = 0;
	public int alignFlags = 0;
	public int lineGap;
	public int firstLine;
	public int lineCount;
	public int visibleLines = 0;
	/**
	 * Two entries per line: lineOffsets[2i] is the start index into text and lineOffsets[2i+1] the
	 * exclusive end.
	 */
	public int[] lineOffsets = null;

	public boolean scrollable = false;
	public int scrollWidth = 8;
	private int scrollPadding = 7;
	private int arrowWidth = this.scrollWidth - 2;
	private int arrowHeight = this.scrollPadding - 2;
	private int trackColor = 16777215;
	private int thumbColor = 16711680;
	private int barHeight;

	/**
	 * true moves up one line and false down one; firstLine stays between 0 and lineCount -
	 * visibleLines.
	 */
	public final void scroll(boolean dir) {
		if (dir) {
			if (this.firstLine > 0) {
				--this.firstLine;
			}
		} else if (this.firstLine + this.visibleLines < this.lineCount) {
			++this.firstLine;
		}
	}

	public final void paint(Graphics g) {
		g.setClip(0, 0, 176, 220);
		g.setColor(this.textColor);
		int yPos = this.y + this.topOffset;
		int xPos = 5;
		if ((this.alignFlags & 1) != 0) {
			xPos = this.x + (this.width - this.maxLineWidth) / 2;
		}

		if ((this.alignFlags & 4) != 0) {
			xPos = this.x;
		}

		for(int i = this.firstLine; i < this.firstLine + this.visibleLines && i < this.lineCount; ++i) {
			String line = this.text.substring(this.lineOffsets[i << 1], this.lineOffsets[(i << 1) + 1]);
			int lineWidth = BaseScreen.stringWidth(line);
			// Centred lines are shifted by half their shortfall against the widest line; other
			// lines get a 2-pixel indent. Anchor 20 is TOP|LEFT.
			BaseScreen.drawText(g, line, xPos + ((this.alignFlags & 1) != 0 ? (this.maxLineWidth - lineWidth) / 2 : 2), yPos, 20);
			// Pitch is 17 plus lineGap, i.e. 18 after layoutText sets lineGap to 1, matching the
			// height / 18 used for visibleLines.
			yPos += 17 + this.lineGap;
		}

		if (this.scrollable && this.lineCount > 0) {
			// Passes positions as percentages: firstLine 5 of 20 lines gives 5*100/20 + 1 = 26,
			// and 8 visible lines give a 40% thumb.
			drawScrollBar(g, this.x + this.width + this.scrollWidth - 1, this.y, this.height, this.firstLine * 100 / this.lineCount + 1, this.visibleLines * 100 / this.lineCount);
		}

	}

	public final void drawScrollBar(Graphics g, int xPos, int yPos, int height, int scrollPercent, int thumbPercent) {
		int startX = xPos - this.scrollWidth;
		this.barHeight = height;
		g.setClip(0, 0, 176, 220);
		int prevColor = g.getColor();
		g.setColor(this.trackColor);
		g.fillRect(startX, yPos, this.scrollWidth, height);
		g.setColor(this.thumbColor);
		int centerX = startX + this.scrollWidth / 2;
		drawArrow(g, centerX, yPos + 2, this.arrowWidth, this.arrowHeight, 1);
		drawArrow(g, centerX, yPos + height - 2, this.arrowWidth, this.arrowHeight, 2);
		int arrowColor = g.getColor();
		int usableHeight = this.barHeight - (this.scrollPadding << 1);
		// The thumb starts at least one pixel below the arrow zone. With height 197 the track is
		// 197 - 14 = 183, so 26% places it 47 pixels down.
		int thumbTop = yPos + this.scrollPadding + Math.max(1, scrollPercent * usableHeight / 100);
		int thumbHeight = thumbPercent * usableHeight / 100;
		// A zero-height thumb is widened to 2 pixels so it stays visible; an oversized one is
		// clamped to the track.
		if (thumbHeight == 0) {
			thumbHeight = 2;
		} else if (thumbHeight > usableHeight) {
			thumbHeight = usableHeight;
		}

		g.setColor(0);
		g.fillRect(startX + 1, thumbTop, this.scrollWidth - 1, thumbHeight);
		g.setColor(arrowColor);
		g.setColor(this.trackColor);
		g.drawRect(startX, yPos, this.scrollWidth, this.barHeight);
		g.drawLine(startX, yPos + this.scrollPadding + 1, startX + this.scrollWidth, yPos + this.scrollPadding + 1);
		g.drawLine(startX, yPos + this.barHeight - this.scrollPadding - 1, startX + this.scrollWidth, yPos + this.barHeight - this.scrollPadding - 1);
		g.setColor(prevColor);
	}

	public final void showText(String text, int height, int textColor, int alignFlags, boolean scrollable) {
		// The first layout uses the full 176 width with scrolling off. Only if lines overflow is
		// the text laid out again without the bar's 8 pixels, since narrower lines can wrap
		// differently.
		this.scrollable = false;
		this.layoutText(text, 0, 2, 176, height, 1, textColor, alignFlags);
		if (scrollable && this.visibleLines < this.lineCount) {
			this.scrollable = true;
			this.layoutText(text, 0, 2, 176 - this.scrollWidth, height, 1, textColor, alignFlags);
		}

	}

	public final void layoutText(String text, int xPos, int yPos, int width, int height, int lineSpacing, int textColor, int alignFlags) {
		this.text = text;
		this.textColor = textColor;
		this.x = 0;
		this.y = yPos;
		this.width = width;
		this.maxLineWidth = 0;
		this.height = height;
		this.alignFlags = alignFlags;
		this.lineCount = 0;
		this.firstLine = 0;
		this.lineGap = 1;
		this.visibleLines = height / 18;
		// Line offsets are written as start/end index pairs, one pair per line
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		int startIndex = 0;
		int lineWidth = 0;

		int wordWidth;
		try {
			int charIndex = 0;
			while (charIndex < text.length()) {
				wordWidth = BaseScreen.charWidth(text.charAt(charIndex));
				// A real newline or carriage return, or the two characters backslash and n, end a
				// line early.
				boolean forceBreak = text.charAt(charIndex) == '\n' || text.charAt(charIndex) == '\r';
				int lineBreak = 0;
				if (charIndex + 1 < text.length() && text.charAt(charIndex) == '\\' && text.charAt(charIndex + 1) == 'n') {
					lineBreak = 1;
					forceBreak = true;
				}

				lineWidth += wordWidth;
				if (lineWidth <= this.width && !forceBreak) {
					++charIndex;
				} else {
					dos.writeInt(startIndex);
					if (forceBreak) {
						dos.writeInt(charIndex);
						++charIndex;
						if (charIndex < text.length()) {
							char nextChar = text.charAt(charIndex);
							// A CR LF or LF CR pair counts as one break, while two identical break
							// characters make two lines.
							if (text.charAt(charIndex - 1) != nextChar && (nextChar == '\r' || nextChar == '\n')) {
								++charIndex;
							}
						}

						// For the backslash-n sequence this also skips the n.
						charIndex += lineBreak;
					} else {
						// The overflowing character is not consumed: its width is taken back and
						// it starts the next line.
						lineWidth -= wordWidth;
						dos.writeInt(charIndex);
					}

					if (lineWidth > this.maxLineWidth) {
						this.maxLineWidth = lineWidth;
					}

					lineWidth = 0;
					startIndex = charIndex;
				}
			}

			if (lineWidth > 0) {
				dos.writeInt(startIndex);
				dos.writeInt(text.length());
			}
		} catch (Exception e) {
		}

		byte[] offsetBytes = baos.toByteArray();
		this.lineOffsets = new int[offsetBytes.length / 4];
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(offsetBytes));

		try {
			for(int i = 0; i < offsetBytes.length / 4; ++i) {
				this.lineOffsets[i] = dis.readInt();
			}

			this.lineCount = this.lineOffsets.length / 2;
		} catch (Exception e) {
			this.lineOffsets = null;
		}

		wordWidth = this.visibleLines;
		if ((alignFlags & 2) != 0 && wordWidth > this.lineCount) {
			wordWidth = this.lineCount;
		}

		// For example, height 197 with 3 lines under bit 2 gives (197 - 54 + 1) / 2 = 72 pixels of
		// top offset.
		this.topOffset = (height - wordWidth * 18 + 1) / 2;
		if (this.maxLineWidth == 0 || this.maxLineWidth > this.width) {
			this.maxLineWidth = this.width;
		}

	}

	private static void drawArrow(Graphics g, int centerX, int tipY, int halfWidth, int height, int direction) {
		int dy = 1;
		if (direction == 2) {
			dy = -1;
		}

		int dx = 0;

		// Draws a triangle row by row from its tip, each row 2 pixels wider and 1 further left. It
		// goes down for direction 1 and up for 2, and stops at the width or height limit.
		for(int row = 0; dx <= halfWidth && row <= height; ++row) {
			g.drawLine(centerX, tipY, centerX + dx, tipY);
			--centerX;
			dx += 2;
			tipY += dy;
		}

	}

	public int maxLineWidth;
}
