/*
 * Checks that the campaign and scenario buttons each open the tutorial introduction, and that FIRE
 * then starts the level with its map width, starting money and ground drawn.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelStartTest {

	@Test
	public void campaignAndScenarioShowTheirIntroAndOpenTheTutorial() throws Exception {
		// Each pair is a main-menu button id and the intro screen it must open.
		int[][] paths = {{201, 8}, {202, 9}};
		for (int[] path : paths) {
			Phone.startToMenu(false);
			Phone.choose(path[0]);
			assertTrue(Phone.waitForScreen(path[1]));
			Object intro = Phone.get("Railroad", "activeScreen");
			assertEquals("Tutorial", Phone.get(Phone.child(intro, 400), "text"));
			assertTrue(((String) Phone.get(Phone.child(intro, 401), "text")).startsWith("England, 1825."));
			assertNotNull(Phone.child(intro, 742));

			Phone.press(Phone.FIRE);
			assertTrue(Phone.waitFor(20, () -> (Boolean) Phone.get(Phone.level(), "active")));
			// Once the level is active, no menu screen stays open over it.
			assertNull(Phone.get("Railroad", "activeScreen"));
			assertEquals(16, ((Number) Phone.get(Phone.level(), "mapWidth")).intValue());
			assertEquals(100, ((Number) Phone.get(Phone.level(), "money")).intValue());
			assertEquals(0x4C8C3C, Phone.pixel(20, 200)); // the grass of tilegrnd.png, not covered by a shade
		}
	}
}
