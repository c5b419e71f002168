/*
 * Each test starts standin.Engine in a child JVM with a property file and no statements, then
 * checks its printed answer and the log or trace files it left behind. start writes the
 * properties, points the engine at a log in the temporary folder and returns everything the child
 * printed; log and text resolve and read files by name in that same folder. Two tests instead
 * drive TraceableImpl in this JVM, first creating a LoggerImpl on standard error when JVP.log is
 * still null.
 */
package informix.jvp;

import static org.junit.Assert.*;

import informix.jvp.impl.LoggerImpl;
import informix.jvp.impl.TraceStreamImpl;
import informix.jvp.impl.TraceableImpl;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Init, the log, trace zones, the trace file and the split log, each in a fresh server. */
public class CoreRuntimeTest
{
    /**
     * Passed to the engine as --vpdir; the build.dir system property overrides the target default.
     */
    static final String DIR = System.getProperty("build.dir", "target");
    /**
     * Matches the timestamp that starts each log or trace line, year through milliseconds, for
     * example 2000/01/02 03:04:05.678.
     */
    static final String TS = "\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}";

    /**
     * A new folder per test, so no test reads lines left by another.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** Starts the stand-in server with these properties and no statements; returns its output. */
    String start(String... props) throws Exception
    {
        File p = tmp.newFile("jvp.props");
        // One property per line, the form the engine reads through --props.
        Files.write(p.toPath(), String.join("\n", props).getBytes());
        ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
            "-Djava.security.manager=allow", "-cp", System.getProperty("java.class.path"),
            "standin.Engine", "--vpdir", DIR, "--log", log("jvp.log").getPath(),
            "--props", p.getAbsolutePath());
        // Merging standard error puts exception text into the same returned string as the init
        // answer.
        pb.redirectErrorStream(true);
        // Empty input means the engine gets no statements and ends after init.
        pb.redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")));
        Process pr = pb.start();
        // Reading to the end before waitFor keeps a child with a full pipe from blocking forever.
        String out = new String(readAll(pr), "UTF-8");
        pr.waitFor();
        return out;
    }

    static byte[] readAll(Process pr) throws Exception
    {
        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = pr.getInputStream().read(buf)) > 0; )
            b.write(buf, 0, n);
        return b.toByteArray();
    }

    File log(String name)
    {
        return new File(tmp.getRoot(), name);
    }

    String text(String name) throws Exception
    {
        return new String(Files.readAllBytes(log(name).toPath()), "UTF-8");
    }

    @Test
    public void initAnswers199AndTracesToTheTraceFile() throws Exception
    {
        String trace = log("trace.out").getAbsolutePath();
        assertTrue(start("JVP.trace.settings=JVP.DBA.Context=4", "JVP.trace.file=" + trace)
            .contains("init: 199"));
        String logText = text("jvp.log");
        // The registration line must follow a newline, so it is not the first line, and carries
        // the full timestamp and JVP#1 prefix.
        assertTrue(logText, logText.matches("(?s).*\n" + TS + " JVP#1: Registering service Logger\n.*"));
        // With JVP.trace.file set, the level 4 Context line goes to trace.out and not to the log.
        assertFalse(logText.contains("STARTED DBA serviceDir"));
        assertTrue(text("trace.out").matches(
            "(?s)" + TS + ": Trace: JVP.DBA.Context: STARTED DBA serviceDir\n.*"));
        // a byte dump prints each row in pieces: still one timestamp at the start of each line
        if (JVP.log == null)
            JVP.log = new LoggerImpl(System.err);
        PrintWriter w = new PrintWriter(log("dump.out"));
        // The line is printed because the zone is set to level 1 and the print asks for level 1.
        TraceableImpl t = new TraceableImpl(new TraceStreamImpl(w));
        t.traceSet("dump", 1);
        t.tracePrint("dump", 1, new byte[30]);
        w.close();
        for (String line : Files.readAllLines(log("dump.out").toPath()))
            assertTrue(line, line.matches(TS + ": .*") && line.split(TS, -1).length == 2);
    }

    @Test
    public void verboseSetsOnAPlainTraceStream()
    {
        if (JVP.log == null)
            JVP.log = new LoggerImpl(System.err);
        StringWriter w = new StringWriter();
        // A plain autoflushing PrintWriter adds no timestamp, so the writer must hold exactly "x"
        // and a line separator.
        TraceableImpl t = new TraceableImpl(new PrintWriter(w, true));
        t.traceSet("v", 1);
        // Switching verbose off and on again around the print must neither fail nor stop the level
        // 1 line.
        t.setVerbose("0");
        t.tracePrint("v", 1, "x");
        t.setVerbose("1");
        assertEquals("x" + System.lineSeparator(), w.toString());
    }

    @Test
    public void initFailureIsLoggedAndAnsweredWithoutEndingTheVM() throws Exception
    {
        // A non-numeric pool size makes init throw NumberFormatException; the engine still prints
        // -199 and logs the exception.
        assertTrue(start("JVP.dbathreadpool.poolsize=many").contains("init: -199"));
        assertTrue(text("jvp.log").contains(
            "JVP#1: Unexpected exception at init: java.lang.NumberFormatException"));
    }

    @Test
    public void onlyZonesSetUpToTheirLevelPrint() throws Exception
    {
        // Thread at 5 lets the pool's wait line through, Context at 1 hides its level 4 line, and
        // the format property changes the log's timestamps to HH:mm:ss.
        start("JVP.trace.settings=JVP.DBA.Thread=5,JVP.DBA.Context=1",
            "JVP.trace.timestampformat=HH:mm:ss");
        String logText = text("jvp.log");
        // pool threads trace on their own thread: T#<n> in front, the log's own timestamp format
        assertTrue(logText, logText.matches("(?s).*\nT#\\d+ \\d\\d:\\d\\d:\\d\\d JVP#1: Trace: "
            + "JVP.DBA.Thread: Thread .*IN POOL WAITS FOR WORK\n.*"));
        assertFalse(logText.contains("JVP.DBA.Context"));   // level 4 line, zone at 1
        assertFalse(logText.contains("JVP.DBAThreadPool")); // zone not set
    }

    @Test
    public void splitLogLeavesPiecesOfNLines() throws Exception
    {
        start("JVP.trace.settings=JVP.DBA.Thread=5", "JVP.splitLog=3");
        // the VP id is appended to the split log's name; pieces are renamed .1, .2, ...
        int pieces = 0;
        // Counts jvp.log1.1, jvp.log1.2 and on until the first missing number; each piece must
        // hold exactly three lines.
        for (; log("jvp.log1." + (pieces + 1)).exists(); pieces++) {
            List<String> lines = Files.readAllLines(log("jvp.log1." + (pieces + 1)).toPath());
            assertEquals(lines.toString(), 3, lines.size());
        }
        // Over ten pieces means the level 5 trace wrote more than thirty lines.
        assertTrue(pieces > 10);
        // The live file keeps only the remainder after the last full piece.
        assertTrue(Files.readAllLines(log("jvp.log1").toPath()).size() < 3);
        assertTrue(text("jvp.log1.1").contains("JVP#1: Trace: JVP.DBA.Thread"));
    }
}
