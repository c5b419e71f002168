/*
 * Sets up the Java VP runtime and passes lifecycle requests from the native side on to per-UDR
 * Java threads. init must run first: it fills the static fields that the other methods read,
 * including properties, logs, tracing, the thread pool, the manager and the free list. openContext
 * creates or reuses a DBA thread and monitor for an lminfo, stores a PerJavaUDRContext and wakes
 * the thread. execute and closeContext_phase1 look that thread up again from lminfo, refresh its
 * current context and post a task code to its monitor; closeContext_phase2 then closes the native
 * context. Each int-returning method returns 199 when it completes, and all but stmtClose return
 * -199 when they catch an error.
 */
package informix.jvp.dbapplet.impl;

import informix.jvp.DBA;
import informix.jvp.Debug;
import informix.jvp.JVP;
import informix.jvp.JVPError;
import informix.jvp.dbapplet.DBAManager;
import informix.jvp.dbapplet.DBAMonitor;
import informix.jvp.dbapplet.DBAThreadPool;
import informix.jvp.impl.JVPPropertiesImpl;
import informix.jvp.impl.LoggerImpl;
import informix.jvp.impl.MTAlarmThreadImpl;
import informix.jvp.impl.TraceStreamImpl;
import informix.jvp.impl.TraceableImpl;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Properties;

public class UDRDBAContextImpl
{
     public static int vpid;
     public static DBAManager udrDBAManager;
	 /**
	  * Stays null when the configured pool size is 0 or less; openContext tests this to choose
	  * between a fresh thread and a pooled one.
	  */
	 public static DBAThreadPool dbaThreadPool=null;
     /**
      * Stored by init and passed, together with vpid, to the native jar reference calls in
      * UDRDBAManagerImpl.
      */
     public static long javaLangHandle = 0;
     public static SAPIRequestFreeList sapiFreeList;
     /**
      * Used when init gets a null log file name; with split logging the VP id is appended, so
      * "jvp.log" becomes "jvp.log3" on VP 3.
      */
     public static String DEFAULT_LOG_FILE_NAME = "jvp.log";
     
     public final static String DBA_THREAD_GROUP_NAME = "DBAPPLET";
     /**
      * Created once in init; each thread openContext builds or takes from the pool belongs to this
      * group.
      */
     public static ThreadGroup dbaThreadGroup;
     public static IdleThreadImpl idleThread;
     public static YieldThreadImpl yieldThread;
     public static MTAlarmThreadImpl mtAlarmThread; // Multi-threaded alarm thread.
     public static JVPControl jvpControlThread;

     /**
      * Null until setJavaListenerMonitor is called; nothing in init sets it.
      */
     public static DBAMonitor javaListenerMonitor = null;

     private static SolanoConnKiller connKiller = null;

