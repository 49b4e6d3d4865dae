/*
 * Runs a turn-based grid battle on a MIDP Canvas. A game thread calls tick and repaints every 40
 * ms, while key callbacks drive a state machine kept in the static byte state, which getState and
 * setState guard with lock. The player selects a unit under the cursor, picks a destination or
 * target in states 1 and 3, and chooses from an action menu that setUnlocked builds in state 2.
 * The result animates in state 4 through a Frontier until finishMoves commits it. Ending the turn
 * enters state 7, where runAiTurn moves one map.sideAUnits unit per tick before resetTurn and
 * returnToMap hand play back. Paths come from buildMoveCostMap and buildPath, angles and distances
 * from 16.16 fixed-point helpers, and each loading phase pairs showMessage with the same number of
 * markProgress calls.
 */
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

/**
 * Implements Runnable for the game thread that startGame starts; adjustScore and beginAiPhase
 * reach the live instance through Mid.game.
 */
public final class GameCanvas extends Canvas implements Runnable {
	/**
	 * SIDE_ONE and SIDE_TWO are the two side ids, 0 and 1; side and otherSide each hold one of
	 * them, and startMission keeps them opposite.
	 */
	static byte SIDE_ONE;
	static byte SIDE_TWO;
	// Flags of the actions offered in the unit action menu.
	boolean[] unlocked;
	static byte otherSide;
	/**
	 * Airstrike pattern, 0 or 1. The direction keys set it in state 11; collectTilesInRange,
	 * setCursor and moveCursor receive it, and drawChoice and drawCursorMarker draw it.
	 */
	public byte choice;
	public static Image airstrikeStrip;
	public static Image animatedAmericanBazooka;
	public static Image animatedAmericanMachineGun;
	public static Image shermanStrip;
	public static Image animatedAmericanSniper;
	public static Image animatedAmericanSoldier;
	public static Image stuartStrip;
	/**
	 * Filled with 25 strips by loadMapImages; handleMapKey gives index 1 to a terrain object it
	 * changes from kind 4.
	 */
	public static Image[] buildingStrips;
	boolean animationTick;
	/**
	 * Side B unit the AI aims at. findPathTo and the hard-mode search in runAiTurn set it; the
	 * hard-mode attack and faceTowardTarget read it.
	 */
	private GameUnit bestTarget;
	/**
	 * AI unit handled by the latest runAiTurn call. tick focuses the view on it, and
	 * selectActiveUnit follows it after an AI move.
	 */
	public static GameUnit currentUnit;
	/**
	 * Unit last picked with fire in state 0, possibly null; selectActiveUnit follows it after a
	 * player move.
	 */
	static GameUnit lastSelected;
	// Frontier handling the in-flight movement animation.
	static Frontier moveTask;
	static byte missionIndex;
	/**
	 * Player unit whose move or action is being set up in states 1, 2, 3 and 11; it is cleared
	 * once the action runs or is cancelled.
	 */
	GameUnit selectedUnit;
	// Index of the selected entry in the unit action menu.
	static byte actionIndex;
	public static Image cursorStrip;
	/**
	 * Position, in the sideBUnits enumeration, of the unit nextUnitToFocus returned last; -1 after
	 * a wrap, so the next scan starts at position 0.
	 */
	private byte previousState;
	// Unit picked up during deployment, awaiting placement.
	public GameUnit pendingUnit;
	/**
	 * At 1, runAiTurn adds a ranged search and a facing step, and moraleText doubles score before
	 * grading.
	 */
	static byte hardMode;
	static boolean tutorialMode;
	/**
	 * When set, the next tick runs advanceTurn on the game thread and clears the flag.
	 */
	static boolean endTurnRequested;
	public static Image attackOverlay;
	// Running state-machine phase.
	static byte state;
	/**
	 * At 0, startMission puts the player on SIDE_ONE whatever side was chosen; the static start
	 * value is -99.
	 */
	static byte gameMode;
	GameUnit targetUnit;
	public static Image animatedGermanBazooka;
	public static Image animatedGermanMachineGun;
	public static Image panzerStrip;
	public static Image pumaStrip;
	public static Image animatedGermanSniper;
	public static Image animatedGermanSoldier;
	/**
	 * True while an airstrike is being aimed. States 2, 11 and 13 branch on it, and the Tile
	 * overload of attackUnit diverts to callAirstrike while it is set.
	 */
	static boolean awaitingTarget;
	/**
	 * Set by hideNotify. While it is true, run only repaints, paint draws the resume screen, and
	 * keyPressed waits for -5, 53 or -6 to clear it.
	 */
	public static boolean suspended;
	/**
	 * True from recordKey until keyReleased; while it is set, run replays the last key through
	 * handleHeldKey.
	 */
	private static boolean pointerHeld;
	private static int lastKey;
	private static long lastKeyTime;
	/**
	 * Each load flag is set after its load succeeds, so startMission loads each image set once.
	 */
	static boolean mapImagesLoaded;
	static boolean baseLoaded;
	static boolean unitImagesLoaded;
	/**
	 * Text drawLoadingScreen shows while state is 10.
	 */
	static String statusMessage;
	GameMap map;
	// Active menu screen if state == 5/6.
	Menus activeScreen;
	static Mid midlet;
	public static Image dialogImage;
	public static Image moveAttackOverlay;
	byte lastMoveCol;
	byte lastMoveRow;
	Vector pathCandidates;
	/**
	 * Guards state, which both key callbacks and the game thread switch.
	 */
	public static final Object lock;
	/**
	 * Time the next frame is due; run advances it by 40 ms per tick.
	 */
	public long frameDeadline;
	/**
	 * Number of set entries in unlocked; the menu cursor moves only when it is above 1.
	 */
	byte unlockCount;
	/**
	 * markProgress counts progress up toward progressMax; drawProgressBar picks the colour and
	 * fill width from their ratio.
	 */
	static byte progress;
	static byte progressMax;
	/**
	 * One byte per marker in map.turnPlayers, all zero when beginAiPhase creates the array.
	 * findPathTo takes a marker path only if it is shorter than that marker's entry and then
	 * stores the chosen length there; resetTurn sets the array to null.
	 */
	byte[] captureCounts;
	public static Image objectiveStrip;
	public static Image overlay;
	static int frameCount;
	/**
	 * At 3, hideNotify ignores the canvas being hidden.
	 */
	static byte hideMode;
	// Side currently being played.
	static byte side;
	private Random random;
	public boolean reinforcementsPending = false;
	// Renderer for the current mission.
	Renderer view;
	/**
	 * Delay, in ms, between repeats of a held direction key.
	 */
	static long keyRepeatMs;
	/**
	 * When set, the next tick tears the mission down instead of advancing play.
	 */
	static boolean exitRequested;
	Thread gameThread;
	// Master running flag; cleared on quit.
	static boolean running = true;
	/**
	 * Mission score. Each turn costs one point, awardPoints and adjustScore change it, and
	 * moraleText grades it.
	 */
	static int score;
	/**
	 * Set to 240 by 320 by the constructor rather than read from the device.
	 */
	static int canvasHeight;
	static int canvasWidth;
	/**
	 * Set when state 0 shows the end-turn question.
	 */
	static boolean confirmQuit;
	public static MusicPlayer soundPlayer;
	boolean aiStarted;
	/**
	 * State in force when beginMovePhase started the animation; 7 marks an AI move, which
	 * finishMoves and selectActiveUnit check.
	 */
	private static byte previousScreen;
	// State to restore after a transient message clears.
	private static byte stateBeforeMessage;
	/**
	 * State to return to after the pause menu, the reinforcement screen or the day screen, each of
	 * which switches to state 5 or 6.
	 */
	static byte savedMode;
	/**
	 * Tiles attackable from the chosen end cell; handleMoveKey uses them to decide whether to
	 * offer action 2.
	 */
	Vector attackTiles;
	public static Image[] terrainTiles;
	long frameStart;
	/**
	 * Starts at 1 for each mission, is raised by advanceTurn, and appears in returnToMap's day
	 * message.
	 */
	static int turnNumber;
	static byte dayCount;
	/**
	 * When set, returnToMap opens the day screen once and clears the flag.
	 */
	public static boolean reopenDialog = false;
	/**
	 * While true, keys other than pound are dropped, tick stops after its music step, and paint
	 * covers the map with dialogImage.
	 */
	static boolean helpOpen;

	static {
		confirmQuit = false;
		endTurnRequested = false;
		exitRequested = false;
		state = 10;
		hardMode = 0;
		gameMode = -99;
		SIDE_ONE = 0;
		SIDE_TWO = 1;
		side = SIDE_ONE;
		otherSide = SIDE_TWO;
		frameCount = 0;
		turnNumber = 1;
		awaitingTarget = false;
		helpOpen = false;
		lastKeyTime = 0L;
		lastKey = 0;
		pointerHeld = false;
		keyRepeatMs = 500L;
		lock = new Object();
		unitImagesLoaded = false;
		mapImagesLoaded = false;
		baseLoaded = false;
		progressMax = 0;
		progress = 0;
		statusMessage = new String();
		tutorialMode = false;
		hideMode = 3;
		suspended = false;
	}

	/**
	 * Creates the nine action flags and a clock-seeded Random, goes full screen at a fixed 240 by
	 * 320, creates the music player and starts in menu state 5. startGame must still run to build
	 * the menu screen and start the thread.
	 */
	public GameCanvas(Mid midlet) {
		this.unlocked = new boolean[9];
		this.random = new Random(System.currentTimeMillis());
		this.animationTick = false;
		this.previousState = 0;
		this.choice = 0;

		GameCanvas.midlet = midlet;
		this.setFullScreenMode(true);
		canvasHeight = 320;
		canvasWidth = 240;
		soundPlayer = new MusicPlayer();

		setState((byte) 5);
	}

	// Adds one more action while the action menu is open.
	private void markUnlocked(byte flag) {
		// Only state 2 counts, so callers run setUnlocked first, which enters state 2. Flags
		// already set, or 9 and above, are ignored, which keeps unlockCount equal to the number of
		// set flags.
		if (getState() != 2)
			return;

		if (flag < 9 && !unlocked[flag]) {
			unlocked[flag] = true;
			unlockCount++;
			updateStateFromFlags();
		}
	}

	/**
	 * Hold and destroy objectives add 10 points, eliminating the enemy adds 20, anything else nothing.
	 */
	static final byte awardPoints(final byte markerKind) {
		switch (markerKind) {
		case Marker.TYPE_HOLD:
		case Marker.TYPE_DESTROY:
			score += 10;
			return 10;
		case Marker.TYPE_ELIMINATE:
			score += 20;
			return 20;
		default:
			return 0;
		}
	}

	/**
	 * Records the current state for finishMoves, which returns to 7 after an AI move and to 0
	 * otherwise, then enters state 4, where tick steps moveTask and paint draws projectiles.
	 */
	public final void beginMovePhase() {
		previousScreen = getState();
		setState((byte) 4);
	}

	/**
	 * Keeps the GameUnit in the vector with the highest hitChance. The bar starts at 1, so a
	 * target needs at least 2, and on a tie the earlier entry stays. Null means no target
	 * qualified, and runAiTurn then tries moving instead.
	 */
	private GameUnit findBestTarget(final GameUnit unit, final Vector vector) {
		GameUnit bestUnit = null;
		byte currentHighest = 1;
		final int size = vector.size();
		for (int i = 0; i < size; i++) {
			final Tile tile = (Tile) vector.elementAt(i);
			if (tile instanceof GameUnit) {
				final byte derivedRating = view.hitChance(unit,
						(GameUnit) tile);
				if (derivedRating > currentHighest) {
					currentHighest = derivedRating;
					bestUnit = (GameUnit) tile;
				}
			}
		}
		return bestUnit;
	}

	// Returns true when the given (col, row) tile is listed in the map's
	// deploy zones.
	private boolean hasSpecialTile(final byte c, final byte r) {
		for (final Enumeration enumeration = map.sideADeployZones.elements(); enumeration
				.hasMoreElements();) {
			final byte[] tile = (byte[]) enumeration.nextElement();
			if (c == tile[0] && r == tile[1])
				return true;
		}
		return false;
	}

	/**
	 * Releases the map through GameMap.release, then drops the midlet and the static building and
	 * unit image references so they can be collected.
	 */
	public final void releaseResources() {
		if (map != null) {
			map.release();
			map = null;
		}
		midlet = null;
		buildingStrips = null;
		cursorStrip = null;
		animatedAmericanSoldier = null;
		animatedGermanSoldier = null;
		overlay = null;
		attackOverlay = null;
		objectiveStrip = null;
		animatedAmericanBazooka = null;
		animatedGermanBazooka = null;
		animatedAmericanSniper = null;
		animatedAmericanMachineGun = null;
		shermanStrip = null;
		stuartStrip = null;
		animatedGermanMachineGun = null;
		animatedGermanSniper = null;
		panzerStrip = null;
		pumaStrip = null;
	}

	/**
	 * With true, defending units are skipped, and nextUnitToFocus returns null while
	 * Renderer.cacheReady is set.
	 */
	public final void focusNextUnit(final boolean flag) {
		view.setFocus(nextUnitToFocus(flag));
		view.refresh();
	}

