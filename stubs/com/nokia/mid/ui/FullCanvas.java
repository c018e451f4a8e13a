/*
 * Stand-in for Nokia's UI API class com.nokia.mid.ui.FullCanvas, which no
 * registry serves: a canvas that uses the whole screen, here through MIDP 2.0's
 * full screen mode. MicroEmulator already sends the soft keys as -6 and -7.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
