/**
 * Screen quake: while running it shakes the view up and down by a few pixels, and it stops by
 * itself after getDuration() updates.
 */
public class Oscillator {

    private static final int[] OFFSETS = {0, 2, 4};

    private Positionable view;
    private Oscillator2 shake = new Oscillator2(OFFSETS);
    private int ticks;
    private int offset;

    private Oscillator(Positionable view) {
        this.view = view;
    }

    public static Oscillator create(Positionable view) {
        return new Oscillator(view);
    }

    /** Updates a quake lasts. */
    public static int getDuration() {
        return 10;
    }

    public void start() {
        this.ticks = getDuration();
    }

    public void stop() {
        this.ticks = 0;
        this.shift(0);
    }

    public void update() {
        if (this.ticks > 0) {
            --this.ticks;
            this.shift(this.ticks > 0 ? this.shake.next() - 2 : 0);
        }
    }

    private void shift(int newOffset) {
        this.view.setPosition(this.view.getWorldX(), this.view.getWorldY() - this.offset + newOffset);
        this.offset = newOffset;
    }
}
