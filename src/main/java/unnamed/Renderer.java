package unnamed;

import java.io.IOException;
import java.lang.ref.WeakReference;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A graphics engine.
 */
public final class Renderer {

    // Size of unscaled tile in screen pixels.
	public static byte tileWidth  = 32;
	/**
	 * The halves and button sizes are computed once, when the class loads. Assigning tileWidth
	 * later leaves halfTileWidth at 16.
	 */
	public static byte tileHeight = 32;

    // Half of previous.
    public static final byte halfTileWidth  = (byte)(tileWidth / 2);
    public static final byte halfTileHeight = (byte)(tileHeight / 2);

    // Some cached graphics.
    private static Image background;   // Background behind the icon on the center tile.
    private static Image overlay;      // Center icon for input state 3.
    private static Image buttonLeft;   // - Left-hand button.
    private static Image buttonRight;  // - Right-hand button.

	// When the player sprite is drawn: 0 below the upper tile layer, 1 above it.
	private static byte moveMode = 0;

	// Size of the movement buttons at the bottom corners.
	private static final byte buttonWidth  = (byte)(tileWidth * 0.8);
	/**
	 * With 32-pixel tiles the buttons are 25 x 19 pixels; the byte casts truncate.
	 */
	private static final byte buttonHeight = (byte)(tileHeight * 0.6);

    // Sprite image cache.
	private static ObjectMap imageCache = new ObjectMap();
    private static short cachedImageId = -1;
    private static WeakReference cachedImage = new WeakReference(null);

    // Dimensions (in tiles) of the viewport.
    private static short viewCols;
	private static short viewRows;

    // Dimensions (in tiles) of the pre-rendered buffers.
    private static short bufferCols;
	private static short bufferRows;

    // Visibility of the tiles in and around the viewport (true = visible).
	private static boolean[][] visible;

    // Pre-calculated Utility values.
	private static int halfViewCols;
	private static int halfViewRows;

	// Map currently being displayed.
	public static GameMap currentMap = null;

    // Map coordinates of the displayed map.
    public static short displayedMapX = 0, displayedMapY = 0;

    // Off-screen buffer of pre-rendered tiles; it is scrolled with wrap-around.
    private static Image bufferImage;

    // Offsets (in pixels) of the viewport within the back buffer
    // image.
    private static short scrollX;
    private static short scrollY;

    // Tile at the center of the viewport.
    public static short cameraX = 0, cameraY = 0;

	// Camera position the buffer was last drawn for.
	private static int lastCameraX;
	private static int lastCameraY;

    // Sprite frames for a unit moving by one tile, per direction.
    private static final byte[][] moveFrames = {
		{40, 40, 40, 44, 44, 36},
		{43, 43, 43, 47, 47, 39},
		{41, 41, 41, 45, 45, 37},
		{42, 42, 42, 46, 46, 38},
	};

    // Sprite frames for the player while the view scrolls, per direction.
    private static final byte[][] turnFrames = {
		{40, 44, 61, 65, 69, 36},
		{43, 47, 64, 68, 72, 39},
		{41, 45, 62, 66, 70, 37},
		{42, 46, 63, 67, 71, 38},
	};

	// The game.
    public static Game game;

    // Pending changes of visited maps, by map key.
    public static ObjectMap mapCache;

    // Canvas to use for the display.
    private static GameCanvas canvas;

    /**
     * Initializes renderer.
     */
	public static void init(GameCanvas canvas0) throws IOException {
		// drawHud and drawViewport use these images without null checks, so init must run before
		// any redraw.
		background = Renderer.getSprite(GameThread.keyBanner);
		overlay = Renderer.getSprite(GameThread.keyMusic);
		buttonLeft = Renderer.getSprite(GameThread.keyLook);
		buttonRight = Renderer.getSprite(GameThread.keyTalk);
        // -1 matches no real map or tile, so the first setMap or setCamera always counts as a
        // change.
        displayedMapX = displayedMapY = -1;
        cameraX = cameraY = -1;
        mapCache = new ObjectMap();

        lastCameraX = 0;
		lastCameraY = 0;

		canvas = canvas0;
		// Starting one tile in leaves buffer column and row 0 for the border tiles left of and
		// above the view.
		scrollX = tileWidth;
		scrollY = tileHeight;
		viewCols = (short)(canvas.getWidth() / tileWidth);
		// Halved before a partial column is counted, so the centre lies on full tiles. A 240-pixel
		// canvas gives 7 full columns, halfViewCols 3, then viewCols 8.
		halfViewCols = viewCols / 2;
		if (canvas.getWidth() % tileWidth != 0) ++viewCols;
		viewRows = (short)(canvas.getHeight() / tileHeight);
		halfViewRows = viewRows / 2;
		if (canvas.getHeight() % tileHeight != 0) ++viewRows;
		// visible and the buffer have one extra tile on each side. With 8 x 10 view tiles the
		// buffer is 10 x 12 tiles, 320 x 384 pixels.
		visible = new boolean[viewCols + 2][viewRows + 2];
		bufferCols = (short)(viewCols + 2);
		bufferRows = (short)(viewRows + 2);
		bufferImage = Image.createImage(bufferCols * tileWidth,
								   bufferRows * tileHeight);

        // Positions of the hint texts at the top and bottom of the viewport.
        lookHintX = (short)((canvas.getWidth() - TextRenderer.measureWidth(
               (byte) 2, "- Look around -")) / 2);
        exitHintX = (short)((canvas.getWidth() - TextRenderer.measureWidth(
               (byte) 2, "0-wait, fire-exit")) / 2);
        hintY = (short)(canvas.getHeight() - TextRenderer.getLineHeight(
               (byte) 2));
    }

    /**
     * Retrieves (creating, if needed) and returns a sprite.
     *
     * @param location Sprite's ID.
     * @return Sprite's image.
     */
    public static Image getSprite(Location location) {
    	// Sprites are cached under their Location. A missing or failed image yields null, and
    	// nothing is cached for it, so the next call tries again.
    	Image result;
        if ((result = (Image)imageCache.get(location)) == null) {
            // Load the image if necessary.
    		StringBuffer tempBuffer = new StringBuffer();
    		short[] data;
            // An index entry is {column, width, height}. Column counts in tile widths within the
            // sheet, so column 3 starts at pixel 96, and a column of -1 means no image is cut.
            if ((data = (short[])GameDataLoader.imageIndex.get(
                    location)) != null) {
                // The sprite is part of a sprite sheet; the sheet is held by a
                // weak reference.
                Image composite = (Image)cachedImage.get();
                // Only one sheet is held at a time. location.tileX names it, and the weak
                // reference lets the sheet be collected while the sub-images cut from it stay
                // cached.
                if (location.tileX != cachedImageId || composite == null) {
                    // Reload the sheet if another one is cached or it was collected.
                    composite = createImageSafe(
                      tempBuffer.append("/").append(location.tileX).toString());
                    cachedImageId = location.tileX;
                    cachedImage = new WeakReference(composite);
                }
                short
                    x = data[0],
                    width = data[1],
                    height = data[2];
                if (x != -1 && composite != null) {
                    result = createSubImage(composite, x * tileWidth, 0,
                                                  width, height, 0);
                    // The key is a new Location built from the argument, because callers keep
                    // changing layer on the objects they pass in.
                    imageCache.put(new Location(location), result);
                }
            } else {
            	tempBuffer.setLength(0);
                // Load image regularly.
                if ((result = createImageSafe(
            		tempBuffer.append("/").append(location.toKey()).toString())) != null) {
                    imageCache.put(new Location(
                            location), result);
                }
            }
        }
        return result;
    }

    // Wrapper methods which retry once after clearing the image cache if image creation fails.
    public static Image createSubImage(Image src, int x, int y, int w, int h, int transform) {
    	// At most two attempts. The first OutOfMemoryError empties the sprite cache before the
    	// retry, and a second one returns null. Other exceptions are not caught.
    	Image result = null;
    	byte retry = 0;
    	while (result == null && retry <= 1) {
    		retry++;
	    	try {
	    		result = Image.createImage(src, x, y, w, h, transform);
    		} catch (OutOfMemoryError e) {
	        	// Emergency memory cleanup.
	    		imageCache.clear();
	    		result = null;
	    	}
    	}
    	return result;
    }
	public static final Image createImageSafe(Location location) {
		return createImageSafe("/" + location.toKey());
	}
	public static final Image createImageSafe(String spriteName) {
    	// Any Throwable, including a missing resource, empties the sprite cache and triggers one
    	// retry, so a missing file costs a cache clear and returns null.
    	Image result = null;
    	byte retry = 0;
    	while (result == null && retry <= 1) {
    		retry++;
	    	try {
	    		result = Image.createImage(spriteName);
    		} catch (Throwable e) {
	        	// Emergency memory cleanup.
	    		imageCache.clear();
	    		result = null;
	    	}
    	}
    	return result;
    }

