/*
 * Checks the game's rules one call at a time with the frame loop hidden. Each test starts a fresh
 * game at the menu, then sets fields and calls private methods through the Phone reflection
 * helpers. frame() advances the game clock by 75 and runs one rider update with chosen key states.
 * rider() places the rider on level 2 in free tour. endOfRun() replays the step from a read end
 * message to the result, so stars and progress follow from score, level and side.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules the jobs rest on, with the frame loop stopped so that the test alone moves the game:
 * the pack reader, sprite decoding, scoring, tricks, career progress, the finish and the record.
 */
public class RulesTest extends Phone {
    @Before
    public void startHidden() throws Exception {
        Phone.fresh();
        Phone.toMenu();
        Phone.hide();
    }

    static int[][] stars() throws Exception {
        return (int[][]) Phone.get("cGame", "stars");
    }

    static int indicator() throws Exception {
        // The tests read sprite 12's frame after endCombo and crash: 2 after a three-trick combo,
        // 1 after a single trick, 0 after a crash.
        Object sprite = ((Object[]) Phone.get("cGame", "sprites"))[12];
        return (Integer) Phone.member(sprite, "frame");
    }

    /**
     * selection index 2 holds the level minus one and index 3 the side (0 contest, 1 sponsor in
     * these tests); the penalty and finish rules also read the free-tour flag.
     */
    static void career(int level, int side, boolean freeTour) throws Exception {
        Phone.set("cGame", "level", level);
        int[] selection = (int[]) Phone.get("cGame", "selection");
        selection[2] = level - 1;
        selection[3] = side;
        Phone.set("cGame", "freeTour", freeTour);
    }

    @Test
    public void comboBonusAndKeptScores() throws Exception {
        // With comboScore 100 and comboCount 3, endCombo adds 200 for each of the two tricks past
        // the first: 100 + 400 = 500.
        Phone.set("cPlayer", "pendingScore", 0);
        Phone.set("cPlayer", "comboScore", 100);
        Phone.set("cPlayer", "comboCount", 3);
        Phone.call("cPlayer", "endCombo");
        assertEquals("200 for each trick past the first", 500, Phone.i("cPlayer", "pendingScore"));
        assertEquals(2, indicator());
        Phone.set("cPlayer", "totalScore", 0);
        Phone.set("cPlayer", "comboScore", -100);
        Phone.call("cPlayer", "endCombo");
        assertEquals("a small loss is dropped", 500, Phone.i("cPlayer", "pendingScore"));
        // A new combo first moves the pending 500 into totalScore, then the single trick's 20
        // becomes the new pending score.
        Phone.set("cPlayer", "comboScore", 20);
        Phone.set("cPlayer", "comboCount", 1);
        Phone.call("cPlayer", "endCombo");
        assertEquals("the pending score is banked first", 500, Phone.i("cPlayer", "totalScore"));
        assertEquals(20, Phone.i("cPlayer", "pendingScore"));
        assertEquals(1, indicator());
    }

    @Test
    public void crashPenaltyGrowsWithStarsAndIsOneStepLessInFreeTour() throws Exception {
        // Each case is the stars on level 3's sponsor side, the free-tour flag and the expected
        // pending score. Two stars cost 500 in a career run and 250 in free tour; one star in free
        // tour, or no stars, costs nothing.
        int[][] cases = {{2, 0, -500}, {2, 1, -250}, {1, 1, 0}, {0, 0, 0}};
        for (int[] c : cases) {
            career(3, 1, c[1] == 1);
            stars()[2][1] = c[0];
            Phone.set("cPlayer", "pendingScore", 0);
            // The open combo of 300 is not kept, since pendingScore ends at the penalty alone.
            Phone.set("cPlayer", "comboScore", 300);
            Phone.call("cPlayer", "crash", 1, 0);
            assertEquals("stars " + c[0] + ", free tour " + c[1], c[2], Phone.i("cPlayer", "pendingScore"));
            assertEquals(5, Phone.i("cPlayer", "state"));
            assertEquals(0, indicator());
        }
    }

