/*
 * Runs Java UDR work on a daemon thread that obeys integer task codes from its DBAMonitor. A
 * pooled thread (one with a DBAThreadPool owner) waits in run() until signalDBMSWork gives it
 * work, executes runDBWork, then puts itself back into the pool. A free-standing thread does one
 * runDBWork and ends. Within runDBWork, runDBApplet keeps a list of PerJavaUDRContext objects,
 * opening, invoking and closing them on demand, and reports each result or SQL error back through
 * the monitor. It also resolves the database locale and encoding into Java names through
 * IfxLocales.
 */
package informix.jvp.dbapplet.impl;

import com.informix.jdbc.IfxLocales;
import com.informix.udr.UDREnv;

import informix.jvp.DBA;
import informix.jvp.JVP;
import informix.jvp.JVPError;
import informix.jvp.dbapplet.DBAMonitor;
import informix.jvp.dbapplet.DBAThread;
import informix.jvp.dbapplet.DBAThreadPool;
import informix.jvp.dbapplet.IfxSQLException;

import java.nio.charset.Charset;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.SortedMap;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * DBAThreadImpl extends java.lang.Thread.  It is used to run DBWork - Java Routines.
 * It waits for task codes from its DBAMonitor and executes them.
 */
public class DBAThreadImpl extends Thread implements DBAThread {
    //Thread communication
    private boolean noDBWork;
    /**
     * Set by exitYourSelf and checked by run() after each wait, so a pooled thread ends when it is
     * next woken.
     */
    private boolean DBAThreadExit;
    /**
     * Null means a free-standing thread: it never waits for work, exits after one runDBWork, and
     * keeps its monitor and contexts in cleanup.
     */
    private DBAThreadPool threadPoolOwner;  //DBAThreadPool this thread is from
    /**
     * Holds every context opened by task 1 until task 4 removes one or task 3 removes them all. It
     * is rebuilt by initialize() at the start of each runDBWork.
     */
    private LinkedList JavaUDRContextV;  //all Java UDRContexts are stored in this list
    /**
     * A per-thread SAPI request held between work units; cleanup hands it back to the shared free
     * list.
     */
    private SAPIRequestImpl sapiReqCache;

    public SAPIRequestImpl getSAPIReqFromThreadCache() {
        return sapiReqCache;
    }

    public void setSAPIReqThreadCache(SAPIRequestImpl req) {
        sapiReqCache = req;
    }

    public void clearSAPIReqThreadCache() {
        sapiReqCache = null;
    }

    /**
     * Holds the exception that runDBApplet passes to notifyDBAException after a UDR fails.
     */
    private IfxSQLException ifxSQLException = null;
    private PerJavaUDRContext currJavaUDRContext;
    /**
     * Passed to the native ggetEnv lookup.
     */
    private long lminfo = 0;

    DBAMonitor dbaMonitor;

    public void setLminfo(long lminf) {
        lminfo = lminf;
    }

    public long getLminfo() {
        return lminfo;
    }

    // get locale and encoding information
    private String dbEncoding = null;
    private String dbLocale = null;

    //thread ID
    int threadUID;
    /**
     * Shared by all instances; makeThreadUID is synchronized so concurrent constructors never get
     * the same UID.
     */
    private static int threadUIDGen = 0;

    //state
    private String threadState;

    /**
     * Pre-increments the counter, so the first thread gets UID 1.
     */
    private static synchronized int makeThreadUID() {
        return ++threadUIDGen;
    }

    public int getThreadUID() {
        return threadUID;
    }

    public PerJavaUDRContext getCurrentUDRContext() {
        return currJavaUDRContext;
    }

    public void setCurrentUDRContext(PerJavaUDRContext udrC) {
        currJavaUDRContext = udrC;
    }

    public UDREnv getUDREnv() {
        return currJavaUDRContext.getUDREnv();
    }

    public SQLJParamImpl getParamMgr() {
        return currJavaUDRContext.getParamMgr();
    }

    //True if the DBA thread has gotten an Solano Connection
    private boolean hasSolanoConns = false;

