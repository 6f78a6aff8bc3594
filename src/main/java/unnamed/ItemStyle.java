package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class ItemStyle {

    public final String name;
    public final int id;
    public final int layout;
    public final int align;
    public final int anchor;
    public final int marginLeft;
    public final int marginRight;
    public final int marginTop;
    public final int marginBottom;
    public final int paddingRight;
    public final int paddingTop;
    public final int paddingBottom;
    public final int textColor;
    public final Font font;
    public final Border borderStyle;
    public final Background background;
    public Image image;
    public int imageWidth, imageHeight;
    private final short[] keys;
    private final Object[] values;

    public ItemStyle(int id, int layout, int align, int anchor, int marginTop, int marginBottom,
                     int marginLeft, int marginRight, int paddingTop, int paddingBottom, int paddingRight,
                     int textColor, Font font, Background background, Border borderStyle, String image, String name,
                     short[] keys, Object[] values) {
        this.id = id;
        this.layout = layout;
        this.align = align;
        this.anchor = anchor;
        this.marginTop = marginTop;
        this.marginBottom = marginBottom;
        this.marginLeft = marginLeft;
        this.marginRight = marginRight;
        this.paddingTop = paddingTop;
        this.paddingBottom = paddingBottom;
        this.paddingRight = paddingRight;
        this.textColor = textColor;
        this.font = font;
        this.background = background;
        this.borderStyle = borderStyle;
        if (image != null) {
            try {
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

    public static final Boolean TRUE = new Boolean(true);
    public static final Boolean FALSE = new Boolean(false);
}