    /**
     * Applies a sequence of events to the current map, possibly involving an animation.
     *
     * @param commands Messages to apply.
     * @param animate Should events be animated?
     * @throws Exception
     */
	public static void applyChanges(AeList commands, boolean animate) throws Exception {
		// Three passes: instant events in queue order, then animated unit moves, then the level,
		// camera and scroll handling.
		int dx = 0;
		int dy = 0;
		short x;
	    boolean hadLevelChange = false;
	    ChangeEvent levelEvent = null;
        ObjectList visibilityEvents = new ObjectList();
        ObjectList sprites = new ObjectList();
	    for(x = 0; x < commands.size; ++x) {
	    	ChangeEvent event = (ChangeEvent)commands.getAt(x);
	    	switch (event.type) {
	    	// These types change nothing on screen here.
	    	case 0:
	    	case 8:
	    	case 9:
	    	case 10:
	    	case 11:
	    	case 12:
	    	case 13:
	    	case 14:
	    		break;
	    	case 1:
	    		// Only the last type 1 event in the queue is kept.
	    		levelEvent = event;
	    		hadLevelChange = true;
	    		break;
			case 2:
			    {
	    		    ObjectList tiles = currentMap.findRegionTiles(event.target);
			    	for (int i = 0; i < tiles.size; ++i) {
			    		short[] tile = (short[])tiles.getAt(i);
	    				drawTileAt(tile[0], tile[1]);
	    			}
		    		// A region change forces line of sight to be recomputed by the final redraw.
		    		hadLevelChange = true;
		    		break;
			    }
	    	case 3:
	    	case 4:
	    		// Redraw the tile of the changed object.
	    		if (event.resolveTarget(currentMap) instanceof Equipment) {
	    			short[] tile = currentMap.findTilePosition((Equipment)event.resolveTarget(currentMap));
	    			drawTileAt(tile[0], tile[1]);
	    		}
	    		break;
	    	case 5:
                // Without animation the move is not drawn; the tiles show it at the next redraw.
                if(animate) sprites.add(event);
	    		break;
	    	case 6:
	    		drawTileAt(event.position.subX, event.position.subY);
	    		break;
	    	case 7:
	    		visibilityEvents.add(event);
	    		break;
	    	case 15:
	    		event.getChar().location.layer = Location.frameFor((byte)0, event.amount);
	    		short[] tile = currentMap.findUnitPosition(event.getChar());
	    		// A replayed turn of a creature that died later in the same queue finds no tile.
	    		if (tile != null) drawTileAt(tile[0], tile[1]);
	    		break;
	    	default:
	    		throw new RuntimeException("Could not interpret ChangeEventType "
	    				+ event.type);
	    	}
		}

        // Animate unit moves at the end of all instant ones.
        for(x = 0; x < sprites.size; ++x) {
        	ChangeEvent event = (ChangeEvent)sprites.getAt(x);
            boolean visibility;
            // Units with state 1 are not animated.
            if(event.getChar().state == 1) continue;

            // A unit outside the view is first shown on its target tile.
            if(event.position.subX > cameraX - viewCols / 2 &&
            event.position.subX < cameraX + viewCols / 2 &&
            event.position.subY > cameraY - viewRows / 2 &&
            event.position.subY < cameraY + viewRows / 2)
                visibility = false;
            else
                visibility = true;

            // visibility is true for a unit outside those bounds. The unit is shown on its anchor
            // tile for 350 ms, then put back on its position tile before the slide starts.
            if(visibility) {
                GameThread.sleep(350);
                currentMap.getTile(event.position.subX,
                    event.position.subY).unit = null;
                currentMap.getTile(event.anchorX, event.anchorY).unit
                        = event.getChar();
                drawTileAt(event.anchorX, event.anchorY);
                GameThread.sleep(350);
                currentMap.getTile(event.position.subX,
                    event.position.subY).unit = event.getChar();
                currentMap.getTile(event.anchorX, event.anchorY).unit
                        = null;
            }
            // Slide the unit from its old tile to its new one.
            animateMove(event.anchorX, event.anchorY,
                    event.position.subX, event.position.subY);
        }

		if (levelEvent != null) {
			// displayedMapX and displayedMapY hold the mainX and mainY of the displayed map. A
			// difference means the player has entered another map.
			if (displayedMapX != game.getPlayerPos().mainX
                    || displayedMapY != game.getPlayerPos().mainY) {
                x = 0;
                while (x < visibilityEvents.size) {
                    ChangeEvent event = (ChangeEvent)visibilityEvents.getAt(x);
                    setCamera(event.position.subX, event.position.subY);
                    // The last camera step is not drawn, because the map is replaced right after.
                    if (x != visibilityEvents.size - 1) {
    			        redraw(false);
                    }
                    ++x;
                    if (visibilityEvents.size > 1) GameThread.sleep(200);
                }

                // Drop the temporary events of the map being left.
                StringBuffer mapKey = new StringBuffer();
				// The key has the form mapX.mapY, for example "2.5". mapCache must already hold a
				// queue under it, or the loop below fails.
				mapKey.append(displayedMapX).append(".").append(displayedMapY);
                // Matches are collected first and removed afterwards, so removing does not shift
                // the entries the loop still has to visit.
                ObjectList removed = new ObjectList();
                AeList existing  = (AeList)mapCache.get(mapKey.toString());
                for (int i = 0; i < existing.size; ++i) {
        	    	ChangeEvent event = (ChangeEvent)existing.getAt(i);
                    if (event.type == 5
                            || event.type == 11) {
                        removed.add(event);
                    }
                }
                for (int i = 0; i < removed.size; ++i) {
                    existing.remove(removed.getAt(i));
                }

				ObjectList mobs = currentMap.getUnits();
				for (int i = 0; i < mobs.size; ++i) {
					Creature mob = (Creature)mobs.getAt(i);
					mob.target = null;
				}
				// Sprites of the old map are dropped before the new one loads.
				imageCache.clear();

                String oldMap = game.getPlayerPos().toKeyString();
				// The old map is released first, so it can be collected while the new one is read.
				currentMap = null;
				currentMap = GameDataLoader.loadData(oldMap, game);

				Renderer.resetViewport();

		    	// These are updated before the cached queue is replayed. A type 1 event in that
		    	// queue then finds the maps equal and does not switch maps again.
		    	displayedMapX = game.getPlayerPos().mainX;
		    	displayedMapY = game.getPlayerPos().mainY;

	    		if (mapCache.get(oldMap) != null) {
		    		AeList sourceMap = (AeList)mapCache.get(oldMap);
	    			currentMap.applyCommands(sourceMap, true);
	    			// The replay runs without animation, so its unit moves are not slid.
	    			applyChanges(sourceMap, false);
	    		}
			    AeList playerQueue = new AeList();
	    		// The player's own level event is applied after the map's cached changes.
	    		playerQueue.add(levelEvent);
	    		currentMap.applyCommands(playerQueue, false);

	    		redraw(true);
	    		// After a map switch there is no scroll and no further camera handling.
	    		return;
            }
			if (currentMap.getTile(game.getPlayerPos().subX,
                    game.getPlayerPos().subY).hasActive()) {
				// On a tile with an active object, the player is drawn below the upper layer.
				moveMode = 0;
			}
			// The scroll step is the camera tile minus the player tile. A player one tile right of
			// lastCameraX gives dx -1, and scrollBy then moves scrollX up by one tile.
			dx = lastCameraX - game.getPlayerPos().subX;
			dy = lastCameraY - game.getPlayerPos().subY;
    	}

		if (dx != 0 || dy != 0) {
			// Leaving a tile with an active object forces the player below the upper layer for
			// this scroll only.
			byte bak = moveMode;
			if (currentMap.getTile(lastCameraX, lastCameraY).hasActive()) {
				moveMode = 0;
			}
			scrollBy(dx, dy, true);
			moveMode = bak;
            x = 0;
            while (x < visibilityEvents.size) {
                ChangeEvent event = (ChangeEvent)visibilityEvents.getAt(x);
    			setCamera(event.position.subX, event.position.subY);
                redraw(false);
				++x;
                if (visibilityEvents.size > 1) GameThread.sleep(200);
            }
		} else {
            x = 0;
            while (x < visibilityEvents.size) {
                ChangeEvent event = (ChangeEvent)visibilityEvents.getAt(x);
    			setCamera(event.position.subX, event.position.subY);
                // The last camera step is left to the redraw below.
                if (x != visibilityEvents.size - 1) {
    			    redraw(false);
                }
                ++x;
                if (visibilityEvents.size > 1) GameThread.sleep(200);
            }
			// Line of sight is recomputed only after a type 1 or type 2 event.
			redraw(hadLevelChange);
        }
	}

	private static int toScreenX(int x) {
		// For example, with cameraX 10 and halfViewCols 3 the view starts at tile 7, so tile 8 is
		// drawn at x 32.
		return (x - cameraOffsetX()) * tileWidth;
	}

	private static int toScreenY(int y) {
		return (y - cameraOffsetY()) * tileHeight;
	}

