import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Runs the MIDlet once in MicroEmulator's headless host for all tests, and drives it by keys and
 * commands on the host's event thread.
 */
final class Host {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6,
            SOFT_RIGHT = -7, CLEAR = -8, STAR = 42, POUND = 35;
    static MIDlet midlet;
    static Displayable first;

    /** Starts the host and waits for the calculator, noting the first screen it showed. */
    static synchronized void start() throws Exception {
        if (midlet != null) {
            return;
        }
        Thread host = new Thread(() -> org.microemu.app.Headless.main(
                new String[]{"--rms", "memory", "--appclassloader", "system", "Main"}));
        host.setDaemon(true);
        host.start();
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end && (MIDletBridge.getCurrentMIDlet() == null
                || !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("Main"))) {
            Thread.sleep(20);
        }
        midlet = MIDletBridge.getCurrentMIDlet();
        while (System.currentTimeMillis() < end && !(current() instanceof Calculator)) {
            if (first == null) {
                first = current();
            }
            Thread.sleep(20);
        }
    }

    static DisplayAccess access() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    static Displayable current() {
        DisplayAccess access = access();
        return access == null ? null : access.getCurrent();
    }

    /** Waits until the host's event thread has handled everything queued so far. */
    static void sync() throws InterruptedException {
        // A screen change queues its own event while a key is handled, so one more round waits
        // for it.
        for (int round = 0; round < 2; round++) {
            serially();
        }
    }

    private static void serially() throws InterruptedException {
        final Object done = new Object();
        final boolean[] ran = new boolean[1];
        synchronized (done) {
            Display.getDisplay(midlet).callSerially(() -> {
                synchronized (done) {
                    ran[0] = true;
                    done.notifyAll();
                }
            });
            long end = System.currentTimeMillis() + 5000;
            while (!ran[0] && System.currentTimeMillis() < end) {
                done.wait(1000);
            }
        }
    }

    static void keys(int... codes) throws InterruptedException {
        for (int code : codes) {
            access().keyPressed(code);
            access().keyReleased(code);
            sync();
        }
    }

    /** Types a number as the digit keys would. */
    static void type(String digits) throws InterruptedException {
        for (int i = 0; i < digits.length(); i++) {
            keys(digits.charAt(i));
        }
    }

    static void command(final Command command) throws InterruptedException {
        final Displayable shown = current();
        Display.getDisplay(midlet).callSerially(() -> access().commandAction(command, shown));
        sync();
    }

    /** Chooses a row of the tools menu with the left soft key, the arrows and select. */
    static void open(int row) throws InterruptedException {
        // Choosing the screen shown does nothing, so a fresh one is opened by way of another.
        if (MenuState.currentScreen == row) {
            open(row == 0 ? 2 : 0);
        }
        keys(SOFT_LEFT);
        for (int i = MenuState.currentScreen; i != row; i = (i + 1) % 7) {
            keys(DOWN);
        }
        keys(SELECT);
    }

    /** Chooses a row of the screen's option popup with the right soft key. */
    static void option(int row) throws InterruptedException {
        keys(SOFT_RIGHT);
        for (int i = 0; i < row; i++) {
            keys(DOWN);
        }
        keys(SELECT);
    }

    static Object get(Object target, String name) throws Exception {
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    static NumberField field() {
        return ((BaseCanvas)current()).handler;
    }
}
