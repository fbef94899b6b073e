/*
 * Records one game-state change as a numeric type code plus whichever position, room, item, group,
 * anchor, stack or quest fields that code uses. Events are either built in code, where every
 * convenience constructor except the type-only one delegates to the twelve-argument one, or read
 * from a stream, where the code decides which fields follow. isInverseOf and merge compare a new
 * event with an existing one to find matching pairs or fold two into one. The getters turn stored
 * indexes into items, creatures, targets and text through GameDataLoader and TextTable.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * An Event to store information about things that change while playing the game.
 */
public final class ChangeEvent {
    /**
     * Type 0 with a null position and target and every numeric field at -1, the same filler the
     * delegating constructors put in unused fields.
     */
    public static final ChangeEvent EMPTY = new ChangeEvent( (byte)0, null, null, -1, -1, -1, -1, -1, -1, -1, -1, -1);
    
    
    public byte type;
    public Rect position;
    
    public Room target;
    
    public byte amount;
    
    public short index;
    public short groupId;
    
    public short anchorX;
    public short anchorY;
    
    
    public byte stackCount;
    
    public byte subtype;
    
    public short questIndex;
    
    /**
     * Accepts exactly ten codes: 2, 3, 4, 5, 6, 8, 9, 11, 13 and 15. Codes 1 and 12, which merge
     * or the loader still handle, return false, as does any other code.
     */
    public static boolean isTrackable( ChangeEvent change) {
        if ( change.type == 3 || change.type == 4 || change.type == 2 || change.type == 5
        || change.type == 15 || change.type == 6 || change.type == 8 || change.type == 9 || change.type == 13 || change.type == 11) {
            return true;
        }
        return false;
    }
    
    
    /**
     * Unlike the other constructors, this one leaves position and target null and every numeric
     * field at Java's default 0, not -1.
     */
    public ChangeEvent( byte type) {
        this.type = type;
    }
    



    /**
     * Tile coordinates become the Rect's sub pair, and its main pair is set to -1. The two Room
     * overloads differ only in a byte or short last argument, so the argument's static type
     * decides whether it becomes subtype or index.
     */
    public ChangeEvent( byte type, int tileX, int tileY, Room target, byte subtype) {
        this( type, new Rect( tileX, tileY), target, -1, -1, -1, -1, -1, subtype, -1, -1, -1);
    }


    public ChangeEvent( byte type, int tileX, int tileY, Room target, short index) {
        this( type, new Rect( tileX, tileY), target, -1, index, -1, -1, -1, -1, -1, -1, -1);
    }

    public ChangeEvent( byte type, int tileX, int tileY, byte amount, short groupId, int anchorX, int anchorY, byte subtype) {
        this( type, new Rect( tileX, tileY), null, amount, -1, groupId, anchorX, anchorY, subtype, -1, -1, -1);
    }


    public ChangeEvent( byte type, int tileX, int tileY, short groupId, byte stackCount) {
        this( type, new Rect( tileX, tileY), null, -1, -1, groupId, -1, -1, -1, stackCount, -1, -1);
    }
    
    public ChangeEvent( byte type, Rect position, short groupId) {
        this( type, position, null, -1, -1, groupId, -1, -1, -1, -1, -1, -1);
    }
    

    public ChangeEvent( byte type, short groupId) {
        this( type, new Rect( -1, -1), null, -1, -1, groupId, -1, -1, -1, -1, -1, -1);
    }
    
    public ChangeEvent( byte type, int x, int y, byte stackCount) {
        this( type, new Rect( x, y), null, -1, -1, -1, -1, -1, -1, stackCount, -1, -1);
    }
    
    
    public ChangeEvent( byte type, int x, int y, short questIndex, short descIndex) {
        this( type, new Rect( x, y), null, -1, -1, -1, -1, -1, -1, -1, questIndex, descIndex);
    }
    
    /**
     * Each int is narrowed: amount, subType and stackCount to byte, the rest to short.
     * Out-of-range values wrap, so an amount of 200 is stored as -56, while the -1 filler survives
     * both casts unchanged.
     */
    public ChangeEvent( 
      byte type, Rect position, Room target, 
      int amount, int index, int groupId, 
      int anchorX, int anchorY, 
      int subType, int stackCount, 
      int questIndex, int descIndex) {
        this.type = type;
        this.position = position;
        
        this.target = target;
        
        this.amount = (byte)amount;
        this.index = (short)index;
        this.groupId = (short)groupId;
        
        this.anchorX = (short)anchorX;
        this.anchorY = (short)anchorY;
        
        this.subtype = (byte)subType;
        this.stackCount = (byte)stackCount;
        
        this.questIndex = (short)questIndex;
        this.descIndex = (short)descIndex;
    }
    
