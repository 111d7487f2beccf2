/*
 * Abstract base for screens on the shared GameCanvas. It supplies text helpers that count spaces
 * as 8 pixels and chars above 255 as 16 pixels, and use the canvas font for all other chars.
 * Subclasses implement load, release and paint, and may override tick, handleKey and keyReleased.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class BaseScreen
{
	public GameCanvas canvas;

	protected byte id = (byte) -1;

	public final int keyToAction(int keyCode)
	{
		return canvas.getGameAction(keyCode);
	}

	public final static int charWidth(char ch)
	{
		if (ch == ' ' || ch == 0x3000)
		{
			return 8;
		}
		return ch > 255 ? 16 : GameCanvas.font.charWidth(ch);
	}

	public static final int stringWidth(String str)
	{
		int length = 0;
		for (int i = 0; i < str.length(); i++)
		{
			length += charWidth(str.charAt(i));
		}
		return length;
	}

	public final static void drawText(Graphics g, String text, int x, int y, int anchor)
	{
		int offset = 0;
		if ((anchor & 1) != 0)
		{
			x -= stringWidth(text) / 2;
			// Clears HCENTER (1) and sets LEFT (4) so that each glyph is left-anchored after x has
			// moved back by half the width; a 40-pixel string moves x back by 20.
			anchor = anchor & 0xFFFFFFFE | 4;
		}
		for (int i = 0; i < text.length(); i++)
		{
			char ch = text.charAt(i);
			if (ch != ' ' && ch != 0x3000)
			{
				g.drawChar(ch, x + offset, y, anchor);
			}
			offset += charWidth(ch);
		}
	}

	public abstract void release();

	public abstract void load();

	public abstract void paint(Graphics g);

	public void tick()
	{
	}

	public void keyReleased()
	{
	}

	public void handleKey(int action)
	{
	}
}
