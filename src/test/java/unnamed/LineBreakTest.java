/*
 * Checks how MessageBox and TalkPanel split text into lines, both at the box width and at newline,
 * CR-LF and the two-character backslash-n escape.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class LineBreakTest {
	@BeforeClass
	public static void emulator() {
		GameHarness.start();
	}

	/**
	 * Cuts each line from text by its start and end offsets, stored in pairs, and ends it with a
	 * bar, so an empty line shows as ||.
	 */
	private static String lines(String text, int[] offsets, int count) {
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < count; i++) {
			b.append(text.substring(offsets[2 * i], offsets[2 * i + 1])).append('|');
		}
		return b.toString();
	}

	@Test
	public void messageBoxBreaksAtTheWidthAndAtEachLineBreak() {
		MessageBox box = new MessageBox();
		String wide = "\u0430\u0430\u0430\u0430\u0430\u0430\u0430\u0430\u0430\u0430\u0430\u0430\u0430";
		// At a width of 16 * 5 the thirteen letters split five, five and three, giving pairs 0-5,
		// 5-10 and 10-13.
		box.layoutText(wide, 0, 0, 16 * 5, 200, 1, 0, 0);
		assertArrayEquals(new int[] {0, 5, 5, 10, 10, 13}, box.lineOffsets);
		String text = "ab\ncd\r\nef\\ngh\n\nij";
		box.layoutText(text, 0, 0, 176, 200, 1, 0, 0);
		assertEquals("ab|cd|ef|gh||ij|", lines(text, box.lineOffsets, box.lineCount));
	}

	@Test
	public void talkPanelBreaksAtTheWidthAndAtEachLineBreakAndPages() {
		TalkPanel talk = new TalkPanel();
		// Characters per line: the 40-pixel width less 6, divided by the font's width of 'a'.
		int perLine = (40 - 6) / GameCanvas.font.charWidth('a');
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < 2 * perLine + 1; i++) {
			text.append('a');
		}
		// 2 * perLine + 1 letters fill two lines with one left over, then the newline and the
		// escape give b and c a line each.
		talk.setText(0, 0, 40, 40, text + "\nb\\nc", 0, 0, 0);
		short[] lengths = (short[]) GameHarness.field(talk, "lineLengths");
		assertArrayEquals(new short[] {(short) perLine, (short) perLine, 1, 1, 1}, lengths);
		short[] offsets = (short[]) GameHarness.field(talk, "lineOffsets");
		assertEquals("c", ((String) GameHarness.field(talk, "text")).substring(offsets[4], offsets[4] + 1));
		assertTrue(talk.nextPage(8));
		assertTrue(talk.nextPage(-6));
		assertFalse(talk.nextPage(8));
	}
}
