/*
 * MIDlet entry point that gives the device Display to a GameThread and starts it. startApp creates
 * each of them only once, so calling it again after a pause reuses the existing thread.
 */
package cyroVio.avael;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameThread;

public class EvilMidlet extends MIDlet {
    private Display display;
    private GameThread thread = null;
    
    public void startApp() {
        if ( display == null) {

            display = Display.getDisplay( this);
        }
        if (thread==null) {
            thread = new GameThread(display,this);
            thread.start();
        }
    }
        
    
    public void pauseApp () {

    }

    
    public void destroyApp (boolean unconditional) {

    }

}
