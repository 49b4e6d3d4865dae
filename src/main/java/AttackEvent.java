/**
 * One queued step of a sub-unit's animation, driven by AnimatedUnit.update: walk to a point, die,
 * or fire at a sub-unit or at a map object. tick() returns true once the step is done.
 */
public final class AttackEvent {
	// Walking pace in pixels per tick, 16.16 fixed point.
	private static final int WALK_STEP = GameCanvas.intToFixed(2);
	// Ticks between two shots of a burst.
	private static final byte SHOT_GAP = 3;
	// Ticks a dying sub-unit falls before it lies dead; also the longest wait for packing up.
	private static final byte FALL_TICKS = 15;

	private final AnimatedUnit unit;
	private AnimatedUnit target;
	private Tile tile;
	private boolean kill;
	private boolean walking;
	private int destX;
	private int destY;
	private boolean started;
	private int shotsLeft;
	private byte wait;

	// Walks to the fixed-point pixel (x, y).
	AttackEvent(AnimatedUnit unit, int x, int y) {
		this.unit = unit;
		walking = true;
		destX = x;
		destY = y;
	}

	// Falls and dies.
	AttackEvent(AnimatedUnit unit) {
		this.unit = unit;
	}

	// Fires at a sub-unit; with kill the last shot brings it down.
	AttackEvent(AnimatedUnit shooter, AnimatedUnit target, boolean kill) {
		unit = shooter;
		this.target = target;
		this.kill = kill;
	}

	// Fires at a map object.
	AttackEvent(AnimatedUnit shooter, Tile tile) {
		unit = shooter;
		this.tile = tile;
	}

	/**
	 * A walking event walks; an event with neither a target nor a tile is a death; anything else
	 * fires.
	 */
	final boolean tick() {
		if (walking) {
			return walk();
		}
		if (target == null && tile == null) {
			return die();
		}
		return shoot();
	}

	/**
	 * State 2 is set when the fall starts and 4 when it ends, so a falling unit already counts as
	 * dead and neither walks nor shoots.
	 */
	private static boolean dead(AnimatedUnit u) {
		return u.state == 2 || u.state == 4;
	}

	private boolean walk() {
		if (dead(unit)) {
			return true;
		}
		if (!started) {
			started = true;
			// Sniper and machine gun pack up before they move.
			if ((unit.kind == 1 || unit.kind == 2) && unit.state != 0) {
				unit.state = 6;
				unit.frameCounter = 1;
				wait = FALL_TICKS;
			}
		}
		// Post-decrement: with wait 15 the unit holds for 15 ticks and moves on the 16th. A unit
		// that is not packing up never counts down.
		if (unit.state == 6 && wait-- > 0) {
			return false;
		}
		unit.state = 0;
		// Snapping within one step keeps the unit from overshooting and circling the destination.
		if (GameCanvas.fixedDistance(unit.tileX, unit.tileY, destX, destY) <= WALK_STEP) {
			unit.tileX = destX;
			unit.tileY = destY;
			Renderer.updateCellMembership(unit);
			return true;
		}
		unit.progress = GameCanvas.fixedAngle(destX - unit.tileX, destY - unit.tileY);
		unit.tileX += GameCanvas.fixedMul(GameCanvas.fixedCos(unit.progress), WALK_STEP);
		unit.tileY -= GameCanvas.fixedMul(GameCanvas.fixedSin(unit.progress), WALK_STEP);
		Renderer.updateCellMembership(unit);
		return false;
	}

	private boolean die() {
		if (!started) {
			started = true;
			// A unit already dead ends the event at once, without replaying the fall.
			if (dead(unit)) {
				return true;
			}
			unit.state = 2;
			unit.frameCounter = 0;
			wait = FALL_TICKS;
		}
		// Pre-decrement: the tick that starts the fall counts, so the unit lies dead on the 15th
		// call.
		if (--wait > 0) {
			return false;
		}
		unit.state = 4;
		unit.frameCounter = 0;
		return true;
	}

	// Fires the sub-unit's burst (burstSize shots); tracers for infantry, rockets and shells otherwise.
	private boolean shoot() {
		if (dead(unit)) {
			return true;
		}
		if (!started) {
			started = true;
			// A burstSize of 0 or less still fires one shot.
			shotsLeft = unit.burstSize > 0 ? unit.burstSize : 1;
		}
		// The gap is served before the empty-burst check, so the event ends SHOT_GAP + 1 ticks
		// after the last shot (4 ticks with a gap of 3).
		if (wait > 0) {
			wait--;
			return false;
		}
		if (shotsLeft == 0) {
			return true;
		}
		// A map object is aimed at the centre of its 30-pixel cell: column 2 gives pixel 75.
		int x = target != null ? target.tileX : GameCanvas.intToFixed(tile.col * 30 + 15);
		int y = target != null ? target.tileY : GameCanvas.intToFixed(tile.row * 30 + 15);
		// Facing and the firing frame are set first: the projectile reads the frame for its muzzle.
		unit.progress = GameCanvas.fixedAngle(x - unit.tileX, y - unit.tileY);
		unit.state = 1;
		unit.frameCounter = 0;
		byte kind = (byte) (unit.kind <= 2 ? 0 : 1);
		shotsLeft--;
		// shotsLeft is already decremented here, so only the burst's final shot carries kill.
		Projectile shot = target != null ? new Projectile(kind, unit, target, kill && shotsLeft == 0)
				: new Projectile(kind, unit, tile);
		// The shot goes on the unit's tracks and on the renderer's overlays.
		unit.tracks.addElement(shot);
		Renderer.overlays.addElement(shot);
		wait = SHOT_GAP;
		return false;
	}
}
