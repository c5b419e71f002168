/*
 * Builds small jars once, then runs SQL statements through standin.Engine on a database named per
 * test and compares the answer lines. compile writes each class into package jj and compiles it
 * with the system compiler; jar packs one class, optionally with a deployment descriptor, and
 * returns a quoted file URL ready to splice into install_jar. run drops the first two output
 * lines, so index 0 is the first statement's answer. Installed jars are stored as
 * database.informix.name, so with a distinct database per test (jj1 to jj10) the tests' jars never
 * meet, though all share one log and one jar temp directory.
 */
package informix.jvp.dbapplet.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import javax.tools.ToolProvider;
import informix.jvp.DBA;
import org.junit.BeforeClass;
import org.junit.Test;
import standin.Engine;
import standin.Natives;

/** The jar jobs (install, replace, remove, deploy, paths, UDT names, rename) through the stand-in server. */
public class JarJobsTest {
  /**
   * Holds the sources, class files, jars, the log and the engine's cached jar copies.
   */
  private static File tmp;
  /**
   * Quoted 'file:...' URLs of the jars built in jars.
   */
  private static String calc, calc2, other, dep, use, help, len;

  @BeforeClass
  public static void jars() throws Exception {
    tmp = Files.createTempDirectory("jarjobs").toFile();
    // v1 and v2 both define jj.Calc; v2's add adds 100, so add(1, 2) answering 103 shows the
    // replaced jar is running.
    File v1 = compile("v1", "public class Calc { public static int add(int a, int b) { return a + b; } }",
        "public class Other { }",
        "public class Helper { public static int twice(int a) { return 2 * a; } }",
        "public class User { public static int twice(int a) { return Helper.twice(a); } }",
        "public class Len { public static int len(String s) throws Exception {"
            + " return informix.jvp.dbapplet.impl.JVPClassLoader.getUDTLength(s); } }");
    File v2 = compile("v2", "public class Calc { public static int add(int a, int b) { return a + b + 100; } }");
    calc = jar("calc", v1, null, "Calc");
    calc2 = jar("calc2", v2, null, "Calc");
    other = jar("other", v1, null, "Other");
    // SQLActions descriptor: the install block creates dadd over thisjar and grants it to public;
    // the remove block drops it.
    dep = jar("dep", v1, "SQLActions[] = {\"BEGIN INSTALL\n"
        + "create function dadd(int, int) returns int external name 'thisjar:jj.Calc.add(int,int)' language java;\n"
        + "grant execute on function dadd to public;\nEND INSTALL\",\n"
        + "\"BEGIN REMOVE\ndrop function dadd(int, int);\nEND REMOVE\"}\n", "Calc");
    use = jar("use", v1, null, "User");
    help = jar("help", v1, null, "Helper");
    len = jar("len", v1, null, "Len");
  }

