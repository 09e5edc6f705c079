/*
 * Exact decimal arithmetic on a sign, a digit array and a count of decimal places. Public
 * operations align the places of both operands by shifting digits, work on bare magnitudes with
 * the schoolbook helpers at the bottom (addMag, subMag, mulMag, divMag, divSmall, shift), and
 * build the result through the private constructor, which turns results longer than MAX_DIGITS
 * into an overflow. Functions such as ln, exp, sin and atan run series helpers at scale plus GUARD
 * places, then round back to scale and drop trailing zeros. The static settings are shared by
 * every value and read at each call, while PI and E are computed once when the class loads.
 */
import java.io.ByteArrayOutputStream;

/**
 * An exact signed decimal with a count of decimal places. Values are immutable: every operation
 * returns a new object, except integerDivide, whose second argument receives the remainder. The
 * base (2, 8, 10, 16) only says how toString writes the value and how the text constructor reads
 * it; results take the left operand's base. Inexact results (divide, roots, powers, logarithms,
 * trigonometry) keep `scale` decimal places, rounded half up, with trailing zeros dropped.
 */
public final class CalcNumber {

    /** Integer word size in bits for bases 2, 8 and 16 (64, 32, 16 or 8). */
    public static int wordSize = 16;
    /** 0 rounds to precision places, 1 writes exactly precision places, 2 writes every place. */
    public static int precisionMode = 0;
    /**
     * Decimal places toString shows in precisionModes 0 and 1; setPrecision replaces it.
     */
    public static Integer precision = new Integer(10);
    /**
     * Places kept by divide, roots and the functions; setScale changes later calls but not PI and
     * E, which were already computed at load time.
     */
    private static int scale = 20;
    // Extra places carried inside the series so their rounding errors stay below scale.
    private static final int GUARD = 10;
    // Results with more digits than this are reported as an overflow.
    private static final int MAX_DIGITS = 1000;

    /**
     * Zero is the empty digit array with no places; the private constructor clears its sign.
     */
    public static final CalcNumber ZERO = new CalcNumber();
    /**
     * Seed for the series and for reciprocal and integerPower, which call toBase(base) on it so
     * the result carries the receiver's base.
     */
    private static final CalcNumber ONE = new CalcNumber(1);
    public static final CalcNumber MIN_PRECISION = new CalcNumber(1);
    public static final CalcNumber MAX_PRECISION = new CalcNumber(10);
    /**
     * Static fields initialise in textual order, so PI and E must stay below scale and ONE: moved
     * above them, scale would still read 0 and ONE would still be null when piAt and expAt run.
     */
    public static final CalcNumber PI = piAt(scale + GUARD).roundTo(scale).normalize();
    public static final CalcNumber E = expAt(ONE, scale + GUARD).roundTo(scale).normalize();

    /**
     * Never true when digits is empty, so zero has one form and 0 and -0 compare and print alike.
     */
    private boolean negative;
    /** Magnitude without the decimal point: decimal digits, least significant first, no high zeros. */
    private int[] digits;
    /**
     * Count of low digits that lie after the point: the value is digits × 10^-places, so digits
     * {5,2,1} with places 2 is 1.25.
     */
    private int places;
    /**
     * Affects only how the value is written and read as text; the digits are decimal in every
     * base.
     */
    private int base;

    public CalcNumber() {
        this(false, new int[0], 0, 10);
    }

    /**
     * Goes through the text parser, so a negative int arrives as a leading '-'.
     */
    public CalcNumber(int value) {
        this(String.valueOf(value), 10);
    }

    public CalcNumber(String text) {
        this(text, 10);
    }

    /**
     * Reads an optional '-', then digits of the base (A-F upper case), and in base 10 an optional
     * '.' and fraction. Anything else throws NumberFormatException.
     */
    public CalcNumber(String text, int base) {
        this.base = base;
        int length = text.length(), start = 0, point = -1;
        // Only one leading '-' is accepted; a '-' elsewhere is not a digit and throws below.
        if (length > 0 && text.charAt(0) == '-') {
            start = 1;
        }
        // Rejects both "" and a lone "-".
        if (start == length) {
            throw new NumberFormatException(text);
        }
        int[] value = new int[0];
        for (int i = start; i < length; i++) {
            char c = text.charAt(i);
            // Lower-case letters map to -1 and are rejected, as is any digit at or above the base.
            int digit = (c >= '0' && c <= '9') ? c - '0' : (c >= 'A' && c <= 'F') ? c - 'A' + 10 : -1;
            // Only the first '.' in base 10 is taken as the point; a second one falls through to
            // the digit check and throws.
            if (c == '.' && base == 10 && point < 0) {
                point = i;
                continue;
            }
            if (digit < 0 || digit >= base) {
                throw new NumberFormatException(text);
            }
            // Horner step value = value × base + digit, done in decimal digits: "FF" in base 16
            // gives 15, then 15 × 16 + 15 = 255.
            value = addSmall(mulSmall(value, base), digit);
        }
        // Places are the characters after the point: "12.50" gives point 2, length 5, places 2 and
        // digits 1250.
        places = point < 0 ? 0 : length - point - 1;
        digits = value;
        // "-0" reads as zero with no sign.
        negative = start == 1 && value.length > 0;
    }

