/*
 * Opens both help pages from title rows 2 and 3, checks each dialog shows the matching string read
 * from help.bin, and closes it with the right soft key back to the same menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.DataInputStream;

import org.junit.Test;

public class HelpTest {
	private static Dialog dialog() {
		return (Dialog) GameHarness.field(GameHarness.canvas, "dialog");
	}

	@Test
	public void bothPagesOpenInTheDialogAndCloseWithRightSoftKey() throws Exception {
		DataInputStream in = new DataInputStream(HelpTest.class.getResourceAsStream("/help.bin"));
		String[] pages = {in.readUTF(), in.readUTF()};
		MenuScreen menu = GameHarness.toTitle();
		for (int page = 0; page < 2; page++) {
			GameHarness.choose(2 + page);
			assertEquals(pages[page], dialog().textView.text);
			GameHarness.press(-7);
			GameHarness.waitFor("the dialog to close", () -> dialog() == null);
			assertSame(menu, GameHarness.current());
		}
		// After page 2 the cursor sits on row 3; reaching row 4 with no dialog shows keys reach
		// the menu again.
		GameHarness.press(-2);
		assertEquals(4, GameHarness.field(MenuScreen.class, "selectedRow"));
		assertNull(dialog());
	}
}
