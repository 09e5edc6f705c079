/*
 * Draws a month calendar in which each solar day also shows its lunar date, and offers four input
 * panels: jump to a date, results for one entered date, the day count between two dates, and a
 * year's list of observance dates. Lunar dates come from lunarData, a table of three-byte year
 * records read by yearInfo. rebuildCells turns the selected solar month into packed values in
 * dayCells, which drawDayCells and drawDetailPanel unpack, and julianDay supplies the day count
 * behind all date arithmetic and weekdays. The field mode chooses the drawing, navigation and key
 * handling. onOptionChosen enters modes 1 to 4 by building a NumberField in handler and swapping
 * commands, and onCommand undoes that and returns to mode 0, loading and nulling mode images along
 * the way.
 */
import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Relies on state inherited from BaseCanvas (width, height, handler, title, panelHeight,
 * panelColor, titleColor, menuCommand, optionCommand, destroyed) and on its paint and keyPressed
 * for whatever this class passes up.
 */
public final class LunarCalendarCanvas extends BaseCanvas {
    /**
     * Entry i equals 1 << i for i from 0 to 12. lunarMonthDays masks a year record with entry
     * month-1, so index 12 serves the leap month passed as 13.
     */
    private static final int[] BIT_VALUES = {1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096};
    /**
     * Pixel widths of the twelve month names laid side by side in monthsImage. drawYearHeader sums
     * the widths before the selected month to find its slice, so March starts at 19 + 24 = 43.
     */
    private static final int[] MONTH_PIXEL_WIDTHS = {19, 24, 22, 30, 22, 26, 24, 26, 26, 43, 32, 39};
    /**
     * Start x of each digit 0 to 9 in yearDigitsImage. Each entry is the previous one plus that
     * digit's width in DIGIT_WIDTHS, for example 13 + 11 = 24 for digit 2.
     */
    private static final int[] DIGIT_X_OFFSETS = {0, 13, 24, 36, 49, 61, 74, 86, 98, 111};
    private static final int[] DIGIT_WIDTHS = {13, 11, 12, 13, 12, 13, 12, 12, 13, 13};
    /**
     * Start x of 37 sprites in canChiImage, each the previous start plus its width, as in 706 + 29
     * = 735 for index 35. Index use: 0 to 9 is the first item of drawCanChiPair, 10 to 21 is its
     * second item, 22 to 33 is lunarMonth + 21 in the detail panel, and 34 follows a leap month.
     * The 23-pixel region at 735 is drawn by drawNumber, while 36 and 23 to 28 are weekday labels
     * in drawCanChiLabel.
     */
    private static final int[] CANCHI_X_OFFSETS = {
        0, 20, 30, 49, 70, 89, 100, 124, 141, 167, 186, 197,
        215, 233, 252, 271, 282, 300, 315, 338, 356, 377, 391,
        425, 447, 466, 486, 514, 539, 564, 591, 619, 649, 674, 706, 735, 758
    };
    /**
     * Widths matching CANCHI_X_OFFSETS index for index. drawCanChi clips to these so only one
     * sprite of the strip shows.
     */
    private static final int[] CANCHI_WIDTHS = {
        20, 10, 19, 21, 19, 11, 24, 17, 26, 19, 11, 18,
        18, 19, 19, 11, 18, 15, 23, 18, 21, 14, 34, 22,
        19, 20, 28, 25, 25, 27, 28, 30, 25, 32, 29, 23, 44
    };
    /**
     * Thirteen boundaries of twelve labels in zodiacImage. A label's width is the next boundary
     * minus its own, so index 9 spans 1000 - 888 = 112 pixels.
     */
    private static final int[] ZODIAC_X_OFFSETS = {
        0, 89, 177, 316, 441, 495, 559, 705, 785, 888, 1000, 1093, 1179
    };
    /**
     * One {day, month} solar date per row of observanceImage, drawn 14 pixels apart in mode 4. A
     * row of {0, 0} has no fixed date and is computed each year from the start of the lunar year.
     * The 14 rows with 9 visible give scrollOffset its limit of 5.
     */
    private static final byte[][] OBSERVANCE_TABLE = {
        {1,1}, {0,0}, {14,2}, {8,3}, {26,3}, {30,4},
        {1,5}, {1,6}, {19,8}, {2,9}, {20,10}, {20,11},
        {22,12}, {25,12}
    };

    /**
     * When true, drawMain overlays the detail panel from y 94, and the grid drawers stop after
     * cell 13 so only the two rows above the panel are drawn.
     */
    private boolean showDetail;
    /**
     * The mode 2 results are drawn only while this is true. It is set after a valid date is
     * confirmed and cleared by digit keys, -8 or *.
     */
    private boolean showResult;
    /**
     * Three bytes per year at index year * 3 + 12000, so year -4000 sits at 0 and year 9999 ends
     * at 41999.
     */
    private byte[] lunarData;
    /**
     * One packed lunar value per day of the selected solar month, at index day - 1. Its 31 entries
     * cover the longest month.
     */
    private int[] dayCells = new int[31];
    private int selectedDay;
    private int selectedMonth;
    private int selectedYear;
    /**
     * Grid cell of day 1 and of the last day, on a grid of 7 columns and rows 24 pixels apart.
     * firstCell is in 0 to 6 and lastCell is firstCell plus the month length minus one.
     */
    private int firstCell;
    private int lastCell;
    /**
     * Highlighted grid cell. onNavigate keeps it between firstCell and lastCell and derives
     * selectedDay as cursor - firstCell + 1.
     */
    private int cursor;
    /**
     * 0 is the calendar, and 1 to 4 are the panels opened by menu choices 2 to 5.
     */
    private int mode;
    /**
     * Absolute day difference shown in mode 3. A value of 0 means nothing is drawn.
     */
    private int countedDays;
    /**
     * First visible row of the observance list, kept in 0 to 5 by onNavigate.
     */
    private int scrollOffset;
    private Image backgroundImage;
    private Image digitsImage;
    private Image smallDigitsImage;
    private Image monthsImage;
    private Image yearDigitsImage;
    private Image eraImage;
    private Image dmyImage;
    private Image labelImage;
    private Image dayCountImage;
    private Image canChiImage;
    private Image yourDateImage;
    private Image zodiacImage;
    private Image observanceImage;
    private Command confirmCommand;
    private Command cancelCommand;
    private Command backCommand;

    public LunarCalendarCanvas() {
        // lunarData has to be read before initToday, because initToday calls rebuildCells, which
        // indexes lunarData through yearInfo.
        this.lunarData = Main.instance.readResource("/lyd");
        loadImages();
        loadMenuImages();
        initToday();
        this.showDetail = false;
        this.mode = 0;
        this.panelColor = 6416294;
        this.titleColor = 762368;
        NumberField.formatEnabled = false;
        this.confirmCommand = new Command("Đồng ý", Command.OK, 1);
        this.cancelCommand = new Command("Hủy bỏ", Command.BACK, 1);
        this.backCommand = new Command("Trở lui", Command.BACK, 1);
    }

    /**
     * An exception from any createImage skips the rest of the list, so every image after the
     * failing one stays null.
     */
    private void loadImages() {
        try {
            this.backgroundImage = Image.createImage("/calenbg.png");
            this.digitsImage = Image.createImage("/dl.png");
            this.smallDigitsImage = Image.createImage("/ds.png");
            this.monthsImage = Image.createImage("/months.png");
            this.yearDigitsImage = Image.createImage("/yeardigit.png");
            this.eraImage = Image.createImage("/bc.png");
            this.dmyImage = Image.createImage("/dmy.png");
            this.labelImage = Image.createImage("/lbldmy.png");
            this.canChiImage = Image.createImage("/canchi.png");
        } catch (Exception ex) {
        }
    }

