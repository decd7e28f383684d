/*
 * Rides each of the six levels in free tour and checks the level type each one loads. A contest
 * star is set on every level first, so the pick accepts each of them. Each ride holds right from
 * the start until the result. Past level 1, the rider must end at least 50 beyond that type's
 * entry in levelLimits. The printed time, x and score are only diagnostics.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 9: each of the six levels loads and rides from its start to its result. */
public class LevelsTest extends Phone {
    @Test
    public void everyLevelRidesFromStartToResult() throws Exception {
        Phone.fresh();
        Phone.toMenu();
        int[][] stars = (int[][]) Phone.get("cGame", "stars");
        for (int[] level : stars)
            level[0] = 1;
        int[] types = {4, 1, 2, 5, 3, 6};
        for (int level = 1; level <= 6; level++) {
            Phone.freeTour(level);
            assertEquals(types[level - 1], Phone.i("cGame", "levelType"));
            long t = System.currentTimeMillis();
            Phone.press(Phone.RIGHT);
            Phone.waitUntil("the end of level " + level, () -> Phone.state() == 5, 120000);
            Phone.release(Phone.RIGHT);
            System.err.println("LEVEL " + level + " " + (System.currentTimeMillis() - t) + " ms, x " + Phone.i("cPlayer", "x") + " score " + Phone.i("cPlayer", "totalScore"));
            if (level != 1)
                assertTrue(Phone.i("cPlayer", "x") >= 50 + ((int[]) Phone.get("cGame", "levelLimits"))[types[level - 1] - 1]);
            Phone.key(Phone.RIGHT_SOFT);
            Phone.waitState(7);
            Phone.key(Phone.LEFT_SOFT);
        }
    }
}