    /**
     * Smoothly moves a unit between two tiles.
     *
     * @param toX  Tile X of the destination.
     * @param toY  Tile Y of the destination.
     * @param fromX  Tile X of the source.
     * @param fromY  Tile Y of the source.
     */
    private static void animateMove(int toX, int toY, int fromX, int fromY) {
    	// The unit is taken off the from tile, so the tile redraws below do not draw it a second
    	// time. It is put back after the last frame. The sprite starts one slide step away from
    	// (toX, toY) and ends exactly on (fromX, fromY). Only the 2x2 block at the smaller corner
    	// is redrawn, so the two tiles must be neighbours.
    	Character animateChar = currentMap.getTile(fromX, fromY).unit;
    	currentMap.getTile(fromX, fromY).unit = null;
    	Location location = new Location(animateChar.location);
    	int x = toX - fromX;
    	int y = toY - fromY;
    	// Per-frame step: with 32-pixel tiles, 32 / 5 = 6 pixels. Five steps cover 30, so the last
    	// frame snaps to the full 32.
    	byte slideX = (byte)(-1 * x * (tileWidth / 5));
    	byte slideY = (byte)(-1 * y * (tileWidth / 5));
    	byte direction = directionCode(x, y);
    	short spriteX = 0, spriteY = 0;
        for (int i = 0; i < moveFrames[direction].length; ++i) {
			long startTime = System.currentTimeMillis();
        	drawTiles(Math.min(toX, fromX), Math.min(toY, fromY),
					2, 2, (byte) 0, false, false,
					canvas.getBufferGraphics(), toScreenX(Math.min(toX,
                    fromX)), toScreenY(Math.min(toY, fromY)));
        	drawPlayer(0, 0);
        	if (i == moveFrames[direction].length - 1) {
        		spriteX = (short)(-1 * tileWidth * x);
        		spriteY = (short)(-1 * tileHeight * y);
        	} else {
        		spriteX += slideX;
        		spriteY += slideY;
        	}
    		location.layer = moveFrames[direction][i];
        	canvas.getBufferGraphics().drawImage(getSprite(location),
        			toScreenX(toX) + spriteX,
					toScreenY(toY) + spriteY,
        			Graphics.LEFT | Graphics.TOP);
        	drawHealthBar(animateChar, toScreenX(toX) + spriteX,
        			toScreenY(toY) + spriteY, canvas.getBufferGraphics());
        	drawTiles(Math.min(toX, fromX), Math.min(toY, fromY),
					2, 2, (byte) 1, false, true,
					canvas.getBufferGraphics(), toScreenX(Math.min(toX,
                    fromX)), toScreenY(Math.min(toY, fromY)));

			// Black out the hidden tiles of the redrawn area again.
			canvas.getBufferGraphics().setColor(0, 0, 0);
			// This converts to visible indices, which start one tile left of and above the view,
			// hence the + 1. Tiles whose entry is false are blacked out again on top of the frame.
			short sx = (short)(Math.min(toX, fromX) - cameraOffsetX() + 1);
			short sy = (short)(Math.min(toY, fromY) - cameraOffsetY() + 1);
			for (int a = 0; a < 2; ++a) {
				for (int b = 0; b < 2; ++b) {
					if (sx + a > 0 && sx + a < visible.length &&
							sy + b > 0 && sy + b < visible[0].length &&
							!visible[sx + a][sy + b]) {
						canvas.getBufferGraphics().fillRect(toScreenX(Math.min(toX, fromX) + a),
								toScreenY(Math.min(toY, fromY) + b),
								tileWidth, tileHeight);
					}
				}
			}
			
        	canvas.repaint(toScreenX(Math.min(toX, fromX)),
        			toScreenY(Math.min(toY, fromY)), tileWidth * 2, tileHeight * 2);
			// Frames are paced at about 40 ms. The loop sleeps only if at least 10 ms of a frame
			// remain, and never after the last frame.
			long offset = System.currentTimeMillis() - startTime - 40;
			if (i < moveFrames[direction].length - 1 && offset < -10)
            	GameThread.sleep(-offset);
        }
        currentMap.getTile(fromX, fromY).unit = animateChar;
    }

    private static int cameraOffsetX() {
    	return (cameraX - halfViewCols);
    }

    private static int cameraOffsetY() {
    	return (cameraY - halfViewRows);
    }

	/**
	 * Draws both layers of one map tile into the ring buffer, without units, if the tile is in the
	 * buffered area. mapX and mapY are the map tile in buffer column and row 0.
	 */
	public static void drawTileAt(int x, int y) {
		int mapX, mapY;
		if (lastCameraX == cameraX && lastCameraY == cameraY) {
			mapX = cameraOffsetX() - 1;
			mapY = cameraOffsetY() - 1;
		} else {
			mapX = cameraOffsetX() - 1 + (lastCameraX - cameraX);
			mapY = cameraOffsetY() - 1 + (lastCameraY - cameraY);
		}
		if (!(x < mapX || x > mapX + bufferCols - 1 ||
				y < mapY || y > mapY + bufferRows - 1)) {
			// Coords are relative to off-screen buffer.
			int graphicsX = ((x - mapX - 1) * tileWidth + scrollX + bufferImage.getWidth()) % bufferImage.getWidth();
			int graphicsY = ((y - mapY - 1) * tileHeight + scrollY + bufferImage.getHeight()) % bufferImage.getHeight();
            drawTiles(x, y, 1, 1, (byte) 0, false, false,
					bufferImage.getGraphics(), graphicsX, graphicsY);
			drawTiles(x, y, 1, 1, (byte) 1, false, false,
					bufferImage.getGraphics(), graphicsX, graphicsY);
        }
        // Otherwise ignore, as the change will be visible once tile gets scrolled into the view.
	}

	// Draws the column and row of the buffer image that scrolled into view.
	private static void drawDirtyEdges() {
		// Only steps of exactly one tile are handled. Any other difference leaves endMapX, endMapY
		// and the target coordinates at 0. The new column or row goes into the buffer slot for the
		// border tile, which also lies in the ring.
		byte dx = (byte)(lastCameraX - cameraX),
			dy = (byte)(lastCameraY - cameraY);
		if (dx != 0 || dy != 0) {
			Graphics g = bufferImage.getGraphics();
			int endMapX = 0;
			if (dx == -1) {
	    		endMapX = cameraOffsetX() + viewCols;
			}
			else if (dx == 1) {
	    		endMapX = cameraOffsetX() - 1;
			}
			if (dx != 0) {
				int graphicsY = scrollY - tileHeight;
				if (graphicsY < 0)
					graphicsY += bufferImage.getHeight();
				int graphicsX = 0;
				if (dx == -1) {
					// The buffer is viewCols + 2 tiles wide, so the right border slot, scrollX +
					// viewCols * tileWidth, wraps to scrollX - 2 * tileWidth. With scrollX 64, 8
					// view columns and 32-pixel tiles, both give 0 in a 320-pixel buffer.
					graphicsX = scrollX - 2 * tileWidth;
					if (graphicsX < 0)
						graphicsX += bufferImage.getWidth();
				} else if (dx == 1) {
					// The left border slot sits one tile before scrollX.
					graphicsX = scrollX - tileWidth;
					if (graphicsX < 0)
						graphicsX += bufferImage.getWidth();
				}
				int mapY = cameraOffsetY() - 1;
	    		// The column is drawn in two parts if it wraps vertically. The first part runs
	    		// from graphicsY down to the buffer's bottom, and the rest starts again at y 0.
	    		drawTiles(endMapX, mapY, 1,
	    			(bufferImage.getHeight() - graphicsY) / tileHeight,
	    			(byte) 0, true, false, g,
	    			graphicsX, graphicsY);
	        	if (graphicsY != 0) {
		    		drawTiles(endMapX, mapY + (bufferImage.getHeight() - graphicsY)
		    			/ tileHeight, 1,
		    			viewRows + 2 - (bufferImage.getHeight() - graphicsY) / tileHeight,
		    			(byte) 0, true, true, g,
		    			graphicsX, 0);
	        	}
			}
			int endMapY = 0;
			if (dy == 1) {
	    		endMapY = cameraOffsetY() - 1;
			} else if (dy == -1) {
	    		endMapY = cameraOffsetY() + viewRows;
			}
			if (dy != 0) {
				int graphicsX = scrollX - tileWidth;
				if (graphicsX < 0) graphicsX += bufferImage.getWidth();
				int graphicsY = 0;
				if (dy == 1) {
					graphicsY = scrollY - tileHeight;
					if (graphicsY < 0)
						graphicsY += bufferImage.getHeight();
				} else if (dy == -1) {
					graphicsY = scrollY - 2 * tileHeight;
					if (graphicsY < 0) graphicsY += bufferImage.getHeight();
				}
				int mapX = cameraOffsetX() - 1;
	    		drawTiles(mapX, endMapY,
					(bufferImage.getWidth() - graphicsX) / tileWidth, 1,
						(byte) 0, true, true, g,
						graphicsX, graphicsY);
				if (graphicsX != 0) {
		    		// Same split for a row that wraps horizontally: the first part ends at the
		    		// buffer's right edge and the rest starts at x 0.
		    		drawTiles(mapX + (bufferImage.getWidth() - graphicsX)
		    			/ tileWidth, endMapY,
		    			viewCols + 2 - (bufferImage.getWidth() - graphicsX) / tileWidth, 1,
		    			(byte) 0, true, true, g,
						0, graphicsY);
				}
			}
			// lastCameraX and lastCameraY only catch up here. Until then drawTileAt places tiles
			// by the old camera, because that is what the buffer still shows.
			lastCameraX = cameraX;
			lastCameraY = cameraY;
		}
	}

