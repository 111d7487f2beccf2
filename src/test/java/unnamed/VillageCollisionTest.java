/*
 * Checks that the village collision map blocks a single step in each direction from chosen tiles
 * and lets a 4-pixel step through where the way is free. Stepping down from tile 7,18 sets
 * leaving.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VillageCollisionTest {
	/**
	 * Spawns the player at col + 1, row + 1, takes one move and returns the pixel shift from col *
	 * 16, (row + 1) * 16. A result of 0,0 means blocked; a free UP step gives 0,-4.
	 */
	private static int[] stepFrom(int col, int row, int dir) {
		Fighter p = VillageSteps.player();
		int w = GameScreen.mapWidth;
		// The map is one flat array, so its height is its length divided by mapWidth.
		int h = GameScreen.collisionMap.length / w;
		p.spawn(col + 1, row + 1, w, h, dir);
		p.move(w, h, dir, null);
		return new int[] {p.getDrawX() - col * 16, p.getDrawY() - (row + 1) * 16};
	}

	@Test
	public void wallsBlockEachDirectionTheExitFlagsLeaving() {
		VillageSteps.newGame(true);
		// Each row holds col, row and direction; the rows in free add the expected x and y shift.
		int[][] blocked = {{1, 1, 0}, {2, 12, 1}, {1, 1, 2}, {7, 1, 3}};
		for (int i = 0; i < blocked.length; i++) {
			int[] moved = stepFrom(blocked[i][0], blocked[i][1], blocked[i][2]);
			assertEquals("direction " + blocked[i][2], 0, moved[0]);
			assertEquals("direction " + blocked[i][2], 0, moved[1]);
		}
		int[][] free = {{1, 2, 0, 0, -4}, {1, 1, 1, 0, 4}, {2, 1, 2, -4, 0}, {1, 1, 3, 4, 0}};
		for (int i = 0; i < free.length; i++) {
			int[] moved = stepFrom(free[i][0], free[i][1], free[i][2]);
			assertEquals("direction " + free[i][2], free[i][3], moved[0]);
			assertEquals("direction " + free[i][2], free[i][4], moved[1]);
		}
		assertFalse(VillageSteps.player().leaving);
		assertEquals(0, stepFrom(7, 18, 1)[1]);
		assertTrue(VillageSteps.player().leaving);
	}
}
