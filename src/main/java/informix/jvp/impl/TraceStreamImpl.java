/*
 * A PrintWriter whose write, print and println overloads all turn their argument into a string and
 * pass it to one synchronized emit. When the target stream is the log's own output stream, each
 * message goes through JVP.log.log with one trailing newline removed. Otherwise it is printed to
 * the stream, with a timestamp prefix at the start of each line. The stream comes from the
 * constructor argument, from a file named by the JVP.trace.file property, or falls back to the
 * log's output stream.
 */
package informix.jvp.impl;

import informix.jvp.JVP;
import informix.jvp.TimeStamp;
import informix.jvp.TraceStream;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

public class TraceStreamImpl
    extends PrintWriter
    implements TraceStream
{
    /**
     * True before anything is written and after any message ending in '\n', so the next message
     * printed to a non-log stream gets a timestamp.
     */
    private boolean newline = true;
    private PrintWriter stream = null;
    private boolean verbose = true;
    private String ts_format = null;

    public TraceStreamImpl(PrintWriter stream) {
        super(stream);
        this.stream = stream;
    }

    public TraceStreamImpl() {
        // The superclass wraps the log's output, but every overridden output method goes through
        // emit, which writes to the stream field chosen below.
        super(JVP.log.outStream());
        String fileProp = JVP.properties.getProperty("JVP.trace.file");
        if (fileProp != null) {
        try {
                FileOutputStream traceFile = new FileOutputStream(fileProp);
                stream = new PrintWriter(traceFile);
                } catch (IOException i ) {
                        return;
                        } catch (SecurityException s ) {
                                return;
                                } finally {
                                        if ( stream == null )
                                        {
                                            JVP.log.log("TraceStreamImpl: could not access " +
                                                 fileProp + " using System.err for trace stream");
                                            stream = JVP.log.outStream();
                                        }
                                }
        }
        else
        {
            stream = JVP.log.outStream();
        }
    }

    public void setVerbose(boolean v ) {
        verbose = v;
        JVP.log.log("TraceStreamImpl: set verbose to " + verbose);
    }

    /**
     * Emits the character: 65 gives "A".
     */
    public void write ( int b ) {
        emit(String.valueOf((char) b));
    }

    public void setError() {
        super.setError();
    }

    /**
     * The bytes are decoded with the platform default charset.
     */
    public void write ( byte[] buf, int off, int len ) {
        emit(new String(buf, off, len));
    }

    public void print ( boolean b ) {
        emit(String.valueOf(b));
    }

    public void print ( char c ) {
        emit(String.valueOf(c));
    }

    public void print ( int i ) {
        emit(Integer.toString(i));
    }

    public void print ( long l ) {
        emit(Long.toString(l));
    }

    public void print ( float f ) {
        emit(Float.toString(f));
    }

    public void print ( double d ) {
        emit(Double.toString(d));
    }

    public void print ( char[] s ) {
        emit(String.valueOf(s));
    }

    public void print ( String s ) {
        emit(s);
    }

    public void print ( Object obj ) {
        emit(String.valueOf(obj));
    }

    /**
     * Each println appends '\n' itself rather than the system line separator, and emit detects the
     * end of a line by that character.
     */
    public void println ( boolean b ) {
        emit( String.valueOf(b) + '\n');
    }

    public void println ( char c ) {
        emit( c + "\n");
    }

    public void println ( int i ) {
        emit( Integer.toString(i) + '\n');
    }

    public void println ( long l ) {
        emit(Long.toString(l) + '\n');
    }

    public void println ( float f ) {
        emit(Float.toString(f) + '\n');
    }

    public void println ( double d ) {
        emit(Double.toString(d) + '\n');
    }

    public void println ( char[] s ) {
        emit(String.valueOf(s) + '\n');
    }

    public void println ( String s ) {
        emit(s + '\n');
    }

    public void println ( Object obj ) {
        emit(String.valueOf(obj) + '\n');
    }

    /**
     * A null or empty message is dropped and leaves the newline state unchanged.
     */
    private synchronized void emit ( String message ) {
        if ( message != null && message.length() > 0)
        {
            // This is a reference comparison, so the log path is taken only when outStream returns
            // the same object that was stored in stream.
            if ( stream == JVP.log.outStream() ) {
                // "done\n" is logged as "done", while "a\nb" is logged whole; newline is set to
                // true because the log handles line starts itself.
                if ( message.charAt(message.length() -1) == '\n' )
                    JVP.log.log(message.substring(0, message.length() - 1));
                else
                    JVP.log.log(message);
                newline = true;
            } else {
                // print("x") followed by println("y") writes a timestamp, ": x", then "y\n";
                // newline is false after the first call and true after the second.
                stream.print(newline?(TimeStamp.now()+": "+message):(message));
                newline = message.charAt(message.length() -1) == '\n';
                if (stream.checkError()) {
                    // The error flag is never cleared, so once set this
                    // is logged on every later write; output goes on.
                    JVP.log.log("TraceStreamImpl:I/O Error on trace stream");
                }
            }
        }
    }
}