    /**
     * Six menu entries. Only entry 0 starts visible and selected, and itemSelected[0] is the
     * switch drawMain reads to draw lunar dates, flipped by menu choice 0.
     */
    private static void loadMenuImages() {
        MenuState.loadPopup("/menucalen.png", 6);
        MenuState.itemVisible = new boolean[6];
        MenuState.itemSelected = new boolean[6];
        MenuState.itemSelected[0] = true;
        MenuState.itemVisible[0] = true;
    }

    /**
     * Shows only the selected month's slice of monthsImage, right-aligned at x 168, or 170 for
     * October and December. For March the offset is 43 and the width 22, so the clip starts at 146
     * and the strip is drawn from 103. The year follows, centred, then eraImage when the year is
     * negative.
     */
    private void drawYearHeader(Graphics graphics) {
        int offset = 0;
        for (int month = 0; month < selectedMonth - 1; month++) {
            offset += MONTH_PIXEL_WIDTHS[month];
        }
        int monthWidth = MONTH_PIXEL_WIDTHS[selectedMonth - 1];
        int rightEdge = (selectedMonth != 10 && selectedMonth != 12) ? 168 : 170;
        int left = rightEdge - monthWidth;
        graphics.setClip(left, 2, monthWidth, 30);
        graphics.drawImage(monthsImage, left - offset, 2, 0);

        int digitsWidth = 0;
        int absYear = Math.abs(this.selectedYear);
        int firstDigit = 0;
        int[] digits = new int[4];
        // Splits the absolute year into digits from the right and stops once the quotient reaches
        // 0. firstDigit marks the leading digit, so 2024 fills all four places with a width of 12
        // + 13 + 12 + 12 = 49, and year 0 draws a single 0.
        for (int pos = 3; pos >= 0; pos--) {
            digits[pos] = absYear % 10;
            absYear /= 10;
            digitsWidth += DIGIT_WIDTHS[digits[pos]];
            if (absYear == 0) {
                firstDigit = pos;
                break;
            }
        }
        // Centres the digits in the canvas width with a 2-pixel shift. Each digit is clipped to
        // its width and the strip is shifted left by that digit's start.
        int digitX = ((this.width - digitsWidth) >> 1) + 2;
        for (int d = firstDigit; d < 4; d++) {
            int w = DIGIT_WIDTHS[digits[d]];
            graphics.setClip(digitX, 11, w, 19);
            graphics.drawImage(yearDigitsImage, digitX - DIGIT_X_OFFSETS[digits[d]], 11, 0);
            digitX += w;
        }
        graphics.setClip(0, 0, this.width, this.height);
        if (this.selectedYear < 0) {
            graphics.drawImage(eraImage, 12, 15, 0);
        }
    }

    /**
     * Draws a day-number sprite in each cell, taken from row k of digitsImage at 9 pixels per row;
     * drawDateRow uses the same row for the number k + 1. column counts from 2 to 8 like the
     * weekday values, and passing 8 moves to the next row 24 pixels down.
     */
    private void drawGridMarks(Graphics graphics) {
        int column = this.firstCell + 2;
        int y0 = 51;
        int x0 = 7 + this.firstCell * 24;
        int count = this.lastCell - this.firstCell;
        int limit;
        // With the detail panel open only cells up to 13 are drawn, and in mode 1 only cells up to
        // 20. count is reset from firstCell so drawing stops at that cell.
        if (this.showDetail) {
            limit = 13;
            count = limit - this.firstCell;
        } else if (this.mode == 1) {
            limit = 20;
            count = limit - this.firstCell;
        }

        for (int index = 0; index <= count; index++) {
            // October 1582 has 21 cells. From the fifth cell on, the row ten further down is used,
            // so the fifth cell takes the row the fifteenth would.
            int digit = (this.selectedYear == 1582 && this.selectedMonth == 10 && index >= 4) ? index + 10 : index;
            graphics.setClip(x0, y0, 11, 9);
            graphics.drawImage(this.digitsImage, x0, y0 - digit * 9, 0);
            if (++column > 8) {
                column = 2;
                x0 = 7;
                y0 += 24;
            } else {
                x0 += 24;
            }
        }
        graphics.setClip(0, 0, this.width, this.height);
    }

    /**
     * Unpacks each cell's lunar day, month and leap bit and draws them from smallDigitsImage, in
     * rows of 7 pixels indexed by value - 1. A leap month adds 217 pixels, which is 31 rows, to
     * select a second sprite set.
     */
    private void drawDayCells(Graphics graphics) {
        int column = this.firstCell + 2;
        int y0 = 62;
        int x0 = 16 + this.firstCell * 24;
        int count = this.lastCell - this.firstCell;
        int limit;
        if (this.showDetail) {
            limit = 13;
            count = limit - this.firstCell;
        } else if (this.mode == 1) {
            limit = 20;
            count = limit - this.firstCell;
        }

        for (int index = 0; index <= count; index++) {
            int packed = this.dayCells[index];
            int lunarDay = (packed & 0x7c0000) >>> 18;
            int lunarMonth = (packed & 0x3c000) >>> 14;
            int leapFlag = ((packed & 0x800000) != 0) ? 1 : 0;
            int leapOffset = (leapFlag != 0) ? 217 : 0;

            // On lunar day 1 three sprites are drawn right to left. The month sits at x0, row 30
            // (offset 210) sits 2 pixels to its left, or 6 when the month is 10 or more, and the
            // day sits 8 pixels further left. Other days draw the day alone.
            if (lunarDay == 1) {
                int tensX = x0;
                graphics.setClip(tensX, y0, 9, 7);
                graphics.drawImage(this.smallDigitsImage, tensX, y0 - (lunarMonth - 1) * 7 - leapOffset, 0);

                int unitsX = tensX - ((lunarMonth >= 10) ? 6 : 2);
                graphics.setClip(unitsX, y0, 5, 7);
                graphics.drawImage(this.smallDigitsImage, unitsX - 1, y0 - 210 - leapOffset, 0);

                unitsX -= 8;
                graphics.setClip(unitsX, y0, 9, 7);
                graphics.drawImage(this.smallDigitsImage, unitsX, y0 - (lunarDay - 1) * 7 - leapOffset, 0);
            } else {
                graphics.setClip(x0, y0, 9, 7);
                graphics.drawImage(this.smallDigitsImage, x0, y0 - (lunarDay - 1) * 7 - leapOffset, 0);
            }

            if (++column > 8) {
                column = 2;
                x0 = 16;
                y0 += 24;
            } else {
                x0 += 24;
            }
        }
        graphics.setClip(0, 0, this.width, this.height);
    }

    /**
     * Clips to one 13-pixel-high sprite and returns its width so callers can place the next one.
     */
    private int drawCanChi(Graphics graphics, int left, int top, int index) {
        int itemWidth = CANCHI_WIDTHS[index];
        graphics.setClip(left, top, itemWidth, 13);
        graphics.drawImage(this.canChiImage, left - CANCHI_X_OFFSETS[index], top, 0);
        return itemWidth;
    }

    /**
     * The second index is shifted by 10, so values 0 to 11 map to sprites 10 to 21. The method
     * returns the x after both sprites with 5-pixel gaps: from 47 with indices 0 and 0 it gives 47
     * + 20 + 5 = 72, then 72 + 11 + 5 = 88.
     */
    private int drawCanChiPair(Graphics graphics, int left, int top, int first, int second) {
        int nextX = left + drawCanChi(graphics, left, top, first) + 5;
        return nextX + drawCanChi(graphics, nextX, top, second + 10) + 5;
    }

