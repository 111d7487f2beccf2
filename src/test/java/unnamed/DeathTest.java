/*
 * Kills the hero in the maze twice: once with the revive offer shown and its payment failing,
 * which resets the game to the menu, and once with SMS-Intro2 removed, which goes straight to
 * state 6.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.jar.Attributes;

import org.junit.Test;

public class DeathTest {
	@Test
	public void reviveFailsUnpaidAndWithoutPropertiesGameOver() {
		MazeScreen maze = MazeSteps.toMaze();
		die(maze);
		MazeSteps.waitState(maze, 9);
		assertEquals("the revive offer", 1, MazeSteps.i(maze, "reviveState"));
		assertEquals("PAY2", BillingSms.billingCode);
		GameHarness.press(MazeSteps.LSOFT);
		GameHarness.waitFor("the failure", SmsShopTest.is(maze, "reviveState", 4));
		GameHarness.press(MazeSteps.FIRE);
		MazeSteps.waitScreen(MenuScreen.class);
		assertEquals("the game is reset", 0, MazeSteps.hero().level);

		maze = MazeSteps.toMaze();
		Attributes jad = MazeSteps.descriptor();
		Object intro = jad.remove(new Attributes.Name("SMS-Intro2"));
		try {
			die(maze);
			MazeSteps.waitState(maze, 6);
		} finally {
			jad.put(new Attributes.Name("SMS-Intro2"), intro);
		}
		GameHarness.press(MazeSteps.LSOFT);
		MazeSteps.waitScreen(MenuScreen.class);
	}

	/**
	 * Sets up a sure death: a monster beside the hero with a high attack chance and no crits, and
	 * a hero with 1 hp who cannot dodge.
	 */
	static void die(MazeScreen maze) {
		int[] spot = MazeSteps.floorUnderTopWall(maze);
		MazeSteps.placeHero(maze, spot[0], 1, 3);
		Enemy m = MazeSteps.monsterAt(maze, 0, spot[0] + 1, 1);
		m.attackChance = 500;
		m.criticalChance = 0;
		MazeSteps.hero().dodgeRate = -1000;
		MazeSteps.hero().hp = 1;
	}
}
