import javax.microedition.lcdui.Graphics;

/**
 * Text in one colour over a system font, and the digit strings of the clock and counters: a digit
 * buffer holds its glyph count in buf[0] and glyphs 0 to 9 (10 is the colon) from buf[1] on, least
 * significant first.
 */
public final class Font {

    public final int height;
    public final int charWidth;                         // width of a digit
    public final int wideCharWidth;                     // width of the widest letter
    private final javax.microedition.lcdui.Font font;
    private final int color;

    public Font(int style, int size, int color) {
        font = javax.microedition.lcdui.Font.getFont(javax.microedition.lcdui.Font.FACE_PROPORTIONAL, style, size);
        this.color = color;
        height = font.getHeight();
        charWidth = font.charWidth('0');
        wideCharWidth = font.charWidth('W');
    }

    /** Draws s with its top-left at (x, y); the x after it. */
    public int drawString(Graphics g, int x, int y, String s) {
        g.setFont(font);
        g.setColor(color);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
        return x + font.stringWidth(s);
    }

    public int stringWidth(String s) {
        return font.stringWidth(s);
    }

    /** Writes the digits of value from buf[off + 1] on, least significant first. */
    public static void toDigits(int value, byte[] buf, int off) {
        do {
            buf[++off] = (byte)(value % 10);
            value /= 10;
        } while (value != 0);
    }

    /** Draws glyphs buf[buf[0]] down to buf[1]. */
    public void drawDigits(Graphics g, int x, int y, byte[] buf) {
        g.setFont(font);
        g.setColor(color);
        for (int i = buf[0]; i > 0; i--) {
            char c = glyph(buf[i]);
            g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
            x += font.charWidth(c);
        }
    }

    public int digitsWidth(byte[] buf) {
        int w = 0;
        for (int i = buf[0]; i > 0; i--)
            w += font.charWidth(glyph(buf[i]));
        return w;
    }

    private static char glyph(int digit) {
        return digit == 10 ? ':' : (char)('0' + digit);
    }
}
