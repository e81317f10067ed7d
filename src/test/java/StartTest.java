import org.junit.Assert;
import org.junit.Test;

/** The real MIDlet in MicroEmulator's headless mode, its own loop running, reaches the main menu by keys. */
public class StartTest extends GameTest {

    @Test
    public void midletReachesMainMenu() throws Exception {
        GameMidlet midlet = emulator();
        // started afresh, as MicroEmulator starts it, where other tests ran first
        midlet.pauseApp();
        emptyStore();
        midlet.navigator = null;
        midlet.startApp();
        nav = midlet.navigator;
        // logo, splash, then the sound question
        waitFor(8);
        key(LEFT_SOFT);
        waitFor(9);
        Assert.assertEquals(3, field(nav.current.menu, "rows"));
        key(FIRE);
        waitFor(10);
        // an empty name is not taken
        key(LEFT_SOFT);
        Thread.sleep(200);
        Assert.assertEquals(10, state());
        key('a');
        key(LEFT_SOFT);
        waitFor(0);
        Assert.assertEquals("a", BaseScreen.names[0]);
        Assert.assertTrue(BaseScreen.soundOn);
    }

    private void key(int code) throws Exception {
        nav.keyPressed(code);
        Thread.sleep(60);
        nav.keyReleased(code);
        Thread.sleep(100);
    }

    private void waitFor(int state) throws Exception {
        for (int i = 0; i < 300 && !(nav.current instanceof MainScreen && state() == state); i++)
            Thread.sleep(50);
        Assert.assertEquals(state, state());
    }
}
