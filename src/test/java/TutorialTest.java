import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The tutorial, played to its end. */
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
        Marker hold = Harness.objective(Marker.TYPE_DESTROY_TARGET, -1);
        String enemy = map.sideAUnits.keySet().toString();
        for (int day = 1; GameCanvas.getState() != 8; day++) {
            assertTrue("won within 3 days", day <= 3);
            Harness.advance(squad, hold.getCellX(), hold.getCellY());
            Harness.sleep(300);
            if (GameCanvas.getState() == 0) {
                Harness.endTurn();
                assertEquals("the enemy never acts in the tutorial", enemy, map.sideAUnits.keySet().toString());
            }
        }
        assertTrue(Menus.missionWon);
        assertTrue(hold.active);
        Harness.closeMessage();
        Harness.screen(7);
        assertEquals(LocalizedText.tutorial.toUpperCase(), Menus.titleText);
        assertEquals(Harness.wrapped(LocalizedText.tutorialComplete), Harness.shown());
        assertNull("the mission is torn down", Mid.game.map);
        assertTrue(Mid.bonusUnlocked);
        Mid.bonusUnlocked = false;
        Mid.loadSettings();
        assertTrue("saved", Mid.bonusUnlocked);

        Harness.menu(Harness.FIRE, 0);
        assertTrue(!GameCanvas.tutorialMode);
    }
}
