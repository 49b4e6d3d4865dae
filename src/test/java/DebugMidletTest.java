/*
 * Boots the debug MIDlet and checks that its form holds a single line when nothing has been
 * logged. It then logs three strings, restarts the app and checks that the new form lists each of
 * them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

/** The debug log viewer lists what the game logged. */
public class DebugMidletTest {

    @Test
    public void listsEveryLoggedStatement() throws Exception {
        Harness.boot("DebugMidlet");
        Harness.waitFor("the debug MIDlet", 20000, () -> org.microemu.MIDletBridge.getCurrentMIDlet() instanceof DebugMidlet);
        DebugMidlet midlet = (DebugMidlet) org.microemu.MIDletBridge.getCurrentMIDlet();
        Harness.waitFor("its form", 10000, () -> Display.getDisplay(midlet).getCurrent() instanceof Form);
        Form empty = (Form) Display.getDisplay(midlet).getCurrent();
        assertEquals("nothing logged yet: one line saying so", 1, empty.size());

        // One entry holds non-ASCII characters, to check they come through unchanged.
        String[] logged = {"inside processGameUnitPreviewAmbush", "Inside GameUnit.initAnimatedUnits(): \u00e9t\u00e9", "third"};
        for (String s : logged) {
            DebugMidlet.logDebug(s);
        }
        // Calling startApp directly builds a new form from the log.
        midlet.startApp();
        // Waits until a form other than the first one is current.
        Harness.waitFor("the new form", 5000, () -> Display.getDisplay(midlet).getCurrent() != empty);
        Form form = (Form) Display.getDisplay(midlet).getCurrent();
        Set<String> shown = new HashSet<String>();
        for (int i = 0; i < form.size(); i++) {
            shown.add(((StringItem) form.get(i)).getText());
        }
        // Equal counts plus containment mean each string is shown once; order is not checked.
        assertEquals(logged.length, form.size());
        for (String s : logged) {
            assertTrue("listed: " + s, shown.contains(s));
        }
    }
}