    @Test
    public void sponsorRunsScoreOnlyTheLevelsTrick() throws Exception {
        // On level 1's sponsor side only trick 9 scores, giving 150. Trick 7's 200 counts only
        // once the side is back to contest, making 350.
        career(1, 1, false);
        Phone.set("cPlayer", "comboScore", 0);
        Phone.set("cPlayer", "comboCount", 0);
        Phone.call("cPlayer", "addScore", 200, 1, 7);
        assertEquals("a flip scores nothing for the grab sponsor", 0, Phone.i("cPlayer", "comboScore"));
        Phone.call("cPlayer", "addScore", 150, 1, 9);
        assertEquals(150, Phone.i("cPlayer", "comboScore"));
        career(1, 0, false);
        Phone.call("cPlayer", "addScore", 200, 1, 7);
        assertEquals(350, Phone.i("cPlayer", "comboScore"));
    }

    /** One frame of the rider: now moves on by a frame and the keys are as given (2 idle). */
    static void frame(int... keys) throws Exception {
        Phone.set("cGame", "now", ((Number) Phone.get("cGame", "now")).longValue() + 75);
        int[] keyState = (int[]) Phone.get("cGame", "keyState");
        // Every key is reset to 2, idle, so no key state carries over from an earlier frame.
        java.util.Arrays.fill(keyState, 2);
        // Keys come as index and state pairs, so frame(4, 3) sets keyState[4] to 3; an unpaired
        // last value is ignored.
        for (int k = 0; k + 1 < keys.length; k += 2)
            keyState[keys[k]] = keys[k + 1];
        Phone.call("cPlayer", "update");
    }

    static void rider(int state, int x, int y, int speed) throws Exception {
        // One idle frame runs on level type 1 first. Position, speed and animation are then
        // overwritten, so the frame under test starts from exact values.
        career(2, 0, true);
        Phone.set("cGame", "levelType", 1);
        Phone.set("cPlayer", "phase", 0);
        frame();
        Phone.set("cPlayer", "state", state);
        Phone.set("cPlayer", "x", x);
        Phone.set("cPlayer", "y", y);
        Phone.set("cPlayer", "speed", speed);
        Phone.set("cPlayer", "verticalSpeed", 0);
        Phone.set("cPlayer", "animFrame", 1);
        Phone.set("cPlayer", "animSet", 2);
    }

    static void obstacle(int x, int kind) throws Exception {
        // The far entry at x 9000 follows the obstacle under test, and obstacleCount 2 makes these
        // two the whole list.
        int[][] obstacles = (int[][]) Phone.get("cGame", "obstacles");
        obstacles[0] = new int[] {x, kind, 0};
        obstacles[1] = new int[] {9000, 21, 0};
        Phone.set("cGame", "obstacleCount", 2);
    }

    @Test
    public void jumpHeightFollowsThePressLength() throws Exception {
        // Each case is a select press length in ms and the vertical speed it must give: 50 gives
        // -4, 150 gives -5 and 400 gives -6.
        int[][] cases = {{50, -4}, {150, -5}, {400, -6}};
        for (int[] c : cases) {
            rider(8, 60, 0, 40);
            long next = ((Number) Phone.get("cGame", "now")).longValue() + 75;
            // next is the clock after frame() adds 75, so the press has lasted exactly c[0] ms
            // when key 3 at value 1 takes the rider from state 8 to state 4.
            Phone.set("cPlayer", "jumpPressTime", next - c[0]);
            Phone.set("cPlayer", "moveTime", next);
            frame(3, 1);
            assertEquals(4, Phone.i("cPlayer", "state"));
            assertEquals("press of " + c[0] + " ms", c[1], Phone.i("cPlayer", "verticalSpeed"));
        }
    }

    @Test
    public void airTricksGrindsAndManuals() throws Exception {
        // Kind 21 is parked far off for the air tricks; kind 20 at x 100 is the rail the grind
        // cases need.
        obstacle(3000, 21);
        rider(4, 60, 40, 40);
        frame(4, 3);
        frame();
        assertEquals("left in the air flips", 11, Phone.i("cPlayer", "state"));
        assertEquals(200, Phone.i("cPlayer", "comboScore"));

        rider(4, 60, 40, 40);
        frame(5, 3);
        frame();
        assertEquals("right in the air spins", 13, Phone.i("cPlayer", "state"));

        rider(4, 60, 40, 40);
        // Up pressed, then held for six more frames, turns the air state into the grab, 16.
        frame(2, 3);
        for (int k = 0; k < 6; k++)
            frame(2, 4);
        assertEquals("a held up grabs", 16, Phone.i("cPlayer", "state"));

        obstacle(100, 20);
        rider(4, 110, 40, 40);
        // Falling at vertical speed 1 over the rail, right starts a grind at speed 40 worth 150,
        // but not at speed 10.
        Phone.set("cPlayer", "verticalSpeed", 1);
        frame(5, 3);
        assertEquals("on a rail right grinds", 9, Phone.i("cPlayer", "state"));
        assertEquals(150, Phone.i("cPlayer", "comboScore"));
        rider(4, 110, 40, 10);
        Phone.set("cPlayer", "verticalSpeed", 1);
        frame(5, 3);
        assertNotEquals("too slow to grind", 9, Phone.i("cPlayer", "state"));

        obstacle(3000, 21);
        rider(1, 60, 0, 40);
        Phone.set("cPlayer", "animSet", 0);
        Phone.set("cPlayer", "animFrame", 0);
        frame(2, 3);
        assertEquals("up on the ground is a manual", 6, Phone.i("cPlayer", "state"));
    }

