/*
 * Compiles two classes from source text into a jar, then passes `Engine.run` a script of SQL lines
 * and checks the output lines it prints. The script installs the jar, declares types and functions
 * bound to methods of `ct.R`, runs them, and compares the trailing results with expected text.
 * `run` joins the lines with newlines, reads the output back as UTF-8 lines and shares one log
 * file across both tests. One test covers scalar, collection, row, opaque, distinct and BLOB
 * conversions; the other covers null arguments, an OUT collection and encode or decode errors.
 */
package com.informix.lang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import javax.tools.ToolProvider;
import org.junit.Test;
import standin.Engine;

/** Conversions and complex arguments through the stand-in server. */
public class ComplexArgsTest {
  /**
   * Each method makes one small visible change, so every expected result shows both the argument
   * conversion and the return conversion. For example, dnext adds 86400000 ms, turning 2024-02-28
   * into 2024-02-29 because that year has a leap day.
   */
  private static final String SRC = "package ct; import java.sql.*; import java.util.*;\n"
      + "public class R {\n"
      + " public static java.sql.Date dnext(java.sql.Date d) { return new java.sql.Date(d.getTime() + 86400000L); }\n"
      + " public static Timestamp ts(Timestamp t) { return new Timestamp(t.getTime() + 1000); }\n"
      + " public static String iv(String s) { return s; }\n"
      + " public static long neg(long v) { return -v; }\n"
      + " public static int sum(Collection c) { int s = 0; for (Object o : c) s += (Integer) o; return s; }\n"
      + " public static List rev(Collection c) { List l = new ArrayList(c); Collections.reverse(l); return l; }\n"
      + " public static String st(Struct s) throws SQLException { return s.getSQLTypeName() + Arrays.asList(s.getAttributes()); }\n"
      + " public static String who(P p) { return p.s + p.i; }\n"
      + " public static P pt(P p) { p.i++; return p; }\n"
      + " public static int dist(P p) { return p.i * 10; }\n"
      + " public static String blen(Blob b) throws SQLException { return new String(b.getBytes(1, (int) b.length())); }\n"
      + " public static Blob bback(Blob b) { return b; }\n"
      + " public static String ch(String s) { return s + '!'; }\n"
      + " public static String vc(String s) { return s + '?'; }\n"
      + " public static java.math.BigDecimal mon(java.math.BigDecimal d) { return d.negate(); }\n"
      + " public static String lv(String s) { return s.toUpperCase(); }\n"
      + " public static java.math.BigDecimal dec(java.math.BigDecimal d) { return d.add(java.math.BigDecimal.ONE); }\n"
      + " public static long bi(long v) { return v + 1; }\n"
      + " public static short sm(short v) { return (short) (v * 2); }\n"
      + " public static double fl(double v) { return v / 2; }\n"
      + " public static float sf(float v) { return v * 2; }\n"
      + " public static boolean bo(boolean b) { return !b; }\n"
      + " public static int nsum(Set c) { return c == null ? -1 : sum(c); }\n"
      + " public static int nrow(Struct s) { return s == null ? -1 : 1; }\n"
      + " public static void om(Collection[] r, int n) { r[0] = new ArrayList(); for (int i = 1; i <= n; i++) r[0].add(i); }\n"
      + " public static List pl(int n) { P p = new P(); p.i = n; return Arrays.asList(p); }\n"
      + "}\n";
  /**
   * readSQL keeps the SQL type name in t and skips the string when that name is dint, so the
   * distinct type over integer reads only an int. writeSQL throws for a negative i, which the
   * second test reaches through pl(-1).
   */
  private static final String P = "package ct; import java.sql.*;\n"
      + "public class P implements SQLData { String s = \"\", t; int i;\n"
      + " public String getSQLTypeName() { return t; }\n"
      + " public void readSQL(SQLInput in, String n) throws SQLException { t = n; if (!n.equals(\"dint\")) s = in.readString(); i = in.readInt(); }\n"
      + " public void writeSQL(SQLOutput o) throws SQLException { if (i < 0) throw new SQLException(\"i < 0\"); o.writeString(s); o.writeInt(i); }\n"
      + "}\n";

