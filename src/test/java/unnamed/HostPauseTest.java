/*
 * Pauses and resumes the MIDlet through the emulator and checks the canvas enters state 3 with the
 * music player released, paints a black screen with white text, and needs one key to return to
 * state 4 with music before keys move the menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import Engine.Midlet;

public class HostPauseTest {
	@Test
	public void hideNotifyShowsPressAKeyAndStopsTheMusicUntilAKey() throws Exception {
		GameHarness.toTitle();
		SoundPlayer sound = GameHarness.canvas.sound;
		assertNotNull(GameHarness.field(sound, "player"));
		MIDletAccess host = MIDletBridge.getMIDletAccess(Midlet.instance);
		host.pauseApp();
		assertEquals(3, GameCanvas.getState(GameHarness.canvas));
		assertNull(GameHarness.field(sound, "player"));
		host.startApp();
		// The sleep lets a repaint reach the off-screen image that pixel reads.
		GameHarness.sleep(200);
		assertEquals(0, GameHarness.pixel(5, 5));
		boolean text = false;
		for (int x = 40; x < 136; x++) {
			text |= GameHarness.pixel(x, 108) == 0xFFFFFF;
		}
		assertTrue(text);
		// This first key only resumes: the menu cursor stays on row 0.
		GameHarness.press(-2);
		assertEquals(4, GameCanvas.getState(GameHarness.canvas));
		assertNotNull(GameHarness.field(sound, "player"));
		assertEquals(0, GameHarness.field(MenuScreen.class, "selectedRow"));
		GameHarness.press(-2);
		assertEquals(1, GameHarness.field(MenuScreen.class, "selectedRow"));
	}
}
