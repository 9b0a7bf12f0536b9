/*
 * Checks that three refused actions in the tutorial level change nothing: a town-menu button the
 * focus skips, a choice on screen 29 that only shows a message, and a second purchase of an
 * upgrade already bought. Every step drives the game with Phone key presses, waits for the screen
 * it should open, and reads the result by reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MistakesTest {

	/**
	 * Reads the money of the level Phone.level() returns at the time of the call, not a captured
	 * object.
	 */
	private static int money() throws Exception {
		return ((Number) Phone.get(Phone.level(), "money")).intValue();
	}

	@Test
	public void tooLittleMoneyAnUpgradeBoughtTwiceAndADisabledButtonChangeNothing() throws Exception {
		Object level = Phone.startTutorial();
		// Brampton is not connected yet: "buy a train" (511) is disabled, the focus passes it by
		Phone.press('2', Phone.FIRE);
		assertTrue(Phone.waitForScreen(26));
		Object menu = Phone.get("Railroad", "activeScreen");
		assertEquals(0xd000, ((Number) Phone.get(Phone.child(menu, 511), "flags")).intValue() & 0xd000);
		Phone.press(Phone.DOWN, Phone.DOWN);
		assertEquals(512, Phone.focus());
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(Phone.waitFor(10, () -> Phone.get("Railroad", "activeScreen") == null));

		Phone.connectTowns();
		assertEquals(65, money());
		Phone.set(level, "stage", 34);
		Phone.press('2', Phone.FIRE);
		assertTrue(Phone.waitForScreen(26));
		Phone.choose(512);
		assertTrue(Phone.waitForScreen(29));
		// Seven rows down, Fire is refused: screen 29 stays, message widget 2399 appears, money
		// stays 65 and bit 0x80 of objFlags[1] stays clear.
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		assertEquals(29, Phone.screen());
		assertNotNull(Phone.child(Phone.get("Railroad", "activeScreen"), 2399));
		assertEquals(65, money());
		assertEquals(0, ((byte[]) Phone.get(level, "objFlags"))[1] & 0x80);

		Phone.press(Phone.FIRE); // closes the message
		// Seven rows back up, the upgrade goes through and costs 10, so 65 becomes 55.
		Phone.press(Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.FIRE);
		assertTrue(Phone.waitForScreen(26));
		assertEquals(55, money());
		Phone.closeDialogs();
		Phone.choose(512);
		assertTrue(Phone.waitForScreen(29));
		// The same upgrade chosen again: after half a second, screen 29 is still shown and money
		// is still 55.
		Phone.press(Phone.FIRE);
		Thread.sleep(500);
		assertEquals(29, Phone.screen());
		assertEquals(55, money());
	}

	@Test
	public void aTrainCannotBeBoughtWithTooLittleMoney() throws Exception {
		Phone.startToMenu(false);
		Object level = Phone.openFreePlay();
		Phone.set(level, "money", 5);
		Phone.press('1', Phone.FIRE);
		assertTrue(Phone.waitForScreen(26));
		Phone.choose(511);
		Thread.sleep(1500);
		assertTrue(Phone.screen() != 36);
		assertTrue(Phone.get("Train", "first") == null);
	}
}
