package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A kind and the items belonging to it, loaded from a stream.
 */
public final class ItemSet {
    public byte kind;
    public Item[] entries;

    
    public ItemSet( DataInputStream dis, ObjectList items) throws IOException {
        this.kind = dis.readByte();
        // The count is a signed byte, so at most 127 entries. A negative count throws
        // NegativeArraySizeException.
        this.entries = new Item[ dis.readByte() ];
        for( byte i = 0; i < entries.length; i ++) {
            short index = dis.readShort();
            entries[i] = (Item)items.getAt( index);
        }
    }
}
