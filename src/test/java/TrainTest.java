/*
 * Follows one train in free play after the towns are connected. It is bought for 10, given two
 * stops, left to run until it earns, found in the train list, given a new engine and scrapped. The
 * static Train.first is taken as the bought train and is expected to be null again at the end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TrainTest {

	@Test
	public void aTrainIsBoughtRoutedRunsEarnsIsListedReEnginedAndScrapped() throws Exception {
		Phone.startToMenu(false);
		Object level = Phone.openFreePlay();
		Phone.connectTowns();
		int money = ((Number) Phone.get(level, "money")).intValue();

		Phone.press('1', Phone.FIRE);
		assertTrue(Phone.waitForScreen(26));
		Phone.choose(511);
		assertTrue(Phone.waitForScreen(36));
		// Two Fire presses confirm the purchase on screen 36; screen 33 then shows the new train.
		Phone.press(Phone.FIRE, Phone.FIRE);
		assertTrue(Phone.waitForScreen(33));
		Object train = Phone.get("Train", "first");
		assertNotNull(train);
		assertEquals(money - 10, ((Number) Phone.get(level, "money")).intValue());

		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitForScreen(34));
		Phone.press(Phone.FIRE, Phone.RIGHT_SOFT);
		assertTrue(Phone.waitForScreen(33));
		Phone.press(Phone.DOWN, Phone.FIRE);
		assertTrue(Phone.waitForScreen(35));
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitForScreen(34));
		// After the second stop is added, stopCount is 2, the second stop is object 1 and the
		// first cargo slot is not negative.
		assertEquals(2, ((Number) Phone.get(train, "stopCount")).intValue());
		assertEquals(1, ((byte[]) Phone.get(train, "stops"))[1]);
		assertTrue(((byte[][]) Phone.get(train, "cargo"))[0][0] >= 0);
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(Phone.waitForScreen(33));
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(Phone.waitForScreen(31));
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(Phone.waitFor(5, () -> Phone.get("Railroad", "activeScreen") == null));

		int before = ((Number) Phone.get(level, "money")).intValue();
		// Waits up to 30 seconds for the train's first income, then checks that the level's money
		// has risen above its value before the wait.
		assertTrue(Phone.waitFor(30, () -> ((Number) Phone.get(train, "totalIncome")).intValue() > 0));
		assertTrue(((Number) Phone.get(level, "money")).intValue() > before);

		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(Phone.waitForScreen(17));
		Phone.choose(383);
		assertTrue(Phone.waitForScreen(32));
		// The list holds one entry, the only train bought.
		assertEquals(1, ((Number) Phone.get(Phone.get("Railroad", "activeScreen"), "entryCount")).intValue());
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitForScreen(31));
		Phone.choose(502);
		assertTrue(Phone.waitForScreen(36));
		Phone.press(Phone.FIRE, Phone.FIRE);
		assertTrue(Phone.waitForScreen(33));
		// pendingType is no longer negative after the engine purchase on screen 36.
		assertTrue(((Number) Phone.get(train, "pendingType")).intValue() >= 0);
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(Phone.waitForScreen(31));
		// Choosing 503 and then pressing Fire scraps the train and returns to list screen 32, with
		// Train.first back to null.
		Phone.choose(503);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitForScreen(32));
		assertNull(Phone.get("Train", "first"));
	}
}
