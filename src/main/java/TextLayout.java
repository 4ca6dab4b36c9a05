/*
 * Measures lines of text for drawing: layout sizes each line with the provider's font, character
 * spacing and escape parser, then keeps per-line widths and heights, the widest line and the total
 * height. measure adds each glyph's width plus spacing, while backslash escapes parsed into
 * rectangles or images add their own width and can raise the line height.
 */
import javax.microedition.lcdui.Font;

public class TextLayout {
    private TextWrapper provider;
    private String[] texts;
    private int[] widths;
    private int[] heights;
    private int maxWidth;
    private int totalHeight;
    private int count;

    public TextLayout(TextWrapper wrp) {
        provider = wrp;
    }

    /**
     * Keeps the passed array itself for getText. Line heights are summed and the word spacing is
     * added once between each pair of lines: three lines of 12 with spacing 2 give 36 + 4 = 40.
     */
    public void layout(String[] lines) {
        count = lines.length;
        texts = lines;
        widths = new int[count];
        heights = new int[count];
        maxWidth = 0;
        totalHeight = 0;
        for (int i = 0; i < count; i++) {
            Point size = measureLine(texts[i]);
            widths[i] = size.x;
            heights[i] = size.y;
            if (size.x > maxWidth) {
                maxWidth = size.x;
            }
            totalHeight += size.y;
        }
        int spacing = provider.getWordSpacing();
        totalHeight += (count - 1) * spacing;
    }

    private Point measureLine(String line) {
        EscapeParser parser = provider.getParser();
        return measure(line, provider.getFont(), provider.getCharSpacing(), parser);
    }

    // Escape sequences starting with a backslash may embed items that change width and line height
    public static Point measure(String str, Font fnt, int charSpacing, EscapeParser parser) {
        int len = str.length();
        int totalWidth = 0;
        int lineHeight = fnt.getHeight();
        for (int i = 0; i < len; i++) {
            int h;
            char c = str.charAt(i);
            EscapeToken token = null;
            // A backslash starts an escape only when a parser is given; parsing begins at the next
            // character, and a null result leaves the backslash as an ordinary glyph.
            if (parser != null && c == '\\') {
                token = parser.parse(str, i + 1);
            }
            int advance = 0;
            int skip = 0;
            if (token != null) {
                h = lineHeight;
                switch (token.getType()) {
                    case 3:
                    {
                        BoundingRect rect = (BoundingRect) token;
                        advance = rect.getRight();
                        h = rect.getBottom();
                        break;
                    }
                    case 4:
                    {
                        ImageTag img = (ImageTag) token;
                        advance = img.getWidth();
                        h = img.getHeight();
                        break;
                    }
                    // Token kinds other than 3 and 4 add no width and keep the current line
                    // height.
                    default:
                    {
                        h = lineHeight;
                        break;
                    }
                }
                if (h > lineHeight) {
                    lineHeight = h;
                }
                skip = token.length();
            } else {
                advance = fnt.charWidth(c);
            }
            // Skips the characters the token consumed, so the loop's own increment lands just
            // after the escape.
            i += skip;
            totalWidth += advance + charSpacing;
        }
        // charSpacing was added after every item, so the trailing one is removed: widths 6 and 7
        // with spacing 1 give 7 + 8 - 1 = 14.
        totalWidth -= charSpacing;
        return new Point(totalWidth, lineHeight);
    }

    public Point getSize() {
        return new Point(maxWidth, totalHeight);
    }

    public int getTotalHeight() {
        return totalHeight;
    }

    public int getWidth(int index) {
        return widths[index];
    }

    public int getHeight(int index) {
        return heights[index];
    }

    public String getText(int index) {
        return texts[index];
    }

    public int getCount() {
        return count;
    }

    public TextWrapper getProvider() {
        return provider;
    }
}
