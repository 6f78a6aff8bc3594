/*
 * A background that fills a rounded rectangle in one color, then paints a plain rectangle over its
 * lower half so only the top corners stay rounded.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class RoundBox extends Background {
    private final int color;
    private final int arcWidth;
    private final int arcHeight;

    public RoundBox(int color, int arcWidth, int arcHeight) {
        this.color = color;
        this.arcWidth = arcWidth;
        this.arcHeight = arcHeight;
    }

    public void paint(int x, int y, int w, int h, Graphics g) {
        g.setColor(this.color);
        // For h = 11, the covering rectangle starts at y + 5 and is 5 + 1 + 1 = 7 pixels tall,
        // filling rows y + 5 through y + 11.
        g.fillRoundRect(x, y, w, h, this.arcWidth, this.arcHeight);
        /* fill missing corner, which is taken by the round corner */
        g.fillRect(x, y + h / 2,
                w, h / 2 + (h & 1) + 1);
    }
}
