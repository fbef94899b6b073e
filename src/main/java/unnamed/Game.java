package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class Game
{
    public Player2 world = new Player2();
    private ObjectList log = new ObjectList();

    public Game(int worldX, int worldY, int mapX, int mapY)
    {
      this.world.position.set(worldX, worldY, mapX, mapY);
    }

    public final void addLog(String message)
    { log.add(message); }

    public final void removeLog(String message)
    { log.remove(message); }

    /**
     * Returns a copy, so callers cannot change the log through it.
     */
    public final String[] getLog()
    {
      String[] result = new String[log.size];
      System.arraycopy(log.items, 0, result, 0, result.length);
      return result;
    }

    public final void loadWorld(DataInputStream input)
    throws IOException
    {
      // Replaces the whole world, so Rects obtained earlier from getPlayerPos no longer track the
      // player.
      this.world = new Player2(input);
    }

    public final Rect getPlayerPos()
    { return world.position; }

    /**
     * Copies into the existing Rect, so references from getPlayerPos stay current.
     */
    public final void setPlayerPos(Rect position)
    { world.position.copyFrom(position); }
}
