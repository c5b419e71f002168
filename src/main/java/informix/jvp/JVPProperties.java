package informix.jvp;

import java.sql.SQLException;

/**
 * The VP's properties (JVP.properties): system properties first, then the property file and
 * the defaults.
 */
public interface JVPProperties
{
    String getProperty(String key);

    String getProperty(String key, String defaultValue);

    Object setProperty(String key, String value);

    void loadFromFile(String fileName) throws SQLException;

    String getAbsolutePath(String name);

    int getSplitLog();

    int getJVPControlPort();

    boolean getEnableTypeCache();
}
