/**
 * Inline icon tag (type 4): draws frame frameIndex of the renderer's icon list, offset from the
 * line bottom, and advances the text by width.
 */
public class ImageTag extends EscapeToken {

    private int frameIndex;
    private int offsetX;
    private int offsetY;
    private int width;
    private int height;

    public ImageTag(String text, int frameIndex, int offsetX, int offsetY, int width, int height) {
        super(text, (byte) 4);
        this.frameIndex = frameIndex;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.width = width;
        this.height = height;
    }

    public int getFrameIndex() {
        return this.frameIndex;
    }

    public int getOffsetX() {
        return this.offsetX;
    }

    public int getOffsetY() {
        return this.offsetY;
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }
}
