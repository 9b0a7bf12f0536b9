/*
 * Starts the MIDlet and checks that Railroad.canvas appears and becomes the display's current
 * screen, and that Railroad.instance is the running MIDlet.
 */
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

public class StartTest {

	@Test
	public void theMidletStartsAndShowsTheGameCanvas() throws Exception {
		Phone.start();
		assertTrue(Phone.waitFor(10, () -> Phone.get("Railroad", "canvas") != null));
		Object canvas = Phone.get("Railroad", "canvas");
		assertTrue(Phone.waitFor(5, () -> Display.getDisplay((MIDlet) Phone.midlet()).getCurrent() == canvas));
		assertSame(Phone.midlet(), Phone.get("Railroad", "instance"));
	}
}
