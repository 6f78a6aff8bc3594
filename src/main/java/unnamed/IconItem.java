/*
 * A TextItem that also draws an image to the left, right, top or bottom of its text, or centred on
 * it. measure reserves room for the image around the text size from TextItem. draw places the
 * image, then shifts the origin or the bounds for the inherited text drawing. draw uses
 * imageWidth, imageHeight and textOffsetY, which only measure sets, so measure must run first. The
 * position comes from style key 7 or from setLayout, and changing the image or layout clears
 * layoutValid.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * "Kuvallinen tekstialkio".
 */
public class IconItem extends TextItem {
	
	public Image image;
	
	// Kuvan sijainti: Graphics.LEFT, RIGHT, TOP, BOTTOM tai HCENTER | VCENTER
	private int layout = Graphics.LEFT;
	private int imageHeight;
	private int imageWidth;
	private int textOffsetY;
	
	
	public IconItem(String textContent, Image image, ItemStyle style) {
		super(null, textContent, 1, style);
		if (image != null)
			setImage(image);
	}
	
	public String getTypeName() {
		return "icon";
	}
	
	/**
	 * Without an image the item measures exactly like plain text.
	 */
	public void measure(int firstWidth, int lineWidth) {
		if (image == null) {
			super.measure(firstWidth, lineWidth);
			return;
		}
		imageWidth = image.getWidth();
		imageHeight = image.getHeight();
		// For top, bottom or centred images, the image height plus rowGap is added to the text
		// height, and the width becomes the larger of text and image.
		if (layout != Graphics.LEFT && layout != Graphics.RIGHT) {
			imageHeight += rowGap;
			super.measure(firstWidth, lineWidth);

			preferredHeight += imageHeight;

			// Kuva ratkaisee leveyden
			if (imageWidth > preferredWidth)
				preferredWidth = imageWidth;
		} else {
			// Side images reserve their width plus imageGap from both line widths; for example,
			// lineWidth 176 with a 16 px image and a gap of 4 measures the text at 156.
			imageWidth += imageGap;
			
			int innerFirstWidth = firstWidth - imageWidth;
			int innerLineWidth = lineWidth - imageWidth;
			
			super.measure(innerFirstWidth, innerLineWidth);

			// Kuva on tekstiä korkeampi: tasataan teksti kuvan viereen
			if (imageHeight > preferredHeight) {

				// The vertical alignment comes from styleFlags. Both TOP and BOTTOM, or neither,
				// centre the text: a 30 px image with 20 px text gives offset 5, BOTTOM gives 10,
				// and TOP gives 0.
				int alignment = styleFlags & (Graphics.TOP | Graphics.BOTTOM);
				if (alignment == (Graphics.TOP | Graphics.BOTTOM) ||
						alignment == 0) {
					
					textOffsetY = (imageHeight - preferredHeight) / 2;
					
				} else if (alignment == Graphics.BOTTOM) {
					
					textOffsetY = imageHeight - preferredHeight;
					
				} else {
					textOffsetY = 0;
				}

				preferredHeight = imageHeight;
			} else {
				textOffsetY = 0;
			}
			
			// A full-width item with a right image lets the text take the whole inner width, so
			// the image sits at the far edge.
			if (fullWidth && layout == Graphics.RIGHT)
				preferredWidth = innerFirstWidth;

			preferredWidth += imageWidth;
		}
	}
	
	public void draw(int x, int y, int left, int right, Graphics g) {
		if (image != null) {
			if (layout == Graphics.LEFT) {
				g.drawImage(image, x, y, Graphics.LEFT | Graphics.TOP);
				x += imageWidth;
				left += imageWidth;
				y += textOffsetY;
				
			} else if (layout == Graphics.RIGHT) {
				// The image is anchored at the right edge of the measured width, and the text's
				// right bound shrinks by the reserved width.
				g.drawImage(image, x + preferredWidth, y, Graphics.RIGHT | Graphics.TOP);
				right -= imageWidth;
				y += textOffsetY;
				
			} else if (layout == Graphics.TOP) {
				int centerX = left + (right - left) / 2;
				g.drawImage(image, centerX, y, Graphics.HCENTER | Graphics.TOP);
				// The text starts below the image; imageHeight already includes rowGap from
				// measure.
				y += imageHeight;
				
			} else if (layout == Graphics.BOTTOM) {
				int centerX = left + (right - left) / 2;
				int bottomY = y + preferredHeight;
				g.drawImage(image, centerX, bottomY, Graphics.HCENTER | Graphics.BOTTOM);
				
			} else {
				int centerX = left + (right - left) / 2;
				int centerY = y + preferredHeight / 2;
				// In the centred case the image is drawn over the middle of the item, and the text
				// is drawn from the unchanged origin.
				g.drawImage(image, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
			}
		}
		
		super.draw(x, y, left, right, g);
		
	}
	
	public void applyStyle(ItemStyle style) {
		super.applyStyle(style);
		
		// Values 0 to 4 of style key 7 map to the five positions; any other value leaves the
		// current layout as it is.
		Integer intLayout = style.getInteger(7);
		if (intLayout != null) {
			
			switch (intLayout.intValue()) {
			case 0:
				layout = Graphics.LEFT;
				break;
			case 1:
				layout = Graphics.RIGHT;
				break;
			case 2:
				layout = Graphics.TOP;
				break;
			case 3:
				layout = Graphics.BOTTOM;
				break;
			case 4:
				layout = Graphics.HCENTER | Graphics.VCENTER;
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * On an IOException or a null result, the current image is kept.
	 */
	public void loadImage(String src) {
		try {
			Image img = UiStyles.loadImage(src, this, false);
			if (img != null)
				setImage(img);
		} catch (IOException e) {}
	}
	
	public void setImage(Image image) {
		layoutValid = false;
		this.image = image;
	}
	
	public void setLayout(int layout) {
		this.layout = layout;
		
		layoutValid = false;
	}
}
