package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Holds the tile grid, stored as tiles[x][y], and the wall segments, which are kept in pixel
 * coordinates through tile centres.
 */
public final class GameMap
{
	public short width, height;

	/**
	 * A [width][height] table storing all tiles for the map.
	 */
	public Equipment[][] tiles = null;

	/**
	 * A list of all game walls. Each wall is defined as a short[4], where
	 * <br/>[0] = startX,
	 * <br/>[1] = startY,
	 * <br/>[2] = endX and
	 * <br/>[3] = endY.
	 */
	public ObjectList walls = new ObjectList();

	/**
	 * The style byte of the map, read right after its size.
	 */
	public byte style = 0;

/* CONSTRUCTORS */

	private GameMap()
	{
	}

	/**
	 * Reads width and height as shorts, then the style byte, then one record per tile row by row
	 * (y outer, x inner) while storing into tiles[x][y], then the check string. Walls are built
	 * only after every tile exists, because rebuildWalls looks at neighbours.
	 */
	public GameMap(DataInputStream file , ObjectList items , ObjectList characters)
		throws IOException
	{
		this.width = file.readShort();
		this.height = file.readShort();
		this.style = file.readByte();

		byte hasUnit, itemNr, tilesNr;
		short index;
		this.tiles = new Equipment[this.width][this.height];
		for (short y=0; y<this.height; y++)
		{
			for (short x=0; x<this.width; x++)
			{
				// get basic infos
				byte value;
				// Each tile starts with one packed byte. Bits 0-2 give the part count (0-7), bits
				// 3-6 the item count (0-15) and bit 7 whether a unit follows. For example 0x9A
				// gives 2 parts, 3 items and a unit. The masks also work on a sign-extended
				// negative byte.
				value = file.readByte();
				tilesNr = (byte)(value & 0x07);
				itemNr = (byte)((value & 0x78)  >> 3);
				hasUnit = (byte)((value & 0x80) >> 7);

				// read data for all parts for this tile
				ItemPart[] tileParts = new ItemPart[tilesNr];
				// Record order within a tile is fixed: part indices as shorts, then the unit index
				// as one byte if flagged, then item indices as shorts.
				for (byte p=0; p<tileParts.length; p++)
				{
					index = file.readShort();
					tileParts[p] = (ItemPart)GameDataLoader.getMapElements().getAt(index);
				}
				Equipment curTile = new Equipment(tileParts);

				// if unit exists, add it to tile
				if (hasUnit > 0)
				{
					Character unit = (Creature)characters.getAt(file.readByte());
					curTile.unit = unit;
					// The unit gets -1, -1 plus its tile coordinates as its position.
					unit.position.set(-1, -1, x, y);
				}
				else curTile.unit = null;

				// read data for all items for this tile
				for (short i=0; i<itemNr; i++)
				{
					Item item;
					index = file.readShort();
					item = (Item)items.getAt(index);
					curTile.attach(item);
				}

				// assign the tile to the map
				this.tiles[x][y] = curTile;
			}
		}

		String checkString;
		checkString = file.readUTF();
		// The check string confirms the tile records were consumed exactly. A mismatch throws a
		// RuntimeException rather than an IOException.
		if (!checkString.equals("***MAP_CONTENT***"))
			throw new RuntimeException("Check code is not as expected. It should be ***MAP_CONTENT***");
		
		//
		// build walls from parts and tiles
		//
		this.rebuildWalls();
	}

/* BASIC FUNCTIONS */

	private Equipment findTile(Character unit)
	{
		// Scans from the last row and column back, comparing unit by identity. Returns null when
		// the unit is on no tile.
		for (short y=(short)(this.height-1); y>=0; y--)
		{
			for (short x=(short)(this.width-1); x>=0; x--)
			{
				if (this.tiles[x][y].unit == unit)
					return this.tiles[x][y];
			}
		}
		return null;
	}

	/**
	 * Same scan order as findTile. Returns null when the unit is on no tile.
	 */
	public final short[] findUnitPosition(Character unit)
	{
		for (short y=(short)(this.height-1); y>=0; y--)
		{
			for (short x=(short)(this.width-1); x>=0; x--)
			{
				if (this.tiles[x][y].unit == unit)
					return new short[] { x , y };
			}
		}
		return null;
	}

