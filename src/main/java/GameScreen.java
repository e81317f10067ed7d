/*
 * Runs a sliding-block puzzle screen: a cursor moves over an 11x13 grid of 20-pixel cells, picks
 * up a cube or an atom, and pushes it until a wall, a piece or the board edge stops it, with
 * one-way cells turning it and free edges wrapping it to the far side. The state field picks both
 * the update handler and the paint branch: play, pause menu, target preview, result screen and
 * level picker. loadLevel fills the grid flags and piece lists, resetLevel or restoreState places
 * the pieces, and each landed atom triggers a check against the level's target shape. saveState
 * and restoreState carry a game in progress through savedState.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Keeps a level's grid in per-cell byte arrays and each piece's pixel position in separate arrays;
 * movement reads the cell arrays while drawing reads the positions, so every landing and pickup
 * must update both.
 */
public final class GameScreen extends BaseScreen {

    /**
     * Screen mode: 0 play, 1 pause menu, 2 target-shape preview, 3 result screen, 4 level picker;
     * update and paint both switch on it.
     */
    private int state;
    /**
     * Bit flags whose meaning depends on state: in play 0x1 keeps the message painted and 0x2
     * freezes animation, in the pause menu 0x200, 0x400 and 0x800 mark the open confirmation panel
     * and 0x1000 the options list, and in the picker 0x1 and 0x2 mark a slide and 0x4 asks for the
     * info bars to be redrawn.
     */
    private int stateFlags;
    /**
     * Maps each of the 30 levels to a row of PIECE_SHAPES; the same value also picks the level's
     * name as labels[57 + shape].
     */
    private static final byte[] LEVEL_SHAPES = {28, 0, 1, 29, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27};
    /**
     * Per-level limit in elapsed steps; the display splits it into value / 60 and value % 60, and
     * it also feeds baseScores.
     */
    private static final short[] TIME_LIMITS = {45, 45, 75, 150, 150, 150, 180, 180, 310, 180, 360, 360, 300, 360, 210, 180, 240, 100, 270, 420, 360, 540, 290, 620, 180, 340, 255, 540, 620, 760};
    /**
     * Read only by start, where each unit lowers the level's base score by 5.
     */
    private static final short[] PAR_TIMES = {20, 20, 35, 75, 70, 75, 90, 90, 155, 90, 180, 185, 145, 180, 100, 90, 120, 50, 135, 210, 178, 267, 143, 310, 88, 170, 127, 270, 310, 380};
    /**
     * Read only by start, where each unit adds 10 to the base score, the same amount the result
     * screen removes per move.
     */
    private static final short[] PAR_MOVES = {18, 18, 35, 49, 46, 46, 51, 49, 96, 59, 71, 86, 42, 85, 68, 64, 61, 32, 61, 95, 85, 94, 99, 172, 62, 74, 80, 112, 115, 120};
    /**
     * Score before penalties, filled by start as 1000 + 5 * (limit - PAR_TIMES) + 10 * PAR_MOVES;
     * level 0 gives 1000 + 5 * 25 + 10 * 18 = 1305.
     */
    private short[] baseScores;
    private int level;
    /**
     * Countdown steps used so far; one step passes every 25 calls of gameTick.
     */
    private int elapsed;
    /**
     * Update counter that reloads to 25 each time elapsed advances.
     */
    private int tick;
    /**
     * Digit buffer for digitFont with the remaining time, value / 60 written at offset 3 and value
     * % 60 at offset 0.
     */
    private byte[] timeBytes;
    /**
     * Pushes counted this level, never grown past 999.
     */
    private int moves;
    private byte[] movesBytes;
    private int score;
    /**
     * Repaint requests for drawBoard: 0x1 the time bar, 0x2 the moves counter, 0x4 both plus the
     * separator line under the header.
     */
    private int dirty;
    private Board board;
    private TileRenderer tileRenderer;
    /**
     * One tile number per animated slot, refreshed from TILE_FRAMES and handed to tileRenderer in
     * loadLevel.
     */
    private byte[] animatedTiles;
    /**
     * Column of TILE_FRAMES currently shown, cycling 0 to 3.
     */
    private int tileFrame;
    /**
     * 27 rows of four tile numbers; initState seeds animatedTiles from column 0 and drawBoard
     * steps every row to the next column on each unfrozen paint.
     */
    private static final byte[][] TILE_FRAMES = {
        {1, 35, 36, 37}, {2, 38, 39, 40}, {3, 41, 42, 43}, {4, 44, 45, 46},
        {5, 47, 48, 49}, {6, 50, 51, 52}, {7, 53, 54, 55}, {8, 56, 57, 58},
        {9, 59, 60, 61}, {10, 62, 63, 64}, {11, 65, 66, 67}, {12, 68, 69, 70},
        {13, 71, 72, 73}, {14, 74, 75, 76}, {15, 77, 78, 79}, {16, 80, 81, 82},
        {17, 83, 84, 85}, {18, 86, 87, 88}, {19, 89, 90, 91}, {20, 92, 93, 94},
        {28, 95, 96, 97}, {29, 98, 99, 100}, {30, 101, 102, 103}, {31, 104, 105, 106},
        {32, 107, 108, 109}, {33, 110, 111, 112}, {34, 113, 114, 115}
    };
    private Image tileImage;
    /**
     * Number of the loaded tile image; -1 makes the first loadLevel load one, and later levels
     * reload only when the number changes.
     */
    private int tileSet;
    /**
     * Per-cell flags indexed x + y * 11: 0x1 blocks, 0x2 to 0x10 give a one-way cell's direction,
     * 0x20 marks a cube and 0x40 an atom.
     */
    private byte[] cellFlags;
    /**
     * Per-cell index into movables or targetPositions for the piece on that cell, -1 when empty.
     */
    private byte[] cellIndex;
    /**
     * Sprite transform for each one-way direction code 0 to 3 read from the level file.
     */
    private static final byte[] ONE_WAY_TRANSFORMS = {2, 0, 6, 5};
    /**
     * One-way cells as x, y and direction-code triples read by loadLevel.
     */
    private byte[][] fixedCells;
    private Sprite[] cellSprites;
    private Image oneWayImage;
    /**
     * Cube start cells as x, y pairs from the level file, used by resetLevel.
     */
    private byte[][] startCells;
    /**
     * Cubes as pixel x, y and an animation frame; frame 0 is idle, and once set to 1 drawBoard
     * advances it each paint until 10 wraps it back to 0.
     */
    private short[][] movables;
    private Image cubeImage;
    /**
     * Counts down the updates between chances to start a cube animation.
     */
    private int spawnTimer;
    /**
     * Each row holds the shape's width and height in cells, then one triple of tile, x and y per
     * atom; triple i gives atom i's tile and its place in the finished shape, and the check
     * measures offsets from triple 0.
     */
    private static final byte[][] PIECE_SHAPES = {
        {3, 1, 2, 0, 0, 10, 1, 0, 0, 2, 0},
        {3, 3, 4, 0, 0, 22, 1, 1, 11, 2, 1, 8, 0, 2},
        {3, 3, 3, 1, 0, 2, 0, 1, 20, 1, 1, 0, 2, 1, 1, 1, 2},
        {2, 3, 3, 0, 0, 3, 1, 0, 25, 0, 1, 26, 1, 1, 1, 0, 2, 1, 1, 2},
        {4, 3, 4, 0, 0, 7, 3, 0, 15, 1, 1, 16, 2, 1, 8, 0, 2, 9, 3, 2},
        {4, 4, 33, 0, 0, 34, 1, 0, 34, 2, 0, 35, 3, 0, 36, 0, 1, 37, 1, 1, 37, 2, 1, 38, 3, 1, 36, 0, 2, 37, 1, 2, 37, 2, 2, 38, 3, 2, 39, 0, 3, 40, 1, 3, 40, 2, 3, 41, 3, 3},
        {4, 3, 3, 1, 0, 7, 3, 0, 2, 0, 1, 20, 1, 1, 16, 2, 1, 1, 1, 2, 9, 3, 2},
        {4, 3, 4, 0, 0, 7, 3, 0, 22, 1, 1, 23, 2, 1, 8, 0, 2, 9, 3, 2},
        {5, 4, 4, 0, 0, 7, 3, 0, 22, 1, 1, 23, 2, 1, 7, 4, 1, 8, 0, 2, 27, 3, 2, 8, 2, 3, 9, 4, 3},
        {4, 3, 4, 0, 0, 7, 3, 0, 22, 1, 1, 23, 2, 1, 8, 0, 2, 19, 3, 2},
        {5, 5, 49, 2, 0, 44, 1, 1, 45, 3, 1, 48, 0, 2, 50, 2, 2, 46, 4, 2, 43, 1, 3, 42, 3, 3, 47, 2, 4},
        {4, 3, 3, 1, 0, 3, 2, 0, 2, 0, 1, 20, 1, 1, 24, 2, 1, 11, 3, 1, 1, 1, 2},
        {4, 3, 3, 1, 0, 2, 0, 1, 20, 1, 1, 10, 2, 1, 0, 3, 1, 1, 1, 2},
        {7, 3, 3, 1, 0, 3, 2, 0, 3, 3, 0, 3, 4, 0, 3, 5, 0, 2, 0, 1, 20, 1, 1, 20, 2, 1, 20, 3, 1, 20, 4, 1, 20, 5, 1, 0, 6, 1, 1, 1, 2, 1, 2, 2, 1, 3, 2, 1, 4, 2, 1, 5, 2},
        {4, 3, 3, 1, 0, 3, 2, 0, 2, 0, 1, 20, 1, 1, 20, 2, 1, 0, 3, 1, 1, 1, 2, 1, 2, 2},
        {4, 2, 12, 1, 0, 2, 0, 1, 28, 1, 1, 10, 2, 1, 0, 3, 1},
        {7, 4, 33, 3, 0, 34, 4, 0, 34, 5, 0, 32, 6, 0, 33, 2, 1, 40, 3, 1, 37, 4, 1, 41, 5, 1, 33, 1, 2, 37, 2, 2, 34, 3, 2, 41, 4, 2, 31, 0, 3, 40, 1, 3, 40, 2, 3, 41, 3, 3},
        {6, 5, 4, 1, 0, 7, 4, 0, 22, 2, 1, 23, 3, 1, 2, 0, 2, 16, 1, 2, 15, 4, 2, 0, 5, 2, 22, 2, 3, 23, 3, 3, 8, 1, 4, 9, 4, 4},
        {5, 3, 4, 0, 0, 3, 2, 0, 7, 4, 0, 15, 1, 1, 20, 2, 1, 16, 3, 1, 8, 0, 2, 1, 2, 2, 9, 4, 2},
        {6, 5, 4, 2, 0, 7, 5, 0, 4, 0, 1, 22, 3, 1, 23, 4, 1, 22, 1, 2, 23, 2, 2, 7, 4, 2, 9, 5, 2, 8, 0, 3, 27, 3, 3, 8, 2, 4, 9, 4, 4},
        {6, 4, 4, 1, 0, 7, 3, 0, 7, 5, 0, 27, 2, 1, 13, 4, 1, 13, 1, 2, 27, 3, 2, 8, 0, 3, 8, 2, 3, 9, 4, 3},
        {4, 4, 31, 0, 0, 34, 1, 0, 34, 2, 0, 35, 3, 0, 33, 0, 1, 38, 1, 1, 36, 2, 1, 38, 3, 1, 36, 0, 2, 37, 1, 2, 40, 2, 2, 41, 3, 2, 39, 0, 3, 40, 1, 3, 32, 2, 3},
        {6, 3, 3, 1, 0, 3, 4, 0, 2, 0, 1, 20, 1, 1, 17, 2, 1, 18, 3, 1, 20, 4, 1, 0, 5, 1, 1, 1, 2, 1, 4, 2},
        {6, 4, 4, 1, 0, 7, 4, 0, 4, 0, 1, 22, 2, 1, 23, 3, 1, 7, 5, 1, 27, 1, 2, 27, 4, 2, 8, 0, 3, 9, 2, 3, 8, 3, 3, 9, 5, 3},
        {5, 4, 3, 1, 0, 3, 2, 0, 3, 3, 0, 2, 0, 1, 20, 1, 1, 20, 2, 1, 20, 3, 1, 0, 4, 1, 14, 1, 2, 14, 2, 2, 14, 3, 2, 1, 1, 3, 1, 2, 3, 1, 3, 3},
        {5, 5, 4, 1, 0, 7, 3, 0, 4, 0, 1, 27, 2, 1, 7, 4, 1, 27, 1, 2, 27, 3, 2, 8, 0, 3, 27, 2, 3, 9, 4, 3, 8, 1, 4, 9, 3, 4},
        {6, 5, 4, 3, 0, 7, 5, 0, 4, 1, 1, 27, 4, 1, 4, 0, 2, 22, 2, 2, 23, 3, 2, 9, 5, 2, 27, 1, 3, 9, 4, 3, 8, 0, 4, 9, 2, 4},
        {7, 5, 49, 1, 0, 49, 3, 0, 49, 5, 0, 48, 0, 1, 43, 2, 1, 42, 4, 1, 46, 6, 1, 46, 1, 2, 50, 3, 2, 48, 5, 2, 48, 0, 3, 44, 2, 3, 45, 4, 3, 46, 6, 3, 47, 1, 4, 47, 3, 4, 47, 5, 4},
        {2, 1, 31, 0, 0, 32, 1, 0},
        {3, 3, 49, 1, 0, 48, 0, 1, 46, 2, 1, 47, 1, 2}
    };
    private Image atomsImage;
    /**
     * Tiles per row of atomsImage, so tile t sits at column t % atomsColumns and row t /
     * atomsColumns.
     */
    private int atomsColumns;
    /**
     * Atom records from the level file; resetLevel takes each atom's start cell from the first two
     * bytes.
     */
    private byte[][] targets;
    /**
     * Atom pixel positions, index-matched with targets and with the shape's triples.
     */
    private short[][] targetPositions;
    private Image cursorImage;
    /**
     * Cursor blink frame 0 to 3; holding a piece adds 4 so the second half of cursorImage is used.
     */
    private int cursorFrame;
    // Bits 0-3: move direction, 0x10/0x20: holding a cube/atom, 0x40: pushed by a one-way cell,
    // 0x80/0x200/0x400: wrapping around the board edge, 0x100: cursor blink, 0x800/0x1000: cursor shake
    private int editFlags;
    /**
     * Cursor pixel position on the board, which is also the held piece's position while it slides.
     */
    private int cursorX;
    private int cursorY;
    /**
     * Outward offset of the four cursor corners, 0 to 4 pixels.
     */
    private int cursorShake;
    /**
     * Level start cell from the file, turned into cursor pixels by resetLevel.
     */
    private int startX;
    private int startY;
    /**
     * Index of the held piece, into targetPositions when editFlags has 0x20 and into movables
     * otherwise; -1 after a drop.
     */
    private int selectedPiece;
    /**
     * Y of the total-score line on the result screen.
     */
    private int subTextY;
    /**
     * Result-screen counters: [0] time and [1] moves count up, [2] score counts down from the base
     * score.
     */
    private int[] resultValues;
    /**
     * 0 while the time penalty is counted, 1 while the moves penalty is.
     */
    private int scoreStage;
    /**
     * Picker backdrop, built by initState and released before a level starts.
     */
    private Image headerImage;
    private Image[] arrowImages;
    /**
     * Arrow animation frame in the picker, cycling 1, 2, 1, 0.
     */
    private int arrowFrame;
    private Image background;
    private Image[] buttonIcons;
    /**
     * Centre x of the shape sliding out of the picker header; 176 is the middle of the 352-pixel
     * screen.
     */
    private int outgoingX;
    /**
     * Centre x of the shape sliding in; it stops at 176.
     */
    private int incomingX;
    private int outgoingShape;
    /**
     * Scratch characters for formatNumber.
     */
    private char[] textBuffer;

