/*
 * Holds the shared static state of the on-screen menus: which menu is open, the selected row, the
 * screen shown and the option popup's rows. menuState is 0 when closed, 1 for the seven-row main
 * menu and 2 for the option popup, whose image and row count come from loadPopup. BaseCanvas
 * changes this state from its key and command handlers and calls drawMenu last in paint. Choosing
 * a main-menu row leads to openScreen, which replaces the canvas through Main.setCanvas and
 * records the new screen index.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuState {
    public static int menuState;
    /**
     * Row index in the open menu. Each row is 17 px tall.
     */
    public static int menuSelection;
    /**
     * Index of the screen shown, numbered as in openScreen. The main menu marks this row and
     * selects it first.
     */
    public static int currentScreen;
    private static int itemCount;
    /**
     * Per-row flags for the popup, indexed by row below itemCount. A row gets the mark only when
     * both flags are true.
     */
    public static boolean[] itemVisible;
    public static boolean[] itemSelected;
    public static Image menuImage;
    public static Image popupImage;
    public static Image highlightImage;
    public static Image markImage;

    public static void loadImages() {
        itemCount = 0;
        currentScreen = 0;
        menuSelection = 0;
        menuState = 0;
        try {
            menuImage = Image.createImage("/menumain.png");
            highlightImage = Image.createImage("/menuhl.png");
            // The mark image is built from these bytes rather than from a resource file. A failure
            // while loading leaves the images after it unset.
            byte[] markBytes = new byte[]{
                -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68,
                82, 0, 0, 0, 7, 0, 0, 0, 7, 4, 3, 0,
                0, 0, 54, 124, 74, -32, 0, 0, 0, 7, 116,
                73, 77, 69, 7, -43, 10, 6, 10, 42, 56, -85,
                2, -111, 33, 0, 0, 0, 9, 112, 72, 89, 115,
                0, 0, 30, -62, 0, 0, 30, -62, 1, 110, -48,
                117, 62, 0, 0, 0, 4, 103, 65, 77, 65,
                0, 0, -79, -113, 11, -4, 97, 5, 0, 0,
                0, 12, 80, 76, 84, 69, -1, -1, -1, -128,
                0, 0, -69, 0, 0, -1, 0, 0, 80, 76,
                -43, 89, 0, 0, 0, 1, 116, 82, 78, 83,
                0, 64, -26, -40, 102, 0, 0, 0, 40, 73,
                68, 65, 84, 120, -38, 13, -61, -127, 13, 0,
                16, 16, 4, -80, 94, 44, -128, 13, 62, 22,
                -64, -2, -61, -47, -92, 112, -2, 86, -74, 59,
                -84, 86, 49, 111, -113, -108, -48, -27, 1, 30,
                -105, 1, -102, -20, -81, -63, -103, 0, 0, 0,
                0, 73, 69, 78, 68, -82, 66, 96, -126
            };
            markImage = Image.createImage(markBytes, 0, markBytes.length);
            System.gc();
        } catch (Exception e) {}
    }

    /**
     * itemCount changes only if the image loads. On failure, the previous image and count both
     * remain.
     */
    public static void loadPopup(String resource, int groupCount) {
        try {
            popupImage = Image.createImage(resource);
            itemCount = groupCount;
        } catch (Exception e) {}
    }

    public static void drawMenu(Graphics graphics, int width, int height) {
        if (menuState == 0) {
            return;
        }

        int x = 1;
        int spare = 0;
        int menuWidth = 0;
        int menuHeight = 0;

        // The main menu sits at the left edge and the popup at the right, and both end 2 px above
        // the bottom. For example, an 80-px popup image on the 176-px canvas gives menuWidth 105
        // and x 69.
        switch (menuState) {
            case 1:
                x = 1;
                menuWidth = menuImage.getWidth() + 25;
                menuHeight = menuImage.getHeight() + 8;
                break;
            case 2:
                menuWidth = popupImage.getWidth() + 25;
                menuHeight = popupImage.getHeight() + 6;
                x = width - menuWidth - 2;
                break;
        }

        int y = height - menuHeight - 2;

        graphics.setClip(0, 0, width, height);
        graphics.setColor(0, 0, 0);
        graphics.drawRect(x, y, menuWidth, menuHeight);

        graphics.setColor(172, 217, 253);
        graphics.fillRect(x + 1, y + 1, 13, menuHeight - 1);

        graphics.setColor(255, 255, 255);
        graphics.fillRect(x + 14, y + 1, menuWidth - 14, menuHeight - 1);

        // From here, x and y are the image origin: 19 px right of the frame, past the 13-px strip,
        // and 3 px down.
        x += 19;
        y += 3;

        int highlightY = y + menuSelection * 17 - 1;
        // Rows 5 and 6 of the main menu sit 3 px lower, under the separator drawn at y + 85, which
        // is the top of row 5 (5 × 17).
        if (menuState == 1 && menuSelection >= 5) {
            highlightY += 3;
        }

        // The clip is one 17-px row, so only that strip of the highlight image shows.
        graphics.setClip(x - 17, highlightY, menuWidth - 4, 17);
        graphics.drawImage(highlightImage, x - 17, highlightY, Graphics.TOP | Graphics.LEFT);

        graphics.setClip(0, 0, width, height);
        graphics.setColor(0x6030C0);
        graphics.drawLine(x + menuWidth - 21, highlightY, x + menuWidth - 21, highlightY + 16);

        graphics.setClip(0, 0, width, height);

        if (menuState == 1) {
            graphics.setColor(0xB1B1B1);
            graphics.drawLine(x - 4, y + 85, x + 72, y + 85);
        }

        if (menuState == 1) {
            // In the main menu, the mark sits on the row of the screen currently shown, 3 px
            // lower below the separator as the highlight is.
            graphics.drawImage(markImage, x - 15, y + currentScreen * 17 + 3 + (currentScreen >= 5 ? 3 : 0),
                    Graphics.TOP | Graphics.LEFT);
        } else if (menuState == 2) {
            for (int i = 0; i < itemCount; ++i) {
                if (itemVisible[i] && itemSelected[i]) {
                    graphics.drawImage(markImage, x - 15, y + i * 17 + 3, Graphics.TOP | Graphics.LEFT);
                }
            }
        }

        // The menu image is drawn last, on top of the highlight and the marks.
        graphics.drawImage(menuState == 1 ? menuImage : popupImage, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static void setMenuState(int state) {
        menuState = state;
        // The main menu opens on the current screen's row, and the popup opens on row 0.
        menuSelection = menuState == 1 ? currentScreen : 0;
    }

    public static void moveUp() {
        // Both moves wrap, over rows 0 to 6 in the main menu and 0 to itemCount - 1 in the popup.
        // For example, moving up from row 0 of the main menu lands on row 6.
        menuSelection = menuSelection > 0 ? menuSelection - 1 : (menuState == 1 ? 6 : itemCount - 1);
    }

    public static void moveDown() {
        int last = menuState == 1 ? 6 : itemCount - 1;
        menuSelection = menuSelection < last ? menuSelection + 1 : 0;
    }

    /**
     * currentScreen is updated after the switch, so HelpScreen (screen 5) receives the previous
     * screen to return to. Screens 3 and 4 are both ConverterScreen, built with 0 and 1.
     */
    public static void openScreen(int screen) {
        switch (screen) {
            case 0:
                Main.instance.setCanvas(new Calculator());
                break;
            case 1:
                Main.instance.setCanvas(new LunarCalendarCanvas());
                break;
            case 2:
                Main.instance.setCanvas(new UnitConverter());
                break;
            case 3:
                Main.instance.setCanvas(new ConverterScreen(0));
                break;
            case 4:
                Main.instance.setCanvas(new ConverterScreen(1));
                break;
            case 5:
                Main.instance.setCanvas(new HelpScreen(currentScreen));
                break;
        }

        currentScreen = screen;
    }

    /**
     * Does nothing in the popup, or when the selected row is already the current screen. The popup
     * image and row flags are dropped before the switch. confirmMenu handles row 6 before this is
     * reached.
     */
    public static void activateItem() {
        if (menuState == 1 && menuSelection != currentScreen) {
            releaseMenuData();
            openScreen(menuSelection);
            menuState = 0;
        }
    }

    private static void releaseMenuData() {
        itemSelected = null;
        itemVisible = null;
        popupImage = null;
        System.gc();
    }

    /**
     * Unlike releaseMenuData, this also drops the main menu, highlight and mark images. destroyApp
     * calls it.
     */
    public static void releaseAll() {
        itemSelected = null;
        itemVisible = null;
        markImage = null;
        highlightImage = null;
        popupImage = null;
        menuImage = null;
        System.gc();
    }
}
