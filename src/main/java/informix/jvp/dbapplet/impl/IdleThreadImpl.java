package informix.jvp.dbapplet.impl;

import informix.jvp.JVP;
import informix.jvp.JVPError;
import informix.jvp.Semaphore;
import informix.jvp.impl.MTAlarmThreadImpl;
import informix.jvp.impl.SemaphoreImpl;

/**
 * Class IdleThreadImpl is a low priority thread that keeps yielding and
 * waking up the MT semaphore while it runs.  After it is told to terminate,
 * it waits for the yield and alarm threads to terminate before it exits.
 */
public class IdleThreadImpl extends Thread {
    private static Semaphore mtSem;
    private static boolean run_status = true;

    /**
     * Must run before drainWork or wakeUpMT; otherwise they hit a null semaphore, and the
     * exception is only logged.
     */
    public static void init(){
	try{
	    mtSem = new SemaphoreImpl("IdleThreadImpl Sem");
	} catch (Exception e){
	    JVP.log.log("IdleThreadImpl init() exception " + e.toString());
	}
    }
    public static void drainWork(){
	try{
	    mtSem.P();
	} catch (Exception e){
	    JVP.log.log("IdleThreadImpl init() exception " + e.toString());
	}
    }
public static void wakeUpMT(){
	try{
	    mtSem.statelessV();
	} catch (Exception e){
	   JVP.log.log("IdleThreadImpl init() exception " + e.toString());
	}
    }
    public void run() {
	try{
	 // If the priority change is refused, the thread returns at once and never wakes the
	 // semaphore.
	 setPriority(2);
	} catch(Exception ce) {
		JVPError.unexpectedException(false, ce);
	   return;
       	 }
	try {
	   // Spins until terminate, yielding each turn. It then waits for the yield thread, then the
	   // alarm thread, before printing its exit.
	   while (getRunStatus()) {
	      yield();
	      wakeUpMT();
	   }

	   while (! YieldThreadImpl.getTerminateStatus()) yield();
	   while (! MTAlarmThreadImpl.getTerminateStatus()) yield();
      System.err.println("Idle thread terminate");

	} catch (Exception ce) {
	   JVPError.panic("Idle thread died:" + ce.toString());
        }
    }

    synchronized static boolean getRunStatus(){
	return run_status;
    }

    synchronized static void terminate(){
	run_status = false;
    }
    
    
}
