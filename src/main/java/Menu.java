import javax.microedition.lcdui.Graphics;

/**
 * Rows of text in one or more columns, with a selection that up and down move and a view that scrolls
 * to keep it in sight. Text stands padding pixels in from its column's edge. A column's align bits:
 * 8 right, 2 centred, else left; 1 counts its width in digits of the font; a width of 0 takes the rest
 * of the row.
 */
public final class Menu {

    public int x;
    public int top;
    public int width;
    public int events;                                  // bit 1: selection or text changed since the last paint
    private int columns;
    private int rows;
    private int maxHeight;
    private Font font;
    private int padding;
    private int rowHeight;
    private int spacing;
    private int barTop;
    private int barBottom;
    private int[] columnX;
    private int[] columnWidth;
    private int[] columnAlign;
    private String[][] texts;
    private int selected;
    private int scroll;
    private int viewHeight;

    public void setup(int columns, int rows, int x, int y, int width, int maxHeight, Font font, int padding) {
        this.columns = columns;
        this.rows = rows;
        this.x = x;
        top = y;
        this.width = width;
        this.maxHeight = maxHeight;
        this.font = font;
        this.padding = padding;
        rowHeight = font.height;
        spacing = 0;
        columnX = new int[columns];
        columnWidth = new int[columns];
        columnAlign = new int[columns];
        for (int i = 0; i < columns; i++)
            columnX[i] = -1;
        selected = 0;
        scroll = 0;
    }

    /** A column that follows the one before it. */
    public void setColumn(int column, int width, int align) {
        setColumn(column, -1, width, align);
    }

    /** A column at x within the row. */
    public void setColumn(int column, int x, int width, int align) {
        columnX[column] = x;
        columnWidth[column] = (align & 1) != 0 ? width * font.charWidth : width;
        columnAlign[column] = align;
    }

    /** Row height, the gap between rows, and the two colours of the selection bar (both 0: no bar). */
    public void setStyle(int rowHeight, int spacing, int barTop, int barBottom) {
        this.rowHeight = rowHeight;
        this.spacing = spacing;
        this.barTop = barTop;
        this.barBottom = barBottom;
    }

    /** Empties the rows and fits the view to them. */
    public void build() {
        texts = new String[rows][columns];
        viewHeight = getTotalHeight() < maxHeight ? getTotalHeight() : maxHeight;
        events |= 1;
    }

    public int getTotalHeight() {
        return rows == 0 ? 0 : rows * (rowHeight + spacing) - spacing;
    }

    public void setViewHeight(int height, boolean showSelection) {
        viewHeight = height;
        if (showSelection)
            reveal();
    }

    public int getViewHeight() {
        return viewHeight;
    }

    public void setText(int column, int row, String text) {
        texts[row][column] = text;
        events |= 1;
    }

    public void select(int index) {
        selected = index;
        reveal();
        events |= 1;
    }

    public int getSelected() {
        return selected;
    }

    public boolean canScrollUp() {
        return scroll > 0;
    }

    public boolean canScrollDown() {
        return scroll + viewHeight < getTotalHeight();
    }

    /** Up and down move the selection; 1 when it moved. */
    public int handleKeys() {
        int i = selected;
        if ((BaseScreen.pressed & 2) != 0 && i > 0)
            i--;
        else if ((BaseScreen.pressed & 1) != 0 && i < rows - 1)
            i++;
        if (i == selected)
            return 0;
        select(i);
        return 1;
    }

    private void reveal() {
        int y = selected * (rowHeight + spacing);
        if (y + rowHeight > scroll + viewHeight)
            scroll = y + rowHeight - viewHeight;
        if (y < scroll)
            scroll = y;
    }

    public void paint(Graphics g) {
        for (int r = 0; r < rows; r++) {
            int y = top + r * (rowHeight + spacing) - scroll;
            if (y + rowHeight <= top || y >= top + viewHeight)
                continue;
            g.setClip(x, top, width, viewHeight);
            if (r == selected && (barTop | barBottom) != 0)
                BaseScreen.drawBar(g, x, y, width, rowHeight, barTop, barBottom, barTop);
            int cx = 0;
            for (int c = 0; c < columns; c++) {
                if (columnX[c] >= 0)
                    cx = columnX[c];
                int w = columnWidth[c] != 0 ? columnWidth[c] : width - cx;
                String s = texts[r][c];
                if (s != null) {
                    int tx = (columnAlign[c] & 8) != 0 ? w - padding - font.stringWidth(s)
                            : (columnAlign[c] & 2) != 0 ? (w - font.stringWidth(s)) / 2 : padding;
                    g.setClip(x, top, width, viewHeight);
                    g.clipRect(x + cx, y, w, rowHeight);
                    font.drawString(g, x + cx + tx, y + (rowHeight - font.height) / 2, s);
                }
                cx += w;
            }
        }
        g.setClip(0, 0, 352, 416);
        events &= ~1;
    }
}
