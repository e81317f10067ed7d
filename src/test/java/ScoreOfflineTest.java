import org.junit.Assert;
import org.junit.Test;

/** With no score server the submission says it failed and the game goes on. */
public class ScoreOfflineTest extends GameTest {

    @Test
    public void failureMessageThenBackToTheTable() throws Exception {
        toMainMenu("eve");
        press(DOWN, DOWN, DOWN, FIRE, RIGHT_SOFT);
        for (int i = 0; i < 200 && (Integer)field("subState") < 4; i++)
            ticks(1);
        Assert.assertEquals(5, field("subState"));
        press(LEFT_SOFT);
        Assert.assertEquals(14, state());
    }
}
