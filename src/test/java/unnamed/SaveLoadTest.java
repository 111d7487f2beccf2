/*
 * Covers the save record in the "holybattle" record store. It saves through the pause menu and
 * loads back through the title menu's continue entry. It also checks the exact byte layout of
 * record 1, a shortened record that fails to load, and a save that cannot be written. saveGame
 * gives each saved field a distinct value, so a field swapped or dropped in the record shows up as
 * a mismatch against VALUES and EQUIPPED.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveLoadTest {
	/**
	 * The expected ints in the order stats returns them, which is also the order they are read
	 * from the record; 11 is the player level and 2 the LevelManager level, so neither repeats a
	 * value from the 101 to 112 run.
	 */
	private static final int[] VALUES = {101, 102, 103, 104, 105, 106, 107, 108, 109, 11, 111, 112, 2};
	/**
	 * Slot 0 empty (-1) and three equipped ids; they are written to the record as four shorts.
	 */
	private static final byte[] EQUIPPED = {-1, 55, 70, 85};

	/**
	 * Collects the twelve player ints and then LevelManager.level, in record order.
	 */
	private static int[] stats(Fighter p) {
		return new int[] {p.expPoints, p.hp, p.maxHp, p.staminaBonus, p.healthBonus, p.attackPower, p.gold,
				p.dodgeRate, p.speedBonus, p.level, p.bonusPoints, p.prestige, LevelManager.level};
	}

	/** Gives every saved field its own value, then saves through the pause menu. */
	private static GameScreen saveGame() {
		GameScreen village = VillageSteps.village();
		Fighter p = VillageSteps.player();
		p.isSwordman = false;
		p.expPoints = 101;
		p.hp = 102;
		p.maxHp = 103;
		p.staminaBonus = 104;
		p.healthBonus = 105;
		p.attackPower = 106;
		p.gold = 107;
		p.dodgeRate = 108;
		p.speedBonus = 109;
		p.level = 11;
		p.bonusPoints = 111;
		p.prestige = 112;
		LevelManager.level = 2;
		GameHarness.canvas.shop.smsSent = true;
		StoragePanel collection = GameHarness.canvas.storage;
		// reset clears any earlier collection before slots 9 and 90 are marked; collectedCount is
		// set by hand to match the two marks.
		collection.reset();
		collection.collected[9] = 1;
		collection.collected[90] = 1;
		collection.collectedCount = 2;
		System.arraycopy(EQUIPPED, 0, EquipPanel.equippedIds, 0, 4);
		EquipPanel.items.removeAllElements();
		EquipPanel.addItem(3);
		EquipPanel.addItem(104);
		EquipPanel.countType5 = 4;
		EquipPanel.countType6 = 5;
		EquipPanel.countType7 = 6;
		GameMessages.resetFlags();
		GameMessages.flags[1] = 1;
		GameMessages.flags[11] = 1;

		// SOFT_LEFT, DOWN, DOWN, FIRE picks the save entry; the test waits until the village's
		// private saved flag turns true before FIRE dismisses the notice.
		GameHarness.press(VillageSteps.SOFT_LEFT);
		GameHarness.press(VillageSteps.DOWN);
		GameHarness.press(VillageSteps.DOWN);
		GameHarness.press(VillageSteps.FIRE);
		GameHarness.waitFor("the save", new GameHarness.Condition() {
			public boolean holds() {
				return ((Boolean) VillageSteps.field(GameHarness.canvas.village, "saved")).booleanValue();
			}
		});
		GameHarness.press(VillageSteps.FIRE);
		assertEquals(0, village.state);
		return village;
	}

	@Test
	public void saveThenContinueRestoresTheGame() {
		GameScreen village = saveGame();
		Fighter p = VillageSteps.player();
		// The flags are copied before the return to the title, which resets them as PauseMenuTest
		// shows, so the load must bring them back.
		byte[] flags = (byte[]) GameMessages.flags.clone();
		// SOFT_LEFT, UP, FIRE leaves for the title; isSwordman and smsSent are then flipped so
		// that only the load can restore their saved values.
		GameHarness.press(VillageSteps.SOFT_LEFT);
		GameHarness.press(VillageSteps.UP);
		GameHarness.press(VillageSteps.FIRE);
		assertTrue(GameHarness.current() instanceof MenuScreen);
		p.isSwordman = true;
		GameHarness.canvas.shop.smsSent = false;
		// DOWN then FIRE on the title menu picks continue, which must bring back the same village
		// screen object.
		GameHarness.press(VillageSteps.DOWN);
		GameHarness.press(VillageSteps.FIRE);
		assertTrue(GameHarness.current() == village);

		assertFalse(p.isSwordman);
		assertTrue(GameHarness.canvas.shop.smsSent);
		assertArrayEquals(VALUES, stats(p));
		StoragePanel collection = GameHarness.canvas.storage;
		assertEquals(1, collection.collected[9]);
		assertEquals(1, collection.collected[90]);
		assertEquals(2, collection.collectedCount);
		assertArrayEquals(EQUIPPED, EquipPanel.equippedIds);
		assertEquals(2, EquipPanel.getItemCount());
		assertEquals(new Integer(3), EquipPanel.items.elementAt(0));
		assertEquals(new Integer(104), EquipPanel.items.elementAt(1));
		assertEquals(4, EquipPanel.countType5);
		assertEquals(5, EquipPanel.countType6);
		assertEquals(6, EquipPanel.countType7);
		assertArrayEquals(flags, GameMessages.flags);
	}

	@Test
	public void theRecordHoldsTheFieldsInOrderAndAShortOneFailsToLoad() throws Exception {
		GameScreen village = saveGame();
		// Record 1 is read in write order: two booleans (isSwordman false, smsSent true), thirteen
		// ints, 91 collected shorts, the collected count, four equipped shorts, the item count and
		// ids, three potion counts and twelve flags.
		RecordStore store = RecordStore.openRecordStore("holybattle", false);
		byte[] record = store.getRecord(1);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
		assertFalse(in.readBoolean());
		assertTrue(in.readBoolean());
		for (int i = 0; i < VALUES.length; i++) {
			assertEquals(VALUES[i], in.readInt());
		}
		for (int i = 0; i < 91; i++) {
			assertEquals(i == 9 || i == 90 ? 1 : 0, in.readShort());
		}
		assertEquals(2, in.readShort());
		for (int i = 0; i < 4; i++) {
			assertEquals(EQUIPPED[i], in.readShort());
		}
		assertEquals(2, in.readShort());
		assertEquals(3, in.readShort());
		assertEquals(104, in.readShort());
		assertEquals(4, in.readShort());
		assertEquals(5, in.readShort());
		assertEquals(6, in.readShort());
		for (int i = 0; i < 12; i++) {
			assertEquals(GameMessages.flags[i], in.readShort());
		}
		// read returning -1 shows that no bytes follow the last flag.
		assertEquals(-1, in.read());

		// Dropping the last two bytes cuts off the final flag short, so loadGame runs out of data
		// and returns false.
		store.setRecord(1, record, 0, record.length - 2);
		store.closeRecordStore();
		assertFalse(village.loadGame());
		// The failed load closed the store, so it can be deleted.
		RecordStore.deleteRecordStore("holybattle");
	}

	@Test
	public void aSaveThatCannotBeWrittenGoesBackToThePauseMenu() throws Exception {
		final GameScreen village = saveGame();
		RecordStore store = RecordStore.openRecordStore("holybattle", false);
		// With record 1 deleted, the next save cannot write it; the village then returns to the
		// pause menu (state 3) and saved stays false.
		store.deleteRecord(1);
		store.closeRecordStore();

		GameHarness.press(VillageSteps.SOFT_LEFT);
		GameHarness.press(VillageSteps.DOWN);
		GameHarness.press(VillageSteps.DOWN);
		GameHarness.press(VillageSteps.FIRE);
		GameHarness.waitFor("the pause menu", new GameHarness.Condition() {
			public boolean holds() {
				return village.state == 3;
			}
		});
		assertFalse(((Boolean) VillageSteps.field(village, "saved")).booleanValue());
		RecordStore.deleteRecordStore("holybattle");
	}
}