	/**
	 * The spawn enumeration is shared across all requested units, so each unit takes the next
	 * spawn point whose tile is free; with none left free, the rest are not placed. Units are keyed
	 * col | row << 8.
	 */
	public final void applyReinforcement(byte spawnType) {
		// Restores the state that openReinforcements saved before any units are added.
		setState(savedMode);

		Enumeration enumThree = null;
		int requestedCount = 0;
		int unitType = 0;

		// Each spawn type fixes a count and a unit type: 0 gives three of type 0, 1 gives one of
		// type 5, and 2 gives two of type 1. Any other value places nothing.
		switch (spawnType) {
		case 0:
			requestedCount = 3;
			unitType = 0;
			break;
		case 1:
			requestedCount = 1;
			unitType = 5;
			break;
		case 2:
			requestedCount = 2;
			unitType = 1;
			break;
		}

		// The spawn list follows the side being played; the new units go into sideBUnits with team
		// side either way.
		if (side == SIDE_ONE) {
			enumThree = map.sideASpawns.elements();
		} else {
			enumThree = map.sideBSpawns.elements();
		}

		for (int n = 0; n < requestedCount; n++) {
			byte[] point = null;
			// The scan continues from where the previous unit stopped. If the list runs out, point
			// is either null or an entry found occupied, and the test below skips placing.
			while (enumThree.hasMoreElements()) {
				point = (byte[]) enumThree.nextElement();
				if (map.getUnit(point[0], point[1]) == null) {
					break;
				}
			}
			if (point != null && map.getUnit(point[0], point[1]) == null) {
				final GameUnit spawn = new GameUnit(point[0], point[1],
						(byte) unitType, side, map.mapWidth);
				map.sideBUnits
						.put(new Integer(spawn.col | spawn.row << 8), spawn);
			}
		}
	}

	private void drawProgressBar(final Graphics g, final int x, final int y,
			final int w, final int h) {
		// Colours by quarter of progressMax. With a maximum of 25 the thresholds come out as 18,
		// 12 and 6, so progress 19 and up is green, 13 to 18 yellow, 7 to 12 orange and the rest
		// red.
		if (progress > fixedMulDiv(progressMax, 3, 4))
			g.setColor(0, 255, 0);
		else if (progress > fixedMulDiv(progressMax, 2, 4))
			g.setColor(255, 255, 0);
		else if (progress > fixedMulDiv(progressMax, 1, 4))
			g.setColor(255, 162, 0);
		else
			g.setColor(255, 0, 0);
		g.setClip(0, 0, canvasWidth, canvasHeight);
		// The bar is centred on (x, y), and the fill is w scaled by progress over progressMax:
		// with progressMax 2 and progress 1 it is 50 of 100 pixels.
		g.fillRect(x - (w >> 1), y - (h >> 1),
				fixedMulDiv(w, progress, progressMax), h);
		g.setColor(255, 255, 255);
		// The outline is drawn after the fill so it stays visible on top.
		g.drawRect(x - (w >> 1), y - (h >> 1), w, h);
	}

	/**
	 * Stacks the status text, the percentage line and the bar downward from two font heights above
	 * centre; the logo image is loaded once and kept in Menus.logoImage. Non-touch devices get the
	 * bracketed percentage with loadingSuffix, and touch devices get only the number. Throwables
	 * are swallowed.
	 */
	private void drawLoadingScreen(final Graphics g) {
		try {
			Menus.drawBackground(g);
			if (Menus.logoImage == null)
				Menus.logoImage = Mid.loadImage("/COHLogo.png");
			// Anchor 17 is HCENTER | TOP, so the logo hangs centred from y = 2.
			g.drawImage(Menus.logoImage, Menus.screenWidth >> 1, 2, 17);
			int y = (canvasHeight >> 1) - Mid.font.height * 2;
			Mid.font.drawCentered(g, statusMessage, canvasWidth >> 1, y);
			y += Mid.font.height;
			if (!Mid.isTouch)
				Mid.font.drawCentered(
						g,
						new StringBuffer().append("(")
								.append(Renderer.hitPercent(progress, progressMax))
								.append("% ").append(LocalizedText.loadingSuffix).append(")")
								.toString(), canvasWidth >> 1, y);
			else
				Mid.font.drawCentered(
						g,
						new StringBuffer()
								.append(Renderer.hitPercent(progress, progressMax))
								.append("%").toString(), canvasWidth >> 1, y);
			y += Mid.font.height * 2;
			drawProgressBar(g, canvasWidth >> 1, y, 100, Mid.font.height);
		} catch (Throwable t) {
		}
	}

	// Starts a new turn for every side A unit that is not defending, then
	// hands control back to the map.
	public final void resetTurn() {
		for (Enumeration i = map.sideAUnits.elements(); i.hasMoreElements();) {
			GameUnit a;
			if (!(a = (GameUnit) i.nextElement()).defending) {
				a.beginTurn();
			}
		}
		// beginAiPhase creates a new captureCounts next turn. currentUnit is cleared before
		// returnToMap refocuses on the player's units.
		captureCounts = null;
		currentUnit = null;
		returnToMap();
	}

	/**
	 * Runs when moveTask finishes. It commits pending moves in all four unit tables, retires each
	 * unit listed in map.events, returns to state 7 after an AI move and to 0 otherwise, starts
	 * the score flash if adjustScore locked a message, and asks the map to check the mission
	 * outcome.
	 */
	private void finishMoves() {
		GameUnit a;

		for (Enumeration i = map.sideBUnits.elements(); i.hasMoreElements();) {
			(a = (GameUnit) i.nextElement()).commitMove();
		}

		for (Enumeration i = map.sideAUnits.elements(); i.hasMoreElements();) {
			(a = (GameUnit) i.nextElement()).commitMove();
		}

		for (Enumeration i = map.pendingUnits.elements(); i.hasMoreElements();) {
			(a = (GameUnit) i.nextElement()).commitMove();
		}

		for (Enumeration i = map.retiredUnits.elements(); i.hasMoreElements();) {
			(a = (GameUnit) i.nextElement()).commitMove();
		}

		GameUnit k;

		// events is read but not emptied here; moveUnitTo and moveUnitToTarget empty it before the
		// next attack.
		for (int i = 0; i < map.events.size(); i++) {
			k = (GameUnit) map.events.elementAt(i);
			map.retireUnit(k);
		}

		view.refresh();
		if (previousScreen == 7)
			this.setState((byte) 7);
		else
			this.setState((byte) 0);

		if (view.msgLocked)
			view.startFlash();
		targetUnit = null;
		map.checkMissionOutcome();
	}

	// Ends the player's turn: starts a new turn for side B units,
	// increments the turn counter and begins the AI phase.
	public final void advanceTurn() {
		for (Enumeration i = map.sideBUnits.elements(); i.hasMoreElements();) {
			GameUnit a;
			if (!(a = (GameUnit) i.nextElement()).defending) {
				a.beginTurn();
			}
		}

		turnNumber++;
		// Each end of turn costs one point.
		score--;
		beginAiPhase();
		Renderer.cacheReady = false;
	}

	/**
	 * Odd polynomial approximating atan with 16.16 coefficients, for |x| up to 1.0. At x = 1.0
	 * (65536), x2 is 65536 and the nested steps give 51472, which is π/4; at 0.5 (32768) the
	 * result is 30385.
	 */
	private static int fixedAtanWithinOne(final int x) {
		final int x2 = fixedMul(x, x);
		return fixedMul(
				fixedMul(
						fixedMul(
								fixedMul(
										fixedMul(1365, x2) - 5579, x2)
										+ 11805, x2) - 21646, x2)
						+ 65527, x);
	}

	/**
	 * The ratio computed is y / x. When that ratio is
	 * beyond ±1.0, the reciprocal is used and the result is mirrored about ±π/2 (102943). A
	 * negative x then moves the result by ±π (205887).
	 */
	public static final int fixedAtan2(int x, final int y) {
		// With x = 0, fixedDiv returns Integer.MAX_VALUE, so the mirrored branch gives π/2 minus
		// atan(0), or 102943, for any nonzero y. Example x = 1.0, y = 2.0: the ratio is 2.0, so
		// the result is 102943 - atan(0.5) = 102943 - 30385 = 72558, about 1.107.
		final int ratio = fixedDiv(y, x);
		int angle;
		if (ratio > 65536)
			angle = 102943 - fixedAtanWithinOne(fixedDiv(x, y));
		else if (ratio < -65536)
			angle = -102943 - fixedAtanWithinOne(fixedDiv(x, y));
		else
			angle = fixedAtanWithinOne(ratio);
		// The sign of y picks whether π is added or subtracted, which keeps the result between -π
		// and π.
		if (x < 0) {
			if (y < 0)
				return angle - 205887;
			return angle + 205887;
		}
		return angle;
	}

	/**
	 * Reduces the angle modulo 2π (411774) into 0..2π and folds it into 0..π/2 with a sign. (π/2,
	 * π] becomes π - a and (π, 3π/2] becomes a - π, both negative; above 3π/2 it becomes 2π - a.
	 * The even polynomial 1 - 0.497a² + 0.0355a⁴ then runs on the folded angle. At π the angle
	 * folds to 0 with sign -1, giving -65536.
	 */
	public static final int fixedCos(final int angle) {
		int index = angle % 411774;
		int sign = 1;
		if (index < 0)
			index += 411774;
		if (index > 102943 && index <= 205887) {
			index = 205887 - index;
			sign = -1;
		} else if (index > 102943 && index <= 308830) {
			index -= 205887;
			sign = -1;
		} else if (index > 308830)
			index = 411774 - index;
		final int j2 = fixedMul(index, index);
		return (fixedMul(fixedMul(2328, j2) - 32551, j2) + 65536)
				* sign;
	}

	/**
	 * x is shifted up 32 bits in a long before dividing, so 16 fraction bits survive the final
	 * shift: fixedDiv(1.0, 2.0) = (65536 << 32) / 131072 >> 16 = 32768, which is 0.5. A zero
	 * divisor returns Integer.MAX_VALUE whatever the sign of x.
	 */
	public static final int fixedDiv(final int x, final int y) {
		if (y == 0)
			return Integer.MAX_VALUE;
		return (int) (((long) x << 32) / y >> 16);
	}

	/**
	 * The product is taken in long so it cannot overflow before the shift: fixedMul(1.5, 2.0) =
	 * 98304 * 131072 >> 16 = 196608, which is 3.0. The cast back to int wraps results of 32768.0
	 * and above.
	 */
	public static final int fixedMul(final int x, final int y) {
		return (int) (((long) x * y) >> 16);
	}

	/**
	 * Sine uses the same folding as fixedCos. The sign flips only in (π, 2π), and the polynomial
	 * result is multiplied by the folded angle at the end.
	 */
	public static final int fixedSin(final int angle) {
		// At 3π/2 (308830) the angle folds to π/2 with sign -1, and the polynomial gives -65526;
		// at π it folds to 0 and returns 0.
		int index = angle % 411774;
		int sign = 1;
		if (index < 0)
			index += 411774;
		if (index > 102943 && index <= 205887) {
			index = 205887 - index;
		} else if (index > 205887 && index <= 308830) {
			index -= 205887;
			sign = -1;
		} else if (index > 308830) {
			index = 411774 - index;
			sign = -1;
		}
		final int i = fixedMul(index, index);
		return sign
				* fixedMul(
						fixedMul(
								fixedMul(498, i) - 10882,
								i) + 65536, index);
	}

	/**
	 * Square root of a 16.16 value by eight Newton steps, s = (s + x/s) / 2. The first guess is (x
	 * + 1.0) / 2. For x = 4.0 (262144) this settles at 131072, which is 2.0. x = 0 starts at 0.5 and
	 * halves toward 0 at each step. Eight steps bound the cost for large inputs, so
	 * precision there is limited.
	 */
	public static final int fixedSqrt(final int x) {
		int s = (x + 65536) >> 1;
		for (int i = 0; i < 8; i++)
			s = s + fixedDiv(x, s) >> 1;

		return s;
	}

	/**
	 * The arithmetic shift floors, so -1.5 (-98304) becomes -2, not -1.
	 */
	public static final int fixedToInt(final int value) {
		return value >> 16;
	}

	/**
	 * Outside tutorial mode this is mapHeaderFor(missionIndex); the tutorial header built here
	 * differs from the one mapHeaderFor returns.
	 */
	public static final byte[] currentMapHeader() {
		return tutorialMode ? new byte[] { 0, 2, 0, 0, 0, 0 }
				: mapHeaderFor(missionIndex);
	}

	/**
	 * Builds the status label and mission name, a blank line, the upper-cased hint label, and then
	 * the name of the eliminate marker kind on its own line.
	 */
	static final String buildStatusText(final byte mission) {
		String text;
		text = new StringBuffer().append(LocalizedText.statusLabel).append(": ")
				.append(missionName(mission)).toString();
		text = new StringBuffer().append(text).append(" \n\n")
				.append(LocalizedText.hintLabel.toUpperCase()).append(": \n")
				.append(Marker.kindName(Marker.TYPE_ELIMINATE)).toString();
		return text;
	}

	/**
	 * Returns 0 to range - 1: % keeps the sign of nextInt, and Math.abs removes it. A range of 0
	 * makes % throw ArithmeticException.
	 */
	public final int random(final int range) {
		return Math.abs(random.nextInt() % range);
	}

	// Returns how many units of each type a mission offers for deployment.
	static final byte[] availableUnitsFor(final int mission) {
		byte[] stats;
		switch (mission) {
		case 0:
			stats = new byte[] {
				10, 2, 2, 4, 0, 0
			};
			return stats;
		case 1:
			stats = new byte[] {
				10, 2, 2, 4, 4, 10
			};
			return stats;
		case 2:
			stats = new byte[] {
				10, 3, 3, 4, 3, 5
			};
			return stats;
		case 3:
			stats = new byte[] {
				10, 2, 2, 4, 2, 2
			};
			return stats;
		case 4:
			stats = new byte[] {
				10, 3, 3, 4, 4, 5
			};
			return stats;
		case 5:
			stats = new byte[] {
				10, 4, 4, 5, 6, 6
			};
			return stats;
		}
		// Missions outside 0 to 5 get six zero counts rather than null.
		return new byte[6];
	}