	public final Equipment getTile(int x, int y)
	{
		// Out-of-range coordinates give null instead of an exception.
		if (x < 0 || y < 0 || x >= this.width || y >= this.height)
			return null;
		return this.tiles[x][y];
	}

	/**
	 * Scans column by column from the last tile. Returns an empty array, not null, when the tile
	 * is absent.
	 */
	public final short[] findTilePosition(Equipment tile)
	{
		for (short x=(short)(this.width-1); x>=0; x--)
		{
			for (short y=(short)(this.height-1); y>=0; y--)
			{
				if (this.tiles[x][y] == tile)
					return new short[] { x , y };
			}
		}

		return new short[] {};
	}

	public final ObjectList getUnits()
	{
		ObjectList units = new ObjectList();

		for (int y=this.height-1; y>=0; y--)
		{
			for (int x=this.width-1; x>=0; x--)
			{
				Equipment tile;
				tile = this.tiles[x][y];
				if (tile.unit != null && tile.unit instanceof Creature)
					units.add(tile.unit);
			}
		}

		return units;
	}

	/**
	 * Skips tiles without a Creature and units with state 1, which applyCommands sets on death. A
	 * tier of -1 accepts every tier. Each target is paired with a Rect holding the given x, y and
	 * the unit's tile.
	 */
	public final ObjectList findTargetsFor(int x, int y, int tier)
	{
		ObjectList targets = new ObjectList();

		for (int curY=this.height-1; curY>=0; curY--)
		{
			for (int curX=this.width-1; curX>=0; curX--)
			{
				Equipment tile = tiles[curX][curY];
				if (tile.unit == null || !(tile.unit instanceof Creature))
					continue;

				Creature unit = (Creature)tile.unit;
				// skip dead units
				if (unit.state == 1)
					continue;

				if (tier != -1 && unit.tier != tier)
					continue;

				targets.add(new StateSnapshot(tile.unit , new Rect(x , y , curX , curY)));
			}
		}

		return targets;
	}

/* IMPERATIVE GAME METHODS */

