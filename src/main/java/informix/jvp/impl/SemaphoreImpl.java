package informix.jvp.impl;

import informix.jvp.JVP;
import informix.jvp.Semaphore;

// Description: A simple semaphore implementation.
// It contains a counting variable which is reset to zero by each P and
// incremented by each V.

public class SemaphoreImpl
    implements Semaphore
{
	 private String name = null;

   // Constructors
   // A string argument, if non-null, is used as an identifier only.

   public SemaphoreImpl(String s)
   {
	name = s;
	if (name == null)
		name = "<unknown>";
	JVP.traceable.tracePrint("JVP.Semaphore", 5, "New " + name+" "+toString());
	count = 0;
   }

   public SemaphoreImpl(int c)
   {
	name = "unknown";
        count = c;
   }

   public void P()
   {
       synchronized(this) {
	    // A loop rather than an if, so a wakeup that finds count still zero waits again.
	    // Exceptions from wait are only traced, and the wait resumes.
	    while (count == 0) {
		JVP.traceable.tracePrint("JVP.Semaphore", 5, "P() waits " + name);
		try {
			 wait();
		}
		catch ( Exception e ) {
		    JVP.traceable.tracePrint( "JVP.Semaphore", 5, "P() exception " + e );
		}
	     }
	     // P resets count to zero rather than decrementing it. Three V calls made before one P are
	     // all used up by that single P.
	     count = 0;
	     JVP.traceable.tracePrint("JVP.Semaphore", 5, "P() ends " + name + " " + count);
       }
   }

   public void V()
   {
     synchronized(this) {
	++count;
        JVP.traceable.tracePrint("JVP.Semaphore", 5, "V() ends " + name + " " + count);     
        notify();
     }
   }
   
   public void statelessV()
   {
        synchronized(this) {
           // Raises count only from zero to one, so repeated calls never store more than one
           // pending signal. notify is sent either way.
           if (count == 0)
           {
             ++count;
             JVP.traceable.tracePrint("JVP.Semaphore", 5, "statelessV() ends " + name 
                                      + " " + count); 
           }
           notify();
        }
   }

   private int count; // An internal count for the Semaphore

   public String getName() {
	return name;
   }
}
