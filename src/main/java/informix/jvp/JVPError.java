package informix.jvp;

/**
 * Reports errors of the VP to its log (System.err before the log exists). panic and errorExit
 * end the VM through JVP.exit; unexpectedException and log only write.
 */
public class JVPError extends Error
{
    private final int code;
    private final int subCode;

    public JVPError(int code, int subCode, String message)
    {
        super(message);
        this.code = code;
        this.subCode = subCode;
    }

    /** Writes "JVP error code.subCode: message", with this error's stack when trace is set. */
    public void log(boolean trace)
    {
        write("JVP error " + code + "." + subCode + ": " + getMessage(), trace ? this : null);
    }

    public static void panic(Throwable thr)
    {
        write("JVP panic: " + thr, thr);
        JVP.exit(1);
    }

    public static void panic(String message)
    {
        write("JVP panic: " + message, null);
        JVP.exit(1);
    }

    public static void errorExit(int code, String message)
    {
        write(message, null);
        JVP.exit(code);
    }

    /**
     * Logs an exception nobody expected; the VM goes on. The flag (true from init) is written
     * with the line only.
     */
    public static void unexpectedException(boolean atInit, Throwable thr)
    {
        write("Unexpected exception" + (atInit ? " at init: " : ": ") + thr, thr);
    }

    private static void write(String line, Throwable thr)
    {
        Logger log = JVP.log;
        if (log == null) {
            System.err.println(line);
            if (thr != null)
                thr.printStackTrace();
            return;
        }
        log.log(line);
        if (thr != null) {
            log.log(thr);
            log.outStream().flush();
        }
    }
}
