/*
 * Connects the MIDlet lifecycle to one shared GameCanvas. startApp creates and shows the canvas on
 * first launch or resumes it later, pauseApp hides it, and exitApp stops it and tells the platform
 * the app has finished.
 */
package Engine;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

public class Midlet extends MIDlet {
	public static GameCanvas canvas;
	public static Midlet instance;

	public Midlet() {
		try {
			instance = this;
		} catch (Exception e) {
			GameCanvas.reportError(e);
		}
	}

	protected void startApp() {
		// A null current displayable means this is the first launch; on a resume, the canvas is
		// notified only if it is still the screen being shown.
		if (Display.getDisplay(this).getCurrent() == null) {
			canvas = null;
			canvas = new GameCanvas(this);
			Display.getDisplay(this).setCurrent(canvas);
			canvas.start();
		} else if (canvas != null && Display.getDisplay(this).getCurrent() == canvas) {
			canvas.showNotify();
		}
	}

	protected void pauseApp() {
		if (canvas != null) {
			canvas.hideNotify();
		}
	}

	protected void destroyApp(boolean arg0) {
		exitApp();
	}

	public final String readAppProperty(String arg0) {
		try {
			String s = getAppProperty(arg0);
			boolean f = false;
			// A char in 128..255 means the bytes are re-encoded as ISO-8859-1 and decoded as
			// UTF-8; a missing property leaves s null, and the catch returns null.
			for (int i = 0; i < s.length(); i++) {
				if (s.charAt(i) >= 128 && s.charAt(i) <= 255) {
					f = true;
					break;
				}
			}
			if (f) {
				return new String(s.getBytes("ISO-8859-1"), "utf-8");
			}
			return s;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Nulling both statics after use makes a repeated call do nothing.
	 */
	public static final void exitApp() {
		if (canvas != null) {
			canvas.stop();
			canvas = null;
		}
		if (instance != null) {
			instance.notifyDestroyed();
			instance = null;
		}
	}
}
