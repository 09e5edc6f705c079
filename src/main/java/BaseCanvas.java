/*
 * A full-screen base canvas that draws a framed panel with an optional title bar, lets subclasses
 * paint inside it, and overlays the shared menu kept in MenuState. Key presses go either to the
 * screen or to the open menu, depending on MenuState.menuState. With no menu open, digits, clear
 * and arrows go to handler, and select goes to onSelect. The soft keys trigger the first two
 * entries of the commands list. Subclasses override the empty hooks. Main.setCanvas calls destroy
 * on the screen types it knows before it drops them.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import java.util.Vector;

public class BaseCanvas extends Canvas implements CommandListener {
    /**
     * Set by destroy. After that, paint and the subclass paintContent draw nothing.
     */
    protected boolean destroyed;
    protected int width;
    protected int height;
    /**
     * The panel is anchored at the bottom, so its top edge is height minus panelHeight. With the
     * default, which equals height, the panel starts at y 0.
     */
    protected int panelHeight;
    protected int panelColor;
    protected int titleColor;
    protected String title = "";
    /**
     * Receives digit, clear and navigation input. While it is null, those keys do nothing.
     */
    protected NumberField handler = null;
    protected Command menuCommand;
    protected Command optionCommand;
    /** The current commands in the order they were added; the soft keys choose the first two. */
    private Vector commands = new Vector();

    public BaseCanvas() {
        this.setFullScreenMode(true);
        this.destroyed = false;
        this.title = "";
        // All drawing uses these fixed dimensions, not the size the device reports.
        this.width = 176;
        this.height = 208;
        this.panelHeight = this.height;
        this.panelColor = 0x73BBFF;
        this.titleColor = 0x0042A6;
        this.menuCommand = new Command("Công cụ", Command.BACK, 1);
        this.optionCommand = new Command("Tùy chọn", Command.OK, 1);
        // The order matters: menuCommand becomes the first entry of commands and so the left soft
        // key, and optionCommand becomes the right one.
        this.addCommand(this.menuCommand);
        this.addCommand(this.optionCommand);
        this.setCommandListener(this);
    }

    /**
     * Mirrors the command into commands so the soft-key mapping in keyPressed sees it. A command
     * already listed keeps its place and is not added twice.
     */
    public void addCommand(Command command) {
        super.addCommand(command);
        if (!this.commands.contains(command)) {
            this.commands.addElement(command);
        }
    }

    /**
     * Removing a command shifts later ones up, so the next one takes over its soft key. After
     * HelpScreen removes both defaults, its back command becomes the left soft key.
     */
    public void removeCommand(Command command) {
        super.removeCommand(command);
        this.commands.removeElement(command);
    }

    /**
     * Divides each 8-bit channel separately, so a channel can never spill into its neighbour. For
     * example, 0x73BBFF with factor 3 gives channels 0x26, 0x3E and 0x55, which is 0x263E55. A
     * factor of zero throws ArithmeticException.
     */
    public static int scaleColor(int color, int factor) {
        return ((color & 0xFF0000) >>> 16) / factor << 16
                | ((color & 0xFF00) >>> 8) / factor << 8
                | (color & 0xFF) / factor;
    }

    /**
     * Draws a 7-px track at x, y and a thumb nine steps tall. A step is the inner height, height -
     * 4, divided by count - 1, and each index moves the thumb down one step.
     */
    protected static void drawScrollBar(Graphics graphics, int x, int y, int height, int index, int count) {
        graphics.setColor(0xFFCCCC);
        graphics.fillRect(x, y, 7, height);
        graphics.setColor(0xFF0000);
        graphics.drawRect(x, y, 6, height - 1);

        int step;
        int thumbHeight = (step = (height - 4) / (count - 1)) * 9;
        int thumbY;
        // If the thumb would pass the inner bottom edge, it is pulled up so its last row lands on
        // y + height - 3. For example, with height 100 and count 21, the step is 4 and the thumb
        // is 36 px; index 20 puts thumbY at y + 82, which is clamped to y + 62.
        if ((thumbY = y + index * step + 2) + thumbHeight - 1 > y + height - 3) {
            thumbY -= thumbY + thumbHeight - y - height + 2;
        }

        graphics.setColor(0xbb0000);
        graphics.fillRect(x + 2, thumbY, 3, thumbHeight);
    }

    protected void paint(Graphics graphics) {
        if (this.destroyed) {
            return;
        }

        int top = this.height - this.panelHeight;

        graphics.setClip(0, 0, this.width, this.height);
        graphics.setColor(this.panelColor);
        // The fill is inset one pixel so the frame drawn next borders it.
        graphics.fillRect(1, top + 1, this.width - 2, this.panelHeight - 2);

        // The frame uses the panel colour at a third of its brightness, and the white lines after
        // it cover the frame's top and left edges.
        graphics.setColor(scaleColor(this.panelColor, 3));
        graphics.drawRect(0, top, this.width - 1, this.panelHeight - 1);

        graphics.setColor(255, 255, 255);
        graphics.drawLine(0, top, this.width - 2, top);
        graphics.drawLine(0, top, 0, this.height - 2);

        // The title bar is drawn only for a non-empty title. It is 20 px tall and inset 3 px, and
        // the text is centred across the width, shifted 3 px right, and centred vertically in the
        // bar.
        if (this.title.length() > 0) {
            graphics.setColor(this.titleColor);
            graphics.fillRect(3, top + 3, this.width - 6, 20);

            Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
            graphics.setFont(font);
            graphics.setColor(255, 255, 255);
            graphics.drawString(this.title, (this.width - font.stringWidth(this.title)) / 2 + 3,
                    top + (20 - font.getHeight()) / 2 + 3, Graphics.TOP | Graphics.LEFT);
        }

        // Content is painted after the frame and title but before the menu, so an open menu covers
        // it.
        this.paintContent(graphics);

        if (MenuState.menuState > 0) {
            MenuState.drawMenu(graphics, this.width, this.height);
        }
    }

    protected void paintContent(Graphics graphics) {}

    /**
     * The key code is cast straight to a char. KEY_NUM0 to KEY_NUM9 equal the codes of '0' to '9',
     * so handler receives the digit character.
     */
    protected void sendChar(int keyCode) {
        if (this.handler != null) {
            this.handler.appendDigit((char)keyCode, 10);
        }
    }

    /**
     * Action codes from keyPressed: 0 is left, 1 right, 2 up and 3 down. Any other value does
     * nothing.
     */
    protected void onNavigate(int action) {
        if (this.handler == null) {
            return;
        }

        switch (action) {
            case 0:
                this.handler.shiftLeft();
                break;
            case 1:
                this.handler.shiftRight();
                break;
            case 2:
                this.handler.selectPrev();
                break;
            case 3:
                this.handler.selectNext();
                break;
        }
    }

    protected void sendClear() {
        if (this.handler != null) {
            this.handler.backspace(10);
        }
    }

    /**
     * The empty hooks are for subclasses: select with no menu open, confirm in the option popup,
     * commands other than the two menu commands, and extra cleanup run by destroy.
     */
    protected void onSelect() {}

    protected void onOptionChosen() {}

    protected void onCommand(Command command) {}

    protected void releaseResources() {}

    /**
     * Called only while a menu is open. Main menu row 6 exits the app. Any other row goes to
     * activateItem, and the option popup defers to onOptionChosen.
     */
    protected final void confirmMenu() {
        if (MenuState.menuState == 1) {
            switch (MenuState.menuSelection) {
                case 6:
                    Main.exit();
                    break;
                default:
                    MenuState.activateItem();
            }
        } else {
            this.onOptionChosen();
        }

        // This runs after either branch, so the menu closes even when activateItem did nothing
        // because the chosen row was already the current screen.
        MenuState.menuState = 0;
    }

    protected void keyPressed(int keyCode) {
        System.gc();

        // Digits reach handler only while no menu is open. With a menu open they fall through the
        // switch and only repaint.
        if (MenuState.menuState == 0 && keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            this.sendChar(keyCode);
            this.repaint();
            return;
        }

        // device key codes: -1 up, -2 down, -3 left, -4 right, -5 select, -6 left soft, -7 right
        // soft, -8 clear. A full-screen canvas shows no command bar, so the soft keys choose the
        // first and second current command.
        switch (keyCode) {
            case -6:
            case -7:
                // The method returns early because commandAction repaints by itself. If there are
                // fewer commands than the key's index, nothing happens, as with the right soft key
                // on a screen that has one command.
                if (this.commands.size() > -6 - keyCode) {
                    this.commandAction((Command)this.commands.elementAt(-6 - keyCode), this);
                }
                return;
            case -8:
                if (MenuState.menuState == 0) {
                    this.sendClear();
                }
                break;
            case -2:
                if (MenuState.menuState == 0) {
                    this.onNavigate(3);
                } else {
                    MenuState.moveDown();
                }
                break;
            case -3:
                if (MenuState.menuState == 0) {
                    this.onNavigate(0);
                } else if (MenuState.popupImage != null) {
                    // If a popup is loaded, left and right swap between the main menu (1) and the
                    // popup (2), and setMenuState resets the selected row.
                    MenuState.setMenuState(3 - MenuState.menuState);
                }
                break;
            case -5:
                if (MenuState.menuState == 0) {
                    this.onSelect();
                } else {
                    this.confirmMenu();
                }
                break;
            case -4:
                if (MenuState.menuState == 0) {
                    this.onNavigate(1);
                } else if (MenuState.popupImage != null) {
                    MenuState.setMenuState(3 - MenuState.menuState);
                }
                break;
            case -1:
                if (MenuState.menuState == 0) {
                    this.onNavigate(2);
                } else {
                    MenuState.moveUp();
                }
        }

        this.repaint();
    }

    /**
     * The menu and option commands each toggle their own menu. Choosing one while it is open
     * closes it; otherwise it opens in place of whatever menu was open.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command == this.menuCommand) {
            if (MenuState.menuState == 1) {
                MenuState.menuState = 0;
            } else {
                MenuState.setMenuState(1);
            }
        } else if (command == this.optionCommand) {
            if (MenuState.menuState == 2) {
                MenuState.menuState = 0;
            } else {
                MenuState.setMenuState(2);
            }
        } else {
            this.onCommand(command);
        }

        this.repaint();
    }

    /**
     * The hook releaseResources runs last, after handler has released its buffers, so a subclass
     * frees its own data there.
     */
    public final void destroy() {
        this.destroyed = true;
        this.optionCommand = null;
        this.menuCommand = null;
        if (this.handler != null) {
            this.handler.releaseBuffers();
        }
        this.handler = null;
        this.releaseResources();
        System.gc();
    }
}