    // Constructor for DBA Thread
    public DBAThreadImpl(ThreadGroup group, String name,
            DBAMonitor dbaMonitor, DBAThreadPool pool)
            throws SQLException {
        super(group, name);   //Construct Thread
        // A daemon thread does not keep the JVM alive.
        setDaemon(true);    //Set Thread Daemon

        try {
            DBAThreadExit = false;   //Thread always not exiting
            noDBWork = true;    //No DBWork at first

            // Appended to toString as "T#<uid>" and used as the trace event key in task 2.
            threadUID = makeThreadUID();     //Generate Thread UID
            threadState = "BORN";   //state is now BORN

            this.dbaMonitor = dbaMonitor;
            JavaUDRContextV = new LinkedList();
            currJavaUDRContext = null;  //Has not gotten any Java UDR

            threadPoolOwner = pool;     //Threadpool to which  this Threads belongs to

            // Lowered priority until run() starts; run() then raises it to 9.
            setPriority(3);     //Set Priority

            // get the current environment variables
            dbLocale = ggetEnv("DB_LOCALE");
            // An unset DB_LOCALE comes back as null, and parsing is skipped, so dbLocale stays
            // null and dbEncoding is never set.
            JVP.traceable.tracePrint("JVP.DBA.Thread", 2, "DB_LOCALE " + dbLocale);
            if (dbLocale != null) {
                parseIfxLocale("db", dbLocale);
            }
        } catch (Exception e) {
            JVP.log.log("Cannot create DBAThreadImpl object " + e.toString());
            // Any failure, including one from parseIfxLocale, is rethrown as SQL error -9441
            // carrying the original message.
            throw GenErr.sqle(-9441, e.toString(), dbLocale);
        }
    }

    public void exitYourSelf() {
        // The flag is set before the lock is taken; the notify wakes a pooled thread blocked in
        // run(), which then sees the flag and returns.
        DBAThreadExit = true;
        synchronized (this) {
            this.notify();  //Wakeup thread
        }
    }

    //Initialize itself
    private void initialize() {
        // Gives each work unit an empty context list; task 3 leaves the previous list null.
        JavaUDRContextV = new LinkedList();
    }

    //Cleanup itself
    private void cleanup() {
        //Pooled threads drop their per-work state
        if (threadPoolOwner != null) {
            // The pool supplies a new monitor through setMonitor when it hands this thread out
            // again, so the old references are dropped here.
            dbaMonitor = null;
            JavaUDRContextV = null;
            currJavaUDRContext = null;
        }

        //Close Connections in this Thread
        if (hasSolanoConns) {
            // Runs only if setHasSolanoConns was called during this work unit; the flag is then
            // reset for the next unit.
            DBA.closeConnsInThread(this);
        }
        hasSolanoConns = false;

        //Free SAPI request Object
        SAPIRequestImpl req = this.getSAPIReqFromThreadCache();
        // The cache is cleared before the request goes back to the free list, so this thread no
        // longer holds it.
        if (req != null) {
            this.clearSAPIReqThreadCache();
            UDRDBAContextImpl.getSapiFreeList().returnToFreeListDirectly(req);
        }
    }

    public void setMonitor(DBAMonitor dbaMonitor) {
        this.dbaMonitor = dbaMonitor;
    }

    public String getModuleName() {
        return currJavaUDRContext.getModuleName();
    }

    public void setModuleName(String newName) {
        currJavaUDRContext.setModuleName(newName);
    }

    //Main Loop of DBAThread
    public void run() {
        try {
            // A SecurityException is reported but does not stop the thread.
            setPriority(9);
        } catch (SecurityException se) {
            JVPError.unexpectedException(false, se);
        }

        while (true) {
            //Waiting for DBWork
            if (threadPoolOwner != null) {
                // The while loop re-checks both flags after each wakeup, so a spurious wakeup or
                // an ignored interrupt just waits again.
                threadState = "IN-POOL";
                synchronized (this) {
                    while (noDBWork && !DBAThreadExit) {
                        JVP.traceable.tracePrint("JVP.DBA.Thread", 1, "Thread " +
                                toString() + " IN POOL WAITS FOR WORK");
                        try {
                            // Woken by signalDBMSWork (work) or exitYourSelf (exit), both of which
                            // notify under this same lock.
                            this.wait();
                        } catch (InterruptedException ex) {
                        }
                    }
                }

                //Exit condition
                if (DBAThreadExit) {
                    // Exit is checked before work, so a thread that is told to exit never runs
                    // pending work.
                    threadState = "EXIT";
                    JVP.traceable.tracePrint("JVP.DBA.Thread", 1, "Thread "
                            + toString() + " DIES");
                    return;
                }
            }

            // Blocks until the monitor sends task 3, which ends runDBApplet.
            runDBWork();    //Do DBWork


            // A free-standing thread ends after one work unit and never enters the pool.
            if (threadPoolOwner == null) {
                threadState = "EXIT";
                JVP.traceable.tracePrint("JVP.DBA.Thread", 2, "Thread "
                        + toString() + " DIES");
                return;
            }

            //Return Thread back to Thread Pool, if current Thread is not
            //free-standing
            noDBWork = true;
            // noDBWork is reset on the line above before the thread rejoins the pool; if this
            // order were reversed, a caller could take the thread and signal it first, and the
            // later reset would erase that signal.
            threadPoolOwner.putThreadBackToPool(this);
            JVP.traceable.tracePrint("JVP.DBA.Thread", 1, "return thread " +
                    toString() + " back to pool");
        }

    }

