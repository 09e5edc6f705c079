/*
 * Drives the running MIDlet through Host, which opens screens by index, sends key codes and typed
 * digits, and reads named state of the current screen. The results are checked on the NumberField
 * cells and on the static MenuState and CalcNumber state. Each test calls Host.start first and
 * then opens a screen, because keys go to Host.current(). The speed test runs a worker, so its
 * checks wait for that worker to finish before reading the cells.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Exchange rate, speed test and help; and the soft keys. */
public class ScreensTest {

    @Test
    public void exchangeRateComputesInBothModesAndKeepsModeAndRate() throws Exception {
        Host.start();
        Host.open(3);
        NumberField field = Host.field();
        // Foreign amount 100, rate 8: domestic mode multiplies.
        Host.type("100");
        // Two DOWN presses move focus from cell 0 to the rate in cell 2, and select then computes
        // 100 × 8 = 800 into cell 1.
        Host.keys(Host.DOWN, Host.DOWN);
        Host.type("8");
        Host.keys(Host.SELECT);
        assertEquals("800", field.values[1]);
        // Option row 1 switches to foreign mode and swaps the amounts; select then divides.
        Host.option(1);
        assertFalse((Boolean)Host.get(Host.current(), "domesticMode"));
        assertEquals("800", field.values[0]);
        // UP twice returns to cell 0, and three CLEAR presses erase the three digits of 800; in
        // foreign mode select gives 100 / 8 = 12.5.
        Host.keys(Host.UP, Host.UP, Host.CLEAR, Host.CLEAR, Host.CLEAR);
        Host.type("100");
        Host.keys(Host.SELECT);
        assertEquals("12.5", field.values[1]);
        // Leaving for another screen and coming back must keep the mode, the chosen option row in
        // MenuState.itemSelected, and the rate.
        Host.open(2);
        Host.open(3);
        assertFalse((Boolean)Host.get(Host.current(), "domesticMode"));
        assertTrue(MenuState.itemSelected[1]);
        assertEquals("8", Host.field().values[2]);
        Host.option(0);
        assertTrue((Boolean)Host.get(Host.current(), "domesticMode"));
        // Leaving the speed test, which shares the screen class, keeps the rate.
        Host.open(4);
        Host.open(3);
        assertEquals("8", Host.field().values[2]);
    }

    @Test
    public void speedTestMeasuresCancelsAndRunsTheSelectedPhase() throws Exception {
        Host.start();
        Host.open(4);
        NumberField field = Host.field();
        // SOFT_RIGHT starts a run at phase 1, and after 300 ms SOFT_LEFT cancels it with its time
        // left in cell 0.
        Host.keys(Host.SOFT_RIGHT);
        assertEquals(1, Host.get(Host.current(), "phase"));
        Thread.sleep(300);
        Host.keys(Host.SOFT_LEFT);
        waitForWorker();
        assertTrue(Long.parseLong(field.values[0]) > 0);
        // Select on the third cell runs the 2D image phase alone.
        Host.keys(Host.DOWN, Host.DOWN, Host.SELECT);
        assertEquals(3, Host.get(Host.current(), "phase"));
        Thread.sleep(300);
        Host.keys(Host.SOFT_LEFT);
        waitForWorker();
        assertTrue(Long.parseLong(field.values[2]) > 0);
        // Only phase 3 ran, so cell 1 keeps "0", and offscreenImage is null once the phase ends.
        assertEquals("0", field.values[1]);
        assertNull(Host.get(Host.current(), "offscreenImage"));
    }

    static void waitForWorker() throws Exception {
        // Polls at most 200 times at 20 ms, about 4 seconds, and fails if the worker is still set.
        for (int i = 0; i < 200 && Host.get(Host.current(), "worker") != null; i++) {
            Thread.sleep(20);
        }
        assertNull(Host.get(Host.current(), "worker"));
        Host.sync();
    }

    @Test
    public void helpTurnsPagesAndGoesBack() throws Exception {
        Host.start();
        // Help is opened from screen 2 and SOFT_LEFT returns there; with two pages, RIGHT from
        // page 2 and LEFT from page 1 both wrap.
        Host.open(2);
        Host.open(5);
        assertTrue(Host.current() instanceof HelpScreen);
        assertEquals(1, Host.get(Host.current(), "page"));
        Host.keys(Host.RIGHT);
        assertEquals(2, Host.get(Host.current(), "page"));
        Host.keys(Host.RIGHT);
        assertEquals(1, Host.get(Host.current(), "page"));
        Host.keys(Host.LEFT);
        assertEquals(2, Host.get(Host.current(), "page"));
        Host.keys(Host.SOFT_LEFT);
        assertTrue(Host.current() instanceof UnitConverter);
        assertEquals(2, MenuState.currentScreen);
    }

    @Test
    public void softKeysOpenTheMenusAndAnswerPanels() throws Exception {
        Host.start();
        Host.open(0);
        // SOFT_LEFT opens menu 1 at its first item, SOFT_RIGHT switches to menu 2, and a second
        // SOFT_RIGHT closes it.
        Host.keys(Host.SOFT_LEFT);
        assertEquals(1, MenuState.menuState);
        assertEquals(0, MenuState.menuSelection);
        Host.keys(Host.SOFT_RIGHT);
        assertEquals(2, MenuState.menuState);
        Host.keys(Host.SOFT_RIGHT);
        assertEquals(0, MenuState.menuState);
        // The precision panel: OK left, Cancel right.
        int precision = CalcNumber.precision.intValue();
        Host.option(1);
        assertEquals(2, Host.get(Host.current(), "screen"));
        Host.type("7");
        Host.keys(Host.SOFT_RIGHT);
        assertEquals(0, Host.get(Host.current(), "screen"));
        assertEquals(precision, CalcNumber.precision.intValue());
        Host.option(1);
        Host.type("7");
        Host.keys(Host.SOFT_LEFT);
        assertEquals(7, CalcNumber.precision.intValue());
    }
}