    /**
     * Allocates the fixed-size buffers; per-level arrays such as cellFlags and movables are
     * created later by loadLevel.
     */
    public GameScreen(Navigator navigator) {
        super(navigator);
        baseScores = new short[30];
        timeBytes = new byte[6];
        movesBytes = new byte[4];
        board = new Board(1, 352, 378);
        tileRenderer = new TileRenderer();
        animatedTiles = new byte[27];
        tileSet = -1;
        resultValues = new int[3];
        arrowImages = new Image[2];
        buttonIcons = new Image[4];
        textBuffer = new char[16];
    }

    /**
     * Showing the screen while in play opens the pause menu instead of going straight back to the
     * board.
     */
    public final void show() {
        super.show();
        if (state == 0) {
            enterState(1, 0);
        }
    }

    /**
     * Sets the frame colours, fills baseScores for all 30 levels and passes phase on to
     * requestPhase.
     */
    public final void start(int phase, int mode) {
        frameColors[0] = 7303023;
        frameColors[1] = 10506094;
        frameColors[2] = 8921930;
        // Counts i from 29 down to 0: j takes the old value, so the loop ends once i has passed 0.
        int i = 30;
        do {
            int j = i--;
            if (j == 0) {
                break;
            }
            baseScores[i] = (short)(1000 + (TIME_LIMITS[i] - PAR_TIMES[i]) * 5 + PAR_MOVES[i] * 10);
        } while (true);
        requestPhase(phase, true);
    }

    /**
     * Runs one update for the current state and always returns true.
     */
    public final boolean update() {
        switch (state) {
        case 0:
            gameTick();
            break;

        case 1:
        case 2:
            menuNavigation();
            break;

        case 3:
            scoreScreenTick();
            break;

        case 4:
            levelPickerTick();
            break;

        default:
            break;
        }
        return true;
    }

