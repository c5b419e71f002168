/*
 * Stand-in for the JDBC driver's conversions from the byte forms the stand-in server uses:
 *   char      bytes in the given encoding, up to the first 0 byte (JavaToIfxChar adds a 2-byte
 *             length in front, which the server strips)
 *   smallint  2 bytes big-endian
 *   date      4-byte big-endian int, days since 1899-12-31; Integer.MIN_VALUE is NULL
 *   int8      2-byte sign (1 or -1; 0 is NULL) + 8-byte big-endian magnitude
 *   datetime  ASCII text of the qualifier's fields in "YYYY-MM-DD HH:MM:SS.FFFFF" layout, e.g.
 *             "10:11" for hour to minute (qualifier passed as encLen, see IfxTypes.qualifier);
 *             values made by JavaToIfxDateTime always hold year to fraction(5). Empty is NULL.
 *   interval  ASCII text as Interval.toString writes it. Empty is NULL.
 */
package com.informix.lang;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;

public class IfxToJavaType
{
    static final long DAY0 = java.time.LocalDate.of(1899, 12, 31).toEpochDay();

    public String IfxToJavaChar(byte[] b, short off, String enc) throws IOException
    {
        int n = off;
        while (n < b.length && b[n] != 0)
            n++;
        return enc == null ? new String(b, off, n - off) : new String(b, off, n - off, enc);
    }

    public static short IfxToJavaSmallInt(byte[] b, short off)
    {
        return (short) ((b[off] << 8) | (b[off + 1] & 0xff));
    }

    public static Date IfxToJavaDate(byte[] b, short off)
    {
        int d = 0;
        for (int k = 0; k < 4; k++)
            d = (d << 8) | (b[off + k] & 0xff);
        return d == Integer.MIN_VALUE ? null : Date.valueOf(java.time.LocalDate.ofEpochDay(d + DAY0));
    }

    public static long IfxToJavaLongInt(byte[] b, short off)
    {
        long m = 0;
        for (int k = 2; k < 10; k++)
            m = (m << 8) | (b[off + k] & 0xff);
        return IfxToJavaSmallInt(b, off) < 0 ? -m : m;
    }

    public static Timestamp IfxToJavaDateTime(byte[] b, short qual)
    {
        String t = text(b), full = "1970-01-01 00:00:00.000000000";
        if (t.isEmpty())
            return null;
        int p = pos((qual >> 4) & 0xf);
        return Timestamp.valueOf(full.substring(0, p) + t
            + (p + t.length() < full.length() ? full.substring(p + t.length()) : ""));
    }

    public static Interval IfxToJavaInterval(byte[] b, short qual)
    {
        String t = text(b);
        try
        {
            return t.isEmpty() ? null : Interval.of(t, qual);
        }
        catch (SQLException e)
        {
            return null;
        }
    }

    /** For the stand-in server: a date, datetime, interval or int8 value as text (null: NULL). */
    public static String toText(byte[] b, int type, int qual)
    {
        switch (type)
        {
        case 7:
            Date d = IfxToJavaDate(b, (short) 0);
            return d == null ? null : d.toString();
        case 10:
            String t = text(b);
            int s = pos((qual >> 4) & 0xf), e = qual & 0xf;
            e = e > 10 ? e + 10 : e == 0 ? 4 : pos(e) + 2;
            return t.isEmpty() ? null : t.substring(s, Math.min(e, t.length()));
        case 14:
            Interval i = IfxToJavaInterval(b, (short) qual);
            return i == null ? null : i.toString();
        case 17:
            return IfxToJavaSmallInt(b, (short) 0) == 0 ? null
                : Long.toString(IfxToJavaLongInt(b, (short) 0));
        default:
            return null;
        }
    }

    /** Place of a field in "YYYY-MM-DD HH:MM:SS.FFFFF". */
    static int pos(int field)
    {
        return field == 0 ? 0 : field > 10 ? 20 : field / 2 * 3 + 2;
    }

    static String text(byte[] b)
    {
        int n = 0;
        while (n < b.length && b[n] != 0)
            n++;
        return new String(b, 0, n, StandardCharsets.US_ASCII).trim();
    }
}
