import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Menu and list selection: ListCursor as GameCanvas, GameCanvas2 and ShopScreen move it. */
public class MenuTest {

    @Test
    public void movesWrapAroundAndTheWindowFollows() {
        ListCursor menu = new ListCursor(9, 5);
        menu.previous(1);
        assertEquals(8, menu.getSelected());
        assertEquals(4, menu.getFirst());
        assertEquals(8, menu.getLast());
        menu.next(1);
        assertEquals(0, menu.getSelected());
        assertEquals(0, menu.getFirst());
        assertEquals(4, menu.getLast());
    }

    @Test
    public void lockedRowsAreSkipped() {
        ListCursor doors = new ListCursor(4, 1);
        doors.setEnabled(0, false);
        doors.setEnabled(2, false);
        doors.reset();
        assertEquals(1, doors.getSelected());
        doors.next(1);
        assertEquals(3, doors.getSelected());
        doors.next(1);
        assertEquals(1, doors.getSelected());
    }

    @Test
    public void aShortListShowsAllItsRows() {
        ListCursor slots = new ListCursor(2, 3);
        assertEquals(0, slots.getFirst());
        assertEquals(1, slots.getLast());
    }
}
