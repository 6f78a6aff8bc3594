/*
 * Scrolls single lines of text from right to left, one line at a time. setText splits the text at
 * newlines, measure resets the scroll so the line starts at the right edge, and each isBusy call
 * moves it by scrollSpeed pixels until it has gone past the left edge, then moves to the next
 * line, wrapping to the first.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TickerItem extends Widget {

    /**
     * scrollOffset is how far the text has moved left from x, and starts at minus the item width.
     */
    private int scrollOffset, textWidth;
    private String[] lines;
    private String text, rawText;
    private int lineIndex;
    private Font font;
    private int textColor;
    private int scrollSpeed = 2;

    public TickerItem(String text, ItemStyle style) {
        super(style);
        setText(text);
    }

    /**
     * Shows the first line again and marks the layout for a new measure.
     */
    public void setText(String text) {
        this.rawText = text;
        this.lines = TextUtils.splitText(text, '\n');
        this.text = lines[0];
        this.layoutValid = false;
    }

    /**
     * Falls back to a small proportional font when no style has set one; the item takes the whole
     * width given and one text line of height.
     */
    public void measure(int width, int lineWidth) {
        if (font == null) {
            font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }
        this.textWidth = font.stringWidth(text);
        this.preferredWidth = width;
        this.preferredHeight = font.getHeight();
        this.scrollOffset = -width;
    }

    public void draw(int x, int y, int left, int right, Graphics g) {
        // With scrollOffset -100 the text begins 100 pixels right of x.
        int textX = x-scrollOffset;
        g.setColor(textColor);
        g.setFont(font);
        g.drawString(text, textX, y, Graphics.LEFT|Graphics.TOP);
    }

    public String getTypeName() {
        return "ticker";
    }

    public void applyStyle(ItemStyle style) {
        this.font = style.font;
        this.textColor = style.textColor;
        // Style key 35 overrides the default speed of 2 pixels per step.
        Integer speed = style.getInteger(35);
        if (speed != null) {
            this.scrollSpeed = speed.intValue();
        }
        super.applyStyle(style);
    }


    /**
     * Returns true on every call; e.g. width 100, text width 60 and speed 2 take 80 steps before
     * the next line starts.
     */
    public boolean isBusy() {
        if (scrollOffset < textWidth) {
            scrollOffset += scrollSpeed;
        } else {
            scrollOffset = -preferredWidth;
            lineIndex++;
            if (lineIndex >= lines.length) {
                lineIndex = 0;
            }
            text = lines[lineIndex];
            textWidth = font.stringWidth(text);
        }
        return true;
    }

}