    /**
     * Runs one play update: a pressed key leaves play; otherwise the countdown, the random cube
     * animation, key input and one step of the cursor or held-piece slide run in that order, and a
     * push that lasts past its first update adds to moves.
     */
    private void gameTick() {
        int moved = 0;
        int key;

        if ((key = readKey()) != 0) {
            // Key 1 opens the pause menu (state 1); any other nonzero key opens the preview of the
            // level's target shape (state 2).
            enterState(key == 1 ? 1 : 2, 0);
        } else {
            // Count down the remaining level time
            if (--tick == 0) {
                tick = 25;
                elapsed++;
                // Once elapsed passes the limit the display stops changing but play goes on; a win
                // after that counts as late.
                if (elapsed <= TIME_LIMITS[level]) {
                    timeBytes[5] = timeBytes[2] = 0;
                    // key now holds the remaining time: 75 left writes 15 at offset 0 and 1 at
                    // offset 3.
                    Font.toDigits((key = TIME_LIMITS[level] - elapsed) % 60, timeBytes, 0);
                    Font.toDigits(key / 60, timeBytes, 3);
                    timeBytes[0] = 5;
                    // At zero label 44 is shown, and stateFlags 0x1 keeps drawBoard painting it
                    // until messages reports it finished.
                    if (key == 0) {
                        messages.show(labels[44]);
                        stateFlags |= 1;
                        if (options[1] != 0) {
                            Navigator.midlet.iDisplay.vibrate(1000);
                        }
                    }
                    dirty |= 1;
                }
            }
            if ((stateFlags & 1) != 0 && messages.isFinished()) {
                stateFlags &= ~1;
            }

            // spawnTimer-- == 0 fires every 26 updates, and each time a random cube with frame 0
            // has a 25% chance to start animating.
            if (movables.length != 0 && spawnTimer-- == 0) {
                spawnTimer = 25;
                if (randomInt(100) < 25) {
                    key = randomInt(movables.length);
                    if (movables[key][2] == 0) {
                        movables[key][2] = 1;
                    }
                }
            }

            // Direction keys
            if ((editFlags & 0xf) == 0) {
                // Key 4 gives direction bit 1 (left), 8 gives 2 (right), 2 gives 4 (up) and 1
                // gives 8 (down); the else chain sets that priority, and fire counts only when
                // none of them is down.
                if (isKeyDown(4))
                    editFlags |= 1;
                else if (isKeyDown(8))
                    editFlags |= 2;
                else if (isKeyDown(2))
                    editFlags |= 4;
                else if (isKeyDown(1)) {
                    editFlags |= 8;
                } else if (isKeyDown(16)) {
                    // Fire key picks up or drops a piece
                    if ((editFlags & 0x30) == 0) {
                        int pieceAt;
                        // Picks up a cube (0x20) or atom (0x40) under the cursor; pickup sets
                        // shake flag 0x1000 so the corners close in, and a drop sets 0x800 so they
                        // spread out again.
                        if (((pieceAt = cellAt(cursorX, cursorY, true)) & 0x60) != 0) {
                            selectedPiece = cellAt(cursorX, cursorY, false);
                            editFlags |= (pieceAt & 0x40) != 0 ? 32 : 16;
                            editFlags &= ~0x800;
                            editFlags |= 0x1000;
                            sound.play(1, 1);
                        }
                    } else {
                        editFlags &= ~0x30;
                        selectedPiece = -1;
                        editFlags &= ~0x1000;
                        editFlags |= 0x800;
                        sound.play(2, 1);
                    }
                }
                // Any new direction closes the cursor corners; while holding, the piece is lifted
                // off its cell, keeping only that cell's one-way bits, and the push is marked as a
                // move.
                if ((editFlags & 0xf) != 0) {
                    editFlags &= ~0x800;
                    editFlags |= 0x1000;
                    if ((editFlags & 0x30) != 0) {
                        setCell(cursorX, cursorY, cellAt(cursorX, cursorY, true) & 0x1e, -1);
                        moved = 1;
                    }
                }
            }

            // Each pass moves 6 pixels; the do loop repeats only when a one-way cell turns the
            // piece, so the new direction is tried in the same update.
            if ((editFlags & 0xf) != 0 && (editFlags & 0x600) == 0) {
                int x = cursorX;
                int y = cursorY;
                do {
                    switch (editFlags & 0xf) {
                    case 1: {
                        // Left: col is the cell index plus one, so x down to -20 still divides as
                        // a non-negative number; a change after taking 6 off means a new cell was
                        // entered, e.g. x 40 gives col 3 and x 34 gives 2.
                        int col = (x + 20) / 20;
                        x -= 6;
                        if ((x + 20) / 20 != col) {
                            if ((editFlags & 0x30) == 0) {
                                // A free cursor ignores cell contents: it keeps going cell by cell
                                // while the left key is held and stops at the left edge instead of
                                // wrapping.
                                if ((keys & 4) == 0 || x < 0) {
                                    editFlags &= ~1;
                                }
                            } else if ((editFlags & 0x40) == 0 || updateDirection(cellAt(x + 6, y, true)) == 1) {
                                // A piece leaving a one-way cell takes that cell's direction. If
                                // that is still left, the push flag is dropped and the next cell is
                                // checked as in any slide. Otherwise bit 1 is now clear, so the
                                // piece snaps back onto the one-way cell and the switch runs again
                                // in the new direction.
                                editFlags &= ~0x40;
                                if ((editFlags & 0x80) != 0) {
                                    editFlags &= ~0x80;
                                    editFlags |= 0x200;
                                    x = 220;
                                    break;
                                }
                                // Past the left edge the piece wraps only if the cell at the far
                                // edge of its row is free; 0x80 marks the wrap, and at the next
                                // crossing x jumps to 220, just outside the right edge.
                                if (x < 0) {
                                    if ((cellAt(200, y, true) & 0x61) == 0) {
                                        editFlags |= 0x80;
                                    } else {
                                        editFlags &= ~1;
                                    }
                                } else {
                                    int flag;
                                    // A cell holding only one-way bits lets the piece in and sets
                                    // 0x40 so its direction applies when the piece leaves; any of
                                    // 0x61 (blocking, cube or atom) stops the piece.
                                    if ((flag = cellAt(x, y, true)) != 0) {
                                        if ((flag & 0x61) != 0) {
                                            editFlags &= ~1;
                                        } else {
                                            editFlags |= 0x40;
                                        }
                                    }
                                }
                            }
                            // Stopping snaps x back to the cell it came from: col-- turns the
                            // plus-one index into the cell index, e.g. col 3 gives x 40.
                            if ((editFlags & 1) == 0) {
                                col--;
                                x = col * 20;
                                if ((editFlags & 0x40) != 0) {
                                    editFlags &= ~0x40;
                                    continue;
                                }
                            }
                        }
                        break;
                    }

                    case 2: {
                        // Right: x is moved to the piece's right pixel (x + 19) and col is that
                        // pixel's cell, with the extra decrement giving floor division for
                        // negative x. After the 6-pixel step, 19 is taken off again unless the
                        // piece stops and snaps to col * 20.
                        int col = (x += 19) / 20;
                        if (x < 0) {
                            col--;
                        }
                        x += 6;
                        if (x / 20 != col) {
                            if ((editFlags & 0x30) == 0) {
                                // As on the left, a free cursor steps while the right key is held
                                // and stops before x reaches 220.
                                if ((keys & 8) == 0 || x >= 220) {
                                    editFlags &= ~2;
                                }
                            } else if ((editFlags & 0x40) == 0 || updateDirection(cellAt(x - 6, y, true)) == 2) {
                                editFlags &= ~0x40;
                                if ((editFlags & 0x80) != 0) {
                                    editFlags &= ~0x80;
                                    editFlags |= 0x200;
                                    x = -20;
                                    break;
                                }
                                // Mirror of the left wrap: the far cell is column 0, and the
                                // wrapped piece re-enters from x = -20.
                                if (x >= 220) {
                                    if ((cellAt(0, y, true) & 0x61) == 0) {
                                        editFlags |= 0x80;
                                    } else {
                                        editFlags &= ~2;
                                    }
                                } else {
                                    int flag;
                                    if ((flag = cellAt(x, y, true)) != 0) {
                                        if ((flag & 0x61) != 0) {
                                            editFlags &= ~2;
                                        } else {
                                            editFlags |= 0x40;
                                        }
                                    }
                                }
                            }
                            if ((editFlags & 2) == 0) {
                                x = col * 20;
                                if ((editFlags & 0x40) != 0) {
                                    editFlags &= ~0x40;
                                    continue;
                                }
                            } else {
                                x -= 19;
                            }
                        } else {
                            x -= 19;
                        }
                        break;
                    }

                    case 4: {
                        // Up follows the left case on y, with the board 260 pixels high.
                        int col = (y + 20) / 20;
                        y -= 6;
                        if ((y + 20) / 20 != col) {
                            if ((editFlags & 0x30) == 0) {
                                if ((keys & 2) == 0 || y < 0) {
                                    editFlags &= ~4;
                                }
                            } else {
                                // The left case's one-way handling in two steps: if the cell turns
                                // the piece, updateDirection has already cleared bit 4, so the
                                // checks are skipped and the piece snaps back onto the one-way
                                // cell below.
                                if ((editFlags & 0x40) != 0 && updateDirection(cellAt(x, y + 6, true)) == 4) {
                                    editFlags &= ~0x40;
                                }
                                if ((editFlags & 4) != 0) {
                                    if ((editFlags & 0x80) != 0) {
                                        editFlags &= ~0x80;
                                        editFlags |= 0x400;
                                        // Wrapping upward re-enters from y = 260, just below the
                                        // board; the free cell tested is in row 12 at y 240.
                                        y = 260;
                                        break;
                                    }
                                    if (y < 0) {
                                        if ((cellAt(x, 240, true) & 0x61) == 0) {
                                            editFlags |= 0x80;
                                        } else {
                                            editFlags &= ~4;
                                        }
                                    } else {
                                        int flag;
                                        if ((flag = cellAt(x, y, true)) != 0) {
                                            if ((flag & 0x61) != 0) {
                                                editFlags &= ~4;
                                            } else {
                                                editFlags |= 0x40;
                                            }
                                        }
                                    }
                                }
                            }
                            if ((editFlags & 4) == 0) {
                                col--;
                                y = col * 20;
                                if ((editFlags & 0x40) != 0) {
                                    editFlags &= ~0x40;
                                    continue;
                                }
                            }
                        }
                        break;
                    }

                    case 8: {
                        // Down mirrors the right case on y, with the same floor correction for
                        // negative y.
                        int col = (y += 19) / 20;
                        if (y < 0) {
                            col--;
                        }
                        y += 6;
                        if (y / 20 != col) {
                            if ((editFlags & 0x30) == 0) {
                                if ((keys & 1) == 0 || y >= 260) {
                                    editFlags &= ~8;
                                }
                            } else {
                                if ((editFlags & 0x40) != 0 && updateDirection(cellAt(x, y - 6, true)) == 8) {
                                    editFlags &= ~0x40;
                                }
                                if ((editFlags & 8) != 0) {
                                    if ((editFlags & 0x80) != 0) {
                                        editFlags &= ~0x80;
                                        editFlags |= 0x400;
                                        // Wrapping downward re-enters from y = -20, just above row
                                        // 0.
                                        y = -20;
                                        break;
                                    }
                                    if (y >= 260) {
                                        if ((cellAt(x, 0, true) & 0x61) == 0) {
                                            editFlags |= 0x80;
                                        } else {
                                            editFlags &= ~8;
                                        }
                                    } else {
                                        int flag;
                                        if ((flag = cellAt(x, y, true)) != 0) {
                                            if ((flag & 0x61) != 0) {
                                                editFlags &= ~8;
                                            } else {
                                                editFlags |= 0x40;
                                            }
                                        }
                                    }
                                }
                            }
                            if ((editFlags & 8) == 0) {
                                y = col * 20;
                                if ((editFlags & 0x40) != 0) {
                                    editFlags &= ~0x40;
                                    continue;
                                }
                            } else {
                                y -= 19;
                            }
                        } else {
                            y -= 19;
                        }
                        break;
                    }

                    default:
                        break;
                    }
                    // The step is copied to the cursor; while holding, the piece is drawn from its
                    // own position, so both are kept equal.
                    cursorX = x;
                    cursorY = y;
                    if ((editFlags & 0x30) != 0) {
                        if ((editFlags & 0x20) != 0) {
                            targetPositions[selectedPiece][0] = (short)x;
                            targetPositions[selectedPiece][1] = (short)y;
                        } else {
                            movables[selectedPiece][0] = (short)x;
                            movables[selectedPiece][1] = (short)y;
                        }
                        // When the held piece has stopped it is written into its landing cell with
                        // its cube or atom bit and its index; it stays held for the next push.
                        if ((editFlags & 0xf) == 0) {
                            setCell(cursorX, cursorY, cellAt(cursorX, cursorY, true) & 0x1e | ((editFlags & 0x20) == 0 ? 32 : 64), selectedPiece);
                            if ((editFlags & 0x20) != 0) {
                                // Find the top-left atom and compare the layout against the level's molecule
                                short minX = targetPositions[0][0];
                                short minY = targetPositions[0][1];
                                for (int j = 1; j < targetPositions.length; j++) {
                                    if (targetPositions[j][1] < minY || targetPositions[j][1] == minY && targetPositions[j][0] < minX) {
                                        minX = targetPositions[j][0];
                                        minY = targetPositions[j][1];
                                    }
                                }
                                // col and row are the top-left atom's cell; triple 0's x and y
                                // (piece[3], piece[4]) act as the shape's origin, so atom k must
                                // sit at col + x_k - piece[3], row + y_k - piece[4].
                                int col = minX / 20;
                                int row = minY / 20;
                                byte[] piece = PIECE_SHAPES[LEVEL_SHAPES[level]];
                                int marker = 2;
                                byte originX = piece[3];
                                byte originY = piece[4];
                                boolean complete = true;
                                // targets[i] pairs with triple i of the shape. Every other atom
                                // must sit at the same offset from the top-left atom, and the atom
                                // found there must use the same tile, so atoms with equal tiles
                                // are interchangeable. An offset off the board reads as a wall.
                                for (int k = 1; k < targetPositions.length; k++) {
                                    // marker moves to triple k at 2 + 3k, with the tile at marker
                                    // and the offsets at marker + 1 and + 2; k = 1 reads indexes
                                    // 5, 6 and 7.
                                    marker += 3;
                                    int pieceX = col + (piece[marker + 1] - originX);
                                    int pieceY = row + (piece[marker + 2] - originY);
                                    if ((cellAt(pieceX * 20, pieceY * 20, true) & 0x40) == 0 || piece[2 + cellAt(pieceX * 20, pieceY * 20, false) * 3] != piece[marker]) {
                                        complete = false;
                                        break;
                                    }
                                }

                                // A match ends play: state 3 with stateFlags 0x1 keeps the board
                                // and message painted until scoreScreenTick sees the message
                                // finish.
                                if (complete) {
                                    state = 3;
                                    stateFlags = 1;
                                    // Within the limit, a level whose slot 3 is 1 unlocks the
                                    // first later level still at 0, and the level becomes 2; a
                                    // late finish changes no record and shows label 46.
                                    if (elapsed < TIME_LIMITS[level]) {
                                        if (levelRecords[level][3] == 1) {
                                            for (key = level + 1; key < 30; key++) {
                                                if (levelRecords[key][3] == 0) {
                                                    levelRecords[key][3] = 1;
                                                    break;
                                                }
                                            }
                                        }
                                        // Label 47 is chosen when key has reached 30 and the level
                                        // was not yet 2, as after a first win where no later level
                                        // was still at 0; otherwise label 45.
                                        messages.show(labels[key >= 30 && levelRecords[level][3] != 2 ? 47 : 45]);
                                        levelRecords[level][3] = 2;
                                    } else {
                                        messages.show(labels[46]);
                                    }
                                    sound.play(0, 1);
                                }
                            }
                            // Landing in the same update the push began clears the move mark, so a
                            // push blocked at once is not counted.
                            moved = 0;
                        }
                        break;
                    }

                    // A free cursor stopping on a piece spreads its corners (0x800) to show it can
                    // be picked up.
                    if ((editFlags & 0xf) == 0 && (cellAt(cursorX, cursorY, true) & 0x60) != 0) {
                        editFlags &= ~0x1000;
                        editFlags |= 0x800;
                    }
                    break;
                } while (true);
            }

            // cursorShake moves one pixel per update toward 4 while 0x800 is set and toward 0
            // while 0x1000 is set; the flag clears at the end value.
            if ((editFlags & 0x800) != 0) {
                if (cursorShake == 4 || ++cursorShake == 4) {
                    editFlags &= ~0x800;
                }
            } else if ((editFlags & 0x1000) != 0 && (cursorShake == 0 || --cursorShake == 0)) {
                editFlags &= ~0x1000;
            }
            // The wrap-entry flags last only for the update that set them.
            editFlags &= ~0x200;
            editFlags &= ~0x400;
            if (moved != 0) {
                if (moves < 999) {
                    moves++;
                }
                movesBytes[3] = movesBytes[2] = 0;
                Font.toDigits(moves, movesBytes, 0);
                movesBytes[0] = 3;
                dirty |= 2;
            }
        }
    }

