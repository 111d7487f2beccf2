/*
 * Walks from the village to the world map and checks its nodes: node 2 is refused without its
 * flag, a paid node offers payment only when its SMS properties exist and stays closed while
 * unpaid, and node 1 opens the maze with the first tile set.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.jar.Attributes;

import org.junit.Test;

public class WorldMapTest {
	@Test
	public void campLockedOpenAndPaidNodes() {
		MazeSteps.toVillage();
		WorldMapScreen map = MazeSteps.toWorldMap();
		MazeSteps.chooseNode(2);
		assertSame("node 2 is locked without flag 2", map, GameHarness.current());
		assertEquals(0, MazeSteps.state(map));

		GameMessages.flags[4] = 1;
		GameHarness.press(MazeSteps.RIGHT);
		Attributes jad = MazeSteps.descriptor();
		// SMS-Intro0 is removed for one press and then put back, so that press shows the paid node
		// does nothing without the property.
		Object intro = jad.remove(new Attributes.Name("SMS-Intro0"));
		GameHarness.press(MazeSteps.FIRE);
		jad.put(new Attributes.Name("SMS-Intro0"), intro);
		assertEquals("without the properties the paid node stays silent", 0, MazeSteps.state(map));
		GameHarness.press(MazeSteps.FIRE);
		assertEquals("the offer", 1, MazeSteps.state(map));
		assertEquals("PAY0", BillingSms.billingCode);
		GameHarness.press(MazeSteps.LSOFT);
		// The stub billing service answers unpaid, so paidFlags[0] is still 0 once the map reaches
		// state 4.
		MazeSteps.waitState(map, 4);
		assertEquals(0, BillingSms.paidFlags[0]);
		GameHarness.press(MazeSteps.FIRE);
		GameHarness.press(MazeSteps.FIRE);
		assertEquals("unpaid, the node stays closed", 1, MazeSteps.state(map));
		GameHarness.press(MazeSteps.RSOFT);

		// Three presses left reach the camp, which returns to the village with the hero at column
		// 6.
		GameHarness.press(MazeSteps.LEFT);
		GameHarness.press(MazeSteps.LEFT);
		GameHarness.press(MazeSteps.LEFT);
		GameHarness.press(MazeSteps.FIRE);
		MazeSteps.waitScreen(GameScreen.class);
		assertEquals(6, MazeSteps.heroCol());
		MazeSteps.toWorldMap();
		MazeSteps.chooseNode(1);
		MazeSteps.waitScreen(MazeScreen.class);
		assertEquals(1, GameMessages.flags[1]);
		assertEquals("/maze0.png", MazeScreen.tileSetName);
	}
}
