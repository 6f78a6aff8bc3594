/*
 * Background that fills its area with a single colour, covering width+1 by height+1 pixels from x,
 * y.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class ColorBackground extends Background {

    private final int color;

    public ColorBackground(int color) {
        this.color = color;
    }

    public void paint(int x, int y, int width, int height, Graphics g) {
        g.setColor(color);
        g.fillRect(x, y, width+1, height+1);
    }
}
