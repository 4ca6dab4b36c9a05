/**
 * One TurnList slot. type picks the action and poll in StageScene; next is the following
 * slot, or -1 for none.
 */
public final class MoveEntry {
    public byte type;
    public byte next;
    public int[] params;

    public MoveEntry() {
    }

    public MoveEntry(byte moveType) {
        type = moveType;
    }
}
