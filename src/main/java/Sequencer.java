// -----------------------------------------------------------------
// Sequencer  --  steps through a table of {type, duration} frames.
//
//   type 1: result counts up from the start of the frame
//   type 2: result counts down to zero
// -----------------------------------------------------------------
public abstract class Sequencer {

    private int[][] frames;            // {type, duration} table
    private int     index;             // current frame
    private int     tick;              // step within the current frame
    private boolean finished;          // current part finished
    private boolean active = true;     // true while stopped
    private int result;
    private int limit;

    public void setFrames(int[][] frames) {
        this.frames        = frames;
    }

    public void reset(){
        setIndex(0);
        setActive(false);
    }

    public void start(int duration) { // a simple way to start.
        int[][] frames = new int[1][2];
        frames[0][0] = 2;
        frames[0][1] = duration;
        setFrames(frames);
        reset();
    }

    // Step the whole thing once
    protected void update() {
        // Nothing advances while active is true. A new Sequencer starts that way, so reset or
        // start is needed first.
        if(isActive()) {
            return;
        }
        stepTimer();
        // The advance happens in the same call that finishes the frame.
        if (isFinished()) {
            advanceFrame();
        }
    }

    // The current value.
    public int getResult() { return result; }

    // The max.
    public int getLimit() { return limit; }

    // -----------------------------------------------------------------
    // All progression variables, small and private.
    // -----------------------------------------------------------------
    private void setIndex(int index) {
        // Tick and finished restart with each frame.
        this.index = index;
        tick     = 0;
        finished = false;
    }

    private int getType() {
        return frames[index][0];
    }

    private int getDuration() {
        return frames[index][1];
    }

    private int getIndex() { return index; }

    private int getFrameCount() { return frames.length; }

    /**
     * On the last frame, active is set and no further frame is chosen.
     */
    private void advanceFrame() {
        int number = getIndex();
        number ++;
        if (number >= getFrameCount()) {
            number = getFrameCount() - 1;
            setActive(true);
            return;
        }
        setIndex(number);
    }

    // Per frame
    private void stepTimer() {
        // A frame of duration 3 yields 1, 2, 3 (type 1) or 2, 1, 0 (type 2). The fourth step only
        // marks it finished and leaves result unchanged.
        tick ++;
        if (tick > getDuration()) {
            tick = getDuration();
            setFinished(true);
            return;
        }
        switch (getType()) {
            case 1:
                limit  = getDuration();
                result = tick;
                break;
            case 2:
                limit  = getDuration();
                result = limit - tick;
                break;
        }
    }

    private void setFinished(boolean b) { finished = b; }

    private boolean isFinished() { return finished; }

    private void setActive(boolean b) {
        this.active = b;
    }

    public boolean isActive() {
        return this.active;
    }
}
