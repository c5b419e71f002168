/*
 * Stand-in for the JDBC driver's description of a routine's row descriptor: the SQL type code of
 * each column (1-based, set by SAPIRequestImpl) and its extended type name, which is the
 * routine's declared parameter type name (read from the UDR environment of the current DBA
 * thread).
 */
package com.informix.jdbc;

import informix.jvp.dbapplet.impl.DBAThreadImpl;

public class IfxResultSetMetaData
{
    private final int[] types;

    public IfxResultSetMetaData(int numCols, IfxConnection conn)
    {
        types = new int[numCols];
    }

    public void setColumnType(int col, int type)
    {
        types[col - 1] = type;
    }

    public int getColumnType(int col)
    {
        return types[col - 1];
    }

    public String getExtendedName(int col)
    {
        Thread t = Thread.currentThread();
        return t instanceof DBAThreadImpl
            ? ((DBAThreadImpl) t).getUDREnv().getParamTypeName()[col - 1] : null;
    }
}
