package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Extension of the Canvas object. Used for receiving Key events and drawing
 * on the screen. This implementation contains some methods for key checks.
 *
 */
public final class GameCanvas extends Canvas {

    /**
     * -1 means no key. A release resets heldKey to -1. pressedKey is only replaced by the next
     * press or by an outside call to setPressedKey.
     */
    private static int pressedKey = -1;
    private static int heldKey = -1;
    public static long lastKeyTime = -1;
    public Image buffer;
    private Graphics bufferGraphics = null;


    
    /**
     * Maps a numeric key to the index of its main direction.
     *
     * @param key The Key to get the index for
     * @return A byte index, or -1 if the key is no direction key
     */
    public static byte keyToIndex(int key){
        // Index codes match directionOf: 0 for 2 (up), 2 for 6, 4 for 8 and 6 for 4. Diagonals
        // collapse onto a straight direction: 7 and 9 give 4, and 1 and 3 give 0.
        switch (key) {
            case Canvas.KEY_NUM7:
                return 4;
            case Canvas.KEY_NUM9:
                return 4;
            case Canvas.KEY_NUM1:
                return 0;
            case Canvas.KEY_NUM3:
                return 0;
            case Canvas.KEY_NUM2:
                return 0;
            case Canvas.KEY_NUM6:
                return 2;
            case Canvas.KEY_NUM4:
                return 6;
            case Canvas.KEY_NUM8:
                return 4;
            default:
                return -1;
        }
    }
    
    
    /**
     * These are cached once by the constructor and returned by getWidth/getHeight. They stay -1
     * until a GameCanvas has been constructed.
     */
    private static int screenWidth = -1;
    private static int screenHeight = -1;


    /**
     * Gives the direction code for a unit offset.
     *
     * @param xOffset Horizontal offset
     * @param yOffset Vertical Offset
     * @return The direction code
     */
    public static byte directionOf(final int xOffset, final int yOffset){

        // Codes count clockwise from 0 for (0,-1), so (-1,1) returns 5. Any other offset returns 5
        // too, including (0,0) and steps longer than one.
        if(xOffset == -1 && yOffset == 0){
            return 6;
        }
        if(xOffset == -1 && yOffset == -1){
            return 7;
        }
        if(xOffset == 0 && yOffset == -1){
            return 0;
        }
        if(xOffset == 1 && yOffset == -1){
            return 1;
        }
        if(xOffset == 1 && yOffset == 0){
            return 2;
        }
        if(xOffset == 1 && yOffset == 1){
            return 3;
        }
        if(xOffset == 0 && yOffset == 1){
            return 4;
        }
        if(xOffset == -1 && yOffset == 1){
            return 5;
        }
        return 5;
    }

    
    /**
     * Whether the given key corresponds to an in-game-key
     */
    public static boolean isGameKey(int key){
        // True for exactly the eight keys that keyToIndex maps. KEY_NUM5 is not a game key here.
        switch (key) {
            case Canvas.KEY_NUM7:
                return true;
            case Canvas.KEY_NUM9:
                return true;
            case Canvas.KEY_NUM1:
                return true;
            case Canvas.KEY_NUM3:
                return true;
            case Canvas.KEY_NUM2:
                return true;
            case Canvas.KEY_NUM6:
                return true;
            case Canvas.KEY_NUM4:
                return true;
            case Canvas.KEY_NUM8:
                return true;
            default:
                return false;
            }
    }

