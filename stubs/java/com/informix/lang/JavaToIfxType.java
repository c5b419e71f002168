/*
 * Stand-in for the JDBC driver's conversions into the byte forms the stand-in server uses (the
 * forms are listed in IfxToJavaType's comment).
 */
package com.informix.lang;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;

public class JavaToIfxType
{
    public byte[] JavaToIfxChar(String s, String enc) throws IOException
    {
        byte[] d = enc == null ? s.getBytes() : s.getBytes(enc);
        byte[] r = new byte[d.length + 2];
        r[0] = (byte) (d.length >> 8);
        r[1] = (byte) d.length;
        System.arraycopy(d, 0, r, 2, d.length);
        return r;
    }

    public static byte[] JavaToIfxDate(Date d)
    {
        int v = d == null ? Integer.MIN_VALUE : (int) (d.toLocalDate().toEpochDay() - IfxToJavaType.DAY0);
        return new byte[] { (byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v };
    }

    public static byte[] JavaToIfxDateTime(Timestamp ts)
    {
        String t = ts.toString().substring(0, 19) + String.format(".%05d", ts.getNanos() / 10000);
        return t.getBytes(StandardCharsets.US_ASCII);
    }

    public static byte[] JavaToIfxDateTime(Time t)
    {
        return ("1970-01-01 " + t + ".00000").getBytes(StandardCharsets.US_ASCII);
    }

    public static byte[] JavaToIfxInterval(Interval i)
    {
        return i.toString().getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * Null leaves all ten bytes 0, which is the NULL form. Any other value gets sign bytes 0,1 or
     * -1,-1. For -5 that gives FF FF, then 00 … 05, and 0 becomes 00 01 and eight zero bytes, so 0
     * is not NULL.
     */
    public static byte[] JavaToIfxLongInt(Long v)
    {
        byte[] r = new byte[10];
        if (v != null)
        {
            long m = Math.abs(v.longValue());
            r[0] = (byte) (v < 0 ? -1 : 0);
            r[1] = (byte) (v < 0 ? -1 : 1);
            for (int k = 9; k >= 2; k--, m >>>= 8)
                r[k] = (byte) m;
        }
        return r;
    }

    /**
     * For the stand-in server: the byte form of a date ('YYYY-MM-DD'), datetime, interval or int8
     * literal; null text gives the NULL form.
     */
    public static byte[] fromText(String text, int type, int qual) throws SQLException
    {
        String t = text == null ? null : text.trim();
        switch (type)
        {
        case 7:
            return JavaToIfxDate(t == null ? null : Date.valueOf(t));
        case 10:
            return t == null ? new byte[0] : t.getBytes(StandardCharsets.US_ASCII);
        case 14:
            return t == null ? new byte[0] : JavaToIfxInterval(Interval.of(t, (short) qual));
        case 17:
            return JavaToIfxLongInt(t == null ? null : Long.valueOf(t));
        default:
            return null;
        }
    }
}
