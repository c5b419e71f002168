/*
 * Stand-in for the JDBC driver's interval value. The qualifier is the one IfxTypes.qualifier
 * gives: (start << 4) | end, fields year 0, month 2, day 4, hour 6, minute 8, second 10,
 * fraction(n) 10 + n. A year/month interval counts months, a day/time one nanoseconds.
 * Text form (also the byte form, in ASCII): "[-]Y-MM" for year to month, "[-]D HH:MM:SS.FFF" for
 * day to fraction(3), and so on: the first field unbounded, the others two digits.
 */
package com.informix.lang;

import java.sql.SQLException;

public class Interval
{
    private static final int[] CODES = { 0, 2, 4, 6, 8, 10 };
    private static final long[] UNITS = { 12, 1, 86400000000000L, 3600000000000L, 60000000000L,
        1000000000L };

    private long value;
    private final short qual;

    Interval(String text, short qual) throws SQLException
    {
        this.qual = qual;
        int s = (qual >> 4) & 0xf, e = qual & 0xf, k = 0;
        String t = text.trim();
        boolean neg = t.startsWith("-");
        String[] tok = (neg ? t.substring(1).trim() : t).split("[-: .]+");
        try
        {
            for (int f = 0; f < 6; f++)
                if (CODES[f] >= s && CODES[f] <= e)
                    value += Long.parseLong(tok[k++]) * UNITS[f];
            if (e > 10 && k < tok.length)
                value += Long.parseLong((tok[k++] + "00000000").substring(0, 9));
            if (k != tok.length)
                throw new NumberFormatException();
        }
        catch (RuntimeException x)
        {
            throw new SQLException("Invalid interval value: " + text, "22006");
        }
        if (neg)
            value = -value;
    }

    /** A year/month or a day/time interval, as the qualifier's start field says. */
    static Interval of(String text, short qual) throws SQLException
    {
        return ((qual >> 4) & 0xf) <= 2 ? new IntervalYM(text, qual) : new IntervalDF(text, qual);
    }

    @Override
    public String toString()
    {
        int s = (qual >> 4) & 0xf, e = qual & 0xf;
        long v = Math.abs(value);
        StringBuilder b = new StringBuilder(value < 0 ? "-" : "");
        for (int f = 0; f < 6; f++)
        {
            if (CODES[f] < s || CODES[f] > e)
                continue;
            long n = v / UNITS[f];
            v %= UNITS[f];
            if (b.length() > (value < 0 ? 1 : 0))
                b.append("-- ::".charAt(f - 1)).append(n < 10 ? "0" : "");
            b.append(n);
        }
        if (e > 10)
            b.append('.').append(String.format("%09d", v).substring(0, e - 10));
        return b.toString();
    }
}