    @Test
    public void solidObstaclesCrashUnlessClearedOrCoolingDown() throws Exception {
        // Kind 3 at x 100 crashes a grounded rider at x 85. A rider 10 high in air state 4 clears
        // it, and a running crash cooldown lets the rider pass.
        obstacle(100, 3);
        rider(1, 85, 0, 40);
        Phone.set("cPlayer", "animSet", 0);
        frame();
        assertEquals(5, Phone.i("cPlayer", "state"));
        rider(1, 85, 10, 40);
        Phone.set("cPlayer", "animSet", 0);
        Phone.set("cPlayer", "state", 4);
        frame();
        assertNotEquals("jumped over", 5, Phone.i("cPlayer", "state"));
        rider(1, 85, 0, 40);
        Phone.set("cPlayer", "animSet", 0);
        Phone.set("cPlayer", "crashCooldown", 1);
        // recoverTime is set to the current clock so the cooldown counts as running during this
        // frame.
        Phone.set("cPlayer", "recoverTime", ((Number) Phone.get("cGame", "now")).longValue());
        frame();
        assertNotEquals("cooling down", 5, Phone.i("cPlayer", "state"));
    }

    /** The end message has been read; the next key shows the result and books a win. */
    static void endOfRun(int level, int side, int score) throws Exception {
        // Progress is set to match the run, so the booked result follows the same path a played
        // run takes.
        career(level, side, false);
        int[] progress = (int[]) Phone.get("cGame", "careerProgress");
        progress[0] = side;
        progress[1] = level - 1;
        Phone.set("cPlayer", "totalScore", score);
        Phone.set("cGame", "gameState", 1);
        Phone.set("cGame", "runPhase", 8);
        Phone.set("cGame", "lastScoreTime", System.currentTimeMillis() - 5000);
        Phone.set("cGame", "now", System.currentTimeMillis());
        // The select goes through the running key handler and must land on the result, state 19.
        Phone.key(Phone.SELECT);
        assertEquals(19, Phone.state());
    }

    @Test
    public void careerMovesFromContestToSponsorToNextLevelAndWraps() throws Exception {
        // Level 1's contest needs 1000: 999 books nothing, while 1000 books a star and moves
        // progress to side 1 of level index 0. A 600 sponsor win on level 3 moves to the contest
        // of level index 3, and one on level 6 wraps to index 0.
        endOfRun(1, 0, 999);
        assertEquals("below the target", 0, stars()[0][0]);
        endOfRun(1, 0, 1000);
        assertEquals(1, stars()[0][0]);
        assertArrayEquals(new int[] {1, 0}, (int[]) Phone.get("cGame", "careerProgress"));
        endOfRun(3, 1, 600);
        assertEquals(1, stars()[2][1]);
        assertArrayEquals(new int[] {0, 3}, (int[]) Phone.get("cGame", "careerProgress"));
        endOfRun(6, 1, 2000);
        assertArrayEquals("level 6 wraps to 1", new int[] {0, 0}, (int[]) Phone.get("cGame", "careerProgress"));
        // With two stars already on level 6's sponsor side, a win makes three, progress stays on
        // level 6 and careerDone turns true.
        stars()[5][1] = 2;
        endOfRun(6, 1, 7000);
        assertEquals(3, stars()[5][1]);
        assertArrayEquals("the last star stays on level 6", new int[] {0, 5}, (int[]) Phone.get("cGame", "careerProgress"));
        assertTrue("Congratulations", (Boolean) Phone.call("cGame", "careerDone"));
    }