    /** Reads the layout that writeTo writes, starting at offset. */
    public CalcNumber(byte[] data, int offset) {
        // The first header byte holds the sign in its top bit and the base in the low seven.
        negative = (data[offset] & 0x80) != 0;
        base = data[offset] & 0x7F;
        places = data[offset + 1] & 0xFF;
        int units = data[offset + 2];
        int[] value = new int[0];
        for (int i = 0, at = offset + 3; i < units; i++, at += 4) {
            // Each unit is a big-endian 32-bit integer.
            int unit = (data[at] & 0xFF) << 24 | (data[at + 1] & 0xFF) << 16
                    | (data[at + 2] & 0xFF) << 8 | (data[at + 3] & 0xFF);
            // Units come most significant first and each holds nine decimal digits, so each step
            // multiplies by 10^9 before adding.
            value = addSmall(mulSmall(value, 1000000000), unit);
        }
        digits = value;
    }

    private CalcNumber(boolean negative, int[] digits, int places, int base) {
        // Every arithmetic result is built here, so a digit count above MAX_DIGITS surfaces as
        // ArithmeticException("overflow").
        if (digits.length > MAX_DIGITS) {
            throw new ArithmeticException("overflow");
        }
        this.negative = negative && digits.length > 0;
        // The array is stored as given; toBase, copy, negate and abs hand the same array to the
        // new value.
        this.digits = digits;
        this.places = places;
        this.base = base;
    }

    //// Settings ////

    public static void setPrecision(int value) {
        precision = new Integer(value);
    }

    public static void setScale(int value) {
        scale = value;
    }

    //// Conversion ////

    public final CalcNumber toBase(int newBase) {
        // Same digits and places; only the display base changes.
        return new CalcNumber(negative, digits, places, newBase);
    }

    public final CalcNumber copy() {
        return new CalcNumber(negative, digits, places, base);
    }

    /**
     * Keeps the integer part, toward zero. In bases 2, 8 and 16 its magnitude is then cut to the
     * low wordSize bits, sign kept.
     */
    public final CalcNumber truncate() {
        // Dropping the low places digits truncates toward zero: -12.7 is digits {7,2,1} with
        // places 1, which become {2,1}, so -12.
        CalcNumber whole = new CalcNumber(negative, shift(digits, -places), 0, base);
        if (base == 10) {
            return whole;
        }
        // The magnitude is masked to the low wordSize bits and the sign put back afterwards: with
        // wordSize 8, 300 & 255 = 44 and -300 gives -44.
        CalcNumber cut = unsigned(mask(whole.abs().truncateToLong()), base);
        return negative ? cut.negate() : cut;
    }

    /** Drops trailing zeros of the fraction. */
    public final CalcNumber normalize() {
        int drop = 0;
        // Stops at the first non-zero digit and never passes the point: 2500.00 has digits
        // {0,0,0,0,5,2} and places 2, so only two zeros go and 2500 stays.
        while (drop < places && drop < digits.length && digits[drop] == 0) {
            drop++;
        }
        // Zero has no digits to count, so all its places are dropped.
        if (digits.length == 0) {
            drop = places;
        }
        return new CalcNumber(negative, shift(digits, -drop), places - drop, base);
    }

    /** Rounds half up to scale places. */
    public final CalcNumber round() {
        return roundTo(scale);
    }

    public final int intValue() {
        // Integer part only, toward zero: -12.7 gives -12.
        return (int)truncateToLong();
    }

    public final int compareTo(CalcNumber other) {
        // Signs decide first; zero is never negative, so no -0 case arises.
        if (negative != other.negative) {
            return negative ? -1 : 1;
        }
        // Both magnitudes are brought to the larger count of places: 1.50 against 1.5 becomes 150
        // against 150, so 0.
        int p = Math.max(places, other.places);
        int c = compareMag(shift(digits, p - places), shift(other.digits, p - other.places));
        return negative ? -c : c;
    }

    /**
     * A 3-byte header (sign and base, places, count of units) and then that many 4-byte units of
     * nine decimal digits each, most significant first.
     */
    public final void writeTo(ByteArrayOutputStream out) {
        // Number of nine-digit groups, rounded up; zero writes a header with 0 units.
        // ByteArrayOutputStream.write(int) keeps only the low eight bits of places and units.
        int units = (digits.length + 8) / 9;
        out.write((negative ? 0x80 : 0) | base);
        out.write(places);
        out.write(units);
        for (int u = units - 1; u >= 0; u--) {
            int unit = 0;
            // Group u covers digits u·9 to u·9+8, read from its high digit down: 1234567890125
            // gives units 1234 and 567890125, written in that order.
            for (int i = 8; i >= 0; i--) {
                int at = u * 9 + i;
                unit = unit * 10 + (at < digits.length ? digits[at] : 0);
            }
            // Big-endian, matching the byte constructor.
            out.write(unit >>> 24);
            out.write(unit >>> 16);
            out.write(unit >>> 8);
            out.write(unit);
        }
    }

