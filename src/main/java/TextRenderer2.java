import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Provides text rendering facilities, along with font effects like shadow
 * and outline.
 * <p>
 * The following font effect modes are supported:
 * <ol>
 * <li>0 - normal</li>
 * <li>1 - shadow</li>
 * <li>2 - outline</li>
 * </ol>
 * <p>
 * The following colors setting apply to each font mode:
 * <ol>
 * <li>normal - only the primary color is used</li>
 * <li>shadow - primary color is the text font color,
 * secondary color is the shadow color</li>
 * <li>outline - primary color is the text font color,
 * secondary color is the outline color</li>
 * </ol>
 * <p>
 * Tags to affect the color and effect on drawn text may be embedded in drawn
 * text, provided that the <code>TextWrapper</code> of the
 * <code>TextLayout</code> object has an <code>EscapeParser</code>.
 * 
 * @see TextLayout
 * @see EscapeParser
 */

public class TextRenderer2 
{
    /** Tile sheets used for rendering formatted text. */
    public TileSheet[] sprites;
    
    /** Tile map renderers used for rendering animated inline images. */
    public TileMapRenderer[] frames;
    
    /** Primary font color for rendering text with the current font. */
    private int color;
    
    /** Secondary font color for rendering text with the current font. */
    private int effectColor;
    
    /** Current font rendering mode. */
    private byte effectMode = 0;

    /**
     * Set the primary color used for rendering the font.
     * 
     * @param color
     *            Standard color format.
     */
    public void setColor(int color) {
        this.color = color;
    }

    /**
     * Set the secondary color used for rendering the font.
     * 
     * @param color
     *            Standard color format.
     */
    public void setEffectColor(int color) {
        this.effectColor = color;
    }

    /**
     * Set the font rendering mode.
     * 
     * @param mode
     *            0 (normal), 1 (shadow) or 2 (outline).
     */
    public void setEffectMode(byte mode) {
        this.effectMode = mode;
    }

    /**
     * Render the specified <code>TextLayout</code> object to the given
     * <code>Graphics</code> object.
     * 
     * @param g
     *            Graphics context.
     * @param text
     *            <code>TextLayout</code> object that describes the text.
     * @param x
     *            The X coordinate at which the text should be rendered,
     *            relative to the origin.
     * @param y
     *            The Y coordinate at which the text should be rendered,
     *            relative to the origin.
     * @param height
     *            The area height to align the text (in pixels).
     * @see TextLayout
     */
    public void draw(Graphics g, TextLayout text, int x, int y, int height) {
        
        // Plain or tagged drawing is chosen once per layout, by whether the wrapper has a parser.
        if (text.getProvider().getParser() == null) {
            /*
             * Plain rendering without tag parsing.
             */
            drawPlain(g, text, x, y, height);
        } else {
            /*
             * Styled rendering with embedded tag parsing.
             */
            drawTagged(g, text, x, y, height);
        }
    }

    /**
     * @see #draw(Graphics, TextLayout, int, int, int)
     */
    private void drawPlain(Graphics g, 
                           TextLayout text,
                           int x, int y, 
                           int height) {
        
        // These are local copies, so colors and modes changed by tags last only for this call. The
        // next draw starts again from the configured fields.
        int color = this.color;
        int effectColor = this.effectColor;
        byte effectMode = this.effectMode;
        g.setColor(color);
        
        TextWrapper wrapper = text.getProvider();
        EscapeParser tags = wrapper.getParser();
        Font font = wrapper.getFont();
        int letterSpacing = wrapper.getCharSpacing();
        // The wrapper's word spacing is used as the extra gap between lines.
        int lineSpacing = wrapper.getWordSpacing();
        
        int count = text.getCount();
        
        // yy starts above the first line. Each line adds its height before drawing, because the
        // anchor is BOTTOM.
        int yy = GameUtil.alignXFont(y, text.getTotalHeight(), height, font);
        for (int i = 0; i < count; ++i) {
            String str = text.getText(i);
            int width = text.getWidth(i);
            int lineHeight = text.getHeight(i);

            // Horizontally align the text
            int xx = GameUtil.alignX(x, width, height);
            // Update the relative Y-offset to the text line
            yy += lineHeight;

            // Draw the text based on the set modes
            int anchor = Graphics.BOTTOM | Graphics.LEFT;
            switch (effectMode) {
                case 0:
                    // With the BOTTOM|LEFT anchor, yy is the bottom edge of the current line.
                    g.drawString(str, xx, yy, anchor);
                    break;
                case 1:
                    GameUtil.drawShadowString(g, str, xx, yy, color, effectColor, anchor);
                    break;
                case 2:
                    GameUtil.drawOutlinedString(g, str, xx, yy, color, effectColor, anchor);
                    break;
                default:
                    break;
            }

            // Increase the relative line spacing (instead of absolute)
            yy += lineSpacing;
        }
        
    }

