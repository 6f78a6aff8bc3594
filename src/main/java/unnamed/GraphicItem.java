/*
 * Adapts an item whose subclass supplies its own size and painting to the widget layout. The
 * subclass answers the abstract size hooks and paintContent, and this class turns those answers
 * into a preferred size, clipped drawing and key handling. measure asks for the width first
 * (height -1) and then for the height at the width it settled on. draw stores the clip size in
 * fields, and focus and handleKey later pass those fields to traverse as the viewport, so
 * traversal sees the clip of the last draw, or zero before any draw. Arrow keys go to traverse
 * first and fall back to onKeyAction and then the base widget.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class GraphicItem extends Widget {
    private static final Font defaultFont = Font.getDefaultFont();
    /**
     * Scratch rectangle {x, y, width, height} shared by focus and handleKey, which traverse reads
     * and may rewrite.
     */
    private int[] boundsBuf = new int[4];
    /**
     * Clip size captured at the start of the last draw, reused as the viewport size passed to
     * traverse.
     */
    private int clipHeight;
    private int clipWidth;

    public GraphicItem(String label) {
        this(label, null);
    }

    public GraphicItem(String label, ItemStyle itemStyle) {
        super(label, 0, 3, itemStyle);
        this.boundsBuf = new int[4];
    }

    /**
     * Resolves the owning screen on first use and caches it in owner; while no screen exists,
     * every key maps to game action 0.
     */
    public int toGameAction(int keyCode) {
        if (this.owner == null) {
            this.owner = getScreen();
            if (this.owner == null) {
                return 0;
            }
        }
        return this.owner.getGameAction(keyCode);
    }

    public abstract int getContentWidth(int height);

    public abstract int getContentHeight(int width);

    public void onResize(int width, int height) {
    }

    public abstract void paintContent(Graphics graphics, int width, int height);

    /**
     * By default every traversal is declined, so arrow keys fall through to onKeyAction.
     */
    public boolean traverse(int direction, int viewportWidth, int viewportHeight, int[] visibleRect) {
        return false;
    }

    public void onActivated() {
    }

    public void onKeyAction(int keyCode) {
    }

    public String getTypeName() {
        return "customitem";
    }

    public void measure(int firstWidth, int lineWidth) {
        // The height is asked only after the width is clamped, so it can depend on the clamp.
        // Example: content 200 wide on a 176 line gives width 176, height getContentHeight(176),
        // and a call to onResize(176, h).
        int contentWidth = getContentWidth(-1);
        this.prefContentWidth = contentWidth;
        boolean resized = false;
        // Clamp to the available width and let the item react to the narrower size
        if (contentWidth > lineWidth) {
            contentWidth = lineWidth;
            resized = true;
        }
        int contentHeight = getContentHeight(contentWidth);
        this.prefContentHeight = contentHeight;
        if (resized) {
            onResize(contentWidth, contentHeight);
        }
        this.preferredWidth = contentWidth;
        this.preferredHeight = contentHeight;
    }

    public void draw(int x, int y, int left, int right, Graphics graphics) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        this.clipWidth = graphics.getClipWidth();
        this.clipHeight = graphics.getClipHeight();
        // The clip is intersected with the item rectangle and the origin moved to its corner, so
        // paintContent draws in 0..width by 0..height. Both changes are undone below in reverse
        // order.
        graphics.clipRect(x, y, this.preferredWidth, this.preferredHeight);
        graphics.translate(x, y);
        // Colour, stroke and font are reset before every paint, so paintContent starts from black,
        // solid stroke and the default font whatever earlier drawing left behind.
        graphics.setColor(0);
        graphics.setStrokeStyle(Graphics.SOLID);
        graphics.setFont(defaultFont);
        paintContent(graphics, this.preferredWidth, this.preferredHeight);
        graphics.translate(-x, -y);
        graphics.setClip(clipX, clipY, this.clipWidth, this.clipHeight);
    }

    public void defocus(ItemStyle itemStyle) {
        super.defocus(itemStyle);
        onActivated();
    }

    public ItemStyle focus(ItemStyle itemStyle) {
        // Lets the subclass react to gaining focus with direction 0 before the base focus runs;
        // the return value is ignored, and boundsBuf still holds whatever the last traverse wrote.
        traverse(0, this.clipWidth, this.clipHeight, this.boundsBuf);
        return super.focus(itemStyle);
    }

    public boolean handleKey(int keyCode, int direction) {
        // Each arrow first offers the subclass internal traversal, starting from the whole item as
        // the visible rectangle. If traverse returns true, the rectangle it wrote becomes the
        // visible area and the key is consumed.
        if (direction == Canvas.UP || direction == Canvas.LEFT || direction == Canvas.DOWN || direction == Canvas.RIGHT) {
            this.boundsBuf[0] = 0;
            this.boundsBuf[1] = 0;
            this.boundsBuf[2] = this.preferredWidth;
            this.boundsBuf[3] = this.preferredHeight;
            if (traverse(direction, this.clipWidth, this.clipHeight, this.boundsBuf)) {
                this.visibleX = this.boundsBuf[0];
                this.visibleY = this.boundsBuf[1];
                this.visibleWidth = this.boundsBuf[2];
                this.visibleHeight = this.boundsBuf[3];
                return true;
            }
        }
        // Other keys, and arrows the subclass declines, go to onKeyAction. If that left the layout
        // invalid, the key counts as handled and the base widget never sees it.
        onKeyAction(keyCode);
        if (!this.layoutValid) {
            return true;
        }
        return super.handleKey(keyCode, direction);
    }
}
