import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A score popup: the amount, drawn with the digits of score.png (a strip of ten cells, 0 to 9),
 * rises from a world point for a moment and ends.
 */
public class Effect {

    private static final int FRAMES = 15;
    private static Image image;

    private int[] digits;
    private int x;
    private int y;
    private int frame;

    public static void setImage(Image img) {
        image = img;
    }

    public static void releaseImage() {
        image = null;
    }

    public Effect(int amount, int x, int y) {
        this.digits = GameUtil.digits(amount);
        this.x = x;
        this.y = y;
    }

    public void update() {
        ++this.frame;
        --this.y;
    }

    public boolean isFinished() {
        return this.frame >= FRAMES;
    }

    /** Centred on the point, highest digit first. */
    public void paint(Graphics g) {
        if (image == null) {
            return;
        }
        int w = image.getWidth() / 10;
        int h = image.getHeight();
        Positionable view = Actor.map.view();
        int left = view.toScreenX(this.x) - this.digits.length * w / 2;
        int top = view.toScreenY(this.y) - h;
        for (int i = this.digits.length - 1; i >= 0; --i) {
            TileMapRenderer.drawImageClipped(g, image, this.digits[i] * w, 0, w, h, 0, left, top, Graphics.TOP | Graphics.LEFT);
            left += w;
        }
    }
}
