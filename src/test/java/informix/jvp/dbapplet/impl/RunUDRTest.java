/*
 * Compiles demo.Calc against the built classes, installs it as jar calc once, registers routines
 * over its methods, then runs single statements through standin.Engine and compares the answers
 * printed after init. Calc covers plain and boxed arguments, an out parameter, a thrown exception,
 * the UDREnv of the current DBAThreadImpl, an iterator that keeps its count in the UDR state, and
 * a JDBC query over the routine's own connection. Every run appends to one log file, so tests that
 * read it search for unique text or only the part written after its earlier length.
 */
package informix.jvp.dbapplet.impl;

import static org.junit.Assert.*;

import java.io.*;
import java.nio.file.*;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import javax.tools.ToolProvider;
import org.junit.BeforeClass;
import org.junit.Test;
import standin.Engine;

/** Running Java routines of an installed jar through the stand-in server. */
public class RunUDRTest
{
    static final String DIR = System.getProperty("build.dir", "target");
    static final String LOG = DIR + "/runudr-test.log";
    /**
     * upto returns 0 and resets its state to 0 unless the iteration state is 2; in state 2 it
     * counts up and marks the set done once the count passes max, so upto(2) yields 1 and 2, and
     * the third call's 3 is not an answer.
     */
    static final String CALC = "package demo; import com.informix.udr.*;"
        + " import informix.jvp.dbapplet.impl.*; public class Calc {"
        + " public static int add(int a, int b) { return a + b; }"
        + " public static Integer addI(Integer a, Integer b) { return a == null ? -1 : a + b; }"
        + " public static void twice(int a, int[] r) { r[0] = 2 * a; }"
        + " public static int boom(int a) { throw new IllegalStateException(\"boom \" + a); }"
        + " static UDREnv env() { return ((DBAThreadImpl) Thread.currentThread()).getUDREnv(); }"
        + " public static String who(int a) { UDREnv e = env(); e.getLog().log(\"who log\");"
        + "  e.getTraceable().tracePrint(\"demo\", 1, \"who trace\");"
        + "  return e.getName() + \":\" + e.getParamTypeName()[0] + \":\" + e.getReturnTypeName(); }"
        + " public static int upto(int max) { UDREnv e = env(); int st = e.getSetIterationState();"
        + "  if (st != 2) { e.setUDRState(0); return 0; }"
        + "  int n = (Integer) e.getUDRState() + 1; e.setUDRState(n);"
        + "  if (n > max) e.setSetIterationIsDone(true); return n; }"
        + " public static int rows() throws Exception { java.sql.ResultSet rs = ((UDREnvImpl) env())"
        + "  .getJdbcConn().createStatement().executeQuery(\"select count(*) from t1\");"
        + "  rs.next(); return rs.getInt(1); } }";

    static String run(String... lines) throws IOException
    {
        return go(false, lines);
    }

