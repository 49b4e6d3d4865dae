/*
 * Calls the game's low-level readers directly, without the menus. Mid.saveSettings and
 * loadSettings are checked against a hand-built byte layout, and the LocalizedText constructor
 * against each language file. The Lines font is checked for widths and word wrap,
 * GameUnit.loadUnitData against unitData.dat, and the GameMap constructor against every map file
 * read field by field. The class setup boots once to the language screen, and tests that change
 * shared statics put back the values the other tests start from.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The readers the jobs rest on: settings record, language files, font, unit data and maps. */
public class ReadersTest {

    @BeforeClass
    public static void boot() {
        Harness.bootGame();
        Harness.splashToLanguage();
    }

    @Test
    public void settingsRecordKeepsItsLayoutAndReadsBack() throws Exception {
        // Every field gets a non-default value, so after the reset below each assert can pass only
        // if the value came from the record.
        Mid.firstRun = false;
        Mid.deployHintShown = true;
        Mid.playerName = "Ab C";
        Mid.campaignProgress = 4;
        Mid.flags = new boolean[] {false, true, false, true, true, false};
        Mid.bestScores = new short[] {1, -2, 300, 4, 5, 32767};
        Mid.sound = true;
        Mid.bonusUnlocked = true;
        Mid.difficulty = 1;
        Mid.hints = false;
        Mid.vibration = true;
        Mid.languageChosen = true;
        Mid.languageId = 3;
        Mid.saveSettings();

        // The documented layout: 29 bytes plus the name.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Builds the expected bytes: two booleans, the name as UTF with a two-byte length, the
        // progress byte, flags 1 to 5, six shorts and seven single bytes. That is 2 + 2 + 1 + 5 +
        // 12 + 7 = 29 bytes besides the name's 4.
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBoolean(false);
        out.writeBoolean(true);
        out.writeUTF("Ab C");
        out.writeByte(4);
        // flags[0] is not stored, so the loop starts at 1.
        for (int i = 1; i < 6; i++) {
            out.writeBoolean(Mid.flags[i]);
        }
        for (short t : Mid.bestScores) {
            out.writeShort(t);
        }
        // sound, bonus, difficulty, hints, vibration, languageChosen, language
        for (int b : new int[] {1, 1, 1, 0, 1, 1, 3}) {
            out.writeByte(b);
        }
        byte[] record = Harness.settingsRecord();
        assertArrayEquals(bytes.toByteArray(), record);
        assertEquals(29 + 4, record.length);

        Mid.firstRun = true;
        Mid.deployHintShown = false;
        Mid.playerName = "";
        Mid.campaignProgress = 0;
        Mid.flags = new boolean[6];
        Mid.bestScores = new short[6];
        Mid.sound = false;
        Mid.bonusUnlocked = false;
        Mid.difficulty = 0;
        Mid.hints = true;
        Mid.vibration = false;
        Mid.languageChosen = false;
        Mid.languageId = 0;
        Mid.loadSettings();
        assertFalse(Mid.firstRun);
        assertTrue(Mid.deployHintShown);
        assertEquals("the name reads back upper case", "AB C", Mid.playerName);
        assertTrue(Menus.nameEntered);
        assertEquals(4, Mid.campaignProgress);
        assertArrayEquals("flags[0] is set by a read record", new boolean[] {true, true, false, true, true, false},
                Mid.flags);
        // Shorts keep their sign and the largest value, 32767.
        assertArrayEquals(new short[] {1, -2, 300, 4, 5, 32767}, Mid.bestScores);
        assertTrue(Mid.sound && Mid.bonusUnlocked && Mid.vibration && Mid.languageChosen);
        assertFalse(Mid.hints);
        assertEquals(1, Mid.difficulty);
        assertEquals(3, Mid.languageId);

        // An empty name counts as none.
        Mid.playerName = "";
        Mid.saveSettings();
        Mid.loadSettings();
        // An empty name loads back as a run of spaces.
        assertEquals("               ", Mid.playerName);
        assertFalse(Menus.nameEntered);
        // ...and so does that placeholder once it is saved and read back.
        Mid.saveSettings();
        Mid.loadSettings();
        assertFalse(Menus.nameEntered);

        // A record cut short (an older layout) reads what it has and keeps the rest.
        byte[] cut = Arrays.copyOf(record, record.length - 2);
        // Drops the record's last two bytes, languageChosen and the language id, so vibration
        // becomes the last byte read. The "MD" store is replaced by one holding only this
        // shortened record.
        RecordStore.deleteRecordStore("MD");
        RecordStore store = RecordStore.openRecordStore("MD", true);
        store.addRecord(cut, 0, cut.length);
        store.closeRecordStore();
        // Values differing from the stored ones show which fields the load overwrote and which it
        // left.
        Mid.vibration = false;
        Mid.languageChosen = false;
        Mid.languageId = 2;
        Mid.loadSettings();
        assertTrue("read before the cut", Mid.vibration);
        assertFalse("kept after the cut", Mid.languageChosen);
        assertEquals("kept after the cut", 2, Mid.languageId);

        // No store at all: a first run, nothing to save back.
        RecordStore.deleteRecordStore("MD");
        Mid.languageChosen = true;
        Mid.loadSettings();
        // With no store, loadSettings resets languageChosen to false instead of keeping true.
        assertFalse(Mid.languageChosen);
        // Puts back the first-run state and language 0 for the tests that follow.
        Mid.firstRun = true;
        Mid.languageId = 0;
    }

