/*
 * Writes each log line to a PrintWriter that wraps the stream given to the constructor. A line is
 * an optional DBA thread tag, an optional timestamp, "JVP#" plus the VP id, then the message.
 * After printing, log() checks the stream for errors, asks the DBA log to check itself, and copies
 * the line to the registered service queue if there is one. The stream, verbosity, formatter and
 * service are static, so every LoggerImpl instance shares them.
 */
package informix.jvp.impl;

import informix.jvp.JVP;
import informix.jvp.JVPError;
import informix.jvp.JVPService;
import informix.jvp.Logger;
import informix.jvp.dbapplet.DBAThread;
import informix.jvp.dbapplet.impl.DBALogImpl;
import informix.jvp.dbapplet.impl.UDRDBAContextImpl;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Implementation of the Logger
 */
public class LoggerImpl
implements Logger
{

    /*-------------------------------------------*\
    |   Local vars
    \*-------------------------------------------*/
/**
 * log stream
 */
    private static PrintWriter logStream = null;
    private static JVPService logService = null;
/**
 * specifies if messages from DBA threads are prefixed with the thread id
 */
    private static boolean       verbose = true;
    private static SimpleDateFormat formatter = null;
    private static final String DEFAULT_FMT="yyyy/MM/dd HH:mm:ss.SSS";
    private String ts_format;
    /**
     * A null stream ends the process with JVP.exit(2). Constructing another logger replaces the
     * stream and formatter for every instance.
     */
    public LoggerImpl(PrintStream strm)
    {
	if (strm == null) {
	    JVP.exit(2);
	}
	LoggerImpl.logStream = new PrintWriter(strm);
	formatter= new SimpleDateFormat(DEFAULT_FMT);
    }

    public void setVerbose(boolean verbose)
    {
	LoggerImpl.verbose = verbose;
    }

    public void setTimeStampFormat(String format)
    {
	ts_format = format;
	// A null or empty pattern sets the formatter to null, so log() leaves the timestamp out. A
	// pattern that SimpleDateFormat rejects is reported on the log, and the default pattern is
	// used instead.
	if ((format==null) ||(format.length()==0)) {
	    formatter = null;
	    return;
	}
	    
	try {
	    formatter = new SimpleDateFormat(format);
	}
	catch (Exception e) {
	    logStream.println("Bad timestamp format "+format);
	    ts_format = DEFAULT_FMT;
	    formatter = new SimpleDateFormat(DEFAULT_FMT);
	}
    }

    /**
     * writes a message to the log stream
     */
    public synchronized void log(String mess)
    {
	String message = null;
	String tid = "";
	if ( verbose ) {
	    // Only DBA threads get a tag; for example, thread UID 7 gives "T#7 ".
	    if ( Thread.currentThread() instanceof DBAThread ) {
		//
		// DBA Thread
		//
		tid ="T#"+((DBAThread)Thread.currentThread()).getThreadUID()+" ";
	    }
	}
	Date currentTime = new Date();
	String dateStr = null;
	try {
	    if(formatter !=null)
		dateStr = formatter.format(currentTime);
	}
	catch (Exception e) {
	    logStream.println("Bad timestamp format "+ts_format);
	    setTimeStampFormat(DEFAULT_FMT);
	    dateStr = formatter.format(currentTime);
	}
	// With thread UID 7 and VP id 3, the line is "T#7 <timestamp> JVP#3: msg", or "T#7 JVP#3: msg"
	// when the formatter is null.
	if(dateStr != null)
	    message = tid+dateStr+" JVP#"+UDRDBAContextImpl.vpid+": "+mess;
	else
	    message = tid+"JVP#"+UDRDBAContextImpl.vpid+": "+mess;

	logStream.println(message);
	// checkError() flushes the writer and reports any earlier write failure; a failure ends the
	// process with error code 6.
	if ( logStream.checkError() ) {
	    JVPError.errorExit(6,
			   "I/O Error on log file");
	}
	if (JVP.dbaLog != null) 
	    ((DBALogImpl)JVP.dbaLog).checkLog();
	if (logService ==null) return;
	logService.addToQueue(message);
    }

    public void setService(JVPService service)
    {
	logService = service;
    }
	
   /**
    * writes a stack trace to the log.
    */
   public void log(Throwable thr)
   {
      // Unlike log(String), this is not synchronized, adds no prefix, checks no stream error and
      // sends nothing to the service queue.
      thr.printStackTrace(logStream);
   }

   public synchronized void logStatus(String mess)
   {
      log("Status: "+mess);
   }

   public synchronized void logTrace(String mess)
   {
      log("Trace: "+mess);
   }

    /*-------------------------------------------*\
    |  query methods                              *
    \*-------------------------------------------*/
/**
 * provides access to the output stream used by the logger.
 */
    public PrintWriter  outStream()
    {
	return logStream;
    }

}
