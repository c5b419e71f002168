package informix.jvp.dbapplet.impl;

import informix.jvp.JVP;
import informix.jvp.impl.LoggerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * The split log. With splitLog > 0 the log goes to logFileName through this stream (System.err,
 * System.out and a new LoggerImpl, which redirects every Logger); after splitLog lines the file
 * is closed, renamed to logFileName.N with the next free piece number N, and a fresh file is
 * opened. Lines are counted here at their ends, so System.out lines and stack traces count as
 * well as Logger lines. With 0 the log is left alone.
 */
public class DBALogImpl extends OutputStream
{
    private final String logFileName;
    private final int splitLog;
    private FileOutputStream file;
    private int lines = 0;
    private int piece = 0;

    public DBALogImpl(String logFileName, int splitLog) throws IOException
    {
        this.logFileName = logFileName;
        this.splitLog = splitLog;
        if (splitLog <= 0)
            return;
        file = new FileOutputStream(logFileName, true);
        System.setErr(new PrintStream(this, true));
        System.setOut(System.err);
        JVP.log = new LoggerImpl(System.err);
    }

    /**
     * Called by LoggerImpl after every log line. The split is done in write, at the end of the
     * line that fills a piece, so nothing is left to do here.
     */
    public void checkLog()
    {
    }

    public synchronized void write(int b) throws IOException
    {
        file.write(b);
        if (b == '\n')
            lineDone();
    }

    public synchronized void write(byte[] buf, int off, int len) throws IOException
    {
        int start = off;
        for (int i = off; i < off + len; i++) {
            if (buf[i] == '\n') {
                file.write(buf, start, i + 1 - start);
                start = i + 1;
                lineDone();
            }
        }
        file.write(buf, start, off + len - start);
    }

    public synchronized void flush() throws IOException
    {
        file.flush();
    }

    private void lineDone() throws IOException
    {
        if (++lines < splitLog)
            return;
        lines = 0;
        file.close();
        File piecefile;
        do {
            piecefile = new File(logFileName + "." + (++piece));
        } while (piecefile.exists());
        new File(logFileName).renameTo(piecefile);
        file = new FileOutputStream(logFileName, true);
    }
}
