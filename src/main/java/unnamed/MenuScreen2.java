/*
 * A full-screen list canvas: subclasses fill a vector of items with the add methods, then call
 * updateHeader or setHeader, which sizes the view, lays out every item and derives the scrollbar.
 * Key presses either move the view through moveCursor, in one of three modes chosen by mode, or
 * pass the cursor item its primary or secondary notification. Each move through moveCursor or
 * selectItem ends by recomputing the scrollbar thumb from the same view state that paint reads.
 * paint draws only the items from topIndex downward that fit in viewHeight, then the scrollbar
 * column, then the footer and an optional loading overlay.
 */
package unnamed;

import com.eltavio.service.midlet.EltavioMidlet;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

public abstract class MenuScreen2 extends Canvas {
    public EltavioMidlet midlet;
    public Vector items;
    public int cursor = 0;
    /**
     * Index of the first item painted at the top of the list area.
     */
    public int topIndex = 0;
    /**
     * Y position of the cursor item inside the view, in pixels; the advance and retreat methods
     * use it to decide when the view has to move.
     */
    public int pixelOffset = 0;
    /**
     * Pixels of the topIndex item hidden above the view; paint starts drawing at minus this value.
     */
    public int itemScroll = 0;
    /**
     * Canvas width less the 5-pixel scrollbar column, set in setHeader.
     */
    public int width = 0;
    /**
     * Canvas height less footerHeight and titleHeight, set in setHeader.
     */
    public int viewHeight = 0;
    public int contentHeight = 0;
    /**
     * Y where the scrollbar track switches from its light part to its dark part.
     */
    public int scrollSplit = 0;
    /**
     * Zero means the content fits and no scrollbar is drawn.
     */
    public int scrollThumbSize = 0;
    public int scrollThumbPos = 0;
    /**
     * 0 jumps between indented items, 1 steps one item at a time, 2 scrolls by pages; other values
     * make the move methods do nothing.
     */
    public int mode = 0;
    public int footerHeight = 0;
    public int titleHeight = 14;
    public static Font listFont = EltavioMidlet.smallFont;
    public Font selectedFont;
    public int normalStyle;
    public int selectedStyle;
    public int padTop = 0;
    public int padBottom = 0;
    public int cursorOffset;
    /**
     * -1 means unused; any other value replaces padTop in contentHeight and changes how
     * scrollSplit is computed.
     */
    public int fixedHeight = -1;
    /**
     * 0 outlines the cursor row, 1 fills it; other values draw no highlight.
     */
    public int paintMode = 1;
    /**
     * Graphics.setColor uses only the low 24 bits as RGB, so the top byte has no effect.
     */
    public int color = 0xCCCCCCBB;
    public String title = null;
    public String subtitle = null;
    public boolean hasOverlay = false;
    public boolean showIcons;

    public final ImageTextItem getItem(int i) {
        return (ImageTextItem) this.items.elementAt(i);
    }

    /**
     * Linear search returning the first position whose item index equals id, or -1 when none
     * matches.
     */
    public final int indexOfId(int id) {
        int len = this.items.size();
        for (int i = 0; i < len; i++) {
            if ((this.items.elementAt(i) instanceof ImageTextItem) &&
                ((ImageTextItem) this.items.elementAt(i)).index == id) {
                return i;
            }
        }
        return -1;
    }

    public abstract void onSelect(ImageTextItem item);

    public abstract void onAction(ImageTextItem item);

    /**
     * Creates the vector on first use, so a screen with no items added still has items null.
     */
    public final void addItem(ImageTextItem item) {
        if (this.items == null) {
            this.items = new Vector();
        }
        this.items.addElement(item);
    }

    /**
     * Takes the text of the first item whose indented flag is set; with none, both strings stay
     * null and setHeader drops the title area to zero height. items must already be non-null.
     */
    public final void updateHeader() {
        String title = null;
        String subtitle = null;
        int len = this.items.size();
        for (int i = 0; i < len; i++) {
            ImageTextItem item;
            if ((item = (ImageTextItem) this.items.elementAt(i)).indented) {
                title = item.primaryText;
                subtitle = item.secondaryText;
                break;
            }
        }
        setHeader(title, subtitle);
    }

