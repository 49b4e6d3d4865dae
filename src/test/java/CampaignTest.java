/*
 * Plays the first campaign mission through key presses: menus, the prologue, difficulty, the unit
 * picker, deployment, then one move a day toward the hold objective, ending turns until the state
 * reaches 8. After the victory it checks the results screen and the progress fields. It then
 * clears those fields and reloads the settings, to prove the values came from storage. Last, it
 * sets up the final mission's results on the event thread and checks that the saved progress goes
 * back to zero.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The campaign's first mission: story, set-up, deployment, two turns against the enemy, victory and results. */
public class CampaignTest {

    @Test
    public void firstMissionIsWonAndTheProgressSaved() {
        Harness.toMainMenu();
        Harness.choose(0, 4);
        // Before any save, Play shows four items; after the win the same screen must show five.
        assertEquals("nothing to continue yet", 4, Menus.itemCount);
        Harness.choose(2, 13);
        // Each prologue page must show exactly the font's wrap of its text; FIRE turns to the next
        // page, and the last page leads to screen 9.
        for (int page = 0; page < 4; page++) {
            assertEquals("prologue page " + page, Harness.wrapped(LocalizedText.prologuePages[page]),
                    Harness.shown());
            Harness.menu(Harness.FIRE, page < 3 ? 13 : 9);
        }
        Harness.choose(0, 14);
        assertEquals("easy", 0, Mid.difficulty);
        assertEquals(0, GameCanvas.gameMode);
        assertTrue(String.join(" ", Harness.shown()).contains(GameCanvas.missionName(0)));
        Harness.menu(Harness.FIRE, 6);
        Harness.menu(Harness.FIRE, 16);
        Harness.closeMessage();
        Harness.screen(16);

        // The picker: slot 4 finds no light tank to take and is cleared instead; slot 5 takes a rifle squad.
        Harness.press(Harness.DOWN, Harness.DOWN, Harness.DOWN, Harness.DOWN, Harness.FIRE);
        assertTrue(Menus.pickingUnit);
        Harness.press(Harness.RIGHT, Harness.RIGHT, Harness.RIGHT, Harness.RIGHT, Harness.FIRE);
        assertTrue("none left to choose", Menus.pickingUnit);
        Harness.press(Harness.RIGHT, Harness.RIGHT, Harness.FIRE);
        assertFalse(Menus.pickingUnit);
        Harness.press(Harness.DOWN, Harness.FIRE, Harness.FIRE);
        assertFalse(Menus.pickingUnit);
        // The left soft key asks a yes/no question: no stays on the picker screen, and yes goes on
        // to deployment (state 12).
        Harness.press(Harness.LSOFT);
        Harness.answer(false);
        Harness.screen(16);
        Harness.press(Harness.LSOFT);
        Harness.answer(true);
        Harness.state(12);

        GameMap map = Mid.game.map;
        assertEquals(0, GameCanvas.missionIndex);
        // Expected unit kind in each of the first five deploy cells, read through the player's
        // table sideBUnits.
        int[] kinds = {0, 0, 0, 0, 1};
        for (int i = 0; i < kinds.length; i++) {
            byte[] cell = (byte[]) map.sideADeployZones.elementAt(i);
            GameUnit u = Harness.playerUnit(cell[0], cell[1]);
            assertNotNull("unit in deploy slot " + i, u);
            assertEquals("kind in deploy slot " + i, kinds[i], u.kind);
        }
        assertEquals("no gun, no bazooka", kinds.length, map.sideBUnits.size());
        Harness.endDeployment();

        // A rifle squad heads for the position to hold, one move a day; the enemy answers each day.
        Marker hold = Harness.objective(Marker.TYPE_HOLD, -1);
        byte[] start = (byte[]) map.sideADeployZones.elementAt(0);
        GameUnit rifle = Harness.playerUnit(start[0], start[1]);
        // Loops until state 8, the victory; the day count must match the game's turn number and
        // stay within five.
        for (int day = 1; GameCanvas.getState() != 8; day++) {
            assertTrue("won within 5 days", day <= 5);
            assertEquals(day, GameCanvas.turnNumber);
            assertTrue("the squad holds out", rifle.health > 0 && map.sideBUnits.contains(rifle));
            // The squad moves only while it is off the hold cell, one advance per turn.
            if (rifle.col != hold.getCellX() || rifle.row != hold.getCellY()) {
                Harness.advance(rifle, hold.getCellX(), hold.getCellY());
                Harness.sleep(300);
            }
            // Victory can come straight after the move; the turn is ended only while the map is
            // still in state 0.
            if (GameCanvas.getState() == 0) {
                // The keys encode the units' cells, so a changed key set means an enemy moved;
                // this is checked only on day 1.
                String enemy = map.sideAUnits.keySet().toString();
                Harness.endTurn();
                assertFalse("the enemy moved", day == 1 && enemy.equals(map.sideAUnits.keySet().toString()));
            }
        }
        assertTrue(Menus.missionWon);
        assertTrue("holding", hold.completed);
        int score = GameCanvas.score;
        assertTrue(score > 0);
        Harness.closeMessage();
        Harness.screen(7);
        assertEquals(LocalizedText.results.toUpperCase(), Menus.titleText);
        assertTrue(String.join(" ", Harness.shown()).contains(LocalizedText.victory));
        assertEquals("next mission offered", 1, Menus.selected);
        assertEquals(1, Mid.campaignProgress);
        assertTrue(Mid.flags[0]);
        assertEquals(score, Mid.bestScores[0]);
        Harness.closeMessage();
        Harness.closeMessage();

        // The fields are cleared first, so the values asserted after loadSettings must come from
        // the saved record.
        Mid.campaignProgress = 0;
        Mid.bestScores = new short[6];
        Mid.loadSettings();
        assertEquals("saved progress", 1, Mid.campaignProgress);
        assertEquals("saved best score", score, Mid.bestScores[0]);

        Harness.screen(7);
        Harness.press(Harness.UP);
        Harness.menu(Harness.FIRE, 0);
        Harness.choose(0, 4);
        assertEquals("continue offered", 5, Menus.itemCount);

        // Winning the last mission ends the campaign: the saved progress starts again at the first.
        Harness.serially("the last mission's results", () -> {
            GameCanvas.gameMode = 0;
            GameCanvas.missionIndex = 5;
            Menus.missionWon = true;
            Mid.campaignProgress = 5;
            Mid.game.activeScreen.setScreen(7);
        });
        // Set to a nonzero value before the reload, so the 0 it then finds must come from storage.
        Mid.campaignProgress = 3;
        Mid.loadSettings();
        assertEquals(0, Mid.campaignProgress);
    }
}
