package informix.jvp.dbapplet.impl;

/**
 * Names DBA threads: the module name and a number that grows with each call.
 */
public class DBAThreadSupport
{
    private static int count = 0;

    public static synchronized String getUniqueThreadName(String module)
    {
        return module + "#" + (++count);
    }
}
