/*
 * Runs skirmish, quick battle and in-mission menu checks in name order against one shared static
 * game, so each test starts where the one before left off. start() brings the harness to the main
 * menu once, and test a leaves a skirmish running. Test b reuses that mission, or starts its own
 * when run alone, then ends it and returns to the main menu. Test c starts a quick battle from
 * there, and test d plays on in that same battle.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Enumeration;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Skirmish and quick battle set-up, and the menu inside a mission. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SkirmishTest {

    @BeforeClass
    public static void start() {
        Harness.toMainMenu();
    }

    @Test
    public void a_skirmishStartsOnTheChosenUnlockedMapAndSide() {
        // Setting flags[2] beforehand lets the third map, index 2, be chosen later while the
        // fourth map still answers with the locked dialog.
        Mid.flags[2] = true;
        Harness.choose(0, 4);
        Harness.press(Harness.UP);
        Harness.menu(Harness.FIRE, 5);
        // From the first map, three RIGHT presses reach the fourth map, so FIRE on it must bring
        // up the locked title instead of moving on.
        Harness.press(Harness.DOWN, Harness.RIGHT, Harness.RIGHT, Harness.RIGHT, Harness.FIRE);
        Harness.dialogOpen();
        assertEquals("the fourth map is locked", LocalizedText.lockedTitle.toUpperCase(), Menus.dialogTitle);
        Harness.closeMessage();
        Harness.screen(5);
        // One LEFT goes back to map index 2, and DOWN then RIGHT change the side; the side is
        // checked at the end as SIDE_TWO.
        Harness.press(Harness.LEFT, Harness.DOWN, Harness.RIGHT);
        Harness.menu(Harness.FIRE, 6);
        // The briefing must be the status text of mission 2, wrapped the way the screen wraps it.
        assertEquals(Harness.wrapped(GameCanvas.buildStatusText((byte) 2)), Harness.shown());
        Harness.menu(Harness.FIRE, 16);
        // A dialog may or may not appear here; closing it when present lets both cases reach
        // screen 16.
        if (Menus.dialogVisible) {
            Harness.closeMessage();
            Harness.screen(16);
        }
        Harness.press(Harness.LSOFT);
        Harness.state(12);

        assertEquals(2, GameCanvas.missionIndex);
        assertEquals("axis", GameCanvas.SIDE_TWO, GameCanvas.side);
    }

    @Test
    public void b_inMissionMenuResumesShowsOptionsHelpObjectivesMapAndEndsTheGame() {
        // When this test runs without test a before it, no mission is loaded, so it starts its own
        // skirmish on map 0.
        if (Mid.game.map == null) {
            Harness.startSkirmish(0, GameCanvas.SIDE_ONE);
        }
        Harness.endDeployment();
        Harness.press(Harness.LSOFT);
        Harness.screen(17);
        // The game state must read 6, the paused state, while this menu is open.
        assertEquals("paused", 6, GameCanvas.getState());
        Harness.press(Harness.FIRE);
        Harness.state(0);

        Harness.press(Harness.LSOFT);
        Harness.screen(17);
        // The six items are checked in order below: resume (0), the vibration toggle (1), help
        // (2), objectives (3), map overview (4) and ending the game (5).
        assertEquals(6, Menus.itemCount);
        boolean vibration = Mid.vibration;
        Harness.choose(1, 18);
        Harness.press(Harness.FIRE);
        // FIRE on the option must flip the vibration setting, whatever its value was before.
        assertEquals(!vibration, Mid.vibration);
        Harness.menu(Harness.RSOFT, 17);

        Harness.choose(2, 19);
        assertEquals(Harness.wrapped(LocalizedText.helpTexts[0]), Harness.shown());
        Harness.press(Harness.RIGHT);
        assertEquals(Harness.wrapped(LocalizedText.helpTexts[1]), Harness.shown());
        Harness.menu(Harness.RSOFT, 17);

        Harness.choose(3, 20);
        assertEquals(Harness.wrapped(GameCanvas.buildStatusText(GameCanvas.missionIndex)), Harness.shown());
        Harness.menu(Harness.RSOFT, 17);

        // Clearing the image first means the not-null check can only pass if choosing item 4 drew
        // a new overview.
        GameCanvas.dialogImage = null;
        Harness.choose(4, 21);
        assertNotNull("overview drawn", GameCanvas.dialogImage);
        Harness.menu(Harness.RSOFT, 17);

        Harness.choose(5, 17);
        // Answering no must leave the mission loaded; FIRE then asks again on the same item, and
        // yes releases the map and reaches state 5.
        Harness.answer(false);
        Harness.screen(17);
        assertNotNull("no keeps the mission", Mid.game.map);
        Harness.press(Harness.FIRE);
        Harness.answer(true);
        Harness.screen(0);
        assertEquals(5, GameCanvas.getState());
        assertNull("the mission is released", Mid.game.map);
    }

    @Test
    public void c_quickBattleStartsOnAnUnlockedMapOnEitherSide() {
        Harness.screen(0);
        // With campaignProgress 2 and flags[1] set, the quick battle may pick map 0 or map 1, so
        // either one is accepted.
        Mid.campaignProgress = 2;
        Mid.flags[1] = true;
        Harness.choose(0, 4);
        Harness.press(Harness.FIRE);
        Harness.state(12);
        assertEquals(1, GameCanvas.gameMode);
        int mission = GameCanvas.missionIndex;
        assertTrue("map " + mission, mission == 0 || mission == 1);
        // The expected unit count is the sum of the map header's bytes; for example, a header of
        // {3, 2} means 5 units.
        byte[] header = GameCanvas.mapHeaderFor((byte) mission);
        int expected = 0;
        for (byte n : header) {
            expected += n;
        }
        GameMap map = Mid.game.map;
        assertEquals(expected, map.sideBUnits.size());
        assertArmy(map.sideBUnits, GameCanvas.side, map.sideADeployZones);
    }

    @Test
    public void d_aHeldArrowKeyMovesTheCursorOnUntilItIsReleased() {
        Harness.state(12);
        Harness.endDeployment();
        GameCanvas canvas = Mid.game;
        Renderer v = canvas.view;
        // The cursor starts at column 0 so that a single press can only bring it to column 1.
        Harness.cursorTo(0, v.cellY);
        Harness.serially("the key to go down", () -> canvas.keyPressed(Harness.RIGHT));
        // Reaching column 3 within 3000 ms proves the held key repeated on its own.
        Harness.waitFor("the held key to repeat", 3000, () -> v.cellX >= 3);
        Harness.serially("the key to come up", () -> canvas.keyReleased(Harness.RIGHT));
        int col = v.cellX;
        // After the release, one idle second must pass with the column unchanged.
        Harness.sleep(1000);
        assertEquals("no repeat once released", col, v.cellX);
    }

    /** Every unit of the army is of the side and stands in one of the zone's cells. */
    private static void assertArmy(java.util.Hashtable<?, ?> army, byte side, java.util.Vector<?> zone) {
        // An empty army would pass the loop with no checks, so it must have at least one unit.
        assertFalse(army.isEmpty());
        for (Enumeration<?> e = army.elements(); e.hasMoreElements();) {
            GameUnit u = (GameUnit) e.nextElement();
            assertEquals("side", side, u.team);
            boolean inZone = false;
            for (Enumeration<?> z = zone.elements(); z.hasMoreElements();) {
                byte[] cell = (byte[]) z.nextElement();
                // A cell is {column, row}; the unit passes if any cell of the zone matches it.
                inZone |= cell[0] == u.col && cell[1] == u.row;
            }
            assertTrue("deployed in its zone", inZone);
        }
    }
}
