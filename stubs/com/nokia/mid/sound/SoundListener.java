package com.nokia.mid.sound;

/**
 * Stand-in for the phone's Nokia UI API: told each change of a Sound's state.
 */
public interface SoundListener {
    void soundStateChanged(Sound sound, int event);
}