    @Test
    public void languageFilesFillEveryNumberedText() throws Exception {
        // Five languages, each file expected to hold 286 entries.
        for (int language = 0; language < 5; language++) {
            String[] expected = Harness.texts(language);
            assertEquals("entries", 286, expected.length);
            // The constructor fills static fields, read below by reflection with a null receiver.
            new LocalizedText((byte) language);
            for (int i = 0; i < expected.length; i++) {
                Field field;
                try {
                    // Only entries that have a matching text<i> field are compared; the others are
                    // skipped.
                    field = LocalizedText.class.getDeclaredField("text" + i);
                } catch (NoSuchFieldException unused) {
                    continue;
                }
                field.setAccessible(true);
                assertEquals(Harness.TEXT_FILES[language] + " entry " + i, expected[i], field.get(null));
            }
            // Entry 279 also lands in turnOverMessage.
            assertEquals(expected[279], LocalizedText.turnOverMessage);
        }
        // Reloads language 0 so later tests see its texts.
        new LocalizedText((byte) 0);
    }

    @Test
    public void fontWidthsAndWrapping() throws Exception {
        // Glyphs 'a' and 'b' start at x 0 and 4 in the strip. The asserts show that 1 is the gap
        // after a glyph and 3 is the width of a character not in the strip, so 'a' is 4 - 0 + 1 =
        // 5.
        Lines font = new Lines("/smallFont.png", "ab", new int[] {0, 4}, 1, 3);
        int stripWidth = javax.microedition.lcdui.Image.createImage("/smallFont.png").getWidth();
        assertEquals("first glyph plus gap", 5, font.charWidth('a'));
        // The last glyph has no next offset, so its width runs from 4 to the image's width, plus
        // the gap.
        assertEquals("last glyph runs to the strip's edge", stripWidth - 4 + 1, font.charWidth('b'));
        assertEquals("a character not in the strip", 3, font.charWidth(' '));
        assertEquals(3, font.charWidth('z'));
        assertEquals(5 + 3 + 5, font.stringWidth("a a"));

        // At width 13, "a a" needs exactly 5 + 3 + 5 = 13 and fits, so the third 'a' starts a new
        // line. The vector begins with the width and the line height, ahead of the lines.
        Vector<?> wrapped = font.wrap("a a a", 13);
        assertEquals("width header", 13, ((Integer) wrapped.elementAt(0)).intValue());
        assertEquals("line height header", font.height, ((Integer) wrapped.elementAt(1)).intValue());
        assertEquals(Arrays.asList("a a", "a"), Harness.lines(wrapped));
        // At 12, "a a" no longer fits, so each word stands alone.
        assertEquals("one pixel less", Arrays.asList("a", "a", "a"), Harness.lines(font.wrap("a a a", 12)));
        // A blank line between two newlines is kept as an empty line.
        assertEquals(Arrays.asList("a", "", "a a"), Harness.lines(font.wrap("a\n\na a", 100)));
        // "aaaa" is 20 wide, more than 12, yet it stays whole on a line of its own.
        assertEquals("a long word keeps its line", Arrays.asList("a", "aaaa", "a"),
                Harness.lines(font.wrap("a aaaa a", 12)));
        // Three lines at the font's line height.
        assertEquals(3 * font.height, Lines.linesHeight(font.wrap("a a a", 12)));
    }

