/*
 * Copies the descriptor into target/no-portal.jad, leaving out every line that starts with the
 * link key. The Harness is pointed at that copy before it boots the game. The test then switches
 * to language 1 as MenusTest does and counts the main menu entries.
 */
import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/** A suite whose descriptor has no OrangeLink property: the French main menu has no portal entry. */
public class PortalLinkTest {

    @Test
    public void withoutTheDescriptorsOrangeLinkTheFrenchMainMenuHasNoPortalEntry() throws Exception {
        StringBuilder jad = new StringBuilder();
        for (String line : Files.readAllLines(Paths.get("wargame.jad"))) {
            if (!line.startsWith("OrangeLink:")) {
                jad.append(line).append('\n');
            }
        }
        Files.createDirectories(Paths.get("target"));
        Files.write(Paths.get("target/no-portal.jad"), jad.toString().getBytes("UTF-8"));
        Harness.jad = "target/no-portal.jad";
        Harness.toMainMenu();
        Harness.choose(1, 1);
        Harness.press(Harness.UP);
        Harness.menu(Harness.FIRE, 25);
        Harness.choose(1, 1);
        Harness.menu(Harness.RSOFT, 0);
        // Five entries, against the six MenusTest counts with the property present.
        assertEquals(5, Menus.itemCount);
    }
}