    /**
     * Bases 2, 8 and 16 write the integer part only. Base 10 follows precisionMode: 0 rounds to
     * precision places and drops trailing zeros, 1 writes exactly precision places, 2 writes every
     * place the value holds.
     */
    public final String toString() {
        StringBuffer text = new StringBuffer();
        if (base != 10) {
            // The fraction is dropped, then repeated division by the base yields digits least
            // significant first; they are appended and reversed, so the '-' appended last comes
            // out in front.
            int[] value = shift(digits, -places);
            int[] remainder = new int[1];
            while (value.length > 0) {
                value = divSmall(value, base, remainder);
                text.append("0123456789ABCDEF".charAt(remainder[0]));
            }
            // A magnitude below 1 prints "0" with no sign: "-0.4" in base 16 is "0".
            if (text.length() == 0) {
                text.append('0');
            } else if (negative) {
                text.append('-');
            }
            return text.reverse().toString();
        }
        CalcNumber shown = this;
        int digitsPrecision = precision.intValue();
        if (precisionMode == 0) {
            // Mode 0: 1/3 held to 20 places becomes 0.3333333333.
            shown = roundTo(digitsPrecision).normalize();
        } else if (precisionMode == 1) {
            // roundTo only removes places; the shift then pads with zeros up to exactly precision
            // places: 0.25 has places 2, is shifted by 8 and prints 0.2500000000. Mode 2 leaves
            // the value as it is.
            shown = roundTo(digitsPrecision);
            shown = new CalcNumber(shown.negative, shift(shown.digits, digitsPrecision - shown.places),
                    digitsPrecision, 10);
        }
        int[] value = shown.digits;
        // At least places + 1 digits, so a value below 1 gets its leading zero: 0.25 writes "0",
        // ".", "2", "5".
        int count = Math.max(value.length, shown.places + 1);
        for (int i = count - 1; i >= 0; i--) {
            text.append((char)('0' + (i < value.length ? value[i] : 0)));
            // The point goes after digit index places, and never for a whole number.
            if (i == shown.places && i > 0) {
                text.append('.');
            }
        }
        // The sign comes from the rounded value, which has none once it rounds to zero:
        // "-0.000000000001" prints "0".
        if (shown.negative) {
            text.insert(0, '-');
        }
        return text.toString();
    }

    //// Arithmetic ////

    public final CalcNumber add(CalcNumber other) {
        // Aligns places by appending zeros to the operand with fewer; the result keeps the larger
        // count, so 0.1 + 0.2 is 0.3 with one place.
        int p = Math.max(places, other.places);
        int[] a = shift(digits, p - places), b = shift(other.digits, p - other.places);
        if (negative == other.negative) {
            return new CalcNumber(negative, addMag(a, b), p, base);
        }
        int c = compareMag(a, b);
        // Unlike signs subtract the smaller magnitude from the larger and take the larger's sign:
        // 1 + (-2.5) compares 10 with 25 and gives -1.5.
        return c >= 0 ? new CalcNumber(negative, subMag(a, b), p, base)
                : new CalcNumber(other.negative, subMag(b, a), p, base);
    }

    public final CalcNumber subtract(CalcNumber other) {
        return add(other.negate());
    }

    /** Exact, except that more than scale places are rounded to the places of the longer factor. */
    public final CalcNumber multiply(CalcNumber other) {
        CalcNumber product = times(other);
        // Products keep their exact places up to scale, or up to a factor's own places if more:
        // 100 × 25.00 stays 2500.00.
        int keep = Math.max(scale, Math.max(places, other.places));
        return product.places > keep ? product.roundTo(keep) : product;
    }

    public final CalcNumber divide(CalcNumber other) {
        // Rounds half up at scale places and then drops trailing zeros, so 1/4 is 0.25; a zero
        // divisor throws in quotient.
        return quotient(other, scale).normalize();
    }

    public final CalcNumber reciprocal() {
        // A zero receiver throws "division by zero" through divide.
        return ONE.toBase(base).divide(this);
    }

    /** Quotient truncated toward zero; remainder receives the remainder, with the dividend's sign. */
    public final CalcNumber integerDivide(CalcNumber divisor, CalcNumber remainder) {
        // After aligning to p places both magnitudes are integers whose quotient is the integer
        // part of the true quotient, and the remainder keeps p places: 5.5 mod 2 is 55 / 20 = 2
        // rest 15, so 1.5.
        int p = Math.max(places, divisor.places);
        int[][] parts = divMag(shift(digits, p - places), shift(divisor.digits, p - divisor.places));
        CalcNumber rest = new CalcNumber(negative, parts[1], p, base);
        // The caller's object is overwritten, so it must not be a shared constant such as ZERO.
        remainder.negative = rest.negative;
        remainder.digits = rest.digits;
        remainder.places = rest.places;
        remainder.base = rest.base;
        // The quotient is negative when the signs differ and is never -0: -7 / 3 gives -2 with
        // remainder -1.
        return new CalcNumber(negative != divisor.negative, parts[0], 0, base);
    }

    /** Remainder of the truncated division, with the dividend's sign: -7 mod 3 = -1. */
    public final CalcNumber mod(CalcNumber other) {
        CalcNumber remainder = new CalcNumber();
        integerDivide(other, remainder);
        return remainder;
    }

