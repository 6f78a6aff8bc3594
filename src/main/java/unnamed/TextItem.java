/*
 * A text widget that wraps its string into lines during measure and draws those lines in the
 * style's font and colour, aligned left, centred or right. draw uses the lines from the last
 * measure, so text changes should go through setString, which invalidates the layout.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextItem extends Widget {

	public String text;
	public String[] lines;

	public int textColor;
	public Font font;

	public TextItem(String label, String text, ItemStyle style) {
		this(label, text, 0, style);
	}

	public TextItem(String label, String initialText, int weight) {
		this(label, initialText, weight, null);
	}

	public TextItem(String label, String initialText, int weight, ItemStyle style) {
		super(label, 0, weight, style);
		text = initialText;
	}

	public String getString() {
		return text;
	}

	public void setString(String value) {
		text = value;
		// A null text drops the cached lines; other text keeps the old lines until the next
		// measure.
		if (text == null) {
			lines = null;
		}

		invalidateAll();
	}

	// The first line starts at x, the following lines at left.
	public void draw(int x, int top, int left, int right, Graphics g) {
		if (text == null) {
			return;
		}

		g.setFont(font);
		g.setColor(textColor);

		// Each line moves down by the font height plus rowGap.
		int step = font.getHeight() + rowGap;
		int mid = 0;

		if (centered) {
			mid = left + (right - left) / 2;
		}

		for (int i = 0; i < lines.length; ++i) {
			String line = lines[i];
			if (rightAligned) {
				g.drawString(line, right, top, Graphics.TOP|Graphics.RIGHT);
			}
			else if (centered) {
				g.drawString(line, mid, top, Graphics.TOP|Graphics.HCENTER);
			}
			else {
				g.drawString(line, x, top, Graphics.TOP|Graphics.LEFT);
			}

			x = left;
			top += step;
		}
	}

	public void measure(int firstWidth, int maxWidth) {
		// Falls back to the default font when no style has supplied one.
		if (text != null && font == null) {
			font = Font.getDefaultFont();
		}

		if (text == null) {
			preferredHeight = 0;
			preferredWidth = 0;
			return;
		}

		String[] wrapped = TextUtils.wrapText(text, font, firstWidth, maxWidth);

		int stepHeight = font.getHeight();
		// rowGap lies only between lines, so 3 lines in a 12-pixel font with rowGap 2 give 3*14 -
		// 2 = 40.
		preferredHeight = wrapped.length * (stepHeight + rowGap) -
			rowGap;

		int maxLineWidth = 0;

		for (int i = 0; i < wrapped.length; ++i) {
			String line = wrapped[i];

			int width = font.stringWidth(line);
			if (width > maxLineWidth) {
				maxLineWidth = width;
			}
		}

		preferredWidth = maxLineWidth;
		lines = wrapped;
	}

	public void applyStyle(ItemStyle style) {
		super.applyStyle(style);

		textColor = style.color;
		font = style.font;
	}

	/**
	 * SearchScreen builds its selectable choice entries with weight 2, so they report as buttons.
	 */
	public String getTypeName() {
		if (weight == 2) {
			return "button";
		}

		if (weight == 1) {
			return "a";
		}

		return "p";
	}

}
