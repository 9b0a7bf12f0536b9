import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MistakeTest {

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
