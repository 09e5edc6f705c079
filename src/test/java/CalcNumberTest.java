/*
 * JUnit 4 tests pin down how CalcNumber behaves: text in each base and precision mode, exact
 * arithmetic and rounding at the scale, word-sized bit operations and shifts, function values at
 * the default scale, the undefined cases that throw ArithmeticException, and the writeTo byte
 * layout. Tests change CalcNumber's shared static settings freely, and restoreDefaults puts them
 * back after each test so no test depends on another's order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;

import org.junit.After;
import org.junit.Test;

/** The rules of CalcNumber that the calculator, the converters and the saved state rest on. */
public class CalcNumberTest {

    /**
     * Shorthand for a base 10 value read from text.
     */
    static CalcNumber n(String text) {
        return new CalcNumber(text);
    }

    @After
    public void restoreDefaults() {
        CalcNumber.precisionMode = 0;
        CalcNumber.setPrecision(10);
        CalcNumber.setScale(20);
        CalcNumber.wordSize = 16;
    }

    @Test
    public void textInEachBaseAndPrecisionModes() {
        assertEquals("FF", new CalcNumber(255).toBase(16).toString());
        assertEquals("11111111", new CalcNumber("FF", 16).toBase(2).toString());
        assertEquals("-377", new CalcNumber("-11111111", 2).toBase(8).toString());
        // The fraction survives the base round trip and only truncate drops it.
        assertEquals("12", n("12.9").toBase(16).toBase(10).truncate().toString());
        // Rounds to zero at 10 places, and the sign goes with it.
        assertEquals("0", n("-0.000000000001").toString());
        // Base 16 shows only the integer part, and a zero part shows no sign.
        assertEquals("0", n("-0.4").toBase(16).toString());
        // "12a" fails on its lower-case letter, "1,000" on its comma.
        for (String bad : new String[]{"", "-", "1.2.3", "12a", "1,000"}) {
            try {
                new CalcNumber(bad);
                fail(bad);
            } catch (NumberFormatException expected) {
            }
        }
        try {
            // The digit 2 is not valid in base 2.
            new CalcNumber("2", 2);
            fail();
        } catch (NumberFormatException expected) {
        }
        // Holds 20 places; what is shown depends on precisionMode.
        CalcNumber third = new CalcNumber(1).divide(new CalcNumber(3));
        assertEquals("0.3333333333", third.toString());
        assertEquals("0.25", n("1").divide(n("4")).toString());
        assertEquals("2", n("2").toString());
        CalcNumber.precisionMode = 1;
        assertEquals("0.2500000000", n("0.25").toString());
        // Mode 1 rounds half up on the magnitude, then pads to 10 places.
        assertEquals("-0.6666666667", n("-2").divide(n("3")).toString());
        CalcNumber.precisionMode = 2;
        assertEquals("0.33333333333333333333", third.toString());
    }

    @Test
    public void arithmeticIsExactAndRoundsAtTheScale() {
        assertEquals("0.3", n("0.1").add(n("0.2")).toString());
        assertEquals("-1.5", n("1").subtract(n("2.5")).toString());
        CalcNumber.precisionMode = 2;
        assertEquals("2500.00", new CalcNumber(100).multiply(n("25.00")).toString());
        assertEquals("2500", new CalcNumber(100).multiply(n("25.00")).normalize().toString());
        // With scale 5, divide keeps five places.
        CalcNumber.setScale(5);
        assertEquals("0.66667", n("2").divide(n("3")).round().toString());
        assertEquals("-0.66667", n("-2").divide(n("3")).toString());
        CalcNumber.setScale(20);
        // The truncated remainder keeps the dividend's sign.
        assertEquals("-1", n("-7").mod(n("3")).toString());
        assertEquals("1.5", n("5.5").mod(n("2")).toString());
        CalcNumber remainder = new CalcNumber();
        assertEquals("-2", n("-7").integerDivide(n("3"), remainder).toString());
        assertEquals("-1", remainder.toString());
        assertEquals("1024", n("2").power(n("10")).toString());
        assertEquals("0.25", n("2").power(n("-2")).toString());
        assertEquals("-8", n("-2").power(n("3")).toString());
        // √2 at 20 places ends in a zero, which normalize drops, leaving 19.
        assertEquals("1.4142135623730950488", n("2").power(n("0.5")).toString());
        assertEquals("3", n("27").root(n("3")).toString());
        assertEquals("-3", n("-27").root(n("3")).toString());
        assertEquals("8", n("2").integerPower(3).toString());
        assertEquals("2432902008176640000", n("20").factorial().toString());
        assertEquals("1", n("0").factorial().toString());
        assertEquals(1, n("2").compareTo(n("1.99")));
        assertEquals(-1, n("-2").compareTo(n("1")));
        assertEquals(0, n("1.50").compareTo(n("1.5")));
        assertEquals(-12, n("-12.7").intValue());
        assertEquals("0", CalcNumber.ZERO.toString());
        // Results take the left operand's base.
        assertEquals("1F", new CalcNumber(30).toBase(16).add(n("1")).toString());
    }

