package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/**
 * P3 navigation: title menu -> new game -> role -> skip the intro -> village -> bottom exit ->
 * world map -> maze, plus access to the maze screen's private state.
 */
final class MazeSteps {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSOFT = -6, RSOFT = -7;

	private MazeSteps() {
	}

	static BaseCanvas game() {
		return GameHarness.canvas;
	}

	static Fighter hero() {
		return BaseCanvas.player;
	}

	static void waitScreen(final Class type) {
		GameHarness.waitFor(type.getName(), new GameHarness.Condition() {
			public boolean holds() {
				return type.isInstance(GameHarness.current());
			}
		});
	}

	/** New game as the swordsman, intro skipped, the master's dialog read: village, state 0. */
	static GameScreen toVillage() {
		GameHarness.start();
		waitScreen(MenuScreen.class);
		GameHarness.press(FIRE);
		GameHarness.press(FIRE);
		GameHarness.press(RSOFT);
		waitScreen(GameScreen.class);
		final GameScreen village = game().village;
		GameHarness.waitFor("the master's dialog", new GameHarness.Condition() {
			public boolean holds() {
				return village.tutorialTimer > 24;
			}
		});
		for (int i = 0; i < 20 && village.state != 0; i++) {
			GameHarness.press(FIRE);
		}
		return village;
	}

	/** Holds a key until the condition holds, releases it and waits for the step to end. */
	static void walk(int key, GameHarness.Condition until) {
		GameHarness.current();
		GameHarness.canvas.keyPressed(key);
		try {
			GameHarness.waitFor("the walk", until);
		} finally {
			GameHarness.canvas.keyReleased(key);
		}
		GameHarness.waitFor("the step's end", new GameHarness.Condition() {
			public boolean holds() {
				return !hero().moving;
			}
		});
		GameHarness.sleep(100);
	}

	static GameHarness.Condition atCol(final int col) {
		return new GameHarness.Condition() {
			public boolean holds() {
				return Math.abs(hero().getDrawX() - col * 16) < 16;
			}
		};
	}


	/** From row 5 of the village: to column 7, then down through the exit road. */
	static WorldMapScreen toWorldMap() {
		if (heroCol() != 7) {
			walk(heroCol() < 7 ? RIGHT : LEFT, atCol(7));
		}
		walk(DOWN, new GameHarness.Condition() {
			public boolean holds() {
				return GameCanvas.getRender(GameHarness.canvas) instanceof WorldMapScreen;
			}
		});
		waitScreen(WorldMapScreen.class);
		return game().worldMap;
	}

	/** On the world map (cursor on the camp): moves to the node (right steps on) and confirms. */
	static void chooseNode(int node) {
		for (int i = 0; i < node; i++) {
			GameHarness.press(RIGHT);
		}
		GameHarness.press(FIRE);
	}

	static MazeScreen toMaze() {
		toVillage();
		toWorldMap();
		chooseNode(1);
		waitScreen(MazeScreen.class);
		return game().maze;
	}

	/** Puts the hero on tile (col, row) facing dir, the way buildLevel places him. */
	static void placeHero(MazeScreen maze, int col, int row, int dir) {
		Fighter h = hero();
		h.setPosition(col + 1 << 4, row + 1 << 4, dir);
		h.spawn(h.posX / 16, h.posY / 16, i(maze, "mazeWidth") << 2, i(maze, "mazeHeight") << 2, dir);
	}

	static int heroCol() {
		return hero().getDrawX() / 16;
	}

	static int heroRow() {
		return hero().getDrawY() / 16 - 1;
	}

	/** {col, row} of the first tile holding value, or null. */
	static int[] find(MazeScreen maze, int value) {
		byte[][] t = tiles(maze);
		for (int x = 0; x < t.length; x++) {
			for (int y = 0; y < t[x].length; y++) {
				if (t[x][y] == value) {
					return new int[] {x, y};
				}
			}
		}
		return null;
	}

	static byte[][] tiles(MazeScreen maze) {
		return (byte[][]) get(maze, "tiles");
	}

	/** Sets a tile in both the grid and the painted copy. */
	static void setTile(MazeScreen maze, int col, int row, int value) {
		tiles(maze)[col][row] = (byte) value;
		((byte[]) get(maze, "tileData"))[col + row * i(maze, "tileCols")] = (byte) value;
	}

	static Enemy[] monsters(MazeScreen maze) {
		return (Enemy[]) get(maze, "monsters");
	}

	/** A floor tile (col, 1) under the outer wall with floor to its right: {col, 1}. */
	static int[] floorUnderTopWall(MazeScreen maze) {
		byte[][] t = tiles(maze);
		for (int x = 1; x + 2 < t.length; x++) {
			if (t[x][1] == 0 && t[x + 1][1] == 0) {
				return new int[] {x, 1};
			}
		}
		throw new AssertionError("no floor under the top wall");
	}

	/** All monsters leave without a reward, and their reserved tiles are freed. */
	static void parkMonsters(MazeScreen maze) {
		Enemy[] all = monsters(maze);
		for (int k = 0; k < all.length; k++) {
			all[k].worldX = -100;
			all[k].hp = 0;
		}
		GameHarness.sleep(200);
		byte[][] t = tiles(maze);
		for (int x = 0; x < t.length; x++) {
			for (int y = 0; y < t[x].length; y++) {
				if (t[x][y] == -1) {
					t[x][y] = 0;
				}
			}
		}
	}

	/**
	 * The others parked, a new monster of slot index's kind in that slot on tile (col, row) of
	 * row 1, facing the wall above.
	 */
	static Enemy monsterAt(MazeScreen maze, int index, int col, int row) {
		return monsterAt(maze, index, col, row, monsters(maze)[index].kind);
	}

	static Enemy monsterAt(MazeScreen maze, int index, int col, int row, int kind) {
		parkMonsters(maze);
		Enemy[] all = monsters(maze);
		Enemy m = new Enemy(col, row, i(maze, "offsetX"), i(maze, "offsetY"), ResourceLoader.monsterNames[kind],
				ResourceLoader.monsterNames[kind] + "_1", kind);
		m.direction = 0;
		all[index] = m;
		return m;
	}

	static int state(Object screen) {
		return i(screen, "state");
	}

	static void waitState(final Object screen, final int state) {
		GameHarness.waitFor("state " + state, new GameHarness.Condition() {
			public boolean holds() {
				return i(screen, "state") == state;
			}
		});
	}

	/** The descriptor's properties as MicroEmulator reads them (a test may drop some). */
	static Attributes descriptor() {
		try {
			Field f = Common.class.getDeclaredField("jad");
			f.setAccessible(true);
			return ((Manifest) f.get(MIDletBridge.getMicroEmulator())).getMainAttributes();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static Field field(Object o, String name) {
		try {
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static Object get(Object o, String name) {
		try {
			return field(o, name).get(o);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static int i(Object o, String name) {
		return ((Number) get(o, name)).intValue();
	}

	static void set(Object o, String name, Object value) {
		try {
			field(o, name).set(o, value);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static Object call(Object o, String name, Class[] types, Object[] args) {
		try {
			Method m = o.getClass().getDeclaredMethod(name, types);
			m.setAccessible(true);
			return m.invoke(o, args);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
