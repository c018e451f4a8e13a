/*
 * Checks the game's rules on MazeCanvas objects made directly, with no game thread running them.
 * It tests level generation for all six levels, a save and load round trip compared field by field
 * through reflection, the timing of one door, and the order that actors are sorted in. level()
 * builds each canvas the way play starts a level, and assertWalledIn is shared with GameTest.
 */
package game;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under the jobs, on a canvas of the phone's that no game thread runs. */
public class RulesTest {
    /**
     * A phone is started once and stopped, so the emulator is up before any canvas is made and its
     * game thread no longer runs.
     */
    @BeforeClass
    public static void startPhone() throws InterruptedException {
        new Phone().stop();
    }

    /** A canvas with a level made as a new level makes it. */
    static MazeCanvas level(int level) {
        // Each call builds its own canvas; state, level and assets are set before generateLevel,
        // and the actors are loaded after the map is made.
        MazeCanvas game = new MazeCanvas();
        game.state = game.STATE_PLAY;
        game.level = level;
        game.loadAssets(false);
        game.generateLevel();
        game.loadLevelActors();
        return game;
    }

    /** Every cell on the level's edge is a wall. */
    static void assertWalledIn(MazeCanvas game) {
        // The map is 32 by 32, so rows 0 and 31 and columns 0 and 31 are its edges.
        for (int i = 0; i < 32; i++) {
            assertTrue(game.wallMap[0][i] != 0 && game.wallMap[31][i] != 0);
            assertTrue(game.wallMap[i][0] != 0 && game.wallMap[i][31] != 0);
        }
    }

    @Test
    public void everyLevelIsClosedStartsInAnOpenCellAndHasItsLiftOrBoss() {
        for (int level = 1; level <= 6; level++) {
            MazeCanvas game = level(level);
            assertWalledIn(game);
            int lifts = 0, bosses = 0;
            // Kind 8 must sit on a cell of 131079, and every other actor, the player among them,
            // on an open cell.
            for (int i = 0; i < game.actorCount; i++) {
                MazeCanvas.Actor actor = game.actors[i];
                int cell = game.wallMap[actor.y >> 15][actor.x >> 15];
                if (actor.kind == 8) {
                    lifts++;
                    assertEquals(131079, cell);
                } else {
                    assertEquals(0, cell);
                }
                if (actor.kind == 19) bosses++;
            }
            // Levels 1 to 5 have one lift and no boss; level 6 has the boss and no lift.
            assertEquals(level < 6 ? 1 : 0, lifts);
            assertEquals(level < 6 ? 0 : 1, bosses);
        }
    }

    /**
     * The names are padded with spaces so that contains matches whole names only; this$0 is the
     * reference an inner class holds to its outer object.
     */
    static final String UNSAVED = " nodeIndex sortIndex solidIndex inputBits target this$0 ";

