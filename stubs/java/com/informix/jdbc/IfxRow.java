/*
 * Stand-in for the JDBC driver's row values (byte form: see IfxObject). toObject gives an
 * instance of the SQLData class the type map holds for the row's type name (read through
 * readSQL), else an IfxStruct.
 */
package com.informix.jdbc;

import java.sql.SQLData;
import java.sql.SQLException;
import java.sql.Struct;

public class IfxRow extends IfxObject
{
    @Override
    public Object toObject() throws SQLException
    {
        Class c = typeMap == null ? null : (Class) typeMap.get(type.toLowerCase());
        if (c != null && SQLData.class.isAssignableFrom(c))
        {
            try
            {
                SQLData d = (SQLData) c.newInstance();
                d.readSQL(new IfmxSQLInStream(values, typeMap), type);
                return d;
            }
            catch (ReflectiveOperationException e)
            {
                throw new SQLException(c.getName() + ": " + e);
            }
        }
        return new IfxStruct(type, members());
    }

    @Override
    public void fromObject(Object o) throws SQLException
    {
        fromObject(o, null, null);
    }

    public void fromObject(Object o, String sqlType, IfxConnection conn) throws SQLException
    {
        if (o instanceof SQLData)
        {
            IfmxSQLOutStream out = new IfmxSQLOutStream();
            ((SQLData) o).writeSQL(out);
            values = out.values.toArray();
            type = sqlType != null ? sqlType : ((SQLData) o).getSQLTypeName();
        }
        else
        {
            values = ((Struct) o).getAttributes();
            type = sqlType != null ? sqlType : ((Struct) o).getSQLTypeName();
        }
    }

    @Override
    String literal() throws SQLException
    {
        return "row(" + join(values) + ")";
    }
}
