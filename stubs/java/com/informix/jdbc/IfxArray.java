/* Stand-in for the JDBC driver's java.sql.Array: a collection's elements as an Object[]. */
package com.informix.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Types;
import java.util.Map;

/**
 * Holds the base type name and element array given at construction; getBaseType always returns
 * Types.OTHER rather than the elements' JDBC type code.
 */
public class IfxArray implements java.sql.Array
{
    private final String baseType;
    private final Object[] elements;

    IfxArray(String baseType, Object[] elements)
    {
        this.baseType = baseType;
        this.elements = elements;
    }

    @Override
    public String getBaseTypeName()
    {
        return baseType;
    }

    @Override
    public int getBaseType()
    {
        return Types.OTHER;
    }

    @Override
    public Object getArray()
    {
        return elements;
    }

    @Override
    public Object getArray(Map<String, Class<?>> map)
    {
        return elements;
    }

    @Override
    public Object getArray(long index, int count)
    {
        return java.util.Arrays.copyOfRange(elements, (int) index - 1, (int) index - 1 + count);
    }

    @Override
    public Object getArray(long index, int count, Map<String, Class<?>> map)
    {
        return getArray(index, count);
    }

    @Override
    public ResultSet getResultSet() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public ResultSet getResultSet(Map<String, Class<?>> map) throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public ResultSet getResultSet(long index, int count) throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public ResultSet getResultSet(long index, int count, Map<String, Class<?>> map)
        throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * Does nothing, so later calls still work, whereas JDBC says calls after free throw
     * SQLException.
     */
    @Override
    public void free()
    {
    }
}
