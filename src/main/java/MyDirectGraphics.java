/*
 * Wraps an LCDUI Graphics in Nokia DirectGraphics to draw 16-bit pixel arrays and polygon versions
 * of rounded rectangles. setGraphics must run before any drawing, because every draw call gets a
 * fresh DirectGraphics from the stored graphics. Both rectangle methods share buildOutline, which
 * fills twelve clockwise points, and getOpaqueColor, which gives the current color full alpha.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

public class MyDirectGraphics {
    public DirectGraphics directGraphics = null;
    public Graphics graphics = null;

    public final void setGraphics(Graphics graphics) {
        this.graphics = graphics;
        directGraphics = DirectUtils.getDirectGraphics(graphics);
    }

    public final void drawPixelsShort(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format) {
        // DirectGraphics is fetched again from the stored graphics on each call, so drawing
        // follows whatever Graphics setGraphics last stored.
        directGraphics = DirectUtils.getDirectGraphics(graphics);
        directGraphics.drawPixels(pixels, transparency, offset, scanlength, x, y, width, height, manipulation, format);
    }

    private void setPoint(int[] xs, int[] ys, int index, int x, int y) {
        xs[index] = x;
        ys[index] = y;
    }

    // Builds a 12-point outline of a rectangle with cut corners and returns the point count.
    private int buildOutline(int[] xs, int[] ys, int x, int y, int width, int height, int arcWidth, int arcHeight) {
        // Corner points sit a quarter of the arc size in from each edge; for arcWidth 8 and
        // arcHeight 8 the top-right corner runs (x+width-8, y), (x+width-2, y+2), (x+width, y+8).
        // Both arrays need at least 12 slots.
        int cornerX = arcWidth / 4;
        int cornerY = arcHeight / 4;
        setPoint(xs, ys, 0, x + arcWidth, y);
        setPoint(xs, ys, 1, x + width - arcWidth, y);
        setPoint(xs, ys, 2, x + width - cornerX, y + cornerY);
        setPoint(xs, ys, 3, x + width, y + arcHeight);
        setPoint(xs, ys, 4, x + width, y + height - arcHeight);
        setPoint(xs, ys, 5, x + width - cornerX, y + height - cornerY);
        setPoint(xs, ys, 6, x + width - arcWidth, y + height);
        setPoint(xs, ys, 7, x + arcWidth, y + height);
        setPoint(xs, ys, 8, x + cornerX, y + height - cornerY);
        setPoint(xs, ys, 9, x, y + height - arcHeight);
        setPoint(xs, ys, 10, x, y + arcHeight);
        setPoint(xs, ys, 11, x + cornerX, y + cornerY);
        return 12;
    }

    // Current graphics color with a fully opaque alpha channel.
    private int getOpaqueColor() {
        // getColor returns 0xRRGGBB in the low 24 bits, so adding 255<<24 sets alpha to 0xFF, e.g.
        // 0x00FF00 becomes 0xFF00FF00.
        return (255 << 24) + graphics.getColor();
    }

    public final void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        // Sixteen slots leave room beyond the twelve points, and only pointCount of them are
        // passed to fillPolygon.
        int[] xs = new int[16];
        int[] ys = new int[16];
        int pointCount = buildOutline(xs, ys, x, y, width, height, arcWidth, arcHeight);
        int color = getOpaqueColor();
        directGraphics = DirectUtils.getDirectGraphics(graphics);
        directGraphics.fillPolygon(xs, 0, ys, 0, pointCount, color);
    }

    public final void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        int[] xs = new int[16];
        int[] ys = new int[16];
        int pointCount = buildOutline(xs, ys, x, y, width, height, arcWidth, arcHeight);
        int color = getOpaqueColor();
        directGraphics = DirectUtils.getDirectGraphics(graphics);
        directGraphics.drawPolygon(xs, 0, ys, 0, pointCount, color);
    }

}
