/**
 * Fixed-length array of MoveEntry slots with a current index and a state byte: select picks a slot
 * and resets the state to 0, while the mark methods set 1 or 2. Slots stay null until set fills
 * them.
 */
public class TurnList {
    private MoveEntry[] slots;
    private int current;
    private byte state;

    public TurnList(int length) {
        this.slots = new MoveEntry[length];
    }

    public void set(int index, MoveEntry entry) {
        this.slots[index] = entry;
    }

    public MoveEntry currentSlot() {
        return this.slots[this.current];
    }

    public void select(int index) {
        this.current = index;
        this.state = (byte) 0;
    }

    public void markFinished() {
        this.state = (byte) 1;
    }

    public void markCancelled() {
        this.state = (byte) 2;
    }

    public byte getState() {
        return this.state;
    }

    public int size() {
        return this.slots.length;
    }
}
