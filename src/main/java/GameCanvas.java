import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Main game canvas class that handles rendering, input handling, and game loop management.
 */
public final class GameCanvas extends Canvas implements Runnable {
	public Railroad  railroad;
	public static boolean running = true;
	public static boolean repaintEnabled = false;

	private Timer timer; // General purpose timer for repainting
	// Game state variables
	private static boolean  paused = false;
	private static long pauseStartTime;
	public long lastPaintTime;

	// Progress bar variables
	public int progress = 0;
	public int progressTotal = 1;
	private boolean wrongOrientation = false;

	// Timer handling arrays
	private final static int MAX_TIMERS = 8;
	private static int curTimers = 0;
	private static int[] timerDeltas = new int[MAX_TIMERS];
	private static long[] timesRegistered = new long[MAX_TIMERS];
	private static long[] timesPaused = new long[MAX_TIMERS];
	private static Widget[] objects = new Widget[MAX_TIMERS];

	/**
	 * Pauses all game timers
	 */
	public static void pauseTimers() {
		// A repeated pause is ignored, so the time of the first pause is kept.
		if (false == paused) {
			paused = true;
			pauseStartTime = System.currentTimeMillis();
			for (int i = 0; i < curTimers; i++) {
				// This stores how long each timer had run at the moment of the pause. For example,
				// registered at 1000 and paused at 1300 gives 300.
				timesPaused[i] = pauseStartTime - timesRegistered[i];
				if (timesPaused[i] < 0) {
					timesPaused[i] = 0;
				}
			}
			// The pause event is sent only after the timers are frozen.
			Widget.dispatchEvent(null, 274, 0, 0);
		}
	}

	/**
	 * Resumes all game timers
	 */
	public static void resumeTimers() {
		if (true == paused) {
			paused = false;
			Widget.dispatchEvent(null, 275, 0, 0);
			pauseStartTime = System.currentTimeMillis();
			for (int i = 0; i < curTimers; i++) {
				// This rebases the timers so paused time never counts. Resuming at 5000 with 300
				// stored gives a base of 4700.
				timesRegistered[i] = pauseStartTime - timesPaused[i];
				timesPaused[i] = 0;
			}
		}
	}

	/**
	 * Called when the canvas is hidden
	 */
	protected final void hideNotify() {
		pauseTimers();
	}

	/**
	 * Called when the canvas becomes visible
	 */
	protected final void showNotify() {
		resumeTimers();
	}

	/**
	 * Constructor initializes the game canvas
	 * @param p Reference to the main Railroad game class
	 */
	GameCanvas(Railroad p) {
		this.setFullScreenMode(true);
		railroad = p;
		timer = new Timer();
		// This fires every 40 ms. RuntimeExceptions are swallowed because a java.util.Timer stops
		// for good once a task throws.
		TimerTask task = new TimerTask() {
			private final GameCanvas panel;
			{
				panel = GameCanvas.this;
			}
			public final void run() {
				try {
					// process timers
					GameCanvas.tickTimers();
					if(GameCanvas.repaintEnabled) {
						// repaint canvas
						panel.repaint();
					}
				} catch(RuntimeException runtimeexception) {
					// ignore
				}
			}

		};
		timer.schedule(task, 40L, 40L);
		lastPaintTime = System.currentTimeMillis();
		try {
			// This thread runs the repaint watchdog in run().
			Thread thread = new Thread(this);
			thread.start();
		} catch (Exception e) {
		}
	}

	/**
	 * Updates progress bar
	 */
	public final void refresh() {
		progress++;
		repaint(0, 0, getWidth(), getHeight());
		// serviceRepaints forces the progress frame to paint before refresh returns.
		serviceRepaints();
	}

	/**
	 * Draws the progress bar during loading
	 * @param g Graphics object to draw with
	 */
	private void drawProgressBar(Graphics g) {
		if(true == Railroad.drawBackground(g)) {
			return;
		}
		int progressBarY = getHeight() - 4;
		// progressTotal must not be 0. With width 240 the inner bar is 226 wide, so 3 of 10 gives
		// 67; values past the total are clamped.
		int progressBarWidth = ((getWidth() - 14) * progress / progressTotal);
		if(progressBarWidth > getWidth() - 14) {
			progressBarWidth = getWidth() - 14;
		}
		// Draw progress bar background
		g.setColor(0x000000);
		g.setClip(5, progressBarY - 10, getWidth() - 10, 10);
		g.fillRect(5, progressBarY - 10, getWidth() - 10, 10);
		// Draw progress bar white background
		g.setColor(0xffffff);
		g.fillRect(7, progressBarY - 8, getWidth() - 14, 6);
		// Draw progress bar red bar
		g.setColor(0xff0000);
		g.fillRect(7, progressBarY - 8, progressBarWidth, 6);
	}

