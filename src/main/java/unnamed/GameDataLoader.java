/*
 * Reads game data from a classpath resource into static lists of rooms (mapParts), map elements,
 * items and npcs, plus an image index. loadData opens the resource, builds an ObjectReader with
 * the game, hands the stream to ObjectReader.readMap and always closes the stream. Each section
 * loader reads a short count, then that many records, then a UTF marker that must match exactly or
 * a RuntimeException is thrown. The lists are static and shared, so readPart and readEvent resolve
 * references against whatever earlier sections have already loaded.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class GameDataLoader{

	/**
	 * Each loader clears only its own list, so items and npcs keep their contents across loadMap
	 * calls.
	 */
	private static ObjectList mapParts=new ObjectList(),
							  mapElements=new ObjectList(),
							  items=new ObjectList(),
							  npcs=new ObjectList();
	/**
	 * Maps a location to a short[3] of one short and two bytes widened to short.
	 */
	public static ObjectMap
		imageIndex=new ObjectMap();
	public static GameMap loadData(String fileName, Game game)
		throws IOException {
		// The leading slash makes getResourceAsStream resolve the name from the classpath root.
		fileName="/"+fileName;

		// Load the Data
		DataInputStream dis=new DataInputStream(
			new GameDataLoader().getClass().getResourceAsStream(fileName));
		new ObjectReader(game);
		// Load the maps
		GameMap map;
		// The finally block closes the stream even when readMap throws.
		try{
			map=ObjectReader.readMap(dis, items, npcs);
		}
		finally{
			dis.close();
		}

		return map;
	}

	public static void loadMap(DataInputStream dis,
							   ObjectMap actionGroupHolderList,
							   ObjectReader reader)
		throws IOException {
		// Clearing first keeps indices from an earlier map from mixing with the new ones.
		mapParts.clear();
		mapElements.clear();

		// Read in the map parts
		short size=dis.readShort();
		// Map parts must be read before map elements because readPart resolves its references
		// against mapParts.
		for(int i=0;i<size;i++)
			mapParts.add(
				ObjectReader.readRoom(dis, actionGroupHolderList, items, reader));

		String test;
		// The marker confirms the stream is aligned before map elements are read.
		if( !(test=dis.readUTF()).equals("***MAP_ELEMENTS***"))
			throw new RuntimeException(
				"Check code is not as expected. It should be "+
				"'***MAP_ELEMENTS***'"+
				" but it is '"+test+"'!");
		else System.out.println("Check for '***MAP_ELEMENTS***' passed.");

		// Read in the map elements
		size=dis.readShort();
		// Elements are resolved against the rooms that were just read.
		for(int i=0;i<size;i++)
			mapElements.add(ObjectReader.readPart(dis, mapParts));

		if( !(test=dis.readUTF()).equals("***MAP_ELEMENT_PARTS***"))
			throw new RuntimeException(
				"Check code '"+test+" is not as expected. It should be "+
				"***MAP_ELEMENT_PARTS***");
		else System.out.println("Check for ***MAP_ELEMENT_PARTS*** passed.");

	}
	public static ObjectList getMapParts(){return mapParts;}
	public static ObjectList getMapElements(){return mapElements;}
	public static ObjectList getItems(){return items;}
	public static ObjectList getNpcs(){return npcs;}

	public static void loadItems(DataInputStream dis,
								 ObjectMap actionGroupHolderList,
								 ObjectReader reader)
		throws IOException{
		items.clear();

		short size=dis.readShort();
		for(short i=0; i< size; i++)
			items.add(ObjectReader.readItem(dis, actionGroupHolderList, reader));

		// Check that the loading of this data should continue
		if( !dis.readUTF().equals("***ITEMS***"))
			throw new RuntimeException(
				"Expected '***ITEMS***' to load.");
	}

	public static void loadActionGroups(DataInputStream dis,
										ObjectMap actionGroupHolderList,
										ObjectReader reader)
		throws IOException{
		// So we can compare we load them before we add them
		ObjectList actnGrps=new ObjectList();
		// A count of zero or less reads no records and goes straight to the marker.
		short size=dis.readShort();
		for(short i=0; i< size; i++)
			actnGrps.add(ObjectReader.readEvent(dis, mapParts, items, npcs, reader));

		// Check that the loading of this data should continue
		String test;
		// The marker must match exactly, including the doubled S.
		if( !(test=dis.readUTF()).equals("***ACTIONGROUPSS***"))
			throw new RuntimeException(
				"Check code is not as expected. It should be ***ACTIONGROUPSS***");
		else System.out.println("Check for ***ACTIONGROUPSS*** passed.");
		// Now we connect the action groups
		while(actionGroupHolderList.size()>0){
			// The loop always takes key 0 and removes it at the end, so it drains the map; each
			// value is a Short index into actnGrps.
			Object o=actionGroupHolderList.getKey((short)0);
			Event ag=(Event) actnGrps.getAt(((Short)
				actionGroupHolderList.get(o)).shortValue());

			// The holder's class decides the attach call: Room gets addEvent, while Item and
			// Creature get addEffect.
			if(o instanceof Room){
				((Room)o).addEvent(ag);
			}
			else if(o instanceof Item){
				((Item)o).addEffect(ag);
			}
			else if(o instanceof Creature){
				((Creature)o).addEffect(ag);
			}else throw new RuntimeException("Could not handle ActionGroupHolder "+o);

			// Without this removal key 0 would never change and the loop would not end.
			actionGroupHolderList.remove(o);
		}
	}

	public static void loadNpcs(DataInputStream dis,
								ObjectMap actionGroupHolderList,
								ObjectReader reader)
		throws IOException{
		npcs.clear();

		short size=dis.readShort();
		for(short i=0; i< size; i++)
			npcs.add(ObjectReader.readNpc(dis,items,actionGroupHolderList));

		// Check that the loading of this data should continue
		if( !dis.readUTF().equals("***NPCS***"))
			throw new RuntimeException(
				"Expected '***NPCS***' to load.");
	}

	public static void loadImageIndex(DataInputStream dis, ObjectReader reader)
		throws IOException{
		imageIndex.clear();

		short size=dis.readShort();
		// Java evaluates arguments left to right, so the location is read before the short and the
		// two bytes.
		for(short i=0; i<size; i++)
			imageIndex.put(ObjectReader.readLocation(dis),
				new short[]{dis.readShort(),
							dis.readByte(),
							dis.readByte()});

		// A wrong marker means the count or record layout did not match the stream.
		if( !dis.readUTF().equals("***IMAGEIDXS***"))
			throw new RuntimeException(
				"Expected '***IMAGEIDXS***' to load.");

	}
}
