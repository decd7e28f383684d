/*
 * Free tour with contest stars already set on levels 1 and 2. The level pick stays put on level 3,
 * which has no contest star. Level 2 is then picked, and down moves the cursor to the sponsor side
 * at y 120. The brief must show selection holding side 1 and level index 1, and the ride must run
 * with freeTour set. Holding right reaches the free-tour result, and the right soft key returns to
 * the pick, still on level 2.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 8: free tour after a contest star: level and side pick, brief, ride, result, back. */
public class FreeTourTest extends Phone {
    @Test
    public void pickRideAndComeBack() throws Exception {
        Phone.fresh();
        Phone.toMenu();
        int[][] stars = (int[][]) Phone.get("cGame", "stars");
        stars[0][0] = 1;
        stars[1][0] = 1;
        ((int[][]) Phone.get("cGame", "bestScores"))[1][1] = 777;
        Phone.menuTo(2);
        Phone.key(Phone.SELECT);
        Phone.waitState(7);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.SELECT);
        assertEquals("level 3 has no contest star", 7, Phone.state());
        Phone.key(Phone.LEFT);
        assertEquals(2, Phone.i("cGame", "level"));
        Phone.key(Phone.DOWN);
        assertEquals(120, Phone.i("cGame", "cursorY"));
        Phone.key(Phone.SELECT);
        Phone.waitState(12);
        assertEquals(1, Phone.at("cGame", "selection", 3));
        assertEquals(1, Phone.at("cGame", "selection", 2));
        Phone.key(Phone.SELECT);
        Phone.waitUntil("the ride", () -> Phone.state() == 1 && Phone.i("cGame", "runPhase") == -2, 20000);
        assertTrue((Boolean) Phone.get("cGame", "freeTour"));
        Phone.press(Phone.RIGHT);
        Phone.waitUntil("the run's end", () -> Phone.state() == 5, 90000);
        Phone.release(Phone.RIGHT);
        assertEquals(1, Phone.i("cGame", "levelType"));
        // Level 2's sponsor side keeps 0 stars even though the ride reached its result.
        assertEquals("a free tour wins no star", 0, stars[1][1]);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitState(7);
        assertEquals(2, Phone.i("cGame", "level"));
    }
}
