package unnamed;

public final class StateSnapshot{

	// Initialise Fields
	public Character source;
	public Rect buffer;

	// Instantiator
	public StateSnapshot(Character source, Rect buffer){
		super();
		this.source=source;
		this.buffer=buffer;
	}

	/**
	 * The copy shares source but gets its own Rect built from buffer.
	 */
	public final StateSnapshot copy(){
		return new StateSnapshot(source, new Rect(buffer));
	}


}
