package unnamed;

/* A list of messages. Adding a message removes a registered message it is the
 * inverse of instead of storing it, and replaces a registered message that it
 * matches.
 */
public final class AeList extends ObjectList {

	public AeList(){
		super();
	}

	// Adds a message, cancelling or replacing registered ones
	public final void addMerged(ChangeEvent mp){
		// An inverse message cancels the registered one
		short index=findEquivalent(mp);
		// The inverse and the registered message cancel out, so neither remains.
		if( index!=-1 ) {
			removeAt(index);
			return;
		}
		// Check if a similar event is already registered
		index=findMatch(mp);
		// Replace similar events
		if( index!=-1 )
			removeAt(index);

		// Commence with the adding
		super.add(mp);
	}

	// __________________________________Class Methods________________________________

	private short findMatch(ChangeEvent mp){
		for(short i=0; i<size; i++){
			// merge is called on the new message with each registered one; the first true result
			// marks the one to replace.
			if((mp).merge((ChangeEvent)getAt(i) )){
				return i;
			}
		}
		return -1;
	}

	public final void mergeFrom(AeList list){
		for(short i=0; i<list.size; i++){
			ChangeEvent mp=(ChangeEvent)list.getAt(i);
			// Messages that are not trackable are skipped.
			if(ChangeEvent.isTrackable(mp)){
				addMerged(mp);
			}
		}
	}

	// Find a registered message that this one is the inverse of
	private short findEquivalent(ChangeEvent mp){
		for(short i=0; i<size; i++){
			if(mp.isInverseOf( (ChangeEvent)getAt(i)) )
				return i;
		}
		return -1;
	}

	/**
	 * True if any registered message has type 1.
	 */
	public final boolean hasPrimary(){
		for(short i=0; i<size; i++){
			if( ((ChangeEvent)getAt(i)).type==1 )
				return true;
		}
		return false;
	}
}
