/*
 * Holds two coordinate pairs, main and sub, as shorts, so int inputs are narrowed: 40000 is stored
 * as -25536. Only the main pair forms the key string, while equals compares all four values.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class Rect {
    public short mainX;
    public short mainY;
    public short subX;
    public short subY;

	
	public Rect( Rect rect) {
		this( rect.mainX, rect.mainY, rect.subX, rect.subY);
	}
	
	
    /**
     * Leaves the main pair at -1, the form ChangeEvent uses for tile positions.
     */
    public Rect( int subX, int subY) {
        this( -1, -1, subX, subY);
    }
    
    public Rect( int mainX, int mainY, int subX, int subY) {
        this.mainX = (short)mainX;
        this.mainY = (short)mainY;
        this.subX = (short)subX;
        this.subY = (short)subY;
    }
    
	public Rect( DataInputStream dis) throws IOException {
		// Arguments are evaluated left to right, so the stream supplies mainX, mainY, subX and
		// subY in that order.
		this( dis.readShort(), dis.readShort(), dis.readShort(), dis.readShort());
	}
	
	
	public final String toKeyString() {
		return "" + mainX + "." + mainY;
	}
	
	public final void copyFrom( Rect rect) {
		set( rect.mainX, rect.mainY, rect.subX, rect.subY);
	}
	
	
    public final void set( int mainX, int mainY, int subX, int subY) {
        this.mainX = (short)mainX;
        this.mainY = (short)mainY;
        this.subX = (short)subX;
        this.subY = (short)subY;
    }
    
    
    public final boolean equals( Object o) {
        // The argument must be a non-null Rect, or the cast or field access fails.
        Rect otherRect = (Rect)o;
        if ( mainX == otherRect.mainX && mainY == otherRect.mainY && subX == otherRect.subX && subY == otherRect.subY) {
            return true;
        }
        return false;
    }
    
    
    public final void setSubX( int subX) {
        this.subX = (short)subX;
    }
    
     public final void setSubY( int subY) {
        this.subY = (short)subY;
    }
}
