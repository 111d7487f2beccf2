/*
 * Cuts an image into 16x16 cells numbered row by row and caches one sheet per path. preload must
 * run for a path before get returns a sheet for it. draw clips to a single cell and offsets the
 * whole image so that the chosen cell lands at the given position.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet
{
	private Image image;
	private short stepWidth = 16, stepHeight = 16;
	private short[] posX, posY;
	private static Hashtable cache = new Hashtable();

	/**
	 * For a 48x32 image there are 3 columns and 2 rows; frame 4 starts at (16, 16). Pixels left
	 * over beyond a whole cell are ignored.
	 */
	private void computeFrames()
	{
		try
		{
			int cols = image.getWidth() / stepWidth;
			int rows = image.getHeight() / stepHeight;
	
			posX = new short[cols * rows];
			posY = new short[cols * rows];
	
			int index = 0;
			for (int y = 0; y < rows; ++y)
			{
				for (int x = 0; x < cols; ++x)
				{
					posX[index] = (short) (x * stepWidth);
					posY[index] = (short) (y * stepHeight);
					index++;
				}
			} 
		} catch (Exception e) {}
	}

	private SpriteSheet(String path, int count, int frameCount)
	{
		image = loadImage(path);
		computeFrames();
	}

	private static Image loadImage(String path)
	{
		try  
		{ 
			return Image.createImage(path); 
		}  
		catch(Exception e) {return null;}
	}

	/**
	 * A negative position shrinks the clip; for example, screenX -5 gives a clip at x 0 that is 11
	 * pixels wide. The clip is then reset to the full 176x220 screen.
	 */
	public final void draw(Graphics g, int index, int screenX, int screenY)
	{
		int clipX = screenX, clipY = screenY;
		int clipWidth = stepWidth, clipHeight = stepHeight;
		if(screenX < 0) 
		{
			clipX = 0;
			clipWidth += screenX;
		}
		if(screenY < 0)
		{
			clipY = 0;
			clipHeight += screenY;
		}
		
        	g.setClip(clipX, clipY, clipWidth, clipHeight);
        	if (image != null)
            		g.drawImage(image, screenX - posX[index], screenY - posY[index], Graphics.TOP | Graphics.LEFT);  
        	g.setClip(0, 0, 176, 220);
	}

	public static SpriteSheet get(String path)
	{
		if (path == null) return null;
		try
                {
			// Only reads the cache and never loads; an unknown path gives null.
			return (SpriteSheet)cache.get(path);
                } 
		catch (Exception e) { return null; }
	}

	public static void preload(String path)
	{
		try
                {
                        // Loads each path once. A sheet whose image failed to load is still
                        // cached, and its draw paints nothing.
                        if (!cache.containsKey(path))
                        {
				cache.put(path,new SpriteSheet(path,16,16));
				System.gc();
			}
                } 
		catch (Exception e) { }
	}
}
