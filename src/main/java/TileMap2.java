import javax.microedition.lcdui.Graphics;

/**
 * The level's tile map: cells of a tile sheet, a view it scrolls with, and the collision flags of
 * each tile (bits 1, 2 and 4, from MapData). Cell index 0 is empty; index n draws sheet cell n - 1.
 * tileFloor/tileCol and tileCeil/tileRow are the column and row of a pixel, tileAt/tileFlags the
 * masked flags of a cell, as the collision code and the actors call them.
 */
public class TileMap2 implements BaseMap {

    private int tileWidth;
    private int tileHeight;
    private Positionable viewport;
    private TileScroller scroller;
    private TileSheet sheet;
    private FrameInfo[][] cells;
    private int left;
    private int top;
    private int right;
    private int bottom;

    public TileMap2(int tileWidth, int tileHeight) {
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
    }

    public void setViewport(Positionable viewport) {
        this.viewport = viewport;
    }

    public void setScroller(TileScroller scroller) {
        this.scroller = scroller;
    }

    /** Takes the level's cells; the world bounds become the whole map until setBounds narrows them. */
    public void setTiles(TileSheet sheet, FrameInfo[][] cells) {
        this.sheet = sheet;
        this.cells = cells;
        this.setBounds(0, 0, cells.length > 0 ? tileLeft(cells[0].length) : 0, tileTop(cells.length));
        this.refresh();
    }

    /** World bounds in pixels: left and top inclusive, right and bottom exclusive. */
    public void setBounds(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public int getLeft() {
        return this.left;
    }

    public int getRight() {
        return this.right;
    }

    public int getHeight() {
        return this.bottom - this.top;
    }

    public Positionable getFocus() {
        return this.viewport;
    }

    public Positionable view() {
        return this.viewport;
    }

    public Positionable getCamera() {
        return this.viewport;
    }

    /** Keeps the view inside the bounds. */
    public void updateScroll() {
        int x = Math.max(this.left, Math.min(this.viewport.getWorldX(), this.right - this.viewport.getWidth()));
        int y = Math.max(this.top, Math.min(this.viewport.getWorldY(), this.bottom - this.viewport.getHeight()));
        this.viewport.setPosition(x, y);
    }

    /** Redraws the whole scroll buffer on the next paint. */
    public void refresh() {
        if (this.scroller != null) {
            this.scroller.invalidate();
        }
    }

    public void paint(Graphics g) {
        this.scroller.render(g, this);
    }

    public void drawMapRegion(Graphics g, int mapX, int mapY, int width, int height, int bufX, int bufY) {
        if (this.cells == null || this.sheet == null) {
            return;
        }
        int colMin = tileCol(mapX);
        int rowMin = tileRow(mapY);
        int colMax = tileCol(mapX + width - 1);
        int rowMax = tileRow(mapY + height - 1);
        for (int row = Math.max(rowMin, 0); row <= rowMax && row < this.cells.length; ++row) {
            for (int col = Math.max(colMin, 0); col <= colMax && col < this.cells[row].length; ++col) {
                FrameInfo cell = this.cells[row][col];
                if (cell != null && cell.getIndex() != 0) {
                    this.sheet.drawCell(g, cell.getIndex() - 1, cell.getMode(), bufX + tileLeft(col) - mapX,
                            bufY + tileTop(row) - mapY + cell.getOffset(), Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    public int tileWidth() {
        return this.tileWidth;
    }

    public int getTileWidth() {
        return this.tileWidth;
    }

    public int tileHeight() {
        return this.tileHeight;
    }

    public int tileCol(int x) {
        return GameUtil.floorDiv(x, this.tileWidth);
    }

    public int tileFloor(int x) {
        return tileCol(x);
    }

    public int tileRow(int y) {
        return GameUtil.floorDiv(y, this.tileHeight);
    }

    public int tileCeil(int y) {
        return tileRow(y);
    }

    public int tileLeft(int col) {
        return col * this.tileWidth;
    }

    public int tileToX(int col) {
        return tileLeft(col);
    }

    public int tileTop(int row) {
        return row * this.tileHeight;
    }

    public int tileToY(int row) {
        return tileTop(row);
    }

    /** Screen position of a tile column or row. */
    public int screenX(int col) {
        return this.viewport.toScreenX(tileLeft(col));
    }

    public int screenY(int row) {
        return this.viewport.toScreenY(tileTop(row));
    }

    /** Collision flags of the cell masked by mask; 0 outside the map or for an empty cell. */
    public int tileFlags(int col, int row, int mask) {
        if (this.cells == null || row < 0 || row >= this.cells.length || col < 0 || col >= this.cells[row].length
                || this.cells[row][col] == null) {
            return 0;
        }
        return MapData.getFlags(this.cells[row][col].getIndex()) & mask;
    }

    public int tileAt(int col, int row, int mask) {
        return tileFlags(col, row, mask);
    }

    private Rect tileRect(int col, int row) {
        return new Rect(tileLeft(col), tileTop(row), this.tileWidth, this.tileHeight);
    }

    public Rect leftEdgeOf(int col, int row) {
        return tileRect(col, row).leftEdge();
    }

    public Rect rightEdgeOf(int col, int row) {
        return tileRect(col, row).rightEdge();
    }

    public Rect topEdgeOf(int col, int row) {
        return tileRect(col, row).topEdge();
    }

    public Rect bottomEdgeOf(int col, int row) {
        return tileRect(col, row).bottomEdge();
    }
}
