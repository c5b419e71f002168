/*
 * Stand-in for the JDBC driver's set, multiset and list values (byte form: see IfxObject).
 * toObject gives a HashSet for a set, an ArrayList for a multiset or list; toArray an IfxArray.
 */
package com.informix.jdbc;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class IfxCollection extends IfxObject
{
    @Override
    public Object toObject() throws SQLException
    {
        List<Object> m = Arrays.asList(members());
        return kind().equals("set") ? new HashSet<Object>(m) : new ArrayList<Object>(m);
    }

    public Object toArray() throws SQLException
    {
        String[] mt = memberTypes(type);
        return new IfxArray(mt == null ? null : mt[0], members());
    }

    @Override
    public void fromObject(Object o) throws SQLException
    {
        fromObject(o, null);
    }

    public void fromObject(Object o, String sqlType) throws SQLException
    {
        type = sqlType != null ? sqlType : o instanceof Set ? "set" : "list";
        if (o instanceof Collection)
            values = ((Collection) o).toArray();
        else if (o instanceof java.sql.Array)
            values = (Object[]) ((java.sql.Array) o).getArray();
        else
            values = ((Object[]) o).clone();
    }

    @Override
    String literal() throws SQLException
    {
        return kind() + "{" + join(values) + "}";
    }

    private String kind()
    {
        int a = type.indexOf('(');
        return (a < 0 ? type : type.substring(0, a)).trim().toLowerCase();
    }
}
