/*
 * Raises a global level at the three score thresholds and adds fixed speed, stamina and health
 * bonuses to the shared stats object at each new level. stats must be assigned before the first
 * level-up. The two TalkPanel helpers pass text and drawing through to the panel.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class LevelManager
{
	public final static short[] thresholds = {100, 300, 600};
	public static int level = 0;
	public static Fighter stats;

	public static void resetLevel()
	{
		level = 0;
	
	}

	/**
	 * Raises at most one level per call; for example, value 650 at level 0 only reaches level 1.
	 */
	public static boolean checkLevelUp(int value)
	{
		if (level >= thresholds.length) return false;
		if (value >= thresholds[level])
		{
			level++;
		
		switch (level)
		  {
		    case 1:
			stats.speedBonus+=15;
			stats.staminaBonus+=9;
		        stats.healthBonus+=2;
			break;
		    case 2:
			stats.speedBonus+=20;
			stats.staminaBonus+=15;
		        stats.healthBonus+=4;
			break;
		    case 3:
			stats.speedBonus+=50;
			stats.staminaBonus+=30;
		        stats.healthBonus+=7;
			break;
		   }

			return true;
		}
		return false;
	}

	public static void showText(TalkPanel targetArea, int x, int y, int w, int h, String text)
	{
		targetArea.setText(x, y, w, h, text, 0, 0, 0);
	}

	public static void drawContent(TalkPanel panel, Graphics graphics)
	{
		panel.paint(graphics, 0, null);
	}
}
