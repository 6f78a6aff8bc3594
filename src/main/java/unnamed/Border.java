/*
 * Abstract base for borders that draw a rectangle outline with a set thickness.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Border {
    public int thickness = 1;

    public abstract void draw(int x, int y, int width, int height, Graphics g);
}
