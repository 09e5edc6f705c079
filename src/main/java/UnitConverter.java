/*
 * Shows a canvas that converts a number between two units of one category, with a category row, a
 * "from" unit row, a "from" value field, a "to" unit row and a "to" value field. loadUnits fills
 * parallel name and factor arrays for the chosen category. showResult turns the edited value into
 * the other field, either by factor ratio or, for temperature, by fixed formulas. Key, select and
 * command handlers move focus through the five rows, cycle the unit indices, or open a dropdown
 * list built by buildMenu and drawn over the screen by paintContent. The value fields themselves
 * are kept and painted by the NumberField handler set up in the constructor.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Relies on BaseCanvas for the handler, the title, width and height, the option command and the
 * base key and command handling.
 */
public final class UnitConverter extends BaseCanvas {

    /**
     * Display names for the current category's units, replaced by loadUnits. The part before a ':'
     * is the short form shown in the selectors.
     */
    private String[] unitNames;
    /**
     * Holds, for each unit at the same index in unitNames, how many of that unit make one
     * reference unit. The reference unit has factor "1" and is also each category's default
     * selection. It is null for the temperature category, which converts by formula instead.
     */
    private String[] factors;
    /**
     * The list the open dropdown shows: labels for the category row, or unitNames for a unit row.
     */
    private String[] items;
    /**
     * Category names indexed by categoryIndex, one for each case 0 to 12 in loadUnits. Index 4 is
     * the temperature category, which showResult handles apart.
     */
    private static final String[] labels = {"Độ dài", "Trọng lượng", "Diện tích", "Thể tích", "Nhiệt độ", "Thời gian", "Vận tốc", "Năng lượng", "Điện năng", "Áp suất", "Đơn vị Máy tính", "Góc", "Tỷ lệ Metric"};
    /**
     * A list longer than this scrolls, and the popup widens to make room for a scroll bar.
     */
    private static final int MAX_VISIBLE = 9;
    private int focusedRow; //focused row: 0=category, 1=from unit, 2=from value, 3=to unit, 4=to value
    //Selected indices
    private int categoryIndex; //navigate index category
    private int fromIndex;     //navigate index from units
    private int toIndex;       //navigate index to units
    //Combo box
    private int selectedItem;
    /**
     * Index of the first list entry shown in the dropdown window.
     */
    private int scrollTop;
    /**
     * Pixel width of the dropdown contents, worked out by buildMenu from the widest entry.
     */
    private int popupWidth;
    /**
     * Number of dropdown rows drawn, at most MAX_VISIBLE, each 16 pixels high.
     */
    private int visibleRows;
    //Combo
    private boolean menuOpen = false;
    //Assets
    private Image spinImage;
    /**
     * Bold medium system font, used both for measuring strings and for drawing every label.
     */
    private Font font;

    public UnitConverter() {
        super();
        title = "Chuyển Đổi Đơn Vị";
        // Starts with focus on the "from" unit row, so nothing is being typed yet.
        focusedRow = 1;
        fromIndex = toIndex = categoryIndex = 0;
        // Must run before any painting, since paintContent indexes unitNames with fromIndex and
        // toIndex.
        loadUnits();
        NumberField.formatEnabled = true;
        // Two number fields: index 0 is the "from" value and index 1 is the "to" value, placed
        // just below their unit selectors (y 73 and 138).
        handler = new NumberField(2, true);
        handler.xPos[0] = handler.xPos[1] = 5;
        handler.yPos[0] = 99;
        handler.yPos[1] = handler.yPos[0] + 65;
        handler.widths[0] = handler.widths[1] = width - 12;
        handler.color = 0x166CB4;
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        // Working scale of 20 for CalcNumber arithmetic. showResult drops it to 5 only while
        // rounding and then puts it back.
        CalcNumber.setScale(20);
        // Swaps the inherited option command for one labelled "Chọn đv" of type BACK.
        // commandAction uses it to toggle the dropdown.
        removeCommand(optionCommand);
        optionCommand = null;
        System.gc();
        optionCommand = new Command("Chọn đv", Command.BACK, 1);
        addCommand(optionCommand);
        // If the image cannot be loaded, the exception is swallowed and spinImage stays null.
        try {
            spinImage = Image.createImage("/spins.png");
        } catch (Exception e) {
        }
    }