	/**
	 * Builds a per-cell cost array, indexed col + row * mapWidth, for a unit starting at
	 * (startCol, startRow). -1 means not reached, -128 means blocked, and other values are the
	 * cost to reach the cell. Terrain types 4 and 29 to 50 block, as does every cell holding a
	 * unit other than the start; for vehicles, each non-solid terrain object blocks as well.
	 */
	public final byte[] buildMoveCostMap(final byte startCol,
			final byte startRow, final GameUnit unit) {
		final byte[] map_cost = new byte[map.mapWidth * map.mapHeight];

		for (int x = 0; x < map_cost.length; ++x)
			map_cost[x] = -1;

		for (int i = 0; i < map_cost.length; ++i) {
			switch (map.tileTypes[i]) {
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
				map_cost[i] = -128;
				break;
			}
		}
		// The start is set to 0 after the terrain pass, so it is the source even if its tile type
		// would block.
		map_cost[startCol + startRow * map.mapWidth] = 0;
		GameUnit tileUnit;
		Enumeration enums = map.sideBUnits.elements();
		while (enums.hasMoreElements()) {
			if ((tileUnit = (GameUnit) enums.nextElement()).col != startCol
					|| tileUnit.row != startRow) {
				map_cost[tileUnit.col + tileUnit.row * map.mapWidth] = -128;
			}
		}
		for (enums = map.sideAUnits.elements(); enums.hasMoreElements();) {
			if ((tileUnit = (GameUnit) enums.nextElement()).col != startCol
					|| tileUnit.row != startRow) {
				map_cost[tileUnit.col + tileUnit.row * map.mapWidth] = -128;
			}
		}
		// For a vehicle, every non-solid terrain object also blocks.
		if (unit.getUnitClass() == GameUnit.CLASS_VEHICLE) {
			enums = map.terrainByPos.elements();
			while (enums.hasMoreElements()) {
				Tile tile;
				if (!(tile = (Tile) enums.nextElement()).isSolid()) {
					map_cost[tile.col + tile.row * map.mapWidth] = -128;
				}
			}
		}
		// maxLng caps the costs that get expanded: the larger of the distances to the two side
		// edges plus the larger of the distances to the top and bottom edges. On a 20 by 15 map
		// from (5, 3) this is 15 + 12 = 27.
		int maxLng = 0;
		final byte distanceWest = (byte) (map.mapWidth - startCol);
		final byte distanceSouth = (byte) (map.mapHeight - startRow);
		byte finalMax;
		if (distanceWest > startCol)
			finalMax = (byte) (maxLng + distanceWest);
		else
			finalMax = (byte) (maxLng + startCol);
		if (distanceSouth > startRow)
			maxLng = (byte) (finalMax + distanceSouth);
		else
			maxLng = (byte) (finalMax + startRow);
		// Expands cells in cost order. Each pass takes every cell whose cost is exactly
		// currentDist and relaxes its four neighbours, so cheaper cells settle first, like
		// Dijkstra on small integer weights. Cells costing maxLng or more are reached but never
		// expanded.
		for (int currentDist = 0; currentDist < maxLng; currentDist++)
			for (int k = 0; k < map_cost.length; k++)
				if (map_cost[k] == currentDist) {
					// Edge columns have one horizontal neighbour, so column 0 looks only right and
					// the last column only left; rows below are handled the same way.
					final int currentCol = k % map.mapWidth;
					byte costToMove = 1;
					if (currentCol == 0) {
						// Entering a cell costs the layers of a terrain object there, or 1 without
						// one. The terrain table is keyed col | row << 8, rebuilt from the index:
						// with width 20, index 45 gives column 5, row 2, key 517.
						if (map_cost[k + 1] != -128) {
							Tile temp;
							if ((temp = (Tile) map.terrainByPos.get(new Integer(
									((k + 1) % map.mapWidth)
											| ((k + 1) / map.mapWidth) << 8))) != null)
								costToMove = temp.layers;
							// -1 is tested separately because it is below any new cost, so the >
							// test alone would never replace it.
							if (map_cost[k + 1] > currentDist + costToMove
									|| map_cost[k + 1] == -1)
								map_cost[k + 1] = (byte) (currentDist + costToMove);
						}
					} else if (currentCol == map.mapWidth - 1) {
						if (map_cost[k - 1] != -128) {
							Tile temp;
							if ((temp = (Tile) map.terrainByPos.get(new Integer(
									((k - 1) % map.mapWidth)
											| ((k - 1) / map.mapWidth) << 8))) != null)
								costToMove = temp.layers;
							if (map_cost[k - 1] > currentDist + costToMove
									|| map_cost[k - 1] == -1)
								map_cost[k - 1] = (byte) (currentDist + costToMove);
						}
					} else {
						if (map_cost[k + 1] != -128) {
							Tile temp;
							if ((temp = (Tile) map.terrainByPos.get(new Integer(
									((k + 1) % map.mapWidth)
											| ((k + 1) / map.mapWidth) << 8))) != null)
								costToMove = temp.layers;
							if (map_cost[k + 1] > currentDist + costToMove
									|| map_cost[k + 1] == -1)
								map_cost[k + 1] = (byte) (currentDist + costToMove);
						}
						// costToMove is reset before each neighbour so one neighbour's terrain
						// cost does not carry into the next.
						costToMove = 1;
						if (map_cost[k - 1] != -128) {
							Tile temp;
							if ((temp = (Tile) map.terrainByPos.get(new Integer(
									((k - 1) % map.mapWidth)
											| ((k - 1) / map.mapWidth) << 8))) != null)
								costToMove = temp.layers;
							if (map_cost[k - 1] > currentDist + costToMove
									|| map_cost[k - 1] == -1)
								map_cost[k - 1] = (byte) (currentDist + costToMove);
						}
					}
					final int currentRow = k / map.mapWidth;
					costToMove = 1;
					if (currentRow == 0) {
						if (map_cost[k + map.mapWidth] != -128) {
							Tile temp;
							if ((temp = (Tile) map.terrainByPos.get(new Integer(
									((k + map.mapWidth) % map.mapWidth)
											| ((k + map.mapWidth) / map.mapWidth) << 8))) != null)
								costToMove = temp.layers;
							if (map_cost[k + map.mapWidth] > currentDist
									+ costToMove || map_cost[k + map.mapWidth] == -1)
								map_cost[k + map.mapWidth] = (byte) (currentDist + costToMove);
						}
					} else if (currentRow == map.mapHeight - 1) {
						if (map_cost[k - map.mapWidth] != -128) {
							Tile temp;
							if ((temp = (Tile) map.terrainByPos.get(new Integer(
									((k - map.mapWidth) % map.mapWidth)
											| ((k - map.mapWidth) / map.mapWidth) << 8))) != null)
								costToMove = temp.layers;
							if (map_cost[k - map.mapWidth] > currentDist + costToMove
									|| map_cost[k - map.mapWidth] == -1)
								map_cost[k - map.mapWidth] = (byte) (currentDist + costToMove);
						}
					} else {
						if (map_cost[k + map.mapWidth] != -128) {
							Tile temp;
							if ((temp = (Tile) map.terrainByPos.get(new Integer(
									((k + map.mapWidth) % map.mapWidth)
											| ((k + map.mapWidth) / map.mapWidth) << 8))) != null)
								costToMove = temp.layers;
							if (map_cost[k + map.mapWidth] > currentDist
									+ costToMove || map_cost[k + map.mapWidth] == -1)
								map_cost[k + map.mapWidth] = (byte) (currentDist + costToMove);
						}
						costToMove = 1;
						if (map_cost[k - map.mapWidth] != -128) {
							Tile temp;
							if ((temp = (Tile) map.terrainByPos.get(new Integer(
									((k - map.mapWidth) % map.mapWidth)
											| ((k - map.mapWidth) / map.mapWidth) << 8))) != null)
								costToMove = temp.layers;
							if (map_cost[k - map.mapWidth] > currentDist + costToMove
									|| map_cost[k - map.mapWidth] == -1)
								map_cost[k - map.mapWidth] = (byte) (currentDist + costToMove);
						}
					}
				}
		return map_cost;
	}

	/**
	 * Picks the AI route. First it finds the shortest path, by entry count, to any sideBUnits
	 * unit's cell, which also sets bestTarget; then each marker in map.turnPlayers may replace it.
	 * Paths use the unit's reachMap, so computeReachMap must have run. An exception ends the
	 * search and returns the best path found so far.
	 */
	public final int[] findPathTo(final GameUnit unit) {
		int[] temp = null;
		int minMovePoints = Integer.MAX_VALUE;
		int[] shortestPath = null;
		bestTarget = null;
		final Enumeration enums = map.sideBUnits.elements();
		try {
			while (enums.hasMoreElements()) {
				GameUnit target;
				if ((temp = findPathCells(unit, (target = (GameUnit) enums
						.nextElement()).col, target.row)) != null
						&& temp.length < minMovePoints) {
					minMovePoints = temp.length;
					shortestPath = temp;
					bestTarget = target;
				}
			}
			byte capturePointIndex = 0;
			byte captureToVisitIndex = -1;
			for (Enumeration enums1 = map.turnPlayers.elements(); enums1
					.hasMoreElements();) {
				final Marker capturePoint = (Marker) enums1.nextElement();
				byte colOfCapturePoint = capturePoint.getCellX();
				byte rowOfCapturePoint = capturePoint.getCellY();
				// A unit already on a marker drops its path and sets the bar to -1, so no later
				// path can beat it; that marker's entry becomes -1 and null is returned.
				if (colOfCapturePoint == unit.col
						&& rowOfCapturePoint == unit.row) {
					captureToVisitIndex = capturePointIndex;
					minMovePoints = -1;
					shortestPath = null;
				}
				// A marker path wins only if it is shorter than the current best and shorter than
				// that marker's entry in captureCounts.
				if ((temp = findPathCells(unit, colOfCapturePoint,
						rowOfCapturePoint)) != null
						&& temp.length < minMovePoints && captureCounts[capturePointIndex] > temp.length) {
					captureToVisitIndex = capturePointIndex;
					minMovePoints = temp.length;
					shortestPath = temp;
				}
				++capturePointIndex;
			}
			// The chosen marker's entry is overwritten with the chosen length, or -1.
			if (captureToVisitIndex != -1)
				captureCounts[captureToVisitIndex] = (byte) minMovePoints;
			return shortestPath;
		} catch (Exception e) {
		}
		return shortestPath;
	}

	/**
	 * The first-quadrant angle of the absolute values is mapped to the full circle from
	 * the signs of dx and dy. dx > 0 with dy > 0 gives 2π - a, and other sign pairs reflect around
	 * π. A zero dx or dy counts as non-positive.
	 */
	public static final int fixedAngle(final int dx, final int dy) {
		// For dx = dy = 1.0 the base is atan(1.0) = 51472, giving 411774 - 51472 = 360302; for dx
		// = -1.0 and dy = 1.0 it gives 51472 + 205887 = 257359.
		final int baseAngle = fixedAtan2(Math.abs(dx), Math.abs(dy));
		if (dx > 0) {
			if (dy > 0)
				return 411774 - baseAngle;
			return baseAngle;
		} else if (dy > 0)
			return baseAngle + 205887;
		else
			return 205887 - baseAngle;
	}

	/**
	 * Squares the 16.16 differences with fixedMul. A negative sum means the squares no longer fit
	 * in an int, and Integer.MAX_VALUE is returned instead. From (0, 0) to (3.0, 4.0) the sum is
	 * 25.0 (1638400), and fixedSqrt, starting at 13.0, settles near 5.0 (327680).
	 */
	public static final int fixedDistance(final int x1, final int y1,
			final int x2, final int y2) {
		final int q1 = fixedMul(x2 - x1, x2 - x1);
		final int q2 = fixedMul(y2 - y1, y2 - y1);
		if (q1 + q2 < 0) {
			return Integer.MAX_VALUE;
		}
		return fixedSqrt(q1 + q2);
	}

	/**
	 * Reads under the same lock setState takes, since two threads switch states.
	 */
	public static final byte getState() {
		synchronized (GameCanvas.lock) {
			return GameCanvas.state;
		}
	}

	// Returns how many units a mission lets the player deploy.
	static final byte maxUnitsFor(final byte mission) {
		switch (mission) {
		case 0:
			return 6;
		case 1:
			return 10;
		case 2:
			return 14;
		case 3:
			return 10;
		case 4:
			return 15;
		case 5:
			return 20;
		}
		// Missions outside 0 to 5 allow 5 units.
		return 5;
	}

	// Returns the display name of a mission.
	static final String missionName(final int mission) {
		if (tutorialMode)
			return LocalizedText.tutorialName.toUpperCase();
		switch (mission) {
		case 0:
			return LocalizedText.missionName0;
		case 1:
			return LocalizedText.missionName1;
		case 2:
			return LocalizedText.missionName2;
		case 3:
			return LocalizedText.missionName3;
		case 4:
			return LocalizedText.missionName4;
		case 5:
			return LocalizedText.missionName5;
		}
		// Mission numbers outside 0 to 5 give null.
		return null;
	}

	// Returns the next side B unit after the last focused one, optionally
	// skipping defending units; wraps around when the end is reached.
	private GameUnit nextUnitToFocus(final boolean checkDefending) {
		if (checkDefending && Renderer.cacheReady)
			return null;
		// Positions up to previousState are skipped. With previousState 2, positions 0 to 2 are
		// passed over and position 3 is the first candidate; if that unit is defending and
		// defending units are skipped, position 4 is tried next.
		byte activeCount = 0;
		for (final Enumeration enumeration = map.sideBUnits.elements(); enumeration
				.hasMoreElements();) {
			if (previousState >= activeCount) {
				++activeCount;
				enumeration.nextElement();
				continue;
			}
			final GameUnit activeUnit = (GameUnit) enumeration.nextElement();
			if (!checkDefending) {
				previousState = activeCount;
				return activeUnit;
			} else if (!activeUnit.defending) {
				previousState = activeCount;
				return activeUnit;
			} else {
				++activeCount;
			}
		}
		// At the end of the table the index resets to -1 and the scan repeats from position 0.
		previousState = -1;
		return nextUnitToFocus(checkDefending);
	}

