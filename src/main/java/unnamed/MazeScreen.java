/*
 * Runs one dungeon floor: it generates a random maze, turns it into a grid of 16-pixel tiles, and
 * then drives play on that grid through tick, paint and handleKey. buildLevel carves a maze of
 * cells and expands each cell into a 4 by 4 block of tiles. It then picks wall images from each
 * wall's wall neighbours, drops chests and entrance and exit markers, and places the hero and
 * monsters. tick moves monsters, resolves hits both ways, stops projectiles at walls and rebuilds
 * the level on stairs. paint draws the scrolled map through two alternating buffers, then sprites,
 * minimap, HUD and the overlay for the current state. The tiles array is shared by all of them (0
 * floor, 1 to 15 walls, 16 chest, 17 entrance, 18 exit, -1 floor reserved by a moving monster);
 * load must run first and release drops what it built.
 */
package unnamed;

import Engine.Midlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The state field is read by tick, paint and handleKey alike: 0 is play, 1 the status panel, 2 the
 * inventory, 3 the pause menu, 4 a chest or full-backpack message, 5 a floor change, 6 a screen
 * left only by action -6, which resets the game, 7 the sound on/off choice, 8 the shop and 9 the
 * revive offer.
 */
public final class MazeScreen extends BaseScreen {
   /**
    * True only while the carving loop in buildLevel runs; it is set just before the loop and
    * cleared when the last cell is carved.
    */
   private boolean generating;
   /**
    * Static flag held for the whole of buildLevel; tick leaves state 5 for play only after reading
    * it as false.
    */
   private static boolean loading;
   /**
    * buildLevel first fills these in cell coordinates and then converts them in place to tile
    * coordinates, so their meaning depends on whether generation has finished.
    */
   private int entranceX;
   private int entranceY;
   /**
    * exitX stays -1 until the walk first tries to step right off the maze; if it is still negative
    * after conversion, buildLevel falls back to a fixed exit position.
    */
   private int exitX;
   private int exitY;
   /**
    * One byte per maze cell, one larger than the maze in each direction so the extra column and
    * row supply the right and bottom border walls. The low four bits are walls (1 left, 2 up, 4
    * right, 8 down) and bit 7 is a mark; -113 is all four walls plus that mark.
    */
   private byte[][] cells;
   /**
    * Tile grid indexed [column][row]: four tiles per cell plus one border line, so a 5 by 6 maze
    * gives 21 by 25 tiles. During play tick reserves tiles for walking monsters and handleKey
    * clears opened chests.
    */
   private byte[][] tiles;

   // Map generation parameters
   private byte mazeWidth = 0;       // Maze width (in cell units)
   private byte mazeHeight = 0;      // Maze height (in cell units)
   private byte maxChests = 0;       // Upper limit of chest tiles

   /**
    * Taken from the level's monster table in buildLevel. paint and most of tick loop over this
    * many monsters, while the target search in tick uses monsters.length.
    */
   private byte monsterCount = 0;
   /**
    * These six arrays hold one entry per level of the chosen dungeon; load copies them from
    * ResourceLoader.levelParams and they are indexed by level.
    */
   private int[] levelWidths = null;
   private int[] levelHeights = null;
   private int[] levelChests = null;
   private int[] levelGoldBase = null;
   private int[] levelGoldRange = null;
   private int[] levelItemThreshold = null;
   /**
    * Index of the current level in the arrays above; state 5 moves it by one, and buildLevel reads
    * the monster table with it.
    */
   private int level = 0;
   /**
    * Row of the ResourceLoader tables for this dungeon, copied from WorldMapScreen.selectedMaze;
    * the music track played is dungeon + 1.
    */
   private int dungeon = 0;
   /**
    * Floor number shown in the state 5 banner; it starts at 1, and paint changes it rather than
    * tick.
    */
   private int floorNumber = 1;
   /**
    * Deepest level index reached in this run; any level whose index is not greater than this is
    * rebuilt with no chests.
    */
   private int deepestLevel = 0;
   /**
    * Counts chest candidates that passed every other test since the last chest was placed;
    * buildLevel never resets it, so the count carries over between levels until release.
    */
   private byte chestSpacing = 0;
   /**
    * Toggled by key 48; the minimap shows only while this is true and the shop reports smsSent.
    */
   private boolean showMinimap = false;
   /**
    * Static. When true buildLevel puts the hero at the entrance; when false it puts the hero at
    * the exit, as after climbing stairs up.
    */
   private static boolean enterFromStart = true;
   /**
    * Static. When false buildLevel writes no exit tile, which happens on the last level of a
    * dungeon.
    */
   private static boolean hasExit = true;
   /**
    * tileCols and tileRows are four times the maze width and height plus one.
    */
   private int tileCols;
   private int tileRows;
   private ResourceLoader gameData = null;
   private Enemy[] monsters = null;
   private Fighter hero = null;
   /**
    * Sub-state of state 2: 0 browses items, 1 is the use/remove menu, 2 browses equip slots, and 3
    * and 4 show EquipPanel messages.
    */
   private byte inventoryState = 0;
   private byte state = 0;
   /**
    * Set when handleKey opens a chest and cleared once tick has rolled its loot in state 4, so
    * each chest is rolled once.
    */
   private boolean chestOpened = false;
   /**
    * Text shown in state 4; tick fills it with the loot or the full-backpack text.
    */
   private String message = "";
   /**
    * Three frame images passed to the drawing helpers for boxed labels and menus.
    */
   private Image[] frameImages = null;
   public static String tileSetName;
   /**
    * A strip of ten soft-key labels; the drawing code takes one tenth of its width per label and
    * chooses a label by slice index.
    */
   private Image softKeys = null;
   private Image cursor = null;
   /**
    * Static. True from a key press in play until keyReleased; while it is true, tick repeats
    * heldKey whenever the hero is not moving.
    */
   public static boolean keyHeld = false;
   /**
    * Entries of the item menu in inventoryState 1; handleKey uses the item for index 0 and removes
    * it for index 1.
    */
   private static final String[] ITEM_OPTIONS = {"\u0418\u0441\u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u044c",
           "\u041e\u0442\u0431\u0440\u0430\u0441\u044b\u0432\u0430\u044e\u0442\u0441\u044f"};
   /**
    * Pause menu entries, matched by position in handleKey state 3: resume, status panel, dialog,
    * sound settings, and back to the main menu with a full reset.
    */
   private static final String[] MENU_OPTIONS = {"\u0418\u0433\u0440\u044b \u043f\u0440\u043e\u0434\u043e\u043b\u0436\u0430\u0442\u044c",
           "\u041b\u044e\u0434\u0438 \u0443\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u0438\u044f",
           "\u0418\u0433\u0440\u044b \u043f\u043e\u043c\u043e\u0433\u0430\u044e\u0442",
           "\u0418\u0433\u0440\u043e\u0432\u044b\u0435 \u043d\u0430\u0431\u043e\u0440\u044b",
           "\u0412\u0435\u0440\u043d\u0443\u0442\u0441\u044f \u0432 \u043c\u0435\u043d\u044e"};
   /**
    * Cursor shared by the pause menu, the item menu and the sound menu; each entry into one of
    * those menus sets it back to 0.
    */
   private byte menuIndex = 0;
   /**
    * Two screen-sized off-screen images used in turn; each frame draws into one while the other
    * still holds the previous frame for reuse.
    */
   private Image[] buffers = null;
   private Graphics[] bufferGraphics = null;
   private String tileSet = null;
   /**
    * Row-major copy of tiles (index col + row * tileCols) that paint reads. Chest removal writes
    * both arrays; the -1 reservations from tick go only into tiles.
    */
   private byte[] tileData;
   /**
    * Pixel offset of the map on screen, 0 or negative; updateScroll clamps it so that a map larger
    * than the screen never shows past its edge.
    */
   private int offsetX;
   private int offsetY;
   /**
    * Visible tile range for the current frame, exclusive at lastCol and lastRow; paint recomputes
    * it every frame.
    */
   private int firstCol;
   private int lastCol;
   private int firstRow;
   private int lastRow;
   /**
    * Makes paint draw every visible tile instead of shifting the previous frame. It is set after a
    * level change or chest removal, or when the scroll jumps more than one tile.
    */
   private boolean redrawAll = true;
   private int prevOffsetX;
   private int prevOffsetY;
   /**
    * Buffer paint draws into for this frame; the other buffer holds the previous frame.
    */
   private int bufferIndex = 0;
   private MessageBox messageBox = null;
   /**
    * Shop sub-state: 0 is the list, 1 the confirm text, 2 waiting for the key check in tick, 3
    * success and 4 failure.
    */
   private byte shopState = 0;
   /**
    * Revive sub-state, using the same meanings 1 to 4 as shopState; 0 is never shown.
    */
   private byte reviveState = 0;
   // Minimap geometry
   private static byte wallWidth = 2;
   private static byte wallHeight = 2;
   private static byte cellWidth = 4;
   private static byte cellHeight = 4;
   /**
    * Pixel step between minimap cells, computed once at class load from the static sizes: 4 + 2 =
    * 6.
    */
   private static byte cellStepX = (byte) (MazeScreen.cellWidth + MazeScreen.wallWidth);
   private static byte cellStepY = (byte) (MazeScreen.cellHeight + MazeScreen.wallHeight);
   /**
    * Action held in play; -100 means no key is held.
    */
   private short heldKey = -100;

   /**
    * Prepares the screen for the dungeon chosen on the world map and builds its first level.
    * Images, level tables, the two buffers and the tile set are loaded inside one try block. A
    * failure there skips the rest of that block without notice, but the level is still built
    * afterwards. It ends in play state with the dungeon's music running.
    */
   @Override
   public final void load() {
      try {
         this.softKeys = Image.createImage("/actionbotton.png");
         this.frameImages = new Image[3];
         this.frameImages[0] = Image.createImage("/jiao.png");
         this.frameImages[1] = Image.createImage("/bian0.png");
         this.frameImages[2] = Image.createImage("/bian1.png");
         this.cursor = Image.createImage("/cursor0.png");
         // loadLevels is called before the static ResourceLoader tables below are read.
         this.gameData = canvas.gameData;
         this.gameData.loadLevels();
         this.dungeon = WorldMapScreen.selectedMaze;
         int levelCount = ResourceLoader.levelCounts[WorldMapScreen.selectedMaze];
         this.levelWidths = new int[levelCount];
         this.levelHeights = new int[levelCount];
         this.levelChests = new int[levelCount];
         this.levelGoldBase = new int[levelCount];
         this.levelGoldRange = new int[levelCount];
         this.levelItemThreshold = new int[levelCount];

         for (int index = 0; index < levelCount; index++) {
            // Each levelParams row holds width, height, chest cap, gold base, gold range and item
            // threshold. The first three are cast to byte when a level is built.
            this.levelWidths[index] = ResourceLoader.levelParams[this.dungeon][index][0];
            this.levelHeights[index] = ResourceLoader.levelParams[this.dungeon][index][1];
            this.levelChests[index] = ResourceLoader.levelParams[this.dungeon][index][2];
            this.levelGoldBase[index] = ResourceLoader.levelParams[this.dungeon][index][3];
            this.levelGoldRange[index] = ResourceLoader.levelParams[this.dungeon][index][4];
            this.levelItemThreshold[index] = ResourceLoader.levelParams[this.dungeon][index][5];
         }

         // 176 by 220 is the screen size used everywhere in this class. The buffers are made only
         // when null, and release nulls them before the next load.
         if (this.buffers == null) {
            this.buffers = new Image[2];
            this.buffers[0] = Image.createImage(176, 220);
            this.buffers[1] = Image.createImage(176, 220);
            this.bufferGraphics = new Graphics[2];
            this.bufferGraphics[0] = this.buffers[0].getGraphics();
            this.bufferGraphics[1] = this.buffers[1].getGraphics();
         }

         this.tileSet = tileSetName;
         SpriteSheet.preload(this.tileSet);
      } catch (Exception e) {
      }

      // hero is the same object as BaseCanvas.player; several methods reach the player through
      // BaseCanvas.player instead of hero.
      this.hero = BaseCanvas.player;
      this.messageBox = new MessageBox();
      // Both flags are reset so that level 0 starts at the entrance and has an exit.
      enterFromStart = true;
      hasExit = true;
      // Level 0 is built here with its full chest count, since deepestLevel is only consulted by
      // the stairs code in tick.
      this.buildLevel((byte) this.levelWidths[this.level], (byte) this.levelHeights[this.level], (byte) this.levelChests[this.level]);
      keyHeld = false;
      this.state = 0;
      // The track number is dungeon + 1.
      canvas.sound.play(this.dungeon + 1, -1);
   }

