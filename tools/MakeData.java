import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Writes the game's resources into src/main/resources: plain single-colour placeholder images,
 * a silent MIDI file, and the sample adventure (string table, level and map files) in the formats
 * that TextTable.load, GameThread.loadLevel and GameMap read. Run from the repository root with:
 * java tools/MakeData.java
 * It is not part of the game's JAR.
 */
public class MakeData {
    static final File OUT = new File("src/main/resources");

    public static void main(String[] args) throws IOException {
        OUT.mkdirs();
        writeUiImages();
        writeMidi();
        writeAdventure();
    }

    /** A placeholder PNG named like Location.toKey(): one colour, or one per equal column part. */
    static void png(String name, int width, int height, int... rgb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++)
            for (int y = 0; y < height; y++)
                image.setRGB(x, y, rgb[x * rgb.length / width]);
        ImageIO.write(image, "png", new File(OUT, name));
    }

    /** The GameThread.key* images that the code draws, sized for a 240x320 screen. */
    static void writeUiImages() throws IOException {
        int frame = 0x8B5A2B, paper = 0xE8D8B0, panel = 0x505058, icon = 0xC0C0C0, mark = 0xD02020;
        png("33_0_0_0", 8, 200, frame);    // keyNone: left strip of a titled message box
        png("33_1_0_0", 8, 200, frame);    // keyMove: right strip of a titled message box
        png("33_2_0_0", 224, 12, frame);   // keyWait: bottom of a titled message box
        png("33_3_0_0", 16, 16, mark);     // keyOpen: enemies-near icon, top left
        png("33_5_0_0", 120, 60, 0x3060A0); // keyTake: splash logo
        png("33_4_0_0", 200, 40, 0x305030); // keyClose: splash banner
        png("33_6_0_0", 24, 24, mark);     // keyUse: melee mode icon
        png("33_7_0_0", 24, 24, 0xD08020); // keyDrop: ranged mode icon
        png("33_8_0_0", 16, 12, icon);     // keyLook: left button, inspect icon
        png("33_9_0_0", 16, 12, icon);     // keyTalk: right button
        png("33_16_0_0", 4, 144, icon);    // keyLeave: inventory separator
        png("33_15_0_0", 176, 3, icon);    // keyEnter: inventory tab
        png("33_18_0_0", 48, 11, icon);    // keyAttack: inventory number font, 8x11 glyphs
        png("33_19_0_0", 8, 6, icon);      // keyDefend: inventory arrow
        png("33_20_0_0", 58, 29, mark, 0x909098); // keyRest: selection mark at x 0, slot frame at x 29
        png("33_12_0_0", 227, 27, 0x606068); // keyRead: empty-slot sprites of spriteRects
        png("33_21_0_0", 200, 200, 0x6E8C48); // keyWake: main menu background
        png("33_22_0_0", 8, 176, panel);   // keyTitle: inventory header, its height sizes the panel
        png("33_23_0_0", 8, 8, panel);     // keyLogo: inventory corner, credits logo
        png("33_24_0_0", 120, 20, paper);  // keyBanner: menu row (Menu keeps its size in bytes)
        png("33_25_0_0", 10, 20, mark);    // keyIcon: menu cursor
        png("33_26_0_0", 8, 160, frame);   // keyFont: left strip of a long untitled box
        png("33_27_0_0", 200, 32, frame);  // keySound: bottom of a long untitled box
        png("33_28_0_0", 200, 8, frame);   // keyMusic: header of a long untitled box
        png("33_29_0_0", 8, 48, frame);    // keyMap: left strip of a short untitled box
        png("33_30_0_0", 200, 8, frame);   // keyScript: header of a short untitled box
        png("33_31_0_0", 32, 28, 0xF0F0F0); // keyCursor: backdrop of short combat texts
    }

    /** keyMidi: a format 0 MIDI file whose only track holds nothing but its end. */
    static void writeMidi() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("MThd");
        out.writeInt(6);
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(96);
        out.writeBytes("MTrk");
        out.writeInt(4);
        out.write(new byte[] {0, (byte)0xFF, 0x2F, 0});
        write("33_38_0_0", bytes.toByteArray());
    }

    static void write(String name, byte[] data) throws IOException {
        FileOutputStream file = new FileOutputStream(new File(OUT, name));
        file.write(data);
        file.close();
    }

    // ------------------------------------------------------------------ the sample adventure

    static final int SWORD = 0, KEY = 1, POTION = 2, REWARD = 3, TORCH = 4, COIN = 5, CAVE_POTION = 6,
        RING = 7, SHORT_BOW = 8, GUARD_LEATHER = 9, CLUB = 10, BRUTE_SHIELD = 11, BRUTE_LEATHER = 12,
        SENTRY_SHIELD = 13, SENTRY_LEATHER = 14, APPLE = 15, BONE = 16, GEM = 17, BOW = 18, ARMOUR = 19;
    static final int GRASS = 0, WALL = 1, GATE = 2, CAVE_DOOR = 3, LEVER = 4, CHEST = 5, SIGN = 6,
        CAMPFIRE = 7, BRACKET = 8, BOULDER = 9, CAVE_MOUTH = 10, CAVE_FLOOR = 11, ROCK = 12,
        CAVE_EXIT = 13, GOAL = 14, PUDDLE = 15;
    /** NPCs, in the order of their letters on the maps: N, g, b, z. */
    static final int MIRA = 0, GUARD = 1, BRUTE = 2, SENTRY = 3;
    static final int DRINK = 0, PULL = 1, READ = 2, TAKE_TORCH = 3, PUSH = 4, UNLOCK = 5, OPEN_DOOR = 6,
        ENTER = 7, LEAVE = 8, DRIP = 9, ENDING = 10, ASK = 11, REPORT = 12;
    static final String QUEST = "Open the cave door";
    /** Character sheets by tileX: {tileX, tileY, variant, colour}. Player2 draws (22, 45, frame, 4). */
    static final int[][] SHEETS = {{22, 45, 4, 0x2060FF}, {23, 0, 0, 0x20C0C0}, {24, 0, 0, 0xE02020}};

    static final List<String> strings = new ArrayList<String>();

    /** The index of a text in the string table, which holds each text once. */
    static short s(String text) {
        if (!strings.contains(text)) strings.add(text);
        return (short)strings.indexOf(text);
    }

    /** Collects one record or resource. */
    static class Out extends DataOutputStream {
        Out() { super(new ByteArrayOutputStream()); }
        byte[] data() { return ((ByteArrayOutputStream)out).toByteArray(); }
        void shorts(int... values) throws IOException { for (int v : values) writeShort(v); }
        void bytes(int... values) throws IOException { for (int v : values) writeByte(v); }
        void location(int tileX, int tileY, int layer, int variant) throws IOException {
            shorts(tileX, tileY);
            bytes(layer, variant);
        }
    }

    interface Record { void write(Out o) throws IOException; }

    static byte[] rec(Record r) throws IOException {
        Out o = new Out();
        r.write(o);
        return o.data();
    }

    static void writeAdventure() throws IOException {
        Out level = new Out();
        // Adventure: start (main x, main y, sub x, sub y), prologue, epilogue, credit lines.
        level.shorts(0, 0, 2, 2);
        level.shorts(s("Lev wakes up in a quiet valley. The way home leads through the old cave, "
            + "but its door is locked. Maybe Mira by the campfire knows more."),
            s("Lev steps out into the sunlight. The way home is free at last."));
        String[] credits = {"The End", "+Thanks for playing", "A sample adventure"};
        level.writeByte(credits.length);
        for (String line : credits) level.writeShort(s(line));
        level.writeUTF("***ADVENTURE***");

        // Items. The last two are the player's starting equipment.
        level.writeShort(20);
        item(level, "Sword", "A short, sharp sword.", 3, false, 1, 1, 6, 2, 1, 1, 0);
        item(level, "Key", "An old iron key.", -1, false, 0, 0, 0, 0, 0, 0, 0);
        item(level, "Potion", "A small healing potion.", -1, false, 0, 0, 0, 0, 0, 0, 0, DRINK);
        item(level, "Potion", "A small healing potion.", -1, false, 0, 0, 0, 0, 0, 0, 0, DRINK);
        item(level, "Torch", "A burning torch. It lights up dark places.", 5, true, 0, 0, 0, 0, 0, 0, 0);
        item(level, "Coin", "A silver coin.", -1, false, 0, 0, 0, 0, 0, 0, 0);
        item(level, "Potion", "A small healing potion.", -1, false, 0, 0, 0, 0, 0, 0, 0, DRINK);
        item(level, "Ring", "A golden ring.", -1, false, 0, 0, 0, 0, 0, 0, 0);
        item(level, "Short bow", "A hunting bow.", 4, false, 2, 1, 6, 0, 0, 0, 0);
        item(level, "Leather armour", "Stiff old leather.", 2, false, 0, 0, 0, 0, 0, 0, 4);
        item(level, "Club", "A heavy wooden club.", 3, false, 1, 1, 6, 0, 0, 0, 0);
        item(level, "Shield", "A small wooden shield.", 4, false, 0, 0, 0, 0, 0, 0, 0);
        item(level, "Leather armour", "Stiff old leather.", 2, false, 0, 0, 0, 0, 0, 0, 4);
        item(level, "Shield", "A small wooden shield.", 4, false, 0, 0, 0, 0, 0, 0, 0);
        item(level, "Leather armour", "Stiff old leather.", 2, false, 0, 0, 0, 0, 0, 0, 4);
        item(level, "Apple", "A red apple.", -1, false, 0, 0, 0, 0, 0, 0, 0);
        item(level, "Bone", "An old bone.", -1, false, 0, 0, 0, 0, 0, 0, 0);
        item(level, "Gem", "A green gem.", -1, false, 0, 0, 0, 0, 0, 0, 0);
        item(level, "Bow", "A long bow.", 4, false, 2, 1, 6, 1, 1, 0, 0);
        item(level, "Chain shirt", "Rings of iron.", 2, false, 0, 0, 0, 0, 0, 0, 5);
        level.writeUTF("***ITEMS***");

        // Map parts (rooms): one state name each, sprite tileX = index + 1, tileY = state.
        level.writeShort(16);
        room(level, GRASS, 0, null, "");
        room(level, WALL, 1, null, "A stone wall.");
        room(level, GATE, 2, null, "A closed gate.", "An open gate.");
        room(level, CAVE_DOOR, 2, null, "A heavy door. It is locked.", "The door is open.");
        room(level, LEVER, 3, null, "A lever.", "A pulled lever.");
        room(level, CHEST, 4, new int[] {RING}, "A locked chest.", "An open chest.");
        room(level, SIGN, 5, null, "A signpost.");
        room(level, CAMPFIRE, 6, null, "A cold campfire.", "A campfire.", "A warm campfire.");
        room(level, BRACKET, 4, new int[] {TORCH}, "A torch bracket.");
        room(level, BOULDER, 7, null, "A loose boulder on the ledge.", "The boulder has fallen.");
        room(level, CAVE_MOUTH, 8, null, "The cave mouth.");
        room(level, CAVE_FLOOR, 0, null, "");
        room(level, ROCK, 1, null, "Rock.");
        room(level, CAVE_EXIT, 8, null, "Daylight shines in.");
        room(level, GOAL, 9, null, "A narrow passage to the valley.");
        room(level, PUDDLE, 0, null, "A puddle.");
        level.writeUTF("***MAP_ELEMENTS***");
        // Map elements (parts): part i belongs to room i. Walk and sight: 1 free, 0 blocked,
        // 2 free once the room is at its last state (doors).
        int[][] walkSight = {{1, 1}, {0, 0}, {2, 2}, {2, 2}, {0, 1}, {0, 1}, {0, 1}, {0, 1},
                             {0, 1}, {0, 1}, {1, 1}, {1, 1}, {0, 0}, {1, 1}, {1, 1}, {1, 1}};
        int[] states = {1, 1, 2, 2, 2, 2, 1, 3, 1, 2, 1, 1, 1, 1, 1, 1};
        level.writeShort(walkSight.length);
        for (int i = 0; i < walkSight.length; i++) {
            level.shorts(0, 0, i);
            level.writeByte(states[i]);
            for (int l = 0; l < states[i]; l++) level.writeByte(0);
            level.bytes(walkSight[i][0], walkSight[i][1], 0, 0, 32, 32);
        }
        level.writeUTF("***MAP_ELEMENT_PARTS***");

        // NPCs: health, attack, parry, sheet, equipment {slot, item}, the item in the other hand,
        // tier, shape, waypoints, events. A dead NPC drops its other hand's item too, so each has one.
        level.writeShort(4);
        npc(level, 20, 5, 5, 23, new int[] {}, APPLE, 0, 0, new int[][] {{2, 5}}, ASK, REPORT);
        npc(level, 8, 9, 4, 24, new int[] {2, GUARD_LEATHER, 4, SHORT_BOW}, COIN, 1, 0, new int[][] {{8, 2}});
        npc(level, 6, 8, 6, 24, new int[] {2, BRUTE_LEATHER, 3, CLUB, 4, BRUTE_SHIELD}, BONE, 1, 1,
            new int[][] {{8, 2}});
        npc(level, 6, 7, 6, 24, new int[] {2, SENTRY_LEATHER, 4, SENTRY_SHIELD}, GEM, 1, 2,
            new int[][] {{2, 6}, {6, 6}, {6, 5}});
        level.writeUTF("***NPCS***");

        // Action groups (events), in the order of the constants above.
        level.writeShort(13);
        event(level, 0, -1, "Drink", new byte[][] {}, health(10));
        event(level, 0, -1, "Pull the lever", new byte[][] {state(GATE, 0)},
            setState(GATE, 0, 0), setState(LEVER, 0, 0), waypoint(GUARD, 7, 3));
        event(level, 0, -1, "Read the sign", new byte[][] {},
            story("Signpost", "", "East: the yard. South: the old cave door."));
        event(level, 0, -1, "Take the torch", new byte[][] {lies(TORCH, BRACKET)},
            takeFrom(TORCH, BRACKET), give(TORCH));
        event(level, 0, -1, "Push the boulder", new byte[][] {state(BOULDER, 0), creature(true, GUARD, 1)},
            hurt(GUARD, -8), setState(BOULDER, 1, 1));
        event(level, 2, KEY, "Unlock the chest", new byte[][] {state(CHEST, 0)}, setState(CHEST, 1, 1));
        event(level, 2, KEY, "Open the door", new byte[][] {holds(KEY)},
            setState(CAVE_DOOR, 1, 1), unequip(KEY), quest(8, QUEST));
        event(level, 1, -1, "Enter the cave", new byte[][] {}, movePlayer(1, 0, 2, 1));
        event(level, 1, -1, "Leave the cave", new byte[][] {}, movePlayer(0, 0, 8, 8));
        event(level, 1, -1, "Dripping water", new byte[][] {}, camera("Water drips from the ceiling."));
        event(level, 1, -1, "The way out", new byte[][] {}, action(12, o -> { }));
        event(level, 0, -1, "Ask for help", new byte[][] {state(CAMPFIRE, 0)},
            story("Mira", "Hello?", "Welcome, traveller. The cave door is locked, and a guard holds the yard.",
                  "Can you help me?", "Take this key. It opens the cave door and my chest."),
            quest(7, QUEST), give(KEY), setState(CAMPFIRE, 1, 1));
        event(level, 0, -1, "Report the guard", new byte[][] {creature(false, GUARD, 1), state(CAMPFIRE, 1)},
            story("Mira", "The guard is beaten.", "Thank you! I put a potion into my chest for you."),
            putInto(REWARD, CHEST), setState(CAMPFIRE, 2, 1));
        level.writeUTF("***ACTIONGROUPSS***");

        // Image index: every frame of a character sheet is its one 32x32 column.
        level.writeShort(SHEETS.length * 33);
        for (int[] sheet : SHEETS) {
            for (int frame = 32; frame <= 76; frame++) {
                if (frame > 48 && frame < 61) continue;
                level.location(sheet[0], sheet[1], frame, sheet[2]);
                level.writeShort(0);
                level.bytes(32, 32);
            }
        }
        level.writeUTF("***IMAGEIDXS***");
        write("33_36_0_0", level.data());

        map("0.0", 0, new String[] {
            "############",
            "#.....#...T#",
            "#...s.#.g..#",
            "#L....G....#",
            "#...o.###B##",
            "#fN........#",
            "#C.x.......#",
            "#.....###D##",
            "#.....#..m.#",
            "############"});
        map("1.0", 1, new String[] {
            "RRRRRRRRRR",
            "Re.p..R..R",
            "R..o..R.bR",
            "R........R",
            "RRR.RRR..R",
            "R........R",
            "R.z......R",
            "RRRRRRRR*R"});

        Out table = new Out();
        table.writeShort(strings.size());
        for (String text : strings) table.writeUTF(text);
        table.writeUTF("***STRINGS***");
        write("33_37_0_0", table.data());

        writeSprites();
    }

    /** Item: slot (-1 none), light, kind (1 melee, 2 ranged), dice, sides, damage, attack, parry, armour class. */
    static void item(Out o, String name, String description, int slot, boolean light, int kind, int dice,
                     int sides, int damage, int attack, int parry, int armour, int... effects) throws IOException {
        int icon = itemCount++;
        o.shorts(s(name), s(description));
        o.bytes(slot, -1);
        o.location(40, icon, 0, 0);
        o.writeBoolean(false);
        o.writeBoolean(light);
        o.writeByte(kind);
        if (kind != 0) o.bytes(dice, sides, damage, 0, attack, parry);
        o.writeByte(armour);
        o.writeShort(effects.length);
        o.shorts(effects);
    }
    static int itemCount = 0;

    /** A 1x1 room; its events are listed by holder in roomEvents. contents != null makes a container. */
    static void room(Out o, int index, int type, int[] contents, String... names) throws IOException {
        o.bytes(type, 0, names.length - 1, 1, 1);
        for (int l = 0; l < names.length; l++) {
            o.writeShort(s(names[l]));
            o.location(index + 1, l, 0, 0);
        }
        int[] events = ROOM_EVENTS[index];
        o.writeShort(events.length);
        o.shorts(events);
        o.writeBoolean(contents != null);
        if (contents != null) {
            o.writeShort(contents.length);
            o.shorts(contents);
        }
    }
    static final int[][] ROOM_EVENTS = {{}, {}, {}, {OPEN_DOOR}, {PULL}, {UNLOCK}, {READ}, {}, {TAKE_TORCH},
        {PUSH}, {ENTER}, {}, {}, {LEAVE}, {ENDING}, {DRIP}};

    static void npc(Out o, int health, int attack, int parry, int sheet, int[] equipment, int otherHand,
                    int tier, int shape, int[][] waypoints, int... events) throws IOException {
        o.shorts(health, health);
        o.bytes(attack, parry, 0, 0, 0);
        o.location(sheet, 0, 37, 0);
        int[] slots = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        for (int i = 0; i < equipment.length; i += 2) slots[equipment[i]] = equipment[i + 1];
        o.shorts(slots);
        o.shorts(0, otherHand, 0);
        o.bytes(tier, shape);
        if (shape == 2) o.writeByte(waypoints.length);
        for (int[] point : waypoints) o.shorts(point);
        o.writeShort(events.length);
        o.shorts(events);
    }

    /** Event: kind (0 use, 1 enter, 2 use with), the item it is used with (-1 any), name, conditions, actions. */
    static void event(Out o, int kind, int with, String name, byte[][] conditions, byte[]... actions)
            throws IOException {
        o.writeByte(kind);
        if (with == -1) o.writeByte(0); else { o.writeByte(1); o.writeShort(with); }
        o.writeShort(s(name));
        o.writeByte(kind);
        o.writeShort(conditions.length);
        for (byte[] c : conditions) o.write(c);
        o.writeShort(actions.length);
        for (byte[] a : actions) o.write(a);
    }

    // Conditions
    static byte[] holds(int item) throws IOException { return rec(o -> { o.writeBoolean(false); o.writeByte(0); o.shorts(item, -1); }); }
    static byte[] lies(int item, int room) throws IOException { return rec(o -> { o.writeBoolean(false); o.writeByte(0); o.shorts(item, room); }); }
    static byte[] state(int room, int value) throws IOException { return rec(o -> { o.writeBoolean(false); o.bytes(1, value); o.writeShort(room); }); }
    static byte[] creature(boolean negated, int npc, int value) throws IOException { return rec(o -> { o.writeBoolean(negated); o.bytes(2, value); o.writeShort(npc); }); }

    // Actions: a boolean, the type, then the fields of that type.
    static byte[] action(int type, Record fields) throws IOException { return rec(o -> { o.writeBoolean(false); o.writeByte(type); fields.write(o); }); }
    static byte[] movePlayer(int mapX, int mapY, int x, int y) throws IOException { return action(0, o -> o.shorts(mapX, mapY, x, y)); }
    /** mode: 0 step up, 1 set, 2 step up below the maximum, 3 set if next. */
    static byte[] setState(int room, int value, int mode) throws IOException { return action(1, o -> { o.writeShort(room); o.bytes(value, mode); }); }
    static byte[] unequip(int item) throws IOException { return action(2, o -> o.writeShort(item)); }
    static byte[] give(int item) throws IOException { return action(3, o -> o.writeShort(item)); }
    static byte[] putInto(int item, int room) throws IOException { return action(4, o -> o.shorts(item, room)); }
    static byte[] takeFrom(int item, int room) throws IOException { return action(5, o -> o.shorts(item, room)); }
    static byte[] camera(String text) throws IOException { return action(6, o -> o.shorts(0, s(text))); }
    /** type 7 starts and 8 stops a quest of the log. */
    static byte[] quest(int type, String quest) throws IOException { return action(type, o -> o.writeShort(s(quest))); }
    static byte[] health(int delta) throws IOException { return action(9, o -> o.writeByte(delta)); }
    static byte[] waypoint(int npc, int x, int y) throws IOException { return action(10, o -> o.shorts(-1, -1, x, y, npc)); }
    /** lines: pairs of what Lev says and what the other one answers. */
    static byte[] story(String name, String... lines) throws IOException {
        return action(11, o -> {
            o.writeShort(s(name));
            o.writeShort(lines.length / 2);
            for (String line : lines) o.writeShort(s(line));
        });
    }
    static byte[] hurt(int npc, int delta) throws IOException { return action(13, o -> { o.writeShort(npc); o.writeByte(delta); }); }

    /** Map file: the tiles row by row, each one packed byte, its parts, its unit, its items. */
    static void map(String name, int style, String[] rows) throws IOException {
        String parts = "#.GDLCsfTBm";
        Out o = new Out();
        o.shorts(rows[0].length(), rows.length);
        o.writeByte(style);
        for (String row : rows) {
            for (char c : row.toCharArray()) {
                int part = style == 1 ? "R.....e*p".indexOf(c) : parts.indexOf(c);
                int unit = "Ngbz".indexOf(c);
                int item = c == 'x' ? SWORD : c == 'o' ? (style == 1 ? CAVE_POTION : POTION) : -1;
                if (style == 1) part = part == -1 ? CAVE_FLOOR : new int[] {ROCK, CAVE_FLOOR, CAVE_FLOOR, CAVE_FLOOR,
                                                  CAVE_FLOOR, CAVE_FLOOR, CAVE_EXIT, GOAL, PUDDLE}[part];
                else part = part == -1 ? GRASS : new int[] {WALL, GRASS, GATE, CAVE_DOOR, LEVER, CHEST, SIGN,
                                                              CAMPFIRE, BRACKET, BOULDER, CAVE_MOUTH}[part];
                o.writeByte(1 | (item == -1 ? 0 : 1 << 3) | (unit == -1 ? 0 : 0x80));
                o.writeShort(part);
                if (unit != -1) o.writeByte(unit);
                if (item != -1) o.writeShort(item);
            }
        }
        o.writeUTF("***MAP_CONTENT***");
        write(name, o.data());
    }

    /** Plain single-colour sprites: rooms by state, item icons, character sheets. */
    static void writeSprites() throws IOException {
        int[][] roomColours = {{0x4C8C3C}, {0x2A2A2A}, {0x8B4513, 0xDEB887}, {0x8B4513, 0xDEB887},
            {0x7070D0, 0xB0B0FF}, {0xB8860B, 0xFFD24A}, {0xD8D8A0}, {0x803000, 0xFF6000, 0xC04000},
            {0xB8860B}, {0x909090, 0x5A5A5A}, {0x101040}, {0x6B5B4B}, {0x2A2A2A}, {0xA0D0FF}, {0xFFE000},
            {0x3050A0}};
        for (int r = 0; r < roomColours.length; r++)
            for (int l = 0; l < roomColours[r].length; l++)
                png((r + 1) + "_" + l + "_0_0", 32, 32, roomColours[r][l]);
        for (int i = 0; i < itemCount; i++)
            png("40_" + i + "_0_0", 16, 16, 0xF8F8F8);
        for (int[] sheet : SHEETS)
            png("" + sheet[0], 32, 32, sheet[3]);
    }
}
