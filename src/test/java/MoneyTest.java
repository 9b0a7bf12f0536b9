/*
 * Runs the money paths of free play in order: a train bought for 10, two key sequences on screen
 * 37 that add money, a toggle on screen 39 that adds and then takes back 100, and a forced clock
 * step that deducts a rate and the train's upkeep. Each step builds on the money and the train
 * left by the one before, so the steps cannot be reordered.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MoneyTest {

	static int money(Object level) throws Exception {
		return ((Number) Phone.get(level, "money")).intValue();
	}

	@Test
	public void cheatsBondsUpkeepAndTheYearlyStatement() throws Exception {
		Phone.startToMenu(false);
		Object level = Phone.openFreePlay();
		Phone.press('1', Phone.FIRE);
		assertTrue(Phone.waitForScreen(26));
		Phone.choose(511);
		assertTrue(Phone.waitForScreen(36));
		Phone.press(Phone.FIRE, Phone.FIRE);
		assertTrue(Phone.waitForScreen(33));
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(Phone.waitForScreen(31));
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(Phone.waitFor(5, () -> Phone.get("Railroad", "activeScreen") == null));
		// The train cost 10, as TrainTest also checks, which leaves 90.
		assertEquals(90, money(level));

		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(Phone.waitForScreen(17));
		Phone.choose(385);
		assertTrue(Phone.waitForScreen(37));
		Phone.press('1', '1', '1', '9');
		// Each four-key sequence changes money at once: the first adds 100 (90 to 190) and the
		// second adds 500 (190 to 690).
		assertEquals(190, money(level));
		Phone.press('1', '7', '3', '9');
		assertEquals(690, money(level));
		Phone.press(Phone.LEFT_SOFT);
		assertTrue(Phone.waitForScreen(38));
		Phone.press(Phone.LEFT_SOFT);
		assertTrue(Phone.waitForScreen(39));

		Phone.press(Phone.FIRE, Phone.FIRE);
		assertTrue(Phone.waitForScreen(39));
		assertEquals(790, money(level));
		// Read while the toggle is on; the check after the clock step deducts at least this rate.
		int rate = ((int[]) Phone.get(level, "contractBonus"))[0];
		assertTrue(rate > 0);
		Phone.press(Phone.FIRE, Phone.FIRE);
		assertTrue(Phone.waitForScreen(39));
		assertEquals(690, money(level));
		// The second toggle takes the 100 back and resets contractStart[0] to -1; the third adds
		// it again, ending at 790.
		assertEquals(-1, ((int[]) Phone.get(level, "contractStart"))[0]);
		Phone.press(Phone.FIRE, Phone.FIRE);
		assertTrue(Phone.waitForScreen(39));
		assertEquals(790, money(level));

		Phone.choose(774);
		assertTrue(Phone.waitForScreen(17));
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(Phone.waitFor(5, () -> Phone.get("Railroad", "activeScreen") == null));
		// Puts the level clock just before tick 12, so screen 37 opens by itself and tick then
		// reads 12.
		Phone.set(level, "tick", 11);
		Phone.set(level, "elapsedMs", 9600);
		assertTrue(Phone.waitForScreen(37));
		assertEquals(12, ((Number) Phone.get(level, "tick")).intValue());
		int upkeep = ((Number) Phone.get(Phone.get("Train", "first"), "totalCost")).intValue();
		assertTrue(upkeep > 0);
		// At least the rate and the upkeep have been taken from 790; the check uses <= so further
		// deductions do not fail it.
		assertTrue(money(level) <= 790 - rate - upkeep);
		Phone.closeDialogs(level);
		Phone.press(Phone.LEFT_SOFT);
		assertTrue(Phone.waitForScreen(38));
		Phone.press(Phone.LEFT_SOFT);
		assertTrue(Phone.waitForScreen(24));
	}
}
