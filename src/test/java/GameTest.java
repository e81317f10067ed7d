import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import javax.microedition.rms.RecordStore;

import org.junit.Assert;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * Starts the MIDlet once in MicroEmulator's headless mode, then plays fresh games built as the MIDlet
 * builds them, on an empty record store, one tick at a time with key presses.
 */
public abstract class GameTest {

    static final int DOWN = -2, UP = -1, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    Navigator nav;

    static synchronized GameMidlet emulator() throws Exception {
        if (Navigator.midlet == null) {
            Thread t = new Thread(() -> org.microemu.app.Headless.main(new String[] {"--rms", "memory",
                    "--appclassloader", "system", "--propertiesjad", "game.jad", "GameMidlet"}));
            t.setDaemon(true);
            t.start();
            for (int i = 0; i < 300 && (Navigator.midlet == null || Navigator.midlet.navigator == null); i++)
                Thread.sleep(100);
        }
        return Navigator.midlet;
    }

    /** A new game on an empty record store; the MIDlet's own loop is stopped, the test ticks. */
    Navigator newGame() throws Exception {
        emulator().navigator.close();
        emptyStore();
        return restart();
    }

    /** An empty record store and the players' state of a first start. */
    static void emptyStore() {
        try {
            RecordStore.deleteRecordStore("game");
        } catch (Exception e) {
            // none yet
        }
        BaseScreen.names = new String[3];
        BaseScreen.selectedIndex = -1;
        BaseScreen.soundOn = false;
        BaseScreen.options[1] = 0;
    }

    /** The game started again on the same record store. */
    Navigator restart() throws Exception {
        return nav = new Navigator(Navigator.midlet);
    }

    void ticks(int n) throws IOException {
        for (int i = 0; i < n; i++)
            Assert.assertTrue("the game ended", nav.tick());
    }

    void press(int... codes) throws IOException {
        for (int code : codes) {
            nav.keyPressed(code);
            nav.keyReleased(code);
            ticks(1);
        }
    }

    void type(String s) throws IOException {
        for (int i = 0; i < s.length(); i++)
            press(s.charAt(i));
    }

    /** A private field of the current screen. */
    Object field(String name) throws Exception {
        return field(nav.current, name);
    }

    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    int state() throws Exception {
        return (Integer)field("state");
    }

    /** Ticks until the current screen is in the given state, with no phase waiting to run. */
    void until(Class<?> screen, int state) throws Exception {
        for (int i = 0; i < 1000 && !reached(screen, state); i++)
            ticks(1);
        Assert.assertTrue("reached " + screen.getName() + " state " + state, reached(screen, state));
    }

    private boolean reached(Class<?> screen, int state) throws Exception {
        return screen.isInstance(nav.current) && !nav.current.phasePending && state() == state;
    }

    /** From the logo through the sound question and the slot list to the main menu, as player name. */
    void toMainMenu(String name) throws Exception {
        newGame();
        until(MainScreen.class, 8);
        press(RIGHT_SOFT);
        until(MainScreen.class, 9);
        press(FIRE);
        type(name);
        press(LEFT_SOFT);
        until(MainScreen.class, 0);
    }

    /** From the main menu through the level picker into the first open level. */
    void startLevel() throws Exception {
        press(FIRE);
        until(GameScreen.class, 4);
        press(FIRE);
        until(GameScreen.class, 0);
    }

    /** One key press in play, then ticks until nothing moves. */
    void step(int code) throws Exception {
        press(code);
        for (int i = 0; i < 300 && ((Integer)field("editFlags") & 0xf) != 0; i++)
            ticks(1);
    }

    /** Moves the bare cursor to a cell. */
    void moveTo(int col, int row) throws Exception {
        while ((Integer)field("cursorX") / 20 != col)
            step((Integer)field("cursorX") / 20 < col ? RIGHT : LEFT);
        while ((Integer)field("cursorY") / 20 != row)
            step((Integer)field("cursorY") / 20 < row ? DOWN : UP);
    }

    /** Counts the emulated device's vibrations from here on. */
    static int[] countVibrations() {
        Device device = DeviceFactory.getDevice();
        int[] count = {0};
        DeviceFactory.setDevice((Device)Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[] {Device.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("vibrate"))
                        count[0]++;
                    return method.invoke(device, args);
                }));
        return count;
    }
}
