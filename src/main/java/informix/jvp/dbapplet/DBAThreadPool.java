package informix.jvp.dbapplet;

import java.sql.SQLException;

/**
 * A pool of idle DBA threads, and the charsets already known to be there.
 */
public interface DBAThreadPool
{
    DBAThread getDBAThreadFromPool(ThreadGroup group, String name, DBAMonitor monitor)
        throws SQLException;

    void putThreadBackToPool(DBAThread thread);

    boolean hasCharset(String charsetName);

    void addCharset(String charsetName);
}
