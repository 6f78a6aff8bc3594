/*
 * Models one row of a MenuScreen2 that shows text with optional images and may be backed by a
 * TextBox or List for input. layout stores the available width and row height, then builds a
 * single-line displayText that is cut with "..." when too wide. In wrapped mode, wrapLines fills
 * lines with start and end index pairs, which preferredHeight counts and paint draws through
 * lineText. commandAction takes the OK, select and back commands from the input screen, stores the
 * value and shows the owner again. notifyPrimary and notifySecondary forward to the owner's
 * onAction and onSelect.
 */
package unnamed;

import com.eltavio.service.midlet.EltavioMidlet;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

/**
 * Acts as the command listener of its own TextBox or List, so their commands arrive in
 * commandAction.
 */
public class ImageTextItem implements CommandListener {

  // list and text box stuff
  private TextBox textBox = null;
  /**
   * The last text accepted with OK; back writes it back into the box, so unconfirmed edits are
   * dropped.
   */
  public String textValue = "";
  private List list = null;
  /**
   * Empty means no selection and is shown as "[]".
   */
  private String listValue = "";

  // parent and row
  private MenuScreen2 owner = null;
  public int index = -1;

  // size and location
  public int clipBottom = 0;

  // chars, font and colour
  public String displayText;
  public String content;
  public Font font = null;
  public int color = 0x000000;

  // alignment
  public boolean imagesFirst = false;
  public boolean indented = false;

  // mode
  public int layoutMode = LAYOUT_SINGLE;
  public static int LAYOUT_SINGLE = 0;
  public static int LAYOUT_WRAPPED = 1;

  // wrapping logic
  public int rowHeight = 1;
  /**
   * Even positions hold a line's start index and odd positions its exclusive end, so the line
   * count is size() / 2.
   */
  public Vector lines;
  public int maxWidth;
  /**
   * When true, every wrapLines call ends with System.gc().
   */
  public static boolean forceGc = false;

  // images
  public Image[] images;

  // text items for input screens
  public String hint;
  public String primaryText;
  public String secondaryText;


  // creates text box input case
  public ImageTextItem(MenuScreen2 owner, int row, String primaryText,
                       String secondaryText, String hint, TextBox box, String text, Font font,
                       int color) {
    // Delegates with no images, so primaryText becomes the content that is shown before the
    // entered value.
    this(owner, row, primaryText, secondaryText, hint, null, false, true, font, color);
    this.textBox = box;
    textBox.addCommand(EltavioMidlet.okCommand);
    textBox.addCommand(EltavioMidlet.backCommand);
    textBox.setCommandListener(this);
    if (text != null) {
      // textValue is kept equal to the box text so that back restores this preset.
      textBox.setString(text);
      this.textValue = text;
    }
  }

  // creates list input case
  public ImageTextItem(MenuScreen2 owner, int row, String primaryText,
                       String secondaryText, String hint, List list, String selected, Font font,
                       int color) {
    this(owner, row, primaryText, secondaryText, hint, null, false, true, font, color);
    this.list = list;
    // Resets the list to its first entry, which commandAction treats as no selection.
    list.setSelectedIndex(0, false);
    list.addCommand(EltavioMidlet.selectCommand);
    list.addCommand(EltavioMidlet.backCommand);
    list.setCommandListener(this);
    if (selected != null) {
      this.listValue = selected;
    }
  }

  // creates menu item
  public ImageTextItem(MenuScreen2 owner, int row, String text,
                       String primaryText, String secondaryText, Image[] images, boolean imagesFirst,
                       boolean indented, Font font, int color) {
    this(text, images, imagesFirst, indented, font, color);
    this.primaryText = primaryText;
    this.secondaryText = secondaryText;
    this.owner = owner;
    this.index = row;
  }

  public final void commandAction(Command command, Displayable displayable) {

    // ok command
    if (command == EltavioMidlet.okCommand) {
      this.textValue = textBox.getString();
      Display.getDisplay(owner.midlet).setCurrent(owner);

      // select command - item selected
    } else if (command == EltavioMidlet.selectCommand ||
        command == List.SELECT_COMMAND) {

      // try to get the selection
      if (list.getSelectedIndex() > 0) {
        listValue = list.getString(list.getSelectedIndex());

        // first entry means no selection
      } else {
        listValue = "";
      }

      Display.getDisplay(owner.midlet).setCurrent(owner);

      // back command
    } else if (command == EltavioMidlet.backCommand) {
      if (textBox != null) {
        textBox.setString(textValue);
      }
      if (list != null) {
        list.setSelectedIndex(0, false);
      }
      Display.getDisplay(owner.midlet).setCurrent(owner);
    }
  }

