/*
 * Adds a sixth main-menu entry that opens a web page. It shows only while portalLink is on and
 * Mid.languageId is 1 or 4. setScreen grows the main list to six rows, drawMainMenu draws them,
 * and mainMenuKey sends a confirm on row 4 to openLink. handleKey and paint also serve a
 * full-screen image mode, held in lega and imageLoaded, that hides the menu until a key is
 * pressed.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen extends Menus {

    /**
     * links and entries are both indexed by Mid.languageId and have five entries each, so languageId
     * must be 0 to 4.
     */
    public MenuScreen(Mid p, int s, int w, boolean o) throws Exception {
        super(p, s, w, o);
        String[] customName = new String[]{"/custom00.png", "/custom01.png", "/custom02.png", "/custom03.png", "/custom04.png"};
        links = new String[]{"", "http://portal-one.example/0/accueil/Retour?SA=EXTJEUXMOBI", "", "", "http://portal-two.example/projects/games/"};
        String container = p.getAppProperty("OrangeLink");
        // portalLink starts false; the suite's OrangeLink property set to 1 turns it on.
        if ((container != null && container.equals("1"))) {
            portalLink = true;
        }
    }
    /**
     * Label of the fifth main-menu row, picked by Mid.languageId; only indices 1 and 4 are ever
     * drawn, since the row exists only for those languages.
     */
    final String[] entries = new String[]{"CustomStr01", "+ de jeux", "CustomStr03", "CustomStr04", "M\u00E1s juegos"};

    public final void handleKey(int keyCode) {
        // While the full-screen image is up, any key dismisses it: the flag and the image are
        // cleared and the key is consumed instead of reaching the base handler.
        if (portalLink && imageLoaded && (Mid.languageId == 1 || Mid.languageId == 4)) {
            imageLoaded = false;
            lega = null;
            System.gc();
            return;
        }
        super.handleKey(keyCode);
    }

    /**
     * Static, so once one instance turns it on it stays on for later instances in the same run.
     */
    static boolean portalLink = false;

    public final void mainMenuKey(int key) {
        // Only these three key codes are handled; any other key is dropped here and never reaches
        // the base mainMenuKey.
        if (key == 53 || key == -5 || key == -6) {
            // Item 4 is the extra portal entry, which exists only for languageId 1 or 4.
            if (portalLink && selected == 4 && (Mid.languageId == 1 || Mid.languageId == 4)) {
                GameCanvas.soundPlayer.playMusic();
                openLink();
                return;
            }
            super.mainMenuKey(key);
        }
    }
    Image lega;
    boolean imageLoaded = false;

    public final void paint(Graphics g) {
        // Image mode replaces the whole menu with a black fill and lega centred on it, or the
        // black screen alone when lega is null.
        if (portalLink && imageLoaded && (Mid.languageId == 1 || Mid.languageId == 4)) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            if (lega != null) {
                g.drawImage(lega, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            }
            return;
        }
        super.paint(g);
    }

    public final void drawMainMenu(Graphics g) {
        // Six rows for languageId 1 or 4: play, options, help, about, the portal entry and exit.
        // This must agree with itemCount = 6 set in setScreen.
        if (portalLink && (Mid.languageId == 1 || Mid.languageId == 4)) {
            int left = 0, menuY = 0;
            menuY = listTop();
            // Only indices listScrollStart to listScrollEnd - 1 are drawn, each drawOption
            // returning the y of the next row. With start 2 and end 6 this gives help, about, the
            // portal entry and exit, since 5 matches no case and equals itemCount - 1.
            if (listScrolls) {
                menuY = drawScrollArrow(g, menuY, true);
                String label = "";
                for (int i = listScrollStart; i < listScrollEnd; i++) {
                    boolean matched = true;
                    switch (i) {
                        case 0:
                            label = LocalizedText.play.toUpperCase();
                            break;
                        case 1:
                            label = LocalizedText.options.toUpperCase();
                            break;
                        case 2:
                            label = LocalizedText.help.toUpperCase();
                            break;
                        case 3:
                            label = LocalizedText.aboutText.toUpperCase();
                            break;
                        case 4:
                            label = entries[Mid.languageId].toUpperCase();
                            break;
                        default:
                            matched = false;
                    }
                    if (!matched && i == itemCount - 1) {
                        label = LocalizedText.exit.toUpperCase();
                    }
                    menuY = drawOption(g, label, menuY, selected == i, false);
                }
                drawScrollArrow(g, menuY, false);
            } else {
                menuY = drawOption(g, LocalizedText.play.toUpperCase(), menuY, selected == 0, false);
                menuY = drawOption(g, LocalizedText.options.toUpperCase(), menuY, selected == 1, false);
                menuY = drawOption(g, LocalizedText.help.toUpperCase(), menuY, selected == 2, false);
                menuY = drawOption(g, LocalizedText.aboutText.toUpperCase(), menuY, selected == 3, false);
                menuY = drawOption(g, entries[Mid.languageId].toUpperCase(), menuY, selected == 4, false);
                menuY = drawOption(g, LocalizedText.exit.toUpperCase(), menuY, selected == 5, false);
            }
            return;
        }
        super.drawMainMenu(g);
    }

    private void openLink() {
        try {
            // The suspended flag is set before the platform request, and an exception from the
            // request is only printed.
            GameCanvas.suspended = true;
            midlet.platformRequest(links[Mid.languageId]);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    final String[] links;

    public final void setScreen(int screen) {
        // Runs after the base setup, so the six-row count and the recomputed list height and
        // layout replace what it set for screen 0.
        super.setScreen(screen);
        if (portalLink && screen == 0) {
            if ((Mid.languageId == 1 || Mid.languageId == 4)) {
                itemCount = 6;
                listHeight = listHeightFor((byte) 0);
                layoutList((byte) 0);
            }
        }
    }
}
