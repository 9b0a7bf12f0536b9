/*
 * Shows the advSlip displayable before the Railroad game when its isStartScreen() returns true,
 * and otherwise runs Railroad.startApp directly. originCanvas is the state that startApp and
 * startOriginApp share: it remembers the screen that was current outside advSlip. startOriginApp
 * switches back to that screen, and starts the game first if nothing was recorded.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDletStateChangeException;

public class ExtendTorpedoMidlet extends Railroad {

    AdvertTorpedoLi advSlip = AdvertTorpedoLi.Instance(this);
    Displayable originCanvas = null;

    public ExtendTorpedoMidlet() {
        super();
        originCanvas = Display.getDisplay(this).getCurrent();
    }

    public void destroyApp(boolean flag) {
        super.destroyApp(flag);
    }

    public void pauseApp() {
        super.pauseApp();
    }

    public void startApp() {
        Displayable d = Display.getDisplay(this).getCurrent();

        // If advSlip was the screen current at construction, it counts as already shown, so the
        // game starts at once.
        if (originCanvas == advSlip) {
            superStartApp();
        } else {
            if ((d != null) && (originCanvas == null)) {
                originCanvas = d;
            }
            if (advSlip.isStartScreen()) {
                Display.getDisplay(this).setCurrent(advSlip);
            } else {
                superStartApp();
            }
        }
    }

    public void startOriginApp() {
        if (originCanvas == null) {
            superStartApp();
            Display d = Display.getDisplay(this);
            originCanvas = d.getCurrent();
            // Polls until the current displayable is no longer advSlip, so originCanvas holds the
            // screen that the start call above set.
            while (originCanvas == advSlip) {
                d = Display.getDisplay(this);
                originCanvas = d.getCurrent();
            }
        }
        Display.getDisplay(this).setCurrent(originCanvas);
        if (!originCanvas.isShown()) {
            superStartApp();
        }
    }

    public void destroyOriginApp() {
        destroyApp(true);
    }


    /**
     * Swallows MIDletStateChangeException so that callers which do not declare it can still start
     * the game.
     */
    private void superStartApp() {
        try {
            super.startApp();
        } catch (MIDletStateChangeException e) {
        }
    }
}
