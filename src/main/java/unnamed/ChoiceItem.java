/*
 * A list entry that, for kind 1 (radio) or 2 (checkbox), draws a small indicator image to the left
 * of the text laid out and painted by Item; other kinds behave as a plain Item. layout creates the
 * indicator images on first use, reserves their width plus spacing before the text and grows the
 * height to fit them. paint then draws the current image and shifts the text by the offsets that
 * layout computed. setSelected and toggle only swap which cached image is current, so an icon
 * appears only once layout has run.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ChoiceItem extends Item {
    /**
     * The indicator images are static, so they are drawn once and then shared by every ChoiceItem,
     * using the color of whichever item created them first.
     */
    private static Image radioDotImage;
    private static Image radioEmptyImage;
    private static Image checkCrossImage;
    private static Image checkEmptyImage;

    private boolean checkbox;
    private Image selectedImage;
    private Image unselectedImage;

    public boolean selected;
    private Image currentImage;
    private int textOffsetX;
    private int textOffsetY;
    public boolean checkable;
    /**
     * Kind codes as read by getKindName: 1 radio, 2 checkbox, 3 list item, anything else popup.
     */
    private int kind;

    private int color;
    private boolean iconless;

    public ChoiceItem(String name, Image image, int kind, Style style) {
        super(name, image, style);

        // Only radio and checkbox kinds get an indicator icon and text offsets; other kinds skip
        // all icon handling in layout and paint.
        this.checkable = kind == 1 || kind == 2;
        this.kind = kind;
        this.checkbox = kind == 2;
    }

    public String getKindName() {
        if (kind == 1) return "radiobox";
        else if (kind == 2) return "checkbox";
        else if (kind == 3) return "listitem";
        return "popup";
    }

    public void layout(int width, int height) {
        if (!this.checkable) {
            super.layout(width, height);
            return;
        }
        // The images are fetched once per item; later layout calls reuse the references.
        if (this.selectedImage == null) {
            this.selectedImage = this.createSelectedIcon();
        }
        if (this.unselectedImage == null && !this.iconless) {
            this.unselectedImage = this.createUnselectedIcon();
        }
        // The text offset is the wider of the two icons plus spacing, so the text column stays put
        // when the selection changes; for example, two 12-pixel-wide checkbox icons give an offset
        // of 12 + spacing.
        int offset = this.selectedImage.getWidth();
        if (!this.iconless && this.unselectedImage.getWidth() > offset) {
            offset = this.unselectedImage.getWidth();
        }
        offset += spacing;
        this.textOffsetX = offset;

        int iconHeight = this.selectedImage.getHeight();
        if (!this.iconless && this.unselectedImage.getHeight() > iconHeight) {
            iconHeight = this.unselectedImage.getHeight();
        }

        // The text is laid out in the space left after the icon, and the icon width is then added
        // back so contentWidth covers icon and text together.
        super.layout(width - offset, height - offset);
        this.contentWidth += offset;
        // When the icon is taller than the text, the text is pushed down to the icon's bottom; for
        // example, text 8 high beside a 12-high icon gives textOffsetY 4 and contentHeight 12.
        if (this.contentHeight < iconHeight) {
            this.textOffsetY = iconHeight - this.contentHeight;
            this.contentHeight = iconHeight;
        }
        else {
            this.textOffsetY = 0;
        }
        
        // The current image is refreshed here because the icons may have only just been created
        // above.
        if (this.selected) this.currentImage = this.selectedImage;
        else this.currentImage = this.unselectedImage;
    }

    private Image createSelectedIcon() {

        if (this.checkbox) {
            if (checkCrossImage == null) {
                // Selected checkbox: a 12x12 double-line square crossed by both diagonals.
                this.checkCrossImage = Image.createImage(12, 12);
                Graphics g = this.checkCrossImage.getGraphics();
                g.setColor(this.color);
                g.drawRect(0, 0, 11, 11);
                g.drawRect(1, 1, 9, 9);
                g.drawLine(0, 0, 11, 11);
                g.drawLine(11, 0, 0, 11);
            }
            return checkCrossImage;
        }
        else {
            if (radioDotImage == null) {
                // Selected radio: a filled square with a white circle and a smaller filled dot in
                // its centre.
                this.radioDotImage = Image.createImage(11, 11);
                Graphics g = this.radioDotImage.getGraphics();
                g.setColor(this.color);
                g.fillRect(0, 0, 12, 12);

                g.setColor(0xffffff);
                g.fillArc(1, 1, 9, 9, 0, 360);

                g.setColor(this.color);
                g.fillArc(3, 3, 5, 5, 0, 360);
            }
            return this.radioDotImage;
        }
    }

    private Image createUnselectedIcon() {
        if (this.checkbox) {
            if (checkEmptyImage == null) {
                // Unselected checkbox: the same double-line square without the cross.
                this.checkEmptyImage = Image.createImage(12, 12);
                Graphics g = this.checkEmptyImage.getGraphics();
                g.setColor(this.color);
                g.drawRect(0, 0, 11, 11);
                g.drawRect(1, 1, 9, 9);
            }
            return this.checkEmptyImage;
        }
        else {
            if (radioEmptyImage == null) {
                // Unselected radio: the filled square with the white circle but no centre dot.
                this.radioEmptyImage = Image.createImage(11, 11);
                Graphics g = this.radioEmptyImage.getGraphics();
                g.setColor(this.color);
                g.fillRect(0, 0, 12, 12);

                g.setColor(0xffffff);
                g.fillArc(1, 1, 9, 9, 0, 360);
            }
            return this.radioEmptyImage;
        }
    }

    public void paint(int x, int y, int w, int h, Graphics g) {
        if (this.checkable) {
            if (this.currentImage != null) {
                g.drawImage(this.currentImage, x, y, Graphics.TOP | Graphics.LEFT);
            }
            // The text is drawn after the icon's reserved width and lowered by the vertical offset
            // from layout.
            x += this.textOffsetX;
            w += this.textOffsetX;
            y += this.textOffsetY;
        }
        super.paint(x, y, w, h, g);
    }

    public void setStyle(Style style) {
        super.setStyle(style);
        if (this.checkable) {
        }
    }

    /**
     * Before the first layout both images are still null, so currentImage stays null and paint
     * draws no icon.
     */
    public void setSelected(boolean selected) {
        this.selected = selected;

        if (this.selected) this.currentImage = this.selectedImage;
        else this.currentImage = this.unselectedImage;
    }

    public void toggle() {
        this.setSelected(!this.selected);
    }
}