    /**
     * State 1 is the pause menu with its confirmation and options panels; state 2, the shape
     * preview, returns to play on fire or any key. Fire acts as a confirm key, because key stays 0
     * while it is down.
     */
    private void menuNavigation() {
        if (state == 1) {
            int key = 0;
            if (!isKeyDown(16) && (key = readKey()) == 0) {
                // The options panel (0x1000) takes the keys while open; otherwise the menu handles
                // them unless a panel in 0x1e00 is up, and a handled key sets panelFlags 0x1,
                // which paint checks before drawing.
                if ((stateFlags & 0x1000) != 0)
                    updateOptions();
                else if ((stateFlags & 0x1e00) == 0 && menu.handleKeys() == 1)
                    panelFlags |= 1;
            } else {
                if ((stateFlags & 0x1e00) == 0)
                    switch (menu.getSelected()) {
                    // Resume: restores the play buttons and returns to state 0.
                    case 0:
                        setButtons(0, 1);
                        state = 0;
                        break;

                    // Items 1, 2 and 4 open a text panel asking for confirmation; 0x200, 0x400 or
                    // 0x800 records which, and 0x100 makes paint redraw the board behind it.
                    case 1:
                        banner.setText(labels[17], itemStyle, 308);
                        showPanel(-1, -1, 320, banner.measureHeight() + 12, null, null);
                        panelFlags |= 2;
                        banner.setBounds(panelX + 6, panelY + 6, banner.measureHeight());
                        setButtons(4, 5);
                        stateFlags |= 0x300;
                        break;

                    case 2:
                        banner.setText(labels[18], itemStyle, 308);
                        showPanel(-1, -1, 320, banner.measureHeight() + 12, null, null);
                        panelFlags |= 2;
                        banner.setBounds(panelX + 6, panelY + 6, banner.measureHeight());
                        setButtons(4, 5);
                        stateFlags |= 0x500;
                        break;

                    // Options: builds the options list into the menu and sizes the panel from its
                    // view height.
                    case 3:
                        buildOptionsMenu();
                        showPanel(-1, -1, 320, measurePanel(menu.getViewHeight(), true), labels[10], null);
                        menu.top = contentTop();
                        stateFlags |= 0x1100;
                        break;

                    case 4:
                        banner.setText(labels[19], itemStyle, 308);
                        showPanel(-1, -1, 320, banner.measureHeight() + 12, null, null);
                        panelFlags |= 2;
                        banner.setBounds(panelX + 6, panelY + 6, banner.measureHeight());
                        setButtons(4, 5);
                        stateFlags |= 0x900;
                        break;

                    default:
                        break;
                    }
                else
                if (key == 2 || (stateFlags & 0x1000) != 0) {
                    // Back, or leaving the options panel, rebuilds the pause menu with the same
                    // item selected, item 3 after options.
                    int selected = (stateFlags & 0x1000) == 0 ? menu.getSelected() : 3;
                    stateFlags = stateFlags & ~0x1e00 | 0x100;
                    enterState(1, selected);
                } else
                    if ((stateFlags & 0x200) != 0)
                        resetLevel();
                    else
                    if ((stateFlags & 0x400) != 0)
                        requestPhase(1, true);
                    else
                    if ((stateFlags & 0x800) != 0) {
                        saveState();
                        navigator.switchTo(1, 0, 1);
                    }
            }
        } else
        if (isKeyDown(16) || readKey() != 0) {
            setButtons(0, 1);
            state = 0;
        }
    }

    /**
     * Runs the result screen in steps: 0x1 waits for the message; a win within the limit moves on
     * to 0x2, where paint builds the panels and sets 0x4, and 0x4 counts the values up until 0x8;
     * a late finish goes back to the picker.
     */
    private void scoreScreenTick() {
        if ((stateFlags & 1) != 0) {
            if (messages.isFinished()) {
                if (elapsed < TIME_LIMITS[level]) {
                    stateFlags = stateFlags & ~1 | 2;
                    setButtons(2, -1);
                } else {
                    requestPhase(1, true);
                }
            }
            return;
        }

        // Once the message is done, fire or any key skips the rest and goes to the level picker.
        if (isKeyDown(16) || readKey() != 0) {
            requestPhase(1, true);
            return;
        }

        // Count the result values up and the score down
        if ((stateFlags & 4) != 0) {
            // The shown score drops 5 per step while time counts up to elapsed, then 10 per step
            // while moves counts up, floored at 0: base 1305 with 30 time and 20 moves ends at
            // 1305 - 150 - 200 = 955.
            if (scoreStage == 0) {
                if ((resultValues[2] -= 5) < 0)
                    resultValues[2] = 0;
                if (++resultValues[0] == elapsed)
                    scoreStage = 1;
            } else
            if (scoreStage == 1) {
                if ((resultValues[2] -= 10) < 0)
                    resultValues[2] = 0;
                if (++resultValues[1] == moves) {
                    stateFlags = stateFlags & ~4 | 8;
                }
            }
            updateResultTexts();
        }
    }

