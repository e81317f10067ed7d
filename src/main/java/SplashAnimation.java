/*
 * Keeps the source ARGB pixels and rebuilds an opaque image with every colour channel scaled by
 * the progress percentage; init draws the first frame so paint has one at once, and each step()
 * raises the percentage and redraws.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Fades a picture in from black, from one percentage to 100 in even steps. */
public final class SplashAnimation {

    private int[] source;
    private int[] pixels;
    private int width;
    private int height;
    private int progress;
    private int increment;
    private Image frame;

    public void init(int[] argb, int width, int height, int start, int increment) {
        source = argb;
        pixels = new int[argb.length];
        this.width = width;
        this.height = height;
        progress = start;
        this.increment = increment;
        render();
    }

    /** One step of the fade; 100 when the picture is whole. */
    public int step() {
        if (progress < 100) {
            // An overshoot is clamped, so start 70 with increment 20 gives 90, then 100, after
            // which steps leave the frame untouched.
            if ((progress += increment) > 100)
                progress = 100;
            render();
        }
        return progress;
    }

    private void render() {
        for (int i = 0; i < source.length; i++) {
            int c = source[i];
            // Source alpha is dropped; a red of 200 at 50 percent becomes 100.
            pixels[i] = 0xFF000000 | ((c >> 16 & 0xFF) * progress / 100) << 16
                    | ((c >> 8 & 0xFF) * progress / 100) << 8 | (c & 0xFF) * progress / 100;
        }
        frame = Image.createRGBImage(pixels, width, height, false);
    }

    public void paint(Graphics g, int x, int y) {
        g.drawImage(frame, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
