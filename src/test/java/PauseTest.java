/*
 * Pauses a first career ride with the right soft key and resumes it with select. levelStartTime
 * must move forward by at least the paused time, so run timers lose none of it. Calling pauseApp,
 * as the phone would, opens the same pause menu. There CONTROLS is skipped, item 3 sets sfx to 9,
 * and the next item asks to exit, where NO returns. Finally, item 1, reached with two lefts, leads
 * to the main menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 10: the pause menu from the right soft key or the phone pausing the game. */
public class PauseTest extends Phone {
    @Test
    public void pauseResumeSfxExitAndMenu() throws Exception {
        Phone.fresh();
        Phone.toMenu();
        Phone.key(Phone.SELECT);
        Phone.careerRide();
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitState(2);
        long timer = ((Number) Phone.get("cGame", "levelStartTime")).longValue();
        Thread.sleep(1500);
        Phone.key(Phone.SELECT);
        Phone.waitState(1);
        assertTrue("the timers move past the pause", ((Number) Phone.get("cGame", "levelStartTime")).longValue() - timer >= 1500);

        MIDletBridge.getCurrentMIDlet().getClass().getMethod("pauseApp").invoke(MIDletBridge.getCurrentMIDlet());
        Phone.waitState(2);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.RIGHT);
        assertEquals("CONTROLS is skipped", 3, Phone.i("cGame", "menuSel"));
        Phone.key(Phone.SELECT);
        assertEquals(9, Phone.i("cGame", "sfx"));
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.SELECT);
        Phone.waitState(8);
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitState(2);
        Phone.key(Phone.LEFT);
        Phone.key(Phone.LEFT);
        assertEquals(1, Phone.i("cGame", "menuSel"));
        Phone.key(Phone.SELECT);
        Phone.waitState(14);
    }
}
