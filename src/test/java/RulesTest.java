/*
 * Checks combat, movement, pathing and drawing rules by calling GameUnit, GameCanvas, Frontier and
 * Renderer methods directly on the first map during deployment. Helpers build the units: unit
 * places one with no cover, and inCover puts one in the best cover no unit holds. Expected values
 * come from of, a floored product that matches the game's fixed-point results to within one. Tests
 * that change the score or map.events put them back, and moveTask is cleared after each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Combat, movement and animation rules, on the first map while its deployment waits (the game loop
 * runs no game logic then). Units made here stand outside the map's tables.
 */
public class RulesTest {
    /**
     * Unit kind numbers as used by the unit tables.
     */
    private static final byte RIFLE = 0, SNIPER = 1, MG = 2, BAZOOKA = 3, HEAVY_TANK = 5;
    private static GameMap map;

    @BeforeClass
    public static void mission() {
        Harness.toMainMenu();
        Harness.startSkirmish(0, GameCanvas.SIDE_ONE);
        map = Mid.game.map;
    }

    @After
    public void noAnimation() {
        // Keeps a Frontier set by one test from receiving the next test's animations.
        GameCanvas.moveTask = null;
    }

    /** A unit at the cell, on open ground (cover 0) whatever the cell holds. */
    private static GameUnit unit(int col, int row, byte kind, byte team) {
        return new GameUnit((byte) col, (byte) row, kind, team, map.mapWidth);
    }

    /** A unit standing in the map's best cover, which it takes from the object there. */
    private static GameUnit inCover(byte kind, byte team) {
        // Keeps the first tile found with the highest stage among the tiles no unit stands on.
        Tile best = null;
        for (java.util.Enumeration<?> e = map.terrainByPos.elements(); e.hasMoreElements();) {
            Tile t = (Tile) e.nextElement();
            if ((best == null || t.stage > best.stage) && map.getUnit(t.col, t.row) == null) {
                best = t;
            }
        }
        GameUnit u = unit(best.col, best.row, kind, team);
        // Without this call the new unit keeps cover 0.
        u.updateTerrain();
        assertEquals("the cover of " + best, best.stage, u.stage);
        assertTrue(u.stage > 0);
        return u;
    }

    /** The first cell with neither unit nor object, not water. */
    private static int openCell() {
        // Scans in row-major order, where index = row × width + column.
        for (int i = 0; i < map.tileTypes.length; i++) {
            if (!water(i) && object(i) == null && unitAt(i) == null) {
                return i;
            }
        }
        throw new AssertionError("no open cell");
    }

    private static boolean water(int cell) {
        int type = map.tileTypes[cell];
        // Tile type codes this test treats as water.
        return type == 4 || type >= 29 && type <= 50;
    }

    /** value x num / den as the game's 16.16 arithmetic gives it, to within one. */
    private static double of(double value, int num, int den) {
        // For example, of(100, 30, 40) = floor(75.0) = 75; the asserts allow 1 of slack for the
        // game's rounding.
        return Math.floor(value * num / den);
    }

    @Test
    public void hitChanceWeighsFirepowerCoverAndStrength() {
        GameUnit rifle = unit(4, 9, RIFLE, GameCanvas.SIDE_ONE);
        GameUnit sniper = unit(4, 8, SNIPER, GameCanvas.SIDE_TWO);
        // Base chance against infantry: 100 × the firer's defense ÷ the target's max health,
        // capped at 100.
        double base = of(100, rifle.baseDefense, sniper.maxHealth);
        assertEquals("defense against infantry's health", Math.min(100, base), rifle.computeHitChance(sniper), 1);
        GameUnit covered = inCover(SNIPER, GameCanvas.SIDE_TWO);
        // Cover scales the base by (100 - stage) / 100, so a stage of 40 leaves 60 percent.
        assertEquals("less in cover", of(base, 100 - covered.stage, 100), rifle.computeHitChance(covered), 1);
        rifle.health = (byte) (rifle.maxHealth / 2);
        // The firer's remaining strength scales it too: at half health, half the chance.
        assertEquals("less when weakened", of(base, rifle.health, rifle.maxHealth), rifle.computeHitChance(sniper), 1);

        GameUnit tank = unit(5, 10, HEAVY_TANK, GameCanvas.SIDE_TWO);
        GameUnit bazooka = unit(4, 10, BAZOOKA, GameCanvas.SIDE_ONE);
        // Against the tank the bazooka's attack takes the place of defense in the same formula.
        assertEquals("attack against armour's health", of(100, bazooka.baseAttack, tank.maxHealth),
                bazooka.computeHitChance(tank), 1);
        GameUnit gun = unit(4, 10, MG, GameCanvas.SIDE_ONE);
        assertEquals("at most 100", Math.min(100, of(100, gun.baseDefense, sniper.maxHealth)),
                gun.computeHitChance(sniper), 1);
    }

