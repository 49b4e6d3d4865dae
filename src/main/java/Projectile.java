/*
 * Models one shot and its explosion as kinds 0 (tracer drawn as a yellow line), 1 (rocket sprite),
 * 2 and 3 (explosion strips of three and four frames). The aimed constructors place a muzzle point
 * from the shooter's current frame plus per-kind offset tables, and a scattered aim point on a
 * unit or a map tile. The caller then calls advance to move the shot and draw to render it.
 * advance turns a finished flight into the matching explosion, draw steps the explosion frames,
 * and advance returns true once the explosion ends. loadImages must run before kinds 1 to 3 are
 * drawn, since they use the shared static images.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Projectile {
	/**
	 * Tracer step per advance call, chosen by shooter kind: F for kind 0 and any kind above 2, G
	 * for kind 1, E for kind 2.
	 */
	private static final int rangeLimitF = GameCanvas.intToFixed(5);
	private static final int rangeLimitE = GameCanvas.intToFixed(9);
	private static final int rangeLimitG = GameCanvas.intToFixed(12);

	private static final byte[] offsetsTypeZero = new byte[] {4, 13, 10, 13, 13, 7, 9, 4, 4, 1, 0, 3, 0, 7, 0, 11};
	private static final byte[] offsetsTypeOne = new byte[] {5, 26, 18, 23, 26, 22, 17, 10, 5, 3, 0, 8, 0, 22, 0, 26};
	private static final byte[] offsetsTypeTwo = new byte[] {4, 24, 19, 23, 29, 21, 17, 8, 4, 0, 3, 5, 0, 20, 2, 23};
	private static final byte[] offsetsTypeThree = new byte[] {3, 16, 10, 15, 17, 10, 10, 5, 7, 4, 3, 4, 1, 9, 2, 14};
	private static final byte[] offsetsTypeFour = new byte[] {10, 32, 26, 27, 29, 18, 24, 7, 9, 0, 1, 2, 0, 19, 0, 29};
	private static final byte[] offsetsTypeFive = new byte[] {7, 27, 22, 27, 27, 19, 20, 4, 7, 0, 0, 7, 0, 19, 0, 26};

	private static final byte[] offsetsTypeZeroAlt = new byte[] {4, 14, 11, 13, 13, 7, 9, 4, 4, 1, 0, 3, 0, 7, 1, 11};
	private static final byte[] offsetsTypeOneAlt = new byte[] {6, 26, 19, 23, 26, 22, 17, 10, 5, 2, 0, 8, 0, 22, 0, 26};
	private static final byte[] offsetsTypeTwoAlt = new byte[] {4, 24, 17, 23, 29, 21, 17, 7, 4, 0, 2, 4, 0, 20, 2, 23};
	private static final byte[] offsetsTypeThreeAlt = new byte[] {2, 18, 10, 16, 17, 13, 10, 4, 7, 4, 3, 5, 1, 11, 2, 16};
	private static final byte[] offsetsTypeFourAlt = new byte[] {11, 22, 21, 17, 22, 13, 18, 4, 11, 0, 6, 2, 1, 13, 4, 19};
	private static final byte[] offsetsTypeFiveAlt = new byte[] {8, 19, 19, 14, 20, 13, 16, 5, 8, 2, 7, 3, 4, 12, 3, 15};

	/**
	 * Left edges of the rocket frames across rocketImage; zone z spans entry z to entry z+1, e.g.
	 * zone 3 spans 15 to 21, a frame 6 pixels wide.
	 */
	private static final short[] zoneThresholds = new short[] {0, 3, 9, 15, 21, 24, 30, 37, 42};

	private static final int rangeLimitA = GameCanvas.intToFixed(5);
	private static final int rangeLimitB = GameCanvas.intToFixed(3);
	private static final int rangeLimitC = GameCanvas.intToFixed(12);
	private static final int rangeLimitD = GameCanvas.intToFixed(7);
	/**
	 * Both the length of a tracer line and how close a tracer must come to its aim point to count
	 * as arrived.
	 */
	private static final int hitRadius = GameCanvas.intToFixed(6);

	AnimatedUnit sprite;
	boolean finished = false;
	private int posX;
	private int posY;
	private int endX;
	private int endY;
	/**
	 * Holds the aim direction from fixedAngle, fed to fixedCos and fixedSin for movement and to
	 * zoneIndex for the frame and muzzle choice.
	 */
	private int distance;
	/**
	 * Explosion frame index, advanced only by draw and read by advance to end the explosion.
	 */
	private byte frame;
	boolean attached;
	private static Image explosionImage3;
	private static byte explosionHeight3;
	private static byte explosionWidth3;
	int offsetX;
	int offsetY;
	private static Image rocketImage;
	private static Image explosionImage;
	private static byte explosionHeight;
	private static byte explosionWidth;
	AnimatedUnit target;
	/**
	 * Aim base captured at launch, so the shot flies to this fixed point plus the offsets, not to
	 * where the target moves later.
	 */
	private int launchX;
	private int launchY;

	private byte kind;

	/**
	 * Only sets kind and position, converting whole coordinates to fixed point; direction and aim
	 * stay zero.
	 */
	public Projectile(byte projectileKind, int tileX, int tileY) {
		kind = projectileKind;
		posX = GameCanvas.intToFixed(tileX);
		posY = GameCanvas.intToFixed(tileY);
		frame = 0;
	}

	public Projectile(byte projectileKind, AnimatedUnit sprite, AnimatedUnit target, boolean attach) {
		int off;
		byte d;
		byte e;
		kind = projectileKind;
		this.sprite = sprite;
		this.target = target;
		this.attached = attach;
		switch (projectileKind) {
		case 0:
		case 1:
			off = sprite.widthTable[1] - sprite.widthTable[0];
			// Scatter within plus or minus half the shooter's first frame width, since the
			// remainder keeps nextInt's sign; that frame must be at least 2 pixels wide or the
			// modulus is zero.
			offsetX = GameCanvas.intToFixed(GameUnit.random.nextInt() % (off >> 1));
			// Vertical scatter from 0 to the target image height minus one, subtracted from the
			// target's tileY when aiming.
			offsetY = GameCanvas.intToFixed(Math.abs(GameUnit.random.nextInt()) % target.sprite.getHeight());
			// A first direction from the shooter's own position is needed because getOffset picks
			// its table entries through zoneIndex, which reads distance.
			distance = GameCanvas.fixedAngle(target.tileX + offsetX - sprite.tileX, target.tileY - offsetY - sprite.tileY);
			byte id = sprite.selectFrame();

			short srcX = sprite.widthTable[id];
			int width;
			if (id + 1 == sprite.widthTable.length) {
				width = sprite.sprite.getWidth();
			}
			else {
				width = sprite.widthTable[id + 1];
			}
			// start above the centre of the current frame
			d = (byte) -(width - srcX >> 1);
			e = (byte) -sprite.sprite.getHeight();
			byte[] offset = getOffset();

			d += offset[0];
			e += offset[1];
			posX = sprite.tileX + GameCanvas.intToFixed(d);
			posY = sprite.tileY + GameCanvas.intToFixed(e);
			launchX = target.tileX;
			launchY = target.tileY;

			// Recomputed from the actual muzzle point so the shot flies straight from where it
			// appears to the aim point.
			distance = GameCanvas.fixedAngle(launchX + offsetX - (sprite.tileX + GameCanvas.intToFixed(d)), launchY - offsetY - (sprite.tileY + GameCanvas.intToFixed(e)));
			if (projectileKind == 0) {
				// A tracer's far end starts hitRadius ahead of the muzzle along the aim direction;
				// a rocket keeps its end equal to its start.
				endX = posX + GameCanvas.fixedMul(GameCanvas.fixedCos(distance), hitRadius);
				endY = posY - GameCanvas.fixedMul(GameCanvas.fixedSin(distance), hitRadius);
			}
			else {
				endX = posX;
				endY = posY;
			}
			break;
		case 2:
		case 3:
			// Explosion kinds start in place at the target's position.
			posX = target.tileX;
			posY = target.tileY;
			frame = 0;
			break;
		}
	}

	public Projectile(byte projectileKind, AnimatedUnit sprite, Tile tile) {
		int worldX;
		int worldY;
		byte d;
		byte e;
		kind = projectileKind;
		this.sprite = sprite;
		// Aims at the tile centre: 30 world units per tile plus half a tile, e.g. column 2 gives
		// 75.
		worldX = GameCanvas.intToFixed(30 * tile.col + 15);
		worldY = GameCanvas.intToFixed(30 * tile.row + 15);
		switch (projectileKind) {
		case 0:
		case 1:
			// One random value from 0 to 14 scatters both axes, so the aim point shifts by the
			// same amount on each.
			offsetX = offsetY = GameCanvas.intToFixed(Math.abs(GameUnit.random.nextInt() % 15));
			distance = GameCanvas.fixedAngle(worldX + offsetX - sprite.tileX, worldY - offsetY - sprite.tileY);

			byte id = sprite.selectFrame();

			short srcX = sprite.widthTable[id];
			int width;
			if (id + 1 == sprite.widthTable.length) {
				width = sprite.sprite.getWidth();
			}
			else {
				width = sprite.widthTable[id + 1];
			}
			// start above the centre of the current frame
			d = (byte) -(width - srcX >> 1);
			e = (byte) -sprite.sprite.getHeight();
			byte[] offset = getOffset();

			d += offset[0];
			e += offset[1];
			posX = sprite.tileX + GameCanvas.intToFixed(d);
			posY = sprite.tileY + GameCanvas.intToFixed(e);
			launchX = worldX;
			launchY = worldY;

			distance = GameCanvas.fixedAngle(launchX + offsetX - (sprite.tileX + GameCanvas.intToFixed(d)), launchY - offsetY - (sprite.tileY + GameCanvas.intToFixed(e)));
			if (projectileKind == 0) {
				endX = posX + GameCanvas.fixedMul(GameCanvas.fixedCos(distance), hitRadius);
				endY = posY - GameCanvas.fixedMul(GameCanvas.fixedSin(distance), hitRadius);
			}
			else {
				endX = posX;
				endY = posY;
			}
			break;
		}
	}

	/**
	 * Edges count as inside: a point exactly at mapWidth*30 is still in bounds.
	 */
	private boolean isOutOfBounds(int x, int y) {
		if (x < 0) {
			return true;
		}
		else if (x > GameCanvas.intToFixed(Mid.game.map.mapWidth * 30)) {
			return true;
		}
		else if (y < 0) {
			return true;
		}
		else if (y > GameCanvas.intToFixed(Mid.game.map.mapHeight * 30)) {
			return true;
		}
		return false;
	}

	public final void draw(Graphics g, Renderer renderer) {
		switch (kind) {
		case 0:
			g.setColor(0xff, 0xff, 0);
			// Resets the clip to the whole canvas, as the explosion kinds leave a narrow clip
			// behind.
			g.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
			g.drawLine(GameCanvas.fixedToInt(posX) - renderer.camX,
					GameCanvas.fixedToInt(posY) - renderer.camY,
					GameCanvas.fixedToInt(endX) - renderer.camX,
					GameCanvas.fixedToInt(endY) - renderer.camY);
			break;
		case 1:
			drawRocketTrail(g, renderer);
			break;
		case 2:
			// The clip is one frame's box centred on pos, and the strip shifts left by frame
			// widths, so frame 1 shows the second third of the image. 0x14 is TOP|LEFT.
			g.setClip(
							GameCanvas.fixedToInt(posX) - renderer.camX - (explosionWidth >> 1),
							GameCanvas.fixedToInt(posY) - renderer.camY - (explosionHeight >> 1),
							explosionWidth,
							explosionHeight);
			g.drawImage(
					explosionImage,
					GameCanvas.fixedToInt(posX) - renderer.camX - (explosionWidth >> 1) - frame * explosionWidth,
					GameCanvas.fixedToInt(posY) - renderer.camY - (explosionHeight >> 1),
					0x14);
			// Frames advance only on animation ticks, and advance ends the explosion when frame
			// reaches 3, so drawing sets how long it lasts.
			if (Mid.game.animationTick) {
				frame++;
			}
			break;
		case 3:
			// Same as kind 2 but with the four-frame strip, which advance ends at frame 4.
			g.setClip(
					GameCanvas.fixedToInt(posX) - renderer.camX - (explosionWidth3 >> 1),
					GameCanvas.fixedToInt(posY) - renderer.camY - (explosionHeight3 >> 1),
					explosionWidth3,
					explosionHeight3);
			g.drawImage(
					explosionImage3,
					GameCanvas.fixedToInt(posX) - renderer.camX - (explosionWidth3 >> 1) - frame * explosionWidth3,
					GameCanvas.fixedToInt(posY) - renderer.camY - (explosionHeight3 >> 1),
					0x14);
			if (Mid.game.animationTick) {
				frame++;
			}
			break;
		}
	}

	private void drawRocketTrail(Graphics g, Renderer renderer) {
		int srcY;
		byte zone;
		zone = zoneIndex();
		srcY = zoneThresholds[zone];
		int width;
		if (zone + 1 == zoneThresholds.length) {
			width = rocketImage.getWidth();
		}
		else {
			width = zoneThresholds[zone + 1];
		}
		// The clip is the chosen frame's width centred on pos, with its bottom at pos; the draw
		// uses BOTTOM|LEFT (0x24) and shifts the strip left by srcY so that frame lands in the
		// clip.
		g.setClip(
				GameCanvas.fixedToInt(posX) - renderer.camX - (width - srcY >> 1),
				GameCanvas.fixedToInt(posY) - renderer.camY - rocketImage.getHeight(),
				width - srcY,
				rocketImage.getHeight());
		g.drawImage(
						rocketImage,
						GameCanvas.fixedToInt(posX) - renderer.camX - srcY - (width - srcY >> 1),
						GameCanvas.fixedToInt(posY) - renderer.camY,
						0x24);
	}

	/**
	 * Splits distance into seven ranges that give zones 3, 4, 5, 6, 7, 0, 1 in rising order;
	 * anything below the first bound or at or above the last gets zone 2. The zone indexes both
	 * zoneThresholds and the offset tables.
	 */
	private byte zoneIndex() {
		byte zone;
		if (distance < 386039 && distance >= 25735) {
			if (distance >= 25735 && distance < 77208) {
				zone = 3;
			}
			else if (distance >= 77208 && distance < 128678) {
				zone = 4;
			}
			else if (distance >= 128678 && distance < 180152) {
				zone = 5;
			}
			else if (distance >= 180152 && distance < 231622) {
				zone = 6;
			}
			else if (distance >= 231622 && distance < 283095) {
				zone = 7;
			}
			else if (distance >= 283095 && distance < 334565) {
				zone = 0;
			}
			else if (distance >= 334565 && distance < 386039) {
				zone = 1;
			}
			else {
				zone = 0;
			}
		}
		else {
			zone = 2;
		}
		return zone;
	}

	/**
	 * Returns the muzzle offset for the shooter's kind and team. It reads two entries per zone, so
	 * each table needs 16 entries for zones 0..7. A shooter kind outside 0..5 gets null.
	 */
	private byte[] getOffset() {
		byte[] offset = new byte[2];
		byte i = zoneIndex();
		switch (sprite.kind) {
		case 0:
			if (sprite.team == GameCanvas.SIDE_ONE) {
				offset[0] = offsetsTypeZeroAlt[i << 1];
				offset[1] = offsetsTypeZeroAlt[(i << 1) + 1];
				return offset;
			}
			offset[0] = offsetsTypeZero[i << 1];
			offset[1] = offsetsTypeZero[(i << 1) + 1];
			return offset;
		case 1:
			if (sprite.team == GameCanvas.SIDE_ONE) {
				offset[0] = offsetsTypeOneAlt[i << 1];
				offset[1] = offsetsTypeOneAlt[(i << 1) + 1];
				return offset;
			}
			offset[0] = offsetsTypeOne[i << 1];
			offset[1] = offsetsTypeOne[(i << 1) + 1];
			return offset;
		case 2:
			if (sprite.team == GameCanvas.SIDE_ONE) {
				offset[0] = offsetsTypeTwoAlt[i << 1];
				offset[1] = offsetsTypeTwoAlt[(i << 1) + 1];
				return offset;
			}
			offset[0] = offsetsTypeTwo[i << 1];
			offset[1] = offsetsTypeTwo[(i << 1) + 1];
			return offset;
		case 3:
			if (sprite.team == GameCanvas.SIDE_ONE) {
				offset[0] = offsetsTypeThreeAlt[i << 1];
				offset[1] = offsetsTypeThreeAlt[(i << 1) + 1];
				return offset;
			}
			offset[0] = offsetsTypeThree[i << 1];
			offset[1] = offsetsTypeThree[(i << 1) + 1];
			return offset;
		case 4:
			if (sprite.team == GameCanvas.SIDE_ONE) {
				offset[0] = offsetsTypeFourAlt[i << 1];
				offset[1] = offsetsTypeFourAlt[(i << 1) + 1];
				return offset;
			}
			offset[0] = offsetsTypeFour[i << 1];
			offset[1] = offsetsTypeFour[(i << 1) + 1];
			return offset;
		case 5:
			if (sprite.team == GameCanvas.SIDE_ONE) {
				offset[0] = offsetsTypeFiveAlt[i << 1];
				offset[1] = offsetsTypeFiveAlt[(i << 1) + 1];
				return offset;
			}
			offset[0] = offsetsTypeFive[i << 1];
			offset[1] = offsetsTypeFive[(i << 1) + 1];
			return offset;
		}
		return null;
	}

	public static final void loadImages() {
		// Each image loads only while still null, so repeated calls skip finished work;
		// markProgress runs after every load attempt.
		Mid.game.showMessage(LocalizedText.loadingGraphicsText, (byte) 3);
		if (rocketImage == null) {
			rocketImage = Mid.loadImage("/rocket.png");
		    Mid.game.markProgress();
		}
		if (explosionImage == null) {
			explosionImage = Mid.loadImage("/explosion.png");
		    Mid.game.markProgress();
			if (explosionImage != null) {
				// The strip is split into three frames, matching the frame == 3 end in advance;
				// explosion3 below is split into four.
				explosionWidth = (byte) (explosionImage.getWidth() / 3);
				explosionHeight = (byte) explosionImage.getHeight();
			}
		}
		if (explosionImage3 == null) {
			explosionImage3 = Mid.loadImage("/explosion3.png");
		    Mid.game.markProgress();
			if (explosionImage3 != null) {
				explosionWidth3 = (byte) (explosionImage3.getWidth() / 4);
				explosionHeight3 = (byte) explosionImage3.getHeight();
			}
		}
	}

	public final boolean advance() {
		// A finished tracer turns into explosion kind 2 and a finished rocket into kind 3, each
		// restarting at frame 0; only a finished explosion makes advance return true.
		if (finished) {
			if (kind == 1) {
				// The rocket or shell lands and explodes.
				Mid.vibrate(100);
				kind = 3;
				frame = 0;
				finished = false;
				return false;
			}
			else {
				if (kind == 0) {
					kind = 2;
					frame = 0;
					finished = false;
					return false;
				}
				return true;
			}
		}
		int range;
		int stepX;
		int stepY;
		int dist;
		switch (kind) {
		case 0:
			switch (sprite.kind) {
			case 0:
				range = rangeLimitF;
				break;
			case 1:
				range = rangeLimitG;
				break;
			case 2:
				range = rangeLimitE;
				break;
			default:
				range = rangeLimitF;
				break;
			}
			stepX = GameCanvas.fixedMul(GameCanvas.fixedCos(distance), range);
			stepY = GameCanvas.fixedMul(GameCanvas.fixedSin(distance), range);
			// Measured from the position before this step; once within hitRadius the end snaps to
			// the aim point and finished is set, though pos still moves one more step.
			dist = GameCanvas.fixedDistance(posX,
							posY,
							launchX + offsetX,
							launchY - offsetY);
			if (dist <= hitRadius) {
				endX = launchX + offsetX;
				endY = launchY - offsetY;
				finished = true;
			}
			else {
				endX += stepX;
				endY -= stepY;
			}
			posX += stepX;
			posY -= stepY;

			if (isOutOfBounds(posX, posY)) {
				finished = true;
			}
			break;
		case 1:
			// Shooter kinds 4 and 5 fire faster rockets (step C, arrival radius D); other kinds
			// use step A and radius B. On arrival pos snaps to the aim point so the explosion
			// appears there.
			if (sprite.kind != 4 && sprite.kind != 5) {
				posX += GameCanvas.fixedMul(GameCanvas.fixedCos(distance), rangeLimitA);
				posY -= GameCanvas.fixedMul(GameCanvas.fixedSin(distance), rangeLimitA);
				dist = GameCanvas.fixedDistance(posX,
								posY,
								launchX + offsetX,
								launchY - offsetY);
				if (dist <= rangeLimitB) {
					posX = launchX + offsetX;
					posY = launchY - offsetY;
					finished = true;
				}
			}
			else {
				posX += GameCanvas.fixedMul(GameCanvas.fixedCos(distance), rangeLimitC);
				posY -= GameCanvas.fixedMul(GameCanvas.fixedSin(distance), rangeLimitC);
				dist = GameCanvas.fixedDistance(posX,
								posY,
								launchX + offsetX,
								launchY - offsetY);
				if (dist <= rangeLimitD) {
					posX = launchX + offsetX;
					posY = launchY - offsetY;
					finished = true;
				}
			}
			// Leaving the map also ends the flight, so a shot that overshoots explodes where it
			// left the map.
			if (isOutOfBounds(posX, posY)) {
				finished = true;
			}
			break;
		case 2:
			if (frame == 3) {
				finished = true;
			}
			break;
		case 3:
			if (frame == 4) {
				finished = true;
			}
			break;
		}
		return false;
	}
}
