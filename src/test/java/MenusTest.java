/*
 * Drives the main menu through Harness key presses and checks the static state behind it. Option
 * toggles and the player name are saved, then read back by Mid.loadSettings. Switching language
 * reloads LocalizedText and stores the language id in the settings record. The help topics are
 * checked against the language file, and the credits against the descriptor's version. The class
 * setup reaches the main menu once, and every test returns to screen 0, which the per-test setup
 * checks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The main menu's jobs: options, language, help and credits. Each test starts and ends on the main menu. */
public class MenusTest {
    /**
     * Indices into the language file's entry table, in menu order: topic i's title must equal
     * entry HELP_TOPIC_ENTRIES[i], and its body text is entry 132 + i.
     */
    private static final int[] HELP_TOPIC_ENTRIES = {115, 118, 119, 120, 121, 122, 123, 124, 125, 126, 129, 130, 131};

    @BeforeClass
    public static void start() {
        Harness.toMainMenu();
    }

    @Before
    public void onMainMenu() {
        Harness.screen(0);
    }

    @Test
    public void optionsAreSavedAndReadBackAtTheNextStart() {
        Harness.choose(1, 1);
        // Holds the opposite of each current setting, so the key presses below must flip all three
        // for the asserts to pass.
        boolean sound = !Mid.sound, vibration = !Mid.vibration, hints = !Mid.hints;
        Harness.press(Harness.FIRE, Harness.DOWN, Harness.FIRE, Harness.DOWN, Harness.DOWN, Harness.FIRE);
        assertEquals(sound, Mid.sound);
        assertEquals(vibration, Mid.vibration);
        assertEquals(hints, Mid.hints);
        Harness.press(Harness.UP);
        Harness.menu(Harness.FIRE, 8);
        // These keys make up the name asserted below, which comes back padded with trailing
        // spaces.
        Harness.press('2', Harness.RIGHT, '8');
        Harness.menu(Harness.LSOFT, 1);
        String name = "1Z             ";
        assertEquals(name, Mid.playerName);
        Harness.menu(Harness.RSOFT, 0);

        // The next start reads the saved record before anything else.
        Mid.sound = !sound;
        Mid.vibration = !vibration;
        Mid.hints = !hints;
        Mid.playerName = "";
        Mid.loadSettings();
        assertEquals(sound, Mid.sound);
        assertEquals(vibration, Mid.vibration);
        assertEquals(hints, Mid.hints);
        assertEquals(name, Mid.playerName);
        // Leaves sound off for the tests that follow, whichever way this run toggled it.
        Mid.sound = false;
    }

    @Test
    public void languageSwitchLoadsTheChosenFileAndKeepsIt() throws Exception {
        String[] french = Harness.texts(1);
        Harness.choose(1, 1);
        Harness.press(Harness.UP);
        Harness.menu(Harness.FIRE, 25);
        Harness.choose(1, 1);
        assertEquals(french[0], LocalizedText.play);
        assertEquals(french[2].toUpperCase(), Menus.titleText);
        assertEquals(french[132], LocalizedText.helpTexts[0]);
        byte[] record = Harness.settingsRecord();
        // The language id is the settings record's last byte.
        assertEquals("saved language", 1, record[record.length - 1]);
        Harness.menu(Harness.RSOFT, 0);
        assertEquals("the descriptor's OrangeLink adds the portal entry", 6, Menus.itemCount);
    }

    @Test
    public void eachHelpTopicOpensWithItsText() throws Exception {
        String[] texts = Harness.texts(Mid.languageId);
        Harness.choose(2, 2);
        assertEquals(13, Menus.itemCount);
        for (int i = 0; i < 13; i++) {
            assertEquals("topic " + i, texts[HELP_TOPIC_ENTRIES[i]], LocalizedText.helpTopics[i]);
            Harness.choose(i, 13);
            assertEquals(LocalizedText.help.toUpperCase(), Menus.titleText);
            assertEquals("text of topic " + i, Harness.wrapped(texts[132 + i]), Harness.shown());
            Harness.menu(Harness.RSOFT, 2);
        }
        Harness.menu(Harness.RSOFT, 0);
    }

    @Test
    public void creditsEndWithTheVersionFromTheDescriptor() throws Exception {
        String version = null;
        for (String line : new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("wargame.jad")), "UTF-8")
                .split("\n")) {
            if (line.startsWith("MIDlet-Version:")) {
                // 15 is the length of the key, so the rest of the line, trimmed, is the version; a
                // later matching line would replace an earlier one.
                version = line.substring(15).trim();
            }
        }
        assertFalse(version == null || version.isEmpty());
        Harness.choose(3, 3);
        assertEquals(Harness.wrapped(LocalizedText.credits[0]), Harness.shown());
        final String expected = LocalizedText.versionLabel + " " + version;
        // No key is pressed here: the test polls for up to 30000 ms while the credits pages
        // change. Joining the lines with spaces lets the label and version match even if wrapping
        // split them.
        Harness.waitFor("the credits page with \"" + expected + "\"", 30000,
                () -> String.join(" ", Harness.shown()).contains(expected));
        Harness.menu(Harness.RSOFT, 0);
    }
}
