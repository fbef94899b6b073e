package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class Action
{
/*	VARIABLES	*/

	/**
	 * Stores what should happen.
	 */
	public byte actionType;

	/**
	 * Has different meanings, depending on actionType:<br/>
	 * 2 = Target to unequip<br/>
	 * 3 = Target to give to player<br/>
	 * 4 = Target to equip<br/>
	 * 5 = Target to remove
	 */
	public Item target;

	/**
	 * Has different meanings, depending on actionType:<br/>
	 * 0 = destination of player<br/>
	 * 10 = location of new npc
	 */
	public Rect location;

	/**
	 * Has different meanings, depending on actionType:<br/>
	 * 1 = room whose state is changed<br/>
	 * 4 = location of item to equip<br/>
	 * 5 = location of item to remove
	 */
	public Room area;

	/**
	 * What state should the room be in after execution.
	 */
	public byte stateValue;

	/**
	 * How to set the state. See STATE_TYPE_*.
	 */
	public byte stateMode = STATE_TYPE_INC;

	/**
	 * Extra value passed on for ACTION_DAMAGE.
	 */
	public short param;

	/**
	 * Stores how much health to add in ACTION_HEALTH or to take in ACTION_DAMAGE_SPECIFIC.
	 */
	public byte delta;

	/**
	 * Stores a unit for ACTION_CREATE_FOLLOWER and ACTION_DAMAGE_SPECIFIC.
	 */
	public Creature unit;

	/**
	 * Stores a text id for ACTION_OPEN_STORY, ACTION_DAMAGE and the loop actions.
	 */
	public short textId;

	/**
	 * Stores the entries passed to the story for ACTION_OPEN_STORY.
	 */
	public ActionGroup extras;

/*	CONSTANTS	*/

	public static final byte ACTION_MOVE_PLAYER = 0;
	public static final byte ACTION_SET_ROOM_STATE = 1;
	public static final byte ACTION_UNEQUIP = 2;
	public static final byte ACTION_GIVE = 3;
	public static final byte ACTION_EQUIP = 4;
	public static final byte ACTION_UNEQUIP_SPECIFIC = 5;
	public static final byte ACTION_DAMAGE = 6;
	public static final byte ACTION_LOOP_START = 7;
	public static final byte ACTION_LOOP_STOP = 8;
	public static final byte ACTION_HEALTH = 9;
	public static final byte ACTION_CREATE_FOLLOWER = 10;
	public static final byte ACTION_OPEN_STORY = 11;
	public static final byte ACTION_DESTROY_FOLLOWERS = 12;
	public static final byte ACTION_DAMAGE_SPECIFIC = 13;

	// set state to stateValue
	public static final byte STATE_TYPE_SET = 1;
	// set state to currentState+1, back to 0 after the maximum
	public static final byte STATE_TYPE_INC = 0;
	// set state to currentState+1 while below the maximum, else 0
	public static final byte STATE_TYPE_INCUNTIL = 2;
	// set state to stateValue if it equals currentState+1, else 0
	public static final byte STATE_TYPE_UNTIL = 3;

/*	CONSTRUCTOR	*/

	public Action(DataInputStream file, ObjectList mapParts, ObjectReader reader)
			throws IOException
	{
		// The leading boolean is read and ignored, but it must still be consumed to keep the
		// stream aligned.
		file.readBoolean();

		this.actionType = file.readByte();
		// Each action type has its own field layout after the type byte, and an unknown type
		// throws.
		switch (this.actionType)
		{
			case Action.ACTION_DESTROY_FOLLOWERS:
				break;
			case Action.ACTION_CREATE_FOLLOWER:
				this.location = ObjectReader.readBounds(file);
				this.unit = (Creature)GameDataLoader.getNpcs().getAt(
						file.readShort());
				break;
			case Action.ACTION_DAMAGE_SPECIFIC:
				this.unit = (Creature)GameDataLoader.getNpcs().getAt(
						file.readShort());
				this.delta = file.readByte();
				break;
			case Action.ACTION_MOVE_PLAYER:
				this.location = ObjectReader.readBounds(file);
				break;
			case Action.ACTION_SET_ROOM_STATE:
				this.area = (Room)mapParts.getAt(file.readShort());
				this.stateValue = file.readByte();
				this.stateMode = file.readByte();
				break;

			case Action.ACTION_GIVE:
			case Action.ACTION_UNEQUIP:
				this.target = (Item)GameDataLoader.getItems().getAt(
						file.readShort());
				break;

			case Action.ACTION_EQUIP:
				this.target = (Item)GameDataLoader.getItems().getAt(
						file.readShort());
				this.area = (Room)GameDataLoader.getMapParts().getAt(
						file.readShort());
				break;

			case Action.ACTION_UNEQUIP_SPECIFIC:
				this.target = (Item)GameDataLoader.getItems().getAt(
						file.readShort());
				this.area = (Room)GameDataLoader.getMapParts().getAt(
						file.readShort());
				break;

			case Action.ACTION_DAMAGE:
				this.param = file.readShort();
			// ACTION_DAMAGE falls through, so its record is the param short followed by the text
			// id.
			case Action.ACTION_LOOP_START:
			case Action.ACTION_LOOP_STOP:
				this.textId = file.readShort();
				break;

			case Action.ACTION_HEALTH:
				this.delta = file.readByte();
				break;

			case Action.ACTION_OPEN_STORY:
				this.textId = file.readShort();
				this.extras = ObjectReader.readActionGroup(file, reader);
				break;

			default:
				throw new RuntimeException("Could not load action-type "
						+ this.actionType);
		}
	}

	public final void execute(Game game) throws Exception
	{
		switch (this.actionType)
		{
			case Action.ACTION_MOVE_PLAYER:
				game.setPlayerPos(new Rect(this.location));
				break;
			case Action.ACTION_UNEQUIP:
				game.player.unequip(this.target);
				break;
			case Action.ACTION_GIVE:
				game.player.addToInventory(this.target);
				break;
			case Action.ACTION_EQUIP:
				// assign the item to the building
				this.area.attach(this.target);
				break;
			case Action.ACTION_UNEQUIP_SPECIFIC:
				// remove the item from the room
				this.area.detach(this.target);
				break;
			// These types change nothing here and act only through emitCommands.
			case Action.ACTION_DAMAGE:
			case Action.ACTION_CREATE_FOLLOWER:
			case Action.ACTION_DESTROY_FOLLOWERS:
			case Action.ACTION_DAMAGE_SPECIFIC:
			case Action.ACTION_LOOP_START:
			case Action.ACTION_LOOP_STOP:
			case Action.ACTION_SET_ROOM_STATE:
				break;
			case Action.ACTION_HEALTH:
				Character player = game.player;
				// Health is capped at maxHealth after adding delta. A negative delta is not
				// clamped from below.
				player.setHealth((short)(player.health + this.delta));
				if (player.health > player.maxHealth)
					player.setHealth(player.maxHealth);
				break;
			case Action.ACTION_OPEN_STORY:
				// open story
				Renderer.showStory(getText(), this.extras);
				break;
			default:
				throw new RuntimeException("Could not interpret action-type "
						+ this.actionType);
		}
	}

	/**
	 * Turns the action into ChangeEvents for GameMap.applyCommands. UNEQUIP, GIVE and OPEN_STORY
	 * emit nothing.
	 */
	public final void emitCommands(AeList commands, int anchorX, int anchorY)
	{
		switch (this.actionType)
		{
			case Action.ACTION_DAMAGE:
				commands.addMerged(new ChangeEvent(
						(byte)7, anchorX, anchorY, textId,
						this.param));
				break;
			case Action.ACTION_DAMAGE_SPECIFIC:
				// The unit must be on the current map, or pos is null.
				short[] pos = Renderer.currentMap.findUnitPosition(this.unit);
				commands.addMerged(new ChangeEvent(
						(byte)6, pos[0],
						pos[1], GameDataLoader.getNpcs().indexOf(this.unit),
						(byte)-this.delta));
				break;
			case Action.ACTION_HEALTH:
				commands.addMerged(new ChangeEvent(
						(byte)10, anchorX, anchorY,
						this.delta));
				break;
			case Action.ACTION_UNEQUIP:
			case Action.ACTION_GIVE:
				break;
			case Action.ACTION_EQUIP:
				// assign the item to the building
				short indexItem = GameDataLoader.getItems().indexOf(this.target);
				commands.addMerged(new ChangeEvent(
						(byte)4, anchorX, anchorY, null,
						indexItem));
				break;
			case Action.ACTION_UNEQUIP_SPECIFIC:
				// remove the item from the room
				indexItem = GameDataLoader.getItems().indexOf(this.target);
				commands.addMerged(new ChangeEvent(
						(byte)3, anchorX, anchorY, null,
						indexItem));
				break;
			case Action.ACTION_LOOP_START:
				commands.addMerged(new ChangeEvent(
						(byte)8, anchorX, anchorY, textId,
						(short)-1));
				break;
			case Action.ACTION_LOOP_STOP:
				commands.addMerged(new ChangeEvent(
						(byte)9, anchorX, anchorY, textId,
						(short)-1));
				break;
			case Action.ACTION_CREATE_FOLLOWER:
				commands.addMerged(new ChangeEvent(
						(byte)13, this.location,
						GameDataLoader.getNpcs().indexOf(this.unit)));
				break;
			case Action.ACTION_DESTROY_FOLLOWERS:
				commands.addMerged(new ChangeEvent(
						(byte)14));
				break;
			case Action.ACTION_SET_ROOM_STATE:
				byte state = 0;

				// The room's current state is area.state, which applyCommands case 2 writes. With
				// maxLevel 3, INC from 2 gives 3 and from 3 gives 0, while INCUNTIL from 2 gives
				// 0. UNTIL with stateValue 2 gives 2 only from 1, and 0 otherwise.
				switch (this.stateMode)
				{
					case STATE_TYPE_INC:
						if (this.area.state + 1 <= this.area.maxLevel)
							state = (byte)(this.area.state + 1);
						break;

					case STATE_TYPE_INCUNTIL:
						if (this.area.state + 1 < this.area.maxLevel)
							state = (byte)(this.area.state + 1);
						break;

					case STATE_TYPE_UNTIL:
						if (this.area.state + 1 == this.stateValue)
							state = this.stateValue;
						break;

					case STATE_TYPE_SET:
						state = this.stateValue;
						break;

					default:
						throw new RuntimeException(
								"Could not handle setStateType "
								+ this.stateMode);
				}

				// The event is anchored at the first tile findRegionTiles returns, so the room
				// must occupy at least one tile of the current map. applyCommands derives the
				// room's other tiles from it.
				short[] tiles = (short[])Renderer.currentMap.findRegionTiles(this.area).getAt(0);

				commands.addMerged(new ChangeEvent(
						(byte)2, tiles[0], tiles[1], this.area, state));
				break;
			case Action.ACTION_MOVE_PLAYER:
				commands.addMerged(new ChangeEvent(
						(byte)1, this.location.subX,
						this.location.subY, null, (byte)4));
				break;
		}
	}

	private String getText()
	{
		return TextTable.getString(this.textId);
	}
}
