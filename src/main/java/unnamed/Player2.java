/*
 * Player character with fixed starting stats and location, which can be restored from a saved
 * stream.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The player character, named "Lev" by default.
 * 
 */
public final class Player2 extends Character{

	public String playerName;
	public byte

		strength = 10,
		constitution = 9,
		dexterity = 12,
		perception = 12,
		intelligence = 11,
		presence = 10;

	public Player2(){
		super(
			(short)30,
			(short)30,
			(byte)10,
			(byte)10,
			(byte)1,
			(byte)0,
			(byte)0,
			new Location((short)22,(short)45,(byte)38,(byte)4)
		);
		this.playerName = "Lev";

	}

	public Player2(DataInputStream stream) throws IOException{

		// Defaults come first and all slots start empty; the stream then gives four position
		// shorts, health, 12 slot ids and an inventory list.
		this();
		this.position.set(
			stream.readShort(),
			stream.readShort(),
			stream.readShort(),
			stream.readShort()
		);
		// setHealth also recomputes the health bar.
		this.setHealth(stream.readShort());
		short slot;
		for(slot = 0; slot < slotIds.length; slot++){

			byte slotId = slotIds[slot];
			short id;
			if((id = stream.readShort()) == -1){
				this.equipAt(null, slotId);
			}
			else{
				this.equipAt(
					(Item)GameDataLoader.getItems().getAt(id),
					slotId
				);
			}
		}
		slot = stream.readShort();
		for(int i = 0; i < slot; i++){

			short id = stream.readShort();
			this.addToInventory(
				(Item)GameDataLoader.getItems().getAt(id)
			);
		}
	}
}
