/*
 * Stand-in for Nokia's UI API class com.nokia.mid.ui.DirectUtils, which no
 * registry serves. Its DirectGraphics hands 444 pixels on to MIDP 2.0:
 * Graphics.drawRGB to draw them and, for the Graphics of an image,
 * Image.getRGB (through MicroEmulator's DisplayGraphics) to read them back.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

import org.microemu.device.DisplayGraphics;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(final Graphics graphics) {
        return new DirectGraphics() {
            public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                    int x, int y, int width, int height, int manipulation, int format) {
                int[] rgb = new int[width * height];
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        int p = pixels[offset + row * scanlength + col];
                        rgb[row * width + col] = 0xff000000 | (p >> 8 & 15) * 0x110000
                                | (p >> 4 & 15) * 0x1100 | (p & 15) * 0x11;
                    }
                }
                graphics.drawRGB(rgb, 0, width, x, y, width, height, false);
            }

            public void getPixels(short[] pixels, int offset, int scanlength,
                    int x, int y, int width, int height, int format) {
                int[] rgb = new int[width * height];
                ((DisplayGraphics) graphics).getImage().getRGB(rgb, 0, width, x, y, width, height);
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        int c = rgb[row * width + col];
                        pixels[offset + row * scanlength + col] =
                                (short) ((c >> 12 & 0xf00) | (c >> 8 & 0xf0) | (c >> 4 & 0xf));
                    }
                }
            }
        };
    }
}