   /**
    * Undoes load and the run's progress: references are dropped, the level and floor counters
    * return to their start values, static flags are reset and the music stops, so the next load
    * starts the dungeon afresh.
    */
   @Override
   public final void release() {
      ResourceManager.release();
      this.floorNumber = 1;
      this.cursor = null;
      tileSetName = null;
      this.gameData = null;
      this.dungeon = 0;
      this.levelWidths = null;
      this.levelHeights = null;
      this.levelChests = null;
      this.levelGoldBase = null;
      this.levelGoldRange = null;
      this.levelItemThreshold = null;
      keyHeld = false;
      this.buffers = null;
      this.bufferGraphics = null;
      this.tileSet = null;
      this.tileData = null;
      this.offsetX = 0;
      this.offsetY = 0;
      this.redrawAll = true;
      this.bufferIndex = 0;
      this.level = 0;
      this.deepestLevel = 0;
      this.chestSpacing = 0;
      this.showMinimap = false;
      this.cells = null;
      this.tiles = null;
      enterFromStart = true;
      hasExit = true;
      this.tileCols = 0;
      this.tileRows = 0;
      this.gameData = null;
      this.monsters = null;
      this.hero = null;
      this.inventoryState = 0;
      this.state = 0;
      this.chestOpened = false;
      this.message = "";
      this.frameImages = null;
      tileSetName = "";
      this.softKeys = null;
      this.messageBox = null;
      canvas.sound.stop();
      System.gc();
   }

   /**
    * Replaces cells, tiles, tileData and monsters with a new level of width by height cells and at
    * most chests chests. A random walk carves the maze from a random row of the left column,
    * jumping to a random carved cell at dead ends until every cell is carved. The cells then
    * become tiles, with entrance, exit, wall shapes and chests, and the hero and monsters are
    * placed. An exception ends the build early, but loading is still cleared at the end.
    */
   private void buildLevel(byte width, byte height, byte chests) {
      try {
         ResourceManager.release();
         loading = true;
         this.monsters = null;
         this.offsetX = 0;
         this.offsetY = 0;
         this.mazeWidth = width;
         this.mazeHeight = height;
         this.maxChests = chests;
         // hasExit is read once here and used only when the exit tile is written.
         boolean placeExit = hasExit;
         this.cells = null;
         this.tiles = null;
         this.tileData = null;
         // Example: width 5 gives 4 · 5 + 1 = 21 tile columns, numbered 0 to 20, where columns 0,
         // 4, 8, 12, 16 and 20 are cell borders.
         this.tileCols = (this.mazeWidth << 2) + 1;
         this.tileRows = (this.mazeHeight << 2) + 1;
         this.cells = new byte[this.mazeWidth + 1][this.mazeHeight + 1];
         this.tiles = new byte[this.tileCols][this.tileRows];
         this.tileData = new byte[this.tileCols * this.tileRows];

         // Every cell, including the border column and row, starts closed on all four sides with
         // bit 7 set, so wallBits reads 15 for a cell not yet carved.
         for (int x = 0; x <= this.mazeWidth; x++) {
            for (int y = 0; y <= this.mazeHeight; y++) {
               this.cells[x][y] = -113;
            }
         }

         int nextX = 0;
         int nextY = 0;
         // remaining counts cells still to carve and visited counts carved ones. threshold is an
         // eighth of the maze, for example 3 for 30 cells.
         int remaining = this.mazeWidth * this.mazeHeight;
         int visited = 0;
         int threshold = remaining / 8;
         this.generating = true;
         this.exitX = -1;
         int curX = 0;
         this.entranceX = 0;
         int curY;
         // The entrance is a random row of column 0. Writing -114 clears its left wall bit, so
         // isVisited counts it as carved straight away.
         this.entranceY = curY = RandomUtil.nextBounded(this.mazeHeight);
         this.cells[0][curY] = -114;
         this.markVisited(0, curY);
         // cameFrom holds the wall bit that points back to the previous cell; each direction tried
         // below is a rotation of it.
         int cameFrom = 1;
         remaining--;
         visited++;

         while (true) {
            int dirIndex = RandomUtil.nextBounded(4);
            // At most three of the four directions are tried before the walk counts as stuck.
            int tries = 3;
            int back = 0;
            int dirBit;
            boolean found;
            do {
               // Shifting cameFrom left by dirIndex and folding values above 15 down by four bits
               // gives the other wall bits. For example, cameFrom 4 with dirIndex 3 gives 32,
               // which folds to 2 (up). A shift of 0 points back at the previous cell, or out of
               // the maze at the start, so that try always fails.
               if ((dirBit = cameFrom << dirIndex) > 15) {
                  dirBit >>= 4;
               }

               // Each case sets the neighbour cell and back, the wall bit the neighbour must lose
               // toward this cell.
               switch (dirBit) {
                  case 1:
                     back = 4;
                     nextX = curX - 1;
                     nextY = curY;
                     break;
                  case 2:
                     back = 8;
                     nextX = curX;
                     nextY = curY - 1;
                     break;
                  case 4:
                     back = 1;
                     nextX = curX + 1;
                     nextY = curY;
                     // the first cell found on the right border becomes the exit
                     if (!this.inMaze(nextX, nextY) && this.exitX < 0) {
                        this.exitX = curX;
                        this.exitY = curY;
                        this.cells[curX][curY] &= ~4;
                     }
                     break;
                  case 8:
                     back = 2;
                     nextX = curX;
                     nextY = curY + 1;
                     break;
                  default:
                     break;
               }

               // A step succeeds only into a cell inside the maze whose four walls are all still
               // standing.
               found = this.inMaze(nextX, nextY) && !this.isVisited(nextX, nextY);
               tries--;
               // dirIndex wraps from 3 to 0, so the tries look at consecutive rotations.
               if (!found && ++dirIndex > 3) {
                  dirIndex = 0;
               }
            } while (!found && tries > 0 && this.generating);

            if (!found) {
               // dead end: continue from a random visited cell
               boolean canGrow = true;
               // Each jump scans the grid column by column and moves the walk to the pick-th
               // carved cell. If fewer carved cells are found, the position is left unchanged.
               // cameFrom is not updated, so the next rotation still starts from the last step's
               // direction.
               do {
                  int pick = RandomUtil.nextBounded(visited);
                  int count = 0;
                  for (int x = 0; x < this.mazeWidth; x++) {
                     for (int y = 0; y < this.mazeHeight; y++) {
                        if (this.isVisited(x, y) && count++ == pick) {
                           curX = x;
                           curY = y;
                        }
                     }
                  }

                  // Once fewer than threshold cells remain, a jump is kept only if the chosen cell
                  // has an uncarved neighbour. Before that, any carved cell is kept, even one that
                  // will fail again.
                  if (remaining < threshold) {
                     canGrow = false;
                     for (int side = 0; side < 4; side++) {
                        int x = curX;
                        int y = curY;
                        switch (side) {
                           case 0:
                              x--;
                              break;
                           case 1:
                              x++;
                              break;
                           case 2:
                              y--;
                              break;
                           case 3:
                              y++;
                              break;
                           default:
                              break;
                        }

                        // wallBits of 15 marks a neighbour that is still uncarved.
                        if (this.inMaze(x, y) && this.wallBits(x, y) == 15) {
                           canGrow = true;
                        }
                     }
                  }
               } while (!canGrow && this.generating);
            } else {
               // A passage clears the wall bit on both sides; a step right clears bit 4 here and
               // bit 1 in the next cell.
               this.cells[curX][curY] &= (byte) ~dirBit;
               this.cells[nextX][nextY] &= (byte) ~back;
               this.markVisited(curX, curY);
               this.markVisited(nextX, nextY);
               curX = nextX;
               curY = nextY;
               cameFrom = back;
               remaining--;
               visited++;
            }

            // The finishing block runs once: it converts entrance and exit to tile coordinates,
            // stamps walls, places markers, chests, hero and monsters, and breaks out of the
            // carving loop.
            if (remaining <= 0 || !this.generating) {
               this.generating = false;
               // Restores the entrance cell's left wall so the outer border stays closed; the
               // entrance becomes a marker tile inside the maze instead.
               this.cells[this.entranceX][this.entranceY] |= 1;
               // Cell row r becomes tile row 4r, minus one when that is above 4. For example, row
               // 3 gives 11, and the scan below then moves it to an open tile. entranceX ends as
               // tile column 1, just inside the left border.
               this.entranceX <<= 2;
               this.entranceY <<= 2;
               if (this.entranceY > 4) {
                  this.entranceY--;
               }

               this.entranceX++;
               // The exit becomes the middle column of its cell, 4x + 2; for the last column of a
               // 5-wide maze that is 18. If no exit was found, -1 becomes -2 and the fallback
               // below applies.
               this.exitX <<= 2;
               this.exitY <<= 2;
               if (this.exitY > 4) {
                  this.exitY--;
               }

               this.exitX += 2;

               // Each cell stamps its top-left corner post and, when the wall bits are set, three
               // tiles of its top wall (bit 2) and its left wall (bit 1). The guards skip the top
               // wall of the extra column and the left wall of the extra row, which would fall
               // outside the tile grid.
               for (int x = 0; x <= this.mazeWidth; x++) {
                  for (int y = 0; y <= this.mazeHeight; y++) {
                     int tx = x << 2;
                     int ty = y << 2;
                     this.tiles[tx][ty] = 1;
                     this.tiles[tx][ty] = 1;
                     this.tiles[tx][ty] = 1;
                     this.tiles[tx][ty] = 1;
                     if (x < this.mazeWidth && (this.cells[x][y] & 2) != 0) {
                        for (int k = 1; k < 4; k++) {
                           this.tiles[tx + k][ty] = 1;
                           this.tiles[tx + k][ty] = 1;
                        }
                     }

                     if (y < this.mazeHeight && (this.cells[x][y] & 1) != 0) {
                        for (int k = 1; k < 4; k++) {
                           this.tiles[tx][ty + k] = 1;
                           this.tiles[tx][ty + k] = 1;
                        }
                     }
                  }
               }

               // Scans down the entrance column, wrapping at 4 · height, for the first floor tile
               // inside the border, so the marker never lands on a wall.
               int entranceStep = 0;
               while (entranceStep < this.mazeHeight << 2) {
                  entranceStep++;
                  int y = (entranceStep + this.entranceY) % (this.mazeHeight << 2);
                  if (this.inTileBounds(this.entranceX, y) && this.tiles[this.entranceX][y] == 0) {
                     this.entranceY = y;
                     break;
                  }
               }

               // Same scan for the exit column.
               int exitStep = 0;
               while (exitStep < this.mazeHeight << 2) {
                  exitStep++;
                  int y = (exitStep + this.exitY) % (this.mazeHeight << 2);
                  if (this.inTileBounds(this.exitX, y) && this.tiles[this.exitX][y] == 0) {
                     this.exitY = y;
                     break;
                  }
               }

               // Fallback when the exit lies outside the tile bounds, as when the walk never
               // stepped off the right edge: row 1 of the second-to-last column.
               if (!this.inTileBounds(this.exitX, this.exitY)) {
                  this.exitY = 1;
                  this.exitX = this.tileCols - 1 - 1;
               }

               // The entrance always keeps column 1; only its row can need the fallback.
               if (!this.inTileBounds(this.entranceX, this.entranceY)) {
                  this.entranceY = 1;
               }

               // 17 marks the entrance, 18 the exit and 16 a chest
               this.tiles[this.entranceX][this.entranceY] = 17;
               if (placeExit) {
                  this.tiles[this.exitX][this.exitY] = 18;
               }

               // Counts the chests placed on this level, checked against maxChests.
               byte placed = 0;

               for (int ty = 0; ty < (this.mazeHeight << 2) + 1; ty++) {
                  for (int tx = 0; tx < (this.mazeWidth << 2) + 1; tx++) {
                     int mask = 0;
                     // Each wall tile, still 1 here, becomes a 4-bit mask of neighbouring wall
                     // tiles (1 left, 2 up, 4 right, 8 down), and that value is the tile set index
                     // paint draws. For example, a wall with walls left and right becomes 5.
                     // Neighbours to the left and above were already rewritten in this row-by-row
                     // pass, but their nonzero masks still fall in 1 to 15 and test the same.
                     // Markers 16 to 18 never count as walls.
                     if (this.tiles[tx][ty] > 0 && this.tiles[tx][ty] < 16) {
                        if (tx > 0 && this.tiles[tx - 1][ty] > 0 && this.tiles[tx - 1][ty] < 16) {
                           mask = 1;
                        }

                        if (ty > 0 && this.tiles[tx][ty - 1] > 0 && this.tiles[tx][ty - 1] < 16) {
                           mask |= 2;
                        }

                        if (tx < this.mazeWidth << 2 && this.tiles[tx + 1][ty] > 0 && this.tiles[tx + 1][ty] < 16) {
                           mask |= 4;
                        }

                        if (ty < this.mazeHeight << 2 && this.tiles[tx][ty + 1] > 0 && this.tiles[tx][ty + 1] < 16) {
                           mask |= 8;
                        }

                        this.tiles[tx][ty] = (byte) mask;
                     } else if ((tx != this.entranceX || ty != this.entranceY)
                        && (tx != this.entranceX + 1 || ty != this.entranceY)
                        && (tx != this.exitX || ty != this.exitY)
                        && (tx != this.exitX - 1 || ty != this.exitY)
                        && this.tiles[tx - 1][ty - 1] < 16
                        && this.tiles[tx + 1][ty - 1] < 16
                        && this.tiles[tx - 1][ty + 1] < 16
                        && this.tiles[tx + 1][ty + 1] < 16
                        && this.tiles[tx - 1][ty] < 16
                        && this.tiles[tx][ty - 1] < 16
                        && this.tiles[tx + 1][ty] < 16
                        && this.tiles[tx][ty + 1] < 16
                        && placed < this.maxChests
                        && tx % 4 > 0
                        && ty % 4 > 0
                        && (
                           this.tiles[tx - 1][ty] > 0 && this.tiles[tx - 1][ty] < 16
                                 || this.tiles[tx][ty - 1] > 0 && this.tiles[tx][ty - 1] < 16
                                 || this.tiles[tx + 1][ty] > 0 && this.tiles[tx + 1][ty] < 16
                                 || this.tiles[tx][ty + 1] > 0 && this.tiles[tx][ty + 1] < 16
                        )
                        && RandomUtil.nextBounded(this.mazeWidth * this.mazeHeight) > this.mazeWidth * this.mazeHeight - (this.maxChests + 3 >> 1)
                        && this.chestSpacing++ >= 4) {
                        // A non-wall tile gets a chest only if it is not the entrance, the tile
                        // right of it, the exit or the tile left of it, and none of its eight
                        // neighbours is 16 or more. It must also be off the cell border lines and
                        // touch a wall orthogonally. Then a roll over width · height must exceed
                        // width · height minus (maxChests + 3) / 2, and chestSpacing must already
                        // be 4. With a 5 by 5 maze and 5 chests, the roll must exceed 25 - 4 = 21.
                        this.tiles[tx][ty] = 16;
                        placed++;
                        this.chestSpacing = 0;
                     }
                  }
               }

               // Flattens the grid row by row into tileData for the draw loops.
               for (int ty = 0; ty < this.tileRows; ty++) {
                  for (int tx = 0; tx < this.tileCols; tx++) {
                     this.tileData[tx + ty * this.tileCols] = this.tiles[tx][ty];
                  }
               }

               System.gc();
               // Pixel position is tile · 16. From the start, the hero stands two columns right of
               // the entrance marker with facing argument 3; otherwise it stands on the exit
               // column with 2.
               if (enterFromStart) {
                  this.hero.setPosition(this.entranceX + 2 << 4, this.entranceY + 1 << 4, 3);
               } else {
                  this.hero.setPosition(this.exitX << 4, this.exitY + 1 << 4, 2);
               }

               // spawn receives the hero's tile position and map limits of 4 · width by 4 · height
               // tiles; the hero's offsets read back afterwards become the starting scroll.
               this.hero.spawn(this.hero.posX / 16, this.hero.posY / 16, this.mazeWidth << 2, this.mazeHeight << 2, this.hero.action);
               this.offsetX = this.hero.offsetX;
               this.offsetY = this.hero.offsetY;
               this.monsterCount = 0;
               // The dungeon's table for this level gives both the number of monsters and the type
               // of each.
               this.monsterCount = (byte) ResourceLoader.levelMonsters[this.dungeon][this.level].length;
               this.monsters = new Enemy[this.monsterCount];
               int[] position = new int[2];
               int[] spawn = new int[2];

               // Positions are drawn from all but the last column and row. A position that is not
               // plain floor (0) repeats the same index, so every monster starts on a floor tile.
               // Each monster gets its type's name twice, once plain and once with "_1" appended.
               for (int index = 0; index < this.monsterCount; index++) {
                  position[0] = RandomUtil.nextBounded(this.tileCols - 1);
                  position[1] = RandomUtil.nextBounded(this.tileRows - 1);
                  if (this.tiles[position[0]][position[1]] != 0) {
                     index--;
                  } else {
                     spawn[0] = position[0];
                     spawn[1] = position[1];
                     this.monsters[index] = new Enemy(
                             position[0],
                             position[1],
                             this.offsetX,
                             this.offsetY,
                             ResourceLoader.monsterNames[ResourceLoader.levelMonsters[this.dungeon][this.level][index]],
                             ResourceLoader.monsterNames[ResourceLoader.levelMonsters[this.dungeon][this.level][index]] + "_1",
                             ResourceLoader.levelMonsters[this.dungeon][this.level][index]
                     );
                  }
               }
               // This break is the only way out of the carving loop.
               break;
            }
         }
      } catch (Exception e) {
      }

      // Reached after normal completion or after an exception, so loading is always cleared.
      System.gc();
      loading = false;
   }