    /******************************************************************************
    *
    *        I N I T
    *
     ******************************************************************************
    */
    static public int init(String jvpDir, String nativeObject, String logFileName,String propsFileName, int useNativeThread, int vp, int startAlarmThread, long langHandle)
    {
       String property;

	try{
            vpid = vp;
            javaLangHandle = langHandle;
            JVP.properties = new JVPPropertiesImpl();
            // Debug.HAND_OFF lowers the init thread to three below normal priority; otherwise it
            // runs at maximum priority.
            if(Debug.HAND_OFF)
                Thread.currentThread().setPriority(Thread.NORM_PRIORITY-3);
            else Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

            if(logFileName == null)
               logFileName = DEFAULT_LOG_FILE_NAME;

             // Opens the log in append mode with autoflush. If it cannot be opened, System.err is
             // left unchanged and only a message goes to stdout.
             try{
                System.setErr(new PrintStream(new FileOutputStream(logFileName, true),true));
             }
             catch(Exception e)
             {
                System.out.println("Cannot open JVP log file");
             }

            JVP.log = new LoggerImpl(System.err);

            /* Standard output goes to the log as well */
            System.setOut(System.err);

    	    JVP.properties.setProperty("JVP.home.dir", jvpDir);
    	    JVP.properties.setProperty("JVP.libs.native", nativeObject);
            JVP.udrProperties = (Properties) JVP.properties;
            System.out.println("loading native library " + jvpDir + nativeObject);
            // jvpDir and nativeObject are joined with no separator, so jvpDir must end with one. A
            // load failure is a Throwable, so it is caught below and init returns -199.
            System.load(jvpDir + nativeObject);
            if(propsFileName != null)
            {
                propsFileName = JVP.properties.getAbsolutePath(propsFileName);
                System.out.println("Read JVP property file" +propsFileName);
                // A missing or unreadable property file is not fatal; init goes on with whatever
                // properties are already set.
                try{
                    JVP.properties.loadFromFile(propsFileName);
                }catch(Exception e)
                { System.out.println("Error: cannot read JVP property file"); }

            }
            // This suffix only affects DBALogImpl. System.err was already redirected to the
            // unsuffixed name above.
            int snum = JVP.properties.getSplitLog();
            if(snum > 0)
               logFileName += Integer.toString(vpid);
            JVP.dbaLog = new DBALogImpl(logFileName,snum);

            /*
             * Set up trace profile
             */

            new TraceStreamImpl();
            JVP.traceable = new TraceableImpl(new TraceStreamImpl());
            property = JVP.properties.getProperty("JVP.trace.verbose");
            if(property != null)
            {
                JVP.traceable.setVerbose(property);
            }

            property = JVP.properties.getProperty("JVP.trace.timestampformat");
            if (property != null)
            {
                JVP.traceable.setTimeStampFormat(property);
            }

            // Trace zones are set up only after the verbose and timestamp settings have been
            // applied to JVP.traceable.
            TraceableImpl.zoneTabInit(JVP.properties.getProperty("JVP.trace.settings"));

    	    int pnum = JVP.properties.getJVPControlPort();
    	    // The control monitor starts only for a positive port. It is a daemon, so it never
    	    // keeps the JVM alive.
    	    if(pnum>0){
                 jvpControlThread = new JVPControl(pnum);
                 jvpControlThread.setName("JVP control monitor thread");
                 jvpControlThread.setDaemon(true);
                 jvpControlThread.start();
    	    }

            int intervalVal = 5; //default - 5 sec
            int threadPoolSize;
            // An absent pool size means 20. A non-numeric value throws NumberFormatException,
            // which the catch below turns into -199.
            property = JVP.properties.getProperty("JVP.dbathreadpool.poolsize");
            if(property == null)
            {
                threadPoolSize = 20;
            }
            else
            {
                threadPoolSize = new Integer(property).intValue();
            }
            if(threadPoolSize > 0)
            {
                property =  JVP.properties.getProperty("JVP.dbathreadpool.patrolinterval");
                if(property == null)
                {
                      intervalVal=5;
                }
                else
                {
                  intervalVal = new Integer(property).intValue();
                }

                // A negative patrol interval is passed as 0, yet the message below still prints
                // the configured value.
                dbaThreadPool= new  DBAThreadPoolImpl( threadPoolSize, (intervalVal>0)?intervalVal:0 );
                System.out.println("DBAThread Pool is enabled with size = "+ threadPoolSize+" with patrol interval = "+intervalVal);
            }
            else
            {
                System.out.println("DBAThread Pool is disabled");
            }
        }catch(Throwable thr)
        {
            thr.printStackTrace();
            JVPError.unexpectedException(true, thr);
            return -199;
        }

        try{
            udrDBAManager = new UDRDBAManagerImpl();
            JarHandler.mgr = (UDRDBAManagerImpl) udrDBAManager;

            // UDRDBAManagerImpl checks this against JarHandler.WINOS and skips jar reference
            // counting on a match.
            JarHandler.thisOS = System.getProperty("os.name");


            dbaThreadGroup = new ThreadGroup(DBA_THREAD_GROUP_NAME);

            // The idle and yield threads are started only when useNativeThread is exactly 0.
            // IdleThreadImpl.init runs before the idle thread is constructed.
            if (useNativeThread == 0)
            {
                {
                    IdleThreadImpl.init();
                    idleThread = new IdleThreadImpl();
                    idleThread.setName("JVP Idle Thread");
                    idleThread.start();

                    yieldThread = new YieldThreadImpl();
                    yieldThread.setName("JVP Yield Thread");
                    yieldThread.start();
                }
            }

            // The alarm thread starts only for the value 1; any other value leaves mtAlarmThread
            // null.
            if (startAlarmThread==1)
            {
                mtAlarmThread = new MTAlarmThreadImpl();
                mtAlarmThread.setName("MT Alarm Thread");
                mtAlarmThread.start();
            }
            try
            {
                // Only Errors are caught here. An Exception thrown by setSecurityManager reaches
                // the outer catch and makes init return -199.
                System.setSecurityManager(new JVPSecurityManagerImpl());
            }
            catch(Error e)
            {
                System.err.println("Exception while starting security manager: " + e.getMessage());
                e.printStackTrace();
            }

            // Both an absent size and a size of 0 or less give a free list of 20.
            property = JVP.properties.getProperty("JVP.reqFreeList.size");
            int freelistSize;
            if(property == null)
            {
                freelistSize = 20;
            }else
            {
                freelistSize = new Integer(property).intValue();
            }

            sapiFreeList = new SAPIRequestFreeList( (freelistSize>0)?freelistSize:20 );

    		// Loading the JDBC driver class registers it with DriverManager, which
    		// UDREnvImpl.getJdbcConn relies on. If the class is missing, init returns -199.
    		Class.forName ("com.informix.jdbc.IfxDriver");
    		try
    		{
                // A false result is only traced, and any Exception is swallowed, so init still
                // succeeds without the service directory.
                boolean res = DBA.startServiceDirectory(vpid);
                if (res)
                {
                    JVP.traceable.tracePrint("JVP.DBA.Context", 4, "STARTED DBA serviceDir");
                }
                else
                {
                    JVP.traceable.tracePrint("JVP.DBA.Context", 4, "Failed to start DBA serviceDir");
                }
            }
            catch(Error e)
            {
                System.err.println("Exception while connecting to RMI: " + e.getMessage());
                e.printStackTrace();
            }
            catch(Exception e){}

             // A failure to start the connection killer is logged, but init still returns 199.
             try {
                 connKiller = new SolanoConnKiller(-1);
                 connKiller.start();
             } catch (Exception e) {
                 e.printStackTrace();
                 JVPError.unexpectedException(
                 true, e);
             }


        return 199;
        }catch(Exception exce)
        {
        	JVPError.unexpectedException(false, exce);
        }

        return -199;
    }

