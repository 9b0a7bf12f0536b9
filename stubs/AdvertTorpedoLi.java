import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the TorpedoLi advertising SDK, which is not to be had.
 * It never has an advert to show, so the game starts straight away.
 */
public class AdvertTorpedoLi extends Canvas {

	public static AdvertTorpedoLi Instance(MIDlet midlet) {
		return new AdvertTorpedoLi();
	}

	public boolean isStartScreen() {
		return false;
	}

	protected void paint(Graphics g) {
	}
}
