/*
 * Exercises the map cursor in the tutorial level: arrow moves, number keys that jump the cursor
 * and camera, and FIRE on a town, an industry, open ground and a train. Each FIRE opens its own
 * screen or mode. The fireOpens helper closes each screen so that the next step starts back on the
 * map.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MapTest {

	/**
	 * Reads a numeric field of the current level object.
	 */
	private static int get(String field) throws Exception {
		return ((Number) Phone.get(Phone.level(), field)).intValue();
	}

	/**
	 * Opens the given screen with FIRE, closes it with the right soft key, then waits until no
	 * screen is active.
	 */
	private static void fireOpens(int screen) throws Exception {
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitForScreen(screen));
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(Phone.waitFor(10, () -> Phone.get("Railroad", "activeScreen") == null));
	}

	@Test
	public void cursorCameraJumpsAndFireOnTownsIndustriesTrainsAndGround() throws Exception {
		Object level = Phone.startTutorial();
		assertEquals(4, get("cursorCol"));
		Phone.press(Phone.RIGHT, Phone.DOWN);
		assertEquals(5, get("cursorCol"));
		assertEquals(6, get("cursorRow"));

		Phone.press('2');
		assertEquals(10, get("cursorCol"));
		assertEquals(5, get("cursorRow"));
		// The camera centres on the cursor: column 10 times 32 px plus 16 px, minus 120, gives
		// viewX 216.
		assertTrue(Phone.waitFor(5, () -> get("viewX") == 10 * 32 + 16 - 120));
		fireOpens(26);
		assertEquals(1, Phone.getInt("Railroad", "cursorIndex"));

		Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
		assertTrue(Phone.waitFor(5, () -> get("viewY") > 100));
		fireOpens(22);
		assertEquals(3, Phone.getInt("Railroad", "cursorIndex"));

		Phone.press(Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.FIRE);
		// FIRE on the ground three columns to the left enters mode 5, and the right soft key
		// returns to mode 0.
		assertEquals(5, get("mode"));
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(0, get("mode"));

		Phone.connectTowns();
		Phone.set(level, "stage", 30);
		// With the towns connected and stage set to 30, the screens are walked from 26 through 36,
		// 33 and 31 and then closed.
		Phone.press('1', Phone.FIRE);
		assertTrue(Phone.waitForScreen(26));
		Phone.choose(511);
		assertTrue(Phone.waitForScreen(36));
		Phone.press(Phone.FIRE);
		Thread.sleep(500);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitForScreen(33));
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(Phone.waitForScreen(31));
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(Phone.waitFor(10, () -> Phone.get("Railroad", "activeScreen") == null));

		// '0' selects Train.first as the selected train, and selectType reaches 3 once the cursor
		// is on it; FIRE then opens screen 31 for that same train.
		Phone.press('0');
		Object train = Phone.get("Train", "first");
		assertSame(train, Phone.get(level, "selectedTrain"));
		assertTrue(Phone.waitFor(5, () -> get("selectType") == 3));
		fireOpens(31);
		assertSame(train, Phone.get("Railroad", "currentTrain"));
	}
}
