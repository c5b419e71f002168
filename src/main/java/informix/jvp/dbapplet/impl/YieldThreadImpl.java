/*
 * Runs a thread at maximum priority that sleeps five seconds and then calls
 * IdleThreadImpl.wakeUpMT(), repeating until terminate() clears the static run flag. After the
 * loop ends it sets the static terminate flag, which getTerminateStatus() reports to any thread
 * waiting for it to stop.
 */
package informix.jvp.dbapplet.impl;

import informix.jvp.JVPError;

/**
*Thread which periodically wakes up the MT idle thread.
*/
public class YieldThreadImpl extends Thread {

    private static boolean run_status = true; 
    private static boolean terminate_status = false; 
    public void run() {
	try {
	    setPriority(Thread.MAX_PRIORITY);
	}
	catch (Exception ce) {
	    JVPError.unexpectedException(false, ce);
	}
	
	while(getRunStatus()) {
	    try { 
			// An interrupt is only logged, and the wake-up call below still runs for that round.
			sleep(5*1000);
	    }
	    catch(InterruptedException ce) {
		JVPError.unexpectedException(false, ce);
	    }
	    IdleThreadImpl.wakeUpMT();
	}
	System.err.println("Yield thread terminate");
	setTerminateStatus();
    }

    static synchronized boolean getRunStatus() {
	return(run_status);
    }
    
    static synchronized boolean getTerminateStatus() {
	return(terminate_status);
    }
    
    static synchronized void terminate() {
	    run_status = false;
    }

    static synchronized void setTerminateStatus() {
	terminate_status = true;
    }
};
