/*
 * Contract for holders of attached items, which callers can add, remove and list.
 */
package unnamed;

public interface Attachable
{
  public abstract void attach(Item item);
  public abstract void detach(Item item);
  public abstract ObjectList getAttached();
}
