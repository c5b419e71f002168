package informix.jvp;

import java.util.Hashtable;

/**
 * Factories kept per database name.
 */
public interface JVPFactory
{
    Hashtable getDbFactory(String dbname);

    void addDbFactory(String dbname, Hashtable factory);
}
