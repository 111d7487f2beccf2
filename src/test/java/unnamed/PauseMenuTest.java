/*
 * Drives the village pause menu end to end through simulated key presses: the status and equipment
 * panels, the help dialog, the sound switch and the return to the title menu. Each step checks the
 * village's numeric state or the static item, message and level fields it touches. The presses
 * must stay in this order because each one relies on the screen the one before it left.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class PauseMenuTest {
	/**
	 * Opens the pause menu with the left soft key, presses UP entry times from the row the menu
	 * opens on, then confirms; choose(5) reaches the row five UP presses away from that starting
	 * row.
	 */
	private static void choose(int entry) {
		GameHarness.press(VillageSteps.SOFT_LEFT);
		for (int i = 0; i < entry; i++) {
			GameHarness.press(VillageSteps.UP);
		}
		GameHarness.press(VillageSteps.FIRE);
	}

	@Test
	public void statusEquipmentHelpSoundAndReturnToTitle() throws Exception {
		GameScreen village = VillageSteps.newGame(true);
		Fighter p = VillageSteps.player();
		choose(5);
		assertEquals(1, village.state);
		GameHarness.press(VillageSteps.FIRE);
		assertEquals(2, village.state);
		// The three items are added once the panel is open; the next two FIRE presses equip item
		// 0, which leaves two items in the list.
		EquipPanel.addItem(0);
		EquipPanel.addItem(25);
		EquipPanel.addItem(101);
		GameHarness.press(VillageSteps.FIRE);
		GameHarness.press(VillageSteps.FIRE);
		assertEquals(0, EquipPanel.equippedIds[0]);
		assertEquals(2, EquipPanel.getItemCount());
		GameHarness.press(VillageSteps.FIRE);
		GameHarness.press(VillageSteps.FIRE);
		GameHarness.press(VillageSteps.SOFT_RIGHT);
		assertEquals(new Integer(25), EquipPanel.items.elementAt(0));
		GameHarness.press(VillageSteps.FIRE);
		GameHarness.press(VillageSteps.DOWN);
		GameHarness.press(VillageSteps.FIRE);
		assertEquals(1, EquipPanel.getItemCount());
		// Attack is recorded before item 101 is equipped, so the gain can be checked against
		// column 0 of that item's record row.
		int attack = p.attackPower;
		GameHarness.press(VillageSteps.FIRE);
		GameHarness.press(VillageSteps.FIRE);
		assertEquals(attack + ResourceLoader.records[101][0], p.attackPower);
		assertEquals(0, EquipPanel.getItemCount());
		GameHarness.press(VillageSteps.FIRE);
		GameHarness.press(VillageSteps.FIRE);
		// Taking item 0 off clears slot 0 to -1 and puts the item back at the front of the list.
		assertEquals(-1, EquipPanel.equippedIds[0]);
		assertEquals(new Integer(0), EquipPanel.items.elementAt(0));
		GameHarness.press(VillageSteps.SOFT_RIGHT);
		GameHarness.press(VillageSteps.SOFT_RIGHT);
		assertEquals(0, village.state);

		choose(3);
		assertTrue(VillageSteps.field(GameHarness.canvas, "dialog") != null);
		GameHarness.press(VillageSteps.SOFT_RIGHT);
		GameHarness.waitFor("the help to close", new GameHarness.Condition() {
			public boolean holds() {
				return VillageSteps.field(GameHarness.canvas, "dialog") == null;
			}
		});
		assertEquals(3, village.state);
		GameHarness.press(VillageSteps.SOFT_RIGHT);
		// choose(2) reaches the sound entry (state 9); RIGHT then FIRE turns sound off, and the
		// first byte of record 1 in the setting store then holds 0.
		choose(2);
		assertEquals(9, village.state);
		GameHarness.press(VillageSteps.RIGHT);
		GameHarness.press(VillageSteps.FIRE);
		assertEquals(0, village.state);
		RecordStore setting = RecordStore.openRecordStore("setting", false);
		assertEquals(0, setting.getRecord(1)[0]);
		setting.closeRecordStore();

		// Sets a message flag, the level and one collected slot so the return to the title can be
		// seen to reset each of them, along with the item list and gold.
		GameMessages.flags[3] = 1;
		LevelManager.level = 2;
		GameHarness.canvas.storage.collected[5] = 1;
		choose(1);
		assertTrue(GameHarness.current() instanceof MenuScreen);
		assertEquals(0, EquipPanel.getItemCount());
		assertEquals(0, GameMessages.flags[3]);
		assertEquals(0, LevelManager.level);
		assertEquals(0, GameHarness.canvas.storage.collected[5]);
		assertEquals(0, p.gold);
	}
}
