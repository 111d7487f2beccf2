/*
 * Walks into the storage building (state 5) and stores one of two copies of item 52. The second
 * copy is refused with storageState 3. The test then fills every slot but 7, so storing item 7
 * completes the collection and pays its reward.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StorageTest {
	@Test
	public void storeRefuseAFilledSlotAndTheCompletionReward() {
		GameScreen village = VillageSteps.newGame(true);
		StoragePanel collection = GameHarness.canvas.storage;
		VillageSteps.enter(VillageSteps.STORAGE);
		assertEquals(5, village.state);
		EquipPanel.addItem(52);
		EquipPanel.addItem(52);
		GameHarness.press(VillageSteps.FIRE);
		GameHarness.press(VillageSteps.FIRE);
		assertEquals(1, collection.collected[52]);
		assertEquals(1, collection.collectedCount);
		assertEquals(1, EquipPanel.getItemCount());
		GameHarness.press(VillageSteps.FIRE);
		assertEquals(3, ((Byte) VillageSteps.field(village, "storageState")).byteValue());
		assertEquals(1, EquipPanel.getItemCount());
		GameHarness.press(VillageSteps.FIRE);

		EquipPanel.removeItem(0);
		// Every slot is set to 1 except 7, with collectedCount one below the array length; storing
		// item 7 makes the count equal to the length.
		for (int i = 0; i < collection.collected.length; i++) {
			collection.collected[i] = 1;
		}
		collection.collected[7] = 0;
		collection.collectedCount = collection.collected.length - 1;
		EquipPanel.addItem(7);
		GameHarness.press(VillageSteps.FIRE);
		// The reward leaves four items, with item 93 first in the list.
		assertEquals(collection.collected.length, collection.collectedCount);
		assertEquals(4, EquipPanel.getItemCount());
		assertEquals(new Integer(93), EquipPanel.items.elementAt(0));

		GameHarness.press(VillageSteps.SOFT_RIGHT);
		// UP, DOWN and FIRE open the second entry, seen as storageState 2; SOFT_RIGHT then goes
		// back to walking state 0.
		GameHarness.press(VillageSteps.UP);
		GameHarness.press(VillageSteps.DOWN);
		GameHarness.press(VillageSteps.FIRE);
		assertEquals(2, ((Byte) VillageSteps.field(village, "storageState")).byteValue());
		GameHarness.press(VillageSteps.SOFT_RIGHT);
		assertEquals(0, village.state);
	}
}