    @Test
    public void fireDamagesByStrengthMoraleAndCoverAndTheTargetFiresBack() {
        int score = GameCanvas.score;
        GameUnit rifle = unit(4, 9, RIFLE, GameCanvas.SIDE_ONE);
        GameUnit sniper = unit(4, 8, SNIPER, GameCanvas.SIDE_TWO);
        // A full-strength infantry target loses exactly the firer's defense value.
        int left = sniper.health - rifle.baseDefense;
        assertTrue("with this unit data the sniper survives the first hit", left > 0);
        // The shot's animation layers are gathered in this Frontier and checked after the shot.
        GameCanvas.moveTask = new Frontier(rifle);
        rifle.attackFromHere(sniper, (byte) 0);
        assertEquals("infantry takes the attacker's defense value", left, sniper.health);
        // Return fire is the sniper's defense scaled by its remaining health over its maximum.
        double back = of(sniper.baseDefense, left, sniper.maxHealth);
        assertEquals("return fire, weakened", rifle.maxHealth - back, rifle.health, 1);
        assertFalse("animated", GameCanvas.moveTask.layers.isEmpty());

        rifle.chargeAt(sniper);
        // The charge's morale loss depends on which third of its max health the charger has left.
        // With max 30 and health 25, 25 / 10 = 2 picks 50, so morale falls from 100 to 50.
        int third = rifle.maxHealth / 3;
        assertEquals("a charge costs morale by the charger's strength",
                100 - (rifle.health / third == 0 ? 20 : rifle.health / third == 1 ? 35 : 50), sniper.morale);
        GameUnit other = unit(1, 8, RIFLE, GameCanvas.SIDE_ONE);
        sniper.attackFromHere(other, (byte) 0);
        // The sniper's fire is scaled by morale / 100 and then by health / max health, each step
        // floored.
        assertEquals("fire scaled by morale and strength",
                other.maxHealth - of(of(sniper.baseDefense, sniper.morale, 100), left, sniper.maxHealth), other.health, 1);

        // Cleared so that the contains check sees only this kill.
        map.events.removeAllElements();
        int health = rifle.health;
        assertTrue("with this unit data the second hit kills", of(rifle.baseDefense, health, rifle.maxHealth) >= left);
        rifle.attackFromHere(sniper, (byte) 0);
        assertEquals("destroyed", 0, sniper.health);
        assertTrue("queued for removal", map.events.contains(sniper));
        assertEquals("3 points for a sniper", score + 3, GameCanvas.score);
        assertTrue("the change is kept for the score flash", Mid.game.view.msgLocked);
        Mid.game.view.startFlash();
        assertTrue("the score change flashes", Mid.game.view.flashing);
        assertEquals("no fire from the dead", health, rifle.health);

        GameUnit covered = inCover(RIFLE, GameCanvas.SIDE_TWO);
        // Three columns to the right if the map allows, otherwise three to the left.
        int beyond = covered.col + 3 < map.mapWidth ? covered.col + 3 : covered.col - 3;
        GameUnit attacker = unit(beyond, covered.row, RIFLE, GameCanvas.SIDE_ONE);
        attacker.attackFromHere(covered, (byte) 0);
        assertEquals("less in cover", covered.maxHealth - of(attacker.baseDefense, 100 - covered.stage, 100),
                covered.health, 1);
        map.events.removeAllElements();
        GameCanvas.score = score;
    }

