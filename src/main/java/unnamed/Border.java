package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Border {
    public int thickness = 1;

    public abstract void draw(int i, int i2, int i3, int i4, Graphics graphics);
}
