import javax.microedition.lcdui.Graphics;

/**
 * Bar animation and layout helper. Drives a small state machine that
 * grows a bar horizontally, opens it vertically, holds it, and closes it
 * again, and provides rects (Rect) for text placed left/right of the bar
 * center.
 */
public class BarAnimation {

    /**
     * Animation state constants (semantic names).
     */
    public static final byte HORIZONTAL_GROWTH_1 = 1;
    /**
     * States run in this order. update() ignores any other value, including the initial 0 before
     * start().
     */
    public static final byte VERTICAL_GROWTH_1 = 2;
    public static final byte HOLD = 3;
    public static final byte VERTICAL_GROWTH_2 = 4;
    public static final byte HORIZONTAL_GROWTH_2 = 5;
    /**
     * Pixels per state-step for horizontal growth.
     */
    private int horizontalGrowthStep = 5;
    /**
     * Center X coordinate for the bar.
     */
    private int centerX;
    /**
     * Half the desired bar width — used to compute left/right extents on demand.
     */
    private int barHalfWidth;
    /**
     * Left edge x-coordinate of the horizontal growth bar.
     */
    private int barX;
    /**
     * Right edge x-coordinate of the horizontal growth bar.
     */
    private int barRightX;
    /**
     * Center Y coordinate for the bar and text.
     */
    private int centerY;
    /**
     * Vertical pixels moved per state-step.
     */
    private int verticalStepPx = 2;
    /**
     * Small padding inside the bar for text positioning.
     */
    private int textXMargin = 3;
    /**
     * Font height plus one; vertical extent of the text above and below
     * the center.
     */
    private int textHalfHeight =
            GameScreen.getFont().getHeight() + 1;
    /**
     * Current bounds for left-anchored text after bar opens.
     */
    private int textLeft;
    /**
     * textTop and textBottom grow outward from centerY; textLeft and textRight stay fixed from
     * start().
     */
    private int textTop;
    /**
     * Current bounds for right-anchored text after bar opens.
     */
    private int textRight;
    private int textBottom;
    /**
     * Counter used by HOLD step.
     */
    private int holdCounter;
    /**
     * Master running flag for the animation controller.
     */
    private boolean running;
    /**
     * Current semantic state (one of the public constants).
     */
    public byte state;
    /**
     * Number of frames to hold the fully-open bar before reversing.
     */
    private int holdFrames = 10;

    /**
     * Construct an idle animation controller. Call {@link #configure} to set
     * geometry parameters.
     */
    public BarAnimation() {
    }

    /**
     * Configure geometry parameters.
     * <p>
     * This must be called before {@link #start}.
     *
     * @param centerX center x coordinate of the bar (pixels)
     * @param centerY center y coordinate of the bar (pixels)
     * @param barWidth full width available for the horizontal growth phase
     *                 (pixels)
     */
    public void configure(int centerX, int centerY, int barWidth) {
        // Store center positions and precompute the half-width for faster reuse.
        this.centerX = centerX;
        this.centerY = centerY;
        // Integer halving drops odd pixels: a width of 101 gives a half-width of 50, so the open
        // bar spans 100 pixels.
        this.barHalfWidth = barWidth / 2;
    }

    /**
     * Return the current left bar x coordinate.
     *
     * @return left bar x coordinate in pixels
     */
    public int getBarLeft() {
        return barX;
    }

    /**
     * Return the current right bar x coordinate.
     *
     * @return right bar x coordinate in pixels
     */
    public int getBarRight() {
        return barRightX;
    }

    /**
     * Return the center y coordinate.
     *
     * @return Center y of bar area.
     */
    public int getCenterY() {

        return centerY;
    }

    /**
     * Compute a Rect bounding box suitable for drawing left-anchored text
     * above the bar center.
     *
     * @param graphics graphics context used to measure text width
     * @param menuText text to measure
     * @return a Rect covering the area where the text will be drawn starting
     *         at getTextLeft/getTextTop
     */
    public Rect textRectLeft(Graphics graphics, String menuText) {
        // The left-aligned text's bounding box starts at the current textLeft/textTop.
        int textWidth = graphics.getFont().stringWidth(menuText);
        // Height is zero until vertical growth begins, since textTop starts at centerY.
        int textHeight = centerY - textTop;
        return new Rect(textLeft, textTop, textWidth, textHeight);
    }

    /**
     * Return current left text x coordinate.
     *
     * @return text left x coordinate in pixels
     */
    public int getTextLeft() {
        return textLeft;
    }

    /**
     * Return current left text top y coordinate.
     *
     * @return text top y coordinate in pixels
     */
    public int getTextTop() {
        return textTop;
    }

