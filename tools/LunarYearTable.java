import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the lunar year table read by LunarCalendarCanvas (resource /lyd): 3 bytes for each
 * solar year from -4000 to 9999, low byte first. Bits 17-23 hold the day of the solar year,
 * from 0, on which the lunar year begins; bits 13-16 the leap month (0 if none); bit m-1 is set
 * when month m has 30 days, and bit 12 when the leap copy has.
 *
 * Vietnamese rules at UTC+7: a month begins on the day holding the new moon, month 11 holds the
 * winter solstice, and in a 13-month span between two months 11 the first month without a major
 * solar term is the leap one. New moons and solar longitudes follow Meeus's formulas. Solar
 * dates follow the calendar's own: Julian before 15 October 1582, astronomical year numbers.
 *
 * Usage: java tools/LunarYearTable.java src/main/resources/lyd
 */
public class LunarYearTable {
    static final double TIME_ZONE = 7.0;
    static final int FIRST_YEAR = -4000, LAST_YEAR = 9999;

    /** Julian day number of a date: Julian calendar up to 4 October 1582, Gregorian after. */
    static int julianDayNumber(int day, int month, int year) {
        if (year < 1582 || (year == 1582 && (month < 10 || (month == 10 && day <= 14)))) {
            return 367 * year - 7 * (year + 5001 + (month - 9) / 7) / 4 + 275 * month / 9 + day + 1729777;
        }
        return 367 * year - 7 * (year + (month + 9) / 12) / 4
                - 3 * ((year + (month - 9) / 7) / 100 + 1) / 4 + 275 * month / 9 + day + 1721029;
    }

    /** Julian date of the k-th new moon after 1 January 1900. */
    static double newMoon(int k) {
        double t = k / 1236.85, t2 = t * t, t3 = t2 * t, dr = Math.PI / 180;
        double jd = 2415020.75933 + 29.53058868 * k + 0.0001178 * t2 - 0.000000155 * t3
                + 0.00033 * StrictMath.sin((166.56 + 132.87 * t - 0.009173 * t2) * dr);
        double m = 359.2242 + 29.10535608 * k - 0.0000333 * t2 - 0.00000347 * t3;
        double mpr = 306.0253 + 385.81691806 * k + 0.0107306 * t2 + 0.00001236 * t3;
        double f = 21.2964 + 390.67050646 * k - 0.0016528 * t2 - 0.00000239 * t3;
        double c = (0.1734 - 0.000393 * t) * StrictMath.sin(m * dr) + 0.0021 * StrictMath.sin(2 * dr * m)
                - 0.4068 * StrictMath.sin(mpr * dr) + 0.0161 * StrictMath.sin(dr * 2 * mpr)
                - 0.0004 * StrictMath.sin(dr * 3 * mpr)
                + 0.0104 * StrictMath.sin(dr * 2 * f) - 0.0051 * StrictMath.sin(dr * (m + mpr))
                - 0.0074 * StrictMath.sin(dr * (m - mpr)) + 0.0004 * StrictMath.sin(dr * (2 * f + m))
                - 0.0004 * StrictMath.sin(dr * (2 * f - m)) - 0.0006 * StrictMath.sin(dr * (2 * f + mpr))
                + 0.0010 * StrictMath.sin(dr * (2 * f - mpr)) + 0.0005 * StrictMath.sin(dr * (2 * mpr + m));
        double deltaT = t < -11
                ? 0.001 + 0.000839 * t + 0.0002261 * t2 - 0.00000845 * t3 - 0.000000081 * t * t3
                : -0.000278 + 0.000265 * t + 0.000262 * t2;
        return jd + c - deltaT;
    }

    /** Day number of the k-th new moon, in local time. */
    static int newMoonDay(int k) {
        return (int)Math.floor(newMoon(k) + 0.5 + TIME_ZONE / 24);
    }

    /** The sun's apparent longitude in radians, [0, 2 pi), at a Julian date. */
    static double sunLongitude(double jd) {
        double t = (jd - 2451545.0) / 36525, t2 = t * t, dr = Math.PI / 180;
        double m = 357.52910 + 35999.05030 * t - 0.0001559 * t2 - 0.00000048 * t * t2;
        double l0 = 280.46645 + 36000.76983 * t + 0.0003032 * t2;
        double dl = (1.914600 - 0.004817 * t - 0.000014 * t2) * StrictMath.sin(dr * m)
                + (0.019993 - 0.000101 * t) * StrictMath.sin(dr * 2 * m) + 0.000290 * StrictMath.sin(dr * 3 * m);
        double l = (l0 + dl) * dr;
        return l - Math.PI * 2 * Math.floor(l / (Math.PI * 2));
    }

    /** The major solar term (0..11, 30 degrees each) at the start of a local day. */
    static int solarTerm(int dayNumber) {
        return (int)Math.floor(sunLongitude(dayNumber - 0.5 - TIME_ZONE / 24) / Math.PI * 6);
    }

    /** Lunation index k of the month 11 that holds the winter solstice of a solar year. */
    static int month11(int year) {
        int k = (int)Math.floor((julianDayNumber(31, 12, year) - 2415021) / 29.530588853);
        return solarTerm(newMoonDay(k)) >= 9 ? k - 1 : k;
    }

    public static void main(String[] args) throws IOException {
        int count = LAST_YEAR - FIRST_YEAR + 1;
        int[] records = new int[count];
        // Each span from one month 11 to the next fills the months 11 and 12 of the lunar year
        // it starts in and the months 1 to 10 of the next one.
        for (int year = FIRST_YEAR - 1; year <= LAST_YEAR; year++) {
            int start = month11(year), months = month11(year + 1) - start;
            int leap = -1;
            if (months == 13) {
                for (int i = 1; i < 13; i++) {
                    if (solarTerm(newMoonDay(start + i)) == solarTerm(newMoonDay(start + i + 1))) {
                        leap = i;
                        break;
                    }
                }
            }
            for (int i = 0; i < months; i++) {
                int number = (leap >= 0 && i >= leap) ? i + 10 : i + 11;
                number = number > 12 ? number - 12 : number;
                int lunarYear = number >= 11 && i < 4 ? year : year + 1;
                if (lunarYear < FIRST_YEAR || lunarYear > LAST_YEAR) {
                    continue;
                }
                int first = newMoonDay(start + i), length = newMoonDay(start + i + 1) - first;
                int bit = i == leap ? 12 : number - 1;
                int record = records[lunarYear - FIRST_YEAR];
                if (length == 30) {
                    record |= 1 << bit;
                }
                if (i == leap) {
                    record |= number << 13;
                }
                if (number == 1 && i != leap) {
                    record |= (first - julianDayNumber(1, 1, lunarYear)) << 17;
                }
                records[lunarYear - FIRST_YEAR] = record;
            }
        }
        byte[] data = new byte[count * 3];
        for (int i = 0; i < count; i++) {
            data[3 * i] = (byte)records[i];
            data[3 * i + 1] = (byte)(records[i] >> 8);
            data[3 * i + 2] = (byte)(records[i] >> 16);
        }
        FileOutputStream out = new FileOutputStream(args[0]);
        out.write(data);
        out.close();
    }
}
