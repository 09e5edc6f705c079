/*
 * Shows a logo screen for about three seconds, or until the start command is chosen, then hands
 * the display to a new Calculator. A countdown thread is started from the constructor and kept in
 * Main.countdownThread. It repaints continuously and stops on the shared finished flag, which the
 * command handler can also set.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen extends Canvas
        implements Runnable, CommandListener {

    private Image logo;
    private Command startCommand;
    private Main midlet;
    // Set by the start command on the event thread and read by the countdown loop.
    private volatile boolean finished;
    private int width, height, secondsLeft;

    public SplashScreen(Main midlet) {
        try {
            logo = Image.createImage("/logoFMB.png");
        } catch (Exception e) { }
        width = getWidth();
        height = getHeight();
        finished = false;
        secondsLeft = 3;
        startCommand = new Command("B\u1eaft \u0111\u1ea7u", Command.OK, 1);
        addCommand(startCommand);
        setCommandListener(this);
        this.midlet = midlet;
        Main.countdownThread = new Thread(this);
        Main.countdownThread.start();
    }

    protected final void paint(Graphics g) {
        // Returns once finished is set, because finish clears the logo. The green bands fade over
        // 11 rows at the top and bottom, rising from 50 to 250 in steps of 20.
        if (finished) return;
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, width, height);
        g.drawImage(logo,
                (width - logo.getWidth()) >> 1,
                ((height - logo.getHeight()) >> 1) + 1, 0);
        int brightness = 50;
        for (int y = 0; y < 11; y++) {
            g.setColor(0, brightness, 0);
            g.drawLine(0, y, getWidth() - 1, y);
            g.drawLine(0, getHeight() - 1 - y, getWidth() - 1, getHeight() - 1 - y);
            brightness += 20;
        }
    }

    private void finish() {
        finished = true;
        startCommand = null;
        logo = null;
        System.gc();
    }

    /**
     * Each pass repaints and waits for the paint, then sleeps 1 ms. secondsLeft drops once per
     * elapsed second, and reaching 0 ends the loop on the following pass, so it runs about 3
     * seconds. The Calculator is set from this thread after finish.
     */
    public final void run() {
        long previousMillis = System.currentTimeMillis();
        while (!finished) {
            if (secondsLeft <= 0) {
                finished = true;
            }
            if (System.currentTimeMillis() - previousMillis >= 1000L) {
                secondsLeft--;
                previousMillis = System.currentTimeMillis();
            }
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(1L);
            } catch (Exception e) { }
        }
        finish();
        midlet.setCanvas(new Calculator());
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == startCommand) {
            finished = true;
        }
    }
}
