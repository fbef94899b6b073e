/*
 * Encodes one condition clause as bytes, loads it through ConditionClause and asks isSatisfied,
 * covering item ownership, room state and creature state, each plain and negated. The last test
 * builds a two-clause ConditionList. Each call reads the game as it is at that moment, so tests
 * change state between checks.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Before;
import org.junit.Test;

/** Each condition type of ConditionClause, its negation, and ConditionList's conjunction. */
public class ConditionTest {
    @Before
    public void level() throws Exception {
        Level.load(0, 0, 2, 2);
    }

    /** Type 0 takes an item and a room (-1: the player); types 1 and 2 a value and a room or NPC. */
    static byte[] clause(boolean negated, int type, int a, int b) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The layout is a negation flag, a type byte, a first field (a short for type 0, a byte
        // otherwise), then a short.
        out.writeBoolean(negated);
        out.writeByte(type);
        if (type == 0) {
            out.writeShort(a);
        } else {
            out.writeByte(a);
        }
        out.writeShort(b);
        return bytes.toByteArray();
    }

    static DataInputStream in(byte[] bytes) {
        return new DataInputStream(new ByteArrayInputStream(bytes));
    }

    static boolean holds(boolean negated, int type, int a, int b) throws Exception {
        return new ConditionClause(in(clause(negated, type, a, b)), GameDataLoader.getMapParts(),
                                   GameDataLoader.getItems(), GameDataLoader.getNpcs()).isSatisfied();
    }

    @Test
    public void anItemHeldByThePlayerCarriedOrEquipped() throws Exception {
        // Item 1 is not the player's at start; negation flips each answer.
        assertFalse(holds(false, 0, 1, -1));
        assertTrue(holds(true, 0, 1, -1));
        Level.game.player.addToInventory(Level.item(1));
        assertTrue(holds(false, 0, 1, -1));
        assertFalse(holds(true, 0, 1, -1));
        Level.game.player.equip(Level.item(19));
        // An equipped item counts as held too.
        assertTrue(holds(false, 0, 19, -1));
    }

    @Test
    public void anItemLyingInARoom() throws Exception {
        // Item 7 lies in room 5 at start; detaching it makes the clause fail.
        assertTrue(holds(false, 0, 7, 5));
        assertFalse(holds(false, 0, 1, 5));
        Level.room(5).detach(Level.item(7));
        assertFalse(holds(false, 0, 7, 5));
        assertTrue(holds(true, 0, 7, 5));
    }

    @Test
    public void aRoomState() throws Exception {
        // Room 2 starts in state 0; the clause holds only for the state it names.
        assertTrue(holds(false, 1, 0, 2));
        Level.room(2).state = 1;
        assertFalse(holds(false, 1, 0, 2));
        assertTrue(holds(true, 1, 0, 2));
        assertTrue(holds(false, 1, 1, 2));
    }

    @Test
    public void aCreatureStateThatDeathSets() throws Exception {
        // Creature 1 is not in state 1 at start; setting it, as death does, satisfies the clause.
        assertFalse(holds(false, 2, 1, 1));
        assertTrue(holds(true, 2, 1, 1));
        Level.npc(1).state = 1;
        assertTrue(holds(false, 2, 1, 1));
    }

    @Test
    public void aListNeedsAllItsClausesAndAnUnknownTypeIsRefused() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // A short count, then the clauses back to back.
        out.writeShort(2);
        out.write(clause(false, 1, 0, 2));
        out.write(clause(false, 0, 1, -1));
        ConditionList list = new ConditionList(in(bytes.toByteArray()), GameDataLoader.getMapParts(),
                                               GameDataLoader.getItems(), GameDataLoader.getNpcs(), null);
        // This is false while item 1 is missing, although room 2 is in state 0.
        assertFalse(list.allSatisfied());
        Level.game.player.addToInventory(Level.item(1));
        assertTrue(list.allSatisfied());
        Level.room(2).state = 1;
        assertFalse(list.allSatisfied());
        // With no clauses, the list holds.
        assertTrue(new ConditionList().allSatisfied());
        try {
            // Type 3 is refused while loading.
            holds(false, 3, 0, 0);
            fail("condition type 3 loaded");
        } catch (RuntimeException expected) {
        }
    }
}
