import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the built MIDlet suite in MicroEmulator's Headless phone (240x320, in-memory record store),
 * presses its keys and reads the game's state through the MIDlet's own class loader.
 */
final class Phone {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	static final int POUND = '#';

	private Phone() {
	}

	/** Starts ExtendTorpedoMidlet from the jar, as a phone would. */
	static void start() {
		Headless.main(new String[] {"--resizableDevice", "240", "320",
				System.getProperty("midlet.jar", "target/railroad.jar")});
	}

	static Object midlet() {
		return MIDletBridge.getCurrentMIDlet();
	}

	static Class<?> type(String name) throws Exception {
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
			display().keyPressed(key);
			display().keyReleased(key);
			Thread.sleep(150);
		}
	}

	/** Waits up to the given seconds for the condition; false if it never held. */
	static boolean waitFor(double seconds, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + (long) (seconds * 1000);
		while (true) {
			try {
				if (condition.call()) {
					return true;
				}
			} catch (RuntimeException e) {
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(50);
		}
	}

	/** Waits for the screen with the given id to be the current one. */
	static boolean waitForScreen(int id) throws Exception {
		return waitFor(10, () -> screen() == id);
	}
}
