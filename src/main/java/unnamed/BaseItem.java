package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Holds a column of items: a screen's main view, the soft-key menu, a tab's content and the
 * base of ChoiceGroup. Items are laid out top to bottom; one item with a weight other than 0
 * can have the focus, which UP and DOWN move and which shows in the item's focused style.
 * Keys go to the focused item first. A container given its vertical bounds with onResize
 * scrolls (scrollOffset, never above 0) so the focused item, or the part of it the item
 * reports through visibleX/visibleY/visibleHeight, stays in view; without bounds it passes
 * that part on to its parent the same way.
 */
public class BaseItem extends Widget {
    private static final int NO_POSITION = -9999;

    public ObjectList elements;
    /** The items of elements as an array, renewed whenever elements changes. */
    public volatile Widget[] items;
    public int focusIndex = -1;
    public Widget focused;
    public int scrollOffset;
    /** While true, the next layout focuses the first focusable item at or after pendingIndex. */
    public boolean pendingLayout;
    public int pendingIndex;

    private final boolean autoFocus;
    private ItemStyle focusedOriginalStyle;
    private int viewTop = -1;
    private int viewBottom = -1;
    private int[] itemY = new int[0];
    private boolean scrollPending;

    public BaseItem(boolean autoFocus) {
        this(null, autoFocus, null, -1, -1);
    }

    public BaseItem(boolean autoFocus, ItemStyle style) {
        this(null, autoFocus, style, -1, -1);
    }

    /**
     * @param top screen y where the visible area starts, -1 when the container does not scroll
     * @param bottom screen y where the visible area ends, -1 when the container does not scroll
     */
    public BaseItem(String label, boolean autoFocus, ItemStyle style, int top, int bottom) {
        super(label, 0, 0, style);
        this.autoFocus = autoFocus;
        this.pendingLayout = autoFocus;
        this.elements = new ObjectList();
        this.items = new Widget[0];
        onResize(top, bottom);
    }

    public void addItem(Widget item) {
        item.parent = this;
        if (item.textBlock != null) {
            item.textBlock.parent = this;
        }
        elements.add(item);
        updateItems();
        invalidateAll();
    }

    public void removeItem(int index) {
        elements.remove(index);
        if (index == focusIndex) {
            unfocus();
            pendingLayout = autoFocus;
            pendingIndex = 0;
        } else if (index < focusIndex) {
            focusIndex--;
        }
        updateItems();
        invalidateAll();
    }

    public void clear() {
        unfocus();
        elements.clear();
        updateItems();
        scrollOffset = 0;
        pendingLayout = autoFocus;
        pendingIndex = 0;
        invalidateAll();
    }

    public int getItemCount() {
        return elements.size();
    }

    public int getSelectedIndex() {
        return focusIndex;
    }

    public Widget getCurrentItem() {
        return focused;
    }

    /**
     * Gives the focus to item, which stands at index, and scrolls it into view.
     */
    public void replaceItem(int index, Widget item) {
        if (item != focused) {
            unfocus();
            if (item != null) {
                if (item.style != null && !item.dirty) {
                    // not laid out yet: its own style first, so the focus can be undone to it
                    item.applyStyle(item.style);
                }
                focusedOriginalStyle = item.focus(altStyle != null ? altStyle : UiStyles.focusedStyle);
            }
            focused = item;
        }
        focusIndex = item != null ? index : -1;
        scrollPending = true;
        invalidateAll();
    }

    private void unfocus() {
        Widget old = focused;
        focused = null;
        focusIndex = -1;
        if (old != null) {
            old.defocus(focusedOriginalStyle);
        }
    }

    /**
     * Focuses the item at index when it can take the focus, and brings it into view.
     */
    public void scrollToItem(int index) {
        if (index < 0 || index >= items.length) {
            return;
        }
        Widget item = items[index];
        if (item.weight != 0) {
            replaceItem(index, item);
        } else if (index < itemY.length) {
            showArea(itemY[index], itemY[index] + item.contentHeight);
        }
    }