    //Signal to the Thread that it has got some tasks
    public void signalDBMSWork() {
        synchronized (this) { //puts a lock in the object
            JVP.traceable.tracePrint("JVP.DBA.Thread", 2, "Thread "
                    + toString() + " IN POOL GETS WORK");
            // Cleared under the lock that run() waits on, so the waiting loop sees it when it
            // wakes.
            noDBWork = false;
            this.notify();  //Wakeup thread
        }
    }

    //DBWork
    public void runDBWork() {
        JVP.traceable.tracePrint("JVP.DBA.Thread", 2, "start runDBWork");
        // initialize, runDBApplet and cleanup run in this order: a fresh context list, tasks until
        // task 3, then release of per-work resources.
        initialize();
        runDBApplet();
        cleanup();
        JVP.traceable.tracePrint("JVP.DBA.Thread", 2, "Finish runDBWork");
    }

    private void runDBApplet() {

        int task;

        while (true) {
            threadState = " IDLE";
            JVP.traceable.tracePrint("JVP.DBA.Thread", 4,
                    getName() + " JAVA UDR WAITING on new JLM task code ");
            // Blocks until the monitor posts the next task code.
            task = dbaMonitor.waitDBATask();
            JVP.traceable.tracePrint("JVP.DBA.Thread", 4,
                    getName() + " JAVA UDR receives new JLM task code " +
                    (new Integer(task)).toString());
            if (TimeEventTrace.tracing) {
                TimeEventTrace.StopEvent(EventTraceList.EventContextSwitch, 1);
            }
            if (TimeEventTrace.tracing) {
                TimeEventTrace.StopEvent(EventTraceList.EventC2JAVAContextSwitch, 1);
            }
        try {
            try {
                // Task 1 registers a context, 2 invokes it, 4 closes it, and 3 closes all of them
                // and returns. Each sends status 10 to the monitor when done. Any other code does
                // nothing, and the loop waits again.
                switch (task) {

                    case 1:
                        threadState = "INIT";
                        JVP.traceable.tracePrint("JVP.DBA.Thread", 5, "Running JAVA UDR");
                        // currJavaUDRContext must already have been set through
                        // setCurrentUDRContext; it is added so that task 3 can clean it up later.
                        JavaUDRContextV.add(currJavaUDRContext);
                        dbaMonitor.notifyDBAStatus(10);
                        break;

                    case 2:
                        if (TimeEventTrace.tracing) {
                            TimeEventTrace.StartEvent(EventTraceList.EventLangJavaUDR, threadUID);
                        }
                        threadState = "EXECUTE";
                        // must set locale prior to calling the UDR
                        String locale = getCurrentUDRContext().getUDREnv().getDBLocale();
                        JVP.traceable.tracePrint("JVP.DBA.Thread", 2, "DB_LOCALE " + locale);
                        // The UDR's own locale replaces the thread's locale and encoding before
                        // the call, so getLocale and getEncoding reflect the current UDR.
                        if (locale != null) {
                            parseIfxLocale("db", locale);
                        }
                        // Any SQLException or other Throwable skips the status 10 notification
                        // below and goes to the exception handlers instead.
                        currJavaUDRContext.invokeUDR();
                        if (TimeEventTrace.tracing) {
                            TimeEventTrace.StopEvent(EventTraceList.EventLangJavaUDR, threadUID);
                            TimeEventTrace.StartEvent(EventTraceList.EventContextSwitch, 1);
                            TimeEventTrace.StartEvent(EventTraceList.EventJAVA2CContextSwitch, 1);
                        }
                        // Status 10 is sent only after the UDR call returns normally.
                        dbaMonitor.notifyDBAStatus(10);
                        break;

                    case 4:
                        threadState = "CLOSE";
                        JVP.traceable.tracePrint("JVP.DBA.Thread", 5, "receiving DBA_CLOSE message");
                        JVP.traceable.tracePrint("JVP.DBA.Thread", 5, "trying to " +
                                "close the current java udr context under this dba thread.");
                        // Only the current context is closed. It is removed from the list so that
                        // task 3 does not clean it up a second time.
                        currJavaUDRContext.cleanup();
                        JavaUDRContextV.remove(currJavaUDRContext);
                        currJavaUDRContext = null;
                        JVP.traceable.tracePrint("JVP.DBA.Thread", 5, "finish closing the" +
                                " current java udr context under this dba thread.");
                        JVP.traceable.tracePrint("JVP.DBA.Thread", 5, "just closing udr context but continuing with JAVA UDR");
                        dbaMonitor.notifyDBAStatus(10);
                        break;

                    case 3:
                        threadState = "DESTROY";
                        JVP.traceable.tracePrint("JVP.DBA.Thread", 5, "receiving DBA_DESTROY message");
                        JVP.traceable.tracePrint("JVP.DBA.Thread", 5, "trying to " +
                                "close all java udr contexts under this dba thread.");
                        // Contexts are cleaned up newest first, since removeLast takes the most
                        // recently added one.
                        while (!JavaUDRContextV.isEmpty()) {
                            PerJavaUDRContext p = (PerJavaUDRContext) JavaUDRContextV.removeLast();
                            p.cleanup();
                        }
                        JVP.traceable.tracePrint("JVP.DBA.Thread", 5, "finish closing all" +
                                " java udr contexts under this dba thread.");
                        // initialize() builds a new list at the start of the next runDBWork.
                        JavaUDRContextV = null;
                        JVP.traceable.tracePrint("JVP.DBA.Thread", 5, "stopping JAVA UDR");
                        dbaMonitor.notifyDBAStatus(10);
                        JVP.traceable.tracePrint("JVP.DBA.Thread", 5, "runDBApplet returns");
                        // This is the only way out of the loop. Exceptions are reported and the
                        // loop keeps waiting for tasks.
                        return;
                }
            } catch (AbstractMethodError err) {
                // a missing java.sql/javax.sql method gets its own error code
                String msg;
                // A null message gives -9479. That SQLException is caught by the handler below,
                // like any other SQL error.
                if (err == null || (msg = err.getMessage()) == null) {
                    throw GenErr.sqle(-9479, "AbstractMethodError");
                } else {
                    // Matches a java/sql or javax/sql method with a non-empty argument list, e.g.
                    // "java/sql/ResultSet.getObject(ILjava/lang/Class;)Ljava/lang/Object;" gives
                    // "java/sql/ResultSet.getObject(ILjava/lang/Class;)".
                    Pattern p = Pattern.compile("javax?\\/sql\\/[^(]+\\([^)]+\\)");
                    Matcher m = p.matcher(msg);
                    if (!m.find()) {
                        // A non-matching error is rethrown and reaches the Throwable handler,
                        // which reports -9479.
                        throw err;
                    } else {
                        // The matched method signature becomes the message of error -26491.
                        throw GenErr.sqle(-26491, m.group(0));
                    }
                }
            }
        } catch (SQLException sqle) {
            JVP.traceable.tracePrint("JVP.DBA.Thread", 5, "SQL Exception thrown during UDR execution " + sqle.toString());
            sqle.printStackTrace();
            //Get last exception in the chain
            SQLException last;
            last = sqle;
            // Walks getNextException to the end, e.g. a chain A -> B -> C reports C.
            while (last.getNextException() != null) {
                last = last.getNextException();
            }
            //set exception with lowest level exception only
            if (ifxSQLException == null || ifxSQLException.getSQLException() != last) {
                GenErr.setIfxSQLException(last);
            }
            // Reports the stored ifxSQLException, then the loop waits for the next task.
            dbaMonitor.notifyDBAException(ifxSQLException);

        } catch (Throwable t) {
            JVP.traceable.tracePrint("JVP.DBA.Thread", 5, "Unknown Exception thrown during UDR execution " + t.toString());
            t.printStackTrace();
            // The result of this call is not thrown; the monitor is sent whatever ifxSQLException
            // holds.
            GenErr.sqle(-9479, t.toString(), dbLocale);
            dbaMonitor.notifyDBAException(ifxSQLException);
        }
        }

    }