    @Test
    public void casualtiesFollowLostStrength() {
        int score = GameCanvas.score;
        GameUnit rifle = unit(1, 9, RIFLE, GameCanvas.SIDE_TWO);
        // One man's share of health; damage of one share plus 2 crosses one share, so one
        // casualty.
        int man = rifle.maxHealth / rifle.unitCount;
        rifle.takeDamage((byte) (man + 2));
        assertEquals(rifle.maxHealth - man - 2, rifle.health);
        assertEquals("one man per share of health", 1, rifle.countCasualties());
        assertEquals("reported once", 0, rifle.countCasualties());
        rifle.takeDamage((byte) man);
        assertEquals(1, rifle.countCasualties());
        rifle.health = rifle.maxHealth;
        assertEquals("healing brings nobody back", 0, rifle.countCasualties());
        // Three shares below max adds only one more, since two were already reported before the
        // healing.
        rifle.health = (byte) (rifle.maxHealth - 3 * man);
        assertEquals(1, rifle.countCasualties());
        map.events.removeAllElements();
        // 127 is the largest byte of damage. Health stops at 0, the men still standing all count,
        // and the unit is queued on events.
        rifle.takeDamage((byte) 127);
        assertEquals("no negative health", 0, rifle.health);
        assertEquals("all men left fall", rifle.unitCount, rifle.countCasualties());
        assertTrue(map.events.contains(rifle));
        map.events.removeAllElements();
        GameCanvas.score = score;

        int cell = openCell();
        // A kind 8 building on an open cell: 50 damage leaves cover 40, a second 50 leaves 20, and
        // the third flattens it with cover staying at 20.
        Tile church = new Tile((byte) (cell % map.mapWidth), (byte) (cell / map.mapWidth), GameCanvas.buildingStrips[8],
                (byte) 8, map.mapWidth);
        church.takeDamage((byte) 50);
        assertEquals("two thirds cover", 40, church.stage);
        church.takeDamage((byte) 50);
        assertEquals("one third cover", 20, church.stage);
        church.takeDamage((byte) 50);
        assertEquals("flattened", 0, church.health);
        assertEquals(20, church.stage);
    }

    @Test
    public void moveCostsCountBuildingLayersAndAvoidWaterAndUnits() throws Exception {
        // Finds a building of more than one layer with an open cell beside it, keeping the last
        // such pair in scan order, and the last water cell.
        int w = map.mapWidth, n = map.tileTypes.length, start = -1, building = -1, wet = -1;
        for (int i = 0; i < n; i++) {
            wet = water(i) ? i : wet;
            Tile t = object(i);
            for (int j : around(i)) {
                if (t != null && t.layers > 1 && j >= 0 && !water(j) && object(j) == null && unitAt(j) == null) {
                    start = j;
                    building = i;
                }
            }
        }
        assertTrue("a building with open ground beside it, and water", start >= 0 && wet >= 0);
        byte col = (byte) (start % w), row = (byte) (start / w);
        byte[] cost = Mid.game.buildMoveCostMap(col, row, unit(col, row, RIFLE, GameCanvas.SIDE_ONE));

        // Against a plain search: entering a cell costs its object's layers, or 1; water and units block.
        int[] expected = new int[n];
        Arrays.fill(expected, Integer.MAX_VALUE);
        expected[start] = 0;
        // Relaxes every edge until nothing changes, giving the cheapest cost from start to each
        // reachable cell.
        for (boolean changed = true; changed;) {
            changed = false;
            for (int i = 0; i < n; i++) {
                for (int j : around(i)) {
                    if (j < 0 || water(j) || unitAt(j) != null || expected[i] == Integer.MAX_VALUE) {
                        continue;
                    }
                    int c = expected[i] + (object(j) != null ? object(j).layers : 1);
                    if (c < expected[j]) {
                        expected[j] = c;
                        changed = true;
                    }
                }
            }
        }
        for (int i = 0; i < n; i++) {
            // Blocked cells hold -128; costs above 10 are not compared.
            if (i != start && (water(i) || unitAt(i) != null)) {
                assertEquals("blocked " + i % w + "," + i / w, -128, cost[i]);
            } else if (expected[i] <= 10) {
                assertEquals("cost of " + i % w + "," + i / w, expected[i], cost[i]);
            }
        }
        assertEquals("entering " + object(building) + " costs its layers", object(building).layers, cost[building]);

        int dest = start;
        for (int i = 0; i < n; i++) {
            // Takes the costliest cell within 10 as the destination, keeping the first on ties.
            dest = cost[i] > cost[dest] && cost[i] <= 10 ? i : dest;
        }
        int[] path = Mid.game.buildPath(cost, (byte) (dest % w), (byte) (dest / w));
        // The path has one entry per point of cost, so where entering a cell costs more than 1 the
        // extra entries stay put; this is why a step distance of 0 is allowed.
        assertEquals("one entry per point of cost", cost[dest], path.length);
        assertEquals(dest, path[path.length - 1]);
        int previous = start;
        for (int cell : path) {
            int d = Math.abs(cell % w - previous % w) + Math.abs(cell / w - previous / w);
            assertTrue("steps to a neighbour or stays: " + Arrays.toString(path), d <= 1);
            assertTrue("never back to a cheaper cell", cost[cell] >= cost[previous]);
            previous = cell;
        }
        assertNull("no path onto water", Mid.game.buildPath(cost, (byte) (wet % w), (byte) (wet / w)));
        try {
            // Column w is one past the last column; the thrown message names destinationColumn.
            Mid.game.buildPath(cost, (byte) w, (byte) 0);
            fail("a cell off the map");
        } catch (Exception expectedFailure) {
            assertTrue(expectedFailure.getMessage().contains("destinationColumn"));
        }
    }

