package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A drop shadow of the given colour and width along the right and bottom edges of a box.
 */
public class ShadowBorder extends Border {
    private final int color;

    public ShadowBorder(int color, int width) {
        this.color = color;
        this.thickness = width;
    }

    public void draw(int x, int y, int width, int height, Graphics g) {
        g.setColor(this.color);
        // inside the box's border area, starting one width in from the top and left corners
        g.fillRect(x + width - this.thickness, y + this.thickness, this.thickness, height - this.thickness);
        g.fillRect(x + this.thickness, y + height - this.thickness, width - this.thickness, this.thickness);
    }
}
