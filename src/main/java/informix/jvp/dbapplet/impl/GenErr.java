package informix.jvp.dbapplet.impl;

import informix.jvp.dbapplet.IfxSQLException;

import java.sql.SQLException;

/**
 * Makes the SQLExceptions the VP reports: the vendor code is the error number and the message
 * is the text given (no message catalog, the locale is not used). Each one is
 * also recorded on the current thread when that is a DBA thread, so its monitor can hand it to
 * the engine.
 */
public class GenErr
{
    public static SQLException sqle(int code)
    {
        return sqle(code, null, null);
    }

    public static SQLException sqle(int code, String text)
    {
        return sqle(code, text, null);
    }

    public static SQLException sqle(int code, String text, String locale)
    {
        SQLException e = new SQLException(text == null ? "" : text, null, code);
        setIfxSQLException(e);
        return e;
    }

    public static void setIfxSQLException(SQLException e)
    {
        Thread t = Thread.currentThread();
        if (t instanceof DBAThreadImpl)
            ((DBAThreadImpl) t).setIfxSQLException(new IfxSQLException(e));
    }
}
