/*
 * Wins the first contest by setting the score to the 1000 target half a second into the ride. The
 * result must book a star on level 1, move careerProgress to the sponsor side and keep the best
 * score, and select then goes on to the sponsor intro. After a restart all three remain and the
 * menu opens on CONTINUE. NEW GAME then asks to reset: select alone keeps the star, while down
 * then select clears stars and the side but leaves best scores.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 7: a contest win adds a star and moves to the sponsor side; all kept; NEW GAME asks to reset. */
public class ProgressTest extends Phone {
    @Test
    public void contestWinIsKeptAndNewGameAsksToReset() throws Exception {
        Phone.fresh();
        Phone.toMenu();
        Phone.key(Phone.SELECT);
        Phone.careerRide();
        Phone.press(Phone.RIGHT);
        Thread.sleep(500);
        Phone.set("cPlayer", "totalScore", 1000);
        Phone.waitUntil("the finish at the target", () -> (Boolean) Phone.get("cGame", "finished"), 30000);
        Phone.release(Phone.RIGHT);
        Phone.waitUntil("the win drop", () -> Phone.i("cGame", "resultKind") == 1, 20000);
        Phone.toResult();
        assertEquals(1, ((int[][]) Phone.get("cGame", "stars"))[0][0]);
        assertEquals("next is the sponsor side", 1, Phone.at("cGame", "careerProgress", 0));
        assertTrue(Phone.at("cGame", "bestScores", 0, 0) >= 1000);
        Phone.key(Phone.SELECT);
        Phone.waitState(18);
        assertEquals(1, Phone.at("cGame", "selection", 3));
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitState(14);

        Phone.stop();
        Phone.start();
        Phone.waitState(14);
        assertEquals(1, ((int[][]) Phone.get("cGame", "stars"))[0][0]);
        assertEquals(1, Phone.at("cGame", "careerProgress", 0));
        assertTrue(Phone.at("cGame", "bestScores", 0, 0) >= 1000);
        assertEquals("the menu opens on CONTINUE", 1, Phone.i("cGame", "menuItem"));

        // Left from CONTINUE reaches NEW GAME, which opens the reset prompt rather than the intro.
        Phone.key(Phone.LEFT);
        Phone.key(Phone.SELECT);
        Phone.waitState(19);
        assertTrue((Boolean) Phone.get("cGame", "resetPrompt"));
        Phone.key(Phone.SELECT);
        Phone.waitState(14);
        assertEquals("no keeps the progress", 1, ((int[][]) Phone.get("cGame", "stars"))[0][0]);
        Phone.menuTo(0);
        Phone.key(Phone.SELECT);
        Phone.waitState(19);
        // Down moves the prompt from its default answer to the one that resets.
        Phone.key(Phone.DOWN);
        Phone.key(Phone.SELECT);
        Phone.waitState(18);
        assertEquals(0, ((int[][]) Phone.get("cGame", "stars"))[0][0]);
        assertEquals(0, Phone.at("cGame", "selection", 3));
        assertTrue("best scores stay", Phone.at("cGame", "bestScores", 0, 0) >= 1000);
    }
}
