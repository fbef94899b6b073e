package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class ObjectReader {
	
	/**
	 * The argument is not used.
	 */
	public ObjectReader(final Game game){
	}

	/**
	 * Each reader wraps one constructor. The stream must be positioned at the start of that
	 * record.
	 */
	public static GameMap readPanel(
		final DataInputStream stream,
		final ObjectList tiles,
		final ObjectList objects
	) throws IOException {
		return new GameMap(stream, tiles, objects);
	}

	public static Room readRoom(
		final DataInputStream stream,
		final ObjectMap rooms,
		final ObjectList players,
		final ObjectReader reader
	) throws IOException {
		return new Room(
			stream, rooms, players, reader
		);
	}

	public static ItemPart readSlot(
		final DataInputStream stream,
		final ObjectList quests
	) throws IOException {
		return new ItemPart(stream, quests);
	}

	public static Event readEvent(
		final DataInputStream stream,
		final ObjectList players,
		final ObjectList quests,
		final ObjectList creatures,
		final ObjectReader loader
	) throws IOException {

		return new Event(stream, players, quests, creatures, loader);
	}

	public static Action readAction(
		final DataInputStream stream,
		final ObjectList targets,
		final ObjectReader loader
	) throws IOException {
		return new Action(stream, targets, loader);
	}

	public static Adventure readCondition(
		final DataInputStream stream,
		final ObjectReader loader
	) throws IOException {
		return new Adventure(stream, loader);
	}

	public static Item readItem(
		final DataInputStream stream,
		final ObjectMap panels,
		final ObjectReader loader
	) throws IOException {
		return new Item(stream, panels, loader);
	}

	public static Rect readBounds(DataInputStream stream) throws IOException {

		return new Rect(stream);
	}

	public static ConditionList readGuard(
		final DataInputStream stream,
		final ObjectList panels,
		final ObjectList players,
		final ObjectList quests,
		final ObjectReader loader
	) throws IOException {
		return new ConditionList(
			stream,
			panels, players, quests,
			loader
		);
	}

	public static ConditionClause readSequence(
		final DataInputStream stream,
		final ObjectList panels,
		final ObjectList players,
		final ObjectList quests
	) throws IOException {
		return new ConditionClause(
			stream,
			panels, players, quests
		);
	}

	public static ActionEntry readNamePair(final DataInputStream stream) throws IOException {
		// Reads first and then second, in stream order. Both text accessors look their id up in
		// TextTable on every call.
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

	public static Creature readTile(
		final DataInputStream stream,
		final ObjectList avatars,
		final ObjectMap rooms
	) throws IOException {
		return new Creature(stream, avatars, rooms);
	}

	public static ActionGroup readRecord(
		final DataInputStream stream,
		final ObjectReader reader
	) throws IOException {
		return new ActionGroup(stream, reader);
	}

	public static Location readLocation(
		final DataInputStream stream
	) throws IOException {
		return new Location(stream);
	}

	public static ItemSet readDrop(
		final DataInputStream stream,
		final ObjectList players
	) throws IOException {
		return new ItemSet(stream, players);
	}
}
