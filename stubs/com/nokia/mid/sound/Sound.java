/*
 * Stand-in for the Nokia UI API's Sound, which no registry serves: the phone's speaker. A plain
 * stand-in that plays nothing.
 */
package com.nokia.mid.sound;

public class Sound {

    public static final int FORMAT_TONE = 1;
    public static final int FORMAT_WAV = 5;

    public Sound(byte[] data, int type) {
    }

    public void play(int loops) {
    }

    public void stop() {
    }
}
