/*
 * Drives a first career run from the menu. NEW GAME opens the level intro, whose text must name
 * the 1000 target. The first ride must show the instruction picture. Holding right with no tricks
 * reaches the finish short of the target, so the run fails and its result holds no star. Select
 * from the result retries level 1, and that contest run shows the picture again.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 5: a career run from NEW GAME to the result screen. */
public class CareerRunTest extends Phone {
    @Test
    public void newGameRunsThroughIntroRideAndResult() throws Exception {
        Phone.fresh();
        Phone.toMenu();
        Phone.key(Phone.SELECT);
        Phone.waitState(18);
        String intro = (String) Phone.get("cGame", "meterText");
        assertTrue(intro, intro.contains("Skate Tribe") && intro.contains("1000"));
        assertTrue("the instruction picture on the first run", Phone.careerRide());
        // Level 1 loads level type 4, the same type LevelsTest expects for it.
        assertEquals(4, Phone.i("cGame", "levelType"));
        Phone.press(Phone.RIGHT);
        Phone.waitUntil("the finish", () -> (Boolean) Phone.get("cGame", "finished"), 70000);
        Phone.release(Phone.RIGHT);
        Phone.waitUntil("the fail drop", () -> Phone.i("cGame", "resultKind") == 2 && Phone.i("cGame", "resultOffset") > 66, 20000);
        Phone.toResult();
        assertEquals("no star for a failed run", 0, ((int[][]) Phone.get("cGame", "stars"))[0][0]);
        assertEquals(80, Phone.i("cGame", "menuY"));
        Phone.key(Phone.SELECT);
        Phone.waitState(18);
        assertEquals("retry is the same level", 1, Phone.i("cGame", "level"));
        assertTrue("and a contest run shows the picture again", Phone.careerRide());
    }
}
