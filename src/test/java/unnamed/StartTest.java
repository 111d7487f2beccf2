/*
 * Checks the splash screen. A key press moves to the next logo, the one after follows on its own,
 * and then the canvas shows its title menu. Each logo change is seen as a change in the pixel at
 * 88,110.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
	@Test
	public void splashShowsItsLogosThenTitleMenu() {
		GameCanvas canvas = GameHarness.start();
		GameHarness.waitFor("the splash", () -> GameHarness.current() instanceof SplashScreen);
		// The short sleep lets the first logo draw before its pixel is sampled.
		GameHarness.sleep(200);
		int first = GameHarness.pixel(88, 110);
		GameHarness.press(-5);
		GameHarness.waitFor("a key to show the next logo", () -> GameHarness.pixel(88, 110) != first);
		int second = GameHarness.pixel(88, 110);
		GameHarness.waitFor("2 s to show the next logo", () -> GameHarness.pixel(88, 110) != second);
		GameHarness.waitFor("the title menu", () -> GameCanvas.getRender(canvas) instanceof MenuScreen);
		assertTrue(canvas.menu == GameHarness.current());
	}
}