    private void drawDetailPanel(Graphics graphics) {
        int day = this.selectedDay;
        // Grid day numbers in October 1582 run 1 to 21. Adding 10 after day 4 turns them back into
        // the calendar date before julianDay is called.
        if (this.selectedYear == 1582 && this.selectedMonth == 10 && day > 4) {
            day += 10;
        }
        // Reads the cell under the cursor, which is dayCells[selectedDay - 1]. Bit 0x1000000
        // restores the sign of the lunar year.
        int packed = this.dayCells[this.cursor - this.firstCell];
        int lunarMonth = (packed & 0x3c000) >>> 14;
        int lunarYear = packed & 0x3fff;
        int leapFlag = ((packed & 0x800000) != 0) ? 1 : 0;
        if ((packed & 0x1000000) > 0) {
            lunarYear = -lunarYear;
        }
        int julian = julianDay(day, this.selectedMonth, this.selectedYear);
        // Day-based row at y 118: the first sprite is the day count mod 10 and the second the day
        // count plus 2 mod 12. The same zodiacIndex picks the mask row further down.
        int zodiacIndex = positiveMod(julian + 2, 12);

        graphics.setColor(255, 255, 164);
        graphics.fillRect(3, 94, this.width - 6, this.height - 94 - 3);
        graphics.setColor(100, 100, 0);
        graphics.drawRect(3, 94, this.width - 7, this.height - 94 - 4);
        graphics.setColor(200, 200, 0);
        graphics.fillRect(6, 97, this.width - 12, 18);

        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        graphics.setFont(font);
        String label = String.valueOf(this.selectedDay) + "/" + String.valueOf(this.selectedMonth) + "/" + String.valueOf(Math.abs(this.selectedYear));
        if (this.selectedYear < 0) {
            label = label + " TCN";
        }
        graphics.setColor(0, 0, 0);
        graphics.drawString(label, (this.width - font.stringWidth(label)) / 2, 97 + (18 - font.getHeight()) / 2, 0);

        graphics.drawImage(this.dmyImage, 8, 120, 0);
        drawCanChiPair(graphics, 47, 118, positiveMod(julian + 10, 10), zodiacIndex);

        // Month row at y 132: indices come from lunarYear * 12 + lunarMonth + 3 mod 10 and
        // lunarMonth + 1 mod 12. Then come sprite lunarMonth + 21 and, for a leap month, sprite
        // 34, each chained from the returned x.
        int afterX = drawCanChiPair(graphics, 47, 132,
                positiveMod(lunarYear * 12 + lunarMonth + 3, 10),
                positiveMod(lunarMonth + 1, 12));
        afterX = afterX + drawCanChi(graphics, afterX, 132, lunarMonth + 21) + 5;
        if (leapFlag != 0) {
            drawCanChi(graphics, afterX, 132, 34);
        }

        // Year row at y 146. For lunar year 2024 this gives 2030 mod 10 = 0 and 2032 mod 12 = 4,
        // drawn as sprites 0 and 14.
        drawCanChiPair(graphics, 47, 146, positiveMod(lunarYear + 6, 10), positiveMod(lunarYear + 8, 12));

        // Each 12-bit mask picks sprites from 10 to 21. Bit b set draws sprite 21 - b, scanned
        // from bit 11 down. 3372 has bits 11, 10, 8, 5, 3 and 2 set, which gives sprites 10, 11,
        // 13, 16, 18 and 19. zodiacIndex % 6 makes indices six apart share a mask.
        short[] masks = {3372, 843, 3282, 2868, 717, 1203};
        int totalWidth = 0;
        short mask = masks[zodiacIndex % 6];
        // The first pass sums the widths plus gaps so the second pass can centre the row at y 174.
        for (int index = 11; index >= 0; index--) {
            if (((mask >>> index) & 1) == 1) {
                totalWidth += CANCHI_WIDTHS[21 - index] + 5;
            }
        }
        int startX = ((this.width - totalWidth) + 4) / 2;
        for (int index = 11; index >= 0; index--) {
            if (((mask >>> index) & 1) == 1) {
                startX += drawCanChi(graphics, startX, 174, 21 - index) + 5;
            }
        }

        System.gc();
        graphics.setClip(0, 0, this.width, this.height);
    }

    /**
     * Drawing order is background, header, the bottom band on screens taller than 197, the cursor
     * square, day numbers, optional lunar dates, the detail panel, and finally the menu so it
     * covers the rest.
     */
    private void drawMain(Graphics graphics) {
        if (this.destroyed) {
            return;
        }
        graphics.drawImage(this.backgroundImage, 0, 0, 0);
        drawYearHeader(graphics);

        if (this.height > 197) {
            graphics.setColor(0, 44, 114);
            graphics.drawRect(0, 195, this.width - 1, this.height - 196);
            graphics.setColor(0, 70, 174);
            graphics.fillRect(1, 195, this.width - 2, this.height - 196);
            graphics.setColor(139, 206, 255);
            graphics.drawLine(0, 195, 0, this.height - 2);
        }

        graphics.setColor(140, 200, 0);
        // The cursor cell maps to 7 columns of 24 pixels. Cell 9, for example, fills from x 53, y
        // 73.
        graphics.fillRect(5 + this.cursor % 7 * 24, 49 + this.cursor / 7 * 24, 22, 22);

        drawGridMarks(graphics);
        if (MenuState.itemSelected[0]) {
            drawDayCells(graphics);
        }
        if (this.showDetail) {
            drawDetailPanel(graphics);
        }
        if (MenuState.menuState > 0) {
            MenuState.drawMenu(graphics, this.width, this.height);
        }
    }

    /**
     * Collects decimal digits least significant first, then draws them left to right 6 pixels
     * apart. A value of 0 or less draws no digits.
     */
    private void drawNumber(Graphics graphics, int left, int top, int value, boolean showLabel) {
        int[] digits = new int[10];
        int count = 0;
        while (value > 0) {
            digits[count++] = value % 10;
            value /= 10;
        }
        for (int pos = count - 1; pos >= 0; pos--) {
            int drawX;
            int spriteOffset;
            // A 0 digit is cut from the right part of row 9 (offset 81) by shifting the image 6
            // pixels left. Digits 1 to 9 use the left 6 pixels of row digit - 1.
            if (digits[pos] == 0) {
                graphics.setClip(left, top, 6, 9);
                drawX = left - 6;
                spriteOffset = 81;
            } else {
                graphics.setClip(left, top, 6, 9);
                drawX = left;
                spriteOffset = (digits[pos] - 1) * 9;
            }
            graphics.drawImage(this.digitsImage, drawX, top - spriteOffset, 0);
            left += 6;
        }
        // The optional label is the 23-pixel region at 735 in canChiImage, which is sprite 35,
        // placed 4 pixels after the last digit.
        if (showLabel) {
            left += 4;
            graphics.setClip(left, top, 23, 11);
            graphics.drawImage(this.canChiImage, left - 735, top - 2, 0);
        }
        System.gc();
    }

    /**
     * Weekday value 1 uses sprite 36 over a filled background. Wide mode skips its first 22
     * pixels, and narrow mode moves it 20 pixels left and keeps the full 44. Values 2 to 7 use
     * sprite 21 + value, trimmed by 4 pixels on each side.
     */
    private void drawCanChiLabel(Graphics graphics, int left, int top, int index, boolean wide) {
        int drawX;
        if (index == 1) {
            int labelWidth = CANCHI_WIDTHS[36];
            if (wide) {
                labelWidth -= 22;
            } else {
                left -= 20;
            }
            graphics.setClip(left, top, labelWidth, 11);
            graphics.setColor(6416294);
            graphics.fillRect(left, top, labelWidth, 11);
            drawX = left - CANCHI_X_OFFSETS[36] - (wide ? 22 : 0);
        } else {
            graphics.setClip(left, top, CANCHI_WIDTHS[21 + index] - 8, 11);
            drawX = left - CANCHI_X_OFFSETS[21 + index] - 4;
        }
        graphics.drawImage(this.canChiImage, drawX, top - 2, 0);
    }

