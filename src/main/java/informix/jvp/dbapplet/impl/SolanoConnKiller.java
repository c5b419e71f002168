package informix.jvp.dbapplet.impl;

import informix.jvp.DBA;

/**
 * Daemon that every few seconds closes, through DBA, the Solano connections of threads that have
 * ended: of the given thread id, or of any thread with -1.
 */
public class SolanoConnKiller extends Thread
{
    private final int threadId;

    public SolanoConnKiller(int threadId)
    {
        super("Solano connection killer");
        this.threadId = threadId;
        setDaemon(true);
    }

    public void run()
    {
        while (true)
        {
            DBA.closeConnsOfEndedThreads(threadId);
            try {
                sleep(5000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