    public DBAMonitor getDBAMonitor() {
        return dbaMonitor;
    }

    /**
     * Adds the state and UID to Thread's string, e.g. "...,state = IN-POOL T#3", which the trace
     * messages use.
     */
    public String toString() {
        String res = super.toString();
        res += ",state = " + threadState;
        res += " T#" + getThreadUID();
        return res;
    }

    public String getLocale() {
        return dbLocale;
    }

    public String getEncoding() {
        return dbEncoding;
    }

    //return the value of the specified environment variable 
    public String ggetEnv(String envVar) {
        int len[] = new int[1];

        // The native call stores the value's length in len[0] and returns a pointer, or 0 when the
        // variable is unset.
        long envValPtr = UDRLMInfo.ggetEnv(getLminfo(), envVar, len);

        // The buffer is sized from len[0] before the pointer is checked, so an unset variable
        // still allocates a buffer.
        byte buf[] = new byte[len[0]];
        String envVal = null;
        if (envValPtr != 0) {
            UDREnvImpl.copyCString(envValPtr, buf);
            // Decoded with the platform default charset.
            envVal = new String(buf);
        }
        return envVal;
    }

    public IfxSQLException getIfxSQLException() {
        return ifxSQLException;
    }

    public void setIfxSQLException(IfxSQLException ifxsqle) {
        ifxSQLException = ifxsqle;
    }

