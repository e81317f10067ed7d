/*
 * Replays levels through the shared harness: a solution string is pressed key by key, then the
 * tests read the screen's private fields and the static level records and score to check what
 * solving in time, finishing late, or picking up with sound off and on left behind.
 */
import java.lang.reflect.Field;

import org.junit.Assert;
import org.junit.Test;

/** Playing a level through key presses: solving it in time, finishing late, and the results. */
public class LevelTest extends GameTest {

    // a solution of level 1: cursor moves and pushes, F picks up or drops
    static final String LEVEL_1 = "LLLLUUFDR";

    void play(String keys) throws Exception {
        for (int i = 0; i < keys.length(); i++)
            step(keys.charAt(i) == 'F' ? FIRE : GameTest.class.getDeclaredField(name(keys.charAt(i))).getInt(null));
    }

    private static String name(char key) {
        return key == 'L' ? "LEFT" : key == 'R' ? "RIGHT" : key == 'U' ? "UP" : "DOWN";
    }

    @Test
    public void solvedInTimeOpensTheNextLevel() throws Exception {
        toMainMenu("ann");
        startLevel();
        play(LEVEL_1);
        Assert.assertEquals(3, state());
        // the message, then the tally
        for (int i = 0; i < 400 && ((Integer)field("stateFlags") & 1) != 0; i++)
            ticks(1);
        ticks(50);
        Assert.assertEquals(2, BaseScreen.levelRecords[0][3]);
        Assert.assertEquals(1, BaseScreen.levelRecords[1][3]);
        Assert.assertEquals(field("moves"), (int)BaseScreen.levelRecords[0][1]);
        Assert.assertTrue(BaseScreen.scores.score > 0);
        Assert.assertEquals(BaseScreen.scores.score, BaseScreen.levelRecords[0][2]);
        press(FIRE);
        until(GameScreen.class, 4);
        int points = BaseScreen.scores.score;
        // A new Navigator on the same record store must load the same status and score.
        restart();
        Assert.assertEquals(2, BaseScreen.levelRecords[0][3]);
        Assert.assertEquals(points, BaseScreen.scores.score);
    }

    @Test
    public void lateFinishCountsNothing() throws Exception {
        toMainMenu("ann");
        startLevel();
        BaseScreen.options[1] = 1;
        int[] vibrations = countVibrations();
        // 46 seconds at 25 ticks a second, with options[1] set to 1, must bring exactly one
        // vibration and message label 44.
        ticks(46 * 25);
        Assert.assertEquals(1, vibrations[0]);
        Assert.assertEquals(BaseScreen.labels[44], field(nav.current.messages, "text"));
        play(LEVEL_1);
        Assert.assertEquals(3, state());
        until(GameScreen.class, 4);
        Assert.assertEquals(1, BaseScreen.levelRecords[0][3]);
        Assert.assertEquals(0, BaseScreen.levelRecords[1][3]);
        Assert.assertEquals(0, BaseScreen.scores.score);
    }

    @Test
    public void soundPlaysOnlyWhenOn() throws Exception {
        toMainMenu("ann");
        startLevel();
        byte[][] atoms = (byte[][])field("targets");
        moveTo(atoms[0][0], atoms[0][1]);
        Field effect = Sound.class.getDeclaredField("effect");
        effect.setAccessible(true);
        // -1 marks that no effect was chosen; with sound off play() returns before storing the id,
        // so both presses leave it.
        effect.setInt(BaseScreen.sound, -1);
        press(FIRE, FIRE);
        Assert.assertEquals(-1, effect.getInt(BaseScreen.sound));
        BaseScreen.soundOn = true;
        press(FIRE);
        Assert.assertEquals(1, effect.getInt(BaseScreen.sound));
        // The flag is static and shared by the tests that follow.
        BaseScreen.soundOn = false;
    }
}
