import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** ActionQueue: moves, delays and loops stepped a frame at a time. */
public class MotionTest {

    @Test
    public void aLoopOfNoPassesIsSkippedAndTheQueueGoesOn() {
        ActionQueue queue = new ActionQueue();
        queue.enqueueLoop((short) 0);
        queue.enqueueMove((short) 0, (short) 0, (short) 50, (short) 0);
        queue.enqueueLoopEnd();
        queue.enqueueMove((short) 0, (short) 0, (short) 0, (short) 30);
        for (int i = 0; i < 100; i++) {
            queue.step();
        }
        assertEquals(0, queue.getPosX());
        assertEquals(30, queue.getPosY());
    }
}
