/*
 * Stores a tile position, a layer and a variant, built from a stream, a colon-and-underscore
 * string, another Location or four values. equals compares all four fields, toKey joins them with
 * underscores, and frameFor maps a layer and variant pair to a frame number.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class Location{

	public short tileX;
	private short tileY;
	public byte layer;
	private byte variant;
	
	/**
	 * Layer 4 gives 48 for any variant; otherwise the variant picks a group and the layer picks
	 * the value, so frameFor(2, 4) returns 46 and frameFor(0, 6) returns 39. Layers outside 0 to 3
	 * or variants outside 0 to 7 reach the exception.
	 */
	public static byte frameFor(
		final byte layer,
		byte variant
	){
		if(layer == 4){
			return 48;
		}
		switch(variant){

			case 1:
			case 2:
			case 3:
				switch(layer){
					case 0:
						switch(variant){
							case 1:
								return 73;
							case 2:
								return 36;
							case 3:
								return 74;
						}
						return 36;
					case 3:
						return 32;
					case 2:
						return 44;
					case 1:
						return 40;
				}
				break;
			case 0:
				switch(layer){
					case 0:
						return 37;
					case 3:
						return 33;
					case 2:
						return 45;
					case 1:
						return 41;
				}
				break;
			case 4:
				switch(layer){
					case 0:
						return 38;
					case 3:
						return 34;
					case 2:
						return 46;
					case 1:
						return 42;
				}
				break;
			case 5:
			case 6:
			case 7:
				switch(layer){
					case 0:
						switch(variant){
							case 5:
								return 75;
							case 6:
								return 39;
							case 7:
								return 76;
						}
						return 35;
					case 3:
						return 35;
					case 2:
						return 47;
					case 1:
						return 43;
				}
		}
		throw new RuntimeException(
			"Could not interpret "
		);
	}

	public Location(final Location l){
		
		this(l.tileX, l.tileY, l.layer, l.variant);
	}
	
	public Location(
		short x, short y,
		byte type, byte zone
	){
		this.tileX = x;
		this.tileY = y;
		this.layer = type;
		this.variant = zone;
	}
	
	
	public Location(
		final DataInputStream stream
	) throws IOException{
		
		this.tileX = stream.readShort();
		this.tileY = stream.readShort();
		this.layer = stream.readByte();
		this.variant = stream.readByte();
	}
	
	
	/**
	 * Starts just after the first colon, or at index 0 if there is none, and reads four fields,
	 * each ending at the nearer of the next underscore or greater-than sign; "a:3_4_0_1>" gives
	 * tileX 3, tileY 4, layer 0, variant 1. The fourth field must be closed by a greater-than
	 * sign, so a toKey string needs one appended first.
	 */
	public Location(
		final String from
	){
		int a = from.indexOf(":") + 1;
		for(int i = 0; i < 4; i++){
			int b = from.indexOf(
				"_", a
			);
			int c = from.indexOf(
				">", a
			);
			if(b != -1){
				c = Math.min(b, c);
			}
			switch(i){
				case 0:
					this.tileX = Short.parseShort(
						from.substring(a, c)
					);
					break;
				case 1:
					this.tileY = Short.parseShort(
						from.substring(a, c)
					);
					break;
				case 2:
					this.layer = Byte.parseByte(
						from.substring(a, c)
					);
					break;
				case 3:
					this.variant = Byte.parseByte(
						from.substring(a, c)
					);
					break;
			}
			a = c + 1;
		}
	}

	
	public final boolean equals(final Object other){
		
		if(other instanceof Location){
			final Location l = (Location)other;
			if(
				this.tileX == l.tileX
				&& this.tileY == l.tileY
				&& this.layer == l.layer
				&& this.variant == l.variant
			){
				return true;
			}
			return false;
		}
		return super.equals(other);
	}
	
	
	/**
	 * Variant is left out of the sum, which still agrees with equals because equal locations share
	 * all three summed fields.
	 */
	public final int hashCode(){
		
		return new Integer(
			this.tileX + this.tileY + this.layer
		).hashCode();
	}
	
	public final String toKey(){
		
		return new StringBuffer()
			.append(this.tileX)
			.append("_")
			.append(this.tileY)
			.append("_")
			.append(this.layer)
			.append("_")
			.append(this.variant)
		.toString();
	}

}
