package informix.jvp;

import com.informix.udr.UDRLog;

import java.io.PrintWriter;

/**
 * The VP's log (JVP.log): timestamped lines, stack traces, and the stream beneath.
 */
public interface Logger extends UDRLog
{
    void log(Throwable thr);

    void setVerbose(boolean verbose);

    void setTimeStampFormat(String format);

    void setService(JVPService service);

    PrintWriter outStream();
}