  /**
   * Writes both sources under ct/ in a fresh temp directory, compiles them and packs the classes
   * into ct.jar; the absolute path is put into the install_jar file URL.
   */
  private static String jar() throws Exception {
    File tmp = Files.createTempDirectory("cplx").toFile();
    new File(tmp, "ct").mkdirs();
    for (String c : new String[] {"R", "P"}) {
      PrintWriter w = new PrintWriter(new File(tmp, "ct/" + c + ".java"));
      w.print(c.equals("R") ? SRC : P);
      w.close();
    }
    // With null streams the compiler uses the standard in, out and err streams, and a result of 0
    // means both files compiled.
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", tmp.getPath(),
        tmp + "/ct/R.java", tmp + "/ct/P.java"));
    File f = new File(tmp, "ct.jar");
    JarOutputStream out = new JarOutputStream(Files.newOutputStream(f.toPath()));
    // Entry names follow the package path, so ct.R and ct.P resolve inside the jar.
    for (String c : new String[] {"R", "P"}) {
      out.putNextEntry(new JarEntry("ct/" + c + ".class"));
      out.write(Files.readAllBytes(new File(tmp, "ct/" + c + ".class").toPath()));
    }
    out.close();
    return f.getAbsolutePath();
  }

  /**
   * For example, fn("neg", "int8", "int8", "long") gives "create function neg(int8) returns int8
   * external name 'ct:ct.R.neg(long)' language java": jar id ct, then the class and method, then
   * the Java signature.
   */
  private static String fn(String name, String args, String ret, String sig) {
    return "create function " + name + "(" + args + ") returns " + ret + " external name 'ct:ct.R."
        + name + "(" + sig + ")' language java";
  }

  @Test
  public void conversionsAndComplexArguments() throws Exception {
    // Sets a trace zone in the same zone=level form that JVPControl takes on its port.
    informix.jvp.impl.TraceableImpl.zoneTabInit("JVP.JLM.INVOKE=2");
    // Order matters: the jar and the types must exist and be mapped to ct.P through
    // sqlj.udtextnames before the functions that name them are created. The 22 execute lines come
    // last.
    String[] lines = {"execute procedure sqlj.install_jar('file:" + jar() + "', 'ct', 0)",
        "create row type prow (s varchar(10), i int)",
        "create opaque type popq (internallength = variable, maxlen = 100)",
        "create distinct type dint as integer",
        "insert into sqlj.udtextnames values ('prow', 'ct.P')",
        "insert into sqlj.udtextnames values ('popq', 'ct.P')",
        "insert into sqlj.udtextnames values ('dint', 'ct.P')",
        fn("dnext", "date", "date", "java.sql.Date"),
        fn("ts", "datetime year to second", "datetime year to second", "java.sql.Timestamp"),
        fn("iv", "interval day to second", "interval day to second", "java.lang.String"),
        fn("neg", "int8", "int8", "long"),
        fn("sum", "set(integer not null)", "integer", "java.util.Collection"),
        fn("rev", "list(integer not null)", "list(integer not null)", "java.util.Collection"),
        fn("st", "row(a int, b varchar(5))", "lvarchar", "java.sql.Struct"),
        fn("who", "prow", "lvarchar", "ct.P"),
        fn("pt", "popq", "popq", "ct.P"),
        fn("dist", "dint", "integer", "ct.P"),
        fn("blen", "blob", "lvarchar", "java.sql.Blob"),
        fn("bback", "blob", "blob", "java.sql.Blob"),
        fn("ch", "char(5)", "char(8)", "java.lang.String"),
        fn("vc", "varchar(10)", "varchar(12)", "java.lang.String"),
        fn("lv", "lvarchar", "lvarchar", "java.lang.String"),
        fn("dec", "decimal(10,2)", "decimal(10,2)", "java.math.BigDecimal"),
        fn("mon", "money", "money", "java.math.BigDecimal"),
        fn("bi", "bigint", "bigint", "long"),
        fn("sm", "smallint", "smallint", "short"),
        fn("fl", "float", "float", "double"),
        fn("sf", "smallfloat", "smallfloat", "float"),
        fn("bo", "boolean", "boolean", "boolean"),
        "execute function dnext('2024-02-28')",
        "execute function ts('2024-02-28 23:59:59')",
        "execute function iv('5 10:11:12')",
        "execute function neg(-12345678901)",
        "execute function sum('{1,2,3}')",
        "execute function rev('list{1,2,3}')",
        "execute function st('row(1,''x'')')",
        "execute function who('row(''Ann'',33)')",
        "execute function pt('(''p'',1)')",
        "execute function dist(4)",
        "execute function blen('abc')",
        "execute function bback('abc')",
        "execute function ch('ab')",
        "execute function vc('a b')",
        "execute function lv('sé')",
        "execute function dec(12.34)",
        "execute function mon(7.5)",
        "execute function bi(9000000000)",
        "execute function sm(-21)",
        "execute function fl(5)",
        "execute function sf(1.25)",
        "execute function bo('t')"};
    // Traced results: neg(-12345678901) gives 12345678901, sm(-21) gives -42, fl(5) gives 2.5,
    // dec(12.34) gives 13.34, pt('p',1) gives ('p',2) because pt increments i, and dist(4) gives
    // 40 because dint reads only the int.
    List<String> out = run("cplx", lines);
    // Only the last 22 lines are compared, one per execute line, so any output from the setup
    // statements is ignored.
    assertEquals(Arrays.asList("2024-02-29", "2024-02-29 00:00:00", "5 10:11:12", "12345678901", "6",
        "list{3,2,1}", "row(a int,b varchar(5))[1, x]", "Ann33", "('p',2)", "40", "abc", "abc", "ab!", "a b?", "SÉ", "13.34", "-7.5",
        "9000000001", "-42", "2.5", "2.5", "false"), out.subList(out.size() - 22, out.size()));
    // the BLOB arguments of a routine without OUT parameters are closed after the call
    assertTrue(new String(Files.readAllBytes(log.toPath())).contains("Closing BLOB param"));
  }

  @Test
  public void nullAndBadCollectionsAndOutCollectionInTheFirstSlot() throws Exception {
    // nsum and nrow receive null and return -1. om(3) fills r[0] with 1 to 3 as its OUT multiset.
    // nsum('{1,x}') has an element that is not an integer, and pl(-1) returns a P whose writeSQL
    // throws.
    List<String> out = run("cplxnull", "execute procedure sqlj.install_jar('file:" + jar() + "', 'ct', 0)",
        "create function nsum(set(integer not null)) returns integer external name"
            + " 'ct:ct.R.nsum(java.util.Set)' language java",
        "create function nrow(row(a int, b varchar(5))) returns integer external name"
            + " 'ct:ct.R.nrow(java.sql.Struct)' language java",
        "create procedure om(out multiset(integer not null), int) external name"
            + " 'ct:ct.R.om(java.util.Collection[],int)' language java",
        "create function pl(int) returns list(row(s varchar(10), i int) not null) external name"
            + " 'ct:ct.R.pl(int)' language java",
        "execute function nsum(null)", "execute function nrow(null)", "execute procedure om(3)",
        "execute function nsum('{1,x}')", "execute function pl(-1)");
    // The window from size-5 to size-2 holds the three successful results, ahead of the two error
    // lines.
    assertEquals(Arrays.asList("-1", "-1", "multiset{1,2,3}"), out.subList(out.size() - 5, out.size() - 2));
    // a collection argument that does not decode, or a collection result that does not encode
    String bad = out.subList(out.size() - 2, out.size()).toString();
    // Expects both final lines to start with "error", the second carrying the "i < 0" message from
    // writeSQL.
    assertTrue(bad, bad.matches("\\[error .*, error .*i < 0\\]"));
  }

  /**
   * Static so both tests, and every run call, share the one log file that the first run creates.
   */
  private static File log;

  /** Runs the stand-in server on a database of its own; returns its output lines. */
  private static List<String> run(String db, String... lines) throws Exception {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    if (log == null) // init runs once a VM, so its first log is the VP's log
      log = File.createTempFile("jvp", ".log");
    // Each test passes its own database name. The VP directory comes from the build.dir system
    // property, defaulting to "target".
    String[] settings = {"--db", db, "--vpdir", System.getProperty("build.dir", "target"),
        "--log", log.getPath(), "--db-locale", "en_us.utf8"};
    // Output is printed as UTF-8, which lets lv('sé') come back as SÉ and compare equal to the
    // expected text.
    Engine.run(settings, new BufferedReader(new StringReader(String.join("\n", lines))),
        new PrintStream(b, true, "UTF-8"));
    // Splitting on "\n" yields one list entry per output line, which the tests index from the end.
    return Arrays.asList(b.toString("UTF-8").split("\n"));
  }
}
