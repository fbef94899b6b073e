package unnamed;

public final class StateSnapshot{

	// Initialise Fields
	public Character actor;
	public Rect point;

	// Instantiator
	public StateSnapshot(Character actor, Rect point){
		super();
		this.actor=actor;
		this.point=point;
	}

	/**
	 * The copy shares actor but gets its own Rect built from point.
	 */
	public final StateSnapshot copy(){
		return new StateSnapshot(actor, new Rect(point));
	}


}
