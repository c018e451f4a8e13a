/*
 * Plays the game through a real MIDlet in MicroEmulator, with a fresh Phone for each test,
 * pressing keys on the canvas and reading its fields, frame buffer and record store. Most tests
 * begin with calmStart, which starts a new game, holds the game thread at a frame end and stills
 * the enemies. Fields can then be set while nothing moves, and the world is advanced by step() or
 * left to run by release(). The helpers read the screen: highlighted() finds the inverted menu
 * row, page() a fully drawn text page, and mapShows() the map view. Positions use 32768 units per
 * cell, so x >> 15 is the cell and center() gives its middle.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Each job of the game, played through the real MIDlet in MicroEmulator. */
public class GameTest {
    /**
     * Made anew for each test by start() and ended by stop(), so no test meets another's game
     * thread or held keys.
     */
    Phone phone;
    /**
     * The canvas that the MIDlet's thread runs; tests read and set its fields directly, mostly
     * while that thread is frozen.
     */
    MazeCanvas game;

    /**
     * The Phone constructor returns only once the intro is up and the menu buffer exists, so every
     * test begins from the same point.
     */
    @Before
    public void start() {
        phone = new Phone();
        game = phone.game;
    }

    /**
     * Phone.stop releases a frozen thread first, so this also ends a game that a test left frozen.
     */
    @After
    public void stop() throws InterruptedException {
        phone.stop();
    }

    /**
     * The frame buffer is row-major, so on a screen 128 pixels wide the pixel (2, 1) is entry 130.
     */
    int pixel(int x, int y) {
        return game.frameBuffer[y * game.screenWidth + x];
    }

    /** The menu line shown inverted, counted from the box's first line. */
    int highlighted() {
        // Rows are nine pixels apart, tested at a point 40 pixels right of centre, and a row
        // counts when that pixel is white, which reads as -1 in the short buffer. For row 2 the
        // point is at y = 18 + halfHeight - 25 + 7 = halfHeight.
        for (int line = 0; line < 6; line++) {
            if (pixel(game.halfWidth + 40, line * 9 + game.halfHeight - 25 + 7) == -1) return line;
        }
        // When no row has a white point, for example while a frame is still being drawn, the
        // result is -1, so the waits on a row keep polling.
        return -1;
    }

    void toMenu() {
        // The list state alone does not mean the highlight is drawn yet, so the wait for row 0
        // follows.
        phone.press(FIRE, () -> game.state == game.STATE_LIST);
        waitFor(() -> highlighted() == 0);
    }

    void move(int key, int line) {
        // press repeats the key if the game misses it, so the target row, not a number of presses,
        // decides when it stops.
        phone.press(key, () -> highlighted() == line);
    }

    /** Chooses a row of the main menu, from its first row. */
    void choose(int row, int state) {
        // Moving one row at a time, with each wait naming the next row, keeps a missed or repeated
        // key from landing on the wrong row; for row 0 only FIRE is pressed.
        for (int line = 1; line <= row; line++) {
            move(DOWN, line);
        }
        phone.press(FIRE, () -> game.state == state);
    }

    @Test
    public void startShowsTheIntroAndAKeyBringsTheMenu() throws Exception {
        // The intro counts as drawn once the centre pixel has this colour. Pausing and starting
        // the MIDlet again must keep the same canvas and the same game thread.
        waitFor(() -> pixel(game.halfWidth, game.halfHeight) == 0x226);
        Thread thread = phone.shooter.thread;
        MIDletAccess access = MIDletBridge.getMIDletAccess(phone.shooter);
        access.pauseApp();
        access.startApp();
        assertSame(game, phone.shooter.screen);
        assertSame(thread, phone.shooter.thread);
        toMenu();
        // More than 100 white pixels in the menu buffer shows that menu text was drawn into it.
        assertTrue(phone.whitePixels(game.menuBuffer) > 100);
    }

    @Test
    public void menuHighlightMovesAndWrapsAndTheSoftKeysChooseOrGoBack() {
        toMenu();
        // UP from row 0 wraps to row 4 and DOWN from row 4 wraps back to 0, so the main menu has
        // five rows.
        move(DOWN, 1);
        move(UP, 0);
        move(UP, 4);
        move(DOWN, 0);

        // The right soft key stays held while the game goes back to the intro and then on to the
        // list again; it is released only after both waits.
        game.keyPressed(RIGHT_SOFT);
        waitFor(() -> game.state == game.STATE_INTRO);
        waitFor(() -> game.state == game.STATE_LIST);
        game.keyReleased(RIGHT_SOFT);

        waitFor(() -> highlighted() == 0);
        move(DOWN, 1);
        // On row 1 the left soft key chooses the row just as FIRE does in helpAboutAndExit,
        // reaching the credit state.
        phone.press(LEFT_SOFT, () -> game.state == game.STATE_CREDIT);
    }

