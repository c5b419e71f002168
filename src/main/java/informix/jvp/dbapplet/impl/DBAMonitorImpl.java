package informix.jvp.dbapplet.impl;

import informix.jvp.dbapplet.DBAMonitor;
import informix.jvp.dbapplet.IfxSQLException;
import informix.jvp.impl.MTEventImpl;

import java.util.LinkedList;

/**
 * Hand-over between the engine thread and a DBA thread. The engine posts task codes (1 init,
 * 2 execute, 4 close one context, 3 destroy) that the DBA thread takes in order; the DBA thread
 * answers each with a status or an exception, which is kept here for the engine and signalled to
 * it through an MTEventImpl on the tcb. Tasks are queued, so one posted before the DBA thread
 * waits is not lost.
 */
public class DBAMonitorImpl implements DBAMonitor
{
    private final String name;
    private final long tcb;
    private MTEventImpl event;
    private final LinkedList<Integer> tasks = new LinkedList<Integer>();
    private int status;
    private IfxSQLException exception;

    public DBAMonitorImpl(String name, long tcb)
    {
        this.name = name;
        this.tcb = tcb;
    }

    public String getName()
    {
        return name;
    }

    /** Blocks the DBA thread until a task is posted and returns its code. */
    public synchronized int waitDBATask()
    {
        while (tasks.isEmpty())
        {
            try {
                wait();
            } catch (InterruptedException e) {
            }
        }
        return tasks.removeFirst().intValue();
    }

    /** Posts a task and clears the outcome of the previous one. */
    public synchronized void notifyDBATask(int task)
    {
        exception = null;
        tasks.addLast(Integer.valueOf(task));
        notifyAll();
    }

    public void notifyDBAStatus(int status)
    {
        synchronized (this) {
            this.status = status;
        }
        signal();
    }

    public void notifyDBAException(IfxSQLException e)
    {
        synchronized (this) {
            exception = e;
        }
        signal();
    }

    public synchronized int getStatus()
    {
        return status;
    }

    /** The exception of the last task, null when it succeeded. */
    public synchronized IfxSQLException getException()
    {
        return exception;
    }

    private void signal()
    {
        MTEventImpl ev;
        synchronized (this) {
            if (event == null)
                event = new MTEventImpl(tcb);
            ev = event;
        }
        ev.sendSignal();
    }
}