	/**
	 * Applies the given commands.<br/>
	 * If tilesOnly is true, only type 3 and 4 with target = Equipment will be applied.
	 * @param commands the command to apply
	 * @param tilesOnly if true, only type 3 and 4 with target = Equipment will be applied
	 */
	public final void applyCommands(AeList commands , boolean tilesOnly)
	{
		for (short i=0; i < commands.size; i++)
		{
			ChangeEvent command = (ChangeEvent)commands.getAt(i);
			Character unit = null;
			if (tilesOnly)
			{
				// With tilesOnly, only add-part and remove-part commands whose target resolves to
				// a tile are applied, and all others are skipped.
				if ((command.type != 3 && command.type != 4) || !(command.resolveTarget(this) instanceof Equipment))
					continue;
			}

			switch (command.type)
			{
				case 1: // move the player
					// The player leaves the tile that holds the marker, if any on this map.
					short[] oldPos = this.findUnitPosition(Renderer.game.player);
					if (oldPos != null)
						this.tiles[oldPos[0]][oldPos[1]].unit = null;
					Renderer.game.getPlayerPos().setSubX(command.position.subX);
					Renderer.game.getPlayerPos().setSubY(command.position.subY);
					//move the player marker to the new location.
					Equipment prevTile = this.getTile(Renderer.game.getPlayerPos().subX,
							Renderer.game.getPlayerPos().subY);
					// getTile returns null outside the map, in which case no tile gets the player
					// marker.
					if (prevTile != null)
						prevTile.unit = Renderer.game.player;
					Renderer.game.player.facing = command.amount;
					Renderer.cameraX = command.position.subX;
					Renderer.cameraY = command.position.subY;
					break;

				case 2: // change door state
					// The new door state is stored in the room's state before the walls of every
					// tile the room covers are recomputed.
					command.target.state = command.subtype;
					short[][] tiles = this.getRegionTiles(command.target, command.position.subX, command.position.subY);
					for (int index = 0; index < tiles.length; index++)
						this.updateWalls(tiles[index][0], tiles[index][1]);
					break;

				case 3: // remove part
					(command.resolveTarget(this)).detach(command.getItem());
					break;

				case 4: // add part
					(command.resolveTarget(this)).attach(command.getItem());
					break;

				case 5: // move creature
					// get tiles to copy from and onto
					Equipment srcTile = this.getTile(command.anchorX, command.anchorY);
					// The source tile must hold a unit and the destination must be on the map.
					// amount sets facing and picks layer: 0 gives 37, 1-3 give 36, 4 gives 38,
					// 5-7 give 39, and other values keep layer.
					unit = srcTile.unit;
					unit.facing = command.amount;
					switch (command.amount)
					{
						case 0:
							unit.location.layer = 37;
							break;
						case 1:
						case 2:
						case 3:
							unit.location.layer = 36;
							break;
						case 4:
							unit.location.layer = 38;
							break;
						case 5:
						case 6:
						case 7:
							unit.location.layer = 39;
							break;
					}
					Equipment destTile = this.getTile(command.position.subX, command.position.subY);
					// copy and delete unit
					srcTile.unit = null;
					destTile.unit = unit;
					// set new position
					unit.position.setSubX(command.position.subX);
					unit.position.setSubY(command.position.subY);
					// set new movetarget
					command.getChar().waypointIndex = command.subtype;
					break;

				case 6: // change creature health
					// get unit
					unit = command.getChar();
					// set new health
					short health;
					// stackCount is subtracted, so a negative value raises health. At zero or
					// below, the unit's inventory, equipped items and offhand are dropped onto its
					// tile, state is set to 1 and the tile's unit is cleared.
					health = (short)(unit.health - command.stackCount);
					unit.setHealth(health);
					// check for death
					if (health <= 0)
					{
						// delete unit and all inventories
						Equipment unitTile = this.findTile(unit);
						ObjectList list = unit.inventory;
						for (short j=0; j < list.size; j++)
						{
							unitTile.attach((Item)list.getAt(j));
							unit.unequip((Item)list.getAt(j));
						}
						for (int j=0; j < Character.slotIds.length; j++)
						{
							byte slot = Character.slotIds[j];
							if (unit.getEquipped((short)slot) != null)
							{
								unitTile.attach(unit.getEquipped((short)slot));
								unit.unequip(unit.getEquipped((short)slot));
							}
						}
						unitTile.attach(unit.offhand);
						// state 1 marks the unit as dead, and findTargetsFor skips such units.
						unit.state = 1;
						unitTile.unit = null;
					}
					break;

				case 8: // start log
					Renderer.game.addLog(command.getName());
					break;

				case 9: // stop log
					Renderer.game.removeLog(command.getName());
					break;

				case 11: // set next move target
					command.getChar().target = command.position;
					break;

				case 13: // queue move
					command.getChar().setWaypoint(command.position.subX, command.position.subY);
					break;

				case 15: // set orientation
					command.getChar().facing = command.amount;
					break;
			}
		}
	}

	/**
	 * Finds the part of door on tile x, y. Its slot and variant are the tile's offset within the
	 * room, which gives the room's first tile, so tile x, y must hold a part owned by door.
	 * Returns rows*columns coordinates at index w*columns+h. For example, 2 rows, 3 columns and a
	 * part at (10,5) with slot 1 and variant 2 give (9,3), (9,4), (9,5), (10,3), (10,4), (10,5).
	 */
	private short[][] getRegionTiles(Room door , int x , int y)
	{
		short[][] tiles = new short[door.getRowCount()*door.getColumnCount()][];
		ItemPart command = null;
		ItemPart[] parts = this.tiles[x][y].parts;
		for (int i = 0; i < parts.length && command == null; i++)
		{
			if (parts[i].owner == door)
			{
				command = parts[i];
			}
		}
		int startX = x - command.offsetX;
		int startY = y - command.offsetY;
		for (short w = 0; w < door.getRowCount(); w++)
		{
			for (short h = 0; h < door.getColumnCount(); h++)
			{
				tiles[w*door.getColumnCount()+h] = new short[] { (short)(startX+w) ,
						(short)(startY+h) };
			}
		}

		return tiles;
	}

	/**
	 * Returns a list of all [x,y] tiles that belong to the given door.
	 * @param door the door description.
	 * @return a list of all [x,y] tiles that belong to the given door.
	 */
	public final ObjectList findRegionTiles(Room door)
	{
		// Goes column by column. A tile is listed once per part of door it holds, and the list is
		// empty when no tile has one.
		ObjectList list = new ObjectList();
		for (short x=0; x<this.width; x++)
		{
			for (short y=0; y<this.height; y++)
			{
				for (byte i=0; i<this.tiles[x][y].parts.length; i++)
				{
					ItemPart part = this.tiles[x][y].parts[i];
					// if the part belongs to the door, add tile
					if (part.owner == door)
					{
						list.add(new short[] { x , y });
					}
				}
			}
		}

		return list;
	}

/* WALL MANAGEMENT METHODS */

