import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/** The MIDlet: builds the Navigator, which runs the game, and shows it. */
public final class GameMidlet extends MIDlet {

    public Display iDisplay;
    Navigator navigator;

    protected void startApp() throws MIDletStateChangeException {
        if (navigator == null) {
            iDisplay = Display.getDisplay(this);
            try {
                navigator = new Navigator(this);
            } catch (IOException e) {
                throw new MIDletStateChangeException(e.toString());
            }
        }
        iDisplay.setCurrent(navigator);
        // coming back from pauseApp, where the navigator may stay current and so not be shown again
        navigator.showNotify();
    }

    protected void pauseApp() {
        navigator.hideNotify();
    }

    protected void destroyApp(boolean unconditional) {
        if (navigator != null)
            navigator.close();
    }

    /** Ends the MIDlet, keeping what is to be kept. */
    void exit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
