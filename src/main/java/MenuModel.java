import java.util.Vector;

/**
 * The pages of the in-game dialogs. Each dialog is a list of texts; open wraps them to the
 * dialog's width and cuts them into pages of the dialog's height, one text starting each page.
 */
public class MenuModel {

    private TextWrapper wrapper;
    private int width;
    private int pageHeight;
    private Vector entries = new Vector();
    private TextLayout[] pages;
    private int page;

    public void setup(TextWrapper wrapper, int width, int pageHeight) {
        this.wrapper = wrapper;
        this.width = width;
        this.pageHeight = pageHeight;
    }

    public void addEntry(String[] texts) {
        this.entries.addElement(texts);
    }

    /** Opens dialog index; an index with no dialog opens one empty page. */
    public void open(int index) {
        Vector all = new Vector();
        if (index >= 0 && index < this.entries.size()) {
            String[] texts = (String[]) this.entries.elementAt(index);
            for (int i = 0; i < texts.length; ++i) {
                TextLayout[] split = this.wrapper.splitLayout(this.wrapper.createLayout(texts[i], this.width), this.pageHeight);
                for (int j = 0; j < split.length; ++j) {
                    all.addElement(split[j]);
                }
            }
        }
        if (all.isEmpty()) {
            TextLayout empty = new TextLayout(this.wrapper);
            empty.layout(new String[0]);
            all.addElement(empty);
        }
        this.pages = new TextLayout[all.size()];
        all.copyInto(this.pages);
        this.page = 0;
    }

    public boolean hasMorePages() {
        return this.pages != null && this.page < this.pages.length - 1;
    }

    public void nextPage() {
        if (this.hasMorePages()) {
            ++this.page;
        }
    }

    public TextLayout currentLayout() {
        return this.pages[this.page];
    }

    /** Closes the dialog after its last page. */
    public void finish() {
        this.pages = null;
    }

    /** Closes the dialog before its last page. */
    public void skip() {
        this.finish();
    }
}
