/*
 * A horizontal strip of icon-and-label tabs in which the selected tab has its own style. Triangle
 * arrows show where more tabs lie, and a scroll offset keeps the selected tab in view. measure
 * computes the size and offset from the tabs' measured widths and draw uses them, so measure must
 * run again after select changes the selection.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TabBar extends Widget {

	private final IconLabel[] tabs;
	private final ItemStyle selectedStyle, normalStyle;

	private int selected;
	private int scrollOffset;

	private int arrowSize = 10;
	private int arrowGap = 2;

	private int color = 0xffffff;

	public TabBar(String[] labels, Image[] icons, ItemStyle style) {
		super(null, 0, 2, style);

		// Either array may be null and is then replaced by a null-filled array of the other's
		// length; if both are null, labels.length throws.
		if (icons == null) {
			icons = new Image[labels.length];
		}
		else if (labels == null) {
			labels = new String[icons.length];
		}

		selectedStyle = UiStyles.activeTab;
		normalStyle = UiStyles.inactiveTab;

		tabs = new IconLabel[labels.length];

		for (int ti = 0; ti < icons.length; ++ti) {
			String label = labels[ti];
			Image icon = icons[ti];

			IconLabel tab = new IconLabel(null, icon, 0, label, normalStyle);
			tabs[ti] = tab;
		}

		// Tab 0 starts out selected, which matches the initial value 0 of selected.
		tabs[0].style = selectedStyle;
	}

	/**
	 * Restyles the old and the new tab and marks the layout invalid, so the widths and scroll
	 * offset are computed again.
	 */
	public void select(int index) {
		tabs[selected].applyStyle(normalStyle);
		tabs[index].applyStyle(selectedStyle);

		selected = index;
		layoutValid = false;
	}

	public void measure(int firstWidth, int maxWidth) {
		// arrowArea is one arrow plus a gap on each side, 10 + 2*2 = 14 with the defaults, and it
		// is also the minimum height.
		int arrowArea = arrowSize + 2*arrowGap;
		int height = arrowArea;
		int offset = 0;

		int available;
		int tabX;

		// Room is reserved for one arrow at either end, otherwise for two.
		if (selected == 0 || selected == tabs.length - 1) {
			available = maxWidth - height;
			tabX = height;
		}
		else {
			available = maxWidth - 2*height;
			tabX = 2*height;
		}

		int selectedX = 0;
		int selectedWidth = 0;

		// Tabs are laid out back to back from tabX. The tallest tab sets the height, and the
		// selected tab's start and width are kept for scrolling.
		for (int ti = 0; ti < tabs.length; ++ti) {
			IconLabel tab = tabs[ti];
			int h = tab.getPrefHeight(firstWidth, available);

			if (h > height) {
				height = h;
			}

			if (ti == selected) {
				selectedX = tabX;
				selectedWidth = tab.contentWidth;
			}

			tabX += tab.contentWidth;
		}

		preferredHeight = height;
		// The width is where the last tab ends, including the room reserved for arrows, not the
		// visible width.
		preferredWidth = tabX;

		// The first tab pins the offset to 0. Otherwise the strip shifts right if the selected tab
		// starts left of two arrow areas, or left if it ends past available. For example, with
		// available 200, arrowArea 14, selectedX 180, width 40 and offset 0, 180 + 40 > 200, so
		// the offset becomes 200 - 40 - 166 = -6.
		if (selected == 0) {
			scrollOffset = 0;
		}
		else if (scrollOffset + selectedX < 2*arrowArea) {
			scrollOffset = 2*arrowArea - selectedX;
		}
		else if (scrollOffset + selectedX + selectedWidth > available) {
			scrollOffset = available - selectedWidth - (selectedX - arrowArea);
		}
	}

	public void draw(int x, int top, int left, int right, Graphics g) {
		g.setColor(color);
		// Arrows are drawn two pixels lower, and top is restored afterwards for the tabs.
		top += 2;

		// A left arrow appears once a tab other than the first is selected and moves x past
		// itself; a right arrow appears unless the last tab is selected and moves right in.
		if (selected > 0) {
			int ax = x + arrowGap;

			g.fillTriangle(ax, top + arrowSize/2 - 1,
				ax + arrowSize, top,
				ax + arrowSize, top + arrowSize);

			x = ax + arrowSize + arrowGap;
		}

		if (selected < tabs.length - 1) {
			int ax = right - (arrowSize + arrowGap);
			int half = arrowSize/2;

			g.fillTriangle(ax, top,
				ax, top + arrowSize,
				ax + arrowSize, top + half - 1);

			right = ax - arrowGap;
		}

		top -= 2;

		// The clip is narrowed to the space between the arrows so scrolled tabs cannot paint over
		// them, and the previous clip is restored afterwards.
		int oldX = g.getClipX();
		int oldY = g.getClipY();
		int oldWidth = g.getClipWidth();
		int oldHeight = g.getClipHeight();

		g.setClip(x, top, right - x, oldHeight);
		
		int tabX = x + scrollOffset;
		int tabY = top;

		for (int ti = 0; ti < tabs.length; ++ti) {
			IconLabel tab = tabs[ti];
			tab.paint(tabX, tabY, left, right, g);

			tabX += tab.contentWidth;
		}

		g.setClip(oldX, oldY, oldWidth, oldHeight);
	}

	public String getTypeName() {
		return "tabbar";
	}

	public void applyStyle(ItemStyle style) {
		super.applyStyle(style);

		// If the style has an integer under this key it becomes the arrow colour; otherwise the
		// white default stays.
		Integer c = style.getInteger(47);
		if (c != null) {
			color = c.intValue();
		}
	}

}
