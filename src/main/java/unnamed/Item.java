/*
 * Defines items and resolves combat between characters. Items are read from a stream or are one of
 * the two built-in body items, and names and descriptions are kept as TextTable indices.
 * resolveHit chains an attack roll, a defence roll and a damage roll.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class Item
{
  /**
   * Built during class loading, so TextTable must accept strings by then.
   */
  public static final Item BODY_WEAPON = new Item("Body", "Body-Weapon", null, false, 3, 4, 1, 1, 4, 0, 0, -6, 3, 0);
  public static final Item BODY_ARMOUR = new Item("Body", "Body-Armour", null, false, 2, -1, 0, 0, 0, 0, 0, 0, 3, 0);

  /**
   * Indices into TextTable, resolved by getName and getDescription.
   */
  public short nameIndex;
  public short descriptionIndex;
  public byte slot, altSlot;
  public Location icon;
  /**
   * Kind 0 carries no weapon stats, so the stream omits them; getDetails labels kind 1 as melee
   * and kind 2 as ranged.
   */
  public byte kind, diceCount, diceSides, damageBonus, attackBonus, parryBonus, armourClass;
  public Event[] effects = new Event[0];
  public boolean light = false;

  /**
   * The attack lands if GameThread.roll(2, 10) plus attack exceeds 20. It is then blocked if a
   * second roll plus defence exceeds 20. Otherwise damage is roll(count, 6) plus bonus minus
   * armour. Example: 12 + 9 = 21 lands, 8 + 10 = 18 is not blocked, and 7 + 1 - 3 = 5 damage is
   * returned as "5".
   */
  public static final String resolveHit(Character origin, Character target, AeList messages, byte slotId)
  {
      DiceRoll attacker = origin.getAttackRoll(slotId);
      Stats defender = target.getDefence(slotId);
      byte earlyRoll;
      byte laterRoll;
      byte damage;

      // Creature targets get an EMPTY change queued before their roll is resolved.
      if (target instanceof Creature)
      { messages.add(ChangeEvent.EMPTY); }

      earlyRoll = GameThread.roll(2, 10);
      if (earlyRoll + attacker.attack > 20)
      {
        laterRoll = GameThread.roll(2, 10);
        if (laterRoll + defender.defence <= 20)
        {
          laterRoll = GameThread.roll(attacker.count, 6);
          damage = (byte)(laterRoll + attacker.bonus - defender.armour);
          if (damage > 0)
          {
            // A creature's damage is only reported as a kind-6 change; the player's health is
            // reduced directly.
            if (target instanceof Creature)
            {
              //Report the creature's damage
              short[] targetPosition = Renderer.currentMap.findUnitPosition(target);
              messages.add(new ChangeEvent((byte)6, targetPosition[0], targetPosition[1], GameDataLoader.getNpcs().indexOf(target), damage));
            }
            else
            {
              //Damage player
              target.setHealth((short)(target.health - damage));
              if (target.health < 0)
              { target.facing = 1; }
            }

            //Kill actor.
            if (target.health <= 0)
            { target.facing = 1; }

            return "" + damage;
          }
          else
          {
            return "fizzle";
          }
        }
        return "blocked";
      }
      return "miss";
  }

  public Item(DataInputStream in, ObjectMap loader, ObjectReader serializer)
  throws IOException
  {
    short effectCount;

    this.nameIndex = in.readShort();
    this.descriptionIndex = in.readShort();
    this.slot = in.readByte();
    this.altSlot = in.readByte();
    this.icon = ObjectReader.readLocation(in);
    // Reads and discards one boolean before the light flag.
    in.readBoolean();
    this.light = in.readBoolean();
    this.kind = in.readByte();
    if (this.kind != 0)
    {
      this.diceCount = in.readByte();
      this.diceSides = in.readByte();
      this.damageBonus = in.readByte();
      // Reads and discards one weapon byte between the damage and attack bonuses.
      in.readByte();
      this.attackBonus = in.readByte();
      this.parryBonus = in.readByte();
    }
    this.armourClass = in.readByte();
    effectCount = in.readShort();

    for (int index = 0; index < effectCount; index++)
    {
      short index2 = in.readShort();
      loader.put(this, new Short(index2));
    }
  }

  /**
   * Only builds the two body items; its light argument counts as on when it is non-zero.
   */
  private Item(String name, String description, Location icon, boolean canFire, int slot, int altSlot, int kind, int diceCount, int diceSides, int damage, int attack, int parry, int armour, int light)
  {
    // Stores the index TextTable returns for each string.
    this.nameIndex = TextTable.addString(name);
    this.descriptionIndex = TextTable.addString(description);
    this.icon = icon;
    this.slot = (byte)slot;
    this.altSlot = (byte)altSlot;
    this.kind = (byte)kind;
    this.diceCount = (byte)diceCount;
    this.diceSides = (byte)diceSides;
    this.damageBonus = (byte)damage;
    this.attackBonus = (byte)attack;
    this.parryBonus = (byte)parry;
    this.armourClass = (byte)armour;
    this.light = light != 0;
  }

  private String getDescription()
  { return TextTable.getString(descriptionIndex); }

  public final String getName()
  { return TextTable.getString(nameIndex); }

  /**
   * Example: a kind-1 item with 2D6, damage -1, attack 2 and parry 0 yields "desc <br> Melee
   * weapon2D6-1 At/Pa: +2/0". An armour class of 3 then adds " <br> Armour-Class: +3".
   */
  public final String getDetails()
  {
    StringBuffer details = new StringBuffer();
    details.append(getDescription());

    if (this.kind != 0)
    {
      details.append(" <br> ");
      switch (this.kind)
      {
        case 1:
          details.append("Melee weapon");
          break;
        case 2:
          details.append("Ranged weapon");
          break;
      }

      details.append(this.diceCount).append("D").append(this.diceSides);
      if (this.damageBonus < 0)
      { details.append(this.damageBonus); }
      else if (this.damageBonus > 0)
      { details.append(new StringBuffer("+").append(this.damageBonus).toString()); }
      details.append(" ").append("At").append("/").append("Pa").append(": ").append(this.attackBonus > 0 ? "+" : "").append(this.attackBonus).append("/").append(this.parryBonus > 0 ? "+" : "").append(this.parryBonus);
    }

    if (this.armourClass != 0)
    {
      details.append(" <br> ").append("Armour-Class").append(": ").append(this.armourClass > 0 ? "+" : "").append(this.armourClass);
    }


    return details.toString();
  }

  public final ObjectList getEffects(byte trigger)
  {
    return findEffects(trigger, null);
  }

  private ObjectList findEffects(byte trigger, Item weapon)
  {
    return Event.filterEvents(this.effects, trigger, weapon);
  }

  /**
   * effects starts as an empty array, so unlike in Creature no null case is needed.
   */
  public final void addEffect(Event effect)
  {
    Event[] newEffects = new Event[this.effects.length + 1];
    System.arraycopy(this.effects, 0, newEffects, 0, this.effects.length);
    newEffects[newEffects.length - 1] = effect;
    this.effects = newEffects;
  }
}
