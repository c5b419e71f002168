package informix.jvp;

/**
 * A named service of the VP (the log, the tracer) whose lines are copied to the queues of the
 * clients registered with it.
 */
public interface JVPService
{
    String getServiceName();

    void addToQueue(String value);

    JVPServiceQueue getQueue();

    JVPServiceQueue register();

    void unregister(JVPServiceQueue queue);
}
