/**
 * One motion of an ActionQueue: a straight move, an orbit or a wait. update() takes one frame;
 * the current position is valid after it.
 */
public class MotionTween {

    private int startX;
    private int startY;
    private int endX;
    private int endY;
    private int speed;
    private int amplitude;
    private int frequency;
    private int frames;
    private int frame;
    private byte type;
    private short currentX;
    private short currentY;

    /** A straight move from (x1, y1) to (x2, y2), one pixel a frame along the longer axis. */
    public static MotionTween createLinear(int curX, int curY, int x1, int y1, int x2, int y2) {
        MotionTween t = new MotionTween((byte) 2, curX, curY);
        t.startX = x1;
        t.startY = y1;
        t.endX = x2;
        t.endY = y2;
        t.frames = Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1));
        return t;
    }

    /**
     * A curve from (x, y): x advances speed a frame while y swings amplitude pixels, frequency
     * degrees a frame, for one whole swing.
     */
    public static MotionTween createOrbit(int x, int y, int speed, int amplitude, int frequency) {
        MotionTween t = new MotionTween((byte) 3, x, y);
        t.startX = x;
        t.startY = y;
        t.speed = speed;
        t.amplitude = amplitude;
        t.frequency = frequency;
        t.frames = frequency > 0 ? 360 / frequency : 0;
        return t;
    }

    /** A wait of the given frames. */
    public static MotionTween createDelay(int frames) {
        MotionTween t = new MotionTween((byte) 1, 0, 0);
        t.frames = frames;
        return t;
    }

    private MotionTween(byte type, int x, int y) {
        this.type = type;
        this.currentX = (short) x;
        this.currentY = (short) y;
    }

    public void update() {
        if (this.frame < this.frames) {
            ++this.frame;
        }
        if (this.type == 2) {
            this.currentX = (short) (this.startX + (this.endX - this.startX) * this.frame / this.frames);
            this.currentY = (short) (this.startY + (this.endY - this.startY) * this.frame / this.frames);
        } else if (this.type == 3) {
            long sin = FixedMath.sin(FixedMath.degreesToRadians(this.frame * this.frequency));
            this.currentX = (short) (this.startX + this.speed * this.frame);
            this.currentY = (short) (this.startY + FixedMath.toInt(FixedMath.multiply(FixedMath.toFixed(this.amplitude), sin)));
        }
    }

    public short getCurrentX() {
        return this.currentX;
    }

    public short getCurrentY() {
        return this.currentY;
    }

    public boolean isFinished() {
        return this.frame >= this.frames;
    }
}
