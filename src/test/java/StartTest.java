/*
 * Boots a fresh game and answers the first-run questions, checking each answer and that it is
 * saved. The two tests run in name order on the same game. Test a picks a language, answers no to
 * sound, enters a name, then reloads the settings record to prove it now starts at the intro. Test
 * b, on the running game loop, checks that declining the exit prompt keeps the game running and
 * that accepting it stops the loop and drops the canvas.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The game's first start up to the main menu, and its exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    @Test
    public void a_firstRunAsksLanguageSoundAndNameThenShowsTheMainMenu() throws Exception {
        Harness.bootGame();
        assertEquals("splash first", 99, Menus.screen);
        // No settings record exists before the first run.
        assertNull("no settings before the first run", Harness.settingsRecord());

        Harness.splashToLanguage();
        Harness.choose(0, 11);
        assertEquals("English chosen", 0, Mid.languageId);
        assertEquals(Harness.texts(0)[0], LocalizedText.play);

        Harness.menu(Harness.RSOFT, 8);
        assertFalse("sound answered no", Mid.sound);

        // These keys must give a name of "01" padded with spaces to 15 characters.
        Harness.press('2', Harness.RIGHT, '2', '2');
        Harness.menu(Harness.LSOFT, 97);
        assertEquals("01             ", Mid.playerName);
        Harness.menu(Harness.LSOFT, 98);
        Harness.menu(Harness.FIRE, 0);
        assertEquals(LocalizedText.mainMenu.toUpperCase(), Menus.titleText);
        assertEquals("Play, Options, Help, Credits, Exit", 5, Menus.itemCount);

        // The answers are saved: the next start goes past the questions.
        byte[] record = Harness.settingsRecord();
        assertNotNull(record);
        // The record's first byte holds firstRun, which must be 0 after the questions.
        assertEquals("firstRun cleared", 0, record[0]);
        // The fields are reset in memory, so loadSettings must restore each value from the record.
        Mid.firstRun = true;
        Mid.languageChosen = false;
        Mid.sound = true;
        Mid.playerName = "";
        Menus.introShown = false;
        Mid.loadSettings();
        assertFalse(Mid.firstRun);
        assertFalse(Mid.sound);
        assertEquals("01             ", Mid.playerName);
        assertEquals("intro, not language, sound or name", 97, Menus.startupScreen());
    }

    @Test
    public void b_exitAsksAndOnlyYesStopsTheGame() {
        if (Menus.screen != 0) {
            Harness.toMainMenu();
        }
        Thread loop = Mid.game.gameThread;
        // UP from the first item wraps to the last one, which must be Exit.
        Harness.press(Harness.UP);
        assertEquals("Exit is the last item", Menus.itemCount - 1, Menus.selected);

        Harness.press(Harness.FIRE);
        Harness.answer(false);
        Harness.screen(0);
        // The pause gives the loop time to stop, so the check would catch a wrongly ended game.
        Harness.sleep(300);
        assertTrue("no keeps the game running", GameCanvas.running && loop.isAlive());

        Harness.press(Harness.FIRE);
        Harness.answer(true);
        Harness.waitFor("the game loop to end", 5000, () -> !loop.isAlive());
        assertFalse(GameCanvas.running);
        assertNull("the MIDlet released the canvas", Mid.game);
    }
}
