/*
 * Models one map tile as a stack of ItemParts, with an optional standing unit and a list of
 * attached items. Walkability, see-through state, free area and active state are each combined
 * across all parts. The attached list is created on the first attach and dropped when it empties.
 * getAttached returns a new empty list in that case instead of null.
 */
package unnamed;

public final class Equipment
implements Attachable {
  public ItemPart[] parts;
  public Character unit = null;
  private ObjectList attached = null;

  public Equipment(ItemPart[] parts) {
    this.parts = parts;
  }

  public final void attach(Item item) {
    if (attached == null) { attached = new ObjectList(1, 1); }
    attached.add(item);
  }

  public final void detach(Item item) {
    if (attached == null) { return; }
    attached.remove(item);
    // Dropping the empty list sends count and getAttached back to their null paths.
    if (attached.size == 0) { attached = null; }
  }

  public final short count() {
    if (attached == null) { return 0; }
    return attached.size;
  }

  public final ObjectList getAttached() {
    if (attached == null) { return new ObjectList(0, 1); }
    return attached;
  }

  public final boolean isWalkable() {
    // Never walkable while a unit has a facing other than 1. Null parts are skipped, and no parts
    // means walkable.
    if (unit != null && unit.facing != 1) { return false; }

    boolean ready = true;
    for (byte index = 0; index < parts.length; index++) {
      if (parts[index] == null) { continue; }
      ready = ready && parts[index].isWalkable();
    }

    return ready;
  }

  /**
   * Unlike isWalkable, this ignores the unit and does not skip null parts.
   */
  public final boolean isSeeThrough() {
    boolean ready = true;
    for (int index = parts.length - 1; index >= 0; index--) {
      ready = ready && parts[index].isSeeThrough();
    }
    return ready;
  }

  /**
   * Takes the smallest value of each field across the parts. With no parts it returns 127, 127 and
   * the full tile size.
   */
  public final byte[] freeArea() {
    byte freeX = 127;
    byte freeY = 127;
    byte freeWidth = Renderer.tileWidth;
    byte freeHeight = Renderer.tileHeight;

    for (byte index = 0; index < parts.length; index++) {
      if (parts[index].freeX < freeX) { freeX = parts[index].freeX; }
      if (parts[index].freeY < freeY) { freeY = parts[index].freeY; }
      if (parts[index].freeWidth < freeWidth) { freeWidth = parts[index].freeWidth; }
      if (parts[index].freeHeight < freeHeight) { freeHeight = parts[index].freeHeight; }
    }

    return new byte[] {freeX, freeY, freeWidth, freeHeight};
  }

  public final boolean hasActive() {
    ItemPart part;
    for (int index = parts.length - 1; index >= 0; index--) {
      part = parts[index];
      // Each part is checked at its own room's state.
      if (part.layers[part.owner.state] == 1) { return true; }
    }
    return false;
  }
}
