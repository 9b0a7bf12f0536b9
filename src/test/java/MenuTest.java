import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {

	@Test
	public void theSoundAnswerLeadsToTheDemoMenuAndIsReadBackOnTheNextStart() throws Exception {
		Phone.start();
		assertTrue(Phone.waitForScreen(5));
		assertEquals(0, Phone.getInt("Railroad", "saveFlag"));
		Phone.press(Phone.DOWN, Phone.FIRE);
		assertTrue(Phone.waitForScreen(46));
		assertEquals(0, Phone.getInt("Railroad", "soundOn"));

		Phone.restart();
		assertTrue(Phone.waitForScreen(5));
		assertEquals(1, Phone.getInt("Railroad", "saveFlag"));
		assertEquals(0, Phone.getInt("Railroad", "soundOn"));
		assertEquals(0, Phone.getInt("Railroad", "musicOn"));
	}
}
