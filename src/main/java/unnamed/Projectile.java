/*
 * Keeps a projectile's id, position and a fixed 8 by 8 size in the info array, along with its
 * image. reset drops both references.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class Projectile {
	int index = 0;
	Image image = null;
	public int[] info = null;

	public Projectile(int id, int x, int y, String imagePath) {
		this.info = new int[5];
		this.info[0] = id;
		this.info[1] = x;
		this.info[2] = y;
		this.info[3] = 8;
		this.info[4] = 8;

		try {
			this.image = GameCanvas.loadImage(imagePath);
		} catch (Exception e) {
		}
	}

	public final void reset() {
		this.info = null;
		this.image = null;
		this.index = 0;
	}
}