  // builds the single-line text, cut with an ellipsis when too wide
  public final void buildDisplayText() {
    // Sums image widths and text widths; when the total exceeds maxWidth, characters are copied
    // until the running width passes maxWidth minus the width of "..." minus 8. Example: maxWidth
    // 100, "..." 9 wide, images 20 wide gives a limit of 83, so characters are kept while 20 plus
    // their widths stays at or below 83, and the character that crosses is replaced by "...".
    StringBuffer text = new StringBuffer();
    int total = totalImageWidth();
    int imgWidth = total;

    // build string according to the component contents
    if (content != null) {
      total += font.stringWidth(content);
      text.append(content);
    }
    if (textBox != null) {
      if (textValue.length() > 0) {
        text.append(textValue);
        total += font.stringWidth(textValue);
      } else {
        text.append("[]");
        total += font.stringWidth("[]");
      }
    }
    if (list != null) {
      if (listValue.length() > 0) {
        text.append(listValue);
        total += font.stringWidth(listValue);
      } else {
        text.append("[]");
        total += font.stringWidth("[]");
      }
    }

    if (total > maxWidth) {
      StringBuffer buf = new StringBuffer();
      int ellip = maxWidth - font.stringWidth("...") - 8;
      int usedWidth = imgWidth;
      int len = text.length();
      for (int i = 0; i < len; i++) {
        usedWidth += font.charWidth(text.charAt(i));
        if (usedWidth > ellip) {
          buf.append("...");
          break;
        }
        buf.append(text.charAt(i));
      }
      displayText = buf.toString();

    } else {
      displayText = text.toString();
    }
  }

  /**
   * Forwards to onAction, which in DialogScreen opens the save form when saveable.
   */
  public final void notifyPrimary() {
    owner.onAction(this);
  }

  /**
   * Forwards to onSelect, which handles leaving or returning.
   */
  public final void notifySecondary() {
    owner.onSelect(this);
  }

  /**
   * Null text becomes "" and null images becomes an empty array, so the width, height and drawing
   * loops get a non-null array from this constructor.
   */
  public ImageTextItem(String text, Image[] images, boolean imgs_first,
                boolean indented, Font font, int colour) {
    if (text == null) {
      text = "";
    }
    this.content = text;
    if (images == null) {
      this.images = new Image[0];
    } else {
      this.images = images;
    }
    this.imagesFirst = imgs_first;
    this.indented = indented;
    this.font = font;
    this.color = colour;
  }

  // sets the available width and row height, then rebuilds the single-line text
  public void layout(int width, Font font, int color) {

    // The screen's font and colour are used only when the constructor got a null font.
    if (this.font == null) {
      this.font = font;
      this.color = color;
    }

    // The row is as tall as the font or the tallest image, whichever is larger.
    rowHeight = this.font.getHeight();
    int imageHeight;
    if ((imageHeight = maxImageHeight()) > rowHeight) {
      rowHeight = imageHeight;
    }

    int imgWidth = totalImageWidth();

    // buildDisplayText and wrapLines both measure against this width.
    this.maxWidth = width;

    buildDisplayText();
  }

  public final int maxImageHeight() {
    if (images == null) {
      return 0;
    }

    int max = 0;
    int height;
    for (int i = 0; i < images.length; i++) {
      if ((height = images[i].getHeight()) >= max) {
        max = height;
      }
    }
    return max;
  }

  public final int totalImageWidth() {
    if (images == null) {
      return 0;
    }

    int width = 0;
    for (int i = 0; i < images.length; i++) {
      width += images[i].getWidth();
    }
    return width;
  }

  // lines - vector of start and end index pairs
  public final void wrapLines() {
    if (lines == null) {
      lines = new Vector(20, 20);
    }
    lines.removeAllElements();

    // building lines one by one
    int end = 0;
    int totalLen = content.length();
    int startIndex, lastWord, nextWord, len, width, maxWid;
    char c;
    boolean lineFeed,nlFeed;

    // Width is reduced by the first image's width plus 4, or by 8 for an indented item without
    // images.
    maxWid = maxWidth;

    // hard coded images
    if (images.length > 0) {
      maxWid -= (images[0].getWidth() + 4);
    } else if (indented) {
      maxWid -= 8;
    }

    // Each pass starts a line at end and adds characters until a newline, or until the width
    // reaches maxWid after the first character; lastWord holds the 1-based position of the last
    // space or newline seen.
    while (end < totalLen) {
      // initialise
      startIndex = end;
      lastWord = 0;
      nextWord = 0;
      width = 0;
      lineFeed = nlFeed = false;
      end += (nextWord = 1);

      // collect the chars to a one line
      while (end <= totalLen) {
        c = content.charAt(end - 1);
        width += font.charWidth(c);

        if (c == ' ') {
          lastWord = nextWord;
        } else if (c == '\n') {
          lastWord = nextWord;
          lineFeed = nlFeed = true;
          break;
        }

        // this line is already too long; a line keeps at least its first char, so wrapping always
        // moves on
        if (width >= maxWid && nextWord > 1) {
          lineFeed = true;
          break;
        }

        end++;
        nextWord++;
      }

      // build position markers for one line of text
      end = (lineFeed) ? (lastWord != 0) ? startIndex + lastWord - 1 : startIndex + nextWord - 1 :
          totalLen;

      // put words to the vector
      lines.addElement(new Integer(startIndex));
      len = (end - startIndex);

      // Example with 6-pixel characters, maxWid 30 and "ab cd ef": the space gives lastWord 3 and
      // the overflow at 'd' breaks the line, so the first line is [0,2), the next is [3,5), and
      // the last runs to totalLen as [6,8). Without any space, the line ends before the character
      // that overflowed, and that character starts the next line.
      lines.addElement(new Integer(end));

      // Skips the space or newline that ended the line, so it starts neither the next line nor a
      // blank one.
      end = (lastWord != 0) ? (end + 1) : end;
    }

    if (forceGc) {
      System.gc();
    }
  }