    /**
     * Maps a solar day and month to one of twelve labels by fixed cutoff days. 25 December reaches
     * the cutoff of 22 and gives index 9, so a 112-pixel label from 888 is centred. A month
     * outside 1 to 12 leaves index 0.
     */
    private void drawMonthLabel(Graphics graphics, int y, int day, int month) {
        int zodiacIndex = 0;
        switch (month) {
            case 1:
                zodiacIndex = (day >= 21) ? 10 : 9;
                break;
            case 2:
                zodiacIndex = (day >= 20) ? 11 : 10;
                break;
            case 3:
                zodiacIndex = (day >= 21) ? 0 : 11;
                break;
            case 4:
                zodiacIndex = (day >= 21) ? 1 : 0;
                break;
            case 5:
                zodiacIndex = (day >= 22) ? 2 : 1;
                break;
            case 6:
                zodiacIndex = (day >= 22) ? 3 : 2;
                break;
            case 7:
                zodiacIndex = (day >= 24) ? 4 : 3;
                break;
            case 8:
                zodiacIndex = (day >= 24) ? 5 : 4;
                break;
            case 9:
                zodiacIndex = (day >= 24) ? 6 : 5;
                break;
            case 10:
                zodiacIndex = (day >= 24) ? 7 : 6;
                break;
            case 11:
                zodiacIndex = (day >= 23) ? 8 : 7;
                break;
            case 12:
                zodiacIndex = (day >= 22) ? 9 : 8;
                break;
        }
        int labelWidth = ZODIAC_X_OFFSETS[zodiacIndex + 1] - ZODIAC_X_OFFSETS[zodiacIndex];
        int x = (this.width - labelWidth) / 2;
        graphics.setClip(x, y, labelWidth, 11);
        graphics.drawImage(this.zodiacImage, x - ZODIAC_X_OFFSETS[zodiacIndex], y, 0);
    }

    /**
     * Draws a weekday label, then the day 26 pixels to the right, a slanted line, and the month.
     * The line sits 9 pixels after the day for days up to 9 and 15 pixels after for two-digit
     * days, and the month starts 3 pixels past it.
     */
    private void drawDateRow(Graphics graphics, int left, int top, int day, int month, int year) {
        drawCanChiLabel(graphics, left, top, weekdayOf(day, month, year), true);
        left += 26;
        graphics.setClip(left, top, 11, 9);
        graphics.drawImage(this.digitsImage, left, top - (day - 1) * 9, 0);
        int separatorX = left + ((day <= 9) ? 9 : 15);
        graphics.setClip(0, 0, this.width, this.height);
        graphics.setColor(0);
        graphics.drawLine(separatorX, top, separatorX - 2, top + 8);
        separatorX += 3;
        graphics.setClip(separatorX, top, 11, 9);
        graphics.drawImage(this.digitsImage, separatorX, top - (month - 1) * 9, 0);
    }

    /**
     * Mode 0 draws only the calendar. Mode 1 draws the calendar under the inherited panel. Modes 2
     * to 4 draw only the inherited panel, and two of them have set backgroundImage to null.
     */
    public final void paint(Graphics graphics) {
        System.gc();
        if (this.mode == 0) {
            drawMain(graphics);
            return;
        }
        if (this.mode == 1) {
            drawMain(graphics);
        }
        super.paint(graphics);
    }

    protected final void paintContent(Graphics graphics) {
        switch (this.mode) {
            case 1:
                // Mode 1 places labelImage 14 pixels above the first field.
                graphics.drawImage(this.labelImage, this.handler.xPos[0], this.handler.yPos[0] - 14, 0);
                if (this.handler != null) {
                    this.handler.paintCells(graphics);
                }
                break;
            case 2:
                graphics.drawImage(this.labelImage, this.handler.xPos[0], this.handler.yPos[0] - 14, 0);
                if (this.handler != null) {
                    this.handler.paintCells(graphics);
                }
                // Result layout for the entered date, all at fixed positions: its weekday, the
                // weekday of its next anniversary, the current year minus its year, yearsBetween,
                // the days from it to today with sprite 35, its lunar year pair, and a label from
                // drawMonthLabel.
                if (this.showResult) {
                    int day = this.handler.getValue(0);
                    int month = this.handler.getValue(1);
                    int year = this.handler.getValue(2);
                    graphics.drawImage(this.yourDateImage, 6, 72, 0);
                    drawCanChiLabel(graphics, 117, 72, weekdayOf(day, month, year), false);
                    int[] nextDate = nextOccurrence(day, month);
                    drawCanChiLabel(graphics, 147, 86, weekdayOf(nextDate[0], nextDate[1], nextDate[2]), false);
                    drawNumber(graphics, 133, 105, Calendar.getInstance().get(Calendar.YEAR) - year, false);
                    drawNumber(graphics, 116, 119, yearsBetween(day, month, year), false);
                    drawNumber(graphics, 95, 133, dayDifference(day, month, year, Calendar.getInstance().get(Calendar.DAY_OF_MONTH), Calendar.getInstance().get(Calendar.MONTH) + 1, Calendar.getInstance().get(Calendar.YEAR)), true);
                    // A date earlier in its year than the lunar year start belongs to the previous
                    // lunar year. With a start field of 40 and a date of 1 February, the
                    // difference is 31, which is below 40, so the pair is computed for year - 1.
                    int adjustedYear = year;
                    int yearData = yearInfo(year);
                    int diff = dayDifference(1, 1, year, day, month, year);
                    if (((yearData & 0xfe0000) >>> 17) > diff) {
                        adjustedYear--;
                    }
                    drawCanChiPair(graphics, 94, 150, positiveMod(adjustedYear + 6, 10), positiveMod(adjustedYear + 8, 12));
                    drawMonthLabel(graphics, 180, day, month);
                }
                graphics.setClip(0, 0, this.width, this.height);
                break;
            case 3:
                // Mode 3 has two rows of three fields, at field indices 0 to 2 and 3 to 5, with a
                // label above each row. The two slices of dayCountImage come from x 0 (135 wide)
                // and x 135 (100 wide).
                graphics.drawImage(this.labelImage, this.handler.xPos[0], this.handler.yPos[0] - 14, 0);
                graphics.drawImage(this.labelImage, this.handler.xPos[0], this.handler.yPos[4] - 14, 0);
                if (this.handler != null) {
                    this.handler.paintCells(graphics);
                }
                graphics.setColor(4905621);
                graphics.fillRect(6, 115, this.width - 13, this.height - 122);
                graphics.setColor(1734731);
                graphics.drawRect(6, 115, this.width - 13, this.height - 122);
                graphics.setColor(15073266);
                graphics.drawLine(this.width - 7, 115, this.width - 7, this.height - 7);
                graphics.drawLine(6, this.height - 7, this.width - 6, this.height - 7);
                graphics.setClip(12, 122, 135, 11);
                graphics.drawImage(this.dayCountImage, 12, 122, 0);
                graphics.setClip(12, 158, 100, 11);
                graphics.drawImage(this.dayCountImage, -123, 158, 0);
                // Shows the difference and the difference plus one, each followed by sprite 35.
                if (this.countedDays > 0) {
                    drawNumber(graphics, 30, 138, this.countedDays, true);
                    drawNumber(graphics, 30, 174, this.countedDays + 1, true);
                }
                graphics.setClip(0, 0, this.width, this.height);
                break;
            case 4:
                // Shows a 27-pixel slice of labelImage, from x 112, to the left of the year field.
                graphics.setClip(this.handler.xPos[0] - 32, this.handler.yPos[0] + 4, 27, 12);
                graphics.drawImage(this.labelImage, this.handler.xPos[0] - 144, this.handler.yPos[0] + 4, 0);
                if (this.handler != null) {
                    this.handler.paintCells(graphics);
                }
                graphics.setClip(5, 61, 97, 126);
                graphics.drawImage(this.observanceImage, 5, 61 - this.scrollOffset * 14, 0);
                int value = this.handler.getValue(0);
                // Draws the 9 rows from scrollOffset. onNavigate caps scrollOffset at 5, which
                // keeps row below the 14 table entries.
                for (int row = this.scrollOffset; row < this.scrollOffset + 9; row++) {
                    int day;
                    int month;
                    if (OBSERVANCE_TABLE[row][0] == 0) {
                        // lunar new year: solar date of the first day of the lunar year
                        int[] lunarParts = monthStartOf(value, ((yearInfo(value) & 0xfe0000) >>> 17) + 1);
                        day = lunarParts[0];
                        month = lunarParts[1];
                    } else {
                        day = OBSERVANCE_TABLE[row][0];
                        month = OBSERVANCE_TABLE[row][1];
                    }
                    // Each date is drawn 3 pixels below the top of its 14-pixel row, at x 107, for
                    // the year in the field.
                    drawDateRow(graphics, 107, 61 + (row - this.scrollOffset) * 14 + 3, day, month, value);
                }
                graphics.setClip(0, 0, this.width, this.height);
                drawScrollBar(graphics, this.width - 10, 60, 129, this.scrollOffset, 14);
                break;
        }
    }

