/*
 * Holds the shared game objects and builds the rest in one pass. createScreens makes the storage
 * panel, the static player and five screens, registers those five with the given GameCanvas and
 * shows the splash screen. The gameData and shop objects are created along with the canvas, before
 * createScreens runs.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class BaseCanvas extends Canvas {
   public ResourceLoader gameData = new ResourceLoader();
   public SmsShopPanel shop = new SmsShopPanel();
   private SplashScreen splash = null;
   public MenuScreen menu = null;
   public GameScreen village = null;
   public MazeScreen maze = null;
   public WorldMapScreen worldMap = null;
   /**
    * Static, so every user reaches the same Fighter; it stays null until createScreens runs.
    */
   public static Fighter player = null;
   public StoragePanel storage = null;

   public final void createScreens(GameCanvas canvas) {
      this.storage = new StoragePanel();
      player = new Fighter();
      this.maze = new MazeScreen();
      this.splash = new SplashScreen();
      this.menu = new MenuScreen();
      this.worldMap = new WorldMapScreen();
      this.village = new GameScreen();
      canvas.addScreen(this.maze);
      canvas.addScreen(this.menu);
      canvas.addScreen(this.splash);
      canvas.addScreen(this.village);
      canvas.addScreen(this.worldMap);
      canvas.showScreen(this.splash);
   }

   public void paint(Graphics g) {
   }
}
