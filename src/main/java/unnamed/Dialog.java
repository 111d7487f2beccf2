/*
 * Pauses the given canvas and prepares one help page. It loads the cancel icon to learn its size,
 * reads two UTF strings from /help.bin, and lays the chosen one out in a scrollable MessageBox
 * whose height leaves room for the icon.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class Dialog {
	MessageBox textView;
	GameCanvas canvas;
	private boolean useFirstPage;
	public boolean finished;
	Image cancelIcon;
	int iconHeight;
	int iconWidth;
	private String pageOneText;
	private String pageTwoText;

	public Dialog(GameCanvas canvas, boolean useFirstPage) {
		this.canvas = canvas;
		this.useFirstPage = useFirstPage;
		this.finished = false;
		this.canvas.setPaused(true);

		try {
			this.textView = new MessageBox();
			this.cancelIcon = Image.createImage("/cancel.png");
			this.iconHeight = this.cancelIcon.getHeight();
			this.iconWidth = this.cancelIcon.getWidth();
		} catch (Exception e) {
			this.iconHeight = 19;
			this.iconWidth = 36;
		}

		try {
			InputStream in = this.getClass().getResourceAsStream("/help.bin");
			DataInputStream dis = new DataInputStream(in);
			this.pageOneText = dis.readUTF();
			this.pageTwoText = dis.readUTF();
			dis.close();
		} catch (Exception e) {
		}

		if (this.useFirstPage) {
			// Height is 216 minus the icon, e.g. 216 - 19 = 197. Flag 6 combines alignment bits 2
			// and 4: text starts at the box's left edge and is centred vertically on its real line
			// count rather than the full box.
			this.textView.showText(this.pageOneText, 216 - this.iconHeight, 16777215, 6, true);
		} else {
			this.textView.showText(this.pageTwoText, 216 - this.iconHeight, 16777215, 6, true);
		}

	}
}
