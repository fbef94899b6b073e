package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Static class consisting of the code that shows the 
 * players rucksack and equipment. <br/>
 * Provides a method to show the inventory. 
 * ({@link #showInventory(GameCanvas, int, int, Attachable)})
 */
public final class InventoryScreen {
	/**
	 * This array holds the x coord and width/height of every sub image of {@link #emptyImage}.<br/>
	 * Every sub image is drawn into an empty equipment slot (columns 1 to 3).<br/>
	 * Form: x, width, height.<br/>
	 */
	private static final short[] spriteRects = {
			   0, 18, 27,
			   18, 23, 20,
			   41, 20, 19,
			   61, 22, 22,
			   83, 20, 27,
			   103, 16, 22,
			   119, 17, 21,
			   136, 14, 26,
			   150, 18, 18,
			   168, 19, 19,
			   187, 17, 22,
			   204, 23, 19
	};
	
	
	/** The left offset of the grid on the screen, relative to {@link #panelX} */
	private static final byte gridLeft = (byte)(Renderer.tileWidth*0.094);
	/**
	 * The top offset of the grid on the screen, relative to {@link #panelY}.<br/>
	 * This does not count the offset caused by {@link #headerImage}.
	 */
	private static final byte gridTop = (byte)(Renderer.tileHeight*0.281);
	/** The offset of slots 1, 2 and 3 from {@link #gridLeft} */
	private static final byte gapNarrow = (byte)(Renderer.tileWidth*0.156);
	/** The offset of the top slot on the right from {@link #gridLeft} */
	private static final byte gapWide = (byte)(Renderer.tileWidth*0.375);
	
	/** The width of the menu screen - always a square */
	private static short panelWidth = 0;
	/** The height of the menu screen - always a square */
	private static short panelHeight = 0;
	
	/** Scrolling offset of the floor column */
	private static short floorScroll = 0;
	/** Scrolling offset of the rucksack column (column 4) */
	private static short rucksackScroll = 0;
	/** Selected column */
	private static short cursorColumn = 0;
	/** Selected row */
	private static short cursorRow = 0;
	/** 
	 * Slot cache: four rows of five items each, allocated when the screen is shown.
	 */
	private static Item[][] slots = new Item[4][];
	/** Copy of the items attached to the owner, shown in the left column */
	private static ObjectList floor;
	/** AE sink for produced events */
	private static AeList actionSink = new AeList();
	/** Map reference of the room in which the inventory is open */
	private static int mapX;
	/** Map reference of the room in which the inventory is open */
	private static int mapY;
	/** The action the user finally has chosen */
	private static String result = "Cancel";
	
	/** Contains the images for the slot frame and the selection mark. */
	private static Image slotImage;
	/** Cached corner image. */
	private static Image cornerImage;
	/** Cached icon for the header image. */
	private static Image headerImage;
	/** Cached icon separating the left and right part of the body. */
	private static Image separatorImage;
	/** Cached image of the tab under the header. */
	private static Image tabImage;
	/** The font for numbers. */
	private static Image numberFont;
	/** The image containing the sprites shown in empty equipment slots. */
	private static Image emptyImage;
	/** Graphic displaying a little arrow. */
	private static Image arrowImage;
	/** The name of the player. */
	private static String title;
	/** The number of the currently selected top(right) button. */
	private static byte topButton = 3;
	/** The number of the currently displayed tab. */
	private static byte currentTab = 3;
	/** The x position of the panel. */
	private static int panelX;
	/** The y position of the panel. */
	private static int panelY;
	/** The line height for the text size small. */
	private static int smallLineSpacing;
	/** The line height for the text size large. */
	private static int largeLineSpacing;
	/** Reference to the drawing canvas. */
	private static GameCanvas screen;
	/** The options of the popup menu displayed when user presses 5. */
	private static String[] menuLabels;
	/** The hints for the options of the popup menu. */
	private static String[] menuHints;
	
	static {
		// The panel is square, sized by the height of the header image.
		panelWidth = (short)(panelHeight = (short)(Renderer.createImageSafe(GameThread.keyTitle).getHeight()));
		try {
			// If measuring fails, the spacings stay 0 and text lines overlap.
			smallLineSpacing = TextRenderer.getLineHeight((byte) 0) - 2;
			largeLineSpacing = TextRenderer.getLineHeight((byte) 1) - 2;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** The object whose attached items are shown in the left column. */
	private static Attachable owner;

	/**
	 * Shows and interprets the inventory screen until the user leaves it and returns
	 * its result.<br>
	 * The result will be one of "Cancel", "Use with..."
	 * @param canvas A reference to the drawing canvas used
	 * @param X The x-map of the room (to be given to events).
	 * @param Y The y-map of the room (to be given to events).
	 * @param o The object whose attached items are shown.
	 * @return Any of "Cancel", "Use with...". If the result is "Use with...", 
	 *         {@link GameThread#useWithItem} holds the item to be used.
	 * @throws Exception Thrown if loading the images or showing a dialog fails.
	 */
	public static String showInventory(GameCanvas canvas, int X, int Y, Attachable o) throws Exception {
		screen = canvas;
		mapX = X;
		mapY = Y;
		// The floor is a separate list filled from the owner's attached items. Changes to it
		// reach the owner only through the ChangeEvents collected in actionSink.
		floor = new ObjectList(o.getAttached().size, 1);
		floor.addAll(o.getAttached());
		floorScroll = 0;
		rucksackScroll = 0;
		cursorColumn = 0;
		cursorRow = 0;
		slots = new Item[4][];
		actionSink = new AeList();
		result = "Cancel";
		topButton = 3;
		currentTab = 3;
		owner = o;
		
		// cache the images
		headerImage = Renderer.createImageSafe(GameThread.keyTitle);
		cornerImage = Renderer.createImageSafe(GameThread.keyLogo);
		separatorImage = Renderer.createImageSafe(GameThread.keyLeave);
		tabImage = Renderer.createImageSafe(GameThread.keyEnter);
		slotImage = Renderer.createImageSafe(GameThread.keyRest);
		numberFont = Renderer.createImageSafe(GameThread.keyAttack);
		arrowImage = Renderer.createImageSafe(GameThread.keyDefend);
		emptyImage = Renderer.createImageSafe(GameThread.keyRead);
		
		// the position / the center of the canvas
		panelX = (screen.getWidth() - panelWidth) / 2;
		panelY = (screen.getHeight() - panelHeight) / 2;
		
		// allocate the slot cache
		for (byte i = 0; i < slots.length; i++) {
			// Four rows of five, matching the grid's four rows and five columns.
			slots[i] = new Item[5];
		}

		// and now render the inventory
		title = GameThread.game.player.playerName;
		drawHeader();

		// One-time tutorial: the flag is set first so it runs once. Before each help box, a red
		// double rectangle marks the area being explained. drawHeader after each box restores the
		// panel.
		if (!GameThread.seenInventoryHelp){
			GameThread.seenInventoryHelp = true;
			HelpSection hs = new HelpSection("");
			hs.addPage(TextTable.getInventoryHelp());
			MessageBox.show(screen, hs);
			drawHeader();
			
			int inset = 3;
			screen.getBufferGraphics().setColor(0xF01414);
			screen.getBufferGraphics().drawRect(panelX+inset, panelY+32+4, 
					Renderer.tileWidth-inset, separatorImage.getHeight()-7);
			screen.getBufferGraphics().drawRect(panelX+inset+1, panelY+32+4+1, 
					Renderer.tileWidth-inset-2, separatorImage.getHeight()-7-2);
			screen.repaint();
			hs.clearPages();
			hs.addPage(TextTable.getFloorHelp());
			MessageBox.show(screen, hs, panelX+Renderer.tileWidth+inset, -1);
			drawHeader();
			
			screen.getBufferGraphics().setColor(0xF01414);
			screen.getBufferGraphics().drawRect(panelX+Renderer.tileWidth+(Renderer.halfTileHeight)+4, panelY+32+6, 
					panelWidth-Renderer.tileWidth*3-8, Renderer.tileHeight*2);
			screen.getBufferGraphics().drawRect(panelX+Renderer.tileWidth+(Renderer.halfTileHeight)+4+1, panelY+32+6+1, 
					panelWidth-Renderer.tileWidth*3-8-2, Renderer.tileHeight*2);
			screen.repaint();
			hs.clearPages();
			hs.addPage(TextTable.getEquipmentHelp());
			MessageBox.show(screen, hs, -1, panelY+Renderer.tileHeight*3);
			drawHeader();
			
			screen.getBufferGraphics().setColor(0xF01414);
			screen.getBufferGraphics().drawRect(panelX+panelWidth-Renderer.tileWidth-2, panelY+32+4, 
					Renderer.tileWidth-inset, separatorImage.getHeight()-7);
			screen.getBufferGraphics().drawRect(panelX+panelWidth-Renderer.tileWidth-2+1, panelY+32+4+1, 
					Renderer.tileWidth-inset-2, separatorImage.getHeight()-7-2);
			screen.repaint();
			hs.clearPages();
			hs.addPage(TextTable.getRucksackHelp());
			MessageBox.show(screen, hs, panelX+3, -1);
			drawHeader();
		}
		
		// run the event pump that handles key events until the screen is left
		EventPump pump = new EventPump((short)800, 150, 500);
		pump.run((byte)3);
		
		// References are dropped once the pump ends. Only result survives, and it is "Cancel"
		// unless "Use with..." set it.
		floor = null;
		slots = null;
		actionSink = null;
		slotImage = null;
		cornerImage = null;
		headerImage = null;
		separatorImage = null;
		tabImage = null;
		numberFont = null;
		arrowImage = null;
		title = null;
		screen = null;
		menuLabels = null;
		menuHints = null;
		owner = null;
		emptyImage = null;
		return result;
	}

	/**
	 * Redraws the body and copies it onto the visible screen.
	 * @throws IOException If an image cannot be loaded.
	 */
	private static void redraw() throws IOException {
		drawBody();
		screen.repaint(panelX, panelY, panelWidth, panelHeight);
	}
	
	/**
	 * Redraws the complete screen (incl. header) and copies it onto the visible screen.
	 * @throws IOException If an image cannot be loaded.
	 */
	private static void drawHeader() throws IOException {
		final Graphics g = screen.getBufferGraphics();
		g.setColor(0x6E6E73);
		// Fills only the 32 px header band; drawBody fills the rest.
		g.fillRect(panelX, panelY, panelWidth, 32);
		
		// draw the Name-image
		g.drawRegion(headerImage, 0, 0, headerImage.getWidth(), headerImage.getHeight(), Sprite.TRANS_ROT90, 
				panelX, panelY, Graphics.TOP|Graphics.LEFT);

		// draw the player name and health
		TextRenderer.drawText(title + " (" + 
				GameThread.game.player.health + "/" + GameThread.game.player.maxHealth + ")", 
				(byte) 1, 
				(byte) 0, 
				screen, 
				panelX + headerImage.getWidth(), 
				panelY + headerImage.getWidth() -1);
		
		for (byte i = 1; i <= 3; i++){
			// Button glyphs are 8x11 and placed 9 px apart leftwards from the corner, so i = 1 is
			// the rightmost.
			Renderer.drawClipped(g, numberFont,
					((i==topButton)?0:1)*8, 0,
					8, 11, // numbers are at 0 and 8
					panelX + panelWidth-cornerImage.getHeight()-(i)*(8+1),
					panelY + headerImage.getWidth());
			// For i = 1, 2, 3 the glyph x is 32, 24, 16.
			Renderer.drawClipped(g, numberFont,
					((5-i))*8, 0,
					8, 11, // numbers are at 32, 24 and 16
					panelX + panelWidth-cornerImage.getHeight()-(i)*(8+1),
					panelY + headerImage.getWidth()+11+1);
			if (i == topButton){
				g.setColor(0xFF0000);
				g.drawRect(panelX + panelWidth-cornerImage.getHeight()-(i)*(8+1),
						panelY + headerImage.getWidth(), 8, 11);
			}
			if (i == currentTab){
				g.setColor(0xFF0000);
				g.drawRect(panelX + panelWidth-cornerImage.getHeight()-(i)*(8+1),
						panelY + headerImage.getWidth()+11+1, 8, 11);
			}
		}
		TextRenderer.drawText("Human, Fighter", (byte) 0, (byte) 0, screen, panelX + headerImage.getWidth(), panelY+headerImage.getWidth()-1+largeLineSpacing);
		
		drawBody();
		
		screen.repaint(panelX, panelY, panelWidth, panelHeight);
	}
	
	/**
	 * Draws an icon of an item on the screen.
	 * @param i The icon
	 * @param col The column at which the icon should be displayed.
	 * @param row The row at wich the item should be displayed.
	 */
	private static void drawSlotIcon(final Image i, final int col, final int row) {
		final Graphics g = screen.getBufferGraphics();
		// Column 0 has no gap, columns 1 to 3 add gapNarrow, column 4 adds gapWide. With tileWidth
		// 32, gridLeft = 3, gapNarrow = 4, gapWide = 12, so column 2 starts at panelX + 71.
		final int x = panelX + gridLeft + col*Renderer.tileWidth + 
			((col >= 1)?((col < 4)?gapNarrow:gapWide):0);
		// 32 is the header band height used throughout. With tileHeight 32, gridTop truncates 8.99
		// to 8.
		final int y = panelY + gridTop + 32 + row*Renderer.tileHeight;
		
		// draw the image in the center of the slot
		g.drawImage(i, 
				x + (Renderer.tileWidth - i.getWidth())/2, 
				y + (Renderer.tileHeight - i.getHeight())/2, 
				Graphics.LEFT|Graphics.TOP);
	}
	
	/**
	 * Handles a key press on the inventory screen.
	 * @param key The key code.
	 * @return True, if the screen can be exited.
	 * @throws Exception If drawing or a dialog fails.
	 */
	public static boolean handleKey(final int key) throws Exception {
		if (GameCanvas.isGameKey(key)) {
			switch (key) {
			case Canvas.KEY_NUM2:
				// up
				cursorRow--;
				
				// Only columns 0 and 4 scroll. The row is put back after scrolling, and equipment
				// columns stop at row 0.
				if (cursorRow < 0) {
					// scroll up
					if (cursorColumn == 0 && floorScroll > 0) {
						floorScroll--;
						cursorRow++;
					} else if (cursorColumn == 4 && rucksackScroll > 0) {
						rucksackScroll--;
						cursorRow++;
					} else {
						cursorRow = 0;
					}
				}
				break; // KEY_NUM2
			
			case Canvas.KEY_NUM4:
				// left
				cursorColumn--;

				// Wraps horizontally, so columns stay 0 to 4.
				if (cursorColumn < 0) {
					cursorColumn = 4;
				}

				break; // KEY_NUM4
			
			case Canvas.KEY_NUM6:
				// right
				cursorColumn++;

				if (cursorColumn == 5) {
					cursorColumn = 0;
				}

				break; // KEY_NUM6
			
			case Canvas.KEY_NUM8:
				// down
				cursorRow++;

				// Scrolling stops when the last item reaches row 3. With 6 items, floorScroll
				// goes up to 2, showing items 2 to 5. With 4 or fewer items it never scrolls.
				if (cursorRow == 4) {
					// scroll down
					if (cursorColumn == 0 && floorScroll < floor.size - 4) {
						floorScroll++;
						cursorRow--;
					} else if (cursorColumn == 4 && rucksackScroll < GameThread.game.player.inventory.size - 4) {
						rucksackScroll++;
						cursorRow--;
					} else {
						cursorRow = 3;
					}
				}

				break; // KEY_NUM8
			}

			// Any key in this branch redraws, even one not handled by the switch.
			redraw();
		} else {
			final Item selected;
			
			switch (key) {
			
			case Canvas.KEY_NUM5:
				// open the popup menu for the item under the cursor
				selected = itemAt(cursorColumn, cursorRow);
				
				// One-time weapons help for the first selected item with a non-zero kind. The flag
				// is set before showing, so it never repeats.
				if (!GameThread.seenWeaponsHelp && selected != null && selected.kind != 0) {
					GameThread.seenWeaponsHelp = true;
					HelpSection hs = new HelpSection("");
					hs.addPage(TextTable.getWeaponsHelp());
					MessageBox.show(screen, hs);
					drawHeader();
				}
				
				// display help
				if (!GameThread.seenArmourHelp && selected != null && selected.armourClass > 0){
					GameThread.seenArmourHelp = true;
					HelpSection hs = new HelpSection("");
					hs.addPage(TextTable.getArmourHelp());
					MessageBox.show(screen, hs);
					drawHeader();
				}
				
				// The two lists are filled in step, so label and hint share an index. "Exit" and
				// "Cancel" are always present, even for an empty slot.
				final ObjectList options = new ObjectList();
				final ObjectList options_hints = new ObjectList();
				
				if (selected != null){
					if (cursorColumn == 0 || cursorColumn == 4) {
						if (selected.slot != -1){
							options.add("Equip");
							options_hints.add("Equips item");
						}
						
						if (cursorColumn == 0){
							options.add("Take");
							options_hints.add("Put item into rucksack");
						}
						
						if (cursorColumn == 4 && selected.getEffects((byte) 0).size > 0){
							options.add("Use");
							options_hints.add("Uses an item");
						}
						
						if (cursorColumn == 4 && itemAt(cursorColumn, cursorRow) != null){
							options.add("Use with...");
							options_hints.add("E.g. key with door");
						}
					} else {
						options.add("Put away");
						options_hints.add("Puts item into the rucksack");
						options.add("Use with...");
						options_hints.add("E.g. key with door");
					}
					
					if (cursorColumn != 0){
						options.add("Drop");
						options_hints.add("Drop item on the floor");
					}
					options.add("Look...");
					options_hints.add("Look...");
				}
				
				options.add("Exit");
				options_hints.add("Back to Game");
				// add Cancel-option
				options.add("Cancel");
				options_hints.add("Exit Menu");
				
				menuLabels = new String[options.size];
				menuHints = new String[options.size];
				for (short idx = 0; idx < menuLabels.length; idx++){
					menuLabels[idx] = (String)options.getAt(idx);
					menuHints[idx] = (String)options_hints.getAt(idx);
				}
				
				// The checks below use ==, so they match only when the returned string is the same
				// interned literal that was put into menuLabels. The local result hides the static
				// field.
				final String result = Menu.show(screen, "What now...", menuLabels, menuHints);
				
				// Redraws to erase the menu before acting on the choice.
				drawHeader();
				
				// Take is offered only in column 0. The item leaves the floor copy (event 3)
				// and goes into the world inventory.
				if (result == "Take"){
					removeItem(selected); // removes it from the cursored inventory (floor, equipment)!
					GameThread.game.player.addToInventory(selected);
					redraw();
					return false;
				}
				
				// Drop is never offered in column 0. The item leaves the equipment or rucksack and
				// is appended to the floor copy with event 4.
				if (result == "Drop"){
					removeItem(selected);
					
					floor.add(selected);
					
					// Owners that are not a Room are reported with a null room.
					if (owner instanceof Room){
						actionSink.addMerged(new ChangeEvent(
								(byte) 4, mapX, mapY, (Room)owner, GameDataLoader.getItems().indexOf(selected)));
					} else {
						actionSink.addMerged(new ChangeEvent(
								(byte) 4, mapX, mapY, null, GameDataLoader.getItems().indexOf(selected)));
					}
					redraw();
					return false;
				}
				
				if (result == "Equip"){
					removeItem(selected); // removes it from the cursored inventory (floor, equipment)!
					GameThread.game.player.equip(selected);
					redraw();
					return false;
				}
				
				if (result == "Put away"){
					GameThread.game.player.unequip(selected);
					GameThread.game.player.addToInventory(selected);
					redraw();
					return false;
				}
				
				// Exit hands the collected events to endTurn and leaves the screen; result stays
				// "Cancel".
				if (result == "Exit") {
					GameThread.endTurn(actionSink);
					return true;
				}

				// Leaves the screen even when no item is under the cursor; result changes only
				// when there is one.
				if (result == "Use with..."){
					if (itemAt(cursorColumn, cursorRow) != null){
						GameThread.useWithItem = itemAt(cursorColumn, cursorRow);
						// Qualified because the local result hides the field.
						InventoryScreen.result = "Use with...";
					}
					GameThread.endTurn(actionSink);
					return true;
				}
				
				// Uses break, not return, so the screen stays open.
				if (result == "Look..."){
					HelpSection hs = new HelpSection("");
					hs.addPage(new String[]{selected.getName(), selected.getDetails()});
					MessageBox.show(screen, hs);
					drawHeader();
					break;
				}
				
				if (result == "Use"){
					ObjectList effects = selected.getEffects((byte) 0);
					boolean did_an_effect = false;
					// Stops at the first effect whose execute returns true; only that effect draws
					// into actionSink.
					for (byte i=0; i < effects.size && !did_an_effect; i++){
						Event e = (Event)effects.getAt(i);
						did_an_effect = e.execute(GameThread.game);
						if (did_an_effect) e.emitCommands(actionSink, mapX, mapY);
					}
					drawHeader();
					break;
				}
				// "Cancel" and "Look..." end here, and the screen stays open.
				break;
				
			// Cycles tabs 3, 2, 1 and back to 3.
			case Canvas.KEY_POUND:
				currentTab--;
				if (currentTab < 1) currentTab = 3;
				drawHeader();
				break;
			}
		}
		
		return false;
	}
	
	/**
	 * Removes an item from the current row / column (cursorColumn, cursorRow) of the InventoryScreen.
	 * @param selected The item to remove
	 */
	private static void removeItem(Item selected) {
		// Must run before the cursor or scroll offsets change, because the index comes from
		// cursorRow + floorScroll.
		if (cursorColumn == 0) { // floor
			// Out of range does nothing; no event is queued.
			if (cursorRow + floorScroll < floor.size){ // safety check
				floor.removeAt(cursorRow + floorScroll);
				// Scrolls back one step so the four visible rows don't run past the shortened
				// list.
				if (floorScroll > 0) floorScroll--;
				if (owner instanceof Room){
					actionSink.addMerged(new ChangeEvent(
							(byte) 3, mapX, mapY, (Room)owner, GameDataLoader.getItems().indexOf(selected)));
				} else {
					actionSink.addMerged(new ChangeEvent(
							(byte) 3, mapX, mapY, null, GameDataLoader.getItems().indexOf(selected)));
				}
				return;
			}
		}
		else {
			if (cursorColumn == 4 && rucksackScroll > 0){
				rucksackScroll--;
			}
			// Columns 1 to 4 all go through world.unequip.
			GameThread.game.player.unequip(selected);
		}
	}
	
	/**
	 * Returns the item that is displayed at the current position.
	 * @param col The column in which the items plce should be found.
	 * @param row The row in which the items place should be found.
	 * @return The inventory item or null
	 */
	private static Item itemAt(final int col, final int row) {
		if (col == 0) { // use the floor
			return (Item)floor.getAt(row+floorScroll);
		} else if (col == 4) { // use the inventory
			return (Item)GameThread.game.player.inventory.getAt(row + rucksackScroll);
		}
		
		// otherwise: use positon to find the item
		switch (row) {
		case 0:
			switch (col) {
			case 1:
				return GameThread.game.player.getEquipped((short) 10);
			case 2:
				return GameThread.game.player.getEquipped((short) 0);
			case 3:
				return GameThread.game.player.getEquipped((short) 1);
			}
			break;
		case 1:
			switch (col) {
			case 1:
				return GameThread.game.player.getEquipped((short) 3);
			case 2:
				return GameThread.game.player.getEquipped((short) 2);
			case 3:
				return GameThread.game.player.getEquipped((short) 4);
			}
			break;
		case 2:
			switch (col) {
			case 1:
				return GameThread.game.player.getEquipped((short) 6);
			case 2:
				return GameThread.game.player.getEquipped((short) 7);
			case 3:
				return GameThread.game.player.getEquipped((short) 5);
			}
			break;
		case 3:
			switch (col) {
			case 1:
				return GameThread.game.player.getEquipped((short) 11);
			case 2:
				return GameThread.game.player.getEquipped((short) 8);
			case 3:
				return GameThread.game.player.getEquipped((short) 9);
			}
			break;
		}
		
		// Reached for any column outside 0 to 4 or any row outside 0 to 3.
		throw new RuntimeException("Could not associate cursorPosition with item: " + col + "/" + row);
	}
	
	
	/**
	 * Redraws the main part of the inventory screen (all the things below the header part).
	 * This is just an internal helper method. Do not use outside this method!!!
	 * @throws IOException If an image cannot be loaded.
	 */
	private static void drawBody() throws IOException {
		final Graphics g = screen.getBufferGraphics();
		
		g.setColor(0x6E6E73);
		g.fillRect(panelX, panelY + 32, panelWidth, panelHeight-32);
		
		// draw a frame
		// the Name-image
		g.drawImage(headerImage, panelX, panelY, Graphics.TOP|Graphics.LEFT);
		
		// the corners in the upper right and lower left edge
		g.drawRegion(cornerImage, 0, 0, cornerImage.getWidth(), cornerImage.getHeight(),
				Sprite.TRANS_ROT270,
				panelX + panelWidth-cornerImage.getHeight(), panelY,
				Graphics.TOP|Graphics.LEFT);
		g.drawImage(cornerImage, panelX, panelY + panelHeight-cornerImage.getHeight(), 
				Graphics.TOP|Graphics.LEFT);
		// draw the "tab" under the name/health display
		g.drawImage(tabImage, panelX, panelY + 32 - 3, Graphics.TOP|Graphics.LEFT);
		
		// equipment tab
		if (currentTab == 3) {
			// icons in the slots
		
			int y = panelY + gridTop + 32 + 3*Renderer.tileHeight;
			// Walks rows 3 to 0 and columns 4 to 0 backwards, so spriteNr starts at the last
			// triple (index 33) and steps back by 3 for each equipment slot. The twelve triples
			// therefore map row by row, left to right, onto columns 1 to 3.
			byte spriteNr = (byte)(spriteRects.length - 3);
			for (byte r = 3; r >= 0; r--) {
				// tx lags one column: at column i it equals gridLeft + i*tileWidth + gapNarrow,
				// which is the slot x for columns 1 to 3.
				int tx = panelX + gridLeft + 4*Renderer.tileWidth + gapNarrow;
				
				for (byte i = 4; i >= 0; i--) {
					// The slot frame is at x 29 of slotImage; the selection mark at x 0 is drawn
					// later.
					Renderer.drawClipped(g, slotImage, 
											29,0, 
											29,29, 
											panelX + gridLeft + i*Renderer.tileWidth + 
											((i >= 1)?((i < 4)?gapNarrow:gapWide):0), 
											y);
					if (i > 0 && i < 4) { // draw the slot icons in the 3 equipment columns
						// only where no item is equipped
						if (itemAt(i, r) == null){
						// the position of the cut out sprite on the slot
						final int xOffset = (29 - (spriteRects[spriteNr+1])) >> 1;
						final int yOffset = (29 - (spriteRects[spriteNr+2])) >> 1;
						
						// draw the sub image in the center of the given slot
						Renderer.drawClipped(g, emptyImage, 
											spriteRects[spriteNr+0],
											0,
											spriteRects[spriteNr+1],
											spriteRects[spriteNr+2], 
											tx + xOffset, 
											y + yOffset);
					}
						
						// Decremented even when the slot holds an item, so each sprite stays tied
						// to its slot position.
						spriteNr -= 3;
					}
					tx -= Renderer.tileWidth;
				}
				
				y -= Renderer.tileHeight;
			}
			
			// two vertical lines separating the equipped items from the floor and the rucksack
			g.drawImage(separatorImage, panelX+Renderer.tileWidth, panelY+32, 
					Graphics.TOP|Graphics.LEFT);
			g.drawImage(separatorImage, panelX+panelWidth-Renderer.tileWidth-separatorImage.getWidth(), panelY+32, 
					Graphics.TOP|Graphics.LEFT);
		} else if (currentTab == 2){
			Player2 p = Renderer.game.player;
			StringBuffer temp = new StringBuffer();
			short y = (short)(panelY+32+3);
			short cx0 = (short)(panelX+headerImage.getWidth());
			// Stat columns sit at quarters of the panel width; with panelWidth 176 they start 0,
			// 44, 88 and 132 px right of cx0.
			short cx1 = (short)(panelX+headerImage.getWidth()+panelWidth/4);
			short cx2 = (short)(panelX+headerImage.getWidth()+panelWidth/2);
			short cx3 = (short)(panelX+headerImage.getWidth()+3*panelWidth/4);
			TextRenderer.drawText("Attributes", (byte) 1, (byte) 0, screen, cx0, y);
			y += largeLineSpacing+ 2;
			TextRenderer.drawText("Str", (byte) 0, (byte) 0, screen, cx0, y);
			// One buffer is reused; setLength(0) clears it before each number.
			temp.setLength(0);
			TextRenderer.drawText(temp
					.append(p.strength).toString(), 
					(byte) 0, (byte) 0, screen, cx1, y);
			TextRenderer.drawText("Con", (byte) 0, (byte) 0, screen, cx2, y);
			temp.setLength(0);
			TextRenderer.drawText(temp
					.append(p.constitution).toString(), 
					(byte) 0, (byte) 0, screen, cx3, y);
			y += smallLineSpacing+1;
			TextRenderer.drawText("Dex", (byte) 0, (byte) 0, screen, cx0, y);
			temp.setLength(0);
			TextRenderer.drawText(temp
					.append(p.dexterity).toString(), 
					(byte) 0, (byte) 0, screen, cx1, y);
			TextRenderer.drawText("Perc", (byte) 0, (byte) 0, screen, cx2, y);
			temp.setLength(0);
			TextRenderer.drawText(temp
					.append(p.perception).toString(), 
					(byte) 0, (byte) 0, screen, cx3, y);
			y += smallLineSpacing+1;
			TextRenderer.drawText("Int", (byte) 0, (byte) 0, screen, cx0, y);
			temp.setLength(0);
			TextRenderer.drawText(temp
					.append(p.intelligence).toString(), 
					(byte) 0, (byte) 0, screen, cx1, y);
			TextRenderer.drawText("Pre", (byte) 0, (byte) 0, screen, cx2, y);
			temp.setLength(0);
			TextRenderer.drawText(temp
					.append(p.presence).toString(), 
					(byte) 0, (byte) 0, screen, cx3, y);
			y += smallLineSpacing+2;
			TextRenderer.drawText("Combat-Stats", (byte) 1, (byte) 0, screen, cx0, y);
			y += largeLineSpacing+2;
			TextRenderer.drawText("Attack", (byte) 0, (byte) 0, screen, cx0, y);
			TextRenderer.drawText(new StringBuffer(String.valueOf(p.getAttackRoll((byte) 3).attack)).append("(").append(p.attack).append(")").toString(), 
					(byte) 0, (byte) 0, screen, cx1, y);
			TextRenderer.drawText("Block", (byte) 0, (byte) 0, screen, cx2, y);
			TextRenderer.drawText(new StringBuffer(String.valueOf(p.getDefence((byte) 3).defence)).append("(").append(p.defence).append(")").toString(), 
					(byte) 0, (byte) 0, screen, cx3, y);
			y += smallLineSpacing+1;
			TextRenderer.drawText("Damage", (byte) 0, (byte) 0, screen, cx0, y);
			TextRenderer.drawText(p.getAttackRoll((byte) 3).describe(), (byte) 0, (byte) 0, screen, cx1, y);
			TextRenderer.drawText("Armour", (byte) 0, (byte) 0, screen, cx2, y);
			TextRenderer.drawText(new StringBuffer().append(p.getDefence((byte) 3).armour).toString(), 
					(byte) 0, (byte) 0, screen, cx3, y);
		} else if (currentTab == 1){
			short y = (short)(panelY+32+3);
			TextRenderer.drawText("Quests", (byte) 1, 
					(byte) 0, screen, panelX+headerImage.getWidth(), y);
			y += largeLineSpacing;
			String[] todos = Renderer.game.getLog();
			for (byte j = 0; j < todos.length; j++){
				TextRenderer.drawText("- " + todos[j], (byte) 0, 
						(byte) 0, screen, panelX+headerImage.getWidth(), y);
				y += smallLineSpacing;
			}
		}
		
		// draw the selection image at the cursor position
		if (currentTab == 3) {
			Renderer.drawClipped(screen.getBufferGraphics(), slotImage, 
					0,0, 
					29,29, 
					panelX + gridLeft + cursorColumn*Renderer.tileWidth + 
					((cursorColumn >= 1)?((cursorColumn < 4)?gapNarrow:gapWide):0), 
					panelY + gridTop + 32 + cursorRow*Renderer.tileHeight);
	
			Item item;
			short nr;
			
			// draw the equipped items
			byte col, row;
			for (nr = 0; nr < Character.slotIds.length; nr++) {
				item = GameThread.game.player.getEquipped(nr);
				if (item != null) {
					col = row = -1;
					// Only ids 0 to 11 have a grid position. Any other id leaves col and row at
					// -1.
					switch (nr) {
					case 0:
						col = 2; row = 0; break;
					case 1:
						col = 3; row = 0; break;
					case 2:
						col = 2; row = 1; break;
					case 3:
						col = 1; row = 1; break;
					case 4:
						col = 3; row = 1; break;
					case 5:
						col = 3; row = 2; break;
					case 6:
						col = 1; row = 2; break;
					case 7:
						col = 2; row = 2; break;
					case 8:
						col = 2; row = 3; break;
					case 9:
						col = 3; row = 3; break;
					case 10:
						col = 1; row = 0; break;
					case 11:
						col = 1; row = 3; break;
					}
					
					drawSlotIcon(Renderer.getSprite(item.icon), col, row);
				}
			} 
			
			// draw the items that are in the inventory but not equipped (4th column)
			ObjectList inv = GameThread.game.player.inventory;
			// At most four rucksack items are drawn, starting at rucksackScroll.
			for (nr = 0; nr < 4 && nr < inv.size; nr++) {
				if (nr + rucksackScroll < inv.size) {
					drawSlotIcon(Renderer.getSprite(((Item)inv.getAt(nr+rucksackScroll)).icon), 4, nr);
				}
			}
			
			// draw the items on the floor (left part)
			for (nr = 0; nr < 4 && nr < floor.size; nr++) {
				item = (Item)floor.getAt(nr+floorScroll);
				if (item != null) {
					drawSlotIcon(Renderer.getSprite(item.icon), 0, nr);
				}
			}
			
			// Up arrow when items are hidden above; the 180° rotated arrow below marks items
			// hidden below.
			if (floorScroll > 0) {
			screen.getBufferGraphics().drawImage(arrowImage, 
					panelX + (headerImage.getWidth() + Renderer.tileWidth - arrowImage.getWidth())/2,
					panelY + 32 + arrowImage.getHeight(), Graphics.TOP|Graphics.LEFT);
			}
			if (floorScroll + 4 < floor.size) {
			screen.getBufferGraphics().drawRegion(arrowImage, 0, 0, 
					arrowImage.getWidth(), arrowImage.getHeight(), 
					Sprite.TRANS_ROT180,
					
					panelX + (headerImage.getWidth() + Renderer.tileWidth - arrowImage.getWidth())/2, 
					panelY + headerImage.getHeight() - arrowImage.getHeight() - cornerImage.getHeight(),
							Graphics.TOP|Graphics.LEFT);
			}
			
			if (rucksackScroll > 0) {
			screen.getBufferGraphics().drawImage(arrowImage, 
					panelX + panelWidth - Renderer.tileWidth - headerImage.getWidth()/2 + (Renderer.tileWidth - arrowImage.getWidth())/2,
					panelY + 32 + arrowImage.getHeight(), Graphics.TOP|Graphics.LEFT);
			}
			if (rucksackScroll + 4 < GameThread.game.player.inventory.size) {
			screen.getBufferGraphics().drawRegion(arrowImage, 0, 0, 
					arrowImage.getWidth(), arrowImage.getHeight(), 
					Sprite.TRANS_ROT180,
					
					panelX + panelWidth - Renderer.tileWidth - headerImage.getWidth()/2 + (Renderer.tileWidth - arrowImage.getWidth())/2, 
					panelY + headerImage.getHeight() - arrowImage.getHeight() - cornerImage.getHeight(),
							Graphics.TOP|Graphics.LEFT);
			}
		}
	}

	/**
	 * Draws the name/caption of the item on the (selected) slot on screen.
	 * @param draw The item names only drawn, if this parameter is true.
	 * @throws Exception If the text cannot be drawn.
	 */
	public static void showTooltip(final boolean draw) throws Exception {
		Item item;
		int x;
		int y;
		int width;
		
		// Nothing is computed or drawn when draw is false.
		if (!draw) return;
		
		// display the items name if the selection-mark is on top of a item && draw variable is true
		item = itemAt(cursorColumn, cursorRow);
		if (item != null) {
			x = panelX + gridLeft + cursorColumn*Renderer.tileWidth + 
								((cursorColumn >= 1)?((cursorColumn < 4)?gapNarrow:gapWide):0);
			// The tooltip sits 10 px above the slot's top edge.
			y = panelY + gridTop + 32 + cursorRow*Renderer.tileHeight - 10;
			width = TextRenderer.measureWidth((byte) 0, item.getName())+2;
			
			// Shifted left so the tooltip stays inside the panel's right edge.
			if (x + width > panelX + panelWidth) {
				x = panelX + panelWidth - width - 2;
			}
			
			screen.getBufferGraphics().setColor(0xDEBE28);
			screen.getBufferGraphics().fillRect(x+1, y, 
					width,
					TextRenderer.getLineHeight((byte) 0) + 1);
			
			TextRenderer.drawText(item.getName(), 
					(byte) 0, 
					(byte) 0, 
					screen, 
					x + 1, 
					y + 1);
			// Repaints only the tooltip rectangle.
			screen.repaint(x, y,
					width,
					TextRenderer.getLineHeight((byte) 0) + 1);
		}
	}
}
