/*
 * Decodes run-length sprite data into 4444 ARGB pixels and draws the current frame at a set
 * offset. Each data byte holds a run length in its top three bits and a palette slot in its low
 * five bits. Modes 16 and 17 expand every frame once in the constructor. Other modes decode on
 * paint into a static buffer that is shared by all sprites and keyed only by mode and frame.
 * loadPalette must fill paletteCache before a sprite is built, because the constructor keeps a
 * reference to that row.
 */
import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;

public class RleSpt {
    int mode;
    int frameCount;
    int frame;
    int width;
    int height;
    int offsetX;
    int offsetY;
    byte[] data;
    int[] frameOffsets;
    short[][] palette;
    short[][] expandedFrames = null;
    static int cachedFrame = -1;
    static int cachedMode = -1;
    static short[][][] paletteCache = new short[3][32][];
    /**
     * Holds one decoded frame, so width times height must fit in 6688.
     */
    static short[] pixelBuffer = new short[6688];
    static short[] blankBuffer = new short[6688];

    public RleSpt(int mode, int paletteIndex, byte[] bytes) {
        this.mode = mode;
        frameCount = cMIDlet.readInt(bytes, 4, 2);
        width = cMIDlet.readInt(bytes, 0, 2);
        // The stored height covers all frames stacked, e.g. 64 rows over 4 frames gives 16 rows
        // per frame.
        height = cMIDlet.readInt(bytes, 2, 2) / frameCount;
        data = bytes;
        frameOffsets = new int[frameCount];
        palette = paletteCache[paletteIndex];
        int start = 0; 
        // Run data starts after an 8-byte header.
        int pos = 8;
        int pixelCount = width * height;
        if (mode == 16 || mode == 17) {
            expandedFrames = new short[frameCount][pixelCount];
        }

		for (int f = 0; f < frameCount; ++f) {
			frameOffsets[f] = pos;
			int p = 0;
			while (p < pixelCount) {
				byte b = data[pos];
				// For byte 0x45 the run is 2 and the palette slot is 5, so a run covers 1 to 7
				// pixels.
				int run = (b & 0xe0) >> 5;
				if(run == 0)
					break;
				if (expandedFrames != null) {
					short[] colors = palette[b & 0x1f];
					if (colors != null) {
						// Palette rows hold 88 copies of one color, so copying a run of at most 7
						// never reads past them; null slots leave pixels 0, which is transparent.
						System.arraycopy(colors, 0, expandedFrames[f], p, run);
					}
				}
				p += run;
				++pos;
			}
		}
    }

    public final void paint(Graphics graphics) {
        // A negative frame skips drawing.
        if( frame < 0 ) return;

        try {
		if(expandedFrames != null)
		{
			cGame.directGraphics.drawPixelsShort( expandedFrames[frame], true, 0, width, offsetX, offsetY, width, height, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
			return;
		}

		if (cachedMode != mode || cachedFrame != frame) {
			cachedMode = mode;
			cachedFrame = frame;
			// Clearing first keeps null-palette runs transparent instead of showing the previous
			// frame.
			System.arraycopy(blankBuffer, 0, pixelBuffer, 0, 6688);
			int pos = frameOffsets[frame];
			int pixelCount = width * height;
			int p = 0;
			while (p < pixelCount) {
				byte index = data[pos++];
                short[] colors = palette[index & 0x1f];
				int run = (index & 0xe0) >> 5;
				if (colors != null) {
					if(run == 1) {
						pixelBuffer[p] = colors[0];
					} else {
						System.arraycopy(colors, 0, pixelBuffer, p, run);
					}
				}
				p += run;
			}
		}
		cGame.directGraphics.drawPixelsShort( pixelBuffer, true, 0, width, offsetX, offsetY, width, height, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    public final void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    public final void setFrame(int newFrame) {
        frame = newFrame;
        // Frames past the end wrap to 0; negative values are kept.
        if (frame >= frameCount) {
            frame = 0;
        }
    }

    public final void nextFrame() {
        setFrame(frame + 1);
    }

    static final void loadPalette(String paletteFile, int index) {
        try {
            byte[] bytes = new byte[64];
			cMIDlet.readEntry(14 + index, bytes, 0);
			for(int j = 0; j < 32; j++) {
				// Colors are stored as little-endian 16-bit values, and a zero color leaves its
				// slot null.
				short color = (short)(bytes[2*j+1] << 8 | bytes[2*j] & 255);
				if(color == 0) continue;
				short[] colors = new short[88];
				for(int k = 0; k < colors.length; k++)
					colors[k] = color;
				paletteCache[index][j] = colors;
			}
        } catch( Exception e ) {}
    }
}
