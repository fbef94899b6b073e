/*
 * Tests walls, line of sight and creature movement on the sample maps. Each test begins with
 * Level.load, which reloads the level and sets Renderer.currentMap, the static map that the
 * helpers, Creature.isPathClear and applyCommands work on. act runs one creature's turn through
 * the game's snapshots and then applies it, so cells and walls change as they do in play.
 * Level.dice fixes the rolls before a creature acts.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;

/** Walls and sight (GameMap, Creature.isPathClear) and how creatures find their way (Creature.act). */
public class MapTest {
    /**
     * Joins every wall segment as text, e.g. [16, 16, 368, 16], so tests can look one up with
     * contains.
     */
    static String walls() {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < Renderer.currentMap.walls.size; i++) {
            s.append(Arrays.toString((short[])Renderer.currentMap.walls.getAt(i)));
        }
        return s.toString();
    }

    /** Runs one creature's turn as GameThread.handleKey does, and applies it. */
    static AeList act(Creature creature) throws Exception {
        AeList commands = new AeList();
        ObjectList all = Renderer.currentMap.findTargetsFor(-1, -1, -1);
        for (int i = 0; i < all.size; i++) {
            StateSnapshot snapshot = (StateSnapshot)all.getAt(i);
            if (snapshot.actor == creature) {
                creature.act(snapshot, commands);
            }
        }
        Renderer.currentMap.applyCommands(commands, false);
        return commands;
    }

    static String cell(Character c) {
        return c.position.subX + "," + c.position.subY;
    }

    @Test
    public void wallsJoinBlockedNeighboursAndSplitWhereADoorOpens() throws Exception {
        Level.load(0, 0, 2, 2);
        String closed = walls();
        // Row 0, and column 6 down through the closed gate at 6,3, are each a single segment: 368
        // = 16 + 32 * 11 and 208 = 16 + 32 * 6.
        assertTrue(closed.contains("[16, 16, 368, 16]"));
        assertTrue(closed.contains("[208, 16, 208, 144]"));
        AeList open = new AeList();
        // Sets the gate, room 2 at 6,3, to state 1, its last state, which is where a walk and
        // sight value of 2 frees it.
        open.add(new ChangeEvent((byte)2, 6, 3, Level.room(2), (byte)1));
        Renderer.currentMap.applyCommands(open, false);
        // The column 6 wall now ends at row 2, just above the open gate.
        assertTrue(walls().contains("[208, 16, 208, 80]"));
        assertFalse(walls().contains("[208, 16, 208, 144]"));
        assertTrue(Creature.isPathClear(2, 3, 9, 3));
        // A line may end on the wall at 6,1, but it may not pass it to reach 7,1.
        assertTrue(Creature.isPathClear(5, 1, 6, 1));
        assertFalse(Creature.isPathClear(5, 1, 7, 1));
        // The closed cave door at 9,7 blocks this line.
        assertFalse(Creature.isPathClear(9, 6, 9, 8));
        assertTrue(Creature.isPathClear(9, 6, 8, 2));
        // With walls on all four sides of the gate, closing it joins all four again.
        for (int x : new int[] {4, 5, 7, 8}) {
            Renderer.currentMap.getTile(x, 3).parts = Renderer.currentMap.getTile(0, 0).parts;
        }
        // Resetting the gate to state 0 and rebuilding gives the reference layout of a shut gate
        // between four walls.
        Level.room(2).state = 0;
        Method rebuild = GameMap.class.getDeclaredMethod("rebuildWalls");
        rebuild.setAccessible(true);
        rebuild.invoke(Renderer.currentMap);
        String cross = walls();
        Renderer.currentMap.applyCommands(open, false);
        AeList close = new AeList();
        close.add(new ChangeEvent((byte)2, 6, 3, Level.room(2), (byte)0));
        Renderer.currentMap.applyCommands(close, false);
        assertEquals(cross, walls());
    }

    @Test
    public void aPartThatOpensForSightOnlyKeepsTheWayShut() throws Exception {
        Level.load(0, 0, 2, 2);
        // Walk state 0 keeps the gate unwalkable at every state, while its sight still opens.
        Renderer.currentMap.getTile(6, 3).parts[0].walkState = 0;
        AeList open = new AeList();
        open.add(new ChangeEvent((byte)2, 6, 3, Level.room(2), (byte)1));
        Renderer.currentMap.applyCommands(open, false);
        assertTrue(Creature.isPathClear(5, 3, 7, 3));
        assertFalse(Renderer.currentMap.getTile(6, 3).isWalkable());
    }

    @Test
    public void inTheDarkCaveSightReachesOneCellOrSixWithALight() throws Exception {
        Game game = Level.load(1, 0, 2, 1);
        assertEquals(1, Renderer.currentMap.style);
        assertTrue(Creature.isPathClear(2, 3, 3, 3));
        // Without a light, sight from 2,3 reaches one cell, 3,3, but not 4,3.
        assertFalse(Creature.isPathClear(2, 3, 4, 3));
        game.player.equip(Level.item(4));
        assertTrue(game.player.hasLightEquipped());
        // The torch extends sight to six cells: 2 to 8 passes, while 1 to 8 is seven cells and
        // fails.
        assertTrue(Creature.isPathClear(2, 3, 8, 3));
        assertFalse(Creature.isPathClear(1, 3, 8, 3));
        // Lines that start beside a wall and end past its end still cross it.
        assertFalse(Creature.isPathClear(5, 1, 8, 3));
        assertFalse(Creature.isPathClear(5, 3, 7, 6));
    }

    @Test
    public void targetsAreCreaturesOfATierThatLive() throws Exception {
        Level.load(0, 0, 2, 2);
        // Mira and the guard are on map 0.0, and only the guard is tier 1; setting its state to 1
        // removes it from the targets.
        assertEquals(1, Renderer.currentMap.findTargetsFor(0, 0, 1).size);
        assertEquals(2, Renderer.currentMap.findTargetsFor(0, 0, -1).size);
        Level.npc(1).state = 1;
        assertEquals(0, Renderer.currentMap.findTargetsFor(0, 0, 1).size);
    }

    @Test
    public void creaturesStepTowardsTheirWaypointOnlyWhereARouteExists() throws Exception {
        Level.load(0, 0, 2, 2);
        Level.dice(20);
        Creature mira = Level.npc(0);
        mira.setWaypoint(8, 3);
        // Mira at 2,5 has no route to 8,3 while the gate is shut, so she gives no command.
        assertEquals(0, act(mira).size);
        AeList open = new AeList();
        open.add(new ChangeEvent((byte)2, 6, 3, Level.room(2), (byte)1));
        Renderer.currentMap.applyCommands(open, false);
        assertEquals(5, ((ChangeEvent)act(mira).getAt(0)).type);
        assertEquals("3,5", cell(mira));
        assertEquals(mira, Renderer.currentMap.getTile(3, 5).unit);
        mira.setWaypoint(3, 5);
        // On her waypoint, a d20 of 1 makes her turn, shown as type 15 with her facing as the
        // amount; a 20 makes her do nothing.
        Level.dice(1);
        ChangeEvent turn = (ChangeEvent)act(mira).getAt(0);
        assertEquals(15, turn.type);
        assertEquals(mira.facing, turn.amount);
        Level.dice(20);
        assertEquals(0, act(mira).size);
        mira.setWaypoint(2, 6);
        assertEquals(5, ((ChangeEvent)act(mira).getAt(0)).amount);
    }

    @Test
    public void aGuidedSentryPatrolsItsPointsAndChasesWhileABruteKeepsItsPlace() throws Exception {
        Game game = Level.load(1, 0, 5, 3);
        Creature sentry = Level.npc(3), brute = Level.npc(2);
        Level.dice(10);
        // The sentry stands on its first point, 2,6, so it heads for 6,6 and steps to 3,6.
        act(sentry);
        assertEquals(1, sentry.waypointIndex);
        assertEquals("3,6", cell(sentry));
        brute.setWaypoint(8, 5);
        act(brute);
        assertEquals("8,3", cell(brute));
        sentry.targets.add(new StateSnapshot(game.player, new Rect(game.getPlayerPos())));
        brute.targets.add(new StateSnapshot(game.player, new Rect(game.getPlayerPos())));
        Level.dice(20);
        // With the player as target the sentry chases: it gives a type 11 command and moves from
        // 3,6 up to 3,5.
        AeList chase = act(sentry);
        assertEquals(11, ((ChangeEvent)chase.getAt(0)).type);
        assertEquals("3,5", cell(sentry));
        // The brute gives one command but keeps its cell at 8,3, taking the player's cell 5,3 as
        // its target.
        assertEquals(1, act(brute).size);
        assertEquals("8,3", cell(brute));
        assertArrayEquals(new short[] {5, 3}, new short[] {brute.target.subX, brute.target.subY});
    }
}
