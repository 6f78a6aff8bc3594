package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Paints the area behind a widget or a screen.
 */
public abstract class Background {
    /** How far the content stands in from the edges of the background. */
    public int inset;

    public void draw(int x, int y, int width, int height, Graphics g) {
        paint(x, y, width, height, g);
    }

    public void paint(int x, int y, int width, int height, Graphics g) {
    }

    /** Whether the background animates and wants repainting. */
    public boolean isBusy() {
        return false;
    }

    /** Advances an animation; true when a repaint is needed. */
    public boolean tick() {
        return false;
    }
}
