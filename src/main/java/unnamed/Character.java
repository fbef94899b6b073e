package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public abstract class Character{

	/**
	 * Every entry equals its index, so slotIds[i] can index equipped directly. There are 12 slots.
	 */
	public static final byte[] slotIds = {
		0, 1,
		2, 3,
		4, 5,
		6, 7,
		8, 9,
		10, 11
	};
	
	/**
	 * These stats describe the permanent abilities of the character
	 */
	public short maxHealth, health;
	public byte attack, defence, damageBonus, armourBonus, state = 0;
	
	public byte facing = 4;

	public Rect position = new Rect(-1, -1, -1, -1);
	
	public ObjectList targets = new ObjectList();
	
	public Location location;
	
	private Item[] equipped = new Item[slotIds.length];

	public Item offhand = null;
	
	public ObjectList inventory = new ObjectList();

	/**
	 * Bar length is the amount of health in pixels
	 */
	public byte barLength;
	public int barColor;

	
	public Character(
		final short maxHealth,
		final short health,
		final byte attack,
		final byte defence,
		final byte armor,
		final byte damageBonus,
		final byte armourBonus,
		final Location location
	){

		this.maxHealth = maxHealth;
		this.health = health;
		this.attack = attack;
		this.defence = defence;

		this.damageBonus = damageBonus;
		this.armourBonus = armourBonus;

		this.location = location;

		this.updateBar();
	}
	
	/**
	 * Stream order: maxHealth, health, attack, defence, an unused byte, damageBonus, armourBonus,
	 * Location, 12 slot ids, an inventory count with its ids, then an offhand id (-1 for none).
	 */
	public Character(final DataInputStream stream, final ObjectList items) throws IOException{

		this.maxHealth = stream.readShort();
		this.health = stream.readShort();
		this.attack = stream.readByte();
		this.defence = stream.readByte();
		// this byte is read but not stored
		stream.readByte();

		this.damageBonus = stream.readByte();
		this.armourBonus = stream.readByte();

		this.location = new Location(stream);
		short slot;
		for(slot = 0; slot < slotIds.length; slot++){

			byte slotId = slotIds[slot];
			short id;
			if((id = stream.readShort()) != -1){
				// Assigned directly, so unlike equipAt nothing is pushed into the inventory.
				this.equipped[slotId] = (Item)items.getAt(id);
			}
			else{
				this.equipped[slotId] = null;
			}
		}
		slot = stream.readShort();
		for(int i = 0; i < slot; i++){

			short id = stream.readShort();
			this.inventory.add(
				items.getAt(id)
			);
		}
		if((slot = stream.readShort()) != -1){
			this.offhand = (Item)items.getAt(slot);
		}

		this.updateBar();
	}

	private final void updateBar(){
		// Using the larger value keeps the bar at or below 85% of the tile height plus one. For
		// example, a tileHeight of 32 with 30/30 health gives (byte)(27.2 + 1.0) = 28.
		final int maximum = Math.max(this.maxHealth, this.health);
		this.barLength = (byte)(
			Renderer.tileHeight * 0.85 / maximum * this.health + 1.0
		);
		// Below 25% the bar is red, from 25% to below 85% it is yellow, and from 85% up it is
		// green. For example, 7/30 is 23.3% (red) and 30/30 is 100% (green).
		final double percent = 100*(double)this.health / maximum;
		if(percent < 25){
			this.barColor = 0xFF0000;
		}
		else if(percent < 85){
			this.barColor = 0xFFFF00;
		}
		else{
			this.barColor = 0x00FF00;
		}
	}
	
	
	
	
	

	/**
	 * Health is not clamped to maxHealth.
	 */
	public final void setHealth(short h) {
		this.health = h;
		this.updateBar();
	}
	
	public final DiceRoll getAttackRoll(final byte slotId){
		
		// An empty slot falls back to Item.BODY_WEAPON. The byte casts wrap when a sum exceeds
		// 127.
		Item weapon = this.getEquipped((short)slotId);
		if(weapon == null){
			weapon = Item.BODY_WEAPON;
		}
		return new DiceRoll(
			(byte)(this.attack + weapon.attackBonus),
			weapon.diceCount,
			(byte)(weapon.damageBonus + this.damageBonus)		
		);
	}
	
	public final Stats getDefence(final byte slotId){
		
		Item weapon = this.getEquipped((short)slotId);
		// Slot 2 is always read as the armour.
		Item armour = this.getEquipped((short)2);
		// An empty slot falls back to the body defaults, whatever the slot.
		if(weapon==null) weapon = Item.BODY_WEAPON;
		if(armour==null) armour = Item.BODY_ARMOUR;
		if(slotId==3){
			return new Stats(
				this.defence + weapon.parryBonus,
				armour.armourClass + this.armourBonus
			);
		}
		// Integer halving truncates, so 9 becomes 4. A negative total is clamped to 0.
		int val = this.defence/2 + weapon.parryBonus;
		if(val < 0) val = 0;
		return new Stats(
			val,
			armour.armourClass + this.armourBonus
		);
	}
	
	
	
	
	
	
	

	/**
	 * Equips an item, choosing between its main and its alternative slot automatically
	 */
	public final void equip(final Item item){
		
		// The main slot is used when it is free. Otherwise altSlot is tried as the alternative slot
		// (-1 means none). If that is also taken, the main slot is replaced.
		if(this.equipped[item.slot]==null){
			this.equipAt(item, item.slot);
		}
		else if(item.altSlot == -1 || this.equipped[item.altSlot] != null){
			this.equipAt(item,item.slot);
		}
		else{
			this.equipAt(item, item.altSlot);
		}
	}

	/**
	 * Equips an item to a slot
	 */
	public final void equipAt(final Item item, final short slot){
		// throw the old item into the inventory
		if(this.equipped[slot] != null){
			this.inventory.add(this.equipped[slot]);
		}
		// The incoming item is not taken out of the inventory here. Passing null just empties the
		// slot.
		this.equipped[slot] = item;
	}
	
	/**
	 * Remove an item from the equipped stack
	 */
	public final void unequip(final Item item){
		
		// Clearing a slot moves its item into the inventory, so the remove below runs after that
		// add.
		for(short i = 0; i < slotIds.length; i++){
			if(this.getEquipped(i)==item){
				this.equipAt(null, i);
			}
		}
		this.inventory.remove(item);
	}
	
	public final boolean hasItem(final Item item){
		
		// Items are compared by identity, not with equals.
		for(int i = 0; i < this.equipped.length; i++){
			if(this.equipped[i]==item) return true;
		}
		if(this.inventory.indexOf(item) != -1) return true;
		return false;
	}

	
	/**
	 * Adds an item to the inventory
	 */
	public final void addToInventory(Item item){
		
		this.inventory.add(item);
	}
	
	
	/**
	 * Returns the item worn at a specific slot,
	 * or null.
	 */
	public final Item getEquipped(final short at){
		
		return this.equipped[at];
	}
	
	

	public final boolean hasLightEquipped(){
		
		// True when any slot holds a light item.
		for(byte slotIdIdx = 0; slotIdIdx < Character.slotIds.length; slotIdIdx++){
			final byte slotId = Character.slotIds[slotIdIdx];
			if(
				this.getEquipped(slotId) != null
				&& this.getEquipped(slotId).light
			){
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * Returns the smallest distance to any target, or -1 if there are no targets
	 */
	public final byte nearestTargetDistance(){
		
		if(this.targets.size > 0){
			byte nearest = -1;
			for(short i =0; i < this.targets.size; i++){
				// Every target must be a StateSnapshot. Distance is the larger of the two axis
				// differences.
				final StateSnapshot move = (StateSnapshot)this.targets.getAt(i);
				final short x = move.point.subX;
				final short y = move.point.subY;
				// Each difference is cast to byte, so a gap above 127 wraps; 200 becomes -56.
				byte distance = (byte)Math.max(
					(byte)Math.abs(x - this.position.subX),
					(byte)Math.abs(y - this.position.subY)
				);
				// The first distance always replaces the -1 starting value.
				if(
					distance < nearest
					|| nearest == -1
				){
					nearest = distance;
				}
			}
			return nearest;
		}
		return -1;
	}
}