    // for loading
    public ChangeEvent( DataInputStream dis, byte type) throws IOException {
        this.type = type;
        // Arguments are evaluated left to right, so the four shorts fill mainX, mainY, subX and
        // subY in stream order. The next short indexes the loader's map parts.
        position = new Rect( dis.readShort(), dis.readShort(), dis.readShort(), dis.readShort());
        
        target = (Room)GameDataLoader.getMapParts().getAt( dis.readShort() ); 
        
        
        
        // The code decides which fields follow; type 5, for example, reads three shorts and then
        // two bytes. Fields that are not read keep 0 rather than the -1 filler, and any unlisted
        // code, including 1, throws.
        switch( type) {
            case 2:
                this.subtype = dis.readByte();
                break;
                
            case 3:
            case 4:
                this.index = dis.readShort();
                break;
                
            case 5:
                this.groupId = dis.readShort();
                this.anchorX = dis.readShort();
                this.anchorY = dis.readShort();
                this.amount = dis.readByte();
                this.subtype = dis.readByte();
                break;
                
            case 6:
                this.groupId = dis.readShort();
                this.stackCount = dis.readByte();
                break;
                
            case 8:
            case 9:
                this.questIndex = dis.readShort();
                break;
                
            case 11:
            case 12:
            case 13:
                this.groupId = dis.readShort();
                break;
                
            case 15:
                this.groupId = dis.readShort();
                this.amount = dis.readByte();
                break;
           
            default:
                throw new RuntimeException( "Could not interpret ChangeEventType " + type);
        }
    }
    
    
    
    public final boolean isInverseOf( ChangeEvent change) {
        // check target frame
        if ( ( change.target == null && target != null) || ( target == null && change.target != null)) {
            return false;
        }
        if ( change.target != null && target != null && change.target.type != target.type) {
            return false;
        }
        
        
        
        // Codes 3 and 4 pair with each other when index and sub coordinates match: a 3 for index 7
        // at (4,5) against a 4 for index 7 at (4,5) gives true. A 12 pairs with an 11 of the same
        // groupId, but an 11 checked against a 12 gives false.
        switch( type) {
            case 3:
                if ( change.type == 4 && change.index == index && change.position.subX == position.subX && change.position.subY == position.subY) {
                    return true;
                }
                break;
            case 4:
                if ( change.type == 3 && change.index == index && change.position.subX == position.subX && change.position.subY == position.subY) {
                    return true;
                }
                break;
            case 8:
                // An 8 met by an 8 or 9 for the same questIndex throws instead of returning.
                if ( ( change.type == 9 || change.type == 8) && questIndex == change.questIndex) {
                    throw new RuntimeException("Invalid state: added a quest which i had already removed!");
                }
                break;
            case 12:
                if ( change.type == 11 && groupId == change.groupId) {
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }
    
    
    /**
     * Returns true when change can be absorbed into this event. Only codes 5 and 6 update this
     * event's own fields, and a false result leaves both events untouched.
     */
    public final boolean merge( ChangeEvent change) {
        switch( type) {
            case 1:
                if ( change.type == 1) {
                    return true;
                }
                break;
                
            case 2:
                if ( change.type == 2 && change.position.subX == position.subX && change.position.subY == position.subY && target == change.target) {
                    return true;
                }
                break;
            
            case 5:
                // A later 5 for the same group that starts at this anchor moves the anchor on:
                // anchor (2,3) with change position (2,3) and change anchor (4,3) leaves this
                // anchor at (4,3). A 15 for the same group is absorbed with no change.
                if ( change.type == 5 && change.groupId == groupId && change.position.subX == anchorX && change.position.subY == anchorY) {
                    anchorX = change.anchorX;
                    anchorY = change.anchorY;
                    return true;
                } 
                
                if ( change.type == 15 && change.groupId == groupId) {
                    return true;
                }
                break;
                
            case 6:
                if ( change.type == 6 && change.groupId == groupId) {
                    // Byte compound addition wraps silently, so stack counts of 100 and 100 sum to
                    // -56.
                    stackCount += change.stackCount;
                    return true;
                }
                break;
                
            case 9:
                // A 9 absorbs an 8 for the same quest, while an 8 absorbs nothing here.
                if ( change.type == 8 && questIndex == change.questIndex) {
                    return true;
                }
                break;
                
            case 11:
                if ( change.type == 11 && groupId == change.groupId) {
                    return true;
                }
                break;
                
            case 13:
                if ( change.type == 13 && groupId == change.groupId) {
                    return true;
                }
                break;
                
            case 15:
                if ( change.type == 15 && change.groupId == groupId) {
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }



    /**
     * With no room set, the tile is looked up at the sub coordinates, so position must be non-null
     * in that case.
     */
    public final Attachable resolveTarget( GameMap map) {
        if ( this.target != null) {
            return this.target;
        }
        return map.getTile( position.subX, position.subY);
    }
    
    
    public final Item getItem() {
        return (Item)GameDataLoader.getItems().getAt( this.index);
    }
    
    /**
     * groupId doubles as an index into the loader's NPC list.
     */
    public final Creature getChar() {
        return (Creature)GameDataLoader.getNpcs().getAt( groupId);
    }
    
    /**
     * questIndex doubles as a text index, and the -1 filler falls outside the range that
     * TextTable.getString accepts.
     */
    public final String getName() {
        return TextTable.getString( questIndex);
    }
    
    public final String getDescription() {
        // descIndex is filled only by the constructors that take it.
        return TextTable.getString( descIndex);
    }
    
    
    /**
     * Loaded and type-only events keep 0 here, so getDescription returns the table's first string
     * whenever strings exist, not the out-of-range fallback.
     */
    private short descIndex;
}
