/*
 * Checks that EXIT asks before it ends the game. From the menu, two rights and select reach item
 * 4, which leaves sfx at 9. Two more rights reach EXIT (item 6). There the left soft key goes back
 * to the menu and the right soft key ends the game. A restart on the same record store must still
 * show sfx 9, and the end key during the level intro also ends the game.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 11: EXIT asks; NO goes back, YES ends the game and saves the record; the end key ends it. */
public class ExitTest extends Phone {
    @Test
    public void exitAsksAndSaves() throws Exception {
        Phone.fresh();
        Phone.toMenu();
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.SELECT);
        assertEquals(9, Phone.i("cGame", "sfx"));
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.RIGHT);
        assertEquals(6, Phone.i("cGame", "menuItem"));
        Phone.key(Phone.SELECT);
        Phone.waitState(8);
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitState(14);
        Phone.key(Phone.SELECT);
        Phone.waitState(8);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitUntil("the game to end", () -> !Phone.running(), 10000);

        Phone.start();
        Phone.waitState(14);
        assertEquals("the record was saved on exit", 9, Phone.i("cGame", "sfx"));
        Phone.key(Phone.SELECT);
        Phone.waitState(18);
        Phone.press(Phone.END);
        Phone.waitUntil("the end key to end the game", () -> !Phone.running(), 5000);
    }
}