    /** Exact for whole exponents, otherwise e^(y ln x); a negative base needs a whole exponent. */
    public final CalcNumber power(CalcNumber exponent) {
        // Normalising first lets an exponent such as 2.0 take the exact whole-number path.
        CalcNumber y = exponent.normalize();
        if (y.places == 0) {
            // The exponent must fit intValue, so ten or more whole digits are refused.
            if (y.digits.length > 9) {
                throw new ArithmeticException("overflow");
            }
            CalcNumber result = integerPower(y.abs().intValue());
            // A negative exponent inverts the whole power: 2^-2 = 1 / 4 = 0.25, and 0^-1 throws
            // from reciprocal.
            return y.negative ? result.reciprocal() : result;
        }
        if (negative) {
            throw new ArithmeticException("negative base");
        }
        // Zero with a fractional exponent is 0, or a division by zero when the exponent is
        // negative.
        if (digits.length == 0) {
            if (y.negative) {
                throw new ArithmeticException("division by zero");
            }
            return ZERO.toBase(base);
        }
        return expOfLn(this, y, false);
    }

    /** The y-th root; a negative x needs an odd whole y. */
    public final CalcNumber root(CalcNumber y) {
        CalcNumber n = y.normalize();
        if (n.digits.length == 0) {
            throw new ArithmeticException("zeroth root");
        }
        // Odd only for a whole n whose lowest digit is odd.
        boolean odd = n.places == 0 && n.digits[0] % 2 == 1;
        if (negative && !odd) {
            throw new ArithmeticException("even root of a negative number");
        }
        if (digits.length == 0) {
            if (n.negative) {
                throw new ArithmeticException("division by zero");
            }
            return ZERO.toBase(base);
        }
        // An odd root of a negative works on |x| and negates: e^(ln 27 / 3) rounds to 3, so -27
        // root 3 gives -3.
        CalcNumber result = expOfLn(abs(), n, true);
        return negative ? result.negate() : result;
    }

    public final CalcNumber integerPower(int exponent) {
        // Square-and-multiply over the exponent's bits with exact products, so places add up; an
        // exponent of 0 or below returns 1. For 3: the result takes 2, the factor squares to 4,
        // then the result becomes 8.
        CalcNumber result = ONE.toBase(base), factor = this;
        for (int e = exponent; e > 0; e >>= 1) {
            if ((e & 1) != 0) {
                result = result.times(factor);
            }
            // The last squaring would never be used, so it is skipped.
            if (e > 1) {
                factor = factor.times(factor);
            }
        }
        return result;
    }

    public final CalcNumber sqrt() {
        // A negative receiver throws inside integerRoot.
        return integerRoot(2, scale);
    }

    public final CalcNumber cbrt() {
        return integerRoot(3, scale);
    }

    public final CalcNumber factorial() {
        CalcNumber n = normalize();
        if (n.negative || n.places != 0) {
            throw new ArithmeticException("factorial of a negative or fractional number");
        }
        // Five or more digits are refused early; smaller counts can still pass MAX_DIGITS, which
        // the loop checks on each product.
        if (n.digits.length > 4) {
            throw new ArithmeticException("overflow");
        }
        int count = n.intValue();
        // Starts at 1, so 0! and 1! are both 1.
        int[] product = new int[]{1};
        for (int i = 2; i <= count; i++) {
            product = mulSmall(product, i);
            if (product.length > MAX_DIGITS) {
                throw new ArithmeticException("overflow");
            }
        }
        return new CalcNumber(false, product, 0, base);
    }

    public final CalcNumber ln() {
        // Series values are built in base 10; toBase restores the receiver's base.
        return lnAt(this, scale + GUARD).roundTo(scale).normalize().toBase(base);
    }

    public final CalcNumber log() {
        int s = scale + GUARD;
        // log10 x = ln x / ln 10 at the working scale: 0.01 gives -2.
        return lnAt(this, s).quotient(lnAt(new CalcNumber(10), s), s)
                .roundTo(scale).normalize().toBase(base);
    }

    public final CalcNumber exp() {
        // Adds the whole digits of the result so its fraction still gets full places: e^10 gets 10
        // × 4343 / 10000 + 1 = 5 more.
        int s = scale + GUARD + wholeDigitsOfExp(this);
        return expAt(this, s).roundTo(scale).normalize().toBase(base);
    }

    public final CalcNumber sin() {
        // Adds the receiver's whole digits to the working scale, since reducing a large x by whole
        // turns of 2π uses up that many digits.
        int s = workingScale();
        return sinAt(this, s).roundTo(scale).normalize().toBase(base);
    }

    public final CalcNumber cos() {
        int s = workingScale();
        // cos x = sin(π/2 - x), with π halved exactly by exactHalf.
        return sinAt(piAt(s).exactHalf().subtract(this), s).roundTo(scale).normalize().toBase(base);
    }

    public final CalcNumber tan() {
        // Sine and cosine come from the same series at the same scale before dividing.
        int s = workingScale() + GUARD;
        CalcNumber cosine = sinAt(piAt(s).exactHalf().subtract(this), s);
        return sinAt(this, s).quotient(cosine, s).roundTo(scale).normalize().toBase(base);
    }

    public final CalcNumber asin() {
        return asinAt(scale + GUARD).roundTo(scale).normalize().toBase(base);
    }

    public final CalcNumber acos() {
        int s = scale + GUARD;
        // acos x = π/2 - asin x, at the working scale.
        return piAt(s).exactHalf().subtract(asinAt(s)).roundTo(scale).normalize().toBase(base);
    }

    public final CalcNumber atan() {
        return atanAt(this, scale + GUARD).roundTo(scale).normalize().toBase(base);
    }

