/*
 * Keeps a table of up to ten screens, switches between them, paints the current screen, an open
 * dialog, a paused prompt or a loading animation, and routes key events to whichever of these is
 * active. start() schedules frameTask every 40 ms and starts the engine thread, and both reach the
 * private state through the static accessors at the end of the class. A screen switch sets run,
 * releases the old screen and starts a TransitionThread. While run is set or nextIndex is not -1,
 * painting shows the loading animation and key and tick handling are skipped. State 3 is the
 * paused state that hideNotify enters and a key press leaves.
 */
package unnamed;

import Engine.Midlet;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws to a fixed 176x220 screen. Up to ten screens live in screens, and each screen's id holds
 * its slot index as its id.
 */
public final class GameCanvas extends BaseCanvas
{
	public SoundPlayer sound; 

	/**
	 * Non-zero while a key is held, so keyPressed ignores further presses until keyReleased resets
	 * it to 0.
	 */
	private int lastKey = 0;
	/**
	 * Pending screen id, or -1 for none; nextScreen stores the id here instead of switching while
	 * blocked is set.
	 */
	private byte nextIndex = -1;
	private byte seconds = 0;
        private long frameTime = 0;
	private long tickCount = 0;
	private long lastTime = 0;
	private BaseScreen[] screens = new BaseScreen[10];
	private BaseScreen render = null;
	private boolean renderVisible = true;
	private boolean blocked = false;
	/**
	 * Set by nextScreen and reset only through clearRun; while true, nested switches return at
	 * once and input and ticks are ignored.
	 */
	private boolean run = false;
	/**
	 * Guards paint against re-entry; the finally block in paint always resets it.
	 */
	private boolean painting = false;
	private boolean paused = false;
	private Timer timer;
	/**
	 * 3 means paused and waiting for a key, set by hideNotify; keyPressed moves it to 4.
	 */
	private byte state = 0;
	private Dialog dialog;
	private boolean running = true;
	private Image loadingImage = null;
	private Thread engine = new GameLoop(this);
	private TimerTask frameTask = new FrameTask(this);
	/**
	 * Frame counter for the loading animation; only its value modulo 3 is used.
	 */
	private int counter = 0;

	public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public GameCanvas(Midlet par)
	{
		dialog = null;
		setFullScreenMode(true);
		try
		{
			loadingImage = Image.createImage("/loading.png");
		}
		catch(Exception e){}
		int i=0;
		for (i = 0; i < 10; ++i) screens[i] = null; 
		state = 0;
		painting = false;
		sound = new SoundPlayer();
	}
 
	/**
	 * Takes the first free slot and writes that slot index into the screen's id; if all ten slots
	 * are taken, the screen is not added and its id is left as it was.
	 */
	public final void addScreen(BaseScreen screen) 
	{
		try
		{
			int i=0;
			for (i = 0; i < 10; ++i) 
			{ 
				if (screens[i] == null) 
				{ 
					screens[i] = screen; 
					screens[i].id = (byte)i;
					screens[i].canvas = this;
					break;
				} 
			}  
		} 
		catch (Exception e) {}
	}
        
	public final void showScreen(BaseScreen screen)
	{
		// The id must be the one written by addScreen.
		nextScreen(screen.id);
	}

	/**
	 * If no stored screen has this id, i stays 0 and slot 0 becomes the next screen. The old
	 * screen is released and dropped before the new one is assigned, then a TransitionThread is
	 * started; run stays true after this method returns.
	 */
	private void nextScreen(byte id)
	{
		try
		{
			if (run) return;
			if (blocked)
			{ 
				nextIndex = id;
				return;
			}
			run = true;

			int i = 0;
			for (int j = 0; j < 10; ++j)
			 if (screens[j] != null)
        	 		if (screens[j].id == id)
        	 		{
        	 			i = j;
				        // Set only when a matching screen is found; it is reset through
				        // clearLoading.
				        loading = true;
					Thread.sleep(30);
        	 			break;
        	 		}

			if (render != null) 
			{ 
				render.release(); 
				render = null; 
				System.gc(); 
			}

			if (screens[i] != null)
			{
				render = null;
				render = screens[i];
			}
            
			new TransitionThread(this).start();
			
			// Clears any held key so that the first press on the new screen is accepted.
			lastKey = 0;
		} 
		catch (Exception e) {}
		System.gc();
	}

        public static void reportError(Exception e) {}

        public final void start()
        {
            timer = new Timer();
            // Starts after 1 ms and repeats every 40 ms, that is 25 runs per second.
            timer.schedule(frameTask, 1, 40);
            engine.start();
        } 

	/**
	 * The engine thread is not interrupted here; it can only see the change through isRunning,
	 * which now returns false.
	 */
	public final void stop()
	{
		renderVisible = false;
	
		if(timer != null)  timer.cancel();
		timer = null;
	
		if(frameTask  != null)  frameTask.cancel();
		frameTask= null;
		running = false;
 	        engine = null;
			
		if(sound  != null)  sound.reset();
		sound = null;
	}
       