    /**
     * Only the category and unit rows choose a new list. For rows 2 and 4 the previous items are
     * kept, though its callers skip opening on those rows.
     */
    private void buildMenu() {
        items = (focusedRow == 0) ? labels
                : (focusedRow == 1 || focusedRow == 3) ? unitNames
                : items;
        popupWidth = font.stringWidth(items[0]);
        for (int i = 1; i < items.length; i++) {
            int w = font.stringWidth(items[i]);
            if (w > popupWidth) {
                popupWidth = w;
            }
        }
        // Adds 10 pixels of padding to the widest entry. With a 60-pixel widest name and 12
        // entries the width becomes 70, plus 7 for the scroll bar, giving 77.
        popupWidth += 10;
        visibleRows = items.length;
        if (visibleRows > MAX_VISIBLE) {
            visibleRows = MAX_VISIBLE;
            popupWidth += 7;
        }
        // A popup that would not fit with its 6-pixel margin takes the full screen width.
        if (popupWidth > width - 6) {
            popupWidth = width;
        }
        // Starts the highlight on the entry that is currently applied for the focused row.
        switch (focusedRow) {
            case 0:
                selectedItem = categoryIndex;
                break;
            case 1:
                selectedItem = fromIndex;
                break;
            case 3:
                selectedItem = toIndex;
                break;
            default:
                break;
        }
        // Puts the highlighted entry at the top of the window, but never past the last full page.
        // With 21 units and entry 15 selected, scrollTop is 15, then clamps to 21 - 9 = 12.
        if (items.length > MAX_VISIBLE) {
            scrollTop = selectedItem;
            if (scrollTop + MAX_VISIBLE > items.length) {
                scrollTop = items.length - MAX_VISIBLE;
            }
        } else {
            scrollTop = 0;
        }
    }

    /**
     * Lightens a 0xRRGGBB color by 4 in each channel, capping each at 255 so one channel cannot
     * carry into the next.
     */
    private static int brighten(int rgb) {
        int r = (rgb & 0xFF0000) >>> 16;
        int g = (rgb & 0x00FF00) >>> 8;
        int b = (rgb & 0x0000FF);
        r += 4;
        g += 4;
        b += 4;
        if (r > 255) {
            r = 255;
        }
        if (g > 255) {
            g = 255;
        }
        if (b > 255) {
            b = 255;
        }
        return (r << 16) | (g << 8) | b;
    }

    /**
     * Draws a selector bar with a vertical gradient, a darker top and bottom edge, a 12-pixel
     * arrow cell at each end taken from spinImage, and the label centred between them. Active
     * selectors use a pink base color and a different part of the image.
     */
    private void drawSelector(Graphics g, int x, int y, int w, int h, String label, boolean active) {
        int color = active ? 0xFFA7C8 : 0x8DC3FF;
        int fade = active ? 40 : 0;
        g.setColor(color);
        // Runs from the bottom line up, brightening after each line, so the top of a 20-pixel bar
        // is 76 per channel lighter than the bottom. Each channel is capped at 255.
        for (int i = y + h - 1; i >= y; --i) {
            g.setColor(color);
            g.drawLine(x + 12, i, x + 12 + w - 24, i);
            color = brighten(color);
        }
        g.setColor(BaseCanvas.scaleColor(color, 3));
        g.drawLine(x + 12, y, x + w - 13, y);
        g.drawLine(x + 12, y + h - 1, x + w - 13, y + h - 1);
        // Each clip window shows one 12x20 cell of spinImage. The left end shows image rows fade
        // to fade+19, and the right end the 20 rows below those. That is rows 0-19 and 20-39 when
        // inactive, and 40-59 and 60-79 when active.
        g.setClip(x, y, 12, 20);
        g.drawImage(spinImage, x, y - fade, 0);
        g.setClip(x + w - 12, y, 12, 20);
        g.drawImage(spinImage, x + w - 12, y - fade - 20, 0);
        g.setClip(x + 12, y, w - 24, h);
        g.setColor(BaseCanvas.scaleColor(color, 5));
        g.drawString(label, x + (w - font.stringWidth(label)) / 2 + 1, y + (h - font.getHeight()) / 2, 0);
        // Restores the full-screen clip so later drawing, including the number fields, is not cut
        // to the label area.
        g.setClip(0, 0, width, height);
    }

