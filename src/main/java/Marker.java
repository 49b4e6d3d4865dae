import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A map objective. kind says what must happen, action says what follows when it is met, and side
 * says which side it belongs to.
 */
public final class Marker {
    // defines the marker types
    public static final byte TYPE_HOLD = 0;
    public static final byte TYPE_DESTROY = 1;
    public static final byte TYPE_ELIMINATE = 2;
    public static final byte TYPE_TRANSFER_UNIT = 3;
    // defines reactions upon a win condition
    public static final byte ACTION_EXTRA_AIRSTRIKE = 1;
    public static final byte ACTION_REINFORCE = 2;
    public static final byte ACTION_MOVE = 3;

    boolean completed = false;

    byte counter = 0;
    byte threshold;
    byte kind, action, side, owner;
    Vector items = new Vector(1);
    byte targetX = -1, targetY = -1;

    public Marker(byte x, byte y, byte turnsToHold, byte action, byte side, byte owner) {
        kind = TYPE_HOLD;
        this.action = action;
        threshold = turnsToHold;
        // The cell is packed as x | (y << 8), the same key format used by level.sideBUnits. For
        // example, x 3 and y 5 give 0x0503 = 1283. x must be non-negative or its sign bits
        // overwrite y.
        items.addElement(new Integer(x | (y << 8)));
        this.side = side;
        this.owner = owner;

    }

    /**
     * An eliminate marker holds no item, so getCellX/getCellY return -1 and paint skips it.
     */
    public Marker(byte side) {
        kind = TYPE_ELIMINATE;
        action = 0;
        this.side = side;
        owner = 0;
    }

    public Marker(Tile t, byte action, byte side, byte owner) {
        kind = TYPE_DESTROY;
        this.action = action;
        items.addElement(t);
        this.side = side;
        this.owner = owner;
    }

    private static GameMap level;

    /**
     * ACTION_EXTRA_AIRSTRIKE only adds an airstrike for the local side; otherwise it yields "". ACTION_MOVE
     * re-keys the side-B unit at this cell under (targetX, targetY), which must be set beforehand
     * because they default to -1.
     */
    private String applyEffect() {
        switch (action) {
            case ACTION_EXTRA_AIRSTRIKE: {
                if (side == GameCanvas.side) {
                    level.airstrikeCharges++;
                    return LocalizedText.extraAirstrikeText + " \n\n";
                }
            }
            break;
            case ACTION_REINFORCE:
                Mid.game.reinforcementsPending = true;
                return LocalizedText.victoryText + " \n\n";

            case ACTION_MOVE: {
                GameUnit g = null;
                if ((g = level.getUnitOnSideB(this.getCellX(), this.getCellY())) != null) {
                    Integer pos = new Integer(g.col | (g.row << 8));
                    level.sideBUnits.remove(pos);
                    GameUnit nG = new GameUnit(targetX, targetY, g.kind, g.team, level.mapWidth);
                    g.releaseImage();
                    nG.col = targetX;
                    nG.row = targetY;
                    pos = new Integer(nG.col | (nG.row << 8));
                    level.sideBUnits.put(pos, nG);
                    Mid.game.view.focusUnit(nG);
                    GameCanvas.reopenDialog = true;
                    Mid.game.advanceTurn();
                }
            }
            break;
        }
        return "";
    }

    private byte scoreValue() {
        // Points are awarded only for the local side; any other side scores 0.
        return side == GameCanvas.side ? GameCanvas.awardPoints(kind) : 0;
    }

    private String describeEvent() {
        switch (kind) {
            case TYPE_HOLD:
                return this.cellLabel() + LocalizedText.securedText + "! \n\n";
            case TYPE_DESTROY:
                return this.cellLabel() + LocalizedText.destroyedText + "! \n\n";

            case TYPE_ELIMINATE:
                return LocalizedText.enemyText + " " + LocalizedText.forcesText + " " + LocalizedText.destroyedText + "! \n\n";
            default:
                return LocalizedText.eventText + " " + LocalizedText.completedText + "! \n\n";
        }
    }

    public final void paint(Graphics g, Renderer renderer) {
        if (kind != Marker.TYPE_ELIMINATE) {
            paintAt(g, renderer, getCellX(), getCellY());
        }
    }