	/**
	 * Walks back from the destination through a cost array from buildMoveCostMap and returns cell
	 * indexes with the destination last. The array length equals the destination's cost. Blocked
	 * or unreached destinations give null, and coordinates off the map throw. Example: three open
	 * steps east of the start cost 3 and give [step 1, step 2, destination], without the start
	 * cell.
	 */
	public final int[] buildPath(final byte[] map_cost,
			final byte destinationColumn, final byte destinationRow)
			throws Exception {
		if (destinationColumn < 0 || destinationColumn >= map.mapWidth) {
			throw new Exception(
					new StringBuffer().append("illegal destinationColumn (")
							.append(destinationColumn).append(") value")
							.toString());
		}
		if (destinationRow < 0 || destinationRow >= map.mapHeight) {
			throw new Exception(
					new StringBuffer().append("illegal destinationRow(")
							.append(destinationRow).append(")  value")
							.toString());
		}
		final byte pointsNeeded;
		if ((pointsNeeded = map_cost[destinationColumn + destinationRow
				* map.mapWidth]) == -128 || pointsNeeded == -1) {
			return null;
		}
		final int[] pathBuffer = new int[pointsNeeded];
		pathBuffer[pointsNeeded - 1] = (destinationColumn + destinationRow
				* map.mapWidth);
		for (int point = pointsNeeded - 1; point > 0; point--) {
			final int currentCol = pathBuffer[point] % map.mapWidth;
			final int currentRow = pathBuffer[point] / map.mapWidth;
			boolean found = false;
			// Trying n from 0 upward picks the cheapest neighbour below the current cost. At a
			// cost-0 cell the loop does not run, found stays false, and the remaining earlier
			// entries repeat that cell.
			for (int n = 0; n < map_cost[pathBuffer[point]]; n++) {
				if (currentCol == 0) {
					if (map_cost[pathBuffer[point] + 1] == n) {
						pathBuffer[point - 1] = pathBuffer[point] + 1;
						found = true;
						break;
					}
				} else if (currentCol == map.mapWidth - 1) {
					if (map_cost[pathBuffer[point] - 1] == n) {
						pathBuffer[point - 1] = pathBuffer[point] - 1;
						found = true;
						break;
					}
				} else {
					if (map_cost[pathBuffer[point] + 1] == n) {
						pathBuffer[point - 1] = pathBuffer[point] + 1;
						found = true;
						break;
					}
					if (map_cost[pathBuffer[point] - 1] == n) {
						pathBuffer[point - 1] = pathBuffer[point] - 1;
						found = true;
						break;
					}
				}
				if (currentRow == 0) {
					if (map_cost[pathBuffer[point] + map.mapWidth] == n) {
						pathBuffer[point - 1] = pathBuffer[point]
								+ map.mapWidth;
						found = true;
						break;
					}
				} else if (currentRow == map.mapHeight - 1) {
					if (map_cost[pathBuffer[point] - map.mapWidth] == n) {
						pathBuffer[point - 1] = pathBuffer[point]
								- map.mapWidth;
						found = true;
						break;
					}
				} else {
					if (map_cost[pathBuffer[point] + map.mapWidth] == n) {
						pathBuffer[point - 1] = pathBuffer[point]
								+ map.mapWidth;
						found = true;
						break;
					}
					if (map_cost[pathBuffer[point] - map.mapWidth] == n) {
						pathBuffer[point - 1] = pathBuffer[point]
								- map.mapWidth;
						found = true;
						break;
					}
				}
			}
			if (!found) {
				pathBuffer[point - 1] = pathBuffer[point];
			}
		}
		return pathBuffer;
	}

	/**
	 * If the destination cell has neither terrain nor a unit, the path goes straight to it; a side
	 * B unit there gives null. Otherwise the cells (col - 1, row - 1), (col - 1, row), (col, row -
	 * 1) and (col, row) are tried in that order, and the path goes to the first empty one.
	 */
	private int[] findPathCells(final GameUnit unit,
			final byte destinationColumn, final byte destinationRow)
			throws Exception {
		if (map.getTerrain(destinationColumn, destinationRow) == null
				&& map.getUnit(destinationColumn, destinationRow) == null) {
			return buildPath(unit.reachMap, destinationColumn, destinationRow);
		}
		if (map.getUnitOnSideB(destinationColumn, destinationRow) != null) {
			return null;
		}
		for (byte col = (byte) (destinationColumn - 1); col < destinationColumn + 1; col++) {
			for (byte row = (byte) (destinationRow - 1); row < destinationRow + 1; row++) {
				if (col >= 0 && col <= map.mapWidth && row >= 0
						&& row <= map.mapHeight
						&& map.getTerrain(col, row) == null
						&& map.getUnit(col, row) == null) {
					return buildPath(unit.reachMap, col, row);
				}
			}
		}
		return null;
	}

	// Returns value * num / den, computed in 16.16 fixed point.
	public static final int fixedMulDiv(final int value, final int num,
			final int den) {
		// This computes value * num / den through 16.16 arithmetic. For example, fixedMulDiv(100, 3, 4)
		// is 1.0 * 0.75 * 100 = 75. intToFixed shifts left by 16, so value, num and den must stay
		// below 32768. den = 0 makes fixedDiv return MAX_VALUE.
		final int ratio = fixedDiv(intToFixed(num), intToFixed(den));
		final int scaled = fixedMul(intToFixed(value), ratio);
		return fixedToInt(scaled);
	}

	/**
	 * Unlike random, the sign of nextInt is kept, so results run from -(upper - 1) to upper - 1.
	 */
	public final int randomBelow(final int upper) {
		return random.nextInt() % upper;
	}

	/**
	 * Six-byte header per mission. Tutorial mode returns its own header whatever the index, which
	 * startMission relies on when it passes -99; unknown indexes give null.
	 */
	static final byte[] mapHeaderFor(final byte missionIndex) {
		final byte[] header;
		if (tutorialMode) {
			header = new byte[] {
				1, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0
			};
			return header;
		}
		switch (missionIndex) {
		case 0:
			header = new byte[] {
				3, (byte) 1, (byte) 1, (byte) 1, (byte) 0, (byte) 0
			};
			return header;
		case 1:
			header = new byte[] {
				2, (byte) 1, (byte) 1, (byte) 1, (byte) 2, (byte) 3
			};
			return header;
		case 2:
			header = new byte[] {
				2, (byte) 2, (byte) 2, (byte) 2, (byte) 3, (byte) 3
			};
			return header;
		case 3:
			header = new byte[] {
				3, (byte) 2, (byte) 2, (byte) 1, (byte) 1, (byte) 1
			};
			return header;
		case 4:
			header = new byte[] {
				2, (byte) 2, (byte) 2, (byte) 2, (byte) 3, (byte) 4
			};
			return header;
		case 5:
			header = new byte[] {
				4, (byte) 3, (byte) 2, (byte) 3, (byte) 4, (byte) 4
			};
			return header;
		}
		return null;
	}

	/**
	 * Hard mode doubles score in place before grading, so the value tick's teardown copies into
	 * Menus.score afterwards is the doubled one. Example: 35 in hard mode becomes 70, which lands
	 * in the second tier (above 60). Each tier has one text per side.
	 */
	static final String moraleText() {
		if (hardMode == 1)
			score <<= 1;
		if (score > 80) {
			if (side == SIDE_ONE)
				return LocalizedText.moraleTopA;
			return LocalizedText.moraleTopB;
		} else if (score > 60) {
			if (side == SIDE_ONE)
				return LocalizedText.moraleHighA;
			return LocalizedText.moraleHighB;
		} else if (score > 40) {
			if (side == SIDE_ONE)
				return LocalizedText.moraleMidA;
			return LocalizedText.moraleMidB;
		} else if (score > 20) {
			if (side == SIDE_ONE)
				return LocalizedText.moraleLowA;
			return LocalizedText.moraleLowB;
		} else {
			if (side == SIDE_ONE)
				return LocalizedText.moraleWorstA;
			return LocalizedText.moraleWorstB;
		}
	}

	/**
	 * Handles the first side A unit that is neither defending nor at zero health, then returns
	 * true; tick calls it again through aiStep every frame and ends the AI phase when it returns
	 * false. Order of preference: attack an adjacent target; in hard mode, move within range of
	 * the best target and attack; follow findPathTo's path; in hard mode, face bestTarget;
	 * otherwise stop.
	 */
	public final boolean runAiTurn() {
		try {
			if (tutorialMode)
				return false;
			final Enumeration i = map.sideAUnits.elements();
			// Cleared on each call so a hard-mode choice made earlier is not reused.
			pathCandidates = null;
			while (i.hasMoreElements()) {
				final GameUnit gameUnit = (GameUnit) i.nextElement();
				if (gameUnit.defending || gameUnit.health <= 0)
					continue;
				currentUnit = gameUnit;
				// reachMap and adjacentUnits are rebuilt for this unit before any targets or paths
				// are read.
				gameUnit.computeReachMap();
				gameUnit.findAdjacentUnits();
				if (gameUnit.adjacentUnits.size() > 0) {
					final GameUnit selectedTarget = findBestTarget(gameUnit,
							gameUnit.adjacentUnits);
					if (selectedTarget != null) {
						attackUnit(gameUnit, (Tile) selectedTarget);
						return true;
					}
				}
				byte m = 0;
				// Hard mode takes the side B unit with the highest hitChance among those with
				// range tiles, keeping that unit's tile list.
				if (hardMode == 1) {
					if (gameUnit.canMove()) {
						for (final Enumeration j = map.sideBUnits.elements(); j
								.hasMoreElements();) {
							final GameUnit targetCandidate = (GameUnit) j
									.nextElement();
							final Vector targetCandidates = map.rangeTiles(
									gameUnit, targetCandidate);
							if (targetCandidates.size() > 0) {
								final byte n = view
										.hitChance(gameUnit, targetCandidate);
								if (m < n) {
									m = n;
									bestTarget = targetCandidate;
									pathCandidates = targetCandidates;
								}
							}
						}
						if (pathCandidates != null
								&& pathCandidates.size() > 0) {
							final byte[] moveTarget = (byte[]) pathCandidates
									.elementAt(0);
							// Attackable tiles are recomputed from the chosen cell and
							// pendingRefresh is set, so attackUnit walks the path before striking,
							// as prepareMove arranges for the player. The Tile cast selects that
							// overload.
							gameUnit.adjacentUnits = map.getAttackableTiles(
									gameUnit, moveTarget[0], moveTarget[1],
									true);
							gameUnit.pendingRefresh = true;
							gameUnit.extendPath(moveTarget[0], moveTarget[1]);
							attackUnit(gameUnit, (Tile) bestTarget);
							return true;
						}
					}
				}
				int[] bb = null;
				byte movec = 0;
				byte mover = 0;
				if ((bb = findPathTo(gameUnit)) != null) {
					// The path is cut at the first cell whose cost exceeds moveRange and the unit
					// stops on the cell before it. If no cut happens, it goes to the path's end.
					movec = (byte) (bb[bb.length - 1] % map.mapWidth);
					mover = (byte) (bb[bb.length - 1] / map.mapWidth);
					// Example: with path costs 1, 2, 4 and 5 and moveRange 3, the cut falls at the
					// third entry and the unit stops on the second.
					for (int ok = 0; ok < bb.length; ok++) {
						if (gameUnit.reachMap[bb[ok]] > gameUnit.moveRange) {
							if (ok != 0) {
								movec = (byte) (bb[ok - 1] % map.mapWidth);
								mover = (byte) (bb[ok - 1] / map.mapWidth);
							}
							break;
						}
					}

				}
				gameUnit.extendPath(movec, mover);
				if (gameUnit.movePath != null) {
					moveUnitOnly(gameUnit);
					return true;
				}
				if (bestTarget != null && hardMode == 1) {
					faceTowardTarget(gameUnit);
					return true;
				}
				stopUnit(gameUnit);
				return true;
			}
		} catch (Exception exc) {
			// An exception ends the AI phase as if no unit were left.
			return false;
		}
		return false;
	}

	/**
	 * MIDP calls this when the canvas leaves the screen. While hideMode is 3, or in state 6 or 16,
	 * nothing happens; otherwise the game is suspended, music stops, and a repaint is forced at
	 * once so the resume screen is drawn.
	 */
	protected final void hideNotify() {
		final byte currentState = getState();
		if (hideMode == 3)
			return;
		if (currentState == 6)
			return;

		if (currentState == 16)
			return;

		suspended = true;
		soundPlayer.stopMusic();
		this.repaint();
		this.serviceRepaints();
	}

	/**
	 * Replaces the menu's action set. It clears all nine flags, sets the given ones plus 5, which
	 * handleTurnKey treats as cancel, selects the default entry and enters state 2. unlockCount
	 * assumes the list has no duplicates and no 5. Example: {4, 8} sets 4, 5 and 8, gives a count
	 * of 3, and selects 8.
	 */
	private void setUnlocked(final byte[] flags) {
		for (int i = 0; i < 9; i++) {
			unlocked[i] = false;
		}

		for (int i = 0; i < flags.length; i++) {
			unlocked[flags[i]] = true;
		}
		unlocked[5] = true;
		unlockCount = (byte) (flags.length + 1);
		updateStateFromFlags();
		this.setState((byte) 2);
	}

	// Shows the out-of-memory notice; the right soft key then quits.
	public final void showDefeat() {
		Menus.setText(LocalizedText.memoryErrorText, Menus.textX, 0, Menus.contentWidth,
				Menus.screenHeight, true);
		Menus.leftLabel = null;
		Menus.titleText = LocalizedText.memoryErrorTitle;
		// State 16 draws the pause screen and ignores every key except -7.
		this.setState((byte) 16);
	}