    /**
     * Runs the level picker: the exit panel (0x20), the scrolling info line, the arrow animation,
     * the slide between levels and the start of a level.
     */
    private void levelPickerTick() {
        int key;
        if ((stateFlags & 0x20) != 0) {
            // In the exit panel key 1 leaves through navigator and key 2 closes it, setting 0x4 so
            // paint redraws the info bars.
            if ((key = readKey()) == 1) {
                navigator.switchTo(1, 0, 1);
            } else
            if (key == 2) {
                stateFlags = stateFlags & ~0x20 | 4;
                setButtons(10, 0);
            }
            return;
        }

        if (messages.isFinished()) {
            messages.restart();
        }

        // The arrows ping-pong through frames 1, 2, 1, 0, with 0x10 marking the rising half.
        if ((stateFlags & 0x10) != 0) {
            if (++arrowFrame == 3) {
                arrowFrame = 1;
                stateFlags &= ~0x10;
            }
        } else
        if (arrowFrame-- == 0) {
            arrowFrame = 1;
            stateFlags |= 0x10;
        }

        // Slide the previous level's molecule out and the new one in
        while (true) {
            // Right key moves to the next level (0x1), left key to the previous one (0x2),
            // wrapping between 0 and 29; the new shape starts half its width off screen, e.g.
            // width 4 gives 352 + 40 = 392 on the right.
            if ((stateFlags & 3) == 0) {
                if ((keys & 8) != 0) {
                    outgoingShape = LEVEL_SHAPES[level];
                    outgoingX = 176;
                    if (++level == 30)
                        level = 0;
                    incomingX = 352 + PIECE_SHAPES[LEVEL_SHAPES[level]][0] * 20 / 2;
                    stateFlags = stateFlags & ~4 | 1;
                } else
                if ((keys & 4) != 0) {
                    outgoingShape = LEVEL_SHAPES[level];
                    outgoingX = 176;
                    if (level-- == 0)
                        level = 29;
                    incomingX = -(PIECE_SHAPES[LEVEL_SHAPES[level]][0] * 20) / 2;
                    stateFlags = stateFlags & ~4 | 2;
                }
            }
            if ((stateFlags & 3) == 0)
                break;
            // Moving left 10 pixels per update: the slide ends when the new shape is centred and
            // the old one's right edge is at or past 0, then continue lets a held key start the
            // next slide at once.
            if ((stateFlags & 1) != 0) {
                outgoingX -= 10;
                if (incomingX > 176 && (incomingX -= 10) < 176)
                    incomingX = 176;
                if (incomingX == 176 && outgoingX + (PIECE_SHAPES[outgoingShape][0] * 20 >> 1) <= 0) {
                    stateFlags = stateFlags & ~1 | 4;
                    continue;
                }
                return;
            }
            // Moving right: the slide ends when the new shape is centred and the old one's left
            // edge reaches 352, after which the loop checks the keys again.
            outgoingX += 10;
            if (incomingX < 176 && (incomingX += 10) > 176)
                incomingX = 176;
            if (incomingX != 176 || outgoingX - (PIECE_SHAPES[outgoingShape][0] * 20 >> 1) < 352)
                return;
            stateFlags = stateFlags & ~2 | 4;
        }

        // Only a level whose slot 3 is nonzero can be started; otherwise the device vibrates when
        // option 1 is on.
        if (isKeyDown(16) || readKey() == 1) {
            if (levelRecords[level][3] != 0) {
                headerImage = null;
                requestPhase(0, true);
            } else
            if (options[1] != 0) {
                Navigator.midlet.iDisplay.vibrate(1000);
            }
        } else
        if (readKey() == 2) {
            banner.setText(labels[19], itemStyle, 308);
            showPanel(-1, -1, 320, banner.measureHeight() + 12, null, null);
            panelFlags |= 2;
            banner.setBounds(panelX + 6, panelY + 6, banner.measureHeight());
            setButtons(4, 5);
            stateFlags |= 32;
        }
    }

    /**
     * Paints the whole 352x416 screen for the current state, after resetting the clip.
     */
    public final void paint(Graphics g) {
        clipRect[1] = 0;
        clipRect[0] = 0;
        clipRect[2] = 352;
        clipRect[3] = 416;
        g.setClip(0, 0, 352, 416);

        switch (state) {

        default:
            break;

        case 0:
            drawBoard(g);
            break;

        case 1:
        case 2:
            if ((panelFlags & 1) != 0) {
                // 0x100 asks for one board repaint under the panel; 0x2, set meanwhile, stops
                // drawBoard from advancing animations, and dirty 0x4 redraws the header.
                if ((stateFlags & 0x100) != 0) {
                    stateFlags |= 2;
                    dirty |= 4;
                    showLevelNumber = false;
                    drawBoard(g);
                    // Clear the one-shot backdrop bit 0x100 and the freeze bit 2 set above.
                    stateFlags &= ~0x102;
                    showLevelNumber = true;
                }
                drawPanel(g);
                if (state == 1) {
                    if ((stateFlags & 0xe00) == 0)
                        menu.paint(g);
                } else {
                    int i;
                    // Preview: tiles the area below the panel's 20-pixel title row, then draws the
                    // target shape centred at x 176 with its top at the content top.
                    fillTiled(g, panelX + 1, i = panelY + 20 + 1, panelWidth - 2, panelHeight - (i - panelY) - 1, background, 40, 0, 20, 20);
                    drawShape(g, LEVEL_SHAPES[level], 176, contentTop() + PIECE_SHAPES[LEVEL_SHAPES[level]][1] * 20 / 2);
                }
                drawFrame(g);
            }
            break;

        case 3:
            // While the win message runs, the board is painted under it.
            if ((stateFlags & 1) != 0) {
                drawBoard(g);
                break;
            }
            drawFrame(g);
            // Built once: two three-row panels and one one-row panel share the height left after
            // 38 pixels, split into four equal gaps.
            if ((stateFlags & 2) != 0) {
                stateFlags = stateFlags & ~2 | 4;
                int k = 0;
                for (int i = 51; i <= 53; i++) {
                    int width;
                    if ((width = itemStyle.stringWidth(labels[i])) > k)
                        k = width;
                }

                menu.setup(2, 3, 92, 0, 168, 416, itemStyle, 4);
                menu.setColumn(0, (84 - k) / 2, 84, 16);
                menu.setColumn(1, 84, 84, 20);
                menu.setStyle(itemStyle.height, 0, 0, 0);
                menu.build();
                menu.setViewHeight(menu.getTotalHeight(), true);
                for (int i = 0; i < 3; i++)
                    menu.setText(0, i, labels[i + 51]);

                int height = measurePanel(itemStyle.height * 3, true);
                int v = measurePanel(itemStyle.height, true);
                int spacing = ((416 - ((height << 1) + v) - 38) / 4);
                showPanel(-1, 19 + spacing, 180, height, labels[48], null);
                drawPanel(g);
                int m = contentTop();
                showPanel(-1, 19 + spacing + height + spacing, 180, height, labels[49], null);
                drawPanel(g);
                // The second panel shows the stored bests before they are updated below; the menu
                // is painted there, then moved back to the first panel for the count-up.
                if (levelRecords[level][0] != 0) {
                    resultValues[0] = levelRecords[level][0];
                    resultValues[1] = levelRecords[level][1];
                    resultValues[2] = levelRecords[level][2];
                    updateResultTexts();
                } else {
                    menu.setText(1, 0, "--:--");
                    menu.setText(1, 1, "-");
                    menu.setText(1, 2, "-");
                }

                menu.top = contentTop();
                menu.paint(g);
                showPanel(-1, 19 + spacing * 3 + height * 2, 180, v, labels[50], null);
                subTextY = contentTop();
                drawPanel(g);
                // Only the gain over the stored best score goes into scores.score, e.g. best 900
                // and score 955 adds 55.
                score = baseScores[level] - 5 * elapsed - 10 * moves;
                if (score > levelRecords[level][2])
                    scores.score += score - levelRecords[level][2];
                String s = new String(textBuffer, 0, formatNumber(scores.score, textBuffer, false, 16));
                itemStyle.drawString(g, (352 - itemStyle.stringWidth(s)) / 2, subTextY, s);
                // Time and moves keep their own minimums, with 0 meaning none stored, so a record
                // can mix values from different runs.
                if (levelRecords[level][0] == 0 || levelRecords[level][0] > elapsed)
                    levelRecords[level][0] = (short)elapsed;
                if (levelRecords[level][1] == 0 || levelRecords[level][1] > moves)
                    levelRecords[level][1] = (short)moves;
                if (levelRecords[level][2] < score)
                    levelRecords[level][2] = (short)score;
                menu.top = m;
                resultValues[1] = resultValues[0] = 0;
                resultValues[2] = baseScores[level];
                scoreStage = 0;
                updateResultTexts();
            }
            // During the count-up only the menu area is cleared and repainted, and only when
            // menu.events has 0x1 set.
            if ((menu.events & 1) != 0) {
                g.setClip(0, 0, 352, 416);
                g.setColor(panelColor);
                g.fillRect(menu.x, menu.top, menu.width, menu.getViewHeight());
                menu.paint(g);
            }
            break;

        case 4:
            drawFrame(g);
            if ((stateFlags & 0x20) != 0) {
                drawPanel(g);
                break;
            }
            int height = headerImage.getHeight();
            // During a slide (0x1, 0x2) or a pending redraw (0x4) the header is repainted and both
            // shapes are clipped to it.
            if ((stateFlags & 7) != 0) {
                drawImage(headerImage, g, 0, 81);
                setClipArea(0, 81, 352, height);
                if ((stateFlags & 3) != 0)
                    drawShape(g, outgoingShape, outgoingX, 81 + height / 2);
                drawShape(g, LEVEL_SHAPES[level], incomingX, 81 + height / 2);
                setClipArea(0, 0, 352, 416);
            }
            int y;
            // Arrows sit at the header's middle rounded down to a 20-pixel step: with the
            // 316-pixel header, 296 / 2 / 20 * 20 = 140, so y is 221.
            drawRegion(arrowImages[0], g, arrowFrame * 20, 0, 20, 20, 0, y = 81 + (height - 20) / 2 / 20 * 20);
            drawRegion(arrowImages[1], g, arrowFrame * 20, 0, 20, 20, 352 - 16 - 4, y);
            if ((stateFlags & 3) == 0) {
                // The info bars and icons are drawn once per change, when 0x4 is set and no slide
                // runs.
                if ((stateFlags & 4) != 0) {
                    stateFlags &= ~4;
                    drawBar(g, 0, 27, 352 - 16 - 4, 27, 4013373, 2171169, 7303023);
                    drawBar(g, 0, 54, 352 - 16 - 4, 27, 4013373, 2171169, 7303023);
                    short levelState;
                    int stateIcon;
                    // Slot 3 of the record picks the icons: nonzero gives icon 1 on the first bar
                    // and 2 gives icon 3 on the second, otherwise icons 0 and 2.
                    if ((levelState = levelRecords[level][3]) != 0) {
                        drawBar(g, 352 - 16 - 4, 27, 20, 27, 7513654, 5866791, 7303023);
                        stateIcon = 1;
                    } else {
                        drawBar(g, 352 - 16 - 4, 27, 20, 27, 16139081, 15604772, 7303023);
                        stateIcon = 0;
                    }
                    Image image;
                    drawImage(image = buttonIcons[stateIcon], g, 352 - 16 - 4 + (20 - image.getWidth()) / 2, 27 + (27 - image.getHeight()) / 2);
                    int stateBg;
                    if (levelState == 2) {
                        drawBar(g, 352 - 16 - 4, 54, 20, 27, 7513654, 5866791, 7303023);
                        stateBg = 3;
                    } else {
                        drawBar(g, 352 - 16 - 4, 54, 20, 27, 16139081, 15604772, 7303023);
                        stateBg = 2;
                    }

                    Image image1;
                    drawImage(image1 = buttonIcons[stateBg], g, 352 - 16 - 4 + (20 - image1.getWidth()) / 2, 54 + (27 - image1.getHeight()) / 2);
                    showScore();
                    int textY;
                    String s = labels[57 + LEVEL_SHAPES[level]];
                    itemStyle.drawString(g, 352 - 2 - 20 - 12 - itemStyle.stringWidth(s), textY = (27 + (27 - itemStyle.height) / 2), s);
                    s = labels[38];
                    // Levels 1 to 9 get a leading zero, e.g. level index 4 shows 05.
                    if (level < 9)
                        s += "0" + (level + 1);
                    else
                        s += level + 1;
                    labelFont.drawString(g, 14, textY, s);
                    s = labels[39];
                    labelFont.drawString(g, 14, textY + 27, s);
                    s = formatTime(TIME_LIMITS[level]);
                    itemStyle.drawString(g, 352 - 2 - 20 - 12 - itemStyle.stringWidth(s), textY + 27, s);
                }
                drawBar(g, 0, 0, 352, 27, 16745472, 14315776, 7303023);
                messages.paint(g);
            }
            break;
        }
    }