    /**
     * The popup is anchored to the bottom-right corner with a 6-pixel margin. It has a yellow
     * fill, a white inner frame and a black outer frame, and shows visibleRows entries starting at
     * scrollTop.
     */
    private void drawDropdown(Graphics g) {
        int menuHeight = visibleRows * 16;
        int menuX = width - popupWidth - 6;
        int menuY = height - menuHeight - 6;
        g.setClip(0, 0, width, height);
        g.setColor(0xFFFAB1);
        g.fillRect(menuX + 2, menuY + 2, popupWidth, menuHeight);
        g.setColor(0xFFFFFF);
        g.drawRect(menuX + 1, menuY + 1, popupWidth + 1, menuHeight + 1);
        g.setColor(0);
        g.drawRect(menuX, menuY, popupWidth + 3, menuHeight + 3);
        // Centres the text vertically in the first 16-pixel row. Each later row adds 16.
        int textY = menuY + (16 - font.getHeight()) / 2 + 1;
        for (int i = 0; i < visibleRows; ++i) {
            // The highlighted entry gets a dark yellow bar and white text. All other entries are
            // drawn in black.
            if (i + scrollTop == selectedItem) {
                g.setColor(0xCABE00);
                g.fillRect(menuX + 2, menuY + i * 16 + 2, popupWidth, 16);
                g.setColor(0xFFFFFF);
            } else {
                g.setColor(0);
            }
            g.drawString(items[i + scrollTop], menuX + 7, textY, 0);
            textY += 16;
        }
        if (items.length > visibleRows) {
            drawScrollBar(g, width - 11, menuY + 2, menuHeight, scrollTop, items.length);
        }
    }

    /**
     * Lays out the screen from the top: category selector in a blue band at y 34, "from" selector
     * at y 73, "to" selector at y 138, then the two number fields, then the dropdown on top if it
     * is open.
     */
    protected final void paintContent(Graphics g) {
        g.setFont(font);
        g.setColor(0x0F91FF);
        g.fillRect(2, 25, width - 4, 39);
        drawSelector(g, 5, 34, width - 10, 20, labels[categoryIndex], focusedRow == 0);
        // Both unit selectors start right after the wider "Đến" label, so the "Từ" and "Đến" rows
        // line up.
        int fromSelectorX = font.stringWidth("Đến") + 9;
        int fromSelectorW = width - fromSelectorX - 5;
        // The selectors show only the short form before the colon, while the dropdown lists the
        // full names.
        drawSelector(g, fromSelectorX, 73, fromSelectorW, 20, stripSuffix(unitNames[fromIndex]), focusedRow == 1);
        g.setColor(0);
        g.drawString("Từ", 5, 73 + (20 - font.getHeight()) / 2, 0);
        drawSelector(g, fromSelectorX, 138, fromSelectorW, 20, stripSuffix(unitNames[toIndex]), focusedRow == 3);
        g.drawString("Đến", 5, 138 + (20 - font.getHeight()) / 2, 0);
        handler.paintCells(g);
        if (menuOpen) {
            drawDropdown(g);
        }
    }

    /**
     * Steps one place with wrap-around in both directions. With 16 names, going back from 0 gives
     * 15, and going forward from 15 gives 0.
     */
    private static int cycleIndex(String[] names, int index, boolean backward) {
        return backward
                ? (index > 0 ? index - 1 : names.length - 1)
                : (index < names.length - 1 ? index + 1 : 0);
    }

    private void updateKeypadMode() {
        // index of the focused value field, -1 when a unit row is focused
        handler.focusedIndex = handler.selected = (focusedRow == 2) ? 0 : (focusedRow == 4) ? 1 : -1;
        handler.freshInput[1] = handler.freshInput[0] = true;
    }

