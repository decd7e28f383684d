/*
 * Checks that the menu's sound item turns effects off, that moves then leave lastPlayTime
 * unchanged, and that the setting survives a restart.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 4: SFX on and off from the menu; sounds play only while on; kept in the record. */
public class SfxTest extends Phone {
    /**
     * Returns how far lastPlayTime advanced over a right and a left key press; zero means no sound
     * played.
     */
    static long moveAndSeeSound() throws Exception {
        Thread.sleep(300);
        long before = ((Number) Phone.get("cMIDlet", "lastPlayTime")).longValue();
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.LEFT);
        return ((Number) Phone.get("cMIDlet", "lastPlayTime")).longValue() - before;
    }

    @Test
    public void offSilencesSoundsAndIsKept() throws Exception {
        Phone.fresh();
        Phone.toMenu();
        assertEquals(10, Phone.i("cGame", "sfx"));
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.RIGHT);
        assertEquals(4, Phone.i("cGame", "menuItem"));
        assertTrue("a move plays a sound while on", moveAndSeeSound() > 0);
        Phone.key(Phone.SELECT);
        assertEquals(9, Phone.i("cGame", "sfx"));
        assertEquals("no sound while off", 0, moveAndSeeSound());
        Phone.stop();
        Phone.start();
        // After the restart, waits for the menu before reading the stored setting.
        Phone.waitState(14);
        assertEquals(9, Phone.i("cGame", "sfx"));
    }
}
