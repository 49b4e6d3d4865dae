import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the advertising SDK's start screen, which cannot be had: a blank screen shown
 * once at launch; any key hands control back to the game through startOriginApp().
 */
public final class AdvertTorpedoLi extends Canvas {
    private static AdvertTorpedoLi instance;
    private final ExtendTorpedoMidlet midlet;
    private boolean shown;

    private AdvertTorpedoLi(ExtendTorpedoMidlet midlet) {
        this.midlet = midlet;
    }

    public static AdvertTorpedoLi Instance(ExtendTorpedoMidlet midlet) {
        if (instance == null) {
            instance = new AdvertTorpedoLi(midlet);
        }
        return instance;
    }

    // True the first time only, so the start screen is shown once.
    public boolean isStartScreen() {
        if (shown) {
            return false;
        }
        shown = true;
        return true;
    }

    protected void paint(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());
    }

    protected void keyPressed(int keyCode) {
        midlet.startOriginApp();
    }
}
