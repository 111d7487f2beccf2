/*
 * Walks the hero over a maze's stairs. Stepping onto the exit tile (18) takes the hero down to
 * level 1, and the entrance tile (17) leads back up to level 0. Level 0's entrance then leads out
 * to the village.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StairsTest {
	@Test
	public void exitDownEntranceUpAndOutToTheVillage() {
		final MazeScreen maze = MazeSteps.toMaze();
		byte[][] first = MazeSteps.tiles(maze);
		int[] exit = MazeSteps.find(maze, 18);
		// The hero is placed one tile left of the exit, facing direction 3, which matches RIGHT in
		// the UP, DOWN, LEFT, RIGHT order. It walks until the maze is on level 1 in state 0.
		MazeSteps.placeHero(maze, exit[0] - 1, exit[1], 3);
		MazeSteps.walk(MazeSteps.RIGHT, onLevel(maze, 1));
		int[] entrance = MazeSteps.find(maze, 17);
		assertTrue("the next level is built", first != MazeSteps.tiles(maze));
		// A new tile array whose first dimension is levelWidths[1] * 4 + 1 shows level 1 was
		// built; a width of 5 would give 21.
		assertEquals(((int[]) MazeSteps.get(maze, "levelWidths"))[1] * 4 + 1, MazeSteps.tiles(maze).length);
		assertEquals("the hero starts at the entrance", entrance[1], MazeSteps.heroRow());

		MazeSteps.placeHero(maze, entrance[0] + 1, entrance[1], 2);
		MazeSteps.walk(MazeSteps.LEFT, onLevel(maze, 0));
		exit = MazeSteps.find(maze, 18);
		assertEquals("back up, the hero starts at the exit", exit[1], MazeSteps.heroRow());
		// After the return to level 0, no chest tiles (16) are left on its map.
		assertNull("a level visited before has no chests", MazeSteps.find(maze, 16));

		entrance = MazeSteps.find(maze, 17);
		MazeSteps.placeHero(maze, entrance[0] + 1, entrance[1], 2);
		MazeSteps.walk(MazeSteps.LEFT, new GameHarness.Condition() {
			public boolean holds() {
				return GameCanvas.getRender(GameHarness.canvas) instanceof GameScreen;
			}
		});
		MazeSteps.waitScreen(GameScreen.class);
	}

	/**
	 * Holds once the maze's level field equals level and the maze is back in state 0, so a walk
	 * stops only after the change has settled.
	 */
	static GameHarness.Condition onLevel(final MazeScreen maze, final int level) {
		return new GameHarness.Condition() {
			public boolean holds() {
				return MazeSteps.i(maze, "level") == level && MazeSteps.state(maze) == 0;
			}
		};
	}
}