    byte[] settings() throws Exception {
        // Opened with false, so the store must already exist; record 1 holds the four option
        // bytes.
        RecordStore store = RecordStore.openRecordStore("mazedata", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return record;
    }

    @Test
    public void optionsToggleAndAreKeptInTheRecordStore() throws Exception {
        // The bytes follow the order sound, textured floor, vibrate, flash, as the toggles and
        // checks below show: at first, sound and flash are on.
        assertArrayEquals(new byte[] {1, 0, 0, 1}, settings());
        toMenu();
        choose(2, game.STATE_OPTIONS);
        // The options list opens with row 4 lit; rows 4, 3, 2 and 1 toggle flash, vibrate,
        // textured floor and sound, and each press repeats until its flag flips.
        waitFor(() -> highlighted() == 4);
        phone.press(FIRE, () -> !game.flashOn);
        move(UP, 3);
        phone.press(FIRE, () -> game.vibrateOn);
        move(UP, 2);
        phone.press(FIRE, () -> game.texturedFloor);
        move(UP, 1);
        phone.press(FIRE, () -> !game.soundOn);
        // UP from row 1 goes to row 5, whose FIRE leaves for the main list, where the wait expects
        // row 3 lit.
        move(UP, 5);
        phone.press(FIRE, () -> game.state == game.STATE_LIST && highlighted() == 3);

        // The four flips are in the store, and a MazeCanvas made afterwards reads them back from
        // it.
        assertArrayEquals(new byte[] {0, 1, 1, 0}, settings());
        MazeCanvas again = new MazeCanvas();
        assertFalse(again.soundOn);
        assertTrue(again.texturedFloor);
        assertTrue(again.vibrateOn);
        assertFalse(again.flashOn);
    }

    /** Text pages, each shown until a key, then the menu. */
    void readPages(int pages) {
        // previous and shown are fixed copies of last for each page, because the lambdas need
        // values that do not change.
        short[] last = null;
        for (int i = 0; i < pages; i++) {
            short[] previous = last;
            // The wait is for a whole page that differs from the last one, so the same page is
            // never counted twice; FIRE then repeats until the screen changes.
            waitFor(() -> page() != null && !Arrays.equals(previous, page()));
            short[] shown = last = page();
            phone.press(FIRE, () -> !Arrays.equals(shown, page()));
        }
        // After the last page, one more FIRE leads back to the menu list.
        phone.press(FIRE, () -> game.state == game.STATE_LIST);
    }

    /** The text page on screen, once it is drawn whole. */
    short[] page() {
        // Only the first frameSize entries of the frame buffer are compared.
        short[] screen = Arrays.copyOf(game.frameBuffer, game.frameSize);
        // A page counts only when the screen equals the menu buffer and has more than 50 white
        // pixels. A half-drawn or blank screen gives null, which the waits treat as no page yet.
        return game.menuBuffer != null && Arrays.equals(screen, game.menuBuffer)
                && phone.whitePixels(screen) > 50 ? screen : null;
    }

    @Test
    public void helpAboutAndExit() throws InterruptedException {
        toMenu();
        // Row 1 shows five pages, row 3 one page, and row 4 exits; the MIDlet's thread must then
        // end within ten seconds.
        choose(1, game.STATE_CREDIT);
        readPages(5);
        waitFor(() -> highlighted() == 0);
        choose(3, game.STATE_END);
        readPages(1);
        waitFor(() -> highlighted() == 0);
        choose(4, game.STATE_EXIT);
        phone.shooter.thread.join(10000);
        assertFalse(phone.shooter.thread.isAlive());
    }

    /** The one way out of a dead end such as the start: {dx, dy}. */
    int[] opening(int cellX, int cellY) {
        // Sides are tried right, down, left, up; wallMap is indexed [y][x] and 0 is an open cell,
        // so the first open side is returned, or null if all four are walls.
        int[][] sides = {{1, 0}, {0, 1}, {-1, 0}, {0, -1}};
        for (int[] side : sides) {
            if (game.wallMap[cellY + side[1]][cellX + side[0]] == 0) return side;
        }
        return null;
    }

    int count(int kind) {
        int count = 0;
        for (int i = 0; i < game.actorCount; i++) {
            if (game.actors[i].kind == kind) count++;
        }
        return count;
    }

    @Test
    public void newGameGeneratesLevelOneAndDrawsIt() {
        // After calmStart, one step draws a frame of the frozen level before the screen is read.
        calmStart();
        phone.step();
        assertEquals(1, game.level);
        RulesTest.assertWalledIn(game);
        // x >> 15 turns a position into its cell, so the player must stand on an open cell.
        assertEquals(0, game.wallMap[game.player.y >> 15][game.player.x >> 15]);
        assertEquals(1, count(6));
        assertEquals(1, count(8));
        assertEquals(1, count(24));
        assertEquals(6, count(2));
        assertEquals(9, count(16));
        MazeCanvas.Actor lift = phone.find(8);
        assertEquals(131079, game.wallMap[lift.y >> 15][lift.x >> 15]);
        Set<Integer> colours = new HashSet<>();
        // The first and last rows of the screen are left out; the colours come from the rows
        // between them.
        for (int y = 1; y < game.screenHeight - 1; y++) {
            for (int x = 0; x < game.screenWidth; x++) {
                colours.add(pixel(x, y));
            }
        }
        assertTrue(colours.contains(0x7777) && colours.contains(0x5555));
        assertTrue(colours.contains(0x888));
    }

    @Test
    public void playKeepsThePhonesTenTicksASecond() throws InterruptedException {
        phone.newGame();
        int ticks = game.frameTick;
        Thread.sleep(2000);
        // Two seconds at ten ticks a second is 20 ticks; allowing up to 24 leaves room for the
        // sleep running long.
        assertTrue(game.frameTick - ticks <= 24);
    }

    /** The player's cell and its way out {x, y, dx, dy}, at the start of a level. */
    int[] startCell() {
        // Shifting by 15 gives the cell; the start is a dead end with a single way out.
        int startX = game.player.x >> 15, startY = game.player.y >> 15;
        int[] out = opening(startX, startY);
        return new int[] {startX, startY, out[0], out[1]};
    }

    /** A new game, frozen, with the enemies stopped and the player at the start facing out. */
    int[] calmStart() {
        // newGame waits until play has run a few ticks. The thread is then frozen so calm and
        // place change a world that holds still, and the caller must release or step to run it.
        phone.newGame();
        phone.freeze();
        phone.calm(null);
        int[] start = startCell();
        phone.place(start[0], start[1], start[2], start[3]);
        return start;
    }

    @Test
    public void movingTurnsWalksStopsAtWallsAndOpensDoors() throws InterruptedException {
        int[] start = calmStart();
        // Facing away from the only opening means facing a wall, so walking forward must stop
        // short of it.
        phone.place(start[0], start[1], -start[2], -start[3]);
        phone.release();
        phone.hold(UP, 1000);
        phone.freeze();
        // pushed is how far the player went from the cell centre along its facing. The wall half a
        // cell (16384) away, less the player's radius, bounds it: with a radius of 4000 it is at
        // most 12384.
        int pushed = (game.player.x - center(start[0])) * -start[2] + (game.player.y - center(start[1])) * -start[3];
        assertTrue(pushed > 0 && pushed <= 16384 - game.player.radius);
        int angle = game.player.angle;
        phone.release();
        // The angle is held in a final local for the lambda, and LEFT is pressed until the
        // player's angle differs from it.
        phone.press(LEFT, () -> angle != game.player.angle);
        phone.freeze();
        phone.place(start[0], start[1], start[2], start[3]);
        phone.release();
        // Facing out again, DOWN walks backwards, so the offset along the facing turns negative.
        phone.press(DOWN, () -> (game.player.x - center(start[0])) * start[2] + (game.player.y - center(start[1])) * start[3] < 0);
        phone.freeze();

        for (int i = 0; i < game.doorCount; i++) {
            // A door slot packs x in bits 8 to 15 and y in bits 0 to 7, so slot 0x0503 is the cell
            // x 5, y 3.
            int x = game.doorSlots[i] >> 8 & 255, y = game.doorSlots[i] & 255;
            // dx is 1 when the cells left and right of the door are open, so the door is crossed
            // along x; otherwise it is 0, for crossing along y.
            int dx = game.wallMap[y][x - 1] == 0 && game.wallMap[y][x + 1] == 0 ? 1 : 0;
            // A door is tried only when its cell's low byte is 4 and its near side, (x - 1, y) or
            // (x, y - 1), is open.
            if ((game.wallMap[y][x] & 255) != 4 || game.wallMap[y - 1 + dx][x - dx] != 0) continue;
            // The player stands on the near side facing through the door: (1, 0) for an x door,
            // (0, 1) for a y door.
            phone.place(x - dx, y - 1 + dx, dx, 1 - dx);
            // The top byte of a door cell is how far it is open, 0 while it is shut.
            assertTrue(game.wallMap[y][x] >>> 24 == 0);
            phone.release();
            game.keyPressed(UP);
            int beyond = dx == 1 ? x + 1 : y + 1;
            // The player can reach the cell past the door only by going through it, and afterwards
            // the top byte must still be above 0.
            waitFor(() -> (dx == 1 ? game.player.x : game.player.y) >> 15 == beyond);
            game.keyReleased(UP);
            assertTrue(game.wallMap[y][x] >>> 24 > 0);
            // The test ends after the first door that fits, and fails only when none does.
            return;
        }
        fail("no door");
    }

    /** The first row of four open cells along x, the last three with walls beside them. */
    int[] corridor() {
        // Scanning y from 1 to 30 and x from 1 to 26 keeps x + 3 and y ± 1 inside the 32-cell map.
        for (int y = 1; y < 31; y++) {
            next:
            for (int x = 1; x < 27; x++) {
                for (int i = 0; i < 4; i++) {
                    // continue next moves on to the following x.
                    if (game.wallMap[y][x + i] != 0) continue next;
                    // The three cells after the first need walls above and below them; the first
                    // cell may be open at its sides.
                    if (i > 0 && (game.wallMap[y - 1][x + i] == 0 || game.wallMap[y + 1][x + i] == 0)) continue next;
                }
                return new int[] {x, y};
            }
        }
        return null;
    }

    @Test
    public void shotsUseAmmoAndKillRocketsBurstAndSevenSwitchesWeapons() throws InterruptedException {
        phone.newGame();
        phone.freeze();
        int[] start = startCell();
        // The first actor of kind 16 is the target and is left out of calm; it is put three cells
        // ahead of the player, at angle 0.
        MazeCanvas.Actor enemy = phone.find(16);
        phone.calm(enemy);
        int[] corridor = corridor();
        phone.place(corridor[0], corridor[1], 1, 0);
        enemy.x = center(corridor[0] + 3);
        enemy.y = center(corridor[1]);
        enemy.angle = 0;
        phone.release();
        game.keyPressed(FIRE);
        // FIRE is held until the enemy's health drops below 1. The test then waits for its state 3
        // and for stats[4] of the current weapon to fall below 20.
        waitFor(() -> enemy.health < 1);
        game.keyReleased(FIRE);
        waitFor(() -> enemy.state == 3);
        waitFor(() -> game.player.stats[4] < 20);

        phone.freeze();
        // Clearing bit 2 of row 3 and giving it five rounds makes weapon 3 selectable; weapon 2
        // keeps its bit, so key 7 cycles 3, 0, 1, 3 and skips it.
        game.player.weaponStats[3][0] &= ~2;
        game.player.weaponStats[3][4] = 5;
        phone.release();
        phone.press(KEY_7, () -> game.player.weaponIndex == 3);
        phone.press(KEY_7, () -> game.player.weaponIndex == 0);
        phone.press(KEY_7, () -> game.player.weaponIndex == 1);
        phone.press(KEY_7, () -> game.player.weaponIndex == 3);

        phone.freeze();
        // Facing into the dead end's wall, FIRE is held for 20 ticks. Kind-7 actors with health 12
        // are told apart by their angle, and eight different angles must appear.
        phone.place(start[0], start[1], -start[2], -start[3]);
        game.keyPressed(FIRE);
        Set<Integer> fragments = new HashSet<>();
        for (int tick = 0; tick < 20; tick++) {
            phone.step();
            for (int i = 0; i < game.actorCount; i++) {
                if (game.actors[i].kind == 7 && game.actors[i].health == 12) fragments.add(game.actors[i].angle);
            }
        }
        game.keyReleased(FIRE);
        assertEquals(8, fragments.size());
    }

    /** Puts an item where the player walks over it, and lets the game run until it is taken. */
    void pickUp(int kind, String message) {
        // spawnActor adds the item in the last used slot, which is read right after; behindPlayer
        // then sets its place.
        game.spawnActor(0, 0, kind);
        MazeCanvas.Actor item = game.actors[game.actorCount - 1];
        phone.behindPlayer(item);
        // At most three ticks are given, and a taken item's kind becomes -1.
        for (int tick = 0; tick < 3 && item.kind == kind; tick++) {
            phone.step();
        }
        assertEquals(-1, item.kind);
        assertEquals(message, game.message);
    }

    @Test
    public void pickUpsHealArmAndAreCapped() {
        calmStart();
        int[][] weapons = game.player.weaponStats;
        // 95 plus the 15 of kind 2 would be 110 and is capped at 100; 190 plus the 25 of kind 23
        // would be 215 and is capped at 200.
        game.player.health = 95;
        pickUp(2, "Medkit 15%");
        assertEquals(100, game.player.health);
        game.player.health = 190;
        pickUp(23, "Medkit 25%");
        assertEquals(200, game.player.health);
        // 95 plus ten is capped at 100. The chaingun selects weapon 2 with 50 rounds, and 230 plus
        // 50 is capped at 250.
        weapons[1][4] = 95;
        pickUp(17, "9mm x 10");
        assertEquals(100, weapons[1][4]);
        pickUp(15, "Chaingun");
        assertEquals(0, weapons[2][0] & 2);
        assertEquals(2, game.player.weaponIndex);
        assertEquals(50, weapons[2][4]);
        weapons[2][4] = 230;
        pickUp(18, "7.62mm x 50");
        assertEquals(250, weapons[2][4]);
        // The launcher selects weapon 3 with five rockets, and 18 plus five is capped at 20.
        pickUp(20, "Rocket Launcher");
        assertEquals(3, game.player.weaponIndex);
        assertEquals(5, weapons[3][4]);
        weapons[3][4] = 18;
        pickUp(21, "5 rockets");
        assertEquals(20, weapons[3][4]);

        // At health 200 a kind-2 medkit is not taken; after two ticks it is still there.
        game.spawnActor(0, 0, 2);
        MazeCanvas.Actor medkit = game.actors[game.actorCount - 1];
        phone.behindPlayer(medkit);
        phone.step();
        phone.step();
        assertEquals(2, medkit.kind);
    }

    /** Holds 9 for a frame: the share of the view that shows the map colour. */
    boolean mapShows(int colour) {
        // Key 9 is held for one tick so that the map is drawn into the frame.
        game.keyPressed(KEY_9);
        phone.step();
        game.keyReleased(KEY_9);
        boolean shown = false;
        int white = 0;
        for (int i = 0; i < game.frameSize; i++) {
            if (game.frameBuffer[i] == colour) shown = true;
            if (game.frameBuffer[i] == -1) white++;
        }
        // More than half the frame being white shows that the map view is up.
        assertTrue(white > game.frameSize / 2);
        return shown;
    }

    @Test
    public void nineShowsTheMapAndTheMapPieceFillsItIn() {
        calmStart();
        phone.step();
        // Before the map piece the view shows colour 3840 but not 2730; after the kind-24 piece is
        // taken, 2730 appears as well.
        assertTrue(mapShows(3840));
        assertFalse(mapShows(2730));
        MazeCanvas.Actor piece = phone.find(24);
        phone.behindPlayer(piece);
        phone.step();
        assertTrue(game.hasMap);
        assertEquals("Level Map", game.message);
        assertTrue(mapShows(2730));
    }

    @Test
    public void walkingIntoTheLiftStartsTheNextLevel() {
        calmStart();
        MazeCanvas.Actor player = game.player;
        MazeCanvas.Actor lift = phone.find(8);
        // The lift cell's one opening gives the cell in front of it; the player stands there
        // facing the lift and walks in.
        int[] out = opening(lift.x >> 15, lift.y >> 15);
        phone.place((lift.x >> 15) + out[0], (lift.y >> 15) + out[1], -out[0], -out[1]);
        phone.release();
        game.keyPressed(UP);
        waitFor(() -> game.level == 2);
        game.keyReleased(UP);
        assertEquals("Lift activated", game.message);
        // Level 2 is set before play resumes. The same player object carries on, and the new level
        // has two actors of kind 1.
        waitFor(() -> game.state == game.STATE_PLAY);
        phone.freeze();
        assertSame(player, game.player);
        assertEquals(2, count(1));
    }

    /** What a saved game must bring back: level, player and actors. */
    String snapshot() {
        // Equal strings mean that the level, the player's values and every actor's kind, place,
        // angle and health are the same.
        StringBuilder text = new StringBuilder("level " + game.level + " health " + game.player.health
                + " weapon " + game.player.weaponIndex + " ammo " + game.player.stats[4]);
        for (int i = 0; i < game.actorCount; i++) {
            MazeCanvas.Actor actor = game.actors[i];
            text.append(" | ").append(actor.kind).append(' ').append(actor.x).append(' ').append(actor.y)
                    .append(' ').append(actor.angle).append(' ').append(actor.health);
        }
        return text.toString();
    }

    /** Sets or clears the seen mark of every wall; true if every wall is marked. */
    boolean seenWalls(boolean mark) {
        boolean all = true;
        for (int[] row : game.wallMap) {
            for (int x = 0; x < 32; x++) {
                // all is worked out from each cell before the cell is changed, so the result
                // reports the marks found, not the ones set; open cells (0) are skipped.
                all &= row[x] == 0 || (row[x] & game.WALL_SEEN) != 0;
                if (row[x] != 0) row[x] = mark ? row[x] | game.WALL_SEEN : row[x] & ~game.WALL_SEEN;
            }
        }
        return all;
    }

    /** Left soft key from play to the menu, then a key that goes back to play; frozen there. */
    void pauseThenPress(int key) {
        phone.release();
        // The press repeats until the list is reached, then the wait for row 0 follows, so the
        // next key acts on the first row.
        phone.press(LEFT_SOFT, () -> game.state == game.STATE_LIST);
        waitFor(() -> highlighted() == 0);
        phone.press(key, () -> game.state == game.STATE_PLAY);
        phone.freeze();
    }

    @Test
    public void zeroSavesAndContinueRestoresTheGame() throws Exception {
        calmStart();
        // Every wall is marked seen before saving, so the marks can be checked after loading.
        seenWalls(true);
        phone.release();
        // KEY_0 saves from play, shown by the Game saved message.
        phone.press(KEY_0, () -> "Game saved".equals(game.message));
        phone.freeze();
        String saved = snapshot();
        RecordStore store = RecordStore.openRecordStore("mazedata", false);
        // The store then holds two records: the options record and one more. A canvas made
        // afterwards finds the save.
        assertEquals(2, store.getNumRecords());
        store.closeRecordStore();
        assertTrue(new MazeCanvas().hasSave);

        // State is changed after the save: marks cleared, and the player's health and place and an
        // actor's health altered. FIRE on row 0 must bring back the saved snapshot and every seen
        // mark.
        seenWalls(false);
        game.player.health = 5;
        game.player.x += 3000;
        phone.find(2).health = 99;
        pauseThenPress(FIRE);
        assertEquals(saved, snapshot());
        assertTrue(seenWalls(true));
    }

    @Test
    public void leftSoftPausesAndRightSoftResumesTheSameGame() {
        calmStart();
        phone.step();
        String before = snapshot();
        // RIGHT_SOFT from the menu returns to play with nothing changed, since the frozen game did
        // not move.
        pauseThenPress(RIGHT_SOFT);
        assertEquals(before, snapshot());
    }

    @Test
    public void healthAtZeroEndsTheGame() {
        calmStart();
        // Health is set to 0 while frozen; once released, the game reaches game over, one page
        // follows and the level resets to 0.
        game.player.health = 0;
        phone.release();
        waitFor(() -> game.state == game.STATE_GAMEOVER);
        readPages(1);
        assertEquals(0, game.level);
    }

    @Test
    public void killingTheBossShowsTheEnding() {
        calmStart();
        // Level 5 with STATE_NEWLEVEL makes the game build the next level, 6, which holds the boss
        // of kind 19.
        game.level = 5;
        game.state = game.STATE_NEWLEVEL;
        phone.release();
        waitFor(() -> game.level == 6 && game.state == game.STATE_PLAY);
        phone.freeze();
        MazeCanvas.Actor boss = phone.find(19);
        phone.calm(boss);
        // With the boss's health at 0 the game reaches the boss state, then seven pages, then the
        // menu with the level back to 0.
        boss.health = 0;
        phone.release();
        waitFor(() -> game.state == game.STATE_BOSS);
        readPages(7);
        assertEquals(0, game.level);
    }
}
