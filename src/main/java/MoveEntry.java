/**
 * One TurnList slot. type picks the action and poll in StageScene; nextIndex is the following
 * slot, or -1 for none.
 */
public final class MoveEntry {
    public byte type;
    public byte nextIndex;
    public int[] params;

    public MoveEntry() {
    }

    public MoveEntry(byte moveType) {
        type = moveType;
    }
}
