/*
 * Runs in one of two modes. Mode 0 is a rate calculator with three cells: row 0 is typed, row 1 is
 * computed from rows 0 and 2, and row 2 is saved to and loaded from the record store. Mode 1 is a
 * speed test whose three cells are locked and only show scores. Each score comes from a 5-second
 * phase run on a worker thread. The event thread and the worker share phase, cancelled,
 * pendingNext and worker, and run can start the next phase by itself.
 */
import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class ConverterScreen extends BaseCanvas implements Runnable {

    /**
     * Top edges of the three cells in each mode. paintContent draws each label one font height
     * plus 2 pixels above these same values, so changing a row moves both the cell and its label.
     */
    private static final int[] rowYsRate = new int[]{60, 110, 168},
            rowYsBench = new int[]{56, 112, 168};
    private Command measureCommand, cancelCommand;
    private Thread worker;
    private Image offscreenImage, waitImage;
    /**
     * domesticMode sets the direction of the rate sum and which of rows 0 and 1 gets which label.
     * pendingNext makes a finished phase start the next one.
     */
    private boolean domesticMode = true, pendingNext = false;
    // Set by Cancel on the event thread and read by the worker's loop, so every read must see it.
    private volatile boolean cancelled;
    /**
     * mode 0 is the rate screen and 1 the speed test. phase is the running test, 1 to 3, and
     * selects both the worker's loop body and what paintContent draws.
     */
    private int mode, phase;

    public ConverterScreen(int mode) {
        this.mode = mode;
        title = (mode == 0) ? "Chuy\u1ec3n \u0110\u1ed5i T\u1ef7 Gi\u00e1" : "\u0110o T\u1ed1c \u0110\u1ed9 X\u1eed L\u00fd";
        panelColor = 15784068;
        titleColor = 13735173;
        handler = new NumberField(3, true);
        handler.color = 12164903;
        // Cells are 166 wide plus a 2-pixel border added in paintCells, so the 168-pixel block is
        // centred: on a 176-pixel screen each cell starts at x 4.
        handler.xPos[0] = handler.xPos[2] = handler.xPos[1] = (width - 168) / 2;
        handler.widths[0] = handler.widths[2] = handler.widths[1] = 166;
        handler.yPos = null;
        System.gc();
        switch (this.mode) {
            case 0: 
                // formatEnabled is static, so this switches digit grouping for every NumberField,
                // not just this one.
                NumberField.formatEnabled = true;
                handler.yPos = rowYsRate;
                // Row 1 holds the computed result and accepts no typing.
                handler.locked[1] = true;
                // initFlags must run before loadRates, which writes into the
                // MenuState.itemSelected array that initFlags creates.
                initFlags();
                loadRates();
                break;
            case 1: 
                try {
                    waitImage = Image.createImage("/waitmsg.png");
                } catch (Exception e) { }
                NumberField.formatEnabled = false;
                handler.yPos = rowYsBench;
                for (int i = 0; i < rowYsBench.length; i++) {
                    // All three speed-test cells only show results written by run.
                    handler.locked[i] = true;
                }
                measureCommand = new Command("\u0110o", Command.BACK, 1);
                cancelCommand = new Command("H\u1ee7y b\u1ecf", Command.BACK, 1);
                // The measure command takes the option command's place, and onCommand starts the
                // full chain of three phases from it.
                removeCommand(optionCommand);
                addCommand(measureCommand);
                break;
        }
    }

    private static void initFlags() {
        MenuState.loadPopup("/menurate.png", 2);
        MenuState.itemVisible = new boolean[2];
        MenuState.itemSelected = new boolean[2];
        MenuState.itemSelected[0] = MenuState.itemVisible[0]
                = MenuState.itemVisible[1] = true;
    }

    public final void paintContent(Graphics g) {
        int labelX = handler.xPos[0];
        Font labelFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        g.setFont(labelFont);
        handler.paintCells(g);
        switch (mode) {
            case 0: 
                // With domesticMode true, the first label sits over row 0 and the second over row
                // 1; with it false they trade rows, matching the value swap in onOptionChosen.
                int index = domesticMode ? 1 : 0;
                g.setColor(0);
                g.drawString("Ngo\u1ea1i t\u1ec7:", labelX,
                        rowYsRate[1 - index] - labelFont.getHeight() - 2, 0);
                g.drawString("N\u1ed9i t\u1ec7:", labelX,
                        rowYsRate[index] - labelFont.getHeight() - 2, 0);
                g.drawString("T\u1ef7 gi\u00e1:", labelX,
                        rowYsRate[2] - labelFont.getHeight() - 2, 0);
                break;
            case 1: 
                g.setColor(0);
                g.drawString("T\u1ed1c \u0111\u1ed9 Java (bytecodes/ms):", labelX,
                        rowYsBench[0] - labelFont.getHeight() - 2, 0);
                g.drawString("V\u1ebd c\u01a1 b\u1ea3n (FPS):", labelX,
                        rowYsBench[1] - labelFont.getHeight() - 2, 0);
                g.drawString("V\u1ebd \u1ea3nh 2D (FPS):", labelX,
                        rowYsBench[2] - labelFont.getHeight() - 2, 0);
                // Without a running worker, only the labels and cells are drawn.
                if (worker == null) break;
                switch (phase) {
                    case 1: 
                        g.setColor(0);
                        // Phase 1 only counts, so this bar and the wait image are all it shows.
                        g.fillRect(6, 59, 164, 18);
                        g.drawImage(waitImage,
                                width - waitImage.getWidth() - 9,
                                63, 0);
                        break;
                    case 2: 
                        drawBenchmark(g);
                        break;
                    case 3: 
                        drawBenchmarkImage(g);
                        break;
                }
                break;
        }
    }

    protected final void onSelect() {
        switch (mode) {
            case 0: 
                computeRate();
                break;
            case 1: 
                removeCommand(menuCommand);
                removeCommand(measureCommand);
                addCommand(cancelCommand);
                // Selecting a row runs just that row's test: row 0 is phase 1 and row 2 is phase
                // 3. pendingNext is false after a finished chain, so no further phase follows.
                startBenchmark(handler.selected + 1);
                break;
        }
    }

    protected final void onOptionChosen() {
        switch (mode) {
            case 0: 
                // Menu item 0 selects domestic mode. On a change, the texts in rows 0 and 1 trade
                // places and are regrouped in base 10.
                boolean previousMode = domesticMode;
                domesticMode = MenuState.menuSelection == 0;
                if (domesticMode != previousMode) {
                    String tempValue = handler.values[0];
                    handler.values[0] = handler.values[1];
                    handler.values[1] = tempValue;
                    handler.reformat(10);
                }
                MenuState.itemSelected[0] = domesticMode;
                MenuState.itemSelected[1] = !domesticMode;
                break;
        }
    }

    protected final void onCommand(Command command) {
        if (command == measureCommand) {
            removeCommand(menuCommand);
            removeCommand(measureCommand);
            addCommand(cancelCommand);
            pendingNext = true;
            startBenchmark(1);
        } else if (command == cancelCommand) {
            // The worker's loop stops at its next check. Clearing pendingNext keeps run from
            // starting another phase, so it restores the commands instead.
            cancelled = true;
            pendingNext = false;
        }
    }

    protected final void releaseResources() {
        measureCommand = null;
    }

    /**
     * Reads all three cells as CalcNumber, though the row 1 operand is overwritten. Domestic mode
     * multiplies row 0 by the rate in row 2; otherwise it divides by it. Any exception, or running
     * out of memory, leaves "0" in row 1.
     */
    private void computeRate() {
        try {
            CalcNumber[] operands = new CalcNumber[3];
            for (int i = 0; i < 3; i++) {
                operands[i] = new CalcNumber(handler.values[i]);
            }
            operands[1] = domesticMode
                    ? operands[0].multiply(operands[2])
                    : operands[0].divide(operands[2]);
            operands[1] = operands[1].normalize();
            handler.setValue(1, operands[1].toString(), 10);
        } catch (OutOfMemoryError e) {
            handler.setValue(1, "0", 10);
        } catch (Exception e) {
            handler.setValue(1, "0", 10);
        }
    }

    /**
     * Phase 2's frame is one pass over the basic Graphics primitives across the whole screen,
     * repainted as often as the worker asks.
     */
    private void drawBenchmark(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, width, height);
        g.drawArc(0, 0, width, height, 0, 360);
        g.drawLine(0, 0, width, height);
        g.drawRect(0, 0, width, height);
        g.drawRoundRect(0, 0, width, height, 10, 10);
        g.drawString("Benchmark", 100, 100, 0);
        g.fillArc(0, 0, width, height, 0, 360);
        g.fillRect(0, 0, width, height);
        g.fillRoundRect(0, 0, width, height, 10, 10);
        g.fillTriangle(0, 0, width, height >>> 1, 0, height);
    }

    private void drawBenchmarkImage(Graphics g) {
        g.drawImage(offscreenImage, 0, 0, 0);
    }

    /**
     * cancelled must be cleared before the new worker starts, or a Cancel from the previous run
     * would stop it at once. This is called on the event thread from commands, and on the old
     * worker thread when run chains phases.
     */
    private void startBenchmark(int phase) {
        this.phase = phase;
        cancelled = false;
        if (this.phase == 3) {
            try {
                // Phase 3 draws this prepared screen-sized image on every frame, so it is made
                // before the worker starts.
                offscreenImage = Image.createImage(width, height);
                Image logo = Image.createImage("/logoFMB.png");
                Graphics g = offscreenImage.getGraphics();
                g.drawImage(logo, (width - logo.getWidth()) >>> 1,
                        (height - logo.getHeight()) >>> 1, 0);
                System.gc();
            } catch (Exception e) { }
        }
        // Maximum priority gives the counting loop as much of the processor as the platform
        // allows.
        worker = new Thread(this);
        worker.setPriority(Thread.MAX_PRIORITY);
        worker.start();
        repaint();
    }

    /**
     * Spins for 5 seconds or until cancelled. Phase 1 counts bare iterations; phases 2 and 3 count
     * repaint requests, with phase 2 adding 10 per request.
     */
    public final void run() {
        int count = 0;
        long start = System.currentTimeMillis();
        long elapsed = 0;
        do {
            switch (phase) {
                case 1: 
                    count++;
                    break;
                case 2: 
                    repaint();
                    count += 10;
                    break;
                case 3: 
                    count++;
                    repaint();
                    break;
            }
        } while (((elapsed = System.currentTimeMillis() - start) < 5000L)
                && !cancelled);
        if (phase == 1) {
            // Phase 1 reports count times 44 per elapsed millisecond. The others divide by 5 to
            // turn a 5-second total into a per-second figure, so 1500 requests give 300. Phase n
            // writes row n - 1.
            handler.setValue(0, String.valueOf(((long)count * 44) / elapsed), 10);
        } else {
            handler.setValue(phase - 1, String.valueOf(count / 5), 10);
        }
        // With worker cleared, paintContent draws only the labels and cells, and no longer needs
        // the image.
        worker = null;
        offscreenImage = null;
        System.gc();
        repaint();
        // The chain continues on a fresh worker started from this thread and returns early, so the
        // commands stay as they are until phase 3 ends.
        if (pendingNext) {
            phase++;
            if (phase <= 3) {
                startBenchmark(phase);
                return;
            }
            phase = 0;
            pendingNext = false;
        }
        // Restores the commands swapped out when the test began.
        removeCommand(cancelCommand);
        addCommand(menuCommand);
        addCommand(measureCommand);
    }

    public final void saveRates() {
        // Only the exchange rate screen holds a rate; the speed test's cells are not saved.
        if (mode != 0) return;
        try {
            // Record 2 holds one byte for domesticMode followed by the rate as written by
            // CalcNumber.writeTo, and loadRates reads the same layout. Opening with false fails if
            // the store is missing; the empty catch then saves nothing, while finally always
            // closes the store.
            Main.recordStore = RecordStore.openRecordStore("Calculator2", false);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            buffer.write(domesticMode ? 1 : 0);
            CalcNumber rate = new CalcNumber(handler.values[2]);
            rate.writeTo(buffer);
            System.gc();
            byte[] data = buffer.toByteArray();
            Main.recordStore.setRecord(2, data, 0, data.length);
            buffer.close();
        } catch (Exception e) {
        } finally {
            Main.closeStore();
        }
    }

    private void loadRates() {
        try {
            Main.recordStore = RecordStore.openRecordStore("Calculator2", false);
            byte[] data = Main.recordStore.getRecord(2);
            // A record with no data, or any failed read, keeps the defaults: domestic mode and
            // rate "0".
            if (data == null) return;
            domesticMode = data[0] != 0;
            MenuState.itemSelected[0] = domesticMode;
            MenuState.itemSelected[1] = !domesticMode;
            // The bytes from index 1 on hold the rate.
            CalcNumber rate = new CalcNumber(data, 1);
            handler.setValue(2, rate.toString(), 10);
            System.gc();
        } catch (Exception e) {
        } finally {
            Main.closeStore();
        }
    }
}
