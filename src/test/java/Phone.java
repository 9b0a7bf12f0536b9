import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs the built MIDlet suite in MicroEmulator's Headless phone (240x320, in-memory record store),
 * presses its keys and reads the game's state through the MIDlet's own class loader.
 */
final class Phone {

	/**
	 * Key codes as the emulator's device sends them. Digit keys, '*' and '#' are passed as their
	 * character codes.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	static final int POUND = '#';

	private Phone() {
	}

	/** Starts ExtendTorpedoMidlet from the jar on a new phone, as Headless.main does. */
	static void start() throws Exception {
		start(null, System.getProperty("midlet.jar"));
	}

	/** Starts the MIDlet suite described by a JAD file on a new phone. */
	static void startJad(String jad) throws Exception {
		start(null, jad);
	}

	/** A copy of the built JAD with each pair of strings replaced, naming the jar by its full URL; returns its path. */
	static String jad(String... replacements) throws Exception {
		File jad = File.createTempFile("railroad", ".jad");
		jad.deleteOnExit();
		// The jar URL is made absolute, so the JAD still finds the jar from the temp folder.
		String suite = new String(Files.readAllBytes(new File(System.getProperty("midlet.jad")).toPath()), "UTF-8")
				.replace("MIDlet-Jar-URL: ", "MIDlet-Jar-URL: " + new File(System.getProperty("midlet.jar")).getParentFile().toURI());
		// Replacements are read in pairs. An odd count throws ArrayIndexOutOfBoundsException on
		// the last one.
		for (int i = 0; i < replacements.length; i += 2) {
			suite = suite.replace(replacements[i], replacements[i + 1]);
		}
		Files.write(jad.toPath(), suite.getBytes("UTF-8"));
		return jad.getPath();
	}

	/** Starts the MIDlet again on a new phone that keeps the last one's record stores. */
	static void restart() throws Exception {
		// The same manager is passed on, so records saved before the restart can be read.
		start(MIDletBridge.getRecordStoreManager(), System.getProperty("midlet.jar"));
	}

