package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads its fields in stream order, then registers itself in its owner room's grid.
 */
public final class ItemPart {
    public short slot;
    public short variant;
    public Room owner;
    public byte[] data;

    public byte state;
    public byte altState;
    public byte bonusA = 0;
    public byte bonusB = 0; 

    public byte limitA = 32;
    public byte limitB = 32;
    
    public ItemPart( DataInputStream dis, ObjectList mapParts) throws IOException {
        this.slot = dis.readShort();
        this.variant = dis.readShort();
        this.owner = (Room)mapParts.getAt( dis.readShort());
        byte size = dis.readByte();
        // The size is a signed byte, so the data holds at most 127 bytes.
        this.data = new byte[ size];
        for( byte i = 0; i < size; i ++) {
            this.data[i] = dis.readByte();
        }
        this.state = dis.readByte();
        this.altState = dis.readByte(); 
        this.bonusA = dis.readByte();
        this.bonusB = dis.readByte();
        this.limitA = dis.readByte();
        this.limitB = dis.readByte();
        
        // Each slot/variant cell of a room takes one part. A second part for the same cell throws.
        if ( owner.grid[ slot][ variant] != null) {
            throw new RuntimeException("The part " + slot + "/" + variant + " of " + owner + " is already set!");
        }
        owner.grid[ slot][ variant] = this;
    }
    
    public final boolean isReady() {
        // && binds before ||, so this reads as state 1, or state 2 while owner.state equals
        // owner.maxLevel.
        if ( this.state == 1 || this.state == 2 && this.owner.state == this.owner.maxLevel) {
            return true;
        }
        return false;
    }
    
    
    public final boolean isAltReady() {
        if ( this.altState == 1 || this.altState == 2 && this.owner.state == this.owner.maxLevel) {
            return true;
        }
        return false;
    }
    
    
    public final String toString() {
        return "<Part " + slot + "/" + variant + ">";
    }
}
