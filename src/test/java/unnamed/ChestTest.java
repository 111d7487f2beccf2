/*
 * Opens a maze chest three times in a row and checks each result: gold with levelItemThreshold[0]
 * at 100, a dropped item at -1, and with a full bag an unopened chest plus a message. openChest
 * puts chest tile 16 beside the hero, presses FIRE and waits for state 4, and a further FIRE
 * returns state to 0. The cases share hero, bag and flags, so their order matters.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ChestTest {
	@Test
	public void goldItemQuestFlagAndFullBag() {
		MazeScreen maze = MazeSteps.toMaze();
		MazeSteps.parkMonsters(maze);
		int[] spot = MazeSteps.floorUnderTopWall(maze);
		int x = spot[0] + 1;
		int[] threshold = (int[]) MazeSteps.get(maze, "levelItemThreshold");
		Fighter hero = MazeSteps.hero();

		threshold[0] = 100;
		int gold = hero.gold;
		openChest(maze, spot);
		assertTrue("a chest of gold", hero.gold > gold);
		assertEquals("the opened chest is gone", 0, MazeSteps.tiles(maze)[x][1]);
		GameHarness.press(MazeSteps.FIRE);
		assertEquals(0, MazeSteps.state(maze));

		// With the threshold at -1 and levelDrops[0][0] holding only 5, the chest must yield item
		// 5.
		threshold[0] = -1;
		ResourceLoader.levelDrops[0][0] = new short[] {5};
		openChest(maze, spot);
		assertEquals(new Integer(5), EquipPanel.items.lastElement());
		assertEquals("the quest item unlocks maze 2", 1, GameMessages.flags[2]);
		GameHarness.press(MazeSteps.FIRE);

		while (!EquipPanel.isFull()) {
			EquipPanel.addItem(0);
		}
		openChest(maze, spot);
		assertEquals("\u0420\u044e\u043a\u0437\u0430\u043a \u0437\u0430\u043f\u043e\u043b\u043d\u0435\u043d", MazeSteps.get(maze, "message"));
		assertEquals("a full bag leaves the chest", 16, MazeSteps.tiles(maze)[x][1]);
		GameHarness.press(MazeSteps.FIRE);
		assertEquals(0, MazeSteps.state(maze));
	}

	static void openChest(MazeScreen maze, int[] spot) {
		MazeSteps.setTile(maze, spot[0] + 1, 1, 16);
		MazeSteps.placeHero(maze, spot[0], 1, 3);
		GameHarness.press(MazeSteps.FIRE);
		MazeSteps.waitState(maze, 4);
		GameHarness.sleep(100);
	}
}
