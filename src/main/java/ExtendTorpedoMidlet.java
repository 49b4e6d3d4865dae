import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Shows advSlip in front of the game's own screen while advSlip.isStartScreen() is true, and keeps
 * the game's screen in originCanvas so it can be brought back afterwards.
 */
public class ExtendTorpedoMidlet extends Mid {
    AdvertTorpedoLi advSlip = AdvertTorpedoLi.Instance(this);
    Displayable originCanvas;

    public void destroyApp(boolean unconditional) {
        super.destroyApp(unconditional);
    }

    public void pauseApp() {
        super.pauseApp();
    }

    public ExtendTorpedoMidlet() {
        // Mid's constructor has already run and called setCurrent(game). The display may not report
        // it as current yet, so the game canvas itself is recorded.
        originCanvas = game;
    }

    public void startApp() {
        Display display = Display.getDisplay(this);
        Displayable newCanvas = display.getCurrent();

        // The constructor records the game canvas, so originCanvas is never advSlip here.
        if (originCanvas == advSlip) {
            super.startApp();
            return;
        }

        // capture de l'applet originale et affichage du splashscreen
        if (newCanvas != null && originCanvas == null) {
            originCanvas = newCanvas;
        }
        if (advSlip.isStartScreen()) {
            display.setCurrent(advSlip);
        }
        else {
            super.startApp();
        }
    }



    public void startOriginApp() {
        if (originCanvas == null) {
            super.startApp();
            originCanvas = Display.getDisplay(this).getCurrent();
            // Spins, without sleeping or a timeout, until the display reports something other than
            // advSlip, so originCanvas never ends up pointing at advSlip.
            while (originCanvas == advSlip) {
                originCanvas = Display.getDisplay(this).getCurrent();
            }
        }
        Display.getDisplay(this).setCurrent(originCanvas);
        // Mid.startApp is empty, so this second call only matters if a subclass overrides it.
        if (!originCanvas.isShown()) {
            super.startApp();
        }
    }

    public void destroyOriginApp() {
        destroyApp(true);
    }
}
