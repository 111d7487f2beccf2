/*
 * Exercises the SMS shop from the village (state 12) and from inside a maze (state 8). An unpaid
 * send must end in failure step 4 with nothing granted. Only with SmsBillingService.paid set does
 * the maze purchase reach step 3 and raise the hero's level by one.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import billing.SmsBillingService;

public class SmsShopTest {
	@Test
	public void offerThenFailureUnpaidAndTheItemWhenPaid() {
		GameScreen village = MazeSteps.toVillage();
		Fighter hero = MazeSteps.hero();
		int level = hero.level;
		GameHarness.press(MazeSteps.RSOFT);
		assertEquals(12, village.state);
		GameHarness.press(MazeSteps.FIRE);
		assertEquals("the offer", 1, MazeSteps.i(village, "subMode"));
		// The village offer sets BillingSms.billingCode to "PAY3" before anything is sent.
		assertEquals("PAY3", BillingSms.billingCode);
		GameHarness.press(MazeSteps.FIRE);
		GameHarness.waitFor("the failure", is(village, "subMode", 4));
		GameHarness.press(MazeSteps.FIRE);
		assertEquals(0, village.state);

		MazeSteps.toWorldMap();
		MazeSteps.chooseNode(1);
		MazeSteps.waitScreen(MazeScreen.class);
		MazeScreen maze = MazeSteps.game().maze;
		GameHarness.press(MazeSteps.RSOFT);
		assertEquals(8, MazeSteps.state(maze));
		GameHarness.press(MazeSteps.FIRE);
		assertEquals("the offer", 1, MazeSteps.i(maze, "shopState"));
		GameHarness.press(MazeSteps.FIRE);
		GameHarness.waitFor("the failure", is(maze, "shopState", 4));
		assertEquals("nothing applied", level, hero.level);
		GameHarness.press(MazeSteps.FIRE);
		assertEquals(0, MazeSteps.state(maze));

		// paid is static, so the finally block resets it even when the wait fails, which keeps
		// later tests on the unpaid path.
		SmsBillingService.paid = true;
		try {
			GameHarness.press(MazeSteps.RSOFT);
			GameHarness.press(MazeSteps.FIRE);
			GameHarness.press(MazeSteps.FIRE);
			GameHarness.waitFor("the success", is(maze, "shopState", 3));
		} finally {
			SmsBillingService.paid = false;
		}
		assertEquals("paid, the level is bought", level + 1, hero.level);
	}

	/**
	 * Builds a wait condition that reads the named int field of the screen again on each poll.
	 */
	static GameHarness.Condition is(final Object screen, final String field, final int value) {
		return new GameHarness.Condition() {
			public boolean holds() {
				return MazeSteps.i(screen, field) == value;
			}
		};
	}
}
