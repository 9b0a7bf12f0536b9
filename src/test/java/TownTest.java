/*
 * Walks the tutorial's town menu. It picks the second town from the town list, opens screen 30,
 * switches the unit shown on screen 23 off and on again, and buys an upgrade, checking money and
 * the level's byte arrays after each step.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TownTest {

	private static int get(String field) throws Exception {
		return ((Number) Phone.get(Phone.level(), field)).intValue();
	}

	/**
	 * The index is the selectedRoute that screen 23 reports.
	 */
	private static int unitState(int unit) throws Exception {
		return ((byte[]) Phone.get(Phone.level(), "unitState"))[unit];
	}

	@Test
	public void townListSupplyAndDemandUpgradesAndBuildings() throws Exception {
		Object level = Phone.startTutorial();
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(Phone.waitForScreen(17));
		Phone.choose(384);
		assertTrue(Phone.waitForScreen(27));
		Phone.press(Phone.DOWN, Phone.FIRE);
		assertTrue(Phone.waitForScreen(26));
		// One DOWN then Fire in the list selects index 1.
		assertEquals(1, Phone.getInt("Railroad", "cursorIndex"));

		Phone.choose(513);
		assertTrue(Phone.waitForScreen(30));
		assertTrue(((Number) Phone.get(Phone.get("Railroad", "activeScreen"), "loadCount")).intValue() > 0);
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(Phone.waitForScreen(26));

		Phone.set(level, "stage", 27);
		Phone.choose(514);
		assertTrue(Phone.waitForScreen(25));
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitForScreen(23));
		int unit = ((Number) Phone.get(Phone.get("Railroad", "activeScreen"), "selectedRoute")).intValue();
		assertEquals(2, unitState(unit));
		Phone.choose(600);
		assertTrue(Phone.waitForScreen(23));
		// Choosing 600 moves the unit from state 2 to 0 and takes money from 100 to 60; choosing
		// it again restores state 2 and money returns to 100.
		assertEquals(0, unitState(unit));
		assertEquals(60, get("money"));
		Phone.choose(600);
		assertTrue(Phone.waitForScreen(23));
		assertEquals(2, unitState(unit));
		assertEquals(100, get("money"));

		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(Phone.waitForScreen(25));
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(Phone.waitForScreen(26));
		Phone.set(level, "stage", 34);
		Phone.choose(512);
		assertTrue(Phone.waitForScreen(29));
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitForScreen(26));
		// The upgrade costs 10, taking money from 100 to 90, and sets bit 1 of objFlags[1].
		assertEquals(90, get("money"));
		assertEquals(1, ((byte[]) Phone.get(level, "objFlags"))[1] & 1);
	}
}
