package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Loads the shipped sample adventure through the game's own loaders, without a display, and
 * puts the player on a map as a new game does.
 */
final class Level {
    static Game game;

    static void call(String method, Object... args) throws Exception {
        Class[] types = new Class[args.length];
        for (int i = 0; i < args.length; i++) {
            types[i] = args[i].getClass();
        }
        Method m = GameThread.class.getDeclaredMethod(method, types);
        m.setAccessible(true);
        m.invoke(null, args);
    }

    /** String table and level, then map "mainX.mainY" with the player at x, y. */
    static Game load(int mainX, int mainY, int x, int y) throws Exception {
        game = new Game(mainX, mainY, x, y);
        GameThread.game = game;
        call("loadGameData");
        call("loadLevel", GameThread.keyManual.toKey());
        Renderer.setMap(game);
        Renderer.currentMap = GameDataLoader.loadData(game.getPlayerPos().toKeyString(), game);
        Renderer.currentMap.getTile(x, y).unit = game.player;
        return game;
    }

    static Item item(int index) {
        return (Item)GameDataLoader.getItems().getAt(index);
    }

    static Room room(int index) {
        return (Room)GameDataLoader.getMapParts().getAt(index);
    }

    static Creature npc(int index) {
        return (Creature)GameDataLoader.getNpcs().getAt(index);
    }

    /** Dice: a d20 gives d20, the others the given results less one, then 1. */
    static void dice(final int d20, final int... values) throws Exception {
        Field f = GameThread.class.getDeclaredField("random");
        f.setAccessible(true);
        f.set(null, new java.util.Random() {
            int next = 0;

            public int nextInt(int bound) {
                return bound == 20 ? d20 - 1 : next < values.length ? values[next++] : 0;
            }
        });
    }
}
