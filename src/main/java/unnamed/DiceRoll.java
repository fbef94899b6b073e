/*
 * Holds an attack value plus a dice expression of count six-sided dice and a bonus. describe
 * formats only the dice part.
 */
package unnamed;

public final class DiceRoll {
    public byte attack;
    public byte count; // 2W6
    public byte bonus; // 2W6+3

    public DiceRoll( byte attack, byte count, byte bonus) {
        this.attack = attack;
        this.count = count;
        this.bonus = bonus;
    }


    /**
     * A negative bonus prints its own sign: count 2 with bonus -1 gives 2W6-1.
     */
    public final String describe() {
        return "" + count + "W6" + (bonus < 0 
                                    ? "" + bonus 
                                    : ( bonus == 0
                                        ? ""
                                        : ( "+" + bonus) ) );
    }

}
