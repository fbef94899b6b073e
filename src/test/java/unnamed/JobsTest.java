/*
 * Drives the whole game through GameHost by keys alone and reads results from game objects, the
 * renderer, the canvas buffer and the record store. Order matters: j01 runs before any save, so
 * Journey onward leaves the main menu open; j15 and j15b save and load; and j17 must run last
 * because it ends the MIDlet. Each test starts with newGame from the main menu, and @After walks
 * back there even after a failure. As the asserted cells show, 2 steps up, 8 down, 4 and 6
 * sideways, and 3, 7 and 9 diagonally.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHost.*;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import cyroVio.avael.EvilMidlet;

/**
 * One test a job of the game, each run as a player runs it: the real MIDlet in MicroEmulator,
 * keys handed in one by one, the shipped sample adventure. They share one game and run in order,
 * each from the main menu back to it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {
    /**
     * The states that idle reports while playing and while a menu is open.
     */
    static final String PLAY = "GameThread.runMainMenu", MENU = "Menu.showAt";

    /** Dice that always roll 1, so every attack misses and idle creatures keep still. */
    @BeforeClass
    public static void host() throws Exception {
        start();
        Level.dice(20);
    }

    /** Leaves whatever a failed test left open, back to the main menu. */
    @After
    public void backToTheMainMenu() throws Exception {
        toMainMenu();
    }

    @Test
    public void j01StartShowsTheMainMenuAndJourneyOnwardNeedsASave() throws Exception {
        assertEquals("[Manual, Journey onward, New game, Exit game]", Arrays.toString(menuOptions()));
        choose("Journey onward");
        // With nothing saved, the menu stays open.
        assertEquals(MENU, idle());
        assertEquals("Manual", menuOptions()[0]);
    }

    @Test
    public void j02ManualShowsTheHelpOnceThenTheManual() throws Exception {
        choose("Manual");
        assertTrue(boxText().contains("Read books"));
        // The help box shows only the first time; after it comes the manual, which is paged with
        // 6.
        assertEquals("MessageBox.show", keys("5"));
        assertTrue(boxText().startsWith("Manual"));
        assertEquals("MessageBox.show", keys("6"));
        assertEquals(MENU, keys("5"));
        choose("Manual");
        assertTrue(boxText().startsWith("Manual"));
        assertEquals(MENU, keys("5"));
    }

    @Test
    public void j03NewGameLoadsTheLevelAndStartsPlay() throws Exception {
        assertTrue(newGame().contains("Lev wakes up"));
        assertEquals(PLAY, idle());
        // A new game starts at 2,2 with the shirt and the bow equipped.
        assertEquals("0.0 2,2", at());
        assertEquals("Chain shirt", player().getEquipped((short)2).getName());
        assertEquals("Bow", player().getEquipped((short)4).getName());
        assertEquals(player(), Renderer.currentMap.getTile(2, 2).unit);
        toMainMenu();
    }

    @Test
    public void j04WalkIsBlockedByWallsDoorsAndCreatures() throws Exception {
        newGame();
        walk("3");
        // From 2,2, 3 steps to 3,1; 2 is then refused by a wall.
        assertEquals("0.0 3,1", at());
        walk("2");
        assertEquals("0.0 3,1", at());
        walk("896");
        // 896 leads to 5,3 and the camera follows; 6 is then refused by the closed door at 6,3.
        assertEquals("0.0 5,3", at());
        assertEquals(5, Renderer.cameraX);
        walk("6");
        assertEquals("0.0 5,3", at());
        walk("7448");
        // 7448 would end on 2,5, but npc 0 standing there stops the last step.
        assertEquals("0.0 2,4", at());
        assertEquals(npc(0), Renderer.currentMap.getTile(2, 5).unit);
        toMainMenu();
    }

    @Test
    public void j05AMovePlayerEventChangesTheMapAndEachMapKeepsItsChanges() throws Exception {
        newGame();
        askMira();
        enterCave();
        // The cave is map 1.0, drawn in style 1.
        assertEquals("1.0 2,1", at());
        assertEquals(1, Renderer.currentMap.style);
        // 595 uses the floor item at 3,2 so that it can be taken.
        keys("595");
        choose("Take");
        keys("5");
        choose("Exit");
        walk("6");
        assertEquals(3, Renderer.cameraX);
        walk("44");
        // Two steps left from 3,1 run the move event back to 0.0 8,8, and 6 returns to the cave.
        assertEquals("0.0 8,8", at());
        walk("6");
        assertEquals("1.0 2,1", at());
        // The cave kept its change: the taken item is gone.
        assertNull(floor(3, 2));
        toMainMenu();
    }

    static boolean visible(int x, int y) throws Exception {
        boolean[][] visible = (boolean[][])get(Renderer.class, "visible");
        // Converts a map cell into the renderer's visibility grid, offset by the camera and by the
        // half view plus one.
        return visible[x - Renderer.cameraX + ((Integer)get(Renderer.class, "halfViewCols")).intValue() + 1]
                      [y - Renderer.cameraY + ((Integer)get(Renderer.class, "halfViewRows")).intValue() + 1];
    }

    static int pixel(int x, int y) throws Exception {
        int[] rgb = new int[1];
        ((GameCanvas)get(GameThread.class, "canvas")).buffer.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Masks off alpha, leaving the RGB value.
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void j06TheCaveIsDarkWithoutALight() throws Exception {
        newGame();
        askMira();
        enterCave();
        walk("8");
        assertTrue(visible(2, 3));
        // Without a light, only nearby cells show: 2,3 does and 4,2 does not.
        assertFalse(visible(4, 2));
        // The black leaves Lev's whole cell open (96,160 to 128,192) and covers the bottom row.
        assertTrue(pixel(112, 184) != 0);
        assertEquals(0, pixel(112, 316));
        // Giving and equipping item 4, the torch, widens what is visible.
        player().addToInventory(item(4));
        keys("#4");
        keys("5");
        choose("Equip");
        keys("5");
        choose("Exit");
        walk("2");
        assertTrue(visible(4, 1));
        assertTrue(visible(5, 3));
        toMainMenu();
    }

    @Test
    public void j07InspectNamesPartsAndItems() throws Exception {
        newGame();
        keys("*2");
        // A wall gives an empty title and text and the default line.
        assertEquals(" |  | You see nothing special.", boxText());
        closeBoxes();
        walk("9");
        keys("*9");
        assertTrue(boxText().contains("Potion <br> A small healing potion."));
        closeBoxes();
        keys("55");
        choose("Inspect");
        keys("3");
        // The action menu's Inspect names the signpost at 4,2.
        assertTrue(boxText().contains("A signpost."));
        closeBoxes();
        toMainMenu();
    }

    @Test
    public void j08WatchMovesTheCameraAlone() throws Exception {
        newGame();
        keys("55");
        choose("Watch");
        // Watch is input state 2: the camera moves and the player does not.
        assertEquals(2, GameThread.inputState);
        keys("66");
        assertEquals(4, Renderer.cameraX);
        assertEquals("0.0 2,2", at());
        // 0 does nothing in watch mode; 5 leaves it and recentres the camera.
        keys("0");
        assertEquals(2, GameThread.inputState);
        keys("5");
        assertEquals(0, GameThread.inputState);
        assertEquals(2, Renderer.cameraX);
        walk("6");
        assertEquals(3, Renderer.cameraX);
        toMainMenu();
    }

    @Test
    public void j09UseRunsTheCellsEventsOrOpensContainersAndFloorItems() throws Exception {
        newGame();
        // Use on a wall opens no menu and reports that there is nothing to use.
        assertTrue(use('2', null).contains("There is nothing to use."));
        use('7', "Pull the lever");
        assertEquals(1, room(2).state);
        // Pulling the lever sets room 2 to 1, which opens the door at 6,3.
        assertTrue(Renderer.currentMap.getTile(6, 3).isWalkable());
        walk("6");
        assertTrue(use('6', "Read the sign").contains("East: the yard."));
        walk("9");
        use('8', null);
        // Using the cell with the potion opens the inventory, with the potion on its floor list.
        assertEquals("InventoryScreen.showInventory", idle());
        assertEquals(item(2), ((ObjectList)get(InventoryScreen.class, "floor")).getAt(0));
        toMainMenu();
        newGame();
        assertTrue(askMira().contains("Take this key."));
        assertEquals(1, room(7).state);
        walk("97");
        // The container at 1,6 answers Locked. until the key is used with it; after that, 54 opens
        // it as room 5, holding item 7.
        assertTrue(use('4', null).contains("Locked."));
        useWith(0, '4');
        keys("54");
        assertEquals(room(5), get(InventoryScreen.class, "owner"));
        assertEquals(item(7), ((ObjectList)get(InventoryScreen.class, "floor")).getAt(0));
    }

    @Test
    public void j10TheActionMenuOffersTheGamesCommands() throws Exception {
        newGame();
        keys("55");
        // 55 opens the action menu, which has seven entries.
        assertEquals("[Use, Inspect, Watch, Inventory..., Save, Main menu, Cancel]", Arrays.toString(menuOptions()));
        choose("Cancel");
        assertEquals(0, GameThread.inputState);
        keys("55");
        choose("Inventory...");
        closeBoxes();
        assertEquals("InventoryScreen.showInventory", idle());
        keys("5");
        choose("Exit");
        assertEquals(PLAY, idle());
        keys("55");
        choose("Main menu");
        assertEquals("Manual", menuOptions()[0]);
    }

    @Test
    public void j11TheInventoryEquipsTakesUsesAndDropsItems() throws Exception {
        newGame();
        walk("96");
        keys("58");
        closeBoxes();
        keys("5");
        choose("Take");
        assertTrue(player().hasItem(item(2)));
        // The potion heals the player from 12 to 22.
        player().setHealth((short)12);
        keys("45");
        choose("Use");
        assertEquals(22, player().health);
        keys("5");
        choose("Look...");
        assertTrue(closeBoxes().contains("A small healing potion."));
        keys("485");
        // Inspecting the bow shows weapon help first, then the menu to put it away.
        assertTrue(closeBoxes().contains("Weapons have two attributes"));
        choose("Put away");
        assertNull(player().getEquipped((short)4));
        keys("65");
        choose("Equip");
        // Equipping item 18 puts it back in slot 4.
        assertEquals(item(18), player().getEquipped((short)4));
        keys("445");
        assertTrue(closeBoxes().contains("armour-class"));
        choose("Cancel");
        keys("6625");
        choose("Drop");
        keys("#");
        assertEquals(2, ((Byte)get(InventoryScreen.class, "currentTab")).byteValue());
        keys("##");
        assertEquals(3, ((Byte)get(InventoryScreen.class, "currentTab")).byteValue());
        keys("5");
        choose("Exit");
        // The dropped potion lies on 4,4 again, where it was taken from.
        assertEquals(item(2), floor(4, 4));
        assertFalse(player().hasItem(item(2)));
    }

    @Test
    public void j12UseWithRunsTheCellsEventsForTheItem() throws Exception {
        newGame();
        askMira();
        // Asking for help starts the quest in the log.
        assertEquals("[Open the cave door]", Arrays.toString(GameThread.game.getLog()));
        walk("6");
        keys("56");
        closeBoxes();
        keys("5");
        choose("Take");
        keys("45");
        choose("Use with...");
        keys("8");
        closeBoxes();
        assertNull(floor(4, 4));
        assertTrue(player().hasItem(item(2)));
        walk("996666");
        useWith(0, '8');
        // The key opens door room 3, is used up, and stops the quest.
        assertEquals(1, room(3).state);
        assertFalse(player().hasItem(item(1)));
        assertEquals(0, GameThread.game.getLog().length);
        walk("8");
        // Through the open door, the player reaches 9,7.
        assertEquals("0.0 9,7", at());
    }

    @Test
    public void j13EventsRunEveryActionAndCondition() throws Exception {
        newGame();
        askMira();
        walk("2");
        use('4', "Pull the lever");
        // The lever gives the guard the waypoint 7,3.
        assertEquals("[7, 3]", Arrays.toString((short[])npc(1).waypoints));
        walk("6666663");
        assertEquals("0.0 9,2", at());
        use('3', "Take the torch");
        assertTrue(player().hasItem(item(4)));
        // Taking the torch empties room 8.
        assertEquals(0, room(8).getAttached().size);
        walk("8");
        use('8', "Push the boulder");
        assertEquals(1, npc(1).state);
        assertEquals(1, room(9).state);
        // Pushing the boulder kills the guard and drops item 5 on 8,2.
        assertTrue(Renderer.currentMap.getTile(8, 2).getAttached().indexOf(item(5)) != -1);
        walk("444774");
        assertEquals("0.0 3,5", at());
        use('4', "Report the guard");
        assertTrue(room(5).getAttached().indexOf(item(3)) != -1);
        // Reporting the guard puts item 3 into room 5 and sets room 7 to 2.
        assertEquals(2, room(7).state);
    }

    @Test
    public void j14CombatRangedMeleeEnemyTurnsAndDeath() throws Exception {
        newGame();
        // Reset so that the combat help box shows in this test.
        GameThread.seenCombatHelp = false;
        walk("8");
        // These are the same rolls as in CombatTest, so the shirt cuts the guard's hit to 1: 30 -
        // 1 = 29.
        Level.dice(20, 9, 9, 0, 0, 5);
        assertTrue(use('4', "Pull the lever").contains("The symbol in the upper left hand corner"));
        assertEquals(npc(1), ((StateSnapshot)player().targets.getAt(0)).actor);
        assertEquals(29, player().health);
        Level.dice(20, 9, 9, 0, 0, 5);
        // With the guard in bow range, 565 shoots it: 8 - 3 = 5.
        keys("565");
        assertEquals(5, npc(1).health);
        walk("66666");
        assertEquals("0.0 7,3", at());
        player().setHealth((short)1);
        // Two hits are queued: the player's leaves the guard at 3, and the guard's then ends the
        // player at 1 health.
        Level.dice(20, 9, 9, 0, 0, 5, 9, 9, 0, 0, 5);
        keys("53");
        assertEquals(3, npc(1).health);
        assertTrue(closeBoxes().contains("Lev died."));
        assertEquals("Manual", menuOptions()[0]);
        // Restores the dice for the tests that follow.
        Level.dice(20);
    }

    @Test
    public void j15SaveAndJourneyOnward() throws Exception {
        newGame();
        askMira();
        walk("99666664");
        player().setHealth((short)17);
        keys("55");
        choose("Save");
        RecordStore store = RecordStore.openRecordStore("SavedGames.sav", false);
        // A save writes one record into SavedGames.sav.
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
        toMainMenu();
        choose("Journey onward");
        assertEquals(PLAY, idle());
        // Journey onward restores the cell, health, equipment, room state, log and key.
        assertEquals("0.0 8,6", at());
        assertEquals(17, player().health);
        assertEquals("Bow", player().getEquipped((short)4).getName());
        assertEquals(1, room(7).state);
        assertEquals("[Open the cave door]", Arrays.toString(GameThread.game.getLog()));
        assertTrue(player().hasItem(item(1)));
        walk("3");
        // Play goes on from the loaded game.
        assertEquals("0.0 9,5", at());
    }

    @Test
    public void j15bAGameSavedAfterAnEnemyTurnedAndDiedLoadsAgain() throws Exception {
        newGame();
        // Another dice setting is used for the first step only, then the usual one again.
        Level.dice(1);
        walk("6");
        Level.dice(20);
        walk("88966666");
        assertEquals("0.0 9,5", at());
        use('2', "Push the boulder");
        keys("55");
        choose("Save");
        toMainMenu();
        choose("Journey onward");
        assertEquals(PLAY, idle());
        assertEquals("0.0 9,5", at());
        assertEquals(1, npc(1).state);
        // The reloaded guard stays dead and its cell stays empty.
        assertNull(Renderer.currentMap.getTile(8, 2).unit);
    }

    @Test
    public void j16TheFinalEventShowsTheEpilogueAndCredits() throws Exception {
        newGame();
        askMira();
        enterCave();
        walk("99666988");
        // 1.0 8,6 is next to the final event, and 8 runs it.
        assertEquals("1.0 8,6", at());
        keys("8");
        assertTrue(boxText().contains("Lev steps out into the sunlight."));
        closeBoxes();
        // After the epilogue, the game returns to the main menu.
        assertEquals("Manual", menuOptions()[0]);
    }

    @Test
    public void j17MainMenuLeavesTheGameAndExitGameEndsTheMidlet() throws Exception {
        newGame();
        keys("55");
        choose("Main menu");
        assertEquals("Manual", menuOptions()[0]);
        // Also from the combat modes: the guard in bow range, then next to Lev.
        for (String steps : new String[] {"", "66666"}) {
            newGame();
            walk("8");
            use('4', "Pull the lever");
            walk(steps);
            keys("55");
            choose("Main menu");
            assertEquals("Manual", menuOptions()[0]);
        }
        // choose returns "" because the game thread has ended; the MIDlet is no longer current, so
        // this test must run last.
        assertEquals("", choose("Exit game"));
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof EvilMidlet);
    }
}
