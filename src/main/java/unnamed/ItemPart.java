package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads its fields in stream order, then registers itself in its owner room's grid.
 */
public final class ItemPart {
    public short offsetX;
    public short offsetY;
    public Room owner;
    public byte[] layers;

    public byte walkState;
    public byte sightState;
    public byte freeX = 0;
    public byte freeY = 0; 

    public byte freeWidth = 32;
    public byte freeHeight = 32;
    
    public ItemPart( DataInputStream dis, ObjectList mapParts) throws IOException {
        this.offsetX = dis.readShort();
        this.offsetY = dis.readShort();
        this.owner = (Room)mapParts.getAt( dis.readShort());
        byte size = dis.readByte();
        // The size is a signed byte, so layers holds at most 127 entries.
        this.layers = new byte[ size];
        for( byte i = 0; i < size; i ++) {
            this.layers[i] = dis.readByte();
        }
        this.walkState = dis.readByte();
        this.sightState = dis.readByte(); 
        this.freeX = dis.readByte();
        this.freeY = dis.readByte();
        this.freeWidth = dis.readByte();
        this.freeHeight = dis.readByte();
        
        // Each offset cell of a room takes one part. A second part for the same cell throws.
        if ( owner.grid[ offsetX][ offsetY] != null) {
            throw new RuntimeException("The part " + offsetX + "/" + offsetY + " of " + owner + " is already set!");
        }
        owner.grid[ offsetX][ offsetY] = this;
    }
    
    public final boolean isWalkable() {
        // && binds before ||, so this reads as state 1, or state 2 while owner.state equals
        // owner.maxLevel.
        if ( this.walkState == 1 || this.walkState == 2 && this.owner.state == this.owner.maxLevel) {
            return true;
        }
        return false;
    }
    
    
    public final boolean isSeeThrough() {
        if ( this.sightState == 1 || this.sightState == 2 && this.owner.state == this.owner.maxLevel) {
            return true;
        }
        return false;
    }
    
    
    public final String toString() {
        return "<Part " + offsetX + "/" + offsetY + ">";
    }
}
