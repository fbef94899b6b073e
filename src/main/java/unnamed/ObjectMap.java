/*
 * Association list over two index-aligned ObjectLists. put appends to both without checking for an
 * existing key, while get and remove act on the first equal key. With duplicate keys, the earliest
 * value wins and later ones stay until removed.
 */
package unnamed;

public final class ObjectMap {
	private ObjectList keys = new ObjectList();
	private ObjectList values = new ObjectList();
	
	
	public final Object get( Object key) {
		short index;
		if ( ( index = keys.indexOf( key)) == -1) {
			return null;
		}
		return values.getAt( index);
	}
	
	public final void put( Object key, Object value) {
		keys.add( key);
		values.add( value);
	}
	
	public final void remove( Object key) {
		short index;
		if ( ( index = keys.indexOf( key)) == -1) {
			return ;
		}
		keys.removeAt( index);
		values.removeAt( index);
	}
	
	
	public final int size() {
		return keys.size;
	}
	
	public final Object getKey( short index) {
		return keys.getAt( index);
	}
	
	public final Object getValue( short index) {
		return values.getAt( index);
	}
	
	
	public final void clear() {
		keys.clear();
		values.clear();
	}
	
	
	public final String toString() {
		String s = "";
		for( short i = 0; i < keys.size; i ++) {
			s += keys.getAt( i).toString() + ": " + values.getAt( i).toString() + ", ";
		}
		return s;
	}
}
