/*
 * Stand-in for Nokia's UI API interface com.nokia.mid.ui.DirectGraphics, which
 * no registry serves: only the pixel calls the game makes, in format 444
 * (a short is 0x0RGB). DirectUtils hands on an implementation.
 */
package com.nokia.mid.ui;

public interface DirectGraphics {
    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
            int x, int y, int width, int height, int manipulation, int format);

    void getPixels(short[] pixels, int offset, int scanlength,
            int x, int y, int width, int height, int format);
}
