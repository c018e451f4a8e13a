/*
 * Shows a maze canvas and runs its game loop on a separate thread, ending the MIDlet when the loop
 * returns; destroyApp tells the canvas to quit and waits for that thread.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Shooter extends MIDlet implements Runnable {
    MazeCanvas screen;
    Thread thread;

    public void startApp() {
        // Lets a repeated startApp call, such as a resume after a pause, keep the existing canvas
        // and thread.
        if (screen != null) return;
        screen = new MazeCanvas();
        thread = new Thread(this);
        thread.start();
    }

    public void run() {
        Display.getDisplay(this).setCurrent(screen);
        screen.runGameLoop();
        // Reached only once runGameLoop returns.
        notifyDestroyed();
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean flag) {
        try {
             screen.quit();
            // Wait for the game thread to finish
            if (thread != null) {
                thread.join();
            }
        } catch (Exception e) {
        }
    }
}
