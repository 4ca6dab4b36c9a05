/**
 * Tile cell tag (type 3): left is the tile sheet, top the cell, right the advance and bottom the
 * height of the cell drawn in the text.
 */
public class BoundingRect extends EscapeToken {

    private int left;
    private int top;
    private int right;
    private int bottom;

    public BoundingRect(String text, int left, int top, int right, int bottom) {
        super(text, (byte) 3);
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public int getLeft() {
        return this.left;
    }

    public int getTop() {
        return this.top;
    }

    public int getRight() {
        return this.right;
    }

    public int getBottom() {
        return this.bottom;
    }
}