    public MenuScreen2(EltavioMidlet midlet, boolean hasIcons) {
        setFullScreenMode(true);
        this.midlet = midlet;
        this.showIcons = hasIcons;
    }

    /**
     * DOWN and key 8 move only when canMoveForward allows it. UP and key 2 move only when
     * something lies above, that is when topIndex, cursor and itemScroll are not all zero.
     */
    public void keyPressed(int key) {
        int action = getGameAction(key);
        if (action == DOWN || key == KEY_NUM8) {
            if (this.canMoveForward()) {
                this.moveCursor(true);
                updateTitleFromCursor();
                this.repaint();
            }
            return;
        }
        if ((action == UP || key == KEY_NUM2) && (this.topIndex > 0 || this.cursor > 0 || this.itemScroll > 0)) {
            this.moveCursor(false);
            updateTitleFromCursor();
            this.repaint();
            return;
        }

        // -6 / -7: left / right soft key, -5: select key on some devices
        if (key == -6 || key == KEY_NUM5 || key == -5) {
            (getItem(this.cursor)).notifyPrimary();
        } else if (key == -7) {
            (getItem(this.cursor)).notifySecondary();
        }
    }

    /**
     * Replaces the header strings with the cursor item's text but, unlike setHeader, leaves
     * titleHeight and the layout untouched.
     */
    public final void updateTitleFromCursor() {
        ImageTextItem item;
        if ((item = getItemAt(this.cursor)) != null) {
            title = item.primaryText;
            subtitle = item.secondaryText;
        }
    }