    @Test
    public void loopingLevelEndsAfter53SecondsOrAtTheTargetPastDistance300() throws Exception {
        career(1, 0, false);
        Phone.set("cGame", "levelType", 4);
        Phone.set("cGame", "finished", false);
        long now = System.currentTimeMillis();
        Phone.set("cGame", "now", now);
        Phone.set("cPlayer", "state", 1);
        Phone.set("cPlayer", "totalScore", 0);
        // On looping type 4, the run may end after 53 s, not 52, and only with distance above 300.
        // It may not end while the rider is in state 4. At the 1000 target it may end at once, but
        // never in free tour.
        Phone.set("cGame", "distance", 301);
        Phone.set("cGame", "levelStartTime", now - 52000);
        assertFalse((Boolean) Phone.call("cGame", "canFinish"));
        Phone.set("cGame", "levelStartTime", now - 53000);
        assertTrue((Boolean) Phone.call("cGame", "canFinish"));
        Phone.set("cGame", "distance", 300);
        assertFalse((Boolean) Phone.call("cGame", "canFinish"));
        Phone.set("cGame", "distance", 301);
        Phone.set("cPlayer", "state", 4);
        assertFalse("not in the air", (Boolean) Phone.call("cGame", "canFinish"));
        Phone.set("cPlayer", "state", 8);
        Phone.set("cGame", "levelStartTime", now);
        Phone.set("cPlayer", "totalScore", 1000);
        assertTrue("at the target", (Boolean) Phone.call("cGame", "canFinish"));
        Phone.set("cGame", "freeTour", true);
        assertFalse("no target in free tour", (Boolean) Phone.call("cGame", "canFinish"));
    }

    @Test
    public void otherLevelsEndAtTheFinishOffBonusStretches() throws Exception {
        // Other types end once x reaches finishX plus 50: 3238 + 50 = 3288, so 3287 is one short.
        // bonusMode holds the finish back, but once finished is set canFinish stays true.
        Phone.set("cGame", "levelType", 1);
        Phone.set("cGame", "finishX", 3238);
        Phone.set("cGame", "finished", false);
        Phone.set("cGame", "bonusMode", false);
        Phone.set("cPlayer", "x", 3287);
        assertFalse((Boolean) Phone.call("cGame", "canFinish"));
        Phone.set("cPlayer", "x", 3288);
        assertTrue((Boolean) Phone.call("cGame", "canFinish"));
        Phone.set("cGame", "bonusMode", true);
        assertFalse((Boolean) Phone.call("cGame", "canFinish"));
        Phone.set("cGame", "finished", true);
        assertTrue("the finish latch holds", (Boolean) Phone.call("cGame", "canFinish"));
    }

    @Test
    public void recordKeepsStarsLargestScoreThemeAndPlatform() throws Exception {
        // The test sets a value in each recorded part, with a best score as large as 2^28 - 1,
        // saves, restarts and reads each part back. Platform 2 must also leave altData as the
        // active data.
        stars()[2][1] = 3;
        ((int[][]) Phone.get("cGame", "bestScores"))[4][1] = (1 << 28) - 1;
        ((int[][]) Phone.get("cGame", "bestScores"))[0][0] = 1000;
        ((int[]) Phone.get("cGame", "careerProgress"))[1] = 4;
        Phone.set("cGame", "sfx", 9);
        Phone.call("cGame", "setPlatform", 2);
        Phone.call("cGame", "saveRecords");
        Phone.stop();
        Phone.start();
        Phone.waitState(14);
        assertEquals(3, stars()[2][1]);
        assertEquals((1 << 28) - 1, Phone.at("cGame", "bestScores", 4, 1));
        assertEquals(1000, Phone.at("cGame", "bestScores", 0, 0));
        assertEquals(4, Phone.at("cGame", "careerProgress", 1));
        assertEquals(9, Phone.i("cGame", "sfx"));
        assertEquals(2, Phone.i("cGame", "platform"));
        assertSame(Phone.get("cGame", "altData"), Phone.get("cGame", "activeData"));
    }

    @Test
    public void aPressAndReleaseInsideOneFrameStillCount() throws Exception {
        // The loop runs again here: a press and release sent before any frame runs must still move
        // the menu.
        Phone.set("cGame", "hidden", false);
        int item = Phone.i("cGame", "menuItem");
        Phone.press(Phone.RIGHT);
        Phone.release(Phone.RIGHT);
        Thread.sleep(300);
        assertNotEquals(item, Phone.i("cGame", "menuItem"));
    }

    static int readInt(byte[] b, int off, int len) throws Exception {
        return (Integer) Phone.call("cMIDlet", "readInt", b, off, len);
    }

