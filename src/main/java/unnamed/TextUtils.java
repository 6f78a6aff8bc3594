/*
 * Splits strings on a delimiter and wraps text into lines that fit pixel widths measured with a
 * Font, where the first line may have a different width from the others. wrapText cuts text at
 * explicit newlines into paragraphs and passes each one that is too wide to wrapLine. wrapLine
 * breaks at the last space or tab, or inside a word when the line has none.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class TextUtils {

    /**
     * Returns the input in a one-element array when the delimiter never occurs; otherwise n
     * delimiters give n+1 parts, with empty strings at adjacent or edge delimiters, e.g. "a,,b"
     * gives "a", "", "b".
     */
    public static String[] splitText(String input, char delimiter) {
        char[] chars = input.toCharArray();
        int start = 0;
        ObjectList list = null;
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == delimiter) {
                if (list == null) {
                    list = new ObjectList();
                }
                list.add(new String(chars, start, i - start));
                start = i + 1;
            }
        }
        if (list == null) {
            return new String[]{input};
        }
        list.add(new String(chars, start, chars.length - start));
        return (String[]) list.toArray(new String[list.size()]);
    }

    public static String[] wrapText(String text, Font font, int firstLineWidth, int nextLineWidth) {
        // Any non-positive width turns wrapping off and returns the text whole.
        if (firstLineWidth <= 0 || nextLineWidth <= 0) {
            return new String[]{text};
        }
        String[] result;
        boolean hasNewline = text.indexOf('\n') != -1;
        int totalWidth = font.stringWidth(text);
        int lineWidth = firstLineWidth;
        if (totalWidth <= lineWidth && !hasNewline) {
            return new String[]{text};
        }
        ObjectList lines = new ObjectList();
        if (!hasNewline) {
            wrapLine(text, font, totalWidth, lineWidth, nextLineWidth, lines);
            result = (String[]) lines.toArray(new String[lines.size()]);
        } else {
            char[] chars = text.toCharArray();
            int startIndex = 0;
            // Each paragraph ends at a newline or at the last character, which is included; when
            // the text ends with a newline, that newline stays inside the final paragraph.
            for (int i = 0; i < chars.length; i++) {
                if (chars[i] == '\n' || i == chars.length - 1) {
                    String line;
                    if (i == chars.length - 1) {
                        line = new String(chars, startIndex, (i + 1) - startIndex);
                    } else {
                        line = new String(chars, startIndex, i - startIndex);
                    }
                    int lineTotalWidth = font.stringWidth(line);
                    if (lineTotalWidth <= lineWidth) {
                        lines.add(line);
                    } else {
                        wrapLine(line, font, lineTotalWidth, lineWidth, nextLineWidth, lines);
                    }
                    startIndex = i + 1;
                    // Every paragraph after the first, wrapped or not, starts at nextLineWidth.
                    lineWidth = nextLineWidth;
                }
            }

            result = (String[]) lines.toArray(new String[lines.size()]);
        }
        return result;
    }

    /**
     * Adds up widths character by character with charWidth and cuts the line once the running
     * width reaches lineWidth; every line after the first cut uses nextLineWidth.
     */
    public static void wrapLine(String line, Font font, int totalWidth, int lineWidth, int nextLineWidth, ObjectList lines) {
        char[] chars = line.toCharArray();
        int startIndex = 0;
        int lastSpaceIndex = -1;
        int lastSpaceWidth = 0;
        int currentWidth = 0;

        for (int i = 0; i < chars.length; i++) {
            char current = chars[i];
            currentWidth += font.charWidth(current);

            // A newline inside the line forces a break, drops any remembered space and resets the
            // width.
            if (current == '\n') {
                lines.add(new String(chars, startIndex, i - startIndex));
                startIndex = i + 1;
                lastSpaceIndex = -1;
                currentWidth = 0;
                lineWidth = nextLineWidth;
                i = startIndex;
            } else if (currentWidth >= lineWidth) {
                if (lastSpaceIndex == -1) {
                    // no space on this line: break inside the word before this character, which
                    // counts on the next line; a character wider than the line gets its own line
                    if (i > startIndex) i--;
                    // With 10-pixel characters and lineWidth 30, "abcdef" reaches 30 at "c", so
                    // "ab" is emitted and "c" is measured again on the next line, giving "ab",
                    // "cd", "ef".
                    lines.add(new String(chars, startIndex, i + 1 - startIndex));
                    startIndex = i + 1;
                    currentWidth = 0;
                } else {
                    // With 10-pixel characters and lineWidth 30, "a bcd" reaches 30 at "b" after a
                    // space at width 20, so "a" is emitted and the width restarts at 10 for "b".
                    currentWidth -= lastSpaceWidth;
                    lines.add(new String(chars, startIndex, lastSpaceIndex - startIndex));
                    startIndex = lastSpaceIndex + 1;
                    lastSpaceIndex = -1;
                }
                lineWidth = nextLineWidth;
            } else if (current == ' ' || current == '\t') {
                lastSpaceIndex = i;
                lastSpaceWidth = currentWidth;
            }
        }

        // Whatever follows the last break is always added, even when it is empty.
        lines.add(new String(chars, startIndex, chars.length - startIndex));
    }
}
