package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class BaseCanvas extends Canvas {
   public ResourceLoader gameData = new ResourceLoader();
   public SmsShopPanel shop = new SmsShopPanel();
   private SplashScreen splash = null;
   public MenuScreen menu = null;
   public GameScreen help = null;
   public MapConfig intro = null;
   public WorldMapScreen options = null;
   public static Fighter player = null;
   public InventoryPanel hud = null;

   /**
    * Builds every screen and registers it with the canvas. The splash is added and then removed
    * straight away, so it is not left registered. The Fighter goes into the static player field.
    */
   public final void createScreens(GameCanvas canvas) {
      this.hud = new InventoryPanel();
      player = new Fighter();
      this.intro = new MapConfig();
      this.splash = new SplashScreen();
      this.menu = new MenuScreen();
      this.options = new WorldMapScreen();
      this.help = new GameScreen();
      canvas.addSprite(this.intro);
      canvas.addSprite(this.menu);
      canvas.addSprite(this.splash);
      canvas.addSprite(this.help);
      canvas.addSprite(this.options);
      canvas.removeSprite(this.splash);
   }

   public void paint(Graphics g) {
   }
}
