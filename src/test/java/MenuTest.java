/*
 * Walks the main menu on a fresh record with no stars. Right from NEW GAME (0) skips CONTINUE and
 * FREE TOUR to reach 3, and left from 0 wraps to 7. Item 3 opens CONTROLS, whose text must be the
 * table for the current platform. Item 5 opens ABOUT, which pages itself to page 4 and returns to
 * the menu. Once a star is set on level 1, CONTINUE (1) and FREE TOUR (2) are no longer skipped.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 3: the menu's items and skips, CONTROLS and ABOUT. */
public class MenuTest extends Phone {
    @Test
    public void itemsCycleWithSkipsAndPagesReturn() throws Exception {
        Phone.fresh();
        Phone.toMenu();
        assertEquals(0, Phone.i("cGame", "menuItem"));
        Phone.key(Phone.RIGHT);
        assertEquals("CONTINUE and FREE TOUR hidden", 3, Phone.i("cGame", "menuItem"));
        Phone.key(Phone.LEFT);
        assertEquals(0, Phone.i("cGame", "menuItem"));
        Phone.key(Phone.LEFT);
        assertEquals(7, Phone.i("cGame", "menuItem"));
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.RIGHT);
        assertEquals(3, Phone.i("cGame", "menuItem"));

        Phone.key(Phone.SELECT);
        Phone.waitState(13);
        assertSame(((Object[]) Phone.get("cGame", "controlsByPlatform"))[Phone.i("cGame", "platform")], Phone.get("cGame", "controlsCur"));
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitState(14);

        Phone.key(Phone.RIGHT);
        Phone.key(Phone.RIGHT);
        assertEquals(5, Phone.i("cGame", "menuItem"));
        Phone.key(Phone.SELECT);
        Phone.waitState(23);
        Phone.waitUntil("the last credits page", () -> Phone.i("cGame", "aboutPage") == 4, 30000);
        Phone.waitState(14);

        ((int[][]) Phone.get("cGame", "stars"))[0][0] = 1;
        Phone.menuTo(0);
        Phone.key(Phone.RIGHT);
        assertEquals("CONTINUE shown after a star", 1, Phone.i("cGame", "menuItem"));
        Phone.key(Phone.RIGHT);
        assertEquals(2, Phone.i("cGame", "menuItem"));
    }
}