    /**
     * Paints the play area: header counters when dirty, the level caption, the tile map, one-way
     * sprites, cubes, atoms and the cursor, all offset by 66, 78 and clipped to the 220x260 board.
     */
    private void drawBoard(Graphics g) {
        int x;
        int y;
        // dirty 0x4 forces both counters; each block clears only its own bit, so 0x4 lasts until
        // the separator line is drawn.
        if ((dirty & 5) != 0) {
            dirty &= ~1;
            g.setColor(4342338);
            g.fillRect(0, 0, 48, 9);
            g.setColor(1250067);
            g.fillRect(0, 9, 48, 9);
            int k;
            if ((k = TIME_LIMITS[level] - elapsed) < 0)
                k = 0;
            // Remaining time bar, 256 pixels wide
            if ((x = (k << 7) / TIME_LIMITS[level] << 8 >> 7) != 0) {
                g.setColor(10506094);
                g.fillRect(48, 0, x, 9);
                g.setColor(8921930);
                g.fillRect(48, 9, x, 9);
            }
            // The used part of the 256-pixel bar, right of the remaining part, gets the second
            // pair of colours.
            if (x != 256) {
                g.setColor(16751923);
                g.fillRect(48 + x, 0, 256 - x, 9);
                g.setColor(16745472);
                g.fillRect(48 + x, 9, 256 - x, 9);
            }
            digitFont.drawDigits(g, 48 - digitFont.digitsWidth(timeBytes) >> 1, 1, timeBytes);
        }
        if ((dirty & 6) != 0) {
            dirty &= ~2;
            g.setClip(0, 0, 352, 416);
            g.setColor(4342338);
            g.fillRect(304, 0, 48, 9);
            g.setColor(1250067);
            g.fillRect(304, 9, 48, 9);
            digitFont.drawDigits(g, 304 + (48 - digitFont.digitsWidth(movesBytes) >> 1), 1, movesBytes);
        }
        if ((dirty & 4) != 0) {
            dirty &= ~4;
            g.setClip(0, 0, 352, 416);
            g.setColor(7303023);
            g.drawLine(0, 19 - 1, 352, 19 - 1);
        }
        if (showLevelNumber) {
            drawFrame(g);
            String s;
            // The caption is centred as one string, then drawn as the label in labelFont and the
            // number in itemStyle, starting at the x that labelFont.drawString returns.
            int k = labelFont.drawString(g, (352 - labelFont.stringWidth(s = labels[43] + (level + 1))) / 2, 399, labels[43]);
            itemStyle.drawString(g, k, 399, "" + (level + 1));
        }
        int count;
        if ((pauseFlags & 1) == 0 && (stateFlags & 2) == 0) {
            // Each of the 27 animated tiles steps through its 4 frames, one frame per paint.
            count = animatedTiles.length;
            if (++tileFrame == TILE_FRAMES[0].length)
                tileFrame = 0;
            do {
                int j = count--;
                if (j == 0)
                    break;
                animatedTiles[count] = TILE_FRAMES[count][tileFrame];
            } while (true);
        }
        board.paint(g, 0, 19);
        setClipArea(66, 78, 220, 260);

        count = fixedCells.length;
        Sprite sprite;
        do {
            int j = count--;
            if (j == 0)
                break;
            // Sprites keep board-relative positions; each is moved to screen position only while
            // it paints, then put back.
            x = (sprite = cellSprites[count]).getX();
            y = sprite.getY();
            sprite.setPosition(x + 66, y + 78);
            sprite.paint(g);
            sprite.setPosition(x, y);
            if ((stateFlags & 2) == 0)
                sprite.nextFrame();
        } while (true);

        count = movables.length;
        int frameIndex;
        do {
            int j = count--;
            if (j == 0)
                break;
            frameIndex = movables[count][2];
            drawClipped(cubeImage, g, frameIndex * 20, 0, 20, 20, movables[count][0] + 66, movables[count][1] + 78);
            if (frameIndex != 0)
                movables[count][2] = (short)(++frameIndex != 10 ? frameIndex : 0);
        } while (true);

        byte[] goal = PIECE_SHAPES[LEVEL_SHAPES[level]];
        count = targetPositions.length;
        // Atom i is drawn with the tile of triple i: marker walks the triples from the last while
        // count falls from the last atom.
        int marker = goal.length - 3;
        do {
            int j = count--;
            if (j == 0)
                break;
            frameIndex = goal[marker];
            marker -= 3;
            drawClipped(atomsImage, g, frameIndex % atomsColumns * 20, frameIndex / atomsColumns * 20, 20, 20, targetPositions[count][0] + 66, targetPositions[count][1] + 78);
        } while (true);

        if (state != 3) {
            // The blink cycles cursorFrame 1, 2, 3, 2, 1, 0 with 0x100 as the rising half, and
            // holds still while 0x2 freezes animation.
            if ((stateFlags & 2) == 0)
                if ((editFlags & 0x100) != 0) {
                    if (++cursorFrame == 4) {
                        cursorFrame = 2;
                        editFlags &= ~0x100;
                    }
                } else {
                    if (cursorFrame-- == 0) {
                        cursorFrame = 1;
                        editFlags |= 0x100;
                    }
                }
            frameIndex = cursorFrame;
            if ((editFlags & 0x30) != 0)
                frameIndex += 4;
            // Each cursorImage row holds two frames of four 7x7 corners; frame f starts at y 7 *
            // (f / 2) and x 28 * (f % 2), e.g. frame 5 (held, blink 1) at x 28, y 14.
            count = 7 * (frameIndex / 2);
            int xOffset = 28 * (frameIndex % 2);
            int xBase = cursorX + 66;
            int yBase = cursorY + 78;
            // Corners sit at offsets 0 and 13 of the 20-pixel cell, pushed outward by cursorShake.
            drawClipped(cursorImage, g, xOffset, count, 7, 7, xBase - cursorShake, yBase - cursorShake);
            drawClipped(cursorImage, g, xOffset += 7, count, 7, 7, xBase + 13 + cursorShake, yBase - cursorShake);
            drawClipped(cursorImage, g, xOffset += 7, count, 7, 7, xBase - cursorShake, yBase + 13 + cursorShake);
            drawClipped(cursorImage, g, xOffset += 7, count, 7, 7, xBase + 13 + cursorShake, yBase + 13 + cursorShake);
        }
        // Resets the stored clip to the full screen after the board clip.
        clipRect[1] = 0;
        clipRect[0] = 0;
        clipRect[2] = 352;
        clipRect[3] = 416;
        if ((stateFlags & 1) != 0)
            messages.paint(g);
    }

