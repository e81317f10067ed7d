import javax.microedition.lcdui.Graphics;

/**
 * A one-line text field. The phone keypad types by multi-tap (a key pressed again soon after takes its
 * next letter); keys that send a character, as a computer keyboard does, type it directly.
 */
public final class TextInput {

    private static final String[] KEYPAD = {" 0", ".@-_1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"};
    private final StringBuffer text = new StringBuffer();
    private int maxLength;
    private int x;
    private int y;
    private int width;
    private int height;
    private Font font;
    private boolean focus;
    private boolean framed;
    private int lastKey = -1;                           // keypad key of the last letter, while it may change
    private int tap;
    private int tapTimer;
    private int blink;

    public void setup(int maxLength, int x, int y, int width, int height, Font font) {
        this.maxLength = maxLength;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.font = font;
        framed = false;
        lastKey = -1;
    }

    public void setText(String s) {
        text.setLength(0);
        if (s != null)
            text.append(s.length() > maxLength ? s.substring(0, maxLength) : s);
        lastKey = -1;
    }

    /** The text, or null when empty. */
    public String getText() {
        return text.length() != 0 ? text.toString() : null;
    }

    public int length() {
        return text.length();
    }

    public void backspace() {
        if (text.length() != 0)
            text.setLength(text.length() - 1);
        lastKey = -1;
    }

    public void setFocus(boolean focus) {
        this.focus = focus;
        lastKey = -1;
    }

    public boolean hasFocus() {
        return focus;
    }

    public void setFramed(boolean framed) {
        this.framed = framed;
    }

    /** Takes the key typed this tick and moves the cursor's blink on. */
    public void update() {
        blink++;
        // a second press after about a second starts a new letter
        if (tapTimer > 0 && --tapTimer == 0)
            lastKey = -1;
        int c = BaseScreen.typed;
        if (!focus || c < ' ')
            return;
        if (c >= '0' && c <= '9') {
            String letters = KEYPAD[c - '0'];
            if (c - '0' == lastKey) {
                tap = (tap + 1) % letters.length();
                text.setCharAt(text.length() - 1, letters.charAt(tap));
            } else if (text.length() < maxLength) {
                tap = 0;
                text.append(letters.charAt(0));
                lastKey = c - '0';
            }
            tapTimer = 25;
        } else {
            lastKey = -1;
            if (text.length() < maxLength)
                text.append((char)c);
        }
    }

    public void paint(Graphics g) {
        g.setClip(0, 0, 352, 416);
        g.setColor(0);
        g.fillRect(x, y, width, height);
        if (framed) {
            g.setColor(focus ? BaseScreen.frameColors[1] : BaseScreen.frameColors[0]);
            g.drawRect(x, y, width - 1, height - 1);
        }
        int end = font.drawString(g, x + 3, y + (height - font.height) / 2, text.toString());
        // the cursor blinks after the text, or marks the letter that another press changes
        if (focus && (blink & 8) == 0) {
            g.setColor(0xFFFFFF);
            g.fillRect(end + 1, y + 2, 2, height - 4);
        }
        if (lastKey >= 0) {
            g.setColor(BaseScreen.frameColors[1]);
            g.drawLine(end - font.stringWidth(text.toString().substring(text.length() - 1)), y + height - 3, end, y + height - 3);
        }
    }
}
