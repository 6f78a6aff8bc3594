/*
 * Edits a text item's string either in place, with phone-keypad multi-tap input and a movable
 * caret, or by switching to a native TextBox when in-place input is off. In place, keyPressed
 * places a pending character in currentChar or moves the caret, and insertChar splices that
 * character into the text at caretOffset through setText. measure then rebuilds wrappedLines and
 * moves the caret fields onto the right wrapped line, so draw can paint that line as before-text,
 * pending character or cursor, then after-text. updateCursorBlink, polled, commits pending
 * characters after a pause and blinks the cursor; it and keyPressed serialize on lock.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
* An item that allows the user to enter and edit text.
* This class can be constructed to support text editing capability.
*/
public class InputField extends TextItem implements CommandListener
{
    public final static Command clearCommand = new Command("Tyhjennä", Command.ITEM, 2);

    /**
     * Upper bound on text length: insertChar and keyPressed refuse input at or beyond it, and it
     * also sizes the TextBox.
     */
    private int maxSize;
    private int constraints;
    /**
     * Sentinel meaning no pending multi-tap character; because currentChar is reset to it, the
     * same '|' glyph is what draw paints as the blinking cursor.
     */
    private char nullChar;
    /**
     * Pending multi-tap character shown at the caret but not yet part of the text, or nullChar
     * when nothing is pending.
     */
    public char currentChar;
    
    /**
     * Toggled by updateCursorBlink; while nothing is pending the cursor glyph is drawn only when
     * this is true.
     */
    private boolean cursorVisible;
    private long lastBlinkTime;
    /**
     * Size measured by the superclass before measure raises the preferred size to its minimums; in
     * TextBox mode the cursor goes right after this width, on the last row of this height.
     */
    private int baseWidth;
    private int baseHeight;
    
    /**
     * Title for the TextBox; the constructor uses "Input" when given null.
     */
    public String label;
    
    /**
     * Unmasked text of a password field, while the inherited text holds one asterisk per
     * character, so every offset applies to both.
     */
    private String realText;
    private boolean password;
    /**
     * Chooses in-place keypad editing in keyPressed and draw; when false, keys open the TextBox
     * instead.
     */
    private boolean keyInputEnabled;
    /**
     * 0 lowercase, 1 capitalize after each space, 2 all capitals, 3 digits only; '*' cycles 0 to 3
     * and back to 0 unless numericOnly.
     */
    public int inputMode;
    /**
     * When true the next multi-tap letter is upper-cased; insertChar sets it after '.', and after
     * a space when in mode 1 or when it was already set.
     */
    private boolean capitalizeNext;
    
    /**
     * Wrapped lines with the space or newline dropped at each wrap point put back, so their
     * lengths add up to the text length and line columns map onto caretOffset.
     */
    private String[] wrappedLines;
    /**
     * Caret position as an index into the whole text (realText for passwords).
     */
    private int caretOffset;
    /**
     * Caret column within currentLine; measure carries it onto the following line when it exceeds
     * the line length.
     */
    private int lineCaretOffset;
    private int lineIndex;
    /**
     * Caret pixel offsets: caretX from the start of its line, caretY from the first line in steps
     * of lineHeight.
     */
    private int caretX;
    private int caretY;
    /**
     * Width of currentChar in the current font, which is the gap draw leaves between the
     * before-caret and after-caret text.
     */
    private int currentCharWidth;
    /**
     * Key that produced the pending character and the position in its character list; another
     * press of lastKey while pending advances cycleIndex, wrapping to 0.
     */
    private int lastKey;
    private int cycleIndex;
    private String currentLine;
    /**
     * Pixel width of textAfterCaret; right-aligned and centred drawing position the caret line
     * from it.
     */
    private int afterCaretWidth;
    private int lineHeight;
    /**
     * Time of the last multi-tap key press; updateCursorBlink commits the pending character once
     * 800 ms have passed since it.
     */
    public long lastKeyTime;
    
    /**
     * Multi-tap characters for keys 0 to 9, indexed by keyCode - '0'; the first press takes the
     * first entry and repeated presses cycle through the rest.
     */
    private static final String[] keyMap =
    {
        " 0",
        ".,?!1@:/_-+",
        "abc2äå",
        "def3",
        "ghi4",
        "jkl5",
        "mno6ö",
        "pqrs7",
        "tuv8",
        "wxyz9",
    };
    
    /**
     * False until measure has placed the caret once; applyStyle clears it so the next measure puts
     * the caret back at the end of the text.
     */
    private boolean layoutDone;
    /**
     * Set for numeric and decimal constraints; stops '*' from changing the input mode.
     */
    private boolean numericOnly;
    /**
     * Allows a single ',' in digit mode, entered with '#' or '*'.
     */
    private boolean decimalAllowed;
    private boolean emailMode;
    
