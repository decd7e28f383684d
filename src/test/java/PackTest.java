import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The pack reader of cMIDlet and the sprite decoding of RleSpt, on data the test writes. */
public class PackTest {
    @Before
    public void start() throws Exception {
        Phone.fresh();
        Phone.toMenu();
        Phone.hide();
    }

    @After
    public void stop() throws Exception {
        Phone.stop();
    }

    static int readInt(byte[] b, int off, int len) throws Exception {
        return (Integer) Phone.call("cMIDlet", "readInt", b, off, len);
    }

    /** An offset table for entries of the given lengths, starting at entry first. */
    static void table(int first, int... lengths) throws Exception {
        byte[] offsets = (byte[]) Phone.get("cMIDlet", "offsets");
        int at = 0;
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
        Phone.set("cMIDlet", "resourceStream", new ByteArrayInputStream(data));
    }

    @Test
    public void readIntIsUnsignedLittleEndianUpToTheTopBit() throws Exception {
        assertEquals(0x8110, readInt(new byte[] {0x10, (byte) 0x81}, 0, 2));
        assertEquals(0xFF, readInt(new byte[] {9, (byte) 0xFF}, 1, 1));
        assertEquals(Integer.MIN_VALUE + 1, readInt(new byte[] {1, 0, 0, (byte) 0x80}, 0, 4));
    }

    @Test
    public void entriesComeInOrderAndAShortReadGivesNull() throws Exception {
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
        sprite.getClass().getMethod("setFrame", int.class).invoke(sprite, 1);
        sprite.getClass().getMethod("nextFrame").invoke(sprite);
        assertEquals(0, Phone.member(sprite, "frame"));
    }
}