    /**
     * Directions are 0 left, 1 right, 2 up and 3 down. Only the focus moves that end in break
     * reach updateKeypadMode.
     */
    protected final void onNavigate(int direction) {
        switch (direction) {
            case 0: // left
            case 1: { // right
                if (menuOpen) {
                    return;
                }
                boolean backward = direction == 0;
                // On a value row, left and right go to the handler's shiftLeft and shiftRight
                // instead of changing units.
                if (focusedRow == 2 || focusedRow == 4) {
                    if (backward) {
                        handler.shiftLeft();
                    } else {
                        handler.shiftRight();
                    }
                    return;
                }
                if (focusedRow == 0) {
                    categoryIndex = cycleIndex(labels, categoryIndex, backward);
                    // Loading a new category also resets fromIndex and toIndex to that category's
                    // reference unit.
                    loadUnits();
                } else if (focusedRow == 1) {
                    fromIndex = cycleIndex(unitNames, fromIndex, backward);
                } else if (focusedRow == 3) {
                    toIndex = cycleIndex(unitNames, toIndex, backward);
                }
                // Recomputes the "to" field from the "from" value after any unit or category
                // change.
                showResult(2);
                return;
            }
            case 2: { // up
                if (menuOpen) {
                    // Wraps from the first entry to the last. Moving from 0 to entry 20 of 21, the
                    // test 20 - 9 > 0 jumps the window to the last page, scrollTop 12.
                    selectedItem = (selectedItem > 0) ? selectedItem : items.length;
                    --selectedItem;
                    if (selectedItem < scrollTop) {
                        scrollTop = selectedItem;
                    } else if (selectedItem - MAX_VISIBLE > scrollTop) {
                        scrollTop = items.length - MAX_VISIBLE;
                    }
                    return;
                }
                // Focus cycles through rows 0 to 4 with wrap-around in both directions.
                focusedRow = (focusedRow > 0) ? focusedRow - 1 : 4;
                break;
            }
            case 3: { // down
                if (menuOpen) {
                    // Moving past the bottom of the window scrolls by one row. Wrapping from the
                    // last entry to 0 resets the window to the top.
                    selectedItem = (selectedItem < items.length - 1) ? selectedItem + 1 : 0;
                    if (selectedItem - scrollTop >= MAX_VISIBLE) {
                        ++scrollTop;
                    } else if (selectedItem == 0) {
                        scrollTop = 0;
                    }
                    return;
                }
                focusedRow = (focusedRow < 4) ? focusedRow + 1 : 0;
                break;
            }
            default: {
                return;
            }
        }
        updateKeypadMode();
    }

    /**
     * With the dropdown open, select applies the highlighted entry. Otherwise it opens the
     * dropdown, but only on the category or unit rows and only while MenuState.menuState is 0.
     */
    protected final void onSelect() {
        // Applies the highlighted entry to whichever selector row has focus. The menu then closes
        // and the "to" field is recomputed.
        if (menuOpen) {
            switch (focusedRow) {
                case 0:
                    categoryIndex = selectedItem;
                    // Resets fromIndex and toIndex to the new category's defaults, so a category
                    // change never leaves unit indices out of range for the new list.
                    loadUnits();
                    break;
                case 1:
                    fromIndex = selectedItem;
                    break;
                case 3:
                    toIndex = selectedItem;
                    break;
                default:
                    break;
            }
            menuOpen = false;
            showResult(2);
            return;
        }
        if (MenuState.menuState != 0 || focusedRow == 2 || focusedRow == 4) {
            return;
        }
        MenuState.menuState = 0;
        menuOpen = true;
        buildMenu();
    }

    protected final void sendChar(int c) {
        // Characters reach the number fields only while a value row has focus. On selector rows
        // they are dropped.
        if (focusedRow == 2 || focusedRow == 4) {
            super.sendChar(c);
        }
    }

    /**
     * Outside the value rows, the clear key only closes the dropdown. Unlike select, it does not
     * apply the highlighted entry.
     */
    protected final void sendClear() {
        if (focusedRow == 2 || focusedRow == 4) {
            super.sendClear();
            return;
        }
        if (menuOpen) {
            menuOpen = false;
        }
    }

    /**
     * Drops the references to the image, the handler, the font and both unit arrays. keyPressed
     * checks handler for null before the star and pound actions.
     */
    protected final void releaseResources() {
        spinImage = null;
        handler = null;
        font = null;
        factors = null;
        unitNames = null;
    }

