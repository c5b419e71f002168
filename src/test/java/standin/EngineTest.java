/*
 * Runs the engine in-process through Engine.run on a script of statements and checks each line it
 * prints. The test first compiles a one-method class with the system Java compiler and packs it
 * into a jar in a temporary folder. It then feeds statements that install that jar, register its
 * method as a routine and call it with good and bad arguments. Each printed line is compared with
 * the expected answer or error.
 */
package standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import javax.tools.ToolProvider;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The stand-in server, in-process: statements in, one line out per answer. */
public class EngineTest
{
    /**
     * Gives each test a new temporary folder, removed afterwards, for the source, classes, jar,
     * log and jar copies.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Hello first, install_jar, create function, add, NULL, refused lines. */
    @Test
    public void runsARoutineOfAnInstalledJar() throws Exception
    {
        File java = new File(tmp.newFolder("demo"), "Calc.java");
        Files.write(java.toPath(), ("package demo; public class Calc {"
            + " public static int add(int a, int b) { return a + b; } }").getBytes());
        File cls = tmp.newFolder("cls");
        // A zero exit status means the compiler wrote Calc.class under cls/demo, which the jar
        // entry below reads.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
            "-d", cls.getPath(), java.getPath()));
        File jar = new File(tmp.getRoot(), "calc.jar");
        JarOutputStream j = new JarOutputStream(new FileOutputStream(jar));
        // The entry path must follow the package and class, because the external name below refers
        // to demo.Calc.
        j.putNextEntry(new JarEntry("demo/Calc.class"));
        j.write(Files.readAllBytes(new File(cls, "demo/Calc.class").toPath()));
        j.close();

        List<String> out = run("execute procedure sqlj.install_jar('file:" + jar + "', 'calc', 0)\n"
            + "create function add(int, int) returns int"
            + " external name 'calc:demo.Calc.add(int,int)' language java\n"
            + "-- a comment, then a blank line\n\n"
            + "execute function add(1, 2)\n"
            + "execute function add(1, null)\n"
            + "select * from no_such_table\n"
            + "execute function no_such(1)\n"
            + "execute function add(1)\n"
            + "execute function add(40, 2)\n");
        assertTrue(out.get(0), out.get(0).startsWith("Java VM embedded okay:"));
        // After the greeting and the init line, install_jar prints ok and create function prints 0
        // row(s). The comment and blank input lines print nothing, so ten lines cover eight
        // statements.
        assertEquals(Arrays.asList("init: 199", "ok", "0 row(s)", "3", "error -9452: int/long"),
            out.subList(1, 6));
        // Only the code prefix is checked, not the message text.
        assertTrue(out.get(6), out.get(6).startsWith("error -206: "));
        // A wrong argument count, as in add(1), fails with the same -674 as a routine name that
        // does not exist.
        assertEquals(Arrays.asList("error -674: Routine (no_such) can not be resolved.",
            "error -674: Routine (add) can not be resolved.", "42"), out.subList(7, 10));
        // The exact size checks that no extra line was printed, for example one for the comment or
        // the blank input.
        assertEquals(10, out.size());
    }

    private List<String> run(String in) throws Exception
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // build.dir falls back to target when the property is unset. The log and jar copies go
        // under the temporary folder so that runs do not share files.
        String[] settings = { "--vpdir", System.getProperty("build.dir", "target"),
            "--log", new File(tmp.getRoot(), "jvp.log").getPath(),
            "--jar-temp", tmp.newFolder("jars").getPath() };
        // The test expects 0 even though several statements fail, because their errors appear as
        // output lines instead.
        assertEquals(0, Engine.run(settings, new BufferedReader(new StringReader(in)),
            new PrintStream(b, true)));
        // Splitting on '\n' drops the trailing empty string left by a final newline.
        return Arrays.asList(b.toString().split("\n"));
    }
}