    protected final void onNavigate(int action) {
        // In mode 0, actions 0 and 1 move one cell and actions 2 and 3 move a row of 7. Leaving
        // the month switches to the previous month with the cursor on its last day, or to the next
        // month with the cursor on day 1.
        if (this.mode == 0) {
            switch (action) {
                case 0:
                    this.cursor--;
                    break;
                case 1:
                    this.cursor++;
                    break;
                case 2:
                    this.cursor -= 7;
                    break;
                case 3:
                    this.cursor += 7;
                    break;
            }
            if (this.cursor < this.firstCell) {
                this.selectedMonth--;
                if (this.selectedMonth < 1) {
                    this.selectedMonth = 12;
                    this.selectedYear--;
                    // Stepping back from January -4000 gives year -4001, which the table lacks, so
                    // the month is put back to January of -4000. Stepping forward from December
                    // 9999 likewise stays in December 9999.
                    if (this.selectedYear < -4000) {
                        this.selectedYear = -4000;
                        this.selectedMonth = 1;
                    }
                }
                // rebuildCells recomputes firstCell and lastCell for the new month, so the cursor
                // is placed only after it runs.
                rebuildCells();
                this.cursor = this.lastCell;
            } else if (this.cursor > this.lastCell) {
                this.selectedMonth++;
                if (this.selectedMonth > 12) {
                    this.selectedMonth = 1;
                    this.selectedYear++;
                    if (this.selectedYear > 9999) {
                        this.selectedYear = 9999;
                        this.selectedMonth = 12;
                    }
                }
                rebuildCells();
                this.cursor = this.firstCell;
            }
            this.selectedDay = this.cursor - this.firstCell + 1;
        } else {
            if (this.mode == 1 || this.mode == 2) {
                switch (action) {
                    case 0:
                        this.handler.selectPrev();
                        break;
                    case 1:
                        this.handler.selectNext();
                        break;
                }
            } else if (this.mode == 3) {
                switch (action) {
                    case 0:
                        this.handler.selectPrev();
                        break;
                    case 1:
                        this.handler.selectNext();
                        break;
                    // Fields 0 to 2 and 3 to 5 form two rows of three, so actions 2 and 3 step the
                    // selection three times.
                    case 2:
                        this.handler.selectPrev();
                        this.handler.selectPrev();
                        this.handler.selectPrev();
                        break;
                    case 3:
                        this.handler.selectNext();
                        this.handler.selectNext();
                        this.handler.selectNext();
                        break;
                    default:
                }
            } else if (this.mode == 4) {
                // Mode 4 arrows change the year by one within -4000 to 9999 or scroll the list
                // within 0 to 5.
                int value = this.handler.getValue(0);
                switch (action) {
                    case 0:
                        if (value > -4000) {
                            value--;
                        }
                        this.handler.setValue(0, String.valueOf(value), 10);
                        break;
                    case 1:
                        if (value < 9999) {
                            value++;
                        }
                        this.handler.setValue(0, String.valueOf(value), 10);
                        break;
                    case 2:
                        if (this.scrollOffset > 0) {
                            this.scrollOffset--;
                        }
                        break;
                    case 3:
                        if (this.scrollOffset < 5) {
                            this.scrollOffset++;
                        }
                        break;
                }
            }
        }
    }

    protected final void onSelect() {
        if (this.mode == 0) {
            // The select action toggles the detail panel only on the calendar.
            this.showDetail = !this.showDetail;
        }
    }

    protected final void onOptionChosen() {
        // Choices 0 and 1 stay in mode 0: 0 flips the lunar-date display, and 1 returns to today
        // with the detail panel open. Choices 2 to 5 close the panel, set mode, title and
        // panelHeight, build handler, and swap menuCommand and optionCommand for the mode's
        // commands.
        int selection = MenuState.menuSelection;
        switch (selection) {
            case 0:
                MenuState.itemSelected[0] = !MenuState.itemSelected[0];
                break;
            case 1:
                this.showDetail = true;
                initToday();
                break;
            case 2: {
                this.showDetail = false;
                this.mode = 1;
                this.panelHeight = 76;
                this.title = "Đi Đến Ngày";
                // Three fields for day, month and year in one row 30 pixels above the bottom, with
                // maximums of 31, 12 and 9999. Full validation waits for isValidDate on confirm.
                this.handler = new NumberField(3, true);
                this.handler.xPos[0] = 7;
                this.handler.xPos[1] = 63;
                this.handler.xPos[2] = 119;
                int fieldY = this.height - 30;
                this.handler.yPos[2] = fieldY;
                this.handler.yPos[1] = fieldY;
                this.handler.yPos[0] = fieldY;
                this.handler.widths[2] = 48;
                this.handler.widths[1] = 48;
                this.handler.widths[0] = 48;
                this.handler.color = 1745504;
                this.handler.maxValues[0] = 31;
                this.handler.maxValues[1] = 12;
                this.handler.maxValues[2] = 9999;
                removeCommand(this.menuCommand);
                removeCommand(this.optionCommand);
                addCommand(this.confirmCommand);
                addCommand(this.cancelCommand);
                break;
            }
            case 3: {
                this.showDetail = false;
                this.mode = 2;
                this.panelHeight = this.height;
                this.title = "Ngày Của Bạn";
                this.showResult = false;
                this.handler = new NumberField(3, true);
                this.handler.rowHeight = 19;
                this.handler.xPos[0] = 7;
                this.handler.xPos[1] = 63;
                this.handler.xPos[2] = 119;
                this.handler.yPos[2] = 43;
                this.handler.yPos[1] = 43;
                this.handler.yPos[0] = 43;
                this.handler.widths[2] = 48;
                this.handler.widths[1] = 48;
                this.handler.widths[0] = 48;
                this.handler.color = 1745504;
                this.handler.maxValues[0] = 31;
                this.handler.maxValues[1] = 12;
                this.handler.maxValues[2] = 9999;
                // backgroundImage is set to null before the two mode images are created and is
                // recreated on leaving this mode.
                this.backgroundImage = null;
                System.gc();
                try {
                    this.yourDateImage = Image.createImage("/yourdate.png");
                    this.zodiacImage = Image.createImage("/zodiacs.png");
                } catch (Exception ex) {
                }

                removeCommand(this.menuCommand);
                removeCommand(this.optionCommand);
                addCommand(this.confirmCommand);
                addCommand(this.cancelCommand);
                break;
            }
            case 4: {
                this.showDetail = false;
                this.mode = 3;
                this.panelHeight = this.height;
                this.title = "Số Lượng Ngày";
                this.countedDays = 0;
                // Six fields, with the second date's fields 3 to 5 below the first date's fields
                // at the same x positions. The background is kept here, so leaving this mode does
                // not reload it.
                this.handler = new NumberField(6, true);
                this.handler.rowHeight = 19;
                this.handler.xPos[3] = 7;
                this.handler.xPos[0] = 7;
                this.handler.xPos[4] = 63;
                this.handler.xPos[1] = 63;
                this.handler.xPos[5] = 119;
                this.handler.xPos[2] = 119;

                for (int index = 0; index < 6; index++) {
                    this.handler.yPos[index] = (index >= 3) ? 86 : 45;
                    this.handler.widths[index] = 48;
                }

                this.handler.color = 1745504;
                this.handler.maxValues[3] = 31;
                this.handler.maxValues[0] = 31;
                this.handler.maxValues[4] = 12;
                this.handler.maxValues[1] = 12;
                this.handler.maxValues[5] = 9999;
                this.handler.maxValues[2] = 9999;
                try {
                    this.dayCountImage = Image.createImage("/daycnt.png");
                } catch (Exception ex) {
                }

                removeCommand(this.menuCommand);
                removeCommand(this.optionCommand);
                addCommand(this.confirmCommand);
                addCommand(this.cancelCommand);
                break;
            }
            case 5:
                this.showDetail = false;
                this.scrollOffset = 0;
                this.mode = 4;
                this.panelHeight = this.height;
                this.title = "Các Ngày Lễ";
                this.handler = new NumberField(1, true);
                this.handler.rowHeight = 19;
                this.handler.xPos[0] = 40;
                this.handler.yPos[0] = 32;
                this.handler.widths[0] = 128;
                this.handler.maxValues[0] = 9999;
                // Starts the year field at the calendar's year. backgroundImage is set to null
                // until backCommand reloads it.
                this.handler.setValue(0, String.valueOf(this.selectedYear), 10);
                this.backgroundImage = null;
                System.gc();

                try {
                    this.observanceImage = Image.createImage("/obsdays.png");
                } catch (Exception ex) {
                }

                removeCommand(this.menuCommand);
                removeCommand(this.optionCommand);
                addCommand(this.backCommand);
        }
    }

