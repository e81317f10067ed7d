import java.util.Arrays;

import org.junit.Assert;
import org.junit.Test;

/** The slide rules of a held atom: walls stop it, the board's edge passes it over, one-way cells turn it. */
public class SlideTest extends GameTest {

    private byte[] flags;

    /** Level 1 with its board emptied but for atom 0 at (5, 6). */
    private void emptyBoard() throws Exception {
        toMainMenu("ann");
        startLevel();
        clearBoard();
        place(0, 5, 6);
    }

    private void clearBoard() throws Exception {
        flags = (byte[])field("cellFlags");
        Arrays.fill(flags, (byte)0);
        Arrays.fill((byte[])field("cellIndex"), (byte)-1);
    }

    private void place(int atom, int col, int row) throws Exception {
        flags[col + row * 11] = 0x40;
        ((byte[])field("cellIndex"))[col + row * 11] = (byte)atom;
        short[] position = ((short[][])field("targetPositions"))[atom];
        position[0] = (short)(col * 20);
        position[1] = (short)(row * 20);
    }

    /** Pushes atom 0 and returns the cell it stops in. */
    private int push(int code) throws Exception {
        short[] atom = ((short[][])field("targetPositions"))[0];
        moveTo(atom[0] / 20, atom[1] / 20);
        press(FIRE);
        step(code);
        press(FIRE);
        return atom[0] / 20 + atom[1] / 20 * 11;
    }

    @Test
    public void wallStopsTheSlide() throws Exception {
        emptyBoard();
        flags[2 + 6 * 11] = 1;
        Assert.assertEquals(3 + 6 * 11, push(LEFT));
        Assert.assertEquals(1, field("moves"));
    }

    @Test
    public void edgeWrapsOnlyToAFreeCell() throws Exception {
        emptyBoard();
        flags[8 + 6 * 11] = 1;
        Assert.assertEquals(9 + 6 * 11, push(LEFT));
        emptyBoard();
        flags[10 + 6 * 11] = 1;
        Assert.assertEquals(6 * 11, push(LEFT));
        emptyBoard();
        flags[5 + 11 * 11] = 1;
        Assert.assertEquals(5 + 12 * 11, push(UP));
    }

    @Test
    public void oneWayCellTurnsTheSlide() throws Exception {
        emptyBoard();
        // one-way down at (2, 6), a wall at (2, 10)
        flags[2 + 6 * 11] = 2 << 3;
        flags[2 + 10 * 11] = 1;
        Assert.assertEquals(2 + 9 * 11, push(LEFT));
        // an arrow into a wall keeps the atom on the arrow
        emptyBoard();
        flags[7 + 6 * 11] = 2 << 2;
        flags[7 + 5 * 11] = 1;
        Assert.assertEquals(7 + 6 * 11, push(RIGHT));
        // an arrow along the slide still stops at the wall behind it
        emptyBoard();
        flags[3 + 6 * 11] = 2;
        flags[2 + 6 * 11] = 1;
        Assert.assertEquals(3 + 6 * 11, push(LEFT));
        emptyBoard();
        flags[7 + 6 * 11] = 2 << 1;
        flags[8 + 6 * 11] = 1;
        Assert.assertEquals(7 + 6 * 11, push(RIGHT));
    }

    @Test
    public void atomsInTheBottomRowFormNoMolecule() throws Exception {
        toMainMenu("ann");
        // level 3, whose molecule spans three rows
        BaseScreen.levelRecords[0][3] = BaseScreen.levelRecords[1][3] = 2;
        BaseScreen.levelRecords[2][3] = 1;
        startLevel();
        clearBoard();
        int count = ((short[][])field("targetPositions")).length;
        for (int i = 0; i < count; i++)
            place(i, i == 0 ? 5 : i - 1, 12);
        Assert.assertEquals(count - 1 + 12 * 11, push(LEFT));
        Assert.assertEquals(0, state());
    }
}
