/* Stand-in for the JDBC driver's Struct: a row type name and its field values. */
package com.informix.jdbc;

import java.sql.Struct;
import java.util.Map;

public class IfxStruct implements Struct
{
    private final String type;
    private final Object[] attributes;

    IfxStruct(String type, Object[] attributes)
    {
        this.type = type;
        this.attributes = attributes;
    }

    @Override
    public String getSQLTypeName()
    {
        return type;
    }

    @Override
    public Object[] getAttributes()
    {
        return attributes;
    }

    @Override
    public Object[] getAttributes(Map<String, Class<?>> map)
    {
        return attributes;
    }
}