	/**
	 * Checks all parts on the given tile. Tiles which are not allUseable() will
	 * be interpreted as walls.<br/>
	 * The walls-table is updated so that the corresponding tile has a wall.
	 *
	 * @param x x tile to check for walls
	 * @param y y tile to check for walls
	 */
	private final void updateWalls(int x , int y)
	{
		int lowX, highX, lowY, highY;
		lowX = x * Renderer.tileWidth + Renderer.halfTileWidth;
		highX = x * Renderer.tileWidth + Renderer.halfTileWidth;
		lowY = y * Renderer.tileHeight + Renderer.halfTileHeight;
		highY = y * Renderer.tileHeight + Renderer.halfTileHeight;

		if (!this.tiles[x][y].isSeeThrough())
		{
			// try to find attached walls before removing

			short[] left = null, right = null, up = null, down = null;
			short[] curWall;

			for (int i=0; i < this.walls.size && (left == null || right == null || up == null || down == null); i++)
			{
				curWall = (short[])this.walls.getAt(i);

				// if the wall is a horizontal wall in the current tile, no more than 1 tile away
				if (curWall[1] == curWall[3] && curWall[1] == lowY)
				{
					// must be on the left neighbor tile!
					if (Math.max(curWall[0] , curWall[2]) == lowX - Renderer.tileWidth)
						left = curWall;
					// or on the right neighbor tile!
					else if (Math.min(curWall[0] , curWall[2]) == highX + Renderer.tileWidth)
						right = curWall;
				}
				// if the wall is a vertical wall in the current tile, no more than 1 tile away
				else if (curWall[0] == curWall[2] && curWall[0] == lowX)
				{
					// must be on the upper neighbor tile!
					if (Math.max(curWall[1] , curWall[3]) == lowY - Renderer.tileHeight)
						up = curWall;
					// or on the bottom neighbor tile!
					else if (Math.min(curWall[1] , curWall[3]) == highY + Renderer.tileHeight)
						down = curWall;
				}
			}

			// if both neighbor walls are present, merge. if only one is
			// present, extend that wall
			if (left != null && right != null)
			{
				// merge walls, from left to right (min x to max x)
				left[0] = (short)Math.min(left[0] , left[2]);
				// Both neighbours end one tile from this centre, so the left wall now spans from
				// its own start to the right wall's far end. The right wall is then redundant.
				left[2] = (short)Math.max(right[0] , right[2]);

				// remove right wall
				this.walls.remove(right);
			}
			else if (left != null)
			{
				// extend horizontally to the right
				left[0] = (short)Math.min(left[0] , left[2]);
				// Rebuilt walls keep [0] <= [2] and [1] <= [3], so adding one tile width moves the
				// end that touched the left neighbour onto this tile's centre.
				left[2] += Renderer.tileWidth;
			}
			else if (right != null)
			{
				// extend horizontally to the left
				right[2] = (short)Math.max(right[0] , right[2]);
				right[0] -= Renderer.tileWidth;
			}

			// if both neighbor walls are present, merge. if only one is
			// present, extend that wall
			if (up != null && down != null)
			{
				// merge walls, from top to bottom (min y to max y)
				up[1] = (short)Math.min(up[1] , up[3]);
				up[3] = (short)Math.max(down[1] , down[3]);

				// remove below wall
				this.walls.remove(down);
			}
			else if (up != null)
			{
				// extend vertically down
				up[1] = (short)Math.min(up[1] , up[3]);
				up[3] += Renderer.tileHeight;
			}
			else if (down != null)
			{
				// extend vertically up
				down[3] = (short)Math.max(down[1] , down[3]);
				down[1] -= Renderer.tileHeight;
			}
			// done
			return;
		}

		// check every wall once, if it must be split
		short[] curWall;
		// walls.size is read on every pass, so walls appended by a split are visited too. They
		// start one tile from the centre and do not match again.
		for (int i = 0; i < this.walls.size; i++)
		{
			curWall = (short[])this.walls.getAt(i);
			// now check, if there is a wall within this tile. if so, split
			// tile

			// check for horizontal splitting
			if (curWall[1] == curWall[3] && curWall[1] == lowY
					&& (curWall[0] < lowX && curWall[2] > lowX
					|| curWall[2] < lowX && curWall[0] > lowX))
			{
				// Split example: with centre 112 and tile width 32, wall 48..208 becomes 48..80
				// plus a new wall 144..208.
				short max;
				max = (short)Math.max(curWall[0] , curWall[2]);
				curWall[0] = (short)Math.min(curWall[0] , curWall[2]);
				curWall[2] = (short)(lowX - Renderer.tileWidth);
				short[] newWall = new short[] { (short)(lowX + Renderer.tileWidth) ,
						curWall[1] , max , curWall[1] };
				// add newWall at end, so it won't affect iteration
				this.walls.add(newWall);
			}
			// if no splitting is needed, check for shortenting
			else if (curWall[1] == curWall[3] && curWall[1] == lowY
					&& (curWall[0] == lowX || curWall[2] == lowX))
			{
				// +/- width needed for merging. no direction so that
				// splitting tiles in same wall will be merged

				int min = Math.min(curWall[0] , curWall[2]);
				int max = Math.max(curWall[0] , curWall[2]);

				if (min == lowX)
				{
					curWall[0] = (short)(lowX + Renderer.tileWidth);
					curWall[2] = (short)max;
				}
				else
				{
					curWall[0] = (short)min;
					curWall[2] = (short)(lowX - Renderer.tileWidth);
				}
			}

			// check for vertical splitting
			if (curWall[0] == curWall[2] && curWall[0] == lowX
					&& (curWall[1] < lowY && curWall[3] > lowY
					|| curWall[3] < lowY && curWall[1] > lowY))
			{
				short max;
				max = (short)Math.max(curWall[1] , curWall[3]);
				curWall[1] = (short)Math.min(curWall[1] , curWall[3]);
				curWall[3] = (short)(lowY - Renderer.tileHeight);
				short[] newWall = new short[] { curWall[0] , (short)(lowY + Renderer.tileHeight) ,
						curWall[0] , max };
				// same as above
				this.walls.add(newWall);
			}
			else if (curWall[0] == curWall[2] && curWall[0] == lowX
					&& (curWall[1] == lowY || curWall[3] == lowY))
			{
				int min, max;
				min = Math.min(curWall[1] , curWall[3]);
				max = Math.max(curWall[1] , curWall[3]);

				if (min == lowY)
				{
					curWall[1] = (short)(lowY + Renderer.tileHeight);
					curWall[3] = (short)max;
				}
				else
				{
					curWall[1] = (short)min;
					curWall[3] = (short)(lowY - Renderer.tileHeight);
				}
			}
		}
	}

