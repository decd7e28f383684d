/*
 * Wraps a MIDP Graphics in a DirectGraphics: 4444 pixels become an alpha image, and polygons are
 * filled row by row with fillRect.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the phone's Nokia UI API: hands out a DirectGraphics that draws through the MIDP
 * Graphics it was made for, so its clip applies as on a phone.
 */
public class DirectUtils {
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            // The manipulation argument is ignored, so the flips and rotations the Nokia API
            // applies are not done here.
            public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format) {
                // Other pixel formats, which the Nokia API accepts, throw here.
                if (format != TYPE_USHORT_4444_ARGB)
                    throw new IllegalArgumentException("format " + format);
                int[] argb = new int[width * height];
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        int p = pixels[offset + row * scanlength + col];
                        int a = transparency ? (p >> 12 & 15) * 17 : 255;
                        argb[row * width + col] = a << 24 | (p >> 8 & 15) * 0x110000 | (p >> 4 & 15) * 0x1100 | (p & 15) * 0x11;
                    }
                }
                // An image with alpha, drawn with drawImage, keeps the clip and leaves transparent
                // pixels out, where the host's drawRGB would not.
                g.drawImage(Image.createRGBImage(argb, width, height, true), x, y, Graphics.TOP | Graphics.LEFT);
            }

            public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
                int color = g.getColor();
                g.setColor(argbColor & 0xFFFFFF);
                int top = Integer.MAX_VALUE, bottom = Integer.MIN_VALUE;
                for (int i = 0; i < nPoints; i++) {
                    top = Math.min(top, yPoints[yOffset + i]);
                    bottom = Math.max(bottom, yPoints[yOffset + i]);
                }
                // Even-odd scanline fill through pixel centres.
                int[] cross = new int[nPoints];
                for (int y = top; y < bottom; y++) {
                    int n = 0;
                    for (int i = 0; i < nPoints; i++) {
                        int j = (i + 1) % nPoints;
                        int x1 = xPoints[xOffset + i], y1 = yPoints[yOffset + i];
                        int x2 = xPoints[xOffset + j], y2 = yPoints[yOffset + j];
                        if ((y1 <= y) != (y2 <= y))
                            cross[n++] = x1 + (int) ((long) (x2 - x1) * (2 * (y - y1) + 1) / (2 * (y2 - y1)));
                    }
                    java.util.Arrays.sort(cross, 0, n);
                    for (int k = 0; k + 1 < n; k += 2)
                        g.fillRect(cross[k], y, cross[k + 1] - cross[k], 1);
                }
                g.setColor(color);
            }

            public void drawPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
                int color = g.getColor();
                g.setColor(argbColor & 0xFFFFFF);
                for (int i = 0; i < nPoints; i++) {
                    int j = (i + 1) % nPoints;
                    g.drawLine(xPoints[xOffset + i], yPoints[yOffset + i], xPoints[xOffset + j], yPoints[yOffset + j]);
                }
                g.setColor(color);
            }
        };
    }
}