   /**
    * Draws tiles from index from up to, but not including, to. When horizontal is true, line is
    * the row and the tiles run across it; otherwise line is the column and they run down it. Tiles
    * below 0 are skipped. paint uses it to fill the strips a scroll uncovers.
    */
   private void drawTileLine(Graphics graphics, SpriteSheet sheet, boolean horizontal, int from, int to, int line) {
      int lineOffset = line << 4;

      for (int index = from; index < to; index++) {
         if (horizontal) {
            // tileData is row-major, so a row lookup is line · tileCols + index and a column
            // lookup is index · tileCols + line.
            byte tile = this.tileData[line * this.tileCols + index];
            if (tile >= 0) {
               sheet.draw(graphics, tile, this.offsetX + (index << 4), this.offsetY + lineOffset);
            }
         } else {
            byte tile = this.tileData[index * this.tileCols + line];
            if (tile >= 0) {
               sheet.draw(graphics, tile, this.offsetX + lineOffset, this.offsetY + (index << 4));
            }
         }
      }
   }

   /**
    * Saves the old offsets for paint's shift test, then takes the new ones from the hero's
    * offsets. On each axis, a map no larger than the 176 by 220 screen stays at 0; otherwise the
    * offset is clamped to [screen size − map size, 0]. For example, 21 columns are 336 pixels, so
    * offsetX stays between -160 and 0.
    */
   private void updateScroll() {
      this.prevOffsetX = this.offsetX;
      this.prevOffsetY = this.offsetY;
      int width;
      if ((width = this.tileCols << 4) <= 176) {
         this.offsetX = 0;
      } else {
         this.offsetX = -BaseCanvas.player.offsetX;
         if (this.offsetX > 0) {
            this.offsetX = 0;
         }

         if (this.offsetX + width < 176) {
            this.offsetX = 176 - width;
         }
      }

      int height;
      if ((height = this.tileRows << 4) <= 220) {
         this.offsetY = 0;
         return;
      }

      this.offsetY = -BaseCanvas.player.offsetY;
      if (this.offsetY > 0) {
         this.offsetY = 0;
      }

      if (this.offsetY + height < 220) {
         this.offsetY = 220 - height;
      }
   }

   /**
    * Sets bit 7; the int mask is narrowed back to a byte by the compound assignment, so only that
    * bit is added.
    */
   private int markVisited(int x, int y) {
      return this.cells[x][y] |= 0xffffff80;
   }

   /**
    * True only for real maze cells, not the extra border column and row of the cells array.
    */
   private boolean inMaze(int x, int y) {
      return x >= 0 && x < this.mazeWidth && y >= 0 && y < this.mazeHeight;
   }

   /**
    * Excludes tile row and column 0 but includes 4 · width and 4 · height; only the entrance and
    * exit placement uses it.
    */
   private boolean inTileBounds(int x, int y) {
      return x > 0 && x <= this.mazeWidth << 2 && y > 0 && y <= this.mazeHeight << 2;
   }

   /**
    * Drops bit 7 and keeps the four wall bits, so -113 gives 15.
    */
   private byte wallBits(int x, int y) {
      return (byte) (this.cells[x][y] & 0x7f);
   }

   /**
    * Carved means at least one wall bit cleared. Bit 7 cannot mark this, since every cell has it
    * from the start.
    */
   private boolean isVisited(int x, int y) {
      return this.inMaze(x, y) && this.wallBits(x, y) != 15;
   }

