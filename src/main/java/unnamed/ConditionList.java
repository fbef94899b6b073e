/*
 * Holds a fixed array of condition clauses, read from a stream or left empty by the no-argument
 * constructor, and reports whether every clause holds; an empty list counts as satisfied.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class ConditionList {
    private ConditionClause[] elements = new ConditionClause[0];
    
    public ConditionList() {
        
    }
    
    /**
     * Reads a short clause count, then that many clauses in order through ObjectReader.readClause.
     */
    public ConditionList( DataInputStream dis, ObjectList mapParts, ObjectList items, ObjectList npcs, ObjectReader serializer) throws IOException {
        elements = new ConditionClause[ dis.readShort() ];
        for( short i = 0; i < elements.length; i ++) {
            elements[i] = ObjectReader.readClause( dis, mapParts, items, npcs);
        }
    }
    
    
    public final boolean allSatisfied() {
        // Stops at the first unsatisfied clause, so later clauses are not evaluated.
        for( int i = 0; i < elements.length; i ++) {
            ConditionClause c = elements[i];
            if ( c.isSatisfied() == false) {
                return false;
            }
        }
        return true;
    }
}
