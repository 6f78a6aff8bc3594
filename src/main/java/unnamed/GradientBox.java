/*
 * Fills a rectangle with a colour gradient by drawing nested outlines, each one pixel further in
 * than the last. Each RGB channel steps from startColor toward endColor between outlines. A black
 * outline offset by one pixel is drawn first, and the given stroke style is used for the whole
 * draw and set back to SOLID at the end.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Tekee suorakulmion, missä on gradienttivärit
 */
public class GradientBox extends Background {
	
	private int startColor;
	private int endColor;
	private final int strokeStyle;
	
	public GradientBox(int startColor, int endColor, int strokeStyle) {
		this.startColor = startColor;
		this.endColor = endColor;
		this.strokeStyle = strokeStyle;
	}
	
	/**
	 * Moves one channel by its remaining distance divided by the smaller of w and h, truncated.
	 * For c=0, ec=255, w=100, h=40 it returns 6. When the distance is smaller than the divisor the
	 * result is unchanged, and the loop then ends through its bounds test.
	 */
	synchronized private int step(int c, int ec, int w, int h) {
		if (c != ec) {
			int div = (w <= h ? w : h);
			if (c < ec)
				c += (ec - c) / div;
			else
				c -= (c - ec) / div;
		}
		return c;
	}
	
	public void draw(int x, int y, int width, int height, Graphics g) {
		g.setStrokeStyle(strokeStyle);
		
		// Tehdään mustareunainen suorakulmio
		final int sx = x;
		final int sy = y;
		g.setColor(0);
		g.drawRect(x + 1, y + 1, width, height);
		
		// valmistaudutaan värien interpoloimiseen
		int red = (startColor >>> 16) & 0xff;
		int green = (startColor >>> 8) & 0xff;
		int blue = (startColor >>> 0) & 0xff;
		
		final int endRed = (endColor >>> 16) & 0xff;
		final int endGreen = (endColor >>> 8) & 0xff;
		final int endBlue = (endColor >>> 0) & 0xff;
		
		// Tehdään suorakulmiot piirtämällä monta päällekkäistä väriin samalta reunoiltan
		// vähän pienempää suorakulmiota. Tästä tulee gradienttitaustaväri.
		do {
			// Each pass shrinks the outline by one pixel per side offset, because x and y advance
			// while the far edge stays fixed.
			final int w = width - (x - sx);
			final int h = height - (y - sy);
			g.setColor(red, green, blue);
			g.drawRect(x, y, w, h);
			
			// The loop continues until every channel has reached its end value or the offset
			// passes the rectangle's far edge.
			x++;
			y++;
			
			red = step(red, endRed, w, h);
			green = step(green, endGreen, w, h);
			blue = step(blue, endBlue, w, h);
			
		} while ((red != endRed || green != endGreen || blue != endBlue) && x <= (width + sx) && y <= (height + sy));
		
		g.setStrokeStyle(Graphics.SOLID);
	}
	
}