	public final void paint(Graphics g)
	{
		if (painting) return;
		painting = true;
		try
		{
			g.setFont(font);
		if(nextIndex != -1 || run || render == null)  
		{
			g.setClip(0, 0, 176, 220);
			g.setColor(0);
			g.fillRect(0, 0, 176, 220);
			g.setClip(33, 102, 16, 16);
			// The image is a strip of 16-pixel frames seen through a 16x16 clip, shifted left by
			// (counter % 3) * 16. For example, counter 4 gives 4 % 3 = 1, so the image is drawn at
			// x = 17 and the second frame shows. The anchor 20 is TOP | LEFT.
			g.drawImage(loadingImage, 33 - ((counter % 3) << 4), 102, 20);
			counter++;
			g.setClip(0, 0, 176, 220);
			g.setColor(255, 255, 255);
			g.drawString("Загрузка...", 88, 102, Graphics.TOP | Graphics.HCENTER);
		} else 
		{
			switch (state)
			{
				case 3:
			g.setClip(0, 0, 176, 220);
			g.setColor(0);
			g.fillRect(0, 0, 176, 220);
			g.setColor(255, 255, 255);
			g.drawString("Нажмите кнопку", 88, 102, Graphics.TOP | Graphics.HCENTER);		
				break; 		
				default:
					// A dialog covers the whole screen, and the current screen is not painted
					// while it is open.
					if (dialog != null)
					{
						Dialog dial = dialog;
						g.setClip(0, 0, 176, 220);
						g.setColor(0);
						g.fillRect(0, 0, 176, 220);
						g.setColor(0xffffff);
						g.drawRect(0, 0, 175, 219);
						dial.textView.paint(g);
						g.setClip(0, 0, 176, 220);
						if (dial.cancelIcon != null)
						{
							// Placed at the bottom-right corner, one pixel in from the right edge.
							g.drawImage(dial.cancelIcon, 176 - dial.cancelIcon.getWidth()-1, 220 - dial.cancelIcon.getHeight(), Graphics.TOP | Graphics.LEFT);
						} else
						{
							g.setColor(255, 255, 255);
							g.drawRect(176 - dial.iconWidth-1, 220 - dial.iconHeight -2, dial.iconWidth, dial.iconHeight);
							g.setColor(0);
							g.fillRect(176 - dial.iconWidth, 220 - dial.iconHeight-1, dial.iconWidth - 2, dial.iconHeight - 2);
							g.setColor(255, 255, 255);
							BaseScreen.drawText(g, "Для возврата", 176 - dial.iconWidth+1, 220 - dial.iconHeight, Graphics.TOP | Graphics.LEFT);
						}
					} else render.paint(g);	
				break;
			}
		}
		} catch(Exception e) { }
		  finally
		  {
			painting = false;
		  }
	}
  
        /**
         * Key code -11 is handled the same way as -7.
         */
        private static int normalizeKey(int key)
        {
            if(key == -11)
                key = -7;

            return key;
        }
 
        /**
         * -6 and -7 are returned unchanged. So is any code equal to a game action constant or to
         * KEY_STAR or KEY_POUND; for example KEY_STAR (42) returns 42. Every other code is mapped
         * by Canvas.
         */
        public final int getGameAction(int key)
        { 
            int newKey = normalizeKey(key);

            if(newKey == -6 || newKey == -7)
                return newKey;
 
            if(newKey == UP ||
                    newKey == DOWN || 
                    newKey == LEFT || 
                    newKey == RIGHT || 
                    newKey == FIRE || 
                    newKey == KEY_STAR || 
                    newKey == KEY_POUND)
                return newKey;
            else
            {
                return super.getGameAction(newKey);
            }
        }
    
	public final void keyPressed(int keyCode)
	{
		try
		{
		// lastKey is recorded before the loading check, so a press made during a switch still
		// needs a release before the next press counts.
		if (lastKey != 0) return;

		lastKey = keyCode;
		if (render == null || run || nextIndex != -1) return;

		int key = normalizeKey(keyCode);

		// A press in the paused state only resumes the sound and leaves state 3. It is not
		// forwarded to the screen.
		if(state == 3)
		{
			sound.resume();
			state = 4;
		} 
		else if (dialog != null)
		{
			Dialog dialog = this.dialog;
			int act = getGameAction(key);
			switch (act)
			{
				case Canvas.UP:
					dialog.textView.scroll(true);
				break;
				case Canvas.DOWN:
					dialog.textView.scroll(false);
				break;	
				// Only marks the dialog finished; updateScreen closes it on a later tick.
				case -7:
					dialog.finished = true;
		 			break;
			}
		} else render.handleKey(key);		
		} catch(Exception e) {}
	} 
	
	private boolean loading = false;
	