    /**
     * Runs a garbage collection on every key press, then handles the star and pound keys here and
     * passes all other keys to BaseCanvas.
     */
    protected final void keyPressed(int keyCode) {
        System.gc();
        switch (keyCode) {
            case KEY_STAR:
                // Star adds a decimal point to the focused field, and pound calls toggleSign. Both
                // are ignored while the dropdown is open, but the screen is still repainted.
                if (handler != null && !menuOpen) {
                    handler.addDecimalPoint();
                }
                repaint();
                break;
            case KEY_POUND:
                if (handler != null && !menuOpen) {
                    handler.toggleSign(10);
                }
                repaint();
                break;
            default:
                super.keyPressed(keyCode);
                break;
        }
        // Digit keys and the other listed codes recompute the other field. showResult ignores the
        // call unless a value row has focus.
        if (MenuState.menuState == 0 && !menuOpen && ((keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
                || keyCode == -8 || keyCode == -5 || keyCode == KEY_POUND)) {
            // Passing focusedRow tells showResult which field was just edited, so a change in the
            // "to" field converts back into the "from" field.
            showResult(focusedRow);
        }
    }

    public final void commandAction(Command cmd, Displayable disp) {
        if (cmd == optionCommand) {
            // The option command toggles the dropdown only on selector rows. buildMenu refreshes
            // the list and the highlight on both opening and closing.
            if (focusedRow != 2 && focusedRow != 4) {
                MenuState.menuState = 0;
                menuOpen = !menuOpen;
                buildMenu();
            }
        } else {
            // Any other command closes the dropdown before BaseCanvas handles it.
            menuOpen = false;
            super.commandAction(cmd, disp);
        }
        repaint();
    }

    /**
     * Returns the text before the first ':', or the whole string when there is none. "km: kilômét"
     * gives "km", "hải lý" stays as it is, and "cc, cm³: centimét khối" gives "cc, cm³".
     */
    private static String stripSuffix(String s) {
        int idx = s.indexOf(':');
        return (idx == -1) ? s : s.substring(0, idx);
    }

    private void loadUnits() {
        // Drops the old arrays and collects before building the new ones, so both sets of arrays
        // are not held at once. The temperature case leaves factors null.
        factors = null;
        unitNames = null;
        System.gc();
        switch (categoryIndex) {
            case 0:
                unitNames = new String[]{
                    "nm: nanomét",
                    "\u03bcm: micromét",
                    "mm: milimét",
                    "cm: centimét",
                    "dm: đềcimét",
                    "m: mét",
                    "km: kilômét",
                    "in: inch",
                    "ft: foot",
                    "yd: yard",
                    "mile: dặm",
                    "hải lý",
                    "thước dây: chain",
                    "sải: fathom (độ sâu)",
                    "lý: league (Anh)",
                    "sào: rod (Anh)"};
                // Amounts of each unit per metre. For example, 1 m is 0.001 km, so 2 km converts
                // to 2 × 1 / 0.001 = 2000 m.
                factors = new String[]{
                    "1000000000",
                    "1000000",
                    "1000",
                    "100",
                    "10",
                    "1",
                    "0.001",
                    "39.370078740157",
                    "3.2808398950131",
                    "1.0936132983377",
                    "0.00062137119223733",
                    "0.00053995680345572",
                    "0.049709695378987",
                    "0.54680664916885",
                    "0.00020712373074577",
                    "0.19883878151595"};
                // Each category's defaults point at the entry whose factor is "1", so the "from"
                // and "to" units start out equal.
                fromIndex = toIndex = 5;
                break;
            case 1:
                unitNames = new String[]{
                    "\u03bcg: microgam",
                    "mg: miligam",
                    "cg: centigam",
                    "g: gam",
                    "dag: đềkagam",
                    "kg: kilôgam",
                    "tấn",
                    "tấn ngắn: Mỹ",
                    "tấn dài: Anh",
                    "lb: pound",
                    "oz: ounce",
                    "gr: gren (grain)",
                    "dwt: penni",
                    "stone",
                    "cental: tạ Anh",
                    "dr: dram",
                    "cara",
                    "newton: Trái Đất"};
                // Amounts of each unit per kilogram, the entry at index 5.
                factors = new String[]{
                    "1000000000",
                    "1000000",
                    "100000",
                    "1000",
                    "100",
                    "1",
                    "0.001",
                    "0.0011023113109244",
                    "0.00098420652761106",
                    "2.2046226218488",
                    "35.27396194958",
                    "15432.358352941",
                    "643.01493137256",
                    "0.15747304441777",
                    "0.022046226218488",
                    "564.38339119329",
                    "5000",
                    "9.80665"};
                fromIndex = toIndex = 5;
                break;
            case 2:
                unitNames = new String[]{
                    "mm²: milimét vuông",
                    "cm²: centimét vuông",
                    "m²: mét vuông",
                    "ha: hécta",
                    "km²: kilômét vuông",
                    "mi²: dặm vuông",
                    "in²: in vuông",
                    "ft²: foot vuông",
                    "yd²: yard vuông",
                    "rod²: sào vuông",
                    "acre: mẫu (Anh)",
                    "are (a): ruộng đất"};
                // Amounts of each unit per square metre, the entry at index 2.
                factors = new String[]{
                    "1000000",
                    "10000",
                    "1",
                    "0.0001",
                    "0.000001",
                    "0.00000038610215854245",
                    "1550.0031000062",
                    "10.76391041671",
                    "1.1959900463011",
                    "0.039536861034746",
                    "0.00024710538146717",
                    "0.01"};
                fromIndex = toIndex = 2;
                break;
            case 3:
                unitNames = new String[]{
                    "\u03bcl: microlít",
                    "ml: mililít",
                    "cl: centilít",
                    "l: lít",
                    "dal: đềcalít",
                    "hl: héctôlít",
                    "mm³: milimét khối",
                    "cc, cm³: centimét khối",
                    "dm³: đề;cimét khối",
                    "m³: mét khối",
                    "in³: in khối",
                    "ft³: foot khối",
                    "yd³: yard khối",
                    "gal: gallon",
                    "gal (Anh)",
                    "fl oz: fluid ounce",
                    "fl oz (Anh)",
                    "pt: pint",
                    "pt (Anh)",
                    "qt: quart",
                    "qt (Anh)"};
                // Amounts of each unit per cubic metre, the entry at index 9.
                factors = new String[]{
                    "1000000000",
                    "1000000",
                    "100000",
                    "1000",
                    "100",
                    "10",
                    "1000000000",
                    "1000000",
                    "1000",
                    "1",
                    "61023.744094732",
                    "35.314666721489",
                    "1.3079506193144",
                    "264.17205235815",
                    "219.96924829909",
                    "33814.022701843",
                    "35195.079727854",
                    "2113.3764188652",
                    "1759.7539863927",
                    "1056.6882094326",
                    "879.87699319635"};
                fromIndex = toIndex = 9;
                break;
            case 4:
                unitNames = new String[]{
                    "\u00b0C: Độ Celsius",
                    "\u00b0F: Độ Fahrenheit",
                    "\u00b0K: Độ Kelvin",
                    "\u00b0R: Độ Rankine"};
                // Temperature has no factors. The unit order here (C, F, K, R) is the order
                // convertTemperature switches on.
                fromIndex = toIndex = 0;
                break;
            case 5:
                unitNames = new String[]{
                    "miligiây",
                    "giây",
                    "phút",
                    "giờ",
                    "ngày",
                    "tuần",
                    "tháng",
                    "năm",
                    "năm dương lịch",
                    "năm Julian",
                    "năm Gregorian",
                    "thập kỷ",
                    "thế kỷ",
                    "thiên niên kỷ"};
                // Amounts of each unit per day, the entry at index 4.
                factors = new String[]{
                    "86400000",
                    "86400",
                    "1440",
                    "24",
                    "1",
                    "0.14285714285714",
                    "0.032853922534821",
                    "0.0027397260273973",
                    "0.0027379092633269",
                    "0.0027378507871321",
                    "0.0027379070069885",
                    "0.00027397260273973",
                    "0.000027397260273973",
                    "0.0000027397260273973"};
                fromIndex = toIndex = 4;
                break;
            case 6:
                unitNames = new String[]{
                    "cm/s: centimét / giây",
                    "m/s: mét / giây",
                    "m/m: mét / phút",
                    "km/s: kilômét / giây",
                    "km/h: kilômét / giờ",
                    "mph: dặm / giờ",
                    "ft/s: foot / giây",
                    "yd/s: yard / giây",
                    "knot (kn): hải lý",
                    "mach (M): hàng không",
                    "Tốc độ ánh sáng",
                    "Tốc độ âm thanh"};
                // Amounts of each unit per metre per second, the entry at index 1.
                factors = new String[]{
                    "100",
                    "1",
                    "60",
                    "0.001",
                    "3.6",
                    "2.2369362920544",
                    "3.2808398950131",
                    "1.0936132983377",
                    "1.9438444924406",
                    "0.0029154518950437",
                    "0.0000000033356409519815",
                    "0.0029154518950437"};
                fromIndex = toIndex = 1;
                break;
            case 7:
                unitNames = new String[]{
                    "cal: calo",
                    "kcal: kilôcalo",
                    "J: jun",
                    "kJ: kilôjun",
                    "MJ: mêgajun",
                    "GJ: gigajun",
                    "W.h: watt giờ",
                    "kW.h: kilôwatt giờ",
                    "foot-pound",
                    "eV: eléctrôn vôn",
                    "erg: éc (vật lý)",
                    "BTU: nhiệt lượng"};
                // Amounts of each unit per joule, the entry at index 2.
                factors = new String[]{
                    "0.2388458966275",
                    "0.0002388458966275",
                    "1",
                    "0.001",
                    "0.000001",
                    "0.000000001",
                    "0.00027777777777778",
                    "0.00000027777777777778",
                    "0.73756214927727",
                    "6241509744511500000",
                    "10000000",
                    "0.00094781698791344"};
                fromIndex = toIndex = 2;
                break;
            case 8:
                unitNames = new String[]{
                    "mW: miliwatt",
                    "W: watt (jun/giây)",
                    "kW: kilôwatt",
                    "MW: mêgawatt",
                    "GW: gigawatt",
                    "hp: mã lực",
                    "cal/s: calo / giây",
                    "kcal/s: kilôcalo / giây",
                    "foot-pound/s",
                    "erc/s: éc / giây",
                    "BTU/s: BTU / giây",
                    "BTU/h: BTU / giờ"};
                // Amounts of each unit per watt, the entry at index 1.
                factors = new String[]{
                    "1000",
                    "1",
                    "0.001",
                    "0.000001",
                    "0.000000001",
                    "0.001341022089595",
                    "0.2388458966275",
                    "0.0002388458966275",
                    "0.73756214927727",
                    "10000000",
                    "0.00094781698791344",
                    "3.4121411564884"};
                fromIndex = toIndex = 1;
                break;
            case 9:
                unitNames = new String[]{
                    "mb: milibar",
                    "b: bar",
                    "Pa: pascal",
                    "hPa: hectôpascal",
                    "kPa: kilôpascal",
                    "kg/cm²: kilôgam / cm²",
                    "kg/m²: kilôgam / m²",
                    "pl/ft²: pounds / foot²",
                    "psi: pounds / inch²",
                    "atm: atmôfe",
                    "mmHg: mm thủy ngân"};
                // Amounts of each unit per bar, the entry at index 1.
                factors = new String[]{
                    "1000",
                    "1",
                    "100000",
                    "1000",
                    "100",
                    "1.0197162129779",
                    "10197.162129779",
                    "2088.5456325465",
                    "14.503789114906",
                    "0.98692326671601",
                    "750.06168270417"};
                fromIndex = toIndex = 1;
                break;
            case 10:
                unitNames = new String[]{
                    "bit",
                    "Kb: kilôbit",
                    "Mb: mêgabit",
                    "Gb: gigabit",
                    "Tb: têrabit",
                    "Pb: pêtabit",
                    "Eb: exabit",
                    "byte",
                    "KB: kilôbyte",
                    "MB: mêgabyte",
                    "GB: gigabyte",
                    "TB: têrabyte",
                    "PB: pêtabyte",
                    "EB: exabyte"};
                // Amounts of each unit per byte, the entry at index 7, with binary steps of 1024:
                // 1 byte is 8 bits and 1/1024 = 0.0009765625 KB.
                factors = new String[]{
                    "8",
                    "0.0078125",
                    "0.00000762939453125",
                    "0.000000007450580596924",
                    "0.000000000007275957614183",
                    "0.000000000000007105427357601",
                    "0.000000000000000006938893903907",
                    "1",
                    "0.0009765625",
                    "0.0000009536743164062",
                    "0.0000000009313225746154",
                    "0.000000000000909494701773",
                    "0.0000000000000008881784197002",
                    "0.0000000000000000008673617379884"};
                fromIndex = toIndex = 7;
                break;
            case 11:
                unitNames = new String[]{
                    "deg: độ",
                    "rad: radian",
                    "grad: gradian",
                    "đường tròn"};
                // Amounts of each unit per radian, the entry at index 1.
                factors = new String[]{
                    "57.295779513082",
                    "1",
                    "63.661977236758",
                    "0.1591549430919"};
                fromIndex = toIndex = 1;
                break;
            case 12:
                unitNames = new String[]{
                    "yocto (y)",
                    "zepto (z)",
                    "atto (a)",
                    "femto (f)",
                    "pico (p)",
                    "nano (n)",
                    "micro (\u03bc)",
                    "milli (m)",
                    "centi (c)",
                    "deci (d)",
                    "cơ sở",
                    "deca (da)",
                    "hecto (h)",
                    "kilo (k)",
                    "mega (M)",
                    "giga (G)",
                    "tera (T)",
                    "peta (P)",
                    "exa (E)",
                    "zetta (Z)",
                    "yotta (Y)"};
                // Amounts of each prefix per base amount, the entry "cơ sở" at index 10. For
                // example, 1 base is 1000 milli and 0.001 kilo.
                factors = new String[]{
                    "1000000000000000000000000",
                    "1000000000000000000000",
                    "1000000000000000000",
                    "1000000000000000",
                    "1000000000000",
                    "1000000000",
                    "1000000",
                    "1000",
                    "100",
                    "10",
                    "1",
                    "0.1",
                    "0.01",
                    "0.001",
                    "0.000001",
                    "0.000000001",
                    "0.000000000001",
                    "0.000000000000001",
                    "0.000000000000000001",
                    "0.000000000000000000001",
                    "0.000000000000000000000001"};
                fromIndex = toIndex = 10;
            default:
                break;
        }
    }

    /**
     * Converts between Celsius (0), Fahrenheit (1), Kelvin (2) and Rankine (3). The value is read
     * from field 0 for row 2 and field 1 for row 4.
     */
    private CalcNumber convertTemperature(int row) {
        CalcNumber input = new CalcNumber(handler.values[row / 2 - 1]);
        int srcUnit = fromIndex;
        int dstUnit = toIndex;
        // A value typed into the "to" field converts back into the "from" unit, so the direction
        // is swapped.
        if (row == 4) {
            int tmp = srcUnit;
            srcUnit = dstUnit;
            dstUnit = tmp;
        }
        // A pair not matched below, including the same unit on both sides, returns the input
        // unchanged. For example, 100 °C to °F is 100 × 9 / 5 + 32 = 212, and 32 °F to °K is (32 -
        // 32) × 5 / 9 + 273.15 = 273.15.
        switch (srcUnit) {
            case 0:
                return (dstUnit == 1) ? input.multiply(new CalcNumber(9)).divide(new CalcNumber(5)).add(new CalcNumber(32))
                        : (dstUnit == 2) ? input.add(new CalcNumber("273.15"))
                        : (dstUnit == 3) ? input.multiply(new CalcNumber(9)).divide(new CalcNumber(5)).add(new CalcNumber("491.67"))
                        : input;
            case 1:
                return (dstUnit == 0) ? input.subtract(new CalcNumber(32)).multiply(new CalcNumber(5)).divide(new CalcNumber(9))
                        : (dstUnit == 2) ? input.subtract(new CalcNumber(32)).multiply(new CalcNumber(5)).divide(new CalcNumber(9)).add(new CalcNumber("273.15"))
                        : (dstUnit == 3) ? input.add(new CalcNumber("459.67"))
                        : input;
            case 2:
                return (dstUnit == 0) ? input.subtract(new CalcNumber("273.15"))
                        : (dstUnit == 1) ? input.subtract(new CalcNumber("273.15")).multiply(new CalcNumber(9)).divide(new CalcNumber(5)).add(new CalcNumber(32))
                        : (dstUnit == 3) ? input.multiply(new CalcNumber(9)).divide(new CalcNumber(5))
                        : input;
            case 3:
                return (dstUnit == 0) ? input.subtract(new CalcNumber("491.67")).multiply(new CalcNumber(5)).divide(new CalcNumber(9))
                        : (dstUnit == 1) ? input.subtract(new CalcNumber("459.67"))
                        : (dstUnit == 2) ? input.subtract(new CalcNumber("491.67")).multiply(new CalcNumber(5)).divide(new CalcNumber(9)).add(new CalcNumber("273.15"))
                        : input;
            default:
                return input;
        }
    }

    // converts the value of the edited field (2 = from, 4 = to) into the other field
    private void showResult(int row) {
        // Only the value rows 2 and 4 hold a number to convert. For any other row both fields
        // stay untouched.
        if (row != 2 && row != 4) {
            return;
        }
        try {
            CalcNumber result = null;
            // Temperature goes through formulas because factors is null for that category.
            if (categoryIndex == 4) {
                result = convertTemperature(row);
            } else {
                // row / 2 - 1 picks field 0 for row 2 and field 1 for row 4.
                CalcNumber srcValue = new CalcNumber(handler.values[row / 2 - 1]);
                CalcNumber srcFactor = new CalcNumber(factors[fromIndex]);
                CalcNumber dstFactor = new CalcNumber(factors[toIndex]);
                if (row == 2) {
                    // From the "from" field, the result is value × factor[to] / factor[from].
                    // Converting 2 km to m gives 2 × 1 / 0.001 = 2000.
                    result = srcValue.multiply(dstFactor).divide(srcFactor);
                } else if (row == 4) {
                    // The reverse direction for a value typed in the "to" field. 2000 typed as m,
                    // with "from" set to km, gives 2000 × 0.001 / 1 = 2 in the "from" field.
                    result = srcValue.multiply(srcFactor).divide(dstFactor);
                }
            }
            // Rounds the result while the scale is 5, then restores the working scale of 20 for
            // later arithmetic.
            CalcNumber.setScale(5);
            result = result.round();
            CalcNumber.setScale(20);
            // The result goes into the other field: 2 - row / 2 is 1 for row 2 and 0 for row 4.
            handler.setValue(2 - row / 2, result.toString(), 10);
        } catch (Exception e) {
        }
    }
}