    public void setHasSolanoConns() {
        hasSolanoConns = true;
    }

    // parse both IFX and NLS locales type at this time
    // convert between IFX_LOCALE and IFX_ENCODING to Java equivalent strings
    private void parseIfxLocale(String prefix, String glsOrNLSLocale) throws SQLException {

        String originalEncoding = null;
        String originalLocale = null;
        String tmpValue = glsOrNLSLocale;

        String tLocale = null;
        String tEncoding = null;
        // Only the text before the first '@' is kept; then '.' separates the locale from an
        // optional encoding. For "en_us.8859-1@x", tLocale is "en_us" and tEncoding is "8859-1".
        // An empty string makes nextToken throw NoSuchElementException.
        StringTokenizer itok = new StringTokenizer(tmpValue, "@");
        tmpValue = itok.nextToken();
        itok = new StringTokenizer(tmpValue, ".");

        tLocale = itok.nextToken();
        if (itok.hasMoreTokens()) {
            tEncoding = itok.nextToken();
        }
        originalEncoding = tEncoding;
        originalLocale = tLocale;
        // now convert to JDK glgId and locale type names
        if (tLocale != null) {
            // A locale tries the standard table first, then the QA table.
            tmpValue = IfxLocales.FromIfxToJdkLocale(tLocale);
            if (tmpValue != null) {
                tLocale = tmpValue;
            } else {
                tLocale = IfxLocales.FromIfxQAToJdkLocale(tLocale);
            }
        }
        if (tEncoding != null) {
            // An encoding is tried as an Informix name, then as a code-set number, then as a QA
            // name, and the first non-null result wins.
            tmpValue = IfxLocales.FromIfxNameToJdkName(tEncoding);
            if (tmpValue != null) {
                tEncoding = tmpValue;
            } else {
                tmpValue = IfxLocales.FromIfxNoToJdkName(tEncoding);
                if (tmpValue != null) {
                    tEncoding = tmpValue;
                } else {
                    tEncoding = IfxLocales.FromIfxQANameToJdkName(tEncoding);
                }
            }
        }
        // If either value is still unmapped, the whole original string is retried as an NLS
        // locale. That returns [locale, encoding] and replaces both values.
        if (tEncoding == null || tLocale == null) {
            String tmpResult[] = IfxLocales.FromNLSToJDK(glsOrNLSLocale);
            if (tmpResult != null) {
                tLocale = tmpResult[0];
                tEncoding = tmpResult[1];
            }
        }
        // try to use a non-default charset supported by the Java runtime
        if (tEncoding == null && originalEncoding != null) {
            // An encoding that no table knows is accepted by its raw name if the JVM has a charset
            // of that name. It is recorded once per pool, with a log line, and any failure while
            // recording is ignored.
            SortedMap<String, Charset> available = Charset.availableCharsets();
            if (available.containsKey(originalEncoding)){
                tEncoding = originalEncoding;
                try {
                    // Only the first thread in a pool to meet this charset records it, so the log
                    // message appears once per pool.
                    if (threadPoolOwner != null && !threadPoolOwner.hasCharset(originalEncoding)){
                        threadPoolOwner.addCharset(originalEncoding);
                        UDRLMInfo.mtLogPrint("JVP: using non-default Java Charset \"" + originalEncoding + "\"");
                    }
                }catch(Exception ex){
                    ; // squash
                }
                if (tLocale == null && originalLocale != null) {
                    tLocale = IfxLocales.FromIfxToJdkLocale(originalLocale);
                    if (tLocale == null) {
                        tLocale = IfxLocales.FromIfxQAToJdkLocale(originalLocale);
                    }
                }
            }
        }
        // Fails with -79784 unless both values resolved; the fields are only written after this
        // check, so a failure leaves the earlier locale and encoding in place.
        if (tLocale == null || tEncoding == null) {
            throw GenErr.sqle(-79784);
	}
        dbLocale = tLocale;
        dbEncoding = tEncoding;
    }
}
