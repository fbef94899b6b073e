/*
 * Process-wide string table plus fixed English help texts. Strings enter one at a time through
 * addString, which returns the new index, or all at once through load, which replaces the array
 * with strings read from a stream. getString maps an index back and returns an empty string for
 * any index outside the current count. ChangeEvent resolves its quest and description indexes
 * through getString. The help getters and createManual build fresh arrays or sections on every
 * call.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class TextTable {
    /**
     * Starts with 40 slots and no entries; count, not the array length, bounds the valid indexes.
     */
    public static String[] strings = new String[40];
    private static short count = 0;

    static {
        String[] ammunitionNames = { "Arrow", "Bolt", "Stone", "None"};
    }

    public TextTable() {
    }

    public static short addString( String newString) {
        // Grows by ten when full, so the 41st string moves the table to a 50-slot array. After
        // load the array is exactly count long, so the next add grows it at once.
        if ( count >= strings.length) {
            String[] newStrings = new String[strings.length + 10];
            System.arraycopy( strings, 0, newStrings, 0, strings.length);
            strings = newStrings;
        }
        strings[count] = newString;
        count++;
        return (short)( count - 1);
    }

    public static String getString( short index) {
        if (index < 0 || index >= count) {
            return "";
        }
        return strings[index];
    }

    /**
     * Stream layout: a short count, that many readUTF strings, then the marker string, whose
     * absence throws. count is replaced before the strings are read.
     */
    private static String[] readStrings( DataInputStream dis) throws IOException {
        count = dis.readShort();
        String[] newStrings = new String[ count];
        for( short i = 0; i < count; i ++) {
            newStrings[i] = dis.readUTF();
        }
        if ( ! dis.readUTF().equals( "***STRINGS***")) {
            throw new RuntimeException( "Expected '***STRINGS***' to load.");
        }
        return newStrings;
    }

    public static void load( DataInputStream dis) throws IOException {
        // Any strings added earlier are discarded, and their old indexes now point into the loaded
        // table.
        strings = readStrings( dis);
    }
    
    /**
     * Each help getter returns a new two-element array, title then text, with <br> tokens between
     * the parts of the text.
     */
    public static final String[] getReadBooksHelp() {
        return new String[]{ "Read books", "- Right, Up <br> Next page. <br> - Left, Down <br> Previous Page. <br> - Select <br> Next page or exit if last page."};
    }
    
    public static final String[] getInventoryHelp() {
        return new String[]{ "Inventory",  "The inventory shows the items you are carrying and any items lying on the floor. <br>Furthermore you can call the character-view and the quest-log. <br> The red circle is your cursor. You can move it with the arrow-keys. The inventory-menu can be opened by pressing the select-key."};
    }
    
    public static final String[] getFloorHelp() {
        return new String[]{ "Floor", "Here you see items you are not carrying. These items may be lying on the floor or deposited in a chest. <br> To pick up an item, move the cursor onto it and select the menu-item \"Equip\" or \"Take\"."};
    }
    
    public static final String[] getEquipmentHelp() {
        return new String[]{ "Equipment", "This area shows all equipped items."};
    }
    
    public static final String[] getRucksackHelp() {
        return new String[]{ "Rucksack", "The rucksack contains the items you are carrying but not currently using. You may carry as many items as you like. The list scrolls up and down."};
    }
    
    public static final String[] getCombatHelp() {
        return new String[]{ "Combat", "The symbol in the upper left hand corner indicates that there are enemies nearby. <br> To attack: press the select-key and aim in the direction of the foe. <br> Of course this works only if you are standing next to him."};
    }
    
    
    public static String[] getWeaponsHelp() {
        return new String[]{ "Weapons", "Weapons have two attributes which count to their value. <br> 1. Damage <br> The damage consists of  the dice value and a bonus. A weapon with damage 1D6+2 inflicts  <br> 3-8 points of damage. <br> 2. Combat bonus <br> A combat bonus is applied to the attack and defence values. A weapon with a combat bonus of 1/-3 adds  +1 to the attack value and -3 to the defend value of the combatant."};
        
    }
    
    public static String[] getArmourHelp() {
        return new String[]{ "Armour" , "Every type of armour increases the armour-class of its bearer. This armour-class is subtracted directly from the damage a weapon inflicts. <br> For example: if a combatant with armour-class 3 takes 5 points of damage, only 2 are subtracted from his remaining hit points."};
    }
    
    /**
     * final fixes only the reference; the five elements can still be reassigned.
     */
    public static final String[] credits = new String[]{ "Example Studio", "presents", "Chronicles of Avael:", "- Prolog -", "(c) by Jane Sample"};
    
    
    /**
     * Each call builds a new section holding a single page.
     */
    public static final HelpSection createManual() {
        HelpSection manual = new HelpSection( "Manual");
        manual.addPage( new String[]{ "", "Every new game starts with a tutorial, which explains the game basics."});
        
        return manual;
    }
}
