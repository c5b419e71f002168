package informix.jvp.dbapplet.impl;

import java.util.HashMap;

/**
 * Counts and times events into EventTraceList.eList while tracing is on (off by default).
 * StartEvent notes the time for an event and id; StopEvent adds the time since then to the
 * event's total and counts it.
 */
public class TimeEventTrace
{
    public static boolean tracing = false;
    private static final HashMap<Long, Long> started = new HashMap<Long, Long>();

    private static Long key(int event, int id)
    {
        return Long.valueOf(((long) event << 32) | (id & 0xffffffffL));
    }

    public static synchronized void StartEvent(int event, int id)
    {
        started.put(key(event, id), Long.valueOf(System.nanoTime()));
    }

    public static synchronized void StopEvent(int event, int id)
    {
        Long t0 = started.remove(key(event, id));
        if (t0 == null)
            return;
        if (EventTraceList.eList[event] == null)
            EventTraceList.initEventTraceList();
        EventTrace e = EventTraceList.eList[event];
        e.numEvents++;
        e.cumEventTime += System.nanoTime() - t0.longValue();
    }
}
