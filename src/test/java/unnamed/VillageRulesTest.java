/*
 * Checks the village rules by calling EquipPanel, ShopPanel and LevelManager directly rather than
 * pressing keys. It covers the 24-item list and the potion counts, equipping and swapping,
 * purchase results 0, 1 and 2, and the experience thresholds. Each test resets the static state it
 * changes, because the running game is shared with later tests.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VillageRulesTest {
	@Test
	public void equipPanelAddUseRemove() {
		VillageSteps.village();
		Fighter p = VillageSteps.player();
		EquipPanel.reset();
		// Item 100 goes into countType7, which stops at 99: from 98, two adds give 99 and nothing
		// reaches the list.
		EquipPanel.countType7 = 98;
		EquipPanel.addItem(100);
		EquipPanel.addItem(100);
		assertEquals(99, EquipPanel.countType7);
		assertEquals(0, EquipPanel.getItemCount());
		// Twenty-five adds leave 24 items, the list's limit.
		for (int i = 0; i < 25; i++) {
			EquipPanel.addItem(50 + i % 2);
		}
		assertEquals(24, EquipPanel.getItemCount());
		EquipPanel.reset();
		// removeItem(0) on the empty list must not throw.
		EquipPanel.removeItem(0);

		// With isSwordman false, item 3 is not usable, so useItem leaves it in the list and slot 0
		// stays -1.
		p.isSwordman = false;
		EquipPanel.addItem(3);
		assertFalse(EquipPanel.isUsable(0));
		EquipPanel.useItem(0);
		assertEquals(1, EquipPanel.getItemCount());
		assertEquals(-1, EquipPanel.equippedIds[0]);
		EquipPanel.removeItem(0);

		EquipPanel.addItem(50);
		EquipPanel.addItem(60);
		// Using 50 and then 60, which has moved to index 0, swaps them: 60 ends in slot 1 and 50
		// goes back to the list.
		EquipPanel.useItem(0);
		EquipPanel.useItem(0);
		assertEquals(60, EquipPanel.equippedIds[1]);
		assertEquals(new Integer(50), EquipPanel.items.elementAt(0));
		assertEquals(1, EquipPanel.getItemCount());

		int maxHp = p.maxHp;
		// Item 102 raises maxHp by column 8 of its record row.
		EquipPanel.addItem(102);
		EquipPanel.useItem(1);
		assertEquals(maxHp + ResourceLoader.records[102][8], p.maxHp);
		EquipPanel.removeItem(0);
		EquipPanel.equippedIds[1] = -1;
		EquipPanel.addItem(65);
		EquipPanel.useItem(0);
		p.hp = p.getMaxHp();
		// With hp already at its maximum, slot keys 6, 6 and 8 leave hp unchanged, and item 65
		// stays first in the list.
		EquipPanel.handleSlotKey(6);
		EquipPanel.handleSlotKey(6);
		EquipPanel.handleSlotKey(8);
		assertEquals(p.getMaxHp(), p.hp);
		assertEquals(new Integer(65), EquipPanel.items.elementAt(0));

		// Using item 104 sets returnToTown.
		EquipPanel.addItem(104);
		EquipPanel.useItem(1);
		assertTrue(EquipPanel.returnToTown);

		// With a full list the replaced piece still goes back, and unequipping keeps the slot.
		EquipPanel.reset();
		EquipPanel.addItem(60);
		EquipPanel.useItem(0);
		for (int i = 0; i < 24; i++) {
			EquipPanel.addItem(50);
		}
		// There are 24 copies of 50; one is equipped and the returned 60 is appended, so the count
		// is 24 again, with 60 last.
		EquipPanel.useItem(0);
		assertEquals(50, EquipPanel.equippedIds[1]);
		assertEquals(24, EquipPanel.getItemCount());
		assertEquals(new Integer(60), EquipPanel.items.lastElement());
		EquipPanel.handleSlotKey(6);
		EquipPanel.handleSlotKey(8);
		assertEquals(50, EquipPanel.equippedIds[1]);
		assertEquals(24, EquipPanel.getItemCount());
		EquipPanel.reset();
		p.isSwordman = true;
	}

	@Test
	public void purchaseItemResults() {
		VillageSteps.village();
		Fighter p = VillageSteps.player();
		EquipPanel.reset();
		// selectedIndex picks the shop entry: 1 buys record 99 into countType6, and 5 buys item 25
		// into the list.
		EquipPanel.selectedIndex = 1;
		EquipPanel.countType6 = 99;
		p.gold = 100000;
		// Result 0 is a refusal, either with the counter at 99 or with the list full; 1 means gold
		// is one short, and 2 is a completed purchase that takes the price.
		assertEquals(0, ShopPanel.purchaseItem());
		EquipPanel.countType6 = 0;
		p.gold = ResourceLoader.records[99][13] - 1;
		assertEquals(1, ShopPanel.purchaseItem());
		assertEquals(0, EquipPanel.countType6);
		p.gold = ResourceLoader.records[99][13];
		assertEquals(2, ShopPanel.purchaseItem());
		assertEquals(1, EquipPanel.countType6);
		assertEquals(0, p.gold);

		EquipPanel.selectedIndex = 5;
		p.gold = 100000;
		for (int i = 0; i < 24; i++) {
			EquipPanel.addItem(0);
		}
		assertEquals(0, ShopPanel.purchaseItem());
		assertEquals(100000, p.gold);
		EquipPanel.removeItem(0);
		assertEquals(2, ShopPanel.purchaseItem());
		assertEquals(new Integer(25), EquipPanel.items.lastElement());
		assertEquals(100000 - ResourceLoader.records[25][13], p.gold);
		EquipPanel.reset();
	}

	@Test
	public void levelThresholds() {
		VillageSteps.village();
		Fighter p = VillageSteps.player();
		LevelManager.resetLevel();
		int speed = p.speedBonus, stamina = p.staminaBonus, health = p.healthBonus;
		// Each call raises at most one level. At 100 the level goes from 0 to 1, and 600 then
		// takes it to 2. 599 fails at level 2, and 600 again reaches 3. 100000 fails at level 3.
		// The three levels add 85 speed, 54 stamina and 13 health in total.
		assertFalse(LevelManager.checkLevelUp(99));
		assertTrue(LevelManager.checkLevelUp(100));
		assertEquals(1, LevelManager.level);
		assertTrue(LevelManager.checkLevelUp(600));
		assertEquals(2, LevelManager.level);
		assertFalse(LevelManager.checkLevelUp(599));
		assertTrue(LevelManager.checkLevelUp(600));
		assertFalse(LevelManager.checkLevelUp(100000));
		assertEquals(3, LevelManager.level);
		assertEquals(speed + 85, p.speedBonus);
		assertEquals(stamina + 54, p.staminaBonus);
		assertEquals(health + 13, p.healthBonus);
		LevelManager.resetLevel();
	}
}