    public final void paint(Graphics g) {
        // save clip
        int clipWidth = g.getClipWidth();
        // The restore below passes these back with the full canvas height.
        int clipX = g.getClipX();
        int clipY = g.getClipY();

        // background
        g.setFont(listFont);
        g.setColor(0xffffff);
        // width plus 5 is the full canvas width, so this clears the scrollbar column too.
        g.fillRect(0, 0, this.width + 5, this.viewHeight);

        // vertical split if scrolling needed
        int right = this.width + 5;
        // With a scrollbar, the list clip stops 5 pixels short so items cannot paint over it.
        if (this.scrollThumbSize != 0) {
            right -= 5;
        }
        // set top clip
        g.setClip(0, 0, right, this.viewHeight);

        int iy = 0 - this.itemScroll;
        int i = this.topIndex;
        ImageTextItem item = null;
        // Stops at the first item whose top is at or below the view bottom, or when items run out;
        // a partly visible last row is clipped.
        for (; iy < 0 + this.viewHeight && i < this.items.size(); i++) {
            // cursor item
            boolean isCursorItem = (i == this.cursor);
            item = (ImageTextItem) this.items.elementAt(i);
            // The highlight is drawn only when the cursor sits on an indented item and the mode is
            // 0 or 1, so page mode shows none.
            if (isCursorItem && item.indented) {
                if (this.mode == 0 || this.mode == 1) {
                    this.paintCursor(iy, right - 1, item.preferredHeight() - 1, g);
                    if (this.showIcons) {
                        g.drawImage(EltavioMidlet.selectionImage, 0, iy + 2, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
            // With icons on, every row shifts right by the selection image width, so text lines up
            // whether or not its row is selected.
            if (this.showIcons) {
                item.paint(2 + EltavioMidlet.selectionImage.getWidth(), iy, g);
            } else {
                item.paint(2, iy, g);
            }
            iy += item.preferredHeight();
        }

        // set right clip
        g.setClip(0 + this.width, 0, 5, this.viewHeight);

        // RIGHT VERTICAL SCROLL BAR
        if (this.scrollThumbSize != 0) {
            // Track runs in the rightmost 3 pixels: light from the top to scrollSplit, dark below,
            // then the thumb at scrollThumbPos.
            int r = 0 + this.width + 5;
            g.setColor(0x82C6E2);
            g.fillRect(r - 3, 0, 3, this.scrollSplit);
            g.setColor(0x005B99);
            g.fillRect(r - 3, this.scrollSplit, 3, this.viewHeight - this.scrollSplit);
            g.setColor(0x005B99);
            g.fillRect(r - 3, 0 + this.scrollThumbPos, 3, this.scrollThumbSize);
        }

        // restore clip
        g.setClip(clipX, clipY, clipWidth, this.getHeight());

        // Drawn after the clip is restored so the footer can paint outside the list area.
        EltavioMidlet.drawFooter(g, this, this.title, this.subtitle, true);

        // Drawn last so the indicator sits above the list and footer.
        if (this.hasOverlay) {
            EltavioMidlet.drawLoadingIndicator(g, this);
        }
    }

    public final void addEmptyItem() {
        addItem(new ImageTextItem(this, -1, "", "", "", null, false, false, EltavioMidlet.smallFont, 0));
    }

    public final void addTextItem(String content) {
        addItem(new ImageTextItem(this, -1, content, "", "", null, false, false, EltavioMidlet.smallFont, 0));
    }

    public final void addStyledItem(String content, Font f, int style) {
        addItem(new ImageTextItem(this, -1, content, "", "", null, false, false, f, style));
    }

    /**
     * The indented flag here only switches layoutMode to LAYOUT_WRAPPED.
     */
    public final void addImageItem(String imageKey, Image[] imgs, Font f, int style, boolean indented) {
        ImageTextItem item = new ImageTextItem(this, -1, imageKey, "", "", imgs, true, false, f, style);
        if (indented) {
            item.layoutMode = ImageTextItem.LAYOUT_WRAPPED;
        }
        addItem(item);
    }

    public final void addHeadingItem(String content, boolean indented) {
        ImageTextItem item = new ImageTextItem(this, -1, content, "", "", null, false, false, EltavioMidlet.smallFont, 0);
        if (indented) {
            item.layoutMode = ImageTextItem.LAYOUT_WRAPPED;
        }
        addItem(item);
    }

    public final void addActionItem(String content, int id, String leftSoftKey, String rightSoftKey) {
        addItem(new ImageTextItem(this, id, content, leftSoftKey, rightSoftKey, null, false, true, EltavioMidlet.smallFont, 0));
    }

    public final void addActionItemWithFlag(String content, int id, String leftSoftKey, String rightSoftKey, boolean indented) {
        ImageTextItem item = new ImageTextItem(this, id, content, leftSoftKey, rightSoftKey, null, false, true, EltavioMidlet.smallFont, 0);
        if (indented) {
            item.layoutMode = ImageTextItem.LAYOUT_WRAPPED;
        }
        addItem(item);
    }

    public final void addActionItemStyled(String content, int id, String leftSoftKey, String rightSoftKey, Font f, int style) {
        addItem(new ImageTextItem(this, id, content, leftSoftKey, rightSoftKey, null, false, true, f, style));
    }

    public final void addTextInputItem(String content, int id, Font f, int style, TextBox box, String name) {
        addItem(new ImageTextItem(this, id, content, "Syötä", "Takaisin", box, name, f, style));
    }

    public final void addChoiceItem(String content, int id, Font f, int style, List list, String name) {
        addItem(new ImageTextItem(this, id, content, "Valitse", "Takaisin", list, name, f, style));
    }

    public final void addSubMenu(String title, boolean compact, boolean highlighted) {
        addItem(new HeaderItem(this.midlet, title, compact, highlighted));
    }

    /**
     * Resets the view to the top, recomputes viewHeight and width from the canvas size, and relays
     * every item. Any exception from layoutItems is caught and ignored, and autoAdvance still
     * runs.
     */
    public final void setHeader(String headerText1, String headerText2) {
        this.title = headerText1;
        this.subtitle = headerText2;
        if (this.title == null && this.subtitle == null) {
            this.titleHeight = 0;
        } else {
            this.titleHeight = EltavioMidlet.footerHeight();
        }
        this.cursor = 0;
        this.pixelOffset = 0;
        this.itemScroll = 0;
        this.topIndex = 0;
        this.viewHeight = this.getHeight() - this.footerHeight - this.titleHeight;
        this.width = this.getWidth() - 5;
        try {
            layoutItems();
        } catch (Exception e) {
        }
        autoAdvance();
    }

    /**
     * Indented items are laid out with selectedFont and selectedStyle, the rest with listFont and
     * normalStyle. The summed item heights plus padding give contentHeight, which drives both the
     * thumb and the split.
     */
    public final void layoutItems() throws Exception {
        int currentHeight = 0;
        for (int i = 0; i < this.items.size(); i++) {
            ImageTextItem item;
            if ((item = ((ImageTextItem) this.items.elementAt(i))).indented) {
                item.layout(this.width, this.selectedFont, this.selectedStyle);
            } else {
                item.layout(this.width, listFont, this.normalStyle);
            }
            item.clipBottom = this.viewHeight + this.footerHeight;
            currentHeight += item.preferredHeight();
        }
        if (this.fixedHeight != -1) {
            // fixedHeight takes the place of padTop when set.
            this.contentHeight = currentHeight + this.fixedHeight + this.padBottom;
        } else {
            this.contentHeight = currentHeight + this.padTop + this.padBottom;
        }
        if (this.contentHeight > this.viewHeight) {
            // Thumb is the view's share of the content scaled to view height: viewHeight 200 and
            // contentHeight 800 give 200*200/800 = 50 pixels. Very tall content can fall below 3,
            // which is raised to 3.
            this.scrollThumbSize = this.viewHeight * this.viewHeight / this.contentHeight;
            if (this.scrollThumbSize < 3) {
                this.scrollThumbSize = 3;
            }
            this.updateScrollThumb();
        } else if (this.scrollThumbSize != 0) {
            this.scrollThumbSize = 0;
            this.scrollThumbPos = 0;
        }
        if (this.contentHeight != 0) {
            if (this.fixedHeight != -1) {
                // Example: currentHeight 300, padBottom 0, fixedHeight 100 and viewHeight 200 give
                // 300*200/400 = 150.
                this.scrollSplit =
                        (currentHeight + this.padBottom) * this.viewHeight / (currentHeight + this.fixedHeight + this.padBottom);
            } else {
                this.scrollSplit = this.viewHeight;
            }
        } else {
            this.scrollSplit = 0;
        }
    }

    /**
     * Only mode 0 acts: setHeader has just put the cursor on item 0, and if that item is not
     * indented the cursor advances to the next indented item.
     */
    public final void autoAdvance() {
        switch (this.mode) {
            case 0:
                if (this.items != null) {
                    if (this.items.size() > 0) {
                        if (!((ImageTextItem) this.items.elementAt(0)).indented) {
                            if (this.canMoveForward()) {
                                this.advanceCursorWrapped();
                            }
                        }
                    }
                }
                break;
        }
    }

    public final void paintCursor(int y, int w, int h, Graphics g) {
        switch (this.paintMode) {
            case 0:
                g.setColor(this.color);
                g.drawRect(0, y, w, h);
                break;
            case 1:
                g.setColor(this.color);
                g.fillRect(0, y, w, h);
                break;
        }
    }

    public final ImageTextItem getItemAt(int i) {
        return (ImageTextItem) this.items.elementAt(i);
    }

    /**
     * Dispatches on mode; for an unknown mode no position changes but the thumb is still
     * recomputed.
     */
    public final void moveCursor(boolean forwards) {
        if (forwards) {
            switch (this.mode) {
                case 0:
                    this.advanceCursorWrapped();
                    break;
                case 1:
                    this.advanceItemWrapped();
                    break;
                case 2:
                    this.scrollPageForward();
                    break;
            }
        } else {
            switch (this.mode) {
                case 0:
                    this.retreatItemWrapped();
                    break;
                case 1:
                    this.retreatCursor();
                    break;
                case 2:
                    this.scrollPageBack();
                    break;
            }
        }
        this.updateScrollThumb();
    }

    private void scrollPageBack() {
        this.items.elementAt(this.topIndex);
        ImageTextItem item;

        // One page is the view height less one font line and 30 pixels: viewHeight 200 and a
        // 14-pixel font give 156.
        this.itemScroll -= this.viewHeight - this.listFont.getHeight() - 30;
        // reached beginning of item?
        while (this.itemScroll < 0) {
            this.topIndex--;
            if (topIndex < 0) {
                this.topIndex = 0;
                this.itemScroll = 0;
                return;
            }
            item = (ImageTextItem) this.items.elementAt(this.topIndex);
            this.itemScroll += item.preferredHeight();
        }
    }

    private void scrollPageForward() {
        ImageTextItem item = (ImageTextItem) this.items.elementAt(this.topIndex);

        // determine bottom most item
        int visibleAmount = 0;
        visibleAmount += item.preferredHeight() - this.itemScroll;
        int i = this.topIndex;
        while (visibleAmount < this.viewHeight && i < items.size() - 1) {
            i++;
            item = (ImageTextItem) items.elementAt(i);
            visibleAmount += item.preferredHeight();
        }

        // increase view offset by 1 page
        this.itemScroll += this.viewHeight - this.listFont.getHeight() - 30;
        // find part of item is now the top one
        item = (ImageTextItem) items.elementAt(this.topIndex);
        // Moves the overflow into later items: heights 100, 100, 100 from topIndex 0 with a step
        // of 156 give itemScroll 56 on item 1.
        while (this.itemScroll > item.preferredHeight()) {
            this.itemScroll -= item.preferredHeight();
            this.topIndex++;
            // Past the end, the last item stays on top scrolled so that only one font line of its
            // bottom remains visible.
            if (topIndex >= this.items.size()) {
                this.topIndex--;
                this.itemScroll = item.preferredHeight() - this.listFont.getHeight();
                return;
            }
            item = (ImageTextItem) this.items.elementAt(this.topIndex);
        }
    }

    public final boolean canMoveForward() {
        switch (this.mode) {
            case 0:
                // Mode 0 can go on while the cursor is not the last item.
                if (this.cursor < this.items.size() - 1) {
                    return true;
                } else {
                    return false;
                }

            case 1:
                int havePixels = ((ImageTextItem) this.items.elementAt(this.cursor)).preferredHeight();
                // Mode 1 is blocked only on the last item once its remaining part fits the view.
                return !(cursor >= this.items.size() - 1 && (havePixels <= this.viewHeight || havePixels - this.itemScroll <= this.viewHeight));
            case 2:
                // determine contect length
                int length = 0;
                ImageTextItem item = (ImageTextItem)this.items.elementAt(this.topIndex);
                length += item.preferredHeight() - this.itemScroll;
                for(int i = this.topIndex+1; i < this.items.size(); i++) {
                    item = (ImageTextItem)this.items.elementAt(i);
                    length += item.preferredHeight();
                }
                // Mode 2 can go on when the content is taller than the view and more than one font
                // line lies below the view top.
                if (this.contentHeight < this.viewHeight) {
                    return false;
                } else if (length > listFont.getHeight()) {
                    return true;
                }
                return false;
        }
        return false;
    }

    /**
     * Puts item i in the second row, with the item before it as topIndex. Item 0 has none before
     * it, so it stays on top.
     */
    public final void selectItem(int i) {
        this.itemScroll = 0;
        this.pixelOffset = 1;
        this.cursor = i;
        this.topIndex = this.cursor > 0 ? this.cursor - 1 : 0;

        this.updateScrollThumb();
        this.repaint();
    }

    private void advanceCursorWrapped() {
        ImageTextItem item = (ImageTextItem) this.items.elementAt(this.cursor);

        // handle items larger than view
        int havePixels = item.preferredHeight();

        // An item taller than the view is paged through first, each step leaving one font line of
        // overlap; the cursor moves to the next item only once the rest of the tall item fits.
        if (havePixels > this.viewHeight) {
            this.itemScroll += this.viewHeight - this.listFont.getHeight();
            if (havePixels - this.itemScroll <= this.viewHeight) {
                if (this.cursor >= this.items.size() - 1) {
                    return;
                }
                this.cursor++;
                item = (ImageTextItem) this.items.elementAt(this.cursor);
                // Setting the offset to the view bottom forces the fit check below to reposition
                // the view around the new cursor item.
                this.pixelOffset = this.viewHeight;
            } else {
                return;
            }
        } else {
            if (this.cursor < this.items.size() - 1) {
                // The next indented item starts below the cursor item and the rows between them.
                int delta = havePixels;
                int j;
                for (j = this.cursor + 1; j < this.items.size(); j++) {
                    item = (ImageTextItem) this.items.elementAt(j);

                    if (item.indented) {
                        break;
                    }
                    delta += item.preferredHeight();
                }
                // No indented item follows: the cursor stays and its item becomes the top row.
                if (j == this.items.size()) {
                    this.topIndex = this.cursor;
                    this.itemScroll = 0;
                    this.pixelOffset = 0;
                    return;
                }
                this.pixelOffset += delta;
                if (item != null) {
                    this.cursor = j;
                }
            }
        }

        // When the cursor item would end below the view, it is placed flush with the bottom.
        // Example with viewHeight 200, cursor item 40 and four 50-pixel items above: pixelOffset
        // 160, remaining goes 110, 60, 10, -40, so topIndex is four above the cursor with 40
        // pixels hidden, leaving 10 + 150 = 160 above the cursor.
        if (this.pixelOffset + item.preferredHeight() > this.viewHeight) {
            this.pixelOffset = this.viewHeight - item.preferredHeight();
            // The item alone is taller than the view, so it starts at the top instead.
            if (this.pixelOffset < 0) {
                this.topIndex = this.cursor;
                this.itemScroll = 0;
            } else {
                int remaining = this.pixelOffset;

                int i;
                for (i = this.cursor; remaining > 0 && i > 0; ) {
                    i--;
                    item = (ImageTextItem) this.items.elementAt(i);
                    remaining -= item.preferredHeight();
                }

                this.topIndex = i;
                this.itemScroll = Math.abs(remaining);
            }
        }
    }

    /**
     * Mode 1 forward: same paging and bottom-fit logic as advanceCursorWrapped, but the cursor
     * steps to the very next item whatever its indented flag.
     */
    private void advanceItemWrapped() {
        ImageTextItem item = (ImageTextItem) this.items.elementAt(this.cursor);
        int extra = item.preferredHeight();

        // handle item bigger then screen keeping
        if (extra > this.viewHeight) {
            this.itemScroll += this.viewHeight - this.listFont.getHeight();
            if (extra - this.itemScroll <= this.viewHeight) {
                if (this.cursor >= this.items.size() - 1) {
                    return;
                }
                this.cursor++;
                item = (ImageTextItem) this.items.elementAt(this.cursor);
                this.pixelOffset = this.viewHeight;
            } else {
                return;
            }
        } else if (this.cursor < this.items.size() - 1) {
            // The offset grows by the height of the item being left, since the next item starts
            // right below it.
            this.pixelOffset += extra;
            this.cursor++;
            item = (ImageTextItem) this.items.elementAt(this.cursor);
        }

        // Same flush-to-bottom placement as in advanceCursorWrapped, walking back from the cursor
        // to find topIndex and the hidden part.
        if (this.pixelOffset + item.preferredHeight() > this.viewHeight) {
            this.pixelOffset = this.viewHeight - item.preferredHeight();
            if (this.pixelOffset < 0) {
                this.topIndex = this.cursor;
                this.itemScroll = 0;
            } else {
                int totalExtra = this.pixelOffset;
                int i;
                for (i = this.cursor; totalExtra > 0 && i >= 0; ) {
                    i--;
                    item = (ImageTextItem) this.items.elementAt(i);
                    totalExtra -= item.preferredHeight();
                }

                this.topIndex = i;
                this.itemScroll = Math.abs(totalExtra);
            }
        }
    }

    private void retreatCursor() {
        ImageTextItem item = (ImageTextItem) this.items.elementAt(this.cursor);
        int ch = item.preferredHeight();

        // a part of the item is hidden?
        if (ch > this.viewHeight) {
            this.itemScroll -= this.viewHeight - this.listFont.getHeight();
            if (this.itemScroll >= 0) {
                return;
            }
        }

        if (this.cursor > 0) {
            this.cursor--;
            item = (ImageTextItem) this.items.elementAt(this.cursor);
            // Moving up by the previous item's height; a previous item taller than the view shows
            // its bottom page instead.
            this.pixelOffset -= item.preferredHeight();
            if (item.preferredHeight() > this.viewHeight) {
                this.pixelOffset = 0;
                this.topIndex = this.cursor;
                this.itemScroll = item.preferredHeight() - this.viewHeight;
            }
        }

        // If the cursor item would start above the view, or the view was scrolled above the first
        // item, the cursor item becomes the top row.
        if (this.pixelOffset < 0 || this.itemScroll < 0) {
            this.pixelOffset = 0;
            this.itemScroll = 0;
            this.topIndex = this.cursor;
        }
    }

    /**
     * Mode 0 back. span sums the heights from the item before the cursor down to the previous
     * indented item. With none, the cursor stays and the view returns to the top so leading rows
     * show.
     */
    private void retreatItemWrapped() {
        ImageTextItem item = (ImageTextItem) this.items.elementAt(this.cursor);

        int ch = item.preferredHeight();
        if (ch > this.viewHeight) {
            this.itemScroll -= this.viewHeight - this.listFont.getHeight();
            if (this.itemScroll >= 0) {
                return;
            }
        }

        // span includes the indented item's own height, since it is added before the loop breaks.
        if (this.cursor > 0) {
            int span = 0;
            int j;
            for (j = this.cursor - 1; j >= 0; j--) {
                item = (ImageTextItem) this.items.elementAt(j);
                span += item.preferredHeight();

                if (item.indented) {
                    break;
                }
            }

            if (j < 0) {
                this.topIndex = 0;
                this.itemScroll = 0;
            } else {
                if (item != null) {
                    this.cursor = j;
                    this.pixelOffset -= span;
                    // A span taller than the view puts the new cursor item on top, scrolled by the
                    // excess.
                    if (span > this.viewHeight) {
                        this.pixelOffset = 0;
                        this.topIndex = this.cursor;
                        this.itemScroll = span - this.viewHeight;
                    }
                }
            }
        }

        // Same clamp as retreatCursor: a cursor above the view or a negative scroll makes the
        // cursor item the top row.
        if (this.pixelOffset < 0 || this.itemScroll < 0) {
            this.pixelOffset = 0;
            this.itemScroll = 0;
            this.topIndex = this.cursor;
        }
    }

    /**
     * The thumb tracks how many pixels lie above the view top: the heights of items before
     * topIndex, plus itemScroll and cursorOffset.
     */
    public final void updateScrollThumb() {
        int heightAbove = 0;
        for (int i = 0; i < this.topIndex; i++) {
            heightAbove += ((ImageTextItem) this.items.elementAt(i)).preferredHeight();
        }

        int j = heightAbove;
        j += this.itemScroll;

        j += this.cursorOffset;
        switch (this.mode) {
            case 0:
            case 1:
                if (this.contentHeight > 0) {
                    // Scales that pixel count to the track: viewHeight 200, 400 pixels above and
                    // contentHeight 800 give 100.
                    j = 0 * j + this.viewHeight * j / this.contentHeight;

                    this.scrollThumbPos = j;
                }
                break;

            case 2:
                // Content height rounded down to whole pages; with content shorter than the view
                // this is 0 and the thumb stays at the top.
                int totalHeight = (this.contentHeight / this.viewHeight) * this.viewHeight;
                if (totalHeight == 0) {
                    this.scrollThumbPos = 0;
                } else {
                    // Example: contentHeight 850 and viewHeight 200 give totalHeight 800 and a
                    // thumb of 47, so 400 pixels above yield 153*400/800 = 76.
                    this.scrollThumbPos = 0 + ((this.viewHeight - this.scrollThumbSize) * j / totalHeight);
                }
                break;
        }
    }
}