    protected final void onCommand(Command command) {
        // Leaving a mode undoes onOptionChosen: buffers are released, mode images dropped, menu and
        // option commands restored, and mode set back to 0. In mode 1, an invalid date returns
        // before this cleanup, so the panel stays open. In modes 2 and 3, confirm computes results
        // and stays in the mode.
        if (command == this.confirmCommand || command == this.cancelCommand) {
            switch (this.mode) {
                case 1:
                    // A date that fails isValidDate returns before cleanup. A valid one becomes
                    // the selection, and the cursor is taken from the firstCell that rebuildCells
                    // has just set.
                    if (command == this.confirmCommand) {
                        int day = this.handler.getValue(0);
                        int month = this.handler.getValue(1);
                        int year = this.handler.getValue(2);
                        if (!isValidDate(day, month, year)) {
                            return;
                        }
                        this.selectedDay = day;
                        this.selectedMonth = month;
                        this.selectedYear = year;
                        rebuildCells();
                        this.cursor = this.firstCell + this.selectedDay - 1;
                        this.showDetail = true;
                    }
                    this.handler.releaseBuffers();
                    this.handler = null;
                    System.gc();
                    removeCommand(this.confirmCommand);
                    removeCommand(this.cancelCommand);
                    addCommand(this.menuCommand);
                    addCommand(this.optionCommand);
                    this.mode = 0;
                    this.title = "";
                    break;
                case 2:
                    if (command == this.confirmCommand) {
                        if (isValidDate(this.handler.getValue(0), this.handler.getValue(1), this.handler.getValue(2))) {
                            this.showResult = true;
                            // Setting freshInput on every field after a result is the same step
                            // keyPressed takes on its -5 path.
                            for (int index = 0; index < 3; index++) {
                                this.handler.freshInput[index] = true;
                            }
                        }
                    } else {
                        // Cancel in mode 2 reloads the background that was set to null when this
                        // mode was entered.
                        this.handler.releaseBuffers();
                        this.zodiacImage = null;
                        this.yourDateImage = null;
                        this.handler = null;
                        removeCommand(this.confirmCommand);
                        removeCommand(this.cancelCommand);
                        addCommand(this.menuCommand);
                        addCommand(this.optionCommand);
                        this.mode = 0;
                        this.title = "";

                        try {
                            this.backgroundImage = Image.createImage("/calenbg.png");
                        } catch (Exception ex) {
                        }
                    }
                    break;
                case 3:
                    if (command == this.confirmCommand) {
                        int day = this.handler.getValue(0);
                        int month = this.handler.getValue(1);
                        int year = this.handler.getValue(2);
                        int day2 = this.handler.getValue(3);
                        int month2 = this.handler.getValue(4);
                        int year2 = this.handler.getValue(5);
                        // Only two valid dates replace countedDays, and it is stored as an
                        // absolute value so the order of the dates does not matter.
                        if (isValidDate(day, month, year) && isValidDate(day2, month2, year2)) {
                            this.countedDays = dayDifference(day, month, year, day2, month2, year2);
                            this.countedDays = Math.abs(this.countedDays);
                            for (int index = 0; index < 6; index++) {
                                this.handler.freshInput[index] = true;
                            }
                        }
                    } else {
                        this.handler.releaseBuffers();
                        this.dayCountImage = null;
                        this.handler = null;
                        removeCommand(this.confirmCommand);
                        removeCommand(this.cancelCommand);
                        addCommand(this.menuCommand);
                        addCommand(this.optionCommand);
                        this.mode = 0;
                        this.title = "";
                    }
                    break;
            }
        } else if (command == this.backCommand) {
            // backCommand is added only in mode 4, so this path clears the observance state.
            this.handler.releaseBuffers();
            this.observanceImage = null;
            this.handler = null;
            removeCommand(this.backCommand);
            addCommand(this.menuCommand);
            addCommand(this.optionCommand);
            this.mode = 0;
            this.title = "";
            try {
                this.backgroundImage = Image.createImage("/calenbg.png");
            } catch (Exception ex) {
            }
        }
        System.gc();
    }

    protected final void releaseResources() {
        // Sets every image, the lunar table, dayCells and the three commands created here to null.
        // drawMain checks destroyed before drawing, and keyPressed checks it before rebuildCells,
        // since both read these fields.
        this.observanceImage = null;
        this.zodiacImage = null;
        this.yourDateImage = null;
        this.canChiImage = null;
        this.dayCountImage = null;
        this.labelImage = null;
        this.dmyImage = null;
        this.eraImage = null;
        this.yearDigitsImage = null;
        this.monthsImage = null;
        this.smallDigitsImage = null;
        this.digitsImage = null;
        this.backgroundImage = null;
        this.lunarData = null;
        this.dayCells = null;
        this.backCommand = null;
        this.cancelCommand = null;
        this.confirmCommand = null;
    }