    /** An offset table for entries of the given lengths, starting at entry first. */
    static void table(int first, int... lengths) throws Exception {
        byte[] offsets = (byte[]) Phone.get("cMIDlet", "offsets");
        int at = 0;
        // Entry first + k gets the sum of the earlier lengths as four bytes, low byte first. One
        // extra offset after the last entry marks its end, so table(0, 2, 3, 4) writes 0, 2, 5 and
        // 9.
        for (int k = 0; k <= lengths.length; k++) {
            for (int b = 0; b < 4; b++)
                offsets[4 * (first + k) + b] = (byte) (at >> 8 * b);
            if (k < lengths.length)
                at += lengths[k];
        }
    }

    static void stream(int... bytes) throws Exception {
        byte[] data = new byte[bytes.length];
        for (int k = 0; k < bytes.length; k++)
            data[k] = (byte) bytes[k];
        // readEntry takes its bytes from resourceStream, which this replaces with the given bytes.
        Phone.set("cMIDlet", "resourceStream", new ByteArrayInputStream(data));
    }

    @Test
    public void readIntIsUnsignedLittleEndianUpToTheTopBit() throws Exception {
        // Bytes are read low first with no sign extension, so 0x10, 0x81 gives 0x8110. Offset 1
        // with length 1 reads 0xFF alone. A fourth byte of 0x80 sets the top bit, so 1, 0, 0, 0x80
        // gives Integer.MIN_VALUE + 1.
        assertEquals(0x8110, readInt(new byte[] {0x10, (byte) 0x81}, 0, 2));
        assertEquals(0xFF, readInt(new byte[] {9, (byte) 0xFF}, 1, 1));
        assertEquals(Integer.MIN_VALUE + 1, readInt(new byte[] {1, 0, 0, (byte) 0x80}, 0, 4));
    }

    @Test
    public void entriesComeInOrderAndAShortReadGivesNull() throws Exception {
        // Entries of 2, 3 and 4 bytes are read in order from 7 bytes. Entry 0 comes back as a new
        // array, and entry 1 fills the given array from index 2 and returns it. Entry 2 finds only
        // 2 of its 4 bytes and gives null.
        table(0, 2, 3, 4);
        stream(1, 2, 3, 4, 5, 6, 7);
        assertArrayEquals(new byte[] {1, 2}, (byte[]) Phone.call("cMIDlet", "readEntry", 0, null, 0));
        byte[] into = new byte[5];
        assertSame(into, Phone.call("cMIDlet", "readEntry", 1, into, 2));
        assertArrayEquals(new byte[] {0, 0, 3, 4, 5}, into);
        assertNull("two bytes left of four", Phone.call("cMIDlet", "readEntry", 2, null, 0));
    }

    @Test
    public void spritesDecodeRunsThroughPalettesAndWrapFrames() throws Exception {
        // Palette 2 from entry 16: slot 1 0xF234, slot 2 0x0F0F, slot 31 left 0 (transparent).
        table(16, 64);
        // Palette slot n sits at bytes 2n and 2n+1, low byte first, so slot 1 is bytes 2 and 3.
        int[] pal = new int[64];
        pal[2] = 0x34; pal[3] = 0xF2; pal[4] = 0x0F; pal[5] = 0x0F;
        stream(pal);
        Phone.call("RleSpt", "loadPalette", "/2.pal", 2);
        // 3 x 2 frames, two of them: 3 of slot 1, 2 transparent, 1 of slot 2; then 6 of slot 2.
        byte[] bytes = {3, 0, 4, 0, 2, 0, 0, 0, (byte) (3 << 5 | 1), (byte) (2 << 5 | 31), (byte) (1 << 5 | 2), (byte) (6 << 5 | 2)};
        Object sprite = Phone.cls("RleSpt").getConstructor(int.class, int.class, byte[].class).newInstance(16, 2, bytes);
        short[][] frames = (short[][]) Phone.member(sprite, "expandedFrames");
        assertArrayEquals(new short[] {(short) 0xF234, (short) 0xF234, (short) 0xF234, 0, 0, 0x0F0F}, frames[0]);
        assertArrayEquals(new short[] {0x0F0F, 0x0F0F, 0x0F0F, 0x0F0F, 0x0F0F, 0x0F0F}, frames[1]);
        // From the last frame, 1, nextFrame wraps back to 0.
        sprite.getClass().getMethod("setFrame", int.class).invoke(sprite, 1);
        sprite.getClass().getMethod("nextFrame").invoke(sprite);
        assertEquals(0, Phone.member(sprite, "frame"));
    }
}
