package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
	@Test
	public void splashThenTitleMenu() {
		GameCanvas canvas = GameHarness.start();
		GameHarness.waitFor("the splash", new GameHarness.Condition() {
			public boolean holds() {
				return GameCanvas.getRender(GameHarness.canvas) instanceof SplashScreen;
			}
		});
		GameHarness.waitFor("the title menu", new GameHarness.Condition() {
			public boolean holds() {
				return GameCanvas.getRender(GameHarness.canvas) instanceof MenuScreen;
			}
		});
		assertTrue(canvas.menu == GameHarness.current());
	}
}
