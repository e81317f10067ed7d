/*
 * Drives a running level through its pause menu with simulated keys, checking the state number and
 * game fields after each press. makeAMove leaves exactly one counted move, and pauseRow opens the
 * pause menu and picks a row by DOWN presses from the top. The tests cover continuing, the restart
 * question, options, the level picker, and quitting or hiding the app. Quitting or hiding leaves a
 * saved game in BaseScreen.savedState until it is resumed or discarded.
 */
import org.junit.Assert;
import org.junit.Test;

/** The pause menu, the goal view, and saving and resuming a game. */
public class PauseTest extends GameTest {

    /** Picks up atom 0 and pushes it until one push counts as a move. */
    private void makeAMove() throws Exception {
        byte[][] atoms = (byte[][])field("targets");
        moveTo(atoms[0][0], atoms[0][1]);
        press(FIRE);
        int[] directions = {LEFT, RIGHT, UP, DOWN};
        // Tries left, right, up and down in turn until the move counter leaves 0, so a push that
        // goes nowhere is passed over; if none counts, directions[4] throws and the test fails.
        for (int i = 0; (Integer)field("moves") == 0; i++)
            step(directions[i]);
        press(FIRE);
    }

    /**
     * Assumes the pause menu opens with row 0 selected: pauseRow(4), for example, presses DOWN
     * four times to reach the quit row.
     */
    private void pauseRow(int row) throws Exception {
        press(LEFT_SOFT);
        Assert.assertEquals(1, state());
        for (int i = 0; i < row; i++)
            press(DOWN);
        press(FIRE);
    }

    @Test
    public void continueRestartAndGoalView() throws Exception {
        toMainMenu("ann");
        startLevel();
        makeAMove();
        pauseRow(0);
        Assert.assertEquals(0, state());
        press(RIGHT_SOFT);
        Assert.assertEquals(2, state());
        press(FIRE);
        Assert.assertEquals(0, state());
        // restart asks first; no keeps the game
        pauseRow(1);
        press(RIGHT_SOFT);
        Assert.assertEquals(1, state());
        Assert.assertEquals(1, field("moves"));
        // The pause menu kept row 1 selected, so FIRE asks about restarting again, and the left
        // soft key answers yes, which resets moves to 0.
        press(FIRE, LEFT_SOFT);
        Assert.assertEquals(0, state());
        Assert.assertEquals(0, field("moves"));
    }

    @Test
    public void pickerAndOptionsFromThePauseMenu() throws Exception {
        toMainMenu("ann");
        startLevel();
        pauseRow(3);
        press(RIGHT);
        Assert.assertTrue(BaseScreen.soundOn);
        press(FIRE);
        Assert.assertEquals(1, state());
        Assert.assertEquals(3, nav.current.menu.getSelected());
        press(UP, FIRE, LEFT_SOFT);
        until(GameScreen.class, 4);
    }

    @Test
    public void quitSavesAndResumeRestores() throws Exception {
        toMainMenu("ann");
        startLevel();
        makeAMove();
        ticks(60);
        int elapsed = (Integer)field("elapsed");
        short[][] atoms = (short[][])field("targetPositions");
        int atomX = atoms[0][0];
        pauseRow(4);
        press(LEFT_SOFT);
        until(MainScreen.class, 0);
        Assert.assertNotNull(BaseScreen.savedState);

        // kept across a restart of the game
        restart();
        until(MainScreen.class, 8);
        press(LEFT_SOFT, FIRE);
        until(MainScreen.class, 0);
        // FIRE on main menu row 0 resumes the saved game, which must bring back the recorded
        // moves, elapsed time and atom position and clear savedState.
        press(FIRE);
        until(GameScreen.class, 0);
        Assert.assertEquals(1, field("moves"));
        Assert.assertEquals(elapsed, field("elapsed"));
        Assert.assertEquals(atomX, ((short[][])field("targetPositions"))[0][0]);
        Assert.assertNull(BaseScreen.savedState);
    }

    @Test
    public void newGameAsksToDiscardTheSavedOne() throws Exception {
        toMainMenu("ann");
        startLevel();
        pauseRow(4);
        press(LEFT_SOFT);
        until(MainScreen.class, 0);
        press(DOWN, FIRE);
        Assert.assertEquals(5, state());
        press(RIGHT_SOFT);
        Assert.assertEquals(0, state());
        Assert.assertNotNull(BaseScreen.savedState);
        press(FIRE, LEFT_SOFT);
        until(GameScreen.class, 4);
        Assert.assertNull(BaseScreen.savedState);
    }

    @Test
    public void leavingDuringPlaySavesAndComingBackPauses() throws Exception {
        toMainMenu("ann");
        startLevel();
        nav.hideNotify();
        Assert.assertNotNull(BaseScreen.savedState);
        nav.showNotify();
        nav.close();
        Assert.assertEquals(1, state());
        restart();
        Assert.assertNotNull(BaseScreen.savedState);
    }
}
