/*
 * Runs the score screen (state 13) and the high score table (state 14) against ScoreServer,
 * started as a separate process once for the whole class. The server keeps its data in memory
 * across every test here, so entries sent by one test are in the table for the next. submit fills
 * in the submission page and ticks until it finishes or leaves.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/** The score screen and the high score table against the score server stand-in on this machine. */
public class ScoreTest extends GameTest {

    private static Process server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new ProcessBuilder("java", "stubs/ScoreServer.java", "8765").redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        // Blocks until the server prints its first line, so no test connects before the port is
        // bound; the server's error output goes to the same stream.
        Assert.assertTrue(out.readLine().startsWith("listening"));
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.destroy();
        server.waitFor();
    }

    /** Enters name and mail on the submission page and runs it to its end. */
    private void submit(String mail) throws Exception {
        Assert.assertEquals(0, field("subState"));
        press(DOWN);
        type(mail);
        press(LEFT_SOFT);
        // Ticks at most 200 times while the page is still state 15 and subState is below 4, the
        // point at which these tests take the submission as done.
        for (int i = 0; i < 200 && state() == 15 && (Integer)field("subState") < 4; i++)
            ticks(1);
    }

    @Test
    public void scoreScreenSubmitsANewScoreOnce() throws Exception {
        toMainMenu("ann");
        BaseScreen.scores.score = 700;
        press(DOWN, DOWN, FIRE);
        Assert.assertEquals(13, state());
        press(RIGHT_SOFT);
        Assert.assertEquals("ann", nav.current.nameInput.getText());
        submit("a@x.cz");
        Assert.assertEquals(13, state());
        Assert.assertEquals(700, BaseScreen.scores.ownScore);
        // nothing new to send: the right key is hidden
        press(RIGHT_SOFT);
        Assert.assertEquals(13, state());
    }

    @Test
    public void tableOrdersPlayersAndRefusesATakenName() throws Exception {
        toMainMenu("cid");
        BaseScreen.scores.score = 300;
        press(DOWN, DOWN, DOWN, FIRE);
        Assert.assertEquals(14, state());
        press(RIGHT_SOFT);
        submit("c@x.cz");
        Assert.assertEquals(14, state());
        // cid is last in the table and not listed again below it
        Assert.assertEquals(BaseScreen.scores.count, field(nav.current.menu, "rows"));
        toMainMenu("dan");
        BaseScreen.scores.score = 900;
        press(DOWN, DOWN, DOWN, FIRE, RIGHT_SOFT);
        submit("d@x.cz");
        Assert.assertEquals(14, state());
        ScoreTable table = BaseScreen.scores;
        int dan = indexOf(table, "dan");
        Assert.assertTrue(dan >= 0 && dan < indexOf(table, "cid"));
        Assert.assertEquals(900, table.entryScores[dan]);

        // dan's name with another mail
        toMainMenu("dan");
        BaseScreen.scores.score = 50;
        press(DOWN, DOWN, FIRE, RIGHT_SOFT);
        submit("e@x.cz");
        Assert.assertEquals(4, field("subState"));
        press(FIRE);
        Assert.assertEquals(13, state());
    }

    private static int indexOf(ScoreTable table, String name) {
        for (int i = 0; i < table.count; i++)
            if (table.entryNames[i].equals(name))
                return i;
        // Gives -1 when the name is absent, so the range assert on dan also checks that dan is
        // listed.
        return -1;
    }
}