    protected final void keyPressed(int keyCode) {
        System.gc();
        if (this.mode != 0) {
            // * flips the sign of a year field only: field 2 or 5 in modes 1-3, or the single field
            // in mode 4, and clears any shown result as typing does.
            if (keyCode == Canvas.KEY_STAR) {
                if (this.handler != null && ((this.handler.selected + 1) % 3 == 0 || this.mode == 4)) {
                    this.handler.toggleSign(10);
                    this.countedDays = 0;
                    this.showResult = false;
                    repaint();
                }
            } else if (keyCode == -5 && this.mode != 4) {
                int day = this.handler.getValue(0);
                int month = this.handler.getValue(1);
                int year = this.handler.getValue(2);
                if (isValidDate(day, month, year)) {
                    if (this.mode == 2) {
                        this.showResult = true;
                        for (int index = 0; index < 3; index++) {
                            this.handler.freshInput[index] = true;
                        }
                        repaint();
                        return;
                    }

                    if (this.mode == 3) {
                        int day2 = this.handler.getValue(3);
                        int month2 = this.handler.getValue(4);
                        int year2 = this.handler.getValue(5);
                        if (isValidDate(day2, month2, year2)) {
                            this.countedDays = dayDifference(day, month, year, day2, month2, year2);
                            this.countedDays = Math.abs(this.countedDays);
                            for (int index = 0; index < 6; index++) {
                                this.handler.freshInput[index] = true;
                            }
                            repaint();
                            return;
                        }
                    }
                }
            } else {
                // A digit key or -8 clears any shown result so it is not drawn beside changed input.
                if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9 || keyCode == -8) {
                    this.countedDays = 0;
                    this.showResult = false;
                }
                super.keyPressed(keyCode);
            }
            // The observance list reads the year table, which starts at -4000: typing and * stop
            // there, as the arrows do.
            if (this.mode == 4 && this.handler.getValue(0) < -4000) {
                this.handler.setValue(0, "-4000", 10);
            }
        } else {
            // In mode 0 with the menu closed, keys 1 and 3 move the year by 10, 7 and 9 by 100,
            // and 2 and 8 by one, all clamped to -4000 to 9999. Keys 4 and 6 cycle the month
            // without changing the year, 5 toggles the panel, and -8 closes it.
            switch (keyCode) {
                case -8:
                    this.showDetail = false;
                    break;
                case Canvas.KEY_NUM1:
                    if (MenuState.menuState == 0) {
                        this.selectedYear -= 10;
                        if (this.selectedYear < -4000) {
                            this.selectedYear = -4000;
                        }
                    }
                    break;
                case Canvas.KEY_NUM2:
                    if (MenuState.menuState == 0 && this.selectedYear > -4000) {
                        this.selectedYear--;
                    }
                    break;
                case Canvas.KEY_NUM3:
                    if (MenuState.menuState == 0) {
                        this.selectedYear += 10;
                        if (this.selectedYear > 9999) {
                            this.selectedYear = 9999;
                        }
                    }
                    break;
                case Canvas.KEY_NUM4:
                    if (MenuState.menuState == 0) {
                        if (this.selectedMonth > 1) {
                            this.selectedMonth--;
                        } else {
                            this.selectedMonth = 12;
                        }
                    }
                    break;
                case Canvas.KEY_NUM5:
                    if (MenuState.menuState == 0) {
                        this.showDetail = !this.showDetail;
                    }
                    break;
                case Canvas.KEY_NUM6:
                    if (MenuState.menuState == 0) {
                        if (this.selectedMonth < 12) {
                            this.selectedMonth++;
                        } else {
                            this.selectedMonth = 1;
                        }
                    }
                    break;
                case Canvas.KEY_NUM7:
                    if (MenuState.menuState == 0) {
                        this.selectedYear -= 100;
                        if (this.selectedYear < -4000) {
                            this.selectedYear = -4000;
                        }
                    }
                    break;
                case Canvas.KEY_NUM8:
                    if (MenuState.menuState == 0 && this.selectedYear < 9999) {
                        this.selectedYear++;
                    }
                    break;
                case Canvas.KEY_NUM9:
                    if (MenuState.menuState == 0) {
                        this.selectedYear += 100;
                        if (this.selectedYear > 9999) {
                            this.selectedYear = 9999;
                        }
                    }
                    break;
                default:
                    super.keyPressed(keyCode);
            }
            // Every mode 0 key rebuilds the cells, because a year or month change leaves dayCells
            // stale. rebuildCells also trims selectedDay, so 31 March becomes 28 or 29 February
            // after key 4.
            if (!this.destroyed) {
                rebuildCells();
            }
            repaint();
        }
    }

    /**
     * Java's % keeps the sign of the dividend, so a negative remainder is moved into range: -3 mod
     * 10 gives -3 + 10 = 7.
     */
    private static int positiveMod(int value, int modulus) {
        int result;
        if ((result = value % modulus) < 0) {
            result += modulus;
        }
        return result;
    }

    private boolean isValidDate(int day, int month, int year) {
        // Accepts only years -4000 to 9999, the span of the year table. For October 1582 the limit
        // is the 21 days daysInMonth reports.
        return day >= 1 && month >= 1 && month <= 12 && year >= -4000 && year <= 9999 && day <= daysInMonth(month, year);
    }

    private void initToday() {
        // Uses the device calendar's current date, with Calendar months counted from 0, then
        // places the cursor on today.
        Calendar calendar = Calendar.getInstance();
        this.selectedDay = calendar.get(Calendar.DAY_OF_MONTH);
        this.selectedMonth = calendar.get(Calendar.MONTH) + 1;
        this.selectedYear = calendar.get(Calendar.YEAR);
        rebuildCells();
        this.cursor = this.firstCell + this.selectedDay - 1;
    }

    // Fills dayCells for the selected solar month. Each cell packs the lunar date:
    // bits 18-22 day, bits 14-17 month, bits 0-13 absolute year,
    // 0x800000 leap month, 0x1000000 negative year.
    private void rebuildCells() {
        // The grid starts at weekday value 2, and value 1 is moved to 8, so firstCell runs from 0
        // to 6 and value 1 lands in the last column.
        int daysCount = daysInMonth(this.selectedMonth, this.selectedYear);
        int firstWeekday;
        if ((firstWeekday = weekdayOf(1, this.selectedMonth, this.selectedYear)) == 1) {
            firstWeekday = 8;
        }
        this.firstCell = firstWeekday - 2;
        this.lastCell = this.firstCell + daysCount - 1;
        // First finds the solar date of the lunar new year, then the 1-based position of the
        // month's first day within that lunar year. With a start field of 40, the new year is 10
        // February, and 1 March in a common year is day 19 + 1 = 20.
        int yearData = yearInfo(this.selectedYear);
        int[] startParts = monthStartOf(this.selectedYear, ((yearData & 0xfe0000) >>> 17) + 1);
        int offset = dayDifference(startParts[0], startParts[1], startParts[2], 1, this.selectedMonth, this.selectedYear) + 1;
        int[] lunarDate = null;

        if (offset > 0) {
            lunarDate = lunarDateAt(this.selectedYear, offset);
        } else if (this.selectedYear > -4000) {
            int priorYearData = yearInfo(this.selectedYear - 1);
            int[] priorParts = monthStartOf(this.selectedYear - 1, ((priorYearData & 0xfe0000) >>> 17));
            int diff = dayDifference(priorParts[0], priorParts[1], priorParts[2], 1, this.selectedMonth, this.selectedYear);
            lunarDate = lunarDateAt(this.selectedYear - 1, diff);
        } else if (this.selectedYear == -4000) {
            if (this.selectedMonth == 1) {
                lunarDate = new int[]{3, 11, -4001, 0};
            } else if (this.selectedMonth == 2) {
                lunarDate = new int[]{5, 12, -4001, 0};
            }
        }

        int leap = (lunarDate[3] == 1) ? 1 : 0;
        int lunarDay = lunarDate[0];
        int lunarMonth = lunarDate[1];
        int lunarYear = lunarDate[2];
        int leapMonth = leapMonthOf(lunarYear);
        // A leap month reads its length from index 13 of the year record.
        int monthDays = lunarMonthDays((leap != 0) ? 13 : lunarMonth, lunarYear);

        // Each cell packs the running lunar date, then the date advances one day.
        for (int cell = 0; cell < daysCount; cell++) {
            this.dayCells[cell] = lunarDay << 18 | lunarMonth << 14 | Math.abs(lunarYear);
            if (lunarYear < 0) {
                this.dayCells[cell] |= 0x1000000;
            }

            if (leap != 0) {
                this.dayCells[cell] |= 0x800000;
            }

            if (++lunarDay > monthDays) {
                lunarDay = 1;
                // Past the month's end, the regular month equal to leapMonth is followed by its
                // leap repeat. leapMonth is cleared so the repeat happens only once, and passing
                // month 12 moves to the next lunar year and rereads its leap month.
                if (lunarMonth == leapMonth && leap == 0) {
                    leapMonth = 0;
                    leap = 1;
                } else {
                    lunarMonth++;
                    leap = 0;
                }

                if (lunarMonth > 12) {
                    lunarMonth = 1;
                    lunarYear++;
                    leapMonth = leapMonthOf(lunarYear);
                    leap = 0;
                }

                monthDays = lunarMonthDays((leap != 0) ? 13 : lunarMonth, lunarYear);
            }
        }

        // Trims selectedDay to the new month and recomputes the cursor, which callers such as
        // onNavigate may replace.
        if (this.selectedDay > daysCount) {
            this.selectedDay = daysCount;
        }

        this.cursor = this.firstCell + this.selectedDay - 1;
    }

    // Reads the 24-bit lunar year record: bits 0-12 long months, bits 13-16 leap month,
    // bits 17-23 day of the solar year on which the lunar year starts (minus one).
    private int yearInfo(int year) {
        // Java bytes are signed, so each byte is lifted into 0 to 255 before the three are joined
        // low byte first. Year -4000 reads bytes 0 to 2, and year 2024 reads bytes 18072 to 18074.
        int base = year * 3 + 12000;
        int b0 = this.lunarData[base];
        int b1 = this.lunarData[base + 1];
        int b2 = this.lunarData[base + 2];
        if (b0 < 0) {
            b0 += 256;
        }

        if (b1 < 0) {
            b1 += 256;
        }

        if (b2 < 0) {
            b2 += 256;
        }

        return b2 << 16 | b1 << 8 | b0;
    }

    private static int daysInMonth(int month, int year) {
        // October 1582 has 21 days. Later February uses the 100 and 400 year rules, and earlier
        // February, negative years included, has 29 days whenever the year divides by 4, since -4
        // % 4 is 0. Other months get 31 when odd before August or even from August on, so July and
        // August both get 31.
        if (year == 1582 && month == 10) {
            return 21;
        } else {
            int days = 30;
            if (month == 2) {
                days = 28;
                if (year > 1582) {
                    if (year % 100 == 0) {
                        if (year % 400 == 0) {
                            days++;
                        }
                    } else if (year % 4 == 0) {
                        days++;
                    }
                } else if (year % 4 == 0) {
                    days++;
                }
            } else if (month < 8 && month % 2 == 1 || month >= 8 && month % 2 == 0) {
                days = 31;
            }

            return days;
        }
    }

    private int lunarMonthDays(int month, int year) {
        // Year -4001 is not in the table, so only its months 11 and 12, the ones reached from
        // -4000, have fixed lengths.
        if (year == -4001) {
            if (month == 11) {
                return 29;
            }

            if (month == 12) {
                return 30;
            }
        }

        // The month's bit adds one day to 29. With bit 0 set, month 1 has 30 days.
        return 29 + ((this.yearInfo(year) & BIT_VALUES[month - 1]) >>> month - 1);
    }

    private int leapMonthOf(int year) {
        // Year -4001 has no record and is treated as having no leap month. Otherwise bits 13 to 16
        // give the leap month, with 0 meaning none.
        if (year == -4001) {
            return 0;
        } else {
            return (this.yearInfo(year) & 0x1e000) >>> 13;
        }
    }

    /**
     * Walks lunar months from month 1 of year, subtracting each length until the 1-based offset
     * fits, and returns {day, month, year, leap flag}. A leap month comes right after its regular
     * month and is measured with index 13.
     */
    private int[] lunarDateAt(int year, int offset) {
        int leapPending = 0;
        int month = 1;
        int leapMonth = this.leapMonthOf(year);
        int monthNumber = 1;
        int maxMonthNumber = 12;
        if (leapMonth > 0) {
            maxMonthNumber++;
        }

        while (true) {
            int monthLength;
            if (leapPending != 0) {
                monthLength = this.lunarMonthDays(13, year);
                leapPending = 0;
            } else {
                monthLength = this.lunarMonthDays(month, year);
            }

            if (offset <= monthLength) {
                int leapFlag = 0;
                // monthNumber counts months in order, so it equals month before the leap month and
                // month + 1 inside it. With leap month 4, the repeat has monthNumber 5, which is 4
                // + 1, so the flag is set.
                if (monthNumber == month + 1 && month == this.leapMonthOf(year)) {
                    leapFlag = 1;
                }

                return new int[]{offset, month, year, leapFlag};
            }

            if (++monthNumber > maxMonthNumber) {
                monthNumber = 1;
            }

            offset -= monthLength;
            if (month == leapMonth) {
                leapMonth = 0;
                leapPending = 1;
            } else {
                month++;
            }

            if (month > 12) {
                month = 1;
                year++;
                if ((leapMonth = this.leapMonthOf(year)) > 0) {
                    maxMonthNumber = 13;
                } else {
                    maxMonthNumber = 12;
                }
            }
        }
    }

    /**
     * Turns a 1-based day count from 1 January of year into a solar {day, month, year}, carrying
     * into later years. With year 2024 and 41 days it subtracts January's 31 and returns 10
     * February. A count of 0 returns day 0 of January.
     */
    private int[] monthStartOf(int year, int days) {
        int month = 1;

        while (true) {
            int monthDays = daysInMonth(month, year);
            if (days <= monthDays) {
                return new int[]{days, month, year};
            }

            days -= monthDays;
            if (++month > 12) {
                month = 1;
                year++;
            }
        }
    }

    /**
     * Returns the second date's day count minus the first's, so it is negative when the second
     * date is earlier.
     */
    private int dayDifference(int day1, int month1, int year1, int day2, int month2, int year2) {
        return julianDay(day2, month2, year2) - julianDay(day1, month1, year1);
    }

    /**
     * Returns the given day and month in the current year if that date is still ahead, otherwise
     * in the next year. On 5 March, (10, 3) stays in this year while (5, 3) moves to next year.
     */
    private static int[] nextOccurrence(int day, int month) {
        Calendar calendar = Calendar.getInstance();
        int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
        int currentMonth = calendar.get(Calendar.MONTH) + 1;
        int currentYear = calendar.get(Calendar.YEAR);
        if (currentMonth < month) {
            return new int[]{day, month, currentYear};
        } else if (currentMonth > month) {
            return new int[]{day, month, currentYear + 1};
        } else if (currentDay < day) {
            return new int[]{day, month, currentYear};
        } else {
            return new int[]{day, month, currentYear + 1};
        }
    }

    /**
     * Counts lunar years inclusively from the one containing the date to the one containing today,
     * moving each solar year back by one when its date falls before that year's lunar start. A
     * date of 1 February 2000 before the start, with today after the 2024 start, gives 2024 - 1999
     * + 1 = 26.
     */
    private int yearsBetween(int day, int month, int year) {
        Calendar calendar = Calendar.getInstance();
        int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
        int currentMonth = calendar.get(Calendar.MONTH) + 1;
        int currentYear = calendar.get(Calendar.YEAR);
        int startYear = year;
        int endYear = currentYear;
        int startYearData = this.yearInfo(year);
        int diff = dayDifference(1, 1, year, day, month, year);
        if (((startYearData & 0xfe0000) >>> 17) > diff) {
            startYear--;
        }

        int yearData = this.yearInfo(currentYear);
        int currentDiff = dayDifference(1, 1, currentYear, currentDay, currentMonth, currentYear);
        if (((yearData & 0xfe0000) >>> 17) > currentDiff) {
            endYear--;
        }

        return endYear - startYear + 1;
    }

    /**
     * Uses the Julian calendar formula up to 14 October 1582 and the Gregorian formula after it,
     * so the count stays continuous across the switch. 4 October 1582 gives 2299159 and 15 October
     * gives 2299160, one less than their Julian Day Numbers.
     */
    private static int julianDay(int day, int month, int year) {
        return year <= 1582 && (year != 1582 || month <= 10) && (year != 1582 || month != 10 || day <= 14) ? 367 * year - 7 * (year + 5001 + (month - 9) / 7) / 4 + 275 * month / 9 + day + 1729776 : 367 * year - 7 * (year + (month + 9) / 12) / 4 - 3 * ((year + (month - 9) / 7) / 100 + 1) / 4 + 275 * month / 9 + day + 1721028;
    }

    private int weekdayOf(int day, int month, int year) {
        int weekday;
        // Gives 1 to 7, with 0 mapped to 7. 15 October 1582, a Friday, gives 2299163 % 7 = 6, so 1
        // is Sunday and 7 is Saturday. Math.abs keeps a negative count from producing a negative
        // value.
        if ((weekday = Math.abs(julianDay(day, month, year) + 3) % 7) == 0) {
            weekday = 7;
        }

        return weekday;
    }
}
