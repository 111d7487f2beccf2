/*
 * Runs three maze scenes in name order on one maze built on first use: the level's layout and the
 * hero's walking, melee with a counterattack and a paying kill, and a ranged hero's arrow.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MazePlayTest {
	/**
	 * Built once by maze() and reused, so each test inherits the hero and monster state the
	 * previous one left.
	 */
	static MazeScreen maze;

	static MazeScreen maze() {
		if (maze == null) {
			maze = MazeSteps.toMaze();
		}
		return maze;
	}

	@Test
	public void a_levelBuiltAndHeroWalks() {
		MazeScreen maze = maze();
		byte[][] t = MazeSteps.tiles(maze);
		int cols = t.length, rows = t[0].length, entrances = 0, exits = 0, chests = 0;
		for (int x = 0; x < cols; x++) {
			for (int y = 0; y < rows; y++) {
				if (x == 0 || y == 0 || x == cols - 1 || y == rows - 1) {
					assertTrue("outer wall at " + x + "," + y, t[x][y] > 0 && t[x][y] < 16);
				}
				entrances += t[x][y] == 17 ? 1 : 0;
				exits += t[x][y] == 18 ? 1 : 0;
				chests += t[x][y] == 16 ? 1 : 0;
			}
		}
		assertEquals(1, entrances);
		assertEquals(1, exits);
		assertTrue(chests <= ((int[]) MazeSteps.get(maze, "levelChests"))[0]);
		// A new level puts the hero one column right of the entrance.
		assertEquals(17, t[MazeSteps.heroCol() - 1][MazeSteps.heroRow()]);

		// Parking the monsters keeps them from blocking or hitting the hero during the walk
		// checks.
		MazeSteps.parkMonsters(maze);
		int[] spot = MazeSteps.floorUnderTopWall(maze);
		MazeSteps.placeHero(maze, spot[0], 1, 1);
		MazeSteps.walk(MazeSteps.UP, new GameHarness.Condition() {
			public boolean holds() {
				return MazeSteps.hero().direction == 0;
			}
		});
		// Time for a step to be tried; row 0 is the outer wall, so the hero must still be on row
		// 1.
		GameHarness.sleep(300);
		assertEquals("the wall stops the hero", 1, MazeSteps.heroRow());
		MazeSteps.walk(MazeSteps.RIGHT, MazeSteps.atCol(spot[0] + 1));
		assertEquals("after the wall the hero walks on", spot[0] + 1, MazeSteps.heroCol());
		assertEquals(1, MazeSteps.heroRow());
	}

	@Test
	public void b_monsterHitHitsBackAndKillPays() {
		MazeScreen maze = maze();
		int[] spot = MazeSteps.floorUnderTopWall(maze);
		MazeSteps.placeHero(maze, spot[0], 1, 3);
		final Enemy m = MazeSteps.monsterAt(maze, 0, spot[0] + 1, 1);
		final Fighter hero = MazeSteps.hero();
		// Enough hp that the monster lives long enough to hit back.
		m.hp = 1000;
		final int monsterHp = m.hp, heroHp = hero.hp;
		GameHarness.current();
		// The key is held rather than pressed so the hero keeps swinging until both sides are hurt
		// and the kill lands; finally releases it for the next test.
		GameHarness.canvas.keyPressed(MazeSteps.FIRE);
		try {
			GameHarness.waitFor("a hit each way", new GameHarness.Condition() {
				public boolean holds() {
					return m.hp < monsterHp && hero.hp < heroHp;
				}
			});
			int gold = hero.gold, exp = hero.expPoints;
			m.hp = 1;
			GameHarness.waitFor("the kill", new GameHarness.Condition() {
				public boolean holds() {
					return m.worldX == -100;
				}
			});
			assertEquals(gold + m.gold, hero.gold);
			assertEquals(exp + m.experience, hero.expPoints);
		} finally {
			GameHarness.canvas.keyReleased(MazeSteps.FIRE);
		}
	}

	@Test
	public void c_arrowFliesToAMonsterTwoTilesAway() {
		MazeScreen maze = maze();
		Fighter hero = MazeSteps.hero();
		hero.isSwordman = false;
		hero.loadImages();
		int[] spot = MazeSteps.floorUnderTopWall(maze);
		MazeSteps.setTile(maze, spot[0] + 2, 1, 0);
		MazeSteps.placeHero(maze, spot[0], 1, 3);
		byte[][] t = MazeSteps.tiles(maze);
		// Walls right of and below the monster's tile keep it from moving away.
		t[spot[0] + 3][1] = 1;
		t[spot[0] + 2][2] = 1;
		// monsterAt parks the others, which turns every -1 tile back to 0, so the blocking -1 must
		// be set after it.
		final Enemy m = MazeSteps.monsterAt(maze, 0, spot[0] + 2, 1);
		t[spot[0] + 1][1] = -1; // walled in, the monster stays two tiles away
		final int monsterHp = m.hp;
		// Up to 12 shots, each given half a second to fly.
		for (int shot = 0; shot < 12 && m.hp == monsterHp; shot++) {
			GameHarness.press(MazeSteps.FIRE);
			GameHarness.sleep(500);
		}
		assertTrue("an arrow wounds the monster", m.hp < monsterHp);
	}
}
