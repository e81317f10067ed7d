/*
 * Checks the level picker, GameScreen state 4, reached from the main menu: which level it opens
 * on, sliding left and right with wrap-around, refusing a locked level, and the quit question
 * behind the right soft key.
 */
import org.junit.Assert;
import org.junit.Test;

/** The level picker: where it opens, sliding between levels, locked levels and quitting. */
public class PickerTest extends GameTest {

    private void slide(int code) throws Exception {
        press(code);
        // Waits while bit 0 or 1 of stateFlags is set, giving up after 200 ticks so a flag that
        // never clears cannot hang the test.
        for (int i = 0; i < 200 && ((Integer)field("stateFlags") & 3) != 0; i++)
            ticks(1);
    }

    @Test
    public void opensOnTheFirstOpenUnsolvedLevelAndWraps() throws Exception {
        toMainMenu("ann");
        BaseScreen.levelRecords[0][3] = 2;
        BaseScreen.levelRecords[1][3] = 1;
        press(FIRE);
        until(GameScreen.class, 4);
        Assert.assertEquals(1, field("level"));
        slide(LEFT);
        slide(LEFT);
        // From level 1, two left slides pass level 0 and wrap round to 29.
        Assert.assertEquals(29, field("level"));
        slide(RIGHT);
        Assert.assertEquals(0, field("level"));
    }

    @Test
    public void lockedLevelDoesNotStartAndQuitAsks() throws Exception {
        toMainMenu("ann");
        press(FIRE);
        until(GameScreen.class, 4);
        slide(RIGHT);
        int[] vibrations = countVibrations();
        press(FIRE);
        Assert.assertEquals(4, state());
        Assert.assertFalse(nav.current.phasePending);
        Assert.assertEquals(0, vibrations[0]);
        BaseScreen.options[1] = 1;
        press(FIRE);
        Assert.assertEquals(1, vibrations[0]);
        press(RIGHT_SOFT);
        Assert.assertEquals(0x20, (Integer)field("stateFlags") & 0x20);
        press(RIGHT_SOFT);
        Assert.assertEquals(0, (Integer)field("stateFlags") & 0x20);
        press(RIGHT_SOFT, LEFT_SOFT);
        until(MainScreen.class, 0);
    }
}
