package informix.jvp;

import com.informix.udr.UDRTraceable;

/**
 * The VP's trace facility (JVP.traceable): zones with levels, set from JVP.trace.settings or at
 * run time.
 */
public interface Traceable extends UDRTraceable
{
    void traceSet(String zone, int level);

    boolean traceSet(int flag, int level);

    void setVerbose(String setting);

    void setTimeStampFormat(String format);

    void setService(JVPService service);
}