    /**
     * Draws one layer of a rectangular map region.
     *
     * @param mapX Tile X of the region's upper-left corner.
     * @param mapY Tile Y of the region's upper-left corner.
     * @param width Width of the region in tiles.
     * @param height Height of the region in tiles.
     * @param drawLevel  Layer to render (0 or 1).
     * @param clearRegion  Fill the region with black first?
     * @param forceRedraw  Also draw the units standing in the region?
     * @param g Graphics to draw on.
     * @param x Target X of the upper-left corner.
     * @param y Target Y of the upper-left corner.
     */
	private static void drawTiles(int mapX, int mapY,
            int width, int height, byte drawLevel,
            boolean clearRegion, boolean forceRedraw, Graphics g, int x, int y) {
		if (drawLevel == -1) {
			throw new RuntimeException("Cannot draw with drawLevel -1 any more!");
		}
		if (currentMap == null) {
			return;
		}
		if (clearRegion) {
			g.setColor(0);
			g.fillRect(x, y, width * tileWidth, height * tileHeight);
		}
        // Units are drawn in two passes around layer 1: those on tiles with active objects go
        // under it and the others over it.
        if (forceRedraw && drawLevel == 1) {
            // Units on tiles with active objects go below the upper layer.
            drawObjects(mapX, mapY, width, height,
					(byte) 0,
					g, x, y);
        }
        for (int drawX = mapX; drawX < mapX + width; ++drawX) {
            for (int drawY = mapY; drawY < mapY + height; ++drawY) {
                Equipment tile;
                if ((tile = currentMap.getTile(drawX, drawY)) == null) {
                	continue;
                }
            	// Draw the parts of the tile that belong to this layer.
            	ItemPart[] parts = tile.parts;
    			for (int z = 0; z < parts.length; ++z) {
    				ItemPart part = parts[z];
        			// The index from part.owner.state selects both the layer number in part.layers
        			// and the sprite in part.owner.locations.
        			byte pos = part.owner.state;
        			if (part.layers[pos] != drawLevel) {
        				continue;
        			}
        			Image image = Renderer.getSprite(part.owner.locations[pos]);
                    if (part.offsetX == 0
                    		&& part.offsetY == 0) {
                    	drawClipped(g, image, 0, 0, tileWidth, tileHeight,
                    			x + (drawX - mapX) * tileWidth,
                    			y + (drawY - mapY) * tileHeight);
                    } else {
    	                // slot and variant pick a cell in the sprite's tile grid, wrapping around.
    	                // For a 96 x 64 image (3 x 2 cells), slot 4 gives column 1 and variant 3
    	                // gives row 1.
    	                int imagesWide = (int)Math.ceil((double)image.getWidth() / tileWidth);
    	                int imagesHigh = (int)Math.ceil((double)image.getHeight() / tileHeight);
    	        		drawClipped(g, image, (part.offsetX % imagesWide) * tileWidth,
    	        				(part.offsetY % imagesHigh) * tileHeight,
    	        				tileWidth, tileHeight, x + (drawX - mapX) * tileWidth,
    	        				y + (drawY - mapY) * tileHeight);
                    }
    			}
    			if (drawLevel == 0) {
	            	// Items lying on the tile, spread around its free area.
	            	ObjectList tiles = tile.getAttached();
	                for (short q = 0; q < tiles.size; ++q) {
	                	Item item = (Item)tiles.getAt(q);
	                	Image image = getSprite(item.icon);
	                    int graphicsX = x + (drawX - mapX) * tileWidth;
	                    int graphicsY = y + (drawY - mapY) * tileHeight;
	    				byte[] area = tile.freeArea();
	    				int dispX = 0;
	    				int dispY = 0;
	    				// Items are spread over four offsets of ±4 and ±3 by position, then
	    				// centred in the free area from freeArea: x, y, width, height.
	    				switch((q + drawX + drawY) & 0x03) {
	    				case 0:
	    					dispX = -4;
	    					dispY = -3;
	    					break;
	    				case 1:
	    					dispX = 4;
	    					dispY = 3;
	    					break;
	    				case 2:
	    					dispX = 4;
	    					dispY = -3;
	    					break;
	    				case 3:
	    					dispX = -4;
	    					dispY = 3;
	    					break;
	    				}
	    				dispX += area[0] + (area[2] - image.getWidth()) / 2;
	    				// A negative offset is halved, rounding down. For example, area
	    				// {0,0,24,24} and a 30-pixel image in case 0 give -7, which becomes -4.
	    				if (dispX < 0) dispX >>= 1;
	    				dispY += area[1] + (area[3] - image.getHeight()) / 2;
	    				if (dispY < 0) dispY >>= 1;
	    				g.drawImage(image, graphicsX + dispX, graphicsY + dispY,
	    						Graphics.TOP | Graphics.LEFT);
	                }
    			}
    		}
		}
		if (forceRedraw && drawLevel == 1) {
            // The remaining units are drawn above the upper layer.
            drawObjects(mapX, mapY, width, height,
        		(byte) 1,
        		g, x, y);
        }
	}

    /**
     * Resets the buffer scroll offsets and redraws the whole buffer
     * around the current camera position.
     */
	public static void resetViewport() {
    	// The scroll offset returns to one tile in, and layer 0 of the whole buffer is redrawn.
    	// lastCameraX and lastCameraY are synced so drawTileAt uses the current camera.
    	scrollX = tileWidth;
		scrollY = tileHeight;
        drawTiles(cameraOffsetX() - 1,
    		cameraOffsetY() - 1,
			viewCols + 2, viewRows + 2, (byte) 0, true,
				false, bufferImage.getGraphics(), 0, 0);
		lastCameraX = cameraX;
		lastCameraY = cameraY;
	}

    /**
     * Redraws the viewport and overlays and shows the result.
     *
     * @param updateVis Should line-of-sight be re-calculated?
     */
	public static void redraw(boolean updateVis) throws IOException {
		if (updateVis) {
			updateVisibility();
		}
		drawViewport(0, 0, canvas.getWidth(), canvas.getHeight(), (short)0,
			(short)0, true);
	    canvas.repaint();
	    canvas.serviceRepaints();
	}

	/**
	 * The buffer is a ring: scrollX and scrollY mark the pixel in it that lands on the screen's
	 * top-left corner, and the view can run past the buffer's right and bottom edges. The overflow
	 * is taken from the buffer's left and top edges, so the screen is built from up to four
	 * pieces. For example, a 320-pixel-wide buffer (10 tiles of 32) and a 256-pixel view (8 tiles)
	 * with scrollX 96 gives a left piece 224 pixels wide from x 96 and a right piece 32 pixels
	 * wide from x 0.
	 */
	private static void drawBuffer() {
		int width = viewCols * tileWidth;
		int height = viewRows * tileHeight;
		int imageWidth = bufferImage.getWidth();
		int imageHeight = bufferImage.getHeight();
		// The buffer wraps around, so the view is made of up to four pieces.
        if (scrollX + width > imageWidth && scrollY + height > imageHeight) {
            // Wrapped in both directions.
            int sh = (scrollX + width) % imageWidth;  // Source width.
            int sv = (scrollY + height) % imageHeight;  // Source height.
            // Destination coordinates.
            int sw = imageWidth - scrollX;
            int sh2 = imageHeight - scrollY;
			// Corner piece: the top-left of the buffer, sized by the overflow in both directions,
			// goes to the screen's bottom-right at (imageWidth - scrollX, imageHeight - scrollY).
			drawClipped(canvas.getBufferGraphics(), bufferImage,
					0, 0, sh, sv, sw, sh2);
        }
        // Vertical wrap.
        if (scrollY + height > imageHeight) {
            // Bottom left.
            short sth = scrollX;  // Source X.
            int sv = (scrollY + height) % imageHeight;  // Source height.
            int sw = imageWidth - scrollX;  // Source width.
            int sh2 = imageHeight - scrollY;  // Destination Y.
			// Bottom piece: the top rows of the buffer from column scrollX, placed at screen y
			// imageHeight - scrollY.
			drawClipped(canvas.getBufferGraphics(), bufferImage,
					sth, 0, sw, sv, 0, sh2);
        }
        // Unwrapped part.
        short sth = scrollX;  // Source X.
        short stv = scrollY;  // Source Y.
        int sw = Math.min(imageWidth - scrollX, width);
        int sh2 = Math.min(imageHeight - scrollY, height);
		// Main piece, clamped so it neither reads past the buffer's edge nor is larger than the
		// view.
		drawClipped(canvas.getBufferGraphics(), bufferImage,
				sth, stv, sw, sh2, 0, 0);
        // Horizontal wrap.
        if (scrollX + width > imageWidth) {
            // Upper right.
            sth = scrollY;  // Source Y.
            int sv = (scrollX + width) % imageWidth;  // Source width.
            sw = imageHeight - scrollY;  // Source height.
            sh2 = imageWidth - scrollX;  // Destination X.
			// Right piece: the buffer's left columns from row scrollY, placed at screen x
			// imageWidth - scrollX. The local names here are reused for other axes, as their
			// trailing comments say.
			drawClipped(canvas.getBufferGraphics(), bufferImage,
					0, sth, sv, sw, sh2, 0);
        }
	}