    /**
     * The caret line split at lineCaretOffset; draw paints these two with currentChar between
     * them.
     */
    private String textBeforeCaret;
    private String textAfterCaret;
    
    /**
     * Monitor shared by keyPressed and updateCursorBlink so a timed commit and a key press never
     * change the pending character at the same time.
     */
    public final Object lock = new Object();
    
    /**
     * Created on first use by showTextBox and kept for later edits.
     */
    private TextBox textBox;
    
    /**
     * Key currently held, reset to -1 by keyReleased; a digit still held when the multi-tap pause
     * runs out is inserted as the digit itself.
     */
    private int lastKeyCode = -1;
    
    /**
    * Creates a InputField object.<br>
    * @param label item label
    * @param text item text
    * @param max max allowed characters
    * @param constraints item constraints
    * @param style item style
    */
    public InputField(String label, String text, int max, int constraints, ItemStyle style)
    {
        super(label, text, 3, style);
        // Nothing is pending at first; currentChar also serves as the cursor glyph.
        currentChar = nullChar = '|';
        this.constraints = constraints;
        maxSize = max;
        if (label != null)
            this.label = label;
        else
            this.label = "Input";

        // Password text has to pass through setText so realText gets the real string and text gets
        // the asterisk mask.
        if ((constraints & TextField.PASSWORD) == TextField.PASSWORD)
        {
            password = true;
            setText(text);
        }

        if ((constraints & TextField.NUMERIC) == TextField.NUMERIC && (constraints & TextField.DECIMAL) != TextField.DECIMAL)
        {
            keyInputEnabled = true;
        }

        // setConstraints derives the numeric, decimal and capitalization state and can turn key
        // input on as well, so it runs after the flags above.
        setConstraints(constraints);
    }

    private void createTextBox()
    {
        // The TextBox edits the real string, never the asterisk mask.
        String tex = password ? realText : text;
        textBox = new TextBox(label, tex, maxSize, constraints);
        
        // commandAction handles okCommand and cancelCommand, which needs this listener.
        textBox.addCommand(UiStyles.okCommand);
        textBox.addCommand(UiStyles.cancelCommand);
        textBox.setCommandListener(this);
    }

    /**
     * Returns the unmasked text with any pending character appended at the end regardless of caret
     * position, e.g. realText "abc" with 'd' pending gives "abcd".
     */
    public String getDisplayText()
    {
        char ch = currentChar;
        if (password)
        {
            if (ch == nullChar)
                return realText;
            return realText + ch;
        }
        else
        {
            if (ch == nullChar)
                return text;
            return text + ch;
        }
    }

    /**
    * Sets the text in this InputField. Doesn't check if text is valid.
    * @param text new text
    */
    public void setText(String text)
    {
        // An existing TextBox is kept in step so reopening it shows the same string.
        if (textBox != null)
        {
            System.out.println("TextField.setString( "+(password ? "***" : text)+" )");
            textBox.setString(text);
        }
        // For passwords, "abc" is stored in realText and "***" is passed on, so both strings have
        // equal length.
        if (password)
        {
            realText = text;
            if (text != null)
            {
                int len = text.length();
                StringBuffer buf = new StringBuffer(len);
                for (int i=0; i < len; i++)
                    buf.append('*');
                text = buf.toString();
            }
        }
        setString(text);
        // Auto-capitalize when text is zeroed
        if ((text == null || text.length() == 0) && inputMode == 1)
            capitalizeNext = true;
    }

    /**
     * Puts the caret at the end of the whole text as if it were one line; text must be non-null,
     * and the next measure carries the oversized lineCaretOffset onto the line where it fits.
     */
    public void resetCaret()
    {
        caretOffset = text.length();
        lineCaretOffset = text.length();
        textBeforeCaret = text;
        textAfterCaret = "";
        afterCaretWidth = 0;
    }

    /**
     * Derives the editing flags from the MIDP constraint bits; password, email and initial-caps
     * flags are only ever switched on here. Numeric and decimal select digit mode 3, and
     * INITIAL_CAPS_WORD is checked last so it overrides that with mode 1 and a pending capital.
     */
    public void setConstraints(int cons)
    {
        constraints = cons;
        if (textBox != null)
            textBox.setConstraints(cons);
        if ((cons & TextField.PASSWORD) == TextField.PASSWORD)
            password = true;
        if ((cons & TextField.NUMERIC) == TextField.NUMERIC)
        {
            numericOnly = true;
            inputMode = 3;
            keyInputEnabled = true;
        }
        else
        {
            numericOnly = false;
        }
        if ((cons & TextField.DECIMAL) == TextField.DECIMAL)
        {
            numericOnly = true;
            decimalAllowed = true;
            inputMode = 3;
        }
        else
        {
            decimalAllowed = false;
        }
        if ((cons & TextField.EMAILADDR) == TextField.EMAILADDR)
            emailMode = true;
        if ((cons & TextField.INITIAL_CAPS_WORD) == TextField.INITIAL_CAPS_WORD)
        {
            inputMode = 1;
            capitalizeNext = true;
        }
    }

