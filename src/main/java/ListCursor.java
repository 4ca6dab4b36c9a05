/**
 * Selection in a list of count rows of which visibleRows show at once. Moves wrap around and
 * skip disabled rows; the visible window follows the selection.
 */
public class ListCursor {

    private int count;
    private int visibleRows;
    private int selected;
    private int first;
    private boolean[] disabled;

    public ListCursor(int count, int visibleRows) {
        this.count = count;
        this.visibleRows = visibleRows;
        this.disabled = new boolean[count];
        this.reset();
    }

    /** Selects the first enabled row and puts the window at the top. */
    public void reset() {
        this.selected = 0;
        this.first = 0;
        if (this.count > 0 && this.disabled[0]) {
            this.next(1);
        }
    }

    public void setEnabled(int index, boolean enabled) {
        this.disabled[index] = !enabled;
    }

    /** Moves the selection n enabled rows down. */
    public void next(int n) {
        this.move(n, 1);
    }

    /** Moves the selection n enabled rows up. */
    public void previous(int n) {
        this.move(n, -1);
    }

    private void move(int n, int step) {
        for (int k = 0; k < n; ++k) {
            int i = this.selected;
            do {
                i = (i + step + this.count) % this.count;
            } while (this.disabled[i] && i != this.selected);
            this.selected = i;
        }
        if (this.selected < this.first) {
            this.first = this.selected;
        } else if (this.selected >= this.first + this.visibleRows) {
            this.first = this.selected - this.visibleRows + 1;
        }
    }

    public int getSelected() {
        return this.selected;
    }

    public int getCount() {
        return this.count;
    }

    /** First visible row. */
    public int getFirst() {
        return this.first;
    }

    /** Last visible row, inclusive. */
    public int getLast() {
        return Math.min(this.first + this.visibleRows, this.count) - 1;
    }
}