    /**
     * All three static terminate methods are called, even for threads that init did not start.
     */
    static public void terminate ()
    {
        IdleThreadImpl.terminate();
        YieldThreadImpl.terminate();
        MTAlarmThreadImpl.terminate();
    }

     /******************************************************************
     *
     *                      O P E N   C O N T E X T
     *
     ********************************************************************
     */
    static public int openContext(long lminfo, DBAThreadImpl udrDbaThread)
    {

        // Returns -199 without notifying any monitor when the module name is null, when either
        // native set call returns null, or when an exception occurs.
        DBAThreadImpl dbaThread = null;
        DBAMonitorImpl dbaMonitor = null;
        String modName = null;
        String dbaName = null;

        try{
            JVP.traceable.tracePrint("JVP.DBA.Context", 4,"processing open context request");

            modName = UDRLMInfo.getModuleName(lminfo);
            if(modName == null)
            {
                       new JVPError(14,
                               1,
                       "open context: null module name").log(true);
                       return -199;
             }
            JVP.traceable.tracePrint("JVP.DBA.Context", 5,"module name: "+modName);

            JVP.traceable.tracePrint("JVP.JLM", 1, "load module "+ modName);

            // A unique name is computed even when an existing thread is reused; the name then only
            // labels the new PerJavaUDRContext.
            dbaName = DBAThreadSupport.getUniqueThreadName(modName);

            // A null udrDbaThread means a new thread and monitor are needed. Otherwise the given
            // thread and its own monitor are reused.
            if (udrDbaThread == null)
            {
                if(TimeEventTrace.tracing)
                    TimeEventTrace.StartEvent(EventTraceList.EventStartJavaThread, 1);

                JVP.traceable.tracePrint("JVP.JLM", 4,
                                 "Starting a new JAVA UDR thread: open context for "
                                 + dbaName +" of thread group "
                                 + dbaThreadGroup.toString());

                dbaMonitor = new DBAMonitorImpl(dbaName, UDRLMInfo.getTCB(lminfo));

				if(dbaThreadPool==null) // Pool not enabled.
				{
					dbaThread = new DBAThreadImpl(dbaThreadGroup, dbaName, dbaMonitor, null);
				}
				else // pooled thread
				{
					dbaThread= (DBAThreadImpl)dbaThreadPool.getDBAThreadFromPool(dbaThreadGroup, dbaName, dbaMonitor);
				}

                JVP.traceable.tracePrint("JVP.DBA.Context", 5,
                        "tcb: " + UDRLMInfo.getTCB(lminfo));
                // Records the thread, monitor and thread UID in the native context before the
                // thread is started or signalled. A null result returns -199 at that point.
                Object res= UDRLMInfo.udrContextOpenSetLMINfo(lminfo, dbaThread, dbaMonitor, dbaThread.getThreadUID());

                if (res == null)
                {
                        return -199;
                }

                JVP.traceable.tracePrint("JVP.DBA.Thread", 2, "starting dbaThread");

                // A new thread must be started; a pooled thread is already running and is only
                // signalled to take the work.
                if(dbaThreadPool==null) //Pool not enabled
                    dbaThread.start();
                else // pooled thread
                    dbaThread.signalDBMSWork();

                if(TimeEventTrace.tracing)
                    TimeEventTrace.StopEvent(EventTraceList.EventStartJavaThread, 1);
            }
            else
            {
                dbaThread = udrDbaThread;
                dbaMonitor = (DBAMonitorImpl)udrDbaThread.dbaMonitor;
            }
            // The lminfo and current context are set on the thread before notifyDBATask(1), so the
            // thread sees them when it wakes.
            dbaThread.setLminfo(lminfo);
            PerJavaUDRContext p = new PerJavaUDRContext(dbaName, modName, dbaMonitor, lminfo);
            dbaThread.setCurrentUDRContext(p);
			// caller thread and dbamonitor are linked at this point.

            Object res = UDRLMInfo.setUDRContext(lminfo, p);
            if(res == null)
            {
                     JVP.traceable.tracePrint("JVP.DBA.Thread",
                             2,
                             "setUDRContext returns : res == null");
                     return -199;
            }

            // thread modifying monitor state to invite java thread to run
            dbaMonitor.notifyDBATask(1);
            JVP.traceable.tracePrint("JVP.DBA.Context", 5, "done monitor: " + dbaMonitor.toString() + " " +dbaMonitor.getName());


        }
        catch(Exception  exce)
        {
        	JVPError.unexpectedException(false, exce);
        	return -199;
        }

        return 199;
    }