	/**
	 * Only values from -32768 to 32767 survive the shift.
	 */
	public static final int intToFixed(final int value) {
		return value << 16;
	}

	// Main input handler. Branches on state to delegate to the
	// appropriate handle*Key method.
	protected final void keyPressed(final int keyCode) {
		try {
			// While suspended, only -5, 53 or -6 resume play, and the key that resumes is
			// consumed.
			if (suspended) {
				if (keyCode != -5 && keyCode != 53 && keyCode != -6)
					return;
				suspended = false;
				return;
			}
			// An open dialog takes every key.
			if (Menus.dialogVisible) {
				Menus.dialogKey(keyCode);
				return;
			}
			if (getState() == 15)
				return;
			// Pound (35) toggles help except in states 4, 5, 6 and 7; while help is open, other
			// keys are dropped.
			if (keyCode == 35 && getState() != 5 && getState() != 6 && getState() != 7 && getState()
					 != 4) {
				toggleHelp();
				return;
			}
			if (helpOpen)
				return;
			switch (getState()) {
			case 0:
				handleMapKey(keyCode);
				break;
			case 1:
				handleMoveKey(keyCode);
				break;
			case 2:
				handleTurnKey(keyCode);
				break;
			case 3:
				handleTargetKey(keyCode);
				break;
			case 5:
			case 6:
				if (activeScreen != null) {
					activeScreen.handleKey(keyCode);
				}
				break;
			case 11:
				handleSelectTargetKey(keyCode);
				break;
			case 12:
				handleAttackKey(keyCode);
				break;
			case 13:
				handleConfirmKey(keyCode);
				break;
			case 16:
				if (keyCode == -7)
					stopGame();
				return;
			}
			// Remembered for handleHeldKey; state 16 returns before this, so it never repeats.
			recordKey(keyCode);
		} catch (final OutOfMemoryError error) {
			showDefeat();
			return;
		} catch (Throwable t) {
		}
	}

	protected final void keyReleased(final int keyCode) {
		// Releasing any key stops the repeat, whichever key was held.
		pointerHeld = false;
	}

	// Runs while a key is held past keyRepeatMs. Replays the last
	// cursor-movement key.
	protected final void handleHeldKey() {
		// Resetting the time makes the next repeat wait another keyRepeatMs, so a held key fires
		// every 500 ms.
		lastKeyTime = System.currentTimeMillis();
		// Only the direction codes, -1 to -4 and the 2, 4, 6 and 8 keys, repeat.
		if (lastKey != -1 && lastKey != -2 && lastKey != -3 && lastKey != -4
				&& lastKey != 50 && lastKey != 56 && lastKey != 52
				&& lastKey != 54)
			return;
		switch (getState()) {
		case 0:
		case 1:
		case 3:
		case 12:
			// States 1, 3 and 12 also go through handleMapKey, whose handleSoftKeys step scrolls
			// and returns before anything else.
			handleMapKey(lastKey);
			return;
		case 5:
			if (activeScreen != null) {
				activeScreen.handleKey(lastKey);
			}
			break;
		}
	}

	/**
	 * Action menu keys: 4 and 6 (or -3 and -4) step through enabled entries, -7 cancels, -6
	 * pauses, and fire runs the entry at actionIndex. Entries: 0 move, 1 attack the cursor tile, 2
	 * set up a move-then-attack, 3 attack the unit at the cursor, 4 stop, 5 cancel, 6 aim an
	 * airstrike, 7 recover, 8 choose an ambush direction.
	 */
	private void handleTurnKey(final int keyCode) {
		if (keyCode == -3 || keyCode == 52) {
			selectPrevFlag();
			return;
		}
		if (keyCode == -4 || keyCode == 54) {
			selectNextFlag();
			return;
		}
		if (keyCode == -7) {
			cancelSelection();
			return;
		}
		if (keyCode == -5 || keyCode == 53) {
			view.clearMessage();
			switch (actionIndex) {
			case 0:
				moveUnitOnly(selectedUnit);
				break;
			case 1:
				attackUnit(selectedUnit, view.currentTile());
				break;
			// Airstrike aiming sets awaitingTarget and goes to state 11 for the pattern choice.
			case 6:
				awaitingTarget = true;
				this.setState((byte) 11);
				view.showMessage(LocalizedText.directionPrompt, 3L);
				break;
			case 2:
				prepareMove(selectedUnit);
				break;
			case 4:
				stopUnit(selectedUnit);
				break;
			case 3:
				attackUnit(selectedUnit, view.unitAtCursor());
				break;
			case 5:
				cancelSelection();
				break;
			case 7:
				recoverUnit(selectedUnit);
				break;
			case 8:
				previewAmbush();
				break;
			}
		} else if (keyCode == -6)
			showPauseMenu(true);
	}

	/**
	 * Map keys: directions scroll, fire selects, -7 ends the turn, -6 pauses, and star (42) jumps
	 * to the next unit.
	 */
	private void handleMapKey(final int keyCode) {
		if (handleSoftKeys(keyCode))
			return;
		if (keyCode == -7) {
			// Without Renderer.cacheReady the player is asked to confirm; with it, the turn ends
			// at once.
			if (!Renderer.cacheReady) {
				confirmQuit = true;
				Menus.showQuestion(
						new StringBuffer().append(LocalizedText.endTurnQuestion).append("?")
								.toString(), LocalizedText.endTurnHint, false);
			} else {
				advanceTurn();
			}
			return;
		}
		if (keyCode == 53 || keyCode == -5) {
			// Fire on a free unit selects it, and a defending unit only gives a message. On an
			// empty cell with airstrike charges left, the menu opens with airstrike (6) and
			// cancel; otherwise a terrain object at the cursor may be changed.
			selectedUnit = view.cursorUnit();
			lastSelected = selectedUnit;
			if (selectedUnit != null) {
				// A free unit gets fresh reach and adjacency data and the fog is recomputed before
				// state 1 asks for a destination.
				if (!selectedUnit.defending) {
					selectedUnit.computeReachMap();
					selectedUnit.findAdjacentUnits();
					map.clearFog();
					if (selectedUnit.canMove()) {
						map.updateVisibility(selectedUnit);
					}
					this.setState((byte) 1);
					view.showMessage(LocalizedText.unitSelectedText, 2L);
				} else {
					selectedUnit = null;
					view.showMessage(LocalizedText.unitDoneText, 2L);
				}
			} else if (map.airstrikeCharges > 0)
				setUnlocked(new byte[]{6});
			else {
				Tile tile;
				// A kind-4 terrain object becomes kind 1 and takes buildingStrips[1] as its image;
				// markDirty forces the redraw.
				if ((tile = map.getTerrain(view.cellX,
						view.cellY)) != null && tile.kind == 4) {
					view.showMessage("MOO!", 1L);
					tile.kind = 1;
					tile.image = buildingStrips[1];
					view.markDirty();
					return;
				}
			}
		}
		if (keyCode == -6)
			showPauseMenu(true);
		else if (keyCode == 42)
			focusNextUnit(true);
	}

	/**
	 * Deployment keys in state 12: fire picks up a unit or drops the held one, and -7 with nothing
	 * held starts play through returnToMap.
	 */
	private void handleAttackKey(final int keyCode) {
		if (handleSoftKeys(keyCode))
			return;
		if (keyCode == -7 && pendingUnit == null)
			returnToMap();
		if (keyCode == -6) {
			showPauseMenu(true);
			return;

		}
		if (keyCode == 42) {
			focusNextUnit(true);
			return;

		}
		if (keyCode == 53 || keyCode == -5) {
			final GameUnit cursorUnit = view.cursorUnit();
			// A held unit can land only on a deploy-zone cell; elsewhere fire does nothing and the
			// unit stays held.
			if (pendingUnit != null) {
				if (hasSpecialTile(view.cellX, view.cellY)) {
					// Swap: the unit at the cursor is rebuilt at the held unit's old cell, and the
					// held unit is rebuilt at the cursor. Both are new GameUnit objects made from
					// kind and team, and the old ones release their images.
					if (cursorUnit != null) {
						final GameUnit oldCursor = new GameUnit(
								pendingUnit.col, pendingUnit.row,
								cursorUnit.kind,
								cursorUnit.team, map.mapWidth);
						map.sideBUnits.remove(new Integer(view.cellX
								| view.cellY << 8));
						cursorUnit.releaseImage();
						map.sideBUnits.put(new Integer(oldCursor.col
								| oldCursor.row << 8), oldCursor);
						final GameUnit cursorPlayer = new GameUnit(
								view.cellX, view.cellY,
								pendingUnit.kind,
								pendingUnit.team, map.mapWidth);
						pendingUnit.releaseImage();
						pendingUnit = null;
						map.sideBUnits.put(new Integer(
								cursorPlayer.col | cursorPlayer.row << 8),
								cursorPlayer);
						view.showMessage(LocalizedText.swapText, 1L);
						view.refresh();
					} else {
						final GameUnit cursorPlayer = new GameUnit(
								view.cellX, view.cellY,
								pendingUnit.kind,
								pendingUnit.team, map.mapWidth);
						pendingUnit.releaseImage();
						pendingUnit = null;
						map.sideBUnits.put(new Integer(
								cursorPlayer.col | cursorPlayer.row << 8),
								cursorPlayer);
						view.showMessage(LocalizedText.placeText, 1L);
						view.refresh();
					}
				}
				return;
			}
			// Picking up removes the unit from sideBUnits at once; its col and row still name the
			// cell it came from, which a later swap uses.
			if (cursorUnit != null) {
				view.showMessage(LocalizedText.pickUpText, -1L);
				pendingUnit = cursorUnit;
				map.sideBUnits.remove(new Integer(cursorUnit.col
						| cursorUnit.row << 8));
			}
		}
	}

	/**
	 * State 11 serves two flows. While an airstrike is aimed, 2 and 8 (or -1 and -2) pick pattern
	 * 0, 4 and 6 pick pattern 1, and fire goes to state 13. Otherwise 2 sets facing 0, 6 facing 1,
	 * 8 facing 2 and 4 facing 3, the numbering faceTowardTarget uses for smaller rows, larger
	 * columns, larger rows and smaller columns, and the ambush tiles are redrawn.
	 */
	private void handleSelectTargetKey(final int keyCode) {
		if (keyCode == -1 || keyCode == 50) {
			if (awaitingTarget) {
				choice = 0;
			} else {
				selectedUnit.facing = 0;
				selectedUnit.cancelAmbush();
				selectedUnit.showAmbushTiles(selectedUnit.facing);
			}
		} else if (keyCode == -2 || keyCode == 56) {
			if (awaitingTarget) {
				choice = 0;
			} else {
				selectedUnit.facing = 2;
				selectedUnit.cancelAmbush();
				selectedUnit.showAmbushTiles(selectedUnit.facing);
			}
		} else if (keyCode == -3 || keyCode == 52) {
			if (awaitingTarget) {
				choice = 1;
			} else {

				selectedUnit.facing = 3;
				selectedUnit.cancelAmbush();
				selectedUnit.showAmbushTiles(selectedUnit.facing);
			}
		} else if (keyCode == -4 || keyCode == 54) {
			if (awaitingTarget) {
				choice = 1;
			} else {

				selectedUnit.facing = 1;
				selectedUnit.cancelAmbush();
				selectedUnit.showAmbushTiles(selectedUnit.facing);
			}
		}
		// For a unit, fire sets the ambush only when actionIndex is 8; either way reset and
		// beginTurn end the unit's action.
		if (keyCode == -5 || keyCode == 53) {
			if (awaitingTarget) {
				this.setState((byte) 13);
				view.showMessage(LocalizedText.targetPrompt, 3L);
			} else {
				if (actionIndex == 8) {
					selectedUnit.cancelAmbush();
					selectedUnit.setAmbush(selectedUnit.facing);
					view.showMessage(LocalizedText.ambushSetText, 2L);
				}
				selectedUnit.reset();
				selectedUnit.beginTurn();
				selectedUnit = null;

				this.setState((byte) 0);
			}
		}
		// -7 returns to state 0 in both flows; for a unit it also drops the ambush tiles.
		if (keyCode == -7) {
			if (!awaitingTarget) {
				this.setState((byte) 0);
				selectedUnit.ambushTiles = null;
				selectedUnit.reset();
				selectedUnit = null;
				view.showMessage(LocalizedText.actionCancelledText, 2L);
			} else {
				awaitingTarget = false;
				this.setState((byte) 0);
				view.showMessage(LocalizedText.strikeCancelledText, 2L);
				return;
			}
		} else if (keyCode == -6)
			showPauseMenu(true);
	}

	/**
	 * Handles the direction keys: 2 and 8 (or -1 and -2) scroll vertically, and 4 and 6 (or -3 and
	 * -4) scroll horizontally. It returns true so callers stop there.
	 */
	private boolean handleSoftKeys(final int keyCode) {
		if (keyCode == 50 || keyCode == -1) {
			view.scrollVertical(false);
			return true;
		}
		if (keyCode == 56 || keyCode == -2) {
			view.scrollVertical(true);
			return true;
		}
		if (keyCode == 52 || keyCode == -3) {
			view.scrollHorizontal(false);
			return true;
		}
		if (keyCode == 54 || keyCode == -4) {
			view.scrollHorizontal(true);
			return true;
		}
		return false;

	}

	/**
	 * State 13 confirms the strike: fire opens the menu with entry 1, and the Tile overload of
	 * attackUnit sends that to callAirstrike while awaitingTarget is set. -7 abandons the strike.
	 */
	private void handleConfirmKey(final int keyCode) {
		if (handleSoftKeys(keyCode))
			return;
		if (keyCode == -6)
			showPauseMenu(true);
		else {
			if (keyCode == 53 || keyCode == -5) {
				setUnlocked(new byte[] {
					1
				});
				view.showMessage(LocalizedText.actionPrompt, 2L);

			}
			if (keyCode == -7) {

				awaitingTarget = false;
				this.setState((byte) 0);
				view.showMessage(LocalizedText.strikeCancelledText, 2L);
			}
		}
	}