    private static int[] around(int i) {
        int w = map.mapWidth, n = map.tileTypes.length;
        // Left, right, up and down neighbours, with -1 where the edge cuts one off.
        return new int[] {i % w > 0 ? i - 1 : -1, i % w < w - 1 ? i + 1 : -1, i >= w ? i - w : -1, i + w < n ? i + w : -1};
    }

    private static Tile object(int i) {
        return map.getTerrain((byte) (i % map.mapWidth), (byte) (i / map.mapWidth));
    }

    private static GameUnit unitAt(int i) {
        return map.getUnit((byte) (i % map.mapWidth), (byte) (i / map.mapWidth));
    }

    @Test
    public void frontierRunsTheLayersBeforeAUnitsFirstEvents() {
        GameUnit rifle = unit(4, 9, RIFLE, GameCanvas.SIDE_ONE);
        Frontier frontier = new Frontier(rifle);
        GameCanvas.moveTask = frontier;
        // Each man is sent toward column 5, row 9, which gives the frontier layers 0 to 2.
        for (int k = 0; k < rifle.subUnits.length; k++) {
            rifle.subUnits[k].spawn((byte) 5, (byte) 9, (byte) k, (byte) 2);
        }
        assertEquals("layers 0 to 2", 3, frontier.layers.size());
        int x = rifle.subUnits[0].tileX;
        for (int layer = 1; layer <= 2; layer++) {
            // The first two ticks only move currentLayer on to 1 and then 2; the first man has not
            // moved.
            assertFalse(frontier.tick());
            assertEquals(layer, frontier.currentLayer);
            assertEquals("no walking before layer 2", x, rifle.subUnits[0].tileX);
        }
        int ticks = 0;
        while (!frontier.tick()) {
            assertTrue("finishes", ++ticks < 250);
        }
        assertTrue("walked in layer 2", ticks > 5);
        for (AnimatedUnit man : rifle.subUnits) {
            // Positions are fixed point and cells are 30 pixels, so fixedToInt / 30 gives the
            // cell.
            assertEquals("arrived in column 5", 5, GameCanvas.fixedToInt(man.tileX) / 30);
            assertEquals(9, GameCanvas.fixedToInt(man.tileY) / 30);
        }
    }

    @Test
    public void aManWalkingDownInHisCellIsDrawnAfterThoseNowAboveHim() {
        int cell = openCell();
        java.util.List<AnimatedUnit> men = Arrays.asList(
                unit(cell % map.mapWidth, cell / map.mapWidth, RIFLE, GameCanvas.SIDE_ONE).subUnits);
        // The cell's list, in the order its contents are drawn.
        java.util.Vector<?> drawn = Renderer.cellLists[cell];
        // The squad's man drawn first walks to the bottom of the cell.
        AnimatedUnit first = men.stream().min((a, b) -> drawn.indexOf(a) - drawn.indexOf(b)).get();
        Harness.serially("the man to walk down", () -> {
            // Row × 30 + 29 is the cell's bottom pixel row.
            first.tileY = GameCanvas.intToFixed(cell / map.mapWidth * 30 + 29);
            Renderer.updateCellMembership(first);
        });
        // After updateCellMembership the squad's men must appear in nondecreasing y, ending with
        // the moved man.
        int y = Integer.MIN_VALUE;
        for (Object o : drawn) {
            if (men.contains(o)) {
                assertTrue("drawn top to bottom", ((AnimatedUnit) o).tileY >= y);
                y = ((AnimatedUnit) o).tileY;
            }
        }
        assertEquals(first.tileY, y);
    }
}
