package unnamed;

/**
 * A pair of text ids, as read by ObjectReader.readNamePair.
 */
public interface ActionEntry
{
  public abstract String getFirstText();
  public abstract String getSecondText();
}
