/*
 * Splits the text into paragraphs at each newline and wraps each into lines no wider than the
 * width, keeping one centring flag per line; scroll() moves a pixel offset held between zero and
 * the overflow, and paint() draws only lines that overlap the box.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/** Text wrapped to a width in a box that up and down scroll. A paragraph that starts with \C is centred. */
public final class TextBox {

    public int x;
    public int y;
    public int width;
    public int height;
    private Font font;
    private String[] lines = new String[0];
    private boolean[] centred = new boolean[0];
    private int offset;

    public void setText(String text, Font font, int width) {
        this.font = font;
        this.width = width;
        offset = 0;
        Vector wrapped = new Vector();
        Vector centre = new Vector();
        int start = 0;
        // Using <= means a trailing newline, or empty text, still yields one empty paragraph and
        // so one empty line.
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0)
                end = text.length();
            String paragraph = text.substring(start, end);
            Boolean c = new Boolean(paragraph.startsWith("\\C"));
            if (c.booleanValue())
                paragraph = paragraph.substring(2);
            // as many words a line as fit
            do {
                int cut = paragraph.length();
                // The cut backs off to the last space before it, or by one character when no space
                // past the start remains; the line ends before that space, and trim() drops it
                // from the rest.
                while (font.stringWidth(paragraph.substring(0, cut)) > width) {
                    int space = paragraph.lastIndexOf(' ', cut - 1);
                    cut = space > 0 ? space : cut - 1;
                }
                wrapped.addElement(paragraph.substring(0, cut));
                centre.addElement(c);
                paragraph = paragraph.substring(cut).trim();
            } while (paragraph.length() != 0);
            start = end + 1;
        }
        lines = new String[wrapped.size()];
        wrapped.copyInto(lines);
        centred = new boolean[lines.length];
        for (int i = 0; i < lines.length; i++)
            centred[i] = ((Boolean)centre.elementAt(i)).booleanValue();
    }

    public int measureHeight() {
        return lines.length * font.height;
    }

    public void setBounds(int x, int y, int height) {
        this.x = x;
        this.y = y;
        this.height = height;
    }

    /** Held up or down keys scroll text that is taller than the box. */
    public void scroll() {
        // Each tick with up or down held moves four pixels; 30 lines of 10 pixels in a 200-pixel
        // box give max 100.
        int max = measureHeight() - height;
        if ((BaseScreen.keys & 2) != 0)
            offset -= 4;
        else if ((BaseScreen.keys & 1) != 0)
            offset += 4;
        if (offset > max)
            offset = max;
        // Clamping to zero last keeps text shorter than the box at offset 0, where max is
        // negative.
        if (offset < 0)
            offset = 0;
    }

    public void paint(Graphics g) {
        g.setClip(x, y, width, height);
        for (int i = 0; i < lines.length; i++) {
            int ly = y - offset + i * font.height;
            if (ly + font.height > y && ly < y + height)
                font.drawString(g, centred[i] ? x + (width - font.stringWidth(lines[i])) / 2 : x, ly, lines[i]);
        }
        g.setClip(0, 0, 352, 416);
    }
}
