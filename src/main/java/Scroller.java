/**
 * Holds a scroll offset for a TextLayout within a bounds rect: resetToTop puts it at bounds y plus
 * height, resetToMiddle at half the height, and shift moves it. isOutside is true once offset plus
 * the owner's total height is below bounds y, so setOwner must come first.
 */
public class Scroller {
    private Rect bounds;
    private TextLayout owner;
    private int offset;

    public Scroller() {
        this.bounds = new Rect();
    }

    public void setBounds(int x, int y, int width, int height) {
        this.bounds.set(x, y, width, height);
    }

    public Rect getBounds() {
        return this.bounds;
    }

    public void setOwner(TextLayout owner) {
        this.owner = owner;
    }

    public TextLayout getOwner() {
        return this.owner;
    }

    public int getOffset() {
        return this.offset;
    }

    public void resetToTop() {
        this.offset = this.bounds.y + this.bounds.height;
    }

    public void resetToMiddle() {
        this.offset = this.bounds.y + (this.bounds.height / 2);
    }

    public void shift(int amount) {
        this.offset += amount;
    }

    public boolean isOutside() {
        int totalHeight = this.owner.getTotalHeight();
        return this.offset + totalHeight < this.bounds.y;
    }
}
