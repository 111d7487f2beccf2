/*
 * Builds 60 mazes of seeded random sizes through the screen's private buildLevel and checks each
 * grid: its dimensions, a closed outer wall, chests within the cap, and that a flood fill from the
 * entrance reaches every cell centre and the exit.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

public class MazeGeneratorTest {
	@Test
	public void everyCellReachedAndTheOuterWallClosed() {
		GameHarness.start();
		MazeSteps.waitScreen(MenuScreen.class);
		MazeSteps.game().gameData.loadLevels();
		MazeScreen maze = new MazeScreen();
		MazeSteps.set(maze, "hero", BaseCanvas.player);
		// Seed 7 makes the sizes and caps the same on every run: widths and heights 2..10, caps
		// 0..5.
		Random sizes = new Random(7);
		for (int run = 0; run < 60; run++) {
			int w = 2 + sizes.nextInt(9), h = 2 + sizes.nextInt(9), cap = sizes.nextInt(6);
			String what = w + "x" + h + " run " + run;
			MazeSteps.call(maze, "buildLevel", new Class[] {byte.class, byte.class, byte.class},
					new Object[] {(byte) w, (byte) h, (byte) cap});
			byte[][] t = MazeSteps.tiles(maze);
			// Each cell takes 4 tiles plus one closing wall, so w = 3 gives 13 columns with cell
			// centres at 2, 6 and 10.
			assertEquals(what, 4 * w + 1, t.length);
			assertEquals(what, 4 * h + 1, t[0].length);
			for (int x = 0; x < t.length; x++) {
				for (int y = 0; y < t[0].length; y++) {
					if (x == 0 || y == 0 || x == t.length - 1 || y == t[0].length - 1) {
						assertTrue(what + ": outer wall at " + x + "," + y, isWall(t[x][y]));
					}
				}
			}
			int[] entrance = MazeSteps.find(maze, 17);
			boolean[][] seen = new boolean[t.length][t[0].length];
			fill(t, seen, entrance[0], entrance[1]);
			int chests = 0;
			for (int x = 0; x < t.length; x++) {
				for (int y = 0; y < t[0].length; y++) {
					chests += t[x][y] == 16 ? 1 : 0;
				}
			}
			assertTrue(what + ": chests within the cap", chests <= cap);
			for (int cx = 0; cx < w; cx++) {
				for (int cy = 0; cy < h; cy++) {
					assertTrue(what + ": cell " + cx + "," + cy + " reached", seen[4 * cx + 2][4 * cy + 2]);
				}
			}
			assertTrue(what + ": the exit is reached", seenValue(t, seen, 18));
		}
	}

	/**
	 * Tiles 1..15 are walls; floor 0, chest 16, entrance 17, exit 18 and -1 all let the fill
	 * through.
	 */
	static boolean isWall(byte tile) {
		return tile > 0 && tile < 16;
	}

	/**
	 * Recurses with no bounds check; the closed outer wall asserted before the fill keeps it
	 * inside the grid.
	 */
	static void fill(byte[][] t, boolean[][] seen, int x, int y) {
		if (seen[x][y] || isWall(t[x][y])) {
			return;
		}
		seen[x][y] = true;
		fill(t, seen, x - 1, y);
		fill(t, seen, x + 1, y);
		fill(t, seen, x, y - 1);
		fill(t, seen, x, y + 1);
	}

	static boolean seenValue(byte[][] t, boolean[][] seen, int value) {
		for (int x = 0; x < t.length; x++) {
			for (int y = 0; y < t[0].length; y++) {
				if (t[x][y] == value && seen[x][y]) {
					return true;
				}
			}
		}
		return false;
	}
}
