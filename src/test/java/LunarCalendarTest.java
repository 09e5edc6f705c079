import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** The lunar calendar, and the rules of its year table, in the running MIDlet. */
public class LunarCalendarTest {

    @Before
    public void openCalendar() throws Exception {
        Host.start();
        Host.open(1);
    }

    static LunarCalendarCanvas calendar() {
        return (LunarCalendarCanvas)Host.current();
    }

    static int state(String name) throws Exception {
        return (Integer)Host.get(calendar(), name);
    }

    /** The lunar date shown under a solar day of the grid: {day, month, year, leap}. */
    static int[] lunar(int day) throws Exception {
        int packed = ((int[])Host.get(calendar(), "dayCells"))[day - 1];
        int year = packed & 0x3fff;
        return new int[]{packed >>> 18 & 31, packed >>> 14 & 15,
                (packed & 0x1000000) != 0 ? -year : year, (packed & 0x800000) != 0 ? 1 : 0};
    }

    static Object call(String name, Object... args) throws Exception {
        for (Method method : LunarCalendarCanvas.class.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(calendar(), args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Types a date into three fields, from the selected one on, stepping right between them. */
    static void typeDate(int day, int month, int year) throws Exception {
        Host.type(String.valueOf(day));
        Host.keys(Host.RIGHT);
        Host.type(String.valueOf(month));
        Host.keys(Host.RIGHT);
        Host.type(String.valueOf(Math.abs(year)));
        if (year < 0) {
            Host.keys(Host.STAR);
        }
    }

    /** Options row 2, a date and OK. */
    static void goTo(int day, int month, int year) throws Exception {
        Host.option(2);
        typeDate(day, month, year);
        Host.keys(Host.SOFT_LEFT);
    }

    /** Paints the screen into an image, as the host would; a fault in paint fails the test. */
    static Image paint() throws Exception {
        final Image screen = Image.createImage(176, 208);
        final Exception[] thrown = new Exception[1];
        javax.microedition.lcdui.Display.getDisplay(Host.midlet).callSerially(() -> {
            try {
                calendar().paint(screen.getGraphics());
            } catch (RuntimeException e) {
                thrown[0] = e;
            }
        });
        Host.sync();
        if (thrown[0] != null) {
            throw thrown[0];
        }
        return screen;
    }

    /** Reads a number painted with a digit strip whose row for digit d has colour d (0 as 10). */
    static int shownNumber(Image screen, int x, int y) {
        int[] pixel = new int[1];
        for (int number = 0;; x += 6) {
            screen.getRGB(pixel, 0, 1, x, y, 1, 1);
            int digit = pixel[0] & 0xFFFFFF;
            if (digit < 1 || digit > 10) {
                return number;
            }
            number = number * 10 + digit % 10;
        }
    }

    @Test
    public void monthGridShowsLunarDatesAndMovesByKeys() throws Exception {
        goTo(1, 2, 2026);
        assertArrayEquals(new int[]{14, 12, 2025, 0}, lunar(1));
        assertArrayEquals(new int[]{29, 12, 2025, 0}, lunar(16));
        assertArrayEquals(new int[]{1, 1, 2026, 0}, lunar(17));
        paint();
        // Left from the 1st crosses into January, on its last day.
        Host.keys(Host.LEFT);
        assertEquals(1, state("selectedMonth"));
        assertEquals(31, state("selectedDay"));
        Host.keys(Host.RIGHT, Host.DOWN);
        assertEquals(2, state("selectedMonth"));
        assertEquals(8, state("selectedDay"));
        Host.keys('3', '8', '9', '6');
        assertEquals(2137, state("selectedYear"));
        assertEquals(3, state("selectedMonth"));
        Host.keys('1', '2', '7', '4');
        assertEquals(2026, state("selectedYear"));
        assertEquals(2, state("selectedMonth"));
        boolean detail = (Boolean)Host.get(calendar(), "showDetail");
        Host.keys('5');
        assertEquals(!detail, Host.get(calendar(), "showDetail"));
        Host.keys(Host.SELECT);
        assertEquals(detail, Host.get(calendar(), "showDetail"));
        // Options row 0 hides the lunar dates, row 1 jumps to today with the panel open.
        Host.option(0);
        assertFalse(MenuState.itemSelected[0]);
        Host.option(0);
        Host.option(1);
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), state("selectedYear"));
        assertTrue((Boolean)Host.get(calendar(), "showDetail"));
        paint();
    }

    @Test
    public void goToDateJumpsRefusesAnInvalidDateAndCancels() throws Exception {
        goTo(17, 2, 2026);
        assertEquals(0, state("mode"));
        assertEquals(17, state("selectedDay"));
        assertEquals(state("firstCell") + 16, state("cursor"));
        goTo(31, 2, 2026);
        assertEquals(1, state("mode"));
        Host.keys(Host.SOFT_RIGHT);
        assertEquals(0, state("mode"));
        assertEquals(17, state("selectedDay"));
        // * flips the year's sign: 1 January 100 BC is year -100.
        goTo(1, 1, -100);
        assertEquals(-100, state("selectedYear"));
        paint();
    }

    @Test
    public void yourDateGivesItsResults() throws Exception {
        Host.option(3);
        typeDate(5, 2, 2000);
        Host.keys(Host.SOFT_LEFT);
        assertTrue((Boolean)Host.get(calendar(), "showResult"));
        paint();
        // * on the year changes the date, so the results go until it is confirmed again.
        Host.keys(Host.STAR);
        assertFalse((Boolean)Host.get(calendar(), "showResult"));
        assertEquals(7, call("weekdayOf", 5, 2, 2000));
        LocalDate today = LocalDate.now();
        assertEquals((int)ChronoUnit.DAYS.between(LocalDate.of(2000, 2, 5), today), call("dayDifference",
                5, 2, 2000, today.getDayOfMonth(), today.getMonthValue(), today.getYear()));
        // 5 February 2000 is lunar new year; the day before belongs to lunar year 1999.
        int newYear = (Integer)call("yearInfo", today.getYear()) >>> 17;
        int lunarYear = today.getDayOfYear() - 1 < newYear ? today.getYear() - 1 : today.getYear();
        assertEquals(lunarYear - 2000 + 1, call("yearsBetween", 5, 2, 2000));
        assertEquals(lunarYear - 1999 + 1, call("yearsBetween", 4, 2, 2000));
        Host.keys(Host.SOFT_RIGHT);
        assertEquals(0, state("mode"));
    }

    @Test
    public void dayCountBetweenTwoDates() throws Exception {
        Host.option(4);
        typeDate(1, 1, 2000);
        Host.keys(Host.RIGHT);
        typeDate(1, 1, 2001);
        Host.keys(Host.SOFT_LEFT);
        assertEquals(366, state("countedDays"));
        Image strip = Image.createImage(12, 90);
        Graphics graphics = strip.getGraphics();
        for (int digit = 1; digit <= 10; digit++) {
            graphics.setColor(digit);
            graphics.fillRect(0, digit * 9 - 9, 12, 9);
        }
        Field digits = LunarCalendarCanvas.class.getDeclaredField("digitsImage");
        digits.setAccessible(true);
        digits.set(calendar(), strip);
        // The days between, and the days counting both ends.
        Image screen = paint();
        assertEquals(366, shownNumber(screen, 30, 138));
        assertEquals(367, shownNumber(screen, 30, 174));
        Host.keys(Host.SOFT_RIGHT);
        assertEquals(0, state("mode"));
    }

    @Test
    public void observancesOfAYear() throws Exception {
        goTo(1, 6, 2025);
        Host.option(5);
        assertEquals("2025", Host.field().values[0]);
        assertArrayEquals(new int[]{29, 1, 2025},
                (int[])call("monthStartOf", 2025, ((Integer)call("yearInfo", 2025) >>> 17) + 1));
        paint();
        Host.keys(Host.RIGHT, Host.RIGHT, Host.LEFT);
        assertEquals("2026", Host.field().values[0]);
        Host.keys(Host.DOWN, Host.DOWN, Host.DOWN, Host.DOWN, Host.DOWN, Host.DOWN, Host.UP);
        assertEquals(4, state("scrollOffset"));
        paint();
        // The table starts at -4000, so * on 5000 stops there.
        Host.type("5000");
        Host.keys(Host.STAR);
        assertEquals("-4000", Host.field().values[0]);
        paint();
        Host.keys(Host.SOFT_LEFT);
        assertEquals(0, state("mode"));
    }

    @Test
    public void yearTableRules() throws Exception {
        // Lunar new years, and 1985's a month before China's.
        int[][] newYears = {{2000, 5, 2}, {2024, 10, 2}, {2025, 29, 1}, {2026, 17, 2}, {1985, 21, 1}};
        for (int[] newYear : newYears) {
            goTo(newYear[1], newYear[2], newYear[0]);
            assertArrayEquals(new int[]{1, 1, newYear[0], 0}, lunar(newYear[1]));
        }
        // Leap months: 4 in 2020, 2 in 2023, 6 in 2025; the leap copy follows the regular month.
        int[][] leaps = {{2020, 4}, {2023, 2}, {2025, 6}};
        for (int[] leap : leaps) {
            assertEquals(leap[1], call("leapMonthOf", leap[0]));
        }
        goTo(1, 8, 2025);
        assertArrayEquals(new int[]{8, 6, 2025, 1}, lunar(1));
        assertArrayEquals(new int[]{1, 7, 2025, 0}, lunar(23));
        // Month lengths: lunar month 12 of 2025 has 29 days, month 1 of 2026 has 30.
        assertEquals(29, call("lunarMonthDays", 12, 2025));
        assertEquals(30, call("lunarMonthDays", 1, 2026));
        // Year -4000: its first two months come from the fixed months 11 and 12 of -4001, and the
        // cursor stops there.
        goTo(1, 1, -4000);
        assertArrayEquals(new int[]{3, 11, -4001, 0}, lunar(1));
        Host.keys(Host.LEFT);
        assertEquals(-4000, state("selectedYear"));
        assertEquals(1, state("selectedMonth"));
        paint();
        // October 1582 has 21 days; the 4th (Julian) is followed by the 15th (Gregorian).
        goTo(4, 10, 1582);
        assertEquals(state("firstCell") + 20, state("lastCell"));
        int[] before = lunar(4), after = lunar(5);
        assertTrue(after[0] == before[0] + 1 || after[0] == 1);
        assertEquals(0, (int)(Integer)call("dayDifference", 4, 10, 1582, 15, 10, 1582) - 1);
        paint();
    }
}
