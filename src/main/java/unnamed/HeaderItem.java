package unnamed;

import com.eltavio.service.midlet.EltavioMidlet;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * This class is used to print headers to the menu screens. A compact header
 * is 35 px high and shows the logo; otherwise the height is 5 + font height + 9 px.
 */
public final class HeaderItem extends ImageTextItem {
	
	public String text; // text to display on the header
	public boolean highlighted; // whether the background is colored
	public EltavioMidlet midlet;
	public boolean compact; // for compact or full header
	
	/**
	 * Creates a new header item with the given text.
	 *
	 * @param 	midlet
	 * 				The midlet.
	 * @param 	text
	 * 				The text to display on the header item.
	 * @param 	compact
	 *				Whether to display a compact logo header or a text header.
	 * @param 	highlighted 
	 * 				Whether to use a highlighted red background for the header item or not.
	 */
	public HeaderItem(EltavioMidlet midlet, String text, boolean compact, boolean highlighted) {
		// Send data to parent class
		super(null, -1, text, null, null, null, false, false, EltavioMidlet.smallFont, 0);

		// Init data
		this.text = text;
		this.highlighted = highlighted;
		this.compact = compact;
		this.midlet = midlet;
	} // HeaderItem


	/**
	 * Updates the maxWidth of the item and formats the text.
	 *
	 * @param	maxWidth
	 * 				The maximum width in pixels for this item or container 
	 * 				which holds this item.
	 * @param		defFont
	 *					The default font for this item.
	 * @param		defColor	
	 *					The default color for this item.
	 */
	public final void layout(int maxWidth, Font defFont, int defColor) {

		// Defaults apply only when no font is set. The color is replaced only in that case, which
		// keeps a color given together with a font.
		if (font == null) {
			font = defFont;
			color = defColor;
		}

		// Update data
		this.maxWidth = maxWidth;

		// Build text
		buildDisplayText();
	}


	/**
	 * Returns the preferred height of the item.
	 *
	 * @return	The preferred height of the item in pixels.
	 */
	public final int preferredHeight() {

		if (compact) {
			return 35;

		} else {
			// 5 px above the text, the font height, 5 px below and 4 px spacing. A 16 px font
			// gives 30 px.
			return 5 + EltavioMidlet.footerFont.getHeight() + 5 + 4;
		}
	}


	/**
	 * Paints the item on the screen.
	 *
	 * @param	x
	 * 				The x coordinate of the top left edge of the item (not used).
	 * @param	y
	 * 				The y coordinate of the top left edge of the item.
	 * @param 	g
	 * 				The graphics object.
	 */
	public final void paint(int x, int y, Graphics g) {

		// Set font
		g.setFont(EltavioMidlet.footerFont);

		if (highlighted) {
			// Red header
			g.setColor(0xCC0033);
			// The red band is 6 px shorter than the item and 5 px wider than maxWidth.
			g.fillRect(0, y, (maxWidth + 5), preferredHeight() - 6);
			g.setColor(0xFFFFFF);
		} else {
			g.setColor(0x333333);
		}

		// The x argument is ignored, so headers always start at the left edge.
		x = 0;

		// Draw the text on the screen
		if (compact) {
			g.drawImage(EltavioMidlet.logoImage, x + 10, (y + 3), Graphics.TOP | Graphics.LEFT);
			// Text y positions are absolute, not offset by y, so they line up only when the header
			// is painted at y 0.
			g.drawString("ESIMERKKI", x + 43, 6, Graphics.TOP
							| Graphics.LEFT);
			g.drawString("01 23 45", x + 43, 6 + EltavioMidlet.footerFont.getHeight() + 1, Graphics.TOP | Graphics.LEFT);
		} else {
			g.drawString(text, x + 5, 5, Graphics.TOP | Graphics.LEFT);
		}
	} // paint
} // class
