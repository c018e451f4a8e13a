/*
 * Stand-in for Nokia's sound API class com.nokia.mid.sound.Sound, which no
 * registry serves. The phone's buzzer is a device that this host does not
 * have: a sound is made from its data and playing it does nothing.
 */
package com.nokia.mid.sound;

public class Sound {
    public Sound(byte[] data, int type) {
    }

    public void play(int loop) {
    }
}