    /**
     * @see #draw(Graphics, TextLayout, int, int, int)
     */
    private void drawTagged(Graphics g, 
                            TextLayout text,
                            int x, int y, 
                            int height) {

        // Initialize some rendering properties
        int color = this.color;
        // Tag changes carry over from line to line within this call, but are never written back to
        // the fields.
        int effectColor = this.effectColor;
        byte effectMode = this.effectMode;
        g.setColor(color);

        TextWrapper wrapper = text.getProvider();
        EscapeParser tags = wrapper.getParser();
        Font font = wrapper.getFont();
        int letterSpacing = wrapper.getCharSpacing();
        int lineSpacing = wrapper.getWordSpacing();

        int count = text.getCount();

        int yy = GameUtil.alignXFont(y, text.getTotalHeight(), height, font);
        for (int i = 0; i < count; ++i) {
            String str = text.getText(i);
            int width = text.getWidth(i);
            int lineHeight = text.getHeight(i);

            int xx = GameUtil.alignX(x, width, height);
            yy += lineHeight;

            /*
             * For each line in the wrapped text, progress through it character
             * by character.
             */
            for (int k = 0; k < str.length(); ++k) {
                char ch = str.charAt(k);
                int charWidth = 0; // Holds the width of the rendered character
                
                EscapeToken token = null;

                // Only a backslash can start a tag, and parsing starts at the character after it.
                // If parse returns null, the backslash is drawn as a normal character.
                if (tags != null && ch == '\\') {
                    token = tags.parse(str, k + 1);
                }

                // After any tag or character, the x position advances by charWidth plus
                // letterSpacing. So even a zero-width color or mode tag adds letterSpacing.
                int offset = 0;
                if (token != null) {
                    /*
                     * There is a tag at the current context, process it.
                     */
                    switch (token.getType()) {
                        case 1:
                            /*
                             * Color tag: set the foreground or background
                             * color here.
                             */
                            ColorTag c = (ColorTag) token;
                            int val = c.getValue();
                            switch (c.getTarget()) 
                            {
                                case 0:
                                    // Target 0 changes the Graphics color at once. Target 1 is
                                    // only stored, and is used when shadowed or outlined
                                    // characters are drawn.
                                    color = val;
                                    g.setColor(color);
                                    break;
                                case 1:
                                    effectColor = val;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 2:
                            /*
                             * For multiple-state tags, set the variable mode here.
                             */
                            effectMode = ((TypedText) token).getKind();
                            break;
                        case 3:
                            /*
                             * Render a sprite using the pre-defined cell ID.
                             */
                            BoundingRect cell = (BoundingRect) token;
                            // Get the width (of an assumed block)
                            charWidth = cell.getRight();
                            // Get tile sheet index
                            int tileSheetId = cell.getLeft();
                            int cellId = cell.getTop();
                            // Render the current assumed cell
                            this.sprites[tileSheetId].drawCell(g,
                                                               cellId, // Cell ID
                                                               0, // nPal
                                                               xx + (charWidth >> 1), // x (center of cell)
                                                               yy, // y (bottom of text)
                                                               Graphics.BOTTOM | Graphics.HCENTER); // Anchor
                            break;
                        case 4:
                            /*
                             * Embedded inline image.
                             */
                            ImageTag image = (ImageTag) token;
                            // Get frame width
                            charWidth = image.getWidth();
                            // Get rendering position
                            int xp = xx - image.getOffsetX();
                            // The top-left corner is found from the line bottom. For example, yy
                            // 40, offsetY 2 and height 16 give yp = 22.
                            int yp = yy - image.getOffsetY()
                                         - image.getHeight();
                            // Get frame index
                            int frame = image.getFrameIndex();
                            // Render the frame
                            TileMapRenderer map = this.frames[frame];
                            // Draw the current frame
                            map.drawCell(g, xp, yp);
                            // Then update the pointer
                            map.advanceCursor();
                            break;
                        default:
                            break;
                    }
                    
                    // k advances by the token length plus the loop's own ++k. A length of 3
                    // resumes at k + 4.
                    offset = token.length();
                } else {
                    /*
                     * No tag found in the current position, render a
                     * normal character.
                     */
                    charWidth = font.charWidth(ch);

                    int anchor = Graphics.BOTTOM | Graphics.LEFT;
                    switch (effectMode) {
                        case 0:
                            g.drawChar(ch, xx, yy, anchor);
                            break;
                        case 1:
                            GameUtil.drawShadowChar(g, ch, xx, yy, color,
                                                effectColor, anchor);
                            break;
                        case 2:
                            GameUtil.drawOutlinedChar(g, ch, xx, yy, color,
                                                  effectColor, anchor);
                            break;
                        default:
                            break;
                    }
                }
                
                // Adjust the current rendering position
                xx += charWidth + letterSpacing;
                // Increase index for tags
                k += offset;
            }

            // Increase the relative line spacing (instead of absolute)
            yy += lineSpacing;
        }

    }
}
