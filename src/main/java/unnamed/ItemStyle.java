/*
 * Holds one item style: margins, insets, gaps, layout flags, text colour, font, border and
 * background, plus an optional image loaded when the style is built. Extra settings are kept as
 * parallel keys and values arrays, and each typed getter finds a key by a linear scan and returns
 * the first match, or null when there are no keys or no match.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class ItemStyle {

    public final String name;
    public final int flags;
    public final int alignFlags;
    public final int leftInset;
    public final int rightInset;
    public final int marginLeft;
    public final int marginRight;
    public final int marginTop;
    public final int marginBottom;
    public final int rowGap;
    public final int topInset;
    public final int bottomInset;
    public final int imageGap;
    public final int textColor;
    public final int color;
    public final Font font;
    public final Border borderStyle;
    public final Background background;
    /**
     * Not final, unlike the other members; imageWidth and imageHeight stay 0 when no image is
     * loaded.
     */
    public Image image;
    public int imageWidth, imageHeight;
    /**
     * keys[n] names the setting held in values[n], so values must be at least as long as keys.
     */
    private final short[] keys;
    private final Object[] values;

    /**
     * The ints are the margins (left, right, top, bottom), the paddings (left, right, top, bottom),
     * the gap between rows (rowGap) and the gap after an image (imageGap), then the layout flags
     * (Graphics-like alignment bits; 0x0800 makes the item fill the width).
     */
    public ItemStyle(int marginLeft, int marginRight, int marginTop, int marginBottom, int leftInset, int rightInset,
                     int topInset, int bottomInset, int rowGap, int imageGap, int flags,
                     int textColor, Font font, Background background, Border borderStyle, String image, String name,
                     short[] keys, Object[] values) {
        this.flags = flags;
        // alignFlags is the same value as flags, and color below is the same value as textColor.
        this.alignFlags = flags;
        this.leftInset = leftInset;
        this.rightInset = rightInset;
        this.marginTop = marginTop;
        this.marginBottom = marginBottom;
        this.marginLeft = marginLeft;
        this.marginRight = marginRight;
        this.topInset = topInset;
        this.bottomInset = bottomInset;
        this.rowGap = rowGap;
        this.imageGap = imageGap;
        this.textColor = textColor;
        this.color = textColor;
        this.font = font;
        this.background = background;
        this.borderStyle = borderStyle;
        if (image != null) {
            try {
                // A failed load is caught and leaves image null, so the style is still usable.
                this.image = UiStyles.loadImage(image, this, true);
            } catch (Exception e) {
                // the style is used without an image
            }
            if (this.image != null) {
                this.imageWidth = this.image.getWidth();
                this.imageHeight = this.image.getHeight();
            }
        }
        this.name = name;
        this.values = values;
        this.keys = keys;
    }

    /**
     * Returns the value's toString, so an Integer 5 stored under a key comes back as "5".
     */
    public String getString(int key) {
        if (keys == null) {
            return null;
        }
        for (int n = 0; n < keys.length; n++) {
            if (keys[n] == key) {
                return values[n].toString();
            }
        }
        return null;
    }

    public Object getObject(int key) {
        if (keys == null) {
            return null;
        }
        for (int n = 0; n < keys.length; n++) {
            if (keys[n] == key) {
                return values[n];
            }
        }
        return null;
    }

    /**
     * Casts the stored value, so a key holding a non-Integer value throws ClassCastException.
     */
    public Integer getInteger(int key) {
        if (keys == null) {
            return null;
        }
        for (int n = 0; n < keys.length; n++) {
            if (keys[n] == key) {
                return (Integer)values[n];
            }
        }
        return null;
    }

    /**
     * Casts the stored value, so a key holding a non-Boolean value throws ClassCastException.
     */
    public Boolean getBoolean(int key) {
        if (keys == null) {
            return null;
        }
        for (int n = 0; n < keys.length; n++) {
            if (keys[n] == key) {
                return (Boolean)values[n];
            }
        }
        return null;
    }

    /**
     * Shared Boolean instances for building style value arrays.
     */
    public static final Boolean TRUE = new Boolean(true);
    public static final Boolean FALSE = new Boolean(false);
}
