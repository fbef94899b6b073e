package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws text with the device's fonts. Font 0 is small, 1 bold (titles) and 2 the light text drawn
 * over the map and on black.
 */
public final class TextRenderer {

    private static Font getFont( byte font) {
        return Font.getFont( Font.FACE_PROPORTIONAL, font == 1 ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    public static int getLineHeight( byte font) {
        return getFont( font).getHeight();
    }

    public static int measureWidth( byte font, String text) {
        return getFont( font).stringWidth( text);
    }

    /**
     * target is a GameCanvas, drawn into its buffer, or an Image. Align 1 centres the text across
     * the target's width, shifted by x; align 0 draws it at x.
     */
    public static void drawText( String text, byte font, byte align, Object target, int x, int y) {
        Graphics g;
        int width;
        if ( target instanceof Image) {
            g = ((Image)target).getGraphics();
            width = ((Image)target).getWidth();
        } else {
            g = ((GameCanvas)target).getBufferGraphics();
            width = ((GameCanvas)target).getWidth();
        }
        if ( align == 1) {
            x += ( width - measureWidth( font, text)) / 2;
        }
        g.setFont( getFont( font));
        g.setColor( font == 2 ? 0xFFFFFF : 0x000000);
        g.drawString( text, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
