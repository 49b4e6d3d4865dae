/*
 * Keeps the app's shared state in static fields and starts the game. The constructor restores
 * saved settings from the record store, loads the bitmap fonts, then creates, starts and shows the
 * GameCanvas. loadSettings and saveSettings use one record whose field order must match exactly;
 * clearSavedGame and a saving loadLanguage call write it back. destroyApp first stops a running
 * game, and only an unconditional call made after that frees the statics and notifies destruction.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class Mid extends MIDlet {
    public static GameCanvas game;
    public static Display display;
    public static LocalizedText texts;

    static Lines font;
    static Lines iconFont;
    /**
     * Used as an index into the per-language arrays of MenuScreen, so it must stay within 0 to 4;
     * it is saved and restored as one byte.
     */
    static byte languageId = 0;
    static boolean deployHintShown = false;
    static String playerName = "";
    static boolean vibration = true, sound = true;
    static boolean bonusUnlocked = false;
    static boolean hints = false;
    static boolean firstRun = true;
    /**
     * Index 0 is never saved; loadSettings sets it true and reads indices 1 to 5 from the record.
     */
    static boolean[] flags = new boolean[6];
    static byte difficulty = 0;
    static byte campaignProgress = 0;
    static short bestScores[] = new short[6];
    static final byte MAX_STAGES = 6;
    static boolean languageLoading = false;
    static boolean languageLoaded = false;
    static boolean languageChosen = false;
    static String version = "";
    // Each side shows its own unit names; false gives the second side the first side's names.
    static boolean enemyNamesEnabled = true;
    // The canvas handles keys only.
    static boolean isTouch = false;
    private void releaseResources() {
        // The canvas frees its own resources before the static references are cleared and a
        // garbage collection is requested.
        if (game != null) {
            game.releaseResources();
            game = null;
        }
        display = null;
        font = null;
        texts = null;
        System.gc();
    }

    public Mid() {
        version = this.getAppProperty("MIDlet-Version");
        // flags is static, so it is cleared on each construction; loadSettings then overwrites it
        // when a saved record exists.
        for (int i = 0; i < flags.length; i++) {
            flags[i] = false;
        }
        // Settings and fonts are loaded before the canvas is built, so the static fields they fill
        // hold their values when GameCanvas(this) and startGame run; the canvas is shown only
        // after it has started.
        loadSettings();
        loadFonts();
        game = new GameCanvas(this);
        game.startGame();
        display = Display.getDisplay(this);
        display.setCurrent(game);
    }

    static final void clearSavedGame() {
        // Only the campaign progress is reset; every other setting is rewritten with its current
        // value.
        campaignProgress = 0;
        saveSettings();
    }

    protected void startApp() {
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // A call while a game runs only clears running and returns without destroying. Resources
        // are released and destruction notified only on an unconditional call made once running is
        // false; a conditional call then does nothing.
        if (GameCanvas.running) {
            GameCanvas.running = false;
            return;
        }
        if (unconditional == true) {
            releaseResources();
            notifyDestroyed();
        }
    }

    private void loadFonts() {
        try {
            // Each font is loaded in its own try block, so a failure in one does not stop the
            // others.
            final String ALPHABET2_CHARS = "_!#$%*,-./0123456789:;<=>?ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz()'+@" + "\u00e0\u00e2\u00e7\u00e9\u00f1\u00f4\u00e4\u00f6\u00fc\u00e1\u00ed\u00a1\u00f3\u00bf\u00fa\u00c0" + "\u00c4\u00df\u00dc\u00c1\u00c9\u00d3\u00f9\u00e8\u00ef\u00cd\u00c8\u00dc\u00ea\u00da\u00ec";
            final int[] ALPHABET2_OFFSETS =
                    {0, 7, 11, 20, 28, 38, 46, 51, 57, 61, 67, 75, 80, 88, 96, 104, 112, 120, 127, 135, 142, 146, 151, 157, 164, 170, 177, 185,
                                    193, 201, 209, 217, 225, 233, 241, 245, 252, 260, 267, 278, 286, 294, 302, 310, 318, 326, 334, 342, 350, 361, 369, 377,
                                    385, 392, 399, 406, 413, 420, 426, 433, 440, 444, 449, 456, 460, 470, 477, 484, 491, 498, 504, 511, 517, 524, 531, 541,
                                    548, 555, 561, 567, 573, 576, 583, 593, 600, 607, 614, 621, 628, 635, 642, 649, 656, 663, 667, 671, 678, 685, 692, 700,
                                    708, 716, 724, 732, 740, 748, 755, 762, 767, 773, 781, 789, 796, 804};
            // A failed load is swallowed, so font stays null and callers must cope with that.
            font = new Lines("/smallFont.png", ALPHABET2_CHARS,
                    ALPHABET2_OFFSETS, 0, 3);
        } catch (Exception ex) {
        }

        try {
            // digits followed by the icon glyphs stored at character codes 0x00 to 0x1f
            String ALPHABET_CHARS = "%0123456789:";
            ALPHABET_CHARS += (char) 0x00;
            ALPHABET_CHARS += (char) 0x01;
            ALPHABET_CHARS += (char) 0x02;
            ALPHABET_CHARS += (char) 0x03;
            ALPHABET_CHARS += (char) 0x04;
            ALPHABET_CHARS += (char) 0x05;
            ALPHABET_CHARS += (char) 0x06;
            ALPHABET_CHARS += (char) 0x07;
            ALPHABET_CHARS += (char) 0x08;
            ALPHABET_CHARS += (char) 0x09;
            ALPHABET_CHARS += (char) 0x0a;
            ALPHABET_CHARS += (char) 0x0b;
            ALPHABET_CHARS += (char) 0x0c;
            ALPHABET_CHARS += (char) 0x0d;
            ALPHABET_CHARS += (char) 0x0e;
            ALPHABET_CHARS += (char) 0x0f;
            ALPHABET_CHARS += (char) 0x10;
            ALPHABET_CHARS += (char) 0x11;
            ALPHABET_CHARS += (char) 0x12;
            ALPHABET_CHARS += (char) 0x13;
            ALPHABET_CHARS += (char) 0x14;
            ALPHABET_CHARS += (char) 0x15;
            ALPHABET_CHARS += (char) 0x16;
            ALPHABET_CHARS += (char) 0x17;
            ALPHABET_CHARS += (char) 0x18;
            ALPHABET_CHARS += (char) 0x19;
            ALPHABET_CHARS += (char) 0x1a;
            ALPHABET_CHARS += (char) 0x1b;
            ALPHABET_CHARS += (char) 0x1c;
            ALPHABET_CHARS += (char) 0x1d;
            ALPHABET_CHARS += (char) 0x1e;
            ALPHABET_CHARS += (char) 0x1f;
            // After the 32 control codes come space, exclamation mark, double quote and the
            // letters A to E, which end the string.
            ALPHABET_CHARS += " ";
            ALPHABET_CHARS += "!";
            ALPHABET_CHARS += "\"";
            ALPHABET_CHARS += "A";
            ALPHABET_CHARS += "B";
            ALPHABET_CHARS += "C";
            ALPHABET_CHARS += "D";
            ALPHABET_CHARS += "E";


            final int[] WRITE_INDEXES =
                    {
                            0, 5, 10, 15, 20, 25, 30, 35, 40, 45,
                            50, 55, 58, 65, 72, 79, 86, 96, 106, 117,
                            128, 132, 136, 140, 144, 148, 152, 156, 160, 164,
                            173, 182, 191, 201, 211, 221, 225, 229, 233, 242,
                            251, 260, 269, 278, 285, 297, 310, 321, 340, 352,
                            361, 365
                    };


            iconFont = new Lines("/iconStrip.png", ALPHABET_CHARS, WRITE_INDEXES, 0, 1);
        } catch (Exception e) {
        }


        try {
            String ALPHABET1_CHARS =
                    "ABCDEFGHIJKLMNOPQRSTUVWXYZ" +
                            "0123456789";
            int[] ALPHABET1_OFFSETS =
                    {
                            0, 11, 22, 33, 43, 51, 59, 70, 80, 84,
                            90, 100, 107, 121, 131, 142, 151, 161, 171, 181,
                            191, 201, 213, 231, 241, 252, 260, 270, 277, 286,
                            296, 307, 317, 327, 335, 346
                    };
            new Lines("/titleFont.png", ALPHABET1_CHARS,
                    ALPHABET1_OFFSETS, 1, 3);

        } catch (Exception e) {
        }
    }

    /**
     * Returns null instead of throwing when the image is missing or cannot be decoded, so callers
     * must check the result.
     */
    static final Image loadImage(String imgName) {
        Image img = null;
        try {
            img = Image.createImage(imgName);
        } catch (Exception e) {
        }
        return img;
    }

    public static final boolean SAVE = true;

    /**
     * languageLoading is true only while the language is being changed. The choice is saved only when
     * save equals SAVE (true). languageLoaded is raised last, after any save.
     */
    static final void loadLanguage(byte language, boolean save) {
        languageLoading = true;
        languageId = language;
        if (texts != null) {
            texts.selectLanguage(languageId);
        } else {
            texts = new LocalizedText(languageId);
        }
        languageLoading = false;
        if (save == SAVE) {
            languageChosen = true;
            saveSettings();
        }
        languageLoaded = true;
    }

    static final void loadSettings() {
        RecordStore r;
        try {
            // Opened without create, so on a first run with no store control goes straight to the
            // not-found branch and the static defaults stay.
            r = RecordStore.openRecordStore("MD", false);

            RecordEnumeration playerEnum = r.enumerateRecords(null, null, false);
            // Only the first enumerated record is read; saveSettings recreates the store on every
            // save, so it holds just one.
            ByteArrayInputStream bais = new ByteArrayInputStream(playerEnum.nextRecord());
            DataInputStream fin = new DataInputStream(bais);
            // Reads must follow saveSettings' write order field by field. If a read fails midway,
            // fields already read keep their new values and the rest keep what they held before.
            try {
                firstRun = fin.readBoolean();
                deployHintShown = fin.readBoolean();
                String p = "";
                p = fin.readUTF();
                if (p != null) {
                    // A name of fifteen spaces means none was entered. Any other name is stored
                    // upper-cased and marks the name as entered; an empty name is replaced by the
                    // fifteen spaces.
                    if (!p.equals("               ")) {
                        Menus.nameEntered = true;
                        playerName = p.toUpperCase();
                    } else {
                        Menus.nameEntered = false;
                    }
                }
                if (p.length() == 0) {
                    Menus.nameEntered = false;
                    playerName = "               ";
                }
                campaignProgress = fin.readByte();
                // Reads five booleans into flags[1] to flags[5]; flags[0] is set true on each
                // pass.
                for (int i = 0; i < flags.length - 1; i++) {
                    flags[0] = true;
                    flags[i + 1] = fin.readBoolean();
                }
                // saveSettings writes bestScores.length shorts but this reads MAX_STAGES, so both
                // must stay at 6.
                bestScores = new short[MAX_STAGES];

                for (int i = 0; i < bestScores.length; i++) {
                    bestScores[i] = fin.readShort();
                }

                sound = fin.readBoolean();
                bonusUnlocked = fin.readBoolean();
                difficulty = fin.readByte();
                hints = fin.readBoolean();
                vibration = fin.readBoolean();
                languageChosen = fin.readBoolean();
                languageId = fin.readByte();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }

            r.closeRecordStore();
        } catch (RecordStoreNotFoundException r1) {
            // No saved store: languageChosen is cleared and every other field keeps its default.
            languageChosen = false;
        } catch (RecordStoreException re) {
            // Any other record store failure prints the trace and resets campaignProgress and
            // languageChosen.
            re.printStackTrace();
            campaignProgress = 0;
            languageChosen = false;
        }
    }


    /**
     * Record layout: 2 booleans, the UTF name, the campaignProgress byte, 5 flag booleans, 6 shorts, 2
     * booleans, the difficulty byte, 3 booleans and the languageId byte. That is 29 bytes plus the
     * name, so a 15-space name gives 29 + 15 = 44 bytes.
     */
    static final void saveSettings() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream fout = new DataOutputStream(baos);
            fout.writeBoolean(firstRun);
            fout.writeBoolean(deployHintShown);
            fout.writeUTF(playerName);
            fout.writeByte(campaignProgress);
            // flags[0] is skipped, so five booleans are written for the six flags.
            for (int i = 0; i < flags.length - 1; i++) {
                fout.writeBoolean(flags[i + 1]);
            }


            for (int i = 0; i < bestScores.length; i++) {
                fout.writeShort(bestScores[i]);
            }

            fout.writeBoolean(sound);
            fout.writeBoolean(bonusUnlocked);
            fout.writeByte(difficulty);
            fout.writeBoolean(hints);
            fout.writeBoolean(vibration);
            fout.writeBoolean(languageChosen);
            fout.writeByte(languageId);

            try {
                // Deleting first, and ignoring the failure when no store exists yet, leaves the
                // new store with the single record that loadSettings reads back.
                RecordStore.deleteRecordStore("MD");
            } catch (RecordStoreException rse) {
            }
            RecordStore r = RecordStore.openRecordStore("MD", true);
            try {
                r.addRecord(baos.toByteArray(), 0, baos.size());
            } finally {
                r.closeRecordStore();
            }
        } catch (Exception ex) {
        }
    }

    static final void vibrate(int ms) {
        // With vibration off the call returns at once, so callers need not check the setting
        // themselves.
        if (vibration == false) return;
        display.vibrate(ms);
    }
}
