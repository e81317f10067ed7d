import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runs the game: the loop at 25 ticks a second, the key state the screens read, the two screens (0 the
 * game, 1 the title screen) and the switch between them. Screens draw into one 352x416 buffer that
 * keeps what they drew from one tick to the next.
 */
public final class Navigator extends Canvas implements Runnable {

    public static GameMidlet midlet;
    private final BaseScreen[] screens = new BaseScreen[2];
    BaseScreen current;
    private final Image buffer = Image.createImage(352, 416);
    private final Graphics graphics = buffer.getGraphics();
    private Thread loop;
    // key events since the last tick
    private int pressedKeys;
    private int softKey;
    private int typed;

    public Navigator(GameMidlet owner) throws IOException {
        midlet = owner;
        setFullScreenMode(true);
        BaseScreen.loadShared();
        screens[0] = new GameScreen(this);
        screens[1] = new MainScreen(this);
        // the title screen starts with the logo
        current = screens[1];
        current.start(1, 0);
    }

    /** Shows screen, handing phase and mode to its start(). */
    public void switchTo(int screen, int phase, int mode) {
        current = screens[screen];
        current.start(phase, mode);
    }

    public void run() {
        while (loop == Thread.currentThread()) {
            long start = System.currentTimeMillis();
            try {
                if (!tick()) {
                    loop = null;
                    midlet.exit();
                    return;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            long wait = 40 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 1 ? wait : 1);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** One tick: the phase a screen asked for, or its update; then its drawing. False when the game ends. */
    boolean tick() throws IOException {
        synchronized (this) {
            BaseScreen.pressed = pressedKeys;
            BaseScreen.keys = BaseScreen.held | pressedKeys | (pressedKeys != 0 ? 0x40000000 : 0);
            BaseScreen.softKey = softKey;
            BaseScreen.typed = typed;
            pressedKeys = softKey = typed = 0;
        }
        BaseScreen screen = current;
        if (screen.phasePending) {
            if (screen.phaseHint) {
                graphics.setClip(0, 0, 352, 416);
                graphics.drawImage(BaseScreen.hintImage, (352 - BaseScreen.hintImage.getWidth()) / 2 + BaseScreen.animator.offset(),
                        BaseScreen.hintY, Graphics.TOP | Graphics.LEFT);
                repaint();
                serviceRepaints();
            }
            screen.phasePending = false;
            screen.initState();
            // phases run where play moves on: what was won or changed is kept from here
            BaseScreen.store();
        } else if (!screen.update()) {
            return false;
        }
        // a screen that has just been switched to draws once its phase has run
        if (!current.phasePending)
            current.paint(graphics);
        repaint();
        serviceRepaints();
        return true;
    }

    protected void paint(Graphics g) {
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected void keyPressed(int code) {
        key(code, true);
    }

    protected void keyReleased(int code) {
        key(code, false);
    }

    private synchronized void key(int code, boolean down) {
        if (code == -6 || code == -7) {
            if (down)
                softKey = code == -6 ? 1 : 2;
            return;
        }
        // keys that send a character type it; the others are game keys
        if (code >= ' ') {
            if (down)
                typed = code;
            return;
        }
        int bit;
        switch (getGameAction(code)) {
        case DOWN:
            bit = 1;
            break;
        case UP:
            bit = 2;
            break;
        case LEFT:
            bit = 4;
            break;
        case RIGHT:
            bit = 8;
            break;
        case FIRE:
            bit = 16;
            break;
        default:
            return;
        }
        if (down) {
            pressedKeys |= bit;
            BaseScreen.held |= bit;
        } else {
            BaseScreen.held &= ~bit;
        }
    }

    protected void showNotify() {
        BaseScreen.pauseFlags &= ~1;
        // the game goes on in memory, so the save made when it was hidden is not needed
        if (current == screens[0] && !current.phasePending)
            BaseScreen.savedState = null;
        current.show();
        synchronized (this) {
            if (loop == null) {
                loop = new Thread(this);
                loop.start();
            }
        }
    }

    protected void hideNotify() {
        close();
        BaseScreen.pauseFlags |= 1;
    }

    /** Stops the loop and keeps the game to resume and the players' progress. */
    void close() {
        Thread t = loop;
        loop = null;
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join();
            } catch (InterruptedException e) {
                // stopping anyway
            }
        }
        current.saveState();
        BaseScreen.store();
    }
}
