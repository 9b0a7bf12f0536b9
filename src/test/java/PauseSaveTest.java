/*
 * Saves a free-play level after laying one tile, leaves to the demo menu, resumes from there and
 * compares the loaded level's money and stage with the saved one. It then truncates the stored
 * save and checks that resuming shows screen 41 with no level.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseSaveTest {

	@Test
	public void theGameIsSavedLeftAndResumedFromTheMainMenu() throws Exception {
		Phone.startToMenu(false);
		Object level = Phone.openFreePlay();
		// Lays one tile by hand between the two '#' presses; at 5 a tile, as in TrackTest, money
		// goes from 100 to 95.
		Phone.press('1', '#', Phone.DOWN, Phone.FIRE, '#');
		int money = ((Number) Phone.get(level, "money")).intValue();
		assertEquals(95, money);

		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(Phone.waitForScreen(17));
		Phone.choose(381);
		assertTrue(Phone.waitForScreen(24));
		Phone.press(Phone.LEFT_SOFT);
		// Waits for screen 17 to come back with a focused button. choose reads subFocus through
		// focus() without catching, so it would fail on a screen that is still being built.
		assertTrue(Phone.waitFor(20, () -> Phone.screen() == 17
				&& Phone.get(Phone.get("Railroad", "activeScreen"), "subFocus") != null));
		assertTrue(Phone.waitForScreen(17));
		Phone.choose(382);
		assertTrue(Phone.waitForScreen(18));
		Phone.press(Phone.LEFT_SOFT);
		assertTrue(Phone.waitForScreen(46));
		// Leaving the level clears Railroad.viewport, so the level seen after resuming must be a
		// newly loaded object.
		assertNull(Phone.get("Railroad", "viewport"));

		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitForScreen(21));
		Phone.choose(610);
		// the level is Railroad.viewport from early in its constructor: wait for the constructor's last widget
		assertTrue(Phone.waitFor(20, () -> Phone.get("Railroad", "activeScreen") == null
				&& Phone.get(Phone.get("Railroad", "viewport"), "messageBox") != null));
		Object loaded = Phone.get("Railroad", "viewport");
		assertNotSame(level, loaded);
		assertEquals(money, ((Number) Phone.get(loaded, "money")).intValue());
		// The saved level was in free play, which TutorialTest shows runs at stage 40 after the
		// victory screen.
		assertEquals(40, ((Number) Phone.get(loaded, "stage")).intValue());

		// a save cut short after its first 100 bytes cannot be resumed: the error screen instead of a broken level
		RecordStore save = MIDletBridge.getRecordStoreManager().openRecordStore("camp.dat", false);
		// Deletes every record except the first, counting down from the highest id, so the
		// shortened first record is all that is left to load.
		for (int id = save.getNumRecords(); id > 1; id--) {
			save.deleteRecord(id);
		}
		save.setRecord(1, save.getRecord(1), 0, 100);
		save.closeRecordStore();
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(Phone.waitForScreen(17));
		Phone.choose(382);
		assertTrue(Phone.waitForScreen(18));
		Phone.press(Phone.LEFT_SOFT);
		assertTrue(Phone.waitForScreen(46));
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitForScreen(21));
		Phone.choose(610);
		assertTrue(Phone.waitForScreen(41));
		assertNull(Phone.get("Railroad", "viewport"));
	}
}
