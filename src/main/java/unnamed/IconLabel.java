/*
 * Shows an image or, when no image is set, a single line of text as a widget's content. measure
 * sizes the content from the image, or from the text in the style's font with the device default
 * font as a fallback. draw then paints the image, aligned within the clip only for full-width
 * styles, or the text in the style's color. applyStyle lets the base widget apply the style first,
 * then copies the text color and font.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class IconLabel extends Widget {
    private Image image;
    private String text;
    private int textColor;
    private Font font;

    public IconLabel(String label, Image image, int flags, String text, ItemStyle style) {
        this(label, image, flags, text, 0, style);
    }

    public IconLabel(String label, Image image, int flags, String text, int weight, ItemStyle style) {
        super(label, flags, weight, style);
        this.image = image;
        this.text = text;
    }

    /**
     * The image takes precedence over the text, and with neither nothing is drawn; without the
     * full-width flag the image always goes at x.
     */
    public void draw(int x, int y, int clipLeft, int clipRight, Graphics g) {
        if (this.image != null) {
            if (this.fullWidth) {
                if (this.centered) {
                    // Centers on the midpoint between x and clipRight, e.g. x 10 and clipRight 170
                    // put the image's center at 90.
                    g.drawImage(this.image, x + ((clipRight - x) / 2), y, Graphics.HCENTER | Graphics.TOP);
                } else if (this.rightAligned) {
                    g.drawImage(this.image, clipRight, y, Graphics.RIGHT | Graphics.TOP);
                } else {
                    g.drawImage(this.image, x, y, Graphics.TOP | Graphics.LEFT);
                }
            } else {
                g.drawImage(this.image, x, y, Graphics.TOP | Graphics.LEFT);
            }
        } else if (this.text != null) {
            g.setColor(this.textColor);
            g.setFont(this.font);
            g.drawString(this.text, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * The available widths are ignored: the size is the image's natural size, else the text's
     * one-line extent, else zero.
     */
    public void measure(int firstWidth, int lineWidth) {
        if (this.image != null) {
            this.preferredHeight = this.image.getHeight();
            this.preferredWidth = this.image.getWidth();
            return;
        }
        if (this.text != null) {
            // With no font from a style yet, the default font is stored, so draw later sets the
            // same font that was measured.
            if (this.font == null) {
                this.font = Font.getDefaultFont();
            }
            this.preferredHeight = this.font.getHeight();
            this.preferredWidth = this.font.stringWidth(this.text);
            return;
        }
        this.preferredHeight = 0;
        this.preferredWidth = 0;
    }

    public String getTypeName() {
        return "img";
    }

    public void applyStyle(ItemStyle style) {
        super.applyStyle(style);
        this.textColor = style.textColor;
        this.font = style.font;
    }
}
