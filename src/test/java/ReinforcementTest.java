/*
 * Sets up one skirmish on the first map as SIDE_ONE, past deployment, and runs the tests in name
 * order. The second continues on the map the first leaves. The first destroys the reinforcing
 * objective's building with an airstrike, ends the turn and picks a group on the reinforcement
 * screen. The second fills the spawn points and checks that a further request changes nothing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Reinforcements earned by meeting the player's destroy objective, arriving after the enemy's turn. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ReinforcementTest {

    @BeforeClass
    public static void mission() {
        Harness.toMainMenu();
        Harness.startSkirmish(0, GameCanvas.SIDE_ONE);
        Harness.endDeployment();
    }

    @Test
    public void a_destroyedObjectiveBringsTheChosenGroupToTheSpawnPoints() {
        GameMap map = Mid.game.map;
        Marker point = Harness.objective(Marker.TYPE_DESTROY, Marker.ACTION_REINFORCE);
        byte col = point.getCellX(), row = point.getCellY();
        Tile building = map.getTerrain(col, row);
        int before = map.sideBUnits.size();

        // Flatten the building with the airstrike, on a run that spares the player's units.
        int direction = 0;
        // Uses direction 0 unless a player unit stands on one of that run's cells, and direction 1
        // if one does.
        for (int cell : Harness.strikeCells(col, row, 0)) {
            if (Harness.playerUnit(cell & 255, cell >> 8) != null) {
                direction = 1;
            }
        }
        Harness.airstrike(col, row, direction);
        assertEquals(0, building.health);
        assertTrue("objective met", point.completed);
        assertTrue("reinforcements due", Mid.game.reinforcementsPending);
        // Closes every queued message before the turn is ended.
        while (Menus.dialogVisible) {
            Harness.closeMessage();
        }

        // The reinforcement screen opens after the enemy's turn.
        Harness.endTurn();
        // Screen 15 opens on group 0; LEFT from there wraps to group 2, which FIRE then takes.
        Harness.screen(15);
        assertEquals(Harness.wrapped(LocalizedText.captions[0]), Harness.shown());
        Harness.press(Harness.LEFT);
        assertEquals("wraps to the third group", Harness.wrapped(LocalizedText.captions[2]), Harness.shown());
        Harness.press(Harness.FIRE);
        Harness.state(0);

        assertFalse(Mid.game.reinforcementsPending);
        assertEquals("two snipers joined", before + 2, map.sideBUnits.size());
        // Playing SIDE_ONE the units arrive at sideASpawns, otherwise at sideBSpawns; the first
        // two points each get one sniper, kind 1.
        java.util.Vector<?> spawns = GameCanvas.side == GameCanvas.SIDE_ONE ? map.sideASpawns : map.sideBSpawns;
        for (int i = 0; i < 2; i++) {
            byte[] spawn = (byte[]) spawns.elementAt(i);
            GameUnit sniper = Harness.playerUnit(spawn[0], spawn[1]);
            assertNotNull("sniper at spawn point " + spawn[0] + "," + spawn[1], sniper);
            assertEquals(1, sniper.kind);
            assertEquals(GameCanvas.side, sniper.team);
        }
    }

    @Test
    public void b_withNoSpawnPointFreeNoUnitIsPlacedOrReplaced() {
        GameMap map = Mid.game.map;
        java.util.Vector<?> spawns = GameCanvas.side == GameCanvas.SIDE_ONE ? map.sideASpawns : map.sideBSpawns;
        byte[] last = (byte[]) spawns.lastElement();
        Harness.serially("the spawn points to fill", () -> {
            // Requests group 1 until the last spawn point is occupied.
            while (map.getUnit(last[0], last[1]) == null) {
                Mid.game.applyReinforcement((byte) 1);
            }
        });
        GameUnit standing = map.getUnit(last[0], last[1]);
        int before = map.sideBUnits.size();
        // Group 0 then finds no free point, so the unit count stays and the same object remains at
        // the last point.
        Harness.serially("three more units to be asked for", () -> Mid.game.applyReinforcement((byte) 0));
        assertEquals(before, map.sideBUnits.size());
        assertTrue("the unit at the last spawn point stays", standing == map.getUnit(last[0], last[1]));
    }
}
