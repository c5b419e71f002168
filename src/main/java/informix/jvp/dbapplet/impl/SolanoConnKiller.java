package informix.jvp.dbapplet.impl;

import informix.jvp.DBA;

/**
 * Daemon that every few seconds closes, through DBA, the Solano connections of threads that have
 * ended: of the given thread id, or of any thread with -1.
 */
public class SolanoConnKiller extends Thread
{
    private final int thread;

    public SolanoConnKiller(int thread)
    {
        super("Solano connection killer");
        this.thread = thread;
        setDaemon(true);
    }

    public void run()
    {
        while (true)
        {
            DBA.closeConnsOfEndedThreads(thread);
            try {
                sleep(5000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
