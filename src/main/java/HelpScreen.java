/*
 * Shows one of two help page images in a grey titled panel. The menu and option commands are
 * replaced by a single back command, which therefore becomes the left soft key. Any arrow key
 * flips the page and reloads its image. Back reopens the screen that help was opened from, through
 * MenuState.openScreen.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HelpScreen extends BaseCanvas {
    /**
     * The screen help was opened from (1 is the lunar calendar). It picks the starting page and
     * the screen the back command returns to.
     */
    private int fromScreen = 0;
    private int page = 1;
    private Image pageImage;
    private Command backCommand;

    public HelpScreen(int fromScreen) {
        this.fromScreen = fromScreen;
        // Pages run 1..2. Help opened from the lunar calendar starts on page 2.
        this.page = this.fromScreen == 1 ? 2 : 1;
        // If the image cannot be loaded, the exception is ignored and pageImage stays null.
        try {
            this.pageImage = Image.createImage("/help" + String.valueOf(this.page) + ".png");
        } catch (Exception e) {}
        this.panelColor = 0xACACAC;
        this.titleColor = 0x606060;
        this.title = "Trợ Giúp";
        this.backCommand = new Command("Trở lui", Command.BACK, 1);
        removeCommand(this.menuCommand);
        removeCommand(this.optionCommand);
        addCommand(this.backCommand);
    }

    protected final void paintContent(Graphics graphics) {
        if (this.destroyed) {
            return;
        }
        graphics.drawImage(this.pageImage, 4, 27, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * With two pages, every branch flips between them: from page 1 any direction goes to 2, and
     * from page 2 to 1.
     */
    protected final void onNavigate(int action) {
        switch (action) {
            case 0:
            case 3:
                if (this.page > 1) {
                    this.page--;
                } else {
                    this.page = 2;
                }
                break;
            case 1:
            case 2:
                if (this.page < 2) {
                    this.page++;
                } else {
                    this.page = 1;
                }
                break;
        }

        // The old image is dropped and collected before the next one loads, so the two are never
        // held at once.
        this.pageImage = null;
        System.gc();
        try {
            this.pageImage = Image.createImage("/help" + String.valueOf(this.page) + ".png");
        } catch (Exception e) {}
    }

    protected final void onCommand(Command command) {
        if (command == this.backCommand) {
            MenuState.openScreen(this.fromScreen);
        }
    }

    protected final void releaseResources() {
        this.pageImage = null;
        this.backCommand = null;
    }
}
