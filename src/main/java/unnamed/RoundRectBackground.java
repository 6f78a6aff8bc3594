/*
 * Fills an area with a solid colour where only the top corners are rounded.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class RoundRectBackground extends Background {
    private final int color;
    private final int arcWidth;
    private final int arcHeight;

    public RoundRectBackground(int color, int arcWidth, int arcHeight) {
        this.color = color;
        this.arcWidth = arcWidth;
        this.arcHeight = arcHeight;
    }

    /**
     * Paints a rounded rectangle, then a plain rectangle from the middle row down that squares off
     * the bottom corners; for a height of 9, it starts at y + 4 and is 6 rows high.
     */
    public void paint(int x, int y, int width, int height, Graphics g) {
        g.setColor(color);
        g.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
        int y2 = y + height / 2;
        int h2 = ((height & 1) == 1) ? height / 2 + 1 : height / 2;
        g.fillRect(x, y2, width, h2 + 1);
    }
}
