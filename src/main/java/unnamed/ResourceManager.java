package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Image cache keyed by resource name, filled by GameCanvas.loadImage. release drops the images but
 * keeps their names, so reload can create them again; clear forgets the names too.
 */
public final class ResourceManager {
	private static Hashtable images = new Hashtable();
	private static Hashtable names = new Hashtable();

	public static final Object get(String name) {
		return images.get(name);
	}

	public static final void put(String name, Object image) {
		names.put(name, name);
		images.put(name, image);
	}

	public static final void release() {
		images.clear();
		System.gc();
	}

	public static final void clear() {
		images.clear();
		names.clear();
		System.gc();
	}

	public static final void reload() {
		Enumeration e = names.keys();
		while (e.hasMoreElements()) {
			String name = (String) e.nextElement();
			if (images.get(name) == null) {
				try {
					images.put(name, Image.createImage(name));
				} catch (Exception ex) {
				}
			}
		}
	}
}
