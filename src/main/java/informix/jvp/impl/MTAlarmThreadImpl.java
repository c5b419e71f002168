/*
 * Runs a daemon thread that first asks native code for an interval in seconds, then sleeps for
 * that many seconds and calls native alarmHandling(), repeating until terminate() clears the
 * static run flag. If fetching the interval throws, the interval stays at 3 seconds. On exit the
 * thread sets the terminate flag that getTerminateStatus() reports.
 */
package informix.jvp.impl;

import informix.jvp.JVPError;

/**
 *  Thread to handle requests for the MT alarm handling
 */
public class MTAlarmThreadImpl extends Thread {

    private static boolean run_status = true; 
    private static boolean terminate_status = false; 
    private static int alarm_time = 3; 

    public MTAlarmThreadImpl() {
	setDaemon(true);
    }
    
    public void run() {
	try {
	    alarm_time = getSlaveAlarmTime();
	    System.err.println("Alarm Time set to "+alarm_time);
	}
	catch (Exception ce) {
	    JVPError.unexpectedException(false, ce);
	}

	while(getRunStatus()) {
	    try { 
		// An interrupt skips alarmHandling() for that round, and the loop continues.
		sleep(alarm_time*1000);
		alarmHandling();
	    }
	    catch(InterruptedException ce) {
		JVPError.unexpectedException(false, ce);
	    }
	}
	System.err.println("MT Alarm thread terminate");
	setTerminateStatus();
    }

    static synchronized boolean getRunStatus() {
	return(run_status);
    }
    
    public static  synchronized boolean getTerminateStatus() {
	return(terminate_status);
    }
    
    public static synchronized void terminate() {
		run_status = false;
    }

    static synchronized void setTerminateStatus() {
		terminate_status = true;
    }
    
    synchronized void setAlarmTime(int alarm_interval) {
	alarm_time = alarm_interval;
    }
    
    native void  alarmHandling();

    native int getSlaveAlarmTime();

}