   /**
    * Draws one frame in layers: the tile map through the double buffer, then monsters and hero in
    * depth order, the minimap, damage numbers and death animations, the HUD, and finally the
    * overlay for state. When the scroll moved at most 16 pixels on each axis, the previous frame
    * is shifted and only its edges are redrawn. Paint also advances animation counters and moves
    * the projectile, so their speed follows the number of paints, not ticks.
    */
   @Override
   public final void paint(Graphics graphics) {
      graphics.setClip(0, 0, 176, 220);
      graphics.setColor(0);
      graphics.fillRect(0, 0, 176, 220);

      try {
         // next names both the buffer for the following frame and the one holding the previous
         // frame, since the two take turns.
         int next = (this.bufferIndex + 1) % this.bufferGraphics.length;
         Graphics buffer = this.bufferGraphics[this.bufferIndex];
         buffer.setClip(0, 0, 176, 220);
         buffer.setColor(0);
         buffer.fillRect(0, 0, 176, 220);
         SpriteSheet sheet = SpriteSheet.get(this.tileSet);
         // tick already calls updateScroll on every play tick; here it runs again only before a
         // full redraw.
         if (this.redrawAll) {
            this.updateScroll();
         }

         if (sheet != null) {
            // The first visible column is -offsetX / 16, clamped to 0.
            this.firstCol = (0 - this.offsetX) / 16;
            if (this.firstCol < 0) {
               this.firstCol = 0;
            }

            // The last column is chosen so that columns firstCol to lastCol − 1 cover 176 pixels
            // plus one tile for a partly scrolled column. With 21 columns and firstCol 3, (18 · 16
            // − 176) / 16 = 7, so lastCol = 21 − 7 + 1 = 15. The row formula is the same with 220.
            this.lastCol = this.tileCols - ((this.tileCols - this.firstCol << 4) - 176) / 16 + 1;
            if (this.lastCol > this.tileCols) {
               this.lastCol = this.tileCols;
            }

            this.firstRow = (0 - this.offsetY) / 16;
            if (this.firstRow < 0) {
               this.firstRow = 0;
            }

            this.lastRow = this.tileRows - ((this.tileRows - this.firstRow << 4) - 220) / 16 + 1;
            if (this.lastRow > this.tileRows) {
               this.lastRow = this.tileRows;
            }

            // A jump over 16 pixels would leave a gap wider than the two edge lines redrawn below,
            // so the whole view is redrawn instead.
            if (Math.abs(this.prevOffsetX - this.offsetX) > 16 || Math.abs(this.prevOffsetY - this.offsetY) > 16) {
               this.redrawAll = true;
            }

            if (this.redrawAll) {
               int startX = this.firstCol << 4;
               int drawY = this.offsetY + (this.firstRow << 4);

               for (int row = this.firstRow; row < this.lastRow; row++) {
                  int drawX = this.offsetX + startX;
                  int rowStart = row * this.tileCols;

                  for (int col = this.firstCol; col < this.lastCol; col++) {
                     byte tile = this.tileData[rowStart + col];
                     if (tile >= 0) {
                        sheet.draw(buffer, tile, drawX, drawY);
                     }

                     if (tile > 0) {
                        sheet.draw(buffer, tile, drawX, drawY);
                     }

                     drawX += 16;
                  }

                  drawY += 16;
               }

               this.redrawAll = false;
            } else {
               // reuse the previous frame and draw only the uncovered edges
               int dx = this.offsetX - this.prevOffsetX;
               int dy = this.offsetY - this.prevOffsetY;
               // The previous frame is copied shifted by the scroll change, with anchor 20 (TOP |
               // LEFT). When the map moves left (dx < 0), the two rightmost visible columns are
               // redrawn, and likewise for each other edge, so up to two fresh lines cover the
               // uncovered strip.
               buffer.drawImage(this.buffers[next], dx, dy, 20);
               if (dx < 0) {
                  this.drawTileLine(buffer, sheet, false, this.firstRow, this.lastRow, this.lastCol - 1);
                  this.drawTileLine(buffer, sheet, false, this.firstRow, this.lastRow, this.lastCol - 2);
               }

               if (dx > 0) {
                  this.drawTileLine(buffer, sheet, false, this.firstRow, this.lastRow, this.firstCol);
                  this.drawTileLine(buffer, sheet, false, this.firstRow, this.lastRow, this.firstCol + 1);
               }

               if (dy < 0) {
                  this.drawTileLine(buffer, sheet, true, this.firstCol, this.lastCol, this.lastRow - 1);
                  this.drawTileLine(buffer, sheet, true, this.firstCol, this.lastCol, this.lastRow - 2);
               }

               if (dy > 0) {
                  this.drawTileLine(buffer, sheet, true, this.firstCol, this.lastCol, this.firstRow);
                  this.drawTileLine(buffer, sheet, true, this.firstCol, this.lastCol, this.firstRow + 1);
               }
            }

            // Saved so the next frame measures its shift from this one.
            this.prevOffsetX = this.offsetX;
            this.prevOffsetY = this.offsetY;
         }

         // Copies the buffer just drawn to the screen while holding the lock on the buffers array.
         synchronized (this.buffers) {
            graphics.drawImage(this.buffers[this.bufferIndex], 0, 0, 20);
         }

         // The next paint draws into the other buffer and shifts this frame's image into it.
         this.bufferIndex = next;
      } catch (Exception e) {
      }

      // draw order sorted by depth; the last slot stands for the hero
      int[] order = new int[this.monsterCount + 1];

      // Slots 0 to monsterCount − 1 are monsters and the last slot stands for the hero.
      for (int index = 0; index < order.length; index++) {
         order[index] = index;
      }

      // Exchange sort of the monster slots only, by worldY ascending, so monsters higher on the
      // map are drawn first; dead monsters, parked at -100, come first.
      for (int first = 0; first < order.length - 2; first++) {
         for (int second = first + 1; second < order.length - 1; second++) {
            if (this.monsters[order[first]].worldY > this.monsters[order[second]].worldY) {
               int swap = order[first];
               order[first] = order[second];
               order[second] = swap;
            }
         }
      }

      // The hero then takes the slot of the first sorted monster whose worldY is below the hero's
      // draw y, and that monster moves to the end. Monster y values 40, 80 and 120 with the hero
      // at 100 give the order monster 0, monster 1, hero, monster 2.
      for (int index = 0; index < order.length - 1; index++) {
         if (this.monsters[order[index]] != null && this.monsters[order[index]].worldY > this.hero.getDrawY()) {
            int swap = order[order.length - 1];
            order[order.length - 1] = order[index];
            order[index] = swap;
            break;
         }
      }

      // A monster is drawn only when its screen point lies within 0 to 176 across and 0 to 220
      // down.
      for (int index = 0; index < order.length; index++) {
         if (order[index] == order.length - 1) {
            if (this.hero.animating) {
               this.hero.drawAttack(graphics);
            } else {
               this.hero.drawSprite(graphics);
            }
         } else if (this.monsters[order[index]] != null
                 && this.monsters[order[index]].screenX <= 176
                 && this.monsters[order[index]].screenX >= 0
                 && this.monsters[order[index]].screenY <= 220
                 && this.monsters[order[index]].screenY >= 0) {
            if (this.monsters[order[index]].attacking) {
               Enemy monster = this.monsters[order[index]];
               // Attack frames advance every second paint. After frame 3 the animation stops and
               // idle is set, which lets the attack timer in tick run again.
               if (++monster.frameTimer >= 2) {
                  if (monster.frame >= 3) {
                     monster.frame = -1;
                     monster.idle = true;
                  }

                  monster.frame++;
                  monster.frameTimer = 0;
               }

               if (!monster.idle) {
                  // The attack image is a 4 by 4 grid: columns are frames and rows are directions.
                  // The clip keeps one cell that ends at screenY. With anchor 36 (BOTTOM | LEFT),
                  // image bottoms at screenY plus 3, 1, 0 and 2 quarters show rows 0, 2, 3 and 1
                  // for directions 0 up, 1 down, 2 left and 3 right. Moving x left by a quarter
                  // width per frame selects the column.
                  switch (monster.attackDirection) {
                     case 0:
                        graphics.setClip(monster.screenX - monster.attackOffset, monster.screenY - monster.attackHeight / 4, monster.attackWidth / 4, monster.attackHeight / 4);
                        graphics.drawImage(monster.attackImage, monster.screenX - monster.attackOffset - monster.attackWidth / 4 * monster.frame, monster.screenY + monster.attackHeight / 4 * 3, 36);
                        break;
                     case 1:
                        graphics.setClip(monster.screenX - monster.attackOffset, monster.screenY - monster.attackHeight / 4, monster.attackWidth / 4, monster.attackHeight / 4);
                        graphics.drawImage(monster.attackImage, monster.screenX - monster.attackOffset - monster.attackWidth / 4 * monster.frame, monster.screenY + monster.attackHeight / 4, 36);
                        break;
                     case 2:
                        graphics.setClip(monster.screenX - monster.attackOffset, monster.screenY - monster.attackHeight / 4, monster.attackWidth / 4, monster.attackHeight / 4);
                        graphics.drawImage(monster.attackImage, monster.screenX - monster.attackOffset - monster.attackWidth / 4 * monster.frame, monster.screenY, 36);
                        break;
                     case 3:
                        graphics.setClip(monster.screenX - monster.attackOffset, monster.screenY - monster.attackHeight / 4, monster.attackWidth / 4, monster.attackHeight / 4);
                        graphics.drawImage(monster.attackImage, monster.screenX - monster.attackOffset - monster.attackWidth / 4 * monster.frame, monster.screenY + (monster.attackHeight / 4 << 1), 36);
                        break;
                     default:
                        break;
                  }
               } else {
                  // Between attacks, frame 0 of the attack row for the current direction is shown.
                  switch (monster.attackDirection) {
                     case 0:
                        graphics.setClip(monster.screenX - monster.attackOffset, monster.screenY - monster.attackHeight / 4, monster.attackWidth / 4, monster.attackHeight / 4);
                        graphics.drawImage(monster.attackImage, monster.screenX - monster.attackOffset, monster.screenY + monster.attackHeight / 4 * 3, 36);
                        break;
                     case 1:
                        graphics.setClip(monster.screenX - monster.attackOffset, monster.screenY - monster.attackHeight / 4, monster.attackWidth / 4, monster.attackHeight / 4);
                        graphics.drawImage(monster.attackImage, monster.screenX - monster.attackOffset, monster.screenY + monster.attackHeight / 4, 36);
                        break;
                     case 2:
                        graphics.setClip(monster.screenX - monster.attackOffset, monster.screenY - monster.attackHeight / 4, monster.attackWidth / 4, monster.attackHeight / 4);
                        graphics.drawImage(monster.attackImage, monster.screenX - monster.attackOffset, monster.screenY, 36);
                        break;
                     case 3:
                        graphics.setClip(monster.screenX - monster.attackOffset, monster.screenY - monster.attackHeight / 4, monster.attackWidth / 4, monster.attackHeight / 4);
                        graphics.drawImage(monster.attackImage, monster.screenX - monster.attackOffset, monster.screenY + (monster.attackHeight / 4 << 1), 36);
                        break;
                     default:
                        break;
                  }
               }

               graphics.setClip(0, 0, 176, 220);
            } else {
               Enemy monster = this.monsters[order[index]];
               // Walk frames advance on every third paint: the post-increment test passes only
               // when the counter was already 2, which then resets it. The frames cycle 0 to 3.
               if (monster.frameTimer++ >= 2) {
                  if (monster.frame >= 3) {
                     monster.frame = -1;
                  }

                  monster.frame++;
                  monster.frameTimer = 0;
               }

               // The walk image uses the same 4 by 4 layout and the same direction rows as the
               // attack image.
               switch (monster.direction) {
                  case 0:
                     graphics.setClip(monster.screenX - monster.walkOffset, monster.screenY - monster.walkHeight / 4, monster.walkWidth / 4, monster.walkHeight / 4);
                     graphics.drawImage(monster.walkImage, monster.screenX - monster.walkOffset - monster.walkWidth / 4 * monster.frame, monster.screenY + monster.walkHeight / 4 * 3, 36);
                     break;
                  case 1:
                     graphics.setClip(monster.screenX - monster.walkOffset, monster.screenY - monster.walkHeight / 4, monster.walkWidth / 4, monster.walkHeight / 4);
                     graphics.drawImage(monster.walkImage, monster.screenX - monster.walkOffset - monster.walkWidth / 4 * monster.frame, monster.screenY + monster.walkHeight / 4, 36);
                     break;
                  case 2:
                     graphics.setClip(monster.screenX - monster.walkOffset, monster.screenY - monster.walkHeight / 4, monster.walkWidth / 4, monster.walkHeight / 4);
                     graphics.drawImage(monster.walkImage, monster.screenX - monster.walkOffset - monster.walkWidth / 4 * monster.frame, monster.screenY, 36);
                     break;
                  case 3:
                     graphics.setClip(monster.screenX - monster.walkOffset, monster.screenY - monster.walkHeight / 4, monster.walkWidth / 4, monster.walkHeight / 4);
                     graphics.drawImage(monster.walkImage, monster.screenX - monster.walkOffset - monster.walkWidth / 4 * monster.frame, monster.screenY + (monster.walkHeight / 4 << 1), 36);
                     break;
                  default:
                     break;
               }

               graphics.setClip(0, 0, 176, 220);
            }
         }
      }

      // The minimap is drawn only when toggled on with key 48 and the SMS shop reports the map
      // unlocked.
      if (this.showMinimap && canvas.shop.smsSent) {
         int heroX = this.hero.getDrawX();
         int heroY = this.hero.getDrawY() - 8;
         // The clip is saved and restored at the end, since each wall segment below sets its own
         // clip.
         int clipX = graphics.getClipX();
         int clipY = graphics.getClipY();
         int clipWidth = graphics.getClipWidth();
         int clipHeight = graphics.getClipHeight();

         // Walls come from the cell bits as in buildLevel: bit 2 gives a top segment and bit 1 a
         // left segment. Cells are 6 pixels apart and the map is right-aligned at x · 6 + 174 − 6
         // · width, so with width 5 cell 0 starts at x = 144.
         for (int x = 0; x <= this.mazeWidth; x++) {
            for (int y = 0; y <= this.mazeHeight; y++) {
               graphics.setColor(15204215);
               if (x < this.mazeWidth && (this.cells[x][y] & 2) != 0) {
                  int left = x * cellStepX - wallWidth / 2 + 176 - wallWidth * this.mazeWidth * 3 - 1;
                  int top = y * cellStepY - wallHeight / 2 + 1;
                  graphics.setClip(left, top, cellStepX, wallHeight);
                  graphics.fillRect(left, top, cellStepX, wallHeight);
               }

               if (y < this.mazeHeight && (this.cells[x][y] & 1) != 0) {
                  int left = x * cellStepX - wallWidth / 2 + 176 - wallWidth * this.mazeWidth * 3 - 1;
                  int top = y * cellStepY - wallHeight / 2 + 1;
                  graphics.setClip(left, top, wallWidth, cellStepY + wallHeight);
                  graphics.fillRect(left, top, wallWidth, cellStepY + wallHeight);
               }
            }
         }

         // The hero's cell is its pixel position divided by 64 (four tiles of 16 pixels), so x 200
         // gives cell 3. The 4 by 4 marker is then drawn inside that cell on the same grid.
         int markerX = (heroX / 4 >> 4) * cellStepX + wallWidth + (cellWidth >> 2) + 176 - wallWidth * this.mazeWidth * 3 - 3;
         int markerY = (heroY / 4 >> 4) * cellStepY + wallHeight + (cellHeight >> 2) - 1;
         graphics.setColor(255, 0, 0);
         graphics.setClip(markerX, markerY, 4, 4);
         graphics.fillRect(markerX, markerY, 4, 4);
         graphics.setClip(0, 0, 176, 220);
         graphics.setClip(clipX, clipY, clipWidth, clipHeight);
      }

      this.hero.drawEffect(graphics);

      for (int index = 0; index < this.monsterCount; index++) {
         if (this.monsters[index] != null) {
            Enemy monster = this.monsters[index];
            int textX = this.hero.posX;
            int textY = this.hero.posY - 16;
            // A monster that is not idle has an attack showing, and its result is drawn above the
            // hero. hitType 0 shows the damage rising a pixel per paint, 1 (critical) shows it
            // fixed with the score digits, each a tenth of that image's width, and 2 shows a
            // rising 0.
            if (!monster.idle) {
               monster.textRise++;
               switch (monster.hitType) {
                  case 0:
                     SpriteDrawer.drawNumber(graphics, monster.damageDigits, monster.damage, textX, textY - monster.textRise, 20);
                     break;
                  case 1:
                     SpriteDrawer.drawNumberFixed(graphics, monster.scoreDigits, monster.damage, textX, textY, monster.scoreDigits.getWidth() / 10, monster.scoreDigits.getHeight(), 20);
                     break;
                  case 2:
                     SpriteDrawer.drawNumber(graphics, monster.damageDigits, 0, textX, textY - monster.textRise, 20);
                     break;
                  default:
                     break;
               }
            }

            Enemy corpse = this.monsters[index];
            int baseX = this.offsetX;
            int baseY = this.offsetY;
            // The death strip advances one 16-pixel frame every fifth paint, clipped to 16 by 32
            // at the spot where the monster died. Once deathFrame reaches 4, dead is set and the
            // animation stops.
            if (corpse.deathFrame >= 4) {
               corpse.dead = true;
            }

            if (corpse.dying && !corpse.dead) {
               if (++corpse.deathTimer >= 5) {
                  corpse.deathTimer = 0;
                  corpse.deathFrame++;
               }

               graphics.setClip(corpse.deathX + baseX, corpse.deathY + baseY - 32, 16, 32);
               graphics.drawImage(corpse.deathImage, corpse.deathX + baseX - (corpse.deathFrame << 4), corpse.deathY + baseY, 36);
            }

            graphics.setClip(0, 0, 176, 220);
         }
      }

      // The HUD is drawn before the state overlays, so menus and messages cover it.
      this.hero.drawHud(graphics);
      // Each state draws its overlay and returns; state 4 with no message, and values outside 0 to
      // 9, add nothing.
      switch (this.state) {
         case 0:
            // Projectile data: [0] direction (0 up, 1 down, 2 left, 3 right), [1] and [2] screen
            // position, [3] and [4] speed. The position advances here in paint, once per painted
            // frame, while collision is checked in tick.
            if (this.hero.bullet != null && !this.hero.animating) {
               Projectile shot = this.hero.bullet;
               // index counts the painted frames of this shot; tick ends the shot once it reaches
               // 8.
               shot.index++;
               switch (shot.info[0]) {
                  case 0:
                     graphics.setClip(shot.info[1], shot.info[2] - 32, 16, 16);
                     graphics.drawImage(shot.image, shot.info[1], shot.info[2] - 32, 20);
                     shot.info[2] -= shot.info[4];
                     break;
                  case 1:
                     graphics.setClip(shot.info[1], shot.info[2], 16, 16);
                     graphics.drawImage(shot.image, shot.info[1] - 32, shot.info[2], 20);
                     shot.info[2] += shot.info[4];
                     break;
                  case 2:
                     graphics.setClip(shot.info[1] - 16, shot.info[2] - 16, 16, 16);
                     graphics.drawImage(shot.image, shot.info[1] - 16 - 48, shot.info[2] - 16, 20);
                     shot.info[1] -= shot.info[3];
                     break;
                  case 3:
                     graphics.setClip(shot.info[1] + 16, shot.info[2] - 16, 16, 16);
                     graphics.drawImage(shot.image, shot.info[1] + 16 - 16, shot.info[2] - 16, 20);
                     shot.info[1] += shot.info[3];
                     break;
                  default:
                     break;
               }

               graphics.setClip(0, 0, 176, 220);
            }

            if (BaseCanvas.player.levelUpPending) {
               BaseCanvas.player.drawLevelUp(graphics);
            }

            graphics.setColor(16777215);
            // Play shows soft-key labels 9 and 8 in the bottom corners, each one tenth of the
            // strip wide.
            SpriteDrawer.drawImageSlice(graphics, this.softKeys, 9, 0, 220 - this.softKeys.getHeight());
            SpriteDrawer.drawImageSlice(graphics, this.softKeys, 8, 176 - this.softKeys.getWidth() / 10, 220 - this.softKeys.getHeight());
            return;
         case 1:
            BaseCanvas.player.drawPanel(graphics);
            SpriteDrawer.drawImageSlice(graphics, this.softKeys, 0, 0, 220 - this.softKeys.getHeight());
            SpriteDrawer.drawImageSlice(graphics, this.softKeys, 3, 176 - this.softKeys.getWidth() / 10, 220 - this.softKeys.getHeight());
            return;
         case 2:
            EquipPanel.drawPanel(graphics);
            BaseCanvas.player.drawStats(graphics);
            switch (this.inventoryState) {
               case 0:
                  // Label 1 when the cursor is on an item and 4 otherwise, matching handleKey,
                  // which opens the item menu or moves to the equip slots in these two cases.
                  if (EquipPanel.getItemCount() > EquipPanel.getCursorIndex()) {
                     SpriteDrawer.drawImageSlice(graphics, this.softKeys, 1, 0, 220 - this.softKeys.getHeight());
                  } else {
                     SpriteDrawer.drawImageSlice(graphics, this.softKeys, 4, 0, 220 - this.softKeys.getHeight());
                  }

                  SpriteDrawer.drawImageSlice(graphics, this.softKeys, 3, 176 - this.softKeys.getWidth() / 10, 220 - this.softKeys.getHeight());
                  return;
               case 1:
                  SpriteDrawer.drawImageSlice(graphics, this.softKeys, 2, 0, 220 - this.softKeys.getHeight());
                  SpriteDrawer.drawImageSlice(graphics, this.softKeys, 3, 176 - this.softKeys.getWidth() / 10, 220 - this.softKeys.getHeight());
                  // The item menu is drawn with both ITEM_OPTIONS entries.
                  this.drawMenu(graphics, this.frameImages, ITEM_OPTIONS, 2);
                  return;
               case 2:
                  SpriteDrawer.drawImageSlice(graphics, this.softKeys, 2, 0, 220 - this.softKeys.getHeight());
                  SpriteDrawer.drawImageSlice(graphics, this.softKeys, 3, 176 - this.softKeys.getWidth() / 10, 220 - this.softKeys.getHeight());
                  return;
               case 3:
                  EquipPanel.drawEmptyMessage(graphics, this.frameImages);
                  SpriteDrawer.drawImageSlice(graphics, this.softKeys, 3, 176 - this.softKeys.getWidth() / 10, 220 - this.softKeys.getHeight());
                  return;
               case 4:
                  EquipPanel.drawEmptyLoadMessage(graphics, this.frameImages);
                  SpriteDrawer.drawImageSlice(graphics, this.softKeys, 3, 176 - this.softKeys.getWidth() / 10, 220 - this.softKeys.getHeight());
                  break;
               default:
                  break;
            }
            return;
         case 3:
            this.drawMenu(graphics, this.frameImages, MENU_OPTIONS, 5);
            SpriteDrawer.drawImageSlice(graphics, this.softKeys, 2, 0, 220 - this.softKeys.getHeight());
            SpriteDrawer.drawImageSlice(graphics, this.softKeys, 3, 176 - this.softKeys.getWidth() / 10, 220 - this.softKeys.getHeight());
            return;
         case 4:
            // This compares references, so message must be cleared by assigning the literal "" as
            // handleKey does. Any other empty string would still be drawn.
            if (this.message != "") {
               SpriteDrawer.drawLabelFrame(graphics, this.message, 88 - BaseScreen.stringWidth(this.message) / 2, 110, this.frameImages);
               SpriteDrawer.drawImageSlice(graphics, this.softKeys, 2, 0, 220 - this.softKeys.getHeight());
               return;
            }
            break;
         case 5:
            // floorNumber changes on every paint made while state is 5; tick returns to play once
            // the rebuild is done.
            if (BaseCanvas.player.stairs == 1) {
               this.floorNumber--;
            } else {
               this.floorNumber++;
            }

            graphics.setClip(0, 0, 176, 220);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 220);
            SpriteDrawer.drawLabelFrame(
               graphics,
               "\u041a\u043e\u043b\u0438\u0447\u0435\u0441\u0442\u0432\u043e " + this.floorNumber + " \u0421\u043b\u043e\u0439",
               88 - BaseScreen.stringWidth("\u041a\u043e\u043b\u0438\u0447\u0435\u0441\u0442\u0432\u043e " + this.level + " \u0421\u043b\u043e\u0439") / 2 - 8,
               110,
               this.frameImages
            );
            return;
         case 6:
            SpriteDrawer.drawLabelFrame(
               graphics,
               "\u041a\u043e\u043d\u0435\u0446 \u0438\u0433\u0440\u044b",
               88 - BaseScreen.stringWidth("\u041a\u043e\u043d\u0435\u0446 \u0438\u0433\u0440\u044b") / 2,
               102,
               this.frameImages
            );
            return;
         case 7: {
            // X offsets -38 and 3 put the cursor before the first or the second choice; anchor 3
            // centres the cursor image on that point.
            int[][] cursorOffsets = new int[][]{{-38, 15}, {3, 15}};
            SpriteDrawer.drawLabelFrame(
               graphics,
               "  \u0412\u044b\u043a\u043b\u044e\u0447\u0430\u0442\u0435\u043b\u044c  ",
               88 - BaseScreen.stringWidth("  \u0412\u044b\u043a\u043b\u044e\u0447\u0430\u0442\u0435\u043b\u044c  ") / 2 - 8,
               110,
               this.frameImages
            );
            graphics.drawImage(this.cursor, 88 + cursorOffsets[this.menuIndex][0], 110 + cursorOffsets[this.menuIndex][1], 3);
            SpriteDrawer.drawImageSlice(graphics, this.softKeys, 2, 0, 220 - this.softKeys.getHeight());
            SpriteDrawer.drawImageSlice(graphics, this.softKeys, 3, 176 - this.softKeys.getWidth() / 10, 220 - this.softKeys.getHeight());
            return;
         }
         case 8:
            switch (this.shopState) {
               case 0:
                  canvas.shop.draw(graphics);
                  // These captions mark shop entries that handleKey refuses. The conditions must
                  // stay identical to those in handleKey.
                  if (BaseCanvas.player.level >= 30
                     && (canvas.shop.getSelected() == 0 || canvas.shop.getSelected() == 1)) {
                     graphics.setColor(5261898);
                     graphics.fillRect(0, 159, 176, 26);
                     graphics.setColor(14736056);
                     graphics.drawString("\u041f\u043e\u043b\u043d\u044b\u0439 \u043a\u043b\u0430\u0441\u0441", 88, 162, 17);
                  }

                  if (BaseCanvas.player.gold >= 999999
                     && (canvas.shop.getSelected() == 2 || canvas.shop.getSelected() == 3)) {
                     graphics.setColor(5261898);
                     graphics.fillRect(0, 159, 176, 26);
                     graphics.setColor(14736056);
                     graphics.drawString("\u0414\u0435\u043d\u0435\u0433 \u043c\u0430\u043a\u0441\u0438\u043c\u0430\u043b\u044c\u043d\u043e\u0435 \u043a\u043e\u043b\u0438\u0447\u0435\u0441\u0442\u0432\u043e", 88, 162, 17);
                  }

                  if (canvas.shop.smsSent && canvas.shop.getSelected() == 4) {
                     graphics.setColor(5261898);
                     graphics.fillRect(0, 159, 176, 26);
                     graphics.setColor(14736056);
                     graphics.drawString("\u042d\u0442\u0430 \u0441\u0442\u0430\u0442\u044c\u044f", 88, 162, 17);
                  }

                  SpriteDrawer.drawImageSlice(graphics, this.softKeys, 2, 0, 220 - this.softKeys.getHeight());
                  SpriteDrawer.drawImageSlice(graphics, this.softKeys, 3, 176 - this.softKeys.getWidth() / 10, 220 - this.softKeys.getHeight());
                  return;
               case 1:
                  // Sub-states 1, 3 and 4 show the message box text on black; 1 adds confirm and
                  // cancel captions at the bottom corners using anchors 36 (BOTTOM | LEFT) and 40
                  // (BOTTOM | RIGHT). Sub-state 2 shows a waiting line while tick checks the key.
                  graphics.setClip(0, 0, 176, 220);
                  graphics.setColor(0);
                  graphics.fillRect(0, 0, 176, 220);
                  this.messageBox.paint(graphics);
                  graphics.drawString("\u0427\u0442\u043e\u0431\u044b \u043e\u043f\u0440\u0435\u0434\u0435\u043b\u0438\u0442\u044c", 1, 219, 36);
                  graphics.drawString("\u041e\u0442\u043c\u0435\u043d\u0430", 175, 219, 40);
                  return;
               case 2:
                  graphics.setClip(0, 0, 176, 220);
                  graphics.setColor(0);
                  graphics.fillRect(0, 0, 176, 220);
                  graphics.setColor(16777215);
                  graphics.drawString("\u0412\u044b\u0448\u043b\u0438, \u043f\u043e\u0436\u0430\u043b\u0443\u0439\u0441\u0442\u0430...", 88, 110, 17);
                  return;
               case 3:
                  graphics.setClip(0, 0, 176, 220);
                  graphics.setColor(0);
                  graphics.fillRect(0, 0, 176, 220);
                  this.messageBox.paint(graphics);
                  return;
               case 4:
                  graphics.setClip(0, 0, 176, 220);
                  graphics.setColor(0);
                  graphics.fillRect(0, 0, 176, 220);
                  this.messageBox.paint(graphics);
                  break;
               default:
                  break;
            }
            return;
         case 9:
            // The revive screens mirror shop sub-states 1 to 4.
            switch (this.reviveState) {
               case 1:
                  graphics.setClip(0, 0, 176, 220);
                  graphics.setColor(0);
                  graphics.fillRect(0, 0, 176, 220);
                  this.messageBox.paint(graphics);
                  graphics.drawString("\u0427\u0442\u043e\u0431\u044b \u043e\u043f\u0440\u0435\u0434\u0435\u043b\u0438\u0442\u044c", 1, 219, 36);
                  graphics.drawString("\u041e\u0442\u043c\u0435\u043d\u0430", 175, 219, 40);
                  return;
               case 2:
                  graphics.setClip(0, 0, 176, 220);
                  graphics.setColor(0);
                  graphics.fillRect(0, 0, 176, 220);
                  graphics.setColor(16777215);
                  graphics.drawString("\u0412\u044b\u0448\u043b\u0438, \u043f\u043e\u0436\u0430\u043b\u0443\u0439\u0441\u0442\u0430...", 88, 110, 17);
                  return;
               case 3:
                  graphics.setClip(0, 0, 176, 220);
                  graphics.setColor(0);
                  graphics.fillRect(0, 0, 176, 220);
                  this.messageBox.paint(graphics);
                  return;
               case 4:
                  graphics.setClip(0, 0, 176, 220);
                  graphics.setColor(0);
                  graphics.fillRect(0, 0, 176, 220);
                  this.messageBox.paint(graphics);
                  return;
               default:
                  return;
            }
         default:
            break;
      }
   }

   /**
    * Advances the game one step for the current state. In play it repeats a held key, updates the
    * scroll and resolves the hero's hit on a monster. It then moves the hero and, for each
    * monster, handles its death, attacks an adjacent hero or walks on, and finally tests the
    * projectile against walls. Other states finish pending work: loot in 4, the rebuild in 5 and
    * the key checks in 8 and 9.
    */
   @Override
   public final void tick() {
      switch (this.state) {
         case 0: {
            // A held key is sent again only when the hero is not moving, so holding a key repeats
            // its action each time a move ends.
            if (keyHeld && !this.hero.moving) {
               this.hero.onKey(this.heldKey);
            }

            this.updateScroll();
            int target = -1;

            // The target is the first monster, in array order, whose position isTargetAt accepts.
            for (int index = 0; index < this.monsters.length; index++) {
               if (this.hero.isTargetAt(this.monsters[index].worldX, this.monsters[index].worldY)) {
                  target = index;
                  break;
               }
            }

            // The hit chain rolls hit chance, then critical chance (double damage, effectType 1),
            // then an evasion roll. effectType 0 is a normal hit and 2 a miss, matching the number
            // drawing in paint.
            // A bowman's arrow counts when isTargetAt finds it on a monster's tile, however far
            // it has flown since the swing.
            if ((this.hero.attacking || !this.hero.isSwordman) && target != -1) {
               this.hero.showDamage = true;
               if (RandomUtil.nextBounded(100) < this.hero.getSpeed()) {
                  if (RandomUtil.nextBounded(100) < this.hero.getLuck()) {
                     this.hero.damage = this.hero.calcDamage(this.monsters[target].defense) << 1;
                     this.hero.effectType = 1;
                     this.monsters[target].hit(this.hero.damage);
                     this.hero.flashX = this.monsters[target].screenX;
                     this.hero.flashY = this.monsters[target].screenY - 24;
                  } else {
                     int roll = RandomUtil.nextBounded(100);
                     // The monster's evasion divided by 3 must be beaten; with evasion 60 a roll
                     // of 21 or more lands.
                     if (roll > this.monsters[target].evasion / 3) {
                        this.hero.effectType = 0;
                        this.hero.damage = this.hero.calcDamage(this.monsters[target].defense);
                        this.monsters[target].hit(this.hero.damage);
                        this.hero.flashX = this.monsters[target].screenX;
                        this.hero.flashY = this.monsters[target].screenY - 24;
                     } else {
                        this.hero.effectType = 2;
                        this.hero.flashX = this.monsters[target].screenX;
                        this.hero.flashY = this.monsters[target].screenY - 24;
                     }
                  }
               } else {
                  this.hero.effectType = 2;
                  this.hero.flashX = this.monsters[target].screenX;
                  this.hero.flashY = this.monsters[target].screenY - 24;
               }
            }

            // attacking is cleared while the attack animation runs, which limits how many ticks
            // one sword swing can register hits.
            if (this.hero.animating) {
               this.hero.attacking = false;
            }

            this.hero.updateRecovery();
            if (this.hero.moving) {
               this.hero.move(this.tileCols, this.tileRows, this.hero.action, this.tiles);
            }

            for (int index = 0; index < this.monsterCount; index++) {
               if (this.monsters[index] != null) {
                  Enemy monster = this.monsters[index];
                  // Screen position is world position plus the scroll offset, which is 0 or
                  // negative.
                  int scrollX = -this.offsetX;
                  int scrollY = -this.offsetY;
                  monster.screenX = monster.worldX - scrollX;
                  monster.screenY = monster.worldY - scrollY;
                  boolean killed;
                  // A monster at 0 hp or below is rewarded only once: worldX is -100 after the
                  // first such tick.
                  if (monster.hp <= 0) {
                     // Frees the -1 reservations on its tile and on the tile it was walking into,
                     // then grants experience and gold. It is parked at -100 so this block never
                     // repeats, while deathX and deathY keep the spot for the death animation.
                     if (monster.worldX != -100) {
                        monster.deathX = monster.worldX;
                        monster.deathY = monster.worldY;
                        if (this.tiles[monster.tile[0]][monster.tile[1]] == -1) {
                           this.tiles[monster.tile[0]][monster.tile[1]] = 0;
                        }

                        switch (monster.direction) {
                           case 0:
                              if (this.tiles[monster.tile[0]][monster.tile[1] - 1] == -1) {
                                 this.tiles[monster.tile[0]][monster.tile[1] - 1] = 0;
                              }
                              break;
                           case 1:
                              if (this.tiles[monster.tile[0]][monster.tile[1] + 1] == -1) {
                                 this.tiles[monster.tile[0]][monster.tile[1] + 1] = 0;
                              }
                              break;
                           case 2:
                              if (this.tiles[monster.tile[0] - 1][monster.tile[1]] == -1) {
                                 this.tiles[monster.tile[0] - 1][monster.tile[1]] = 0;
                              }
                              break;
                           case 3:
                              if (this.tiles[monster.tile[0] + 1][monster.tile[1]] == -1) {
                                 this.tiles[monster.tile[0] + 1][monster.tile[1]] = 0;
                              }
                              break;
                           default:
                              break;
                        }

                        this.hero.gainExp(monster.experience, monster.expLevel);
                        this.hero.addGold(monster.gold);
                        monster.worldX = -100;
                        monster.worldY = -100;
                     }

                     // idle stops its damage number, and dying starts its death animation in
                     // paint.
                     monster.idle = true;
                     monster.dying = true;
                     killed = true;
                  } else {
                     killed = false;
                  }

                  if (killed) {
                     if (this.monsters[index].kind == 26) {
                        GameMessages.flags[11] = 1;
                     }
                  } else {
                     // Hero and monster positions both become tiles as (x + 8) / 16 and (y − 8) /
                     // 16, so they share one grid for the adjacency test.
                     int heroCol = (this.hero.getDrawX() + 8) / 16;
                     int heroRow = (this.hero.getDrawY() - 8) / 16;
                     int col = (monster.worldX + 8) / 16;
                     int row = (monster.worldY - 8) / 16;
                     boolean adjacent;
                     // Adjacent means exactly one tile away in a straight line, and
                     // attackDirection records where the hero is: 0 above, 1 below, 2 left, 3
                     // right. Diagonal neighbours count as not adjacent.
                     if (col == heroCol && row - 1 == heroRow) {
                        monster.attackDirection = 0;
                        monster.attacking = true;
                        adjacent = true;
                     } else if (col + 1 == heroCol && row == heroRow) {
                        monster.attackDirection = 3;
                        monster.attacking = true;
                        adjacent = true;
                     } else if (col == heroCol && row + 1 == heroRow) {
                        monster.attackDirection = 1;
                        monster.attacking = true;
                        adjacent = true;
                     } else if (col - 1 == heroCol && row == heroRow) {
                        monster.attackDirection = 2;
                        monster.attacking = true;
                        adjacent = true;
                     } else {
                        monster.attacking = false;
                        adjacent = false;
                     }

                     if (adjacent) {
                        int heroEvasion = this.hero.getDodge();
                        int heroDefense = this.hero.getHealthBonus();
                        // An attack starts when the monster is idle and attackTimer reaches 10.
                        // Walking leaves the timer at 10, so a monster that walks up attacks on
                        // its first adjacent tick. After an attack the timer restarts at -1 and
                        // counts only once paint has set idle at the end of the animation, taking
                        // 11 idle ticks.
                        if (monster.idle && ++monster.attackTimer >= 10) {
                           monster.attackTimer = -1;
                           monster.idle = false;
                           monster.textRise = 0;
                           int roll = RandomUtil.nextBounded(100);
                           // Hit chance is attackChance / 5; with 250, rolls 0 to 49 pass. A hit
                           // is critical (double damage, hitType 1) with criticalChance and then
                           // skips the dodge roll. Otherwise it lands only if a second roll
                           // exceeds the hero's dodge; a miss is hitType 2 with 0 damage.
                           if (roll < monster.attackChance / 5) {
                              if (RandomUtil.nextBounded(100) < monster.criticalChance) {
                                 monster.damage = monster.calcDamage(heroDefense) << 1;
                                 monster.hitType = 1;
                              } else if (RandomUtil.nextBounded(100) > heroEvasion) {
                                 monster.damage = monster.calcDamage(heroDefense);
                                 monster.hitType = 0;
                              } else {
                                 monster.hitType = 2;
                                 monster.damage = 0;
                              }
                           } else {
                              monster.hitType = 2;
                              monster.damage = 0;
                           }

                           monster.attackPending = true;
                        }

                        // The damage is applied in the tick the attack starts; paint only shows
                        // the animation afterwards.
                        if (this.monsters[index].attackPending) {
                           this.monsters[index].attackPending = false;
                           // When takeDamage returns true, the revive text and code are read from
                           // the SMS-Intro2 and SMS-Billing-Code2 properties. If either is
                           // missing, state 6 follows; otherwise sendSms is called and state 9
                           // waits for the player. Returning here skips the remaining monsters and
                           // the projectile test.
                           if (this.hero.takeDamage(this.monsters[index].damage)) {
                              BillingSms.introText = Midlet.instance.readAppProperty("SMS-Intro2");
                              BillingSms.billingCode = Midlet.instance.readAppProperty("SMS-Billing-Code2");
                              this.messageBox.layoutText(BillingSms.introText, 0, 0, 176, 220, 1, 16777215, 20);
                              if (BillingSms.introText == null || BillingSms.billingCode == null) {
                                 this.state = 6;
                                 return;
                              }

                              BillingSms.sendSms(BillingSms.billingCode);
                              this.reviveState = 1;
                              this.state = 9;
                              return;
                           }
                        }
                     } else {
                        // steps counts 2-pixel moves, so 8 steps are one tile. At each tile
                        // boundary the old reservation is freed and the tile is recomputed. The
                        // direction is redrawn when nextBounded(5) returns below 2.
                        if (monster.steps >= 8) {
                           if (this.tiles[monster.tile[0]][monster.tile[1]] == -1) {
                              this.tiles[monster.tile[0]][monster.tile[1]] = 0;
                           }

                           monster.tile[0] = (monster.worldX + 8) / 16;
                           monster.tile[1] = (monster.worldY - 8) / 16;
                           if (RandomUtil.nextBounded(5) < 2) {
                              monster.direction = (byte) RandomUtil.nextBounded(4);
                           }

                           monster.steps = 0;
                        }

                        // At the start of a tile move, the tile ahead must be plain floor. If it
                        // is not, the monster picks a random direction and skips this tick;
                        // continue moves on to the next monster.
                        if (monster.steps == 0) {
                           boolean free;
                           switch (monster.direction) {
                              case 0:
                                 free = this.tiles[monster.worldX / 16][(monster.worldY - 8) / 16 - 1] == 0;
                                 break;
                              case 1:
                                 free = this.tiles[monster.worldX / 16][(monster.worldY - 8) / 16 + 1] == 0;
                                 break;
                              case 2:
                                 free = this.tiles[monster.worldX / 16 - 1][(monster.worldY - 8) / 16] == 0;
                                 break;
                              case 3:
                                 free = this.tiles[monster.worldX / 16 + 1][(monster.worldY - 8) / 16] == 0;
                                 break;
                              default:
                                 free = true;
                                 break;
                           }

                           if (!free) {
                              monster.direction = (byte) RandomUtil.nextBounded(4);
                              continue;
                           }
                        }

                        // -1 reserves the tile the monster is walking into
                        switch (monster.direction) {
                           case 0:
                              monster.worldY -= 2;
                              if (this.tiles[monster.tile[0]][monster.tile[1] - 1] == 0) {
                                 this.tiles[monster.tile[0]][monster.tile[1] - 1] = -1;
                              }
                              break;
                           case 1:
                              monster.worldY += 2;
                              if (this.tiles[monster.tile[0]][monster.tile[1] + 1] == 0) {
                                 this.tiles[monster.tile[0]][monster.tile[1] + 1] = -1;
                              }
                              break;
                           case 2:
                              monster.worldX -= 2;
                              if (this.tiles[monster.tile[0] - 1][monster.tile[1]] == 0) {
                                 this.tiles[monster.tile[0] - 1][monster.tile[1]] = -1;
                              }
                              break;
                           case 3:
                              monster.worldX += 2;
                              if (this.tiles[monster.tile[0] + 1][monster.tile[1]] == 0) {
                                 this.tiles[monster.tile[0] + 1][monster.tile[1]] = -1;
                              }
                              break;
                           default:
                              break;
                        }

                        monster.steps++;
                        monster.attackTimer = 10;
                        monster.idle = true;
                     }
                  }
               }
            }

            // Tested only while the hero is not animating, the same condition under which paint
            // moves the shot.
            if (this.hero.bullet != null && !this.hero.animating) {
               try {
                  Projectile shot = this.hero.bullet;
                  int scrollX = this.offsetX;
                  int scrollY = this.offsetY;
                  int cols = this.tiles.length;
                  int rows = this.tiles[0].length;
                  boolean blocked;
                  // A shot ends after 8 painted frames, on leaving the grid, or on reaching any
                  // tile above 0, which covers walls, chests and markers. Its screen position
                  // becomes a tile by removing the scroll offset, using the same shifts paint
                  // draws each direction with.
                  if (shot.index >= 8) {
                     blocked = true;
                  } else {
                     switch (shot.info[0]) {
                        case 0: {
                           int col = (shot.info[1] - scrollX + 8) / 16;
                           int row;
                           // Reaching row 0 (or column 0 in case 2) counts as blocked before the
                           // array is read.
                           if ((row = (shot.info[2] - 32 - scrollY + 8) / 16) <= 0) {
                              blocked = true;
                              break;
                           }

                           blocked = this.tiles[col][row] > 0;
                           break;
                        }
                        case 1: {
                           int col = (shot.info[1] - scrollX + 8) / 16;
                           int row;
                           if ((row = (shot.info[2] - scrollY + 8) / 16) >= rows) {
                              blocked = true;
                              break;
                           }

                           blocked = this.tiles[col][row] > 0;
                           break;
                        }
                        case 2: {
                           int col = (shot.info[1] - 16 - scrollX + 8) / 16;
                           int row = (shot.info[2] - 16 - scrollY + 8) / 16;
                           if (col <= 0) {
                              blocked = true;
                              break;
                           }

                           blocked = this.tiles[col][row] > 0;
                           break;
                        }
                        case 3: {
                           int col = (shot.info[1] + 16 - scrollX + 8) / 16;
                           int row = (shot.info[2] - 16 - scrollY + 8) / 16;
                           if (col >= cols) {
                              blocked = true;
                              break;
                           }

                           blocked = this.tiles[col][row] > 0;
                           break;
                        }
                        default:
                           blocked = false;
                           break;
                     }
                  }

                  if (blocked) {
                     this.hero.bullet.reset();
                     this.hero.bullet = null;
                  }
               } catch (Exception e) {
               }
            }

            // Stairs values 1 and 2 switch to state 5; any other value stays in play.
            if (this.hero.stairs != 1 && this.hero.stairs != 2) {
               break;
            }

            this.state = 5;
            return;
         }
         case 1:
            return;
         case 2:
            switch (this.inventoryState) {
               case 0:
                  EquipPanel.setTipForSelectedItem();
                  // When EquipPanel raises returnToTown, the village screen is shown and the flag
                  // is cleared.
                  if (EquipPanel.returnToTown) {
                     canvas.showScreen(canvas.village);
                     EquipPanel.returnToTown = false;
                     return;
                  }
                  break;
               case 1:
                  return;
               case 2:
                  EquipPanel.setTipForEquipSlot();
                  break;
               default:
                  break;
            }
            return;
         case 3:
            return;
         case 4:
            // With a full backpack only the message changes; chestOpened stays as it was and no
            // loot is rolled.
            if (EquipPanel.isFull()) {
               this.message = "\u0420\u044e\u043a\u0437\u0430\u043a \u0437\u0430\u043f\u043e\u043b\u043d\u0435\u043d";
               return;
            }

            if (this.chestOpened) {
               // An item drops only when the roll exceeds the level's item threshold; with
               // threshold 70, a roll of 71 gives an item and a roll of 70 gives gold.
               if (RandomUtil.nextBounded(100) > this.levelItemThreshold[this.level]) {
                  int pick = RandomUtil.nextBounded(ResourceLoader.levelDrops[this.dungeon][this.level].length);
                  EquipPanel.addItem(ResourceLoader.levelDrops[this.dungeon][this.level][pick]);
                  short item;
                  // Each listed pair of item ids, 25 apart, sets one GameMessages flag.
                  if ((item = ResourceLoader.levelDrops[this.dungeon][this.level][pick]) == 5 || item == 30) {
                     GameMessages.flags[2] = 1;
                  }

                  if (item == 8 || item == 33) {
                     GameMessages.flags[4] = 1;
                  }

                  if (item == 12 || item == 37) {
                     GameMessages.flags[6] = 1;
                  }

                  if (item == 20 || item == 45) {
                     GameMessages.flags[8] = 1;
                  }

                  if (item == 23 || item == 48) {
                     GameMessages.flags[10] = 1;
                  }

                  this.message = "\u041f\u043e\u043b\u0443\u0447\u0435\u043d\u043e "
                          + ResourceLoader.infos[ResourceLoader.levelDrops[this.dungeon][this.level][pick]][0] + "";
                  this.chestOpened = false;
                  return;
               }

               int goldFound = this.levelGoldBase[this.level] + RandomUtil.nextRaw(this.levelGoldRange[this.level]);
               BaseCanvas.player.addGold(goldFound);
               this.message = "\u041f\u043e\u043b\u0443\u0447\u0435\u043d\u043e " + goldFound
                       + "\u0417\u043e\u043b\u043e\u0442\u0430\u044f \u043c\u043e\u043d\u0435\u0442\u0430";
               this.chestOpened = false;
               return;
            }
            break;
         case 5:
            // Stairs 1 climbs: the level index falls and, with enterFromStart false, the hero
            // starts at the new level's exit. Stairs 2 descends with the hero at the entrance.
            if (this.hero.stairs == 1) {
               // Going above level 0 returns to the village.
               this.level--;
               if (this.level < 0) {
                  canvas.showScreen(canvas.village);
                  this.hero.stop();
                  this.level = 0;
                  return;
               }

               this.hero.stop();
               this.hero.moving = false;
               hasExit = true;
               enterFromStart = false;
               // Levels already reached are rebuilt with no chests, so chests appear only the
               // first time a level is reached; after reaching level 2, going back to 1 or 2 gives
               // none.
               if (this.deepestLevel >= this.level) {
                  this.buildLevel((byte) this.levelWidths[this.level], (byte) this.levelHeights[this.level], (byte) 0);
               } else {
                  this.buildLevel((byte) this.levelWidths[this.level], (byte) this.levelHeights[this.level], (byte) this.levelChests[this.level]);
               }
            } else if (this.hero.stairs == 2) {
               this.level++;
               // The last level gets no exit; with 5 levels that is level 4.
               if (this.level >= ResourceLoader.levelCounts[this.dungeon] - 1) {
                  hasExit = false;
               } else {
                  hasExit = true;
               }

               this.hero.stop();
               this.hero.moving = false;
               enterFromStart = true;
               if (this.deepestLevel >= this.level) {
                  this.buildLevel((byte) this.levelWidths[this.level], (byte) this.levelHeights[this.level], (byte) 0);
               } else {
                  this.buildLevel((byte) this.levelWidths[this.level], (byte) this.levelHeights[this.level], (byte) this.levelChests[this.level]);
               }

               // deepestLevel keeps the deepest level reached; climbing back up does not lower it.
               this.deepestLevel = Math.max(this.deepestLevel, this.level);
            }

            // buildLevel runs within this call and clears loading itself, so play normally resumes
            // here with a full redraw; otherwise state 5 is kept for another tick.
            if (!loading) {
               this.redrawAll = true;
               this.state = 0;
               return;
            }
            break;
         case 6:
            return;
         case 8:
            switch (this.shopState) {
               case 0:
                  return;
               case 1:
                  return;
               case 2:
                  // sendRequested is set by the confirm key in handleKey; the check runs once and
                  // clears it.
                  if (BillingSms.sendRequested) {
                     // On success the shop applies the chosen item to the player; on failure only
                     // the failure text is shown.
                     if (BillingSms.checkKey(BillingSms.expectedKey, BillingSms.gameKey)) {
                        this.messageBox.layoutText("\u041e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c \u0443\u0441\u043f\u0435\u0445",
                                0, 0, 176, 220, 1, 16777215, 20);
                        canvas.shop.applyItem(BaseCanvas.player);
                        this.shopState = 3;
                     } else {
                        this.messageBox.layoutText("\u041e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c \u043f\u0440\u043e\u0432\u0430\u043b \u043f\u043e \u043e\u043f\u0440\u0435\u0434\u0435\u043b\u0435\u043d\u0438\u044e \u043a\u043b\u044e\u0447 \u043a \u0438\u0433\u0440\u0435.",
                                0, 0, 176, 220, 1, 16777215, 20);
                        this.shopState = 4;
                     }

                     BillingSms.sendRequested = false;
                  }
                  break;
               default:
                  break;
            }
            return;
         case 9:
            switch (this.reviveState) {
               case 1:
                  return;
               case 2:
                  if (BillingSms.sendRequested) {
                     if (BillingSms.checkKey(BillingSms.expectedKey, BillingSms.gameKey)) {
                        this.messageBox.layoutText("\u041e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c \u0443\u0441\u043f\u0435\u0445",
                                0, 0, 176, 220, 1, 16777215, 20);
                        // A successful revive calls levelUp below level 30; at 30 or above it sets
                        // hp to the maximum instead.
                        if (this.hero.level < 30) {
                           this.hero.levelUp();
                        } else {
                           this.hero.hp = this.hero.getMaxHp();
                        }

                        this.reviveState = 3;
                     } else {
                        this.messageBox.layoutText("\u041e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c \u043f\u0440\u043e\u0432\u0430\u043b, \u043f\u043e \u043e\u043f\u0440\u0435\u0434\u0435\u043b\u0435\u043d\u0438\u044f \u043a\u043b\u044e\u0447\u0435\u0432\u044b\u0445 \u0438\u0437 \u0438\u0433\u0440\u044b.",
                                0, 0, 176, 220, 1, 16777215, 20);
                        this.reviveState = 4;
                     }

                     BillingSms.sendRequested = false;
                  }
                  return;
               default:
                  return;
            }
         default:
            break;
      }
   }

   /**
    * Reacts to a key press according to state and, where used, inventoryState, shopState or
    * reviveState. Most branches compare keyToAction(key); only the minimap toggle reads the raw
    * key 48. Branches here mostly set states and flags, leaving tick to do the resulting work,
    * such as rolling chest loot or checking a billing key.
    */
   @Override
   public final void handleKey(int key) {
      switch (this.state) {
         case 0:
            // Stored so tick can repeat it while the key stays down; keyReleased clears both.
            keyHeld = true;
            this.heldKey = (short) keyToAction(key);
            switch (keyToAction(key)) {
               case -7:
                  canvas.shop.reset();
                  this.shopState = 0;
                  this.state = 8;
                  break;
               case -6:
                  this.menuIndex = 0;
                  this.state = 3;
                  break;
               // Action 8 opens a chest on the tile the hero faces. The hero's own tile is (x /
               // 16, y / 16 − 1) from its draw position, so the facing tile is one row up, one row
               // down, or one column left or right.
               case 8: {
                  int heroX = BaseCanvas.player.getDrawX();
                  int heroY = BaseCanvas.player.getDrawY();
                  int facing = BaseCanvas.player.getDirection();
                  boolean opened;
                  switch (facing) {
                     case 0:
                        if (this.tiles[heroX / 16][heroY / 16 - 2] == 16) {
                           // With a full backpack the chest stays closed, and state 4 shows the
                           // full-backpack text set by tick.
                           if (EquipPanel.isFull()) {
                              this.state = 4;
                              opened = false;
                              break;
                           }

                           // Both tiles and tileData are cleared so movement and drawing agree,
                           // and the full redraw removes the chest image.
                           this.tiles[heroX / 16][heroY / 16 - 2] = 0;
                           this.tileData[(heroY / 16 - 2) * this.tileCols + heroX / 16] = 0;
                           this.redrawAll = true;
                           opened = true;
                           break;
                        }

                        opened = false;
                        break;
                     case 1:
                        if (this.tiles[heroX / 16][heroY / 16] == 16) {
                           if (EquipPanel.isFull()) {
                              this.state = 4;
                              opened = false;
                              break;
                           }

                           this.tiles[heroX / 16][heroY / 16] = 0;
                           this.tileData[heroY / 16 * this.tileCols + heroX / 16] = 0;
                           this.redrawAll = true;
                           opened = true;
                           break;
                        }

                        opened = false;
                        break;
                     case 2:
                        if (this.tiles[heroX / 16 - 1][heroY / 16 - 1] == 16) {
                           if (EquipPanel.isFull()) {
                              this.state = 4;
                              opened = false;
                              break;
                           }

                           this.tiles[heroX / 16 - 1][heroY / 16 - 1] = 0;
                           this.tileData[(heroY / 16 - 1) * this.tileCols + (heroX / 16 - 1)] = 0;
                           this.redrawAll = true;
                           opened = true;
                           break;
                        }

                        opened = false;
                        break;
                     case 3:
                        if (this.tiles[heroX / 16 + 1][heroY / 16 - 1] == 16) {
                           if (EquipPanel.isFull()) {
                              this.state = 4;
                              opened = false;
                              break;
                           }

                           this.tiles[heroX / 16 + 1][heroY / 16 - 1] = 0;
                           this.tileData[(heroY / 16 - 1) * this.tileCols + (heroX / 16 + 1)] = 0;
                           this.redrawAll = true;
                           opened = true;
                           break;
                        }

                        opened = false;
                        break;
                     default:
                        opened = false;
                        break;
                  }

                  // Opening a chest removes a flying projectile, and state 4 lets tick roll the
                  // loot once.
                  if (opened) {
                     if (!BaseCanvas.player.animating && this.hero.bullet != null) {
                        this.hero.bullet.reset();
                        this.hero.bullet = null;
                     }

                     this.chestOpened = true;
                     this.state = 4;
                  }
                  break;
               }
               case 35:
                  // Action 35 drinks the selected potion while any are left; the heal amounts come
                  // from column 8 of records 98 to 100. An empty stock returns before the key 48
                  // check.
                  switch (EquipPanel.selectedPotion) {
                     case 0:
                        if (EquipPanel.countType5 <= 0) {
                           return;
                        }

                        BaseCanvas.player.heal(ResourceLoader.records[98][8]);
                        EquipPanel.countType5--;
                        break;
                     case 1:
                        if (EquipPanel.countType6 <= 0) {
                           return;
                        }

                        BaseCanvas.player.heal(ResourceLoader.records[99][8]);
                        EquipPanel.countType6--;
                        break;
                     case 2:
                        if (EquipPanel.countType7 <= 0) {
                           return;
                        }

                        BaseCanvas.player.heal(ResourceLoader.records[100][8]);
                        EquipPanel.countType7--;
                        break;
                     default:
                        break;
                  }
                  break;
               default:
                  break;
            }

            // Key 48 switches the minimap off only when it is on and smsSent is set; in every
            // other case it sets the flag on, and paint still hides the map without smsSent.
            switch (key) {
               case 48:
                  if (this.showMinimap && canvas.shop.smsSent) {
                     this.showMinimap = false;
                     return;
                  }

                  this.showMinimap = true;
                  break;
               default:
                  break;
            }
            return;
         // Status panel: -7 goes back to play, and -6 opens the inventory with the cursor on the
         // first item slot; both unload the panel images.
         case 1:
            switch (keyToAction(key)) {
               case -7:
                  this.state = 0;
                  BaseCanvas.player.unloadPanel();
                  System.gc();
                  break;
               case -6:
                  EquipPanel.resetCursor(88 + EquipPanel.itemSlotOffsets[0][0], 110 + EquipPanel.itemSlotOffsets[0][1]);
                  this.state = 2;
                  BaseCanvas.player.unloadPanel();
                  System.gc();
                  return;
               default:
                  break;
            }
            return;
         case 2:
            switch (this.inventoryState) {
               case 0: {
                  int action;
                  // Every key is passed to EquipPanel first, which handles cursor movement.
                  EquipPanel.handleInventoryKey(action = keyToAction(key));
                  switch (action) {
                     case -7:
                        this.state = 1;
                        EquipPanel.releaseImages();
                        System.gc();
                        break;
                     case -6:
                     case 8:
                        // Selecting past the last item moves the cursor to the first equip slot
                        // instead of opening the item menu.
                        if (EquipPanel.getItemCount() > EquipPanel.getCursorIndex()) {
                           this.inventoryState = 1;
                           this.menuIndex = 0;
                           return;
                        }

                        EquipPanel.resetCursor(88 + EquipPanel.equipSlotOffsets[0][0], 110 + EquipPanel.equipSlotOffsets[0][1]);
                        this.inventoryState = 2;
                        return;
                     default:
                        break;
                  }
                  return;
               }
               case 1:
                  // -7 leaves the switch and reaches the reset to browsing below. Entry 0 uses the
                  // item, or shows message 3 when it cannot be used; entry 1 removes it.
                  switch (keyToAction(key)) {
                     case -7:
                        break;
                     case -6:
                     case 8:
                        switch (this.menuIndex) {
                           case 0:
                              if (EquipPanel.isUsable(EquipPanel.selectedIndex + EquipPanel.scrollOffset)) {
                                 EquipPanel.useItem(EquipPanel.getCursorIndex());
                                 this.inventoryState = 0;
                                 return;
                              }

                              this.inventoryState = 3;
                              return;
                           case 1:
                              EquipPanel.removeItem(EquipPanel.getCursorIndex());
                              this.inventoryState = 0;
                              break;
                           default:
                              break;
                        }
                        return;
                     case 1:
                        if (this.menuIndex <= 0) {
                           return;
                        }

                        this.menuIndex--;
                        return;
                     case 6:
                        if (this.menuIndex >= 1) {
                           return;
                        }

                        this.menuIndex++;
                        return;
                     default:
                        return;
                  }

                  this.inventoryState = 0;
                  return;
               case 2: {
                  int action;
                  // Equip slots: selecting a filled slot passes the key to EquipPanel and returns
                  // to the item list, while an empty slot shows message 4. -7 also returns to the
                  // item list with the cursor reset.
                  switch (action = keyToAction(key)) {
                     case -7:
                        break;
                     case -6:
                     case 8:
                        if (EquipPanel.isSlotFilled(EquipPanel.selectedIndex)) {
                           EquipPanel.handleSlotKey(action);
                           break;
                        }

                        this.inventoryState = 4;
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

                  this.inventoryState = 0;
                  EquipPanel.resetCursor(88 + EquipPanel.itemSlotOffsets[0][0], 110 + EquipPanel.itemSlotOffsets[0][1]);
                  break;
               }
               case 3:
                  switch (keyToAction(key)) {
                     case -7:
                        this.inventoryState = 0;
                        break;
                     default:
                        break;
                  }
                  return;
               case 4:
                  switch (keyToAction(key)) {
                     case -7:
                        this.inventoryState = 2;
                        break;
                     default:
                        break;
                  }
                  return;
               default:
                  break;
            }
            return;
         // The pause menu cursor wraps at both ends of its five entries.
         case 3:
            switch (keyToAction(key)) {
               case -7:
                  this.state = 0;
                  return;
               case -6:
               case 8:
                  switch (this.menuIndex) {
                     case 0:
                        this.state = 0;
                        return;
                     case 1:
                        this.state = 1;
                        return;
                     case 2:
                        canvas.openDialog(true);
                        return;
                     case 3:
                        this.state = 7;
                        this.menuIndex = 0;
                        return;
                     case 4:
                        // Entry 4 resets inventory, story flags, player, storage and level state
                        // before showing the main menu; the same reset follows the state 6 screen
                        // and a declined or failed revive.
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
                  if (this.menuIndex <= 0) {
                     this.menuIndex = (byte) (MENU_OPTIONS.length - 1);
                     return;
                  }

                  this.menuIndex--;
                  return;
               case 6:
                  if (this.menuIndex >= MENU_OPTIONS.length - 1) {
                     this.menuIndex = 0;
                     return;
                  }

                  this.menuIndex++;
                  return;
               default:
                  break;
            }
            return;
         // Clearing with the literal "" hides the message in paint, which compares by reference.
         case 4:
            switch (keyToAction(key)) {
               case -6:
               case 8:
                  this.message = "";
                  this.state = 0;
                  break;
               default:
                  break;
            }
            return;
         case 5:
            return;
         case 6:
            switch (keyToAction(key)) {
               case -6:
                  EquipPanel.reset();
                  GameMessages.resetFlags();
                  BaseCanvas.player.reset();
                  canvas.storage.reset();
                  LevelManager.resetLevel();
                  canvas.showScreen(canvas.menu);
                  break;
               default:
                  break;
            }
            return;
         // Actions 2 and 5 move between the two choices. Choice 0 turns sound on and restarts the
         // dungeon music, and choice 1 mutes and stops it.
         case 7:
            switch (keyToAction(key)) {
               case -7:
                  this.menuIndex = 0;
                  this.state = 0;
                  break;
               case -6:
               case 8:
                  switch (this.menuIndex) {
                     case 0:
                        canvas.sound.resetVolume();
                        canvas.sound.setMuted(false);
                        canvas.sound.play(this.dungeon + 1, -1);
                        canvas.sound.syncSettings(true, 1);
                        this.state = 0;
                        this.menuIndex = 0;
                        return;
                     case 1:
                        canvas.sound.setMuted(true);
                        canvas.sound.stop();
                        canvas.sound.syncSettings(true, 0);
                        this.state = 0;
                        this.menuIndex = 0;
                        break;
                     default:
                        break;
                  }
                  return;
               case 2:
                  if (this.menuIndex <= 0) {
                     return;
                  }

                  this.menuIndex--;
                  return;
               case 5:
                  if (this.menuIndex >= 1) {
                     return;
                  }

                  this.menuIndex++;
                  return;
               default:
                  break;
            }
            return;
         case 8:
            switch (this.shopState) {
               case 0:
                  // Every key is passed to the shop first so it can move its selection.
                  canvas.shop.moveSelection(keyToAction(key));
                  switch (keyToAction(key)) {
                     case -7:
                        this.state = 0;
                        canvas.shop.unload();
                        System.gc();
                        break;
                     case -6:
                     case 8:
                        // These refusals match the captions paint draws over the list; entries
                        // above 9 are refused as well.
                        if (BaseCanvas.player.level >= 30
                           && (canvas.shop.getSelected() == 0 || canvas.shop.getSelected() == 1)) {
                           return;
                        }

                        if (BaseCanvas.player.gold >= 999999
                           && (canvas.shop.getSelected() == 2 || canvas.shop.getSelected() == 3)) {
                           return;
                        }

                        if (canvas.shop.smsSent && canvas.shop.getSelected() == 4) {
                           return;
                        }

                        if (canvas.shop.getSelected() > 9) {
                           return;
                        }

                        // Shop item n reads the SMS-Intro and SMS-Billing-Code properties with
                        // suffix n + 3, while the revive offer uses suffix 2. Unless both are
                        // present, the shop stays on its list.
                        BillingSms.smsIndex = canvas.shop.getCurrentItem() + 3;
                        BillingSms.introText = Midlet.instance.readAppProperty("SMS-Intro" + BillingSms.smsIndex);
                        BillingSms.billingCode = Midlet.instance.readAppProperty("SMS-Billing-Code" + BillingSms.smsIndex);
                        this.messageBox.layoutText(BillingSms.introText, 0, 0, 176, 220, 1, 16777215, 20);
                        // sendSms is called as the confirm screen opens; the confirm key then sets
                        // sendRequested, which tick checks under shopState 2.
                        if (BillingSms.introText != null && BillingSms.billingCode != null) {
                           BillingSms.sendSms(BillingSms.billingCode);
                           this.shopState = 1;
                           return;
                        }
                        return;
                     default:
                        break;
                  }
                  return;
               case 1:
                  switch (keyToAction(key)) {
                     // Cancel on the confirm screen returns to the shop list.
                     case -7:
                        this.shopState = 0;
                        break;
                     case -6:
                     case 8:
                        // The result is checked on the next update in tick, under shopState 2.
                        BillingSms.sendRequested = true;
                        this.shopState = 2;
                        return;
                     default:
                        break;
                  }
                  return;
               case 2:
                  return;
               case 3:
                  switch (keyToAction(key)) {
                     case -6:
                     case 8:
                        this.state = 0;
                        break;
                     default:
                        break;
                  }
                  return;
               case 4:
                  switch (keyToAction(key)) {
                     case -6:
                     case 8:
                        this.state = 0;
                        return;
                     default:
                        return;
                  }
               default:
                  break;
            }
            return;
         // Revive offer: -7 gives up and resets the game, and -6 requests the key check. After
         // success a confirm key returns to play; after failure it resets the game.
         case 9:
            switch (this.reviveState) {
               case 1:
                  switch (keyToAction(key)) {
                     case -7:
                        EquipPanel.reset();
                        GameMessages.resetFlags();
                        BaseCanvas.player.reset();
                        canvas.storage.reset();
                        LevelManager.resetLevel();
                        canvas.showScreen(canvas.menu);
                        break;
                     case -6:
                        BillingSms.sendRequested = true;
                        this.reviveState = 2;
                        return;
                     default:
                        break;
                  }
                  return;
               case 2:
                  return;
               case 3:
                  switch (keyToAction(key)) {
                     case -6:
                     case 8:
                        this.state = 0;
                        break;
                     default:
                        break;
                  }
                  return;
               case 4:
                  switch (keyToAction(key)) {
                     case -6:
                     case 8:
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
               default:
                  return;
            }
         default:
            break;
      }
   }

   /**
    * Ends key repeat in play and calls the player's resetTick.
    */
   @Override
   public final void keyReleased() {
      keyHeld = false;
      // -100 is the no-key value tick never acts on, since keyHeld is false as well.
      this.heldKey = -100;
      BaseCanvas.player.resetTick();
   }

   /**
    * Draws a boxed list of count entries centred on (88, 110) with the cursor at menuIndex. The
    * width is the first entry's text width plus 25, and the height is 18 per entry plus 16; five
    * entries give 106 pixels with the top at 57. Entries start 8 pixels and the cursor 10 pixels
    * below the top, each 18 apart.
    */
   private void drawMenu(Graphics graphics, Image[] frame, String[] options, int count) {
      int width = BaseScreen.stringWidth(options[0]) + 25;
      int height = count * 18 + 16;
      int left = 88 - width / 2;
      int top = 110 - height / 2;
      SpriteDrawer.drawFrame(graphics, frame, left, top, width, height);
      graphics.setColor(0);

      for (int index = 0; index < count; index++) {
         BaseScreen.drawText(graphics, options[index], left + 18, top + 8 + index * 18, 20);
      }

      graphics.drawImage(this.cursor, left + 5, top + 10 + this.menuIndex * 18, 20);
      graphics.setClip(0, 0, 176, 220);
   }
}
