import javax.microedition.lcdui.Graphics;

/** The caption in the middle of the soft-key bar: a label, and a number after it unless its value is -1. */
public final class Caption {

    private final String[] texts = new String[1];
    private final int[] values = {-1};

    public void setLabel(int index, String text) {
        texts[index] = text;
    }

    public void setValue(int index, int value) {
        values[index] = value;
    }

    /** Draws the caption centred on x. */
    public void paint(Graphics g, int x, int y, Font font) {
        if (texts[0] == null)
            return;
        String s = values[0] != -1 ? texts[0] + " " + values[0] : texts[0];
        font.drawString(g, x - font.stringWidth(s) / 2, y, s);
    }
}