    public void draw(int x, int y, int minX, int maxX, Graphics g)
    {
        // Not focused: plain text drawing without any caret.
        if (!hasFocus)
        {
            super.draw(x, y, minX, maxX, g);
            return;
        }

        // In-place editing draws every line by hand so the caret line can be split around
        // currentChar.
        if (hasFocus && keyInputEnabled)
        {
            g.setFont(font);
            g.setColor(textColor);
            
            int centerX = 0;
            if (centered)
                centerX = minX + (maxX - minX) / 2;

            if (text != null)
            {
                for (int l=0; l < lines.length; l++)
                {
                    int sx;
                    // Caret line: before-text, then currentChar (the pending character, or the '|'
                    // cursor while blinked on), then after-text.
                    if (l == lineIndex)
                    {
                        // we draw reversed values
                        if (rightAligned)
                        {
                            // Right-aligned pieces are laid from the right edge leftwards:
                            // after-text ends at maxX, the character ends afterCaretWidth earlier,
                            // the before-text ends currentCharWidth further left.
                            g.drawString(textAfterCaret, maxX, y, Graphics.TOP | Graphics.RIGHT);
                            if (cursorVisible || currentChar != nullChar)
                                g.drawChar(currentChar, maxX - afterCaretWidth, y, Graphics.TOP | Graphics.RIGHT);
                            g.drawString(textBeforeCaret, maxX - afterCaretWidth - currentCharWidth, y, Graphics.TOP | Graphics.RIGHT);
                        }
                        else if (centered)
                        {
                            // The three pieces are centred as one run: centerX 60, caretX 30,
                            // currentCharWidth 6 and afterCaretWidth 24 give sx = 60 - 60 / 2 =
                            // 30.
                            sx = centerX - (caretX+currentCharWidth+afterCaretWidth) / 2;
                            g.drawString(textBeforeCaret, sx, y, Graphics.TOP | Graphics.LEFT);
                            sx += caretX;
                            if (cursorVisible || currentChar != nullChar)
                                g.drawChar(currentChar, sx, y, Graphics.TOP | Graphics.LEFT);
                            sx += currentCharWidth;
                            g.drawString(textAfterCaret, sx, y, Graphics.TOP | Graphics.LEFT);
                        }
                        else
                        {
                            // Left aligned: start at x and advance by caretX, then by
                            // currentCharWidth.
                            sx = x;
                            g.drawString(textBeforeCaret, sx, y, Graphics.TOP | Graphics.LEFT);
                            sx += caretX;
                            if (cursorVisible || currentChar != nullChar)
                                g.drawChar(currentChar, sx, y, Graphics.TOP | Graphics.LEFT);
                            sx += currentCharWidth;
                            g.drawString(textAfterCaret, sx, y, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    else
                    {
                        // Lines without the caret are drawn from lines, not from wrappedLines.
                        String str = lines[l];
                        if (rightAligned)
                            g.drawString(str, maxX, y, Graphics.TOP | Graphics.RIGHT);
                        else if (centered)
                            g.drawString(str, centerX, y, Graphics.TOP | Graphics.HCENTER);
                        else
                            g.drawString(str, x, y, Graphics.TOP | Graphics.LEFT);
                    }
                    // Only the first line starts at x; each following line starts at minX, one
                    // lineHeight lower.
                    x = minX;
                    y += lineHeight;
                }
            }
            else if (cursorVisible || currentChar != nullChar)
            {
                // With no text only the pending character or the cursor is drawn.
                if (rightAligned)
                    g.drawChar(currentChar, maxX, y, Graphics.TOP | Graphics.RIGHT);
                else if (centered)
                    g.drawChar(currentChar, centerX, y, Graphics.TOP | Graphics.HCENTER);
                else
                    g.drawChar(currentChar, x, y, Graphics.TOP | Graphics.LEFT);
            }
            return;
        }
        
        // TextBox mode: ordinary text, then a cursor after its end.
        super.draw(x, y, minX, maxX, g);

        if ((cursorVisible || currentChar != nullChar) && hasFocus)
        {
            if (text == null)
            {
                g.setFont(font);
                g.setColor(textColor);
            }

            // Moves down to the last text row, e.g. baseHeight 42 with a 14-pixel font adds 28.
            if (baseHeight > 0)
                y += baseHeight - font.getHeight();
            if (centered)
            {
                // Centred text spans baseWidth around the centre, so the cursor sits half that
                // width right of the centre plus a 2-pixel gap.
                int cx = minX + (maxX - minX) / 2 + baseWidth / 2 + 2;
                g.drawChar(currentChar, cx, y, Graphics.TOP | Graphics.LEFT);
            }
            else if (rightAligned)
                g.drawChar(currentChar, maxX, y, Graphics.TOP | Graphics.RIGHT);
            else
                g.drawChar(currentChar, x + (baseWidth + 2), y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void measure(int firstWidth, int lineWidth)
    {
        // The superclass measure fills lines, which the rest of this method reads.
        super.measure(firstWidth, lineWidth);
        
        if (font == null) font = Font.getDefaultFont();
        // The unclamped size is kept for placing the TextBox-mode cursor before the preferred size
        // is raised to its minimums.
        baseWidth = preferredWidth;
        baseHeight = preferredHeight;
        if (preferredWidth < minWidth)
            preferredWidth = minWidth;
        // preferredHeight is raised to minHeight; only when it already reaches minHeight is it
        // raised to the font height, and then baseHeight follows it.
        if (preferredHeight < minHeight)
            preferredHeight = minHeight;
        else if (preferredHeight < font.getHeight())
        {
            preferredHeight = font.getHeight();
            baseHeight = preferredHeight;
        }
        // Row pitch used by draw and caretY: font height plus rowGap.
        lineHeight = font.getHeight() + rowGap;

        if (lines != null)
        {
            // forward marks that the caret was just carried over from the previous line, so caretX
            // must be recomputed from its new line.
            boolean forward = false;
            int len = lines.length;
            String[] newlines = new String[len];

            // has line wrapping been done previously
            boolean wrapped = wrappedLines != null;
            int offs = 0;
            int textLen = text.length();
            for (int l=0; l < len; l++)
            {
                String line = lines[l];
                offs += line.length();
                if (offs < textLen)
                {
                    // Restores the separator the wrap dropped: "ab cd" wrapped as "ab" and "cd"
                    // becomes "ab " and "cd", lengths 3 + 2 = 5 matching the text.
                    char lastch = text.charAt(offs);
                    if (lastch == ' ' || lastch == '\n')
                    {
                        line += lastch;
                        offs++;
                    }
                }
                newlines[l] = line;

                if (wrapped && lineIndex == l+1 && (l < wrappedLines.length))
                {
                    String cl = wrappedLines[l];
                    if (cl.length() < line.length())
                    {
                        int diff = line.length() - cl.length();
                        if (lineCaretOffset <= diff)
                        {
                            lineIndex--;
                            lineCaretOffset += cl.length();
                            caretX += font.stringWidth(cl);
                        }
                    }
                }
                
                // Checked after the move above, so a caret moved up is split on its new line in
                // the same pass; a negative column is clamped to 0.
                if (l == lineIndex)
                {
                    currentLine = line;
                    if (lineCaretOffset < 0)
                        lineCaretOffset = 0;
                    if (lineCaretOffset <= line.length())
                    {
                        textBeforeCaret = line.substring(0, lineCaretOffset);
                        textAfterCaret = line.substring(lineCaretOffset);
                        // Left-aligned drawing never uses afterCaretWidth, so it is only measured
                        // here for the other alignments.
                        if (rightAligned || centered)
                        {
                            afterCaretWidth = font.stringWidth(textAfterCaret);
                        }
                        if (forward)
                        {
                            caretX = font.stringWidth(textBeforeCaret);
                        }
                    }
                    else if (l < (lines.length - 1))
                    {
                        forward = true;
                        lineCaretOffset -= line.length();
                        lineIndex++;
                        caretY += lineHeight;
                    }
                    else
                    {
                        textBeforeCaret = line;
                        textAfterCaret = "";
                        lineCaretOffset = line.length();
                        caretX = font.stringWidth(line);
                    }
                }
            }
            // Kept for the next measure's comparison and for caret movement in keyPressed and
            // deleteChar.
            wrappedLines = newlines;
        }
        int length = text == null ? 0 : text.length();
        // On first layout, or when the text became shorter than caretOffset, the caret goes to the
        // end of the last line; non-null text needs lines to have been filled.
        if (!layoutDone || caretOffset > length)
        {
            // initiate first offset to end of text
            layoutDone = true;
            if (text != null)
            {
                caretOffset = text.length();
                lineIndex = wrappedLines.length -1;
                currentLine = wrappedLines[lineIndex];
                lineCaretOffset = currentLine.length();
                caretX = font.stringWidth(currentLine);
                textBeforeCaret = currentLine;
                textAfterCaret = "";
                afterCaretWidth = 0;
                StringBuffer sb = new StringBuffer();
                // The last line in lines, which draw uses for non-caret lines, gets a trailing
                // space; wrappedLines is unaffected.
                lines[lines.length-1] = sb.append(lines[lines.length-1]).append(" ").toString();
                caretY = lineHeight * (wrappedLines.length-1);
            }
            else
            {
                caretOffset = 0;
                lineIndex = 0;
                lineCaretOffset = 0;
                caretX = 0;
                caretY = 0;
                currentLine = null;
            }
        }

        // With the caret below the first line, visibleY receives its vertical offset, e.g.
        // lineIndex 2 and lineHeight 14 give 28; UP and DOWN update it the same way.
        if (lineIndex > 0)
        {
            visibleX = 0;
            visibleY = lineIndex * lineHeight;
            visibleWidth = preferredWidth;
            visibleHeight = lineHeight;
        }
        owner = getScreen();
    }

    public String getTypeName()
    {
        return "textfield";
    }

    public void applyStyle(ItemStyle newStyle)
    {
        // Makes the next measure put the caret back at the end of the text.
        layoutDone = false;
        super.applyStyle(newStyle);
        // Style attribute 29, when present, overrides keyInputEnabled.
        Boolean b = newStyle.getBoolean(29);
        if (b != null)
        {
            keyInputEnabled = b.booleanValue();
        }
        // The font may have changed, so the caret gap width is recomputed.
        currentCharWidth = font.charWidth(currentChar);
    }

    /**
     * Commits currentChar at the caret; with the field full it returns early and leaves the
     * character pending.
     */
    private void insertChar()
    {
        if (text != null)
        {
            if (text.length() >= maxSize)
                return;
        }
        char ch = currentChar;
        String _text;
        int charWidth;
        // A password field shows an asterisk, so the caret advances by the asterisk's width rather
        // than the character's.
        char testch = (password ? '*' : currentChar);
        if (password)
        {
            _text = realText;
            charWidth = font.charWidth(testch);
        }
        else
        {
            _text = text;
            charWidth = font.charWidth(ch);
        }
        caretX += charWidth;
        String _newText;
        // Splices at caretOffset, e.g. "helo" with caretOffset 3 and 'l' pending becomes "hello"
        // with caretOffset 4.
        if (_text == null)
            _newText = new StringBuffer().append("").append(ch).toString();
        else
            _newText = _text.substring(0, caretOffset) + ch + _text.substring(caretOffset);
        caretOffset++;
        // lineCaretOffset may now pass the end of its line; the next measure carries it over.
        lineCaretOffset++;
        // Typing '.' then ' ' keeps capitalizeNext set in any mode, so the next letter after a
        // sentence end is upper case.
        if (((inputMode == 1 || capitalizeNext) && ch == ' ') || ch == '.')
            capitalizeNext = true;
        else
            capitalizeNext = false;
        // Pending state is cleared before setText so the new character is not shown twice.
        currentChar = nullChar;
        currentCharWidth = font.charWidth(currentChar);
        setText(_newText);
        if (getScreen() instanceof Form)
            requestFocus();
    }

    /**
     * Polled; returns true whenever a repaint is needed, either after a timed commit or after a
     * blink toggle.
     */
    public boolean updateCursorBlink()
    {
        if (!hasFocus) return false;
        
        int timeout = 800;
        long ct = System.currentTimeMillis();
        synchronized(lock)
        {
            // A character pending for 800 ms since the last key press is committed.
            if (currentChar != nullChar)
            {
                if (ct-lastKeyTime >= timeout)
                {
                    int key = lastKeyCode;
                    if (key != -1)
                    {
                        // If the key is still held, its digit replaces the letter: holding '5'
                        // commits '5' rather than 'j'.
                        if (key >= '0' && key <= '9')
                            currentChar = Integer.toString(key-'0').charAt(0);
                    }
                    insertChar();
                    
                    // The cursor is shown right after a commit and the blink period restarts.
                    lastBlinkTime = ct;
                    cursorVisible = true;
                    return true;
                }
            }
        }
        // Otherwise the cursor toggles every 500 ms.
        if (ct - lastBlinkTime > 500)
        {
            lastBlinkTime = ct;
            cursorVisible = !cursorVisible;
            return true;
        }
        return false;
    }

    /**
    * @param keyCode keycode
    * @param gameAction gameaction
    * @return true if key has been processed
    */
    public boolean keyPressed(int keyCode, int gameAction)
    {
        if (keyInputEnabled)
        {
            // Recorded for updateCursorBlink's long-press check; keyReleased resets it.
            lastKeyCode = keyCode;
            
            synchronized(lock)
            {
                // change input mode numeric/abc/Abc
                if (keyCode == '*' && !numericOnly)
                {
                    // The pending character is committed before the mode changes, keeping the case
                    // it was shown with.
                    inputMode++;
                    if (inputMode > 3) inputMode = 0;
                    
                    if (currentChar != nullChar)
                        insertChar();
                    if (inputMode == 1)
                        capitalizeNext = true;
                    else
                        capitalizeNext = false;
                    return true;
                }

                // For passwords this is the mask length, equal to the real length.
                int length = text == null ? 0 : text.length();

                // check that input is a number and entry has not yet comma
                if (inputMode == 3)
                {
                    // Digit mode inserts immediately, with no pending stage.
                    if (length < maxSize && (keyCode >= '0' && keyCode <= '9'))
                    {
                        currentChar = Integer.toString(keyCode-'0').charAt(0);
                        insertChar();
                        return true;
                    }
                    // At most one ',' in the text.
                    if (decimalAllowed && length < maxSize && (keyCode == '#' || keyCode == '*'))
                    {
                        if (text == null || text.indexOf(',') == -1)
                        {
                            currentChar = ',';
                            insertChar();
                            return true;
                        }
                    }
                }
                // process keyboard characters
                if (inputMode != 3 && length < maxSize && ((keyCode >= '0' && keyCode <= '9') || keyCode == '#' || keyCode == '*'))
                {
                    // '#' gives a space, '*' punctuation, digits their keyMap entry.
                    String characters = null;
                    if (keyCode == '#')
                        characters = " ";
                    else if (keyCode == '*')
                        characters = ".,!?:/@_-+";
                    else
                        characters = keyMap[keyCode - '0'];
                    if (characters == null || (characters.length() == 0))
                        return false;
                    // Restarts the 800 ms pause after which updateCursorBlink commits.
                    lastKeyTime = System.currentTimeMillis();

                    int m = characters.length();
                    // The same key pressed again while pending cycles, e.g. '3' three times shows
                    // 'd', 'e', then 'f'.
                    if (keyCode == lastKey && currentChar != nullChar)
                    {
                        cycleIndex++;
                        if (cycleIndex >= m)
                            cycleIndex = 0;
                    }
                    else
                    {
                        // A different key commits the old pending character first; when that fills
                        // the field, the new key is used up.
                        if (currentChar != nullChar)
                        {
                            insertChar();
                            if (text.length() >= maxSize)
                                return true;
                        }
                        cycleIndex = 0;
                        lastKey = keyCode;
                    }
                    char ch = characters.charAt(cycleIndex);
                    // Mode 2 upper-cases everything; other modes only when capitalizeNext is set.
                    if (inputMode == 2 || capitalizeNext)
                        ch = Character.toUpperCase(ch);
                    currentCharWidth = font.charWidth(ch);
                    currentChar = ch;
                    // A one-character list such as '#' cannot cycle, so it is committed at once.
                    if (m == 1)
                        insertChar();
                    return true;
                }

                boolean insertedChar = false;
                char restoreCurrentChar = currentChar;
                // Key code -8 deletes through deleteChar when there is text or a pending character.
                if ((length > 0 || currentChar != nullChar) && keyCode == -8)
                    return deleteChar();

                // A direction key with a character pending only commits it; the key is consumed
                // and the caret does not move.
                if (currentChar != nullChar)
                {
                    if (gameAction == Canvas.LEFT || gameAction == Canvas.RIGHT || gameAction == Canvas.DOWN || gameAction == Canvas.UP)
                    {
                        insertChar();
                        if (gameAction == Canvas.LEFT || gameAction == Canvas.RIGHT || gameAction == Canvas.DOWN || gameAction == Canvas.UP)
                            return true;
                        insertedChar = true;
                    }
                }

                if (text == null)
                {
                    return false;
                }

                if (gameAction == Canvas.UP)
                {
                    // UP on the first line is not consumed.
                    if (lineIndex == 0)
                    {
                        return false;
                    }
                    else
                    {
                        // UP keeps the column, clamped to the new line's length.
                        lineIndex--;

                        caretY -= lineHeight;
                        String newLine = wrappedLines[lineIndex];
                        currentLine = newLine;
                        String newLine2;
                        if (lineCaretOffset < newLine.length())
                            newLine2 = newLine.substring(0, lineCaretOffset);
                        else
                            newLine2 = newLine;
                        textBeforeCaret = newLine2;
                        // Runs before lineCaretOffset is overwritten: previous line "hello " (6),
                        // caret at column 2 with caretOffset 8 goes to 6, then newLine2 "he"
                        // subtracts 6 - 2, giving 2.
                        caretOffset -= lineCaretOffset;
                        caretX = font.stringWidth(newLine2);
                        lineCaretOffset = newLine2.length();
                        caretOffset -= newLine.length() - newLine2.length();
                        textAfterCaret = newLine.substring(lineCaretOffset);
                        afterCaretWidth = font.stringWidth(textAfterCaret);
                        visibleY = lineIndex * lineHeight;
                        return true;
                    }
                }
                else if (gameAction == Canvas.DOWN)
                {
                    if (lines != null && lineIndex < lines.length - 1)
                    {
                        // Length of the line being left, needed to reach the start of the next
                        // line.
                        int len = currentLine.length();
                        if (insertedChar)
                            len++;
                        lineIndex++;

                        caretY += lineHeight;
                        String newLine = wrappedLines[lineIndex];
                        currentLine = newLine;
                        String newLine2;
                        if (lineCaretOffset < newLine.length())
                            newLine2 = newLine.substring(0, lineCaretOffset);
                        else
                            newLine2 = newLine;
                        textBeforeCaret = newLine2;
                        // Moves caretOffset to the start of the next line, then adds the new
                        // column: "hello " (6) at column 2, offset 2, becomes 6 and, with next
                        // line "world", 8.
                        caretOffset += len - lineCaretOffset;
                        caretX = font.stringWidth(newLine2);
                        lineCaretOffset = newLine2.length();
                        caretOffset += newLine2.length();
                        textAfterCaret = newLine.substring(lineCaretOffset);
                        afterCaretWidth = font.stringWidth(textAfterCaret);
                        visibleY = lineIndex * lineHeight;
                        return true;
                    }
                    else
                    {
                        return false;
                    }
                }
                else if (gameAction == Canvas.LEFT)
                {
                    // Within the line the caret steps back one character and afterCaretWidth grows
                    // by the width passed over.
                    if (lineCaretOffset > 0)
                    {
                        caretOffset--;
                        lineCaretOffset--;
                        int oldCaretX = caretX;
                        String newLine2;
                        if (lineCaretOffset == 0)
                        {
                            caretX = 0;
                            newLine2 = "";
                        }
                        else
                        {
                            newLine2 = currentLine.substring(0, lineCaretOffset);
                            caretX = font.stringWidth(newLine2);
                        }
                        textBeforeCaret = newLine2;
                        textAfterCaret = currentLine.substring(lineCaretOffset);
                        afterCaretWidth += (oldCaretX - caretX);
                        return true;
                    }
                    else
                    {
                        // At a line start the caret moves to the end of the previous line;
                        // caretOffset stays, as the end of one wrapped line and the start of the
                        // next are the same text position.
                        if (lineIndex > 0)
                        {
                            lineIndex--;
                            String newLine = wrappedLines[lineIndex];
                            currentLine = newLine;
                            lineCaretOffset = newLine.length();
                            caretX = font.stringWidth(newLine);
                            caretY -= lineHeight;
                            textBeforeCaret = newLine;
                            textAfterCaret = "";
                            afterCaretWidth = 0;
                            return true;
                        }
                    }
                }
                else if (gameAction == Canvas.RIGHT)
                {
                    if (insertedChar)
                    {
                        return true;
                    }
                    else
                    {
                        // Within the line the caret steps forward one character.
                        if (lineCaretOffset < currentLine.length())
                        {
                            lineCaretOffset++;
                            caretOffset++;
                            String newLine2 = currentLine.substring(0, lineCaretOffset);
                            caretX = font.stringWidth(newLine2);
                            textBeforeCaret = newLine2;
                            textAfterCaret = currentLine.substring(lineCaretOffset);
                            afterCaretWidth = font.stringWidth(textAfterCaret);
                            return true;
                        }
                        else if (lineIndex < wrappedLines.length-1)
                        {
                            lineIndex++;
                            currentLine = wrappedLines[lineIndex];
                            if (insertedChar)
                            {
                                caretX = font.charWidth(restoreCurrentChar);
                                lineCaretOffset = 1;
                            }
                            else
                            {
                                textBeforeCaret = "";
                                caretX = 0;
                                lineCaretOffset = 0;
                                textAfterCaret = currentLine.substring(lineCaretOffset);
                                afterCaretWidth = font.stringWidth(textAfterCaret);
                            }
                            caretY += lineHeight;
                            return true;
                        }
                        else
                        {
                            if (insertedChar)
                            {
                                caretX += currentCharWidth;
                                textBeforeCaret = new StringBuffer().append(textBeforeCaret).append(restoreCurrentChar).toString();
                                caretOffset++;
                                lineCaretOffset++;
                                return true;
                            }
                            else
                            {
                                return false;
                            }
                        }
                    }
                }
                else
                {
                    return false;
                }
                return false;
            }
        }
        else
        {
            String text2 = password ? realText : text;
            if (keyInputEnabled)
            {
                // add number to text, if text entry isn't already full
                int n = text == null ? 0 : text.length();
                if (n < maxSize && keyCode >= '0' && keyCode <= '9')
                {
                    setText(new StringBuffer().append(text2 == null ? "" : text2).append(keyCode - '0').toString());
                    requestFocus();
                    return true;
                }
                else if (n > 0 && (keyCode == -8 || gameAction == Canvas.LEFT))
                {
                    setText(text2.substring(0, n - 1));
                    requestFocus();
                    return true;
                }
            }
            else
            {
                if ((keyCode >= '0' && keyCode <= '9') || keyCode == -8 || gameAction == Canvas.FIRE)
                {
                    showTextBox();
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * The field's text as typed so far, unmasked and with any pending character.
     */
    public String getText()
    {
        return getDisplayText();
    }

    public boolean handleKey(int keyCode, int gameAction)
    {
        return keyPressed(keyCode, gameAction) || super.handleKey(keyCode, gameAction);
    }

    public boolean isBusy()
    {
        return updateCursorBlink() | super.isBusy();
    }

    /**
     * Clears the held key so updateCursorBlink keeps the pending letter instead of its digit; the
     * key is never consumed.
     */
    public boolean keyReleased(int keyCode, int gameAction)
    {
        lastKeyCode = -1;
        return false;
    }

    /**
     * The first press cancels a pending character only; otherwise the character before the caret
     * is removed.
     */
    private synchronized boolean deleteChar()
    {
        if (currentChar != nullChar)
        {
            currentChar = nullChar;
            currentCharWidth = font.charWidth(currentChar);
        }
        else
        {
            boolean rightmost = (lineIndex == wrappedLines.length - 1);
            if (lineCaretOffset > 0)
            {
                lineCaretOffset--;
                caretOffset--;
                String newline;

                // Removes the character before the caret from the line: "hello" at column 3 gives
                // "he" + "lo" = "helo".
                String line1 = currentLine.substring(0, lineCaretOffset);
                String line2 = currentLine.substring(lineCaretOffset + 1);
                caretX = font.stringWidth(line1);

                newline = new StringBuffer().append(line1).append(line2).toString();
                currentLine = newline;
                wrappedLines[lineIndex] = newline;
                String _text = password ? realText : text;
                // Removes the same character from the whole text, caretOffset already decremented.
                String _newText = _text.substring(0, caretOffset) + _text.substring(caretOffset + 1);
                // Off the last line the whole new text goes to setText, as following lines can
                // change.
                if (!rightmost)
                {
                    setText(_newText);
                }
                else
                {
                    // On the last line only this line changes, so the caret split is patched in
                    // place; passwords still go through setText to keep the mask and realText the
                    // same length.
                    textBeforeCaret = line1;
                    textAfterCaret = line2;
                    afterCaretWidth = font.stringWidth(textAfterCaret);
                    if (password)
                        setText(_newText);
                    else
                        text = _newText;
                }
                if (getScreen() instanceof Form)
                    requestFocus();
            }
            else if (lineIndex > 0)
            {
                // caret at line start: join with the previous line
                caretOffset--;
                // Deletes the character just before the line start, which is the separator measure
                // put back at the end of the previous wrapped line.
                String _text = password ? realText : text;
                String _newText = _text.substring(0, caretOffset) + _text.substring(caretOffset + 1);

                lineIndex--;

                String prevline = wrappedLines[lineIndex];
                // The caret lands at the end of the previous line without that character.
                prevline = prevline.substring(0, prevline.length() - 1);
                lineCaretOffset = prevline.length();
                caretX = font.stringWidth(prevline);
                caretY -= lineHeight;

                setText(_newText);
                if (getScreen() instanceof Form)
                    requestFocus();
            }
            else
            {
                // At the very start nothing is deleted and the key is not consumed.
                return false;
            }
        }
        return true;
    }

    private void showTextBox()
    {
        if (textBox == null)
            createTextBox();
        
        // Return target for commandAction: UiStyles.currentScreen if set, else the existing owner,
        // else getScreen().
        if (UiStyles.currentScreen != null)
            owner = UiStyles.currentScreen;
        else if (owner == null)
            owner = getScreen();
            
        UiStyles.display.setCurrent(textBox);
    }

    
    /**
     * Cancel rewrites the TextBox from the field so abandoned edits are gone next time it opens;
     * any other command copies the TextBox string into the field. Both return the display to
     * owner.
     */
    public void commandAction(Command cmd, Displayable disp)
    {
        if (cmd == UiStyles.cancelCommand)
        {
            textBox.setString(password ? realText : text);
        }
        else
        {
            setText(textBox.getString());
            if (owner instanceof Form)
                requestFocus();
        }
        
        UiStyles.display.setCurrent(owner);
    }


}
