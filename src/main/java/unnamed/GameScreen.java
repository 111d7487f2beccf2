/*
 * Runs the village screen: load() reads a tile map and images, paint scrolls the ground through
 * two off-screen buffers and overlays NPCs, the player and menus, tick advances walking, the intro
 * and SMS sending, and handleKey drives a key-driven state machine. The byte field state picks the
 * active mode, and sub-fields such as equipState, panelState, subState, storageState,
 * prestigeState, dialogState, guideState, finalState and subMode pick the step inside it.
 * handleKey changes these fields; paint and tick only read them, apart from the save step and the
 * intro. The map size and collision bytes are static, so other classes can read them while the
 * screen is loaded. saveGame and loadGame write and read a single record of player stats, storage,
 * equipment, potions and message flags in one fixed order. paint and tick use the buffers, images
 * and map that load creates.
 */
package unnamed;

import Engine.Midlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends BaseScreen
{

	/**
	 * Top-level mode read by paint, tick and handleKey: 0 walking, 1 player panel, 2 equipment, 3
	 * pause menu, 4 shop building, 5 storage building, 6 prestige building, 7 saving, 8 guide, 9
	 * sound switch, 10 ending, 11 intro, 12 SMS shop.
	 */
	public byte state;
	/**
	 * Step inside the shop (state 4, panelState 1): 0 the player's item list, 1 the shop's list, 2
	 * sell confirmation, 3 buy confirmation, and 4 and 5 notices that a confirm key returns to 1.
	 */
	private byte subState;
	/**
	 * Step inside state 2: 0 item list, 1 use or discard menu, 2 equipment slot selection, 3 and 4
	 * notices.
	 */
	private byte equipState;
	/**
	 * Step inside state 4: 0 the intro dialog shown before the shop, 1 the shop itself with
	 * subState.
	 */
	private byte panelState;
	/**
	 * Step inside state 6: 0 the two-entry prestige menu, 1 exchanging an item for prestige (with
	 * dialogState), 2 the rank dialog drawn by LevelManager.
	 */
	private byte prestigeState;
	/**
	 * Step inside state 5: 0 the two-entry menu, 1 depositing from the inventory, 2 browsing the
	 * storage panel, 3 the notice shown when a deposit is refused.
	 */
	private byte storageState;
	/**
	 * Step inside prestigeState 1: 0 choosing an item, 1 the confirm menu, 2 the result text held
	 * in dialogText.
	 */
	private byte dialogState;
	/**
	 * Step inside state 8: 0 the four-entry guide menu, 1 paging through the chosen talk.
	 */
	private byte guideState;
	/**
	 * Step inside state 10: 0 confirm menu, 1 the final talk, 2 the closing screen whose confirm
	 * key resets the game.
	 */
	private byte finalState;
	/**
	 * Opened and closed inside load(); nothing else reads it.
	 */
	private DataInputStream mapStream;
	private Image npcImage;
	/**
	 * Static and shared. handleKey sets it in walking mode, keyReleased and the load and teardown
	 * paths clear it, and tick keeps stepping in lastKey's direction while it is set.
	 */
	public static boolean keyHeld = false;
	/**
	 * Set by tick in state 7 when saveGame succeeds; paint shows the success notice and handleKey
	 * waits for a confirm key only while it is true. The confirm key and release() clear it again.
	 */
	private boolean saved;
	/**
	 * Last action code (from keyToAction) pressed in walking mode, replayed by tick while keyHeld
	 * is set. The constructor's -110 and keyReleased's -100 are not action 1, so neither triggers
	 * the entrance check in tick.
	 */
	private int lastKey;
	/**
	 * Menu cursor shared by every list and confirm box; each state that opens a menu sets it to 0
	 * first. Its range depends on the menu: 0..5 wrapping in the pause menu, 0..3 in the guide
	 * menu, 0..1 in the two-entry menus. drawMenuList places the cursor image at top + 10 + cursor
	 * * 18.
	 */
	private byte cursor;
	/**
	 * Layer count from the map header; above 2 means the file carries a second tile layer before
	 * the collision layer.
	 */
	private byte layerCount;
	/**
	 * Text built when an item is exchanged for prestige and shown while dialogState is 2.
	 */
	private String dialogText;
	/**
	 * Three frame pieces loaded in load(), passed to drawFrame and drawLabelFrame for every menu
	 * and notice box.
	 */
	private Image[] frameImages;
	/**
	 * Pointer image drawn next to the selected entry in drawMenuList and in the sound switch of
	 * state 9.
	 */
	private Image cursorImage;
	/**
	 * Strip of soft-key labels drawn by slice index; paint takes getWidth() / 10 as one slice's
	 * width, so the strip holds ten slices.
	 */
	private Image buttonImage;
	/**
	 * Six pause-menu entries; index n is what handleKey runs for cursor n in state 3.
	 */
	private static final String[] menuLabels = {"\u041f\u0440\u043e\u0434\u043e\u043b\u0436\u0438\u0442\u044c", "\u041b\u044e\u0434\u0438 \u0443\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u0438\u044f", "\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c", "\u041f\u043e\u043c\u043e\u0449\u044c", "\u0418\u0433\u0440\u043e\u0432\u043e\u0439 \u043d\u0430\u0431\u043e\u0440", "\u0412\u0435\u0440\u043d\u0443\u0442\u044c\u0441\u044f \u0432 \u043c\u0435\u043d\u044e" };

	/**
	 * Two entries for prestigeState 0: cursor 0 exchanges an item, cursor 1 opens the rank dialog.
	 */
	private static final String[] prestigeLabels = {"\u041f\u043e\u0432\u044b\u0448\u0435\u043d\u0438\u0435 \u043f\u0440\u0435\u0441\u0442\u0438\u0436\u0430", "\u0412 \u043e\u0431\u043c\u0435\u043d \u043d\u0430 \u0442\u0438\u0442\u0443\u043b" };

	/**
	 * Two entries for storageState 0: cursor 0 deposits from the inventory, cursor 1 opens the
	 * storage panel.
	 */
	private static final String[] storageLabels = {"\u0425\u0440\u0430\u043d\u0435\u043d\u0438\u0435 \u043e\u0440\u0443\u0436\u0438\u044f", "\u0413\u043e\u0441\u0443\u0434\u0430\u0440\u0441\u0442\u0432\u043e \u0445\u0440\u0430\u043d\u0435\u043d\u0438\u044f" };

	/**
	 * Two entries for equipState 1: cursor 0 uses the item, cursor 1 discards it.
	 */
	private static final String[] itemActionLabels = {"\u0418\u0441\u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u044c", "\u041e\u0442\u0431\u0440\u0430\u0441\u044b\u0432\u0430\u0435\u0442\u0441\u044f" };

	/**
	 * One dialog panel reused by every talk: setText lays out a text inside dialogBounds, paint
	 * draws it, and nextPage returns false once the last page has been passed.
	 */
	private TalkPanel talkPanel;
	/**
	 * x, y, width and height handed to every setText call: a 168 by 40 box at (4, 168), so it
	 * spans y 168 to 208 of the 220-pixel screen.
	 */
	private short[] dialogBounds;
	/**
	 * Two 176 by 220 off-screen images; each frame paint draws into one and copies the other one,
	 * which holds the previous frame, shifted by the scroll.
	 */
	private Image[] bufferImages;
	/**
	 * Graphics of bufferImages at the same indexes, created once in load().
	 */
	private Graphics[] bufferGraphics;
	/**
	 * Resource path of the tile sheet; load() preloads it and paint fetches the sheet by the same
	 * key.
	 */
	private String mapPath;
	/**
	 * Ground layer, one signed byte per tile in row-major order (index row * mapWidth + col).
	 * paint draws only tiles above 0, so 0 and bytes stored as 128..255, which Java reads as
	 * negative, leave the black background.
	 */
	private byte[] tileMap0;
	/**
	 * Second tile layer, read by load() when layerCount is above 2 and dropped by release().
	 */
	private byte[] tileMap1;
	/**
	 * Static so other classes can read the current map's collision bytes. release() sets it back to
	 * null and the size to 0.
	 */
	public static byte[] collisionMap = null;
	/**
	 * Map width in tiles; a tile is 16 pixels, so paint and drawTiles turn tile indexes into
	 * pixels with << 4.
	 */
	public static int mapWidth = 0;
	/**
	 * Map height in tiles, set with mapWidth from the map header.
	 */
	private static int mapHeight = 0;
	/**
	 * Screen x of the map's left edge; negative while the map is scrolled right, positive when a
	 * narrow map is centred.
	 */
	private int offsetX;
	/**
	 * Screen y of the map's top edge, computed like offsetX against the 220-pixel height.
	 */
	private int offsetY;
	/**
	 * First visible column; endCol, startRow and endRow complete the visible tile range, with the
	 * end values exclusive.
	 */
	private int startCol;
	private int endCol;
	private int startRow;
	private int endRow;
	/**
	 * Forces paint to redraw every visible tile instead of shifting the previous buffer; load()
	 * sets it, and paint sets it when the scroll jumps more than one tile.
	 */
	private boolean fullRedraw;
	/**
	 * Map offsets used for the previous frame; paint compares them with the new ones to get the
	 * shift for the buffer copy.
	 */
	private int lastOffsetX;
	private int lastOffsetY;
	/**
	 * Index of the buffer paint draws into this frame; it alternates 0, 1, 0, ...
	 */
	private int bufferIndex;
	/**
	 * Counts ticks in state 11: the player walks in from tick 11 to 23, the text is set at tick
	 * 23, and paint and handleKey use the talk panel once the count is above 24.
	 */
	public int tutorialTimer;
	/**
	 * Lays out and draws the SMS intro and result texts in state 12.
	 */
	private MessageBox messageBox;
	/**
	 * Step inside state 12: 0 product list, 1 confirmation page with the intro text, 2 waiting
	 * while tick sends, 3 success page, 4 failure page.
	 */
	private byte subMode;
	/**
	 * Confirm and cancel entries of the two-entry boxes; everywhere they are used, cursor 0
	 * confirms and cursor 1 cancels.
	 */
	private String[] confirmLabels;
	/**
	 * Tile column and row of the four building entrances, in the order shop, prestige, storage,
	 * guide. tick opens a building from its entrance, and paint draws its NPC in the two tiles
	 * above it.
	 */
	private short[][] buildingSpots;

	/**
	 * Only sets defaults; images, buffers and map data stay null until load() runs.
	 */
	public GameScreen()
	{
		this.state = 0;
		this.subState = 0;
		this.equipState = 0;
		this.panelState = 0;
		this.prestigeState = 0;
		this.storageState = 0;
		this.dialogState = 0;
		this.guideState = 0;
		this.finalState = 0;
		this.mapStream = null;
		this.npcImage = null;
		this.saved = false;
		this.lastKey = -110;
		this.cursor = 0;
		this.dialogText = "";
		this.frameImages = null;
		this.cursorImage = null;
		this.buttonImage = null;
		this.talkPanel = new TalkPanel();
		this.dialogBounds = new short[]
		{
			4, 168, 168, 40
		};
		this.bufferImages = null;
		this.bufferGraphics = null;
		this.mapPath = null;
		this.tileMap0 = null;
		this.tileMap1 = null;
		this.fullRedraw = true;
		this.bufferIndex = 0;
		this.tutorialTimer = 0;
		this.messageBox = null;
		this.subMode = 0;
		this.confirmLabels = new String[]
		{
			"\u0427\u0442\u043e\u0431\u044b \u043e\u043f\u0440\u0435\u0434\u0435\u043b\u0438\u0442\u044c", "\u041e\u0442\u043c\u0435\u043d\u0430"
		};
		this.buildingSpots = new short[][]
		{
			{
				10, 12
			}, {
				3, 15
			}, {
				4, 11
			}, {
				9, 4
			}
		};
	}

	public final void load()
	{
		// The map resource is read in this order: int width, int height, byte layer count, then
		// width * height bytes of ground layer, the optional second layer when the count is above
		// 2, and the collision layer.
		this.mapStream = new DataInputStream(this.getClass().getResourceAsStream("/1.map"));

		// Any exception here, such as a missing image or a short map file, skips the rest of this
		// block silently; the spawn, flags and music below still run with whatever map size had
		// been read.
		try
		{
			this.frameImages = new Image[3];
			this.buttonImage = Image.createImage("/actionbotton.png");
			this.npcImage = Image.createImage("/npc.png");
			this.frameImages[0] = Image.createImage("/jiao.png");
			this.frameImages[1] = Image.createImage("/bian0.png");
			this.frameImages[2] = Image.createImage("/bian1.png");
			this.cursorImage = Image.createImage("/cursor0.png");

			// release() drops both buffers, so each load after a teardown allocates them again.
			if (this.bufferImages == null)
			{
				this.bufferImages = new Image[2];
				this.bufferImages[0] = Image.createImage(176, 220);
				this.bufferImages[1] = Image.createImage(176, 220);
				this.bufferGraphics = new Graphics[2];
				this.bufferGraphics[0] = this.bufferImages[0].getGraphics();
				this.bufferGraphics[1] = this.bufferImages[1].getGraphics();
			}

			this.mapPath = "/village.png";
			// The sheet is cached under mapPath; paint looks it up with SpriteSheet.get and skips
			// the ground while it returns null.
			SpriteSheet.preload(this.mapPath);
			GameScreen.mapWidth = this.mapStream.readInt();
			GameScreen.mapHeight = this.mapStream.readInt();
			this.layerCount = this.mapStream.readByte();
			// All layers share this size: a 20 by 15 map gives 300 bytes per layer, read with
			// readFully so a short file throws instead of leaving a partly filled array.
			int size = GameScreen.mapWidth * GameScreen.mapHeight;
			this.tileMap0 = new byte[size];
			this.mapStream.readFully(this.tileMap0, 0, GameScreen.mapWidth * GameScreen.mapHeight);

			// the second tile layer is only present in maps with more than two layers
			if (this.layerCount > 2)
			{
				this.tileMap1 = new byte[size];
				this.mapStream.readFully(this.tileMap1, 0, GameScreen.mapWidth * GameScreen.mapHeight);
			}

			// The collision layer always comes last in the file, after one or two tile layers.
			GameScreen.collisionMap = new byte[size];
			this.mapStream.readFully(GameScreen.collisionMap, 0, GameScreen.mapWidth * GameScreen.mapHeight);
			this.mapStream.close();
			System.gc();
			// The equipment panel, shop panel and level code all point at the same player object
			// as the canvas, so changes made through any of them show in the others.
			EquipPanel.player = BaseCanvas.player;
			ShopPanel.player = BaseCanvas.player;
			LevelManager.stats = BaseCanvas.player;
			this.messageBox = new MessageBox();
		}
		catch (Exception ignored)
		{
			;
		}

		// Places the player on tile column 7, row 6; the map size is passed so movement can keep
		// to its bounds.
		BaseCanvas.player.spawn(7, 6, GameScreen.mapWidth, GameScreen.mapHeight, 1);
		BaseCanvas.player.inVillage = true;
		BaseCanvas.player.leaving = false;
		// A key still held from the previous screen must not keep the player walking here.
		GameScreen.keyHeld = false;
		// The buffers hold nothing valid yet, so the first paint must draw every tile instead of
		// shifting an old frame.
		this.fullRedraw = true;
		canvas.sound.play(0, -1);
		ResourceManager.reload();
	}

	/**
	 * Tears the screen down. It drops map data, images, buffers and flags, releases the storage
	 * panel and stops the music. The static map size and collision data are cleared too, so other
	 * code sees no map until load() runs again.
	 */
	public final void release()
	{
		this.cursorImage = null;
		// leaving is set true here and false in load(); while this screen is active, tick switches
		// to the world map as soon as the player's leaving flag turns true.
		BaseCanvas.player.inVillage = false;
		BaseCanvas.player.leaving = true;
		BaseCanvas.player.attacking = false;
		this.frameImages = null;
		GameScreen.mapWidth = 0;
		GameScreen.mapHeight = 0;
		this.cursor = 0;
		this.state = 0;
		this.layerCount = 0;
		this.frameImages = null;
		GameScreen.keyHeld = false;
		this.buttonImage = null;
		this.mapStream = null;
		this.npcImage = null;
		this.tileMap0 = null;
		this.tileMap1 = null;
		GameScreen.collisionMap = null;
		this.saved = false;
		this.mapPath = null;
		// The storage panel's images are loaded from this screen's storage states, so they are let
		// go here too.
		canvas.storage.releaseImages();
		this.bufferImages = null;
		this.bufferGraphics = null;
		this.messageBox = null;
		canvas.sound.stop();
		System.gc();
	}

	// Draws one tile row (horizontal) or one tile column (vertical) of the ground layer.
	private void drawTiles(Graphics g, SpriteSheet tiles, boolean horizontal, int from, int to, int line)
	{
		int linePixel = line << 4;
		int index;

		if (horizontal)
		{
			for (index = from; index < to; ++index)
			{
				byte tile;

				if ((tile = this.tileMap0[line * GameScreen.mapWidth + index]) > 0)
				{
					tiles.draw(g, tile, this.offsetX + (index << 4), this.offsetY + linePixel);
				}
			}
		}
		else
		{
			for (index = from; index < to; ++index)
			{
				byte tile;

				// Vertical mode walks column `line` down the rows from..to, with the same > 0 test
				// as above.
				if ((tile = this.tileMap0[index * GameScreen.mapWidth + line]) > 0)
				{
					tiles.draw(g, tile, this.offsetX + linePixel, this.offsetY + (index << 4));
				}
			}
		}
	}

	public final void paint(Graphics g)
	{
		// The screen is first filled white; the ground pass below then covers it with the buffer
		// image.
		g.setClip(0, 0, 176, 220);
		g.setColor(16777215);
		g.fillRect(0, 0, 176, 220);

		try
		{
			// With two buffers this is the other one, which still holds the frame drawn last time
			// and is the source for the shifted copy.
			int nextIndex = (this.bufferIndex + 1) % this.bufferGraphics.length;
			Graphics buffer;
			(buffer = this.bufferGraphics[this.bufferIndex]).setClip(0, 0, 176, 220);
			// Black background for areas with no tile or when the tile sheet is not loaded.
			buffer.setColor(0);
			buffer.fillRect(0, 0, 176, 220);
			// The previous offsets are kept before new ones are computed so the scroll shift can
			// be measured.
			this.lastOffsetX = this.offsetX;
			this.lastOffsetY = this.offsetY;
			int mapSize;

			// A map no wider than the screen is centred, e.g. 8 tiles = 128 pixels gives offsetX
			// (176 - 128) / 2 = 24. A wider map follows the player and is clamped between 176 -
			// mapSize and 0; e.g. a 30-tile map (480 px) with player offsetX 400 gives -400,
			// clamped to -304.
			if ((mapSize = GameScreen.mapWidth << 4) <= 176)
			{
				this.offsetX = (176 - mapSize) / 2;
			}
			else
			{
				this.offsetX = -BaseCanvas.player.offsetX;

				if (this.offsetX > 0)
				{
					this.offsetX = 0;
				}

				if (this.offsetX + mapSize < 176)
				{
					this.offsetX = 176 - mapSize;
				}
			}

			// The same centring or clamping on the vertical axis against the 220-pixel height.
			if ((mapSize = GameScreen.mapHeight << 4) <= 220)
			{
				this.offsetY = (220 - mapSize) / 2;
			}
			else
			{
				this.offsetY = -BaseCanvas.player.offsetY;

				if (this.offsetY > 0)
				{
					this.offsetY = 0;
				}

				if (this.offsetY + mapSize < 220)
				{
					this.offsetY = 220 - mapSize;
				}
			}

			SpriteSheet tiles;

			// Without the tile sheet the ground pass is skipped and the buffer stays black, but it
			// is still shown and flipped below.
			if ((tiles = SpriteSheet.get(this.mapPath)) != null)
			{
				// Integer division truncates toward zero, so offsetX -40 gives column 2 and a
				// positive centring offset gives a negative value that is clamped to 0.
				this.startCol = (0 - this.offsetX) / 16;

				if (this.startCol < 0)
				{
					this.startCol = 0;
				}

				// Shift binds looser than minus, so this is ((mapWidth - startCol) * 16 - 176) /
				// 16. For width 30 and startCol 2: (448 - 176) / 16 = 17, and 30 - 17 + 1 = 14,
				// i.e. columns 2 to 13, which covers the 176 pixels plus a partial tile. A narrow
				// map makes the inner value negative and the result is clamped to mapWidth.
				this.endCol = GameScreen.mapWidth - ((GameScreen.mapWidth - this.startCol << 4) - 176) / 16 + 1;

				if (this.endCol > GameScreen.mapWidth)
				{
					this.endCol = GameScreen.mapWidth;
				}

				// Same derivation as startCol for rows, from offsetY.
				this.startRow = (0 - this.offsetY) / 16;

				if (this.startRow < 0)
				{
					this.startRow = 0;
				}

				// Same formula with the 220-pixel height: height 40 and startRow 5 give (560 -
				// 220) / 16 = 21 and 40 - 21 + 1 = 20, so rows 5 to 19.
				this.endRow = GameScreen.mapHeight - ((GameScreen.mapHeight - this.startRow << 4) - 220) / 16 + 1;

				if (this.endRow > GameScreen.mapHeight)
				{
					this.endRow = GameScreen.mapHeight;
				}

				// a jump of more than one tile cannot be patched from the previous frame
				if (Math.abs(this.lastOffsetX - this.offsetX) > 16 || Math.abs(this.lastOffsetY - this.offsetY) > 16)
				{
					// Shifting the old buffer only works when the uncovered strip is at most two
					// tiles wide, which the edge redraw below covers.
					this.fullRedraw = true;
				}

				// Full redraw: every visible tile is drawn row by row into the current buffer, x
				// stepping 16 pixels per column and y 16 per row.
				if (this.fullRedraw)
				{
					byte[] tileData = this.tileMap0;
					int colPixel = this.startCol << 4;
					int y = this.offsetY + (this.startRow << 4);

					for (int row = this.startRow; row < this.endRow; ++row)
					{
						int x = this.offsetX + colPixel;
						int rowBase = row * GameScreen.mapWidth;

						for (int col = this.startCol; col < this.endCol; ++col)
						{
							byte tile;

							if ((tile = tileData[rowBase + col]) > 0)
							{
								tiles.draw(buffer, tile, x, y);
							}

							if (tile > 0)
							{
								tiles.draw(buffer, tile, x, y);
							}

							x += 16;
						}

						y += 16;
					}

					this.fullRedraw = false;
				}
				else
				{
					// reuse the previous frame shifted by the scroll and redraw only the uncovered edges
					int dx = this.offsetX - this.lastOffsetX;
					// Example: the view scrolls 4 pixels left across the map when the player walks
					// right, so dx is -4; the old frame is drawn 4 pixels further left and the
					// right edge columns are redrawn.
					int dy = this.offsetY - this.lastOffsetY;
					// Anchor 20 is Graphics.TOP | Graphics.LEFT, so (dx, dy) is the top-left
					// corner of the copied frame.
					buffer.drawImage(this.bufferImages[nextIndex], dx, dy, 20);

					// Two columns are redrawn at each edge because the edge column is usually only
					// partly visible and the one inside it may have been uncovered too.
					if (dx < 0)
					{
						this.drawTiles(buffer, tiles, false, this.startRow, this.endRow, this.endCol - 1);
						this.drawTiles(buffer, tiles, false, this.startRow, this.endRow, this.endCol - 2);
					}

					// The view moved right, so the uncovered strip is on the left at startCol and
					// startCol + 1.
					if (dx > 0)
					{
						this.drawTiles(buffer, tiles, false, this.startRow, this.endRow, this.startCol);
						this.drawTiles(buffer, tiles, false, this.startRow, this.endRow, this.startCol + 1);
					}

					// Vertical scroll up the screen exposes the bottom rows endRow - 1 and endRow
					// - 2.
					if (dy < 0)
					{
						this.drawTiles(buffer, tiles, true, this.startCol, this.endCol, this.endRow - 1);
						this.drawTiles(buffer, tiles, true, this.startCol, this.endCol, this.endRow - 2);
					}

					// Vertical scroll down the screen exposes the top rows startRow and startRow +
					// 1.
					if (dy > 0)
					{
						this.drawTiles(buffer, tiles, true, this.startCol, this.endCol, this.startRow);
						this.drawTiles(buffer, tiles, true, this.startCol, this.endCol, this.startRow + 1);
					}
				}

				// Recorded after drawing so the next frame measures its shift against the offsets
				// this buffer was drawn with.
				this.lastOffsetX = this.offsetX;
				this.lastOffsetY = this.offsetY;
			}

			synchronized (this.bufferImages)
			{
				// Copies the finished buffer to the screen at the top-left corner.
				g.drawImage(this.bufferImages[this.bufferIndex], 0, 0, 20);
			}

			// The buffer just shown becomes the source for the next frame's shifted copy.
			this.bufferIndex = nextIndex;
		}
		catch (Exception ignored)
		{
			;
		}

		// Each of the four NPCs is drawn in a 16 by 32 cell above its entrance. The image is
		// anchored bottom-left (36 = BOTTOM | LEFT) at the entrance's top edge and moved left by
		// spot * 16, so column block `spot` of npc.png falls inside the clip. Example spot 2 at
		// (4, 11): clip starts at x 64 + offsetX, y 144 + offsetY, image left edge at 32 +
		// offsetX.
		for (int spot = 0; spot < 4; ++spot)
		{
			g.setClip((this.buildingSpots[spot][0] << 4) + this.offsetX, (this.buildingSpots[spot][1] << 4) - 32 + this.offsetY, 16, 32);
			g.drawImage(this.npcImage, (this.buildingSpots[spot][0] << 4) - (spot << 4) + this.offsetX, (this.buildingSpots[spot][1] << 4) + this.offsetY, 36);
		}

		// The clip is reset so the player and HUD can draw anywhere on the screen above the map
		// and NPCs.
		g.setClip(0, 0, 176, 220);
		BaseCanvas.player.drawSprite(g);
		BaseCanvas.player.drawHud(g);

		// Overlays for the current mode are drawn last, on top of the map, player and HUD.
		switch (this.state)
		{
			case 0:
			{
				g.setColor(16777215);
				// Each label is one tenth of buttonImage wide; the left one sits at x 0 and the
				// right one is right-aligned at 176 minus a slice width, both resting on the
				// bottom edge.
				SpriteDrawer.drawImageSlice(g, this.buttonImage, 9, 0, 220 - this.buttonImage.getHeight());
				SpriteDrawer.drawImageSlice(g, this.buttonImage, 8, 176 - this.buttonImage.getWidth() / 10, 220 - this.buttonImage.getHeight());
				break;
			}

			case 1:
			{
				BaseCanvas.player.drawPanel(g);
				SpriteDrawer.drawImageSlice(g, this.buttonImage, 0, 0, 220 - this.buttonImage.getHeight());
				SpriteDrawer.drawImageSlice(g, this.buttonImage, 3, 176 - this.buttonImage.getWidth() / 10, 220 - this.buttonImage.getHeight());
				break;
			}

			case 2:
			{
				EquipPanel.drawPanel(g);
				BaseCanvas.player.drawStats(g);

				switch (this.equipState)
				{
					case 0:
					{
						// Slice 1 is shown when the cursor is on an item and slice 4 when it is
						// past the end of the list, matching handleKey, which opens the action
						// menu or the equipment slots for those two cases.
						if (EquipPanel.getItemCount() > EquipPanel.getCursorIndex())
						{
							SpriteDrawer.drawImageSlice(g, this.buttonImage, 1, 0, 220 - this.buttonImage.getHeight());
						}
						else
						{
							SpriteDrawer.drawImageSlice(g, this.buttonImage, 4, 0, 220 - this.buttonImage.getHeight());
						}

						SpriteDrawer.drawImageSlice(g, this.buttonImage, 3, 176 - this.buttonImage.getWidth() / 10, 220 - this.buttonImage.getHeight());
						break;
					}

					case 1:
					{
						SpriteDrawer.drawImageSlice(g, this.buttonImage, 2, 0, 220 - this.buttonImage.getHeight());
						SpriteDrawer.drawImageSlice(g, this.buttonImage, 3, 176 - this.buttonImage.getWidth() / 10, 220 - this.buttonImage.getHeight());
						// The use or discard list is drawn over the inventory with the shared
						// cursor.
						this.drawMenuList(g, this.frameImages, itemActionLabels, 2);
						break;
					}

					case 2:
					{
						SpriteDrawer.drawImageSlice(g, this.buttonImage, 2, 0, 220 - this.buttonImage.getHeight());
						SpriteDrawer.drawImageSlice(g, this.buttonImage, 3, 176 - this.buttonImage.getWidth() / 10, 220 - this.buttonImage.getHeight());
						break;
					}

					case 3:
					{
						// Notice shown after a chosen item cannot be used; handleKey closes it
						// with -7.
						EquipPanel.drawEmptyMessage(g, this.frameImages);
						SpriteDrawer.drawImageSlice(g, this.buttonImage, 3, 176 - this.buttonImage.getWidth() / 10, 220 - this.buttonImage.getHeight());
						break;
					}

					case 4:
					{
						EquipPanel.drawEmptyLoadMessage(g, this.frameImages);
						SpriteDrawer.drawImageSlice(g, this.buttonImage, 3, 176 - this.buttonImage.getWidth() / 10, 220 - this.buttonImage.getHeight());
					}
				}

				break;
			}

			case 3:
			{
				// The pause menu lists all six entries in menuLabels.
				this.drawMenuList(g, this.frameImages, menuLabels, 6);
				SpriteDrawer.drawImageSlice(g, this.buttonImage, 2, 0, 220 - this.buttonImage.getHeight());
				SpriteDrawer.drawImageSlice(g, this.buttonImage, 3, 176 - this.buttonImage.getWidth() / 10, 220 - this.buttonImage.getHeight());
				break;
			}

			case 4:
			{
				switch (this.panelState)
				{
					case 0:
					{
						this.talkPanel.paint(g, 0, null);
						break;
					}

					case 1:
					{
						ShopPanel.drawShop(g);
						BaseCanvas.player.drawGold(g);

						// Sub-steps of the shop: 0 and 1 are the two lists, 2 and 3 the sell and
						// buy confirmations, 4 and 5 notices.
						switch (this.subState)
						{
							case 0:
							{
								BaseCanvas.player.drawPrice(g);
								SpriteDrawer.drawImageSlice(g, this.buttonImage, 5, 0, 220 - this.buttonImage.getHeight());
								SpriteDrawer.drawImageSlice(g, this.buttonImage, 3, 176 - this.buttonImage.getWidth() / 10, 220 - this.buttonImage.getHeight());
								break;
							}

							case 1:
							{
								SpriteDrawer.drawImageSlice(g, this.buttonImage, 5, 0, 220 - this.buttonImage.getHeight());
								SpriteDrawer.drawImageSlice(g, this.buttonImage, 3, 176 - this.buttonImage.getWidth() / 10, 220 - this.buttonImage.getHeight());
								break;
							}

							case 2:
							{
								this.drawMenuList(g, this.frameImages, this.confirmLabels, 2);
								break;
							}

							case 3:
							{
								this.drawMenuList(g, this.frameImages, this.confirmLabels, 2);
								break;
							}

							case 4:
							{
								SpriteDrawer.drawImageSlice(g, this.buttonImage, 2, 0, 220 - this.buttonImage.getHeight());
								// The notice text is centred around x 88, the middle of the
								// 176-pixel screen, by subtracting half its string width.
								SpriteDrawer.drawLabelFrame(g, "\u041d\u0435\u0445\u0432\u0430\u0442\u043a\u0430 \u0434\u0435\u043d\u0435\u0433", 88 - stringWidth("\u041d\u0435\u0445\u0432\u0430\u0442\u043a\u0430 \u0434\u0435\u043d\u0435\u0433") / 2 - 8, 110, this.frameImages);
								break;
							}

							case 5:
							{
								SpriteDrawer.drawImageSlice(g, this.buttonImage, 2, 0, 220 - this.buttonImage.getHeight());
								SpriteDrawer.drawLabelFrame(g, "\u0420\u044e\u043a\u0437\u0430\u043a \u0437\u0430\u043f\u043e\u043b\u043d\u0435\u043d", 88 - stringWidth("\u0420\u044e\u043a\u0437\u0430\u043a \u0437\u0430\u043f\u043e\u043b\u043d\u0435\u043d") / 2 - 8, 110, this.frameImages);
							}
						}
					}
				}

				break;
			}

			case 5:
			{
				switch (this.storageState)
				{
					case 0:
					{
						this.drawMenuList(g, this.frameImages, storageLabels, 2);
						SpriteDrawer.drawImageSlice(g, this.buttonImage, 2, 0, 220 - this.buttonImage.getHeight());
						SpriteDrawer.drawImageSlice(g, this.buttonImage, 3, 176 - this.buttonImage.getWidth() / 10, 220 - this.buttonImage.getHeight());
						break;
					}

					case 1:
						EquipPanel.drawPanel(g);
						BaseCanvas.player.drawStats(g);
						// A grey bar (0x838383) is painted over the top strip, y 6 to 19, of the
						// equipment panel.
						g.setColor(8618883);
						g.fillRect(0, 6, 176, 14);

						// The action label appears only when the cursor is on an existing item,
						// the same test handleKey uses before depositing.
						if (EquipPanel.getCursorIndex() < EquipPanel.getItemCount())
						{
							SpriteDrawer.drawImageSlice(g, this.buttonImage, 6, 0, 220 - this.buttonImage.getHeight());
						}

						SpriteDrawer.drawImageSlice(g, this.buttonImage, 3, 176 - this.buttonImage.getWidth() / 10, 220 - this.buttonImage.getHeight());
						break;

					case 2:
						// The storage panel draws its own contents; only the back label is added
						// here.
						canvas.storage.paint(g);
						SpriteDrawer.drawImageSlice(g, this.buttonImage, 3, 176 - this.buttonImage.getWidth() / 10, 220 - this.buttonImage.getHeight());
						break;

					case 3:
						EquipPanel.drawPanel(g);
						BaseCanvas.player.drawStats(g);
						g.setColor(8618883);
						g.fillRect(0, 6, 176, 14);
						// Shown when storage refused a deposit; a confirm key goes back to
						// storageState 1.
						StoragePanel.drawEmptyLabel(g, this.frameImages);
						SpriteDrawer.drawImageSlice(g, this.buttonImage, 2, 0, 220 - this.buttonImage.getHeight());
				}

				break;
			}

			case 6:
			{
				switch (this.prestigeState)
				{
					case 0:
					{
						// The prestige menu lists the two entries of prestigeLabels.
						this.drawMenuList(g, this.frameImages, prestigeLabels, 2);
						SpriteDrawer.drawImageSlice(g, this.buttonImage, 2, 0, 220 - this.buttonImage.getHeight());
						SpriteDrawer.drawImageSlice(g, this.buttonImage, 3, 176 - this.buttonImage.getWidth() / 10, 220 - this.buttonImage.getHeight());
						break;
					}

					case 1:
						EquipPanel.drawPanel(g);
						g.setColor(8618883);
						g.fillRect(0, 6, 176, 14);
						BaseCanvas.player.drawStats(g);

						// The exchange steps: 0 choosing an item, 1 confirm box, 2 the text built
						// in handleKey.
						switch (this.dialogState)
						{
							case 0:
							{
								if (EquipPanel.getCursorIndex() < EquipPanel.getItemCount())
								{
									SpriteDrawer.drawImageSlice(g, this.buttonImage, 7, 0, 220 - this.buttonImage.getHeight());
								}

								SpriteDrawer.drawImageSlice(g, this.buttonImage, 3, 176 - this.buttonImage.getWidth() / 10, 220 - this.buttonImage.getHeight());
								break;
							}

							case 1:
							{
								this.drawMenuList(g, this.frameImages, this.confirmLabels, 2);
								SpriteDrawer.drawImageSlice(g, this.buttonImage, 2, 0, 220 - this.buttonImage.getHeight());
								break;
							}

							case 2:
							{
								// Centred around x 88 the same way as the shop notices.
								SpriteDrawer.drawLabelFrame(g, this.dialogText, 88 - stringWidth(this.dialogText) / 2 - 8, 110, this.frameImages);
							}
						}

						break;

					case 2:
						// LevelManager draws the rank dialog through the shared talk panel.
						LevelManager.drawContent(this.talkPanel, g);
				}

				break;
			}

			case 7:
			{
				// Nothing is overlaid until saveGame has succeeded in tick.
				if (this.saved)
				{
					// Shown after saveGame returned true; handleKey then waits for a confirm key.
					SpriteDrawer.drawImageSlice(g, this.buttonImage, 2, 0, 220 - this.buttonImage.getHeight());
					SpriteDrawer.drawLabelFrame(g, "\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c \u0443\u0441\u043f\u0435\u0445", 88 - stringWidth("\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c \u0443\u0441\u043f\u0435\u0445") / 2, 102, this.frameImages);
				}

				break;
			}

			case 8:
			{
				switch (this.guideState)
				{
					case 0:
						// Four guide entries; cursors 0 to 2 open guideMessages[cursor + 1] and
						// cursor 3 opens the game master's talk.
						String[] options = {"\u0425\u0440\u0430\u043d\u0435\u043d\u0438\u0435 \u043e\u0440\u0443\u0436\u0438\u044f", "\u041f\u043e\u0432\u044b\u0448\u0435\u043d\u0438\u0435 \u043f\u0440\u0435\u0441\u0442\u0438\u0436\u0430", "\u0412 \u043e\u0431\u043c\u0435\u043d \u043d\u0430 \u0442\u0438\u0442\u0443\u043b", "\u0427\u0442\u043e\u0431\u044b \u0434\u0443\u0445"};
						this.drawMenuList(g, this.frameImages, options, 4);

					case 1:
						this.talkPanel.paint(g, 0, null);
				}

				break;
			}

			case 9:
			{
				// Offsets of the pointer from the centre (88, 110) for the two choices: cursor 0
				// at (50, 125), cursor 1 at (91, 125).
				int[][] cursorOffsets =
				{
					{
						-38, 15
					}, {
						3, 15
					}
				};
				SpriteDrawer.drawLabelFrame(g, "  \u5f00   \u5173  ", 88 - stringWidth("  \u5f00   \u5173  ") / 2 - 8, 110, this.frameImages);
				// Anchor 3 is HCENTER | VCENTER, so the pointer image is centred on that point.
				g.drawImage(this.cursorImage, 88 + cursorOffsets[this.cursor][0], 110 + cursorOffsets[this.cursor][1], 3);
				SpriteDrawer.drawImageSlice(g, this.buttonImage, 2, 0, 220 - this.buttonImage.getHeight());
				SpriteDrawer.drawImageSlice(g, this.buttonImage, 3, 176 - this.buttonImage.getWidth() / 10, 220 - this.buttonImage.getHeight());
				break;
			}

			case 10:
			{
				switch (this.finalState)
				{
					case 0:
					{
						String[] options = {"\u0427\u0442\u043e\u0431\u044b \u043e\u043f\u0440\u0435\u0434\u0435\u043b\u0438\u0442\u044c", "\u041e\u0442\u043c\u0435\u043d\u0430"};
						this.drawMenuList(g, this.frameImages, options, 2);
					}

					case 1:
						this.talkPanel.paint(g, 0, null);
						break;

					case 2:
						// The closing screen clears to black and writes lines centred on x 88
						// (anchor 17 = TOP | HCENTER).
						g.setClip(0, 0, 176, 220);
						g.setColor(0);
						g.fillRect(0, 0, 176, 220);
						g.setColor(16777215);
						g.drawString("\u0413\u0440\u0443\u043f\u043f\u0430 \u0422\u044f\u043d\u044c", 88, 76, 17);
						g.drawString("\u041c\u0435\u0447\u0438 \u0441\u0442\u043e \u0434\u0436\u0438\u0445\u0443\u043d", 88, 93, 17);
						g.drawString("\u041a\u0443\u043a\u0430 \u0434\u0436\u0438\u043c\u0438\u043d\u0433", 88, 127, 17);
						g.drawString("\u0417\u0430\u0431\u0443\u0434\u044c\u0442\u0435 \u043e \u0433\u0435\u043e\u0440\u043e\u0433\u0438\u0447\u0435\u0441\u043a\u043e\u0439 \u0441\u043b\u0443\u0436\u0431\u0435 \u0441\u043c\u0435\u0440\u0442\u0438", 88, 110, 17);
						g.drawString("\u0412 \u0438\u0442\u043e\u0433\u0435", 88, 186, 17);
				}

				break;
			}

			case 11:
			{
				// The talk panel only gets its text at tick 23, so it stays hidden during the
				// walk-in.
				if (this.tutorialTimer > 24)
				{
					this.talkPanel.paint(g, 0, null);
				}

				break;
			}

			case 12:
			{
				switch (this.subMode)
				{
					case 0:
						canvas.shop.draw(g);

						// Products 0 and 1 are blocked at level 30 or higher, products 2 and 3 at
						// 999999 gold or more, and product 4 once smsSent is set; a bar with a
						// label is painted over the list, and handleKey ignores the confirm key
						// for the same cases.
						if (BaseCanvas.player.level >= 30 && (canvas.shop.getSelected() == 0 || canvas.shop.getSelected() == 1))
						{
							g.setColor(5261898);
							g.fillRect(0, 159, 176, 26);
							g.setColor(14736056);
							g.drawString("\u041f\u043e\u043b\u043d\u044b\u0439 \u043a\u043b\u0430\u0441\u0441", 88, 162, 17);
						}

						if (BaseCanvas.player.gold >= 999999 && (canvas.shop.getSelected() == 2 || canvas.shop.getSelected() == 3))
						{
							g.setColor(5261898);
							g.fillRect(0, 159, 176, 26);
							g.setColor(14736056);
							g.drawString("\u041f\u0440\u0435\u0434\u0435\u043b \u0414\u0435\u043d\u0435\u0433", 88, 162, 17);
						}

						if (canvas.shop.smsSent && canvas.shop.getSelected() == 4)
						{
							g.setColor(5261898);
							g.fillRect(0, 159, 176, 26);
							g.setColor(14736056);
							g.drawString("\u042d\u0442\u0430 \u0441\u0442\u0430\u0442\u044c\u044f", 88, 162, 17);
						}

						SpriteDrawer.drawImageSlice(g, this.buttonImage, 2, 0, 220 - this.buttonImage.getHeight());
						SpriteDrawer.drawImageSlice(g, this.buttonImage, 3, 176 - this.buttonImage.getWidth() / 10, 220 - this.buttonImage.getHeight());
						break;

					case 1:
						// The confirmation page replaces the whole screen with the message box and
						// two soft-key labels, bottom-left (36) and bottom-right (40).
						g.setClip(0, 0, 176, 220);
						g.setColor(0);
						g.fillRect(0, 0, 176, 220);
						this.messageBox.paint(g);
						g.drawString("\u0427\u0442\u043e\u0431\u044b \u043e\u043f\u0440\u0435\u0434\u0435\u043b\u0438\u0442\u044c", 1, 219, 36);
						g.drawString("\u041e\u0442\u043c\u0435\u043d\u0430", 175, 219, 40);
						break;

					case 2:
						g.setClip(0, 0, 176, 220);
						g.setColor(0);
						g.fillRect(0, 0, 176, 220);
						g.setColor(16777215);
						// Shown while tick performs the send requested by the confirm key.
						g.drawString("\u041f\u043e\u0434\u043e\u0436\u0434\u0438\u0442\u0435...", 88, 110, 17);
						break;
					case 3:
						g.setClip(0, 0, 176, 220);
						g.setColor(0);
						g.fillRect(0, 0, 176, 220);
						this.messageBox.paint(g);
						break;
					case 4:
						g.setClip(0, 0, 176, 220);
						g.setColor(0);
						g.fillRect(0, 0, 176, 220);
						this.messageBox.paint(g);
				}
			}
		}
	}

	public final void tick()
	{
		switch (this.state)
		{
			case 0:
				// A new step starts only when the player is not already between tiles; onKey
				// begins the step in the held direction.
				if (GameScreen.keyHeld && !BaseCanvas.player.moving)
				{
					int key = this.lastKey;
					BaseCanvas.player.onKey(key);
					// The tile under the player is taken from the draw point: drawX 160, drawY 200
					// gives tile (10, 12), the shop entrance.
					int tileX = (BaseCanvas.player.getDrawX() + 8) / 16;
					int tileY = (BaseCanvas.player.getDrawY() - 8) / 16;

					switch (key)
					{
						// Buildings are entered only by pressing action 1 while standing on an
						// entrance tile.
						case 1:
							// walking up onto a building entrance opens it
							if (tileY == this.buildingSpots[0][1] && tileX == this.buildingSpots[0][0])
							{
								// The shop intro shows the entry GameMessages.introIndex points
								// to. handleKey advances it until the last entry, which later
								// visits show before the shop opens.
								this.talkPanel.setText(this.dialogBounds[0], this.dialogBounds[1], this.dialogBounds[2], this.dialogBounds[3], GameMessages.introMessages[GameMessages.introIndex], 0, 0, 0);
								// State 4 opens on the intro dialog; the shop list follows once
								// the dialog is done.
								this.state = 4;
								this.panelState = 0;
							}
							else if (tileY == this.buildingSpots[1][1] && tileX == this.buildingSpots[1][0])
							{
								// The prestige building opens on its menu with the cursor on the
								// first entry.
								this.cursor = 0;
								this.prestigeState = 0;
								this.state = 6;
							}

							if (tileY == this.buildingSpots[2][1] && tileX == this.buildingSpots[2][0])
							{
								// The storage building opens on its two-entry menu.
								this.cursor = 0;
								this.storageState = 0;
								this.state = 5;
							}

							if (tileY == this.buildingSpots[3][1] && tileX == this.buildingSpots[3][0])
							{
								// guideMessages[0] is set now, so the talk panel already holds it
								// when the guide menu is confirmed.
								this.talkPanel.setText(this.dialogBounds[0], this.dialogBounds[1], this.dialogBounds[2], this.dialogBounds[3], GameMessages.guideMessages[0], 0, 0, 0);
								this.cursor = 0;
								this.state = 8;
								this.guideState = 0;
							}
					}
				}

				if (BaseCanvas.player.moving)
				{
					// move advances the step started by onKey, each tick, in the player's current
					// direction.
					BaseCanvas.player.move(GameScreen.mapWidth, GameScreen.mapHeight, BaseCanvas.player.direction, null);
				}

				if (BaseCanvas.player.leaving)
				{
					// Leaving the village switches to the world map screen.
					canvas.showScreen(canvas.worldMap);
				}

				break;
			case 1:
				break;
			case 2:
				switch (this.equipState)
				{
					case 0:
						// The tip text follows the item under the cursor every tick.
						EquipPanel.setTipForSelectedItem();

						// When the equipment panel raises returnToTown, the canvas shows its
						// village screen and the flag is cleared so this happens once.
						if (EquipPanel.returnToTown)
						{
							canvas.showScreen(canvas.village);
							EquipPanel.returnToTown = false;
						}
						break;
					case 1:
					default:
						break;
					case 2:
						// Slot selection shows the tip for the highlighted equipment slot instead.
						EquipPanel.setTipForEquipSlot();
						break;
				}

				break;
			case 3:
				break;
			case 4:
				switch (this.panelState)
				{
					case 0:
						break;
					case 1:
						switch (this.subState)
						{
							case 0:
								EquipPanel.setTipForSelectedItem();
								break;

							case 1:
								// The shop list shows its tab tip.
								EquipPanel.setTabTip();
						}

				}

				break;
			case 5:
				switch (this.storageState)
				{
					case 0:
						break;
					case 1:
						EquipPanel.setTipForSelectedItem();
						break;
					case 2:
						// The storage panel refreshes its info text each tick.
						canvas.storage.updateInfoText();
				}

				break;
			case 6:
				switch (this.prestigeState)
				{
					case 0:
						break;
					case 1:
						EquipPanel.setTipForSelectedItem();
				}

				break;
			case 7:
				// handleKey in state 7 reacts only after a save succeeds. A failed save goes back
				// to the pause menu.
				if (!this.saved)
				{
					// saveGame runs once; the success flag keeps it from running again while the
					// notice is on screen.
					this.saved = this.saveGame();

					if (!this.saved)
					{
						this.state = 3;
					}
				}
				break;
			case 8:
				break;
			case 9:
				break;
			case 10:
				break;
			case 11:
				// Example: ticks 11 to 23 move the player in direction 3, tick 23 sets the
				// master's text, and from tick 24 the direction is 0.
				++this.tutorialTimer;

				// intro: the player walks in on his own, then the game master speaks
				if (this.tutorialTimer > 10)
				{
					if (this.tutorialTimer < 24)
					{
						BaseCanvas.player.direction = 3;
						BaseCanvas.player.move(GameScreen.mapWidth, GameScreen.mapHeight, BaseCanvas.player.direction, null);

						if (this.tutorialTimer > 22)
						{
							// Set once the walk is almost over, on the tick when the count reaches
							// 23.
							this.talkPanel.setText(this.dialogBounds[0], this.dialogBounds[1], this.dialogBounds[2], this.dialogBounds[3], "\u041c\u0430\u0441\u0442\u0435\u0440 \u0438\u0433\u0440\u044b: \u0445\u0430 \u0445\u0430. \u0412\u044b \u0432\u043f\u0435\u0440\u0432\u044b\u0439 \u0440\u0430\u0437 \u0437\u0434\u0435\u0441\u044c? \u041c\u0443\u0436\u0435\u0441\u0442\u0432\u0435\u043d\u043d\u044b\u0439 \u0447\u0435\u043b\u043e\u0432\u0435\u043a. \u0412 \u044d\u0442\u0438\u0445 \u0433\u043e\u0440\u0430\u0445 \u043c\u043d\u043e\u0433\u043e \u0441\u043e\u043a\u0440\u043e\u0432\u0438\u0449. \u0423\u0441\u043f\u0435\u0448\u043d\u043e\u0441\u0442\u044c \u0431\u0443\u0434\u0435\u0442 \u0437\u0430\u0432\u0438\u0441\u0438\u0442\u044c \u043e\u0442 \u0432\u0430\u0441 \u0438 \u043e\u0442 \u043e\u0442\u0434\u0435\u043b\u044c\u043d\u044b\u0445 \u043b\u0438\u0446 \u0440\u0435\u043c\u043e\u043d\u0442\u0430. \u041f\u0440\u043e\u0439\u0434\u044f \u043f\u0435\u0449\u0435\u0440\u044b, \u0433\u043e\u0440\u044b \u0438 \u0445\u0440\u0430\u043c\u044b \u0442\u044b \u043c\u043e\u0436\u0435\u0448\u044c \u0443\u0432\u0435\u043b\u0438\u0447\u0438\u0432\u0430\u0442\u044c \u0441\u0432\u043e\u0439 \u0443\u0440\u043e\u0432\u0435\u043d\u044c. \u0415\u0441\u043b\u0438 \u0442\u044b \u0445\u043e\u0447\u0435\u0448\u044c \u043d\u0430\u0439\u0442\u0438 \u0447\u0442\u043e \u0442\u043e \u0441\u0435\u0440\u044c\u0435\u0437\u043d\u043e\u0435, \u0442\u043e \u043d\u0435\u043e\u0431\u0445\u043e\u0434\u0438\u043c\u043e \u043d\u0430\u0439\u0442\u0438 \u0432 \u0433\u0440\u043e\u0431\u043d\u0438\u0446\u0435 \u0441\u043f\u0435\u0446\u0438\u0430\u043b\u044c\u043d\u043e\u0435 \u043e\u0440\u0443\u0436\u0438\u0435. \u042f \u043c\u043e\u0433\u0443 \u043f\u043e\u0434\u043d\u044f\u0442\u044c \u0432\u0430\u0441 \u0434\u0443\u0445\u043e\u043c!", 0, 0, 0);
						}
					}
					else
					{
						BaseCanvas.player.direction = 0;
					}
				}
				break;
			case 12:
				switch (this.subMode)
				{
					case 0:
						break;
					case 1:
						break;
					case 2:
						try
						{
							// The confirm key in subMode 1 raises sendRequested; the send itself
							// runs here, on the next tick, while the waiting page is drawn.
							if (BillingSms.sendRequested)
							{
								if (BillingSms.send(BillingSms.number, BillingSms.text))
								{
									// On success the bought item is applied to the player and the
									// success page follows.
									this.messageBox.layoutText("\u041e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c \u0443\u0441\u043f\u0435\u0445 \u043f\u043e \u043a\u043b\u044e\u0447\u0443", 0, 0, 176, 220, 1, 16777215, 20);
									canvas.shop.applyItem(BaseCanvas.player);
									this.subMode = 3;
								}
								else
								{
									this.messageBox.layoutText("\u041e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c \u043f\u0440\u043e\u0432\u0430\u043b \u043f\u043e \u043a\u043b\u044e\u0447\u0443", 0, 0, 176, 220, 1, 16777215, 20);
									this.subMode = 4;
								}

								// Cleared after either result so one confirm key leads to one
								// send; an exception from send skips this line and the flag stays
								// set for the next tick.
								BillingSms.sendRequested = false;
							}
						}
						catch (Exception ignored)
						{
							;
						}
				}
		}
	}

	/**
	 * Key handling per state, using keyToAction codes. -6 and 8 confirm, -7 backs out, 1 and 6 move
	 * a vertical cursor, and 2 and 5 move a horizontal one. Only state 11 falls out of the switch
	 * to the state = 0 at the end; every other path returns.
	 */
	public final void handleKey(int key)
	{
		// Each mode handles its own keys; most paths return directly, and only state 11 reaches
		// the state = 0 at the end.
		switch (this.state)
		{
			case 0:
				// Walking mode: -7 opens the SMS shop, -6 the pause menu, '#' a potion. Afterwards
				// the action is remembered and keyHeld is set, so tick keeps walking with it.
				switch (keyToAction(key))
				{
					// -7 opens the SMS shop list with the shop's selection reset.
					case -7:
						canvas.shop.reset();
						this.subMode = 0;
						this.state = 12;
						break;
					case -6:
						this.cursor = 0;
						this.state = 3;
						break;
					case 35:
						// '#' uses one potion of the selected type
						switch (EquipPanel.selectedPotion)
						{
							// Potion type 0, 1 or 2 heals by column 8 of records 98, 99 or 100 and
							// uses up countType5, 6 or 7. With none left the method returns at
							// once, so this press does not set keyHeld or lastKey.
							case 0:
								if (EquipPanel.countType5 <= 0)
								{
									return;
								}

								BaseCanvas.player.heal(ResourceLoader.records[98][8]);
								--EquipPanel.countType5;
								break;

							case 1:
								if (EquipPanel.countType6 <= 0)
								{
									return;
								}

								BaseCanvas.player.heal(ResourceLoader.records[99][8]);
								--EquipPanel.countType6;
								break;

							case 2:
								if (EquipPanel.countType7 <= 0)
								{
									return;
								}

								BaseCanvas.player.heal(ResourceLoader.records[100][8]);
								--EquipPanel.countType7;
						}

						break;
					default:
						break;
				}

				// Every action in walking mode is remembered, but tick only replays it while state
				// stays 0.
				GameScreen.keyHeld = true;
				this.lastKey = keyToAction(key);
				return;
			case 1:
				// The player panel: -7 goes back to walking, a confirm key opens the equipment
				// screen with the cursor on the first item slot; both unload the panel first.
				switch (keyToAction(key))
				{
					case -7:
						this.state = 0;
						BaseCanvas.player.unloadPanel();
						System.gc();
						break;
					case -6:
					case 8:
						EquipPanel.resetCursor(88 + EquipPanel.itemSlotOffsets[0][0], 110 + EquipPanel.itemSlotOffsets[0][1]);
						this.state = 2;
						BaseCanvas.player.unloadPanel();
						System.gc();
						return;
				}

				return;
			case 2:
				switch (this.equipState)
				{
					case 0:
					{
						int action;
						// The inventory moves its cursor for every key before the action switch
						// below reacts.
						EquipPanel.handleInventoryKey(action = keyToAction(key));

						switch (action)
						{
							case -7:
								this.state = 1;
								EquipPanel.releaseImages();
								System.gc();
								break;
							case -6:
							case 8:
								// A confirm key on an item opens the use or discard menu; past the
								// end of the list it moves to the equipment slots.
								if (EquipPanel.getItemCount() > EquipPanel.getCursorIndex())
								{
									this.equipState = 1;
									this.cursor = 0;
									return;
								}

								EquipPanel.resetCursor(88 + EquipPanel.equipSlotOffsets[0][0], 110 + EquipPanel.equipSlotOffsets[0][1]);
								this.equipState = 2;
								return;
						}

						return;
					}
					case 1:
						switch (keyToAction(key))
						{
							case -7:
								break;
							case -6:
							case 8:
								switch (this.cursor)
								{
									case 0:
										// A usable item is used at once and the list is shown
										// again.
										if (EquipPanel.isUsable(EquipPanel.selectedIndex + EquipPanel.scrollOffset))
										{
											EquipPanel.useItem(EquipPanel.getCursorIndex());
											this.equipState = 0;
											return;
										}

										// equipState 3 is a notice that -7 closes.
										this.equipState = 3;
										return;
									case 1:
										// Discarding removes the item under the cursor and goes
										// back to the list.
										EquipPanel.removeItem(EquipPanel.getCursorIndex());
										this.equipState = 0;
										break;
								}

								return;
							case 1:
								// Up and down move between the two entries without wrapping.
								if (this.cursor <= 0)
								{
									return;
								}

								--this.cursor;
								return;
							case 6:
								if (this.cursor >= 1)
								{
									return;
								}

								++this.cursor;
								return;
							default:
								return;
						}

						// Reached by -7 and after a discard: the item list is shown again.
						this.equipState = 0;
						return;
					case 2:
					{
						int action;

						switch (action = keyToAction(key))
						{
							case -7:
								break;
							case -6:
							case 8:
								// With no free slot, equipState 4 shows a notice whose -7 returns
								// to slot selection.
								if (EquipPanel.isSlotFilled(EquipPanel.selectedIndex))
								{
									// With a filled slot, the slot panel handles the confirm key
									// and the break leads back to the item list.
									EquipPanel.handleSlotKey(action);
									break;
								}

								this.equipState = 4;
								return;
							case 1:
								EquipPanel.handleSlotKey(action);
								return;
							case 6:
								EquipPanel.handleSlotKey(action);
								return;
							default:
								return;
						}

						// Back on the item list, the cursor is put on its first slot again.
						this.equipState = 0;
						EquipPanel.resetCursor(88 + EquipPanel.itemSlotOffsets[0][0], 110 + EquipPanel.itemSlotOffsets[0][1]);
						return;
					}
					case 3:
						switch (keyToAction(key))
						{
							case -7:
								this.equipState = 0;
						}

						return;
					case 4:
						switch (keyToAction(key))
						{
							case -7:
								this.equipState = 2;
						}

						return;
				}

				return;
			case 3:
				// Pause menu: -7 resumes walking, a confirm key runs the entry under the cursor,
				// and up or down wrap between 0 and 5.
				switch (keyToAction(key))
				{
					case -7:
						this.state = 0;
						return;
					case -6:
					case 8:
						switch (this.cursor)
						{
							case 0:
								this.state = 0;
								return;
							case 1:
								this.state = 1;
								return;
							case 2:
								// State 7 makes tick call saveGame on its next run.
								System.out.println("save");
								this.state = 7;
								return;
							case 3:
								canvas.openDialog(true);
								return;
							case 4:
								// Opens the sound on or off switch.
								this.state = 9;
								this.cursor = 0;
								return;
							case 5:
								// Equipment, message flags, player, storage and level are reset
								// before the menu screen is shown.
								EquipPanel.reset();
								GameMessages.resetFlags();
								BaseCanvas.player.reset();
								canvas.storage.reset();
								LevelManager.resetLevel();
								canvas.showScreen(canvas.menu);
								return;
							default:
								return;
						}
					case 1:
						// Up from the first entry wraps to the last: cursor 0 becomes 5.
						if (this.cursor <= 0)
						{
							this.cursor = 5;
							return;
						}

						--this.cursor;
						return;
					case 6:
						if (this.cursor >= 5)
						{
							this.cursor = 0;
							return;
						}

						++this.cursor;
						return;
				}

				return;
			case 4:
				switch (this.panelState)
				{
					case 0:
						// nextPage returns false once the dialog has finished. Then either the
						// next intro entry is shown or the shop opens.
						if (!this.talkPanel.nextPage(keyToAction(key)))
						{
							// After the last intro entry the shop opens on the player's item list.
							if (GameMessages.introIndex >= GameMessages.introMessages.length - 1)
							{
								EquipPanel.resetCursor(88 + EquipPanel.itemSlotOffsets[0][0], 110 + EquipPanel.itemSlotOffsets[0][1]);
								this.panelState = 1;
								this.subState = 0;
								return;
							}

							// Otherwise the next intro entry is shown; the higher index stays, so
							// later visits start further on.
							++GameMessages.introIndex;
							this.talkPanel.setText(this.dialogBounds[0], this.dialogBounds[1], this.dialogBounds[2], this.dialogBounds[3], GameMessages.introMessages[GameMessages.introIndex], 0, 0, 0);
							return;
						}
						// The dialog still has pages; the panel has already taken the key.
						break;
					case 1:
						switch (this.subState)
						{
							case 0:
								EquipPanel.handleInventoryKey(keyToAction(key));

								// -7 leaves the building and unloads the shop; -6 moves to the
								// shop's list; 8 on an item asks to sell it.
								switch (keyToAction(key))
								{
									case -7:
										this.state = 0;
										ShopPanel.unloadShop();
										System.gc();
										return;
									case -6:
										// The cursor is placed on the first shop button before the
										// shop list takes over.
										EquipPanel.resetCursor(88 + ShopPanel.buttonPositions[0][0], 110 + ShopPanel.buttonPositions[0][1]);
										this.subState = 1;
										return;
									case 8:
										// Selling needs a non-empty list and the cursor on an
										// actual item.
										if (EquipPanel.getItemCount() != 0 && EquipPanel.getCursorIndex() < EquipPanel.getItemCount())
										{
											this.cursor = 0;
											this.subState = 2;
										}

										return;
								}

								return;
							case 1:
								// The shop's list: -7 returns to walking, -6 goes back to the
								// player's items, and 8 asks to buy.
								EquipPanel.handleEquipKey(keyToAction(key));

								switch (keyToAction(key))
								{
									case -7:
										this.state = 0;
										return;
									case -6:
										EquipPanel.resetCursor(88 + EquipPanel.itemSlotOffsets[0][0], 110 + EquipPanel.itemSlotOffsets[0][1]);
										this.subState = 0;
										return;
									case 8:
										// Only selections 0 to 8 can be bought; e.g. 9 is ignored.
										if (EquipPanel.selectedIndex > 8)
										{
											return;
										}

										this.cursor = 0;
										this.subState = 3;
										return;
								}

								return;
							case 2:
								// Sell confirmation: cursor 0 sells through ShopPanel, cursor 1
								// cancels, and both return to the player's items.
								switch (keyToAction(key))
								{
									case 1:
										if (this.cursor <= 0)
										{
											return;
										}

										--this.cursor;
										return;
									case 6:
										if (this.cursor >= 1)
										{
											return;
										}

										++this.cursor;
										return;
									case 8:
										switch (this.cursor)
										{
											case 0:
												ShopPanel.sellItem();
												break;
											case 1:
												break;
											default:
												return;
										}

										this.subState = 0;
										return;
								}

								return;
							case 3:
								switch (keyToAction(key))
								{
									case 1:
										if (this.cursor <= 0)
										{
											return;
										}

										--this.cursor;
										return;
									case 6:
										if (this.cursor >= 1)
										{
											return;
										}

										++this.cursor;
										return;
									case 8:
										switch (this.cursor)
										{
											case 0:
												// purchaseItem() results: 0 leads to notice state 5, 1 to
												// notice state 4, and 2 back to the shop list. Other
												// values leave the question open.
												switch (ShopPanel.purchaseItem())
												{
													// purchaseItem's result picks the notice or the
													// return to the list; see the comment above.
													case 0:
														this.subState = 5;
														return;
													case 1:
														this.subState = 4;
														return;
													case 2:
														this.subState = 1;
														return;
												}

												return;
											case 1:
												// Cancel returns to the shop's list without buying.
												this.subState = 1;
												return;
											default:
												return;
										}
								}

								return;
							case 4:
								switch (keyToAction(key))
								{
									case -6:
									case 8:
										// Either notice is closed with a confirm key and the
										// shop's list is shown again.
										this.subState = 1;
								}

								return;
							case 5:
								switch (keyToAction(key))
								{
									case -6:
									case 8:
										this.subState = 1;
								}

								return;
						}

						return;
				}

				return;
			case 5:
				switch (this.storageState)
				{
					case 0:
						// Storage menu: -7 leaves, a confirm key opens deposit (cursor 0) or the
						// storage panel (cursor 1).
						switch (keyToAction(key))
						{
							case -7:
								this.state = 0;
								return;
							case -6:
							case 8:
								switch (this.cursor)
								{
									case 0:
										EquipPanel.resetCursor(88 + EquipPanel.itemSlotOffsets[0][0], 110 + EquipPanel.itemSlotOffsets[0][1]);
										this.storageState = 1;
										return;
									case 1:
										canvas.storage.resetCursor();
										this.storageState = 2;
										return;
									default:
										return;
								}
							case 1:
								if (this.cursor <= 0)
								{
									return;
								}

								--this.cursor;
								return;
							case 6:
								// The cursor is capped at the last entry of storageLabels, so it
								// stays 0 or 1.
								if (this.cursor >= storageLabels.length - 1)
								{
									return;
								}

								++this.cursor;
								return;
						}

						return;
					case 1:
						// The inventory cursor moves first, then -7 leaves and releases the
						// panel's images.
						EquipPanel.handleInventoryKey(keyToAction(key));

						switch (keyToAction(key))
						{
							case -7:
								this.state = 0;
								EquipPanel.releaseImages();
								System.gc();
								return;
							case -6:
							case 8:
								if (EquipPanel.getCursorIndex() < EquipPanel.getItemCount() && !canvas.storage.collect(EquipPanel.getCursorIndex(), EquipPanel.getSelectedItemId(), BaseCanvas.player.isSwordman))
								{
									this.storageState = 3;
									return;
								}

								return;
						}

						return;
					case 2:
						// The storage panel moves its own cursor; -7 leaves the building and
						// unloads its images.
						canvas.storage.moveCursor(keyToAction(key));

						switch (keyToAction(key))
						{
							case -7:
								this.state = 0;
								canvas.storage.unloadImages();
								System.gc();
								return;
						}

						return;
					case 3:
						switch (keyToAction(key))
						{
							case -6:
							case 8:
								this.storageState = 1;
								return;
						}

						return;
				}

				return;
			case 6:
				switch (this.prestigeState)
				{
					case 0:
						// Prestige menu: -7 leaves, cursor 0 starts the item exchange, cursor 1
						// opens the rank dialog.
						switch (keyToAction(key))
						{
							case -7:
								this.state = 0;
								return;
							case -6:
							case 8:
								switch (this.cursor)
								{
									case 0:
										EquipPanel.resetCursor(88 + EquipPanel.itemSlotOffsets[0][0], 110 + EquipPanel.itemSlotOffsets[0][1]);
										this.prestigeState = 1;
										this.dialogState = 0;
										return;
									case 1:
										// The rank dialog is chosen before it is shown: a new rank
										// reached with the current prestige gives that rank's
										// message, a level past the last threshold gives message
										// 4, otherwise message 0.
										this.prestigeState = 2;

										if (LevelManager.checkLevelUp(BaseCanvas.player.prestige))
										{
											LevelManager.showText(this.talkPanel, this.dialogBounds[0], this.dialogBounds[1], this.dialogBounds[2], this.dialogBounds[3], GameMessages.rankMessages[LevelManager.level]);
											return;
										}

										if (LevelManager.level >= LevelManager.thresholds.length)
										{
											LevelManager.showText(this.talkPanel, this.dialogBounds[0], this.dialogBounds[1], this.dialogBounds[2], this.dialogBounds[3], GameMessages.rankMessages[4]);
											return;
										}

										LevelManager.showText(this.talkPanel, this.dialogBounds[0], this.dialogBounds[1], this.dialogBounds[2], this.dialogBounds[3], GameMessages.rankMessages[0]);
										return;
									default:
										return;
								}
							case 1:
								if (this.cursor <= 0)
								{
									return;
								}

								--this.cursor;
								return;
							case 6:
								if (this.cursor >= prestigeLabels.length - 1)
								{
									return;
								}

								++this.cursor;
								return;
						}

						return;
					case 1:
						switch (this.dialogState)
						{
							case 0:
								// The inventory moves its cursor first, then -7 leaves and
								// releases the panel's images.
								EquipPanel.handleInventoryKey(keyToAction(key));

								switch (keyToAction(key))
								{
									case -7:
										this.state = 0;
										EquipPanel.releaseImages();
										System.gc();
										return;
									case -6:
									case 8:
										// The confirm box opens only when the cursor is on an
										// item.
										if (EquipPanel.getCursorIndex() < EquipPanel.getItemCount())
										{
											this.dialogState = 1;
											return;
										}

										return;
								}

								return;
							case 1:
								switch (keyToAction(key))
								{
									case -6:
									case 8:
										switch (this.cursor)
										{
											case 0:
												// The prestige is read for the text and for the
												// prestige before removeItem drops the selected
												// item.
												this.dialogText = "\u0411\u044b\u0442\u044c" + EquipPanel.getSelectedPrestige() + "\u041f\u043e\u043f\u0443\u043b\u044f\u0440\u043d\u043e\u0441\u0442\u044c";
												// The prestige is added to the player before the
												// item is removed.
												BaseCanvas.player.addPrestige(EquipPanel.getSelectedPrestige());
												EquipPanel.removeItem(EquipPanel.getCursorIndex());
												this.dialogState = 2;
												return;
											case 1:
												this.dialogState = 0;
												return;
											default:
												return;
										}
									case 1:
										if (this.cursor <= 0)
										{
											return;
										}

										--this.cursor;
										return;
									case 6:
										if (this.cursor >= 1)
										{
											return;
										}

										++this.cursor;
										return;
								}

								return;
							case 2:
								switch (keyToAction(key))
								{
									case -6:
									case 8:
										this.dialogState = 0;
										return;
								}

								return;
						}

						return;
					case 2:
						// When the rank dialog ends the player returns to walking.
						if (!this.talkPanel.nextPage(keyToAction(key)))
						{
							this.state = 0;
						}

						return;
				}

				return;
			case 7:
				// Keys are ignored until the save has succeeded; then a confirm key clears the
				// flag and resumes walking.
				if (this.saved)
				{
					switch (keyToAction(key))
					{
						case -6:
						case 8:
							this.saved = false;
							this.state = 0;
					}
				}

				return;
			case 8:
				switch (this.guideState)
				{
					case 0:
						switch (keyToAction(key))
						{
							case -7:
								this.state = 0;
								return;
							case -6:
							case 8:
								// Cursor 3 is the game master: with flag 11 set, the ending prompt
								// of state 10 opens instead.
								if (this.cursor == 3)
								{
									this.guideState = 1;

									if (GameMessages.flags[11] == 1)
									{
										this.talkPanel.setText(this.dialogBounds[0], this.dialogBounds[1], this.dialogBounds[2], this.dialogBounds[3], "\u041f\u043e\u0431\u0443\u0436\u0434\u0430\u0435\u043c\u044b\u0435: \u0435\u0441\u0442\u044c \u043b\u0438 \u0432 \u043a\u043e\u043d\u0446\u0435 \u0438\u0433\u0440\u044b.", 0, 0, 0);
										this.cursor = 0;
										this.finalState = 0;
										this.state = 10;
										return;
									}

									// Each pair flags[i] == 1 and flags[i + 1] == 0 picks
									// masterMessages[i]; all pairs are checked and a later match
									// replaces an earlier one. Example: flags 0 to 3 set and the
									// rest 0 match only i = 3. With no match the panel keeps
									// guideMessages[0].
									if (GameMessages.flags[0] == 1 && GameMessages.flags[1] == 0)
									{
										this.talkPanel.setText(this.dialogBounds[0], this.dialogBounds[1], this.dialogBounds[2], this.dialogBounds[3], GameMessages.masterMessages[0], 0, 0, 0);
									}

									if (GameMessages.flags[1] == 1 && GameMessages.flags[2] == 0)
									{
										this.talkPanel.setText(this.dialogBounds[0], this.dialogBounds[1], this.dialogBounds[2], this.dialogBounds[3], GameMessages.masterMessages[1], 0, 0, 0);
									}

									if (GameMessages.flags[2] == 1 && GameMessages.flags[3] == 0)
									{
										this.talkPanel.setText(this.dialogBounds[0], this.dialogBounds[1], this.dialogBounds[2], this.dialogBounds[3], GameMessages.masterMessages[2], 0, 0, 0);
									}

									if (GameMessages.flags[3] == 1 && GameMessages.flags[4] == 0)
									{
										this.talkPanel.setText(this.dialogBounds[0], this.dialogBounds[1], this.dialogBounds[2], this.dialogBounds[3], GameMessages.masterMessages[3], 0, 0, 0);
									}

									if (GameMessages.flags[4] == 1 && GameMessages.flags[5] == 0)
									{
										this.talkPanel.setText(this.dialogBounds[0], this.dialogBounds[1], this.dialogBounds[2], this.dialogBounds[3], GameMessages.masterMessages[4], 0, 0, 0);
									}

									if (GameMessages.flags[5] == 1 && GameMessages.flags[6] == 0)
									{
										this.talkPanel.setText(this.dialogBounds[0], this.dialogBounds[1], this.dialogBounds[2], this.dialogBounds[3], GameMessages.masterMessages[5], 0, 0, 0);
									}

									if (GameMessages.flags[6] == 1 && GameMessages.flags[7] == 0)
									{
										this.talkPanel.setText(this.dialogBounds[0], this.dialogBounds[1], this.dialogBounds[2], this.dialogBounds[3], GameMessages.masterMessages[6], 0, 0, 0);
									}

									if (GameMessages.flags[7] == 1 && GameMessages.flags[8] == 0)
									{
										this.talkPanel.setText(this.dialogBounds[0], this.dialogBounds[1], this.dialogBounds[2], this.dialogBounds[3], GameMessages.masterMessages[7], 0, 0, 0);
									}

									if (GameMessages.flags[8] == 1 && GameMessages.flags[9] == 0)
									{
										this.talkPanel.setText(this.dialogBounds[0], this.dialogBounds[1], this.dialogBounds[2], this.dialogBounds[3], GameMessages.masterMessages[8], 0, 0, 0);
									}

									if (GameMessages.flags[9] == 1 && GameMessages.flags[10] == 0)
									{
										this.talkPanel.setText(this.dialogBounds[0], this.dialogBounds[1], this.dialogBounds[2], this.dialogBounds[3], GameMessages.masterMessages[9], 0, 0, 0);
									}

									if (GameMessages.flags[10] == 1 && GameMessages.flags[11] == 0)
									{
										this.talkPanel.setText(this.dialogBounds[0], this.dialogBounds[1], this.dialogBounds[2], this.dialogBounds[3], GameMessages.masterMessages[10], 0, 0, 0);
									}

									return;
								}

								// Cursors 0 to 2 show guideMessages[1] to [3].
								this.guideState = 1;
								this.talkPanel.setText(this.dialogBounds[0], this.dialogBounds[1], this.dialogBounds[2], this.dialogBounds[3], GameMessages.guideMessages[this.cursor + 1], 0, 0, 0);
								return;
							case 1:
								if (this.cursor <= 0)
								{
									return;
								}

								--this.cursor;
								return;
							case 6:
								if (this.cursor >= 3)
								{
									return;
								}

								++this.cursor;
								return;
						}

						return;
					case 1:
						// When the talk ends the player returns to walking.
						if (!this.talkPanel.nextPage(keyToAction(key)))
						{
							this.state = 0;
						}

						return;
				}

				return;
			case 9:
				// Sound switch: left and right (2 and 5) move between the two choices, -7 closes
				// it, and a confirm key applies it and returns to walking.
				switch (keyToAction(key))
				{
					case -7:
						this.cursor = 0;
						this.state = 0;
						return;
					case -6:
					case 8:
						switch (this.cursor)
						{
							case 0:
								// Cursor 0 turns sound on: volume reset, unmuted, music restarted,
								// setting stored with value 1.
								canvas.sound.resetVolume();
								canvas.sound.setMuted(false);
								canvas.sound.play(0, -1);
								canvas.sound.syncSettings(true, 1);
								this.state = 0;
								this.cursor = 0;
								return;
							case 1:
								// Cursor 1 turns sound off: muted, stopped, setting stored with
								// value 0.
								canvas.sound.setMuted(true);
								canvas.sound.stop();
								canvas.sound.syncSettings(true, 0);
								this.state = 0;
								this.cursor = 0;
								return;
							default:
								return;
						}
					case 2:
						if (this.cursor <= 0)
						{
							return;
						}

						--this.cursor;
						return;
					case 5:
						if (this.cursor >= 1)
						{
							return;
						}

						++this.cursor;
						return;
				}

				return;
			case 10:
				switch (this.finalState)
				{
					case 0:
						// Ending prompt: confirm starts the final talk, cancel returns to walking.
						switch (keyToAction(key))
						{
							case -6:
							case 8:
								switch (this.cursor)
								{
									case 0:
										this.finalState = 1;
										this.talkPanel.setText(this.dialogBounds[0], this.dialogBounds[1], this.dialogBounds[2], this.dialogBounds[3], GameMessages.masterMessages[11], 0, 0, 0);
										return;
									case 1:
										this.state = 0;
										return;
									default:
										return;
								}
							case 1:
								if (this.cursor <= 0)
								{
									return;
								}

								--this.cursor;
								return;
							case 6:
								if (this.cursor >= 1)
								{
									return;
								}

								++this.cursor;
								return;
						}

						return;
					case 1:
						// When the final talk ends the closing screen is shown.
						if (!this.talkPanel.nextPage(keyToAction(key)))
						{
							this.finalState = 2;
							return;
						}

						return;
					case 2:
						// On the closing screen key 8 resets equipment, flags, player, storage and
						// level and returns to the menu.
						switch (keyToAction(key))
						{
							case 8:
								EquipPanel.reset();
								GameMessages.resetFlags();
								BaseCanvas.player.reset();
								canvas.storage.reset();
								LevelManager.resetLevel();
								canvas.showScreen(canvas.menu);
						}

						return;
					case 3:
						// The key is read but has no effect in this step.
						keyToAction(key);
						return;
				}

				return;
			case 11:
				// Once the intro text is visible and its last page has been passed, the break
				// leads to the state = 0 at the end of the method.
				if (this.tutorialTimer > 24 && !this.talkPanel.nextPage(keyToAction(key)))
				{
					break;
				}

				return;
			case 12:
				switch (this.subMode)
				{
					case 0:
						// The shop list moves its selection first, then -7 leaves and unloads the
						// shop.
						canvas.shop.moveSelection(keyToAction(key));

						switch (keyToAction(key))
						{
							case -7:
								this.state = 0;
								canvas.shop.unload();
								System.gc();
								return;
							case -6:
							case 8:
								// The same three blocked cases that paint marks with a bar make
								// the confirm key do nothing here.
								if (BaseCanvas.player.level >= 30 && (canvas.shop.getSelected() == 0 || canvas.shop.getSelected() == 1))
								{
									return;
								}

								if (BaseCanvas.player.gold >= 999999 && (canvas.shop.getSelected() == 2 || canvas.shop.getSelected() == 3))
								{
									return;
								}

								if (canvas.shop.smsSent && canvas.shop.getSelected() == 4)
								{
									return;
								}

								// Selections above 9 have no SMS entry and are ignored.
								if (canvas.shop.getSelected() > 9)
								{
									return;
								}

								// the SMS texts for each product come from the application properties
								BillingSms.smsIndex = canvas.shop.getCurrentItem() + 3;
								// Each product has its own pair of application properties, e.g.
								// current item 0 reads "SMS-Intro3" and "SMS-Billing-Code3".
								BillingSms.introText = Midlet.instance.readAppProperty("SMS-Intro" + BillingSms.smsIndex);
								BillingSms.billingCode = Midlet.instance.readAppProperty("SMS-Billing-Code" + BillingSms.smsIndex);
								this.messageBox.layoutText(BillingSms.introText, 0, 0, 176, 220, 1, 16777215, 20);

								// The confirmation page opens only when both properties exist;
								// otherwise the list stays.
								if (BillingSms.introText != null && BillingSms.billingCode != null)
								{
									BillingSms.sendSms(BillingSms.billingCode);
									this.subMode = 1;
									return;
								}

								return;
						}

						return;
					case 1:
						switch (keyToAction(key))
						{
							case -7:
								this.subMode = 0;
								return;
							case -6:
							case 8:
								// Only raises the flag; tick performs the send.
								BillingSms.sendRequested = true;
								// Shows the waiting page while tick sends.
								this.subMode = 2;
								return;
						}

						return;
					case 2:
						return;
					case 3:
						switch (keyToAction(key))
						{
							case -6:
							case 8:
								this.state = 0;
						}

						return;
					case 4:
						switch (keyToAction(key))
						{
							case -6:
							case 8:
								this.state = 0;
								return;
						}

						return;
					default:
						return;
				}
			default:
				return;
		}

		// Ends the intro of state 11 and resumes walking.
		this.state = 0;
	}

	/**
	 * Stops tick from replaying the last key; -100 is not the action that checks entrances.
	 */
	public final void keyReleased()
	{
		GameScreen.keyHeld = false;
		this.lastKey = -100;
		BaseCanvas.player.resetTick();
	}

	/**
	 * Draws a framed list centred on (88, 110) with the shared cursor. The width comes from the
	 * first label: a 100-pixel label gives width 125 and left 26. Height is count * 18 + 16, so
	 * two entries give 52 and top 84.
	 */
	private void drawMenuList(Graphics g, Image[] frame, String[] labels, int count)
	{
		int width = stringWidth(labels[0]) + 25;
		int height = count * 18 + 16;
		int left = 88 - width / 2;
		int top = 110 - height / 2;
		SpriteDrawer.drawFrame(g, frame, left, top, width, height);
		g.setColor(0);

		for (int line = 0; line < count; ++line)
		{
			// Labels start 18 pixels inside the frame and step down 18 pixels per line.
			drawText(g, labels[line], left + 18, top + 8 + line * 18, 20);
		}

		// The cursor is drawn level with its entry, 5 pixels inside the frame's left edge.
		g.drawImage(this.cursorImage, left + 5, top + 10 + this.cursor * 18, 20);
		g.setClip(0, 0, 176, 220);
	}

	/**
	 * Writes the whole game state into record 1 of the record store. The field order must match
	 * loadGame exactly: 2 booleans, 13 ints (52 bytes), then shorts for storage, equipment, items,
	 * potions and flags. Returns false on any exception, which tick turns into a return to the
	 * pause menu.
	 */
	private boolean saveGame()
	{
		RecordStore store = null;
		boolean result;

		try
		{
			ByteArrayOutputStream bytes;
			DataOutputStream out = new DataOutputStream(bytes = new ByteArrayOutputStream());
			out.writeBoolean(BaseCanvas.player.isSwordman);
			out.writeBoolean(canvas.shop.smsSent);
			out.writeInt(BaseCanvas.player.expPoints);
			out.writeInt(BaseCanvas.player.hp);
			out.writeInt(BaseCanvas.player.maxHp);
			out.writeInt(BaseCanvas.player.staminaBonus);
			out.writeInt(BaseCanvas.player.healthBonus);
			out.writeInt(BaseCanvas.player.attackPower);
			out.writeInt(BaseCanvas.player.gold);
			out.writeInt(BaseCanvas.player.dodgeRate);
			out.writeInt(BaseCanvas.player.speedBonus);
			out.writeInt(BaseCanvas.player.level);
			out.writeInt(BaseCanvas.player.bonusPoints);
			out.writeInt(BaseCanvas.player.prestige);
			out.writeInt(LevelManager.level);

			// Storage slots are written without a count, so the array length must be the same when
			// loading.
			for (int slot = 0; slot < canvas.storage.collected.length; ++slot)
			{
				out.writeShort(canvas.storage.collected[slot]);
			}

			out.writeShort(canvas.storage.collectedCount);

			int index;

			// Equipped ids are written without a count, relying on the fixed length of
			// equippedIds.
			for (index = 0; index < EquipPanel.equippedIds.length; ++index)
			{
				out.writeShort(EquipPanel.equippedIds[index]);
			}

			// The item list varies in length, so its size goes first and loadGame reads that many
			// entries.
			out.writeShort(EquipPanel.items.size());

			for (index = 0; index < EquipPanel.items.size(); ++index)
			{
				// Items are held as Integer objects and stored as 16-bit shorts.
				out.writeShort(((Integer)EquipPanel.items.elementAt(index)).shortValue());
			}

			out.writeShort(EquipPanel.countType5);
			out.writeShort(EquipPanel.countType6);
			out.writeShort(EquipPanel.countType7);

			// Flags are written without a count, relying on the fixed length of
			// GameMessages.flags.
			for (index = 0; index < GameMessages.flags.length; ++index)
			{
				out.writeShort(GameMessages.flags[index]);
			}

			out.close();
			byte[] data = bytes.toByteArray();
			// The store is created if it does not exist yet.
			store = RecordStore.openRecordStore("holybattle", true);

			// record 1 holds the save; create it on the first save
			try
			{
				store.getRecordSize(1);
			}
			catch (Exception e)
			{
				// In a new store the first record added gets id 1, so this empty record becomes
				// the slot setRecord writes below.
				store.addRecord((byte[])null, 0, 0);
			}

			// setRecord replaces the record's whole contents with the new data.
			store.setRecord(1, data, 0, data.length);
			store.closeRecordStore();
			result = true;
			return result;
		}
		catch (Exception e)
		{
			closeStore(store);
			result = false;
		}

		return result;
	}

	/**
	 * Closes a store that a failed save or load left open.
	 */
	private static void closeStore(RecordStore store)
	{
		try
		{
			if (store != null)
			{
				store.closeRecordStore();
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Reads record 1 back in the order saveGame wrote it and fills the player, storage, equipment,
	 * potions and flags. The store is opened without creating it, so a game never saved throws and
	 * returns false.
	 */
	public final boolean loadGame()
	{
		RecordStore store = null;
		boolean result;

		try
		{
			// Opening with false fails when no save exists instead of creating an empty store.
			byte[] record = (store = RecordStore.openRecordStore("holybattle", false)).getRecord(1);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
			BaseCanvas.player.isSwordman = in.readBoolean();
			canvas.shop.smsSent = in.readBoolean();
			BaseCanvas.player.expPoints = in.readInt();
			// loadImages runs before the stored stats are read, so the values read after it
			// replace any it recomputes.
			BaseCanvas.player.loadImages();
			BaseCanvas.player.hp = in.readInt();
			BaseCanvas.player.maxHp = in.readInt();
			BaseCanvas.player.staminaBonus = in.readInt();
			BaseCanvas.player.healthBonus = in.readInt();
			BaseCanvas.player.attackPower = in.readInt();
			BaseCanvas.player.gold = in.readInt();
			BaseCanvas.player.dodgeRate = in.readInt();
			BaseCanvas.player.speedBonus = in.readInt();
			BaseCanvas.player.level = in.readInt();
			BaseCanvas.player.bonusPoints = in.readInt();
			BaseCanvas.player.prestige = in.readInt();
			LevelManager.level = in.readInt();

			int index;

			for (index = 0; index < canvas.storage.collected.length; ++index)
			{
				// Each value was written as a short and is narrowed to a byte, keeping its low 8
				// bits.
				canvas.storage.collected[index] = (byte)in.readShort();
			}

			// The count of collected storage entries follows the fixed-length slot array.
			canvas.storage.collectedCount = in.readShort();

			for (index = 0; index < EquipPanel.equippedIds.length; ++index)
			{
				EquipPanel.equippedIds[index] = (byte)in.readShort();
			}

			// The stored item count says how many item shorts follow.
			short itemTotal = in.readShort();

			for (int item = 0; item < itemTotal; ++item)
			{
				// Each stored id is passed to addItem in saved order.
				EquipPanel.addItem(in.readShort());
			}

			// Potion counts are narrowed to bytes the same way as the storage slots.
			EquipPanel.countType5 = (byte)in.readShort();
			EquipPanel.countType6 = (byte)in.readShort();
			EquipPanel.countType7 = (byte)in.readShort();

			for (int flag = 0; flag < GameMessages.flags.length; ++flag)
			{
				GameMessages.flags[flag] = (byte)in.readShort();
			}

			// The stream only wraps the record's bytes; the store itself is closed next.
			in.close();

			if (store != null)
			{
				store.closeRecordStore();
			}

			result = true;
			return result;
		}
		catch (Exception e)
		{
			closeStore(store);
			result = false;
		}

		return result;
	}
}
