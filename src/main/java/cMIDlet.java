/*
 * Serves as the MIDlet entry point, a reader for packed resource files and a player for short
 * sounds. startApp builds the cGame canvas once, shows it and starts its thread. pauseApp opens
 * the game's pause menu. A packed file starts with a 4-byte little-endian count and a table of
 * 4-byte offsets; readEntry then reads entries one after another from the open stream, so they
 * must be read in order from the first. loadSounds fills eleven Sound objects from /sound.bin, and
 * the synchronized play and stop methods keep at most one of them tracked as current.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class cMIDlet extends MIDlet implements SoundListener {
    static cGame game = null;
    static long magic = 305419896L;
    public static cMIDlet midlet = null;
    static InputStream resourceStream = null;
    static byte[] header = new byte[4];
    /**
     * Space for twenty offsets; a larger count makes readBytes throw, and openResource swallows
     * the exception.
     */
    static byte[] offsets = new byte[80];
    static int soundCount;
    static Sound[] sounds = null;
    static volatile int currentSound = -1;
    static long lastPlayTime;
    static boolean soundsFailed = false;
    
    public cMIDlet() {
        midlet = this;
    }

    public final void startApp() {
        try {
            if(game == null) {
                game = new cGame(this);
                Display.getDisplay(this).setCurrent(game);
                new Thread(game).start();
            }

            // Runs on both first start and resume.
            cGame.hidden = false;
        } catch(Exception ex) {}
    }

    public final void pauseApp() {
        if(game != null)
            game.openPauseMenu();
    }

    public final void destroyApp(boolean unconditional) {
        game.unloadImages();
    }

    static final int readInt(byte[] bytes, int offset, int length) {
        int value = 0;
        for(int k = length - 1; k >= 0; --k) {
            // Bytes are combined from the last one down, which makes the value little-endian:
            // {0x34, 0x12} gives 0x1234.
            value = (value << 8) + bytes[k + offset];
            // A negative byte was sign-extended, so adding 256 turns it back into 0 to 255; 0xF0
            // reads as -16 and becomes 240.
            if(bytes[k + offset] < 0)
                value += 256;
        }

        return(value);
    }

    private static int readBytes(InputStream stream, byte[] buf, int off, int len) throws IOException {
        if(buf == null)
            throw new NullPointerException();
        else if(off >= 0 && off <= buf.length && len >= 0 && off + len <= buf.length && off + len >= 0) {
            if(len == 0)
                return(0);

            int value = stream.read();
            if(value == -1)
                return -1;

            buf[off] = (byte)value;
            int count = 1;

            try {
                for(; count < len; ++count) {
                    int val = stream.read();
                    if(val == -1)
                        return(count);
                    if(buf != null)
                        buf[off + count] = (byte)val;
                }
            } catch(Exception x) {}

            return(count);
        } else
            throw new IndexOutOfBoundsException();
    }
    
    private static int readAll(InputStream stream, byte[] buf) throws IOException {
        return readBytes(stream, buf, 0, buf.length);
    }

    static final void openResource(String fileName) {
        try {
            // String.class resolves the path, so names need the leading slash to point at the jar
            // root.
            resourceStream = fileName.getClass().getResourceAsStream(fileName);
            readAll(resourceStream, header);
            int count = readInt(header, 0, 4);
            readBytes(resourceStream, offsets, 0, 4 * count);
        } catch(Exception ex) {}
    }

    static final void closeResource() {
        try {
            resourceStream.close();
            resourceStream = null;
        } catch(Exception ex) {}
    }

    static final byte[] readEntry(int index, byte[] buf, int offset) {
        try {
            // Entry length is the gap to the next offset, so the table holds one more offset than
            // there are entries; offsets 0, 100, 250 give entry 1 a length of 150. The stream is
            // never moved to the offset, so reads follow the current stream position.
            int length = readInt(offsets, 4 * (index + 1), 4) - readInt(offsets, 4 * index, 4);
            if(buf == null) {
                // With no buffer given, one of exactly the entry length is made; a given buffer
                // needs room from offset.
                buf = new byte[length];
            }

            // A short read returns null, like any exception.
            if(readBytes(resourceStream, buf, offset, length) == length)
                return(buf);
        } catch(Exception ex) {}
        return(null);
    }

    static final void loadSounds() {
        try {
            soundsFailed = false;
            soundCount = 11;
            sounds = new Sound[soundCount];
            openResource("/sound.bin");
            for(int i = 0; i < soundCount; i++) {
                byte[] data = readEntry(i, null, 0);
                sounds[i] = new Sound(data, 1);
                sounds[i].init(data, 1);
                sounds[i].setSoundListener(midlet);
                sounds[i].setGain(96);
            }
            closeResource();
            currentSound = -1;
        } catch(Exception ex) {
            closeResource();
            soundsFailed = true;
        }
    }

    static final synchronized void playSound(int index) {
        if(soundsFailed)
            return;
        if(index < 0 || index > soundCount)
            return;
        // An sfx setting of 9 mutes all effects.
        if(cGame.sfx == 9)
            return;
        // Sounds less than 250 ms apart are dropped: after a play at 1000, a request at 1200 is
        // ignored and one at 1250 plays.
        if(cGame.now - lastPlayTime < 250L)
            return;

        try {
            // Only one sound plays at a time, so the tracked one is stopped first.
            if(currentSound >= 0)
                stopSound(false);
            
            if(sounds[index].getState() == 0)
                sounds[index].stop();
            
            sounds[index].play(1);
            lastPlayTime = cGame.now;
            currentSound = index;
        } catch(Exception x) {}
    }

    static final synchronized void stopSound(boolean isBackgroundMusic) {
        if(sounds == null) {
            return;
        }

        try {
            if(currentSound >= 0) {
                // The check keeps the index inside the eleven loaded sounds.
                if(currentSound < 11) {
                    sounds[currentSound].stop();
                    currentSound = -1;
                }
            }
        } catch(Exception ex) { currentSound = -1; }
    }

    /**
     * Changes of sound state are ignored, so currentSound stays set after a sound ends until the
     * next play or stop.
     */
    public final void soundStateChanged(Sound sound, int sc) {
    
    }
}
