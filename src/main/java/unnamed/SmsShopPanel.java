/*
 * Twelve-slot grid shop that draws a background, an animated cursor frame and a scrolling
 * description, and applies the chosen slot's effect to a Fighter. moveSelection sets selectedIndex
 * and the cursor position, draw reads both each frame and loads its images on first use, and
 * applyItem switches on the same index. unload drops the images so draw reloads them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SmsShopPanel {
	private Image smsImage = null;
	private Image frameImage = null;
	private short cursorX;
	private short cursorY;
	private byte animFrame = 0;
	private short textOffset = 88;
	public boolean smsSent = false;
	/**
	 * Offsets from the screen centre (88, 110): three columns 21 pixels apart by four rows 22
	 * apart, listed row by row.
	 */
	private static final byte[][] itemPositions = new byte[][]{{-32, -70}, {-11, -70}, {10, -70}, {-32, -48}, {-11, -48}, {10, -48}, {-32, -26}, {-11, -26}, {10, -26}, {-32, -4}, {-11, -4}, {10, -4}};
	private int selectedIndex;
	private static String[] itemNames = new String[]{"Повышает людской класс", "Люди поднимают трехуровнивую иерархию", "Медаль 3000 долларов", "Медаль 1000 долларов", "Открыть в правом верхнем углу лабиринта малых карт.", "Увеличение в обороне на 15", "Увеличение обороны на 35", "Увеличение атаки на 20", "Увеличение нападения на 45", "Постоянное увеличение 50 процентов. 27 пунктов знаний 5", "", ""};

	public final void unload() {
		this.smsImage = null;
		this.frameImage = null;
	}

	public final void reset() {
		this.selectedIndex = 0;
		this.textOffset = (short)88;
		this.cursorX = (short)(88 + itemPositions[0][0]);
		this.cursorY = (short)(110 + itemPositions[0][1]);
	}

	public final void applyItem(Fighter fighter) {
		switch (this.selectedIndex) {
			case 0:
				fighter.levelUp();
				break;
			case 1:
				// Calls levelUp at most three times, checking level < 30 before each call.
				for (int i = 0; i < 3 && fighter.level < 30; ++i) {
					fighter.levelUp();
				}
				break;
			case 2:
				fighter.addGold(3000);
				break;
			case 3:
				fighter.addGold(1000);
				break;
			case 4:
				// Only sets the public smsSent flag; no Fighter field changes.
				this.smsSent = true;
				break;
			case 5:
				fighter.dodgeRate += 15;
				break;
			case 6:
				fighter.dodgeRate += 35;
				break;
			case 7:
				fighter.attackPower += 20;
				break;
			case 8:
				fighter.attackPower += 45;
				break;
			case 9:
				fighter.healthBonus += 5;
				fighter.staminaBonus += 27;
				fighter.speedBonus += 50;
		}

	}

	public final void draw(Graphics g) {
		try {
			if (this.smsImage == null) {
				this.smsImage = Image.createImage("/smsshop.png");
			}

			if (this.frameImage == null) {
				this.frameImage = Image.createImage("/kuang.png");
			}
		} catch (Exception e) {
		}

		g.drawImage(this.smsImage, 88, 110, 3);
		++this.animFrame;
		g.setClip(this.cursorX, this.cursorY, 20, 21);
		// The frame image is stepped in 20-pixel cells. Clipping to one 20x21 cell and shifting by
		// animFrame % 4 * 20 cycles frames 0 to 3; e.g. animFrame 6 shows frame 2 at offset -40.
		g.drawImage(this.frameImage, this.cursorX - this.animFrame % 4 * 20, this.cursorY, 0);
		g.setClip(0, 0, 176, 220);
		if (this.animFrame > 100) {
			this.animFrame = 0;
		}

		// Scroll the description when it is wider than half the screen
		int textWidth;
		// Descriptions wider than 88 pixels scroll left 2 pixels a frame and jump back to 88 once
		// the offset drops below -(textWidth - 88). The draw x equals textOffset, so a width of
		// 150 scrolls from 88 down to -64 before restarting.
		if ((textWidth = BaseScreen.stringWidth(itemNames[this.selectedIndex])) > 88 && -this.textOffset <= textWidth - 88) {
			this.textOffset -= 2;
		} else {
			this.textOffset = (short)88;
		}

		g.setClip(0, 160, 176, 26);
		g.setColor(14736056);
		g.drawString(itemNames[this.selectedIndex], 88 + this.textOffset - 88, 162, 20);
		g.setClip(0, 0, 176, 220);
	}

	public final int getSelected() {
		return this.selectedIndex;
	}

	public final int getCurrentItem() {
		return this.selectedIndex;
	}

	/**
	 * Directions 1 and 6 move a row up or down and do nothing on the edge rows. 2 and 5 step
	 * through all twelve slots, wrapping at the ends. The description scroll restarts even when
	 * the cursor stays put.
	 */
	public final void moveSelection(int direction) {
		this.textOffset = (short)88;
		switch (direction) {
			case 1:
				if (this.selectedIndex <= 2) {
					return;
				}
				this.selectedIndex -= 3;
				break;
			case 2:
				if (this.selectedIndex > 0) {
					--this.selectedIndex;
				} else {
					this.selectedIndex = (byte)(itemPositions.length - 1);
				}
				break;
			case 5:
				if (this.selectedIndex < itemPositions.length - 1) {
					++this.selectedIndex;
				} else {
					this.selectedIndex = 0;
				}
				break;
			case 6:
				if (this.selectedIndex >= 9) {
					return;
				}
				this.selectedIndex += 3;
		}

		this.cursorX = (short)(88 + itemPositions[this.selectedIndex][0]);
		this.cursorY = (short)(110 + itemPositions[this.selectedIndex][1]);
	}
}
