/*
 * Reads the level resource /3.res a second time with DataInputStream and checks that loadLevels
 * parsed each of its five groups the same way. Each group is a short level count, then, per level,
 * two lists ended by a semicolon and six short parameters. The test also pins the sizes of the
 * record and monster name tables.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;

import org.junit.Test;

public class ResourceLoaderTest {
	@Test
	public void mazeListsParsedAsWritten() throws Exception {
		GameHarness.start();
		ResourceLoader loader = MazeSteps.game().gameData;
		loader.loadLevels();
		DataInputStream in = new DataInputStream(ResourceLoader.class.getResourceAsStream("/3.res"));
		for (int group = 0; group < 5; group++) {
			int levels = in.readShort();
			assertEquals(levels, ResourceLoader.levelCounts[group]);
			for (int level = 0; level < levels; level++) {
				String where = group + "/" + level;
				assertArrayEquals(where, list(in.readUTF()), ResourceLoader.levelMonsters[group][level]);
				assertArrayEquals(where, list(in.readUTF()), ResourceLoader.levelDrops[group][level]);
				for (int k = 0; k < 6; k++) {
					assertEquals(where, in.readShort(), ResourceLoader.levelParams[group][level][k]);
				}
			}
		}
		in.close();
		assertEquals(105, ResourceLoader.records.length);
		assertEquals(27, ResourceLoader.monsterNames.length);
		assertEquals("Dragon", ResourceLoader.monsterNames[26]);
	}

	/** "3,7,12;" as the numbers before each comma. */
	static short[] list(String text) {
		// Anything after the first ';' is ignored. Text with no ';' throws from substring, and an
		// empty piece, as in ",5;", throws NumberFormatException.
		String[] parts = text.substring(0, text.indexOf(';')).split(",");
		short[] values = new short[parts.length];
		for (int i = 0; i < parts.length; i++) {
			values[i] = Short.parseShort(parts[i]);
		}
		return values;
	}
}
