/*
 * Array-backed list in which size counts the used prefix of items. When an add finds the array
 * full, capacity grows by the fixed growth step. ObjectMap keeps two of these lists index-aligned
 * and relies on indexOf and removeAt.
 */
package unnamed;

/**
 * A simple list for objects.
 */
public class ObjectList {
    public Object[] items;
    public short size = 0;
    private short growth;

    public ObjectList() {
        this( 5, 5);
    }

    public ObjectList( int initialSize, int growth) {
        this.growth = (short)growth;
        this.items = new Object[ initialSize];
    }

    public final Object getAt( int index) {
        // Checks against capacity, not size, so an index in the unused tail returns null, just
        // like one outside the array.
        if ( index < 0 || index >= items.length) {
            return null;
        }
        return this.items[ index];
    }

    public final void add( Object item) {
        // With the default 5 and 5, the sixth add copies everything into a ten-slot array.
        if ( size == items.length) {
            Object[] newItems = new Object[ items.length + growth];
            System.arraycopy( items, 0, newItems, 0, items.length);
            items = newItems;
        }
        items[ size] = item;
        size ++;
    }

    public final short indexOf( Object item) {
        for( short i = 0; i < size; i++) {
            // Calls the stored element's equals, so matching is by value (Rect compares
            // coordinates), and the first match wins.
            if ( items[i].equals( item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * index must lie in 0..size-1. The tail shifts left one place and the freed last slot is
     * nulled.
     */
    public final void removeAt( int index) {
        for( int i = index + 1; i < size; i++) {
            items[i - 1] = items[i];
        }
        items[ size - 1] = null;
        size--;
    }

    public final void remove( Object element) {
        short index;
        if ( ( index = indexOf( element)) != -1) {
            removeAt( index);
        }
    }

    public final void clear() {
        for( int i = 0; i < size; i ++) {
            items[i] = null;
        }
        size = 0;
    }

    public final void addAll( ObjectList otherList) {
        for( short i = 0; i < otherList.size; i++) {
            this.add( otherList.getAt( i));
        }
    }
}
