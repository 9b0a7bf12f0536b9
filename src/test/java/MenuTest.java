/*
 * Covers the main menu of the demo and the screens reached from it: the sound question at start,
 * options saved across restarts, help topics, the about text, exit, the buy and more-games
 * screens, and the more-games label fallback. Tests move by pressing keys or choosing widget ids.
 * Expected texts mostly come from Phone.string lookups into the string table rather than literals.
 * Restarts check which choices were stored and read back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {

	/* buttons of the demo main menu */
	private static final int HELP = 203, OPTIONS = 204, ABOUT = 205, EXIT = 206, MORE_GAMES = 207, BUY = 211;

	@Test
	public void theSoundAnswerLeadsToTheDemoMenuAndIsReadBackOnTheNextStart() throws Exception {
		Phone.start();
		// Splash screens 2, 3 and 4 must show in that order before the sound question on screen 5.
		for (int splash : new int[] {2, 3, 4}) {
			assertTrue(Phone.waitFor(10, () -> Phone.screen() == splash));
		}
		assertTrue(Phone.waitForScreen(5));
		// On a first start soundChosen is 0; the restart below expects it to be 1 once the
		// question has been answered.
		assertEquals(0, Phone.getInt("Railroad", "soundChosen"));
		Phone.press(Phone.DOWN, Phone.FIRE);
		assertTrue(Phone.waitForScreen(46));
		assertEquals(0, Phone.getInt("Railroad", "soundOn"));
		// inside the first two buttons (y 72 and 98), left of their labels: the focused one is drawn apart
		int focused = Phone.pixel(46, 76), other = Phone.pixel(46, 102);
		// The pixel left of the labels differs between the focused and the unfocused button; after
		// DOWN the two colours swap, which shows that focus moved to the second button.
		assertNotEquals(focused, other);
		Phone.press(Phone.DOWN);
		assertTrue(Phone.waitFor(5, () -> Phone.pixel(46, 102) == focused));
		assertEquals(other, Phone.pixel(46, 76));

		Phone.restart();
		assertTrue(Phone.waitForScreen(5));
		assertEquals(1, Phone.getInt("Railroad", "soundChosen"));
		assertEquals(0, Phone.getInt("Railroad", "soundOn"));
		assertEquals(0, Phone.getInt("Railroad", "musicOn"));
	}

	@Test
	public void optionsChangeSoundMusicAndDifficultyAndSaveThem() throws Exception {
		Phone.startToMenu(false);
		Phone.choose(OPTIONS);
		assertTrue(Phone.waitForScreen(10));
		// The difficulty label starts as string 41; one choose of 343 gives difficulty 2 with
		// string 42, and FIRE on the still-focused button then moves it to 0.
		assertEquals(Phone.string(41), Phone.text(343));
		Phone.choose(341);
		Phone.choose(342);
		Phone.choose(343);
		assertEquals(1, Phone.getInt("Railroad", "soundOn"));
		assertEquals(1, Phone.getInt("Railroad", "musicOn"));
		assertEquals(2, Phone.getInt("Railroad", "difficulty"));
		assertEquals(Phone.string(11), Phone.text(341));
		assertEquals(Phone.string(42), Phone.text(343));
		Phone.press(Phone.FIRE);
		assertEquals(0, Phone.getInt("Railroad", "difficulty"));
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(Phone.waitForScreen(46));

		// The restart checks that sound, music and difficulty were all stored.
		Phone.restart();
		assertTrue(Phone.waitForScreen(5));
		assertEquals(1, Phone.getInt("Railroad", "soundOn"));
		assertEquals(1, Phone.getInt("Railroad", "musicOn"));
		assertEquals(0, Phone.getInt("Railroad", "difficulty"));
	}

	@Test
	public void eachHelpTopicOpensItsTextAndBackReturnsToTheHelpMenu() throws Exception {
		Phone.startToMenu(false);
		Phone.choose(HELP);
		assertTrue(Phone.waitForScreen(13));
		// Each topic button's id is also the string id of its title; its body is the string 6
		// higher, so 1424 gives 1430.
		int[] topics = {1412, 1413, 1414, 1415, 1416, 1417, 1424, 1428};
		for (int i = 0; i < topics.length; i++) {
			Phone.choose(topics[i]);
			assertTrue(Phone.waitForScreen(14));
			assertEquals(Phone.string(topics[i]), Phone.text(412));
			assertEquals(Phone.string(1418 + topics[i] - 1412), Phone.text(413));
			Phone.press(Phone.RIGHT_SOFT);
			// Back from a topic returns to screen 48, not to the first help screen 13.
			assertTrue(Phone.waitForScreen(48));
		}
		Phone.choose(2429);
		assertTrue(Phone.waitForScreen(49));
		assertEquals(Phone.string(2434), Phone.text(212));
	}

	@Test
	public void aboutShowsTheNameVendorAndVersionFromTheManifest() throws Exception {
		Phone.startToMenu(false);
		Phone.choose(ABOUT);
		assertTrue(Phone.waitForScreen(20));
		String about = Phone.text(412);
		// The about text must begin with the game name and string 2426, contain the vendor and end
		// with the version.
		assertTrue(about, about.startsWith("Railroad Tycoon\n" + Phone.string(2426)));
		assertTrue(about, about.contains("Railroad Developers"));
		assertTrue(about, about.endsWith("1.0.0"));
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(Phone.waitForScreen(46));
	}

	@Test
	public void exitAsksThenShowsTheClosingSplashAndEndsTheMidlet() throws Exception {
		Phone.startToMenu(false);
		Object midlet = Phone.midlet();
		Phone.choose(EXIT);
		// Screen 19 asks for confirmation; LEFT_SOFT confirms, the closing splash 43 shows, and
		// then a new midlet object replaces the old one.
		assertTrue(Phone.waitForScreen(19));
		Phone.press(Phone.LEFT_SOFT);
		assertTrue(Phone.waitFor(10, () -> Phone.screen() == 43));
		assertTrue(Phone.waitFor(10, () -> Phone.midlet() != midlet));
	}

	@Test
	public void backOrAnUnusedKeyOnAMenuDoesNoHarm() throws Exception {
		Phone.startToMenu(false);
		// '#' and '9' do nothing on screen 46; RIGHT_SOFT there opens the exit question, whose own
		// RIGHT_SOFT returns to the menu.
		Phone.press('#', '9');
		assertEquals(46, Phone.screen());
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(Phone.waitForScreen(19));
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(Phone.waitForScreen(46));
		Phone.choose(OPTIONS);
		assertTrue(Phone.waitForScreen(10));
		// On the options screen '#' changes nothing and RIGHT_SOFT goes back with sound still off.
		Phone.press('#', Phone.RIGHT_SOFT);
		assertTrue(Phone.waitForScreen(46));
		assertEquals(0, Phone.getInt("Railroad", "soundOn"));
	}

	@Test
	public void buyAndMoreGamesScreensShowAndTheirKeysDoWhatTheySayWhileTheGameStaysTheDemo() throws Exception {
		// Started this way, BUY opens screen 50 with string 2432; after a JAD start through the
		// language screen, it opens screen 47 with string 2428 while the demo flag stays true.
		Phone.start();
		assertTrue(Phone.waitForScreen(5));
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitForScreen(46));
		Phone.choose(BUY);
		assertTrue(Phone.waitForScreen(50));
		assertEquals(Phone.string(2432), Phone.text(414));

		Phone.startJad(System.getProperty("midlet.jad"));
		assertTrue(Phone.waitForScreen(1));
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitForScreen(5));
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitForScreen(46));
		Phone.choose(MORE_GAMES);
		assertTrue(Phone.waitForScreen(45));
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(Phone.waitForScreen(46));
		Phone.choose(BUY);
		assertTrue(Phone.waitForScreen(47));
		assertEquals(Phone.string(2428), Phone.text(414));
		assertTrue((Boolean) Phone.get("GameScreen", "demo"));
		Object midlet = Phone.midlet();
		Phone.press(Phone.LEFT_SOFT);
		// LEFT_SOFT on screen 47 ends the midlet, and the test then reads the upgradeUrl static
		// field of its superclass.
		assertTrue(Phone.waitFor(10, () -> Phone.midlet() != midlet));
		assertEquals("http://localhost/", midlet.getClass().getSuperclass().getField("upgradeUrl").get(null));
	}

	@Test
	public void moreGamesTakesItsLabelFromTheStringTableWhenTheJadHasNoneForTheLanguage() throws Exception {
		// Renaming the JAD key leaves no French label, so button 207 falls back to string 46.
		Phone.startJad(Phone.jad("C2M-Label-fr-FR", "X-Label-fr-FR"));
		assertTrue(Phone.waitForScreen(1));
		Phone.press(Phone.DOWN, Phone.FIRE);
		assertTrue(Phone.waitForScreen(5));
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitForScreen(46));
		assertEquals(Phone.string(46), Phone.text(MORE_GAMES));
	}
}
