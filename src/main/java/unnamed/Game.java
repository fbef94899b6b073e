package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class Game
{
    public Player2 player = new Player2();
    private ObjectList log = new ObjectList();

    public Game(int mainX, int mainY, int subX, int subY)
    {
      this.player.position.set(mainX, mainY, subX, subY);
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

    public final void loadPlayer(DataInputStream input)
    throws IOException
    {
      // Replaces the whole player, so Rects obtained earlier from getPlayerPos no longer track the
      // player.
      this.player = new Player2(input);
    }

    public final Rect getPlayerPos()
    { return player.position; }

    /**
     * Copies into the existing Rect, so references from getPlayerPos stay current.
     */
    public final void setPlayerPos(Rect position)
    { player.position.copyFrom(position); }
}
