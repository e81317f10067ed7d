import javax.microedition.lcdui.Graphics;

/** A line of text that runs across its box from right to left until it has passed. */
public final class Ticker {

    private int x;
    private int y;
    private int width;
    private int speed;
    private Font font;
    private String text;
    private int textX;

    public void setBounds(int x, int y, int width, int speed, Font font) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.speed = speed;
        this.font = font;
    }

    public void show(String s) {
        text = s;
        restart();
    }

    /** Runs the text again from the right edge. */
    public void restart() {
        textX = x + width;
    }

    /** True once a paint has drawn the text wholly past the left edge, so nothing of it stays on screen. */
    public boolean isFinished() {
        return text == null || textX + speed + font.stringWidth(text) <= x;
    }

    /** Draws the text and moves it on by speed pixels. */
    public void paint(Graphics g) {
        if (isFinished())
            return;
        g.setClip(x, y, width, font.height);
        font.drawString(g, textX, y, text);
        g.setClip(0, 0, 352, 416);
        textX -= speed;
    }
}