	/**
	 * Rebuilds the walls variable completely.
	 */
	private final void rebuildWalls()
	{
		// Each blocked tile contributes half-tile segments from its centre towards each blocked
		// neighbour, and addWallSegment joins collinear touching segments. A blocked tile with no
		// blocked neighbour adds nothing. x and y hold the pixel centre of the tile at curX, curY.
		ObjectList builtWalls = new ObjectList(20 , 10);

		short x, y;
		x = (short)((this.width - 1) * Renderer.tileWidth + Renderer.halfTileWidth);

		for (int curX = this.width - 1; curX >= 0; curX--)
		{
			y = (short)((this.height - 1) * Renderer.tileHeight + Renderer.halfTileHeight);

			for (int curY = this.height - 1; curY >= 0; curY--)
			{
				Equipment tile = this.tiles[curX][curY];

				if (tile != null && !tile.isSeeThrough())
				{
					boolean hasNeighborRight = false;

					// tile is reused for the neighbours, since the current tile is no longer
					// needed.
					if ((tile = this.getTile(curX + 1, curY)) != null)
					{
						if (!tile.isSeeThrough())
							hasNeighborRight = true;
					}

					// With blocked tiles on both sides the segment spans centre-half to
					// centre+half, e.g. 96..128 for centre 112 and tile width 32.
					if ((tile = this.getTile(curX - 1, curY)) != null && !tile.isSeeThrough())
					{
						if (hasNeighborRight)
							GameMap.addWallSegment(builtWalls,
									(short)(x - Renderer.halfTileWidth),
									y, (short)(x + Renderer.halfTileWidth),
									y);
						else
							GameMap.addWallSegment(builtWalls,
									(short)(x - Renderer.halfTileWidth),
									y, x, y);
					}
					else if (hasNeighborRight)
						GameMap.addWallSegment(builtWalls, x, y,
								(short)(x + Renderer.halfTileWidth), y);

					boolean hasNeighborUp = false;

					if ((tile = this.getTile(curX, curY + 1)) != null)
					{
						if (!tile.isSeeThrough())
							hasNeighborUp = true;
					}

					if ((tile = this.getTile(curX, curY - 1)) != null && !tile.isSeeThrough())
					{
						if (hasNeighborUp)
							GameMap.addWallSegment(builtWalls, x,
									(short)(y - Renderer.halfTileHeight), x,
									(short)(y + Renderer.halfTileHeight));
						else
							GameMap.addWallSegment(builtWalls, x,
									(short)(y - Renderer.halfTileHeight), x,
									y);
					}
					else if (hasNeighborUp)
						GameMap.addWallSegment(builtWalls, x, y, x,
								(short)(y + Renderer.halfTileHeight));
				}

				// y steps back one tile on every pass, blocked or not, to stay in line with curY.
				y -= Renderer.tileHeight;
			}

			x -= Renderer.tileWidth;
		}

		// transform built walls into ordered walls
		this.walls = new ObjectList();
		// Normalises each wall so [0] <= [2] and [1] <= [3], which updateWalls relies on.
		for (short i = 0; i < builtWalls.size; i++)
		{
			short[] wall = new short[4];
			short[] wallBuilt = (short[])builtWalls.getAt(i);
			wall[0] = (short)Math.min(wallBuilt[0] , wallBuilt[2]);
			wall[2] = (short)Math.max(wallBuilt[0] , wallBuilt[2]);
			wall[1] = (short)Math.min(wallBuilt[1] , wallBuilt[3]);
			wall[3] = (short)Math.max(wallBuilt[1] , wallBuilt[3]);
			this.walls.add(wall);
		}
	}

