/*
 * Shows up to four logos one after another, centred on a white screen, each for two seconds or
 * until a key press, then switches the canvas to the menu. load counts how many logos loaded, and
 * tick and handleKey advance currentLogo past that count.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen extends BaseScreen {
	private long startTime;
	private boolean finished = false;
	private Image[] logos;
	private byte currentLogo;
	private int logoCount = 0;

	public final void load() {
		try {
			this.startTime = System.currentTimeMillis();
			this.currentLogo = 0;
			this.logos = new Image[4];

			for(int i = 0; i < 4; ++i) {
				try {
					this.logos[i] = null;
					this.logos[this.logoCount] = Image.createImage("/logo" + (i + 1) + ".png");
					if (this.logos[this.logoCount] != null) {
						++this.logoCount;
					}
				} catch (Exception e) {
				}
			}

			this.finished = false;
		} catch (Exception e) {
		}

	}

	public final void tick() {
		if (this.finished) {
			// The switch comes on the tick after finished is set, so paint shows only the white
			// background in between.
			this.canvas.showScreen(this.canvas.menu);
		}

		if (System.currentTimeMillis() - this.startTime < 2000L) {
			return;
		}

		this.startTime = System.currentTimeMillis();
		++this.currentLogo;
		if (this.currentLogo >= this.logoCount) {
			this.finished = true;
		}

	}

	public final void release() {
		this.logos = null;
		ResourceManager.release();
	}

	public final void handleKey(int key) {
		++this.currentLogo;
		if (this.currentLogo >= this.logoCount) {
			this.finished = true;
		}

	}

	public final void paint(Graphics g) {
		g.setClip(0, 0, 176, 220);
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, 176, 220);
		if (this.currentLogo < this.logoCount) {
			g.drawImage(this.logos[this.currentLogo], 88, 110, 3);
		}

	}
}
