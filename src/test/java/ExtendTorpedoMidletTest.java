/*
 * Boots the advert MIDlet and checks that its start screen is shown first, with the game not
 * painting behind it, and that a key hands the display to the game's splash.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** The game behind the advert start screen. */
public class ExtendTorpedoMidletTest {

    @Test
    public void startScreenComesFirstAndAKeyHandsBackToTheGame() {
        Harness.boot("ExtendTorpedoMidlet");
        Harness.waitFor("the start screen", 20000,
                () -> GameCanvas.midlet != null && Harness.current() instanceof AdvertTorpedoLi);
        ExtendTorpedoMidlet midlet = (ExtendTorpedoMidlet) GameCanvas.midlet;
        assertSame(midlet.advSlip, Harness.current());
        Harness.sleep(500);
        // frameCount staying at 0 shows the canvas has not painted while the start screen is up.
        assertEquals("the game is not drawn behind it", 0, GameCanvas.frameCount);

        midlet.advSlip.keyPressed(Harness.FIRE);
        Harness.waitFor("the game canvas to be current", 5000, () -> Harness.current() == Mid.game);
        Harness.waitFor("the game to paint", 10000, () -> GameCanvas.frameCount > 5);
        // Screen 99 is the splash that Harness.splashToLanguage waits on.
        assertEquals("the game's splash", 99, Menus.screen);
    }
}
