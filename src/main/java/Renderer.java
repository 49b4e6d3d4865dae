import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Renderer {
	private static final int margin = GameCanvas.intToFixed(10);
	private String title;
	private byte[] stats;
	private boolean facingLeft;
	private String label;
	private byte[] overlayInfo;
	private int labelHeight;
	private int labelWidth;
	static boolean cacheReady;
	static StringBuffer buffer;
	GameCanvas game;
	public int camX;
	public int camY;
	private byte animFrame;
	int labelOffset;
	private boolean topPanel;
	public byte cellX;
	public byte cellY;
	GameUnit selected;
	int labelTarget;
	public boolean flashing;
	private boolean hasTitle;
	boolean dirty;
	private long lastFrameTime;
	private int offsetX;
	private int offsetY;
	static GameMap map;
	static Vector overlays;
	long messageExpiry;
	public byte viewRows;
	public byte viewCols;
	public boolean msgLocked;
	private long msgUntil;
	public int zoomLevel;
	public byte tileX;
	String message;
	public byte tileY;
	// Slide state of the unit label: 0 sliding in, 1 sliding out, 2 hidden, 3 shown
	byte state;
	static Vector[] cellLists;
	static {
		overlays = new Vector();
		cacheReady = false;
	}
	public Renderer(GameCanvas canvas) {
		dirty = true;
		lastFrameTime = 0L;
		offsetX = 0;
		offsetY = 0;
		animFrame = 0;
		state = 2;
		overlayInfo = new byte[3];
		facingLeft = true;
		stats = new byte[2];
		title = "";
		hasTitle = false;
		topPanel = true;
		message = "";
		zoomLevel = 0;
		flashing = false;
		msgLocked = false;
		msgUntil = 0L;
		game = canvas;
		tileX = 0;
		tileY = 0;
		cellX = 0;
		cellY = 0;
	}
	// Inserts the unit into its cell list so that units further down are drawn later
	public static final void addUnitToCell(AnimatedUnit unit, byte cols) {
		byte col = (byte) (GameCanvas.fixedToInt(unit.tileX) / 30);
		byte row = (byte) (GameCanvas.fixedToInt(unit.tileY) / 30);
		Vector vector = cellLists[col + row * cols];
		int i = 0;
		while (i < vector.size()) {
			Object obj = vector.elementAt(i);
			if (obj instanceof Tile) {
				i++;
			} else {
				AnimatedUnit other = (AnimatedUnit) obj;
				if (other.state == 4 || other.state == 2) {
					if ((unit.state == 4 || unit.state == 2) && other.tileY > unit.tileY) {
						vector.insertElementAt(unit, i);
						return;
					}
					i++;
				} else {
					if (unit.state != 4 && unit.state != 2) {
						if (other.tileY > unit.tileY) {
							vector.insertElementAt(unit, i);
							return;
						}
					} else {
						vector.insertElementAt(unit, i);
						return;
					}
					i++;
				}
			}
		}
		vector.addElement(unit);
	}
	public static final void addTileToCell(Tile tile, byte cols) {
		int index = tile.col + tile.row * cols;
		Vector vector = cellLists[index];
		vector.insertElementAt(tile, 0);
	}
	public final byte hitChance(GameUnit unit, GameUnit other) {
		return unit.computeHitChance(other);
	}
	public final void markDirty() {
		dirty = true;
	}
	public final void clearMessage() {
		message = "";
		flashing = false;
	}
	private void drawTopInfo(Graphics graphics) {
		if (GameCanvas.helpOpen) {
			return;
		}
		int pad = 0;
		int baseY;
		if (topPanel) {
			baseY = 2;
		} else {
			baseY = Menus.screenHeight - Menus.softBarHeight - 2 - Mid.iconFont.height;
		}
		buffer = new StringBuffer();
		if (!GameCanvas.tutorialMode) {
			buffer.append('"');
			buffer.append('E');
			buffer.append(Integer.toString(GameCanvas.turnNumber));
		}
		if (map.airstrikeCharges > 0) {
			buffer.append('E');
			buffer.append('A');
			buffer.append('E');
			buffer.append(Integer.toString(map.airstrikeCharges));
		}
		Mid.iconFont.drawString(graphics, buffer.toString(), 2, baseY, 4);
	}
	public final void drawStatusBar(Graphics graphics) {
		if (GameCanvas.helpOpen) {
			return;
		}
		if (Menus.dialogVisible) {
			return;
		}
		Menus.drawFooterText(graphics, LocalizedText.menuLabel.toUpperCase(), true);
		switch (GameCanvas.getState()) {
		case 0:
			if (cacheReady) {
				Menus.updateBlink();
				if (Menus.blinkOn) {
					Menus.drawFooterText(graphics, LocalizedText.idlePrompt, false);
				}
			} else {
				Menus.drawFooterText(graphics, LocalizedText.idlePrompt, false);
			}
			break;
		case 1:
		case 2:
		case 3:
		case 11:
		case 13:
			Menus.drawFooterText(graphics, LocalizedText.cancelLabel.toUpperCase(), false);
			break;
		case 12:
			if (Mid.game.pendingUnit == null) {
				Menus.drawFooterText(graphics, LocalizedText.deployPrompt, false);
				break;
			}
			break;
		}
	}
	static final int drawChanceRow(
			Graphics graphics, int x, int y, char icon, int value, int max) {
		int rowY = y;
		int rowX = x;
		int k = 0;
		buffer = new StringBuffer();
		Mid.iconFont.drawChar(graphics, icon, rowX, rowY);
		int pct = hitPercent(value, max);
		if (pct == 0) {
			pct = 1;
		}
		int bars = pct / 10;
		buffer = new StringBuffer();
		if (value == 0) {
			buffer.append("0%");
		} else {
			// Bar glyphs are picked by how full the value is: upper, middle or lower third
			if (value > GameCanvas.fixedMulDiv(max, 2, 3)) {
				buffer.append('\u000e');
				for (k = 0; k < bars; k++) {
					buffer.append('\u000f');
				}
				buffer.append('\u0010');
				buffer.append('E');
			} else if (value > GameCanvas.fixedMulDiv(max, 1, 3)) {
				buffer.append('\u000b');
				for (k = 0; k < bars; k++) {
					buffer.append('\f');
				}
				buffer.append('\r');
				buffer.append('E');
			} else {
				buffer.append('\b');
				for (k = 0; k < bars; k++) {
					buffer.append('\t');
				}
				buffer.append('\n');
				buffer.append('E');
			}
			buffer.append(pct);
			buffer.append('%');
		}
		k = 0;
		Mid.iconFont.drawString(graphics, buffer.toString(), rowX + 11, rowY, 4);
		return rowY + Mid.iconFont.height;
	}
	public final Tile currentTile() {
		// Unit maps are keyed by column in the low byte and row in the next byte
		GameUnit unit = (GameUnit) map.sideAUnits.get(
				new Integer(cellX | cellY << 8));
		if (unit != null) {
			return unit;
		}
		Tile tile = map.getTerrain(cellX, cellY);
		return tile;
	}
	public final GameUnit unitAtCursor() {
		return (GameUnit) map.sideAUnits.get(new Integer(cellX | cellY << 8));
	}
	public final GameUnit cursorUnit() {
		return (GameUnit) map.sideBUnits.get(new Integer(cellX | cellY << 8));
	}
	public final void buildMinimap(int reserved, int size) {
		try {
			int cell = size / map.mapHeight;
			offsetX = size - map.mapWidth * cell - cell * 2;
			offsetY = size - map.mapHeight * cell - cell * 2;
			if (GameCanvas.dialogImage == null) {
				GameCanvas.dialogImage = Image.createImage(
						size - offsetX, size - offsetY);
			}
			offsetX = cell;
			offsetY = cell;
			Graphics graphics = GameCanvas.dialogImage.getGraphics();
			graphics.setColor(0);
			graphics.fillRect(0, 0, GameCanvas.dialogImage.getWidth(), GameCanvas.dialogImage.getHeight());
			for (int col = 0; col < map.mapWidth; col++) {
				for (int row = 0; row < map.mapHeight; row++) {
					byte tile = map.tileTypes[col + row * map.mapWidth];
					fillTileColor(
							tile,
							col * cell + offsetX,
							row * cell + offsetY,
							cell,
							graphics);
				}
			}
			Enumeration enumeration = map.terrainByPos.elements();
			while (enumeration.hasMoreElements()) {
				Tile tile = (Tile) enumeration.nextElement();
				byte row = tile.row;
				byte col = tile.col;
				if (tile.maxStage > 20) {
					graphics.setColor(204, 204, 204);
					graphics.fillRect(col * cell + offsetX, row * cell + offsetY, cell, cell);
					graphics.setColor(125, 125, 125);
					graphics.drawRect(col * cell + offsetX, row * cell + offsetY, cell, cell);
				}
			}
			Enumeration enumeration1 = map.sideAUnits.elements();
			while (enumeration1.hasMoreElements()) {
				GameUnit unit = (GameUnit) enumeration1.nextElement();
				byte row = unit.row;
				byte col = unit.col;
				graphics.setColor(255, 0, 0);
				graphics.fillRect(col * cell + offsetX, row * cell + offsetY, cell, cell);
				graphics.setColor(157, 8, 13);
				graphics.drawRect(col * cell + offsetX, row * cell + offsetY, cell, cell);
			}
			Enumeration enumeration2 = map.sideBUnits.elements();
			while (enumeration2.hasMoreElements()) {
				GameUnit unit = (GameUnit) enumeration2.nextElement();
				byte row = unit.row;
				byte col = unit.col;
				graphics.setColor(0, 255, 0);
				graphics.fillRect(col * cell + offsetX, row * cell + offsetY, cell, cell);
				graphics.setColor(0, 166, 80);
				graphics.drawRect(col * cell + offsetX, row * cell + offsetY, cell, cell);
			}
			Enumeration enumeration3 = map.turnPlayers.elements();
			while (enumeration3.hasMoreElements()) {
				Marker marker = (Marker) enumeration3.nextElement();
				byte row = marker.getCellY();
				byte col = marker.getCellX();
				if (marker.owner == GameCanvas.side) {
					graphics.setColor(255, 255, 0);
					graphics.drawRect(col * cell + offsetX, row * cell + offsetY, cell, cell);
				}
			}
			graphics.setColor(255, 255, 255);
			graphics.drawRect(
					tileX * cell + offsetX,
					tileY * cell + offsetY,
					viewCols * cell,
					viewRows * cell);
		} catch (Throwable error) {
		}
	}
	public final byte cursorHalf() {
		if (cellY >= map.mapHeight - (viewRows >> 1)) {
			return 1;
		}
		return 0;
	}
	private int messageY() {
		updateTopPanel();
		int pad = 0;
		int baseY;
		if (cellY > 2) {
			baseY = 4 + Mid.font.height;
			if (GameCanvas.getState() != 12 && !topPanel) {
				if (state != 2) {
					baseY = 4 + labelHeight;
				} else {
					if (hasTitle) {
						baseY += Mid.font.height;
					}
				}
			}
		} else {
			baseY = Menus.screenHeight - Menus.softBarHeight - 4 - Mid.font.height * 2;
			if (hasTitle || state != 2) {
				baseY -= Mid.font.height;
			}
		}
		return baseY;
	}
	static final int hitPercent(int value, int max) {
		if (value > max) {
			return 100;
		}
		if (value <= 0) {
			return 0;
		}
		return GameCanvas.fixedMulDiv(100, value, max);
	}
	public final String cellDescription() {
		String s = "";
		Marker marker = map.objectiveAt(cellX, cellY);
		if (marker != null && marker.owner == GameCanvas.side && !marker.completed) {
			s = marker.toString();
		}
		Tile tile = map.getTerrain(cellX, cellY);
		if (tile != null) {
			return new StringBuffer().append(s).append(tile.toString()).toString();
		}
		return s;
	}
	public final void syncMap() {
		map = Mid.game.map;
	}
	// Frees what the mission kept in the view once it ends
	public final void release() {
		cellLists = null;
		map = null;
		overlays.removeAllElements();
		selected = null;
	}
	public static final void initCellLists(byte cols, byte rows) {
		if (cellLists != null) {
			cellLists = null;
			System.gc();
		}
		cellLists = new Vector[cols * rows];
		for (int i = 0; i < cellLists.length; i++) {
			cellLists[i] = new Vector(6);
		}
	}
	private void setPanelUnit(GameUnit unit) {
		overlayInfo[0] = unit.health;
		overlayInfo[1] = unit.maxHealth;
		if (game.selectedUnit != null && (GameCanvas.getState() == 3 || GameCanvas.getState() == 1) && unit.team != GameCanvas.side) {
			overlayInfo[2] = hitChance(Mid.game.selectedUnit, unit);
		} else {
			overlayInfo[2] = -1;
		}
		label = unit.toString();
		facingLeft = unit.team == GameCanvas.SIDE_ONE;
		if (state == 2) {
			labelWidth = Mid.iconFont.charWidth('\b') * 12 + 20;
			if (GameCanvas.getState() == 12) {
				labelWidth = Mid.iconFont.charWidth('\u001a') + Mid.font.stringWidth(label) + 2;
			}
			labelTarget = 2;
			labelOffset = 0 - labelWidth - 2;
			state = 0;
			return;
		}
		if (state == 3) {
			return;
		}
		labelTarget = 2;
		state = 0;
	}
	public final void focusUnit(GameUnit unit) {
		if (unit == null) {
			return;
		}
		if (unit.col >= 0 && unit.col < map.mapWidth) {
			cellX = unit.col;
		}
		if (unit.row >= 0 && unit.row < map.mapHeight) {
			cellY = unit.row;
		}
		camX = cellX * 30 + 15 - (GameCanvas.canvasWidth >> 1);
		camY = cellY * 30 + 15 - (GameCanvas.canvasHeight >> 1);
		clampCamera();
		updateTileOffset();
	}
	public final void drawTargetLabel(Graphics graphics) {
		int pad = 0;
		boolean single = true;
		int textWidth;
		if (GameCanvas.actionIndex == 2) {
			single = false;
			if (Mid.font.stringWidth(LocalizedText.actionTwoTitle) > Mid.font.stringWidth(LocalizedText.actionTwoSubtitle)) {
				textWidth = Mid.font.stringWidth(LocalizedText.actionTwoTitle) + 4 + 2 * Mid.iconFont.charWidth('\0');
			} else {
				textWidth = Mid.font.stringWidth(LocalizedText.actionTwoSubtitle) + 4 + 2 * Mid.iconFont.charWidth('\0');
			}
		} else if (GameCanvas.actionIndex == 8) {
			single = false;
			textWidth = Mid.font.stringWidth(LocalizedText.actionEightSubtitle) + 4 + 2 * Mid.iconFont.charWidth('\0');
		} else {
			textWidth = Mid.font.stringWidth(LocalizedText.orderNames[GameCanvas.actionIndex]) + 4 + 2 * Mid.iconFont.charWidth('\0');
		}
		int textY;
		int textX;
		if (single) {
			textY = cellY * 30 + 15 - (Mid.font.height >> 1);
		} else {
			textY = cellY * 30 + 15 - Mid.font.height;
		}
		textX = cellX * 30 + 15;
		int lineY = 0;
		if (cellX == 0) {
			textX = 2 + (textWidth >> 1);
		} else if (cellX == map.mapWidth - 1) {
			textX = cellX * 30 + 30 - 2 - (textWidth >> 1);
			int edgeX = textX;
		}
		if (single) {
			Mid.font.drawString(
					graphics,
					LocalizedText.orderNames[GameCanvas.actionIndex],
					textX - camX,
					textY - camY - 1);
		} else {
			if (GameCanvas.actionIndex == 2) {
				Mid.font.drawString(
						graphics,
						LocalizedText.actionTwoTitle,
						textX - camX,
						textY - camY - 1);
				lineY = textY + Mid.font.height;
				Mid.font.drawString(
						graphics,
						LocalizedText.actionTwoSubtitle,
						textX - camX,
						lineY - camY - 1);
			} else {
				Mid.font.drawString(
						graphics,
						LocalizedText.actionEightTitle,
						textX - camX,
						textY - camY - 1);
				lineY = textY + Mid.font.height;
				Mid.font.drawString(
						graphics,
						LocalizedText.actionEightSubtitle,
						textX - camX,
						lineY - camY - 1);
			}
			lineY = 0;
			textY = cellY * 30 + 15 - Mid.font.height / 2 - lineY;
		}
		// Blinking arrows on both sides of the label
		if (GameCanvas.frameCount % 20 > 10) {
			Mid.iconFont.drawChar(
					graphics,
					'\0',
					textX - (textWidth >> 1) - camX,
					textY - camY);
			lineY = textX + (textWidth >> 1) - Mid.iconFont.charWidth('\u0001');
			Mid.iconFont.drawChar(graphics, '\u0001', lineY - camX, textY - camY);
		}
	}
	public final void drawCursorMarker(Graphics graphics, byte mode) {
		for (int i = 0; i < map.animations.size(); i++) {
			Projectile projectile = (Projectile) map.animations.elementAt(i);
			projectile.draw(graphics, this);
		}
		int offset = 0;
		if (mode == 1) {
			offset = GameCanvas.airstrikeStrip.getWidth() >> 1;
		}
		graphics.setClip(
				map.cursorX - camX,
				map.cursorY - camY - GameCanvas.airstrikeStrip.getHeight(),
				GameCanvas.airstrikeStrip.getWidth() >> 1,
				GameCanvas.airstrikeStrip.getHeight());
		graphics.drawImage(
				GameCanvas.airstrikeStrip,
				map.cursorX - camX - offset,
				map.cursorY - camY,
				36);
	}
	public final void drawChoice(Graphics graphics, byte mode) {
		int spanX = 0;
		int spanY = 0;
		switch (mode) {
		case 0:
			spanY = 2;
			break;
		case 1:
			spanX = 2;
			break;
		}
		for (int col = cellX - spanX; col <= cellX + spanX; col++) {
			if (col >= 0 && col < map.mapWidth) {
				for (int row = cellY - spanY; row <= cellY + spanY; row++) {
					if (row >= 0 && row < map.mapHeight) {
						GameUnit.drawTileImage(
								graphics,
								GameCanvas.attackOverlay,
								col,
								row,
								this);
					}
				}
			}
		}
	}
	public final void drawSidebar(Graphics graphics) {
		try {
			if (game.selectedUnit != null) {
				if (game.selectedUnit.inAmbush) {
					if (GameCanvas.getState() == 11) {
						if (game.selectedUnit.ambushTiles != null) {
							game.selectedUnit.drawAmbushTiles(graphics, this);
						}
					} else {
						if (!game.selectedUnit.actedThisTurn) {
							game.selectedUnit.drawReachableTiles(
									graphics,
									this,
									map.fogFlags);
						}
						game.selectedUnit.drawAdjacentUnits(
								graphics,
								this);
					}
				} else {
					if (game.selectedUnit.ambushTiles != null) {
						game.selectedUnit.drawAmbushTiles(graphics, this);
					} else {
						if (!game.selectedUnit.actedThisTurn) {
							game.selectedUnit.drawReachableTiles(
									graphics,
									this,
									map.fogFlags);
						}
						game.selectedUnit.drawAdjacentUnits(
								graphics,
								this);
					}
				}
			}
		} catch (Throwable error) {
			DebugMidlet.logDebug(new StringBuffer().append("Inside the Renderer.paintCurSelUnitOverlays: ").append(error).toString());
		}
	}
	public final void drawCursor(Graphics graphics) {
		try {
			int pad = 0;
			int baseX = cellX * 30 - 1;
			int baseY = cellY * 30 - 1;
			// 0 plain cursor, 1 reachable cell, 2 valid target
			int highlight = 0;
			graphics.setClip(baseX - camX, baseY - camY, 32, 32);
			if (System.currentTimeMillis() > lastFrameTime + 300L) {
				animFrame++;
				lastFrameTime = System.currentTimeMillis();
				if (animFrame == 2) {
					animFrame = 0;
				}
			}
			if (game.selectedUnit != null) {
				if (game.selectedUnit.getUnitClass() != GameUnit.CLASS_VEHICLE && game.selectedUnit.kind != GameUnit.BAZOOKA) {
					if (unitAtCursor() == null && GameCanvas.state != 3) {
						if (game.selectedUnit.reachMap != null && game.selectedUnit.reachMap[
								cellX + cellY * Mid.game.map.mapWidth] <= game.selectedUnit.moveRange && game.selectedUnit.reachMap[
								cellX + cellY * Mid.game.map.mapWidth] > 0) {
							highlight = 1;
						}
					} else {
						if (game.selectedUnit.adjacentUnits.contains(selected)) {
							highlight = 2;
						}
					}
				} else {
					Tile tile = map.getTerrain(cellX, cellY);
					if (tile != null && game.selectedUnit.adjacentUnits.contains(tile)) {
						highlight = 2;
					} else {
						if (unitAtCursor() != null && game.selectedUnit.adjacentUnits.contains(selected)) {
							highlight = 2;
						} else {
							if (game.selectedUnit.reachMap != null && game.selectedUnit.reachMap[
									cellX + cellY * Mid.game.map.mapWidth] <= game.selectedUnit.moveRange && game.selectedUnit.reachMap[
									cellX + cellY * Mid.game.map.mapWidth] > 0) {
								highlight = 1;
							}
						}
					}
				}
			}
			graphics.drawImage(
					GameCanvas.cursorStrip,
					baseX - camX - (animFrame + highlight * 2) * 32,
					baseY - camY,
					20);
			if (overlayInfo[2] > -1 && selected != null && highlight == 2) {
				buffer = new StringBuffer();
				buffer.append(overlayInfo[2]);
				buffer.append("%");
				Mid.iconFont.drawString(
						graphics,
						buffer.toString(),
						baseX - camX + 15,
						baseY - camY + 15 - Mid.iconFont.height / 2);
			}
		} catch (Throwable error) {
		}
	}
	public final void drawOverlays(Graphics graphics) {
		if (game.pendingUnit == null) {
			return;
		}
		Enumeration enumeration = map.sideADeployZones.elements();
		while (enumeration.hasMoreElements()) {
			byte[] zone = (byte[]) enumeration.nextElement();
			GameUnit.drawTileImage(
					graphics,
					GameCanvas.overlay,
					zone[0],
					zone[1],
					this);
		}
	}
	public final void drawActionIcon(Graphics graphics) {
		graphics.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
		if (!GameCanvas.awaitingTarget) {
			int x;
			int y;
			switch (game.selectedUnit.facing) {
			case 0:
				x = cellX * 30 + 15;
				y = cellY * 30;
				buffer = new StringBuffer();
				buffer.append('\u0006');
				Mid.iconFont.drawString(graphics, buffer.toString(), x - camX, y - camY);
				break;
			case 1:
				x = cellX * 30 + 30 - 1;
				y = cellY * 30 + 15 - Mid.iconFont.height / 2;
				buffer = new StringBuffer();
				buffer.append('\u0005');
				Mid.iconFont.drawString(
						graphics,
						buffer.toString(),
						x - camX,
						y - camY,
						8);
				break;
			case 2:
				x = cellX * 30 + 15;
				y = cellY * 30 + 30 - Mid.iconFont.height;
				buffer = new StringBuffer();
				buffer.append('\u0007');
				Mid.iconFont.drawString(graphics, buffer.toString(), x - camX, y - camY);
				break;
			case 3:
				x = cellX * 30 + 1;
				y = cellY * 30 + 15 - Mid.iconFont.height / 2;
				buffer = new StringBuffer();
				buffer.append('\u0004');
				Mid.iconFont.drawString(
						graphics,
						buffer.toString(),
						x - camX,
						y - camY,
						4);
				break;
			}
		} else {
			if (Mid.game.choice == 1) {
				int leftX = cellX * 30 + 1;
				int leftY = cellY * 30 + 15 - Mid.iconFont.height / 2;
				buffer = new StringBuffer();
				buffer.append('\u0004');
				Mid.iconFont.drawString(
						graphics,
						buffer.toString(),
						leftX - camX,
						leftY - camY,
						4);
				int rightX = cellX * 30 + 30 - 1;
				int rightY = cellY * 30 + 15 - Mid.iconFont.height / 2;
				buffer = new StringBuffer();
				buffer.append('\u0005');
				Mid.iconFont.drawString(
						graphics,
						buffer.toString(),
						rightX - camX,
						rightY - camY,
						8);
			} else {
				int centerX = cellX * 30 + 15;
				int topY = cellY * 30;
				buffer = new StringBuffer();
				buffer.append('\u0006');
				Mid.iconFont.drawString(graphics, buffer.toString(), centerX - camX, topY - camY);
				int centerX2 = cellX * 30 + 15;
				int bottomY = cellY * 30 + 30 - Mid.iconFont.height;
				buffer = new StringBuffer();
				buffer.append('\u0007');
				Mid.iconFont.drawString(
						graphics,
						buffer.toString(),
						centerX2 - camX,
						bottomY - camY);
			}
		}
	}
	public final void drawUnits(Graphics graphics) {
		try {
			int i = 0;
			graphics.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
			for (int row = 0; row <= viewRows; row++) {
				for (int col = viewCols; col >= 0 && row + tileY < map.mapHeight; col--) {
					if (col + tileX < map.mapWidth) {
						Vector vector = cellLists[(row + tileY) * map.mapWidth + (col + tileX)];
						for (i = 0; i < vector.size(); i++) {
							Object obj = vector.elementAt(i);
							if (obj == null) {
								break;
							}
							if (obj instanceof Tile) {
								Tile tile = (Tile) obj;
								tile.draw(graphics, this);
							} else {
								AnimatedUnit animUnit = (AnimatedUnit) obj;
								animUnit.paint(graphics, this);
							}
						}
					}
				}
			}
		} catch (Throwable error) {
			DebugMidlet.logDebug(new StringBuffer().append("inside the Renderer.paintGameObjectsAndUnits ").append(error).toString());
		}
	}
	public final void drawFog(Graphics graphics) {
		try {
			for (int row = 0; row <= viewRows; row++) {
				for (int col = viewCols; col >= 0; col--) {
					Integer key = new Integer(col + tileX | row + tileY << 8);
					GameUnit unit = (GameUnit) map.sideBUnits.get(key);
					if (unit != null) {
						unit.drawStatusText(graphics, this, true);
					} else {
						GameUnit other = (GameUnit) map.sideAUnits.get(key);
						if (other != null) {
							other.drawStatusText(graphics, this, false);
						}
					}
				}
			}
		} catch (Throwable error) {
		}
	}
	public final void drawStatus(Graphics graphics) {
		try {
			drawTopInfo(graphics);
			drawBottomPanel(graphics);
			drawStatusBar(graphics);
			drawLabel(graphics);
			graphics.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
			drawFooterStats(graphics);
			drawMessage(graphics);
		} catch (Throwable error) {
		}
	}
	public final void drawMessage(Graphics graphics) {
		if (message == "") {
			return;
		}
		if (System.currentTimeMillis() < messageExpiry && message != "") {
			int textY = messageY();
			Mid.font.drawString(graphics, message, GameCanvas.canvasWidth >> 1, textY);
		}
	}
	public final void drawMarkers(Graphics graphics) {
		try {
			for (int i = 0; i < map.turnPlayers.size(); i++) {
				Marker marker = (Marker) map.turnPlayers.elementAt(i);
				marker.paint(graphics, this);
			}
		} catch (Throwable error) {
		}
	}
	// Tile types are grouped into sprite sheets; the frame is the offset inside the sheet
	private void drawTileSprite(
			byte tileType,
			int col,
			int row,
			Graphics graphics) {
		byte frame;
		int sheet;
		if (tileType < 5) {
			frame = tileType;
			sheet = 0;
		} else if (tileType < 17) {
			frame = (byte) (tileType - 5);
			sheet = 1;
		} else if (tileType < 29) {
			frame = (byte) (tileType - 17);
			sheet = 2;
		} else if (tileType < 51) {
			frame = (byte) (tileType - 29);
			sheet = 3;
		} else if (tileType < 54) {
			frame = (byte) (tileType - 51);
			sheet = 4;
		} else if (tileType < 66) {
			frame = (byte) (tileType - 54);
			sheet = 5;
		} else {
			frame = (byte) (tileType - 66);
			sheet = 6;
		}
		graphics.drawImage(
				GameCanvas.terrainTiles[sheet],
				(col + tileX) * 30 - camX - frame * 30,
				(row + tileY) * 30 - camY,
				20);
	}
	private void fillTileColor(
			byte tileType,
			int x,
			int y,
			int size,
			Graphics graphics) {
		int fill = 0;
		if (tileType < 5) {
			if (tileType == 3) {
				fill = 7830865;
			} else if (tileType == 0) {
				fill = 15191450;
			} else if (tileType == 2) {
				fill = 8881281;
			} else if (tileType == 1) {
				fill = 5854028;
			} else if (tileType == 4) {
				fill = 7965853;
			}
		} else if (tileType < 17) {
			fill = 15191450;
		} else if (tileType < 29) {
			fill = 15191450;
		} else if (tileType < 51) {
			fill = 7965853;
		} else if (tileType < 54) {
			fill = 7830865;
		} else if (tileType < 66) {
			fill = 7965853;
		} else {
			fill = 13347959;
		}
		int color = graphics.getColor();
		graphics.setColor(fill);
		graphics.fillRect(x, y, size, size);
		graphics.setColor(color);
	}
	public final void drawBottomPanel(Graphics graphics) {
		if (GameCanvas.helpOpen) {
			return;
		}
		int pad = 0;
		int panelY = GameCanvas.canvasHeight - Menus.softBarHeight;
		if (Menus.optionImage == null) {
			Menus.optionImage = Mid.loadImage("/selOption.png");
		}
		Menus.drawFrame(
				graphics,
				Menus.optionImage,
				(byte) 20,
				0,
				panelY,
				GameCanvas.canvasWidth,
				Menus.softBarHeight,
				true,
				true,
				false);
	}
	public final void drawStatusLine(Graphics graphics) {
		int textY = messageY();
		Mid.font.drawString(graphics, new StringBuffer().append(zoomLevel).append(" ").append(LocalizedText.zoomSuffix).toString(), GameCanvas.canvasWidth >> 1, textY);
		if (System.currentTimeMillis() > msgUntil) {
			flashing = false;
		}
	}
	public final void drawProjectiles(Graphics graphics) {
		for (int i = 0; i < overlays.size(); i++) {
			Projectile projectile = (Projectile) overlays.elementAt(i);
			projectile.draw(graphics, this);
		}
	}
	private void drawFooterStats(Graphics graphics) {
		if (GameCanvas.helpOpen) {
			return;
		}
		int right = GameCanvas.canvasWidth - 2;
		int unused = 0;
		int y;
		if (topPanel) {
			y = Menus.screenHeight - Menus.softBarHeight - 2 - Mid.iconFont.height;
			if (hasTitle) {
				y -= Mid.font.height;
			}
		} else {
			y = 2;
		}
		if (hasTitle) {
			Mid.font.drawString(
					graphics,
					title,
					right,
					y + (topPanel ? 0 : 1) - (Mid.font.height + 2) * 2,
					8);
			y += Mid.font.height;
		}
		buffer = new StringBuffer();
		buffer.append('B');
		buffer.append('E');
		buffer.append(stats[0]);
		buffer.append('E');
		buffer.append('\u001f');
		buffer.append('E');
		buffer.append(stats[1]);
		Mid.iconFont.drawString(graphics, buffer.toString(), right, y, 8);
	}
	public final void drawMap(Graphics graphics) {
		try {
			if (dirty) {
				updateViewSize();
			}
			graphics.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
			for (int row = 0; row <= viewRows; row++) {
				for (int col = 0; col <= viewCols; col++) {
					if (row + tileY >= map.mapHeight) {
						break;
					}
					if (col + tileX >= map.mapWidth) {
						break;
					}
					byte tileType = map.tileTypes[(row + tileY) * map.mapWidth + (col + tileX)];
					graphics.setClip((col + tileX) * 30 - camX, (row + tileY) * 30 - camY, 30, 30);
					drawTileSprite(tileType, col, row, graphics);
				}
			}
		} catch (Throwable error) {
			DebugMidlet.logDebug(new StringBuffer().append("inside the Renderer.paintTiles ").append(error).toString());
		}
	}
	public final void drawLabel(Graphics graphics) {
		if (state == 2) {
			return;
		}
		if (GameCanvas.helpOpen) {
			return;
		}
		if (GameCanvas.getState() == 12) {
			labelHeight = Mid.font.height;
			labelWidth = selected != null ? Mid.iconFont.charWidth('\u001a') + Mid.font.stringWidth(selected.toString()) + 2 : 0;
		} else {
			labelHeight = Mid.font.height + Mid.iconFont.height;
			labelWidth = Mid.iconFont.charWidth('\b') * 12 + 20;
		}
		switch (state) {
		case 0:
			labelOffset += 8;
			if (labelOffset > labelTarget) {
				labelOffset = labelTarget;
				state = 3;
			}
			break;
		case 1:
			labelOffset -= 8;
			if (labelOffset < labelTarget) {
				state = 2;
			}
			break;
		}
		int y;
		if (GameCanvas.getState() == 12) {
			if (state != 2) {
				if (topPanel) {
					y = Menus.screenHeight - Menus.softBarHeight - 2 - labelHeight;
				} else {
					y = 2;
				}
				if (facingLeft) {
					Mid.iconFont.drawChar(graphics, '\u001a', labelOffset, y);
				} else {
					Mid.iconFont.drawChar(graphics, '\u001b', labelOffset, y);
				}
				Mid.font.drawString(
						graphics,
						label,
						labelOffset + Mid.iconFont.charWidth('\u001a') + 1,
						y + 1 - 2,
						4);
			}
			return;
		}
		int labelX = labelOffset;
		if (topPanel) {
			y = GameCanvas.canvasHeight - Menus.softBarHeight - labelHeight - 2;
		} else {
			y = 2;
		}
		if (facingLeft) {
			Mid.iconFont.drawChar(graphics, '\u001a', labelX, y);
		} else {
			Mid.iconFont.drawChar(graphics, '\u001b', labelX, y);
		}
		Mid.font.drawString(
				graphics,
				label,
				labelX + Mid.iconFont.charWidth('\u001a') + 1,
				y + 1 - 2,
				4);
		drawChanceRow(
				graphics,
				labelX,
				y + Mid.font.height,
				'\u001c',
				overlayInfo[0],
				overlayInfo[1]);
	}
	// Moves the camera at most maxStep (fixed point) towards the target position
	private void moveCameraToward(int targetX, int targetY, int maxStep) {
		if (GameCanvas.fixedDistance(
				GameCanvas.intToFixed(targetX),
				GameCanvas.intToFixed(targetY),
				GameCanvas.intToFixed(camX),
				GameCanvas.intToFixed(camY)) < maxStep) {
			camX = targetX;
			camY = targetY;
		} else {
			int angle = GameCanvas.fixedAngle(
					GameCanvas.intToFixed(targetX)
							- GameCanvas.intToFixed(camX),
					GameCanvas.intToFixed(targetY)
							- GameCanvas.intToFixed(camY));
			camX += GameCanvas.fixedToInt(
					GameCanvas.fixedMul(
							GameCanvas.fixedCos(angle),
							maxStep));
			camY -= GameCanvas.fixedToInt(
					GameCanvas.fixedMul(
							GameCanvas.fixedSin(angle),
							maxStep));
		}
	}
	public static final void removeUnitFromCell(AnimatedUnit unit, byte cols) {
		byte col = (byte) (GameCanvas.fixedToInt(unit.tileX) / 30);
		byte row = (byte) (GameCanvas.fixedToInt(unit.tileY) / 30);
		Vector vector = cellLists[col + row * cols];
		vector.removeElement(unit);
	}
	private void updateViewSize() {
		viewCols = (byte) (GameCanvas.canvasWidth / 30 + 1);
		viewRows = (byte) (GameCanvas.canvasHeight / 30 + 1);
		dirty = false;
		refresh();
	}
	public final void scrollHorizontal(boolean forward) {
		if (forward) {
			if (cellX < map.mapWidth - 1) {
				cellX++;
			}
		} else if (cellX > 0) {
			cellX--;
		}
		refresh();
	}
	public final void scrollVertical(boolean forward) {
		if (forward) {
			if (cellY < map.mapHeight - 1) {
				cellY++;
			}
		} else if (cellY > 0) {
			cellY--;
		}
		refresh();
	}
	public final void setFocus(GameUnit unit) {
		if (unit == null) {
			return;
		}
		if (unit.col >= 0 && unit.col < map.mapWidth) {
			cellX = unit.col;
		}
		if (unit.row >= 0 && unit.row < map.mapHeight) {
			cellY = unit.row;
		}
	}
	private void updateTileOffset() {
		tileX = (byte) (camX / 30);
		tileY = (byte) (camY / 30);
	}
	private void clampCamera() {
		if (camX < 0) {
			camX = 0;
		} else if (camX > map.mapWidth * 30 - GameCanvas.canvasWidth) {
			camX = map.mapWidth * 30 - GameCanvas.canvasWidth;
		}
		int maxY = map.mapHeight * 30 - GameCanvas.canvasHeight;
		if (GameCanvas.getState() != 4 && GameCanvas.getState() != 15) {
			maxY += Menus.softBarHeight;
		}
		if (camY < 0) {
			camY = 0;
		} else if (camY > maxY) {
			camY = maxY;
		}
	}
	public final void showMessage(String text, long seconds) {
		clearMessage();
		message = text;
		if (seconds > 0L) {
			messageExpiry = System.currentTimeMillis() + seconds * 1000L;
		} else {
			messageExpiry = Long.MAX_VALUE;
		}
	}
	public final void startFlash() {
		clearMessage();
		flashing = true;
		msgUntil = System.currentTimeMillis() + 2000L;
		msgLocked = false;
	}
	public final GameUnit unitUnderCursor() {
		GameUnit unit = (GameUnit) map.sideBUnits.get(
				new Integer(cellX | cellY << 8));
		if (unit == null) {
			unit = (GameUnit) map.sideAUnits.get(
					new Integer(cellX | cellY << 8));
		}
		return unit;
	}
	public final void centerOnCursor() {
		moveCameraToward(
				cellX * 30 + 15 - (GameCanvas.canvasWidth >> 1),
				cellY * 30 + 15 - (GameCanvas.canvasHeight >> 1),
				margin);
		clampCamera();
		updateTileOffset();
	}
	public final void centerOnFrontier(Frontier frontier) {
		if (frontier == null) {
			centerOnCursor();
			return;
		}
		int[] point = frontier.computeCentroid();
		if (point == null) {
			centerOnCursor();
			return;
		}
		moveCameraToward(
				point[0] - (GameCanvas.canvasWidth >> 1),
				point[1] - (GameCanvas.canvasHeight >> 1),
				margin);
		clampCamera();
		updateTileOffset();
	}
	private void updateTopPanel() {
		if (cursorHalf() == 1) {
			topPanel = false;
		} else {
			topPanel = true;
		}
	}
	public final void refresh() {
		updateTopPanel();
		updateSelected();
		updateLabel();
	}
	// Keeps the unit in the cell list it currently stands in and drops it from the neighbour it came from
	public static final void updateCellMembership(AnimatedUnit unit) {
		byte col = (byte) (GameCanvas.fixedToInt(unit.tileX) / 30);
		byte row = (byte) (GameCanvas.fixedToInt(unit.tileY) / 30);
		Vector vector = cellLists[col + row * map.mapWidth];
		if (vector.contains(unit)) {
			int indexOf;
			Object obj;
			AnimatedUnit other;
			if ((indexOf = vector.indexOf(unit)) > 0 && (obj = vector.elementAt(indexOf - 1)) instanceof AnimatedUnit && (other = (AnimatedUnit) obj).tileY > unit.tileY) {
				vector.removeElementAt(indexOf);
				addUnitToCell(unit, map.mapWidth);
			} else {
				Object obj2;
				AnimatedUnit other2;
				if (indexOf < vector.size() - 1 && (obj2 = vector.elementAt(indexOf + 1)) instanceof AnimatedUnit && (other2 = (AnimatedUnit) obj2).tileY < unit.tileY) {
					vector.removeElementAt(indexOf);
					addUnitToCell(unit, map.mapWidth);
				}
			}
			return;
		}
		addUnitToCell(unit, map.mapWidth);
		if (row > 0) {
			int minCol;
			int maxCol;
			if (col == 0) {
				minCol = 0;
				maxCol = 1;
			} else if (col == map.mapWidth - 1) {
				minCol = col - 1;
				maxCol = col;
			} else {
				minCol = col - 1;
				maxCol = col + 1;
			}
			for (int nextCol = minCol; nextCol <= maxCol; nextCol++) {
				int index = nextCol + (row - 1) * map.mapWidth;
				Vector vector1;
				if ((vector1 = cellLists[index]).contains(unit)) {
					vector1.removeElement(unit);
					return;
				}
			}
		}
		if (row < map.mapHeight - 1) {
			int minCol;
			int maxCol;
			if (col == 0) {
				minCol = 0;
				maxCol = 1;
			} else if (col == map.mapWidth - 1) {
				minCol = col - 1;
				maxCol = col;
			} else {
				minCol = col - 1;
				maxCol = col + 1;
			}
			for (int nextCol = minCol; nextCol <= maxCol; nextCol++) {
				int index = nextCol + (row + 1) * map.mapWidth;
				Vector vector1;
				if ((vector1 = cellLists[index]).contains(unit)) {
					vector1.removeElement(unit);
					return;
				}
			}
		}
		if (col == 0) {
			Vector vector1;
			if ((vector1 = cellLists[col + 1 + row * map.mapWidth]).contains(unit)) {
				vector1.removeElement(unit);
				return;
			}
		} else if (col == map.mapWidth - 1) {
			Vector vector1;
			if ((vector1 = cellLists[col - 1 + row * map.mapWidth]).contains(unit)) {
				vector1.removeElement(unit);
				return;
			}
		} else {
			Vector vector1;
			if ((vector1 = cellLists[col + 1 + row * map.mapWidth]).contains(unit)) {
				vector1.removeElement(unit);
			} else {
				Vector vector2;
				if ((vector2 = cellLists[col - 1 + row * map.mapWidth]).contains(
						unit)) {
					vector2.removeElement(unit);
					return;
				}
			}
		}
	}
	public final void updateLabel() {
		title = cellDescription();
		if (title == "") {
			hasTitle = false;
		} else {
			hasTitle = true;
		}
		stats[0] = map.moveCost(cellX, cellY);
		stats[1] = map.defenseBonus(cellX, cellY);
	}
	private void updateSelected() {
		selected = unitUnderCursor();
		if (selected == null || selected.health <= 0) {
			selected = null;
			if (state != 2) {
				state = 1;
				labelTarget = 0 - labelWidth - 2;
			}
		} else {
			setPanelUnit(selected);
		}
	}
}
