/*
 * Checks that the pound key drinks from the potion tab picked with the star key in the equipment
 * panel: it heals by column 8 of record 99, capped at the maximum hp, and uses one from countType6
 * only, leaving countType5 alone.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PotionTest {
	@Test
	public void poundDrinksFromTheTabChosenWithStar() {
		GameScreen village = VillageSteps.newGame(true);
		Fighter p = VillageSteps.player();
		GameHarness.press(VillageSteps.SOFT_LEFT);
		GameHarness.press(VillageSteps.DOWN);
		GameHarness.press(VillageSteps.FIRE);
		GameHarness.press(VillageSteps.FIRE);
		assertEquals(2, village.state);
		GameHarness.press(VillageSteps.STAR);
		GameHarness.press(VillageSteps.SOFT_RIGHT);
		GameHarness.press(VillageSteps.SOFT_RIGHT);
		assertEquals(0, village.state);

		EquipPanel.countType5 = 3;
		EquipPanel.countType6 = 1;
		p.hp = 10;
		GameHarness.press(VillageSteps.POUND);
		assertEquals(Math.min(10 + ResourceLoader.records[99][8], p.getMaxHp()), p.hp);
		assertEquals(0, EquipPanel.countType6);
		assertEquals(3, EquipPanel.countType5);
		// With countType6 now at zero, the second pound press leaves hp at 10, even though
		// countType5 still holds three.
		p.hp = 10;
		GameHarness.press(VillageSteps.POUND);
		assertEquals(10, p.hp);
	}
}