    //// Bitwise, on the integer part as a wordSize-bit two's complement pattern ////

    public final CalcNumber and(CalcNumber other) {
        // The long's two's complement bits are combined, masked to wordSize and written as an
        // unsigned value: at 16 bits, -1 and 255 gives 255, and -1 or 0 gives 65535.
        return unsigned(mask(truncateToLong() & other.truncateToLong()), base);
    }

    public final CalcNumber or(CalcNumber other) {
        return unsigned(mask(truncateToLong() | other.truncateToLong()), base);
    }

    public final CalcNumber xor(CalcNumber other) {
        return unsigned(mask(truncateToLong() ^ other.truncateToLong()), base);
    }

    public final CalcNumber not() {
        // At wordSize 8, ~5 keeps the low eight bits 11111010, which is 250.
        return unsigned(mask(~truncateToLong()), base);
    }

    /** Shifts digits in the number's own base: base 16, 1F shl 1 = 1F0. */
    public final CalcNumber shiftLeft(int count) {
        if (count < 0) {
            return shiftRight(-count);
        }
        // Multiplies exactly by base^count and keeps the receiver's base: 1F (31) × 16 = 496,
        // written 1F0.
        return times(new CalcNumber(base).toBase(10).integerPower(count));
    }

    /** Divides by base^count and keeps the integer part. */
    public final CalcNumber shiftRight(int count) {
        if (count < 0) {
            return shiftLeft(-count);
        }
        // Integer quotient by base^count, with the remainder thrown away: 123.9 shifted right by 1
        // in base 10 gives 12.
        return integerDivide(new CalcNumber(base).integerPower(count), new CalcNumber());
    }

    //// Helpers on values ////

    private CalcNumber negate() {
        return new CalcNumber(!negative, digits, places, base);
    }

    private CalcNumber abs() {
        return new CalcNumber(false, digits, places, base);
    }

    private CalcNumber exactHalf() {
        // x/2 = 5x/10, so the digits are multiplied by 5 and gain one place with no rounding: 1.5
        // becomes 0.75.
        return new CalcNumber(negative, mulSmall(digits, 5), places + 1, base);
    }

    private boolean isZero() {
        return digits.length == 0;
    }

    private CalcNumber times(CalcNumber other) {
        // Exact product: magnitudes multiply and places add.
        return new CalcNumber(negative != other.negative, mulMag(digits, other.digits),
                places + other.places, base);
    }

    /** Rounds half up to at most target places. */
    private CalcNumber roundTo(int target) {
        // Never adds places.
        if (places <= target) {
            return this;
        }
        // Keeps target + 1 places, then rounds the last one off; rounding works on the magnitude,
        // so a tie moves away from zero: 0.666666 to 5 places gives 0.66667, and -2.5 to 0 places
        // gives -3.
        int[] value = shift(digits, target - places + 1);
        value = roundOffLastDigit(value);
        return new CalcNumber(negative, value, target, base);
    }

    /** this / other rounded half up to target places. */
    private CalcNumber quotient(CalcNumber other, int target) {
        if (other.isZero()) {
            throw new ArithmeticException("division by zero");
        }
        // The value is digits·10^-places, so the wanted integer is a·10^e / b with e = target +
        // other.places - places + 1, one digit more than target. A negative e shifts the
        // denominator instead. For 2/3 at 5 places, e = 6: 2000000 / 3 = 666666, which rounds to
        // 0.66667.
        int e = target + other.places - places + 1;
        int[] numerator = shift(digits, Math.max(e, 0));
        int[] denominator = shift(other.digits, Math.max(-e, 0));
        int[] value = divMag(numerator, denominator)[0];
        value = roundOffLastDigit(value);
        return new CalcNumber(negative != other.negative, value, target, base);
    }

    /** this / divisor, truncated at target places or more. */
    private CalcNumber divideSmall(int divisor, int target) {
        // Truncates rather than rounds and keeps at least target places; the series absorb this
        // error in their extra places.
        int shown = Math.max(places, target);
        return new CalcNumber(negative, divSmall(shift(digits, shown - places), divisor, new int[1]),
                shown, base);
    }

    private CalcNumber multiplyAt(CalcNumber other, int target) {
        return times(other).roundTo(target);
    }

    private int workingScale() {
        // Adds the count of whole digits to scale plus GUARD.
        return scale + GUARD + Math.max(0, digits.length - places);
    }

    private long truncateToLong() {
        long value = 0;
        // Reads the whole digits only, most significant first.
        for (int i = digits.length - 1; i >= places; i--) {
            value = value * 10 + digits[i];
        }
        return negative ? -value : value;
    }

    private static long mask(long value) {
        // Below 64 bits only the low wordSize bits remain, so the result is never negative.
        return wordSize >= 64 ? value : value & ((1L << wordSize) - 1);
    }

    private static CalcNumber unsigned(long value, int base) {
        String text;
        if (value >= 0) {
            text = Long.toString(value);
        } else {
            // A negative long here is an unsigned value of 2^63 or more. (value >>> 1) / 5 is the
            // unsigned value divided by 10, and value - tens × 10 is its last digit. For -1: tens
            // = 1844674407370955161, tens × 10 wraps to -6, and -1 - (-6) = 5, giving
            // 18446744073709551615.
            long tens = (value >>> 1) / 5;
            text = Long.toString(tens) + (value - tens * 10);
        }
        return new CalcNumber(text).toBase(base);
    }