	/**
	 * Background loop that repaints when nothing has been painted for two seconds
	 */
	public final void run() {
		while(running) {
			synchronized(this) {
				// Every 500 ms, this repaints if nothing has painted for over 2 s. It does nothing
				// while paused or when resumeAfterPaintGap is set.
				if((!Railroad.resumeAfterPaintGap) && (!paused) && ((System.currentTimeMillis() - lastPaintTime) > 2000)) {
					repaint();
				}
			}
			try {
				Thread.sleep(500);
			} catch(Exception exception) {
			}
		}
	}

	/**
	 * Main painting method, handles all drawing operations
	 * @param g Graphics object to draw with
	 */
	public final void paint(Graphics g) {
		// A long gap between paints is treated as hide then show. Both run at the same instant, so
		// the timer bases come out unchanged and only the pause and resume events are sent.
		if((Railroad.resumeAfterPaintGap) && (!paused) && ((System.currentTimeMillis() - lastPaintTime) > Railroad.paintGapMs)) {
			hideNotify();
			showNotify();
		}
		if(Railroad.checkOrientation) {
			wrongOrientation = false;
			if(Railroad.portraitOnly) {
				if(getWidth() > getHeight()) {
					wrongOrientation = true;
				}
			} else if(Railroad.landscapeOnly) {
				if(getWidth() < getHeight()) {
					wrongOrientation = true;
				}
			}
			if(wrongOrientation) {
				g.setClip(0, 0, getWidth(), getHeight());
				g.setColor(0x000000);
				g.fillRect(0, 0, getWidth(), getHeight());
				g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
				g.setColor(0xffffff);
				g.drawString("Please Reorientate Handset Screen", 4, (getHeight() >> 1) - 40, Graphics.TOP | Graphics.LEFT);
				g.drawString("Réorientez l’écran s’il vous plaît", 4, (getHeight() >> 1) - 20, Graphics.TOP | Graphics.LEFT);
				g.drawString("Riposiziona Schermo", 4, (getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
				g.drawString("Bitte richte Display neu aus", 4, (getHeight() >> 1) + 20, Graphics.TOP | Graphics.LEFT);
				g.drawString("Reorienta la pantalla del móvil", 4, (getHeight() >> 1) + 40, Graphics.TOP | Graphics.LEFT);
				return;
			}
		}
		try {
			if (progress > 0) {
				drawProgressBar(g);
			} else {
				Widget.paintAll(g);
			}
			// This updates only after a paint that did not throw, so a failed paint lets the
			// watchdog try again.
			lastPaintTime = System.currentTimeMillis();
		} catch(RuntimeException runtimeexception) {
		}
	}

	/**
	 * Handles key press events
	 * @param keyPressed The key that was pressed
	 */
	protected final void keyPressed(int keyPressed) {
		// Presses are ignored while the orientation message shows; keyRepeated has no such check.
		if (wrongOrientation) return;
		// Configured keys are checked before the fixed codes. 513 is a press, 517 the right soft
		// key and 518 the left soft key.
		if (Railroad.fireKey == keyPressed) {
			Widget.dispatchEvent(null, 513, Canvas.FIRE, keyPressed);
		} else if (Railroad.rightSoftKey == keyPressed) {
			Widget.dispatchEvent(null, 517, 0, 0);
		} else if (Railroad.leftSoftKey == keyPressed) {
			Widget.dispatchEvent(null, 518, 0, 0);
		} else if (Canvas.KEY_STAR == keyPressed) {
			Widget.dispatchEvent(null, 513, Canvas.KEY_STAR, keyPressed);
		} else if (Railroad.customKeys) {
			int key = 0;
			if (Railroad.upKey == keyPressed) {
				key = Canvas.UP;
			} else if (Railroad.downKey == keyPressed) {
				key = Canvas.DOWN;
			} else if (Railroad.leftKey == keyPressed) {
				key = Canvas.LEFT;
			} else if (Railroad.rightKey == keyPressed) {
				key = Canvas.RIGHT;
			} else {
				// getGameAction returns 0 for keys with no action, and then the raw key code is
				// sent instead.
				key = getGameAction(keyPressed);
				if (0 == key) { key = keyPressed; }
			}
			Widget.dispatchEvent(null, 513, key, keyPressed);
		} else if (keyPressed == -5) {
			// Common select key code
			Widget.dispatchEvent(null, 513, Canvas.FIRE, keyPressed);
		} else if (keyPressed == -6) {
			// Common left soft key code
			Widget.dispatchEvent(null, 518, 0, 0);
		} else if (keyPressed == -7) {
			// Common right soft key code
			Widget.dispatchEvent(null, 517, 0, 0);
		} else if (Canvas.KEY_STAR == keyPressed) {
			Widget.dispatchEvent(null, 513, Canvas.KEY_STAR, keyPressed);
		} else {
			int key = getGameAction(keyPressed);
			if (0 == key) {
				key = keyPressed;
			}
			Widget.dispatchEvent(null, 513, key, keyPressed);
		}
	} 

	/**
	 * Handles key release events
	 * @param keyPressed The key that was released
	 */
	protected final void keyReleased(int keyPressed) {
		if (wrongOrientation) return;
		int key = getGameAction(keyPressed);
		if (0 == key) {
			key = keyPressed;
		}
		Widget.dispatchEvent(null, 514, key, keyPressed);
	}

	/**
	 * Handles key repeat events
	 * @param keyPressed The key that was pressed and held
	 */
	protected final void keyRepeated(int keyPressed) {
		int key = getGameAction(keyPressed);
		if (0 == key) {
			key = keyPressed;
		}
		Widget.dispatchEvent(null, 515, key, keyPressed);
	}

	/**
	 * Asks the main game class to quit
	 */
	public final void stopGame() {
		railroad.quit();
	}

	/**
	 * Adds a timer that will update an object with scroll at regular intervals
	 * @param listener Reference to object that will receive the update
	 * @param deltaMs Time interval in milliseconds
	 */
	public static void addTimer(Widget listener, int deltaMs) {
		// A registration is silently dropped when all eight slots are in use.
		if (curTimers >= MAX_TIMERS) return;
		timesRegistered[curTimers] = System.currentTimeMillis();
		timerDeltas[curTimers] = deltaMs;
		objects[curTimers] = listener;
		timesPaused[curTimers] = 0;
		curTimers++;
	}

	/**
	 * Checks all timers and fires events for those that are due
	 */
	private static void fireDueTimers() {
		if (0 == curTimers) return;
		if (true == paused) return;
		long timeDiff;
		long currentTime = System.currentTimeMillis();
		for (int i = 0; i < curTimers; i++) {
			// A timer is due only when elapsed time strictly exceeds its interval. The listener
			// gets the real elapsed time, and the base resets to now so lateness does not carry
			// over.
			if ((timeDiff = (currentTime - timesRegistered[i])) > timerDeltas[i]) {
				objects[i].updateScroll((int)timeDiff, timerDeltas[i]);
				timesRegistered[i] = currentTime;
			} else if (timeDiff < 0) {
				timesRegistered[i] = currentTime;
			}
		}
	}

	/**
	 * Removes a timer associated with the given object
	 * @param ptr The object whose timer should be removed
	 */
	public static void removeTimer(Widget ptr) {
		for (int i = 0; i < curTimers; i++) {
			if (objects[i] == ptr) {
				// Later entries shift down and i-- rechecks the same slot, so every registration
				// of this widget is removed.
				int delta = curTimers - (i + 1);
				if (delta > 0) {
					System.arraycopy(timerDeltas, i + 1, timerDeltas, i, delta);
					System.arraycopy(timesRegistered, i + 1, timesRegistered, i, delta);
					System.arraycopy(timesPaused, i + 1, timesPaused, i, delta);
					System.arraycopy(objects, i + 1, objects, i, delta);
				}
				i--;
				curTimers--;
			}
		}
	}

	static void tickTimers() {
		fireDueTimers();
	}
}
