/*
 * Draws a border in one color as nested rectangles, one for each pixel of thickness, stepping
 * inward from the outer edge.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class ColorBorder extends Border {
    private final int color;

    public ColorBorder(int color, int thickness) {
        this.color = color;
        this.thickness = thickness;
    }

    public void draw(int x, int y, int width, int height, Graphics g) {
        g.setColor(this.color);
        g.drawRect(x, y, width, height);
        if (this.thickness > 1) {
            // For thickness 3 this draws insets 2 and then 1 after the outer rectangle at inset 0;
            // each inset shrinks width and height by twice the inset.
            for (int i = this.thickness - 1; i > 0; i--) {
                g.drawRect(x + i, y + i, width - (i * 2), height - (i * 2));
            }
        }
    }
}