    /**
     * Re-draws a rectangular region of the viewport.
     *
     * @param origX Top left X coordinate of the region to redraw.
     * @param origY Top left Y coordinate of the region to redraw.
     * @param cols Width of the region, in pixels.
     * @param rows Height of the region, in pixels.
     * @param shiftX Shift of buffer's scroll point.
     * @param shiftY Shift of buffer's scroll point.
     * @param initial Draw the player at its resting place?
     */
    private static void drawViewport(int origX, int origY, int cols,
    		int rows, short shiftX, short shiftY, boolean initial) throws IOException {
		if (currentMap == null) {
			return;
		}
    	canvas.getBufferGraphics().setClip(origX, origY, cols, rows);
    	drawBuffer();
		// startParam is a full tile against the sign of the shift. For shiftX 6 it is -32, which
		// puts the layer-1 origin at -32 - (-32 + 6) = -6. At the final frame, with shiftX 32, the
		// origin is back at -32.
		byte startParamX = shiftX < 0 ? tileWidth : 
				(shiftX > 0 ? (byte)(-1 * tileWidth) : 0);
		byte startParamY = shiftY < 0 ? tileHeight :
			(shiftY > 0 ? (byte)(-1 * tileHeight) : 0);
        if (moveMode == 0) {
        	if (initial) {
        		drawPlayer(0, 0);
        	} else {
        		// During a non-animated scroll the player moves with the tiles. With shiftX 6 it
        		// is drawn 26 pixels off its tile, and at 0 by the end.
        		drawPlayer(-startParamX - shiftX, -startParamY - shiftY);
        	}
        }
    	drawTiles(cameraOffsetX() - 1,
    			cameraOffsetY() - 1, viewCols + 2, viewRows + 2,
    			(byte) 1, false, true,
                canvas.getBufferGraphics(), -tileWidth - (startParamX + shiftX),
    			-tileHeight - (startParamY + shiftY));
        if (moveMode == 1) {
        	drawPlayer(0, 0);
        }

        /*
         * Block non-visible areas from sight.
         */
        canvas.getBufferGraphics().setColor(0);
        if (currentMap.style != 1 || game.player.hasLightEquipped()) {
	        // Fill runs of hidden tiles, column by column.
	        byte
	    		firstBlocked = -1,
	    		blockRun = 0;
	        boolean fillAcrossBlock = false;
	        // visible[x][y] false means hidden. Hidden tiles are filled in vertical runs, one
	        // rectangle per run, so a run ends at a visible tile or at the end of a column. The x
	        // - 1 and firstBlocked - 1 undo the one-tile border.
	        for (byte x = 0; x < visible.length; ++x) {
	            for (byte y = 0; y < visible[x].length; ++y) {
	                if (!visible[x][y]) {
	                    ++blockRun;
	                    if (firstBlocked == -1) {
	                    	firstBlocked = y;
	                    }
	                } else if (blockRun > 0) {
	                	fillAcrossBlock = true;
	                }
	                if (y == visible[x].length - 1 || fillAcrossBlock) {
	        			canvas.getBufferGraphics().fillRect(
	        				(x - 1) * tileWidth - (startParamX + shiftX),
							(firstBlocked - 1) * tileHeight - (startParamY + shiftY),
	        				tileWidth, blockRun * tileHeight);
						firstBlocked = -1;
	                    blockRun = 0;
	                    fillAcrossBlock = false;
	        			canvas.getBufferGraphics().setColor(0);
	                }
	            }
	        }
        } else {
        	// Unlit cave: black out everything except the area around the player.

        	// Above and below the player's row.
			canvas.getBufferGraphics().fillRect(
					- tileWidth,
					- tileHeight,
					(viewCols + 1) * tileWidth,
					halfViewRows * tileHeight + halfTileHeight);
			canvas.getBufferGraphics().fillRect(
					- tileWidth,
					(halfViewRows + 1) * tileHeight + halfTileHeight,
					(viewCols + 2) * tileWidth,
					(viewRows / 2) * tileHeight);

			// Left and right of the player.
			canvas.getBufferGraphics().fillRect(
					- tileWidth,
					halfViewRows * tileHeight - halfTileHeight,
					halfViewCols * tileWidth + halfTileWidth,
					2 * tileHeight);
			// The side fills leave an opening two tiles wide around the player's column. With
			// 32-pixel tiles and halfViewCols 3, x 80 to 144 stays open.
			canvas.getBufferGraphics().fillRect(
					(halfViewCols + 1) * tileHeight + halfTileWidth,
					halfViewRows * tileHeight - halfTileHeight,
					(viewCols / 2) * tileWidth,
					2 * tileHeight);
        }

        // Now draw standard player HUD elements.
        drawHud();
        
        // Status icon in the top-left corner.
        if (game.player.targets.size > 0) {
        	canvas.getBufferGraphics().drawImage(getSprite(GameThread.keyOpen), 0, 0, 
                    Graphics.TOP | Graphics.LEFT);
        }

        // Hints or buttons at the bottom.
        if (GameThread.inputState == 2) {
            TextRenderer.drawText("- Look around -",
                    (byte) 2, (byte) 0,
                    canvas, lookHintX, 2);
            TextRenderer.drawText("0-wait, fire-exit",
                    (byte) 2, (byte) 0,
                    canvas, exitHintX, hintY);
        } else {
            canvas.getBufferGraphics().setColor(0xdcdcdc);
            canvas.getBufferGraphics().fillRoundRect(0,
                    canvas.getHeight() - buttonHeight, buttonWidth, buttonHeight,
                    5, 5);
            canvas.getBufferGraphics().drawImage(buttonLeft,
                    (buttonWidth - buttonLeft.getWidth() >> 1),
                    canvas.getHeight() - buttonHeight +
                    ((buttonHeight - buttonLeft.getHeight()) >> 1),
                    Graphics.TOP | Graphics.LEFT);
            canvas.getBufferGraphics().fillRoundRect(
                    canvas.getWidth() - buttonWidth, canvas.getHeight() - buttonHeight,
                    buttonWidth, buttonHeight, 5, 5);
            canvas.getBufferGraphics().drawImage(buttonRight,
                    canvas.getWidth() - buttonWidth +
                    ((buttonWidth - buttonRight.getWidth()) >> 1),
                    canvas.getHeight() - buttonHeight +
                    ((buttonHeight - buttonRight.getHeight()) >> 1),
                    Graphics.TOP | Graphics.LEFT);
        }
        canvas.getBufferGraphics().setClip(0, 0, canvas.getWidth(), canvas.getHeight());
    }

    /**
     * Draws the player sprite.
     */
	private static void drawPlayer(int dx, int dy) {
		Image playerImage = getSprite(game.player.location);
    	// The sprite is moved down by its height beyond one tile: a 48-pixel sprite is drawn 16
    	// pixels lower. The status bar stays at the tile position.
    	canvas.getBufferGraphics().drawImage(playerImage,
    			dx + toScreenX(game.getPlayerPos().subX),
    			dy + toScreenY(game.getPlayerPos().subY) + playerImage.getHeight() - tileHeight,
    			Graphics.TOP | Graphics.LEFT);
    	drawHealthBar(game.player,
    			dx + toScreenX(game.getPlayerPos().subX),
    			dy + toScreenY(game.getPlayerPos().subY),
    			canvas.getBufferGraphics());
	}

    /**
     * Draws player HUD elements, based on the current state of player input.
     */
	private static void drawHud() {
        Image button = null;
        // Icon shown on the center tile for the current input state.
    	switch (GameThread.inputState) {
    	case 1:
    		button = buttonLeft;
    		break;
    	case 3:
    		button = overlay;
    		break;
    	case 4:
    		button = getSprite(GameThread.keyUse);
    		break;
        case 5:
    		button = getSprite(GameThread.useWithItem.icon);
			break;
        case 6:
        	button = getSprite(GameThread.keyDrop);
        	break;
        default:
        	break;
    	}
    	if (button != null) {
    		// The centre backdrop is left out in state 6 once a slot is selected.
    		if (GameThread.inputState != 6
    				|| GameThread.selectedTarget == -1) {
    	    	canvas.getBufferGraphics().drawImage(background, halfViewCols * tileWidth,
    	    			halfViewRows * tileHeight, Graphics.TOP | Graphics.LEFT);
    		}
    		int centerX = halfViewCols * tileWidth + (tileWidth - button.getWidth()) / 2;
    		int centerY = halfViewRows * tileHeight + (tileHeight - button.getHeight()) / 2;
    		canvas.getBufferGraphics().drawImage(button, centerX, centerY, Graphics.TOP | Graphics.LEFT);
    	}
	}

    // Pre-cached hint coordinates.
    private static short
        lookHintX,
        exitHintX,
        hintY;

