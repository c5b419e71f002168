package informix.jvp.dbapplet.impl;

/**
 * Count and accumulated time recorded for one traced event.
 */
public class EventTrace {
    /**
     * PrintEventTraceList shows only entries whose cumEventTime is nonzero.
     */
    public int numEvents;
    public String eventName;
    public long cumEventTime;
}
