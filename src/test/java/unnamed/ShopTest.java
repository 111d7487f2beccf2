/*
 * Walks into the shop and reads its intro, then sells item 65 for column 13 of its record. It buys
 * one potion with exactly the gold it costs, then checks the two notices. subState 4 comes when
 * gold runs out and subState 5 when the 24-item list is full.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ShopTest {
	@Test
	public void sellBuyAndTheTwoNotices() {
		GameScreen village = VillageSteps.newGame(true);
		VillageSteps.enter(VillageSteps.SHOP);
		assertEquals(4, village.state);
		assertEquals(GameMessages.introMessages[0], VillageSteps.talk(village));
		// FIRE is pressed until panelState leaves 0, which ends the intro; the loop has no cap.
		while (((Byte) VillageSteps.field(village, "panelState")).byteValue() == 0) {
			GameHarness.press(VillageSteps.FIRE);
		}
		Fighter p = VillageSteps.player();
		p.gold = 0;
		EquipPanel.addItem(65);
		GameHarness.press(VillageSteps.FIRE);
		GameHarness.press(VillageSteps.FIRE);
		assertEquals(ResourceLoader.records[65][13], p.gold);
		assertEquals(0, EquipPanel.getItemCount());

		GameHarness.press(VillageSteps.SOFT_LEFT);
		// Gold equal to the price in column 13 of record 98 buys one potion and leaves zero, so
		// the next purchase hits the not-enough-gold notice and countType5 stays 1.
		p.gold = ResourceLoader.records[98][13];
		GameHarness.press(VillageSteps.FIRE);
		GameHarness.press(VillageSteps.FIRE);
		assertEquals(0, p.gold);
		assertEquals(1, EquipPanel.countType5);
		GameHarness.press(VillageSteps.FIRE);
		GameHarness.press(VillageSteps.FIRE);
		assertEquals(4, ((Byte) VillageSteps.field(village, "subState")).byteValue());
		assertEquals(1, EquipPanel.countType5);
		GameHarness.press(VillageSteps.FIRE);

		// With ample gold but 24 items, four RIGHT presses move the selection and the buy is
		// refused without any gold being taken.
		p.gold = 100000;
		for (int i = 0; i < 24; i++) {
			EquipPanel.addItem(i);
		}
		for (int i = 0; i < 4; i++) {
			GameHarness.press(VillageSteps.RIGHT);
		}
		GameHarness.press(VillageSteps.FIRE);
		GameHarness.press(VillageSteps.FIRE);
		assertEquals(5, ((Byte) VillageSteps.field(village, "subState")).byteValue());
		assertEquals(100000, p.gold);
		assertEquals(24, EquipPanel.getItemCount());
	}
}
