import java.util.Vector;

/**
 * The escape tags one text style knows. A tag is found by its text right after a backslash; the
 * first tag added wins, so colours added before images make "c1" match before "c".
 */
public class EscapeParser {

    private Vector tokens = new Vector();

    public void add(EscapeToken token) {
        this.tokens.addElement(token);
    }

    /** The tag whose text starts at start in s, or null. */
    public EscapeToken parse(String s, int start) {
        for (int i = 0; i < this.tokens.size(); ++i) {
            EscapeToken token = (EscapeToken) this.tokens.elementAt(i);
            if (s.startsWith(token.getText(), start)) {
                return token;
            }
        }
        return null;
    }
}