    static String go(boolean share, String... lines) throws IOException
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Copying four entries leaves out --share-thread; five includes it.
        String[] set = {"--vpdir", DIR, "--log", LOG, "--share-thread"};
        Engine.run(java.util.Arrays.copyOf(set, share ? 5 : 4),
            new BufferedReader(new StringReader(String.join("\n", lines))), new PrintStream(b, true));
        String out = b.toString();
        // Skips past "init: 199\n", ten characters, so only the statements' answers remain.
        return out.substring(out.indexOf("init: 199\n") + 10).trim();
    }

    @BeforeClass
    public static void install() throws Exception
    {
        Path src = Files.createTempDirectory("calc");
        Files.write(src.resolve("Calc.java"), CALC.getBytes());
        // The built classes go on the classpath so Calc can use UDREnv and DBAThreadImpl.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp",
            DIR + "/classes", "-d", src.toString(), src.resolve("Calc.java").toString()));
        File jar = src.resolve("calc.jar").toFile();
        JarOutputStream j = new JarOutputStream(new FileOutputStream(jar));
        j.putNextEntry(new ZipEntry("demo/Calc.class"));
        j.write(Files.readAllBytes(src.resolve("demo/Calc.class")));
        j.close();
        String ext = "' language java";
        // wrong, nomethod and noclass name a wrong signature, a missing method and a missing
        // class, for the error test; t1 gets a single row for rows.
        run("execute procedure sqlj.install_jar('" + jar.toURI() + "', 'calc', 0)",
            "create function add(int,int) returns int external name 'calc:demo.Calc.add(int,int)" + ext,
            "create function addi(int,int) returns int external name"
                + " 'calc:demo.Calc.addI(java.lang.Integer,java.lang.Integer)" + ext,
            "create procedure twice(int, out int) external name 'calc:demo.Calc.twice(int,int[])" + ext,
            "create function wrong(int) returns int external name 'calc:demo.Calc.add(java.lang.String)" + ext,
            "create function nomethod(int) returns int external name 'calc:demo.Calc.nope(int)" + ext,
            "create function noclass(int) returns int external name 'calc:demo.Nope.f(int)" + ext,
            "create function boom(int) returns int external name 'calc:demo.Calc.boom(int)" + ext,
            "create function who(int) returns lvarchar external name 'calc:demo.Calc.who(int)" + ext,
            "create function upto(int) returns int with (iterator) external name 'calc:demo.Calc.upto(int)" + ext,
            "create function rows() returns int external name 'calc:demo.Calc.rows()" + ext,
            "create table t1(a int)", "insert into t1 values (5)");
    }

    @Test
    public void addAndNoRegistry() throws Exception
    {
        assertEquals("3", run("execute function add(1, 2)"));
        // No RMI registry is started here, and the engine logs that it found none.
        assertTrue(new String(Files.readAllBytes(Paths.get(LOG))).contains("rmiregistry probably not running"));
    }

    @Test
    public void nullArguments() throws Exception
    {
        // A null for a primitive int fails with -9452; the boxed addI gets the null and returns
        // -1.
        assertEquals("error -9452: int/long", run("execute function add(1, null)"));
        assertEquals("-1", run("execute function addi(null, 2)"));
    }

    @Test
    public void outParameter() throws Exception
    {
        // twice writes 2 * 21 into its int[] slot, which comes back as the procedure's answer.
        assertEquals("42", run("execute procedure twice(21)"));
    }

    @Test
    public void typeMethodClassErrors() throws Exception
    {
        // -9447 for mismatched argument types, -9449 for a missing method, -9442 for a missing
        // class.
        assertTrue(run("execute function wrong(1)").startsWith("error -9447:"));
        assertTrue(run("execute function nomethod(1)").startsWith("error -9449:"));
        assertTrue(run("execute function noclass(1)").startsWith("error -9442:"));
    }

    @Test
    public void routineException() throws Exception
    {
        assertTrue(run("execute function boom(7)").contains("IllegalStateException: boom 7"));
    }

    @Test
    public void freeStandingThread() throws Exception
    {
        // what init does with JVP.dbathreadpool.poolsize=0
        Object pool = UDRDBAContextImpl.dbaThreadPool;
        // With no pool, the routine must still run and answer 3; the finally block restores the
        // pool for the other tests.
        UDRDBAContextImpl.dbaThreadPool = null;
        try {
            assertEquals("3", run("execute function add(1, 2)"));
        } finally {
            UDRDBAContextImpl.dbaThreadPool = (informix.jvp.dbapplet.DBAThreadPool) pool;
        }
    }

    @Test
    public void sharedThread() throws Exception
    {
        // With a shared thread, both statements answer, one line each.
        assertEquals("3\n7", go(true, "execute function add(1, 2)", "execute function add(3, 4)"));
        // calls nested in one statement: the inner ones first; shared, all three run on one thread
        informix.jvp.JVP.traceable.traceSet("JVP.JLM", 3);
        for (boolean share : new boolean[] {true, false}) {
            // The log's length before the run, so only lines from this run are matched.
            int from = Files.readAllBytes(Paths.get(LOG)).length;
            assertEquals("10", go(share, "execute function add(add(1, 2), add(3, 4))"));
            byte[] log = Files.readAllBytes(Paths.get(LOG));
            // Each activation line ends with its thread tag, T# and a number; three nested calls
            // must log three, and one distinct tag when shared.
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("activate JAVA UDR: .* (T#\\d+)\n")
                .matcher(new String(log, from, log.length - from));
            java.util.List<String> threads = new java.util.ArrayList<String>();
            while (m.find())
                threads.add(m.group(1));
            assertEquals(3, threads.size());
            assertTrue(threads.toString(), !share || new java.util.HashSet<String>(threads).size() == 1);
        }
        // A failing inner call gives one error line naming boom 1, and the next statement on the
        // shared thread still answers 7.
        assertTrue(go(true, "execute function add(boom(1), 2)", "execute function add(add(1, 2), 4)")
            .matches("error -?\\d+: .*boom 1\n7"));
    }

    @Test
    public void udrEnv() throws Exception
    {
        informix.jvp.JVP.traceable.traceSet("demo", 1);
        // who returns its name, the first parameter type and the return type; its log and trace
        // lines reach the shared log because zone demo is at 1.
        assertEquals("who:int:lvarchar", run("execute function who(1)"));
        String log = new String(Files.readAllBytes(Paths.get(LOG)));
        assertTrue(log.contains("who log") && log.contains("who trace"));
        assertEquals("1\n2", run("execute function upto(2)"));
        // t1 holds the one row inserted at install time.
        assertEquals("1", run("execute function rows()"));
    }
}
