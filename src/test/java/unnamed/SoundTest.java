/*
 * Checks the sound switch on the title menu. Choosing off sets SoundPlayer's static muted flag,
 * drops the player and writes 0 as the first byte of record 1 in the "setting" store. Choosing on
 * undoes all three, and the record returns to {1, 100}.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SoundTest {
	/**
	 * Opens the store without creating it, so it throws when no setting store exists yet.
	 */
	private static byte[] setting() throws Exception {
		RecordStore store = RecordStore.openRecordStore("setting", false);
		byte[] record = store.getRecord(1);
		store.closeRecordStore();
		return record;
	}

	@Test
	public void onOffChoiceIsAppliedAndKeptInTheSettingStore() throws Exception {
		MenuScreen menu = GameHarness.toTitle();
		SoundPlayer sound = GameHarness.canvas.sound;
		assertArrayEquals(new byte[] {1, 100}, setting());
		GameHarness.choose(5);
		assertEquals(4, GameHarness.field(menu, "state"));
		// -4 and -5 are the RIGHT and FIRE codes that VillageSteps names.
		GameHarness.press(-4);
		GameHarness.press(-5);
		assertEquals(0, GameHarness.field(menu, "state"));
		assertEquals(Boolean.TRUE, GameHarness.field(SoundPlayer.class, "muted"));
		assertNull(GameHarness.field(sound, "player"));
		assertEquals(0, setting()[0]);
		// syncSettings(false, 0) must leave sound muted once the user has turned it off.
		sound.syncSettings(false, 0);
		assertEquals(Boolean.TRUE, GameHarness.field(SoundPlayer.class, "muted"));

		GameHarness.choose(5);
		GameHarness.press(-5);
		assertEquals(Boolean.FALSE, GameHarness.field(SoundPlayer.class, "muted"));
		assertNotNull(GameHarness.field(sound, "player"));
		assertArrayEquals(new byte[] {1, 100}, setting());
	}
}
