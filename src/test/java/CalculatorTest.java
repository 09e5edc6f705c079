/*
 * Checks the calculator screen of the running MIDlet by walking its key cursor and pressing select
 * as a user would, then reading the shown number, private fields by reflection and static
 * settings. Before each test the calculator is reopened through the tools menu with precision 10,
 * grouping on, and entries and memory cleared. press moves the cursor to a key position, and run
 * mixes typed digits with key presses and returns the display. Several tests undo their lasting
 * changes, such as inverse mode, slots and grouping, before ending.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The calculator, driven by its keys in the running MIDlet. */
public class CalculatorTest {
    // Cursor positions of the keys named in the tests.
    static final int INV = -3, BASE = -2, WORD = -1, MC = 0, MR = 1, MS = 2, M_PLUS = 3, CE = 4,
            C = 5, HEX_A = 6, AND = 12, OR = 13, XOR = 14, NOT = 15, MOD = 16, LSH = 17, SIGN = 18,
            PLUS = 19, MINUS = 20, TIMES = 21, DIVIDE = 22, EQUALS = 23, INT = 24, RECIPROCAL = 26, SQRT = 27,
            CBRT = 28, POWER = 29, SIN = 30, COS = 31, LN = 33, LOG = 34, FACTORIAL = 35, PI = 36,
            E = 37, SLOT = 38;

    /**
     * Host.start does nothing once the MIDlet runs, so only the first test starts it; the static
     * precision and grouping are reset here because tests change them and they outlive each
     * screen.
     */
    @Before
    public void openCalculator() throws Exception {
        Host.start();
        CalcNumber.setPrecision(10);
        NumberField.formatEnabled = true;
        // Row 0 is the calculator; Host.open goes through another screen when it is already shown,
        // so each test gets a freshly opened one.
        Host.open(0);
        // C drops any pending entries and MC zeroes the memory, which is saved with the
        // calculator's state and could carry over from an earlier test.
        press(C);
        press(MC);
    }

    static Calculator calculator() {
        return (Calculator)Host.current();
    }

    /** Moves the cursor to a key with the arrows and presses select. */
    static void press(int key) throws Exception {
        // The steps assume UP and DOWN move six positions and LEFT and RIGHT one; vertical moves
        // happen only among non-negative positions, so INV, BASE and WORD are reached by LEFT
        // steps. From C (5) to = (23): DOWN gives 11, 17, 23. From 23 to MC (0): UP gives 17, 11,
        // 5, then LEFT five times.
        int cursor = (Integer)Host.get(calculator(), "cursor");
        for (; cursor >= 0 && key - cursor >= 6; cursor += 6) {
            Host.keys(Host.DOWN);
        }
        for (; key >= 0 && cursor - key >= 6; cursor -= 6) {
            Host.keys(Host.UP);
        }
        for (; cursor < key; cursor++) {
            Host.keys(Host.RIGHT);
        }
        for (; cursor > key; cursor--) {
            Host.keys(Host.LEFT);
        }
        Host.keys(Host.SELECT);
    }

    /**
     * values[0] is the number without grouping; the grouped text is in displayTexts.
     */
    static String shown() {
        return Host.field().values[0];
    }

    /** Types each number and presses each key in turn: a String is typed, an Integer pressed. */
    static String run(Object... steps) throws Exception {
        for (Object step : steps) {
            if (step instanceof String) {
                Host.type((String)step);
            } else {
                press((Integer)step);
            }
        }
        return shown();
    }

    @Test
    public void startShowsTheSplashThenTheCalculator() {
        // Host.start records the first screen shown as Host.first before the calculator appears.
        assertTrue(Host.first instanceof SplashScreen);
        assertTrue(Host.current() instanceof Calculator);
    }

    @Test
    public void arithmeticKeepsPriorityAndRepeatsEquals() throws Exception {
        // 2 + 3 × 4 gives 14, so × is applied before the pending +.
        assertEquals("14", run("2", PLUS, "3", TIMES, "4", EQUALS));
        assertEquals("5", run(C, "2", PLUS, "3", EQUALS));
        // Key code -10 acts as =; pressed after 2 + 3 = 5, it repeats + 3, giving 8.
        Host.keys(-10);
        assertEquals("8", shown());
        // From C, # starts at + and steps to - and then to ×, replacing the operator.
        run(C, "6");
        Host.keys(Host.POUND, Host.POUND, Host.POUND);
        assertEquals(TIMES, Host.get(calculator(), "cursor"));
        Host.type("7");
        Host.keys(-10);
        assertEquals("42", shown());
    }