    /********************************************************
    *
    *                     E X E C U T E
    *
    **********************************************************
    */
    static public int execute(long lminfo)
    {
    	try{
    	    JVP.traceable.tracePrint("JVP.DBA.Context", 4, "activate JAVA UDR");

            // If no thread is stored for this lminfo, toString throws a NullPointerException,
            // which is caught and returned as -199.
            DBAThreadImpl dbaThread = UDRLMInfo.getDBAThread(lminfo);
            JVP.traceable.tracePrint("JVP.JLM", 3,
                             "activate JAVA UDR: " + dbaThread.toString() +
                             " LMINFO " + (new Long(lminfo).toString()) + " T#" + dbaThread.getThreadUID());
            DBAMonitor dbaMonitor = dbaThread.dbaMonitor;
            // The context is read again from lminfo because the same thread can be handed an
            // existing context through openContext.
            dbaThread.setCurrentUDRContext(UDRLMInfo.getUDRContext(lminfo));
            dbaMonitor.notifyDBATask(2);

        }
        catch(Exception exce)
        {
        	JVPError.unexpectedException(false, exce);
        	return -199;
    	}

        return 199;
    }

    /*****************************************************************
    *
    *              C L O S E_ C O N T E X T _ P H A S E I
    *                     P H A S E I I
    *
     ******************************************************************
    */
    static public int closeContext_phase1(long lminfo)
    {
        /*
        * close_context_phase1 ()
        *   . notify monitor with new task command
        *         (CLOSE_CONTEXT_DELAY_JLISTENER for delayed listener
        *          START_CLOSE_CONTEXT for regular threads)
        *   . return to engine.
        * close_context_phase2 ()
        *   . closes the native context
        */

      try{
        JVP.traceable.tracePrint("JVP.DBA.Context", 4, "Calling close context()");
        DBAThreadImpl dbaThread = UDRLMInfo.getDBAThread(lminfo);

        DBAMonitor dbaMonitor = dbaThread.dbaMonitor;
        dbaThread.setCurrentUDRContext(UDRLMInfo.getUDRContext(lminfo));


        // stmtClose posts the same code 3 that is used here when noShareJThread is true.
        if (UDRLMInfo.noShareJThread (lminfo))
        {
            dbaMonitor.notifyDBATask(3);
        }
        else
        {
            dbaMonitor.notifyDBATask(4);
        }

        // Despite the trace text, the method does not wait; it returns right after posting the
        // task.
        JVP.traceable.tracePrint("JVP.DBA.Context", 4, "Wait for destruction of " + dbaThread.getThreadUID());


       }
       catch(Exception exce)
       {
       	JVPError.unexpectedException(false, exce);
       	return -199;
       }

      return 199;
    }