    /**
     * Writes the three counters into the second menu column: time formatted, moves and score as
     * plain numbers.
     */
    private void updateResultTexts() {
        menu.setText(1, 0, formatTime(resultValues[0]));
        String s = new String(textBuffer, 0, formatNumber(resultValues[1], textBuffer, false, 16));
        menu.setText(1, 1, s);
        s = new String(textBuffer, 0, formatNumber(resultValues[2], textBuffer, false, 16));
        menu.setText(1, 2, s);
    }

    /**
     * Draws the shape's atoms centred on the point: half its width and height in pixels are
     * subtracted first, e.g. width 4 starts 40 pixels left of centerX, and the loop walks the
     * triples from the last down to index 2.
     */
    private void drawShape(Graphics g, int shape, int centerX, int centerY) {
        byte[] piece = PIECE_SHAPES[shape];
        centerX -= piece[0] * 20 / 2;
        centerY -= piece[1] * 20 / 2;
        int marker = piece.length;
        do {
            int j = marker - 3;
            marker = j;
            if (j < 2)
                break;
            int tile;
            int tx = (tile = piece[marker]) % atomsColumns * 20;
            int ty = tile / atomsColumns * 20;
            drawClipped(atomsImage, g, tx, ty, 20, 20, centerX + piece[marker + 1] * 20, centerY + piece[marker + 2] * 20);
        } while (true);
    }

    /**
     * Loads the shared images once, while cursorImage is still null, then sets up the requested
     * phase.
     */
    protected final void initState() throws IOException {
        if (cursorImage == null) {
            background = Image.createImage("/gfx_A/bckTl.png");
            for (int i = 0; i < buttonIcons.length; i++)
                buttonIcons[i] = loadIcon(18 + (i << 1), 18 + (i << 1) + 1, 0);

            atomsImage = Image.createImage("/gfx_A/atoms.png");
            atomsColumns = atomsImage.getWidth() / 20;
            cubeImage = Image.createImage("/gfx_A/cube.png");
            cursorImage = Image.createImage("/gfx_A/cursor.png");
            oneWayImage = Image.createImage("/gfx_A/oneWayCell.png");
            board.setRenderer(tileRenderer);
            // Each animated slot starts at its first frame.
            int i = animatedTiles.length;
            do {
                int j = i--;
                if (j == 0)
                    break;
                animatedTiles[i] = TILE_FRAMES[i][0];
            } while (true);
            tileFrame = 0;
        }

        // phase 0 starts the current level, 1 and 2 open the level picker, and 3 rebuilds a
        // saved game.
        switch (phase) {
        case 0:
            loadLevel();
            resetLevel();
            break;

        case 1:
        case 2:
            // The header is tiled with one 20-pixel tile for its top row and another for the rest;
            // paint redraws it behind sliding shapes.
            headerImage = Image.createImage(352, 316);
            Graphics g;
            fillTiled(g = headerImage.getGraphics(), 0, 0, 352, 20, background, 0, 0, 20, 20);
            fillTiled(g, 0, 20, 352, headerImage.getHeight() - 20, background, 20, 0, 20, 20);
            if (arrowImages[0] == null)
                for (int i = 0; i < arrowImages.length; i++)
                    arrowImages[i] = Image.createImage("/gfx_A/arrow" + i + ".png");
            arrowFrame = 0;
            messages.setBounds(0, (26 - labelFont.height) / 2, 352, 4, itemStyle);
            showScore();
            incomingX = 176;
            setButtons(10, 0);
            if (phase == 2) {
                // Phase 2 opens at the first level whose slot 3 is 1, or at level 0 if there is
                // none.
                for (level = 0; level < 30 && levelRecords[level][3] != 1; level++);
                if (level == 30)
                    level = 0;
            }
            state = 4;
            // 0x4 makes paint draw the info bars on the first picker frame.
            stateFlags = 12;
            break;

        case 3:
            restoreState();
            break;

        default:
            break;
        }
        setBarMode(1);
    }

    /**
     * Builds the scrolling picker line with the total score and this level's best time, moves and
     * score, showing dashes while none are stored.
     */
    private void showScore() {
        StringBuffer buf = new StringBuffer(128);
        String separator = "  ";
        buf.append(labels[50] + ": " + scores.score + separator);
        buf.append(labels[40] + (levelRecords[level][0] != 0 ? formatTime(levelRecords[level][0]) : "--:--") + separator);
        buf.append(labels[41] + (levelRecords[level][1] != 0 ? "" + levelRecords[level][1] : "-") + separator);
        buf.append(labels[42] + (levelRecords[level][1] != 0 ? "" + levelRecords[level][2] : "-"));
        messages.show(buf.toString());
    }

    /**
     * Reads one level: an offset table leads to its entry of tile set, start cell, 13 rows of 11
     * tiles, then counted lists of one-way cells, cubes and atoms. It builds a 19x19 tile map with
     * border tiles and the per-cell flags.
     */
    private void loadLevel() throws IOException {
        DataInputStream data;
        (data = new DataInputStream(getClass().getResourceAsStream("/dat_A/dat" + (level / 30) + ".dat"))).skip(1 + (level % 30 << 1));
        data.skip(data.readShort());
        int ts = data.read();
        data.skip(2L);
        // The tile image is reloaded only when the set changes; references are cleared and gc
        // called first so the old image can be freed before the new one loads.
        if (ts != tileSet) {
            tileImage = null;
            tileRenderer.tiles = null;
            System.gc();
            tileImage = Image.createImage("/gfx_A/tlsB/tls" + (tileSet = ts) + ".png");
        }
        tileRenderer.setImage(tileImage, 20, 20, animatedTiles);
        startX = data.read();
        startY = data.read();
        byte[] tiles = new byte[19 * 19];
        int i = tiles.length;
        byte fillTile = 28;
        do {
            int j = i--;
            if (j == 0)
                break;
            tiles[i] = fillTile;
        } while (true);
        // Copy the 11x13 playfield into the 19x19 map and add the border tiles
        int pos = 61;
        byte[] buf = new byte[11];
        for (int row = 0; row < 13; row++) {
            data.readFully(buf);
            System.arraycopy(buf, 0, tiles, pos, 11);
            // The cell right of the row's last playfield cell gets a border tile picked by whether
            // that cell and the one above it are 27 or less; in row 0 the cell above is not
            // consulted.
            if (tiles[pos + 11 - 1] <= 27)
                tiles[pos + 11] = (byte)(27 + (row != 0 && tiles[pos + 11 - 19 - 1] <= 27 ? 2 : 5));
            else
            if (row != 0 && tiles[pos + 11 - 19 - 1] <= 27)
                tiles[pos + 11] = 33;
            pos += 19;
        }
        // 308 is row 16, column 4, just under the playfield; its 12 cells cover the width plus the
        // corner, each picked from the cell above and the one above-left.
        int edge = 308;
        for (int col = 0; col < 12; col++) {
            if (tiles[edge - 19] <= 27)
                tiles[edge] = (byte)(27 + (col != 0 && tiles[edge - 19 - 1] <= 27 ? 7 : 4));
            else
            if (col != 0 && tiles[edge - 19 - 1] <= 27)
                tiles[edge] = 33;
            edge++;
        }
        int cell = 11 * 13;
        cellFlags = new byte[11 * 13];
        cellIndex = new byte[11 * 13];
        // 289 is row 15, column 4, the last playfield row; walking rows and columns backwards
        // fills cellFlags from index 142 down, marking tiles of 20 or less as blocking.
        int rowStart = 289;
        while (cell != 0) {
            int col = 11;
            do {
                int c = col--;
                if (c == 0)
                    break;
                cell--;
                if (tiles[rowStart + col] <= 20)
                    cellFlags[cell] = 1;
            } while (true);
            rowStart -= 19;
        }

        i = tiles.length;
        do {
            int j = i--;
            if (j == 0)
                break;
            // Tiles of 20 or less are negated, and tiles above 27 are shifted down by 7 and
            // negated, e.g. 28 becomes -21; tiles 21 to 27 stay positive.
            if ((fillTile = tiles[i]) <= 20) {
                tiles[i] = (byte)-fillTile;
                continue;
            }
            if (fillTile > 27)
                tiles[i] = (byte)-(fillTile - 7);
        } while (true);

        tileRenderer.setMap(19, 19, tiles);
        fixedCells = new byte[data.read()][3];
        cellSprites = new Sprite[fixedCells.length];
        for (int k = 0; k < fixedCells.length; k++) {
            data.readFully(fixedCells[k]);
            // Direction code d sets flag 2 << d, e.g. d 2 sets 0x8, which updateDirection turns
            // into direction bit 4.
            cellFlags[fixedCells[k][0] + fixedCells[k][1] * 11] |= 2 << fixedCells[k][2];
            cellSprites[k] = new Sprite(oneWayImage, 20, 20);
            cellSprites[k].setTransform(ONE_WAY_TRANSFORMS[fixedCells[k][2]]);
            cellSprites[k].setPosition(fixedCells[k][0] * 20, fixedCells[k][1] * 20);
        }

        startCells = new byte[data.read()][2];
        movables = new short[startCells.length][3];
        for (int k = 0; k < startCells.length; k++) {
            data.readFully(startCells[k]);
        }

        targets = new byte[data.read()][4];
        targetPositions = new short[targets.length][2];
        for (int k = 0; k < targets.length; k++) {
            data.readFully(targets[k]);
        }
        data.close();
        messages.setBounds(0, 19 + (378 - labelFont.height) / 2, 352, 4, labelFont);
    }

