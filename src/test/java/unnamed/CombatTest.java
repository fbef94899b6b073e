/*
 * Queues known dice with Level.dice and calls Item.resolveHit directly, checking the text it
 * returns and the events it adds. Against a creature the damage waits in a type 6 event until
 * applyCommands; against the player, health drops at once and nothing is added.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/**
 * Item.resolveHit: a hit needs 2d10 + attack over 20, a second 2d10 + defence up to 20 gets
 * through, and damage is the weapon's d6 plus bonus less armour.
 */
public class CombatTest {
    Game game;
    Creature guard;
    AeList messages = new AeList();

    @Before
    public void level() throws Exception {
        game = Level.load(0, 0, 2, 2);
        guard = Level.npc(1);
    }

    String hit(Character attacker, Character target, int slot, int... dice) throws Exception {
        Level.dice(20, dice);
        // Cleared so that getAt(1) below is this hit's damage event.
        messages.clear();
        return Item.resolveHit(attacker, target, messages, (byte)slot);
    }

    @Test
    public void againstACreatureTheHitIsReportedAndAppliedLater() throws Exception {
        assertEquals("miss", hit(game.player, guard, 3, 0, 0));
        assertEquals(1, messages.size);
        // A miss still adds the EMPTY event.
        assertEquals(ChangeEvent.EMPTY, messages.getAt(0));
        assertEquals("fizzle", hit(game.player, guard, 3, 9, 9, 0, 0, 0));
        game.player.equip(Level.item(18));
        // With item 18 in slot 4, the high second pair of rolls blocks.
        assertEquals("blocked", hit(game.player, guard, 4, 9, 9, 9, 9));
        assertEquals("3", hit(game.player, guard, 4, 9, 9, 0, 0, 5));
        ChangeEvent damage = (ChangeEvent)messages.getAt(1);
        assertEquals("6 8,2 1 3", damage.type + " " + damage.position.subX + "," + damage.position.subY + " " + damage.groupId + " " + damage.stackCount);
        // The guard keeps 8 until the event is applied, then 8 - 3 = 5.
        assertEquals(8, guard.health);
        Renderer.currentMap.applyCommands(messages, false);
        assertEquals(5, guard.health);
    }

    @Test
    public void againstThePlayerArmourCountsAndHealthDropsAtOnce() throws Exception {
        assertEquals("3", hit(guard, game.player, 3, 9, 9, 0, 0, 5));
        assertEquals(27, game.player.health);
        assertEquals(0, messages.size);
        game.player.equip(Level.item(19));
        // Item 19 cuts the same die-5 hit from 3 to 1: 27 - 1 = 26.
        assertEquals("1", hit(guard, game.player, 3, 9, 9, 0, 0, 5));
        assertEquals(26, game.player.health);
        game.player.setHealth((short)1);
        hit(guard, game.player, 3, 9, 9, 0, 0, 5);
        assertEquals(0, game.player.health);
        // From 1 health, a 1-point hit leaves 0, and facing becomes 1.
        assertEquals(1, game.player.facing);
    }

    @Test
    public void aRangedHitOnAnUnarmouredDefenderUsesTheBodyDefaults() throws Exception {
        assertEquals(null, game.player.getEquipped((short)2));
        assertEquals(null, game.player.getEquipped((short)4));
        assertEquals("3", hit(guard, game.player, 4, 9, 9, 0, 0, 5));
    }
}
