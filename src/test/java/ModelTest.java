/*
 * Covers the phone-model screen shown on a first start. The detected model is preselected, the
 * right soft key steps through the list, up moves back one, and select stores the chosen platform
 * and its control texts. The platform survives a restart. Choosing a model again from the menu
 * swaps the key table, which the test sees by whether the 1 key moves the menu. The second test
 * checks that the entry after the detected model applies that detected model.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 2: the phone-model screen, its key table and controls, kept in the record. */
public class ModelTest extends Phone {
    @Test
    public void chosenModelSetsKeysAndControlsAndIsKept() throws Exception {
        Phone.fresh();
        Phone.waitState(26);
        // MicroEmulator's vibrator answers, so the detected model is the N-GAGE (4).
        assertEquals(4, Phone.i("cGame", "menuIndex"));
        // Four presses starting from 4 end on 2, so the list wraps past its last entry.
        for (int k = 0; k < 4; k++)
            Phone.key(Phone.RIGHT_SOFT);
        assertEquals(2, Phone.i("cGame", "menuIndex"));
        Phone.key(Phone.UP);
        assertEquals(1, Phone.i("cGame", "menuIndex"));
        Phone.key(Phone.RIGHT_SOFT);
        Phone.key(Phone.SELECT);
        Phone.waitState(14);
        assertEquals(2, Phone.i("cGame", "platform"));
        assertSame(Phone.get("cGame", "controlsA"), Phone.get("cGame", "controlsCur"));
        // On the 3650 the 1 key moves the menu as up does.
        Phone.key(49);
        assertEquals(7, Phone.i("cGame", "menuItem"));
        Phone.stop();
        Phone.start();
        Phone.waitState(14);
        assertEquals(2, Phone.i("cGame", "platform"));
        // The 1 key moves to item 7, and select there reopens the model screen.
        Phone.key(49);
        Phone.key(Phone.SELECT);
        Phone.waitState(26);
        while (Phone.i("cGame", "menuIndex") != 0)
            Phone.key(Phone.RIGHT_SOFT);
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitState(14);
        assertEquals(0, Phone.i("cGame", "platform"));
        Phone.key(49);
        assertEquals("the 1 key is not mapped on the 6600", 7, Phone.i("cGame", "menuItem"));
    }

    @Test
    public void otherAppliesTheDetectedModel() throws Exception {
        Phone.fresh();
        Phone.waitState(26);
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(5, Phone.i("cGame", "menuIndex"));
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitState(14);
        assertEquals(4, Phone.i("cGame", "platform"));
        assertSame(Phone.get("cGame", "controlsD"), Phone.get("cGame", "controlsCur"));
    }
}
