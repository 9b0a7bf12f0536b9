/*
 * Drives the game on an emulated phone to check how the language is chosen: on the first screen,
 * from the options screen, and from a language list narrowed in the JAD. Each test starts the
 * MIDlet, waits for screen numbers and presses keys or chooses widgets by id. It then reads the
 * languageIndex field of Railroad and widget texts to confirm that the index and the translated
 * labels agree.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LanguageTest {

	/**
	 * Both arrays are indexed by languageIndex; the language button 344 must show NAMES and widget
	 * 111 must show BACK for the current index.
	 */
	private static final String[] NAMES = {"English", "Français", "Deutsch", "Español", "Italiano"};
	private static final String[] BACK = {"Back", "Retour", "Zurück", "Atrás", "Indietro"};

	@Test
	public void aLanguagePickedAtStartIsUsedByTheFollowingScreens() throws Exception {
		Phone.startJad(System.getProperty("midlet.jad"));
		assertTrue(Phone.waitForScreen(1));
		// DOWN then FIRE on screen 1 picks the second entry, so index 1 and the French sound label
		// are expected on screen 5.
		Phone.press(Phone.DOWN, Phone.FIRE);
		assertTrue(Phone.waitForScreen(5));
		assertEquals(1, Phone.getInt("Railroad", "languageIndex"));
		assertEquals("Son : activé", Phone.text(180));
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitForScreen(46));
		assertEquals("Quitter", Phone.text(111));
		assertEquals("Campagne", Phone.text(201));
	}

	@Test
	public void theOptionsLanguageButtonCyclesThroughAllFiveLanguages() throws Exception {
		Phone.startToMenu(false);
		Phone.choose(204);
		// Starting from index 0, each choose of 344 advances by one, so after press i the index is
		// i % 5 and the fifth press wraps to 0.
		for (int i = 1; i <= 5; i++) {
			assertTrue(Phone.waitForScreen(10));
			Phone.choose(344);
			assertTrue(Phone.waitForScreen(10));
			assertEquals(i % 5, Phone.getInt("Railroad", "languageIndex"));
			assertEquals(NAMES[i % 5], Phone.text(344));
			assertEquals(BACK[i % 5], Phone.text(111));
		}
		// the language chosen there is the one of the next start
		Phone.choose(344);
		assertTrue(Phone.waitForScreen(10));
		Phone.restart();
		assertTrue(Phone.waitForScreen(5));
		assertEquals(1, Phone.getInt("Railroad", "languageIndex"));
		assertEquals("Son : activé", Phone.text(180));
	}

	@Test
	public void aLanguageLeftOutOfTheLanguageListHasNoButton() throws Exception {
		// With only en and de listed, buttons 170 and 172 stay while 171, 173 and 174 are absent;
		// DOWN then FIRE picks de, which keeps its full-list index 2.
		Phone.startJad(Phone.jad("C2M-LangList: en,fr,de,es,it", "C2M-LangList: en,de"));
		assertTrue(Phone.waitForScreen(1));
		assertNotNull(Phone.text(170));
		assertNotNull(Phone.text(172));
		Object screen = Phone.get("Railroad", "activeScreen");
		for (int id : new int[] {171, 173, 174}) {
			assertNull(Phone.child(screen, id));
		}
		Phone.press(Phone.DOWN, Phone.FIRE);
		assertTrue(Phone.waitForScreen(5));
		assertEquals(2, Phone.getInt("Railroad", "languageIndex"));
	}
}
