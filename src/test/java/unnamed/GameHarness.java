package unnamed;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

import Engine.Midlet;

/**
 * Starts Engine.Midlet in MicroEmulator as org.microemu.app.Headless does (in-memory record
 * stores, the properties of game.jad), with a display that paints the canvas into an off-screen
 * image on every repaint, and records the URLs handed to platformRequest.
 */
public final class GameHarness {
	public static final Vector platformRequests = new Vector();
	public static GameCanvas canvas;
	private static Image screen;

	private GameHarness() {
	}

	public static synchronized GameCanvas start() {
		if (canvas != null) {
			return canvas;
		}
		System.setProperty("java.awt.headless", "true");
		EmulatorContext context = new EmulatorContext() {
			private final DisplayComponent display = new DisplayComponent() {
				public void addDisplayRepaintListener(DisplayRepaintListener l) {
				}

				public void removeDisplayRepaintListener(DisplayRepaintListener l) {
				}

				public MutableImage getDisplayImage() {
					return null;
				}

				public void repaintRequest(int x, int y, int w, int h) {
					paintNow();
				}
			};
			private final InputMethod input = new J2SEInputMethod();
			private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			private final FontManager fonts = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() {
				return display;
			}

			public InputMethod getDeviceInputMethod() {
				return input;
			}

			public DeviceDisplay getDeviceDisplay() {
				return deviceDisplay;
			}

			public FontManager getDeviceFontManager() {
				return fonts;
			}

			public InputStream getResourceAsStream(String name) {
				return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
			}

			public boolean platformRequest(String url) {
				platformRequests.addElement(url);
				return false;
			}
		};
		Common emulator = new Common(context);
		List params = new ArrayList();
		params.add("--rms");
		params.add("memory");
		params.add("--appclassloader");
		params.add("system");
		params.add("Engine.Midlet");
		params.add("--propertiesjad");
		params.add("game.jad");
		emulator.initParams(params, new DeviceEntry("Default device", null,
				"org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		emulator.initMIDlet(true);
		waitFor("the canvas", new Condition() {
			public boolean holds() {
				return Midlet.canvas != null;
			}
		});
		canvas = Midlet.canvas;
		return canvas;
	}

	static void paintNow() {
		GameCanvas c = Midlet.canvas;
		if (c == null) {
			return;
		}
		if (screen == null) {
			screen = Image.createImage(176, 220);
		}
		Graphics g = screen.getGraphics();
		c.paint(g);
	}

	public interface Condition {
		boolean holds();
	}

	public static void waitFor(String what, Condition condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			sleep(20);
		}
	}

	/** The screen the canvas shows once no switch is running. */
	public static BaseScreen current() {
		waitFor("the screen switch", new Condition() {
			public boolean holds() {
				return GameCanvas.getRender(canvas) != null && !GameCanvas.isRun(canvas)
						&& GameCanvas.getNextIndex(canvas) == -1 && !GameCanvas.isLoading(canvas);
			}
		});
		return GameCanvas.getRender(canvas);
	}

	/** Presses and releases a key through the canvas, with frames in between. */
	public static void press(int keyCode) {
		current();
		canvas.keyPressed(keyCode);
		sleep(90);
		canvas.keyReleased(keyCode);
		sleep(90);
	}

	/** Skips the splash's logos with key presses and returns the title menu. */
	public static MenuScreen toTitle() {
		start();
		waitFor("the splash", new Condition() {
			public boolean holds() {
				return GameCanvas.getRender(canvas) instanceof SplashScreen;
			}
		});
		int logos = ((Integer) field(current(), "logoCount")).intValue();
		for (int i = 0; i < logos; i++) {
			press(-5);
		}
		waitFor("the title menu", new Condition() {
			public boolean holds() {
				return current() instanceof MenuScreen;
			}
		});
		return (MenuScreen) current();
	}

	/** Moves the title menu's cursor down to row and confirms it. */
	public static void choose(int row) {
		while (((Integer) field(MenuScreen.class, "selectedRow")).intValue() != row) {
			press(-2);
		}
		press(-5);
	}

	/** The colour (0xRRGGBB) of the last painted frame at x, y. */
	public static int pixel(int x, int y) {
		int[] rgb = new int[1];
		screen.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	/** Reads a field, also a private one, of an object (or of a class, for a static field). */
	public static Object field(Object owner, String name) {
		try {
			Class c = owner instanceof Class ? (Class) owner : owner.getClass();
			java.lang.reflect.Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner instanceof Class ? null : owner);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}
}