    /**
     * Sets the screen rows between which this container is visible.
     */
    public void onResize(int top, int bottom) {
        viewTop = top;
        viewBottom = bottom;
    }

    /**
     * Applies a screen's style; with ignoreBackground the screen paints background and border.
     */
    public void setFormStyle(ItemStyle style, boolean ignoreBackground) {
        applyStyle(style);
        if (ignoreBackground) {
            background = null;
            overlay = null;
            borderWidth = 0;
        }
    }

    public boolean onKeyRelease(int keyCode, int keyAction) {
        Widget item = focused;
        if (item instanceof BaseItem) {
            return ((BaseItem) item).onKeyRelease(keyCode, keyAction);
        } else if (item instanceof InputField) {
            return ((InputField) item).keyReleased(keyCode, keyAction);
        }
        return false;
    }

    public boolean handleKey(int keyCode, int keyAction) {
        Widget item = focused;
        if (item != null && item.handleKey(keyCode, keyAction)) {
            if (item == focused && item.visibleX != NO_POSITION && focusIndex < itemY.length) {
                // keep the part the item points at (e.g. the caret's line) in view
                int top = itemY[focusIndex] + (item.contentY - item.paintTop) + item.visibleY;
                showArea(top, top + item.visibleHeight);
            }
            return true;
        }
        if (keyAction == Canvas.DOWN) {
            return shiftFocus(true);
        } else if (keyAction == Canvas.UP) {
            return shiftFocus(false);
        }
        return super.handleKey(keyCode, keyAction);
    }

    private boolean shiftFocus(boolean forward) {
        Widget[] list = items;
        int[] ys = itemY;
        int next = -1;
        if (forward) {
            for (int i = focusIndex + 1; i < list.length; i++) {
                if (list[i].weight != 0) {
                    next = i;
                    break;
                }
            }
        } else {
            int start = focusIndex == -1 ? list.length : focusIndex;
            for (int i = start - 1; i >= 0; i--) {
                if (list[i].weight != 0) {
                    next = i;
                    break;
                }
            }
        }
        int view = getViewHeight();
        if (view > 0 && list.length == ys.length) {
            // an item still out of view is scrolled towards first, so text between items is read
            if (forward) {
                boolean reachable = next != -1 && ys[next] + scrollOffset < view;
                if (!reachable && preferredHeight + scrollOffset > view) {
                    scrollOffset = Math.max(scrollOffset - (view * 2 / 3), view - preferredHeight);
                    return true;
                }
            } else {
                boolean reachable = next != -1 && ys[next] + list[next].contentHeight + scrollOffset > 0;
                if (!reachable && scrollOffset < 0) {
                    scrollOffset = Math.min(scrollOffset + (view * 2 / 3), 0);
                    return true;
                }
            }
        }
        if (next == -1) {
            return false;
        }
        replaceItem(next, list[next]);
        if (next < ys.length) {
            showArea(ys[next], ys[next] + list[next].contentHeight);
        }
        return true;
    }

    /**
     * Brings the rows top..bottom of the content into view: by scrolling when this container
     * has bounds, otherwise by reporting them to the parent.
     */
    private void showArea(int top, int bottom) {
        int view = getViewHeight();
        if (view <= 0) {
            visibleX = 0;
            visibleY = top;
            visibleHeight = bottom - top;
            visibleWidth = contentWidth;
            return;
        }
        if (bottom + scrollOffset > view) {
            scrollOffset = view - bottom;
        }
        if (top + scrollOffset < 0) {
            scrollOffset = -top;
        }
        if (scrollOffset > 0) {
            scrollOffset = 0;
        }
    }

    private int getViewHeight() {
        if (viewTop < 0 || viewBottom <= viewTop) {
            return 0;
        }
        return (viewBottom - viewTop) - (marginTop + borderWidth + topInset + bottomInset + borderWidth + marginBottom);
    }

    private void updateItems() {
        Widget[] list = new Widget[elements.size()];
        elements.toArray(list);
        items = list;
    }

