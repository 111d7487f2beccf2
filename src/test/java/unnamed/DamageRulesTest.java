/*
 * Tests the combat and experience rules on a Fighter loaded from stat row 0 and, in the running
 * maze, that a swing's hit depends on the target's evasion.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DamageRulesTest {
	@Test
	public void damageExperienceAndLevelUp() {
		GameHarness.start();
		Fighter f = new Fighter();
		f.loadStats();
		short[] row = ResourceLoader.statTable[0];
		assertEquals(row[21], f.level);
		assertEquals(row[10], f.hp);

		f.attackPower = 40;
		for (int i = 0; i < 200; i++) {
			int d = f.calcDamage(5);
			// Over 200 rolls with attack 40 against defence 5, every damage must stay within
			// 13..17, so the random spread never pushes it out.
			assertTrue("20 - 5 give or take 20 / 6: " + d, d >= 13 && d <= 17);
		}
		Enemy rat = new Enemy(1, 1, 0, 0, ResourceLoader.monsterNames[2], ResourceLoader.monsterNames[2] + "_1", 2);
		assertEquals("a monster always deals at least 1", 1, rat.calcDamage(1000));
		assertFalse(f.takeDamage(f.hp - 1));
		assertTrue(f.takeDamage(1));

		f.gainExp(100, f.level);
		assertEquals(100, f.expPoints);
		// The experience gained is scaled by the level gap: equal levels give the amount as is,
		// five below gives nothing, five above gives double.
		f.gainExp(100, f.level - 5);
		assertEquals("five levels lower gives nothing", 100, f.expPoints);
		f.gainExp(100, f.level + 5);
		assertEquals("five levels higher gives double", 300, f.expPoints);

		int attack = f.attackPower, maxHp = f.maxHp, level = f.level;
		// 985 points cross two thresholds and leave 5; each level adds row[12] attack and row[19]
		// max HP.
		f.gainExp(100 + 880 + 5, f.level);
		assertEquals("two levels at once", level + 2, f.level);
		assertEquals(5, f.expPoints);
		assertEquals(attack + 2 * row[12], f.attackPower);
		assertEquals(maxHp + 2 * row[19], f.maxHp);
		assertEquals("a level-up heals", f.getMaxHp(), f.hp);
		assertTrue(f.levelUpPending);

		f.level = 30;
		f.gainExp(100000, 30);
		assertEquals("level 30 is the last", 30, f.level);
	}

	@Test
	public void theSwingRollsAgainstTheTargetsEvasion() {
		MazeScreen maze = MazeSteps.toMaze();
		Fighter hero = MazeSteps.hero();
		hero.speedBonus = 500;
		hero.staminaBonus = 0;
		int[] spot = MazeSteps.floorUnderTopWall(maze);
		MazeSteps.placeHero(maze, spot[0], 1, 3);
		final Enemy target = MazeSteps.monsterAt(maze, 1, spot[0] + 1, 1);
		// The parked slot-0 monster gets a high evasion and the target a negative one, so the hit
		// shows the roll reads the target's own value; attackChance 0 keeps the target from
		// striking back.
		MazeSteps.monsters(maze)[0].evasion = 300;
		target.evasion = -3;
		target.attackChance = 0;
		final int hp = target.hp;
		GameHarness.press(MazeSteps.FIRE);
		GameHarness.waitFor("the swing", new GameHarness.Condition() {
			public boolean holds() {
				return MazeSteps.hero().effectType != -1;
			}
		});
		assertEquals("a hit", 0, hero.effectType);
		assertTrue(target.hp < hp);
	}
}
