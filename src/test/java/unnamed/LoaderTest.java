/*
 * Checks that the sample level and its string table load through the game's own loaders, and that
 * each section's closing check string is verified. The read helper runs the section loaders in a
 * fixed order on one stream, each starting where the previous one stopped. They leave their
 * results in GameDataLoader's static lists, which the assertions and the GameMap constructor then
 * use.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import org.junit.Test;

/** The level's sections, read in GameThread.loadLevel's order, and the check string closing each. */
public class LoaderTest {
    static byte[] resource(String name) throws Exception {
        InputStream in = LoaderTest.class.getResourceAsStream("/" + name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1; b = in.read()) {
            out.write(b);
        }
        return out.toByteArray();
    }

    static DataInputStream in(byte[] data) {
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    /**
     * Only the story is returned; everything else is read back through GameDataLoader afterwards.
     */
    static Adventure read(byte[] level) throws Exception {
        DataInputStream in = in(level);
        ObjectReader reader = new ObjectReader(null);
        Adventure story = ObjectReader.readAdventure(in, reader);
        ObjectMap mapping = new ObjectMap();
        GameDataLoader.loadItems(in, mapping, reader);
        GameDataLoader.loadMap(in, mapping, reader);
        GameDataLoader.loadNpcs(in, mapping, reader);
        GameDataLoader.loadActionGroups(in, mapping, reader);
        GameDataLoader.loadImageIndex(in, reader);
        return story;
    }

    /** The data with the check string's last character changed. */
    static byte[] broken(byte[] data, String check) {
        // Works on a copy, so the caller's array stays intact for the later read(level).
        byte[] copy = (byte[])data.clone();
        // ISO-8859-1 maps each byte to exactly one char, so an index in the text is the same byte
        // offset in the array.
        String text = new String(copy, java.nio.charset.StandardCharsets.ISO_8859_1);
        // Only the first occurrence changes, e.g. ***ITEMS*** becomes ***ITEMS**#, and the length
        // stays the same.
        copy[text.indexOf(check) + check.length() - 1] = '#';
        return copy;
    }

    @Test
    public void theLevelLoadsAndHandsItsEventsToTheirHolders() throws Exception {
        TextTable.load(in(resource("33_37_0_0")));
        Adventure story = read(resource("33_36_0_0"));
        assertEquals("0.0 2,2", story.start.toKeyString() + " " + story.start.subX + "," + story.start.subY);
        assertTrue(story.getText((short)1).startsWith("+"));
        assertEquals(20, GameDataLoader.getItems().size);
        assertEquals(16, GameDataLoader.getMapParts().size);
        assertEquals(4, GameDataLoader.getNpcs().size);
        // 99 image entries come from 3 sheets of 33 frames each: frames 32 to 76 without 49 to 60.
        assertEquals(99, GameDataLoader.imageIndex.size());
        assertEquals("Pull the lever", ((Event)Level.room(4).getEventsAt((byte)0).getAt(0)).getText());
        assertEquals(1, Level.item(2).getEffects((byte)0).size);
        assertEquals(2, Level.npc(0).getEffects((byte)0).size);
        // Use-with events match only their named item: the key, item 1, finds one event, and the
        // ring, item 7, finds none.
        assertEquals(1, Level.room(5).findEvents((byte)2, Level.item(1)).size);
        assertEquals(0, Level.room(5).findEvents((byte)2, Level.item(7)).size);
        GameMap map = new GameMap(in(resource("1.0")), GameDataLoader.getItems(), GameDataLoader.getNpcs());
        assertEquals(Level.npc(2), map.getTile(8, 2).unit);
    }

    @Test
    public void aWrongCheckStringStopsTheLoad() throws Exception {
        byte[] level = resource("33_36_0_0");
        String[] checks = {"***ADVENTURE***", "***ITEMS***", "***MAP_ELEMENTS***", "***MAP_ELEMENT_PARTS***",
                           "***NPCS***", "***ACTIONGROUPSS***", "***IMAGEIDXS***"};
        for (int i = 0; i < checks.length; i++) {
            try {
                // fail throws an AssertionError, which the RuntimeException catch below does not
                // swallow.
                read(broken(level, checks[i]));
                fail(checks[i] + " was not checked");
            } catch (RuntimeException expected) {
                // The sections before the broken one are intact, so the message must name this
                // section's string.
                assertTrue(expected.getMessage().contains(checks[i]));
            }
        }
        try {
            TextTable.load(in(broken(resource("33_37_0_0"), "***STRINGS***")));
            fail("***STRINGS*** was not checked");
        } catch (RuntimeException expected) {
        }
        // Reloads the intact level so that the map below gets full item and NPC lists.
        read(level);
        try {
            new GameMap(in(broken(resource("0.0"), "***MAP_CONTENT***")), GameDataLoader.getItems(), GameDataLoader.getNpcs());
            fail("***MAP_CONTENT*** was not checked");
        } catch (RuntimeException expected) {
        }
    }
}
