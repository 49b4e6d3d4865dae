import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Enumeration;

import org.junit.Test;

/**
 * The player's orders, each given from the action menu on the first map: the player's army as
 * deployed on rows 11 and 12, and an enemy rifle squad brought up next to it while the deployment
 * waits.
 */
public class OrdersTest {
    private static final byte RIFLE = 0;

    @Test
    public void eachOrderFromTheActionMenuDoesItsWork() {
        Harness.toMainMenu();
        Harness.startSkirmish(0, GameCanvas.SIDE_ONE);
        GameMap map = Mid.game.map;
        GameUnit[] enemy = new GameUnit[1];
        Harness.serially("the enemy to be brought up", () -> enemy[0] = bringUp(map, RIFLE, 1, 10));
        GameUnit bazooka = Harness.playerUnit(0, 12);
        // Half health, so that the action menu offers Recover to this unit in the last step.
        bazooka.health = (byte) (bazooka.maxHealth / 2);
        Harness.endDeployment();
        GameUnit target = enemy[0];

        // Fire: the rifle squad next to the enemy shoots at it.
        int health = target.health;
        GameUnit rifle = Harness.playerUnit(1, 11);
        Harness.select(1, 11);
        Harness.pick(1, 10);
        // Action menu entry 1 is Fire. The others used below are 2 Move, 3 Charge, 4 Hold, 7
        // Recover and 8 Set Ambush.
        Harness.order(1);
        Harness.settle();
        assertTrue("the target is hit", target.health < health);
        assertTrue("the rifle squad has acted", rifle.defending);

        // Move then Attack: the squad moves to a cell in range, chooses the target, then fires.
        health = target.health;
        Harness.select(2, 11);
        Harness.pick(3, 9);
        Harness.order(2);
        // After a move order the game waits in state 3 for a target before it fires.
        assertEquals("target choice", 3, GameCanvas.getState());
        Harness.pick(1, 10);
        Harness.order(1);
        Harness.settle();
        // The unit table is keyed by cell, so the old cell must now be empty.
        assertNull(Harness.playerUnit(2, 11));
        assertNotNull("moved", Harness.playerUnit(3, 9));
        assertTrue("the target is hit from there", target.health < health);

        // Charge: the squad next to the enemy charges it, which costs the enemy morale, not health.
        health = target.health;
        Harness.select(0, 11);
        Harness.pick(1, 10);
        Harness.order(3);
        Harness.settle();
        assertTrue("the target's morale falls", target.morale < target.maxMorale);
        assertEquals(health, target.health);
        assertTrue(Harness.playerUnit(0, 11).defending);

        // Hold, on the unit's own cell: the sniper stays and has acted.
        GameUnit sniper = Harness.playerUnit(3, 11);
        Harness.select(3, 11);
        Harness.pick(3, 11);
        Harness.order(4);
        // State 0 is normal play with no choice pending; Hold needs no further input.
        assertEquals(0, GameCanvas.getState());
        assertTrue(sniper.defending);
        assertFalse("no ambush", sniper.inAmbush);
        assertFalse(sniper.recovering);

        // Set Ambush: the machine gun takes the facing chosen with the arrows (left is 3).
        GameUnit gun = Harness.playerUnit(4, 11);
        Harness.select(4, 11);
        Harness.pick(4, 11);
        Harness.order(8);
        // State 11 waits for a facing, which the arrow keys set and fire confirms.
        assertEquals("facing choice", 11, GameCanvas.getState());
        Harness.press(Harness.LEFT, Harness.FIRE);
        assertEquals(0, GameCanvas.getState());
        assertEquals("facing", 3, gun.facing);
        assertTrue("in ambush", gun.inAmbush);
        assertTrue(gun.defending);

        // Recover, offered to the damaged bazooka team: it rests this turn.
        Harness.select(0, 12);
        Harness.pick(0, 12);
        Harness.order(7);
        assertEquals(0, GameCanvas.getState());
        assertTrue(bazooka.recovering);
        assertTrue(bazooka.defending);
    }

    /** Moves an enemy unit of the kind to the cell, rebuilt there as the deployment rebuilds units. */
    private static GameUnit bringUp(GameMap map, byte kind, int col, int row) {
        for (Enumeration<?> e = map.sideAUnits.elements(); e.hasMoreElements();) {
            GameUnit u = (GameUnit) e.nextElement();
            if (u.kind == kind) {
                // Units are keyed by col | row << 8. For example, 1,10 gives 1 | 2560 = 2561. The
                // old key goes, and the rebuilt unit is stored under the new cell's key.
                map.sideAUnits.remove(new Integer(u.col | u.row << 8));
                // The replaced unit's image is released, since the rebuilt unit takes its place.
                u.releaseImage();
                GameUnit moved = new GameUnit((byte) col, (byte) row, kind, u.team, map.mapWidth);
                map.sideAUnits.put(new Integer(col | row << 8), moved);
                return moved;
            }
        }
        // AssertionError, so a map without that kind fails the test rather than returning null.
        throw new AssertionError("no enemy unit of kind " + kind);
    }
}