    /** The n-th root, floored at s + 1 places by Newton's method, then rounded to s places. */
    private CalcNumber integerRoot(int n, int s) {
        if (negative && n % 2 == 0) {
            throw new ArithmeticException("square root of a negative number");
        }
        // R = x·10^(n·target) as an integer, so the floored n-th root of R is x^(1/n)·10^target
        // floored. For √2 at s = 20: target 21 and R = 2·10^42.
        int target = Math.max(s + 1, (places + n - 1) / n);
        int[] radicand = shift(digits, n * target - places);
        int[] root = new int[0];
        if (radicand.length > 0) {
            // 10^ceil(len/n) is at least the true root, so integer Newton steps ((n-1)g +
            // R/g^(n-1))/n only decrease. The first step that fails to decrease leaves the floored
            // root in guess.
            int[] guess = shift(new int[]{1}, (radicand.length + n - 1) / n);
            while (true) {
                int[] power = new int[]{1};
                for (int i = 1; i < n; i++) {
                    power = mulMag(power, guess);
                }
                int[] next = divSmall(addMag(mulSmall(guess, n - 1), divMag(radicand, power)[0]), n,
                        new int[1]);
                if (compareMag(next, guess) >= 0) {
                    break;
                }
                guess = next;
            }
            root = guess;
        }
        // Puts the sign back, rounds to s places and drops zeros: √16 comes out as exactly 4.
        return new CalcNumber(negative, root, target, base).roundTo(s).normalize();
    }

    /** e^(y ln x), or e^(ln x / y) when divide is set; x must be positive. */
    private CalcNumber expOfLn(CalcNumber x, CalcNumber y, boolean divide) {
        int s = scale + GUARD;
        // The logarithm's error is magnified by the size of the result, hence the second pass
        // below.
        CalcNumber exponent = lnTimes(x, y, divide, s);
        int wholeDigits = wholeDigitsOfExp(exponent);
        if (wholeDigits > 1) {
            // A large result needs as many more places as it has whole digits.
            s += wholeDigits + GUARD;
            exponent = lnTimes(x, y, divide, s);
        }
        return expAt(exponent, s).roundTo(scale).normalize().toBase(base);
    }

    private static CalcNumber lnTimes(CalcNumber x, CalcNumber y, boolean divide, int s) {
        CalcNumber logarithm = lnAt(x, s);
        return divide ? logarithm.quotient(y, s) : logarithm.multiplyAt(y, s);
    }

    /** About how many whole digits e^x has (x log10 e + 1); past e^2300 is an overflow. */
    private static int wholeDigitsOfExp(CalcNumber x) {
        if (x.compareTo(new CalcNumber(2300)) > 0) {
            throw new ArithmeticException("overflow");
        }
        // 4343/10000 approximates log10 e; a negative x gives 0 because e^x is below 1. At the
        // limit, 2300 × 4343 / 10000 + 1 = 999.
        return x.negative ? 0 : x.intValue() * 4343 / 10000 + 1;
    }

    private CalcNumber asinAt(int s) {
        if (abs().compareTo(ONE) > 0) {
            throw new ArithmeticException("outside [-1, 1]");
        }
        // ±1 map straight to ±π/2, since the formula below would divide by a zero cosine.
        if (abs().compareTo(ONE) == 0) {
            CalcNumber half = piAt(s).exactHalf();
            return negative ? half.negate() : half;
        }
        // asin x = atan(x / √(1 - x²)), with x² exact.
        CalcNumber cosine = ONE.subtract(times(this)).integerRoot(2, s);
        return atanAt(quotient(cosine, s), s);
    }

    //// Series at a given number of places ////

    /** pi by Machin's formula: 16 atan(1/5) - 4 atan(1/239). */
    private static CalcNumber piAt(int s) {
        return arctanInverse(5, s).times(new CalcNumber(16))
                .subtract(arctanInverse(239, s).times(new CalcNumber(4))).roundTo(s);
    }

    /** atan(1/n) by its series. */
    private static CalcNumber arctanInverse(int n, int s) {
        // power starts at 1/n, and each step divides it by n², giving 1/n^(2k+1). Each term
        // divides that by 2k + 1 with alternating signs, and the loop ends when power truncates to
        // zero at s places.
        CalcNumber power = ONE.quotient(new CalcNumber(n), s + 2), sum = power;
        long square = (long)n * n;
        for (int k = 1; !power.isZero(); k++) {
            power = power.divideSmall((int)square, s);
            CalcNumber term = power.divideSmall(2 * k + 1, s);
            sum = (k % 2 == 1) ? sum.subtract(term) : sum.add(term);
        }
        return sum;
    }

