/*
 * Stand-in for the JDBC driver's locale tables: GLS locale and code-set names to Java locale and
 * charset names, for the locales the stand-in server offers: language_territory names the JDK
 * knows (en_us -> en_US), code sets 8859-1..8859-15, utf8, 1252 by name and 819 (ISO-8859-1),
 * 1252, 1208 (UTF-8) by number, and NLS names such as en_US.ISO8859-1, C and POSIX. Unknown names
 * give null.
 */
package com.informix.jdbc;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Locale;

public class IfxLocales
{
    public static String FromIfxToJdkLocale(String ifx)
    {
        String[] p = ifx.toLowerCase().split("_");
        if (p.length != 2)
            return null;
        Locale l = new Locale(p[0], p[1].toUpperCase());
        return Arrays.asList(Locale.getAvailableLocales()).contains(l) ? l.toString() : null;
    }

    /** No test (QA) locales are offered. */
    public static String FromIfxQAToJdkLocale(String ifx)
    {
        return null;
    }

    public static String FromIfxNameToJdkName(String cs)
    {
        String c = cs.toLowerCase();
        if (c.equals("utf8"))
            return "UTF-8";
        if (c.equals("1252") || c.equals("cp1252"))
            return "windows-1252";
        if (c.matches("8859-([1-9]|1[0-5])") && Charset.isSupported("ISO-" + c))
            return "ISO-" + c;
        return null;
    }

    public static String FromIfxNoToJdkName(String no)
    {
        return no.equals("819") ? "ISO-8859-1" : no.equals("1208") ? "UTF-8"
            : no.equals("1252") ? "windows-1252" : null;
    }

    /** No test (QA) code sets are offered. */
    public static String FromIfxQANameToJdkName(String cs)
    {
        return null;
    }

    /** {locale, charset} of an NLS name such as en_US.ISO8859-1, or null. */
    public static String[] FromNLSToJDK(String nls)
    {
        if (nls.equals("C") || nls.equals("POSIX"))
            return new String[] { "en_US", "US-ASCII" };
        String[] p = nls.split("@")[0].split("\\.");
        String l = FromIfxToJdkLocale(p[0]);
        if (l == null || p.length != 2 || !Charset.isSupported(p[1]))
            return null;
        return new String[] { l, Charset.forName(p[1]).name() };
    }
}