    private void paintAt(Graphics g, Renderer renderer, byte i, byte j) {
        if (!completed) {
            int shiftX = 0;
            // the strip holds one frame per side; the second side uses the right half
            if (side == GameCanvas.SIDE_TWO) {
                shiftX = GameCanvas.objectiveStrip.getWidth() >> 1;
            }
            // The clip is one frame (half the strip) centred on the 30-pixel tile. For a 40-pixel
            // strip, the frame is 20 pixels wide and its left edge sits at i*30 - renderer.camX + 5.
            // Side two slides the image left by 20 so its right half falls into the clip.
            g.setClip(i * 30 - renderer.camX + 15 - ((GameCanvas.objectiveStrip.getWidth()) >> 2), j * 30 - renderer.camY + 15 - ((GameCanvas.objectiveStrip.getHeight()) >> 1), GameCanvas.objectiveStrip.getWidth() >> 1, GameCanvas.objectiveStrip.getHeight());
            g.drawImage(GameCanvas.objectiveStrip, i * 30 - renderer.camX + 15 - ((GameCanvas.objectiveStrip.getWidth() >> 2)) - shiftX, j * 30 - renderer.camY + 15 - ((GameCanvas.objectiveStrip.getHeight()) >> 1), Graphics.LEFT | Graphics.TOP);
        }

    }

    private String cellLabel() {
        Tile t;
        if ((t = level.getTerrain(this.getCellX(), this.getCellY())) != null) {
            return t.toString() + " ";
        } else {
            return LocalizedText.targetText + " ";
        }
    }

    static final String kindName(int type) {
        switch (type) {

            case TYPE_HOLD:
                return LocalizedText.holdText;
            case TYPE_DESTROY:
                return LocalizedText.destroyText + " " + LocalizedText.pointText;
            case TYPE_ELIMINATE:
                return LocalizedText.destroyText + " " + LocalizedText.enemyText + " " + LocalizedText.unitText;

            default:
                return "INVALID";

        }
    }

    public final byte getCellX() {
        switch (kind) {
            case TYPE_HOLD:
                Integer i;
                i = ((Integer) items.elementAt(0));
                // byteValue keeps only the low 8 bits of the packed cell, which is x.
                return i.byteValue();
            case TYPE_DESTROY:
                Tile t = (Tile) this.items.elementAt(0);
                return t.col;
            case TYPE_ELIMINATE:
            default:
                return -1;
        }
    }

    public final byte getCellY() {
        switch (kind) {
            case TYPE_HOLD:
                Integer i;
                i = ((Integer) items.elementAt(0));
                return (byte) (i.intValue() >>> 8);

            case TYPE_DESTROY:
                Tile t = (Tile) this.items.elementAt(0);
                return t.row;
            case TYPE_ELIMINATE:
            default:
                return -1;
        }
    }

    public static final void bindLevel() {
        level = Mid.game.map;
    }

    /**
     * completed stops painting. The message, and with it applyEffect's side effects and scoring,
     * happens only for the local side. checkMissionOutcome always runs.
     */
    public final void finish() {
        this.completed = true;
        if (side == GameCanvas.side) {
            Menus.showMessage(LocalizedText.objectiveTitle, this.describeEvent() + this.applyEffect() + this.scoreValue() + " " + LocalizedText.pointsText + ".");
            Menus.noticePending = true;
        }
        level.checkMissionOutcome();
    }

    // Marks the objective met without its message or effect.
    final void markCompleted() {
        completed = true;
    }

    public final String toString() {
        String output = "";
        switch (kind) {
            case TYPE_HOLD:
                output = LocalizedText.holdText;
                break;
            case TYPE_DESTROY:
                output = LocalizedText.destroyText;
                break;
        }
        return output + " ";
    }

    public final void checkEliminated() {
        if (side == GameCanvas.side) {
            if (level.sideAUnits.size() == 0) {
                this.finish();
            }
        } else {
            if (level.sideBUnits.size() == 0) {
                this.finish();
            }
        }
    }

    /**
     * Only for destroy markers, whose item is a Tile. Any other kind fails the cast.
     */
    public final void checkDestroyed() {
        Tile t;
        t = (Tile) items.elementAt(0);
        if ((t.health <= 0)) {
            this.finish();
        }
    }

    /**
     * Only for hold markers, whose item is the packed Integer. The counter counts
     * consecutive calls for this side that find the key, and any miss resets it. finish runs only
     * when the count equals threshold exactly, and the byte counter wraps after 127.
     */
    public final void checkHeld(Hashtable toMap, byte side) {
        if (side == this.side) {
            if (toMap.containsKey((Integer) items.elementAt(0))) {
                counter++;
                if (counter == threshold) {
                    finish();
                }
            } else {
                counter = 0;
            }
        }
    }
}
