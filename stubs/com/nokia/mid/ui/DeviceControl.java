/*
 * Stand-in for Nokia's UI API class com.nokia.mid.ui.DeviceControl, which no
 * registry serves. The phone's backlight and vibrator are a device that this
 * host does not have: the calls do nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl {
    public static void setLights(int num, int level) {
    }

    public static void startVibra(int frequency, long duration) {
    }

    public static void flashLights(long duration) {
    }
}
