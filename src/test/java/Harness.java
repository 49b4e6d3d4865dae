import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

/**
 * Boots a MIDlet of the suite headless in MicroEmulator inside the test JVM (one boot per JVM:
 * surefire forks a JVM per test class), sends keys to the game canvas's keyPressed on the display's
 * event thread and waits for the game's state. Every wait is bounded and fails with what it waited for.
 */
final class Harness {
    /**
     * Negative key codes for arrows, fire and soft keys. Digit keys are sent as their character
     * codes, as in press('2').
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSOFT = -6, RSOFT = -7;

    private static boolean booted;
    /** The suite's descriptor the boot reads its properties from. */
    static String jad = "wargame.jad";
    private static final StringBuilder recent = new StringBuilder();

    private Harness() {
    }

    static void boot(String midlet) {
        // Any later boot in the same JVM is ignored, whichever MIDlet it names.
        if (!booted) {
            booted = true;
            org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320",
                    "--propertiesjad", jad, midlet});
        }
    }

    /** Boots the game MIDlet and waits until its canvas paints. */
    static void bootGame() {
        boot("Mid");
        // More than two frames means the paint loop is running, not just a first paint.
        waitFor("the game canvas to paint", 20000, () -> Mid.game != null && GameCanvas.frameCount > 2);
    }

    static Displayable current() {
        return Display.getDisplay(GameCanvas.midlet).getCurrent();
    }

    static void waitFor(String what, long ms, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out after " + ms + " ms waiting for " + what + " (state " + GameCanvas.getState()
                        + ", screen " + Menus.screen + ", effect " + Menus.effectState + ", dialog "
                        + Menus.dialogVisible + "/" + Menus.dialogState + "; last keys" + recent + ")");
            }
            sleep(20);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static void press(int... keys) {
        for (int key : keys) {
            // Each key is logged as key@state/screen for timeout messages, trimmed to the last 200
            // characters.
            recent.append(' ').append(key).append('@').append(GameCanvas.getState()).append('/').append(Menus.screen);
            recent.delete(0, Math.max(0, recent.length() - 200));
            // On the display's event thread, between paints, as the device delivers keys.
            GameCanvas canvas = Mid.game;
            serially("key " + key + " to be handled", () -> {
                canvas.keyPressed(key);
                // Pressed and released in the same event-thread call, so no paint falls between
                // them.
                canvas.keyReleased(key);
            });
            // The pause gives the game loop time to see each key before the next.
            sleep(50);
        }
    }

    /** Runs the work on the display's event thread, between paints, and waits for it. */
    static void serially(String what, Runnable work) {
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(GameCanvas.midlet).callSerially(() -> {
            work.run();
            done.countDown();
        });
        // Fails after 10 s if the event thread never runs the work.
        waitFor(what, 10000, () -> done.getCount() == 0);
    }

    static boolean onScreen(int id) {
        // A visible dialog counts only once fully open (state 1). While it slides in or out, the
        // wait goes on.
        return GameCanvas.getState() >= 5 && GameCanvas.getState() <= 6 && Menus.screen == id
                && Menus.effectState == 2 && !(Menus.dialogVisible && Menus.dialogState != 1);
    }

    /** Waits until the menu screen is set and its entry effect is over. */
    static void screen(int id) {
        waitFor("menu screen " + id, 20000, () -> onScreen(id));
        sleep(80);
    }

    /** Presses a key on a menu screen and waits for the screen it leads to. */
    static void menu(int key, int next) {
        int before = Menus.screen;
        press(key);
        long end = System.currentTimeMillis() + 1500;
        // Waits up to 1.5 s for the key to start leaving the old screen. Otherwise screen(next)
        // could return on the old screen when next equals it.
        while (Menus.effectState == 2 && Menus.screen == before && System.currentTimeMillis() < end) {
            sleep(10);
        }
        screen(next);
    }

    /** Selects item {@code index} of the list on the current screen (from its first item) and fires. */
    static void choose(int index, int next) {
        for (int i = 0; i < index; i++) {
            press(DOWN);
        }
        // Fails here if the list did not start at its first item.
        assertEquals("selected list item", index, Menus.selected);
        menu(FIRE, next);
    }

    static void dialogOpen() {
        waitFor("an open dialog", 15000, () -> Menus.dialogVisible && Menus.dialogState == 1);
    }

    /** Answers the open yes/no question (no is preselected). */
    static void answer(boolean yes) {
        dialogOpen();
        assertTrue("a yes/no question", Menus.dialogKind == 2);
        if (yes) {
            // No is preselected, so LEFT moves to yes.
            press(LEFT);
        }
        assertEquals(yes, Menus.dialogYes);
        press(FIRE);
    }

    /** Confirms the open message with OK and waits until it has slid out. */
    static void closeMessage() {
        dialogOpen();
        press(FIRE);
        waitFor("the message to close", 5000, () -> !Menus.dialogVisible || Menus.dialogState == 0);
    }

    static void state(int s) {
        // Long bound: the enemy's moves and animations can run before the state is reached.
        waitFor("game state " + s, 90000, () -> GameCanvas.getState() == s);
        sleep(80);
    }

    /** Moves the map cursor with the arrow keys until it is on the cell. */
    static void cursorTo(int col, int row) {
        Renderer v = Mid.game.view;
        // Capped at 80 presses. Columns are reached first, then rows.
        for (int i = 0; i < 80 && (v.cellX != col || v.cellY != row); i++) {
            press(v.cellX < col ? RIGHT : v.cellX > col ? LEFT : v.cellY < row ? DOWN : UP);
        }
        assertEquals("cursor column", col, v.cellX);
        assertEquals("cursor row", row, v.cellY);
    }

    /** From a fresh boot: splash, English, sound off, name "0", intro and story, to the main menu. */
    static void toMainMenu() {
        bootGame();
        splashToLanguage();
        menu(FIRE, 11);
        menu(RSOFT, 8);
        press('2');
        menu(LSOFT, 97);
        menu(LSOFT, 98);
        menu(FIRE, 0);
    }

    static void splashToLanguage() {
        waitFor("the language screen after the splash", 20000, () -> {
            // FIRE is pressed from inside the condition, each time the splash's entry effect is
            // over, until the language screen shows.
            if (Menus.screen == 99 && Menus.effectState == 2) {
                press(FIRE);
            }
            return onScreen(25);
        });
        sleep(80);
    }

    /** Main menu, Play, Skirmish: sets map and side, then briefing, objectives and deployment to the map. */
    static void startSkirmish(int map, int side) {
        choose(0, 4);
        press(UP);
        menu(FIRE, 5);
        press(DOWN);
        for (int i = 0; i < map; i++) {
            press(RIGHT);
        }
        press(DOWN);
        if (side != GameCanvas.SIDE_ONE) {
            press(RIGHT);
        }
        menu(FIRE, 6);
        menu(FIRE, 16);
        // The deployment screen may open with a message that must be closed first.
        if (Menus.dialogVisible) {
            closeMessage();
            screen(16);
        }
        press(LSOFT);
        state(12);
    }

    /** Leaves the deployment on the map for the player's first turn. */
    static void endDeployment() {
        press(RSOFT);
        state(0);
    }

    /** Selects the player's unit on a cell, moves it to another with the Move order; waits for the map. */
    static void move(int fromCol, int fromRow, int toCol, int toRow) {
        select(fromCol, fromRow);
        pick(toCol, toRow);
        order(0);
        settle();
    }

    /** Puts the cursor on the player's unit and selects it. */
    static void select(int col, int row) {
        cursorTo(col, row);
        press(FIRE);
        assertEquals("unit selected", 1, GameCanvas.getState());
    }

    /** Puts the cursor on a cell and fires, which opens the action menu for the cell. */
    static void pick(int col, int row) {
        cursorTo(col, row);
        press(FIRE);
        assertEquals("action menu", 2, GameCanvas.getState());
    }

    /** Steps through the action menu to the order (GameCanvas.actionIndex) and gives it. */
    static void order(int action) {
        for (int i = 0; i < 9 && GameCanvas.actionIndex != action; i++) {
            press(RIGHT);
        }
        assertEquals("order", action, GameCanvas.actionIndex);
        press(FIRE);
    }

    /** Waits until the moves and fire under way are over. */
    static void settle() {
        // State 4 and a pending moveTask both mean a move is still under way.
        waitFor("the move to end", 30000, () -> GameCanvas.getState() != 4 && GameCanvas.moveTask == null);
        sleep(100);
    }

    /** The player's objective of the kind (Marker.TYPE_...) and, unless -1, of the action. */
    static Marker objective(int kind, int action) {
        for (Enumeration<?> e = Mid.game.map.turnPlayers.elements(); e.hasMoreElements();) {
            Marker m = (Marker) e.nextElement();
            if (m.side == GameCanvas.side && m.kind == kind && (action < 0 || m.action == action)) {
                return m;
            }
        }
        fail("the map has no objective of kind " + kind + " and action " + action + " for the player");
        return null;
    }

    /**
     * Moves the player's unit as far toward the cell as it can go this turn (onto the cell when in
     * reach), and returns it.
     */
    static GameUnit advance(GameUnit unit, int col, int row) {
        GameMap map = Mid.game.map;
        // Cells are indexed col + row * w.
        int w = map.mapWidth, goal = col + row * w, best = -1;
        // reach holds costs from the unit and left holds costs from the goal. A negative left
        // means the goal cannot be reached from that cell.
        byte[] reach = Mid.game.buildMoveCostMap(unit.col, unit.row, unit);
        byte[] left = Mid.game.buildMoveCostMap((byte) col, (byte) row, unit);
        for (int i = 0; i < reach.length && best != goal; i++) {
            // The goal wins when in range and ends the search. Otherwise the pick is the cell
            // nearest the goal, then the cheaper to reach. Costs of 0 or less are never picked.
            if (reach[i] > 0 && reach[i] <= unit.moveRange && left[i] >= 0 && (best < 0 || i == goal
                    || left[i] < left[best] || left[i] == left[best] && reach[i] < reach[best])) {
                best = i;
            }
        }
        assertTrue("somewhere to move", best >= 0);
        move(unit.col, unit.row, best % w, best / w);
        assertEquals(best, unit.col + unit.row * w);
        return unit;
    }

    /** Ends the player's turn, confirming if asked, and waits for the player's next turn or the mission's end. */
    static void endTurn() {
        int turn = GameCanvas.turnNumber;
        press(RSOFT);
        if (Menus.dialogVisible) {
            answer(true);
        }
        // Back means the turn count has risen and one of: the player's idle map (state 0, no
        // current unit), the mission's end (states 8–9), or menu screen 15.
        BooleanSupplier back = () -> GameCanvas.turnNumber > turn
                && (GameCanvas.getState() == 0 && GameCanvas.currentUnit == null || GameCanvas.getState() >= 8
                        && GameCanvas.getState() <= 9 || GameCanvas.getState() == 5 && Menus.screen == 15);
        // Twice, since the turn count rises just before the enemy's phase begins.
        waitFor("the enemy's turn to end", 120000, back);
        sleep(150);
        waitFor("the enemy's turn to end", 120000, back);
    }

    /**
     * Calls in the airstrike on the cell, its run vertical (0) or horizontal (1), through the action
     * menu, the pattern and the target, and waits for the bombs to fall.
     */
    static void airstrike(int col, int row, int direction) {
        cursorTo(col, row);
        press(FIRE);
        assertEquals("action menu", 2, GameCanvas.getState());
        assertEquals("airstrike offered", 6, GameCanvas.actionIndex);
        press(FIRE);
        assertEquals("pattern", 11, GameCanvas.getState());
        // UP picks the vertical run and LEFT the horizontal one, as checked against choice below.
        press(direction == 0 ? UP : LEFT, FIRE);
        assertEquals("target", 13, GameCanvas.getState());
        assertEquals(direction, Mid.game.choice);
        press(FIRE);
        assertEquals("confirm", 2, GameCanvas.getState());
        press(FIRE);
        assertEquals("bombing run", 14, GameCanvas.getState());
        state(0);
    }

    /** The cells of an airstrike's run, clipped to the map: col | row << 8. */
    static java.util.List<Integer> strikeCells(int col, int row, int direction) {
        java.util.List<Integer> cells = new java.util.ArrayList<Integer>();
        // Five cells centred on the aim, clipped to the map: column 0 horizontal keeps only
        // columns 0, 1 and 2.
        for (int d = -2; d <= 2; d++) {
            int c = col + (direction == 1 ? d : 0), r = row + (direction == 0 ? d : 0);
            if (c >= 0 && r >= 0 && c < Mid.game.map.mapWidth && r < Mid.game.map.mapHeight) {
                cells.add(c | r << 8);
            }
        }
        return cells;
    }

    static GameUnit playerUnit(int col, int row) {
        return (GameUnit) Mid.game.map.sideBUnits.get(new Integer(col | row << 8));
    }

    static GameUnit enemyUnit(int col, int row) {
        return (GameUnit) Mid.game.map.sideAUnits.get(new Integer(col | row << 8));
    }

    /** The settings record, or null when the store does not exist. */
    static byte[] settingsRecord() throws Exception {
        String[] stores = RecordStore.listRecordStores();
        // listRecordStores gives null when no store exists.
        if (stores == null || !java.util.Arrays.asList(stores).contains("MD")) {
            return null;
        }
        RecordStore store = RecordStore.openRecordStore("MD", false);
        try {
            // The settings store must hold exactly one record.
            assertEquals("records in MD", 1, store.getNumRecords());
            return store.enumerateRecords(null, null, false).nextRecord();
        } finally {
            store.closeRecordStore();
        }
    }

    static byte[] resource(String name) throws Exception {
        InputStream in = Harness.class.getResourceAsStream(name);
        assertTrue("resource " + name, in != null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0;) {
            out.write(b, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    static final String[] TEXT_FILES = {"/S60_text_english.txt", "/S60_text_french.txt", "/S60_text_italian.txt",
        "/S60_text_german.txt", "/S60_text_spanish.txt"};

    /**
     * The numbered entries of a language file, parsed plainly: a count line, then one entry per
     * CRLF-terminated line, a backslash keeping the next character and turning n into a newline.
     */
    static String[] texts(int language) throws Exception {
        // The -1 limit keeps trailing empty entries.
        String[] rows = new String(resource(TEXT_FILES[language]), "UTF-8").split("\r\n", -1);
        // The first line gives the number of entries.
        String[] out = new String[Integer.parseInt(rows[0])];
        for (int i = 0; i < out.length; i++) {
            StringBuilder b = new StringBuilder();
            String row = rows[i + 1];
            for (int k = 0; k < row.length(); k++) {
                char c = row.charAt(k);
                // A backslash at the very end of a line is kept as it is.
                if (c == '\\' && k + 1 < row.length()) {
                    c = row.charAt(++k);
                    b.append(c == 'n' ? '\n' : c);
                } else {
                    b.append(c);
                }
            }
            out[i] = b.toString();
        }
        return out;
    }

    /** The lines the menus show for a text: the game font's wrap at the menus' width. */
    static Vector<String> wrapped(String text) {
        // Goes through lines() because wrap's result starts with two Integer header elements.
        return lines(Mid.font.wrap(text, Menus.contentWidth));
    }

    /** The lines of the menu screen's current text. */
    static Vector<String> shown() {
        return lines(Menus.textLines);
    }

    /** The string lines of a Lines.wrap result or of Menus.textLines (header elements dropped). */
    static Vector<String> lines(Vector<?> wrapped) {
        Vector<String> out = new Vector<String>();
        for (Object o : wrapped) {
            if (o instanceof String) {
                out.add((String) o);
            }
        }
        return out;
    }
}