    @Test
    public void operatorAfterUnaryOrChangedOperatorOrTypedNumber() throws Exception {
        // NOT's result is an operand; an operator after xʸ replaces it.
        assertEquals("65539", run("6", PLUS, "3", NOT, PLUS, "1", EQUALS));
        assertEquals("6", run("5", POWER, PLUS, "1", EQUALS));
        // A changed operator binds as itself: × made + waits for 3 × 4, and × made + after 2 -
        // first gives 2 - 3.
        assertEquals("14", run("2", TIMES, PLUS, "3", TIMES, "4", EQUALS));
        // (2 - 3) + 4 is -1 + 4, which gives 3.
        assertEquals("3", run("2", MINUS, "3", TIMES, PLUS, "4", EQUALS));
        // A number typed after a result is what = gives.
        assertEquals("7", run("2", PLUS, "3", EQUALS, "7", EQUALS));
    }

    @Test
    public void signPointClearAndClearEntry() throws Exception {
        run("12");
        // * enters the decimal point, so 12 * 5 builds 12.5, which SIGN then negates.
        Host.keys(Host.STAR);
        run("5", SIGN);
        assertEquals("-12.5", shown());
        // CLEAR deletes only the last typed digit and keeps the point: -12.5 becomes -12.
        Host.keys(Host.CLEAR);
        assertEquals("-12.", shown());
        // CE drops the entry only; C drops the pending addition too.
        assertEquals("10", run(C, "7", PLUS, "5", CE, "3", EQUALS));
        assertEquals("3", run(C, "7", PLUS, "5", C, "3", EQUALS));
    }

    @Test
    public void basesAndWordSizesConvertAndCut() throws Exception {
        // BASE steps from decimal to hex, binary, octal and back, so 255 shows as FF, 11111111,
        // 377 and 255.
        run("255", BASE);
        assertEquals("FF", shown());
        press(BASE);
        assertEquals("11111111", shown());
        press(BASE);
        assertEquals("377", shown());
        press(BASE);
        assertEquals("255", shown());
        // Base 16 at 16 bits: 1FA, then the word size drops to 8 bits and cuts it to FA.
        run(C, BASE, "1", HEX_A);
        assertEquals("1A", shown());
        // HEX_A + 5 is position 11, the F key, so 1 F A enters 1FA; C has kept base 16.
        run(C, "1", HEX_A + 5, HEX_A);
        assertEquals("1FA", shown());
        // 8 bits keep the low byte, cutting 0x1FA to 0xFA.
        press(WORD);
        assertEquals(8, CalcNumber.wordSize);
        assertEquals("FA", shown());
        press(WORD);
        assertEquals(64, CalcNumber.wordSize);
        // Three BASE presses go from hex through binary and octal to decimal, showing FA as 250.
        press(BASE);
        press(BASE);
        press(BASE);
        assertEquals("250", shown());
    }

    @Test
    public void integerOperators() throws Exception {
        // 1100 AND 1010 is 1000 (8); OR gives 1110 (14) and XOR 0110 (6).
        assertEquals("8", run("12", AND, "10", EQUALS));
        assertEquals("14", run("12", OR, "10", EQUALS));
        assertEquals("6", run("12", XOR, "10", EQUALS));
        // NOT 5 is 65535 - 5 = 65530, a 16-bit complement.
        assertEquals("65530", run("5", NOT));
        // LSH shifts by digits of the shown base: 7 moved one decimal place is 70.
        assertEquals("70", run("7", LSH, "1", EQUALS));
        assertEquals("1", run("7", MOD, "3", EQUALS));
        // 12 * 7 types 12.7, and INT keeps 12.
        run("12");
        Host.keys(Host.STAR);
        assertEquals("12", run("7", INT));
        // Under INV, LSH shifts right (70 to 7) and MOD gives the integer quotient, 7 / 3 = 2; the
        // second INV leaves inverse mode.
        press(INV);
        assertEquals("7", run("70", LSH, "1", EQUALS));
        assertEquals("2", run("7", MOD, "3", EQUALS));
        press(INV);
    }

    @Test
    public void functionsAndTheirInverses() throws Exception {
        assertEquals("0.25", run("4", RECIPROCAL));
        assertEquals("4", run("16", SQRT));
        assertEquals("3", run("27", CBRT));
        assertEquals("1024", run("2", POWER, "10", EQUALS));
        assertEquals("0", run("0", SIN));
        assertEquals("1", run("0", COS));
        assertEquals("0", run("1", LN));
        assertEquals("3", run("1000", LOG));
        assertEquals("120", run("5", FACTORIAL));
        // π and e are rounded to the 10 places set in openCalculator.
        assertEquals("3.1415926536", run(PI));
        assertEquals("2.7182818285", run(E));
        // With INV, the square root key squares, the cube root key cubes, xʸ takes a root (27 and
        // 3 give 3), sin gives arcsin (arcsin 1 = π/2) and ln gives eˣ.
        press(INV);
        assertEquals("9", run("3", SQRT));
        assertEquals("8", run("2", CBRT));
        assertEquals("3", run("27", POWER, "3", EQUALS));
        assertEquals("1.5707963268", run("1", SIN));
        assertEquals("2.7182818285", run("1", LN));
        press(INV);
    }