    /**
     * Builds and shows the panel for state 1 (pause menu with five items) or state 2 (target
     * preview sized to the shape's height), then sets the buttons.
     */
    private void enterState(int newState, int selected) {
        int menuHeight;
        if (newState == 1) {
            menu.setup(1, 5, 22, 0, 308, 320, itemStyle, 6);
            menu.setColumn(0, 0, 20);
            menu.setStyle(itemStyle.height + rowSpacing, 0, 10506094, 8921930);
            menu.build();
            menu.select(selected);
            for (int i = 0; i < 5; i++)
                menu.setText(0, i, labels[i + 7]);

            // If the five items do not fit, the view shrinks to leave room for an arrow plus 6
            // pixels above and below.
            if (menu.getTotalHeight() > menu.getViewHeight()) {
                int arrowSpace;
                menu.setViewHeight(menu.getViewHeight() - (arrowSpace = 2 * (arrows[0].getHeight() + 6)), true);
                menuHeight = menu.getViewHeight() + arrowSpace;
            } else {
                menuHeight = menu.getTotalHeight();
            }
        } else
            menuHeight = PIECE_SHAPES[LEVEL_SHAPES[level]][1] * 20;
        // The title is labels[12] for the menu and the shape's name for the preview.
        showPanel(-1, -1, 320, measurePanel(menuHeight, true), labels[newState == 1 ? 12 : LEVEL_SHAPES[level] + 57], null);
        if (newState == 1) {
            menu.top = contentTop();
            if (menu.getTotalHeight() > menu.getViewHeight())
                menu.top += arrows[0].getHeight() + 6;
            setButtons(2, -1);
        } else {
            panelColor = 12566463;
            borderColor = 8487297;
            setButtons(-1, 11);
        }
        state = newState;
    }

    /**
     * Puts the level back to its start: clears piece bits and indexes but keeps blocking and
     * one-way bits (mask 31), places cubes and atoms on their start cells, zeroes the counters and
     * enters play.
     */
    private void resetLevel() {
        cursorX = startX * 20;
        cursorY = startY * 20;
        cursorFrame = 0;
        editFlags = 0;
        cursorShake = 0;
        int count = cellFlags.length;
        do {
            int j = count--;
            if (j == 0)
                break;
            cellFlags[count] &= 31;
            cellIndex[count] = -1;
        } while (true);

        count = startCells.length;
        do {
            int j = count--;
            if (j == 0)
                break;
            int xx;
            int yy;
            cellFlags[(xx = startCells[count][0]) + (yy = startCells[count][1]) * 11] |= 32;
            cellIndex[xx + yy * 11] = (byte)count;
            movables[count][0] = (short)(xx * 20);
            movables[count][1] = (short)(yy * 20);
        } while (true);

        for (int i = 0; i < targets.length; i++) {
            int tx;
            int ty;
            cellFlags[(tx = targets[i][0]) + (ty = targets[i][1]) * 11] |= 64;
            cellIndex[tx + ty * 11] = (byte)i;
            targetPositions[i][0] = (short)(tx * 20);
            targetPositions[i][1] = (short)(ty * 20);
        }

        moves = 0;
        elapsed = 0;
        tick = 25;
        // The time display starts at the full limit, e.g. 150 shows 2 and 30.
        timeBytes[5] = timeBytes[2] = 0;
        timeBytes[3] = 10;
        Font.toDigits(TIME_LIMITS[level] % 60, timeBytes, 0);
        Font.toDigits(TIME_LIMITS[level] / 60, timeBytes, 3);
        timeBytes[0] = 5;
        movesBytes[3] = movesBytes[2] = 0;
        Font.toDigits(moves, movesBytes, 0);
        movesBytes[0] = 3;
        Board.scrollX = 20 - 6;
        Board.scrollY = 20 - 19;
        setButtons(0, 1);
        state = 0;
        stateFlags = 0;
        dirty |= 4;
    }

    // Returns the cell flags (or the piece index) at a pixel position; outside the board counts as a wall
    private int cellAt(int x, int y, boolean useFlags) {
        if (x < 0 || x >= 220 || y < 0 || y >= 260)
            return 1;
        // Pixel positions are divided by 20 into a cell, and both arrays use x + y * 11.
        int i = x / 20 + y / 20 * 11;
        if (useFlags)
            return cellFlags[i];
        else
            return cellIndex[i];
    }

    /**
     * No bounds check: callers pass pixel positions on the board.
     */
    private void setCell(int x, int y, int flags, int index) {
        int i = x / 20 + y / 20 * 11;
        cellFlags[i] = (byte)flags;
        cellIndex[i] = (byte)index;
    }

    /**
     * Turns a cell's one-way bits into a direction bit: (flag & 0x1e) / 2 maps 0x2, 0x4, 0x8 and
     * 0x10 to 1, 2, 4 and 8. It replaces the current direction and returns it, so a result other
     * than the caller's bit means the piece was turned.
     */
    private int updateDirection(int flag) {
        int d;
        if ((d = (flag & 0x1e) / 2) != (editFlags & 0xf)) {
            editFlags &= ~0xf;
            editFlags |= d;
        }
        return editFlags & 0xf;
    }

    /**
     * Saves only in play or the pause menu: level, elapsed, moves and scroll in record 0,
     * editFlags, cursor and held index in record 1, and a cell x, y byte pair per atom, then per
     * cube, in record 2; pixel positions are divided by 20, rounding toward zero.
     */
    public final void saveState() {
        if (state != 0 && state != 1)
            return;
        savedState = new byte[3][];
        byte[] buf = new byte[11];
        savedState[0] = buf;
        buf[0] = (byte)level;
        writeInt(elapsed, buf, 1);
        writeShort((short)moves, buf, 5);
        writeShort((short)Board.scrollX, buf, 7);
        writeShort((short)Board.scrollY, buf, 9);
        buf = new byte[9];
        savedState[1] = buf;
        writeInt(editFlags, buf, 0);
        writeShort((short)cursorX, buf, 4);
        writeShort((short)cursorY, buf, 6);
        buf[8] = (byte)selectedPiece;
        buf = new byte[(targetPositions.length + movables.length) * 2];
        savedState[2] = buf;
        int count = targetPositions.length;
        int i = count * 2;
        // Pairs are filled from the end; the atoms take the first 2 * count bytes.
        do {
            int j = count--;
            if (j == 0)
                break;
            i -= 2;
            buf[i] = (byte)(targetPositions[count][0] / 20);
            buf[i + 1] = (byte)(targetPositions[count][1] / 20);
        } while (true);

        count = movables.length;
        i = targetPositions.length * 2 + count * 2;
        do {
            int j = count--;
            if (j == 0)
                break;
            i -= 2;
            buf[i] = (byte)(movables[count][0] / 20);
            buf[i + 1] = (byte)(movables[count][1] / 20);
        } while (true);
    }

    /**
     * Reloads the saved level and rebuilds the flags from the saved cells; if a held piece was
     * mid-slide, it is lifted from its cell and placed at the saved cursor pixels so the slide
     * resumes.
     */
    private void restoreState() throws IOException {
        byte[] buf = savedState[0];
        // level comes from byte 0 before loadLevel, which reads it.
        level = savedState[0][0];
        loadLevel();
        elapsed = readInt(buf, 1);
        tick = 25;
        moves = readShort(buf, 5);
        Board.scrollX = readShort(buf, 7);
        Board.scrollY = readShort(buf, 9);
        buf = savedState[1];
        cursorFrame = 0;
        editFlags = readInt(buf, 0);
        cursorX = readShort(buf, 4);
        cursorY = readShort(buf, 6);
        selectedPiece = buf[8];
        int count = cellFlags.length;
        do {
            int j = count--;
            if (j == 0)
                break;
            cellFlags[count] &= 31;
            cellIndex[count] = -1;
        } while (true);

        // Pairs are read in save order: atoms first, then cubes.
        buf = savedState[2];
        count = 0;
        for (int i = 0; i < targetPositions.length; i++) {
            int xx;
            int yy;
            cellFlags[(xx = buf[count]) + (yy = buf[count + 1]) * 11] |= 64;
            cellIndex[xx + yy * 11] = (byte)i;
            targetPositions[i][0] = (short)(xx * 20);
            targetPositions[i][1] = (short)(yy * 20);
            count += 2;
        }

        for (int j = 0; j < movables.length; j++) {
            int xx;
            int yy;
            cellFlags[(xx = buf[count]) + (yy = buf[count + 1]) * 11] |= 32;
            cellIndex[xx + yy * 11] = (byte)j;
            movables[j][0] = (short)(xx * 20);
            movables[j][1] = (short)(yy * 20);
            count += 2;
        }

        if ((editFlags & 0x30) != 0) {
            if ((editFlags & 0x20) != 0) {
                if ((editFlags & 0xf) != 0)
                    setCell(targetPositions[selectedPiece][0], targetPositions[selectedPiece][1], 0, -1);
                targetPositions[selectedPiece][0] = (short)cursorX;
                targetPositions[selectedPiece][1] = (short)cursorY;
            } else {
                if ((editFlags & 0xf) != 0)
                    setCell(movables[selectedPiece][0], movables[selectedPiece][1], 0, -1);
                movables[selectedPiece][0] = (short)cursorX;
                movables[selectedPiece][1] = (short)cursorY;
            }
        } else
        if ((cellAt(cursorX, cursorY, true) & 0x60) != 0)
            cursorShake = 4;

        // As in resetLevel, the time display is set from the full limit.
        timeBytes[5] = timeBytes[2] = 0;
        timeBytes[3] = 10;
        Font.toDigits(TIME_LIMITS[level] % 60, timeBytes, 0);
        Font.toDigits(TIME_LIMITS[level] / 60, timeBytes, 3);
        timeBytes[0] = 5;
        movesBytes[3] = movesBytes[2] = 0;
        Font.toDigits(moves, movesBytes, 0);
        movesBytes[0] = 3;
        setButtons(0, 1);
        state = 0;
        stateFlags = 0;
        savedState = null;
        dirty |= 4;
    }
}
