/* Stand-in for the JDBC driver's year/month interval: see Interval. */
package com.informix.lang;

import java.sql.SQLException;

public class IntervalYM extends Interval
{
    public IntervalYM(String text, short qualifier) throws SQLException
    {
        super(text, qualifier);
    }
}