    /**
     * A screen can be filled on another thread while it is painted: when items came or went
     * during this layout, the container stays invalid, so the repaint that follows lays it out
     * again with all of them.
     */
    public void layout(int firstWidth, int lineWidth) {
        Widget[] list = items;
        super.layout(firstWidth, lineWidth);
        if (list != items) {
            layoutValid = false;
        }
    }

    public void measure(int firstWidth, int lineWidth) {
        Widget[] list = items;
        int[] ys = new int[list.length];
        int y = 0;
        int width = 0;
        for (int i = 0; i < list.length; i++) {
            Widget item = list[i];
            if (pendingLayout && i >= pendingIndex && item.weight != 0) {
                pendingLayout = false;
                if (item != focused) {
                    replaceItem(i, item);
                }
            }
            ys[i] = y;
            y += item.getPrefHeight(lineWidth, lineWidth);
            if (i < list.length - 1) {
                y += rowGap;
            }
            if (item.contentWidth > width) {
                width = item.contentWidth;
            }
        }
        itemY = ys;
        preferredWidth = width;
        preferredHeight = y;
        int view = getViewHeight();
        int bottom = y;
        Widget current = focused;
        if (current != null && focusIndex >= 0 && focusIndex < ys.length && current.visibleX != NO_POSITION) {
            // the focused item may reach further down, like an opened popup
            bottom = Math.max(bottom, ys[focusIndex] + (current.contentY - current.paintTop) + current.visibleY + current.visibleHeight);
        }
        if (view > 0 && scrollOffset < view - bottom) {
            scrollOffset = Math.min(0, view - bottom);
        }
        if (scrollPending) {
            scrollPending = false;
            if (focused != null && focusIndex >= 0 && focusIndex < ys.length) {
                showArea(ys[focusIndex], ys[focusIndex] + focused.contentHeight);
            }
        }
    }

    public void draw(int x, int y, int left, int right, Graphics g) {
        Widget[] list = items;
        int[] ys = itemY;
        int count = Math.min(list.length, ys.length);
        int clipTop = g.getClipY();
        int clipBottom = clipTop + g.getClipHeight();
        y += scrollOffset;
        Widget last = focused;
        for (int i = 0; i < count; i++) {
            Widget item = list[i];
            int itemTop = y + ys[i];
            if (item == last || itemTop > clipBottom || itemTop + item.contentHeight < clipTop) {
                continue;
            }
            item.paint(x, itemTop, left, right, g);
        }
        // the focused item last, so an opened popup lies over the items below it
        int index = focusIndex;
        if (last != null && index >= 0 && index < count && list[index] == last) {
            last.paint(x, y + ys[index], left, right, g);
        }
    }

    public String getTypeName() {
        return "container";
    }

    public boolean isBusy() {
        boolean busy = super.isBusy();
        Widget[] list = items;
        for (int i = 0; i < list.length; i++) {
            busy |= list[i].isBusy();
        }
        return busy;
    }

    /**
     * Focusing the container focuses one of its items when none has the focus yet.
     */
    public ItemStyle focus(ItemStyle fallback) {
        ItemStyle original = super.focus(fallback);
        if (focused == null) {
            Widget[] list = items;
            for (int i = pendingIndex < list.length ? pendingIndex : 0; i < list.length; i++) {
                if (list[i].weight != 0) {
                    replaceItem(i, list[i]);
                    break;
                }
            }
        }
        return original;
    }

    /**
     * Losing the focus unfocuses the focused item; a container that focuses by itself focuses
     * the same index again at its next layout, the others when they are focused again.
     */
    public void defocus(ItemStyle style) {
        int index = focusIndex;
        unfocus();
        if (index != -1) {
            pendingIndex = index;
            pendingLayout = autoFocus;
        }
        super.defocus(style);
    }

    public void onShow() {
        Widget[] list = items;
        for (int i = 0; i < list.length; i++) {
            list[i].onShow();
        }
    }

    public void onHide() {
        Widget[] list = items;
        for (int i = 0; i < list.length; i++) {
            list[i].onHide();
        }
    }
}
