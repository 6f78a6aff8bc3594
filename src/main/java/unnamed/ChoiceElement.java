/*
 * A choice entry that draws a radio or checkbox icon to the left of its text when its choice type
 * is EXCLUSIVE or MULTIPLE, and plain text for other types. measure builds the icons lazily, widens the item by the
 * icon width, lifts the height to the icon height and chooses the icon for the current selection.
 * setSelected and toggle swap the icon without measuring again.
 */
package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ChoiceElement extends IconItem {
	/**
	 * Shared by every instance and built once, in the borderColor of whichever instance builds
	 * them first.
	 */
	private static Image radioSelectedIcon;
	private static Image radioIcon;
	private static Image checkedBoxIcon;
	private static Image boxIcon;
	
	private boolean checkboxStyle;
	private Image onIcon, offIcon;
	public boolean selected;
	private Image currentIcon;
	private int iconWidth, iconOffsetY;
	public boolean iconStyled;
	private int choiceType;
	private int borderColor;
	/**
	 * When true, no off icon is built or measured.
	 */
	private boolean noAlternate;
	
	public ChoiceElement(String text, Image image, int choiceType, ItemStyle look) {
		super(text, image, look);
		this.iconStyled = choiceType == Choice.EXCLUSIVE ||
			choiceType == Choice.MULTIPLE;
		this.choiceType = choiceType;
		this.checkboxStyle = choiceType == Choice.MULTIPLE;
	}

	public String getTypeName() {
		if (choiceType == Choice.EXCLUSIVE) {
			return "radiobox";
		} else if (choiceType == Choice.MULTIPLE) {
			return "checkbox";
		} else if (choiceType == Choice.IMPLICIT) {
			return "listitem";
		} else {
			return "popup";
		}
	}
	
	/**
	 * Example: a 12-pixel checkbox icon with imageGap 2 gives iconWidth 14; text measuring 10 high
	 * then gets iconOffsetY 2 and the height is raised to 12.
	 */
	public void measure(int firstWidth, int lineWidth) {
		if (!iconStyled) {
			super.measure(firstWidth, lineWidth);
			return;
		}
		if (onIcon == null) {
			onIcon = createOnIcon();
		}
		if (offIcon == null && !noAlternate) {
			offIcon = createOffIcon();
		}
		int w = onIcon.getWidth();
		if (!noAlternate && offIcon.getWidth() > w) w = offIcon.getWidth();
		iconWidth = w + imageGap;
		int h = onIcon.getHeight();
		if (!noAlternate && offIcon.getHeight() > h) h = offIcon.getHeight();
		// The text is measured in the space left after the icon, and the width of following
		// lines is reduced by the same amount.
		super.measure(firstWidth - iconWidth, lineWidth - iconWidth);
		preferredWidth += iconWidth;
		if (preferredHeight < h) {
			iconOffsetY = h - preferredHeight;
			preferredHeight = h;
		} else {
			iconOffsetY = 0;
		}
		if (selected) {
			currentIcon = onIcon;
		} else {
			currentIcon = offIcon;
		}
	}

	private Image createOnIcon() {
		if (checkboxStyle) {
			if (checkedBoxIcon == null) {
				checkedBoxIcon = Image.createImage(12, 12);
				Graphics g = checkedBoxIcon.getGraphics();
				g.setColor(borderColor);
				g.drawRect(0, 0, 11, 11);
				g.drawRect(1, 1, 9, 9);
				g.drawLine(0, 0, 11, 11);
				g.drawLine(11, 0, 0, 11);
			}
			return checkedBoxIcon;
		} else {
			if (radioSelectedIcon == null) {
				radioSelectedIcon = Image.createImage(11, 11);
				Graphics g = radioSelectedIcon.getGraphics();
				g.setColor(borderColor);
				g.fillRect(0, 0, 12, 12);
				g.setColor(0xFFFFFF);
				g.fillArc(1, 1, 9, 9, 0, 360);
				g.setColor(borderColor);
				g.fillArc(3, 3, 5, 5, 0, 360);
			}
			return radioSelectedIcon;
		}
	}
	
	private Image createOffIcon() {
		if (checkboxStyle) {
			if (boxIcon == null) {
				boxIcon = Image.createImage(12, 12);
				Graphics g = boxIcon.getGraphics();
				g.setColor(borderColor);
				g.drawRect(0, 0, 11, 11);
				g.drawRect(1, 1, 9, 9);
			}
			return boxIcon;
		} else {
			if (radioIcon == null) {
				radioIcon = Image.createImage(11, 11);
				Graphics g = radioIcon.getGraphics();
				g.setColor(borderColor);
				g.fillRect(0, 0, 12, 12);
				g.setColor(0xFFFFFF);
				g.fillArc(1, 1, 9, 9, 0, 360);
			}
			return radioIcon;
		}
	}

	/**
	 * The icon is drawn at the top left, and the text is moved right by the icon width and down by
	 * iconOffsetY.
	 */
	public void draw(int x, int y, int left, int right, Graphics g) {
		if (iconStyled) {
			if (currentIcon != null) {
				g.drawImage(currentIcon, x, y, Graphics.TOP | Graphics.LEFT);
			}
			x += iconWidth;
			left += iconWidth;
			y += iconOffsetY;
		}
		super.draw(x, y, left, right, g);
	}
	
	public void applyStyle(ItemStyle style) {
		super.applyStyle(style);
		if (iconStyled) {
		}
	}
	
	/**
	 * Until measure has run, both icons are null, so a styled item draws no icon.
	 */
	public void setSelected(boolean selected) {
		this.selected = selected;
		if (selected) {
			currentIcon = onIcon;
		} else {
			currentIcon = offIcon;
		}
	}
	
	public void toggle() {
		setSelected(!selected);
	}
}
