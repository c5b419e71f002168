package informix.jvp.dbapplet.impl;

import informix.jvp.JVP;

/**
 * Trims the pool back toward initialPoolSize.
 */
class DBAThreadPoolPatrol extends Thread {

    private boolean noExit;
    DBAThreadPoolImpl pool;
    long pastNumberOfGetCount;

    //At every patrolInterval, if the Pool holds more than initialPoolSize Threads
    //and (currentNumberOfGetCount - pastNumberOfGetCount) < NUMBER_OF_COUNT_DIFF,
    //release the excess Threads, at most MAX_THREAD_RELEASED_AT_A_TIME at a time

    static final int MAX_THREAD_RELEASED_AT_A_TIME = 10;
    static final int NUMBER_OF_COUNT_DIFF = 50;

    public DBAThreadPoolPatrol(DBAThreadPoolImpl pool) {
        this.pool = pool;
        noExit = true;
        setDaemon(true);
        pastNumberOfGetCount = 0;
        JVP.traceable.tracePrint("JVP.DBAThreadPool", 1, "DBAThreadPool Patrol started");
    }

    public void exitYourSelf() {
        noExit = false;
    }

    boolean releaseThreadCondition() {
        //Threads in pool is over initialPoolSize
        if (pool.numberOfThreadsInPool > pool.initialPoolSize) {
            //How many threads had to be created since the last check
            if ((pool.currentNumberOfGetCount - pastNumberOfGetCount) <
                    NUMBER_OF_COUNT_DIFF) {
                return true;
            } else {
                return false;
            }
        }

        return false;
    }

    /**
     * The caller must hold the pool lock. With 25 threads in the pool and an initialPoolSize of 8,
     * exceed is 17; 10 are released now and the rest on later rounds.
     */
    void releaseThreads() {
        // Number of Threads to be released
        int exceed = pool.numberOfThreadsInPool - pool.initialPoolSize;

        int numberOfThreadsToBeReleased =
                (exceed < MAX_THREAD_RELEASED_AT_A_TIME) ? exceed
                : MAX_THREAD_RELEASED_AT_A_TIME;

        //Remove numberOfThreadsToBeReleased number of Threads
        //from thread Pool and tell the Thread exit

        for (int i = 0; i < numberOfThreadsToBeReleased; i++) {
            DBAThreadImpl p = (DBAThreadImpl) pool.pool.removeFirst();
            pool.numberOfThreadsInPool--;
            // A thread idle in its pool loop returns from run.
            p.exitYourSelf();
        }

        JVP.traceable.tracePrint("JVP.DBAThreadPool", 1, "DBAThreadCleanedUp = "
                + numberOfThreadsToBeReleased + " currentNumberOfGetCount = "
                + pool.currentNumberOfGetCount + " pastNumberOfGetCount = "
                + pastNumberOfGetCount);

        //Reset pastNumberOfGetCount and currentNumberOfGetCount
        pool.currentNumberOfGetCount = 0;
        pastNumberOfGetCount = 0;
    }

    public void run() {
        while (noExit) {
            //Sleep between patrols
            try {
                // sleep takes milliseconds, so a patrolInterval of 1000 sleeps 60000 ms.
                sleep(pool.patrolInterval * 60);
            } catch (InterruptedException ex) {
            }

            // Checked once without the lock to avoid taking it, then again under it, since the
            // counters change meanwhile.
            if (releaseThreadCondition()) {
                //Lock the pool to synchronize
                synchronized (pool) {
                    //Recheck the condition
                    if (releaseThreadCondition()) {
                        releaseThreads();
                    }
                }
            }

            //Refresh pastNumberOfGetCount
            pastNumberOfGetCount = pool.currentNumberOfGetCount;
        }
    }
}
