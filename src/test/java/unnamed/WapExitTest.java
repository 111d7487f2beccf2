/*
 * Checks two title-menu entries: entry 4 makes one platform request for the WAPURL property while
 * the menu stays in state 0, and entry 6 clears the midlet and its canvas and sets the canvas's
 * running field to false.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import Engine.Midlet;

public class WapExitTest {
	@Test
	public void wapEntryOpensWapUrlAndExitEndsTheMidlet() {
		MenuScreen menu = GameHarness.toTitle();
		GameHarness.choose(4);
		GameHarness.waitFor("the platform request", () -> GameHarness.platformRequests.size() == 1);
		assertEquals(Midlet.instance.getAppProperty("WAPURL"), GameHarness.platformRequests.elementAt(0));
		assertEquals(0, GameHarness.field(menu, "state"));
		GameHarness.choose(6);
		assertNull(Midlet.instance);
		assertNull(Midlet.canvas);
		assertEquals(Boolean.FALSE, GameHarness.field(GameHarness.canvas, "running"));
	}
}