    /**
     * Draws the units standing in a rectangular map region, except the player.
     *
     * @param x Tile X of the region's upper-left corner.
     * @param y Tile Y of the region's upper-left corner.
     * @param width Width of the region in tiles.
     * @param height Height of the region in tiles.
     * @param drawLevel 0 for units on tiles with active objects, 1 for the others.
     * @param g Graphics to draw on.
     * @param startX Target X of the upper-left corner.
     * @param startY Target Y of the upper-left corner.
     */
	private static void drawObjects(int x, int y, int width, int height,
			byte drawLevel, Graphics g, int startX, int startY) {
    	if (currentMap == null) {
    		return;
    	}
        for (int drawX = x; drawX < x + width; ++drawX) {
            for (int drawY = y; drawY < y + height; ++drawY) {
                Equipment tile;
                if ((tile = currentMap.getTile(drawX, drawY)) == null) {
                	continue;
                }
        		boolean draw = false;
        		if (tile.hasActive()) {
            		if (drawLevel == 0) {
            			draw = true;
            		}
        		} else {
            		if (drawLevel == 1) {
            			draw = true;
            		}
        		}
                // The player is skipped here; drawPlayer draws it.
                if (tile != null && tile.unit != null &&
                	tile.unit != game.player &&
        			draw) {
					g.drawImage(Renderer.getSprite(
						tile.unit.location),
                			startX + (drawX - x) * tileWidth,
                			startY + (drawY - y) * tileHeight,
                                   Graphics.TOP | Graphics.LEFT);
					drawHealthBar(tile.unit, startX + (drawX - x) * tileWidth,
							startY + (drawY - y) * tileHeight, g);
                }
            }
        }
    }

    /**
     * Draws a status bar next to the sprite.
     *
     * @param moving Unit the bar belongs to.
     * @param x Sprite's X.
     * @param y Sprite's Y.
     * @param g Graphics to draw on.
     */
    private static void drawHealthBar(Character moving,
			int x, int y, Graphics g) {
    	g.setColor(moving.barColor);
    	// A 2-pixel bar at 85% of the tile width (x + 27 for 32-pixel tiles), growing upward from
    	// the tile's bottom.
    	g.fillRect((int)(x + tileWidth * 0.85),
				y + tileHeight - moving.barLength, 2, moving.barLength);
    }

    /**
     * Turns the speaker towards the target and shows a short text.
     *
     * @param answer Text to show.
     * @param fromX Tile X of the source.
     * @param fromY Tile Y of the source.
     * @param toX Tile X of the target.
     * @param toY Tile Y of the target.
     */
    public static void showSpeech(String answer, int fromX, int fromY, int toX, int toY)
			throws IOException {
        Graphics g = canvas.getBufferGraphics();
    	int graphicsX = toScreenX(fromX);
		int graphicsY = toScreenY(fromY);
		int targetX = toScreenX(toX);
		int targetY = toScreenY(toY);
		
		// Facing depends on the position of the two units.
		byte facing;
    	// The horizontal offset wins over the vertical one, and equal screen positions give facing
    	// 0.
    	if (graphicsX - targetX < 0) {
    		facing = 2;
    	} else if (graphicsX - targetX > 0) {
    		facing = 6;
    	} else if (graphicsY - targetY < 0) {
    		facing = 4;
    	} else {
    		facing = 0;
    	}
		
		Character talkChar = currentMap.getTile(fromX, fromY).unit;
		talkChar.facing = facing;
        talkChar.location.layer = Location.frameFor((byte) 3, facing);
		Character targetChar = currentMap.getTile(toX, toY).unit;
    	drawTiles(fromX, fromY, 1, 1, (byte) 0, false, true,
                g, graphicsX, graphicsY);
    	drawTiles(fromX, fromY, 1, 1, (byte) 1, false, true,
                g, graphicsX, graphicsY);
        // The speaker's upper layer is drawn again after the player, so the player stays beneath
        // it.
        if (talkChar == game.player) {
        	drawPlayer(0, 0);
        	drawTiles(fromX, fromY, 1, 1, (byte) 1, false, true,
                    g, graphicsX, graphicsY);
        }
        // With facing 4, the target's upper layer is redrawn over the speaker's new frame.
        if (facing == 4) {
	        if (targetChar == game.player) {
	        	drawPlayer(0, 0);
	        } else {
	        	drawTiles(toX, toY, 1, 1, (byte) 1, false, true,
	                    g, targetX, targetY);
	        }
        }
    	// Texts under 3 characters go on a cursor sprite, centred on the target tile. Longer ones
    	// start at the speaker.
    	if (answer.length() < 3) {
    		g.drawImage(Renderer.getSprite(GameThread.keyCursor), targetX, targetY, Graphics.TOP | Graphics.LEFT);
    		TextRenderer.drawText(answer, (byte) 1, (byte) 0,
    				canvas, targetX + (tileWidth - TextRenderer.measureWidth((byte) 1, answer)) / 2,
    				targetY + tileHeight / 4);
    	} else {
    		TextRenderer.drawText(answer, (byte) 2,
                (byte) 0, canvas, graphicsX, graphicsY + tileHeight / 4);
    	}
    	canvas.repaint();
    	canvas.serviceRepaints();
    	GameThread.sleep(350);
    	// An empty speaker tile is taken to mean the player spoke.
    	if (currentMap.getTile(fromX, fromY).unit == null) {
			game.player.location.layer = Location.frameFor((byte) 0, facing);
    	} else {
			currentMap.getTile(fromX, fromY).unit.location.layer = Location.frameFor((byte) 0, facing);
    	}
        redraw(false);
	}

	/**
	 * Draws a line between two tiles, as part of an animated attack. 
	 * 
	 * @param fromX Tile X of the source.
	 * @param fromY Tile Y of the source.
	 * @param toX Tile X of the target.
	 * @param toY Tile Y of the target.
	 */
	public static void drawLine(int fromX, int fromY, int toX, int toY) {
		int
			graphicsX = toScreenX(fromX),
			graphicsY = toScreenY(fromY),
			targetX = toScreenX(toX),
			targetY = toScreenY(toY);
		Graphics g = canvas.getBufferGraphics();
		// The line joins tile centres, with every 4th point kept.
		short[] lines = computeLine((short)(graphicsX + halfTileWidth),
        		(short)(graphicsY + halfTileHeight),
				(short)(targetX + halfTileWidth),
				(short)(targetY + halfTileHeight), (byte)4);
		int
			x = Math.min(lines[0], lines[lines.length - 2]),
			y = Math.min(lines[1], lines[lines.length - 1]),
			width = Math.abs(lines[0]
	        		- lines[lines.length - 2]) + 1,
			height = Math.abs(lines[1]
                    - lines[lines.length - 1]) + 1;
		// The grabbed rectangle is clamped to the canvas so the sub-image stays inside the buffer.
		if (x + width > canvas.getWidth()) {
			width = canvas.getWidth() - x;
		}
		if (y + height > canvas.getHeight()) {
			height = canvas.getHeight() - y;
		}
		Image grab = createSubImage(canvas.buffer, x, y, width, height, 0);
		// Draw a short moving segment, then restore the background behind it.
		int targetWidth = 10;
		// Each step spans five kept points, about 20 pixels along the main axis. The older 16
		// pixels are drawn brown and the newest step white, then the background is restored.
		for (int i = targetWidth; i < lines.length - 1; ++i, ++i) {
			int partX = Math.min(lines[i - targetWidth], lines[i]);
			int partY = Math.min(lines[i - targetWidth + 1], lines[i + 1]);
			int partWidth = Math.abs(lines[i - targetWidth]
			    	- lines[i]) + 1;
			int partHeight = Math.abs(lines[i - targetWidth + 1]
                     - lines[i + 1]) + 1;
			// Segments with a corner at x or y 0 are skipped, which also skips the zero entries at
			// the end of the list.
			if (partX > 0 && partY > 0) {
				g.setColor(0x6a4418);
				g.drawLine(lines[i - targetWidth], lines[i - targetWidth + 1],
             		lines[i - 2], lines[i - 1]);
				g.setColor(0xffffff);
				g.drawLine(lines[i - 2], lines[i - 1], lines[i], lines[i + 1]);
				canvas.repaint(partX, partY, partWidth, partHeight);
		    	// The clip limits the full-size restore to this segment's box.
		    	g.setClip(partX, partY, partWidth, partHeight);
				GameThread.sleep(5);
				g.drawImage(grab, x, y, Graphics.TOP | Graphics.LEFT);
				canvas.repaint(partX, partY, partWidth, partHeight);
            }
		}
		g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
	}
    
    /**
     * Draws a line to a target and shows a short text there.
     *
     * @param answer Text to show.
     * @param fromX Tile X of the source.
     * @param fromY Tile Y of the source.
     * @param toX Tile X of the target.
     * @param toY Tile Y of the target.
     */
    public static void showMessage(String answer, int fromX, int fromY, int toX, int toY)
			throws IOException {
    	int
			targetX = toScreenX(toX),
			targetY = toScreenY(toY);
        Graphics g = canvas.getBufferGraphics();
        drawLine(fromX, fromY, toX, toY);
    	if (answer.length() < 3) {
    		g.drawImage(Renderer.getSprite(GameThread.keyCursor), targetX, targetY, Graphics.TOP | Graphics.LEFT);
    		TextRenderer.drawText(answer, (byte) 1, (byte) 0,
    				canvas, targetX + (tileWidth - TextRenderer.measureWidth((byte) 1, answer)) / 2,
    				targetY + tileHeight / 4);
    	} else {
    		TextRenderer.drawText(answer, (byte) 2,
                (byte) 0, canvas, targetX, targetY + tileHeight / 4);
    	}
    	canvas.repaint();
    	canvas.serviceRepaints();
    	GameThread.sleep(350);
	}

