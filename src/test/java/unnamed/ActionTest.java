/*
 * Builds single Action records in memory, loads each through the Action constructor and runs it as
 * an event does: execute changes the game, emitCommands adds its events for a cell, and
 * applyCommands puts them on the current map. Tests check the changed state, the first emitted
 * event and the map afterwards; level and run reset the game and the event list, so nothing
 * carries over from one run or test to the next.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Before;
import org.junit.Test;

/**
 * What each Action does when it runs (execute) and the ChangeEvents it emits, applied to the map
 * by GameMap.applyCommands as a turn does.
 */
public class ActionTest {
    Game game;
    /**
     * run clears it first, so after a run it holds only that run's events.
     */
    AeList commands = new AeList();

    @Before
    public void level() throws Exception {
        game = Level.load(0, 0, 2, 2);
    }

    /** An action record: the type, then shorts (values above 0xFFFF mark a byte, as 0x10000 + b). */
    static Action action(int type, int... fields) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Every record starts with this boolean before the type byte; all records built here write
        // false.
        out.writeBoolean(false);
        out.writeByte(type);
        // b(-3) is 0x100FD and writes the single byte 0xFD, which is read back as -3; smaller
        // fields are written as shorts, so -1 writes 0xFFFF.
        for (int f : fields) {
            if (f >= 0x10000) {
                out.writeByte(f - 0x10000);
            } else {
                out.writeShort(f);
            }
        }
        return new Action(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())),
                          GameDataLoader.getMapParts(), null);
    }

    static int b(int value) {
        // Masking keeps only the low byte so negative values fit: b(-40) is 0x10000 + 0xD8.
        return 0x10000 + (value & 0xFF);
    }

    /** Runs the action at the cell x, y as an event does, and applies what it emits. */
    ChangeEvent run(Action action, int x, int y) throws Exception {
        commands.clear();
        // Only execute changes the game; give and unequip emit nothing, which leaves commands
        // empty.
        action.execute(game);
        action.emitCommands(commands, x, y);
        Renderer.currentMap.applyCommands(commands, false);
        return (ChangeEvent)commands.getAt(0);
    }

    @Test
    public void movePlayerSetsThePositionAndEmitsThePrimaryMove() throws Exception {
        // The shorts give map key 0.0 and cell 3,1; the run cell 1,3 does not decide where the
        // player lands.
        ChangeEvent move = run(action(0, 0, 0, 3, 1), 1, 3);
        assertEquals("0.0 3,1", game.getPlayerPos().toKeyString() + " " + game.getPlayerPos().subX + "," + game.getPlayerPos().subY);
        assertEquals(1, move.type);
        assertTrue(commands.hasPrimary());
        assertEquals(game.player, Renderer.currentMap.getTile(3, 1).unit);
        assertNull(Renderer.currentMap.getTile(2, 2).unit);
        assertEquals(3, Renderer.cameraX);
        run(action(0, 1, 0, 2, 1), 9, 8);
        assertEquals("1.0", game.getPlayerPos().toKeyString());
    }

    @Test
    public void roomStateModesAndTheWallsOfADoor() throws Exception {
        Room fire = Level.room(7);
        // Rows are {mode, state before, value, state after}: mode 2 turns 0 into 1 and 1 into 0,
        // while mode 3 with value 2 turns 1 into 2 but leaves 0 at 0.
        int[][] modeFromValueTo = {{0, 0, 0, 1}, {0, 2, 0, 0}, {2, 0, 0, 1}, {2, 1, 0, 0}, {3, 1, 2, 2}, {3, 0, 2, 0},
                                   {1, 2, 1, 1}};
        for (int[] c : modeFromValueTo) {
            fire.state = (byte)c[1];
            ChangeEvent state = run(action(1, 7, b(c[2]), b(c[0])), 0, 0);
            assertEquals("mode " + c[0] + " from " + c[1], c[3], fire.state);
            assertEquals(2, state.type);
            // The event's cell is room 7's, since run was given 0,0.
            assertEquals(1, state.position.subX);
        }
        // Room 2 is the door: state 1 makes 6,3 walkable and opens the path from 5,3 to 7,3, and
        // state 0 walls it again.
        assertFalse(Creature.isPathClear(5, 3, 7, 3));
        assertFalse(Renderer.currentMap.getTile(6, 3).isWalkable());
        run(action(1, 2, b(1), b(1)), 0, 0);
        assertTrue(Creature.isPathClear(5, 3, 7, 3));
        assertTrue(Renderer.currentMap.getTile(6, 3).isWalkable());
        run(action(1, 2, b(0), b(1)), 0, 0);
        assertFalse(Creature.isPathClear(5, 3, 7, 3));
    }

    @Test
    public void giveAndUnequipChangeThePlayerOnly() throws Exception {
        Item key = Level.item(1), shirt = Level.item(19);
        run(action(3, 1), 2, 5);
        assertTrue(game.player.hasItem(key));
        assertEquals(0, commands.size);
        game.player.equip(shirt);
        run(action(2, 19), 2, 5);
        // Type 2 removes an item whether it is equipped, like the shirt, or only carried, like the
        // key.
        run(action(2, 1), 2, 5);
        assertFalse(game.player.hasItem(shirt));
        assertFalse(game.player.hasItem(key));
        assertEquals(0, commands.size);
    }

    @Test
    public void putIntoAndTakeFromAContainerRoom() throws Exception {
        Room chest = Level.room(5);
        ChangeEvent put = run(action(4, 3, 5), 4, 4);
        assertTrue(chest.getAttached().indexOf(Level.item(3)) != -1);
        assertEquals(4, put.type);
        assertEquals(3, put.index);
        // The item that was put in shows second among the objects attached to cell 4,4.
        assertEquals(Level.item(3), Renderer.currentMap.getTile(4, 4).getAttached().getAt(1));
        ChangeEvent take = run(action(5, 7, 5), 4, 4);
        assertEquals(-1, chest.getAttached().indexOf(Level.item(7)));
        assertEquals(3, take.type);
        try {
            // Map part 0 holds no items, so execute throws.
            action(4, 3, 0).execute(game);
            fail("an item went into grass");
        } catch (RuntimeException expected) {
            assertEquals("This object is no item-container!", expected.getMessage());
        }
    }

    @Test
    public void questLogStartAndStop() throws Exception {
        short quest = 30;
        assertEquals(8, run(action(7, quest), 2, 4).type);
        assertArrayEquals(new String[] {TextTable.getString(quest)}, game.getLog());
        assertEquals(9, run(action(8, quest), 9, 6).type);
        assertEquals(0, game.getLog().length);
    }

    @Test
    public void healthIsCappedAtTheMaximumOnly() throws Exception {
        game.player.setHealth((short)15);
        // The signed byte is added: 15 + 10 = 25, another 10 is capped at 30, and -40 leaves -10
        // with no floor.
        assertEquals(10, run(action(9, b(10)), 2, 2).type);
        assertEquals(25, game.player.health);
        run(action(9, b(10)), 2, 2);
        assertEquals(30, game.player.health);
        run(action(9, b(-40)), 2, 2);
        assertEquals(-10, game.player.health);
    }

    @Test
    public void creatureWaypointAndDamageUntilDeathDropsItsItems() throws Exception {
        Creature guard = Level.npc(1);
        assertEquals(13, run(action(10, -1, -1, 7, 3, 1), 1, 3).type);
        assertArrayEquals(new short[] {7, 3}, (short[])guard.waypoints);
        // Damage 3 is emitted as type 6 at the guard's cell 8,2 and leaves 5 of its 8 health once
        // applied.
        ChangeEvent hurt = run(action(13, 1, b(-3)), 9, 5);
        assertEquals(6, hurt.type);
        assertEquals(8, hurt.position.subX);
        assertEquals(5, guard.health);
        assertEquals(guard, Renderer.currentMap.getTile(8, 2).unit);
        // Five more kill it: its state becomes 1, the unit leaves 8,2, the cell then holds three
        // objects including items 5 and 8, and the guard is no longer a target.
        run(action(13, 1, b(-5)), 9, 5);
        assertEquals(1, guard.state);
        assertNull(Renderer.currentMap.getTile(8, 2).unit);
        ObjectList dropped = Renderer.currentMap.getTile(8, 2).getAttached();
        assertEquals(3, dropped.size);
        assertTrue(dropped.indexOf(Level.item(5)) != -1 && dropped.indexOf(Level.item(8)) != -1);
        assertEquals(0, Renderer.currentMap.findTargetsFor(0, 0, 1).size);
    }

    @Test
    public void cameraAndEndingOnlyEmitAndUnknownTypesAreRefused() throws Exception {
        // The camera event keeps the run cell 3,1, with 33 in questIndex.
        ChangeEvent camera = run(action(6, 4, 33), 3, 1);
        assertEquals(7, camera.type);
        assertEquals(3, camera.position.subX);
        assertEquals(33, camera.questIndex);
        assertEquals(14, run(action(12), 8, 7).type);
        try {
            // Type 14 fails while loading, before execute.
            action(14);
            fail("action type 14 loaded");
        } catch (RuntimeException expected) {
        }
    }
}
