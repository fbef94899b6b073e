/*
 * Defines a room read from a stream: per-level names and locations, a grid of item parts, an
 * optional item container and a growable event array. Container rooms keep attached items in a
 * private list, and event lookups delegate to Event.filterEvents.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * This is a room defintion
 * 
 *
 */
public final class Room implements Attachable{

	public short[] nameIds;
	public Location[] locations;
	public byte
		type,
		state = 0,
		maxLevel = 0;

	public ItemPart[][] grid;
	public Event[] events = new Event[0];
	public boolean isContainer = false;
	
	private ObjectList items = new ObjectList();
	
	

	
	public Room(
		final DataInputStream stream,
		final ObjectMap rooms,
		final ObjectList allItems,
		final ObjectReader reader
	) throws IOException{

		this.type = stream.readByte();
		this.state = stream.readByte();
		this.maxLevel = stream.readByte();
		// Java evaluates dimensions left to right, so the first byte is the row count and the
		// second the column count.
		this.grid = new ItemPart[stream.readByte()][stream.readByte()];

		// One name id and location per level from 0 to maxLevel, so maxLevel 2 reads three pairs.
		this.nameIds = new short[this.maxLevel + 1];
		this.locations = new Location[this.maxLevel + 1];
		for(byte level = 0; level <= this.maxLevel; level++){
			this.nameIds[level] = stream.readShort();
			this.locations[level] = ObjectReader.readLocation(stream);
		}
		short size = stream.readShort();
		for(int i = 0; i < size; i++){
			final Short id = new Short(
				stream.readShort()
			);
			rooms.put(this, id);
		}
		// isContainer must be set before attach is called, or attach throws.
		this.isContainer = stream.readBoolean();
		if(this.isContainer){

			size = stream.readShort();
			for(short c = 0; c < size; c++){

				final Item item = (Item)allItems.getAt(stream.readShort());
				((Attachable)this).attach(item);
			}
		}
	}

	

	
	public final String getName(final byte level){

		return TextTable.getString(
			this.nameIds[level]
		);
	}
	
	
	
	public final byte getRowCount(){
		return (byte)this.grid.length;
	}
	
	public final byte getColumnCount(){
		// Reads the first row, so a grid with zero rows throws ArrayIndexOutOfBoundsException.
		return (byte)this.grid[0].length;
	}

	
	
	/* ############# Implements Attachable ############# */
	/**
	 * Attaches an item; only allowed when the room is an item container.
	 */
	public final void attach(final Item p){
		
		if(this.isContainer){
			this.items.add(p);
		}
		else{
			throw new RuntimeException(
				"This object is no item-container!"
			);
		}
	}

	public final void detach(final Item p){
		
		if(this.isContainer){
			this.items.remove(p);
		}
		else{
			throw new RuntimeException(
				"This object is no item-container!"
			);
		}
	}

	public final ObjectList getAttached(){
		return this.items;
	}
	
	
	/**
	 * A null item makes filterEvents match on category alone.
	 */
	public final ObjectList getEventsAt(final byte direction){
		return this.findEvents(direction, null);
	}
	
	public final ObjectList findEvents(
		byte eventType,
		final Item with
	){
		return Event.filterEvents(this.events, eventType, with);
	}
	
	/**
	 * Copies into an array one longer, keeping existing order and putting the new event last.
	 */
	public final void addEvent(final Event event) {

		final Event[] events = new Event[this.events.length + 1];
		System.arraycopy(
			this.events, 0, events, 0,
			this.events.length
		);
		events[events.length - 1] = event;
		this.events = events;
	}

}
