/*
 * Drives a new village game with held arrow keys, checking that the hero's column and row stop at
 * the walls and that holding down at column 6, row 18 switches the rendered screen to the world
 * map.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VillageWalkTest {
	@Test
	public void walkStopAtWallsAndLeaveByTheBottomExit() {
		GameScreen village = VillageSteps.newGame(true);
		assertEquals(0, village.state);
		VillageSteps.hold(VillageSteps.LEFT, 7, 5);
		assertEquals(7, VillageSteps.col());
		VillageSteps.hold(VillageSteps.UP, 7, 1);
		// Holding up for another 400 ms must leave the row at 1, which shows the wall stops the
		// walk.
		GameHarness.canvas.keyPressed(VillageSteps.UP);
		GameHarness.sleep(400);
		GameHarness.canvas.keyReleased(VillageSteps.UP);
		assertEquals(1, VillageSteps.row());
		VillageSteps.walkTo(6, 18);
		assertEquals(6, VillageSteps.col());
		assertEquals(18, VillageSteps.row());
		GameHarness.canvas.keyPressed(VillageSteps.DOWN);
		// Down stays held until the canvas renders the world map; only then is it released.
		GameHarness.waitFor("the world map", new GameHarness.Condition() {
			public boolean holds() {
				return GameCanvas.getRender(GameHarness.canvas) instanceof WorldMapScreen;
			}
		});
		GameHarness.canvas.keyReleased(VillageSteps.DOWN);
		assertTrue(GameHarness.current() == GameHarness.canvas.worldMap);
	}
}