	/**
	 * Looks the image up in ResourceManager first and creates it only on a miss. The result is
	 * stored again even on a hit. If createImage throws, nothing is stored and null is returned.
	 */
	public static final Image loadImage(String ref)
        {
            Image img = null;
            try
            {
                img = (Image) ResourceManager.get(ref);

                if(img == null) img = Image.createImage(ref);

                ResourceManager.put(ref, img);
            }
            catch (Exception e) {}

            return img;
        }   

	public final void keyReleased(int keyCode)
	{
		try
		{
		// Cleared before the guards, so a release during loading still unlocks keyPressed.
		lastKey = 0;
		if (render == null || run || nextIndex != -1) return;
            	if(state != 3) render.keyReleased();
		} catch(Exception e) {}
	}  

	public final void openDialog(boolean up)
	{
		dialog = null;
		dialog = new Dialog(this, up);
	}

	/**
	 * Only the first hide acts. During a switch, the state is left unchanged. A held key is
	 * released on its behalf. When paused is set, state 3 is not entered and the sound is not
	 * stopped.
	 */
	public final void hideNotify()
	{
		if (renderVisible == false) return;
		renderVisible = false;
		if (run) return;

		if (lastKey != 0) keyReleased(lastKey);
                if (paused == true) return;
		state = 3;

		if (sound != null) sound.stop();
	}

	public final void showNotify()
	{
		// The state stays 3 after this, until a key is pressed.
		if (renderVisible == true) return;
		renderVisible = true;

		lastKey = 0;
		if (run) return;	
	}

	/**
	 * Only stores the flag; hideNotify reads it, and updateScreen clears it when a dialog
	 * finishes.
	 */
	public final void setPaused(boolean value)
	{
		if (paused == value) return;
		paused = value;
	}

	// Accessors used by the engine thread, the timer task and the screen loader
	static BaseScreen getRender(GameCanvas gameCanvas)
	{
		return gameCanvas.render;
	}

	static boolean clearRun(GameCanvas gameCanvas)
	{
		gameCanvas.run = false;
		return false;
	}

	static byte clearNextIndex(GameCanvas gameCanvas)
	{
		gameCanvas.nextIndex = -1;
		return -1;
	}

	static boolean clearLoading(GameCanvas gameCanvas)
	{
		gameCanvas.loading = false;
		return false;
	}

	static boolean isRunning(GameCanvas gameCanvas)
	{
		return gameCanvas.running;
	}

	static boolean isLoading(GameCanvas gameCanvas)
	{
		return gameCanvas.loading;
	}

	static byte getState(GameCanvas gameCanvas)
	{
		return gameCanvas.state;
	}

	static byte setState(GameCanvas gameCanvas, byte value)
	{
		gameCanvas.state = value;
		return value;
	}

	static boolean isRenderVisible(GameCanvas gameCanvas)
	{
		return gameCanvas.renderVisible;
	}

	static boolean isPainting(GameCanvas gameCanvas)
	{
		return gameCanvas.painting;
	}

	static boolean isRun(GameCanvas gameCanvas)
	{
		return gameCanvas.run;
	}

	static byte getNextIndex(GameCanvas gameCanvas)
	{
		return gameCanvas.nextIndex;
	}

	static void switchScreen(GameCanvas gameCanvas, byte id)
	{
		gameCanvas.nextScreen(id);
	}

	static boolean setBlocked(GameCanvas gameCanvas, boolean value)
	{
		gameCanvas.blocked = value;
		return value;
	}

	static long setFrameTime(GameCanvas gameCanvas, long value)
	{
		gameCanvas.frameTime = value;
		return value;
	}

	// Advances the current screen, or closes the dialog once it was dismissed
	static void updateScreen(GameCanvas gameCanvas)
	{
		try
		{
			// An open dialog that has not finished keeps the screen from ticking.
			if (gameCanvas.render == null) return;
			if (gameCanvas.state == 3) return;
			if (gameCanvas.run) return;

			if (gameCanvas.dialog != null)
			{
				if (gameCanvas.dialog.finished)
				{
					gameCanvas.dialog.canvas.setPaused(false);
					gameCanvas.dialog = null;
					return;
				}
			} else gameCanvas.render.tick();
		} catch(Exception e) {}
	}

	static long incrementTickCount(GameCanvas gameCanvas)
	{
		// Post-increment, so the caller gets the value before the increment.
		return gameCanvas.tickCount++;
	}

	static long getFrameTime(GameCanvas gameCanvas)
	{
		return gameCanvas.frameTime;
	}

	static long getLastTime(GameCanvas gameCanvas)
	{
		return gameCanvas.lastTime;
	}

	static long resetTickCount(GameCanvas gameCanvas)
	{
		gameCanvas.tickCount = 0;
		return 0;
	}

	static long setLastTime(GameCanvas gameCanvas, long value)
	{
		gameCanvas.lastTime = value;
		return value;
	}

	static byte incrementSeconds(GameCanvas gameCanvas)
	{
		// A byte counter, so after 127 it wraps to -128.
		return gameCanvas.seconds++;
	}
}
