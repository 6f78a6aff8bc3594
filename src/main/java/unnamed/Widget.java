/*
 * Base for styled, laid-out items that carry an optional label, commands, a background and a
 * border overlay. applyStyle copies flags, insets, margins, border width and icon size from an
 * ItemStyle into fields. layout measures the label and the subclass content through measure, adds
 * padding, chooses whether the label sits beside or above the content, and caches the content and
 * background sizes until layoutValid is cleared. paint uses those cached fields to draw, in order,
 * the label, background, icon, subclass content through draw, and overlay. focus and defocus swap
 * the focused style in and out and register or remove the item's commands with its screen.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;

public abstract class Widget {
    /**
     * Center uses both low bits, so it is tested before right, whose bit it includes.
     */
    private static final int ALIGN_CENTER = 3;
    private static final int ALIGN_RIGHT = 2;
    private static final int FLAG_FULL_WIDTH = 2048;

    /**
     * Layout bits from the constructor, replaced by the style's flags by any style other than
     * UiStyles.defaultStyle.
     */
    public int styleFlags;
    public ItemCommandListener listener;
    public Command defaultCommand;
    public int prefContentWidth;
    public int prefContentHeight;
    public int minWidth;
    public int minHeight;
    /**
     * Cleared whenever a size input changes; getPrefWidth, getPrefHeight and paint rerun layout
     * while it is false.
     */
    public boolean layoutValid;
    public Background background;
    /**
     * Border drawn after the content, over the same rectangle as the background.
     */
    public Border overlay;
    public ItemStyle style;
    public int contentWidth;
    public int contentHeight;
    public int leftInset;
    public int topInset;
    public int rightInset;
    public int bottomInset;
    public int rowGap;
    public int imageGap;
    public int marginLeft;
    public int marginTop;
    public int marginRight;
    public int marginBottom;
    public int preferredWidth;
    public int preferredHeight;
    /**
     * The border's thickness, else the background's inset, else 0; it is counted once on each side
     * in layout.
     */
    public int borderWidth;
    /**
     * Size of the background and overlay rectangle: margins are excluded, and when inline so is
     * the label width.
     */
    public int bgWidth;
    public int bgHeight;
    public int weight;
    public BaseScreen owner;
    public String typeName;
    /**
     * True once a style has been applied; layout reapplies a kept style only while this is false.
     */
    public boolean dirty;
    public Widget parent;
    public ObjectList commands;
    public boolean centered;
    public boolean fullWidth;
    public boolean rightAligned;
    /**
     * These are recorded on each paint; focus compares paintTop with baseline.
     */
    public int paintLeft;
    public int paintTop;
    public int paintRight;
    public int baseline;
    public int contentX;
    public int contentY;
    /** The part of the content that should stay in view; visibleX is -9999 until one is set. */
    public int visibleX = -9999;
    public int visibleY;
    public int visibleWidth;
    public int visibleHeight;
    public boolean hasFocus;
    /**
     * Horizontal space reserved for the style's image: its width plus imageGap, or 0 with no
     * image.
     */
    private int imageOffset;
    private int imageHeight;
    private Image icon;
    public ItemStyle defaultStyle;
    /**
     * The label; laid out and painted before the content, either beside it or above it.
     */
    public TextItem textBlock;
    /**
     * Set by layout: true when the label is painted to the left of the content.
     */
    private boolean fitsInline;
    /**
     * Style used while focused; kept from an earlier style when a newly applied style has none.
     */
    public ItemStyle altStyle;

    public Widget() {
        this(null, 0, 0, null);
    }

    public Widget(ItemStyle style) {
        this(null, 0, 0, style);
    }

    /**
     * A null style leaves styling to init during the first layout; a given style is applied by
     * layout, because dirty stays false.
     */
    public Widget(String text, int flags, int weight, ItemStyle style) {
        this.defaultStyle = UiStyles.defaultItemStyle;
        this.style = style;
        this.styleFlags = flags;
        this.weight = weight;
        if (text != null && text.length() != 0) {
            // the label, made directly: InputField overrides setText for the field's own text
            this.textBlock = new TextItem(null, text, this.defaultStyle);
        }
        if (style == null) {
            this.styleFlags = flags;
            return;
        }
        this.style = style;
        this.dirty = false;
    }

    /**
     * Creates the label on first use, with the same parent as this widget; a widget already laid
     * out is invalidated and repainted.
     */
    public void setText(String text) {
        if (this.textBlock == null) {
            this.textBlock = new TextItem(null, text, this.defaultStyle);
            this.textBlock.parent = this.parent;
        } else {
            this.textBlock.setString(text);
        }
        if (this.layoutValid) {
            this.layoutValid = false;
            refresh();
        }
    }

    public String getText() {
        if (this.textBlock == null) {
            return null;
        }
        return this.textBlock.getString();
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public void applyStyle(ItemStyle style) {
        this.layoutValid = false;
        this.dirty = true;
        this.style = style;
        // The default style keeps the flags given to the constructor.
        if (style != UiStyles.defaultStyle) {
            this.styleFlags = style.flags;
        }
        // E.g. flags 3 set centered, flags 2 set rightAligned, and flags 1 set neither.
        if ((this.styleFlags & ALIGN_CENTER) == ALIGN_CENTER) {
            this.centered = true;
            this.rightAligned = false;
        } else {
            this.centered = false;
            if ((this.styleFlags & ALIGN_RIGHT) == ALIGN_RIGHT) {
                this.rightAligned = true;
            } else {
                this.rightAligned = false;
            }
        }
        if ((this.styleFlags & FLAG_FULL_WIDTH) == FLAG_FULL_WIDTH) {
            this.fullWidth = true;
        } else {
            this.fullWidth = false;
        }
        this.background = style.background;
        this.overlay = style.borderStyle;
        if (this.overlay != null) {
            this.borderWidth = this.overlay.thickness;
        } else if (this.background != null) {
            this.borderWidth = this.background.inset;
        } else {
            this.borderWidth = 0;
        }
        this.leftInset = style.leftInset;
        this.rightInset = style.rightInset;
        this.topInset = style.topInset;
        this.bottomInset = style.bottomInset;
        this.rowGap = style.rowGap;
        this.imageGap = style.imageGap;
        this.marginLeft = style.marginLeft;
        this.marginRight = style.marginRight;
        this.marginTop = style.marginTop;
        this.marginBottom = style.marginBottom;
        if (style.image != null) {
            this.imageOffset = style.imageWidth + this.imageGap;
            this.imageHeight = style.imageHeight;
        } else {
            this.imageOffset = 0;
            this.imageHeight = 0;
        }
        this.icon = style.image;
        // Slot 3 of the style holds the style given to the label; without it the label gets the
        // default item style.
        ItemStyle overrideStyle = (ItemStyle) style.getObject(3);
        if (overrideStyle != null) {
            this.defaultStyle = overrideStyle;
        } else {
            this.defaultStyle = UiStyles.defaultItemStyle;
        }
        if (this.textBlock != null) {
            this.textBlock.applyStyle(this.defaultStyle);
        }
        ItemStyle alt = (ItemStyle) style.getObject(1);
        if (alt != null) {
            this.altStyle = alt;
        }
    }

    /**
     * The widths count only when layout has to run; otherwise the cached width is returned even if
     * different widths are passed.
     */
    public int getPrefWidth(int firstWidth, int lineWidth) {
        if (!this.layoutValid) {
            layout(firstWidth, lineWidth);
        }
        return this.contentWidth;
    }

    public int getPrefHeight(int firstWidth, int lineWidth) {
        if (!this.layoutValid) {
            layout(firstWidth, lineWidth);
        }
        return this.contentHeight;
    }

    public void addCommand(Command command) {
        if (this.commands == null) {
            this.commands = new ObjectList();
        }
        // Duplicate commands are ignored, and a widget with a command gets at least weight 1.
        if (!this.commands.contains(command)) {
            this.commands.add(command);
            if (this.weight == 0) {
                this.weight = 1;
            }
            if (this.layoutValid) {
                refresh();
            }
        }
    }

    /**
     * Marks only a BaseItem parent for relayout, and repaints only when the owning screen is the
     * current one.
     */
    public void refresh() {
        if (this.parent instanceof BaseItem) {
            ((BaseItem) this.parent).layoutValid = false;
        }
        BaseScreen screen = getScreen();
        if (screen != null && screen == UiStyles.currentScreen) {
            screen.repaint();
        }
    }

    /**
     * Unlike refresh alone, this invalidates every ancestor up to the root.
     */
    public void invalidateAll() {
        Widget parent = this.parent;
        while (parent != null) {
            parent.layoutValid = false;
            parent = parent.parent;
        }
        if (this.layoutValid) {
            this.layoutValid = false;
            refresh();
        }
    }

    /**
     * The root widget's owner stands for the whole tree; a widget with neither an owner nor a
     * parent has no screen.
     */
    public BaseScreen getScreen() {
        if (this.owner != null) {
            return this.owner;
        }
        if (this.parent != null) {
            Widget current = this.parent;
            while (current.parent != null) {
                current = current.parent;
            }
            return current.owner;
        }
        return null;
    }

    public void removeCommand(Command command) {
        if (this.commands != null) {
            if (command == this.defaultCommand) {
                this.defaultCommand = null;
            }
            if (this.commands.remove(command)) {
                refresh();
            }
        }
    }

    public void setListener(ItemCommandListener listener) {
        this.listener = listener;
    }

    public void setDefaultCommand(Command command) {
        this.defaultCommand = command;
        if (command != null) {
            addCommand(command);
        }
    }

    /**
     * Only a Form can queue a focus request; any other screen, or none, throws.
     */
    public void requestFocus() {
        BaseScreen screen = getScreen();
        if (screen instanceof Form) {
            ((Form) screen).queueItem(this);
        } else {
            throw new IllegalStateException();
        }
    }

    /**
     * Lays out on demand, with the space from x to clipRight for the first line and the whole clip
     * width for later lines.
     */
    public void paint(int x, int y, int clipLeft, int clipRight, Graphics g) {
        int totalWidth = clipRight - clipLeft;
        if (!this.layoutValid) {
            layout(clipRight - x, totalWidth);
        }
        this.paintLeft = clipLeft;
        this.paintTop = y;
        this.paintRight = clipRight;
        this.baseline = y + this.contentHeight;
        if (this.textBlock != null) {
            // Inline, the label sits on the left and the content starts after it; otherwise the
            // label takes its own rows above the content.
            if (this.fitsInline) {
                this.textBlock.paint(x, y, clipLeft, clipRight - this.contentWidth, g);
                x += this.textBlock.contentWidth;
                clipLeft += this.textBlock.contentWidth;
            } else {
                this.textBlock.paint(x, y, clipLeft, clipRight, g);
                y += this.textBlock.contentHeight;
            }
        }
        // Clip bounds handed to draw: the clip minus margin, border and inset on each side, and
        // minus the icon space on the left.
        int imgClipLeft = this.marginLeft + this.borderWidth + this.leftInset + clipLeft + this.imageOffset;
        int imgClipRight = clipRight - (this.marginRight + this.borderWidth + this.rightInset);
        // E.g. totalWidth 176 and contentWidth 100 move centered content right by 38 and
        // right-aligned content by 76.
        if (this.centered && totalWidth > this.contentWidth) {
            x += (totalWidth - this.contentWidth) / 2;
        } else if (this.rightAligned && totalWidth > this.contentWidth) {
            x += totalWidth - this.contentWidth;
        }
        int bgX0 = x + this.marginLeft;
        int bgY0 = y + this.marginTop;
        if (this.background != null) {
            this.background.draw(bgX0, bgY0, this.bgWidth, this.bgHeight, g);
        }
        int contentLeft = bgX0 + this.borderWidth + this.leftInset;
        int contentTop = bgY0 + this.borderWidth + this.topInset;
        int imageTop = contentTop;
        if (this.icon != null) {
            // vertically center the smaller of icon and content against the other
            int paintTop = contentTop;
            if (this.imageHeight < this.preferredHeight) {
                paintTop += (this.preferredHeight - this.imageHeight) / 2;
            } else {
                contentTop += (this.imageHeight - this.preferredHeight) / 2;
            }
            if (this.centered) {
                // The centered icon position comes from the clip width and the content width only,
                // not from x or clipLeft.
                int centerX = (totalWidth / 2) - (this.preferredWidth / 2);
                g.drawImage(this.icon, centerX - (this.icon.getWidth() / 2) - 2, paintTop, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawImage(this.icon, contentLeft, paintTop, Graphics.TOP | Graphics.LEFT);
            }
            // The content starts after the icon and its gap.
            contentLeft += this.imageOffset;
        }
        this.contentX = contentLeft;
        this.contentY = contentTop;
        draw(contentLeft, contentTop, imgClipLeft, imgClipRight, g);
        // Drawn last so the border lies on top of the background and the content.
        if (this.overlay != null) {
            this.overlay.draw(bgX0, bgY0, this.bgWidth, this.bgHeight, g);
        }
    }

    /**
     * Reapplies a kept style, or resolves one through init when there is none, before measuring.
     */
    public void layout(int firstWidth, int lineWidth) {
        if (this.style != null && !this.dirty) {
            applyStyle(this.style);
        } else if (this.style == null) {
            init();
        }
        int textWidth = 0;
        int textHeight = 0;
        if (this.textBlock != null) {
            if (!this.textBlock.layoutValid) {
                this.textBlock.layout(firstWidth, lineWidth);
            }
            textWidth = this.textBlock.contentWidth;
            textHeight = this.textBlock.contentHeight;
        }
        // Both margins, both border widths, both insets and the icon space; e.g. margins 2, border
        // 1 and insets 3 with no icon give 12.
        int horizontalPadding = this.marginLeft + this.borderWidth + this.leftInset + this.rightInset + this.borderWidth + this.marginRight + this.imageOffset;
        measure(firstWidth - horizontalPadding, lineWidth - horizontalPadding);
        int prefWidth = horizontalPadding + this.preferredWidth;
        int prefHeight = this.preferredHeight;
        // The row is at least as tall as the style's image.
        if (this.preferredHeight < this.imageHeight) {
            prefHeight = this.imageHeight;
        }
        int verticalPadding = this.marginTop + this.borderWidth + this.topInset + this.bottomInset + this.borderWidth + this.marginBottom;
        // the label goes beside the content when both fit, otherwise above it
        if (prefWidth + textWidth <= lineWidth) {
            prefWidth += textWidth;
            this.fitsInline = true;
            // A label flagged LAYOUT_NEWLINE_AFTER still stacks above the content, even though the
            // widths fit.
            if (!(this.textBlock == null || (this.textBlock.styleFlags & Item.LAYOUT_NEWLINE_AFTER) == 0)) {
                this.fitsInline = false;
                prefHeight += textHeight;
            }
            // Makes the whole row, padding included, at least as tall as the inline label.
            if (prefHeight + verticalPadding < textHeight) {
                prefHeight = textHeight - verticalPadding;
            }
            this.contentWidth = prefWidth;
        } else {
            this.fitsInline = false;
            prefHeight += textHeight;
            this.contentWidth = prefWidth;
        }
        // A full-width widget takes the whole line; any other widget is capped at it.
        if (this.fullWidth) {
            this.contentWidth = lineWidth;
        } else if (this.contentWidth > lineWidth) {
            this.contentWidth = lineWidth;
        }
        this.contentHeight = prefHeight + verticalPadding;
        if (this.fitsInline) {
            this.bgWidth = (this.contentWidth - this.marginLeft) - this.marginRight;
            this.bgWidth -= textWidth;
            // Content height plus both borders and both insets; the margins added here are taken
            // out again, e.g. prefHeight 20, border 1 and insets 3 give 28.
            this.bgHeight = this.marginBottom + prefHeight + this.marginTop + this.borderWidth + this.topInset + this.bottomInset + this.borderWidth;
            this.bgHeight -= this.marginTop;
            this.bgHeight -= this.marginBottom;
        } else {
            this.bgWidth = (this.contentWidth - this.marginLeft) - this.marginRight;
            this.bgHeight = this.marginBottom + prefHeight + this.marginTop + this.borderWidth + this.topInset + this.bottomInset + this.borderWidth;
            this.bgHeight -= this.marginTop;
            this.bgHeight -= this.marginBottom;
            // The stacked label's height is part of prefHeight but not of the background.
            this.bgHeight -= textHeight;
        }
        this.layoutValid = true;
    }

    /**
     * Finds an owner screen from the tree or from the current screen, then resolves a style by
     * type name and applies it when none was set.
     */
    public void init() {
        if (this.owner == null) {
            if (this.parent != null) {
                this.owner = getScreen();
            } else {
                this.owner = UiStyles.currentScreen;
            }
        }
        if (this.style == null) {
            this.typeName = getTypeName();
            applyStyle(UiStyles.resolveStyle(this));
        } else {
            this.typeName = this.style.name;
        }
        // Marks the style as applied, so layout does not apply it again.
        this.dirty = true;
    }

    public abstract void measure(int firstWidth, int lineWidth);

    public abstract void draw(int x, int y, int left, int right, Graphics g);

    public abstract String getTypeName();

    /**
     * Runs the default command on a new thread so the key handler returns at once; listener and
     * command are captured first, so later changes do not affect this press.
     */
    public boolean handleKey(int keyCode, int keyAction) {
        if (keyAction != Canvas.FIRE || this.defaultCommand == null || this.listener == null) {
            return false;
        }
        final ItemCommandListener listener = this.listener;
        final Command command = this.defaultCommand;
        new Thread() {
            public void run() {
                listener.onCommand(command, Widget.this);
            }
        }.start();
        return true;
    }

    public boolean isBusy() {
        if (this.background != null) {
            return this.background.isBusy();
        }
        return false;
    }

    /**
     * Returns the style that was in use before focusing, which can be passed to defocus.
     */
    public ItemStyle focus(ItemStyle fallback) {
        ItemStyle original = this.style;
        ItemStyle targetStyle = this.altStyle != null ? this.altStyle : fallback;
        applyStyle(targetStyle);
        this.hasFocus = true;
        if (this.commands != null) {
            BaseScreen screen = getScreen();
            if (screen != null) {
                screen.setCurrentItem(this);
            }
        }
        // Grows the item by 5 pixels only after a paint with a non-zero height, since before any
        // paint both values are 0.
        if (this.paintTop != this.baseline) {
            this.baseline += 5;
            this.contentHeight += 5;
        }
        return original;
    }

    /**
     * A null style drops the background, border and style, so the next layout resolves a style
     * again through init.
     */
    public void defocus(ItemStyle style) {
        if (style != null) {
            applyStyle(style);
        } else {
            this.background = null;
            this.overlay = null;
            this.style = null;
        }
        this.hasFocus = false;
        if (this.commands != null) {
            BaseScreen screen = getScreen();
            if (screen != null) {
                screen.removeItemCommands(this);
            }
        }
    }

    public void onShow() {
    }

    public void onHide() {
    }

    public boolean onPointerPressed(int x, int y) {
        return false;
    }
}
