/*
 * Holds one event read from a stream: a target item set, a text id, a category byte, a condition
 * list and an ordered action array. Rooms select events with filterEvents; execute runs every
 * action only when all conditions hold, and emitCommands passes the same origin to each action.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * An event consisting of a condition and a set of <Action>s
 * that are executed when the condition is satisfied.
 *
 */
public final class Event{
	
    public ConditionList
		condition;
    public byte category = 1;
    public Action[] actions = new Action[0];
    public short textId;
    public ItemSet target;

    
    /**
     * Returns matches in array order, and an empty list for a null array. A null item matches
     * every event; otherwise the item must be one of the target entries by reference.
     */
    public static final ObjectList filterEvents(final Event[] events, final byte category, final Item with){

    	final ObjectList list = new ObjectList();
    	if(events != null){
    		for(short i = 0; i < events.length; i++){
    			final Event event = events[i];
    			boolean found = false;
    			if(with == null){
    				found = true;
    			}
    			else{
    				for(int j = 0; j < event.target.entries.length && !found; j++){
    					if(event.target.entries[j] == with){
    						found = true;
    					}
    				}
    			}
    			// The category argument is compared with target.kind, not with the category field.
    			if(event.target.kind == category && found){
    				list.add(event);
    			}
    		}
    	}
        return list;
    }

    

    
	
    
    public Event(
    	final DataInputStream stream,
    	final ObjectList mapParts,
    	final ObjectList items,
    	final ObjectList npcs,
    	final ObjectReader loader
    ) throws IOException{

    	// Stream order: item set, text id, category, conditions, action count, then that many
    	// actions.
    	target = ObjectReader.readItemSet(stream, items);
        this.textId = stream.readShort();
        this.category = stream.readByte();
        this.condition = ObjectReader.readConditions(
        	stream,
        	mapParts, items, npcs,
        	loader
        );
        this.actions = new Action[stream.readShort()];
        for(short i = 0; i < this.actions.length; i++){
        	this.actions[i] = ObjectReader.readAction(stream, mapParts, loader);
        }
    }
	

    /**
     * Executes all actions if the condition is satisfied.
     *
     * @return true if the actions were executed
     */
    public final boolean execute(final Game game) throws Exception{
    	
    	// An exception from an action propagates and skips the remaining actions.
    	if(this.condition.allSatisfied()){
    		for(short i = 0; i < this.actions.length; i++){
    			this.actions[i].execute(game);
    		}
    		return true;
    	}
    	return false;
    }
    

    
    public final String getText(){
		return TextTable.getString(
			this.textId
		);
    }
    
    public final void emitCommands(
    	final AeList commands,
    	final int originX, final int originY
    ){
        for(short i = 0; i < this.actions.length; i++){
        	this.actions[i].emitCommands(commands, originX, originY);
        }
    }
}
