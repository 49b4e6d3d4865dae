/*
 * Loads a map resource into tile types, terrain tiles, unit tables, objective markers and spawn
 * lists, then answers board queries over them. Cells are addressed either by a hashtable key that
 * packs the column in the low bits and the row shifted left by 8, or by the linear index col + row
 * * mapWidth. canMoveTo traces a straight line between tiles into the shared reachableTiles
 * scratch list, which targeting, range and visibility queries all build on, and which is
 * overwritten on every call. A sweep runs by calling collectTilesInRange and setCursor, then
 * moveCursor once per step, damaging queued tiles and units and spawning projectiles until
 * moveCursor returns true. release empties everything, after which the map cannot be used.
 */
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class GameMap
{
	/**
	 * Used by canMoveTo both as the length of each step along a diagonal line and as the distance
	 * to the end point at which stepping stops.
	 */
	public static final int MAX_ROUNDS = GameCanvas.intToFixed(4);
	
	/**
	 * Maps a packed cell key to a Vector of the sideAUnits units whose ambushTiles cover that
	 * cell; filled by addUnit and emptied by removeUnitFromIndex.
	 */
	Hashtable playerUnitsByTile;
	
	Vector playerUnits;
	
	Vector sideBDeployZones;
	
	Vector animations;
	
	Vector highlightedTiles;
	
	/**
	 * Sweep position in pixels, 30 per tile. setCursor puts it on a tile boundary and moveCursor
	 * moves it 10 at a time, so it passes through three offsets per tile.
	 */
	short cursorX;
	short cursorY;
	
	Vector sideASpawns;
	
	Vector sideBSpawns;
	
	/**
	 * Scratch list of packed keys for the tiles strictly between the two ends of the last
	 * canMoveTo call; it is cleared at the start of each call.
	 */
	private Vector reachableTiles;
	
	Marker sideATurn;
	
	Marker sideBTurn;
	
	Hashtable retiredUnits;
	
	Hashtable sideAUnits;
	
	Hashtable terrainByPos;
	
	byte mapHeight;
	
	Vector turnPlayers;
	
	Hashtable pendingUnits;
	
	Hashtable sideBUnits;
	
	/**
	 * One type byte per cell in row-major order, read by isImpassable.
	 */
	byte[] tileTypes;
	
	byte mapWidth;
	
	/**
	 * One flag per cell, set to 1 by updateVisibility and reset to 0 by clearFog.
	 */
	byte[] fogFlags;
	
	public Vector events = new Vector();
	
	public byte airstrikeCharges = 0;
	
	byte sideAUnitCount = 0;
	
	byte sideBUnitCount = 0;
	
	/**
	 * Set by moveCursor when the cursor passes the map edge; the sweep only reports done once
	 * animations is also empty.
	 */
	boolean gameOver;
	
	Hashtable sideBUnitsByTile;
	
	Vector sideBUnitList;
	
	Vector sideADeployZones;
	
	/**
	 * All collections are created before load runs so that it can fill them. Exceptions from
	 * opening the resource are swallowed here, so anything that is not read stays empty.
	 */
	public GameMap(String path, byte pairedSide, byte[] counts)
	{
		reachableTiles = new Vector();
		highlightedTiles = new Vector(5);
		animations = new Vector(5);
		terrainByPos = new Hashtable();
		
		sideBUnits = new Hashtable();
		sideAUnits = new Hashtable();
		playerUnits = new Vector();
		sideBUnitList = new Vector();
		playerUnitsByTile = new Hashtable();
		sideBUnitsByTile = new Hashtable();
		pendingUnits = new Hashtable();
		retiredUnits = new Hashtable();
		turnPlayers = new Vector();
		sideADeployZones = new Vector();
		sideBDeployZones = new Vector();
		sideASpawns = new Vector();
		sideBSpawns = new Vector();
		try
		{
			load(new DataInputStream(
					Mid.game.getClass().getResourceAsStream(path)),
					pairedSide, counts);
		}
		catch (Exception e)
		{}
	}
	
	
	/**
	 * Spawns two projectiles at the cursor's current third of tile (x, y) and reports whether that
	 * was the last third. For facing 0 the cursor moves down, so an offset cursorY - y*30 of 0, 10
	 * or 20 gives stage 1, 2 or 3. For facing 1 it moves left, so offsets 20, 10 and 0 give stages
	 * 1 to 3. Any other offset or facing spawns nothing and returns false.
	 */
	private boolean addPathEffects(byte x, byte y, byte facing)
	{
		int stage = 0;
		switch (facing)
		{
			case 0:
				// Example: y = 2 and cursorY = 80 give offset 20 and stage 3, so the projectiles
				// land near pixel y 90 plus a nudge and the method returns true.
				if (cursorY - y * 30 == 0)
				{
					stage = 1;
				}
				else if (cursorY - y * 30 == 10)
				{
					stage = 2;
				}
				else if (cursorY - y * 30 == 20)
				{
					stage = 3;
				}
				else
					break;
				// Each projectile gets its own nudge from randomBelow(5), so the two are offset
				// independently.
				byte nudge = (byte)Mid.game.randomBelow(5);
				animations.addElement(new Projectile(
						(byte)2, x * 30 + 12 + nudge, y * 30 + stage * 10
								+ nudge));
				nudge = (byte)Mid.game.randomBelow(5);
				animations.addElement(new Projectile(
						(byte)2, x * 30 + 24 + nudge, y * 30 + stage * 10
								+ nudge));
				if (stage == 3)
				{
					return true;
				}
				break;
			case 1:
				// Moving left, the cursor enters the tile at offset 20, so the stage counts up as
				// the offset falls. The x positions step back from the tile's right edge by 10 per
				// stage.
				if (cursorX - x * 30 == 20)
				{
					stage = 1;
				}
				else if (cursorX - x * 30 == 10)
				{
					stage = 2;
				}
				else if (cursorX - x * 30 == 0)
				{
					stage = 3;
				}
				else
					break;
				nudge = (byte)Mid.game.randomBelow(5);
				animations.addElement(new Projectile(
						(byte)2, (x + 1) * 30 - stage * 10 + nudge, y * 30 + 12
								+ nudge));
				nudge = (byte)Mid.game.randomBelow(5);
				animations.addElement(new Projectile(
						(byte)2, (x + 1) * 30 - stage * 10 + nudge, y * 30 + 24
								+ nudge));
				if (stage == 3)
				{
					return true;
				}
				break;
		}
		return false;
	}
	
	/**
	 * Indexes the unit under every tile of ambushTiles. The contains check keeps one entry per unit
	 * even when ambushTiles lists a tile twice. removeUnitFromIndex relies on ambushTiles being the
	 * same as when the unit was added.
	 */
	public final void addUnit(GameUnit unit)
	{
		// Hashtable.contains tests values, so this asks whether the unit is one of those stored in
		// sideAUnits. Any other unit goes to the sideB list and index.
		if (sideAUnits.contains(unit))
		{
			playerUnits.addElement(unit);
			
			for (int i = 0; i < unit.ambushTiles.length; i++)
			{
				// ambushTiles holds linear indices. With mapWidth 10, index 23 becomes column 3,
				// row 2 and key 3 | 2 << 8 = 515.
				byte col = (byte)(unit.ambushTiles[i] % mapWidth);
				byte row = (byte)(unit.ambushTiles[i] / mapWidth);
				Integer key = new Integer(col | row << 8);
				Vector units;
				if (playerUnitsByTile.containsKey(key))
				{
					units = (Vector)playerUnitsByTile.get(key);
					if (!units.contains(unit))
					{
						units.addElement(unit);
					}
				}
				else
				{
					units = new Vector();
					units.addElement(unit);
					playerUnitsByTile.put(key, units);
				}
			}
		}
		else
		{
			sideBUnitList.addElement(unit);
			for (int i = 0; i < unit.ambushTiles.length; i++)
			{
				byte col = (byte)(unit.ambushTiles[i] % mapWidth);
				byte row = (byte)(unit.ambushTiles[i] / mapWidth);
				Integer key = new Integer(col | row << 8);
				Vector units;
				if (sideBUnitsByTile.containsKey(key))
				{
					units = (Vector)sideBUnitsByTile.get(key);
					if (!units.contains(unit))
					{
						units.addElement(unit);
					}
				}
				else
				{
					units = new Vector();
					units.addElement(unit);
					sideBUnitsByTile.put(key, units);
				}
			}
		}
	}
	
	/**
	 * Only hold markers count toward the per-side totals used by checkMissionOutcome.
	 */
	public final void addObjective(Marker objective)
	{
		// Every marker is listed here, hold or not, so objectiveAt and endPhase see all of them.
		turnPlayers.addElement(objective);
		if (objective.kind == Marker.TYPE_HOLD)
		{
			if (objective.side == GameCanvas.SIDE_TWO)
			{
				sideBUnitCount++;
			}
			else
			{
				sideAUnitCount++;
			}
		}
	}
	
	/**
	 * Adds the packed key of (col, row) unless it is one of the two end points, so canMoveTo
	 * records only the tiles between them.
	 */
	private void addTileIfOffPath(Vector path, byte col, byte row,
			byte startX, byte startY, byte endX, byte endY)
	{
		if (col == startX && row == startY)
		{
			return;
		}
		
		if (col == endX && row == endY)
		{
			return;
		}
		
		path.addElement(new Integer(col | row << 8));
	}
	
	/**
	 * Queues the on-map cells of a five-cell strip centred on (centerX, centerY): a column for dir
	 * 0, a row for dir 1, and just the centre for any other value. Each cell is queued once: as
	 * its terrain tile if it has one, otherwise as its unit, otherwise as an {x, y} pair, which
	 * decides how updateHighlights treats it. Entries are appended to whatever is already queued.
	 */
	public final void collectTilesInRange(byte centerX, byte centerY, byte dir)
	{
		int dx = 0;
		int dy = 0;
		switch (dir)
		{
			case 0:
				dy = 2;
				break;
			case 1:
				dx = 2;
				break;
		}
		for (int x = centerX - dx; x <= centerX + dx; x++)
		{
			if (x >= 0 && x < mapWidth)
			{
				for (int y = centerY - dy; y <= centerY + dy; y++)
				{
					if (y >= 0 && y < mapHeight)
					{
						Tile tile;
						if ((tile = getTerrain((byte)x, (byte)y)) != null)
						{
							highlightedTiles.addElement(tile);
						}
						else
						{
							GameUnit occupant;
							if ((occupant = getUnit((byte)x, (byte)y)) != null)
							{
								highlightedTiles.addElement(occupant);
							}
							else
							{
								highlightedTiles.addElement(new byte[] {
										(byte)x, (byte)y });
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * The unit standing on the tile is hit first, then the tile takes a fixed 100 damage.
	 */
	private void damageTerrain(Tile tile)
	{
		GameUnit unitOn;
		if ((unitOn = getUnit(tile.col, tile.row)) != null)
		{
			depleteUnit(unitOn);
		}
		tile.takeDamage((byte)100);
	}
	
	/**
	 * Applies damage of 100 minus a value that fixedMulDiv derives from armor. It then puts as
	 * many sub-units into state 2 as countCasualties reports. Sub-units already in state 2 or 4
	 * are skipped and do not use up the count, and the loop also stops when the sub-units run out.
	 */
	private void depleteUnit(GameUnit unit)
	{
		unit.takeDamage((byte)(100 - GameCanvas.fixedMulDiv(
				100, unit.armor, 100)));
		int ttd = unit.countCasualties();
		
		for (int i = 0; i < unit.subUnits.length && ttd > 0; i++)
		{
			AnimatedUnit m;
			if ((m = unit.subUnits[i]).state != 2 && m.state != 4)
			{
				m.state = 2;
				m.frameCounter = 0;
				ttd--;
			}
		}
	}
	
	/**
	 * Handles every queued entry on the cursor's current tile. Tiles and units there are damaged
	 * on each step the cursor spends on the tile, which is three times with 10-pixel steps, while
	 * pairs only get projectiles. An entry is dropped once addPathEffects reports the tile's last
	 * third.
	 */
	private void updateHighlights(byte dir)
	{
		byte tileX = (byte)(cursorX / 30);
		byte tileY = (byte)(cursorY / 30);
		for (int i = 0; i < highlightedTiles.size(); i++)
		{
			Object entry;
			if ((entry = highlightedTiles.elementAt(i)) instanceof byte[])
			{
				byte[] coord = (byte[])entry;
				if (tileX == coord[0] && tileY == coord[1]
						&& addPathEffects(tileX, tileY, dir))
				{
					// Stepping i back keeps the element that shifted into slot i from being
					// skipped.
					highlightedTiles.removeElementAt(i);
					i--;
				}
			}
			else
			{
				Tile tile;
				if ((tile = (Tile)entry).col == tileX && tile.row == tileY)
				{
					if (tile instanceof GameUnit)
					{
						depleteUnit((GameUnit)tile);
					}
					else
					{
						damageTerrain(tile);
					}
					if (addPathEffects(tileX, tileY, dir))
					{
						highlightedTiles.removeElementAt(i);
						i--;
					}
				}
			}
		}
	}
	
	
	/**
	 * True when every unit in sideBUnits has defending set, and also when the table is empty.
	 */
	public final boolean allSideBDone()
	{
		Enumeration enumUnits = sideBUnits.elements();
		while (enumUnits.hasMoreElements())
		{
			GameUnit unit;
			if (!(unit = (GameUnit)enumUnits.nextElement()).defending)
			{
				return false;
			}
		}
		return true;
	}
	
	/**
	 * State 0 starts the cursor at the top of column cellX for a downward sweep. State 1 starts it
	 * past the right edge on row cellY for a leftward sweep. Both positions are multiples of 30,
	 * which addPathEffects needs in order to see offsets 0, 10 and 20. Other states leave the
	 * cursor unchanged.
	 */
	public final void setCursor(byte state, Renderer r)
	{
		switch (state)
		{
			case 0:
				cursorX = (short)(r.cellX * 30);
				cursorY = 0;
				break;
			case 1:
				cursorX = (short)((mapWidth + 1) * 30);
				cursorY = (short)(r.cellY * 30);
				break;
		}
	}
	
	
	/**
	 * For each side, the count starts from the hold markers registered and drops by one per
	 * completed marker. If one side reaches zero, and it had any markers to begin with, the game is
	 * decided. The showExit flag lets the message appear only once.
	 */
	public final void checkMissionOutcome()
	{
		if (turnPlayers.size() > 0)
		{
			// toOut is the current side's hold-marker count and baseAlive is the other side's.
			// decideCount and baseOut record whether each started above zero, so a side with no
			// hold markers can never win or lose by count.
			byte toOut = 0;
			byte baseAlive = 0;
			byte decideCount = 0;
			byte baseOut = 0;
			if (GameCanvas.side == GameCanvas.SIDE_ONE)
			{
				toOut = sideAUnitCount;
				baseAlive = sideBUnitCount;
				if (toOut > 0)
				{
					decideCount = 1;
				}
				if (baseAlive > 0)
				{
					baseOut = 1;
				}
			}
			else
			{
				toOut = sideBUnitCount;
				baseAlive = sideAUnitCount;
				if (toOut > 0)
				{
					decideCount = 1;
				}
				if (baseAlive > 0)
				{
					baseOut = 1;
				}
			}
			// Example: on SIDE_ONE with sideAUnitCount 2, two completed own hold markers bring
			// toOut to 0, and the game is won.
			for (int i = 0; i < turnPlayers.size(); i++)
			{
				Marker piece;
				if ((piece = (Marker)turnPlayers.elementAt(i)).completed
						&& piece.kind == Marker.TYPE_HOLD)
				{
					if (piece.side == GameCanvas.side)
					{
						toOut--;
					}
					else
					{
						baseAlive--;
					}
				}
			}
			// The win test comes first, so if both counts reach zero in the same call the outcome
			// is a win.
			if (toOut == 0 && decideCount != 0)
			{
				GameCanvas.setState((byte)8);
				Menus.missionWon = true;
				if (!Menus.showExit)
				{
					Menus.showExit = true;
					Menus.showMessage(LocalizedText.victoryTitle,
							LocalizedText.victoryText);
				}
			}
			else if (baseAlive == 0 && baseOut != 0)
			{
				GameCanvas.setState((byte)9);
				Menus.missionWon = false;
				if (!Menus.showExit)
				{
					Menus.showExit = true;
					Menus.showMessage(LocalizedText.defeatTitle,
							LocalizedText.defeatText);
				}
			}
		}
		// The sideATurn and sideBTurn markers take precedence over the counts above. Whichever of
		// them is completed sets the final state last.
		if (sideATurn.completed)
		{
			if (sideATurn.side == GameCanvas.side)
			{
				GameCanvas.setState((byte)8);
				Menus.missionWon = true;
				if (!Menus.showExit)
				{
					Menus.showExit = true;
					Menus.showMessage(LocalizedText.victoryTitle,
							LocalizedText.victoryText);
				}
				// After a win, endPhase marks the current side's remaining hold markers as
				// completed.
				endPhase(GameCanvas.side);
			}
			else
			{
				GameCanvas.setState((byte)9);
				Menus.missionWon = false;
				if (!Menus.showExit)
				{
					Menus.showExit = true;
					Menus.showMessage(LocalizedText.defeatTitle,
							LocalizedText.defeatText);
				}
			}
			return;
		}
		else if (sideBTurn.completed)
		{
			// sideBTurn is only looked at when sideATurn is not completed.
			if (sideBTurn.side == GameCanvas.side)
			{
				GameCanvas.setState((byte)8);
				Menus.missionWon = true;
				if (!Menus.showExit)
				{
					Menus.showExit = true;
					Menus.showMessage(LocalizedText.victoryTitle,
							LocalizedText.victoryText);
				}
				endPhase(GameCanvas.side);
				return;
			}
			GameCanvas.setState((byte)9);
			Menus.missionWon = false;
			if (!Menus.showExit)
			{
				Menus.showExit = true;
				Menus.showMessage(LocalizedText.defeatTitle,
						LocalizedText.defeatText);
			}
		}
	}
	
	/**
	 * Drops the dialog image and every map structure. Any later call that touches these fields
	 * throws NullPointerException, so this must be the last use of the map.
	 */
	public final void release()
	{
		GameCanvas.dialogImage = null;
		tileTypes = null;
		terrainByPos.clear();
		terrainByPos = null;
		sideBUnits.clear();
		sideBUnits = null;
		sideAUnits.clear();
		sideAUnits = null;
		pendingUnits.clear();
		pendingUnits = null;
		retiredUnits.clear();
		retiredUnits = null;
		playerUnits.removeAllElements();
		playerUnits = null;
		sideBUnitList.removeAllElements();
		sideBUnitList = null;
		playerUnitsByTile.clear();
		playerUnitsByTile = null;
		sideBUnitsByTile.clear();
		sideBUnitsByTile = null;
		highlightedTiles.removeAllElements();
		highlightedTiles = null;
		animations.removeAllElements();
		animations = null;
		fogFlags = null;
		turnPlayers.removeAllElements();
		turnPlayers = null;
		reachableTiles.removeAllElements();
		reachableTiles = null;
		events.removeAllElements();
		events = null;
		sideATurn = null;
		sideBTurn = null;
		sideADeployZones.removeAllElements();
		sideADeployZones = null;
		sideBDeployZones.removeAllElements();
		sideBDeployZones = null;
		sideASpawns.removeAllElements();
		sideASpawns = null;
		sideBSpawns.removeAllElements();
		sideBSpawns = null;
	}
	
	/**
	 * Marks as completed each hold marker of the given side that is not completed yet; other kinds
	 * and other sides are left untouched.
	 */
	public final void endPhase(byte side)
	{
		for (int i = 0; i < turnPlayers.size(); i++)
		{
			Marker t;
			if ((t = (Marker)turnPlayers.elementAt(i)).side == side
					&& t.kind == Marker.TYPE_HOLD && !t.completed)
			{
				t.markCompleted();
			}
		}
	}
	
	/**
	 * Builds counts[type] units of each type index and places them on spots in order, so counts
	 * {2, 1} put type 0 on the first two spots and type 1 on the third. Placement stops quietly
	 * when spots run out. Each unit is keyed by the col and row of the built unit, so two units on
	 * one spot leave only the later one in bucket.
	 */
	private void placeUnits(Vector spots, byte[] counts,
			byte side, Hashtable bucket)
	{
		try
		{
			Enumeration slotEnum = spots.elements();
			for (byte type = 0; type < counts.length; type++)
			{
				byte row;
				// Here row counts down the units still to place for the current type.
				for (row = counts[type]; row > 0; row--)
				{
					if (!slotEnum.hasMoreElements())
					{
						return;
					}
					byte[] slot = (byte[])slotEnum.nextElement();
					GameUnit unit = new GameUnit(
							slot[0], slot[1], type, side, mapWidth);
					Integer key = new Integer(
							unit.col | unit.row << 8);
					bucket.put(key, unit);
				}
			}
		}
		catch (Exception e)
		{}
	}
	
	
	/**
	 * Returns the opposing side's ambush list for the unit's own tile, or null when no opposing
	 * unit covers it.
	 */
	public final Vector findTargets(GameUnit unit)
	{
		return unitsAt(unit, unit.col, unit.row);
	}
	
	/**
	 * Units in sideAUnits look up sideBUnitsByTile, and all others look up playerUnitsByTile. Null
	 * means no entry, since removeUnitFromIndex removes lists once they are empty.
	 */
	public final Vector unitsAt(GameUnit obj, Integer key)
	{
		if (sideAUnits.contains(obj))
		{
			return (Vector)sideBUnitsByTile.get(key);
		}
		return (Vector)playerUnitsByTile.get(key);
	}
	
	public final Vector unitsAt(GameUnit obj, byte x, byte y)
	{
		return unitsAt(obj, new Integer(x | y << 8));
	}
	
	/**
	 * Returns the terrain tile's layers value, or 1 for a cell without terrain.
	 */
	public final byte moveCost(byte x, byte y)
	{
		Tile t;
		if ((t = getTerrain(x, y)) != null)
			return t.layers;
		return 1;
	}
	
	/**
	 * Returns the terrain tile's stage, or 0 when the cell has no tile.
	 */
	public final byte defenseBonus(byte x, byte y)
	{
		Tile tile;
		if ((tile = getTerrain(x, y)) != null)
		{
			return tile.stage;
		}
		return 0;
	}
	
	/**
	 * In state 7 this reads sideBUnits and getUnitOnSideB reads sideAUnits; in any other state
	 * each reads the table its name matches.
	 */
	public final GameUnit getUnitOnSideA(byte col, byte row)
	{
		if (GameCanvas.getState() == 7)
		{
			return (GameUnit)sideBUnits.get(new Integer(col | row << 8));
		}
		return (GameUnit)sideAUnits.get(new Integer(col | row << 8));
	}
	
	public final GameUnit getUnitOnSideB(byte col, byte row)
	{
		if (GameCanvas.getState() == 7)
		{
			return (GameUnit)sideAUnits.get(new Integer(col | row << 8));
		}
		return (GameUnit)sideBUnits.get(new Integer(col | row << 8));
	}
	
	/**
	 * Runs canMoveTo and, when it succeeds, returns {true, copy of the crossed tile keys}. The
	 * copy is needed because the next canMoveTo call clears reachableTiles. On failure the array
	 * holds only false.
	 */
	public final Object[] checkPath(byte col1, byte row1,
			byte col2, byte row2, byte mode, boolean avoidHazards)
	{
		if (canMoveTo(col1, row1, col2, row2, mode, avoidHazards))
		{
			Vector path = new Vector();
			for (int i = 0; i < reachableTiles.size(); i++)
			{
				path.addElement((Integer)reachableTiles.elementAt(i));
			}
			return new Object[] { new Boolean(true), path };
		}
		return new Object[] { new Boolean(false) };
	}
	
	/**
	 * Returns the tiles the unit can reach within moveRange that lie within range of the target
	 * and have a clear line to it. reachMap is built once and then kept on the unit.
	 */
	public final Vector rangeTiles(GameUnit unit, GameUnit target)
	{
		Vector results = new Vector();
		
		byte span = (byte)(unit.range + unit.moveRange);
		// Quick reject: the target must lie within range + moveRange tiles on both axes. With
		// range 2 and moveRange 3, a target 6 columns away returns an empty result without
		// building reachMap.
		if (target.col >= unit.col - span && target.col <= unit.col + span
				&& target.row >= unit.row - span
				&& target.row <= unit.row + span)
		{
			if (unit.reachMap == null)
			{
				unit.reachMap = Mid.game.buildMoveCostMap(
						unit.col, unit.row, unit);
			}
			for (int i = 0; i < unit.reachMap.length; i++)
			{
				byte val;
				// reachMap holds a cost per linear cell index; negative entries and costs above
				// moveRange are skipped.
				if ((val = unit.reachMap[i]) >= 0 && val <= unit.moveRange)
				{
					byte cx = (byte)(i % mapWidth);
					byte cy = (byte)(i / mapWidth);
					if (cx >= target.col - unit.range
							&& cx <= target.col + unit.range
							&& cy >= target.row - unit.range
							&& cy <= target.row + unit.range)
					{
						// The line is traced from the target to the cell in mode 2, so terrain or
						// a sideBUnits unit in between rules the cell out.
						if (canMoveTo(target.col, target.row, cx, cy,
								(byte)2, false))
						{
							results.addElement(new byte[] { cx, cy });
						}
					}
				}
			}
			return results;
		}
		return results;
	}
	
	/**
	 * Returns null when the cell has no terrain tile.
	 */
	public final Tile getTerrain(byte col, byte row)
	{
		return (Tile)terrainByPos.get(new Integer(col | row << 8));
	}
	
	/**
	 * Linear scan that returns the first marker on the cell, or null.
	 */
	public final Marker objectiveAt(byte col, byte row)
	{
		Enumeration items = turnPlayers.elements();
		while (items.hasMoreElements())
		{
			Marker m;
			if ((m = (Marker)items.nextElement()).getCellX() == col
					&& m.getCellY() == row)
			{
				return m;
			}
		}
		return null;
	}
	
	/**
	 * Targets from the mover's own position, with terrain included for vehicles and bazookas.
	 */
	public final Vector getMoveTiles(GameUnit mover)
	{
		return getAttackableTiles(
				mover, mover.col, mover.row, false);
	}
	
	/**
	 * Collects rings 1 to range around (atkCol, atkRow), so the attacker's own cell is never
	 * included, then filters the list in place. Terrain tiles are collected only for vehicles and
	 * bazookas, and never when ignoreRangeLimit is true. Dead units are dropped. Other units stay
	 * only if the line to them is clear, in mode 1 when the attacker is in sideBUnits and in mode
	 * 2 otherwise. Terrain stays only if the line is clear in mode 0, its kind is listed, it still
	 * has health and getUnitOnSideB finds no unit on it.
	 */
	public final Vector getAttackableTiles(GameUnit attacker,
			byte atkCol, byte atkRow, boolean ignoreRangeLimit)
	{
		boolean includeTerrain = false;
		if ((attacker.getUnitClass() == GameUnit.CLASS_VEHICLE || attacker.kind == GameUnit.BAZOOKA)
				&& !ignoreRangeLimit)
		{
			includeTerrain = true;
		}
		Vector tiles = new Vector(10);
		for (int ring = 1; ring <= attacker.range; ring++)
		{
			collectRing(tiles, atkCol, atkRow, ring, includeTerrain);
		}
		for (int i = 0; i < tiles.size(); i++)
		{
			Tile tile;
			if ((tile = (Tile)tiles.elementAt(i)) instanceof GameUnit)
			{
				GameUnit unit;
				if ((unit = (GameUnit)tile).health == 0)
				{
					tiles.removeElementAt(i);
					i--;
				}
				else if (sideBUnits.contains(attacker))
				{
					if (!canMoveTo(
							atkCol, atkRow, tile.col, tile.row, (byte)1, false))
					{
						tiles.removeElementAt(i);
						i--;
					}
				}
				else if (!canMoveTo(
						atkCol, atkRow, tile.col, tile.row, (byte)2, false))
				{
					tiles.removeElementAt(i);
					i--;
				}
			}
			else if (!canMoveTo(
					atkCol, atkRow, tile.col, tile.row, (byte)0, false))
			{
				tiles.removeElementAt(i);
				i--;
			}
			else
			{
				// Only the listed kinds can be targeted as terrain; every other kind is dropped.
				switch (tile.kind)
				{
					case 24:
					case 21:
					case 19:
					case 18:
					case 17:
					case 16:
					case 9:
					case 8:
					case 7:
					case 0:
						GameUnit m2;
						if ((m2 = getUnitOnSideB(tile.col, tile.row)) != null)
						{
							tiles.removeElementAt(i);
							i--;
						}
						else if (tile.health <= 0)
						{
							tiles.removeElementAt(i);
							i--;
						}
						break;
					default:
						tiles.removeElementAt(i);
						i--;
						break;
				}
			}
		}
		return tiles;
	}
	
	/**
	 * sideBUnits is checked first, so if both tables hold the cell, the sideBUnits unit is
	 * returned.
	 */
	public final GameUnit getUnit(byte col, byte row)
	{
		Integer key = new Integer(col | row << 8);
		GameUnit blue;
		if ((blue = (GameUnit)sideBUnits.get(key)) != null)
		{
			return blue;
		}
		GameUnit orange;
		return orange = (GameUnit)sideAUnits.get(key);
	}
	
	/**
	 * Calls Tile.bindWorld, then updateTerrain on every unit in sideBUnits and then in sideAUnits.
	 */
	public final void resetUnits()
	{
		Tile.bindWorld();
		Enumeration items = sideBUnits.elements();
		while (items.hasMoreElements())
		{
			GameUnit u;
			(u = (GameUnit)items.nextElement()).updateTerrain();
		}
		items = sideAUnits.elements();
		while (items.hasMoreElements())
		{
			GameUnit u;
			(u = (GameUnit)items.nextElement()).updateTerrain();
		}
	}
	
	/**
	 * Traces a straight line between the centres of two tiles and reports whether it is clear. The
	 * tiles strictly between the ends are left in reachableTiles as packed keys. With checkBlocked
	 * set, any cell on the line whose type isImpassable fails at once; on straight lines this
	 * includes the ends. mode picks which unit table blocks: 0 for both, 1 for sideAUnits, 2 for
	 * sideBUnits.
	 */
	public final boolean canMoveTo(byte startX, byte startY,
			byte endX, byte endY, byte mode, boolean checkBlocked)
	{
		// The list is cleared first, so every return leaves only this call's tiles, which may be
		// partial when the line is blocked.
		reachableTiles.removeAllElements();
		
		if (startX == endX && startY == endY)
		{
			return true;
		}
		if (startX < 0 || startX >= mapWidth)
		{
			return false;
		}
		if (endX < 0 || endX >= mapWidth)
		{
			return false;
		}
		if (startY < 0 || startY >= mapHeight)
		{
			return false;
		}
		if (endY < 0 || endY >= mapHeight)
		{
			return false;
		}
		if (startX == endX)
		{
			// Swapping keeps the loop running upward. The swapped ends are passed on, so both are
			// still excluded.
			if (startY > endY)
			{
				byte swap = startY;
				startY = endY;
				endY = swap;
			}
			for (int row = startY; row <= endY; row++)
			{
				if (checkBlocked)
				{
					if (isImpassable(startX, (byte)row))
					{
						return false;
					}
				}
				addTileIfOffPath(reachableTiles,
						startX, (byte)row, startX, startY, endX, endY);
			}
		}
		else if (startY == endY)
		{
			if (startX > endX)
			{
				byte swap = startX;
				startX = endX;
				endX = swap;
			}
			for (int col = startX; col <= endX; col++)
			{
				if (checkBlocked)
				{
					if (isImpassable((byte)col, startY))
					{
						return false;
					}
				}
				addTileIfOffPath(reachableTiles,
						(byte)col, startY, startX, startY, endX, endY);
			}
		}
		else
		{
			// s and e are the start and end x pixel centres (tile * 30 + 15), and r and f are the
			// y centres, all in GameCanvas fixed point. t is the heading that fixedAngle gives for
			// the offset between them.
			int s = GameCanvas.intToFixed(startX * 30) + GameCanvas.fixedDiv(
					GameCanvas.intToFixed(30), GameCanvas.intToFixed(2));
			int e = GameCanvas.intToFixed(endX * 30) + GameCanvas.fixedDiv(
					GameCanvas.intToFixed(30), GameCanvas.intToFixed(2));
			int r = GameCanvas.intToFixed(startY * 30) + GameCanvas.fixedDiv(
					GameCanvas.intToFixed(30), GameCanvas.intToFixed(2));
			int f = GameCanvas.intToFixed(endY * 30) + GameCanvas.fixedDiv(
					GameCanvas.intToFixed(30), GameCanvas.intToFixed(2));
			int stdir = startX + mapWidth * startY;
			int t = GameCanvas.fixedAngle(e - s, f - r);
			// Each pass moves the point MAX_ROUNDS along t and converts it back to a tile. That
			// tile is recorded only when its linear index differs from the previous one, which is
			// tracked in stdir. Stepping ends once the point is closer to the end centre than one
			// step.
			do
			{
				s += GameCanvas.fixedMul(
						GameCanvas.fixedCos(t), MAX_ROUNDS);
				r -= GameCanvas.fixedMul(
						GameCanvas.fixedSin(t), MAX_ROUNDS);
				byte tx = (byte)(GameCanvas.fixedToInt(s) / 30);
				byte ty = (byte)(GameCanvas.fixedToInt(r) / 30);
				if (checkBlocked)
				{
					if (isImpassable(tx, ty))
					{
						return false;
					}
				}
				int idnum;
				if ((idnum = tx + ty * mapWidth) != stdir)
				{
					addTileIfOffPath(reachableTiles,
							tx, ty, startX, startY, endX, endY);
					stdir = idnum;
				}
			} while (GameCanvas.fixedDistance(s, r, e, f) >= MAX_ROUNDS);
		}
		// Only the first crossed cell that holds terrain decides: the listed kinds block, and any
		// other kind lets the line through without checking further cells. Cells without terrain
		// block only when they hold a unit from the table that mode selects.
		for (int i = 0; i >= 0 && i < reachableTiles.size(); i++)
		{
			Integer key = (Integer)reachableTiles.elementAt(i);
			if (terrainByPos.containsKey(key))
			{
				switch (((Tile)terrainByPos.get(key)).kind)
				{
					case 24:
					case 21:
					case 20:
					case 19:
					case 18:
					case 17:
					case 16:
					case 13:
					case 12:
					case 11:
					case 10:
					case 7:
					case 6:
					case 2:
					case 0:
						return false;
					case 23:
					case 22:
					case 5:
					case 4:
					case 3:
					case 1:
						return true;
				}
				return true;
			}
			if (mode == 2 || mode == 0)
			{
				if (sideBUnits.containsKey(key))
				{
					return false;
				}
			}
			if (mode == 1 || mode == 0)
			{
				if (sideAUnits.containsKey(key))
				{
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Looks up the type byte at the linear index; callers must pass on-map coordinates.
	 */
	private boolean isImpassable(byte col, byte row)
	{
		switch (tileTypes[col + row * mapWidth])
		{
			case 4:
			case 29:
			case 30:
			case 31:
			case 32:
			case 33:
			case 34:
			case 35:
			case 36:
			case 37:
			case 38:
			case 39:
			case 40:
			case 41:
			case 42:
			case 43:
			case 44:
			case 45:
			case 46:
			case 47:
			case 48:
			case 49:
			case 50:
			case 54:
			case 55:
			case 56:
			case 57:
			case 58:
			case 59:
			case 60:
			case 61:
			case 62:
			case 63:
			case 64:
			case 65:
				return true;
		}
		return false;
	}
	
	/**
	 * Reads the stream in a fixed order: width and height bytes, then width * height tile types
	 * row by row, one skipped byte, two bytes summed into the terrain count, and three bytes per
	 * terrain tile (frame, x, y). Counts and coordinates are read as signed bytes, so values above
	 * 127 turn negative.
	 */
	private void load(DataInputStream d, byte playerSide, byte[] enemyCounts)
	{
		try
		{
			if (d == null)
			{
				return;
			}
			mapWidth = (byte)d.read();
			mapHeight = (byte)d.read();
			Renderer.initCellLists(mapWidth, mapHeight);
			tileTypes = new byte[mapWidth * mapHeight];
			for (int ty = 0; ty < mapHeight; ty++)
			{
				for (int tx = 0; tx < mapWidth; tx++)
				{
					tileTypes[tx + ty * mapWidth] = (byte)d.read();
				}
			}
			
			d.read();
			
			// The two count bytes are added, so 100 and 50 give 150 terrain tiles.
			short tw = (byte)d.read();
			short terrainCount = (short)(tw + (byte)d.read());
			for (int i = 0; i < terrainCount; i++)
			{
				byte frame = (byte)d.read();
				byte px = (byte)d.read();
				byte py = (byte)d.read();
				// frame both selects the strip from GameCanvas.buildingStrips and is stored on the
				// tile.
				terrainByPos.put(new Integer(px | py << 8),
						new Tile(px, py, GameCanvas.buildingStrips[frame],
								frame, mapWidth));
			}
			// Deploy cell counts for the two zones, followed by that many x, y pairs for each
			// zone.
			byte myRows = (byte)d.read();
			byte theirRows = (byte)d.read();
			byte[] rivalCounts = GameCanvas.currentMapHeader();
			Vector zoneA = new Vector();
			Vector zoneB = new Vector();
			for (int i = 0; i < myRows; i++)
			{
				byte px = (byte)d.read();
				byte py = (byte)d.read();
				zoneA.addElement(new byte[] { px, py });
			}
			for (int i = 0; i < theirRows; i++)
			{
				byte bx = (byte)d.read();
				byte by = (byte)d.read();
				zoneB.addElement(new byte[] { bx, by });
			}
			byte rivalSide;
			
			// For SIDE_ONE the first listed zone becomes sideADeployZones; otherwise the two zones
			// are swapped.
			if (playerSide == GameCanvas.SIDE_ONE)
			{
				sideADeployZones = zoneA;
				sideBDeployZones = zoneB;
				rivalSide = GameCanvas.SIDE_TWO;
			}
			else
			{
				sideADeployZones = zoneB;
				sideBDeployZones = zoneA;
				rivalSide = GameCanvas.SIDE_ONE;
			}
			// Units of playerSide, sized by enemyCounts, are placed on sideADeployZones into
			// sideBUnits. The rival's units, sized by the counts from currentMapHeader, go on
			// sideBDeployZones into sideAUnits.
			placeUnits(sideADeployZones, enemyCounts, playerSide, sideBUnits);
			placeUnits(sideBDeployZones, rivalCounts, rivalSide, sideAUnits);
			
			byte pieceCount = (byte)d.read();
			// only recognised piece entries count toward pieceCount
			for (int i = 0; i < pieceCount;)
			{
				// Each entry starts with a type byte offset by 2, then x and y. Destroy entries
				// add three bytes and hold entries add four. Any other type consumes only those
				// first three bytes.
				byte pid = (byte)(d.read() - 2);
				byte px = (byte)d.read();
				byte py = (byte)d.read();
				byte count;
				Marker m2;
				switch (pid)
				{
					case Marker.TYPE_DESTROY:
						byte x = (byte)d.read();
						byte y = (byte)d.read();
						count = (byte)d.read();
						// The destroy marker is built on the terrain tile at (px, py), which is
						// null if no tile was loaded there.
						m2 = new Marker((Tile)terrainByPos.get(new Integer(px | py << 8)), x, y, count);
						addObjective(m2);
						i++;
						break;
					case Marker.TYPE_HOLD:
						x = (byte)d.read();
						y = (byte)d.read();
						byte radius = (byte)d.read();
						byte t = (byte)d.read();
						Marker m = new Marker(px, py, x, y, radius, t);
						// Markers whose action (y) is ACTION_MOVE carry two extra coordinate bytes.
						if (y == Marker.ACTION_MOVE)
						{
							m.targetX = (byte)d.read();
							m.targetY = (byte)d.read();
						}
						addObjective(m);
						i++;
						break;
				}
			}
			
			if (GameCanvas.side == GameCanvas.SIDE_ONE)
			{
				// The airstrike byte is always consumed so that the spawn data stays aligned, and it is
				// zeroed for SIDE_TWO or in hard mode.
				airstrikeCharges = (byte)d.read();
				if (GameCanvas.hardMode == 1) airstrikeCharges = 0;
			}
			else
			{
				airstrikeCharges = 0;
				d.read();
			}
			byte spawnCount = (byte)d.read();
			// spawnCount counts bytes, not pairs: i rises by 2 per pair, so 6 reads three pairs
			// and 5 also reads three. Pairs with a negative coordinate are read but not kept.
			for (int i = 0; i < spawnCount; i += 2)
			{
				byte sx = (byte)d.read();
				byte sy = (byte)d.read();
				if (sx >= 0 && sy >= 0)
				{
					sideASpawns.addElement(new byte[] { sx, sy });
				}
			}
			spawnCount = (byte)d.read();
			for (int i = 0; i < spawnCount; i += 2)
			{
				byte sx = (byte)d.read();
				byte sy = (byte)d.read();
				if (sx >= 0 && sy >= 0)
				{
					sideBSpawns.addElement(new byte[] { sx, sy });
				}
			}
			d.close();
		}
		catch (Throwable t) {}
		// These run after a read error too, because the catch above swallows it. The two turn
		// markers are created, fog is sized to the map and cleared, and score is set to 20.
		sideATurn = new Marker(GameCanvas.SIDE_TWO);
		sideBTurn = new Marker(GameCanvas.SIDE_ONE);
		fogFlags = new byte[mapWidth * mapHeight];
		clearFog();
		GameCanvas.score = 20;
	}
	
	
	/**
	 * The unit is found by its current col and row, so it must still be where it was stored.
	 * Ambush index entries are dropped only when inAmbush is set, and only sideAUnits units are
	 * kept in retiredUnits. Each branch then has one turn marker run checkEliminated, chosen by
	 * comparing sideATurn.side with GameCanvas.side or GameCanvas.otherSide.
	 */
	public final void retireUnit(GameUnit unit)
	{
		Integer key = new Integer(unit.col | unit.row << 8);
		if (sideAUnits.contains(unit))
		{
			sideAUnits.remove(key);
			if (unit.inAmbush)
			{
				removeUnitFromIndex(unit);
			}
			retiredUnits.put(key, unit);
			if (sideATurn.side == GameCanvas.side)
			{
				sideATurn.checkEliminated();
			}
			else
			{
				sideBTurn.checkEliminated();
			}
		}
		else if (sideBUnits.contains(unit))
		{
			sideBUnits.remove(key);
			if (unit.inAmbush)
			{
				removeUnitFromIndex(unit);
			}
			if (sideATurn.side == GameCanvas.otherSide)
			{
				sideATurn.checkEliminated();
			}
			else
			{
				sideBTurn.checkEliminated();
			}
		}
	}
	
	/**
	 * Undoes addUnit using the current ambushTiles. A tile list that is left empty is removed, so a
	 * missing key means no unit covers that tile.
	 */
	public final void removeUnitFromIndex(GameUnit unit)
	{
		if (playerUnits.contains(unit))
		{
			playerUnits.removeElement(unit);
			for (int i = 0; i < unit.ambushTiles.length; i++)
			{
				byte col = (byte)(unit.ambushTiles[i] % mapWidth);
				byte row = (byte)(unit.ambushTiles[i] / mapWidth);
				Integer key = new Integer(col | row << 8);
				Vector aSet = (Vector)playerUnitsByTile.get(key);
				aSet.removeElement(unit);
				if (aSet.size() == 0)
				{
					playerUnitsByTile.remove(key);
				}
			}
		}
		else
		{
			sideBUnitList.removeElement(unit);
			for (int i = 0; i < unit.ambushTiles.length; i++)
			{
				byte col = (byte)(unit.ambushTiles[i] % mapWidth);
				byte row = (byte)(unit.ambushTiles[i] / mapWidth);
				Integer key = new Integer(col | row << 8);
				Vector aSet = (Vector)sideBUnitsByTile.get(key);
				aSet.removeElement(unit);
				if (aSet.size() == 0)
				{
					sideBUnitsByTile.remove(key);
				}
			}
		}
	}
	
	/**
	 * Resets every fog flag to 0; load calls it once fogFlags is allocated.
	 */
	public final void clearFog()
	{
		for (int i = 0; i < fogFlags.length; i++)
		{
			fogFlags[i] = 0;
		}
	}
	
	/**
	 * Marks with 1 each cell the unit can reach within moveRange from which getAttackableTiles,
	 * with terrain left out, finds at least one target. Flags are never cleared here, so repeated
	 * calls add up until clearFog runs. A null unit, or a unit without reachMap, changes nothing.
	 * Each reachable cell costs a full getAttackableTiles run.
	 */
	public final void updateVisibility(GameUnit unit)
	{
		if (unit != null && unit.reachMap != null)
		{
			for (int i = 0; i < unit.reachMap.length; i++)
			{
				byte v;
				if ((v = unit.reachMap[i]) >= 0 && v <= unit.moveRange)
				{
					byte fx = (byte)(i % mapWidth);
					byte fy = (byte)(i / mapWidth);
					Vector tiles = getAttackableTiles(
							unit, fx, fy, true);
					if (tiles.size() > 0)
					{
						fogFlags[fx + fy * mapWidth] = 1;
					}
				}
			}
			return;
		}
	}
	
	/**
	 * Adds everything on the square ring that lies ring cells from the centre: the left and right
	 * columns in full, and the columns between only at their top and bottom cells. Ring 1 around
	 * (5, 5) covers the 8 neighbours. Each cell adds its terrain tile when includeTerrain is set,
	 * plus the getUnitOnSideA unit if there is one; off-map cells are skipped.
	 */
	private void collectRing(Vector target, byte centerX,
			byte centerY, int ring, boolean includeTerrain)
	{
		int minX = centerX - ring;
		int minY = centerY - ring;
		int maxX = centerX + ring;
		int maxY = centerY + ring;
		for (int x = minX; x <= maxX; x++)
		{
			if (x >= 0 && x < mapWidth)
			{
				if (x == minX || x == maxX)
				{
					for (int y = minY; y <= maxY; y++)
					{
						if (y >= 0 && y < mapHeight)
						{
							Tile tile;
							if (includeTerrain)
							{
								if ((tile = getTerrain(
										(byte)x, (byte)y)) != null)
								{
									target.addElement(tile);
								}
							}
							GameUnit sideBUnit;
							if ((sideBUnit = getUnitOnSideA(
									(byte)x, (byte)y)) != null)
							{
								target.addElement(sideBUnit);
							}
						}
					}
				}
				else
				{
					if (minY >= 0)
					{
						Tile tile;
						if (includeTerrain)
						{
							if ((tile = getTerrain(
									(byte)x, (byte)minY)) != null)
							{
								target.addElement(tile);
							}
						}
						GameUnit sideBUnit;
						if ((sideBUnit = getUnitOnSideA(
								(byte)x, (byte)minY)) != null)
						{
							target.addElement(sideBUnit);
						}
					}
					if (maxY < mapHeight)
					{
						Tile tile;
						if (includeTerrain)
						{
							if ((tile = getTerrain(
									(byte)x, (byte)maxY)) != null)
							{
								target.addElement(tile);
							}
						}
						GameUnit sideBUnit;
						if ((sideBUnit = getUnitOnSideA(
								(byte)x, (byte)maxY)) != null)
						{
							target.addElement(sideBUnit);
						}
					}
				}
			}
		}
	}
	
	
	/**
	 * Advances the sweep by 10 pixels in dir, down for 0 and left for 1, then steps every
	 * projectile and drops those whose advance returns true. Any other dir only advances
	 * projectiles. It returns true once, resetting gameOver, after the cursor has left the map and
	 * no projectile is still running; until then the caller must keep stepping.
	 */
	public final boolean moveCursor(byte dir)
	{
		switch (dir)
		{
			case 0:
				cursorY += 10;
				updateHighlights(dir);
				if (cursorY > (mapHeight + 1) * 30)
				{
					gameOver = true;
				}
				break;
			case 1:
				cursorX -= 10;
				updateHighlights(dir);
				if (cursorX < 0)
				{
					gameOver = true;
				}
				break;
		}
		for (int i = 0; i < animations.size(); i++)
		{
			Projectile proj;
			if ((proj = (Projectile)animations.elementAt(i)).advance())
			{
				animations.removeElementAt(i);
				i--;
			}
		}
		if (gameOver && animations.size() == 0)
		{
			gameOver = false;
			return true;
		}
		return false;
	}
}
