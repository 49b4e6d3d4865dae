/*
 * Models one combat unit on the tile map. Its stats come from two per-team tables read from
 * /unitData.dat, and it owns an array of AnimatedUnit sprites, one per soldier or vehicle, that
 * act out its moves and attacks. A move order runs computePathTo or extendPath to fill movePath,
 * then notifyObservers so ambushing units can fire, then moveAlongPath to queue sprite moves, and
 * finally commitMove to write the new position and re-key the unit in the world's tables. Attacks
 * may cut the target's health first; countCasualties then turns the health lost into killed
 * sprites, and AttackEvents are registered on the sprites and queued on GameCanvas.moveTask under
 * an origin id. Images, frame data and stat tables are static, shared by every instance and loaded
 * on first construction, and beginTurn and endTurn bracket each turn.
 */
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameUnit extends Tile
{
    // =========================================================================
    // Static image arrays for unit types
    // =========================================================================
    public static Image[] playerBazookaImages;
    /**
     * Each of these arrays is filled once by loadImages with one strip per sprite of that kind,
     * the same strip repeated, and initSubUnits indexes it by sprite number.
     */
    public static Image[] playerHeavyTankImages;
    public static Image[] playerLightTankImages;
    public static Image[] playerMachineGunImages;
    public static Image[] playerRifleSquadImages;
    public static Image[] playerSniperImages;
    /**
     * One byte per sprite of the kind, handed unchanged to each AnimatedUnit constructor by
     * initSubUnits.
     */
    public static byte[] bazookaFrameData;
    public static Image[] enemyBazookaImages;
    public static Image[] enemyHeavyTankImages;
    public static Image[] enemyLightTankImages;
    public static Image[] enemyMachineGunImages;
    public static Image[] enemyRifleSquadImages;
    public static Image[] enemySniperImages;
    public static byte[] heavyTankFrameData;
    public static byte[] lightTankFrameData;
    public static byte[] machineGunFrameData;
    public static byte[] rifleSquadFrameData;
    public static byte[] sniperFrameData;
   

    //index 0-hp 1- defense 2-attack 3- movement 4- range
    public static byte[][] playerUnitStats;
    
    // ========================================================================
	// Fields
	// ========================================================================
    byte        range;
    /**
     * Highest reachMap cost that computePathTo accepts as a destination and that
     * drawReachableTiles highlights.
     */
    byte        moveRange;
    
    /**
     * Compared with GameCanvas.SIDE_ONE to choose the stat table, the sprite images and the
     * display name.
     */
    byte        team;
    short[]     ambushTiles; // encoded as x + y * map width

    /**
     * Scratch damage value: attackVehicle and strike reset it from baseAttack on every call before
     * scaling it.
     */
    byte        attack;

    //morale
    byte        maxMorale;
    /**
     * Stays between 0 and maxMorale. chargeAt lowers it and beginTurn restores it, and an attack
     * only deals damage while morale minus the target's stage is above zero.
     */
    byte        morale;

    /**
     * Reused by attackInfantry as the damage dealt to infantry. It is reset from baseDefense on
     * each call.
     */
    byte        defense;

    byte        facing;
    /**
     * Set by setAmbush; cleared by ambushFire, cancelAmbush and recover.
     */
    boolean     inAmbush;
    boolean     ambushFired;
    boolean     recoveryUsed;
    /**
     * True from beginTurn until endTurn; drawStatusText shows the alternate health glyph while it
     * is set.
     */
    boolean     defending;

    
    boolean     actedThisTurn;
    boolean     pendingRefresh;

    
    boolean     recovering = false;     // was recovering last turn
    /**
     * Unscaled stats from the table; the scratch fields attack and defense are rebuilt from these
     * on every attack.
     */
    byte        baseAttack;
    byte        baseDefense;
    // Percent of an airstrike's damage that the unit shrugs off (stat column 5).
    byte        armor;

    /**
     * Sprite count, fixed per kind by the constructor: 5 for a rifle squad, 2 for a machine gun or
     * bazooka, 1 for the others.
     */
    byte        unitCount;
    /**
     * How many sprites countCasualties has already reported as killed, so each loss is reported
     * once.
     */
    byte        lostCount;
    
    // Maps each tile index to the move/attack cost to reach it.
    // null means the map is stale and must be rebuilt before use.
    byte []     reachMap;

    // Pending move path set by computePathTo, as tile indexes from the
    // unit's position to the target tile.
    int []      movePath;

    // Set by findAdjacentUnits() and cleared by reset().
    Vector      adjacentUnits;

    //
    // Unit type constants
    //
    public static final byte RIFLE_SQUAD = 0;
    /**
     * Kind values double as row indexes into the stat tables and the unit data file ids, so they
     * must stay between 0 and 5.
     */
    public static final byte SNIPER = 1;
    public static final byte MACHINE_GUN = 2;
    public static final byte BAZOOKA = 3;
    public static final byte LIGHT_TANK = 4;
    public static final byte HEAVY_TANK = 5;

    /**
     * Values returned by getUnitClass; an unknown kind counts as infantry.
     */
    public static final byte CLASS_INFANTRY = 0;
    public static final byte CLASS_VEHICLE = 1;

    public static Random     random = new Random();    
    /**
     * Tile index (col + row * mapWidth) of the start of the last move, set by moveAlongPath and
     * read by commitMove to find the old table key.
     */
    short       previousPos;
    /**
     * Units that charged this one this turn (added by chargeAt); they replay engagements when this
     * unit is attacked as infantry or moves. beginTurn and endTurn empty it.
     */
    Vector      attackers;

    public static byte[][] enemyUnitStats;
    
    /**
     * Set whenever sprite events are registered; commitMove acts only while it is set, and
     * drawStatusText draws nothing until it is cleared.
     */
    boolean needsRedraw;
    /**
     * Guards loadImages so the shared arrays are built only by the first unit constructed.
     */
    public static boolean imagesLoaded=false;
    /**
     * One AnimatedUnit per unit member, length unitCount; null after releaseImage.
     */
    AnimatedUnit[] subUnits;
    /**
     * Shared animation counters for drawStatusIcon; because they are static, every status icon
     * advances the same frame and bob.
     */
    static byte frameIndex=0;
    static byte bobOffset;
    static byte spriteOffsetY=10;
    
	
	/**
	 * Builds a unit of the given kind at column x, row y for a team; action is passed on to the
	 * renderer when each sprite is registered.
	 */
	public GameUnit(byte x, byte y, byte type, byte team, byte action)
	{
		super(x, y, type);
		this.inAmbush = false;
		this.ambushFired = false;
		this.recoveryUsed = false;
		this.defending = false;
		this.actedThisTurn = false;
		this.needsRedraw = false;
		this.pendingRefresh = false;
		
		// loadImages also loads the stat tables if needed, so the table lookups below find data.
		if (!imagesLoaded)
		{
			loadImages();
			imagesLoaded = true;
		}
		try
		{
			this.reachMap = null;

			this.team = team;
			// Morale starts at the cap of 100, which beginTurn also restores.
			this.maxMorale=100;
			this.morale=100;

			this.attackers = new Vector();
			this.facing = 1;
			// Any team other than SIDE_ONE takes the enemy stat table.
			if (team == GameCanvas.SIDE_ONE) { 
				this.range = GameUnit.playerUnitStats[type][4];
				this.moveRange = GameUnit.playerUnitStats[type][3];
				this.maxHealth = GameUnit.playerUnitStats[type][0];
				this.health = GameUnit.playerUnitStats[type][0];
				this.baseDefense = GameUnit.playerUnitStats[type][1];
				this.defense = GameUnit.playerUnitStats[type][1];
				this.baseAttack = GameUnit.playerUnitStats[type][2];
				this.attack = GameUnit.playerUnitStats[type][2];
				this.armor = GameUnit.playerUnitStats[type][5];
				
			}
			else {
				this.range = GameUnit.enemyUnitStats[type][4];
				this.moveRange = GameUnit.enemyUnitStats[type][3];
				this.maxHealth = GameUnit.enemyUnitStats[type][0];
				this.health = GameUnit.enemyUnitStats[type][0];
				this.baseDefense = GameUnit.enemyUnitStats[type][1];
				this.defense = GameUnit.enemyUnitStats[type][1];
				this.baseAttack = GameUnit.enemyUnitStats[type][2];
				this.attack = GameUnit.enemyUnitStats[type][2];
				this.armor = GameUnit.enemyUnitStats[type][5];
				
			}
			
			Image[] imageArray = null;
			byte[] frameWidths = null;
			// Picks the sprite count and images from the inherited kind. For each of the six kinds
			// the image and frame arrays built by loadImages have exactly unitCount entries, which
			// initSubUnits relies on when it indexes them by sprite.
			switch(this.kind)
			{
				case RIFLE_SQUAD:
					this.unitCount = 5;
					if (team == GameCanvas.SIDE_ONE) {
						imageArray = playerRifleSquadImages;
					}
					else {
						imageArray = enemyRifleSquadImages;
					}
					frameWidths = rifleSquadFrameData;
					
				break;
				case SNIPER:
					this.unitCount = 1;
					if (team == GameCanvas.SIDE_ONE) {
						imageArray = playerSniperImages;
					}
					else {
						imageArray = enemySniperImages;
					}
					frameWidths = sniperFrameData;
					
				break;
				case MACHINE_GUN:
					this.unitCount = 2;
					if (team == GameCanvas.SIDE_ONE) {
						imageArray = playerMachineGunImages;
					}
					else {
						imageArray = enemyMachineGunImages;
					}
					frameWidths = machineGunFrameData;
					
				break;
				case BAZOOKA:
					this.unitCount = 2;
					if (team == GameCanvas.SIDE_ONE) {
						imageArray = playerBazookaImages;
					}
					else {
						imageArray = enemyBazookaImages;
					}
					frameWidths = bazookaFrameData;
					
				break;
				case LIGHT_TANK:
					this.unitCount = 1;
					if (team == GameCanvas.SIDE_ONE) {
						imageArray = playerLightTankImages;
					}
					else {
						imageArray = enemyLightTankImages;
					}
					frameWidths = lightTankFrameData;
					
				break;
				case HEAVY_TANK:
					this.unitCount = 1;
					if (team == GameCanvas.SIDE_ONE) {
						imageArray = playerHeavyTankImages;
					}
					else {
						imageArray = enemyHeavyTankImages;
					}
					frameWidths = heavyTankFrameData;
				break;
				// An unknown kind leaves unitCount 0, so initSubUnits creates an empty sprite
				// array.
				default:
				break;
			}
			
				// Starting lostCount at 0 makes countCasualties measure losses from full strength.
				this.lostCount = 0;
				initSubUnits(imageArray, frameWidths, action);
		}
		catch(Throwable t1)
		{
			// a unit that fails to build is left partly initialised
		}
		
	}

	
	/**
	 * Replays a fight as animation only. Each living sprite gets a non-hit AttackEvent aimed at
	 * the first living defender sprite, and no health changes. The unit is queued on
	 * GameCanvas.moveTask under originId before the events are registered. attackInfantry and
	 * moveAlongPath call it for units recorded by chargeAt.
	 */
	private void engage(GameUnit defender, byte originId)
	{
		GameCanvas.moveTask.add(this, originId);
        // loop through all surviving units to engage with opposing units
        for (int i = 0; i < this.subUnits.length; i++)
        {
            // skip dead units
            if (this.subUnits[i].state != 2
                && this.subUnits[i].state != 4)
            {
                AnimatedUnit defSubUnit = null;
                for (int j = 0; j < defender.subUnits.length; j++)
                {
                    defSubUnit = defender.subUnits[j];
                    // skip dead units
                    if (defSubUnit.state != 2
                        && defSubUnit.state != 4)
                    {
                        this.subUnits[i].register(new AttackEvent(this.subUnits[i], defSubUnit, false),originId);
                        break;
                    }
                }
            }
            // Set on every pass, even when all sprites are dead, so commitMove still runs its
            // update.
            this.needsRedraw = true;
        }
	}
	
	
	/**
	 * Fired by notifyObservers when a moving unit passes this ambushing unit; the target's class
	 * picks infantry or vehicle damage, as in fightAt.
	 */
	public final void ambushFire(GameUnit target, byte originId)
	{
		// A unit in ambush fires at most once between setAmbush calls, which clear ambushFired.
		if (this.ambushFired) { return; }
		// Attack infantry
        if (target.getUnitClass() == CLASS_INFANTRY)
        {
            this.attackInfantry(target, originId);
        }
        // attack a vehicle
        else
        {
            this.attackVehicle(target, originId);
        }
        // Firing spends the ambush: the unit leaves ambush mode and drops its tiles.
        this.inAmbush = false;
        this.ambushTiles = null;
        this.ambushFired = true;
	}
	
	/**
	 * col and row give the attacker's position for the counterattack range check; attackFromHere
	 * passes the unit's own tile.
	 */
	public final void fightAt(GameUnit defender, 
						   byte col, byte row, byte originId)
	{
        if (defender.getUnitClass() == CLASS_INFANTRY)
        {
            this.attackInfantry(defender, originId);
        }
        else
        {            
            this.attackVehicle(defender, originId);
        }
        // a surviving defender strikes back if in range
        if (defender.health > 0)
        {
            // The defender measures its range from its own tile to (col, row), so a defender that
            // is out of range, or that was killed, does not reply.
            defender.attackIfInRange(this, col, row, originId);
        }	
	}
	
	public final void attackFromHere(GameUnit defender, byte originId)
	{
        this.fightAt(defender, this.col, this.row, originId);
	}
	
	
	/**
	 * Damage is baseAttack scaled by (morale minus the defender's stage) over maxMorale, then by
	 * health over maxHealth. When morale does not exceed the stage, no damage is dealt, but the
	 * casualty animation below still runs.
	 */
	private void attackVehicle(GameUnit defender, byte originId)
	{
		this.attack = this.baseAttack;
        if (this.morale - defender.stage > 0)
        {
    		// modulate attack damage based on unit's morale
    		this.attack = 
    		    (byte)GameCanvas.fixedMulDiv(this.attack, 
    		                                this.morale - defender.stage, 
    		                                this.maxMorale);
    		//modulate attack damage based on unit's health
    		this.attack = 
    		    (byte)GameCanvas.fixedMulDiv(this.attack, this.health, this.maxHealth);
    		
    		defender.takeDamage(this.attack);
        }

        GameCanvas.moveTask.add(this, originId);

        AnimatedUnit dSubUnit = null;
        // countCasualties also advances the defender's lostCount, so only losses new since its
        // last call are returned and animated.
        byte totalCasualties = defender.countCasualties();
        // determine casualties to assign per attacker
        AnimatedUnit[] attackedUnits = new AnimatedUnit[totalCasualties];
        // Hits each living attacker sprite may assign. For example, 3 casualties and 2 survivors
        // give 3/2+1 = 2 each, and 2 × 2 ≥ 3, so the survivors together can always cover every
        // casualty.
        byte maxShots = (byte)(totalCasualties/(this.unitCount - this.lostCount)+1);
        // loop through the surviving units to assess casualties
        for (int i = 0; i < this.subUnits.length; i++)
        {
            // skip dead units
            if (this.subUnits[i].state != 2
                && this.subUnits[i].state != 4)
            {
                // assign hits to enough defending survivors to match casualties
                if (totalCasualties > 0)
                {
                    AnimatedUnit subUnit = null;
                    // Each shot marks a different living defender sprite as a kill. Attacker
                    // sprites reached after all casualties are assigned take the miss branch
                    // below.
                    for (int j = 0; j < maxShots; j++)
                    {
                        if (totalCasualties <= 0) { break; }
                        dSubUnit = null;
                        for (int k = 0; k < defender.subUnits.length; k++)
                        {
                            subUnit = defender.subUnits[k];
                            // skip dead defenders and those marked as kills
                            if (!isInList(subUnit, attackedUnits) 
                                && subUnit.state != 2
                                && subUnit.state != 4)
                            {
                                dSubUnit = defender.subUnits[k];
                                this.subUnits[i].register(new AttackEvent(this.subUnits[i], dSubUnit, true), originId);
                                totalCasualties--;
                                addSubUnit(dSubUnit, attackedUnits);
                                break;
                            }
                        }
                    }
                }
                // pick the first living defender and assign a miss
                else
                {
                    dSubUnit = null;
                    for (int j = 0; j < defender.subUnits.length; j++)
                    {
                        dSubUnit = defender.subUnits[j];
                        // skip dead defenders
                        if (dSubUnit.state != 2
                            && dSubUnit.state != 4)
                        {
                            this.subUnits[i].register(new AttackEvent(this.subUnits[i], dSubUnit, false), originId);
                            break;
                        }
                    }
                }
            }
            this.needsRedraw = true;
        }
	}
	
	/**
	 * Works like attackVehicle, except that the defense stat supplies the damage against infantry,
	 * and afterwards every unit that charged the defender replays an engagement.
	 */
	private void attackInfantry(GameUnit defender, byte originId)
	{
		this.defense = this.baseDefense;
        if (this.morale - defender.stage > 0)
        {
    		// modulate defense value based on unit's morale
    		this.defense = 
    		    (byte)GameCanvas.fixedMulDiv(this.defense, 
    		                                this.morale - defender.stage, 
    		                                this.maxMorale);
    		
    		//modulate attack damage based on unit's health
    		this.defense = 
    		    (byte)GameCanvas.fixedMulDiv(this.defense, this.health, this.maxHealth);
    		
    		// apply damage to defender
    		defender.takeDamage(this.defense);
        }

        GameCanvas.moveTask.add(this, originId);        
        AnimatedUnit dSubUnit = null;
        // Same casualty accounting as attackVehicle: only losses since the defender's last
        // countCasualties call are animated as kills.
        byte totalCasualties = defender.countCasualties();
        // determine casualties to assign per attacker
        AnimatedUnit[] attackedUnits = new AnimatedUnit[totalCasualties];
        // Same per-survivor share as in attackVehicle; divides by zero if every sub unit has been
        // lost.
        byte maxShots = (byte)(totalCasualties/(this.unitCount - this.lostCount)+1);
        // loop through the surviving units to assess casualties
        for (int i = 0; i < this.subUnits.length; i++)
        {
            // skip dead units
            if (this.subUnits[i].state != 2
                && this.subUnits[i].state != 4)
            {
                // assign hits to enough defending survivors to match casualties
                if (totalCasualties > 0)
                {
                    AnimatedUnit subUnit = null;
                    for (int j = 0; j < maxShots; j++)
                    {
                        if (totalCasualties <= 0) { break; }
                        dSubUnit = null;
                        for (int k = 0; k < defender.subUnits.length; k++)
                        {
                            subUnit = defender.subUnits[k];
                            // skip dead defenders and those marked as kills
                            if (!isInList(subUnit, attackedUnits) 
                                && subUnit.state != 2
                                && subUnit.state != 4)
                            {
                                dSubUnit = defender.subUnits[k];
                                this.subUnits[i].register(new AttackEvent(this.subUnits[i], dSubUnit, true), originId);
                                totalCasualties--;
                                addSubUnit(dSubUnit, attackedUnits);
                                break;
                            }
                        }
                    }
                }
                // pick the first living defender and assign a miss
                else
                {
                    dSubUnit = null;
                    for (int j = 0; j < defender.subUnits.length; j++)
                    {
                        dSubUnit = defender.subUnits[j];
                        // skip dead defenders
                        if (dSubUnit.state != 2
                            && dSubUnit.state != 4)
                        {
                            this.subUnits[i].register(new AttackEvent(this.subUnits[i], dSubUnit, false), originId);
                            break;
                        }
                    }
                }
            }
            this.needsRedraw = true;
        }
        
        // Engage all attackers
        for (int i = 0; i < defender.attackers.size(); i++)
        {
            GameUnit attacker = (GameUnit)defender.attackers.elementAt(i);
            // engage immediately if initiating attacker
            if (originId != 0)
            {
                attacker.engage(defender, (byte)0);
            }
            attacker.engage(defender, originId);
        }
	}
    
	
	/**
	 * Attacks a map tile instead of a unit; the tile's stage plays the part of a defender's
	 * terrain bonus.
	 */
	private void strike(Tile t, byte originId)
	{
        this.attack = this.baseAttack;
        if (this.morale - t.stage > 0)
        {
            // A side-A unit standing on the tile takes the attack scaled by the tile's stage over
            // maxStage, and the tile itself takes the full attack.
            final GameUnit defender = Tile.world.getUnitOnSideA(t.col, t.row);
            if (defender != null)
            {
                defender.takeDamage(
                    (byte)GameCanvas.fixedMulDiv(this.attack, 
                                                t.stage, t.maxStage));
            }
            t.takeDamage(this.attack);
        }
        
        GameCanvas.moveTask.add(this, originId);

        // Every living sprite gets a tile-targeted AttackEvent.
        for (int i = 0; i < this.subUnits.length; i++)
        {
            // skip dead units
            if (this.subUnits[i].state == 2
                || this.subUnits[i].state == 4)
            {
                continue;
            }
            this.subUnits[i].register(new AttackEvent(this.subUnits[i], t), originId);
            this.needsRedraw = true;
        }
	}
    
    
	public final void attackEntity(Tile surface, byte originId)
	{
        this.strike(surface, originId);
	}
	
	
	/**
	 * Precondition: movePath was built by computePathTo or extendPath. previousPos records the
	 * start so commitMove can find the old table key; for example, with a map width of 20, column
	 * 5 row 2 is stored as 45.
	 */
	public final void moveAlongPath()
	{
        this.previousPos = (short)(this.col+this.row*Tile.world.mapWidth);
        if (this.movePath != null)
        {
            for (byte i = 0; i < this.movePath.length; i++)
            {
                // Path entries are tile indexes; with width 20, entry 45 decodes to x 5, y 2.
                final byte x = (byte)(this.movePath[i] % Tile.world.mapWidth);
                final byte y = (byte)(this.movePath[i] / Tile.world.mapWidth);
                
                // don't provide move event for first tile
                if (x != this.col || y != this.row)
                {
                    // Each living sprite j is sent toward (x, y) as step i, and the unit is queued
                    // once per step with i as the origin id, so step order matches path order.
                    for (byte j = 0; j < this.unitCount; j++)
                    {
                        // skip dead units
                        if (this.subUnits[j].state == 2
                            || this.subUnits[j].state == 4)
                        {
                            continue;
                        }
                        this.subUnits[j].spawn(x, y, j, i);
                    }
                    GameCanvas.moveTask.add(this, i);
                }
                // return when at the end of the movePath
                else if (i == this.movePath.length - 1)
                {
                    return;
                }
            }
            this.needsRedraw = true;
        }
        
        // After the move is queued, every unit that charged this one replays an engagement at
        // origin 0.
        for (int i = 0; i < this.attackers.size(); i++)
        {
            GameUnit attacker = (GameUnit)this.attackers.elementAt(i);
            attacker.engage(this, (byte)0);
        }
	}
    
    public final byte computeHitChance(GameUnit defender)
    {
        // hit chance starts from this unit's attack (against vehicles)
        // or defense (against infantry) relative to the defender's
        // max health, scaled by the defender's terrain and this unit's health.
        byte hitChance = 0;
        byte classType = defender.getUnitClass();
        if (classType == CLASS_VEHICLE)
        {
            hitChance = 
                (byte)GameCanvas.fixedMulDiv(100, this.baseAttack, defender.maxHealth);
        }
        else
        {
            hitChance = 
                (byte)GameCanvas.fixedMulDiv(100, this.baseDefense, defender.maxHealth);
        }
        // Treats the defender's stage as a percentage reduction; stage 25 keeps 75 of every 100.
        hitChance =
            (byte)GameCanvas.fixedMulDiv(hitChance, 100 - (defender.stage), 100);
        hitChance =
            (byte)GameCanvas.fixedMulDiv(hitChance, this.health, this.maxHealth);
        
        // The byte casts can wrap above 127 into negatives; both that and values over 100 end up
        // as 100.
        if (hitChance > 100 || hitChance < 0)
        {
            hitChance = 100;
        }
        return hitChance;
    }
	
    
    /////////////////////////////////////////////////////////////////////////
    // The Recover order: the unit recovers and leaves its ambush.
    /////////////////////////////////////////////////////////////////////////
	public final void recover()
	{
        // The heal itself arrives in endTurn. Nothing in this class clears recoveryUsed, so
        // canRecover stays false afterwards.
        this.recovering = true;
        this.recoveryUsed = true;
        // A unit in ambush loses it, and the world index is updated to match.
        if (this.inAmbush)
        {
            this.inAmbush = false;
            Tile.world.removeUnitFromIndex(this);
            this.ambushTiles = null;
        }
	}
    
    /**
     * Three conditions must all hold: recovery not yet used, the kind is not a tank, and health is
     * below max.
     */
    public final boolean canRecover()
    {
        // A unit recovers only once; tanks never recover; full health needs no
        // recovery.
        if (this.recoveryUsed) { return false; }

        if (this.kind != GameUnit.LIGHT_TANK && this.kind != GameUnit.HEAVY_TANK 
            && this.health < this.maxHealth)
        {
            return true;
        }
        
        return false;
    }

	/**
	 * Machine guns are the only kind that cannot move.
	 */
	public final boolean canMove()
	{
		return this.kind != GameUnit.MACHINE_GUN;
	}
    
	public final boolean isInfantry()
	{
		return this.getUnitClass() != GameUnit.CLASS_VEHICLE;
	}
     
    // Ends the unit's ambush.
    public final void cancelAmbush()
    {
        if (this.inAmbush)
        {
            this.inAmbush = false;
            Tile.world.removeUnitFromIndex(this);
        }
        this.ambushTiles = null;
    }
    
    /**
     * Tears the unit down: its sprites are removed from the renderer cells and dropped, its
     * per-turn data is released, and the Tile cleanup runs last. Afterwards subUnits is null, so
     * combat, movement and drawing methods must not be called on this unit.
     */
    public final void releaseImage()
    {
        this.attackers = null;
        this.ambushTiles = null;
        this.reachMap = null;
        this.movePath = null;
        this.adjacentUnits = null;
        for (int i = 0; i < this.subUnits.length; i++)
        {
            Renderer.removeUnitFromCell(this.subUnits[i], Tile.world.mapWidth);
            this.subUnits[i] = null;
        }
        this.subUnits = null;
        super.releaseImage();
    }

    
	
	/**
	 * Counterattack helper for fightAt: (col, row) is the attacker's tile, and the attacker's
	 * class chooses the damage routine.
	 */
	public final void attackIfInRange(GameUnit attacker, byte col, byte row, byte originId)
	{
		// return if passive target isn't within range
        if (!this.isWithinRange(col, row))
        {
        	return;
        }
        // attack infantry
        if (attacker.getUnitClass() == CLASS_INFANTRY)
        {
            this.attackInfantry(attacker, originId);
        }
        // attack a vehicle
        else
        {
            this.attackVehicle(attacker, originId);
        }
	}
	
	public final void drawAmbushTiles(Graphics g, Renderer renderer) 
	{
        g.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
		// ambushTiles must be non-null; it is cleared by cancelAmbush, recover and ambushFire.
		for(int i = 0; i < this.ambushTiles.length; i++)
		{
			// Indexes are stored as x + y * mapWidth; tiles outside the view are skipped by
			// drawTileImage.
			int x = this.ambushTiles[i] % Tile.world.mapWidth;
            int y = this.ambushTiles[i] / Tile.world.mapWidth;
            GameUnit.drawTileImage(g, GameCanvas.attackOverlay, x, y, renderer);
		}
	}
	
	/**
	 * Draws the appropriate soldier icon with the unit count over their head
	 * if applicable
	 * 
	 * @param g0
	 * @param x
	 * @param y
	 * @param unitType
	 * @param team
	 * @param unitCount
	 */
	public static final void drawStatusIcon(Graphics g0, int x, int y, byte unitType, byte team, byte unitCount)
	{
		
		// The bob and frame counters advance only on the game's animation tick; they are static, so
		// every status icon shares them.
		if (Mid.game.animationTick)
		{
			// On each animation tick bobOffset steps 0, 6, 12, 18, 24 and wraps back to 0 when it
			// reaches 30.
			GameUnit.bobOffset += 6;
			if (GameUnit.bobOffset >= 30)
			{
				GameUnit.bobOffset = 0;
			}
		}
        
		// Clips to a 30×30 box centred on (x, y). The image is drawn at left x − 75, so pixel
		// columns 60 to 89 show. The two copies share one point, one anchored by its bottom and
		// one by its top, so they stack vertically, and raising them by bobOffset scrolls the pair
		// through the box.
		g0.setClip(x - 15, y - 15, 30, 30);
		g0.drawImage(GameCanvas.terrainTiles[6], 
                     (x - 15) - 60, 
                     (y + 15) - bobOffset, Graphics.BOTTOM | Graphics.LEFT);
        g0.drawImage(GameCanvas.terrainTiles[6], 
                     (x - 15) - 60, 
                     (y + 15) - bobOffset, Graphics.TOP | Graphics.LEFT);
		
		if (Mid.game.animationTick)
		{
			// Infantry frames cycle 0 to 3; tanks stay on frame 0 whether or not the tick fired.
			GameUnit.frameIndex++;
			if (unitType == GameUnit.HEAVY_TANK || unitType == GameUnit.LIGHT_TANK)
			{
				GameUnit.frameIndex = 0;
			}
			else if (GameUnit.frameIndex > 3)
			{
				GameUnit.frameIndex = 0;

			}
		}
		else if (unitType == GameUnit.HEAVY_TANK || unitType == GameUnit.LIGHT_TANK)
		{
			GameUnit.frameIndex = 0;
		}

		int xOffset = 0;
		Image imageStrip = null;
		short[] stepArray = null;
					
		switch (unitType)
		{
			case RIFLE_SQUAD:
				if (team == GameCanvas.SIDE_ONE)
				{
					imageStrip = GameCanvas.animatedAmericanSoldier;
					stepArray = AnimatedUnit.stepWidthsZeta;
					break;
				}
				imageStrip = GameCanvas.animatedGermanSoldier;
				stepArray = AnimatedUnit.stepWidthsMu;
			break;
			case SNIPER:
				if (team == GameCanvas.SIDE_ONE)
				{
					imageStrip = GameCanvas.animatedAmericanSniper;
					stepArray = AnimatedUnit.stepWidthsEpsilon;
					break;
				}
				imageStrip = GameCanvas.animatedGermanSniper;
				stepArray = AnimatedUnit.stepWidthsLambda;
			break;
			case MACHINE_GUN:
				if (team == GameCanvas.SIDE_ONE)
				{
					imageStrip = GameCanvas.animatedAmericanMachineGun;
					stepArray = AnimatedUnit.stepWidthsDelta;
					break;
				}
				imageStrip = GameCanvas.animatedGermanMachineGun;
				stepArray = AnimatedUnit.stepWidthsKappa;
			break;
			case BAZOOKA:
				if (team == GameCanvas.SIDE_ONE)
				{
					imageStrip = GameCanvas.animatedAmericanBazooka;
					stepArray = AnimatedUnit.stepWidthsAlpha;
					break;
				}
				imageStrip = GameCanvas.animatedGermanBazooka;
				stepArray = AnimatedUnit.stepWidthsEta;
			break;
			case LIGHT_TANK:
				if (team == GameCanvas.SIDE_ONE)
				{
					imageStrip = GameCanvas.stuartStrip;
					stepArray = AnimatedUnit.rampWidthsGamma;
					break;
				}
				imageStrip = GameCanvas.pumaStrip;
				stepArray = AnimatedUnit.rampWidthsIota;
			break;
			case HEAVY_TANK:
				if (team == GameCanvas.SIDE_ONE)
				{
					imageStrip = GameCanvas.shermanStrip;
					stepArray = AnimatedUnit.rampWidthsBeta;
					break;
				}
				imageStrip = GameCanvas.panzerStrip;
				stepArray = AnimatedUnit.rampWidthsTheta;
			break;
			default:
			break;
		}
		// assume unit sprite strip is drawn down by spriteOffsetY
		short startPos = stepArray[frameIndex];
		short endPos;
		if (frameIndex - 1 >= 0)
		{
			if (stepArray[frameIndex - 1] > startPos)
			{
				endPos = stepArray[frameIndex - 1];
			}
			else if (stepArray[frameIndex + 1] < startPos)
			{
				endPos = stepArray[frameIndex + 2];
			}
			else
			{
				endPos = stepArray[frameIndex + 1];
			}
		}
		else
		{
			endPos = stepArray[frameIndex + 1];
		}
		// Half the frame width, used to centre the frame on x. For example, start 40 and end 60
		// give width 20, so the frame spans x − 10 to x + 10.
		xOffset = (endPos - startPos) >> 1;
		// clip to the current frame of the sprite strip
		g0.setClip(x - xOffset, y + spriteOffsetY - imageStrip.getHeight(), 
		              endPos - startPos, imageStrip.getHeight());
		// Shifting the strip left by startPos lines the chosen frame up with the clip; the bottom
		// anchor sets the sprite's feet spriteOffsetY below y.
		g0.drawImage(imageStrip, (x - xOffset - startPos), 
		             y + spriteOffsetY, Graphics.BOTTOM | Graphics.LEFT);

		// A zero count draws a single glyph at the top right. Otherwise a different glyph goes at
		// the top right and the count as text at the top left, written through the shared
		// Renderer.buffer.
		if (unitCount == 0)
		{
			xOffset = (x + 15) - Mid.iconFont.charWidth('\u0013');
			Mid.iconFont.drawChar(g0, '\u0013', xOffset, y - 15 - 1);
		}
        else
		{
			xOffset = (x + 15) - Mid.iconFont.charWidth('\u0014');
			Mid.iconFont.drawChar(g0, '\u0014', xOffset, y - 15 - 1);
			Renderer.buffer = new StringBuffer();
			Renderer.buffer.append(unitCount);
			Mid.iconFont.drawString(g0, Renderer.buffer.toString(), (x - 15) + 1, y - 15 - 1, Graphics.LEFT);
		}
	}
	
	/**
	 * Marks every tile whose reachMap cost is between 1 and moveRange. targetTiles uses the same x
	 * + y * mapWidth indexing, and an entry of 1 selects the move-attack overlay. Nothing is drawn
	 * until a reach map exists.
	 */
	public final void drawReachableTiles(Graphics g, Renderer renderer, byte[] targetTiles)
	{
		if (this.reachMap == null) { return; }

		for(int i = 0; i < this.reachMap.length; i++)
		{
			if(this.reachMap[i] > 0 && this.reachMap[i] <= this.moveRange)
			{

				int x = i % Tile.world.mapWidth;
                int y = i / Tile.world.mapWidth;
				
                if (targetTiles != null 
                    && (targetTiles[x + y * Tile.world.mapWidth] == 1))
				{
                    GameUnit.drawTileImage(g, GameCanvas.moveAttackOverlay, x, y, renderer);
				}
				else
				{
                    GameUnit.drawTileImage(g, GameCanvas.overlay, x, y, renderer);
				}
			}
		}
	}
    
    public final void drawAdjacentUnits(Graphics g, Renderer renderer)
    {
        // adjacentUnits is null until findAdjacentUnits runs and again after reset.
        if (this.adjacentUnits != null)
        {
            for (int i = 0; i < this.adjacentUnits.size(); i++)
            {
                final Tile unit = (Tile)this.adjacentUnits.elementAt(i);
                GameUnit.drawTileImage(g, GameCanvas.attackOverlay, unit.col, unit.row, renderer);
            }
        }
    }
	
    
    /**
     * Tiles are 30 pixels square, and the image is centred in its tile. For example, a
     * 20-pixel-wide image at column 3 with camX 0 lands at 90 + 5 = 95. The visibility test is
     * inclusive at both ends, so the column and row just past the view are still drawn.
     */
    public static final void drawTileImage(Graphics g, Image image, int x, int y,
                                              Renderer renderer)
    {
        if (x >= renderer.tileX 
            && x <= renderer.tileX + renderer.viewCols 
            && y >= renderer.tileY 
            && y <= renderer.tileY + renderer.viewRows)
        {
            g.setClip(x * 30 + ((30 - image.getWidth()) >> 1) - renderer.camX, 
                      y * 30 - renderer.camY + ((30 - image.getHeight()) >> 1),
                      image.getWidth(), image.getHeight());
            g.drawImage(image, 
                        x * 30 + ((30 - image.getWidth()) >> 1) - renderer.camX, 
                        y * 30 - renderer.camY + ((30 - image.getHeight()) >> 1),
                        Graphics.TOP | Graphics.LEFT);
        }
    }
	
	public final void drawStatusText(Graphics g, Renderer renderer,
                                     boolean showText) 
	{
        // Skipped from the moment sprite events are registered until commitMove clears
        // needsRedraw; dead units show nothing.
        if (this.needsRedraw) { return; }
        
		if (this.health <= 0)
		{
			return;
		}

		Renderer.buffer = new StringBuffer();

		byte morale = this.getMoraleLevel();
		// Morale level 3, the top bracket, adds no glyph; the lower three each have their own.
		if (morale != 3)
		{
			switch (morale)
			{
				case 0:
				{
					Renderer.buffer.append('\u0019');
				}
				break;
				case 1:
				{
					Renderer.buffer.append('\u0018');
				}
				break;
				case 2:
				{
					Renderer.buffer.append('\u0017');
				}
				break;
				default:
				break;
			}
		}
		
		
		if (this.recovering)
		{
			Renderer.buffer.append('\u0043');
		}
		
		if (this.stage > 0)
		{
			Renderer.buffer.append('\u001F');
		}
		if (this.inAmbush)
		{
			Renderer.buffer.append('\u0020');

		}
		if (showText)
		{
			// health above two thirds
            if (health > GameCanvas.fixedMulDiv(maxHealth, 2, 3))
            {
    			if (defending)
    			{
    				Renderer.buffer.append('\u0011');
    			}
    			else
    			{
    				Renderer.buffer.append('\u0014');
    			}
    			
            }
            else if (health > GameCanvas.fixedMulDiv(maxHealth, 1, 3))
			{
				if (defending)
				{
					Renderer.buffer.append('\u0012');
				}
				else
				{
					Renderer.buffer.append('\u0015');
				}
			}
			else
			{
				if (defending)
				{
					Renderer.buffer.append('\u0013');
				}
				else
				{
					Renderer.buffer.append('\u0016');
				}
			}
		}

		// The string is right-aligned at the top-right corner of the unit's tile, one pixel
		// inside.
		int x = (30 * (this.col + 1))-1 - renderer.camX;
		int y = (30 * this.row)-1 - renderer.camY;
        if (Renderer.buffer.length() != 0)
        {
    		Mid.iconFont.drawString(g, Renderer.buffer.toString(), x, y, Graphics.RIGHT);
        }
	}
	
	/**
	 * Acts only while needsRedraw is set, which both moves and attacks cause. Precondition for a
	 * move: moveAlongPath ran first, so previousPos holds the old tile.
	 */
	public final void commitMove()
	{
        if (this.needsRedraw)
        {
            if (movePath != null)
            {
                this.col = (byte)(movePath[movePath.length - 1] % Tile.world.mapWidth);
                this.row = (byte)(movePath[movePath.length - 1] / Tile.world.mapWidth);
                
                // The world tables are keyed by col | (row << 8), and only the first table that
                // holds this unit is re-keyed. For example, with width 20, previousPos 45 gives
                // column 5, row 2 and key 5 | 512 = 517.
                if(Tile.world.sideBUnits.contains(this))
                {
                    Integer key = new Integer(previousPos % Tile.world.mapWidth 
                    		                  | (previousPos / Tile.world.mapWidth) << 8);
                    Tile.world.sideBUnits.remove(key);
                    key = new Integer(col | (row << 8));
                    Tile.world.sideBUnits.put(key, this);
                }
                else if(Tile.world.sideAUnits.contains(this))
                {
                    Integer key = new Integer(previousPos % Tile.world.mapWidth 
                    		                  | (previousPos / Tile.world.mapWidth) << 8);
                    Tile.world.sideAUnits.remove(key);
                    key = new Integer(col | (row << 8));
                    Tile.world.sideAUnits.put(key, this);
                }
                else if(Tile.world.pendingUnits.contains(this))
                {
                    Integer key = new Integer(previousPos % Tile.world.mapWidth 
                    		                  | (previousPos / Tile.world.mapWidth) << 8);
                    Tile.world.pendingUnits.remove(key);
                    key = new Integer(col | (row << 8));
                    Tile.world.pendingUnits.put(key, this);
                }
                else if(Tile.world.retiredUnits.contains(this))
                {
                    final Integer key = new Integer((previousPos % Tile.world.mapWidth) 
                    		                  | ((previousPos / Tile.world.mapWidth) << 8));
                    Tile.world.retiredUnits.remove(key);
                    final Integer newKey = new Integer(col | (row << 8));
                    Tile.world.retiredUnits.put(newKey, this);
                }

            }
            // Terrain stage is refreshed for the current tile, and movePath is dropped so the next
            // order builds a new path.
            this.updateTerrain();
            this.needsRedraw = false;
            this.movePath = null;
            this.pendingRefresh = false;
        }
	}
    
	public final void beginTurn()
	{	
        this.defending = true;
        
        // When the cache flag is not yet set and this unit belongs to GameCanvas.side, the world
        // is asked whether all side-B units are done. The first unit to get true shows the
        // turn-over message, unless tutorial mode is on.
        if (!Renderer.cacheReady && this.team == GameCanvas.side)
        {
            Renderer.cacheReady = Tile.world.allSideBDone();
            // all units of this side are done
            if (Renderer.cacheReady && !GameCanvas.tutorialMode)
            {
                Mid.game.view.clearMessage();
                Mid.game.view.showMessage(LocalizedText.turnOverMessage, -1L);
            }
        }
        // Charges from the last turn are forgotten, and morale returns to its cap.
        this.attackers.removeAllElements();
        this.morale=this.maxMorale;
		
		Mid.game.view.refresh();
	}
    
	// Morale loss inflicted by a charge, based on this unit's health bracket.
	private byte updateNeighbors()
	{                     

		// Example with maxHealth 30, giving a bracket of 10: health 5 → 0 → 20, health 15 → 1 →
		// 35, and health 25 or 30 → 2 or 3 → 50.
		int healthBracket = this.maxHealth / 3;
		switch(this.health / healthBracket)
		{
		// below one third of max health
		case 0: return 20;
		// below two thirds of max health
		case 1: return 35;
		default: return 50;
		}
	}

    
    /**
     * Returns the number of sub units that have been dispensed of since this
     * method was last called
     */
    public final byte countCasualties()
    {
        int healthBracket;
        // For a dead unit every sprite still alive counts as a casualty; lostCount is not changed
        // on this branch.
        if (this.health <= 0)
        {
            byte totalCasualties = 0;
            for (int i = 0; i < this.subUnits.length; i++)
            {
                AnimatedUnit subUnit = this.subUnits[i];
                if (subUnit.state != 2
                    && subUnit.state != 4)
                {
                    totalCasualties++;
                    this.needsRedraw = true;
                }
            }
            return totalCasualties;
        }
        else
        {
            // Example: maxHealth 50 with 5 sprites gives a bracket of 10. At health 27, (50 − 27)
            // / 10 = 2, so with lostCount 0 it returns 2 and stores 2; a second call at the same
            // health returns 0.
            healthBracket = this.maxHealth / this.unitCount;
            int casualtiesTillNow = (this.maxHealth - this.health) / healthBracket;
            // If health has risen since (through recovery), the loss count does not go down and no
            // sprite is revived.
            if (casualtiesTillNow < this.lostCount)
            {
                return 0;
            }
            byte casualties = (byte)(casualtiesTillNow - this.lostCount);
            this.lostCount = (byte)casualtiesTillNow;
            if (casualties > 0)
            {
                this.needsRedraw = true;
            }
            return casualties;
        }
    }
    
	private byte getMoraleLevel()
	{
		// The bracket is maxMorale / 3, which is 33 for the usual 100. Morale 20 → 0, 50 → 1, 70 →
		// 2, and 99 or 100 → 3.
		int moraleBracket = this.maxMorale/3;
		switch(this.morale / moraleBracket)
		{
		case 0: return 0;
		case 1: return 1;
		case 2: return 2;
		// full morale
		default: return 3;
		}
	}

    
	public final byte getUnitClass()
	{
		switch(this.kind)
		{
		case SNIPER: case RIFLE_SQUAD: case BAZOOKA: case MACHINE_GUN: return CLASS_INFANTRY;
		case LIGHT_TANK: case HEAVY_TANK: return CLASS_VEHICLE;
		default: return CLASS_INFANTRY;
		}
	}
    
    static final int getUnitStat(byte team, byte kind, byte statIndex)
    {
    	// Loads the tables lazily, so stats can be read before any unit has been constructed.
    	if (playerUnitStats == null)
    	{
    		loadUnitData();
    	}
    	if (team == GameCanvas.SIDE_ONE)
    	{
    		return playerUnitStats[kind][statIndex];
    	}else
    	{
    		return enemyUnitStats[kind][statIndex];
    	}
    }
    
    static final String getUnitName(byte team, byte kind)
    {
    	// Kinds outside 0 to 5 return "UNKNOWN" for either team.
    	if (team == GameCanvas.SIDE_ONE)
    	{
    		switch (kind)
    		{
    			case RIFLE_SQUAD:
    				return LocalizedText.rifleSquadName;
    			case SNIPER:
    				return LocalizedText.sniperName;
    			case MACHINE_GUN:
    				return LocalizedText.machineGunName;
    			case BAZOOKA:
    				return LocalizedText.bazookaName;
    			case LIGHT_TANK:
    				return LocalizedText.lightTankName;
    			case HEAVY_TANK:
    				return LocalizedText.heavyTankName;
    			default:
    				return "UNKNOWN";
    		}
    	}else
    	{
    		// the other team uses its own names only when enabled
    		switch (kind)
    		{
    			case RIFLE_SQUAD:
    				if (Mid.enemyNamesEnabled)
    				{
    					return LocalizedText.enemyRifleSquadName;
    				}else
    				{
    					// With enemy names off the other team reuses the first team's names;
    					// the two tanks always use their own names.
    					return getUnitName(GameCanvas.SIDE_ONE, kind);
    				}
    			case SNIPER:
    				if (Mid.enemyNamesEnabled)
    				{
    					return LocalizedText.enemySniperName;
    				}else
    				{
    					return getUnitName(GameCanvas.SIDE_ONE, kind);
    				}	
    			case MACHINE_GUN:
    				if (Mid.enemyNamesEnabled)
    				{
    					return LocalizedText.enemyMachineGunName;
    				}else
    				{
    					return getUnitName(GameCanvas.SIDE_ONE, kind);
    				}
    			case BAZOOKA:
    				if (Mid.enemyNamesEnabled)
    				{
    					return LocalizedText.enemyBazookaName;
    				}else
    				{
    					return getUnitName(GameCanvas.SIDE_ONE, kind);
    				}
    			case LIGHT_TANK:
    				return LocalizedText.enemyLightTankName;
    			case HEAVY_TANK:
    				return LocalizedText.enemyHeavyTankName;
    			default:
    				return "UNKNOWN";
    		}
    	}

    }
    
   
	/**
	 * Stops at the first empty slot, because addSubUnit fills the list from index 0 with no gaps.
	 */
	private boolean isInList(AnimatedUnit subUnit, AnimatedUnit[] subUnitList)
	{
		// iterate through supplied units
		for (int i = 0; i < subUnitList.length; i++)
		{
			if (subUnitList[i] == subUnit)
			{
				return true;
			}
			// return false if you reach the end of the units list
			else if (subUnitList[i] == null)
			{
				return false;
			}
		}
        return false;
	}
	
	public final boolean isWithinRange(byte x, byte y)
	{

		// Range is a square, not a diamond. For example, range 2 at (5, 5) covers x and y from 3
		// to 7, corners included, and excludes the unit's own tile.
		if(this.col - this.range <= x && this.col + this.range >= x &&
		   this.row - this.range <= y && this.row + this.range >= y)
		{
			int diffX = Math.abs(this.col - x);
			int diffY = Math.abs(this.row - y);
            // return false if the tile is the unit's own tile
            if (diffX < 1 && diffY < 1)
			{
				return false;
			}
            else
            {
    			return true;
            }
		}
		return false;
	}
    
	
	private void loadImages()
	{
		
		//SIDE_ONE sprites
		playerBazookaImages = new Image[]{GameCanvas.animatedAmericanBazooka, GameCanvas.animatedAmericanBazooka};
		playerRifleSquadImages = new Image[]{GameCanvas.animatedAmericanSoldier, GameCanvas.animatedAmericanSoldier,
					GameCanvas.animatedAmericanSoldier, GameCanvas.animatedAmericanSoldier, GameCanvas.animatedAmericanSoldier};
		playerSniperImages = new Image[]{GameCanvas.animatedAmericanSniper};
		playerMachineGunImages = new Image[]{GameCanvas.animatedAmericanMachineGun, GameCanvas.animatedAmericanMachineGun };
		playerHeavyTankImages = new Image[]{GameCanvas.shermanStrip};
		playerLightTankImages = new Image[]{GameCanvas.stuartStrip};
		
		//other team sprites
		enemyBazookaImages = new Image[]{GameCanvas.animatedGermanBazooka, GameCanvas.animatedGermanBazooka};
		enemySniperImages = new Image[]{GameCanvas.animatedGermanSniper};
		enemyRifleSquadImages = new Image[]{GameCanvas.animatedGermanSoldier, GameCanvas.animatedGermanSoldier,
				GameCanvas.animatedGermanSoldier, GameCanvas.animatedGermanSoldier, GameCanvas.animatedGermanSoldier};
		enemyMachineGunImages = new Image[]{GameCanvas.animatedGermanMachineGun, GameCanvas.animatedGermanMachineGun };
		enemyHeavyTankImages = new Image[]{GameCanvas.panzerStrip};
		enemyLightTankImages = new Image[]{GameCanvas.pumaStrip};
		

		// One byte per sprite, in the same order as the image arrays above.
		bazookaFrameData = new byte[]{
				3,3};
		rifleSquadFrameData = new byte[]{
				0,0,0,0,0};	
		sniperFrameData = new byte[]{
				1};
		machineGunFrameData = new byte[]{
				2,2};	
		heavyTankFrameData = new byte[]{
				4};
		lightTankFrameData = new byte[]{
				5};
		if (playerUnitStats == null)
    	{
			GameUnit.loadUnitData();
    	}
	}

    private void initSubUnits(Image[] imageArray, byte[] frameWidths, byte action)
    {
        try
        {
        	int clss = 0;

            // Both classes pass 2 as the AnimatedUnit class argument.
            switch (this.getUnitClass())
            {
                case CLASS_INFANTRY:
                	clss = 2;
                break;
                case CLASS_VEHICLE:
                	clss = 2;
                break;
            }

    		this.subUnits = new AnimatedUnit[this.unitCount];
    		byte[] offset = null;

            //get position vectors for sub units based on number of units in
            // this unit
    		Vector points  = 
                AnimatedUnit.getUnitPositions(this.unitCount);
            
    		// distribute and add sub units to the sub unit list vector
    		for (int i = 0; i < this.unitCount; i++)
    		{
    			offset  = (byte[])points.elementAt(i);
    			this.subUnits[i] = new AnimatedUnit(this, 
                                                (this.col * 30) + offset[0], 
                                                (this.row * 30) + offset[1],
                                                 imageArray[i], 
                                                 frameWidths[i], 
                                                 (byte)clss, 
                                                 this.team);
    			// Each sprite is registered with the renderer as soon as it is built, using the
    			// action given to the constructor.
    			Renderer.addUnitToCell(this.subUnits[i], action);
    		}
    	}
    	catch(Throwable t1)
    	{
            DebugMidlet.logDebug("Inside GameUnit.initAnimatedUnits(): "+t1);
            t1.printStackTrace();
    	}
    }
    
	private void addSubUnit(AnimatedUnit unit, AnimatedUnit[] list)
	{
		// A full list is left unchanged; callers size the list so this never happens.
		for(int i = 0; i < list.length; i++)
		{
			// store in the first free slot
			if(list[i] == null)
			{
				list[i] = unit;
				return;
			}
		}
	}

    
    static final void loadUnitData()
    {
    	// Record layout, one block per team: a count, then for each unit an id, one ignored byte,
    	// a name length and that many name bytes, then range, move range, armor, hp, defense and
    	// attack.
    	DataInputStream dataInput=null;
    	byte numUnits=0;
        // Six kinds, six stats each; index 5 is the armor.
        playerUnitStats = new byte[6][6];
        enemyUnitStats = new byte[6][6];

        
        try{
        	 dataInput = new DataInputStream( Mid.game.getClass().getResourceAsStream("/unitData.dat")); 
        	 // At end of stream read() returns −1, which becomes a negative count, so the loop
        	 // does not run.
        	 numUnits=(byte)dataInput.read();
        	 int id=0;
             for(int i=0;i<numUnits;i++)
             {
            	 // The id selects a row from 0 to 5; a larger id throws, and the catch ends
            	 // loading there.
            	 id=dataInput.read();
            	 dataInput.read(); // skipped
            	 int stringOffset= dataInput.read();
            	 String unitName="";
     
            	 // The name is read only to move past it.
            	 for (int j=0;j<stringOffset;j++){
            		 unitName=unitName+(char)dataInput.read();            		 
            	 }
            	 
            	 playerUnitStats[id][4]=(byte)dataInput.read(); //range
            	 playerUnitStats[id][3]=(byte)dataInput.read();//moverange
            	 playerUnitStats[id][5]=(byte)dataInput.read();
            	 
            	 playerUnitStats[id][0]=(byte)dataInput.read(); //hp
            	 playerUnitStats[id][1]=(byte)dataInput.read(); //defense
            	 playerUnitStats[id][2]=(byte)dataInput.read(); //attack
     
             }
             
             numUnits=(byte)dataInput.read();
        	 for(int i=0;i<numUnits;i++)
             {
            	 id=dataInput.read();
            	 dataInput.read(); // skipped
            	 int stringOffset= dataInput.read();
            	 String unitName="";
     
            	 for (int j=0;j<stringOffset;j++){
            		 unitName=unitName+(char)dataInput.read();            		 
            	 }
            	 
            	 enemyUnitStats[id][4]=(byte)dataInput.read(); //range
            	 enemyUnitStats[id][3]=(byte)dataInput.read();//moverange
            	 enemyUnitStats[id][5]=(byte)dataInput.read();
            	 
            	 enemyUnitStats[id][0]=(byte)dataInput.read(); //hp
            	 enemyUnitStats[id][1]=(byte)dataInput.read(); //defense
            	 enemyUnitStats[id][2]=(byte)dataInput.read(); //attack
     
             }
        }catch(Exception e){
        	// missing or short data leaves the remaining stats at zero
        }
        // Closed in its own try, so a null stream or a failing close is ignored.
        try{ dataInput.close(); }catch(Exception e){}
    	
    }
	
	
	public final void showAmbushTiles(byte originId)
	{
        // The argument is used as the direction (0 to 3) for computeAmbushTiles, and 3 is the
        // attributes value passed to canMoveTo.
        this.computeAmbushTiles(originId, (byte)3);
	}

	/**
     * Notify observing game units (found by findTargets()) and units along
     * the move path that this unit is moving.
     */
	public final void notifyObservers()
	{
        // Precondition: movePath is non-null. Units from findTargets fire at origin 0, and units
        // found at each path step fire with that step's index as origin. ambushFired stops any
        // unit from firing twice.
        Vector observers = Tile.world.findTargets(this);
        if (observers != null)
        {
            for (int i = 0; i < observers.size(); i++)
            {
                final GameUnit observer = (GameUnit)observers.elementAt(i);
                observer.ambushFire(this, (byte)0);
            }
        }
  		
        // traverse the move path and check the units at each step
        for (int i = 0; i < this.movePath.length; i++)
        {
            observers = 
                  Tile.world.unitsAt(this, 
                        (byte)(this.movePath[i] % Tile.world.mapWidth),
                        (byte)(this.movePath[i] / Tile.world.mapWidth));
            if (observers != null)
            {
                for (int j = 0; j < observers.size(); j++)
                {
                    final GameUnit observer = (GameUnit)observers.elementAt(j);
                    observer.ambushFire(this, (byte)i);
                }
                
            }
        }
	}
	
	public final void setAmbush(byte originId)
	{
		
		// Clearing ambushFired re-arms the unit. The tiles are computed with originId as the
		// direction, and the unit is added to the world index that cancelAmbush and recover remove
		// it from.
		this.inAmbush = true;
        this.ambushFired = false;
        this.computeAmbushTiles(originId, (byte)3);
        Tile.world.addUnit(this);
	}
	
	public final void computeAmbushTiles(byte direction, byte attributes)
	{
		// Ring i contains 2i + 1 tiles. For example, range 3 gives 3 + 5 + 7 = 15 slots, and
		// unused slots stay −1.
		int count = 0;

        // buffer size: the tiles of every ring up to the range
        for(int i = 1; i <= this.range; i++)
		{
            count += 1 + (2 * i);
		}
        
        short moveTileBuffer[] = new short[count];
		for(int i = 0; i < moveTileBuffer.length; i++)
		{
			moveTileBuffer[i] = -1;
		}

		count = 0;
		// collect the reachable tiles in the given direction based on current 
        // position
		switch(direction)
		{
		// check north west, north, and north east tiles
		case 0:
            // Facing north, ring i is row (row − i), columns (col − i) to (col + i). At (4, 4)
            // with range 2 that is row 3, columns 3 to 5, and row 2, columns 2 to 6. The loop
            // stops at the map edge and skips off-map columns and tiles canMoveTo rejects.
            for (int i = 1; i <= this.range; i++) {
                final int x = this.col - i;
                final int y = this.row - i;
                // very top of the map, so break out of the loop
                if (y < 0) break;
                for (int j = x; j <= x + (i * 2); j++) {
                    // if the tile is off the map's right/left edge, continue
                    if (j < 0 || j >= Tile.world.mapWidth) continue;
                    if (Tile.world.canMoveTo(this.col, this.row, (byte)j, (byte)y, attributes, false)) {
                        moveTileBuffer[count] = (short)(j + (y * Tile.world.mapWidth));
                        count++;
                    }
                }
            }
			break;
		// check north east, east, and south east tiles
		case 1:
            // Facing east, ring i is column (col + i), rows (row − i) to (row + i).
            for (int i = 1; i <= this.range; i++) {
				int x = this.col + i;
				int y = this.row - i;
                // very right edge of the map
                if (x >= Tile.world.mapWidth) break;
                for (int j = y; j <= y+(i*2); j++) {
                    // if the tile is off the map's top/bottom edge, continue
                    if (j < 0 || j >= Tile.world.mapHeight) continue;
					if (Tile.world.canMoveTo(this.col, this.row, (byte)x, (byte)j, attributes, false)) {
                        moveTileBuffer[count] = (short)(x + (j * Tile.world.mapWidth));
                        count++;
                    }
                }
            }
			break;
		// check south west, south, and south east tiles
		case 2:
            // Facing south, ring i is row (row + i); stepping down one row at a time, it meets
            // mapHeight exactly at the bottom edge.
            for (int i = 1; i <= this.range; i++) {
                final int x = this.col - i;
                final int y = this.row + i;
                // very bottom of the map
                if (y == Tile.world.mapHeight) break;
                for(int j = x; j <= x + (i * 2); j++) {
                    // if the tile is off the map's right/left edge, continue
                    if (j < 0 || j >= Tile.world.mapWidth) continue;
                    if (Tile.world.canMoveTo(this.col, this.row, (byte)j, (byte)y, attributes, false)) {
                        moveTileBuffer[count] = (short)(j + (y * Tile.world.mapWidth));
                        count++;
                    }
                }
            }
			break;
		// check north west, west, and south west tiles
		case 3:
            // Facing west, ring i is column (col − i), and y is only the start of the span from
            // (row − i) to (row + i).
            for(int i = 1; i <= this.range; i++) {
                final int x = this.col - i;
                final int y = this.row - i;
                // very left edge of the map
                if (x < 0) break;
                for(int j = y; j <= y + (i * 2); j++) {
                    // if the tile is off the map's top/bottom edge, continue
                    if (j < 0 || j >= Tile.world.mapHeight) continue;
                    if (Tile.world.canMoveTo(this.col, this.row, (byte)x, (byte)j, attributes, false)) {
                        moveTileBuffer[count] = (short)(x + (j * Tile.world.mapWidth));
                        count++;
                    }
                }
            }
            break;
        default:
			break;
		}
		if (this.ambushTiles != null) this.ambushTiles = null;
		this.ambushTiles = new short[count];
		// Keeps only the filled slots, so ambushTiles holds exactly the accepted tiles.
		System.arraycopy(moveTileBuffer, 0, this.ambushTiles, 0, this.ambushTiles.length);
	}
	
	public final void updateTerrain()
	{
        // The stage from the terrain reduces an attacker's effective morale and the hit chance
        // against this unit.
        this.stage = Tile.world.defenseBonus(this.col, this.row);
    }
	
    public final void findAdjacentUnits()
    {
        this.adjacentUnits = Tile.world.getMoveTiles(this);
    }
	    
    public final void computePathTo(byte col, byte row)
    {
        // A target equal to the unit's own tile means no move.
        if (col == this.col && row == this.row)
        {
            this.movePath = null;
            return;
        }
        // The reach map is reused until reset or computeReachMap replaces it, so it describes the
        // tile where it was built.
        if (this.reachMap == null)
        	reachMap = Mid.game.buildMoveCostMap(this.col, this.row, this);
        int tileIndex = col + row * Tile.world.mapWidth;

        // Only costs from 1 to moveRange form a path; cost 0 and anything beyond range leave
        // movePath null.
        if(this.reachMap[tileIndex] <= this.moveRange && this.reachMap[tileIndex]>0)
        {
            try
            {
                this.movePath = Mid.game.buildPath(this.reachMap, col, row);
            }
            catch (Exception e1)
            {
            	e1.printStackTrace();
                this.movePath = null;
            }
        }
      else
        {
            this.movePath = null;
        }

    }

    public final void computeReachMap()
    {
        this.reachMap = Mid.game.buildMoveCostMap(this.col, this.row, this);
    }

    
    /**
     * Builds a path, then shortens it. If there is a clear line to the destination, the path
     * becomes that one tile. Otherwise the path is kept up to the first step with a clear line, or
     * the next-to-last step if none has one, followed by the occupied tiles reported by the last
     * checkPath call and then the destination.
     */
    public final void extendPath(byte col, byte row)
    {
        // build an initial move path 'as the unit walks'
        this.computePathTo(col, row);
        
        // return if no path can be created. 
        if (this.movePath == null) { return; }
        // index of path position to the first blocking tile
        int offsetFromDest = 0;
        Object[] result = 
            Tile.world.checkPath(this.col, this.row, 
                             col, row, 
                             (byte)0, true);
        boolean pathClear = ((Boolean)result[0]).booleanValue();
        // a clear line from the unit to the destination becomes a direct path
        if (pathClear)
        {
            this.movePath = new int[]{col + row * Tile.world.mapWidth};
            return;
        }

        // offsetFromDest ends at the first step with a clear line, or at the last index checked
        // when none is clear.
        for (int i = 0; i < this.movePath.length - 1; i++)
        {
            final byte x = 
                (byte)(this.movePath[i] % Tile.world.mapWidth);
            final byte y = 
                (byte)(this.movePath[i] / Tile.world.mapWidth);
            
            result = Tile.world.checkPath(x, y, col, row, 
                (byte)0, true);
            pathClear = ((Boolean)result[0]).booleanValue();
            if (pathClear)
            {
                offsetFromDest = i;
                break;
            }
            offsetFromDest = i;
        }

        // This is true only for a one-entry path, where the loop does not run and 0 equals length
        // − 1; the path is kept as built.
        if (offsetFromDest == this.movePath.length - 1)
        {
            return;
        }
        
        // tiles reported by the last path check
        final Vector neighborInfo = (Vector)result[1];
        // vector of known blocking tiles 
        Vector blockingTiles = new Vector();
        // Only reported tiles with units on them are kept.
        for (int i = 0; i < neighborInfo.size(); i++)
        {
            final Integer neighbor = (Integer)neighborInfo.elementAt(i);
            final Vector units = Tile.world.unitsAt(this, neighbor);
            if (units != null)
            {
                blockingTiles.addElement(neighbor);
            }
        }
        // keep the path up to offsetFromDest, then append the blocking tiles
        // and the destination
        final int[] movePathBuffer = new int[offsetFromDest + blockingTiles.size() + 2];
        for (int j = 0; j <= offsetFromDest; j++)
        {
            movePathBuffer[j] = this.movePath[j];
        }
        for (int j = 0; j < blockingTiles.size(); j++)
        {
            final Integer tile = (Integer)blockingTiles.elementAt(j);
            // Blocking tiles arrive packed as col | (row << 8); 517 decodes to column 5, row 2 and
            // is stored as 5 + 2 × mapWidth.
            movePathBuffer[j + offsetFromDest + 1] =
                tile.byteValue() + (byte)(tile.intValue() >>> 8) * Tile.world.mapWidth;
        }
        movePathBuffer[offsetFromDest + blockingTiles.size() + 1] = 
            col + row * Tile.world.mapWidth;
        this.movePath = movePathBuffer;
    }
    
    
	public final void endTurn()
	{	
		this.defending = false;
		// Clears the fired flag of a unit in ambush so it can fire again next turn.
		if (this.inAmbush)
		{
			this.ambushFired = false;
		}
        
        // a recovering unit regains a fifth of its max health
        if (this.recovering)
        {
            // Example: maxHealth 40 and health 35 give 35 + 8 = 43, which is capped at 40.
            this.health += this.maxHealth / 5;
            if (this.health > this.maxHealth)
            {
                this.health = this.maxHealth;
            }
        	this.recovering = false;
        }
        this.attackers.removeAllElements();
	}

    
	public final void chargeAt(GameUnit theirUnit)
	{
		if (theirUnit == null) { return; }
		
		// have your neighbor suffer morale damage
		theirUnit.morale -= this.updateNeighbors();
    	if(theirUnit.morale < 0)
    	{
    		theirUnit.morale = (byte)0;
    	}
		// Recorded so the target's later attackInfantry or move engages this unit again; the list is
		// cleared at beginTurn and endTurn.
		theirUnit.attackers.addElement(this);
        
        // The charge itself is animation only: each living sprite gets a non-hit event against the
        // first living target sprite, at origin 0.
        GameCanvas.moveTask.add(this, (byte)0);

        AnimatedUnit dSubUnit = null;

        // loop through the surviving units to engage with opposing units
        for (int i = 0; i < this.subUnits.length; i++)
        {
            // skip dead units
            if (this.subUnits[i].state != 2
                && this.subUnits[i].state != 4)
            {
                dSubUnit = null;
                for (int j = 0; j < theirUnit.subUnits.length; j++)
                {
                    dSubUnit = theirUnit.subUnits[j];
                    // skip dead units
                    if (dSubUnit.state != 2
                        && dSubUnit.state != 4)
                    {
                        this.subUnits[i].register(new AttackEvent(this.subUnits[i], dSubUnit, false), (byte)0);
                        break;
                    }
                }
            }
            this.needsRedraw = true;
        }
        
	}

	
	public final String toString()
	{
    	// Display name depends on team and on the enemy-name setting.
    	return GameUnit.getUnitName(this.team, this.kind);
	}
	
	public final void reset()
	{
        // Clears per-selection state; dropping reachMap makes the next computePathTo rebuild it
        // from the current tile.
        this.actedThisTurn = false;
        this.pendingRefresh = false;
        this.adjacentUnits = null;
        this.reachMap = null;
	}
    
	
	public final boolean updateSubUnits(byte unitAction)
	{
		try
		{
			boolean arrived = true;
			// Every sprite is updated even after one reports it is unfinished. The result is true
			// only if all of them report done, and a thrown error is logged and reported as done.
			for(int i = 0; i < this.subUnits.length; i++)
			{
				if(!this.subUnits[i].update(unitAction))
				{
					arrived = false;
				}
			}
			return arrived;
		}
		catch(Throwable e1)
		{
			DebugMidlet.logDebug("inside the GameUnit.update "+e1);
			return true;
		}
	}
}
