/*
 * Shows a modal vertical menu on the GameCanvas back buffer and returns the chosen option's text.
 * All state is static, so one menu can run at a time. showAt fills that state, paints the title
 * and options, draws the cursor and runs an EventPump; once the pump returns, it reads
 * selectedIndex. handleKey moves the selection with wraparound, and setSelected adds a description
 * strip above the chosen row.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Menu
{
    /**
     * Row and marker sizes come from the banner and icon sprites in the static initialiser.
     */
    public static byte rowWidth;
    public static byte rowHeight;
    public static byte markerWidth;

    private static String title;
    private static String[] options;
    private static String[] descriptions;
    /**
     * -1 means there is no earlier row to restore in paintHighlight.
     */
    private static int previousIndex;
    private static int selectedIndex;
    private static Image background = null;
    private static Image highlight;
    private static Image selectionImage = null;
    private static Image cursorImage;
    private static boolean selected;
    private static int x;
    private static int y;
    private static int width;
    private static int height;
    private static GameCanvas canvas;

    /**
     * Runs on the first use of Menu, so Renderer must be able to supply both sprites by then.
     */
    static
    {
        Image banner = Renderer.getSprite(GameThread.keyBanner);
        rowWidth = (byte)banner.getWidth();
        rowHeight = (byte)banner.getHeight();
        markerWidth = (byte)Renderer.getSprite(GameThread.keyIcon).getWidth();
    }

    /*PRE: None.
      POST: Returns the text of the item selected.
    */
    public static String show(GameCanvas canvas, String title, String[] options, String[] descriptions)
    throws Exception
    { return Menu.showAt((byte)0, -1, -1, canvas, title, options, descriptions); }

    /*PRE: If x or y is -1, then the menu is centred on the canvas in that direction.
           Otherwise, the menu is placed at the point specified.
      POST: Returns the text of the item selected.
    */
    public static String showAt(byte background, int atX, int atY, GameCanvas canvas, String title, String[] options, String[] descriptions)
    throws Exception
    {
        //Initialize controls
        Menu.canvas = canvas;
        Menu.title = title;
        Menu.options = options;
        Menu.descriptions = descriptions;
        Menu.previousIndex = -1;
        Menu.selectedIndex = 0;
        Menu.selected = false;
        // Cursor markers take one slot on each side of the row.
        Menu.width = Menu.rowWidth + 2 * Menu.markerWidth;
        // Option i sits in row i+2 and the title in row 1, leaving row 0 free. For example, 3
        // options with rows of 20 give a height of 100.
        Menu.height = Menu.rowHeight * (options.length + 2);
        Menu.highlight = Image.createImage(Menu.width, Menu.rowHeight);
        Menu.selectionImage = Image.createImage(Menu.width, Menu.rowHeight);
        // Centres when -1 is passed. For example, a 240-pixel canvas and a 120-pixel menu give x =
        // 60.
        if (atX == -1)
        { Menu.x = (canvas.getWidth() - Menu.width) / 2; }
        else
        { Menu.x = atX; }
        if (atY == -1)
        { Menu.y = (canvas.getHeight() - Menu.height) / 2; }
        else
        { Menu.y = atY; }
        // Any other value leaves background null, as the previous run set it, so paintMenu draws
        // no banner.
        if (background == 0)
        { Menu.background = Renderer.getSprite(GameThread.keyBanner); }
        Menu.cursorImage = Renderer.getSprite(GameThread.keyIcon);

        //Customize canvas
        paintMenu();
        updateSelection();

        //Run the event loop until the dialog exits
        (new EventPump()).run((byte)1);

        //On exit, return following option.
        String option = Menu.options[Menu.selectedIndex];
        Menu.title = null;
        Menu.options = null;
        Menu.descriptions = null;
        Menu.background = null;
        Menu.highlight = null;
        Menu.selectionImage = null;
        Menu.cursorImage = null;
        return option;
    }

    /*PRE: None.
      POST: If 2 or 8 is pressed, scrolls.
            Returns true if 5 is pressed.
    */
    public static boolean handleKey(int navKey)
    throws IOException
    {
        // A key that isGameKey accepts never confirms, so KEY_NUM5 confirms only if isGameKey
        // rejects it. Other game keys still overwrite previousIndex without repainting.
        if (GameCanvas.isGameKey(navKey))
        {
            Menu.previousIndex = Menu.selectedIndex;
            if (navKey == Canvas.KEY_NUM2)
            {
                Menu.selectedIndex--;
                if (Menu.selectedIndex < 0)
                { Menu.selectedIndex = Menu.options.length - 1; }
                updateSelection();
            }
            else if (navKey == Canvas.KEY_NUM8)
            {
                Menu.selectedIndex++;
                if (Menu.selectedIndex == Menu.options.length)
                { Menu.selectedIndex = 0; }
                updateSelection();
            }
        }
        else if (navKey == Canvas.KEY_NUM5)
        { return true; }

        return false;
    }

    /*PRE: None.
      POST: Repaints the selection on the screen.
    */
    private static void updateSelection()
    throws IOException
    {
        Menu.paintHighlight();
        Menu.canvas.repaint(Menu.x, Menu.y, Menu.width, Menu.height);
    }

    /*PRE: None.
      POST: Draws the title and all options.
    */
    private static void paintMenu()
    throws IOException
    {
        int index;
        int indexDraw;
        int y;
        Graphics buffer = Menu.canvas.getBufferGraphics();

        for (index = -1; index < Menu.options.length; index++)
        {
            y = Menu.y + Menu.rowHeight * (index + 2);
            // The title passes 1 and the options pass 0 as drawText's second argument; text is
            // inset 4 pixels right and 3 down.
            indexDraw = index == -1 ? 1 : 0;

            if (Menu.background != null)
            { buffer.drawImage(Menu.background, Menu.x + Menu.markerWidth, y, Graphics.TOP | Graphics.LEFT); }

            TextRenderer.drawText(index == -1 ? Menu.title : Menu.options[index], (byte)indexDraw, (byte)0, Menu.canvas, Menu.x + Menu.markerWidth + 4, y + 3);
        }

        Menu.canvas.repaint(Menu.x, Menu.y, Menu.width, Menu.height);
    }

    private static void paintHighlight()
    throws IOException
    {
        Graphics buffer = Menu.canvas.getBufferGraphics();
        int y = Menu.y + Menu.rowHeight * (Menu.selectedIndex + 2);

        //Redraw the select slot and remove the description
        if (Menu.selectedIndex != -1)
        {
          // The previous row is redrawn from the two images before drawClipped is handed their
          // graphics for the new row.
          if (Menu.previousIndex != -1)
          {
              buffer.drawImage(Menu.highlight, Menu.x, Menu.y + Menu.rowHeight * (Menu.previousIndex + 2), Graphics.TOP | Graphics.LEFT);
              if (Menu.selected)
              { buffer.drawImage(Menu.selectionImage, Menu.x, Menu.y + Menu.rowHeight * (Menu.previousIndex + 1) - (Menu.rowHeight / 3), Graphics.TOP | Graphics.LEFT); }
          }

          //Draw select slot highlight
          Renderer.drawClipped(Menu.highlight.getGraphics(), Menu.canvas.buffer, Menu.x, y, Menu.highlight.getWidth(), Menu.highlight.getHeight(), 0, 0);
          Renderer.drawClipped(Menu.selectionImage.getGraphics(), Menu.canvas.buffer, Menu.x, y - Menu.rowHeight - (Menu.rowHeight / 3), Menu.width, Menu.rowHeight, 0, 0);

          //Draw cursor icon left
          buffer.drawImage(Menu.cursorImage, Menu.x, y, Graphics.TOP | Graphics.LEFT);

          //Draw cursor icon right
          buffer.drawRegion(Menu.cursorImage, 0, 0, Menu.cursorImage.getWidth(), Menu.cursorImage.getHeight(), Sprite.TRANS_ROT180, Menu.x + Menu.markerWidth + Menu.rowWidth, y, Graphics.TOP | Graphics.LEFT);

          //Display description
          if (Menu.selected)
          { paintDescription(y - Menu.rowHeight); }
        }
    }

    /*PRE: None.
      POST: If no description is shown yet, displays the description for the
            current menu option.
    */
    public static void setSelected(boolean highlight)
    throws IOException
    {
        // Only the first call after showAt draws; later calls do nothing. Passing false leaves
        // selected false, so the next call draws again.
        if (!Menu.selected)
        {
            Menu.selected = highlight;

            // Uses selectedIndex + 1, the row above the selected one, for the description strip.
            int y = Menu.y + Menu.rowHeight * (Menu.selectedIndex + 1);

            Renderer.drawClipped(Menu.selectionImage.getGraphics(), Menu.canvas.buffer, Menu.x, y - (Menu.rowHeight / 3), Menu.width, Menu.rowHeight, 0, 0);

            paintDescription(y);

            Menu.canvas.repaint(Menu.x, Menu.y, Menu.width, Menu.height);
        }
    }

    private static void paintDescription(int y)
    throws IOException
    {
        Menu.canvas.getBufferGraphics().setColor(0x00DEBE28);
        // The fill starts 1 pixel in and is 2 pixels wider than the text, which is drawn 2 pixels
        // in.
        Menu.canvas.getBufferGraphics().fillRect(Menu.x + 1, y - (Menu.rowHeight / 3), TextRenderer.measureWidth((byte)0, Menu.descriptions[Menu.selectedIndex]) + 2, Menu.rowHeight - 1);
        TextRenderer.drawText(Menu.descriptions[Menu.selectedIndex], (byte)0, (byte)0, Menu.canvas, Menu.x + 2, y - (Menu.rowHeight / 3) + 2);
    }
}
