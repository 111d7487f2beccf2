/*
 * Checks that UP and DOWN move over the seven title entries and wrap at both ends. menuOffset
 * scrolls by one seventh of menuImage's height per row.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TitleMenuTest {
	private static int row() {
		return ((Integer) GameHarness.field(MenuScreen.class, "selectedRow")).intValue();
	}

	@Test
	public void upAndDownMoveOverTheSevenEntriesAndWrap() {
		MenuScreen menu = GameHarness.toTitle();
		GameHarness.press(-1);
		assertEquals(6, row());
		// One entry is a seventh of the image height; a 140-pixel image gives 20, so row 6 means
		// an offset of -120.
		int entry = ((javax.microedition.lcdui.Image) GameHarness.field(menu, "menuImage")).getHeight() / 7;
		assertEquals(-6 * entry, GameHarness.field(menu, "menuOffset"));
		GameHarness.press(-2);
		assertEquals(0, row());
		for (int i = 1; i <= 6; i++) {
			GameHarness.press(-2);
			assertEquals(i, row());
		}
		GameHarness.press(-2);
		assertEquals(0, row());
		assertEquals(0, GameHarness.field(menu, "menuOffset"));
		GameHarness.press(-1);
		GameHarness.press(-1);
		assertEquals(5, row());
	}
}
