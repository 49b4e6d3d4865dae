/*
 * Drives one airstrike through the same keys a player would press, and checks its effects against
 * a snapshot taken just before. The class set-up leaves the game on the player's first turn of a
 * skirmish on the first map. findRun chooses a strike cell and direction. The test then records
 * the health of every enemy unit and map object, calls the strike through Harness.airstrike, and
 * checks each recorded cell inside and outside the run. It also checks the charge count, the score
 * and the reinforcement flag.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/** An airstrike called in on the first map, from the action menu to the bombs. */
public class AirstrikeTest {

    /**
     * Runs once for the class, so the boot, the menus and the deployment are paid for once and the
     * test starts in state 0.
     */
    @BeforeClass
    public static void mission() {
        Harness.toMainMenu();
        Harness.startSkirmish(0, GameCanvas.SIDE_ONE);
        Harness.endDeployment();
    }

    @Test
    public void airstrikeUsesAChargeAndHitsTheUnitsAndBuildingsInItsRun() {
        GameMap map = Mid.game.map;
        int charges = map.airstrikeCharges;
        assertTrue("an airstrike to call", charges > 0);
        // Holds col, row and direction (0 vertical, 1 horizontal), in the order
        // Harness.strikeCells and Harness.airstrike take them.
        int[] target = findRun(map);
        assertNotNull("a run over an enemy and a building, clear of the player's units and objectives", target);
        // Cells are encoded as col | row << 8, the same encoding the contains check below uses.
        List<Integer> run = Harness.strikeCells(target[0], target[1], target[2]);
        // Units and map objects share one map; the keys are read back as Tile and told apart with
        // instanceof GameUnit.
        Map<Object, Integer> health = new HashMap<Object, Integer>();
        for (Enumeration<?> e = map.sideAUnits.elements(); e.hasMoreElements();) {
            GameUnit u = (GameUnit) e.nextElement();
            health.put(u, (int) u.health);
        }
        for (Enumeration<?> e = map.terrainByPos.elements(); e.hasMoreElements();) {
            Tile t = (Tile) e.nextElement();
            health.put(t, (int) t.health);
        }
        int score = GameCanvas.score;
        // Points per unit kind, indexed by GameUnit.kind: a kind 4 kill is worth 8.
        int[] bonus = {2, 3, 4, 3, 8, 10};
        int kills = 0;

        Harness.airstrike(target[0], target[1], target[2]);
        assertEquals("charge used", charges - 1, map.airstrikeCharges);
        for (Map.Entry<Object, Integer> e : health.entrySet()) {
            Tile t = (Tile) e.getKey();
            String what = t + " at " + t.col + "," + t.row;
            if (!run.contains(t.col | t.row << 8)) {
                assertEquals(what + " outside the run", e.getValue().intValue(), t.health);
            } else if (!(t instanceof GameUnit)) {
                assertEquals(what + " flattened", 0, t.health);
            } else if (((GameUnit) t).armor == 0) {
                assertEquals(what + " destroyed", 0, t.health);
                assertNull(what + " removed", Harness.enemyUnit(t.col, t.row));
                kills += bonus[((GameUnit) t).kind];
            } else {
                // An armoured unit only has to lose health; it may survive.
                assertTrue(what + " damaged through its armour", t.health < e.getValue());
            }
        }
        assertTrue("a kill", kills > 0);
        // The score must rise by exactly the summed bonuses, so a kill counted twice would fail
        // here.
        assertEquals("points for each kill once", score + kills, GameCanvas.score);
        assertFalse("no reinforcements from the enemy's objectives", Mid.game.reinforcementsPending);

        // No charge left: fire on an empty cell offers nothing.
        if (map.airstrikeCharges == 0) {
            Harness.press(Harness.FIRE);
            assertEquals(0, GameCanvas.getState());
        }
    }

    /**
     * A cell and direction whose run covers an enemy unit (not the last ones) and a map object but no
     * player unit or objective.
     */
    private static int[] findRun(GameMap map) {
        for (int row = 0; row < map.mapHeight; row++) {
            for (int col = 0; col < map.mapWidth; col++) {
                for (int dir = 0; dir < 2; dir++) {
                    boolean object = false, clear = Harness.playerUnit(col, row) == null;
                    int enemies = 0;
                    for (int cell : Harness.strikeCells(col, row, dir)) {
                        // Undoes the col | row << 8 packing: the low byte is the column, the next
                        // byte the row.
                        byte c = (byte) (cell & 255), r = (byte) (cell >> 8);
                        enemies += Harness.enemyUnit(c, r) != null ? 1 : 0;
                        object |= map.getTerrain(c, r) != null;
                        Marker m = map.objectiveAt(c, r);
                        // A run is rejected if any of its cells holds a player unit or one of the
                        // player's own objectives; enemy objectives are allowed.
                        clear &= Harness.playerUnit(c, r) == null && (m == null || m.side != GameCanvas.side);
                    }
                    // At least one enemy must stay outside the run, so the strike cannot end the
                    // mission. For example, direction 0 on cell (5, 5) covers rows 3 to 7 of
                    // column 5.
                    if (enemies > 0 && enemies < map.sideAUnits.size() && object && clear) {
                        return new int[] {col, row, dir};
                    }
                }
            }
        }
        return null;
    }
}
