import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * Base of the two screens. Holds what both share (the text table, fonts and images, the key state the
 * Navigator hands in each tick, the players' slots and progress kept in the record store) and what each
 * screen draws with: the panel with its title and text box, the soft-key bar and the drawing helpers.
 */
public abstract class BaseScreen {

    // ---- shared by both screens ----------------------------------------------

    protected static String[] labels;                  // the text table, /lang/en.txt
    protected static Font itemStyle;                    // body text
    protected static Font labelFont;                    // titles and labels
    protected static Font digitFont;                    // clock and move counter
    protected static Image[] arrows = new Image[2];     // menu scroll arrows, up and down
    protected static Image hintImage;                   // shown while a phase works
    protected static int hintY;
    protected static int rowSpacing = 6;                // height a menu row adds to its text
    // Line, top and bottom colour of the bars.
    protected static final int[] frameColors = {7303023, 10506094, 8921930};

    // Key state of the current tick, written by the Navigator. In keys and pressed: 1 down, 2 up, 4 left,
    // 8 right, 16 fire; keys holds the held keys and 0x40000000 when a key went down this tick.
    protected static int keys;
    static int held;
    static int pressed;
    static int softKey;                                 // 1 left, 2 right soft key pressed this tick
    static int typed;                                   // character typed this tick, 0 for none
    protected static int pauseFlags;                    // bit 1: the game is hidden

    // players: three named slots, the active one's progress
    protected static String[] names = new String[3];
    protected static int selectedIndex = -1;
    // per level: best time, fewest moves, best score, status 0 locked / 1 open / 2 solved
    protected static short[][] levelRecords = new short[30][4];
    protected static int[] options = new int[2];        // [1] vibration
    protected static boolean soundOn;                   // the answer to the question after the splash
    protected static byte[][] savedState;               // the game to resume, filled by GameScreen.saveState()
    protected static ScoreTable scores = new ScoreTable();
    protected static Sound sound = new Sound();
    protected static Caption playerCaption = new Caption(); // the active player's name in the soft-key bar
    protected static Animator animator = new Animator();

    private static Image icons;
    private static final Random random = new Random();

    // ---- per screen ------------------------------------------------------------

    protected final Navigator navigator;
    protected final Menu menu = new Menu();
    protected final TextBox banner = new TextBox();
    protected final TextInput nameInput = new TextInput();
    protected final TextInput mailInput = new TextInput();
    protected final Ticker messages = new Ticker();
    protected final int[] clipRect = {0, 0, 352, 416};

    // the panel: x, y, width and height
    protected int panelX;
    protected int panelY;
    protected int panelWidth;
    protected int panelHeight;
    protected int panelColor;                           // the panel's inner colour
    protected int borderColor;                          // its border
    // bit 1: the panel or menu changed and is drawn again; bit 2: the panel holds the text box
    protected int panelFlags;
    protected boolean showLevelNumber = true;

    // a slide toward slideTarget, see updateSlide()
    protected int slideY;
    protected int slideTarget;
    protected int slideSpeed;
    protected int slideStep;
    protected int slideCount;

    protected int phase;                                // the phase initState() runs
    boolean phasePending;
    boolean phaseHint;

    private String panelTitle;
    private int leftButton = -1;
    private int rightButton = -1;
    private int barMode;                                // 0 shows the player caption in the bar

    protected BaseScreen(Navigator navigator) {
        this.navigator = navigator;
    }

    /** Loads the text table, fonts, shared images and the players from the record store. */
    static void loadShared() throws IOException {
        InputStream in = BaseScreen.class.getResourceAsStream("/lang/en.txt");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        while ((n = in.read(buf)) > 0)
            out.write(buf, 0, n);
        in.close();
        // One text a line; the two characters \n stand for a line break.
        String text = new String(out.toByteArray(), "UTF-8");
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\n') {
                lines.addElement(line.toString());
                line.setLength(0);
            } else if (c == '\\' && i + 1 < text.length() && text.charAt(i + 1) == 'n') {
                line.append('\n');
                i++;
            } else if (c != '\r') {
                line.append(c);
            }
        }
        lines.addElement(line.toString());
        labels = new String[lines.size()];
        lines.copyInto(labels);

        itemStyle = new Font(javax.microedition.lcdui.Font.STYLE_PLAIN, javax.microedition.lcdui.Font.SIZE_MEDIUM, 0xFFFFFF);
        labelFont = new Font(javax.microedition.lcdui.Font.STYLE_BOLD, javax.microedition.lcdui.Font.SIZE_MEDIUM, 0xFFE9A8);
        digitFont = new Font(javax.microedition.lcdui.Font.STYLE_BOLD, javax.microedition.lcdui.Font.SIZE_SMALL, 0xFFFFFF);
        arrows[0] = loadIcon(0, 1, Sprite.TRANS_NONE);
        arrows[1] = loadIcon(0, 1, Sprite.TRANS_MIRROR_ROT180);
        hintImage = loadIcon(2, 5, Sprite.TRANS_NONE);
        load();
    }

    public abstract void start(int phase, int mode);

    public abstract boolean update() throws IOException;

    public abstract void paint(Graphics g);

    protected abstract void initState() throws IOException;

    /** Shown again after an interruption: keys held before it are forgotten. */
    public void show() {
        keys = held = pressed = softKey = typed = 0;
    }

    /** Keeps what is needed to resume; only the game has something to keep. */
    public void saveState() {
    }

    /** Asks the Navigator to run initState() for phase before the next update, with the working hint if hint. */
    protected final void requestPhase(int phase, boolean hint) {
        this.phase = phase;
        phaseHint = hint;
        phasePending = true;
        hintY = (416 - hintImage.getHeight()) / 2;
    }

    /** Mode 0 shows the player caption in the middle of the soft-key bar; any other leaves it to the screen. */
    protected final void setBarMode(int mode) {
        barMode = mode;
    }

    // ---- keys -------------------------------------------------------------------

    /** True when one of the keys in mask went down this tick. */
    protected final boolean isKeyDown(int mask) {
        return (pressed & mask) != 0;
    }

    /** The soft key pressed this tick: 1 left, 2 right, 0 none or hidden. */
    protected final int readKey() {
        if (softKey == 1 && leftButton >= 0)
            return 1;
        return softKey == 2 && rightButton >= 0 ? 2 : 0;
    }

    /** The soft-key buttons, as text indices from 23; -1 hides one. */
    protected final void setButtons(int left, int right) {
        leftButton = left;
        rightButton = right;
    }

    // ---- panel ------------------------------------------------------------------

    /** Opens a panel; -1 centres x or y. A text goes into the text box below the title. */
    protected final void showPanel(int x, int y, int width, int height, String title, String text) {
        panelX = x < 0 ? (352 - width) / 2 : x;
        // centred above the soft-key bar
        panelY = y < 0 ? (397 - height) / 2 : y;
        panelWidth = width;
        panelHeight = height;
        panelTitle = title;
        panelColor = 2171169;
        borderColor = frameColors[0];
        panelFlags = 1;
        if (text != null) {
            banner.setText(text, itemStyle, width - 12);
            banner.setBounds(panelX + 6, contentTop(), availableHeight());
            panelFlags |= 2;
        }
    }

    /** Height of a panel around content of the given height, with a title bar if titled. */
    protected final int measurePanel(int contentHeight, boolean titled) {
        return contentHeight + 12 + (titled ? 20 : 0);
    }

    protected final int contentTop() {
        return panelY + 6 + (panelTitle != null ? 20 : 0);
    }

    /** Height of the panel's text box. */
    protected final int availableHeight() {
        return panelHeight - 12 - (panelTitle != null ? 20 : 0);
    }

    protected final void drawPanel(Graphics g) {
        g.setClip(0, 0, 352, 416);
        int title = panelTitle != null ? 20 : 0;
        g.setColor(borderColor);
        g.drawRect(panelX, panelY, panelWidth - 1, panelHeight - 1);
        g.setColor(panelColor);
        g.fillRect(panelX + 1, panelY + 1 + title, panelWidth - 2, panelHeight - 2 - title);
        if (title != 0) {
            drawBar(g, panelX + 1, panelY + 1, panelWidth - 2, 20, frameColors[1], frameColors[2], frameColors[0]);
            labelFont.drawString(g, panelX + (panelWidth - labelFont.stringWidth(panelTitle)) / 2,
                    panelY + 1 + (20 - labelFont.height) / 2, panelTitle);
        }
        if ((panelFlags & 2) != 0)
            banner.paint(g);
    }

    /** The soft-key bar at the bottom, drawn last. */
    protected final void drawFrame(Graphics g) {
        g.setClip(0, 0, 352, 416);
        drawBar(g, 0, 397, 352, 19, frameColors[1], frameColors[2], frameColors[0]);
        int y = 397 + (19 - labelFont.height) / 2;
        if (leftButton >= 0)
            labelFont.drawString(g, 4, y, labels[23 + leftButton]);
        if (rightButton >= 0)
            labelFont.drawString(g, 348 - labelFont.stringWidth(labels[23 + rightButton]), y, labels[23 + rightButton]);
        if (barMode == 0)
            playerCaption.paint(g, 176, y, itemStyle);
        panelFlags &= ~1;
    }

    /** Fills menu with the options page: sound and vibration, each with its value. */
    protected final void buildOptionsMenu() {
        menu.setup(2, 2, 22, 0, 308, 320, itemStyle, 6);
        menu.setColumn(0, 200, 20);
        menu.setColumn(1, 0, 24);
        menu.setStyle(itemStyle.height + rowSpacing, 0, frameColors[1], frameColors[2]);
        menu.build();
        menu.setViewHeight(menu.getTotalHeight(), true);
        menu.setText(0, 0, labels[3]);
        menu.setText(0, 1, labels[35]);
        showOptions();
    }

    private void showOptions() {
        menu.setText(1, 0, labels[soundOn ? 36 : 37]);
        menu.setText(1, 1, labels[options[1] != 0 ? 36 : 37]);
    }

    /** Keys of the options page while it is open: up/down choose a row, left/right switch it. */
    protected final void updateOptions() {
        if (menu.handleKeys() == 1)
            panelFlags |= 1;
        if (isKeyDown(4 | 8)) {
            if (menu.getSelected() == 0)
                soundOn = !soundOn;
            else
                options[1] ^= 1;
            showOptions();
            panelFlags |= 1;
            store();
        }
    }

    /** Moves slideY toward slideTarget, speeding up by slideStep to slideSpeed and easing in; the distance left. */
    protected final int updateSlide() {
        int d = slideTarget - slideY;
        if (d == 0)
            return 0;
        if ((slideCount += slideStep) > slideSpeed)
            slideCount = slideSpeed;
        int v = (d < 0 ? -d : d) / 3 + 1;
        if (v > slideCount)
            v = slideCount;
        slideY += d < 0 ? -v : v;
        return slideTarget - slideY;
    }

    // ---- drawing helpers -----------------------------------------------------------

    /** A bar of two halves, top and bottom colour, with a line along its top. */
    protected static void drawBar(Graphics g, int x, int y, int w, int h, int top, int bottom, int line) {
        g.setColor(top);
        g.fillRect(x, y, w, h / 2);
        g.setColor(bottom);
        g.fillRect(x, y + h / 2, w, h - h / 2);
        g.setColor(line);
        g.drawLine(x, y, x + w - 1, y);
    }

    /** Fills the rectangle with the tile (sx, sy, tw, th) of img. */
    protected final void fillTiled(Graphics g, int x, int y, int w, int h, Image img, int sx, int sy, int tw, int th) {
        g.setClip(x, y, w, h);
        for (int ty = y; ty < y + h; ty += th)
            for (int tx = x; tx < x + w; tx += tw)
                g.drawRegion(img, sx, sy, tw, th, Sprite.TRANS_NONE, tx, ty, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 352, 416);
    }

    protected final void drawImage(Image img, Graphics g, int x, int y) {
        g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** The whole image at (x, y), inside clipRect. */
    protected final void drawImageClipped(Image img, Graphics g, int x, int y) {
        drawClipped(img, g, 0, 0, img.getWidth(), img.getHeight(), x, y);
    }

    protected final void drawRegion(Image img, Graphics g, int sx, int sy, int w, int h, int x, int y) {
        g.drawRegion(img, sx, sy, w, h, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Like drawRegion, inside clipRect. */
    protected final void drawClipped(Image img, Graphics g, int sx, int sy, int w, int h, int x, int y) {
        g.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
        drawRegion(img, g, sx, sy, w, h, x, y);
        g.setClip(0, 0, 352, 416);
    }

    protected final void setClipArea(int x, int y, int w, int h) {
        clipRect[0] = x;
        clipRect[1] = y;
        clipRect[2] = w;
        clipRect[3] = h;
    }

    /** Cells first to last of the icon strip, side by side, turned by transform. */
    protected static Image loadIcon(int first, int last, int transform) throws IOException {
        if (icons == null)
            icons = Image.createImage("/gfx_352x416/icons.png");
        int size = icons.getHeight();
        return Image.createImage(icons, first * size, 0, (last - first + 1) * size, size, transform);
    }

    // ---- numbers -------------------------------------------------------------------

    /** Seconds as mm:ss. */
    protected static String formatTime(int seconds) {
        int m = seconds / 60;
        int s = seconds % 60;
        return (m < 10 ? "0" : "") + m + (s < 10 ? ":0" : ":") + s;
    }

    /** Writes value into buf (at most max characters, a plus sign before a positive one if signed); the length. */
    protected static int formatNumber(int value, char[] buf, boolean signed, int max) {
        String s = (signed && value > 0 ? "+" : "") + value;
        int n = s.length() < max ? s.length() : max;
        s.getChars(0, n, buf, 0);
        return n;
    }

    protected static void writeInt(int value, byte[] buf, int off) {
        writeShort((short)(value >> 16), buf, off);
        writeShort((short)value, buf, off + 2);
    }

    protected static void writeShort(short value, byte[] buf, int off) {
        buf[off] = (byte)(value >> 8);
        buf[off + 1] = (byte)value;
    }

    protected static int readInt(byte[] buf, int off) {
        return readShort(buf, off) << 16 | readShort(buf, off + 2) & 0xFFFF;
    }

    protected static short readShort(byte[] buf, int off) {
        return (short)(buf[off] << 8 | buf[off + 1] & 0xFF);
    }

    protected static int randomInt(int n) {
        return (random.nextInt() >>> 1) % n;
    }

    // ---- players and the record store ---------------------------------------------------
    // Record 1 holds the slots and options, record 2 + i the progress of slot i.

    private static final String STORE = "game";

    /** The player of the selected slot leaves: their progress is kept. */
    protected static void releaseSlot() {
        store();
    }

    /** Makes the selected slot's player active and loads their progress. */
    protected static void selectSlot() {
        byte[] data = null;
        try {
            RecordStore rs = RecordStore.openRecordStore(STORE, true);
            try {
                if (rs.getNumRecords() >= 2 + selectedIndex)
                    data = rs.getRecord(2 + selectedIndex);
            } finally {
                rs.closeRecordStore();
            }
            readProgress(data);
        } catch (Exception e) {
            readProgress(null);
        }
        store();
    }

    /** A new player in the selected slot: first level open, the rest locked. */
    protected static void saveName() {
        readProgress(null);
        store();
    }

    /** Reads the slots and the active player's progress. */
    static void load() {
        try {
            RecordStore rs = RecordStore.openRecordStore(STORE, true);
            byte[] data = rs.getNumRecords() != 0 ? rs.getRecord(1) : null;
            rs.closeRecordStore();
            if (data != null) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                selectedIndex = in.readByte();
                options[1] = in.readByte();
                soundOn = in.readBoolean();
                for (int i = 0; i < 3; i++)
                    names[i] = in.readBoolean() ? in.readUTF() : null;
            }
        } catch (Exception e) {
            // a damaged store starts afresh
        }
        if (selectedIndex >= 0)
            selectSlot();
        else
            readProgress(null);
    }

    /** Writes the slots and the active player's progress. */
    static void store() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(selectedIndex);
            out.writeByte(options[1]);
            out.writeBoolean(soundOn);
            for (int i = 0; i < 3; i++) {
                out.writeBoolean(names[i] != null);
                if (names[i] != null)
                    out.writeUTF(names[i]);
            }
            RecordStore rs = RecordStore.openRecordStore(STORE, true);
            try {
                // all four records exist from the first write on
                while (rs.getNumRecords() < 4)
                    rs.addRecord(null, 0, 0);
                rs.setRecord(1, bytes.toByteArray(), 0, bytes.size());
                if (selectedIndex >= 0) {
                    byte[] data = writeProgress();
                    rs.setRecord(2 + selectedIndex, data, 0, data.length);
                }
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            // kept in memory only
        }
    }

    private static byte[] writeProgress() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i = 0; i < 30; i++)
            for (int j = 0; j < 4; j++)
                out.writeShort(levelRecords[i][j]);
        out.writeInt(scores.score);
        out.writeInt(scores.ownScore);
        out.writeUTF(scores.playerName != null ? scores.playerName : "");
        out.writeUTF(scores.playerMail != null ? scores.playerMail : "");
        out.writeByte(savedState != null ? savedState.length : 0);
        for (int i = 0; savedState != null && i < savedState.length; i++) {
            out.writeShort(savedState[i].length);
            out.write(savedState[i]);
        }
        return bytes.toByteArray();
    }

    /** Progress from a record; none or an empty one gives a new player's. */
    private static void readProgress(byte[] data) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            for (int i = 0; i < 30; i++)
                for (int j = 0; j < 4; j++)
                    levelRecords[i][j] = in.readShort();
            scores.score = in.readInt();
            scores.ownScore = in.readInt();
            String s = in.readUTF();
            scores.playerName = s.length() != 0 ? s : null;
            s = in.readUTF();
            scores.playerMail = s.length() != 0 ? s : null;
            byte[][] state = new byte[in.readByte()][];
            for (int i = 0; i < state.length; i++) {
                state[i] = new byte[in.readShort()];
                in.readFully(state[i]);
            }
            savedState = state.length != 0 ? state : null;
        } catch (Exception e) {
            levelRecords = new short[30][4];
            levelRecords[0][3] = 1;
            scores.score = scores.ownScore = scores.ownRank = 0;
            scores.playerName = scores.playerMail = null;
            savedState = null;
        }
    }
}
