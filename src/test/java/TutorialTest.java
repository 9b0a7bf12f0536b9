/*
 * Moves through the tutorial's first stages by meeting their conditions, then skips the rest to
 * reach the victory screen, checking stage and nextDialogId at each point.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TutorialTest {

	static int stage(Object level) throws Exception {
		return ((Number) Phone.get(level, "stage")).intValue();
	}

	@Test
	public void stagesAdvanceOnTheirConditionAndSkippingLeadsToVictory() throws Exception {
		Phone.startToMenu(false);
		Object level = Phone.openLevel();
		assertEquals(5, stage(level));
		// openLevel returns with the dialogs of stages 0 to 4 closed, at stage 5 with dialog 2300
		// next.
		assertEquals(2300, ((Number) Phone.get(level, "nextDialogId")).intValue());
		Phone.press('1', Phone.FIRE);
		assertTrue(Phone.waitForScreen(26));
		Phone.choose(510);
		assertTrue(Phone.waitForScreen(28));
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(5, () -> Phone.routeShown(level)));
		// Left soft on the shown route, instead of Fire, moves the stage to 6 and opens a dialog;
		// closing the dialogs then brings stage 8.
		Phone.press(Phone.LEFT_SOFT);
		assertTrue(Phone.waitFor(5, () -> Phone.get(level, "dialogPanel") != null));
		assertEquals(6, stage(level));
		Phone.closeDialogs(level);
		assertEquals(8, stage(level));
		assertEquals(2301, ((Number) Phone.get(level, "nextDialogId")).intValue());

		// '*' opens a dialog; Right soft pages to page -4, where Left soft leads to the victory
		// screen at stage 40.
		Phone.press('*');
		assertTrue(Phone.waitFor(5, () -> ((Number) Phone.get(level, "dialogPhase")).intValue() >= 6));
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(Phone.waitFor(5, () -> ((Number) Phone.get(level, "dialogPage")).intValue() == -4
				&& ((Number) Phone.get(level, "dialogPhase")).intValue() >= 6));
		Phone.press(Phone.LEFT_SOFT);
		assertTrue(Phone.waitForScreen(16));
		assertEquals(40, stage(level));
		Phone.press(Phone.RIGHT_SOFT);
		// Leaving the victory screen ends the level: the demo menu returns and Railroad.viewport
		// is null.
		assertTrue(Phone.waitForScreen(46));
		assertNull(Phone.get("Railroad", "viewport"));
	}
}
