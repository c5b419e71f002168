/* Stand-in for the JDBC driver's day/time interval: see Interval. */
package com.informix.lang;

import java.sql.SQLException;

public class IntervalDF extends Interval
{
    public IntervalDF(String text, short qualifier) throws SQLException
    {
        super(text, qualifier);
    }
}