	/**
	 * Adds a new wall to the wall-table. If the new wall lies on the same line
	 * as an existing segment and touches one of its ends, that segment is extended.
	 * If there is no neighboring segment, the wall will just be added.
	 *
	 * @param walls a table with all walls build up until the adding the new wall
	 * @param x1 x-coordinate of startpoint of new wall segment
	 * @param y1 y-coordinate of startpoint of new wall segment
	 * @param x2 x-coordinate of endpoint of new wall segment
	 * @param y2 y-coordinate of endpoint of new wall segment
	 */
	private static final void addWallSegment(ObjectList walls, short x1,
			short y1, short x2, short y2)
	{
		short x1_s, y1_s, x2_s, y2_s;
		boolean merged = false;
		// Searches from the newest segment back and extends at most one. A segment is joined only
		// if it lies on the same horizontal or vertical line and shares a tip with the new one.
		// The shared tip is replaced by the new segment's far tip, e.g. (16,48)-(32,48) plus
		// (32,48)-(48,48) gives (16,48)-(48,48).
		for (short i = (short)(walls.size - 1); i >= 0 && !merged; i--)
		{
			short[] cur = (short[])walls.getAt(i);

			x1_s = cur[0];
			y1_s = cur[1];
			x2_s = cur[2];
			y2_s = cur[3];

			// check for same segment first
			if ((x1_s == x1 && y1_s == y1 && x2_s == x2 && y2_s == y2)
					|| (x1_s == x2 && y1_s == y2 && x2_s == x1 && y2_s == y1))
				continue;

			// if vertical, which is both x equal
			if (x1_s == x2_s && x1 == x2 && x1_s == x1
					|| y1_s == y2_s && y1 == y2 && y1_s == y1)
			{
				// merge if one tip equals the other
				// order of tip1 does not matter
				if (x2_s == x1 && y2_s == y1)
				{
					cur[2] = x2;
					cur[3] = y2;
					merged = true;
				}
				else if (x2_s == x2 && y2_s == y2)
				{
					cur[2] = x1;
					cur[3] = y1;
					merged = true;
				}
				else if (x1_s == x1 && y1_s == y1)
				{
					cur[0] = x2;
					cur[1] = y2;
					merged = true;
				}
				else if (x1_s == x2 && y1_s == y2)
				{
					cur[0] = x1;
					cur[1] = y1;
					merged = true;
				}
			}
		}

		if (!merged)
			walls.add(new short[]
			{
				x1, y1, x2, y2
			});
	}
}
