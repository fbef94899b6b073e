/*
 * Polls keys in a loop and sends them to one of four screen handlers, chosen by the state byte,
 * until a handler returns true. A new press is handled at once and then cleared. A held key other
 * than NUM5 repeats once keyRepeatDelay has passed since GameCanvas.lastKeyTime, and then no more
 * than once per pollDelay. After idleTimeout ms with no key activity, the menu or the inventory is
 * notified. Each pass sleeps 10 ms.
 */
package unnamed;

public final class EventPump{

	// Timing
	private long lastPollTime=-1;
	private long lastActivityTime=System.currentTimeMillis();
	private short keyRepeatDelay=800,
				  pollDelay=150,
				  idleTimeout=1500;

	/**
	 * The int arguments are cast to short, so values above 32767 wrap.
	 */
	public EventPump(short keyRepeatDelay, int pollDelay, int idleTimeout){
		super();

		this.keyRepeatDelay=keyRepeatDelay;
		this.pollDelay=(short)pollDelay;
		this.idleTimeout=(short)idleTimeout;
	}

	public EventPump(){
		super();
	}

	public final void run(byte state) throws Exception{
		boolean exit=false;
		for(int count=0; !exit; ){

			int key=-1;
			// The pressed key is reset to -1 so the same press is not handled again on the next
			// pass.
			if((key=GameCanvas.getPressedKey())!=-1) {
				GameCanvas.setPressedKey(-1);
				lastActivityTime=System.currentTimeMillis();
				// Cause key immediate response
				switch(state){
					case 0:
						exit=GameThread.handleKey(key);
						break;
					case 1:
						exit=Menu.handleKey(key);
						break;
					case 2:
						exit=MessageBox.handleKey(key);
						break;
					case 3:
						exit=InventoryScreen.handleKey(key);
						break;
				}
			}
			else if(
				GameCanvas.getHeldKey()!=-1
				&& GameCanvas.getHeldKey()!=GameCanvas.KEY_NUM5
			){
				// With the defaults, a key held from t=0 first repeats after 800 ms and then at
				// gaps of more than 150 ms; lastPollTime starts at -1, so the second test passes
				// on the first repeat.
				if(
					(System.currentTimeMillis()-GameCanvas.lastKeyTime)>keyRepeatDelay &&
					(System.currentTimeMillis()-lastPollTime)>pollDelay
				){
					lastPollTime=System.currentTimeMillis();
					lastActivityTime=System.currentTimeMillis();
					// Key held on and delay estimated
					switch(state){
						case 0:
							exit=GameThread.handleKey(GameCanvas.getHeldKey());
							break;
						case 1:
							exit=Menu.handleKey(GameCanvas.getHeldKey());
							break;
						case 2:
							exit=MessageBox.handleKey(GameCanvas.getHeldKey());
							break;
						case 3:
							exit=InventoryScreen.handleKey(GameCanvas.getHeldKey());
							break;
					}
				}
			}
			// Notify the menu or the inventory after a period of inactivity
			if(System.currentTimeMillis()-lastActivityTime>idleTimeout){
				// The timer is reset so the idle notice fires once per idleTimeout, not on every
				// 10 ms pass.
				lastActivityTime=System.currentTimeMillis();

				switch(state){
					case 1: Menu.setSelected(true); break;
					case 3:
						InventoryScreen.showTooltip(true);
						break;
				}
			}

			// For a state outside 0 to 3 no handler runs, so exit stays false.
			Thread.sleep(10);
		}
	}
}
