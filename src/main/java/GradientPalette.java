import javax.microedition.lcdui.Graphics;

/**
 * Fixed-size palette of packed colors that can be filled with gradients
 * and alpha ramps and painted as a band of lines.
 * <p>
 * Each line is drawn either with {@code Graphics.drawLine} or with the
 * TileMapRenderer line helpers, selected at construction.
 */
public class GradientPalette {
    /**
     * Packed ARGB swatches. Index 0..size-1. Each entry encodes
     * alpha/red/green/blue in the ColorUtil packing convention.
     */
    private int[] colors;

    /**
     * Select the helper paint routine for rendering lines.
     */
    private boolean useHelperPaint;

    /**
     * Creates a new palette with the requested number of swatches.
     *
     * @param size Number of color swatches contained in the palette.
     * @param drawWithLines When true paint with the TileMapRenderer line
     *                      helpers; when false use {@code Graphics.drawLine}.
     */
    public GradientPalette(int size, boolean drawWithLines) {
        // New swatches are all 0 until a gradient or shade fills them.
        this.colors = new int[size];
        this.useHelperPaint = drawWithLines;
    }

    /**
     * Reports the number of swatches managed by the palette.
     *
     * @return Palette size.
     */
    public int getSize() {
        return colors.length;
    }

    /**
     * Fills the whole palette with a linear gradient between two colors.
     *
     * @param gradientStartColor First color (packed RGB).
     * @param gradientEndColor   Last color (packed RGB).
     */
    public void gradientAll(int gradientStartColor, int gradientEndColor) {
        gradientRange(0, getSize() - 1, gradientStartColor, gradientEndColor);
    }

    /**
     * Applies a gradient inside an inclusive index range. The alpha of
     * each swatch is kept unless both colors are equal, in which case the
     * color is copied as is.
     *
     * @param startIndex Starting swatch index.
     * @param endIndex   Ending swatch index. Inclusive.
     * @param startColor Packed value composing the starting hue.
     * @param endColor   Packed value composing the ending hue.
     */
    public void gradientRange(int startIndex, int endIndex, int startColor,
                              int endColor) {
        // Equal colors are copied whole, including their top byte. Different colors keep each
        // swatch's current alpha and replace only red, green and blue.
        if(startColor != endColor) {
            int startRed = ColorUtil.red(startColor);
            int startGreen = ColorUtil.green(startColor);
            int startBlue = ColorUtil.blue(startColor);

            int endRed = ColorUtil.red(endColor);
            int endGreen = ColorUtil.green(endColor);
            int endBlue = ColorUtil.blue(endColor);

            // Inclusive count: indices 2..5 give 4. If endIndex is below startIndex the count is 0
            // or negative and nothing is written.
            int swatchCount = endIndex - startIndex + 1;

            int deltaRed = endRed - startRed;
            int deltaGreen = endGreen - startGreen;
            int deltaBlue = endBlue - startBlue;

            // A single swatch takes the start color; the general formula would divide by
            // swatchCount - 1 = 0.
            if(swatchCount == 1) {
                int paletteIndex = startIndex;

                int baseRed = startRed;
                int baseGreen = startGreen;
                int baseBlue = startBlue;
                int alpha = ColorUtil.shade(colors[paletteIndex]);
                colors[paletteIndex] = ColorUtil.compose(baseRed, baseGreen,
                        baseBlue, alpha);
            } else {
                int paletteIndex = startIndex;

                // Multiplying before dividing keeps both ends exact: red 0 to 255 over 4 swatches
                // gives 0, 85, 170, 255.
                for(int i = 0; i < swatchCount; i++) {                    
                    // Linear interpolation between start and end colors
                    
                    int baseRed = startRed + (i * deltaRed / (swatchCount - 1));
                    int baseGreen = startGreen + (i * deltaGreen / (swatchCount - 1));
                    int baseBlue = startBlue + (i * deltaBlue / (swatchCount - 1));
                    int alpha = ColorUtil.shade(colors[paletteIndex]);
                    colors[paletteIndex] = ColorUtil.compose(baseRed, baseGreen,
                            baseBlue, alpha);                    
                    paletteIndex++;
                }
            }
        } else {
            for(int i = startIndex; i <= endIndex; i++) {
                colors[i] = startColor;
            }
        }
    }

    /**
     * Sets the shading field across the whole palette.
     *
     * @param startShading Starting shade value in the range 0-255. It
     *                     replaces the existing shading of each swatch.
     * @param endShading   Ending shade value in the range 0-255.
     */
    public void shadeAll(int startShading, int endShading) {
        shadeRange(0, getSize() - 1, startShading, endShading);
    }