    @Test
    public void wordsBitsAndShifts() {
        assertEquals("-12", n("-12.7").truncate().toString());
        CalcNumber.wordSize = 8;
        // 300 & 0xFF = 44.
        assertEquals("44", new CalcNumber(300).toBase(16).truncate().toBase(10).toString());
        assertEquals("-44", new CalcNumber(-300).toBase(2).truncate().toBase(10).toString());
        assertEquals("250", n("5").not().toString());
        CalcNumber.wordSize = 16;
        assertEquals("8", n("12").and(n("10")).toString());
        assertEquals("14", n("12").or(n("10")).toString());
        assertEquals("6", n("12").xor(n("10")).toString());
        // -1 is all ones, so masking leaves 255 and 65535.
        assertEquals("255", n("-1").and(n("255")).toString());
        assertEquals("65535", n("-1").or(n("0")).toString());
        CalcNumber.wordSize = 64;
        // All 64 bits set is printed through unsigned's split of the last digit.
        assertEquals("18446744073709551615", n("0").not().toString());
        assertEquals("10100", new CalcNumber("101", 2).shiftLeft(2).toString());
        assertEquals("1F0", new CalcNumber("1F", 16).shiftLeft(1).toString());
        assertEquals("70", n("7").shiftLeft(1).toString());
        // Drops the fraction and divides by 10.
        assertEquals("12", n("123.9").shiftRight(1).toString());
        assertEquals("1", new CalcNumber("1F", 16).shiftRight(1).toString());
    }

    @Test
    public void functionsToTheWorkingScale() {
        CalcNumber.precisionMode = 2;
        // PI and E were computed when the class loaded, at scale 20.
        assertEquals("3.14159265358979323846", CalcNumber.PI.toString());
        assertEquals("2.71828182845904523536", CalcNumber.E.toString());
        assertEquals("1.4142135623730950488", n("2").sqrt().toString());
        assertEquals("4", n("16").sqrt().toString());
        assertEquals("-3", n("-27").cbrt().toString());
        assertEquals("0.25", n("4").reciprocal().toString());
        assertEquals("0.69314718055994530942", n("2").ln().toString());
        assertEquals("-2", n("0.01").log().toString());
        // e^10 rounded to 20 places ends in a zero, which is dropped.
        assertEquals("22026.4657948067165169579", n("10").exp().toString());
        assertEquals("0.3678794411714423216", n("-1").exp().toString());
        assertEquals("0.84147098480789650665", n("1").sin().toString());
        assertEquals("0.5403023058681397174", n("1").cos().toString());
        assertEquals("1.55740772465490223051", n("1").tan().toString());
        // Exercises the reduction of 100 by whole turns of 2π.
        assertEquals("-0.50636564110975879366", n("100").sin().toString());
        assertEquals("0.52359877559829887308", n("0.5").asin().toString());
        assertEquals("1.04719755119659774615", n("0.5").acos().toString());
        assertEquals("-1.57079632679489661923", n("-1").asin().toString());
        assertEquals("0.78539816339744830962", n("1").atan().toString());
        // Takes the |x| > 1 branch of atanAt.
        assertEquals("-1.47112767430373459185", n("-10").atan().toString());
    }

    interface Operation {
        CalcNumber run();
    }

    /**
     * Catches only ArithmeticException; any other exception, or none, fails the test.
     */
    static void assertFails(Operation operation) {
        try {
            operation.run();
            fail();
        } catch (ArithmeticException expected) {
        }
    }

    @Test
    public void undefinedOperationsThrow() {
        assertFails(() -> n("1").divide(CalcNumber.ZERO));
        assertFails(() -> CalcNumber.ZERO.reciprocal());
        assertFails(() -> n("1").mod(n("0")));
        assertFails(() -> n("1").integerDivide(n("0"), new CalcNumber()));
        assertFails(() -> n("-4").sqrt());
        assertFails(() -> n("-16").root(n("4")));
        assertFails(() -> n("8").root(n("0")));
        assertFails(() -> n("0").ln());
        assertFails(() -> n("-1").log());
        assertFails(() -> n("1.1").asin());
        assertFails(() -> n("-2").acos());
        assertFails(() -> n("-1").factorial());
        assertFails(() -> n("2.5").factorial());
        assertFails(() -> n("-8").power(n("0.5")));
        assertFails(() -> n("0").power(n("-1")));
        // 10000 is past the 2300 limit of wholeDigitsOfExp.
        assertFails(() -> n("10000").exp());
        // The failed calls leave the shared ZERO unchanged.
        assertEquals("0", CalcNumber.ZERO.toString());
    }

    @Test
    public void writeToAndReadBack() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A leading byte makes the reads start at offset 1 rather than 0.
        out.write(7);
        CalcNumber[] values = {n("-1234567890.125"), CalcNumber.ZERO, new CalcNumber("FF", 16)};
        for (CalcNumber value : values) {
            value.writeTo(out);
        }
        byte[] data = out.toByteArray();
        // The third header byte counts the 4-byte units that follow, as loadState steps.
        int offset = 1;
        for (CalcNumber value : values) {
            CalcNumber read = new CalcNumber(data, offset);
            assertEquals(value.toString(), read.toString());
            assertEquals(0, value.compareTo(read));
            // Each value takes 3 header bytes plus 4 per unit: the first value's 13 digits make 2
            // units, so 11 bytes.
            offset += 3 + (data[offset + 2] << 2);
        }
        // The steps must use up the buffer exactly.
        assertEquals(data.length, offset);
    }
}