	/**
	 * Called whenever a new game is starting.
	 * 
	 * @param newGame Reference to player character's bookkeeping info.
	 */
	public static void setMap(Game newGame) {
		// Only the game and the positions are stored here; currentMap and the buffer are left
		// unchanged.
		game = newGame;
    	displayedMapX = newGame.getPlayerPos().mainX;
    	displayedMapY = newGame.getPlayerPos().mainY;
		cameraX = newGame.getPlayerPos().subX;
		cameraY = newGame.getPlayerPos().subY;
	}

    /**
     * Displays an in-game transcript.
     */
    public static void showStory(String name, ActionGroup group) throws Exception {
        ActionEntry[] entries = group.getEntries();
        HelpSection section = new HelpSection(name);
        StringBuffer buffer = new StringBuffer();
	    // Entries are separated by two <br> breaks. Empty level or text parts are left out.
	    for (int i = 0; i < entries.length; ++i) {
	        if (i > 0 && i < entries.length) {
	            buffer.append(" <br> <br> ");
	        }
	        if (entries[i].getFirstText().length() > 0) {
	            buffer.append("Lev: ").append(entries[i].getFirstText());
	        }
	        if (entries[i].getSecondText().length() > 0) {
	            buffer.append(" <br> ").append(name).append(": ");
	            buffer.append(entries[i].getSecondText());
	        }
	    }
	    section.addPage(new String[]{"", buffer.toString()});
	    MessageBox.show(canvas, section);
    }

    /**
     * Displays a message box with the given title and contents.
     */
    public static void showDialog(String match, String title) throws Exception {
        HelpSection section = new HelpSection(title);
        section.addPage(new String[]{"", match});
	    MessageBox.show(canvas, section);
        canvas.repaint();
    }
    
    /**
     * x is tested before y, so a diagonal step uses the horizontal frames. No step, or a longer
     * one, maps to row 0.
     */
    private static byte directionCode(int x, int y) {
    	if (x == -1) {
    		return 0;
    	} else if (x == 1) {
    		return 1;
    	} else if (y == 1) {
    		return 2;
    	} else if (y == -1) {
    		return 3;
    	} else {
    		return 0;
    	}
    }
    
    /**
     * Scrolls the viewport by one tile, animating the player.
     * 
     * @param x Tile offset of the scroll, X.
     * @param y Tile offset of the scroll, Y.
     * @param animate Step through the player's walking frames?
     * @throws IOException 
     */
    public static void scrollBy(int x, int y, boolean animate) throws IOException {
        short speedX = 0, speedY = 0;
        // Six frames of tileWidth / 5 pixels, 6 each for 32-pixel tiles. The last frame sets
        // scrollX to exactly oldScrollX - tileWidth * x, so the 2 pixels of rounding do not add
        // up.
        int speedXPrecise = -1 * x * (tileWidth / 5),
			speedYPrecise = -1 * y * (tileWidth / 5);
        short oldScrollX = scrollX, oldScrollY = scrollY;
		updateVisibility();
		byte direction = directionCode(x, y);
		// Without animate the player keeps this first frame for the whole scroll.
		game.player.location.layer = turnFrames[direction][0];
        for (byte i = 0; i < turnFrames[direction].length; ++i) {
			long startTime = System.currentTimeMillis();
			if (i == turnFrames[direction].length - 1) {
                scrollX = (short)(oldScrollX + tileWidth * x * -1);
                scrollY = (short)(oldScrollY + tileHeight * y * -1);
                speedX = (short)(-1 * tileWidth * x);
                speedY = (short)(-1 * tileHeight * y);
            } else {
                scrollX += speedXPrecise;
                scrollY += speedYPrecise;
                speedX += speedXPrecise;
                speedY += speedYPrecise;
            }
            // scrollX and scrollY are brought back into 0 to the buffer size. A value equal to the
            // size is left as it is.
            if (scrollX < 0) scrollX += bufferImage.getWidth();
            if (scrollX > bufferImage.getWidth()) scrollX -= bufferImage.getWidth();
            if (scrollY < 0) scrollY += bufferImage.getHeight();
            if (scrollY > bufferImage.getHeight()) scrollY -= bufferImage.getHeight();
			drawViewport(0, 0, canvas.getWidth(), canvas.getHeight(), (short)speedX,
						(short)speedY, animate);
		    canvas.repaint();
		    canvas.serviceRepaints();
		    if (animate && i + 1 < turnFrames[direction].length) {
		    	game.player.location.layer = turnFrames[direction][i + 1];
		    	// Load the next frame ahead of time.
		    	Renderer.getSprite(game.player.location);
		    }
			// Frames are paced at about 50 ms. The loop sleeps only if more than 5 ms remain, and
			// never after the last frame.
			long offset = System.currentTimeMillis() - startTime - 50;
			if (i < turnFrames[direction].length - 1 && offset < -5)
				GameThread.sleep(-offset);
        }
        // The tiles that scrolled into the border are drawn once, after the motion.
        drawDirtyEdges();
    }