    /**
     * Returns the position moved one step in the direction of the given numeric key
     */
    public static short[] offsetPosition(final short x, final short y, final int key){
        // Keys 1-3 decrease y and keys 7-9 increase it. The short casts wrap, so 32767 + 1 becomes
        // -32768. An unmapped key, including 5, returns a fresh array holding the unchanged
        // position.
        switch(key){
            case Canvas.KEY_NUM1:
                return new short[]{
                    (short)(x - 1),
                    (short)(y - 1)
                };
            case Canvas.KEY_NUM2:
                return new short[]{
                    (short)(x),
                    (short)(y - 1)
                };
            case Canvas.KEY_NUM4:
                return new short[]{
                    (short)(x - 1),
                    (short)(y)
                };
            case Canvas.KEY_NUM6:
                return new short[]{
                    (short)(x + 1),
                    (short)(y)
                };
            case Canvas.KEY_NUM7:
                return new short[]{
                    (short)(x - 1),
                    (short)(y + 1)
                };
            case Canvas.KEY_NUM3:
                return new short[]{
                    (short)(x + 1),
                    (short)(y - 1)
                };
            case Canvas.KEY_NUM9:
                return new short[]{
                    (short)(x + 1),
                    (short)(y + 1)
                };
            case Canvas.KEY_NUM8:
                return new short[]{
                    (short)(x),
                    (short)(y + 1)
                };
        }
        return new short[]{ x, y };
    }

    
    
    
    
    
    /**
     * Constructor
     */
    public GameCanvas() {
        // Full-screen mode is set before the size is read, because switching modes changes the
        // canvas size.
        setFullScreenMode(true);

        // super is used because this class overrides getWidth/getHeight to return the cache. The
        // cache must be filled before createImage, which would otherwise receive -1.
        screenWidth = super.getWidth();
        screenHeight = super.getHeight();
        this.buffer = Image.createImage(this.getWidth(), this.getHeight());
    }





    /**
     * Created lazily on first use and then reused. All drawing goes into buffer, and paint copies
     * it to the screen.
     */
    public final Graphics getBufferGraphics(){
        if(bufferGraphics == null){
            bufferGraphics = buffer.getGraphics();
        }
        return bufferGraphics;
    }





    public final void keyPressed(int key){
        /**
         * Remap soft keys and game actions to numeric keys
         */
        if(key==-6){
            key = KEY_STAR;
        }
        else if(key==-7){
            key = KEY_POUND;
        }
        else{
            // Keys 7, 9, 1 and 3 skip the game-action lookup and keep their numeric codes. A key
            // with no game action also keeps its code.
            if(key!=KEY_NUM7 && key!=KEY_NUM9
                && key!=KEY_NUM1 && key!=KEY_NUM3){
                switch(getGameAction(key)){
                    case Canvas.UP:
                        key = KEY_NUM2;
                        break;
                    case Canvas.LEFT:
                        key = KEY_NUM4;
                        break;
                    case Canvas.RIGHT:
                        key = KEY_NUM6;
                        break;
                    case Canvas.DOWN:
                        key = KEY_NUM8;
                        break;
                    case Canvas.FIRE:
                        key = KEY_NUM5;
                        break;
                    case Canvas.GAME_A:
                    case Canvas.GAME_C:
                        key = KEY_STAR;
                        break;
                    case Canvas.GAME_B:
                    case Canvas.GAME_D:
                        key = KEY_POUND;
                        break;
                    default:
                        break;
                }
            }
        }

        // Every press sets both the one-shot and the held key, and stamps the time of the press.
        setPressedKey(key);
        setHeldKey(key);
        lastKeyTime = System.currentTimeMillis();
    }


    /**
     * Handle a key release, resetting the key-held-flag
     */
    public final void keyReleased(int keyCode){
        // Any release clears the held key, whichever key was released.
        setHeldKey(-1);
    }

    

    /**
     * Describes the canvas and its resolution
     */
    public final String toString(){
        return new StringBuffer()
            .append("MyGameCanvas: Resolution: ")
            .append(getWidth()).append("/").append(getHeight())
        .toString();
    }

    /**
     * Draws the off-screen buffer onto the screen
     */
    public final void paint(Graphics g){
        // The screen shows only what has already been drawn into buffer.
        g.drawImage(buffer,0,0,Graphics.TOP|Graphics.LEFT);
    }

    

    /**
     * The static accessors synchronize on the class, so values written by key events are seen
     * consistently by other threads.
     */
    public static synchronized int getPressedKey(){
        return pressedKey;
    }

    public static synchronized void setPressedKey(int pressedKey2){
        pressedKey = pressedKey2;
    }

    public static synchronized int getHeldKey(){
        return heldKey;
    }

    private static synchronized void setHeldKey(int heldKey2){
        heldKey = heldKey2;
    }

    /**
     * Returns the size cached at construction, not a live query.
     */
    public final int getHeight(){
        return screenHeight;
    }

    public final int getWidth(){
        return screenWidth;
    }
}
