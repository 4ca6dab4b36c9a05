/*
 * Breaks text into lines that fit a pixel width, measuring characters with a MIDP Font. When an
 * EscapeParser is set, each backslash escape is measured by the width of its token. createLayout
 * picks the wrapText overload by whether a parser is present and feeds the lines to a new
 * TextLayout. splitLayout regroups an existing layout's lines into pages that fit a height and
 * builds one TextLayout per page on the same provider. Lines break at each newline and before the
 * first unit that would overflow, so every line holds at least one unit unless it lies empty
 * between two newlines.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;

public class TextWrapper {
    private EscapeParser parser;
    private Font font;
    /**
     * Added after every character's or token's width in wrapText, including the last one on a
     * line.
     */
    private int charSpacing;
    /**
     * Read by splitLayout as the gap added after each line's height.
     */
    private int wordSpacing;

    public TextWrapper(EscapeParser parser, Font font, int charSpacing, int wordSpacing) {
        this.parser = parser;
        this.font = font;
        this.charSpacing = charSpacing;
        this.wordSpacing = wordSpacing;
    }

    public EscapeParser getParser() {
        return this.parser;
    }

    public Font getFont() {
        return this.font;
    }

    public int getCharSpacing() {
        return this.charSpacing;
    }

    public int getWordSpacing() {
        return this.wordSpacing;
    }

    /**
     * width is the line width in pixels and must be nonzero, since wrapText divides by it to size
     * its Vector.
     */
    public TextLayout createLayout(String text, int width) {
        TextLayout layout = new TextLayout(this);
        String[] lines;
        if (this.parser == null) {
            lines = wrapText(text, width, this.font, this.charSpacing);
        } else {
            lines = wrapText(text, width, this.font, this.charSpacing, this.parser);
        }

        layout.layout(lines);
        return layout;
    }

    /**
     * The width argument serves as the page height limit: a page takes lines while their heights
     * plus spacing after each fit. Heights 10, spacing 2 and limit 25 give two lines per page,
     * since a third would need 34. A line taller than the limit gets a page of its own.
     */
    public TextLayout[] splitLayout(TextLayout layout, int width) {
        Vector pages = new Vector();
        int usedHeight = 0;
        int line = 0;
        TextWrapper provider = layout.getProvider();
        int spacing = provider.getWordSpacing();
        int count = layout.getCount();

        int height;
        while(line < count) {
            Vector pageLines = new Vector();

            // The usedHeight == 0 clause lets the first line onto an empty page even when it is
            // taller than width. Each pass therefore takes at least one line, so the outer loop
            // always ends.
            while(line < count && ((height = layout.getHeight(line)) + usedHeight <= width || usedHeight == 0)) {
                pageLines.addElement(layout.getText(line));
                usedHeight += height + spacing;
                ++line;
            }

            pages.addElement(pageLines);
            usedHeight = 0;
        }

        // An empty layout yields no pages and an empty array.
        count = pages.size();
        TextLayout[] layouts = new TextLayout[count];

        for(int page = 0; page < count; ++page) {
            Vector pageLines = (Vector)pages.elementAt(page);
            int lineCount = pageLines.size();
            String[] texts = new String[lineCount];

            for(int i = 0; i < lineCount; ++i) {
                texts[i] = (String)pageLines.elementAt(i);
            }

            // Every page shares the original layout's provider, so font and spacing match across
            // pages.
            layouts[page] = new TextLayout(provider);
            layouts[page].layout(texts);
        }

        return layouts;
    }

    /**
     * Breaks lines exactly as the plain overload does, except that a backslash followed by
     * something parser.parse recognizes is measured and stepped over as a single unit.
     */
    public static String[] wrapText(String text, int width, Font font, int charSpacing, EscapeParser parser) {
        int lineWidth = 0;
        int lineStart = 0;
        int pos = 0;
        int length = text.length();
        // The initial capacity guesses one line per width of text; a width of 0 throws
        // ArithmeticException before any wrapping starts.
        Vector lines = new Vector(font.stringWidth(text) / width, 4);

        while(pos < length) {
            while(pos < length) {
                char ch = text.charAt(pos);
                if (ch == '\n') {
                    break;
                }

                int charWidth = 0;
                int tokenLength = 0;
                EscapeToken token = null;
                if (ch == '\\') {
                    // parse starts just after the backslash. A null result leaves token unset, so
                    // the backslash is measured as an ordinary character.
                    token = parser.parse(text, pos + 1);
                }

                if (token != null) {
                    // Type 3 takes the token's right edge and type 4 its width. Tokens of any
                    // other type add no width but are still skipped.
                    switch(token.getType()) {
                    case 3:
                        charWidth = ((BoundingRect)token).getRight();
                        break;
                    case 4:
                        charWidth = ((ImageTag)token).getWidth();
                    }

                    tokenLength = token.length();
                } else {
                    charWidth = font.charWidth(ch);
                }

                // pos > lineStart keeps at least one unit on each line, so a unit wider than width
                // gets a line to itself instead of stalling the loop.
                if (lineWidth + charWidth > width && pos > lineStart) {
                    break;
                }

                // Spacing is added after the check, so it never counts against the unit being
                // tested. With character widths of 5, spacing 1 and a width of 12, "ab" brings the
                // total to 12. Adding "c" would need 17, so the line ends as "ab" and wrapping
                // resumes at "c".
                lineWidth += charWidth + charSpacing;
                // Skips the token's text as well as the backslash, while the escape stays inside
                // the line's substring.
                pos += tokenLength;
                ++pos;
            }

            boolean wrapped = false;
            // pos == length means the text ran out; otherwise the loop stopped on a newline or on
            // an overflow.
            if (pos < length) {
                switch(text.charAt(pos)) {
                case '\n':
                    break;
                default:
                    wrapped = true;
                }
            }

            // A newline right after another newline gives an empty line, and a newline itself
            // never enters a line. A trailing newline adds no empty line after it, because the
            // loop ends once pos reaches length.
            String line = pos > lineStart ? text.substring(lineStart, pos) : "";
            lines.addElement(line);
            // Steps past the newline; in the wrapped case this step is undone below.
            ++pos;
            lineStart = pos;
            // a line broken by width starts again at the character that did not fit
            if (wrapped) {
                --lineStart;
                --pos;
                lineWidth = 0;
            } else {
                lineWidth = 0;
            }
        }

        return toStringArray(lines);
    }

    /**
     * Uses the same breaking as the parser overload, but measures every character with
     * font.charWidth, so backslashes get no special treatment. Empty text yields an empty array.
     */
    public static String[] wrapText(String text, int width, Font font, int charSpacing) {
        int lineStart = 0;
        int lineWidth = 0;
        int pos = 0;
        int length = text.length();
        Vector lines = new Vector(font.stringWidth(text) / width, 4);

        while(pos < length) {
            while(pos < length) {
                char ch = text.charAt(pos);
                if (ch == '\n') {
                    break;
                }

                int charWidth = font.charWidth(ch);
                if (lineWidth + charWidth > width && pos > lineStart) {
                    break;
                }

                lineWidth += charWidth + charSpacing;
                ++pos;
            }

            boolean wrapped = false;
            if (pos < length) {
                switch(text.charAt(pos)) {
                case '\n':
                    break;
                default:
                    wrapped = true;
                    text.charAt(pos);
                }
            }

            String line = pos > lineStart ? text.substring(lineStart, pos) : "";
            lines.addElement(line);
            ++pos;
            lineStart = pos;
            // a line broken by width starts again at the character that did not fit
            if (wrapped) {
                --lineStart;
                --pos;
                lineWidth = 0;
            } else {
                lineWidth = 0;
            }
        }

        return toStringArray(lines);
    }

    /**
     * Copies the Vector's strings into an array in the same order.
     */
    private static String[] toStringArray(Vector v) {
        int size = v.size();
        String[] result = new String[size];

        for(int i = 0; i < size; ++i) {
            result[i] = (String)v.elementAt(i);
        }

        return result;
    }
}
