package informix.jvp.dbapplet;

import java.sql.SQLException;

/**
 * Carries the SQLException a routine call ended with from the DBA thread to the engine side.
 */
public class IfxSQLException
{
    private final SQLException sqle;

    public IfxSQLException(SQLException sqle)
    {
        this.sqle = sqle;
    }

    public SQLException getSQLException()
    {
        return sqle;
    }
}