    /**
     * Ramps shading levels across an inclusive range.
     *
     * @param startIndex   Starting palette index.
     * @param endIndex     Ending palette index (inclusive).
     * @param startShading Starting shade value (0-255).
     * @param endShading   Ending shade value (0-255).
     */
    public void shadeRange(int startIndex, int endIndex, int startShading,
                           int endShading) {
        // Same inclusive count and single-swatch guard as gradientRange; a single swatch gets
        // startShading. Shading values are not range-checked here.
        int swatchCount = endIndex - startIndex + 1;        
        int deltaShading = endShading - startShading;

        if(swatchCount == 1) {
            int paletteIndex = startIndex;
            int red = ColorUtil.red(colors[paletteIndex]);
            int green = ColorUtil.green(colors[paletteIndex]);
            int blue = ColorUtil.blue(colors[paletteIndex]);

            int alpha = startShading;

            colors[paletteIndex] = ColorUtil.compose(red, green,
                    blue, alpha);            
        } else {
            int paletteIndex = startIndex;

            // Example: shading 0 to 255 over 3 swatches gives 0, 127, 255, while red, green and
            // blue are kept.
            for(int i = 0; i < swatchCount; ++i) {
                int red = ColorUtil.red(colors[paletteIndex]);
                int green = ColorUtil.green(colors[paletteIndex]);
                int blue = ColorUtil.blue(colors[paletteIndex]);
                
                // Linear interpolation between start and end shading values
                
                int alpha = startShading +(i * deltaShading / (swatchCount - 1));

                colors[paletteIndex] = ColorUtil.compose(red, green,
                        blue, alpha);
                paletteIndex++;
            }
        }
    }

    /**
     * Paints the palette as horizontal lines, one per swatch, stacked
     * downwards from the origin.
     *
     * @param graphics  Graphics surface to draw into.
     * @param originX   Starting x position for the lines in screen coordinates.
     * @param originY   y position of the first line in screen coordinates.
     * @param spanWidth Width in pixels of each line.
     * @param forwardOrder
     *                  When true the swatches are drawn in index order;
     *                  when false in reverse order.
     */
    public void paintHorizontal(Graphics graphics, int originX, int originY,
                                int spanWidth, boolean forwardOrder) {
        // The band is getSize() lines tall, one line per swatch.
        int swatchCount = getSize();

        int startX = originX;
        // endX is inclusive, so each line covers exactly spanWidth pixels: origin 10 and width 5
        // draw x 10..14.
        int endX = originX + spanWidth - 1;

        int currentY = originY;

        // Graphics.setColor ignores the top byte, so alpha has no effect on this path. The
        // graphics color is left at the last swatch drawn.
        if(!useHelperPaint) {
            for (int paletteIndex = 0; paletteIndex < swatchCount; ++paletteIndex) {
                // Reverse order maps index 0 to the last swatch: size 4 draws 3, 2, 1, 0.
                int swatchIndex =
                    forwardOrder ? paletteIndex : (swatchCount - 1) - paletteIndex;
                graphics.setColor(colors[swatchIndex]);
                graphics.drawLine(startX, currentY, endX, currentY);
                ++currentY;
            }
        } else {
            for (int paletteIndex = 0; paletteIndex < swatchCount; ++paletteIndex) {
                int swatchIndex =
                        forwardOrder ? paletteIndex : (swatchCount - 1) - paletteIndex;
                TileMapRenderer.drawHorizontalLine(graphics, startX, endX, currentY,
                        colors[swatchIndex]);
                ++currentY;
            }
        }        
    }

    /**
     * Paints the palette as vertical lines, one per swatch, placed
     * rightwards from the origin. The routine mirrors
     * {@link #paintHorizontal(Graphics, int, int, int, boolean)}.
     *
     * @param graphics     Graphics surface to draw into.
     * @param originX      x coordinate of the first line.
     * @param originY      Starting y coordinate for the lines.
     * @param spanHeight   Height in pixels of each line.
     * @param forwardOrder
     *                     When true the swatches are drawn in index order;
     *                     when false in reverse order.
     */
    public void paintVertical(Graphics graphics, int originX, int originY,
                              int spanHeight, boolean forwardOrder) {
        int swatchCount = getSize();

        int startY = originY;
        // As in paintHorizontal, endY is inclusive and there is one column per swatch, so the band
        // is getSize() pixels wide.
        int endY = originY + spanHeight - 1;

        int currentX = originX;

        if(!useHelperPaint) {
            for (int paletteIndex = 0; paletteIndex < swatchCount; ++paletteIndex) {
                int swatchIndex =
                    forwardOrder ? paletteIndex : (swatchCount - 1) - paletteIndex;
                graphics.setColor(colors[swatchIndex]);
                graphics.drawLine(currentX, startY, currentX, endY);
                ++currentX;
            }
        } else {
            for (int paletteIndex = 0; paletteIndex < swatchCount; ++paletteIndex) {
                int swatchIndex =
                        forwardOrder ? paletteIndex : (swatchCount - 1) - paletteIndex;
                TileMapRenderer.drawVerticalLine(graphics, currentX, startY, endY,
                        colors[swatchIndex]);
                ++currentX;
            }
        }
    }
}