    /**
     * Compute a Rect bounding box suitable for drawing right-anchored text
     * below the bar center.
     *
     * @param graphics graphics context used to measure text width
     * @param menuText text to measure
     * @return a Rect suitable for right-aligned text drawing
     */
    public Rect textRectRight(Graphics graphics, String menuText) {
        // The right-aligned text's bounding box ends at the current textRight.
        int textWidth = graphics.getFont().stringWidth(menuText);
        int textHeight = textBottom - centerY;
        // The rect is right-aligned to textRight and spans from centerY down to textBottom.
        return new Rect(textRight - textWidth, centerY, textWidth, textHeight);
    }

    /**
     * Return current right text x coordinate.
     *
     * @return text right x coordinate in pixels
     */
    public int getTextRight() {
        return textRight;
    }

    /**
     * Return current text bottom y coordinate.
     *
     * @return text bottom y coordinate in pixels
     */
    public int getTextBottom() {
        return textBottom;
    }

    /**
     * Start the open animation. The controller begins in the horizontal growth
     * phase and proceeds through vertical growth, hold, and close phases.
     */
    public void start() {
        // reset() collapses the geometry to the center, so start() also restarts an animation
        // already in progress.
        running = true;
        reset();
        setState(HORIZONTAL_GROWTH_1);
    }

    /**
     * Stop/supress the animation controller. The geometry will remain at the
     * current values.
     */
    public void stop() {
        running = false;
    }

    /**
     * Advance the animation controller by one logical animation step.
     */
    public void update() {
        // When stopped, the geometry and state keep their last values.
        if (!running) {
            return;
        }

        switch (state) {
            case HORIZONTAL_GROWTH_1: {
                // Grow horizontally to full bar width.
                int fullLeft = centerX - barHalfWidth;
                int fullRight = centerX + barHalfWidth;

                // Only barX is tested, and both edges snap to full width together. Example:
                // half-width 50 with step 5 reaches full width after 10 updates.
                barX -= horizontalGrowthStep;
                barRightX += horizontalGrowthStep;
                if (barX <= fullLeft) {
                    barX = fullLeft;
                    barRightX = fullRight;
                    setState(VERTICAL_GROWTH_1);
                }
                break;
            }
            case VERTICAL_GROWTH_1: {
                // Grow text vertically (top/bottom extents).
                int fullTop = centerY - textHalfHeight;
                int fullBottom = centerY + textHalfHeight;

                textTop -= verticalStepPx;
                textBottom += verticalStepPx;
                // textHalfHeight is font height plus one, read when the object is constructed.
                // With a 12-pixel font it is 13, reached after 7 steps of 2 and clamped.
                if (textTop <= fullTop) {
                    textTop = fullTop;
                    textBottom = fullBottom;
                    setState(HOLD);
                }
                break;
            }
            case HOLD: {
                // Hold fully-open state for holdFrames.
                ++holdCounter;
                // With holdFrames 10 the open bar holds for 10 updates.
                if (holdCounter >= holdFrames) {
                    setState(VERTICAL_GROWTH_2);
                }
                break;
            }
            case VERTICAL_GROWTH_2: {
                // Shrink text vertically back to center.
                textTop += verticalStepPx;
                textBottom -= verticalStepPx;
                // Both text edges snap to centerY together, so an overshoot from the step size
                // never crosses the center.
                if (textTop >= centerY) {
                    textTop = centerY;
                    textBottom = centerY;
                    setState(HORIZONTAL_GROWTH_2);
                }
                break;
            }
            case HORIZONTAL_GROWTH_2: {
                // Shrink bar horizontally back to center.
                barX += horizontalGrowthStep;
                barRightX -= horizontalGrowthStep;
                // Ends with the bar collapsed and state left at HORIZONTAL_GROWTH_2 until the next
                // start().
                if (barX >= centerX) {
                    barX = centerX;
                    barRightX = centerX;
                    stop();
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Return true if the controller is currently running an animation.
     *
     * @return running flag
     */
    public boolean isRunning() {
        return running;
    }

    /**
     * Reset internal state to begin a fresh open sequence centered at the
     * configured center coordinates.
     */
    private void reset() {
        barX = centerX;
        barRightX = centerX;
        // Text extents are inset by textXMargin from the full bar, not from the current one.
        textLeft = centerX - barHalfWidth + textXMargin;
        textRight = centerX + barHalfWidth - textXMargin;
        textTop = centerY;
        textBottom = centerY;
        // Clears the hold counter so each run holds for the full holdFrames.
        holdCounter = 0;
    }

    /**
     * Internal helper to set state.
     *
     * @param state new semantic state
     */
    private void setState(byte state) {
        this.state = state;
    }
}
