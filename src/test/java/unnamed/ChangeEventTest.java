/*
 * Feeds hand-built ChangeEvents to AeList.addMerged and checks which ones survive: inverse pairs
 * cancel, later events for the same subject replace, chain or add up, and a stopped quest cannot
 * start again. The last test fills a turn with plain add and copies it into a cache with
 * mergeFrom. The level is loaded once for the class, as these tests only look rooms up.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.Test;

/** How AeList merges, cancels and tracks the ChangeEvents that turns produce and saves keep. */
public class ChangeEventTest {
    @BeforeClass
    public static void level() throws Exception {
        Level.load(0, 0, 2, 2);
    }

    static ChangeEvent item(int type, int x, int y, Room room, int index) {
        return new ChangeEvent((byte)type, x, y, room, (short)index);
    }

    static ChangeEvent move(int npc, int fromX, int fromY, int toX, int toY) {
        // The from cell goes in as the anchor and the target cell as the position.
        return new ChangeEvent((byte)5, toX, toY, (byte)0, (short)npc, fromX, fromY, (byte)0);
    }

    static ChangeEvent quest(int type, int text) {
        return new ChangeEvent((byte)type, 0, 0, (short)text, (short)-1);
    }

    @Test
    public void inverseEventsCancelOnlyForTheSameItemCellGroupAndTargetKind() {
        AeList list = new AeList();
        list.addMerged(item(3, 2, 2, null, 5));
        // A take (3) and a put (4) of item 5 on cell 2,2 cancel.
        list.addMerged(item(4, 2, 2, null, 5));
        assertEquals(0, list.size);
        list.addMerged(item(3, 2, 2, null, 5));
        list.addMerged(item(4, 2, 2, null, 6));
        list.addMerged(item(4, 3, 2, null, 5));
        list.addMerged(item(4, 2, 2, Level.room(5), 5));
        // A different index, cell or room keeps both events, so four remain.
        assertEquals(4, list.size);
        list.addMerged(new ChangeEvent((byte)11, new Rect(1, 1), (short)2));
        list.addMerged(new ChangeEvent((byte)12, (short)1));
        assertEquals(6, list.size);
        list.addMerged(new ChangeEvent((byte)12, (short)2));
        // Type 12 with 1 did not cancel the type 11 with 2; type 12 with 2 does.
        assertEquals(5, list.size);
    }

    @Test
    public void matchingEventsReplaceOrAbsorbEachOther() {
        AeList list = new AeList();
        list.addMerged(new ChangeEvent((byte)1, 1, 1, null, (byte)4));
        list.addMerged(new ChangeEvent((byte)1, 2, 1, null, (byte)4));
        assertEquals(1, list.size);
        // Type 1 keeps one event, at the latest cell.
        assertEquals(2, ((ChangeEvent)list.getAt(0)).position.subX);
        list.clear();
        list.addMerged(new ChangeEvent((byte)2, 6, 3, Level.room(2), (byte)1));
        list.addMerged(new ChangeEvent((byte)2, 6, 3, Level.room(2), (byte)0));
        list.addMerged(new ChangeEvent((byte)2, 6, 3, Level.room(3), (byte)1));
        // Type 2 for the same cell and room replaces, leaving subtype 0; another room adds an
        // event.
        assertEquals(2, list.size);
        assertEquals(0, ((ChangeEvent)list.getAt(0)).subtype);
        list.clear();
        list.addMerged(new ChangeEvent((byte)15, new Rect(-1, -1), null, 3, -1, 1, -1, -1, -1, -1, -1, -1));
        list.addMerged(move(1, 8, 2, 8, 3));
        list.addMerged(move(1, 8, 3, 7, 3));
        assertEquals(1, list.size);
        ChangeEvent moved = (ChangeEvent)list.getAt(0);
        // Two steps of creature 1 and the type 15 before them end as one move from 8,2 to 7,3.
        assertEquals("8,2 -> 7,3", moved.anchorX + "," + moved.anchorY + " -> " + moved.position.subX + "," + moved.position.subY);
        list.clear();
        list.addMerged(new ChangeEvent((byte)6, 8, 2, (short)1, (byte)3));
        list.addMerged(new ChangeEvent((byte)6, 8, 2, (short)1, (byte)4));
        list.addMerged(new ChangeEvent((byte)6, 2, 5, (short)0, (byte)1));
        assertEquals(2, list.size);
        // Damage to the same cell and group adds up: 3 + 4 = 7.
        assertEquals(7, ((ChangeEvent)list.getAt(0)).stackCount);
        list.clear();
        list.addMerged(new ChangeEvent((byte)13, new Rect(7, 3), (short)1));
        list.addMerged(new ChangeEvent((byte)13, new Rect(6, 3), (short)1));
        assertEquals(1, list.size);
        // A later type 13 with the same value 1 replaces the first and keeps cell 6,3.
        assertEquals(6, ((ChangeEvent)list.getAt(0)).position.subX);
    }

    @Test
    public void aStoppedQuestReplacesItsStartAndCannotStartAgain() {
        AeList list = new AeList();
        list.addMerged(quest(8, 40));
        list.addMerged(quest(9, 40));
        assertEquals(1, list.size);
        assertEquals(9, ((ChangeEvent)list.getAt(0)).type);
        try {
            // Once the quest is stopped, a start of the same text is an error; text 41 can still
            // start.
            list.addMerged(quest(8, 40));
            fail("a quest started again");
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage().startsWith("Invalid state"));
        }
        list.addMerged(quest(8, 41));
        assertEquals(2, list.size);
    }

    @Test
    public void onlyTrackableEventsReachTheMapCache() {
        AeList turn = new AeList();
        turn.add(ChangeEvent.EMPTY);
        turn.add(new ChangeEvent((byte)1, 1, 1, null, (byte)4));
        turn.add(new ChangeEvent((byte)7, 1, 1, (short)3, (short)0));
        turn.add(new ChangeEvent((byte)10, 1, 1, (byte)5));
        turn.add(new ChangeEvent((byte)14));
        turn.add(item(3, 4, 4, null, 2));
        turn.add(quest(8, 40));
        turn.add(new ChangeEvent((byte)15, new Rect(-1, -1), null, 3, -1, 1, -1, -1, -1, -1, -1, -1));
        assertTrue(turn.hasPrimary());
        AeList cache = new AeList();
        cache.mergeFrom(turn);
        // mergeFrom keeps three of the eight events, and none of those is primary.
        assertEquals(3, cache.size);
        assertFalse(cache.hasPrimary());
    }
}
