package informix.jvp.dbapplet.impl;

import informix.jvp.JVP;
import informix.jvp.dbapplet.DBAMonitor;
import informix.jvp.dbapplet.DBAThread;
import informix.jvp.dbapplet.DBAThreadPool;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Idle threads wait in pool. Every method touching it or numberOfThreadsInPool locks this object,
 * as does the patrol when releasing.
 */
public class DBAThreadPoolImpl implements DBAThreadPool {

    int initialPoolSize;   //Init number of Threads in Pool
    int numberOfThreadsInPool;  //Current number of Threads in Pool
    long currentNumberOfGetCount; //How many threads had to be created because the Pool was empty, reset by the patrol
    LinkedList pool;        //Linked list of all Thread objects
    int patrolInterval; //Interval at which the patrol checks for unused Threads
    private HashMap<String, Boolean> customCharsets = null;

    public DBAThreadPoolImpl(int poolSize, int patrolInterval) throws SQLException {
	 customCharsets = new HashMap<String, Boolean>();
        initialPoolSize = poolSize;
        numberOfThreadsInPool = poolSize;
        currentNumberOfGetCount = 0;
        this.patrolInterval = patrolInterval;
        pool = new LinkedList();

        //Create poolSize number of Threads
        for (int i = 0; i < poolSize; i++) {
            // Pool threads start with no monitor and wait in run until signalled; setMonitor gives
            // them one when they are handed out.
            DBAThreadImpl p = new DBAThreadImpl(UDRDBAContextImpl.dbaThreadGroup,
                    "DBAThreadInPool", null, this);
            this.pool.add(p);    //Add the Thread into Pool
            p.start();      //Start the Thread
        }

        //Start up the thread Pool Patrol
        if (patrolInterval > 0) {
            new DBAThreadPoolPatrol(this).start();
        }
    }

    /**
     * Check if threadCache already has a specified charset
     *@param charsetName
     *@returns boolean
     */
    public boolean hasCharset(String charsetName) {
        return customCharsets != null &&
		charsetName != null && customCharsets.containsKey(charsetName);
    }
    
    /**
     * Save specified charsetName in a cache
     * @param charsetName
     * @returns void
     */
    public void addCharset(String charsetName) {
        // wrong use
	if (customCharsets == null || charsetName == null) return;
        // Charsets are only ever added, never removed.
        if (!customCharsets.containsKey(charsetName))
            customCharsets.put(charsetName, true);
    }
    
    /*
     *Get a DBA Thread object whose name is "name", and set it to "monitor"
     */
    public DBAThread getDBAThreadFromPool(ThreadGroup grp, String name,
            DBAMonitor monitor)
            throws SQLException {

        synchronized (this) {
            // Threads are taken from the front and returned at the back, so the longest-idle
            // thread is reused first.
            if (!this.pool.isEmpty()) {
                //Pool is not empty, remove the first element from the pool,
                //prefer reuse the Thread in the Pool
                DBAThreadImpl p = (DBAThreadImpl) this.pool.removeFirst();
                this.numberOfThreadsInPool--;
                p.setMonitor(monitor);
                p.setName(name);
                JVP.traceable.tracePrint("JVP.DBAThreadPool", 1, "get a DBAThread "
                        + p.toString() + "From Pool");
                return p;
            } else {
                //Number of threads is not enough in the Pool, we must
                //allocate a new one
                this.currentNumberOfGetCount++;
            }
        }

        //Pool is empty, create a new Thread in the given group
        DBAThreadImpl p = new DBAThreadImpl(grp, name, monitor, this);
        JVP.traceable.tracePrint("JVP.DBAThreadPool", 1, "create a new DBAThread "
                + p.toString());
        p.start();      //Start the Thread

        return p;
    }

    /*
     * put a Thread back to the Thread Pool
     */
    public synchronized void putThreadBackToPool(DBAThread dbaThread) {
        pool.add(dbaThread);
        numberOfThreadsInPool++;
    }
}
