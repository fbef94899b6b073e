package unnamed;

/**
 * The defence and armour values of a combatant, as read by Item.resolveHit.
 */
public final class Stats {
    public byte defence;
    public byte armour;

    public Stats( int defence, int armour) {
        this.defence = (byte)defence;
        this.armour = (byte)armour;
    }
}
