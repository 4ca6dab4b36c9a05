/**
 * Pairs a title and hint with a TextRenderer and turns level changes into a toggle update.
 * applyLevel stores the level and row limit, looks up the tip text through getTip, clears
 * GameScreen input and marks the item dirty. The next refresh asks the renderer whether that text
 * fits the stored width and passes the level and the result to setToggle. This happens once per
 * applyLevel call, because refresh clears the flag.
 */
public class LabelledItem
extends TipDispatcher
implements ItemListener {
    private TextRenderer renderer;
    private String title;
    private String hint;
    private String label;

    public LabelledItem(String title, String label, int value, boolean width) {
        this.renderer = new TextRenderer(this, MainMidlet.getInstance(), GameCanvas.getInstance(), width);
        this.renderer.setSize(value);
        this.title = title;
        this.hint = label;
    }

    public String getTitle() {
        return this.title;
    }

    public String getHint() {
        return this.hint;
    }

    public void onShow() {
    }

    public void applyLevel(int level, int maxRow) {
        this.value = level;
        this.width = maxRow;
        this.dirty = true;
        this.label = this.getTip(this.value);
        GameScreen.clearInput();
    }

    public void refresh() {
        if (this.dirty) {
            boolean fitsWidth = this.renderer.fits(this.label, this.width);
            this.setToggle(this.value, fitsWidth);
            this.dirty = false;
        }
    }

    private int value;
    private int width;
    private boolean dirty;
}