  /**
   * Single mode rebuilds displayText on every paint and draws either images then text 2 pixels to
   * the right, or text then images. Wrapped mode draws each stored line one row apart.
   */
  public void paint(int x_w, int y_w, Graphics g) {

    g.setFont(font);
    g.setColor(color);

    int dy = 0;
    if (y_w < 0) {
      dy = -y_w;
    }

    if (this.layoutMode == LAYOUT_SINGLE) {

      this.buildDisplayText();

      // draw
      if (imagesFirst) {
        int xdeg = 0;
        for (int i = 0; i < images.length; i++) {
          g.drawImage(images[i], x_w + xdeg, y_w, Graphics.TOP | Graphics.LEFT);
          xdeg += images[i].getWidth();
        }

        g.drawString(this.displayText, x_w + xdeg + 2, y_w + 2, Graphics.TOP | Graphics.LEFT);

      } else {
        int xdeg = 0;
        g.drawString(this.displayText, x_w + xdeg, y_w + 2, Graphics.TOP | Graphics.LEFT);
        xdeg += font.stringWidth(this.displayText);

        for (int i = 0; i < images.length; i++) {
          g.drawImage(images[i], x_w + xdeg, y_w, Graphics.TOP | Graphics.LEFT);
          xdeg += images[i].getWidth();
        }
      }
      return;
    }

    /* draw multi-line content */
    int x = 0;
    // Images are drawn only beside the first line, but the x offset they add stays in effect for
    // every later line.
    int firsty = y_w;
    int start_row = 0 / rowHeight;
    int end_row = lines.size() / 2;
    boolean first = true;
    String line;
    boolean eol = false;

    for (int line_index = start_row; line_index < end_row; line_index++) {
      // This overwrites rowHeight with the font height plus 2, so later preferredHeight calls use
      // that value instead of the image-aware one from layout.
      rowHeight = font.getHeight() + 2;
      y_w = firsty + line_index * rowHeight;

      // draw images
      if (first) {
        for (int i = 0; i < images.length; i++) {
          g.drawImage(images[i], x_w + x, y_w, Graphics.TOP | Graphics.LEFT);
          x += (images[i].getWidth() + 2);
        }
        first = false;
      }

      line = lineText(line_index);
      g.drawString(line, x_w + x, y_w + 2, Graphics.TOP | Graphics.LEFT);
      // Drawing stops after the line whose bottom passes clipBottom; that line itself is still
      // drawn.
      eol = (y_w + 2 + rowHeight) > clipBottom;
      if (eol) {
        break;
      }
    }
  }

  /**
   * Wrapped mode re-wraps on every call. Example: 3 lines with rowHeight 14 give 6 * 14 / 2 + 4 =
   * 46. A single line uses the larger of the first image height plus 4 and rowHeight plus 4.
   */
  public int preferredHeight() {

    int height;

    if (this.layoutMode == LAYOUT_SINGLE) {
      height = rowHeight + 4;

    } else {
      wrapLines();
      if (lines.size() / 2 - 1 > 0) {
        height = lines.size() * rowHeight / 2 + 4;

      } else {
        if (images.length > 0) {
          height = Math.max(images[0].getHeight() + 4, (rowHeight + 4));
        } else {
          height = rowHeight + 4;
        }
      }
    }

    return height;
  }

  /**
   * row must be below lines.size() / 2; the indices come from the last wrapLines call on the
   * current content.
   */
  public final String lineText(int row) {
    int start = ((Integer) lines.elementAt(2 * row)).intValue();
    int end = ((Integer) lines.elementAt(2 * row + 1)).intValue();
    return content.substring(start, end);
  }
}
