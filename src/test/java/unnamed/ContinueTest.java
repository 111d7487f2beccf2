/*
 * Checks the title menu's row 1 both ways: with nothing saved it shows a notice (state 3) that a
 * fire press clears, and after the village's private saveGame runs it loads that save.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Test;

public class ContinueTest {
	@Test
	public void noSaveShowsTheNoticeThenTheSaveIsLoaded() throws Exception {
		MenuScreen menu = GameHarness.toTitle();
		GameHarness.choose(1);
		assertEquals(3, GameHarness.field(menu, "state"));
		GameHarness.press(-5);
		assertEquals(0, GameHarness.field(menu, "state"));

		BaseCanvas.player.gold = 4321;
		Method save = GameScreen.class.getDeclaredMethod("saveGame");
		save.setAccessible(true);
		assertEquals(Boolean.TRUE, save.invoke(GameHarness.canvas.village));
		// Zeroing the gold first means 4321 afterwards can only come from the save.
		BaseCanvas.player.gold = 0;
		GameHarness.choose(1);
		GameHarness.waitFor("the village", () -> GameHarness.current() instanceof GameScreen);
		assertEquals(4321, BaseCanvas.player.gold);
	}
}
