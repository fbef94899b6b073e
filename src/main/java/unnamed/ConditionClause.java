/*
 * Reads one condition from a data stream and evaluates it later against live game state. The
 * constructor reads a negation flag and a type byte, then reads fields for that type, turning
 * stored shorts into objects by index in the lists passed in. isSatisfied works out the raw test
 * for the type and inverts it when negated. Type 0 checks that an item is held, type 1 compares a
 * room's state and type 2 compares a creature's state.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class ConditionClause{

	// Various types of conditionClause
	public byte type;
	public boolean negated;
	public Item item=null;
	public Attachable holder=null;
	public Room flagHolder;
	public byte flagValue;
	public Creature stateHolder;
	public byte stateValue;

	public ConditionClause(DataInputStream dis,
						   ObjectList mapParts,
						   ObjectList items,
						   ObjectList npcs)
		throws IOException{

		// Read in data
		negated=(dis.readBoolean());
		type=dis.readByte();
		// Load the data
		switch(type){

			// Item held
			case 0:
				// The item index comes first, then the holder index; a holder index of -1 leaves
				// holder null, and isSatisfied then looks for the item on the player.
				item=(Item)
					items.getAt(dis.readShort());
				short i=dis.readShort();
				if(i!=-1) holder=(Attachable)mapParts.getAt(i);
				break;
			// Segment Flag
			case 1:
				// The value byte is read before the room index, so this order must match the
				// stream layout.
				flagValue=dis.readByte();
				flagHolder=(Room)
					mapParts.getAt(dis.readShort());
				break;
			// Creature State
			case 2:
				stateValue=dis.readByte();
				stateHolder=(Creature)
					npcs.getAt(dis.readShort());
					break;
			// An unknown type stops loading with a RuntimeException, and the stream is left
			// partway through the record.
			default: throw new RuntimeException("Could not load conditionClause-type "+type);
		}
	}

	public final boolean isSatisfied(){

		// Evaluate the clause, then apply the negation
		boolean flag=false;
		switch(type){
			case 1:
				// The flag value is compared against the room's state.
				flag=(flagHolder.state==flagValue); break;
			case 2:
				flag=(stateHolder.state==stateValue); break;
			case 0:
				// Attachments are compared by reference, so only the same Item instance counts as
				// held.
				if(holder!=null){
					ObjectList gms=holder.getAttached();
					for(short c=0; c<gms.size; c++){
						if( gms.getAt(c)==item)
							flag=true;
					}
				}
				else{
					Player2 player=Renderer.game.player;
					if( player.hasItem(item) ) flag=true;

				}
				break;
			default:throw new RuntimeException(
				"Could not interpret condition-type "+type);
		}
		// Negation is applied last: a negated type 1 clause whose room state and flagValue are
		// both 3 returns false.
		return (negated?!flag:flag);
	}
}
