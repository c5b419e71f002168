package informix.jvp;

import java.util.Properties;

/**
 * The VP's shared objects, set by init, and the way out of the VM.
 */
public final class JVP
{
    public static Logger log;
    public static Traceable traceable;
    public static JVPProperties properties;
    public static Properties udrProperties;
    /** The DBALogImpl init makes; LoggerImpl casts it. */
    public static Object dbaLog;

    private JVP()
    {
    }

    public static void exit(int code)
    {
        System.exit(code);
    }
}