	/**
	 * State 3, entered through prepareMove: fire on an enemy listed in selectedUnit.adjacentUnits
	 * opens the menu with entry 1. prepareMove set pendingRefresh, which the Tile overload of
	 * attackUnit uses to walk the path before striking.
	 */
	private void handleTargetKey(final int keyCode) {
		if (handleSoftKeys(keyCode))
			return;
		if (keyCode == -5 || keyCode == 53) {
			GameUnit enemy;
			if ((enemy = view.unitAtCursor()) == null) {
				view.showMessage(LocalizedText.noTargetText, 2L);
				return;

			}
			if (selectedUnit.adjacentUnits.contains(enemy)) {
				setUnlocked(new byte[]{1});
				view.showMessage(LocalizedText.actionPrompt, 2L);
			} else
				view.showMessage(LocalizedText.outOfRangeText, 2L);
		}
		if (keyCode == -7)
			cancelSelection();
		else {
			if (keyCode == -6) {
				showPauseMenu(true);
				return;

			}
		}
	}

	/**
	 * State 1: fire at the cursor decides which menu to offer.
	 */
	private void handleMoveKey(final int keyCode) {
		if (handleSoftKeys(keyCode))
			return;
		if (keyCode == 53 || keyCode == -5) {
			lastMoveCol = view.cellX;
			lastMoveRow = view.cellY;
			selectedUnit.extendPath(lastMoveCol, lastMoveRow);
			if (selectedUnit.movePath != null) {
				// setUnlocked has to come first, because markUnlocked only acts in state 2, which
				// setUnlocked enters.
				setUnlocked(new byte[]{0});
				// From the end point, check whether an attack is possible.
				if (selectedUnit.canMove()) {
					attackTiles = map.getAttackableTiles(
							selectedUnit, lastMoveCol, lastMoveRow, true);
					if (attackTiles != null
							&& attackTiles.size() != 0)
						markUnlocked((byte) 2);
				}
				view.showMessage(LocalizedText.actionPrompt, 2L);
			} else if (selectedUnit.col == lastMoveCol
					&& selectedUnit.row == lastMoveRow) {
				// Firing on the unit's own cell offers stop (4) and ambush (8), plus recover (7)
				// when canRecover allows it.
				setUnlocked(new byte[]{4, 8});
				if (selectedUnit.canRecover())
					markUnlocked((byte) 7);
				view.showMessage(LocalizedText.actionPrompt, 2L);
			} else if (map.getUnitOnSideB(lastMoveCol,
					lastMoveRow) != null) {
				view.showMessage(LocalizedText.tileOccupiedText, 2L);
			} else {
				// Otherwise the cursor must match one of the unit's adjacent targets: infantry
				// allows entries 1 and 3, while other units and non-unit tiles allow only 1.
				for (int i = 0; i < selectedUnit.adjacentUnits.size(); i++) {
					Tile attackingTile;
					final byte tileCol = (attackingTile = (Tile) selectedUnit.adjacentUnits
							.elementAt(i)).col;
					final byte tileRow = attackingTile.row;
					if (attackingTile instanceof GameUnit) {
						final GameUnit g = (GameUnit) attackingTile;
						if (tileCol == lastMoveCol
								&& tileRow == lastMoveRow) {

							if (g.isInfantry()) {

								setUnlocked(new byte[] {
									1, 3
								});
							} else {

								setUnlocked(new byte[]{1});
							}
							view.showMessage(LocalizedText.actionPrompt, 2L);
							return;

						}
					} else if (tileCol == lastMoveCol
							&& tileRow == lastMoveRow) {

						setUnlocked(new byte[]{1});
						view.showMessage(LocalizedText.actionPrompt, 2L);
						return;

					}
				}
				view.showMessage(LocalizedText.outOfRangeText, 2L);
			}
		}
		if (keyCode == -7)
			cancelSelection();
		else if (keyCode == -6)
			showPauseMenu(true);
	}

	/**
	 * Loads 25 building and prop strips with markProgress after each. showMessage was given 25, so
	 * the 25th call ends the loading state and restores the previous one; adding or removing an
	 * image needs both counts changed together. Out of memory shows the memory notice, and any
	 * other failure returns false, which makes startMission return early.
	 */
	public final boolean loadMapImages() {
		if (mapImagesLoaded)
			return true;
		try {
			buildingStrips = new Image[25];
			showMessage(LocalizedText.loadingGraphicsText, (byte) 25);
			buildingStrips[0] = Mid.loadImage("/townhouseStrip.png");
			markProgress();
			buildingStrips[1] = Mid.loadImage("/cratermed.png");
			markProgress();
			buildingStrips[2] = Mid.loadImage("/treebig.png");
			markProgress();
			buildingStrips[3] = Mid.loadImage("/hedgebottom.png");
			markProgress();
			buildingStrips[4] = Mid.loadImage("/cowdead.png");
			markProgress();
			buildingStrips[5] = Mid.loadImage("/hedgetop.png");
			markProgress();
			buildingStrips[6] = Mid.loadImage("/treemany.png");
			markProgress();
			buildingStrips[7] = Mid.loadImage("/cafeStrip.png");
			markProgress();
			buildingStrips[8] = Mid.loadImage("/churchStrip1.png");
			markProgress();
			buildingStrips[9] = Mid.loadImage("/churchStrip2.png");
			markProgress();
			buildingStrips[10] = Mid.loadImage("/townhall1.png");
			markProgress();
			buildingStrips[11] = Mid.loadImage("/townhall2.png");
			markProgress();
			buildingStrips[12] = Mid.loadImage("/townhall3.png");
			markProgress();
			buildingStrips[13] = Mid.loadImage("/townhall4.png");
			markProgress();
			buildingStrips[14] = Mid.loadImage("/fountain.png");
			markProgress();
			buildingStrips[15] = Mid.loadImage("/hedgeleft.png");
			markProgress();
			buildingStrips[16] = Mid.loadImage("/townhouse2Strip.png");
			markProgress();
			buildingStrips[17] = Mid.loadImage("/factory1Strip.png");
			markProgress();
			buildingStrips[18] = Mid.loadImage("/factory2Strip.png");
			markProgress();
			buildingStrips[19] = Mid.loadImage("/aaStrip.png");
			markProgress();
			buildingStrips[20] = Mid.loadImage("/tankTraps.png");
			markProgress();
			buildingStrips[21] = Mid.loadImage("/pillboxStrip.png");
			markProgress();
			buildingStrips[22] = Mid.loadImage("/sandbag1.png");
			markProgress();
			buildingStrips[23] = Mid.loadImage("/sandbag2.png");
			markProgress();
			buildingStrips[24] = Mid.loadImage("/crateStrip.png");
			markProgress();
			mapImagesLoaded = true;
			return true;
		} catch (final OutOfMemoryError error) {
			showDefeat();
			return false;
		} catch (Throwable e) {
			return false;
		}
	}

	/**
	 * Same pattern with 25 images: 7 terrain tile sets, 6 cursor and overlay strips and 12 unit
	 * strips, each followed by markProgress. There is no early return here, so startMission's
	 * unitImagesLoaded check is what prevents a reload.
	 */
	public final boolean loadUnitImages() {
		try {

			showMessage(LocalizedText.loadingGraphicsText, (byte) 25);
			terrainTiles = new Image[7];
			terrainTiles[0] = Mid.loadImage("/baseTiles.png");
			markProgress();
			terrainTiles[1] = Mid.loadImage("/grassdirtTiles.png");
			markProgress();
			terrainTiles[2] = Mid.loadImage("/concdirtTiles.png");
			markProgress();
			terrainTiles[3] = Mid.loadImage("/waterTiles.png");
			markProgress();
			terrainTiles[4] = Mid.loadImage("/fieldgrassTiles.png");
			markProgress();
			terrainTiles[5] = Mid.loadImage("/watergrassTiles.png");
			markProgress();
			terrainTiles[6] = Mid.loadImage("/roadstrip.png");
			markProgress();
			cursorStrip = Mid.loadImage("/cursorStrip.png");
			markProgress();
			overlay = Mid.loadImage("/overlay.png");
			markProgress();
			attackOverlay = Mid.loadImage("/attackoverlay.png");
			markProgress();
			airstrikeStrip = Mid.loadImage("/airstrikeStrip.png");
			markProgress();
			moveAttackOverlay = Mid.loadImage("/moveattackoverlay.png");
			markProgress();
			objectiveStrip = Mid.loadImage("/objectivestrip.png");
			markProgress();
			animatedAmericanSoldier = Mid
					.loadImage("/animatedAmericanSoldier.png");
			markProgress();
			animatedGermanSoldier = Mid.loadImage("/animatedGermanSoldier.png");
			markProgress();
			animatedAmericanBazooka = Mid
					.loadImage("/animatedAmericanBazooka.png");
			markProgress();
			animatedGermanBazooka = Mid.loadImage("/animatedGermanBazooka.png");
			markProgress();
			animatedGermanMachineGun = Mid
					.loadImage("/animatedGermanMachineGun.png");
			markProgress();
			animatedGermanSniper = Mid.loadImage("/animatedGermanSniper.png");
			markProgress();
			animatedAmericanSniper = Mid
					.loadImage("/animatedAmericanSniper.png");
			markProgress();
			shermanStrip = Mid.loadImage("/shermanStrip.png");
			markProgress();
			panzerStrip = Mid.loadImage("/panzerStrip.png");
			markProgress();
			animatedAmericanMachineGun = Mid
					.loadImage("/animatedAmericanMachineGun.png");
			markProgress();
			stuartStrip = Mid.loadImage("/stuartStrip.png");
			markProgress();
			pumaStrip = Mid.loadImage("/pumaStrip.png");
			markProgress();

			unitImagesLoaded = true;
			return true;
		} catch (final OutOfMemoryError error) {
			showDefeat();
			return false;
		} catch (Throwable e) {
			return false;
		}

	}

	/**
	 * Score change for a unit type: 0 is worth 2, 1 and 3 are worth 3, 2 is worth 4, 4 is worth 8
	 * and 5 is worth 10; other types are worth 0. The amount is added when toPlayerA is true and
	 * subtracted otherwise. With showBonusText, the signed amount goes into the renderer's
	 * zoomLevel and msgLocked is set, which finishMoves turns into startFlash.
	 */
	static final void adjustScore(final byte type,
			final boolean toPlayerA, final boolean showBonusText) {
		int bonus = 0;
		switch (type) {
		case 0:
			bonus = 2;
			break;
		case 1:
		case 3:
			bonus = 3;
			break;
		case 2:
			bonus = 4;
			break;
		case 4:
			bonus = 8;
			break;
		case 5:
			bonus = 10;
			break;
		}
		if (toPlayerA) {
			score += bonus;
		} else {
			score -= bonus;
		}

		if (showBonusText) {
			if (toPlayerA) {
				Mid.game.view.zoomLevel = bonus;
			} else {
				Mid.game.view.zoomLevel = -bonus;
			}
			Mid.game.view.msgLocked = true;
		}
	}

