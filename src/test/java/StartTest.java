/*
 * Runs a fresh start to the model choice (26), checking that loading (4) was passed and all
 * sprites loaded; after a choice, a restart must reach the menu (14).
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Job 1: logo, loading bar, the model choice on the first start and the menu on later ones. */
public class StartTest extends Phone {
    @Test
    public void firstStartShowsModelChoiceLaterStartsTheMenu() throws Exception {
        Phone.fresh();
        List<Integer> seen = new ArrayList<>();
        Phone.waitUntil("the model choice", () -> {
            int s = Phone.state();
            // Records a state only when it differs from the last one recorded, so the list keeps
            // the order without repeats.
            if (seen.isEmpty() || seen.get(seen.size() - 1) != s)
                seen.add(s);
            return s == 26;
        }, 30000);
        assertTrue("loading seen: " + seen, seen.contains(4));
        for (Object sprite : (Object[]) Phone.get("cGame", "sprites"))
            assertNotNull(sprite);
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitState(14);
        Phone.stop();
        Phone.start();
        Phone.waitUntil("menu or model choice", () -> Phone.state() == 14 || Phone.state() == 26, 30000);
        assertEquals(14, Phone.state());
    }
}
