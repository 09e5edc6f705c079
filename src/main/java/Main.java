/*
 * MIDlet entry point that keeps its single instance in a static field, builds a splash screen,
 * loads the shared menu and digit images, and switches screens through setCanvas. setCanvas tears
 * down the outgoing screen, saving its data first for the types that have save methods, then shows
 * the new one. exit runs destroyApp, which frees the shared images and clears the screen, and then
 * tells the platform the MIDlet is done. A static block prepares the record store, and
 * readResource loads a bundled resource as bytes.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class Main extends MIDlet {
    public static Thread countdownThread = null;
    public static Main instance = null;
    private Canvas canvas = null;
    public static RecordStore recordStore;

    static {
        // Runs once when the class loads. A newly created store gets two empty records, so it
        // holds two entries from the start. The store is then closed, and any store error is
        // ignored.
        try {
            recordStore = RecordStore.openRecordStore("Calculator2", true);
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(null, 0, 0);
                recordStore.addRecord(null, 0, 0);
            }
            recordStore.closeRecordStore();
        } catch (RecordStoreException e) {
        }
    }

    public Main() {
        instance = this;
        canvas = new SplashScreen(this);
        MenuState.loadImages();
        NumberField.loadImages();
    }

    public void startApp() {
        setCanvas(canvas);
    }

    public void pauseApp() {}

    public void destroyApp(boolean unconditional) {
        MenuState.releaseAll();
        NumberField.releaseImages();
        setCanvas(null);
    }

    public final void setCanvas(Canvas newCanvas) {
        // Only these five types are saved or destroyed. Calculator and ConverterScreen save before
        // destroy, because destroy drops handler and runs releaseResources.
        if (this.canvas instanceof Calculator) {
            ((Calculator)this.canvas).saveState();
            ((Calculator)this.canvas).destroy();
        } else if (this.canvas instanceof LunarCalendarCanvas) {
            ((LunarCalendarCanvas)this.canvas).destroy();
        } else if (this.canvas instanceof UnitConverter) {
            ((UnitConverter)this.canvas).destroy();
        } else if (this.canvas instanceof ConverterScreen) {
            ((ConverterScreen)this.canvas).saveRates();
            ((ConverterScreen)this.canvas).destroy();
        } else if (this.canvas instanceof HelpScreen) {
            ((HelpScreen)this.canvas).destroy();
        }
        // The old canvas is released and collected before the new one is shown. Passing null, as
        // destroyApp does, only tears down.
        countdownThread = null;
        this.canvas = null;
        System.gc();
        this.canvas = newCanvas;
        Display.getDisplay(this).setCurrent(this.canvas);
    }

    /** Closes recordStore after a read or write, whether or not that succeeded. */
    public static void closeStore() {
        try {
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Afterwards instance is null, so no code may call methods through Main.instance.
     */
    public static void exit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
        System.gc();
    }

    public final byte[] readResource(String path) {
        try {
            InputStream stream;
            // The buffer starts at available() plus one byte, so a stream that reports its full
            // size fits without growing, and the next read returns -1. Whenever the buffer fills,
            // it grows by 4096 bytes. The returned array keeps the buffer length, so bytes past
            // the data are zero; for example, 100 available bytes give a 101-byte array.
            byte[] data = new byte[(stream = this.getClass().getResourceAsStream(path)).available() + 1];
            int offset = 0;
            while (true) {
                int read;
                if ((read = stream.read(data, offset, data.length - offset)) == -1) {
                    stream.close();
                    return data;
                }
                if ((offset += read) == data.length) {
                    byte[] larger = new byte[data.length + 4096];
                    for (int i = 0; i < offset; ++i) {
                        larger[i] = data[i];
                    }
                    data = larger;
                }
            }
        } catch (IOException e) {
            return null;
        }
    }
}
