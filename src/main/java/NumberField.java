/*
 * Holds a row of numeric entry cells as parallel arrays indexed by cell number, and turns key
 * presses into a value string, a display string and a horizontal scroll for each cell. Each edit
 * updates values, then displayTexts through formatGrouped, then scrollOffsets. paintCells draws
 * displayTexts right to left with digit images shared by all instances, so loadImages must have
 * run first. selected is the cell that typing, scrolling and sign changes act on.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class NumberField {

    /**
     * maxValues caps the number typed into each cell, with 0 meaning no cap.
     */
    public int[] xPos, yPos, widths, maxValues;
    /**
     * Count of trailing characters of displayTexts hidden at the right; 0 shows the end of the
     * text.
     */
    private int[] scrollOffsets;
    public String[] values, displayTexts;
    /**
     * freshInput marks a cell whose next keystroke replaces the value instead of appending to it.
     * Locked cells ignore appendDigit.
     */
    public boolean[] freshInput, locked;
    /**
     * focusedIndex picks the arrow frames used for that cell; rowHeight is the inner cell height.
     */
    public int selected, color, focusedIndex, rowHeight = 22;
    private int count;
    private boolean showBorders;
    public static boolean formatEnabled;
    /**
     * Shared by every field: 19 glyphs in the order 0-9, A-F, '-', '.', ',', and four 9 by 22
     * arrow frames.
     */
    private static Image[] digitImages, arrowImages;

    public NumberField(int count, boolean showBorders) {
        this.showBorders = showBorders;
        selected = 0;
        this.count = count;
        freshInput = new boolean[this.count];
        locked = new boolean[this.count];
        xPos = new int[this.count];
        yPos = new int[this.count];
        widths = new int[this.count];
        maxValues = new int[this.count];
        scrollOffsets = new int[this.count];
        values = new String[this.count];
        displayTexts = new String[this.count];
        for (int i = 0; i < this.count; i++) {
            freshInput[i] = true;
            locked[i] = false;
            xPos[i] = 2;
            widths[i] = 170;
            maxValues[i] = 0;
            scrollOffsets[i] = 0;
            values[i] = "0";
            displayTexts[i] = "0";
        }
    }

    /**
     * Slices the glyph resource into consecutive images, using the byte length of each in glyph
     * order. It then cuts the arrow strip into four frames by drawing it shifted 9 pixels further
     * left for each frame. Any failure leaves the remaining images unset.
     */
    public static void loadImages() {
        try {
            formatEnabled = true;
            digitImages = new Image[19];
            arrowImages = new Image[4];
            int[] glyphLengths = new int[]{
                160, 163, 178, 168, 176, 169, 172, 169, 160, 172,
                168, 160, 168, 166, 164, 163, 158, 159, 158};
            byte[] data = Main.instance.readResource("/digits");
            for (int i = 0, offset = 0; i < 19; i++) {
                int length = glyphLengths[i];
                digitImages[i] = Image.createImage(data, offset, length);
                offset += length;
            }
            Image arrows = Image.createImage("/arrows.png");
            for (int i = 0; i < 4; i++) {
                arrowImages[i] = Image.createImage(9, 22);
                Graphics g = arrowImages[i].getGraphics();
                g.drawImage(arrows, -9 * i, 0, 0);
            }
            System.gc();
        } catch (Exception e) { }
    }

    /**
     * Selected cells are black with a grey border; others are filled with color and bordered in
     * BaseCanvas.scaleColor of it. White lines then run along the right and bottom edges.
     */
    private void drawCell(Graphics g, int x, int y, int width, int height,
            boolean selected) {
        g.setClip(x, y, width, height);
        if (selected) {
            g.setColor(0, 0, 0);
        } else {
            g.setColor(color);
        }
        g.fillRect(x, y, width, height);
        if (selected) {
            g.setColor(128, 128, 128);
        } else {
            g.setColor(BaseCanvas.scaleColor(color, 3));
        }
        g.drawRect(x, y, width - 1, height - 1);
        g.setColor(255, 255, 255);
        g.drawLine(x + width - 1, y + 1, x + width - 1, y + height - 1);
        g.drawLine(x + 1, y + height - 1, x + width - 1, y + height - 1);
    }

    private void drawValue(Graphics g, int x, int y, int width, int height,
            int cellIndex) {
        g.setClip(x, y, width, height);
        // glyphs are drawn right to left, starting at the cell's right edge
        int charX = x + width;
        // Centres the 11-pixel glyphs vertically.
        int charY = y + ((height - 11) >>> 1);
        String text = displayTexts[cellIndex];
        int scrollOffset = scrollOffsets[cellIndex];
        // Starts at the last visible character, skipping the scrollOffset trailing ones.
        for (int pos = text.length() - scrollOffset - 1;
                pos >= 0; pos--) {
            int charWidth = 0;
            int charIndex;
            char c = text.charAt(pos);
            // charWidth is the amount taken off the 9-pixel advance: space, ',' and '.' advance 4
            // pixels, and '-' advances 8.
            switch (c) {
                case ' ': 
                    charIndex = -1;
                    charWidth = 5;
                    break;
                case ',': 
                    charIndex = 18;
                    charWidth = 5;
                    break;
                case '-': 
                    charIndex = 16;
                    charWidth = 1;
                    break;
                case '.': 
                    charIndex = 17;
                    charWidth = 5;
                    break;
                case 'A': 
                case 'B': 
                case 'C': 
                case 'D': 
                case 'E': 
                case 'F': 
                    charIndex = c - 'A' + 10;
                    break;
                default: 
                    charIndex = c - '0';
                    break;
            }
            // narrow glyphs advance by less than the full 9 pixels
            if ((charX -= 9 - charWidth) <= x - 9) break;
            if (charX < 0) {
                charX = 0;
            }
            // A space has index -1 and draws nothing.
            if (charIndex >= 0 && charIndex <= 18) {
                g.drawImage(digitImages[charIndex], charX, charY, 0);
            }
        }
        // The arrow at the right edge marks hidden trailing text. The one at the left edge marks
        // visible text wider than the cell.
        if (scrollOffset > 0) {
            int arrowIndex = (cellIndex == focusedIndex) ? 1 : 3;
            g.drawImage(arrowImages[arrowIndex],
                    x + width - 9,
                    y + (rowHeight - 22) / 2, 0);
        }
        if (countWidth(text, scrollOffset) > width) {
            int arrowIndex = (cellIndex == focusedIndex) ? 0 : 2;
            g.drawImage(arrowImages[arrowIndex], x, y + (rowHeight - 22) / 2,
                    0);
        }
    }

    /**
     * Saves the clip because drawCell and drawValue narrow it to each cell, then restores it for
     * the caller. The border box is widths plus 2 by rowHeight plus 2, and the value is inset 1
     * pixel inside it.
     */
    public final void paintCells(Graphics g) {
        int clipX = g.getClipX(), clipY = g.getClipY(),
                clipWidth = g.getClipWidth(), clipHeight = g.getClipHeight();
        for (int i = 0; i < yPos.length; i++) {
            int x = xPos[i], y = yPos[i];
            if (showBorders) {
                drawCell(g, x, y, widths[i] + 2, rowHeight + 2, i == selected);
            }
            drawValue(g, x + 1, y + 1, widths[i], rowHeight, i);
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Adds c to the selected cell only after four gates: locked, maxValues, a length limit for the
     * word size, and the characters the base allows.
     */
    public final void appendDigit(char c, int base) {
        if (locked[selected]) return;
        boolean fresh = freshInput[selected];
        String oldValue = values[selected], newValue = oldValue + c;
        // A positive maxValues caps the value and 0 means no cap. Fresh input skips the check
        // because the keystroke replaces the old value, and so does text that is not yet a whole
        // number in the base, such as "3.".
        if (maxValues[selected] > 0 && !freshInput[selected]) {
            try {
                if (Long.parseLong(newValue, base) > maxValues[selected]) {
                    return;
                }
            } catch (NumberFormatException e) { }
        }
        int length = oldValue.length();
        boolean allowed = true;
        // The limits apply to the old text, before c is added. Binary allows wordSize digits and
        // hex wordSize / 4. Octal allows one extra digit only with a small leading digit: with
        // wordSize 8, two digits always pass, and a third only if the first is below 4, so 377
        // (255) is the largest.
        if (!fresh) {
            switch (base) {
                case 2: 
                    allowed = length < CalcNumber.wordSize;
                    break;
                case 8: 
                    int firstDigit = oldValue.charAt(0) - '0';
                    switch (CalcNumber.wordSize) {
                        case 8: 
                            allowed = (length < 2)
                                    || (firstDigit < 4 && length < 3);
                            break;
                        case 16: 
                            allowed = (length < 5)
                                    || (firstDigit < 2 && length < 6);
                            break;
                        case 32: 
                            allowed = (length < 10)
                                    || (firstDigit < 4 && length < 11);
                            break;
                        case 64: 
                            allowed = (length < 21)
                                    || (firstDigit < 2 && length < 22);
                            break;
                    }
                    break;
                case 16: 
                    allowed = (length << 2) < CalcNumber.wordSize;
                    break;
                default: 
                    allowed = true;
                    break;
            }
            if (!allowed) return;
        }
        // Base 10 takes digits, '-' and '.'; base 16 takes anything but '.'; binary and octal take
        // their own digits and '-'. Other bases pass everything.
        switch (base) {
            case 10: 
                if ((c < '0' || c > '9') && c != '-' && c != '.') return;
                break;
            case 16: 
                if (c == '.') return;
                break;
            case 2: 
                if (c != '0' && c != '1' && c != '-') return;
                break;
            case 8: 
                if ((c < '0' || c > '7') && c != '-') return;
                break;
            default: 
                break;
        }
        // A fresh cell, or one holding just "0", is replaced rather than extended, and a lone '.'
        // becomes "0.". After the first keystroke the cell is no longer fresh.
        if (fresh) {
            newValue = (c == '.') ? "0." : String.valueOf(c);
            fresh = false;
        } else {
            if (oldValue.compareTo("0") == 0) {
                newValue = (c == '.') ? "0." : String.valueOf(c);
            } else {
                newValue = oldValue + c;
            }
        }
        freshInput[selected] = fresh;
        values[selected] = newValue;
        // Resetting the scroll keeps the newly typed character in view at the right edge.
        scrollOffsets[selected] = 0;
        displayTexts[selected] = formatGrouped(newValue, base);
    }

    /**
     * Drops the last character. Removing the only digit, or leaving a bare '-', falls back to "0",
     * so "-7" becomes "0". freshInput is left unchanged.
     */
    public final void backspace(int base) {
        String value = values[selected], newValue;
        if (value.length() >= 1) {
            newValue = value.substring(0, value.length() - 1);
            if (newValue.compareTo("") == 0 || newValue.compareTo("-") == 0) {
                newValue = "0";
            }
        } else {
            newValue = "0";
        }
        values[selected] = newValue;
        scrollOffsets[selected] = 0;
        displayTexts[selected] = formatGrouped(newValue, base);
    }

    /**
     * Adds or strips a leading '-'. Text starting with '0' is left as it is, so "0" is never
     * signed. setValue then refits the scroll.
     */
    public final void toggleSign(int base) {
        String value = values[selected];
        if (value.length() > 0) {
            char firstChar = value.charAt(0);
            if (firstChar != '0') {
                value = (firstChar == '-')
                        ? value.substring(1, value.length())
                        : "-" + value;
            }
        } else {
            value = "0";
        }
        setValue(selected, value, base);
    }

    /**
     * Goes through appendDigit in base 10, so the locked and fresh rules apply there; a fresh cell
     * becomes "0.".
     */
    public final void addDecimalPoint() {
        String value = values[selected];
        int decimalPointPosition = value.indexOf('.');
        if (decimalPointPosition == -1) {
            appendDigit('.', 10);
        }
    }

    /**
     * Writes a value without the locked check, which is how computed results reach locked cells.
     * It then refits the scroll so the start of a long value shows.
     */
    public final void setValue(int cellIndex, String value, int base) {
        values[cellIndex] = value;
        displayTexts[cellIndex] = formatGrouped(value, base);
        updateScroll(cellIndex);
    }

    /**
     * Throws NumberFormatException for text such as "1.5".
     */
    public final int getValue(int cellIndex) {
        return Integer.valueOf(values[cellIndex]);
    }

    /**
     * Regroups every cell for a new base. The scroll is refit only where the current view already
     * fits; otherwise the cell keeps its offset.
     */
    public final void reformat(int base) {
        for (int i = 0; i < count; i++) {
            displayTexts[i] = formatGrouped(values[i], base);
            if (countWidth(displayTexts[i], scrollOffsets[i]) <= widths[i]) {
                updateScroll(i);
            }
        }
    }

    /**
     * Groups the integer part from the right and keeps the fraction whole. Base 10 puts ',' every
     * 3 digits, bases 2 and 16 a space every 4, and base 8 a space every 3. For "1234567.8" it
     * collects ".8", then ",567.8", then ",234,567.8", and prefixes the leftover "1" to give
     * "1,234,567.8".
     */
    private static String formatGrouped(String text, int base) {
        if (!formatEnabled) return text;
        String separator = ",";
        int groupSize = 3;
        if (base == 2 || base == 16) {
            separator = " ";
            groupSize = 4;
        } else if (base == 8) {
            separator = " ";
        }
        int decimalPointPosition = text.indexOf('.');
        String numberText;
        if (decimalPointPosition == -1) {
            decimalPointPosition = text.length();
            numberText = "";
        } else {
            numberText = text.substring(decimalPointPosition);
        }
        int position;
        // Walks left from the digit before the point; position counts digits since the last
        // separator.
        for (position = 0, decimalPointPosition--;
                decimalPointPosition >= 0; 
                decimalPointPosition--) {
            if (++position == groupSize) {
                // No separator goes before the first character or right after a minus, so
                // "-123456" gives "-123,456".
                if (decimalPointPosition > 0
                        && text.charAt(decimalPointPosition - 1) != '-') {
                    numberText = separator
                            + text.substring(decimalPointPosition,
                                    decimalPointPosition + groupSize)
                            + numberText;
                    position = 0;
                }
            }
        }
        // Leftover digits, with any sign, go in front.
        if (position > 0) {
            numberText = text.substring(0, position) + numberText;
        }
        return numberText;
    }

    // separators are 4 pixels wide, all other glyphs 9
    private static int countWidth(String text, int scrollOffset) {
        // Counts the separators in the visible part: "1,234" at offset 0 is 4 * 9 + 4 = 40 pixels.
        int count = 0;
        for (int pos = text.length() - scrollOffset - 1;
                pos >= 0; 
                pos--) {
            char c = text.charAt(pos);
            if ((c == ',') || (c == ' ')) {
                count++;
            }
        }
        return (text.length() - scrollOffset - count) * 9 + count * 4;
    }

    /**
     * When the whole text is narrower than the cell, no scroll is needed. Otherwise it measures
     * characters from the left until the cell overflows, then hides enough trailing ones for the
     * leading part to fit. For example, 20 plain digits in a 166-pixel cell overflow at the 19th
     * (171 pixels), giving offset 20 - 19 + 1 = 2 and 18 digits shown.
     */
    public final void updateScroll(int cellIndex) {
        String displayText = displayTexts[cellIndex];
        if (countWidth(displayText, 0) < widths[cellIndex]) {
            scrollOffsets[cellIndex] = 0;
            return;
        }
        int textLength = 0, textWidth = 0;
        while (textLength < displayText.length()) {
            char c = displayText.charAt(textLength++);
            if ((c == ',') || (c == ' ')) {
                textWidth += 4;
            } else {
                textWidth += 9;
            }
            if (textWidth > widths[cellIndex]) {
                break;
            }
        }
        scrollOffsets[cellIndex] = displayText.length() - textLength + 1;
    }

    /**
     * True when the text is already shifted, or when the visible characters at 9 pixels each are
     * wider than the selected cell.
     */
    public final boolean needsScroll(int cellIndex) {
        int scrollOffset = scrollOffsets[cellIndex];
        return (scrollOffset > 0)
                || ((displayTexts[cellIndex].length() - scrollOffset) * 9
                > widths[selected]);
    }

    /**
     * Hides one more trailing character, bringing more of the leading text into view, but only
     * while the visible part still overflows.
     */
    public final void shiftLeft() {
        String text = displayTexts[selected];
        int scrollOffset = scrollOffsets[selected];
        if (countWidth(text, scrollOffset) > widths[selected]) {
            scrollOffsets[selected]++;
        }
    }

    /**
     * Shows one more trailing character, down to offset 0.
     */
    public final void shiftRight() {
        if (scrollOffsets[selected] > 0) {
            scrollOffsets[selected]--;
        }
    }

    public final void selectPrev() {
        if (count <= 1) return;
        // Wraps from the first cell to the last. focusedIndex follows the selection and gives that
        // cell arrow frames 1 and 0 instead of 3 and 2.
        selected = (selected > 0) ? selected : count;
        selected--;
        focusedIndex = selected;
    }

    public final void selectNext() {
        if (count <= 1) return;
        // Wraps from the last cell back to the first.
        selected = (selected < count - 1) ? selected + 1 : 0;
        focusedIndex = selected;
    }

    /**
     * After this the field cannot be painted or edited, since paintCells and the edit methods
     * index these arrays.
     */
    public final void releaseBuffers() {
        freshInput = null;
        locked = null;
        yPos = null;
        scrollOffsets = null;
        values = null;
        displayTexts = null;
        System.gc();
    }

    /**
     * The images are shared by all fields, so loadImages has to run again before any cell is
     * drawn.
     */
    public static void releaseImages() {
        digitImages = null;
        arrowImages = null;
        System.gc();
    }
}