    private static CalcNumber atanAt(CalcNumber x, int s) {
        s += 2;
        // For |x| > 1, atan x = ±π/2 - atan(1/x): -10 gives -π/2 - atan(-0.1) = -1.4711….
        if (x.abs().compareTo(ONE) > 0) {
            CalcNumber half = piAt(s).exactHalf();
            CalcNumber rest = atanAt(ONE.quotient(x, s), s);
            return (x.negative ? half.negate() : half).subtract(rest);
        }
        // atan(x) = 2 atan(x / (1 + sqrt(1 + x^2))), twice, brings |x| under 0.2.
        CalcNumber y = x.toBase(10);
        for (int i = 0; i < 2; i++) {
            // Each pass roughly halves y; the two halvings are undone by the × 4 at the end.
            y = y.quotient(ONE.add(ONE.add(y.times(y)).integerRoot(2, s)), s);
        }
        // Taylor series x - x³/3 + x⁵/5 …, run until the power rounds to zero.
        CalcNumber square = y.multiplyAt(y, s), power = y, sum = y;
        for (int k = 1; !power.isZero(); k++) {
            power = power.multiplyAt(square, s);
            CalcNumber term = power.divideSmall(2 * k + 1, s);
            sum = (k % 2 == 1) ? sum.subtract(term) : sum.add(term);
        }
        return sum.times(new CalcNumber(4));
    }

    /** ln x = ln m + k ln 2 + j ln 10, with m in [1, 2). */
    private static CalcNumber lnAt(CalcNumber x, int s) {
        if (x.negative || x.isZero()) {
            throw new ArithmeticException("logarithm of a non-positive number");
        }
        s += 2;
        // The leading digit's place, so x = m·10^tens: 0.01 has digits {1} and places 2, so tens =
        // -2 and m = 1.
        int tens = x.digits.length - x.places - 1;
        // Same digits, with all but the leading one taken as fraction, so m lies in [1, 10).
        CalcNumber m = new CalcNumber(false, x.digits, x.digits.length - 1, 10);
        int twos = 0;
        CalcNumber two = new CalcNumber(2);
        // At most three halvings bring m into [1, 2): 5 → 2.5 → 1.25 with twos = 2.
        while (m.compareTo(two) >= 0) {
            m = m.exactHalf();
            twos++;
        }
        CalcNumber ln2 = atanhSeries(new CalcNumber(2), s);
        // 10 = 1.25 × 2³, so ln 10 = ln 1.25 + 3 ln 2.
        CalcNumber ln10 = atanhSeries(new CalcNumber("1.25"), s).add(ln2.times(new CalcNumber(3)));
        return atanhSeries(m, s).add(ln2.times(new CalcNumber(twos)))
                .add(ln10.times(new CalcNumber(tens)));
    }

    /** ln m = 2 atanh((m - 1) / (m + 1)). */
    private static CalcNumber atanhSeries(CalcNumber m, int s) {
        // For m in [1, 2), z lies in [0, 1/3), so the odd-power series converges quickly.
        CalcNumber z = m.subtract(ONE).quotient(m.add(ONE), s);
        CalcNumber square = z.multiplyAt(z, s), power = z, sum = z;
        for (int k = 1; !power.isZero(); k++) {
            power = power.multiplyAt(square, s);
            sum = sum.add(power.divideSmall(2 * k + 1, s));
        }
        return sum.times(new CalcNumber(2));
    }

    /** e^x = (e^(x / 2^k))^(2^k) with |x / 2^k| below 1/2. */
    private static CalcNumber expAt(CalcNumber x, int s) {
        int halvings = 0;
        CalcNumber half = new CalcNumber("0.5");
        // Halving is exact, but each later squaring doubles the relative error, so one place is
        // added per halving. For 10: five halvings to 0.3125, then five squarings.
        s += 4;
        CalcNumber y = x.toBase(10);
        while (y.abs().compareTo(half) > 0) {
            y = y.exactHalf();
            halvings++;
        }
        s += halvings;
        CalcNumber term = ONE, sum = ONE;
        // term = previous term × y / k gives y^k / k!; a negative y alternates the signs by
        // itself.
        for (int k = 1; !term.isZero(); k++) {
            term = term.multiplyAt(y, s).divideSmall(k, s);
            sum = sum.add(term);
        }
        for (int i = 0; i < halvings; i++) {
            sum = sum.multiplyAt(sum, s);
        }
        return sum;
    }

    /** sin x by its series after reducing x into [-pi, pi]. */
    private static CalcNumber sinAt(CalcNumber x, int s) {
        s += 2;
        CalcNumber twoPi = piAt(s).times(new CalcNumber(2));
        // quotient to 0 places rounds x / 2π to the nearest whole turn, so y lies within [-π, π].
        // For 100: 100 / 6.283… = 15.9, which rounds to 16, so y ≈ -0.531.
        CalcNumber turns = x.toBase(10).quotient(twoPi, 0);
        CalcNumber y = x.toBase(10).subtract(turns.times(twoPi)).roundTo(s);
        CalcNumber square = y.multiplyAt(y, s), term = y, sum = y;
        for (int k = 1; !term.isZero(); k++) {
            // Each term is the previous one times y² / ((2k)(2k+1)).
            term = term.multiplyAt(square, s).divideSmall(2 * k, s).divideSmall(2 * k + 1, s);
            sum = (k % 2 == 1) ? sum.subtract(term) : sum.add(term);
        }
        return sum;
    }

    //// Magnitudes: decimal digits, least significant first, no high zeros ////

    private static int[] trim(int[] value, int length) {
        // Looks only at the first length entries and returns the same array when nothing is cut.
        while (length > 0 && value[length - 1] == 0) {
            length--;
        }
        if (length == value.length) {
            return value;
        }
        int[] result = new int[length];
        System.arraycopy(value, 0, result, 0, length);
        return result;
    }

