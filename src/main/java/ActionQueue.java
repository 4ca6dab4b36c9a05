import java.util.Vector;

/**
 * Timeline-driven motion system: holds ordered sequences of movements,
 * arcs, and delays and exposes a steppable interface to drive them
 * (per-frame) with support for loops. Commands are encoded as short
 * arrays whose first element is the opcode.
 *
 * Typical usage: create an ActionQueue, enqueue commands, and call step()
 * iteratively (once per update tick). The queue maintains local cursor,
 * loop bookkeeping, and a MotionTween to evaluate the current motion.
 */
public class ActionQueue {
    /**
     * Command queue.
     */
    private Vector commands = new Vector();

    /**
     * Local execution pointer within {@link #commands}. Removing an item
     * may change this pointer.
     */
    private short cursor = 0;

    /**
     * Index of the loop start command.
     */
    private short loopStart;

    /**
     * Loop iteration counts; when see a done-loop decrement this. Zero
     * means end of loop. -1 means infinite
     */
    private short loopCount;

    /**
     * Opcode of the command being executed.
     */
    private byte currentOp = 0;

    /**
     * True: current action completed.
     */
    private boolean finished = true;

    /**
     * Current position.
     */
    private short posX, posY;

    /**
     * The {@link MotionTween} created for the command at {@link #cursor}.
     */
    private MotionTween transition;

    /**
     * Returns the current x-coordinate.
     */
    public short getPosX() {
        return posX;
    }

    /**
     * Returns the current y-coordinate.
     */
    public short getPosY() {
        return posY;
    }

    /**
     * Returns the current transition.
     */
    public MotionTween getTransition() {
        return transition;
    }

    /**
     * Returns the opcode of the command being executed.
     */
    public byte getCurrentOp() {
        return currentOp;
    }

    /**
     * Gets whether the current actions ended.
     */
    public boolean isFinished() {
        return finished;
    }


    /**
     * Sets the current position.
     */
    public void setPosition(short positionX, short positionY) {
        this.posX = positionX;
        this.posY = positionY;
    }

    /**
     * Adds a move transition to the back of the {@link #commands} queue.
     */
    public void enqueueMove(short startX, short startY, short endX,
                            short endY) {
        // Move command layout: [2, startX, startY, endX, endY]; element 0 selects the case in
        // step().
        short[] newCommand = new short[5];
        newCommand[0] = 2; // move
        newCommand[1] = startX;
        newCommand[2] = startY;
        newCommand[3] = endX;
        newCommand[4] = endY;
        enqueue(newCommand);
    }

    /**
     * Curve command layout: [3, startX, startY, speed, amplitude, frequency].
     */
    public void enqueueCurve(short startX, short startY, short speed,
                             short amplitude, short frequency) {
        short[] newCommand = new short[6];
        newCommand[0] = 3; // curve
        newCommand[1] = startX;
        newCommand[2] = startY;
        newCommand[3] = speed;
        newCommand[4] = amplitude;
        newCommand[5] = frequency;
        enqueue(newCommand);
    }

    /**
     * Delay command layout: [1, frameSpan].
     */
    public void enqueueDelay(short frameSpan) {
        short[] newCommand = new short[2];
        newCommand[0] = 1; // delay
        newCommand[1] = frameSpan;
        enqueue(newCommand);
    }

    /**
     * Loop start layout: [4, iterations]; -1 repeats forever. Only one loop level is tracked, so a
     * loop start inside another loop overwrites loopStart and loopCount.
     */
    public void enqueueLoop(short iterations) {
        short[] newCommand = new short[2];
        newCommand[0] = 4; // loop start
        newCommand[1] = iterations;
        enqueue(newCommand);
    }

    public void enqueueLoopEnd() {
        short[] newCommand = new short[1];
        newCommand[0] = 5; // loop end
        enqueue(newCommand);
    }

    private boolean isEmpty() {
        return commands.size() == 0;
    }

    /**
     * Executes one step of the command at the cursor.
     */
    public void step() {
        // An empty queue reports op 0 and finished on every step.
        if (isEmpty()) {
            currentOp = 0;
            finished = true;
            return;
        }

        short[] args = (short[]) commands.elementAt(cursor);
        // This local shadows the field; the field changes only when a transition is created or a
        // loop command runs.
        short currentOp = args[0];

        switch (currentOp) {
            case 1: // delay
            case 2: // move
            case 3: // curve
                // A transition is built on the first step of a command and reused until it
                // finishes; update() already runs in that same step.
                if (transition == null) {
                    // create the transition for this command
                    if (currentOp == 2) {
                        transition = MotionTween.createLinear(posX,
                                            posY, args[1], args[2], args[3],
                                            args[4]);
                    } else if (currentOp == 3) {
                        transition =
                                MotionTween.createOrbit(args[1], args[2],
                                                        args[3], args[4],
                                                        args[5]);
                    } else if (currentOp == 1) {
                        transition = MotionTween.createDelay(args[1]);
                    }
                    this.currentOp = (byte) currentOp;
                    finished = false;
                }
                transition.update();

                // synchronize coordinate update IFF movement
                if (currentOp == 2 ||
                        currentOp == 3) {
                    posX = transition.getCurrentX();
                    posY = transition.getCurrentY();
                }

                // transition edge condition
                if (transition.isFinished()) {
                    // Dropping the transition lets the next step build one for the next command.
                    transition = null;
                    finished = true;
                    advance();
                }
                break;
            case 4: // loop start
                this.currentOp = (byte) currentOp;
                if (args[1] == 0) {
                    // A loop of no passes is removed with its body and its loop end.
                    short op;
                    do {
                        op = ((short[]) commands.elementAt(cursor))[0];
                        commands.removeElementAt(cursor);
                    } while (op != 5 && cursor < commands.size());
                    finished = true;
                    break;
                }
                loopStart = cursor;
                loopCount = args[1];
                cursor++;
                finished = true;
                break;
            case 5: // loop end
                this.currentOp = (byte) currentOp;
                // An infinite loop jumps back past the loop start forever and never removes its
                // commands.
                if (loopCount == -1) {
                    cursor = (short) (loopStart + 1);
                    finished = true;
                } else {
                    loopCount--;
                    // On the last pass every command from the loop end back to and including the
                    // loop start is removed, so cursor = loopStart then points at the first
                    // command after the loop.
                    if (loopCount == 0) {  // end loop
                        finished = true;
                        // pop commands back to and including the loop start
                        for (int i = cursor; i >= loopStart; i--) {
                            short[] loopCommand =
                                    (short[]) commands.elementAt(i);
                            commands.removeElementAt(i);
                        }

                        // out of loop now.
                        cursor = loopStart;
                    } else {  // loop more
                        // Jumps past the loop start so loopCount is not reloaded.
                        cursor = (short) (loopStart + 1);
                        finished = true;
                    }
                }
                break;
            // Unknown opcodes leave the cursor in place, so every step hits the same command.
            default:
                break;
        }
    }

    /**
     * Moves past the finished command: outside a loop the command is
     * removed, inside a loop the cursor advances.
     */
    private void advance() {
        // loopCount 0 means outside a loop: the finished command is removed and the cursor stays,
        // now pointing at the next one. Inside a loop the command is kept so later passes replay
        // it.
        if (loopCount == 0) {
            short[] previous = (short[]) commands.elementAt(cursor);
            commands.removeElementAt(cursor); //remove move
        } else {
            cursor++;
        }
    }

    /**
     * Adds to the back of the {@link #commands} queue.
     */
    private void enqueue(short[] operation) {
        commands.addElement(operation);
    }
}