    /** Every saved field of every actor, as text. */
    static String actors(MazeCanvas game) throws IllegalAccessException {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < game.actorCount; i++) {
            // Fields come in getDeclaredFields order, which is the same on both calls, so the two
            // texts compare field by field; arrays are printed by their contents.
            for (Field field : MazeCanvas.Actor.class.getDeclaredFields()) {
                if (UNSAVED.contains(" " + field.getName() + " ")) continue;
                Object value = field.get(game.actors[i]);
                text.append(field.getName()).append('=').append(value instanceof int[]
                        ? Arrays.toString((int[]) value) : value instanceof int[][]
                        ? Arrays.deepToString((int[][]) value) : value).append(' ');
            }
            text.append('\n');
        }
        return text.toString();
    }

    @Test
    public void aSavedGameBringsBackEveryActorFieldTheMapAndTheDoors() throws Exception {
        MazeCanvas game = level(3);
        // loadGame(true) returns false on this fresh canvas.
        assertFalse(game.loadGame(true));
        Field[] fields = MazeCanvas.Actor.class.getDeclaredFields();
        for (int i = 0; i < game.actorCount; i++) {
            for (int f = 0; f < fields.length; f++) {
                String name = fields[f].getName();
                // Every saved int field except weaponIndex gets (i * 37 + f * 11) % 120, so values
                // differ by actor and field; for example actor 1, field 2 gets 59. weaponIndex
                // picks a weaponStats row and is set to 2 below.
                if (fields[f].getType() == int.class && !UNSAVED.contains(" " + name + " ") && !name.equals("weaponIndex")) {
                    fields[f].setInt(game.actors[i], (i * 37 + f * 11) % 120);
                }
            }
        }
        game.player.weaponIndex = 2;
        // stats is the row of the current weapon, and after the load it must again be that same
        // array.
        game.player.stats = game.player.weaponStats[2];
        game.player.weaponStats[2][4] = 77;
        game.hasMap = true;
        game.wallMap[5][7] |= game.WALL_SEEN;
        // Bits from 16 up of the first door slot are set to 23, to check that the load restores
        // them.
        game.doorSlots[0] |= 23 << 16;
        String saved = actors(game);
        int[] doors = game.doorSlots.clone();

        game.saveGame(false);
        game.loadGame(false);
        assertEquals(saved, actors(game));
        assertTrue(game.hasMap);
        assertTrue((game.wallMap[5][7] & game.WALL_SEEN) != 0);
        assertArrayEquals(doors, game.doorSlots);
        assertSame(game.player.weaponStats[2], game.player.stats);
    }

    @Test
    public void aTouchedDoorOpensOverTicksThenClosesAgain() {
        MazeCanvas game = level(1);
        // x and y are unpacked as in GameTest; the cell's top byte, how far the door is open,
        // starts at 0.
        int x = game.doorSlots[0] >> 8 & 255, y = game.doorSlots[0] & 255;
        assertEquals(0, game.wallMap[y][x] >>> 24);
        // Bit 0x40000 marks the door as touched, and each updateDoors call is one tick.
        game.wallMap[y][x] |= 0x40000;
        for (int tick = 1; tick <= 81; tick++) {
            game.updateDoors();
            int open = game.wallMap[y][x] >>> 24;
            assertTrue(open <= 32);
            // The door opens one step a tick through tick 31 and never passes 32. From tick 50 it
            // closes one step a tick, reaching 0 at tick 81. The touch bit lasts through tick 40;
            // ticks 32 to 49 are only bounded.
            if (tick < 32) assertEquals(tick, open);
            if (tick > 49) assertEquals(81 - tick, open);
            assertEquals(tick <= 40, (game.wallMap[y][x] & 0x40000) != 0);
        }
        // Once closed, the slot's bits from 16 up are clear and the cell is back to 4 with the
        // door flag, the seen mark aside.
        assertEquals(0, game.doorSlots[0] >>> 16);
        assertEquals(4 | game.WALL_DOOR, game.wallMap[y][x] & ~game.WALL_SEEN);
    }

    @Test
    public void actorsAreSortedFarthestFirstAndSolidOnesListedApart() {
        MazeCanvas game = level(2);
        for (int turn = 0; turn < 4; turn++) {
            // Each of the four quarter turns, 5 past its axis, puts the last actor 40 table steps
            // straight ahead of the player.
            game.playerAngle = turn * game.fullCircle / 4 + 5;
            MazeCanvas.Actor ahead = game.actors[game.actorCount - 1];
            ahead.x = game.playerX + game.sinTable(game.playerAngle) * 40;
            ahead.y = game.playerY + game.cosTable(game.playerAngle) * 40;
            game.sortActors();
            boolean[] listed = new boolean[game.actorCount];
            int solid = 0;
            // sortedOrder holds pairs of key and actor slot. Each actor must appear once with its
            // sortIndex at its pair, and keys must not rise, so the farthest actor comes first.
            for (int pos = 0; pos < game.actorCount * 2; pos += 2) {
                MazeCanvas.Actor actor = game.actors[game.sortedOrder[pos + 1]];
                assertFalse(listed[actor.slot]);
                listed[actor.slot] = true;
                assertEquals(pos, actor.sortIndex);
                if (pos > 0) assertTrue(game.sortedOrder[pos - 2] >= game.sortedOrder[pos]);
                // Solid actors, those with flag 16, must appear in solidOrder in the same order,
                // with solidIndex at their pair.
                if ((actor.flags & 16) != 0) {
                    assertEquals(actor.slot, game.solidOrder[solid + 1]);
                    assertEquals(solid, actor.solidIndex);
                    solid += 2;
                }
            }
            // solidCount counts entries, two for each solid actor; the player's key is 0, and the
            // actor ahead is sorted before it.
            assertEquals(solid, game.solidCount);
            assertEquals(0, game.sortedOrder[game.player.sortIndex]);
            assertTrue(ahead.sortIndex < game.player.sortIndex);
        }
    }
}