    @Test
    public void memoryAndSlots() throws Exception {
        // MS stores 5; M+ adds the shown 2, and after typing 0, MR brings back 7.
        run("5", MS);
        assertEquals("5", Host.get(calculator(), "memory").toString());
        run("2", M_PLUS, "0", MR);
        assertEquals("7", shown());
        press(MC);
        assertEquals(0, ((CalcNumber)Host.get(calculator(), "memory")).compareTo(CalcNumber.ZERO));
        // Options row 0 opens the slots: OK keeps what was typed, Cancel restores.
        Host.option(0);
        Host.type("12");
        Host.keys(Host.SOFT_LEFT);
        assertEquals("12", run("0", SLOT));
        Host.option(0);
        Host.type("99");
        Host.keys(Host.SOFT_RIGHT);
        assertEquals("12", run("0", SLOT));
        Host.option(0);
        // Two CLEARs erase both digits before OK, leaving the slot empty again.
        Host.keys(Host.CLEAR, Host.CLEAR, Host.SOFT_LEFT);
    }

    @Test
    public void precisionModesAndGrouping() throws Exception {
        Host.option(1);
        Host.type("3");
        Host.keys(Host.SOFT_LEFT);
        assertEquals(3, CalcNumber.precision.intValue());
        assertEquals("0.333", run("1", DIVIDE, "3", EQUALS));
        // In decimal, WORD switches display modes: the next mode shows exactly 3 places (0.250),
        // the one after shows 20 places whatever the precision, and a third press leaves it.
        press(WORD);
        assertEquals("0.250", run("1", DIVIDE, "4", EQUALS));
        press(WORD);
        assertEquals("0.33333333333333333333", run("1", DIVIDE, "3", EQUALS));
        press(WORD);
        // A precision of 0 is clamped to 1.
        Host.option(1);
        Host.type("0");
        Host.keys(Host.SOFT_LEFT);
        assertEquals(1, CalcNumber.precision.intValue());
        run(C, "1234567");
        // Grouping puts a comma every three digits; options row 2 turns it off and clears its menu
        // mark.
        assertEquals("1,234,567", Host.field().displayTexts[0]);
        Host.option(2);
        assertEquals("1234567", Host.field().displayTexts[0]);
        assertFalse(MenuState.itemSelected[2]);
    }

    @Test
    public void stateIsSavedOnLeavingAndLoadedOnOpening() throws Exception {
        Host.option(1);
        Host.type("4");
        Host.keys(Host.SOFT_LEFT);
        Host.option(2);
        run("7", MS);
        Host.option(0);
        Host.type("3");
        Host.keys(Host.SOFT_LEFT);
        Host.open(2);
        // The statics are reset so that reopening must reload them from the record.
        CalcNumber.setPrecision(10);
        NumberField.formatEnabled = true;
        // The state is in record 1 of the Calculator2 store, whose first byte is the precision.
        RecordStore store = RecordStore.openRecordStore("Calculator2", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        assertNotNull(record);
        assertEquals(4, record[0]);
        Host.open(0);
        assertEquals(4, CalcNumber.precision.intValue());
        assertFalse(NumberField.formatEnabled);
        assertEquals("7", run(MR));
        assertEquals("3", run(SLOT));
        Host.option(0);
        Host.keys(Host.CLEAR, Host.SOFT_LEFT);
        Host.option(2);
    }

    @Test
    public void aFailedOperationShowsTheErrorMarkAndClearsPendingEntries() throws Exception {
        run("5", PLUS, "1", DIVIDE, "0");
        // 1 / 0 fails when -10 evaluates it, showing the error mark and emptying the entries, 5 +
        // included.
        Host.keys(-10);
        assertTrue((Boolean)Host.get(calculator(), "showingError"));
        assertEquals(0, Host.get(calculator(), "entryCount"));
        run("4", SQRT);
        assertFalse((Boolean)Host.get(calculator(), "showingError"));
        // The same through #, which reduces the entries to push its operator.
        run("5", PLUS, "1", DIVIDE, "0");
        Host.keys(Host.POUND);
        assertTrue((Boolean)Host.get(calculator(), "showingError"));
        assertEquals(0, Host.get(calculator(), "entryCount"));
        // The square root of -1 fails too, setting the mark again.
        run("1", SIGN, SQRT);
        assertTrue((Boolean)Host.get(calculator(), "showingError"));
    }
}
