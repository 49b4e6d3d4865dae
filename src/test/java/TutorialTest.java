/*
 * Plays the whole tutorial: it is entered from the play menu and keeps one rifle squad. The test
 * walks the move markers among map.turnPlayers, moving the squad onto each and checking the help
 * page each step brings up and that the enemy units never change. Moving onto the hold objective
 * then wins, shows the completion page, tears down the map and saves the unlocked bonus, which a
 * reload of the settings confirms.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The tutorial, played to its end: each step position brings up the next page. */
public class TutorialTest {

    @Test
    public void holdingThePositionEndsTheTutorialAndUnlocksTheBonus() {
        Harness.toMainMenu();
        Harness.choose(0, 4);
        Harness.choose(1, 10);
        assertTrue(GameCanvas.tutorialMode);
        assertEquals("first tutorial page", Harness.wrapped(LocalizedText.helpTexts[0]), Harness.shown());
        Harness.press(Harness.FIRE);
        Harness.state(0);
        GameMap map = Mid.game.map;
        assertEquals("one rifle squad", 1, map.sideBUnits.size());
        GameUnit squad = (GameUnit) map.sideBUnits.elements().nextElement();
        assertEquals(0, squad.kind);
        Marker hold = Harness.objective(Marker.TYPE_HOLD, 0);
        // The enemy's unit keys are kept as a string, so each step can check that no enemy unit
        // was added or removed.
        String enemy = map.sideAUnits.keySet().toString();
        // Each step position moves the squad on to its target cell and brings up the next page.
        int page = 2;
        for (Object o : map.turnPlayers) {
            Marker step = (Marker) o;
            // Only markers with the move action are steps.
            if (step.action != Marker.ACTION_MOVE) {
                continue;
            }
            Harness.move(squad.col, squad.row, step.getCellX(), step.getCellY());
            Harness.screen(10);
            assertEquals("tutorial page " + page, Harness.wrapped(LocalizedText.helpTexts[page++]), Harness.shown());
            Harness.closeMessage();
            Harness.press(Harness.FIRE);
            Harness.state(0);
            // The squad is looked up again at the step's target cell, since that cell is where it
            // must end up.
            squad = Harness.playerUnit(step.targetX, step.targetY);
            assertNotNull("the squad at the step's target cell", squad);
            assertEquals("the enemy never acts in the tutorial", enemy, map.sideAUnits.keySet().toString());
        }
        // Four move steps take page from 2 to 6.
        assertEquals("pages on moving, attacking, special orders and airstrikes", 6, page);
        Harness.move(squad.col, squad.row, hold.getCellX(), hold.getCellY());
        Harness.state(8);
        assertTrue(Menus.missionWon);
        assertTrue(hold.completed);
        Harness.closeMessage();
        Harness.screen(7);
        assertEquals(LocalizedText.tutorial.toUpperCase(), Menus.titleText);
        assertEquals(Harness.wrapped(LocalizedText.tutorialComplete), Harness.shown());
        assertNull("the mission is torn down", Mid.game.map);
        assertTrue(Mid.bonusUnlocked);
        // The flag is cleared before reloading, so it only reads true again if it was saved.
        Mid.bonusUnlocked = false;
        Mid.loadSettings();
        assertTrue("saved", Mid.bonusUnlocked);

        Harness.menu(Harness.FIRE, 0);
        assertTrue(!GameCanvas.tutorialMode);
    }
}
