/*
 * Drawing helpers for a 176x220 screen. Digit strings are drawn glyph by glyph from a horizontal
 * strip. Frames are built from corner, horizontal-edge and vertical-edge images around a filled
 * interior, and a labelled frame sizes itself to its text. Digits and frame pieces go through
 * drawClippedImage, which clips to the target cell, offsets the source image and then restores the
 * previous clip.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteDrawer
{
	public static void drawNumber(Graphics graphics, Image image, int num, int x, int y, int anchor)
	{
		String str = Integer.toString(num);
		int len = str.length();
		// BOTTOM (32) moves the start up by the 7-pixel glyph height, and RIGHT (8) moves it left
		// by the total width; 123 anchored right starts 18 pixels to the left.
		if ((anchor & 32) != 0)
			y -= 7;
		if ((anchor & 8) != 0)
			x -= len * 6;
		for (int i = 0; i < len; i++)
		{
			// the digit strip starts with 1, so 0 is the last glyph
			drawClippedImage(graphics, image, x, y, ((str.charAt(i) - '0' + 9) % 10) * 6, 0, 6, 7);
			x += 6;
		}
		// Resets the clip to the full 176x220 screen instead of the caller's clip.
		graphics.setClip(0, 0, 176, 220);
	}

	public static void drawNumberFixed(Graphics graphics, Image image, int num, int x, int y, int charWidth, int charHeight, int offsetY)
	{
		String str = Integer.toString(num);
		int len = str.length();
		for (int i = 0; i < len; i++)
		{
			// Uses the same digit mapping as drawNumber, with a cell size given by the caller.
			drawClippedImage(graphics, image, x, y, ((str.charAt(i) - '0' + 9) % 10) * charWidth, 0, charWidth, charHeight);
			x += charWidth;
		}
	}

	public static void drawLabelFrame(Graphics graphics, String label, int x, int y, Image[] images)
	{
		// The frame is 16 pixels wider than the text. The label is centred and sits 7 pixels below
		// the top, using anchor 0x11 (HCENTER|TOP).
		int w = BaseScreen.stringWidth(label) + 16;
		drawFrame(graphics, images, x, y, w, 31);
		int color = graphics.getColor();
		graphics.setColor(0);
		BaseScreen.drawText(graphics, label, x + w / 2, y + 7, 0x11);
		graphics.setColor(color);
	}

	public static void drawImageSlice(Graphics graphics, Image img, int sliceIndex, int x, int y)
	{
		int w = img.getWidth();
		int h = img.getHeight();
		// The image is treated as ten equal slices. Clipping to one slice and shifting left by
		// sliceIndex slices shows only that slice; for width 100 and slice 3, the image is drawn
		// from x-30.
		graphics.setClip(x, y, w / 10, h);
		graphics.drawImage(img, x - (sliceIndex * (w / 10)), y, 20);
		graphics.setClip(0, 0, 176, 220);
	}

	public static void drawFrame(Graphics graphics, Image[] images, int x, int y, int w, int h)
	{
		int rightEdge = x + w - 1;
		int bottomEdge = y + h - 1;

		// images[0] is a strip of four corners (top-left, top-right, bottom-left, bottom-right).
		// images[1] stacks the top edge above the bottom edge, and images[2] places the left and
		// right edges side by side.
		int cornerW = images[0].getWidth() / 4;
		int cornerH = images[0].getHeight();
		int edgeW = images[1].getWidth();
		int edgeH = images[1].getHeight() / 2;
		int midW = w - (cornerW << 1);
		int midH = h - (cornerH << 1);

		graphics.setColor(15328458);
		graphics.fillRect(x + cornerW, y + cornerH, midW, midH);

		// Tiles are placed while a whole tile fits before the far corner. One last tile then sits
		// flush against that corner and overlaps the previous one when the length is not a
		// multiple of edgeW.
		for (int px = x + cornerW; px + edgeW - 1 < rightEdge - cornerW; px += edgeW)
		{
			drawClippedImage(graphics, images[1], px, y, 0, 0, edgeW, edgeH);
			drawClippedImage(graphics, images[1], px, bottomEdge - edgeH + 1, 0, edgeH, edgeW, edgeH);
		}
		drawClippedImage(graphics, images[1], rightEdge - cornerW - edgeW + 1, y, 0, 0, edgeW, edgeH);
		drawClippedImage(graphics, images[1], rightEdge - cornerW - edgeW + 1, bottomEdge - edgeH + 1, 0, edgeH, edgeW, edgeH);

		for (int py = y + cornerH; py + edgeW - 1 < bottomEdge - cornerH; py += edgeW)
		{
			drawClippedImage(graphics, images[2], x, py, 0, 0, edgeH, edgeW);
			drawClippedImage(graphics, images[2], rightEdge - edgeH + 1, py, edgeH, 0, edgeH, edgeW);
		}
		drawClippedImage(graphics, images[2], x, bottomEdge - cornerH - edgeW + 1, 0, 0, edgeH, edgeW);
		drawClippedImage(graphics, images[2], rightEdge - edgeH + 1, bottomEdge - cornerH - edgeW + 1, edgeH, 0, edgeH, edgeW);

		// Corners are drawn last so that they cover the ends of the edge tiles.
		drawClippedImage(graphics, images[0], x, y, 0, 0, cornerW, cornerH);
		drawClippedImage(graphics, images[0], rightEdge - cornerW + 1, y, cornerW, 0, cornerW, cornerH);
		drawClippedImage(graphics, images[0], x, bottomEdge - cornerH + 1, cornerW << 1, 0, cornerW, cornerH);
		drawClippedImage(graphics, images[0], rightEdge - cornerW + 1, bottomEdge - cornerH + 1, cornerW * 3, 0, cornerW, cornerH);
	}

	private static void drawClippedImage(Graphics graphics, Image img, int destX, int destY, int srcX, int srcY, int w, int h)
	{
		if (img == null)
			return;
		// Saving and restoring the clip keeps any clip the caller has set.
		int pcx = graphics.getClipX();
		int pcy = graphics.getClipY();
		int pcw = graphics.getClipWidth();
		int pch = graphics.getClipHeight();
		graphics.setClip(destX, destY, w, h);
		graphics.drawImage(img, destX - srcX, destY - srcY, 20);
		graphics.setClip(pcx, pcy, pcw, pch);
	}
}
