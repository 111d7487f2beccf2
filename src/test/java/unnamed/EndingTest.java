/*
 * Plays the end of the quest: killing a kind-26 monster sets flag 11, leaving the maze through its
 * entrance returns to the village, and talking to the master offers the ending (state 10) that
 * fire presses carry to finalState 2.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EndingTest {
	@Test
	public void killingKind26ThenTheMasterLeadsToTheEnding() {
		final MazeScreen maze = MazeSteps.toMaze();
		int[] spot = MazeSteps.floorUnderTopWall(maze);
		MazeSteps.placeHero(maze, spot[0], 1, 3);
		final Enemy boss = MazeSteps.monsterAt(maze, 0, spot[0] + 1, 1, 26);
		boss.attackChance = 0;
		boss.hp = 1;
		MazeSteps.hero().attackPower = 200;
		MazeSteps.walk(MazeSteps.FIRE, new GameHarness.Condition() {
			public boolean holds() {
				// A worldX of -100 marks a monster removed from the maze.
				return boss.worldX == -100;
			}
		});
		assertEquals(1, GameMessages.flags[11]);

		int[] entrance = MazeSteps.find(maze, 17);
		// One tile right of the entrance (tile 17), a walk left steps onto it.
		MazeSteps.placeHero(maze, entrance[0] + 1, entrance[1], 2);
		MazeSteps.walk(MazeSteps.LEFT, new GameHarness.Condition() {
			public boolean holds() {
				return GameCanvas.getRender(GameHarness.canvas) instanceof GameScreen;
			}
		});
		MazeSteps.waitScreen(GameScreen.class);
		final GameScreen village = MazeSteps.game().village;
		MazeSteps.walk(MazeSteps.RIGHT, MazeSteps.atCol(9));
		MazeSteps.walk(MazeSteps.UP, new GameHarness.Condition() {
			public boolean holds() {
				return village.state == 8;
			}
		});
		// Three presses down move the master's menu to the row whose confirm gives state 10.
		for (int i = 0; i < 3; i++) {
			GameHarness.press(MazeSteps.DOWN);
		}
		GameHarness.press(MazeSteps.FIRE);
		assertEquals("the master's ending offer", 10, village.state);
		for (int i = 0; i < 20 && MazeSteps.i(village, "finalState") != 2; i++) {
			GameHarness.press(MazeSteps.FIRE);
		}
		assertEquals("the ending screen", 2, MazeSteps.i(village, "finalState"));
	}
}
