/*
 * Stand-in for the JDBC driver's type table: SQL type codes to names, and the qualifier code of a
 * declared datetime or interval type.
 */
package com.informix.lang;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IfxTypes
{
    private static final String[] NAMES = new String[103];
    static
    {
        String[] t = { "0 char", "1 smallint", "2 integer", "3 float", "4 smallfloat", "5 decimal",
            "7 date", "8 money", "10 datetime", "13 varchar", "14 interval", "15 nchar",
            "16 nvarchar", "17 int8", "19 set", "20 multiset", "21 list", "22 row",
            "40 opaque", "41 opaque", "43 lvarchar", "44 sendrecv", "45 boolean", "46 impexp",
            "47 impexpbin", "52 bigint", "101 clob", "102 blob" };
        for (String s : t)
            NAMES[Integer.parseInt(s.substring(0, s.indexOf(' ')))] = s.substring(s.indexOf(' ') + 1);
    }

    public static String IfxTypeToName(int type)
    {
        String n = type >= 0 && type < NAMES.length ? NAMES[type] : null;
        return n == null ? "type " + type : n;
    }

    private static final Pattern QUAL = Pattern.compile(
        "(year|month|day|hour|minute|second|fraction)(?:\\(\\d+\\))?"
        + "(?:\\s+to\\s+(year|month|day|hour|minute|second|fraction)(?:\\((\\d+)\\))?)?");

    /**
     * Qualifier of a declared type such as "datetime year to fraction(3)" or "interval hour to
     * minute": (start << 4) | end, field codes year 0, month 2, day 4, hour 6, minute 8,
     * second 10, fraction(n) 10 + n (n defaults to 3; 11 as a start field). Bits 8 and up are 0.
     * A type without fields gives year to fraction(5).
     */
    public static int qualifier(String type)
    {
        Matcher m = QUAL.matcher(type.toLowerCase());
        if (!m.find())
            return 0x0f;
        int s = m.group(1).equals("fraction") ? 11 : field(m.group(1), null);
        int e = m.group(2) == null ? s : field(m.group(2), m.group(3));
        return s << 4 | e;
    }

    private static int field(String f, String n)
    {
        if (f.equals("fraction"))
            return 10 + (n == null ? 3 : Integer.parseInt(n));
        return 2 * java.util.Arrays.asList("year", "month", "day", "hour", "minute", "second").indexOf(f);
    }
}
