package com.nokia.mid.sound;

/**
 * Stand-in for the phone's Nokia UI API: the tone player is the phone's own device, so this one
 * makes no sound. It keeps its state and tells its listener each change.
 */
public class Sound {
    private static final int SOUND_PLAYING = 0;
    private static final int SOUND_STOPPED = 1;
    private static final int SOUND_UNINITIALIZED = 3;

    private int state = SOUND_UNINITIALIZED;
    private SoundListener listener;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        if (data == null)
            throw new NullPointerException();
        setState(SOUND_STOPPED);
    }

    public void setSoundListener(SoundListener listener) {
        this.listener = listener;
    }

    public void setGain(int gain) {
    }

    public int getState() {
        return state;
    }

    public void play(int loop) {
        // Stays playing until stop; Nokia's Sound stops itself when done.
        setState(SOUND_PLAYING);
    }

    public void stop() {
        setState(SOUND_STOPPED);
    }

    private void setState(int newState) {
        state = newState;
        if (listener != null)
            listener.soundStateChanged(this, newState);
    }
}
