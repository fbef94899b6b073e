/*
 * Gathers static factories that each build one game type by calling its stream constructor, so
 * fields are read in whatever order that constructor defines. An ObjectReader instance holds no
 * state; it is only passed on as loader or reader to constructors that read nested objects, as
 * Event does with readConditions and readAction. The lists and maps passed in let those
 * constructors turn stored ids into objects.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class ObjectReader {
	
	/**
	 * The game argument is not kept.
	 */
	public ObjectReader(final Game game){
	}

	public static GameMap readMap(
		final DataInputStream stream,
		final ObjectList items,
		final ObjectList npcs
	) throws IOException {
		return new GameMap(stream, items, npcs);
	}

	public static Room readRoom(
		final DataInputStream stream,
		final ObjectMap holders,
		final ObjectList items,
		final ObjectReader reader
	) throws IOException {
		return new Room(
			stream, holders, items, reader
		);
	}

	public static ItemPart readPart(
		final DataInputStream stream,
		final ObjectList mapParts
	) throws IOException {
		return new ItemPart(stream, mapParts);
	}

	public static Event readEvent(
		final DataInputStream stream,
		final ObjectList mapParts,
		final ObjectList items,
		final ObjectList npcs,
		final ObjectReader loader
	) throws IOException {

		return new Event(stream, mapParts, items, npcs, loader);
	}

	public static Action readAction(
		final DataInputStream stream,
		final ObjectList mapParts,
		final ObjectReader loader
	) throws IOException {
		return new Action(stream, mapParts, loader);
	}

	public static Adventure readAdventure(
		final DataInputStream stream,
		final ObjectReader loader
	) throws IOException {
		return new Adventure(stream, loader);
	}

	public static Item readItem(
		final DataInputStream stream,
		final ObjectMap holders,
		final ObjectReader loader
	) throws IOException {
		return new Item(stream, holders, loader);
	}

	public static Rect readBounds(DataInputStream stream) throws IOException {

		return new Rect(stream);
	}

	public static ConditionList readConditions(
		final DataInputStream stream,
		final ObjectList mapParts,
		final ObjectList items,
		final ObjectList npcs,
		final ObjectReader loader
	) throws IOException {
		return new ConditionList(
			stream,
			mapParts, items, npcs,
			loader
		);
	}

	public static ConditionClause readClause(
		final DataInputStream stream,
		final ObjectList mapParts,
		final ObjectList items,
		final ObjectList npcs
	) throws IOException {
		return new ConditionClause(
			stream,
			mapParts, items, npcs
		);
	}

	/**
	 * Both shorts are consumed at once, first then second, in the anonymous class's instance
	 * initializer; TextTable is consulted only when a getter is called.
	 */
	public static ActionEntry readNamePair(final DataInputStream stream) throws IOException {
		return new ActionEntry() {
			public short first, second;
			{
				this.first = stream.readShort();
				this.second = stream.readShort();
			}
			public final String getSecondText(){
				return TextTable.getString(
					this.second
				);
				}
			public final String getFirstText(){
				return TextTable.getString(
					this.first
				);
			}
		};
	}

	public static Creature readNpc(
		final DataInputStream stream,
		final ObjectList items,
		final ObjectMap holders
	) throws IOException {
		return new Creature(stream, items, holders);
	}

	public static ActionGroup readActionGroup(
		final DataInputStream stream,
		final ObjectReader reader
	) throws IOException {
		return new ActionGroup(stream, reader);
	}

	/**
	 * Reads tileX and tileY as shorts, then layer and variant as bytes.
	 */
	public static Location readLocation(
		final DataInputStream stream
	) throws IOException {
		return new Location(stream);
	}

	public static ItemSet readItemSet(
		final DataInputStream stream,
		final ObjectList items
	) throws IOException {
		return new ItemSet(stream, items);
	}
}