    private static int compareMag(int[] a, int[] b) {
        // Without high zeros, the longer magnitude is the larger one.
        if (a.length != b.length) {
            return a.length < b.length ? -1 : 1;
        }
        for (int i = a.length - 1; i >= 0; i--) {
            if (a[i] != b[i]) {
                return a[i] < b[i] ? -1 : 1;
            }
        }
        return 0;
    }

    private static int[] addMag(int[] a, int[] b) {
        // One spare digit holds the final carry.
        int[] result = new int[Math.max(a.length, b.length) + 1];
        int carry = 0;
        for (int i = 0; i < result.length; i++) {
            int sum = carry + (i < a.length ? a[i] : 0) + (i < b.length ? b[i] : 0);
            result[i] = sum % 10;
            carry = sum / 10;
        }
        return trim(result, result.length);
    }

    /** a - b, where a >= b. */
    private static int[] subMag(int[] a, int[] b) {
        int[] result = new int[a.length];
        int borrow = 0;
        for (int i = 0; i < a.length; i++) {
            // Needs a ≥ b so no borrow is left after the top digit.
            int difference = a[i] - borrow - (i < b.length ? b[i] : 0);
            borrow = difference < 0 ? 1 : 0;
            result[i] = difference + borrow * 10;
        }
        return trim(result, result.length);
    }

    private static int[] mulMag(int[] a, int[] b) {
        if (a.length == 0 || b.length == 0) {
            return new int[0];
        }
        int[] result = new int[a.length + b.length];
        for (int i = 0; i < a.length; i++) {
            int carry = 0;
            for (int j = 0; j < b.length; j++) {
                // At most 9 + 81 + 9, so each position fits easily in an int.
                int sum = result[i + j] + a[i] * b[j] + carry;
                result[i + j] = sum % 10;
                carry = sum / 10;
            }
            // Carries never pass a.length + b.length digits, the most a product can have.
            for (int k = i + b.length; carry > 0; k++) {
                int sum = result[k] + carry;
                result[k] = sum % 10;
                carry = sum / 10;
            }
        }
        return trim(result, result.length);
    }

    private static int[] mulSmall(int[] a, int factor) {
        // Eleven spare digits hold the carry of any int factor, such as the 10^9 step of the byte
        // constructor; products are taken in long.
        int[] result = new int[a.length + 11];
        long carry = 0;
        for (int i = 0; i < result.length; i++) {
            long sum = carry + (i < a.length ? (long)a[i] * factor : 0);
            result[i] = (int)(sum % 10);
            carry = sum / 10;
        }
        return trim(result, result.length);
    }

    private static int[] addSmall(int[] a, int value) {
        // Eleven spare digits hold any int added, carried digit by digit.
        int[] result = new int[a.length + 11];
        long carry = value;
        for (int i = 0; i < result.length; i++) {
            long sum = carry + (i < a.length ? a[i] : 0);
            result[i] = (int)(sum % 10);
            carry = sum / 10;
        }
        return trim(result, result.length);
    }

    /** a / divisor, truncated; remainder[0] receives the remainder. */
    private static int[] divSmall(int[] a, int divisor, int[] remainder) {
        int[] result = new int[a.length];
        long rest = 0;
        for (int i = a.length - 1; i >= 0; i--) {
            // Long division from the top digit; rest stays below the divisor, so rest × 10 + 9
            // fits a long.
            rest = rest * 10 + a[i];
            result[i] = (int)(rest / divisor);
            rest %= divisor;
        }
        remainder[0] = (int)rest;
        return trim(result, result.length);
    }

    /** Drops the last digit, rounding half up. */
    private static int[] roundOffLastDigit(int[] a) {
        // Adds 5, then drops the digit: 666666 becomes 666671, then 66667.
        return divSmall(addSmall(a, 5), 10, new int[1]);
    }

    /** a * 10^count; a negative count drops digits. */
    private static int[] shift(int[] a, int count) {
        if (a.length == 0 || count == 0) {
            return a;
        }
        if (count < 0) {
            // A negative count drops the lowest -count digits, and nothing is left when it covers
            // them all.
            return trim(a.length + count <= 0 ? new int[0] : copyFrom(a, -count), Math.max(a.length + count, 0));
        }
        int[] result = new int[a.length + count];
        System.arraycopy(a, 0, result, count, a.length);
        return result;
    }

    private static int[] copyFrom(int[] a, int start) {
        int[] result = new int[a.length - start];
        System.arraycopy(a, start, result, 0, result.length);
        return result;
    }

    /** {a / b, a % b} by long division. */
    private static int[][] divMag(int[] a, int[] b) {
        if (b.length == 0) {
            throw new ArithmeticException("division by zero");
        }
        int[] quotient = new int[a.length];
        int[] rest = new int[0];
        for (int i = a.length - 1; i >= 0; i--) {
            rest = addSmall(shift(rest, 1), a[i]);
            int digit = 0;
            // rest is below 10 × b at each step, so at most nine subtractions give the quotient
            // digit.
            while (compareMag(rest, b) >= 0) {
                rest = subMag(rest, b);
                digit++;
            }
            quotient[i] = digit;
        }
        // rest needs no trim because addSmall and subMag already trim their results.
        return new int[][]{trim(quotient, quotient.length), rest};
    }
}
