/*
 * Rides level 2 in free tour with contest stars preset and reads the rider's state field
 * throughout. It pushes with right and compares the top of a long and a short jump. It flips with
 * left in the air and checks that the header shows the landing score. It brakes with left if still
 * riding fast, then holds right into a crash to check the penalty, the blinking cooldown and the
 * booked total.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 6: push, brake, jumps, an air trick and its landing score, a crash and its cooldown. */
public class RidingTest extends Phone {
    static int rider() throws Exception {
        return Phone.i("cPlayer", "state");
    }

    /** Jumps with the select key held for ms and gives the highest y seen until the rider is down. */
    static int jump(long ms) throws Exception {
        Phone.waitUntil("riding", () -> rider() == 1, 5000);
        Phone.hold(Phone.SELECT, ms);
        int[] top = {0};
        // The landing is the first poll after y has risen above 0 with the rider out of states 4
        // and 8; the largest y polled until then is the jump's height.
        Phone.waitUntil("the landing", () -> {
            top[0] = Math.max(top[0], Phone.i("cPlayer", "y"));
            return top[0] > 0 && rider() != 4 && rider() != 8;
        }, 5000);
        return top[0];
    }

    @Test
    public void pushJumpTrickBrakeAndCrash() throws Exception {
        Phone.fresh();
        Phone.toMenu();
        int[][] stars = (int[][]) Phone.get("cGame", "stars");
        stars[0][0] = 1;
        stars[1][0] = 2;
        Phone.freeTour(2);
        Phone.hold(Phone.RIGHT, 800);
        assertTrue("pushed", Phone.i("cPlayer", "speed") > 16 && Phone.i("cPlayer", "x") > 50);
        int high = jump(350);
        int low = jump(10);
        assertTrue("a longer press jumps higher: " + low + " < " + high, low < high);

        Phone.waitUntil("riding", () -> rider() == 1, 5000);
        Phone.press(Phone.SELECT);
        Thread.sleep(350);
        Phone.release(Phone.SELECT);
        Phone.waitUntil("in the air", () -> rider() == 4, 2000);
        Phone.key(Phone.LEFT);
        assertEquals("left in the air flips", 11, rider());

        Phone.waitUntil("the flip's landing score", () -> Phone.i("cPlayer", "totalScore") >= 200, 5000);
        Thread.sleep(200);
        assertEquals("the header shows the score", Phone.i("cPlayer", "totalScore"), Phone.i("cGame", "shownScore"));

        Phone.hold(Phone.RIGHT, 1500);
        Phone.waitUntil("riding fast", () -> rider() == 1 || rider() == 5, 3000);
        // A fast ride may crash before braking can be tried, so braking is checked only if the
        // rider is still in state 1.
        if (rider() == 1) {
            int speed = Phone.i("cPlayer", "speed");
            Phone.press(Phone.LEFT);
            Phone.waitUntil("braking", () -> rider() == 7, 2000);
            Phone.waitUntil("slowing down", () -> Phone.i("cPlayer", "speed") < speed, 2000);
            Phone.release(Phone.LEFT);
        }

        Phone.press(Phone.RIGHT);
        Phone.waitUntil("a crash", () -> rider() == 5, 30000);
        int score = Phone.i("cPlayer", "totalScore");
        // Two contest stars on level 2 cost 500 in a career run; free tour takes one step off,
        // leaving -250.
        assertEquals("one penalty step (two contest stars, free tour)", -250, Phone.i("cPlayer", "pendingScore"));
        Phone.waitUntil("the blinking cooldown", () -> Phone.i("cPlayer", "crashCooldown") > 0
                && !((boolean[]) Phone.get("cGame", "spriteVisible"))[Phone.i("cPlayer", "animSet")], 5000);
        Phone.release(Phone.RIGHT);
        // The total is floored at 0, so a score below 250 books as 0.
        Phone.waitUntil("the penalty booked", () -> Phone.i("cPlayer", "totalScore") == Math.max(0, score - 250), 3000);
    }
}
