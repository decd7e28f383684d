import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game as MicroEmulator runs it, headless, and reaches its classes through the MIDlet's
 * class loader. Keys go in as the phone sends them. Each test ends the game it started.
 */
public class Phone {
    @After
    public void endGame() throws Exception {
        stop();
    }

    /**
     * Key codes as MicroEmulator sends them for the soft keys, select, the arrows and the end key.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, SELECT = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, END = -11;
    /**
     * Set by start; null until then, so stop before any start does nothing.
     */
    static ClassLoader loader;

    /** Starts the game with no record store. */
    static void fresh() throws Exception {
        // The file record store lives under this folder, so removing it gives a first start.
        delete(new File(System.getProperty("user.home"), ".microemulator"));
        start();
    }

    /** Starts the game on whatever record store is there, and waits for its canvas. */
    static void start() throws Exception {
        // Headless keeps records in memory unless told otherwise; a phone keeps them across starts.
        Headless.main(new String[] {"--rms", "file", "cMIDlet"});
        // Keys can be sent only once the display access exists.
        waitUntil("the game's canvas", () -> running() && MIDletBridge.getMIDletAccess().getDisplayAccess() != null, 20000);
        // The game's classes and statics are those of the MIDlet's loader; the test's own loader
        // would not reach the running game.
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }

    /** Past the logo and loading; on a first start, past the model choice to the menu. */
    static void toMenu() throws Exception {
        // 26 is the model choice, which comes on a start with no recorded platform; 14 is the
        // menu.
        waitUntil("model choice or menu", () -> state() == 26 || state() == 14, 30000);
        if (state() == 26)
            key(LEFT_SOFT);
        waitState(14);
    }

    /** Ends the game with the end key, as the phone does; MicroEmulator then starts its launcher. */
    static void stop() throws Exception {
        // Nothing to end before the first start or once the game is gone.
        if (loader == null || !running())
            return;
        key(END);
        waitUntil("the game to end", () -> !running(), 10000);
    }

    /** True while the phone runs the game rather than MicroEmulator's launcher. */
    static boolean running() {
        return MIDletBridge.getCurrentMIDlet() != null && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("cMIDlet");
    }

    /** Moves the menu to an item with the right key. */
    static void menuTo(int item) throws Exception {
        waitState(14);
        // Eight presses go once round the eight items; the assert then catches a hidden item.
        for (int k = 0; k < 8 && i("cGame", "menuItem") != item; k++)
            key(RIGHT);
        assertEquals(item, i("cGame", "menuItem"));
    }

    /** From the menu into free tour, level by level with right, then through the brief into the ride. */
    static void freeTour(int level) throws Exception {
        menuTo(2);
        key(SELECT);
        waitState(7);
        for (int l = 1; l < level; l++)
            key(RIGHT);
        key(SELECT);
        waitState(12);
        key(SELECT);
        // busy must be false so the level has finished loading before keys are held.
        waitUntil("the ride", () -> state() == 1 && i("cGame", "runPhase") == -2 && !(Boolean) get("cGame", "busy"), 20000);
    }

    /**
     * From the level intro through the instruction picture, if it comes, and the start message into
     * the ride; tells whether the picture came.
     */
    static boolean careerRide() throws Exception {
        waitState(18);
        key(SELECT);
        waitUntil("instruction picture or start message", () -> state() == 25 || state() == 1, 5000);
        boolean picture = state() == 25;
        if (picture)
            key(SELECT);
        waitState(1);
        waitUntil("the start message", () -> i("cGame", "runPhase") == 3, 10000);
        // Gives the start message time before it takes a key; a sooner key may be dropped.
        Thread.sleep(1100);
        key(SELECT);
        waitUntil("the ride", () -> i("cGame", "runPhase") == -2, 5000);
        return picture;
    }

    /** From the end of a career ride through the win or fail drop and the end message to the result. */
    static void toResult() throws Exception {
        waitUntil("the end message", () -> i("cGame", "runPhase") == 6, 120000);
        key(SELECT);
        waitUntil("the end message shown", () -> i("cGame", "runPhase") == 8, 5000);
        Thread.sleep(1100);
        key(SELECT);
        waitState(19);
    }

    /** Stops the frame loop, as the phone hiding the game does, so a test alone moves the game's state. */
    static void hide() throws Exception {
        set("cGame", "hidden", true);
        // Lets a frame already under way finish before the test touches the state.
        Thread.sleep(300);
    }

    static void delete(File f) {
        // listFiles gives null for a plain file or a missing folder, which ends the recursion.
        File[] children = f.listFiles();
        if (children != null)
            for (File c : children)
                delete(c);
        // Children go first, since a folder that still holds files is not deleted.
        f.delete();
    }

    static Class<?> cls(String name) throws Exception {
        // Initializing here runs the class's static setup in the MIDlet's loader.
        return Class.forName(name, true, loader);
    }

    static Field field(String cls, String name) throws Exception {
        Field f = cls(cls).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object member(Object o, String name) throws Exception {
        // Only fields declared on the object's own class are found, not inherited ones.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static Object get(String cls, String name) throws Exception {
        // Static fields only.
        return field(cls, name).get(null);
    }

    static int i(String cls, String name) throws Exception {
        return ((Number) get(cls, name)).intValue();
    }

    static int at(String cls, String name, int... index) throws Exception {
        Object o = get(cls, name);
        for (int k : index)
            o = Array.get(o, k);
        return ((Number) o).intValue();
    }

    static void set(String cls, String name, Object value) throws Exception {
        field(cls, name).set(null, value);
    }

    static Object call(String cls, String name, Object... args) throws Exception {
        for (Method m : cls(cls).getDeclaredMethods())
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                // cGame methods run on the game object kept in cMIDlet.game, those of other
                // classes as static. The first method with the right name and argument count is
                // taken, so same-count overloads are not told apart.
                return m.invoke(cls.equals("cGame") ? get("cMIDlet", "game") : null, args);
            }
        throw new NoSuchMethodException(name);
    }

    static int state() {
        try {
            return i("cGame", "gameState");
        } catch (Exception e) {
            // -99 while the game's classes cannot be reached, so the waits keep polling instead of
            // failing.
            return -99;
        }
    }

    static void press(int code) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
    }

    /** Dropped once the game is gone, as a key that ended it is let go. */
    static void release(int code) {
        // Null once the game has ended.
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        if (display != null)
            display.keyReleased(code);
    }

    /** A press and release, then two frames for the game to take it. */
    static void key(int code) throws Exception {
        press(code);
        // The 30 ms hold lets the game see the press before the release.
        Thread.sleep(30);
        release(code);
        Thread.sleep(200);
    }

    static void hold(int code, long ms) throws Exception {
        press(code);
        Thread.sleep(ms);
        release(code);
    }

    static void waitState(int s) throws Exception {
        // The message carries the state as it was when the wait began.
        waitUntil("game state " + s + " (is " + state() + ")", () -> state() == s, 30000);
    }

    static void waitUntil(String what, Callable<Boolean> cond, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!cond.call()) {
            // A condition that throws ends the wait with that exception.
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }
}
