/*
 * Walks into the prestige building, donates item 65 for the prestige in column 12 of its record,
 * then trades prestige for titles. Each trade is checked by the rank message it returns and by the
 * LevelManager level and speed bonus it gives.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PrestigeTest {
	/**
	 * Presses UP then DOWN to land on the counter's second entry and confirms. It then captures
	 * the reply and presses FIRE at most ten times while the state stays 6, so the dialog ends in
	 * walking state 0.
	 */
	private static String exchange(GameScreen village) {
		GameHarness.press(VillageSteps.UP);
		GameHarness.press(VillageSteps.DOWN);
		GameHarness.press(VillageSteps.FIRE);
		String said = VillageSteps.talk(village);
		for (int i = 0; i < 10 && village.state == 6; i++) {
			GameHarness.press(VillageSteps.FIRE);
		}
		assertEquals(0, village.state);
		return said;
	}

	@Test
	public void donateAnItemThenExchangePrestigeForATitle() {
		GameScreen village = VillageSteps.newGame(true);
		Fighter p = VillageSteps.player();
		VillageSteps.enter(VillageSteps.PRESTIGE);
		assertEquals(6, village.state);
		EquipPanel.addItem(65);
		GameHarness.press(VillageSteps.FIRE);
		GameHarness.press(VillageSteps.FIRE);
		GameHarness.press(VillageSteps.FIRE);
		assertEquals(ResourceLoader.records[65][12], p.prestige);
		assertEquals(0, EquipPanel.getItemCount());
		GameHarness.press(VillageSteps.FIRE);
		GameHarness.press(VillageSteps.SOFT_RIGHT);
		assertEquals(0, village.state);

		assertEquals(GameMessages.rankMessages[0], exchange(village));
		assertEquals(0, LevelManager.level);
		int speed = p.speedBonus;
		// With the donation alone the trade stays at rank 0 and level 0; at 100 prestige it
		// reaches rank 1, sets level 1 and adds 15 to the speed bonus.
		p.prestige = 100;
		assertEquals(GameMessages.rankMessages[1], exchange(village));
		assertEquals(1, LevelManager.level);
		assertEquals(speed + 15, p.speedBonus);
	}
}
