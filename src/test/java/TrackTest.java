/*
 * Connects town 0 to object 1 through the town menu's route preview, then lays five tiles by hand
 * to reach object 2. GameLevel.isReachable and money are checked before and after each step.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

public class TrackTest {

	private static int get(String field) throws Exception {
		return ((Number) Phone.get(Phone.level(), field)).intValue();
	}

	private static boolean reachable(int object) throws Exception {
		Method m = Phone.type("GameLevel").getDeclaredMethod("isReachable", int.class);
		m.setAccessible(true);
		return (Boolean) m.invoke(Phone.level(), object);
	}

	@Test
	public void connectTwoTownsFromTheTownMenuAndLayTrackByHand() throws Exception {
		Phone.startTutorial();
		assertTrue(!reachable(1));
		Phone.press('1', Phone.FIRE);
		assertTrue(Phone.waitForScreen(26));
		Phone.choose(510);
		assertTrue(Phone.waitForScreen(28));
		assertEquals(1, Phone.getInt("Railroad", "targetObject"));
		Phone.press(Phone.FIRE);
		// The preview is complete once mode is 2 and costValue is 35; Fire then pays the 35,
		// taking money from 100 to 65.
		assertTrue(Phone.waitFor(10, () -> get("mode") == 2 && get("costValue") == 35));
		assertEquals(100, get("money"));
		Phone.press(Phone.FIRE);
		assertEquals(65, get("money"));
		assertTrue(reachable(1));
		Phone.closeDialogs();

		assertTrue(!reachable(2));
		Phone.press('#');
		// '#' toggles hand laying: mode 3 while it is on, 0 after the second press.
		assertEquals(3, get("mode"));
		// Each DOWN and Fire lays one tile in column 4, rows 6 to 10, at 5 a tile, so money goes
		// from 65 to 40.
		for (int row = 6; row <= 10; row++) {
			Phone.press(Phone.DOWN, Phone.FIRE);
			assertTrue((((int[][]) Phone.get(Phone.level(), "tiles"))[4][row] & 0xf8000) != 0);
		}
		assertEquals(40, get("money"));
		assertTrue(reachable(2));
		Phone.press('#');
		assertEquals(0, get("mode"));
	}
}