	/**
	 * Draws by state: the resume screen while suspended, the loading screen in 10, menus in 5 and
	 * 6, the pause screen in 16, and otherwise a set of map layers per state. The status flash,
	 * help and dialog are drawn last so they sit on top.
	 */
	public final void paint(final Graphics g) {
		try {
			if (suspended) {
				g.setClip(0, 0, canvasWidth, canvasHeight);
				g.setColor(0, 0, 0);
				g.fillRect(0, 0, canvasWidth, canvasHeight);
				// Anchor 3 is HCENTER | VCENTER, centring the image on the point.
				g.drawImage(Menus.splashImage, canvasWidth >> 1,
						canvasHeight >> 1, 3);
				Menus.drawResumeDialog(g);
				Menus.drawFooterText(g, LocalizedText.pressKeyText, true);
				return;
			}
			// animationTick is true every fifth frame.
			frameCount++;
			if (frameCount % 5 == 0)
				animationTick = true;
			else
				animationTick = false;
			switch (getState()) {
			case 10:
				drawLoadingScreen(g);
				break;
			case 0:
				view.drawMap(g);
				view.drawUnits(g);
				view.drawOverlays(g);
				view.drawCursor(g);
				view.drawFog(g);
				view.drawSidebar(g);
				view.drawStatus(g);
				break;
			case 1:
				view.drawMap(g);
				view.drawUnits(g);
				view.drawOverlays(g);
				view.drawCursor(g);
				view.drawFog(g);
				view.drawSidebar(g);
				view.drawStatus(g);
				break;
			case 7:
				view.drawMap(g);
				view.drawUnits(g);
				break;
			case 14:
				// State 14 clears to black before drawing, then marks the strike for choice.
				g.setClip(0, 0, canvasWidth, canvasHeight);
				g.setColor(0, 0, 0);
				g.fillRect(0, 0, canvasWidth, canvasHeight);
				view.drawMap(g);
				view.drawUnits(g);
				view.drawCursorMarker(g, choice);
				break;
			case 2:
				view.drawMap(g);
				view.drawUnits(g);
				view.drawOverlays(g);
				view.drawCursor(g);
				view.drawSidebar(g);
				view.drawStatus(g);
				view.drawTargetLabel(g);
				if (awaitingTarget) {
					view.drawChoice(g, choice);
				}
				break;
			case 3:
				view.drawMap(g);
				view.drawUnits(g);
				view.drawOverlays(g);
				view.drawCursor(g);
				view.drawFog(g);
				view.drawSidebar(g);
				view.drawStatus(g);
				break;
			case 4:
				view.drawMap(g);
				view.drawUnits(g);
				view.drawProjectiles(g);
				view.drawMessage(g);
				break;
			case 12:
				view.drawMap(g);
				view.drawUnits(g);
				view.drawOverlays(g);
				view.drawMarkers(g);
				view.drawFog(g);
				view.drawMessage(g);
				view.drawLabel(g);
				g.setClip(0, 0, canvasWidth, canvasHeight);
				view.drawBottomPanel(g);
				view.drawStatusBar(g);
				break;
			case 8:
			case 9:
				view.drawMap(g);
				view.drawUnits(g);
				view.drawOverlays(g);
				break;
			case 5:
			case 6:
				if (activeScreen != null)
					activeScreen.paint(g);
				return;
			case 11:
				view.drawMap(g);
				view.drawUnits(g);
				view.drawOverlays(g);
				view.drawCursor(g);
				view.drawSidebar(g);
				view.drawStatus(g);
				view.drawActionIcon(g);
				if (awaitingTarget) {
					view.drawChoice(g, choice);
				}
				break;
			case 13:
				view.drawMap(g);
				view.drawUnits(g);
				view.drawOverlays(g);
				view.drawCursor(g);
				view.drawFog(g);
				view.drawChoice(g, choice);
				view.drawSidebar(g);
				view.drawStatus(g);
				break;
			case 15:
				g.setClip(0, 0, canvasWidth, canvasHeight);
				g.setColor(0, 0, 0);
				g.fillRect(0, 0, canvasWidth, canvasHeight);
				g.drawImage(Menus.splashImage, canvasWidth >> 1,
						canvasHeight >> 1, 3);
				Menus.drawFooterText(g, LocalizedText.pressKeyText, true);
				break;
			case 16:
				drawPauseScreen(g);
				return;
			}

			// States 5, 6 and 16 return before reaching these overlays.
			if (view != null && view.flashing)
				view.drawStatusLine(g);

			if (helpOpen && getState() != 15) {
				g.setClip(0, 0, canvasWidth, canvasHeight);
				g.setColor(0);
				g.fillRect(0, 0, canvasWidth, canvasHeight);
				g.drawImage(dialogImage, canvasWidth >> 1, canvasHeight >> 1,
						3);
				if (tutorialMode) {
					Mid.font.drawCentered(
							g,
							LocalizedText.tutorialName.toUpperCase(),
							canvasWidth >> 1,
							(canvasHeight >> 1) - (dialogImage.getHeight() >> 1)
									- Mid.font.height - 2);// top of
					// the image
				} else {

					Mid.font.drawCentered(g, missionName(missionIndex),
							canvasWidth >> 1, (canvasHeight >> 1)
									- (dialogImage.getHeight() >> 1)
									- Mid.font.height - 2);// top of
					// the image

				}
			}
			// Outside state 6 the dialog gets the press-key footer, and outside state 15 it also
			// gets the bottom panel.
			if (Menus.dialogVisible) {
				g.setClip(0, 0, canvasWidth, canvasHeight);
				Menus.drawDialog(g);
				if (getState() != 6) {
					if (getState() != 15) {
						view.drawBottomPanel(g);
					}
					Menus.drawFooterText(g, LocalizedText.pressKeyText, true);
				}
			}
		} catch (Throwable t) {
		}
	}

	/**
	 * Centres the text block vertically using Menus.measureText and labels the footer with
	 * exitLabel.
	 */
	private void drawPauseScreen(final Graphics g) {
		Menus.drawBackground(g);
		Menus.drawTextAt(g,
				(Menus.screenHeight >> 1) - (Menus.measureText() >> 1));
		Menus.drawFooterText(g, LocalizedText.exitLabel, false);
	}

	/**
	 * Uses one airstrike charge. Tiles around the cursor are collected for the chosen pattern
	 * before state 14 animates them.
	 */
	public final void callAirstrike() {
		map.airstrikeCharges--;
		awaitingTarget = false;
		map.collectTilesInRange(view.cellX, view.cellY, choice);
		map.setCursor(choice, view);
		this.setState((byte) 14);
	}

	/**
	 * Returns to state 0. An airstrike being aimed is dropped with its own message; otherwise the
	 * selected unit is refocused, reset and loses its planned path.
	 */
	private void cancelSelection() {
		this.setState((byte) 0);
		if (awaitingTarget) {
			awaitingTarget = false;
			view.showMessage(LocalizedText.strikeCancelledText, 2L);
			return;

		} else if (selectedUnit != null) {
			view.setFocus(selectedUnit);
			selectedUnit.reset();
			if (selectedUnit.movePath != null) {
				selectedUnit.movePath = null;
			}
			selectedUnit = null;
		}
		view.refresh();
		view.showMessage(LocalizedText.actionCancelledText, 2L);
	}

	/**
	 * Entry point for attacks from the menu and the AI. awaitingTarget is checked before the unit
	 * is touched, so the airstrike flow ends in callAirstrike. Otherwise a Frontier is made for
	 * the animation, the unit walks its path first if pendingRefresh is set, the attack goes to
	 * moveUnitTo for units or moveUnitToTarget for other tiles, and state 4 begins. Any Throwable
	 * abandons the attack silently.
	 */
	public final void attackUnit(final GameUnit unit, final Tile target) {
		try {

			view.clearMessage();

			if (awaitingTarget) {
				callAirstrike();
				return;
			}
			moveTask = new Frontier(unit);
			unit.cancelAmbush();
			if (unit.pendingRefresh) {
				unit.moveAlongPath();
				unit.notifyObservers();
			}
			if (target instanceof GameUnit) {
				moveUnitTo(unit, (GameUnit) target);
			} else {
				moveUnitToTarget(unit, target);
			}
			unit.beginTurn();
			unit.reset();
			beginMovePhase();
			selectedUnit = null;
		} catch (final Throwable e) {
			return;

		}
	}

	/**
	 * Recovers the unit and ends its action, returning to state 0 if it was the selected unit.
	 */
	public final void recoverUnit(final GameUnit unit) {
		unit.recover();
		if (unit == selectedUnit) {
			this.setState((byte) 0);
			selectedUnit = null;
		}
		unit.beginTurn();
		unit.reset();
	}

	/**
	 * Ends the unit's action without moving.
	 */
	public final void stopUnit(final GameUnit unit) {
		unit.beginTurn();
		unit.reset();
		if (unit == selectedUnit) {
			selectedUnit = null;
			this.setState((byte) 0);
		}
	}

	/**
	 * Move without attacking: the Frontier animates the path that moveAlongPath walks, the unit's
	 * action ends, and state 4 runs until the Frontier reports done.
	 */
	public final void moveUnitOnly(final GameUnit unit) {
		moveTask = new Frontier(unit);
		unit.cancelAmbush();
		unit.moveAlongPath();
		unit.notifyObservers();
		unit.beginTurn();
		unit.reset();
		beginMovePhase();
		selectedUnit = null;
	}

	/**
	 * First half of a move-then-attack: for the selected unit, state 3 asks for a target, and
	 * pendingRefresh makes the attack walk the path first. Attackable tiles come from the cursor
	 * cell, which handleTurnKey leaves at the chosen destination.
	 */
	public final void prepareMove(final GameUnit unit) {
		if (unit == selectedUnit) {
			this.setState((byte) 3);
			view.showMessage(LocalizedText.targetPrompt, 3L);
		}
		unit.pendingRefresh = true;
		unit.adjacentUnits = map.getAttackableTiles(selectedUnit, view.cellX,
				view.cellY, true);
	}

	/**
	 * Enters state 11 to choose a facing, showing ambush tiles for the current facing if there are
	 * none yet.
	 */
	private void previewAmbush() {
		DebugMidlet.logDebug("inside processGameUnitPreviewAmbush");
		this.setState((byte) 11);
		if (selectedUnit.ambushTiles == null) {
			selectedUnit.showAmbushTiles(selectedUnit.facing);
		}
		selectedUnit.reset();
		view.showMessage(LocalizedText.directionPrompt, 3L);
	}

	/**
	 * Chosen when both arguments are statically GameUnit: the attacker charges the target through
	 * chargeAt, its action ends, and the move phase starts. The airstrike and path steps of the
	 * Tile overload are skipped, which is why runAiTurn casts its target to Tile.
	 */
	public final void attackUnit(final GameUnit attacker, final GameUnit target) {
		moveTask = new Frontier(attacker);
		if (attacker == selectedUnit) {
			this.setState((byte) 0);
			selectedUnit = null;

		}
		attacker.chargeAt(target);
		attacker.beginTurn();
		attacker.reset();
		beginMovePhase();
	}

	/**
	 * Clears map.events, then attacks from the current cell when no path is pending, or otherwise
	 * from the path's last cell with the path length; that cell is decoded as index % mapWidth and
	 * index / mapWidth.
	 */
	public final void moveUnitTo(final GameUnit attacker, final GameUnit target) {
		map.events.removeAllElements();
		if (!attacker.pendingRefresh) {
			attacker.attackFromHere(target, (byte) 0);
		} else {
			attacker.fightAt(
					target,
					(byte) (attacker.movePath[attacker.movePath.length - 1] % map.mapWidth),
					(byte) (attacker.movePath[attacker.movePath.length - 1] / map.mapWidth),
					(byte) attacker.movePath.length);

		}
	}

	/**
	 * Same split for non-unit targets: 0 without a path, the path length with one.
	 */
	public final void moveUnitToTarget(final GameUnit attacker, final Tile target) {
		map.events.removeAllElements();
		if (!attacker.pendingRefresh) {
			attacker.attackEntity(target, (byte) 0);
		} else {
			attacker.attackEntity(target, (byte) attacker.movePath.length);

		}
	}

	/**
	 * Game loop at one tick per 40 ms, 25 per second. The deadline advances by 40 ms each tick,
	 * and when a tick overruns it the repaint is skipped so later ticks catch up. While suspended,
	 * the loop only repaints.
	 */
	public final void run() {
		frameDeadline = System.currentTimeMillis();
		do {
			if (suspended) {
				repaint();
				serviceRepaints();
			} else
				try {
					frameStart = System.currentTimeMillis();
					if (frameStart < frameDeadline)
						Thread.sleep(frameDeadline - frameStart);
					tick();
					frameDeadline += 40L;
					if (System.currentTimeMillis() <= frameDeadline) {
						if (view != null) {
							// The camera follows moveTask during the move animation and the cursor
							// otherwise.
							if (getState() != 4) {
								view.centerOnCursor();
							} else
								view.centerOnFrontier(moveTask);
						}
						repaint();
						serviceRepaints();
					}
					// A key held past keyRepeatMs repeats until it is released.
					if (pointerHeld
							&& System.currentTimeMillis() > lastKeyTime
									+ keyRepeatMs)
						handleHeldKey();
				} catch (final OutOfMemoryError error) {
					showDefeat();
				} catch (Throwable e1) {
					e1.printStackTrace();

				}
		} while (running);
		// Once running is cleared, music stops and the midlet is destroyed from this thread.
		soundPlayer.stopMusic();
		midlet.destroyApp(true);
	}

	/**
	 * Picks the default menu entry: 2, then 8, then 6 if enabled, otherwise the lowest set flag.
	 * Example: {0, 5} selects 0, and a later markUnlocked of 2 moves the selection to 2.
	 */
	private void updateStateFromFlags() {
		if (unlocked[2]) {
			actionIndex = 2;
			return;
		}
		if (unlocked[8]) {
			actionIndex = 8;
			return;
		}
		if (unlocked[6]) {
			actionIndex = 6;
			return;
		}
		for (int a = 0; a < unlocked.length; a++) {
			if (unlocked[a]) {
				actionIndex = (byte) a;
				return;
			}
		}
	}

	/**
	 * Steps to the next enabled entry, wrapping past 8 to 0 (i is set to -1, then incremented).
	 * The loop ends because setUnlocked always sets flag 5.
	 */
	private void selectNextFlag() {
		if (unlockCount > 1) {
			byte i = actionIndex;
			boolean notYetFound = true;
			while (notYetFound) {
				i++;
				if (i >= unlocked.length) {
					i = -1;
					notYetFound = true;
				} else if (unlocked[i]) {
					actionIndex = i;
					notYetFound = false;
				}
			}
		}
	}

	/**
	 * Steps back, wrapping from 0 to 8: i becomes 9 and is decremented before use.
	 */
	private void selectPrevFlag() {
		if (unlockCount > 1) {
			byte i = actionIndex;
			boolean notYetFound = true;
			while (notYetFound) {
				i--;
				if (i < 0) {
					i = (byte) unlocked.length;
					notYetFound = true;
				} else if (unlocked[i]) {
					actionIndex = i;
					notYetFound = false;
				}
			}
		}
	}

	/**
	 * Saves the state for applyReinforcement to restore, opens the reinforcement menu, and
	 * switches to state 5.
	 */
	public final void openReinforcements() {
		savedMode = getState();
		activeScreen.openReinforcements();
		this.setState((byte) 5);
	}

	/**
	 * Static and locked, so the key callbacks and the game thread see one value.
	 */
	public final static void setState(byte value) {
		synchronized (lock) {
			state = value;
		}
	}

	/**
	 * During the move animation, targetUnit follows the AI's currentUnit after an AI move and the
	 * player's lastSelected otherwise.
	 */
	private void selectActiveUnit() {
		try {
			if (previousScreen == 7)
				targetUnit = currentUnit;
			else
				targetUnit = lastSelected;
		} catch (Throwable t) {
		}
	}

	/**
	 * Starts the hold timer that run checks against keyRepeatMs.
	 */
	private void recordKey(final int key) {
		lastKeyTime = System.currentTimeMillis();
		lastKey = key;
		pointerHeld = true;
	}

