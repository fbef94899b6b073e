package unnamed;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/**
 * Runs the real MIDlet once per test JVM in MicroEmulator's headless host, with an in-memory
 * record store, and hands it keys the way the EventPump reads them.
 */
public final class GameHost {
    private static Thread game;

    /** Starts the MIDlet and waits for the main menu. */
    public static synchronized void start() throws Exception {
        if (game != null) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320",
                                    "cyroVio.avael.EvilMidlet"});
        long end = System.currentTimeMillis() + 30000;
        while (game == null && System.currentTimeMillis() < end) {
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (t instanceof GameThread) {
                    game = t;
                }
            }
            Thread.sleep(20);
        }
        idle();
    }

    /** The method that waits for a key: "Menu.showAt", "MessageBox.show", "InventoryScreen.showInventory", "GameThread.runMainMenu"; "" once the game thread ended. */
    public static String waiting() {
        StackTraceElement[] s = game.getStackTrace();
        if (s.length == 0) {
            return "";
        }
        for (int i = 0; i + 1 < s.length; i++) {
            if (s[i].getClassName().equals("unnamed.EventPump")) {
                return i <= 1 && s[0].getMethodName().equals("sleep")
                    ? s[i + 1].getClassName().substring(8) + "." + s[i + 1].getMethodName() : null;
            }
        }
        return null;
    }

    /** Waits until the game thread waits for a key again, or has ended. */
    public static String idle() throws Exception {
        long end = System.currentTimeMillis() + 60000;
        String last = null;
        while (System.currentTimeMillis() < end) {
            String now = GameCanvas.getPressedKey() == -1 ? waiting() : null;
            if (now != null && now.equals(last)) {
                return now;
            }
            last = now;
            Thread.sleep(15);
        }
        throw new AssertionError("the game does not wait for a key: " + java.util.Arrays.toString(game.getStackTrace()));
    }

    /** Presses keys one after another: digits, '*' and '#'. */
    public static String keys(String keys) throws Exception {
        String state = idle();
        for (char c : keys.toCharArray()) {
            GameCanvas.setPressedKey(c == '*' ? Canvas.KEY_STAR : c == '#' ? Canvas.KEY_POUND : c);
            state = idle();
        }
        return state;
    }

    static Object get(Class c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    public static String[] menuOptions() throws Exception {
        return (String[])get(Menu.class, "options");
    }

    /** Selects an entry of the open menu. */
    public static String choose(String option) throws Exception {
        if (!"Menu.showAt".equals(idle())) {
            throw new AssertionError("no menu open but " + idle());
        }
        String[] options = menuOptions();
        int index = java.util.Arrays.asList(options).indexOf(option);
        if (index == -1) {
            throw new AssertionError(option + " is not in " + java.util.Arrays.toString(options));
        }
        int at = ((Integer)get(Menu.class, "selectedIndex")).intValue();
        StringBuffer moves = new StringBuffer();
        for (int i = at; i != index; i = (i + 1) % options.length) {
            moves.append('8');
        }
        return keys(moves + "5");
    }

    /** The text of the open message box, its pages joined. */
    public static String boxText() throws Exception {
        HelpSection section = (HelpSection)get(MessageBox.class, "currentMessage");
        StringBuffer text = new StringBuffer(section.title);
        String[][] pages = section.getPages();
        for (int i = 0; i < pages.length; i++) {
            text.append(" | ").append(pages[i][0]).append(" | ").append(pages[i][1]);
        }
        return text.toString();
    }

    /** Closes message boxes until something else waits for a key; returns their texts. */
    public static String closeBoxes() throws Exception {
        StringBuffer texts = new StringBuffer();
        while ("MessageBox.show".equals(idle())) {
            texts.append(boxText()).append('\n');
            MessageBoxPage page;
            do {
                page = (MessageBoxPage)((ObjectList)get(MessageBox.class, "pages")).getAt(((Short)get(MessageBox.class, "pageIndex")).shortValue());
                keys("5");
            } while (page != null && !page.last && "MessageBox.show".equals(idle()));
        }
        return texts.toString();
    }

    public static Player2 player() {
        return GameThread.game.player;
    }

    /** The player's map key and cell, e.g. "0.0 2,2". */
    public static String at() {
        Rect p = GameThread.game.getPlayerPos();
        return p.toKeyString() + " " + p.subX + "," + p.subY;
    }

    /** From the main menu: New game, its boxes closed; returns their texts. */
    public static String newGame() throws Exception {
        choose("New game");
        return closeBoxes();
    }

    /** Presses the keys one by one and closes any message box that one opens (combat help). */
    public static String walk(String keys) throws Exception {
        StringBuffer texts = new StringBuffer();
        for (int i = 0; i < keys.length(); i++) {
            keys(keys.substring(i, i + 1));
            texts.append(closeBoxes());
        }
        return texts.toString();
    }

    /**
     * Use (5), then a direction; answers the menu that the cell offers with option. Next to an
     * enemy, or with one in bow range, 5 opens a combat mode; then 5 again and Use.
     */
    public static String use(char direction, String option) throws Exception {
        keys("5");
        if (GameThread.inputState != 3) {
            keys("5");
            choose("Use");
        }
        keys("" + direction);
        if (option != null) {
            choose(option);
        }
        return closeBoxes();
    }

    /** From the start: asks Mira for help, which gives the key; ends at 2,4. */
    public static String askMira() throws Exception {
        walk("88");
        return use('8', "Ask for help");
    }

    /** Opens the inventory, picks the rucksack item at row, chooses Use with... and a direction. */
    public static String useWith(int row, char direction) throws Exception {
        keys("#");
        closeBoxes();
        keys("4");
        for (int i = 0; i < row; i++) {
            keys("8");
        }
        keys("5");
        closeBoxes();
        choose("Use with...");
        keys("" + direction);
        return closeBoxes();
    }

    /** From 2,4 after askMira: walks to the cave door, opens it with the key and enters the cave. */
    public static void enterCave() throws Exception {
        walk("9966666");
        useWith(0, '8');
        walk("88");
    }

    /** The item lying on a cell of the current map, or null. */
    public static Item floor(int x, int y) {
        return (Item)Renderer.currentMap.getTile(x, y).getAttached().getAt(0);
    }

    public static Item item(int index) {
        return (Item)GameDataLoader.getItems().getAt(index);
    }

    public static Creature npc(int index) {
        return (Creature)GameDataLoader.getNpcs().getAt(index);
    }

    public static Room room(int index) {
        return (Room)GameDataLoader.getMapParts().getAt(index);
    }

    /** Back to the main menu through the action menu, closing what is open on the way. */
    public static void toMainMenu() throws Exception {
        for (int i = 0; i < 20 && game.isAlive() && !("Menu.showAt".equals(idle()) && "Manual".equals(menuOptions()[0])); i++) {
            if ("Menu.showAt".equals(idle())) {
                java.util.List options = java.util.Arrays.asList(menuOptions());
                choose(options.contains("Main menu") ? "Main menu" : options.contains("Exit") ? "Exit" : "Cancel");
            } else {
                keys("GameThread.runMainMenu".equals(idle()) ? "55" : "5");
            }
        }
    }
}