    @Test
    public void unitDataGivesEachSideItsStats() throws Exception {
        GameUnit.loadUnitData();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Harness.resource("/unitData.dat")));
        byte[][][] tables = {GameUnit.playerUnitStats, GameUnit.enemyUnitStats};
        for (byte[][] table : tables) {
            // Player table first, then enemy, each with a count byte and six units.
            int count = in.read();
            assertEquals(6, count);
            for (int i = 0; i < count; i++) {
                int id = in.read();
                // Each unit is its id, one byte not compared, and a length byte followed by that
                // many skipped bytes. Then come range, move, armor, hp, defense and attack.
                in.read();
                in.skipBytes(in.read());
                byte range = in.readByte(), move = in.readByte(), armor = in.readByte();
                byte hp = in.readByte(), defense = in.readByte(), attack = in.readByte();
                // The loaded row holds the same six values in another order: hp, defense, attack,
                // move, range, armor.
                assertArrayEquals("unit " + id, new byte[] {hp, defense, attack, move, range, armor}, table[id]);
            }
        }
    }

    @Test
    public void everyMapLoadsItsGroundArmiesObjectsAndObjectives() throws Exception {
        // Loaded first, since each map object is checked below for a non-null image.
        Mid.game.loadUnitImages();
        Mid.game.loadMapImages();
        GameCanvas.hardMode = 0;
        // Mission -1 is the tutorial file, and 0 to 5 are CoH0.dat to CoH5.dat; each file is
        // loaded once per side.
        for (int mission = -1; mission < 6; mission++) {
            GameCanvas.tutorialMode = mission < 0;
            GameCanvas.missionIndex = (byte) mission;
            String name = mission < 0 ? "tutorial.dat" : "CoH" + mission + ".dat";
            // mine holds the per-kind unit counts for the side being played and theirs those for
            // the opponent; checkArmy walks each in kind order.
            byte[] mine = GameCanvas.mapHeaderFor((byte) mission);
            byte[] theirs = GameCanvas.currentMapHeader();
            for (byte side = 0; side < 2; side++) {
                GameCanvas.side = side;
                GameMap map = new GameMap(name, side, mine);
                checkMap(name + " side " + side, Harness.resource("/" + name), map, side, mine, theirs);
            }
        }
        // Restores the mode and side the other tests start from.
        GameCanvas.tutorialMode = false;
        GameCanvas.side = GameCanvas.SIDE_ONE;
    }

    private static void checkMap(String what, byte[] file, GameMap map, byte side, byte[] mine, byte[] theirs)
            throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(file));
        // Walks the file in step with the loaded map; the final assert that no byte is left shows
        // every field was read.
        int width = in.readByte(), height = in.readByte();
        assertEquals(what, width, map.mapWidth);
        assertEquals(what, height, map.mapHeight);
        byte[] ground = new byte[width * height];
        in.readFully(ground);
        assertArrayEquals(what + " ground", ground, map.tileTypes);
        // One byte between the ground and the object counts is not compared.
        in.readByte();
        // Two counts add up to the number of objects; each object is kind, column, row.
        int objects = in.readByte() + in.readByte();
        assertEquals(what + " objects", objects, map.terrainByPos.size());
        for (int i = 0; i < objects; i++) {
            int kind = in.readByte(), col = in.readByte(), row = in.readByte();
            Tile tile = map.getTerrain((byte) col, (byte) row);
            assertNotNull(what + " object at " + col + "," + row, tile);
            assertEquals(what + " object kind", kind, tile.kind);
            assertTrue(what + " object image", tile.image != null);
        }
        byte[][][] zones = new byte[2][][];
        // The initializer reads both zone counts before any zone cells, matching the order in the
        // file.
        for (int z = 0, first = in.readByte(), second = in.readByte(); z < 2; z++) {
            zones[z] = new byte[z == 0 ? first : second][2];
            for (byte[] cell : zones[z]) {
                in.readFully(cell);
            }
        }
        // The played side's units are placed from zone[side] into sideBUnits, the opponent's from
        // the other zone into sideAUnits.
        checkArmy(what + " player", map.sideBUnits, zones[side], mine, side);
        checkArmy(what + " enemy", map.sideAUnits, zones[1 - side], theirs, (byte) (1 - side));
        int pieces = in.readByte();
        assertEquals(what + " objectives", pieces, map.turnPlayers.size());
        for (int i = 0; i < pieces;) {
            // Kinds are stored plus 2; only the results 0 and 1 are checked.
            int kind = in.readByte() - 2, col = in.readByte(), row = in.readByte();
            if (kind != 0 && kind != 1) {
                continue; // an entry of no known kind is skipped and not counted
            }
            Marker m = (Marker) map.turnPlayers.elementAt(i++);
            assertEquals(what + " objective kind", kind, m.kind);
            // Cells are compared packed as col | row << 8, the same key the unit tables use.
            assertEquals(what + " objective cell", col | row << 8, m.getCellX() | m.getCellY() << 8);
            // Only kind 0 has a threshold byte, read before the action. Kind 0 with a move action
            // has two more bytes, the target column and row.
            int threshold = kind == 0 ? in.readByte() : 0, action = in.readByte();
            assertEquals(what + " objective action", action, m.action);
            assertEquals(what + " objective side", in.readByte(), m.side);
            assertEquals(what + " objective owner", in.readByte(), m.owner);
            if (kind == 0) {
                assertEquals(what + " moves to hold", threshold, m.threshold);
                if (action == Marker.ACTION_MOVE) {
                    assertEquals(what + " move target", in.readByte() | in.readByte() << 8, m.targetX | m.targetY << 8);
                }
            }
        }
        int strikes = in.readByte();
        // The strike count is kept only when playing SIDE_ONE; the other side gets 0.
        assertEquals(what + " airstrikes", side == GameCanvas.SIDE_ONE ? strikes : 0, map.airstrikeCharges);
        Vector<?>[] spawns = {map.sideASpawns, map.sideBSpawns};
        for (Vector<?> list : spawns) {
            Vector<String> expected = new Vector<String>(), loaded = new Vector<String>();
            // The count is in bytes, two per point, so a count of 4 gives two points. Points with
            // a negative coordinate are read but not loaded.
            for (int i = in.readByte(); i > 0; i -= 2) {
                byte c = in.readByte(), r = in.readByte();
                if (c >= 0 && r >= 0) {
                    expected.add(c + "," + r);
                }
            }
            for (Object p : list) {
                loaded.add(((byte[]) p)[0] + "," + ((byte[]) p)[1]);
            }
            assertEquals(what + " spawn points", expected, loaded);
        }
        assertEquals(what + " read to its end", 0, in.available());
    }

    private static void checkArmy(String what, java.util.Hashtable<?, ?> units, byte[][] zone, byte[] counts, byte team) {
        // slot walks the zone cells in order: counts {2, 1} put kind 0 in slots 0 and 1 and kind 1
        // in slot 2.
        int slot = 0;
        for (int kind = 0; kind < counts.length; kind++) {
            for (int k = 0; k < counts[kind]; k++, slot++) {
                GameUnit u = (GameUnit) units.get(new Integer(zone[slot][0] | zone[slot][1] << 8));
                assertNotNull(what + " unit in slot " + slot, u);
                assertEquals(what + " unit kind", kind, u.kind);
                assertEquals(what + " unit team", team, u.team);
                assertEquals(what + " unit health", GameUnit.getUnitStat(team, (byte) kind, (byte) 0), u.health);
            }
        }
        // The table holds no units beyond the zone slots used.
        assertEquals(what + " army size", slot, units.size());
    }
}