	private static void start(RecordStoreManager recordStores, String suite) throws Exception {
		// now and then a MIDlet started in the same JVM right after another never leaves its first screen:
		// then it is started once more
		for (int attempt = 0; attempt < 2; attempt++) {
			if (null != midlet()) {
				// end the last phone's MIDlet and its threads before the new one starts
				MIDletBridge.destroyMIDletContext(MIDletBridge.getMIDletContext(MIDletBridge.getCurrentMIDlet()));
			}
			// Headless keeps its Common in a private field. Reflection reaches it without running
			// main.
			Field emulator = Headless.class.getDeclaredField("emulator");
			emulator.setAccessible(true);
			Common common = (Common) emulator.get(new Headless());
			// With the in-memory store, each new phone starts with no records unless a manager is
			// passed in below.
			common.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "--resizableDevice", "240", "320", suite)),
					new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
					J2SEDevice.class);
			if (null != recordStores) {
				common.setRecordStoreManager(recordStores);
			}
			common.initMIDlet(true);
			// Screens 1 to 5 mean the MIDlet got past its start. If both attempts fail, this
			// returns silently and the caller's next wait fails instead.
			if (waitFor(20, () -> screen() >= 1 && screen() <= 5)) {
				return;
			}
		}
	}

	static Object midlet() {
		return MIDletBridge.getCurrentMIDlet();
	}

	static Class<?> type(String name) throws Exception {
		// Game classes must come from the MIDlet's class loader. The test's own loader would give
		// other classes with their own statics.
		return Class.forName(name, true, midlet().getClass().getClassLoader());
	}

	/** A static field of a game class. */
	static Object get(String className, String field) throws Exception {
		Field f = type(className).getDeclaredField(field);
		f.setAccessible(true);
		return f.get(null);
	}

	/** A field of a game object. */
	static Object get(Object target, String field) throws Exception {
		// Superclasses are searched as well, since widget fields may be declared in Widget. The
		// nearest declaration wins.
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(field);
				f.setAccessible(true);
				return f.get(target);
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(field);
	}

	static int getInt(String className, String field) throws Exception {
		return ((Number) get(className, field)).intValue();
	}

	static int screen() throws Exception {
		return getInt("GameScreen", "screen");
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** Presses and releases each key, giving the game time to answer. */
	static void press(int... keys) throws InterruptedException {
		for (int key : keys) {
			// the same display also when this key ends the MIDlet
			DisplayAccess display = display();
			display.keyPressed(key);
			display.keyReleased(key);
			// the emulator's event thread takes keys and calls in turn: when this call runs, the key is handled
			CountDownLatch handled = new CountDownLatch(1);
			display.getDisplay().callSerially(handled::countDown);
			// The await's timeout result is ignored. The pause gives the game loop time for what
			// follows the key.
			handled.await(10, TimeUnit.SECONDS);
			Thread.sleep(150);
		}
	}

	/** Waits up to the given seconds for the condition; false if it never held. */
	static boolean waitFor(double seconds, Callable<Boolean> condition) throws Exception {
		// The deadline is checked after the condition, so the condition is tried at least once
		// even for zero seconds.
		long end = System.currentTimeMillis() + (long) (seconds * 1000);
		while (true) {
			try {
				if (condition.call()) {
					return true;
				}
			} catch (Exception e) {
				// the MIDlet is between two states
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(50);
		}
	}

	/** Waits for the screen with the given id to be the current one and to take keys. */
	static boolean waitForScreen(int id) throws Exception {
		// A screen that is current but not interactive would drop the keys pressed next.
		return waitFor(20, () -> screen() == id && (Boolean) get(get("Railroad", "activeScreen"), "interactive"));
	}

	/** Starts the MIDlet, answers the sound question with the given button and waits for the demo menu. */
	static void startToMenu(boolean sound) throws Exception {
		start();
		if (!waitForScreen(5)) {
			throw new AssertionError("no sound question");
		}
		// 180 answers the sound question with sound on, 181 with sound off.
		choose(sound ? 180 : 181);
		if (!waitForScreen(46)) {
			throw new AssertionError("no demo menu");
		}
	}

	/** The text of a widget on the current screen. */
	static String text(int id) throws Exception {
		return (String) get(child(get("Railroad", "activeScreen"), id), "text");
	}

	/** A string of the current language's table. */
	static String string(int key) throws Exception {
		return (String) type("Widget").getMethod("getString", int.class).invoke(get("Railroad", "stringTable"), key);
	}

	/** The child widget with the given id of a screen (Widget.findChildById), or null. */
	static Object child(Object screen, int id) throws Exception {
		java.lang.reflect.Method m = type("Widget").getDeclaredMethod("findChildById", int.class);
		m.setAccessible(true);
		return m.invoke(screen, id);
	}

	/** The running level (Railroad.viewport). */
	static Object level() throws Exception {
		return get("Railroad", "viewport");
	}

	/** Starts the campaign tutorial from the demo menu and closes its first dialogs (stages 0-4). */
	static Object startTutorial() throws Exception {
		startToMenu(false);
		press(FIRE);
		// The result is ignored. The level wait below catches a missing intro.
		waitForScreen(8);
		press(FIRE);
		if (!waitFor(20, () -> level() != null)) {
			throw new AssertionError("no level");
		}
		closeDialogs();
		return level();
	}

	/** Closes the tutorial's dialogs (Fire once each has opened) until none is left. */
	static void closeDialogs() throws Exception {
		// Each round waits for mode 8 to come back, so every call ends with a 2-second wait that
		// finds no dialog.
		while (waitFor(2, () -> ((Number) get(level(), "mode")).intValue() == 8)) {
			// Fire is pressed only once the dialog has opened fully, which is dialogPhase 6 or
			// more.
			waitFor(5, () -> ((Number) get(level(), "dialogPhase")).intValue() >= 6);
			press(FIRE);
			Thread.sleep(300);
		}
	}

	/** Moves the focus of the current screen down to the button with the given id and presses Fire. */
	static void choose(int id) throws Exception {
		// At most 12 Downs. If the id never gets the focus, Fire still goes to whatever button
		// holds it.
		for (int i = 0; i < 12 && focus() != id; i++) {
			press(DOWN);
		}
		press(FIRE);
	}

	/** The id of the button that has the focus on the current screen. */
	static int focus() throws Exception {
		return ((Number) get(get(get("Railroad", "activeScreen"), "subFocus"), "widgetId")).intValue();
	}

	/** Sets a field of a game object. */
	static void set(Object target, String field, Object value) throws Exception {
		// Only fields declared on the target's own class can be set, unlike get(), which also
		// searches superclasses.
		Field f = target.getClass().getDeclaredField(field);
		f.setAccessible(true);
		f.set(target, value);
	}

	/** From the map at stage 5: town 0 menu -> connect (510) -> StationConnect -> OK -> pay on the map. */
	static void connectTowns() throws Exception {
		press('1', FIRE);
		if (!waitForScreen(26)) {
			throw new AssertionError("no town menu");
		}
		choose(510);
		if (!waitForScreen(28)) {
			throw new AssertionError("no connection list");
		}
		press(FIRE);
		// Fire before the whole route is shown would pay for only part of it (see routeShown).
		if (!waitFor(20, () -> routeShown(level()))) {
			throw new AssertionError("no route preview");
		}
		press(FIRE);
		closeDialogs();
	}

	/**
	 * The level shows the whole planned route: openBuildMenu sets mode 2 before it marks the route (costValue then
	 * holds one tile's cost) and takes the map's timer back after it; Fire before that pays for part of the route.
	 */
	static boolean routeShown(Object level) throws Exception {
		return ((Number) get(level, "mode")).intValue() == 2 && !(Boolean) get(level, "needsInit");
	}

	/** From the demo menu, opens the tutorial level (campaign) and closes its tutorial dialogs until the map takes keys. */
	static Object openLevel() throws Exception {
		press(FIRE);
		if (!waitForScreen(8)) {
			throw new AssertionError("no level intro");
		}
		press(LEFT_SOFT);
		if (!waitFor(20, () -> get("Railroad", "viewport") != null && get("Railroad", "activeScreen") == null)) {
			throw new AssertionError("no level");
		}
		Object level = get("Railroad", "viewport");
		closeDialogs(level);
		return level;
	}

	/** Opens the tutorial level, skips the tutorial and continues from the victory screen on the map, where all is allowed. */
	static Object openFreePlay() throws Exception {
		press(FIRE);
		if (!waitForScreen(8)) {
			throw new AssertionError("no level intro");
		}
		press(LEFT_SOFT);
		if (!waitFor(20, () -> get("Railroad", "viewport") != null && get(get("Railroad", "viewport"), "dialogPanel") != null)) {
			throw new AssertionError("no tutorial dialog");
		}
		Object level = get("Railroad", "viewport");
		// Right soft turns to the skip page (-4) only once the dialog has opened. Fire there
		// confirms the skip.
		waitFor(5, () -> ((Number) get(level, "dialogPhase")).intValue() >= 6);
		press(RIGHT_SOFT);
		waitFor(5, () -> ((Number) get(level, "dialogPage")).intValue() == -4
				&& ((Number) get(level, "dialogPhase")).intValue() >= 6);
		press(FIRE);
		if (!waitForScreen(16)) {
			throw new AssertionError("no victory screen");
		}
		press(LEFT_SOFT);
		if (!waitFor(5, () -> get("Railroad", "activeScreen") == null)) {
			throw new AssertionError("not back on the map");
		}
		return level;
	}

	/** Closes the level's tutorial dialogs with Fire as long as new ones appear. */
	static void closeDialogs(Object level) throws Exception {
		// A shorter wait than closeDialogs(): this one watches dialogPanel, not the level's mode.
		while (waitFor(1.5, () -> get(level, "dialogPanel") != null)) {
			waitFor(5, () -> ((Number) get(level, "dialogPhase")).intValue() >= 6);
			press(FIRE);
			Thread.sleep(300);
		}
	}

	/** The colour of one pixel of the game canvas, painted as the phone paints it. */
	static int pixel(int x, int y) throws Exception {
		Object canvas = get("Railroad", "canvas");
		// Painted into an image the size of the phone's screen. The mask below drops the alpha
		// byte.
		Image image = Image.createImage(240, 320);
		Method paint = canvas.getClass().getDeclaredMethod("paint", Graphics.class);
		paint.setAccessible(true);
		paint.invoke(canvas, image.getGraphics());
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}
}
