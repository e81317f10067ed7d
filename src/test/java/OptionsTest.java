/*
 * Walks the main menu with key presses and checks which state each entry leads to, which entry is
 * selected on return, and that option values survive a restart.
 */
import org.junit.Assert;
import org.junit.Test;

/** The sound question, the options page, help, about and exit from the main menu. */
public class OptionsTest extends GameTest {

    @Test
    public void optionsPageSwitchesAndKeepsValues() throws Exception {
        toMainMenu("ann");
        // the sound question was answered no
        Assert.assertFalse(BaseScreen.soundOn);
        press(DOWN, FIRE);
        Assert.assertEquals(2, state());
        press(RIGHT, DOWN, LEFT);
        Assert.assertTrue(BaseScreen.soundOn);
        Assert.assertEquals(1, BaseScreen.options[1]);
        press(FIRE);
        Assert.assertEquals(0, state());
        Assert.assertEquals(1, nav.current.menu.getSelected());
        restart();
        Assert.assertTrue(BaseScreen.soundOn);
        Assert.assertEquals(1, BaseScreen.options[1]);
    }

    @Test
    public void helpScrollsAndReturnsToItsEntry() throws Exception {
        toMainMenu("ann");
        press(DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
        Assert.assertEquals(1, state());
        // The key is held across ten ticks by releasing it only afterwards, so the held bit stays
        // set and the help text scrolls each tick.
        nav.keyPressed(DOWN);
        ticks(10);
        nav.keyReleased(DOWN);
        int offset = (Integer)field(nav.current.banner, "offset");
        Assert.assertTrue(offset > 0);
        nav.keyPressed(UP);
        ticks(3);
        nav.keyReleased(UP);
        Assert.assertTrue((Integer)field(nav.current.banner, "offset") < offset);
        press(LEFT_SOFT);
        Assert.assertEquals(0, state());
        Assert.assertEquals(5, nav.current.menu.getSelected());
        press(DOWN, FIRE);
        Assert.assertEquals(3, state());
        press(FIRE);
        Assert.assertEquals(6, nav.current.menu.getSelected());
    }

    @Test
    public void exitAsksFirst() throws Exception {
        toMainMenu("ann");
        press(UP);
        // Seven downs after an up reach the exit entry, index 7 as the later assertion shows.
        for (int i = 0; i < 7; i++)
            press(DOWN);
        press(FIRE);
        Assert.assertEquals(4, state());
        press(RIGHT_SOFT);
        Assert.assertEquals(0, state());
        Assert.assertEquals(7, nav.current.menu.getSelected());
        press(FIRE);
        // The soft key is pressed without release and tick() is called directly, since press()
        // asserts that the game goes on; false means the game ends.
        nav.keyPressed(LEFT_SOFT);
        Assert.assertFalse(nav.tick());
    }
}
