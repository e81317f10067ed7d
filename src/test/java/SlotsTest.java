/*
 * Exercises the player slot list (MainScreen state 9) and name entry (state 10) by keys, with
 * openSlots choosing main menu row 4. Names are kept per slot in BaseScreen.names. Each player's
 * level records and score follow the active slot when it changes, and both survive restart().
 */
import org.junit.Assert;
import org.junit.Test;

/** The player slots: name entry, the name-taken notice, clearing, switching players and the record store. */
public class SlotsTest extends GameTest {

    private void openSlots() throws Exception {
        press(DOWN, DOWN, DOWN, DOWN, FIRE);
        until(MainScreen.class, 9);
    }

    @Test
    public void nameEntryTakesKeypadAndKeyboard() throws Exception {
        newGame();
        until(MainScreen.class, 8);
        press(LEFT_SOFT, FIRE);
        Assert.assertEquals(10, state());
        // OK with no name stays
        press(LEFT_SOFT);
        Assert.assertEquals(10, state());
        // Two presses of 2 give b on a phone keypad, and the 30 ticks let that letter settle
        // before X arrives as a keyboard character. The 5 that follows is gone once RIGHT_SOFT is
        // pressed, so the text reads bX.
        press('2', '2');
        ticks(30);
        press('X', '5', RIGHT_SOFT);
        Assert.assertEquals("bX", nav.current.nameInput.getText());
        press(LEFT_SOFT);
        until(MainScreen.class, 0);
        Assert.assertEquals("bX", BaseScreen.names[0]);
    }

    @Test
    public void takenNameLeadsBackToEntryWithTheName() throws Exception {
        toMainMenu("ann");
        openSlots();
        press(DOWN, FIRE);
        type("ann");
        press(LEFT_SOFT);
        Assert.assertEquals(12, state());
        press(FIRE);
        Assert.assertEquals(10, state());
        Assert.assertEquals("ann", nav.current.nameInput.getText());
        Assert.assertNull(BaseScreen.names[1]);
    }

    @Test
    public void namedSlotIsClearedOnYes() throws Exception {
        toMainMenu("ann");
        openSlots();
        press(RIGHT_SOFT);
        Assert.assertEquals(11, state());
        // Right soft here answers no and keeps the name; the next right soft asks again, and left
        // soft then answers yes.
        press(RIGHT_SOFT);
        Assert.assertEquals("ann", BaseScreen.names[0]);
        press(RIGHT_SOFT, LEFT_SOFT);
        Assert.assertEquals(9, state());
        Assert.assertNull(BaseScreen.names[0]);
    }

    @Test
    public void activeSlotAgainReturnsToMenu() throws Exception {
        toMainMenu("ann");
        openSlots();
        press(FIRE);
        Assert.assertEquals(0, state());
        Assert.assertEquals(4, nav.current.menu.getSelected());
    }

    @Test
    public void playersKeepTheirOwnProgressAcrossRestarts() throws Exception {
        toMainMenu("ann");
        BaseScreen.levelRecords[3][3] = 2;
        BaseScreen.scores.score = 500;
        openSlots();
        press(DOWN, FIRE);
        type("bob");
        press(LEFT_SOFT);
        until(MainScreen.class, 0);
        // a new player: first level open, the rest locked
        Assert.assertEquals(1, BaseScreen.levelRecords[0][3]);
        Assert.assertEquals(0, BaseScreen.levelRecords[3][3]);
        Assert.assertEquals(0, BaseScreen.scores.score);

        restart();
        Assert.assertEquals("ann", BaseScreen.names[0]);
        Assert.assertEquals("bob", BaseScreen.names[1]);
        Assert.assertEquals(1, BaseScreen.selectedIndex);
        until(MainScreen.class, 8);
        // restart() kept slot 1 (bob) selected, so after the left soft key in state 8, UP moves to
        // ann before FIRE switches back.
        press(LEFT_SOFT);
        press(UP, FIRE);
        until(MainScreen.class, 0);
        Assert.assertEquals(2, BaseScreen.levelRecords[3][3]);
        Assert.assertEquals(500, BaseScreen.scores.score);
    }
}
