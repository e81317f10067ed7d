import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A map of tiles from one sheet. A cell holds 0 for nothing, a tile of the sheet counted from 1, or a
 * negative value -n for animated tile n, whose current tile is animatedTiles[n - 1].
 */
public final class TileRenderer {

    public Image tiles;
    private int tileWidth;
    private int tileHeight;
    private byte[] animatedTiles;
    private int columns;
    private int rows;
    private byte[] map;

    public void setImage(Image sheet, int tileWidth, int tileHeight, byte[] animatedTiles) {
        tiles = sheet;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        this.animatedTiles = animatedTiles;
    }

    public void setMap(int columns, int rows, byte[] map) {
        this.columns = columns;
        this.rows = rows;
        this.map = map;
    }

    /** Draws the map with its top-left at (x, y), within the current clip. */
    public void paint(Graphics g, int x, int y) {
        int sheetColumns = tiles.getWidth() / tileWidth;
        for (int r = 0; r < rows; r++)
            for (int c = 0; c < columns; c++) {
                int tile = map[r * columns + c];
                if (tile < 0)
                    tile = animatedTiles[-tile - 1];
                if (tile-- == 0)
                    continue;
                g.drawRegion(tiles, tile % sheetColumns * tileWidth, tile / sheetColumns * tileHeight, tileWidth, tileHeight,
                        0, x + c * tileWidth, y + r * tileHeight, Graphics.TOP | Graphics.LEFT);
            }
    }
}
