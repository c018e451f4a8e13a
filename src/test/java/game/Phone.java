package game;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts Shooter in MicroEmulator's headless phone and plays it through the canvas's keys. */
class Phone {
    /**
     * KEY_ codes are MIDP's Canvas.KEY_NUM values, which are the digits' character codes.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final int KEY_0 = 48, KEY_7 = 55, KEY_9 = 57;

    final Shooter shooter;
    final MazeCanvas game;
    private CountDownLatch go;

    Phone() {
        Headless.main(new String[] {"--usesystemclassloader", "game.Shooter"});
        shooter = (Shooter) MIDletBridge.getCurrentMIDlet();
        game = shooter.screen;
        waitFor(() -> game.state == game.STATE_INTRO && game.menuBuffer != null);
    }

    /** Ends the game thread, wherever it waits. */
    void stop() throws InterruptedException {
        MazeCanvas game = shooter.screen; // the canvas that the MIDlet's thread runs
        // Releasing first keeps a frozen thread from staying blocked on the latch.
        release();
        game.quit();
        // The thread may be waiting on a key or on a state, so exit and a pending key are set
        // again every 10 ms until it ends.
        while (shooter.thread.isAlive()) {
            game.state = game.STATE_EXIT;
            game.pendingKeys = 1;
            shooter.thread.join(10);
        }
    }

    static void waitFor(BooleanSupplier condition) {
        // A condition that never holds fails after 10 s instead of hanging.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.yield();
        }
    }

    /** A key pressed until it has done what it should: pressed again if the game missed it. */
    void press(int key, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("key had no effect", System.currentTimeMillis() < end);
            game.keyPressed(key);
            // Held up to 300 ms, over two ticks at ten a second, before it is released and tried
            // again.
            long until = System.currentTimeMillis() + 300;
            while (!done.getAsBoolean() && System.currentTimeMillis() < until) Thread.yield();
            game.keyReleased(key);
        }
    }

    void hold(int key, long millis) throws InterruptedException {
        game.keyPressed(key);
        Thread.sleep(millis);
        game.keyReleased(key);
    }

    /** Intro, then New game from the menu: level 1 in play. */
    void newGame() {
        press(FIRE, () -> game.state == game.STATE_LIST);
        press(FIRE, () -> game.state != game.STATE_LIST);
        waitFor(() -> game.state == game.STATE_PLAY && game.frameTick > 2);
    }

    /** Holds the game thread at the end of a frame, until release() or step(). */
    void freeze() {
        final CountDownLatch frozen = new CountDownLatch(1);
        final CountDownLatch wait = go = new CountDownLatch(1);
        // This runs on the event thread. Once the game thread waits in serviceRepaints for the
        // queued paint, holding this thread keeps the game from going on until go counts down.
        Display.getDisplay(shooter).callSerially(() -> {
            while (shooter.thread.getState() != Thread.State.WAITING || !paintWaiting()) Thread.yield();
            frozen.countDown();
            try {
                wait.await();
            } catch (InterruptedException e) {
            }
        });
        try {
            assertTrue("game not frozen", frozen.await(10, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
        }
    }

    /** A paint is queued behind the caller, so a game thread waiting in serviceRepaints waits for it. */
    private boolean paintWaiting() {
        try {
            // Private MicroEmulator fields are read by name; if one is absent, the test fails with
            // an AssertionError.
            Field dispatcher = Display.class.getDeclaredField("eventDispatcher");
            dispatcher.setAccessible(true);
            Object events = dispatcher.get(Display.getDisplay(shooter));
            Field paint = events.getClass().getDeclaredField("scheduledPaintEvent");
            paint.setAccessible(true);
            return paint.get(events) != null;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    void release() {
        // go is null when not frozen, so a second release does nothing.
        if (go != null) go.countDown();
        go = null;
    }

    /** One more tick of play, then frozen again. */
    void step() {
        release();
        freeze();
    }

    /** Stops every enemy but one (no moving, shooting or blocking): the world holds still. */
    void calm(MazeCanvas.Actor except) {
        for (int i = 1; i < game.actorCount; i++) {
            int kind = game.actors[i].kind;
            if ((kind == 1 || kind == 16 || kind == 19) && game.actors[i] != except) game.actors[i].flags = 1;
        }
    }

    MazeCanvas.Actor find(int kind) {
        for (int i = 0; i < game.actorCount; i++) {
            if (game.actors[i].kind == kind) return game.actors[i];
        }
        return null;
    }

    static int center(int cell) {
        // A cell is 32768 units, so + 16384 is its centre; cell 3 gives 114688.
        return (cell << 15) + 16384;
    }

    /** Puts the player in the middle of a cell, facing along (dx, dy). */
    void place(int cellX, int cellY, int dx, int dy) {
        int quarter = game.fullCircle / 4;
        // 0 faces +x, a quarter +y, half -x, three quarters -y; dx = dy = 0 gives three quarters.
        int angle = dx > 0 ? 0 : dy > 0 ? quarter : dx < 0 ? 2 * quarter : 3 * quarter;
        // The actor and the game's own player fields are both set so that they agree.
        game.player.x = game.playerX = center(cellX);
        game.player.y = game.playerY = center(cellY);
        game.player.angle = game.playerAngle = angle;
    }

    /** Puts an actor just behind the player, where walking over it takes it. */
    void behindPlayer(MazeCanvas.Actor actor) {
        actor.x = game.player.x - game.sinTable(game.player.angle) * 2;
        actor.y = game.player.y - game.cosTable(game.player.angle) * 2;
    }

    int whitePixels(short[] buffer) {
        int count = 0;
        for (short pixel : buffer) {
            if (pixel == -1) count++;
        }
        return count;
    }
}
