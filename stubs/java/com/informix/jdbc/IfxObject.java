/*
 * Stand-in for the JDBC driver's complex values (collections and rows). Byte form, as the
 * stand-in server passes them: UTF-8 text "<type>\n<literal>", e.g.
 *   "set(integer not null)\nset{1,2,3}"   "person_t\nrow(1,'Ann')"
 * Literal: set{..}, multiset{..}, list{..}, row(..) (a keyword before { or ( is optional),
 * members separated by commas: numbers, 'quoted text' ('' for '), NULL, nested literals.
 * Members take the Java type of the member type named in <type> (integer -> Integer,
 * int8/bigint -> Long, smallint, float, smallfloat, decimal/money -> BigDecimal, boolean 't'/'f',
 * date 'YYYY-MM-DD', other types: String); where <type> names none (named row types), an
 * unquoted number is an Integer, Long or BigDecimal and quoted text a String.
 * fromText/toText build and read the byte form for the stand-in server.
 * IfxDirectConnection.makeInstance(col) / makeInstanceFromIfxType(conn, type) create them:
 * new IfxCollection() for types 19-21, new IfxRow() for 22.
 */
package com.informix.jdbc;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.SQLData;
import java.sql.SQLException;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public abstract class IfxObject
{
    String type;
    Object[] values;
    Map typeMap;

    public abstract Object toObject() throws SQLException;

    public abstract void fromObject(Object o) throws SQLException;

    abstract String literal() throws SQLException;

    public void fromIfx(byte[] b) throws SQLException
    {
        String s = new String(b, StandardCharsets.UTF_8);
        int nl = s.indexOf('\n');
        if (nl < 0)
            throw new SQLException("Bad complex value: " + s);
        type = s.substring(0, nl);
        Object v = parse(s.substring(nl + 1), new int[1], type);
        values = v == null ? null : ((IfxObject) v).values;
    }

    public byte[] toIfx() throws SQLException
    {
        return isNull() ? null : (type + "\n" + literal()).getBytes(StandardCharsets.UTF_8);
    }

    public void nullify()
    {
        values = null;
    }

    public boolean isNull()
    {
        return values == null;
    }

    public void setTypeMap(Map map)
    {
        typeMap = map;
    }

    /** For the stand-in server: the byte form of a value of the given type from its literal. */
    public static byte[] fromText(String type, String literal)
    {
        return (type + "\n" + literal.trim()).getBytes(StandardCharsets.UTF_8);
    }

    /** For the stand-in server: the literal held in a byte form. */
    public static String toText(byte[] b)
    {
        String s = new String(b, StandardCharsets.UTF_8);
        return s.substring(s.indexOf('\n') + 1);
    }

    /** Java value of a member: a nested value becomes a Java object under the type map. */
    static Object member(Object v, Map typeMap) throws SQLException
    {
        if (!(v instanceof IfxObject))
            return v;
        ((IfxObject) v).setTypeMap(typeMap);
        return ((IfxObject) v).toObject();
    }

    Object[] members() throws SQLException
    {
        Object[] a = new Object[values.length];
        for (int k = 0; k < a.length; k++)
            a[k] = member(values[k], typeMap);
        return a;
    }

    static String format(Object v) throws SQLException
    {
        if (v == null)
            return "NULL";
        if (v instanceof Number)
            return v.toString();
        if (v instanceof Boolean)
            return (Boolean) v ? "'t'" : "'f'";
        if (v instanceof IfxObject)
            return ((IfxObject) v).literal();
        if (v instanceof Struct || v instanceof SQLData)
        {
            IfxRow r = new IfxRow();
            r.fromObject(v);
            return r.literal();
        }
        if (v instanceof Collection || v instanceof java.sql.Array || v instanceof Object[])
        {
            IfxCollection c = new IfxCollection();
            c.fromObject(v);
            return c.literal();
        }
        return "'" + v.toString().replace("'", "''") + "'";
    }

    static String join(Object[] vs) throws SQLException
    {
        StringBuilder b = new StringBuilder();
        for (Object v : vs)
            b.append(b.length() == 0 ? "" : ",").append(format(v));
        return b.toString();
    }

    /** Parses one literal value at p[0]; a nested one becomes an IfxCollection or IfxRow. */
    static Object parse(String s, int[] p, String type) throws SQLException
    {
        try
        {
            skip(s, p);
            if (s.charAt(p[0]) == '\'')
            {
                StringBuilder b = new StringBuilder();
                while (true)
                {
                    int q = s.indexOf('\'', ++p[0]);
                    b.append(s, p[0], q);
                    p[0] = q + 1;
                    if (p[0] >= s.length() || s.charAt(p[0]) != '\'')
                        return convert(b.toString(), type, true);
                    b.append('\'');
                }
            }
            int a = p[0];
            while (p[0] < s.length() && "{}(),' \t\n".indexOf(s.charAt(p[0])) < 0)
                p[0]++;
            String word = s.substring(a, p[0]);
            skip(s, p);
            char c = p[0] < s.length() ? s.charAt(p[0]) : ' ';
            if (c != '{' && c != '(')
                return word.equalsIgnoreCase("null") ? null : convert(word, type, false);
            IfxObject o = c == '{' ? new IfxCollection() : new IfxRow();
            o.type = type != null ? type : word.isEmpty() ? (c == '{' ? "list" : "row") : word;
            String[] mt = memberTypes(o.type);
            List<Object> vs = new ArrayList<Object>();
            p[0]++;
            skip(s, p);
            if (s.charAt(p[0]) == (c == '{' ? '}' : ')'))
                p[0]++;
            else
                while (s.charAt(p[0] - 1) != (c == '{' ? '}' : ')'))
                {
                    int k = c == '{' ? 0 : vs.size();
                    vs.add(parse(s, p, mt != null && k < mt.length ? mt[k] : null));
                    skip(s, p);
                    p[0]++;
                }
            o.values = vs.toArray();
            return o;
        }
        catch (RuntimeException e)
        {
            throw new SQLException("Bad literal " + s + " for " + type + ": " + e);
        }
    }

    private static void skip(String s, int[] p)
    {
        while (p[0] < s.length() && Character.isWhitespace(s.charAt(p[0])))
            p[0]++;
    }

    private static Object convert(String v, String type, boolean quoted)
    {
        String t = type == null ? "" : type.trim().toLowerCase();
        if (t.startsWith("smallint"))
            return Short.valueOf(v);
        if (t.startsWith("int8") || t.startsWith("bigint") || t.startsWith("serial8")
            || t.startsWith("bigserial"))
            return Long.valueOf(v);
        if (t.startsWith("int") || t.startsWith("serial"))
            return Integer.valueOf(v);
        if (t.startsWith("float") || t.startsWith("double"))
            return Double.valueOf(v);
        if (t.startsWith("smallfloat") || t.startsWith("real"))
            return Float.valueOf(v);
        if (t.startsWith("dec") || t.startsWith("money") || t.startsWith("numeric"))
            return new BigDecimal(v);
        if (t.startsWith("boolean"))
            return Boolean.valueOf(v.equalsIgnoreCase("t"));
        if (t.equals("date"))
            return Date.valueOf(v);
        if (quoted || !t.isEmpty())
            return v;
        if (!v.matches("-?\\d+"))
            return new BigDecimal(v);
        long l = Long.parseLong(v);
        return l == (int) l ? (Object) Integer.valueOf((int) l) : (Object) Long.valueOf(l);
    }

    /** Member types named in a type: the element type of a collection, the field types of a row. */
    static String[] memberTypes(String type)
    {
        int a = type.indexOf('('), z = type.lastIndexOf(')');
        if (a < 0 || z < a)
            return null;
        boolean row = type.substring(0, a).trim().equalsIgnoreCase("row");
        List<String> r = new ArrayList<String>();
        int depth = 0, from = a + 1;
        for (int k = a + 1; k <= z; k++)
        {
            char c = type.charAt(k);
            depth += c == '(' ? 1 : c == ')' ? -1 : 0;
            if ((c == ',' && depth == 0) || k == z)
            {
                String m = type.substring(from, k).trim().replaceAll("(?i)\\s+not\\s+null$", "");
                r.add(row ? m.split("\\s+", 2)[1] : m);
                from = k + 1;
            }
        }
        return r.toArray(new String[0]);
    }
}
