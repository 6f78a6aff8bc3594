/*
 * Stand-in for the phone vendor's UI API (com.nokia.mid.ui.DirectUtils), which no registry serves.
 * Only the member the MIDlet calls: a mutable image of a size, filled with one ARGB colour.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {
    public static Image createImage(int width, int height, int argb) {
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        g.setColor(argb & 0xFFFFFF);
        g.fillRect(0, 0, width, height);
        return image;
    }
}
