/*
 * Reads a non-player creature from a stream and decides its move each tick. act picks the nearest
 * entry in the actor's target list and attacks it in melee, shoots it, or chases it; without a
 * target it falls back to decideAction, which patrols the waypoint data stored by shape. Movement
 * goes through findStep, which floods the shared static pathGrid outward from the destination and
 * then takes the lowest-levelled neighbour of the origin. Most decisions are queued as ChangeEvent
 * messages in the AeList rather than applied here. findStep and hasNeighbourAt share pathGrid, so
 * hasNeighbourAt only gives meaningful answers after findStep has filled the grid.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class Creature
extends Character
{
  /**
   * noPath and blockedPath are told apart by reference in moveTowards, so they must stay two
   * distinct array objects even though both are empty.
   */
  private static byte[] noPath = new byte[0];
  private static byte[] blockedPath = new byte[0];
  /**
   * A scratch grid shared by every creature and every call. It is reallocated only when the
   * current map's width or height differs from its own.
   */
  private static byte[][] pathGrid = null;

  public byte tier;
  public byte shape; /*WAYPOINT-0, PATHING-1, GUIDED-2*/
  /**
   * Holds a short[2] for shapes 0 and 1 and a short[][] of points for shape 2. The casts in
   * setWaypoint, currentWaypoint and advanceWaypoint rely on shape matching this layout.
   */
  public Object waypoints;
  public Event[] effects;
  /**
   * Holds the last point a target was seen at. act clears it when that point is reached or no
   * route to it is found.
   */
  public Rect target;
  /**
   * Used only by the guided shape as an index into the point list; advanceWaypoint wraps it back
   * to 0.
   */
  public byte waypointIndex;

  /**
   * Stream order: Character fields, one short, tier, shape, waypoint data by shape, then the
   * attachment count and its indices.
   */
  public Creature(DataInputStream in, ObjectList table, ObjectMap loader)
  throws IOException
  {
    super(in, table);

    this.shape = 0;
    waypoints = null;
    effects = null;
    target = null;
    waypointIndex = 0;

    in.readShort();
    this.tier = in.readByte();
    this.shape = in.readByte();
    // Any other shape reads no waypoint data and leaves waypoints null, so currentWaypoint then
    // returns null.
    switch (shape)
    {
      case 0: /*WAYPOINT*/
      case 1: /*PATHING*/
        this.waypoints = new short[] {
          in.readShort(),
          in.readShort()
        };
        break;
      case 2: /*GUIDED*/
        // pointCount is a signed byte, so a negative count makes the array allocation throw
        // NegativeArraySizeException.
        byte pointCount = in.readByte();
        short[][] points = new short[pointCount][];
        for (int i = 0; i < pointCount; i++)
        {
          points[i] = new short[] {
            in.readShort(),
            in.readShort()
          };
        }
        waypoints = points;
        break;
    }
    short attachCount = in.readShort();
    for (int i = 0; i < attachCount; i++)
    {
      short index = in.readShort();
      // Each attachment index is only recorded in loader against this creature; nothing here
      // attaches an item.
      loader.put(this, new Short(index));
    }
  }

  /**
   * Shapes 0 and 1 replace the single waypoint. Shape 2 replaces only the first guided point and
   * leaves waypointIndex alone. Any other shape does nothing.
   */
  public final void setWaypoint(int x, int y)
  {
    switch (shape)
    {
      case 0: /*WAYPOINT*/
      case 1: /*PATHING*/
        waypoints = new short[] {(short)x, (short)y};
        break;
      case 2: /*GUIDED*/
        short[][] points = (short[][])waypoints;
        points[0] = new short[] {(short)x, (short)y};
        break;
    }
  }

  /**
   * For the guided shape, returns the point at waypointIndex. decideAction indexes the result
   * directly, so it needs a shape of 0 to 2.
   */
  private short[] currentWaypoint()
  {
    switch (shape)
    {
      case 0: /*WAYPOINT*/
      case 1: /*PATHING*/
        return (short[])waypoints;
      case 2: /*GUIDED*/
        short[][] points = (short[][])waypoints;
        return points[waypointIndex];
      default:
        return null;
    }
  }

  /**
   * Each call copies into an array one longer, keeping the order with the newest effect last. For
   * example, two effects become three, with the new one at index 2.
   */
  public final void addEffect(Event effect)
  {
    Event[] newEffects;
    if (effects == null)
    {
      newEffects = new Event[1];
      newEffects[0] = effect;
    }
    else
    {
      newEffects = new Event[effects.length + 1];
      System.arraycopy(effects, 0, newEffects, 0, effects.length);
      newEffects[newEffects.length - 1] = effect;
    }
    effects = newEffects;
  }

  public final ObjectList getEffects(byte key)
  {
    return findEffects(key, null);
  }

  private ObjectList findEffects(byte key, Item owner)
  {
    // Passing a null owner through getEffects leaves the filtering entirely to Event.filterEvents.
    return Event.filterEvents(this.effects, key, owner);
  }

  /**
   * Tests a segment from (x0,y0) to (x1,y1) against an axis-aligned wall. For a vertical wall, it
   * blocks when the segment's x span covers the wall's x and either endpoint's y lies in ly0..ly1;
   * horizontal walls are tested the same way with the axes swapped. The ranges assume ly0 <= ly1
   * and lx0 <= lx1. A wall with neither axis constant never blocks. Example: segment (0,5)-(10,5)
   * against wall x=4, y 0..10 gives 0 <= 4, 10 >= 4 and 5 in 0..10, so it blocks.
   */
  public static final boolean blocksLine(int x0, int y0, int x1, int y1,
                                         int lx0, int ly0, int lx1, int ly1)
  {
    //X line
    if (lx0 == lx1)
    {
      if
      (
           Math.min(x0, x1) <= lx0
        && Math.max(x0, x1) >= lx0
        && (
             (y0 >= ly0 && y0 <= ly1)
          || (y1 >= ly0 && y1 <= ly1)
           )
      )
      {
        return true;
      }
    }
    //Y line
    else if (ly0 == ly1)
    {
      if
      (
           Math.min(y0, y1) <= ly0
        && Math.max(y0, y1) >= ly0
        && (
             (x0 >= lx0 && x0 <= lx1)
          || (x1 >= lx0 && x1 <= lx1)
           )
      )
      {
        return true;
      }
    }
    return false;
  }

  public static final boolean isPathClear(int x0, int y0, int x1, int y1)
  {
    int reach;

    //Immediately adjacent squares are always clear.
    if (Math.abs(x0 - x1) <= 1 && Math.abs(y0 - y1) <= 1)
    { return true; }

    // Mode 1 limits range: 6 with a light equipped, otherwise 1, which allows no more than the
    // adjacent case above.
    if (Renderer.currentMap.style == 1)
    {
      if (Renderer.game.player.hasLightEquipped())
      { reach = 6; }
      else
      { reach = 1; }
    }
    else
    {
      reach = 0;
    }

    if (Renderer.currentMap.style == 1)
    {
      int distX = Math.abs(x0 - x1);
      int distY = Math.abs(y0 - y1);
      // Takes the straight-line tile distance, rounded up. For example, dx 3 and dy 4 give 5,
      // which passes with a light; dx 5 and dy 4 give sqrt(41) = 6.4, rounded to 7, which fails.
      int pathLength = (int)Math.ceil(Math.sqrt(distX * distX + distY * distY));

      if (pathLength > reach)
      { return false; }
    }

    // Converts both tiles to the pixel centre of the tile, the same space the wall coordinates are
    // compared in.
    int lineX0 = x0 * Renderer.tileWidth + Renderer.halfTileWidth;
    int lineY0 = y0 * Renderer.tileHeight + Renderer.halfTileHeight;
    int lineX1 = x1 * Renderer.tileWidth + Renderer.halfTileWidth;
    int lineY1 = y1 * Renderer.tileHeight + Renderer.halfTileHeight;

    // Moves each endpoint one pixel toward the other on each axis where they differ, so a wall
    // lying exactly on an endpoint's coordinate is not caught by the inclusive comparisons in
    // blocksLine. For example, with a tile width of 16, tiles 1 and 3 give 24 and 56, which become
    // 25 and 55.
    if (lineX0 < lineX1)
    { lineX0++; lineX1--; }
    else if (lineX0 > lineX1)
    { lineX0--; lineX1++; }

    if (lineY0 < lineY1)
    { lineY0++; lineY1--; }
    else if (lineY0 > lineY1)
    { lineY0--; lineY1++; }

    //The path is not clear if it crosses any blocking line of the map.
    short[] lineBlock;
    ObjectList blockingLines = Renderer.currentMap.walls;
    // Each wall entry is a short[4] of lx0, ly0, lx1, ly1. The scan runs from last to first and
    // stops at the first wall that blocks.
    for (int lineIndex = blockingLines.size - 1; lineIndex >= 0; lineIndex--)
    {
      lineBlock = (short[])blockingLines.getAt(lineIndex);
      if (blocksLine(lineX0, lineY0, lineX1, lineY1,
                     lineBlock[0], lineBlock[1],
                     lineBlock[2], lineBlock[3]))
      { return false; }
    }

    return true;
  }

  /**
   * Compares the rounded-up straight-line distance between sub positions. Ties keep the earlier
   * target, -1 marks that none has been seen yet, and an empty target list returns null.
   */
  private static final StateSnapshot nearestTarget(StateSnapshot move)
  {
    short index;
    StateSnapshot test;
    StateSnapshot nearest = null;
    int nearestDistance = -1;
    int distance;
    for (index = 0; index < move.actor.targets.size; index++)
    {
      test = (StateSnapshot)move.actor.targets.getAt(index);
      distance = Math.abs(move.point.subX - test.point.subX);
      int distanceY = Math.abs(move.point.subY - test.point.subY);
      distance = (int)Math.ceil(Math.sqrt(distance * distance + distanceY * distanceY));
      if (distance < nearestDistance || nearestDistance == -1)
      {
        nearest = test;
        nearestDistance = distance;
      }
    }

    return nearest;
  }

  /**
   * Expects every part to be non-null, and unlike Equipment.isWalkable it ignores the owner. Stops
   * calling isWalkable after the first false.
   */
  private static final boolean allPartsWalkable(Equipment parts)
  {
    boolean ready = true;
    for (byte index = 0; index < parts.parts.length; index++)
    { ready = ready && parts.parts[index].isWalkable(); }
    return ready;
  }

  /**
   * Looks at the eight cells around (x,y) for the given level. Offsets 0..2 map to +1..-1, the
   * centre is skipped, and cells outside the grid are ignored; the height bound is taken from
   * column 0.
   */
  private static final boolean hasNeighbourAt(int x, int y, byte level)
  {
    byte testX, testY;
    for (testX = 0; testX < 3; testX++)
    {
      for (testY = 0; testY < 3; testY++)
      {
        if
        (
             (testX != 1 || testY != 1)
          && x - testX + 1 >= 0
          && x - testX + 1 < pathGrid.length
          && y - testY + 1 >= 0
          && y - testY + 1 < pathGrid[0].length
          && pathGrid[x - testX + 1][y - testY + 1] == level
        )
        { return true; }
      }
    }

    return false;
  }

  private static final byte[] findStep(short fromX, short fromY, short toX, short toY)
  {
    //PRE : fromX, fromY, toX, toY, must be valid co-ordinates for the current map.
    //      The current map must be loaded in Renderer.
    //POST: Returns an array of source co-ordinate deltas, to reach the destination
    //      (note the destination may be scenery - close enough), if an unblocked
    //      route exists.
    //      Otherwise, noPath if no such route exists, or blockedPath if no
    //      neighbouring step is free.
    //NOTE: The returned co-ordinates only represent a single step.

    boolean destReached = false;

    //Immediately adjacent locations are reached in a single step, if free.
    if (Math.abs(fromX - toX) <= 1 && Math.abs(fromY - toY) <= 1)
    {
      if (!Renderer.currentMap.getTile(toX, toY).isWalkable())
      { return noPath; }
      return new byte[] {(byte)(toX - fromX), (byte)(toY - fromY)};
    }

    //Clear grid.
    if (pathGrid == null
        || pathGrid.length != Renderer.currentMap.width
        || pathGrid[0].length != Renderer.currentMap.height)
    { pathGrid = new byte[Renderer.currentMap.width][Renderer.currentMap.height]; }
    short clearX, clearY;
    for (clearX = 0; clearX < pathGrid.length; clearX++)
    {
      for (clearY = 0; clearY < pathGrid[clearX].length; clearY++)
      {
        // The destination is always marked free, so a route can end on scenery. Other cells get 0
        // when every part is walkable and -1 otherwise. Units standing on tiles are ignored here
        // and are only checked by isWalkable in the final choice.
        if (clearX == toX && clearY == toY || allPartsWalkable(Renderer.currentMap.getTile(clearX, clearY)))
        { pathGrid[clearX][clearY] = 0; }
        else { pathGrid[clearX][clearY] = -1; }
      }
    }

    //Fill grid up to creature. Diagonals are counted as all other squares (simulate the keypad).
    byte currentLevel = 1;
    boolean changed = true;
    int scanLeft, scanRight, scanUp, scanDown;
    // Each pass widens the scan window by one ring around the destination. It gives the current
    // level to free cells in the window that touch a cell of the previous level; level 1 accepts
    // any neighbour still at 0. The loop ends when a newly levelled cell is next to the origin, or
    // when a pass changes nothing.
    while (!destReached && changed)
    {
      changed = false;

      scanLeft = toX - currentLevel;
      scanRight = toX + currentLevel;
      scanUp = toY - currentLevel;
      scanDown = toY + currentLevel;

      if (scanLeft < 0) { scanLeft = 0; }
      if (scanRight > Renderer.currentMap.width - 1) { scanRight = Renderer.currentMap.width - 1; }
      if (scanUp < 0) { scanUp = 0; }
      if (scanDown > Renderer.currentMap.height - 1) { scanDown = Renderer.currentMap.height - 1; }

      for (int scanX = scanLeft; scanX <= scanRight; scanX++)
      {
        for (int scanY = scanUp; scanY <= scanDown; scanY++)
        {
          if (pathGrid[scanX][scanY] == 0 && hasNeighbourAt(scanX, scanY, (byte)(currentLevel - 1)))
          {
            pathGrid[scanX][scanY] = currentLevel;
            changed = true;
            if (Math.abs(scanX - fromX) <= 1 && Math.abs(scanY - fromY) <= 1)
            { destReached = true; }
          }
        }
      }

      currentLevel++;
    }

    if (!changed && !destReached)
    { return noPath; }

    //Search: find lowest numbered neighbour.
    int leastValue = 1000;
    ObjectList adjacentList = new ObjectList();
    // scanLeft and scanRight are reused here as neighbour offsets 0..2, applied as from - offset +
    // 1.
    for (scanLeft = 0; scanLeft < 3; scanLeft++)
    {
      for (scanRight = 0; scanRight < 3; scanRight++)
      {
        if
        (
             scanLeft == 1 && scanRight == 1
          || fromX - scanLeft + 1 < 0 || fromX - scanLeft + 1 >= pathGrid.length
          || fromY - scanRight + 1 < 0 || fromY - scanRight + 1 >= pathGrid[0].length
        )
        { continue; }

        // Skips blocked (-1) and unreached (0) cells, and any cell levelled higher than the best
        // found so far.
        if (pathGrid[fromX - scanLeft + 1][fromY - scanRight + 1] <= 0 || pathGrid[fromX - scanLeft + 1][fromY - scanRight + 1] > leastValue)
        { continue; }

        // A strictly lower level restarts the candidate list, while an equal level is appended.
        // For example, neighbours at levels 3, 2 and 2 leave the two cells at level 2.
        if (pathGrid[fromX - scanLeft + 1][fromY - scanRight + 1] < leastValue)
        {
          adjacentList.clear();
          leastValue = pathGrid[fromX - scanLeft + 1][fromY - scanRight + 1];
        }
        adjacentList.add(new short[]{(short)(fromX - scanLeft + 1), (short)(fromY - scanRight + 1)});
      }
    }

    //Choose least numbered neighbour if of equal rank - prefer orthogonals
    short stopX = -1;
    short stopY = -1;
    boolean orthoRank = false;
    short[] candidate;
    // Each walkable candidate overwrites the choice, and the loop stops at the first orthogonal
    // one. So an orthogonal step wins; otherwise the last walkable diagonal is taken.
    for (int index = 0; index < adjacentList.size && !orthoRank; index++)
    {
      candidate = (short[])adjacentList.getAt(index);
      if (Renderer.currentMap.getTile(candidate[0], candidate[1]).isWalkable())
      {
        stopX = candidate[0];
        stopY = candidate[1];
        if (Math.abs(stopX - fromX) + Math.abs(stopY - fromY) == 1)
        { orthoRank = true; }
      }
    }

    // All best-levelled neighbours failed isWalkable, for example because a standing unit occupies
    // them.
    if (stopX == -1)
    { return blockedPath; }

    // Each delta is -1, 0 or 1.
    return new byte[] {(byte)(stopX - fromX), (byte)(stopY - fromY)};
  }

  /**
   * Returns false only when findStep finds no route; a blocked step still counts as success.
   */
  private static final boolean moveTowards(Creature creature,
                                             short fromX, short fromY,
                                             short toX, short toY,
                                             AeList messages)
  {
    byte[] step;

    //No route
    if ((step = findStep(fromX, fromY, toX, toY)) == noPath)
    { return false; }

    //Blocked - don't give up as the path will just have to clear up by the next test tick.
    if (step == blockedPath)
    { return true; }

    //Add a new message
    if (step != null)
    {
      // Queues a kind-5 change carrying the new tile, the facing for the step, the creature's NPC
      // index, the old tile and its waypoint index.
      messages.add(new ChangeEvent((byte)5, fromX + step[0], fromY + step[1], GameCanvas.directionOf(step[0], step[1]), GameDataLoader.getNpcs().indexOf(creature), fromX, fromY, creature.waypointIndex));
      return true;
    }

    return false;
  }

  /**
   * At the current waypoint the creature idles on a random roll; anywhere else it walks toward the
   * waypoint.
   */
  private static final void decideAction(StateSnapshot destination, AeList messages)
  {
    Creature creature = (Creature)destination.actor;

    //At waypoint? Otherwise try to move.
    if (destination.point.subX == creature.currentWaypoint()[0] && destination.point.subY == creature.currentWaypoint()[1])
    {
      switch (creature.shape)
      {
        //WAYPOINT/PATHING. Randomly decide what to do.
        case 0: /*WAYPOINT*/
        case 1: /*PATHING*/
          byte roll = GameThread.roll(1, 20);
          if (roll < 4)
          {
            // Facing cycles through 0..7, so 7 advances to 0.
            byte newFacing = (byte)(creature.facing + 1);
            if (newFacing > 7)
            { newFacing = 0; }
            messages.add(new ChangeEvent((byte)15, new Rect((byte)-1, (byte)-1), null, newFacing, -1, GameDataLoader.getNpcs().indexOf(creature), -1, -1, -1, -1, -1, -1));
            break;
          }
          break;
        //GUIDED, guard. Randomly decide how to move.
        case 2: /*GUIDED*/
          roll = GameThread.roll(1, 20);
          // For the guided shape, a roll below 9 turns the creature, 9 to 11 moves it on to the
          // next point, and anything higher leaves it still.
          if (roll < 9)
          {
            byte newFacing = (byte)(creature.facing + 1);
            if (newFacing > 7)
            { newFacing = 0; }
            messages.add(new ChangeEvent((byte)15, new Rect((byte)-1, (byte)-1), null, newFacing, -1, GameDataLoader.getNpcs().indexOf(creature), -1, -1, -1, -1, -1, -1));
            break;
          }

          if (roll < 12)
          {
            // The index is advanced first, so the move heads for the next point rather than the
            // one already reached.
            creature.advanceWaypoint();
            moveTowards(creature, destination.point.subX, destination.point.subY,
                          creature.currentWaypoint()[0], creature.currentWaypoint()[1],
                          messages);
          }

          break;
      }
    }

    //Not at waypoint, move towards.
    else
    {
      moveTowards(creature, destination.point.subX, destination.point.subY,
                    creature.currentWaypoint()[0], creature.currentWaypoint()[1],
                    messages);
    }
  }

  /**
   * The cast only holds for the guided shape. With three points, index 2 advances to 3 and wraps
   * to 0.
   */
  private void advanceWaypoint()
  {
      //Next waypoint
      waypointIndex++;
      if (waypointIndex >= ((short[][])waypoints).length)
      { waypointIndex = 0; }
  }

  public final void act(StateSnapshot move, AeList messages)
  throws IOException
  {
    StateSnapshot destination = nearestTarget(move);
    String result;
    boolean moveMade;

    Creature creature = (Creature)move.actor;
    // A visible target is remembered and reported as a kind-11 change before any attack or chase.
    if (destination != null)
    {
      //Remember the target and report it.
      creature.target = destination.point;
      messages.add(new ChangeEvent((byte)11, destination.point, GameDataLoader.getNpcs().indexOf(creature)));

      // At distance 1 the creature makes a melee attack with slot 3.
      if (move.actor.nearestTargetDistance() == 1)
      {
        result = Item.resolveHit(move.actor, destination.actor, messages, (byte)3);

        //Show result.
        Renderer.showMessage(result, move.point.subX, move.point.subY, destination.point.subX, destination.point.subY);
      }
      else if (move.actor.nearestTargetDistance() > 1
               && move.actor.getEquipped((short)4) != null
               && move.actor.getEquipped((short)4).kind == 2)
      {
        StateSnapshot target = (StateSnapshot)move.actor.targets.getAt(0);

        result = Item.resolveHit(move.actor, target.actor, messages, (byte)4);

        //Redraw, animate, redraw, show speech, redraw
        Renderer.drawTileAt(move.point.subX,
                        move.point.subY);
        Renderer.drawLine(move.point.subX,
                             move.point.subY,
                             target.point.subX,
                             target.point.subY);
        Renderer.drawTileAt(target.point.subX,
                        target.point.subY);
        Renderer.showSpeech(result,
                            move.actor.position.subX,
                            move.actor.position.subY,
                            target.point.subX,
                            target.point.subY);
        Renderer.drawTileAt(move.point.subX,
                        move.point.subY);
      }
      else
      {
        //Only shapes 0 and 2 chase the target.
        switch (shape)
        {
          case 0: /*WAYPOINT*/
          case 2: /*GUIDED*/
            // If no route exists, the target is dropped with a kind-12 change and the creature
            // returns to its waypoints in the same tick.
            moveMade = moveTowards(creature, move.point.subX, move.point.subY, destination.point.subX, destination.point.subY, messages);
            if (!moveMade)
            {
              creature.target = null;
              messages.add(new ChangeEvent((byte)12, GameDataLoader.getNpcs().indexOf(creature)));
              decideAction(move, messages);
            }
            break;
        }
      }
    }
    else if (creature.target != null)
    {
      //Reached the remembered target.
      if (creature.target.equals(move.point))
      {
        creature.target = null;
        messages.add(new ChangeEvent((byte)12, GameDataLoader.getNpcs().indexOf(creature)));
        // Nothing is left to follow, so the creature goes back to its waypoints.
        decideAction(move, messages);
      }

      else
      {
        // Any shape but 0 keeps the remembered target and does nothing this tick. Shape 0 keeps
        // chasing while moveTowards succeeds.
        if (shape != 0
            || moveTowards(creature, move.point.subX, move.point.subY, creature.target.subX, creature.target.subY, messages))
        { return; }

        creature.target = null;
        messages.add(new ChangeEvent((byte)12, GameDataLoader.getNpcs().indexOf(creature)));
        decideAction(move, messages);
      }
    }
    else
    {
      decideAction(move, messages);
    }
  }
}
