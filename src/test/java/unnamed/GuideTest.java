/*
 * Talks to the village guide and checks which text each topic row gives, including the master's
 * message that changes once quest flags 1 and 2 are set.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GuideTest {
	/**
	 * Opens the talk with UP, picks a row, keeps the text shown right after the pick, then presses
	 * fire (at most 20 times) until the talk ends in state 0.
	 */
	private static String topic(GameScreen village, int row) {
		GameHarness.press(VillageSteps.UP);
		assertEquals(8, village.state);
		assertEquals(GameMessages.guideMessages[0], VillageSteps.talk(village));
		for (int i = 0; i < row; i++) {
			GameHarness.press(VillageSteps.DOWN);
		}
		GameHarness.press(VillageSteps.FIRE);
		String said = VillageSteps.talk(village);
		for (int i = 0; i < 20 && village.state == 8; i++) {
			GameHarness.press(VillageSteps.FIRE);
		}
		assertEquals(0, village.state);
		return said;
	}

	@Test
	public void topicsAndTheMastersMessageForTheQuestFlags() {
		GameScreen village = VillageSteps.newGame(false);
		VillageSteps.walkTo(VillageSteps.GUIDE[0], VillageSteps.GUIDE[1]);
		assertEquals(GameMessages.guideMessages[2], topic(village, 1));
		assertEquals(GameMessages.masterMessages[0], topic(village, 3));
		GameMessages.flags[1] = 1;
		GameMessages.flags[2] = 1;
		assertEquals(GameMessages.masterMessages[2], topic(village, 3));
	}
}