	// Turns the AI unit toward bestTarget and ends its move; used by the
	// hard-mode AI when it neither moves nor attacks.
	private void faceTowardTarget(final GameUnit aiUnit) {
		final byte fromCol = aiUnit.col;
		final byte fromRow = aiUnit.row;
		final byte toCol = bestTarget.col;
		final byte toRow = bestTarget.row;
		byte newDirection;
		// The larger gap picks the axis, with rows on a tie. From (2, 5) toward (7, 3) the column
		// gap of 5 beats 2 and the target lies at a larger column, so the facing is 1.
		if (Math.abs(fromCol - toCol) > Math.abs(fromRow - toRow)) {
			if (fromCol > toCol) {
				newDirection = 3;
			} else {
				newDirection = 1;
			}
		} else if (fromRow > toRow) {
			newDirection = 0;
		} else {
			newDirection = 2;
		}
		aiUnit.setAmbush(newDirection);
		aiUnit.reset();
		aiUnit.beginTurn();
	}

	protected final void showNotify() {
		repaint();
		// The host notifies before the canvas is current; there is nothing to serve until it is.
		if (isShown())
			serviceRepaints();
	}

	/**
	 * Counts the day, saves the state to return to, and requests menu screen 10 in state 5.
	 */
	public final void openDayScreen() {
		dayCount++;

		savedMode = getState();
		Menus.requestScreen((byte) 10, false);
		this.setState((byte) 5);
	}

	/**
	 * Builds the menu screen at the fixed canvas size and starts the game thread that runs run.
	 */
	public final void startGame() {
		try {
			activeScreen = new MenuScreen(midlet, canvasWidth, canvasHeight, false);
		} catch (Exception e) {
			e.printStackTrace();
			stopGame();
		}
		gameThread = new Thread(this);
		running = true;
		gameThread.start();
	}

	// Starts the AI phase.
	public final void beginAiPhase() {
		// Side A units get endTurn first, and captureCounts gets one zero entry per marker.
		for (Enumeration i = map.sideAUnits.elements(); i.hasMoreElements();) {
			((GameUnit) i.nextElement()).endTurn();
		}
		captureCounts = new byte[Mid.game.map.turnPlayers.size()];

		this.setState((byte) 7);
		if (!tutorialMode) {
			view.showMessage(new StringBuffer().append(LocalizedText.aiPhaseLabel)
					.append(" ").append(LocalizedText.dayWord).toString(), 4L);
		}
	}

	// Full mission bootstrap.
	public final void startMission(final byte mission, final byte chosenSide,
			final byte[] extra) {
		try {
			Menus.gameMenuOpen = true;
			LocalizedText.sideOneLabels = new String[] {
				LocalizedText.sideOneLabel1,
				LocalizedText.sideOneLabel2,
				LocalizedText.sideOneLabel3,
				LocalizedText.sideOneLabel4,
				LocalizedText.sideOneLabel5,
				LocalizedText.sideOneLabel6,
				LocalizedText.sideOneLabel7,
				LocalizedText.sideOneLabel8,
				LocalizedText.sideOneLabel9,
				LocalizedText.sideOneLabel10
			};

			LocalizedText.sideTwoLabels = new String[] {
				LocalizedText.sideTwoLabel1,
				LocalizedText.sideTwoLabel2,
				LocalizedText.sideTwoLabel3,
				LocalizedText.sideTwoLabel4,
				LocalizedText.sideTwoLabel5,
				LocalizedText.sideTwoLabel6,
				LocalizedText.sideTwoLabel7,
				LocalizedText.sideTwoLabel8,
				LocalizedText.sideTwoLabel9,
				LocalizedText.sideTwoLabel10
			};

			// gameMode 0 and the tutorial both place the player on SIDE_ONE; only other modes use
			// chosenSide.
			if (gameMode == 0) {
				side = SIDE_ONE;
				otherSide = SIDE_TWO;
			} else if (tutorialMode) {
				side = SIDE_ONE;
				otherSide = SIDE_TWO;
			} else {

				side = chosenSide;
				if (side == SIDE_ONE) {
					otherSide = SIDE_TWO;
				} else {
					otherSide = SIDE_ONE;
				}
			}

			System.gc();
			Renderer.cacheReady = false;
			if (!baseLoaded) {
				Projectile.loadImages();
				baseLoaded = true;
			}
			if (!unitImagesLoaded) {
				if (!loadUnitImages()) {
					return;
				}
			}
			if (!mapImagesLoaded) {
				if (!loadMapImages()) {
					return;
				}
			}

			missionIndex = mission;
			selectedUnit = null;
			showMessage(LocalizedText.missionStartText, (byte) 2);

			view = new Renderer(this);
			markProgress();
			if (tutorialMode) {
				map = new GameMap("tutorial.dat", side, mapHeaderFor((byte)-99));
			} else
				map = new GameMap(new StringBuffer().append("CoH").append(mission)
						.append(".dat").toString(), side, extra);
			map.resetUnits();
			view.syncMap();
			Marker.bindLevel();
			markProgress();

			Enumeration i = map.sideBUnits.elements();
			view.focusUnit((GameUnit) i.nextElement());
			turnNumber = 1;
			this.setState((byte) 12);
			if (!tutorialMode) {
				view.showMessage(LocalizedText.missionHint, 4L);
			}

			if (tutorialMode) {
				this.setState((byte) 0);
				dayCount = -1;
				openDayScreen();
			}
		} catch (final OutOfMemoryError outOfMem) {
			showDefeat();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts a loading phase. It remembers the current state, switches to 10 so paint shows
	 * statusMessage and the bar, and resets progress for max calls to markProgress. Any open
	 * dialog is closed so it does not cover the loading screen.
	 */
	public final void showMessage(final String message, final byte max) {
		stateBeforeMessage = getState();
		this.setState((byte) 10);
		statusMessage = message;
		progressMax = max;
		progress = 0;
		if (Menus.dialogVisible) {
			Menus.dialogVisible = false;
			Menus.dialogImage = null;
			Menus.dialogLines = null;
			Menus.dialogTitle = null;
		}
	}

	/**
	 * Hands the map back to the player. Side B units get endTurn, the next free unit is focused,
	 * and state 0 resumes with the day message. Pending reinforcements or a day screen open
	 * afterward, each saving state 0 to return to.
	 */
	public final void returnToMap() {
		for (Enumeration i = map.sideBUnits.elements(); i.hasMoreElements();) {
			((GameUnit) i.nextElement()).endTurn();
		}
		GameUnit gp = nextUnitToFocus(true);

		view.focusUnit(gp);
		this.setState((byte) 0);

		view.refresh();
		view.clearMessage();
		if (!tutorialMode)
			view.showMessage(new StringBuffer().append(LocalizedText.dayWord)
					.append(" ").append(turnNumber).toString(), 4L);
		Renderer.cacheReady = false;
		if (reinforcementsPending) {
			openReinforcements();
			reinforcementsPending = false;
		}
		if (reopenDialog) {
			openDayScreen();
			reopenDialog = false;
		}
	}

	/**
	 * Clearing running lets run finish its current pass, stop music and destroy the midlet.
	 */
	public final void stopGame() {
		running = false;
	}

	// A short click, only while sound is on.
	public final void playClick() {
		try {
			// playTone takes note 84, a 20 ms duration and volume 60; failures are ignored.
			if (Mid.sound)
				Manager.playTone(84, 20, 60);
		} catch (Exception e) {
		}
	}

	// Opens the in-game menu (true) or returns from it (false).
	public final void showPauseMenu(final boolean open) {
		if (open) {
			savedMode = state;
			this.setState((byte) 6);
			Menus.requestScreen((byte) 17, false);
		} else {
			// Closing restores the state saved on opening and drops dialogImage before redrawing.
			this.setState(savedMode);
			dialogImage = null;
			view.refresh();
		}
	}

	/**
	 * Opening builds the minimap at the content width and the canvas height minus the header, the
	 * soft bar and 20 pixels.
	 */
	private void toggleHelp() {
		if (!helpOpen) {
			view.buildMinimap(Menus.contentWidth, canvasHeight - Menus.headerHeight
					- Menus.softBarHeight - 20);
			helpOpen = true;
		} else
			helpOpen = false;
	}

	/**
	 * Runs once per frame on the game thread. Music is handled first: it plays only in state 5
	 * with sound on, no game menu, no suspension and no excluded screen, and screen 8 plays only
	 * when reached from screen 1. After that, states 16, 5, 10, 15 and 12, and an open help
	 * overlay, end the tick.
	 */
	public final void tick() {
		try {
				byte gameCanvasState = getState();

				if (Menus.screen == 11 || Menus.screen == 99 || Menus.screen == 97
						|| gameCanvasState != 5 || !Mid.sound
						|| Menus.gameMenuOpen || gameCanvasState == 10
						|| gameCanvasState == 15 || Menus.screen == 98
						|| suspended)
					soundPlayer.stopMusic();
				else if (Menus.screen == 8) {
					if (Menus.previousScreen == 1)
						soundPlayer.playMusic();

					else
						soundPlayer.stopMusic();
				} else
					soundPlayer.playMusic();

				if (gameCanvasState == 16)
					return;
				if (gameCanvasState == 5 || gameCanvasState == 10
						|| gameCanvasState == 15)
					return;
				if (gameCanvasState == 12)
					return;
				if (helpOpen)
					return;
				// An end of turn requested from elsewhere runs here, on the game thread.
				if (endTurnRequested) {
					advanceTurn();
					endTurnRequested = false;
				}

				// While Menus.showExit is set without exitRequested, play holds still.
				if (Menus.showExit && !exitRequested)
					return;
				// exitRequested tears the mission down on the game thread: it releases the map and
				// view, then queues screen 7 or 0 depending on Menus.showExit.
				if (!exitRequested) {
					switch (getState()) {
					// Move animation: once moveTask.tick reports done, moves are committed and the
					// markers of both sides are checked.
					case 4:
						try {
							selectActiveUnit();
							if (moveTask.tick()) {
								moveTask.clear();
								moveTask = null;
								finishMoves();
								activateCaptures();
								deactivateCaptures();
							}
						} catch (Throwable e) {
						}
						return;
					// Airstrike animation: when moveCursor finishes, each unit in map.events is
					// retired, the list is cleared, markers are checked, and play returns to state
					// 0.
					case 14:
						if (map.moveCursor(choice)) {
							GameUnit k;

							for (int i = 0; i < map.events.size(); i++) {
								k = (GameUnit) map.events.elementAt(i);
								map.retireUnit(k);
							}
							map.events.removeAllElements();
							activateCaptures();
							deactivateCaptures();
							this.setState((byte) 0);
							view.refresh();
						}
						return;
					// AI phase: each tick handles one AI unit, and a false result from aiStep
					// hands the turn back through resetTurn.
					case 7:
						try {
							if (aiStep()) {
								targetUnit = currentUnit;
								view.focusUnit(targetUnit);
							} else
								resetTurn();
						} catch (Throwable e) {
						}

						return;

					default:
						return;
					}
				}
				try {
					// State 5 plus a one-step loading message cover the teardown; the markProgress
					// at the end restores state 5.
					this.setState((byte) 5);
					showMessage(LocalizedText.leavingMissionText, (byte) 1);

					if (map != null) {
						// The result text and score are copied to Menus before the map is
						// released.
						Menus.resultDetail = moraleText();
						Menus.score = score;
						map.release();
						map = null;
						if (pendingUnit != null) {
							pendingUnit.releaseImage();
							pendingUnit = null;
						}
					}

					if (view != null) {
						view.release();
						view = null;
					}

					System.gc();

					if (Menus.showExit)
						Menus.requestScreen((byte) 7, false);
					else
						Menus.requestScreen((byte) 0, false);

					exitRequested = false;
					Menus.showExit = false;
					Menus.quitPending = false;
					Menus.gameMenuOpen = false;
					markProgress();
				} catch (Exception e) {
					e.printStackTrace();
					stopGame();
				}

		} catch (Throwable t) {
		}
	}

	/**
	 * Checks unfinished objectives owned by otherSide: hold markers against sideAUnits through
	 * checkHeld, destroy markers through checkDestroyed.
	 */
	public final void activateCaptures() {
		for (int i = 0; i < map.turnPlayers.size(); i++) {
			final Marker currentMarker = (Marker) map.turnPlayers
					.elementAt(i);
			if (currentMarker.kind == Marker.TYPE_HOLD) {
				if (!currentMarker.completed) {
					if (currentMarker.owner == otherSide) {
						currentMarker.checkHeld(map.sideAUnits,
								otherSide);
					}
				}
			} else if (currentMarker.kind == Marker.TYPE_DESTROY && !currentMarker.completed) {
				if (currentMarker.owner == otherSide) {
					currentMarker.checkDestroyed();
				}
			}
		}
	}

	/**
	 * Sets aiStarted on the first call and returns runAiTurn's result.
	 */
	public final boolean aiStep() {
		if (!aiStarted) {
			aiStarted = true;
		}
		return runAiTurn();
	}

	/**
	 * serviceRepaints draws the loading screen now rather than at the next frame. Reaching
	 * progressMax restores the state that showMessage saved.
	 */
	public final void markProgress() {
		progress++;
		repaint();
		serviceRepaints();
		if (progress >= progressMax)
			this.setState(stateBeforeMessage);
	}

	/**
	 * Mirror of activateCaptures for markers owned by side, checking holds against sideBUnits.
	 */
	public final void deactivateCaptures() {

		for (int i = 0; i < map.turnPlayers.size(); i++) {
			final Marker currentMarker = (Marker) map.turnPlayers.elementAt(i);
			if (currentMarker.kind == Marker.TYPE_HOLD) {
				if (!currentMarker.completed) {
					if (currentMarker.owner == side) {
						currentMarker.checkHeld(map.sideBUnits, side);
					}
				}
			} else if (currentMarker.kind == Marker.TYPE_DESTROY && !currentMarker.completed) {
				if (currentMarker.owner == side) {
					currentMarker.checkDestroyed();
				}
			}
		}
	}
}