    public static void showCredits(Adventure adventure) throws IOException {
    	imageCache.clear();
        Image[] images = new Image[adventure.getTextCount()];
        int[] spacing = new int[adventure.getTextCount()];
        for(short i = 0; i < adventure.getTextCount(); ++i) {
        	String text = adventure.getText(i);
        	// A leading "+" adds extra space before the line.
        	if (text.substring(0, 1).equals("+") && i > 0) {
        		// Offsets add up. Lines "A", "+B", "C" give 25, 75, 100. A leading "+" on the
        		// first line is kept in the text.
        		spacing[i] = (i - 1 >= 0 ? spacing[i - 1] : 0) + 50;
        		text = text.substring(1);
        	} else {
        		spacing[i] = (i - 1 >= 0 ? spacing[i - 1] : 0) + 25;        		
        	}
            // Each line image is two rows taller than the text and filled black. Moving up one
            // pixel per frame without clearing, it paints over its own previous position.
            images[i] = Image.createImage(TextRenderer.measureWidth((byte) 2, text),
            		TextRenderer.getLineHeight((byte) 2) + 2);
            Graphics g = images[i].getGraphics();
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, images[i].getWidth(), images[i].getHeight());
            TextRenderer.drawText(text,
            	(byte) 2, (byte) 0,
            	images[i], 0, 0);
        }
        int firstImage = 0, currentY = 0;
        // One pixel per frame of about 30 ms, until the last line has travelled its offset plus
        // the screen height.
        for (int limit = spacing[spacing.length - 1] + canvas.getHeight(); currentY < limit; ) {
            long startTime = System.currentTimeMillis();
            for (int i = 0; i <= firstImage; ++i) {
            	int y = canvas.getHeight() - currentY + spacing[i];
            	// The last line stops at one third of the screen height.
            	if (i == images.length - 1 && y < canvas.getHeight() / 3) {
            		y = canvas.getHeight() / 3;
            	}
                canvas.getBufferGraphics().drawImage(images[i], 0, y,
                    Graphics.TOP | Graphics.LEFT);
            }
            canvas.repaint();
            ++currentY;
            // A line joins while still below the screen: at currentY = spacing[i], line i + 1 sits
            // spacing[i + 1] - spacing[i] pixels below the bottom edge.
            if (firstImage < images.length - 1 && currentY >= spacing[firstImage])
                ++firstImage;
			long offset = System.currentTimeMillis() - startTime - 30;
			if (offset < -5) GameThread.sleep(-offset);
        }
        GameThread.sleep(500);
        Image logo = Renderer.createImageSafe("/" + GameThread.keyLogo.toKey());
        String copy = "(c) 2006 by J. Doe";
    	canvas.getBufferGraphics().drawImage(logo, (canvas.getWidth() - logo.getWidth()) >> 1, 
                canvas.getHeight() / 3 + TextRenderer.getLineHeight((byte) 2) + 5,
    			Graphics.TOP | Graphics.LEFT);
        TextRenderer.drawText(copy,
        	(byte) 2, (byte) 0,
        	canvas, (canvas.getWidth() - TextRenderer.measureWidth((byte) 2, copy)) / 2,
            canvas.getHeight() - TextRenderer.getLineHeight((byte) 2));
        canvas.repaint();
        GameThread.sleep(7500);
        canvas.getBufferGraphics().setColor(0, 0, 0);
        canvas.getBufferGraphics().fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        canvas.repaint();
    }

    /**
     * Sets center of the viewport to the given tile, immediately.
     * 
     * @param x Tile X of the new center.
     * @param y Tile Y of the new center.
     */
    public static void setCamera(short x, short y) throws IOException {
    	// An unchanged camera costs nothing. Otherwise the buffer is rebuilt and line of sight
    	// recomputed.
    	if (cameraX == x && cameraY == y) return;
        cameraX = x;
        cameraY = y;
		resetViewport();
        redraw(true);
    }
    
    public static void drawClipped(Graphics g, Image image,
			int x, int y, int width, int height,
			int toX, int toY) {
		int cx = g.getClipX(), cy = g.getClipY(),
			cw = g.getClipWidth(),
			ch = g.getClipHeight();
		// setClip replaces the caller's clip rather than narrowing it, and the caller's clip is
		// restored afterwards. A 32 x 32 cell at (64,32) drawn to (100,200) places the image at
		// (36,168) and clips to that cell.
		g.setClip(toX, toY, width, height);
		g.drawImage(image, toX - x, toY - y, Graphics.TOP | Graphics.LEFT);
		g.setClip(cx, cy, cw, ch);
	}
	
    // Bresenham line; keeps every faceSize-th point that lies on the canvas.
    private static short[] computeLine(int graphicsX, int graphicsY,
			int targetX, int targetY, byte faceSize) {
		int
			originalGraphicsX = graphicsX,
			originalGraphicsY = graphicsY,
			originalTargetX = targetX,
			originalTargetY = targetY;
		// The clamped ends only size the array; the trace below runs from the unclamped ends.
		if (graphicsX < 0) {
			graphicsX = 0;
		} else if (graphicsX > canvas.getWidth()) {
			graphicsX = canvas.getWidth();
		}
		if (graphicsY < 0) {
			graphicsY = 0;
		} else if (graphicsY > canvas.getHeight()) {
			graphicsY = canvas.getHeight();
		}
		if (targetX < 0) {
			targetX = 0;
		} else if (targetX > canvas.getWidth()) {
			targetX = canvas.getWidth();
		}
		if (targetY < 0) {
			targetY = 0;
		} else if (targetY > canvas.getHeight()) {
			targetY = canvas.getHeight();
		}
		int pointCounter = Math.max(Math.abs(graphicsX - targetX),
				Math.abs(graphicsY - targetY));
		// This is an upper bound on the kept points, at two shorts each. For example, (16,16) to
		// (112,16) gives (97 * 2) / 4 + 2 = 50 shorts: the start plus points 4, 8, ..., 96.
		// Entries not filled stay 0.
		short[] list = new short[(pointCounter + 1)*
		                         2 / faceSize + 2];
		short valuesPos = 0;
        int dy = originalTargetY - originalGraphicsY;
        int dx = originalTargetX - originalGraphicsX;

        int dy_sign, dx_sign;
        if (dy < 0) 
        {
           dy = -dy;
           dy_sign = -1;
        }
        else
        {
           dy_sign = 1;
        }
        if (dx < 0)
        {
           dx = -dx;
           dx_sign = -1;
        }
        else
        {
           dx_sign = 1;
        }
        int dy_x2 = dy << 1;
        int dx_x2 = dx << 1;

        int pointNo = 0;
		
        // The start point is kept only if it lies strictly inside the canvas. Later points may lie
        // on its edges.
        if (pointNo % faceSize == 0 && originalGraphicsX > 0 &&
        		originalGraphicsX < canvas.getWidth() &&
        		originalGraphicsY > 0 &&
        		originalGraphicsY < canvas.getHeight()) {
        	list[0] = (short)originalGraphicsX;
        	list[1] = (short)originalGraphicsY;
        	valuesPos = 2;
        }

        pointNo = 1;
        // The axis with the larger distance is stepped one pixel at a time. error decides when the
        // other axis takes a step.
        if (dx_x2 > dy_x2)
        {
           int error = dy_x2 - (dx_x2 >> 1);
           while (originalGraphicsX != originalTargetX)
           {
              if(error >= 0)
              {
                 originalGraphicsY += dy_sign;
                 error -= dx_x2;
              }

              originalGraphicsX += dx_sign;
              error += dy_x2;
    		
			  if (pointNo % faceSize == 0 && originalGraphicsX >= 0 &&
			    		originalGraphicsX <= canvas.getWidth() &&
			    		originalGraphicsY >= 0 &&
			    		originalGraphicsY <= canvas.getHeight()) {
				  list[valuesPos] = (short)originalGraphicsX;
				  ++valuesPos;
				  list[valuesPos] = (short)originalGraphicsY;
				  ++valuesPos;
			  }
    		  ++pointNo;
           }
        }
		else
		{
			int error = dx_x2 - (dy_x2 >> 1);
			while (originalGraphicsY != originalTargetY)
			{
				if(error >= 0)
				{
					originalGraphicsX += dx_sign;
					error -= dy_x2;
				}

				originalGraphicsY += dy_sign;
				error += dx_x2;
	    		
				if (pointNo % faceSize == 0 && originalGraphicsX >= 0 &&
						originalGraphicsX <= canvas.getWidth() &&
						originalGraphicsY >= 0 &&
						originalGraphicsY <= canvas.getHeight()) {
						list[valuesPos] = (short)originalGraphicsX;
						++valuesPos;
						list[valuesPos] = (short)originalGraphicsY;
						++valuesPos;
				}
	    		++pointNo;
			}
		}
		return list;
	}

	/**
	 * Clears memory.
	 */
	public static void reset() {
    	// canvas and the buffer are released, so init must run again before anything is drawn. The
    	// sprite cache object is emptied but kept.
    	background = null;
    	overlay = null;
    	buttonLeft = null;
    	buttonRight = null;
    	visible = null;
    	imageCache.clear();
		currentMap = null;
		game = null;
		mapCache = null;
		canvas = null;
		bufferImage = null;
	}

    /**
     * Re-calculates visibility of tiles within and adjacent to the viewport.
     *
     * Calculates visibility of tiles within the current viewport, as well as one row / column around it.
     */
    private static void updateVisibility() {
        short width = currentMap.width,
              height = currentMap.height;
        short x = game.getPlayerPos().subX, y = game.getPlayerPos().subY;
        // Line-of-sight range in tiles: 32 outside caves, 6 in a lit cave, 1 in an unlit one.
        int los = 32;
        if (currentMap.style == 1) {
            if (game.player.hasLightEquipped()) {
                los = 6;
            } else {
                los = 1;
            }
        }
        int graphicsX = x * tileWidth + halfTileWidth,
            graphicsY = y * tileHeight + halfTileHeight;
        ObjectList faces = new ObjectList();
        int
            leftX = Math.min(cameraX - halfViewCols, x) *
                tileWidth,
            topY = Math.min(cameraY - halfViewRows,
                    y) * tileHeight,
            rightX = Math.max(visible.length - 1 +
                    cameraX - halfViewCols, x) * tileWidth,
            bottomY = Math.max(visible[0].length - 1 +
                    cameraY - halfViewRows, y) *
                        tileHeight;
        // Keep only the walls that reach into the area around the view.
        for(int k = currentMap.walls.size - 1; k >= 0; --k) {
            short[] wall = (short[])currentMap.walls.getAt(k);
            if ((wall[0] >= leftX || wall[2] >= leftX)
				&& (wall[0] <= rightX || wall[2] <= rightX)
				&& (wall[1] >= topY || wall[3] >= topY)
				&& (wall[1] <= bottomY || wall[3] <= bottomY)
                    ) {
                faces.add(wall);
            }
        }
        int graphicsX2, graphicsY2,
            adjusterX = 0, adjusterY = 0, adjusterX2 = 0, adjusterY2 = 0;
        // Check every tile of the view and its border.
        int locX = (visible.length - 1 + cameraX -
                    halfViewCols - 1);
        int locY;
		graphicsX2 = locX * tileWidth + halfTileWidth;
        // Columns and rows of visible are walked backwards. Index 0 is one tile left of or above
        // the view, matching locX and locY.
        for (int a = visible.length - 1; a >= 0; --a) {
        	locY = (visible[a].length - 1 +
                    cameraY - halfViewRows - 1);
    		graphicsY2 = locY * tileHeight + halfTileHeight;
        	for (int b = visible[a].length - 1; b >= 0; --b) {
            	// Tiles off the map are marked true, so they are not blacked out.
            	if (locX < 0 || locY < 0
					|| locX >= width || locY >= height) {
					visible[a][b] = true;
				} else {
        			boolean done = false;
    				// Tiles next to the player are always visible; farther ones
    				// need a free line within the sight range.
        			if (Math.abs(x - locX) > 1 || Math.abs(y - locY) > 1) {
  	               // Tiles around the player, diagonals included, skip this test and stay visible.
  	               // Others need a distance within range and a sight line that crosses no wall.
  	               // For example, dx 3 and dy 4 give 5, which is within range in a lit cave but
  	               // not in an unlit one.
  	               int dx = Math.abs(x - locX);
		               int dy = Math.abs(y - locY);
	                   int dist = (int)Math.ceil(Math.sqrt(dx * dx + dy * dy));
		               if (dist <= los) {
		                    if (graphicsX < graphicsX2) {
		                        adjusterX = 1;
		                       adjusterX2 = -1;
		                    } else if (graphicsX > graphicsX2) {
		                        adjusterX = -1;
		                        adjusterX2 = 1;
		                    }
		                    if (graphicsY < graphicsY2) {
		                        adjusterY = 1;
		                        adjusterY2 = -1;
		                    } else if (graphicsY > graphicsY2) {
		                        adjusterY = -1;
		                        adjusterY2 = 1;
		                    }
        			        for(int k = faces.size - 1; k >= 0; --k) {
        			        	short[] data = (short[])faces.getAt(k);
            				    if (Creature.blocksLine(
								   graphicsX + adjusterX, graphicsY + adjusterY, 
								   graphicsX2 + adjusterX2, graphicsY2 + adjusterY2,
								   data[0],
								   data[1],
								   data[2],
								   data[3]
								)) {
									done = true;
								}
        			        }
		               } else {
		            	   done = true;
		               }
        			}
            		if (!done) {
                        visible[a][b] = true;
                    } else {
						visible[a][b] = false;
                    }
				}
            	--locY;
            	graphicsY2 -= tileHeight;
            }
            --locX;
            graphicsX2 -= tileWidth;
        }
    }
    
}
