import javax.microedition.lcdui.Graphics;

/** A window onto tile maps: its layers are drawn in order, shifted by the scroll offset. */
public final class Board {

    public static int scrollX;
    public static int scrollY;
    private final TileRenderer[] layers;
    private final int width;
    private final int height;

    public Board(int layers, int width, int height) {
        this.layers = new TileRenderer[layers];
        this.width = width;
        this.height = height;
    }

    /** Adds a layer above those already set. */
    public void setRenderer(TileRenderer renderer) {
        int i = 0;
        while (layers[i] != null)
            i++;
        layers[i] = renderer;
    }

    /** Draws the window with its top-left at (x, y); what no tile covers is black. */
    public void paint(Graphics g, int x, int y) {
        g.setClip(x, y, width, height);
        g.setColor(0);
        g.fillRect(x, y, width, height);
        for (int i = 0; i < layers.length && layers[i] != null; i++)
            layers[i].paint(g, x - scrollX, y - scrollY);
        g.setClip(0, 0, 352, 416);
    }
}