    static public  int closeContext_phase2(long lminfo)
    {
        try{
            JVP.traceable.tracePrint("JVP.DBA.Context", 4, "processing close context request");

            UDRLMInfo.close(lminfo);
        }catch(Exception exce)
        {
           	JVPError.unexpectedException(false, exce);
           	return -199;
        }
        return 199;
    }

    /****************************************************************
    *
    *                 S T A T E M E N T    C L O S E
    *
    *****************************************************************
    */

    static public int stmtClose(DBAThreadImpl toBeKilledJavaUDRThread)
    {
        // Unlike the other entry points, this has no try block, so an exception from notifyDBATask
        // reaches the caller. Whenever it returns, it returns 199.
        JVP.traceable.tracePrint("JVP.DBA.Context", 2, "start statementClose");

        if (TimeEventTrace.tracing)
        {
            // Brackets the notification with the EventStartJavaThread event id, the same one
            // openContext uses for thread start.
            TimeEventTrace.StartEvent(EventTraceList.EventStartJavaThread,
                                      1);
        }

        toBeKilledJavaUDRThread.dbaMonitor.notifyDBATask(3);

        if (TimeEventTrace.tracing)
        {
            TimeEventTrace.StopEvent(EventTraceList.EventStartJavaThread,
                                     1);
        }

        JVP.traceable.tracePrint("JVP.DBA.Context", 2, "end statementClose");

        return 199;
    }


    /****************************************************************
    *
    *                 Java Listener : Lock and unlock callback
    *
    *****************************************************************
    */

    public static DBAMonitor getJavaListenerMonitor()
    {
           return javaListenerMonitor;
    }

    public static void setJavaListenerMonitor(DBAMonitor jListenMon)
    {
            javaListenerMonitor = jListenMon;
    }

    static public SAPIRequestFreeList getSapiFreeList()
    {
           return sapiFreeList;
    }



}
