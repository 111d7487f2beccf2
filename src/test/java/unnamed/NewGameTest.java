/*
 * Starts a new game as the second role, which loads stat row 1 and clears isSwordman, skips the
 * scrolling intro with the right soft key, and follows the village's opening walk and the master's
 * dialog (state 11) until fire presses reach state 0.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {
	@Test
	public void rangerThenSkippedIntroThenVillageWalkAndMastersDialog() {
		MenuScreen menu = GameHarness.toTitle();
		GameHarness.press(-5);
		assertEquals(1, GameHarness.field(menu, "state"));
		// -4 moves the role choice right, off the default swordsman.
		GameHarness.press(-4);
		GameHarness.press(-5);
		Fighter hero = BaseCanvas.player;
		assertFalse(hero.isSwordman);
		assertEquals(ResourceLoader.statTable[1][0], hero.attackPower);
		assertEquals(ResourceLoader.statTable[1][10], hero.maxHp);
		assertEquals(2, GameHarness.field(menu, "state"));
		GameHarness.waitFor("the intro to scroll", () -> ((Integer) GameHarness.field(menu, "listY")).intValue() < 100);
		GameHarness.press(-7);
		GameHarness.waitFor("the village", () -> GameHarness.current() instanceof GameScreen);
		GameScreen village = GameHarness.canvas.village;
		assertEquals(11, village.state);
		GameHarness.waitFor("the walk and the master's dialog", () -> village.tutorialTimer > 24);
		// By then the hero has walked past column 6 (x > 96).
		assertTrue(hero.getDrawX() > 6 * 16);
		TalkPanel talk = (TalkPanel) GameHarness.field(village, "talkPanel");
		assertTrue(((Short) GameHarness.field(talk, "lineCount")).shortValue() > 0);
		for (int i = 0; i < 60 && village.state == 11; i++) {
			GameHarness.press(-5);
		}
		assertEquals(0, village.state);
	}
}
