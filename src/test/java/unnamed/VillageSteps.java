package unnamed;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Vector;

/** Navigation for the village tests: a new game up to walking, and walks over the village map. */
final class VillageSteps {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	static final int STAR = 42, POUND = 35;
	static final int[] SHOP = {10, 12}, PRESTIGE = {3, 15}, STORAGE = {4, 11}, GUIDE = {9, 4};

	private VillageSteps() {
	}

	/** Title menu, new game, the role (Samurai or Ranger), intro skipped, master's dialog read. */
	static GameScreen newGame(boolean samurai) {
		GameHarness.start();
		GameHarness.waitFor("the title menu", new GameHarness.Condition() {
			public boolean holds() {
				return GameCanvas.getRender(GameHarness.canvas) instanceof MenuScreen;
			}
		});
		GameHarness.press(FIRE);
		if (!samurai) {
			GameHarness.press(RIGHT);
		}
		GameHarness.press(FIRE);
		GameHarness.press(SOFT_RIGHT);
		final GameScreen village = GameHarness.canvas.village;
		GameHarness.waitFor("the master's dialog", new GameHarness.Condition() {
			public boolean holds() {
				return GameHarness.current() == village && village.tutorialTimer > 24;
			}
		});
		for (int i = 0; i < 20 && village.state == 11; i++) {
			GameHarness.press(FIRE);
		}
		return village;
	}

	/** The village in walking mode: the one running, or a new Samurai game. */
	static GameScreen village() {
		GameHarness.start();
		GameScreen village = GameHarness.canvas.village;
		if (GameCanvas.getRender(GameHarness.canvas) == village && GameHarness.current() == village
				&& village.state == 0) {
			return village;
		}
		return newGame(true);
	}

	static Fighter player() {
		return BaseCanvas.player;
	}

	static int col() {
		return (player().getDrawX() + 8) / 16;
	}

	static int row() {
		return (player().getDrawY() - 8) / 16;
	}

	/** Holds a direction key until the player has stepped into tile col,row, then lets go. */
	static void hold(int key, int col, int row) {
		GameHarness.current();
		GameHarness.canvas.keyPressed(key);
		long end = System.currentTimeMillis() + 10000;
		while (Math.abs(player().getDrawX() - col * 16) >= 16 || Math.abs(player().getDrawY() - (row + 1) * 16) >= 16) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out walking to " + col + "," + row);
			}
			GameHarness.sleep(2);
		}
		GameHarness.canvas.keyReleased(key);
		GameHarness.waitFor("the step to end", new GameHarness.Condition() {
			public boolean holds() {
				return !player().moving;
			}
		});
	}

	/** Walks the shortest way over the free tiles (collision 0) to col,row. */
	static void walkTo(int col, int row) {
		byte[] map = GameScreen.collisionMap;
		int w = GameScreen.mapWidth;
		int[] from = new int[map.length];
		Arrays.fill(from, -1);
		int start = row() * w + col();
		int goal = row * w + col;
		int[] queue = new int[map.length];
		int head = 0, tail = 0;
		queue[tail++] = start;
		from[start] = start;
		int[] steps = {-w, w, -1, 1};
		while (head < tail) {
			int at = queue[head++];
			for (int i = 0; i < 4; i++) {
				int next = at + steps[i];
				if (next >= 0 && next < map.length && from[next] == -1 && map[next] == 0) {
					from[next] = at;
					queue[tail++] = next;
				}
			}
		}
		if (from[goal] == -1) {
			throw new AssertionError("no way to " + col + "," + row);
		}
		Vector path = new Vector();
		for (int at = goal; at != start; at = from[at]) {
			path.insertElementAt(new Integer(at), 0);
		}
		int[] keys = {UP, DOWN, LEFT, RIGHT};
		int prev = start;
		for (int i = 0; i < path.size(); i++) {
			int at = ((Integer) path.elementAt(i)).intValue();
			int dir = at - prev == -w ? 0 : at - prev == w ? 1 : at - prev == -1 ? 2 : 3;
			int end = at;
			while (i + 1 < path.size() && ((Integer) path.elementAt(i + 1)).intValue() - end == steps[dir]) {
				end = ((Integer) path.elementAt(++i)).intValue();
			}
			hold(keys[dir], end % w, end / w);
			prev = end;
		}
	}

	/** Walks to a building's entrance and goes up into it. */
	static void enter(int[] entrance) {
		walkTo(entrance[0], entrance[1]);
		GameHarness.press(UP);
	}

	static Object field(Object owner, String name) {
		try {
			Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** The text the village's talk panel shows. */
	static String talk(GameScreen village) {
		return ((String) field(field(village, "talkPanel"), "text")).trim();
	}
}
