package com.nokia.mid.ui;

/**
 * Stand-in for the phone's Nokia UI API: the drawing calls the game makes beyond MIDP Graphics.
 */
public interface DirectGraphics {
    // 16-bit pixels, 4 bits each of alpha, red, green and blue.
    int TYPE_USHORT_4444_ARGB = 4444;

    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format);

    void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);

    void drawPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);
}