  private static File compile(String name, String... classes) throws Exception {
    File dir = new File(tmp, name);
    String[] args = new String[classes.length + 2];
    args[0] = "-d";
    args[1] = dir.getPath();
    for (int i = 0; i < classes.length; i++) {
      // The class name is the third word of the source, so "public class Calc ..." is written as
      // src0/jj/Calc.java; each source gets its own src directory.
      File src = new File(dir, "src" + i + "/jj/" + classes[i].split(" ")[2] + ".java");
      src.getParentFile().mkdirs();
      PrintWriter w = new PrintWriter(src);
      // The jj package is prepended so every class compiles into dir/jj, where jar looks for it.
      w.println("package jj; " + classes[i]);
      w.close();
      args[i + 2] = src.getPath();
    }
    // The compiler returns 0 on success; null streams use its defaults.
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args));
    return dir;
  }

  private static String jar(String name, File dir, String deploy, String cls) throws Exception {
    File f = new File(tmp, name + ".jar");
    Manifest mf = new Manifest();
    mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    // Only descriptor jars get a per-entry manifest section marking deploy.txt with
    // SQLJDeploymentDescriptor TRUE.
    if (deploy != null) {
      Attributes a = new Attributes();
      a.putValue("SQLJDeploymentDescriptor", "TRUE");
      mf.getEntries().put("deploy.txt", a);
    }
    JarOutputStream out = new JarOutputStream(new FileOutputStream(f), mf);
    // Each jar holds a single class, so the use jar lacks Helper and can only reach it through a
    // Java path.
    out.putNextEntry(new JarEntry("jj/" + cls + ".class"));
    out.write(Files.readAllBytes(new File(dir, "jj/" + cls + ".class").toPath()));
    if (deploy != null) {
      out.putNextEntry(new JarEntry("deploy.txt"));
      out.write(deploy.getBytes("UTF-8"));
    }
    out.close();
    // Quoted so the value is already an SQL string literal.
    return "'file:" + f.getAbsolutePath() + "'";
  }

  /** Runs the lines through the stand-in server on database db; returns its answers. */
  private static List<String> run(String db, String... lines) throws Exception {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    // --jar-temp puts the engine's cached jar files under tmp, where tmpJar looks for them.
    String[] settings = {"--db", db, "--vpdir", System.getProperty("build.dir", "target"),
        "--log", new File(tmp, "jvp.log").getPath(), "--jar-temp", tmp.getPath()};
    Engine.run(settings, new BufferedReader(new StringReader(String.join("\n", lines))),
        new PrintStream(b, true, "UTF-8"));
    List<String> out = Arrays.asList(b.toString("UTF-8").split("\n"));
    return out.subList(2, out.size()); // hello's line and init's answer
  }

  private static File tmpJar(String name) {
    // The cache file is named after the full stored jar name, for example jj1.informix.calcb.jar.
    return new File(JarHandler.getJarTmpPath() + name + ".jar");
  }

  @Test
  public void installStoresTheJarAndReadsItBackFromTheBlob() throws Exception {
    List<String> out = run("jj1", "execute procedure sqlj.install_jar(" + calc + ", 'calc', 0)",
        "create function add(int, int) returns int external name 'calc:jj.Calc.add(int,int)' language java",
        "execute function add(1, 2)",
        "select jarname from 'sqlj'.retained_jars",
        "execute procedure sqlj.install_jar(" + calc + ", 'calc', 0)");
    // install answers ok, create function "0 row(s)", add(1, 2) gives 3, and retained_jars holds
    // the name qualified by database and owner; installing calc again fails with -9485.
    assertEquals(Arrays.asList("ok", "0 row(s)", "3", "jj1.informix.calc"), out.subList(0, 4));
    assertTrue(out.get(4), out.get(4).startsWith("error -9485"));

    run("jj1", "execute procedure sqlj.install_jar(" + calc + ", 'calcb', 0)");
    // Deleting the cached copy forces the next run to read calcb back from the stored blob; it
    // answers 5 and writes the cache file again.
    assertTrue(tmpJar("jj1.informix.calcb").delete());
    out = run("jj1", "create function addb(int, int) returns int external name 'calcb:jj.Calc.add(int,int)' language java",
        "execute function addb(2, 3)");
    assertEquals("5", out.get(1));
    assertTrue(tmpJar("jj1.informix.calcb").exists());
  }

  @Test
  public void replaceAndRemoveCheckTheRoutinesThatUseTheJar() throws Exception {
    List<String> out = run("jj2", "execute procedure sqlj.install_jar(" + calc + ", 'calc', 0)",
        "create function add(int, int) returns int external name 'calc:jj.Calc.add(int,int)' language java",
        "execute function add(1, 2)",
        "execute procedure sqlj.replace_jar(" + other + ", 'calc')",
        "execute procedure sqlj.replace_jar(" + calc2 + ", 'calc')",
        "execute function add(1, 2)",
        "execute procedure sqlj.remove_jar('calc', 0)",
        "drop function add(int, int)",
        "execute procedure sqlj.remove_jar('calc', 0)",
        "select count(*) from 'sqlj'.retained_jars",
        "execute procedure sqlj.remove_jar('calc', 0)");
    assertEquals("3", out.get(2));
    // Replacing calc with a jar that lacks jj.Calc fails with -9489 while add uses it; replacing
    // with calc2 works and add then gives 103.
    assertTrue(out.get(3), out.get(3).startsWith("error -9489"));
    assertEquals(Arrays.asList("ok", "103"), out.subList(4, 6));
    // Removing fails with -9488 while add still exists; after the drop it works, retained_jars
    // counts 0, a third remove fails with -9487 and the cached file is gone.
    assertTrue(out.get(6), out.get(6).startsWith("error -9488"));
    assertEquals(Arrays.asList("0 row(s)", "ok", "0"), out.subList(7, 10));
    assertTrue(out.get(10), out.get(10).startsWith("error -9487"));
    assertFalse(tmpJar("jj2.informix.calc").exists());

    // a replace that fails keeps the installed jar's cached copy
    out = run("jj7", "execute procedure sqlj.install_jar(" + calc + ", 'calc', 0)",
        "create function add(int, int) returns int external name 'calc:jj.Calc.add(int,int)' language java",
        "execute procedure sqlj.replace_jar(" + other + ", 'calc')",
        "execute function add(1, 2)");
    // After the failed replace, add still runs v1 and answers 3.
    assertEquals("3", out.get(3));
  }

  @Test
  public void deploymentDescriptorRunsOnInstallAndRemove() throws Exception {
    // A deploy argument of 1 makes install run the descriptor's install block and remove run its
    // remove block, so dadd is gone afterwards (-674).
    List<String> out = run("jj3", "execute procedure sqlj.install_jar(" + dep + ", 'dep', 1)",
        "execute function dadd(2, 2)",
        "select externalname from 'informix'.sysprocedures where procname = 'dadd'",
        "execute procedure sqlj.remove_jar('dep', 1)",
        "execute function dadd(2, 2)");
    // thisjar in the descriptor is stored as the full jar name, jj3.informix.dep.
    assertEquals(Arrays.asList("ok", "4", "jj3.informix.dep:jj.Calc.add(int,int)", "ok"),
        out.subList(0, 4));
    assertTrue(out.get(4), out.get(4).startsWith("error -674"));
  }

  @Test
  public void alterJavaPathResolvesAClassFromAnotherJar() throws Exception {
    // User.twice calls Helper, found only in the help jar; the path sends jj.* lookups to help, so
    // twice(21) gives 42.
    List<String> out = run("jj4", "execute procedure sqlj.install_jar(" + help + ", 'help', 0)",
        "execute procedure sqlj.install_jar(" + use + ", 'use', 0)",
        "create function twice(int) returns int external name 'use:jj.User.twice(int)' language java",
        "execute procedure sqlj.alter_java_path('use', '(jj.*, help)')",
        "execute function twice(21)");
    assertEquals(Arrays.asList("ok", "ok", "0 row(s)", "ok", "42"), out);
  }

  @Test
  public void internalConnectionsOffADBAThread() throws Exception {
    // The path names only jj.Nope for help, so jj.Helper matches no entry.
    run("jj9", "execute procedure sqlj.install_jar(" + use + ", 'use', 0)",
        "execute procedure sqlj.alter_java_path('use', '(jj.Nope, help)')");
    // The loader is built on the JUnit thread, not a DBA thread; the lookup must fail and must
    // leave no connection of this thread in the Solano book.
    JVPClassLoader l = new JVPClassLoader("jj9.informix.use");
    assertThrows(ClassNotFoundException.class, () -> l.loadClass("jj.Helper", false));
    assertFalse(DBA.getSolanoThreadIds().contains((int) Thread.currentThread().getId()));

    // getUDTLength on a type name that does not exist raises SQLException with code -9454.
    assertEquals(-9454,
        assertThrows(SQLException.class, () -> JVPClassLoader.getUDTLength("nosuch")).getErrorCode());

    // With Natives.h2Url cleared, openSolanoConn must throw SQLException; the finally block
    // restores the URL so later tests still reach the database.
    String url = Natives.h2Url;
    Natives.h2Url = null;
    try {
      assertThrows(SQLException.class, JVPClassLoader::openSolanoConn);
    } finally {
      Natives.h2Url = url;
    }
    // The engine's UDR manager must have passwordCheck set after these calls.
    assertTrue(((UDRDBAManagerImpl) UDRDBAContextImpl.udrDBAManager).passwordCheck);
  }

  @Test
  public void udtExternalNamesAndSupportFunctions() throws Exception {
    String funcs = "select count(*) from 'informix'.sysprocedures where procname like 'ifxjava%'";
    String casts = "select count(*) from 'informix'.syscasts";
    // The run also checks error codes for dropping a function, a cast and selecting from a table
    // that do not exist.
    List<String> out = run("jj5", "create opaque type pt (internallength = 8, alignment = 4)",
        "execute procedure sqlj.setudtextname('pt', 'calc:jj.Calc')",
        "execute procedure sqlj.setudtextname('nosuch', 'calc:jj.Calc')",
        "select * from 'sqlj'.udtextnames",
        "execute procedure sqlj.registerjudtfuncs('pt')", funcs, casts,
        "execute procedure sqlj.unregisterjudtfuncs('pt')", funcs, casts,
        "execute procedure sqlj.unsetudtextname('pt')",
        "select count(*) from 'sqlj'.udtextnames",
        "drop function nosuch", "drop cast (int as pt)", "select * from nosuch");
    // Creating the type answers "0 row(s)" and setting its name ok; a type that does not exist
    // fails with -9483.
    assertEquals(Arrays.asList("0 row(s)", "ok"), out.subList(0, 2));
    assertTrue(out.get(2), out.get(2).startsWith("error -9483"));
    // udtextnames shows the type with the qualified jar name; registering adds 8 ifxjava functions
    // and 8 casts, unregistering takes all of them away, and unset empties the table.
    assertEquals(Arrays.asList("pt|jj5.informix.calc:jj.Calc", "ok", "8", "8", "ok", "0", "0", "ok", "0"),
        out.subList(3, 12));
    // Unknown function -674, unknown cast -9634, unknown table -206.
    assertTrue(out.get(12).startsWith("error -674:"));
    assertTrue(out.get(13).startsWith("error -9634:"));
    assertTrue(out.get(14).startsWith("error -206:"));

    // Len.len calls getUDTLength from inside a running routine, which reads jjpt's internallength
    // back as 8.
    out = run("jj8", "execute procedure sqlj.install_jar(" + len + ", 'len', 0)",
        "create function udtlen(lvarchar) returns int external name 'len:jj.Len.len(java.lang.String)' language java",
        "create opaque type jjpt (internallength = 8, alignment = 4)",
        "execute procedure sqlj.setudtextname('jjpt', 'len:jj.Len')",
        "execute function udtlen('jjpt')");
    assertEquals("8", out.get(4));
  }

  @Test
  public void renameInstalledJarsFollowsTheDatabaseName() throws Exception {
    // The updates make the jar and routine look as if installed under a database old;
    // renameinstalledjars must rewrite both names to jj6 and add must still run.
    List<String> out = run("jj6", "execute procedure sqlj.install_jar(" + calc + ", 'calc', 0)",
        "create function add(int, int) returns int external name 'calc:jj.Calc.add(int,int)' language java",
        "update 'sqlj'.retained_jars set jarname = 'old.informix.calc'",
        "update 'informix'.sysprocedures set externalname = 'old.informix.calc:jj.Calc.add(int,int)' where procname = 'add'",
        "execute procedure sqlj.renameinstalledjars()",
        "select jarname from 'sqlj'.retained_jars",
        "select externalname from 'informix'.sysprocedures where procname = 'add'",
        "execute function add(1, 2)");
    assertEquals(Arrays.asList("ok", "jj6.informix.calc", "jj6.informix.calc:jj.Calc.add(int,int)", "3"),
        out.subList(4, 8));

    // a jar whose name starts with another jar's name keeps its own routines
    out = run("jj10", "execute procedure sqlj.install_jar(" + calc + ", 'calc', 0)",
        "execute procedure sqlj.install_jar(" + calc + ", 'calcb', 0)",
        "create function addb(int, int) returns int external name 'calcb:jj.Calc.add(int,int)' language java",
        "update 'sqlj'.retained_jars set jarname = replace(jarname, 'jj10.', 'old.')",
        "update 'informix'.sysprocedures set externalname = 'old.informix.calcb:jj.Calc.add(int,int)' where procname = 'addb'",
        "execute procedure sqlj.renameinstalledjars()",
        "select externalname from 'informix'.sysprocedures where procname = 'addb'");
    // addb's name is rewritten to calcb's new name and not treated as calc followed by b.
    assertEquals("jj10.informix.calcb:jj.Calc.add(int,int)", out.get(6));
  }
}
