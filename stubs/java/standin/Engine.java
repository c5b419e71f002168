/*
 * Stand-in for the engine: the server that starts the Java VP and plays the engine's part in
 * running Java routines. It prints JVPStartUpImpl.hello's line, calls UDRDBAContextImpl.init with
 * its settings, then reads statements one a line. "execute function|procedure NAME(literal, ...)"
 * runs the Java routine found in the stand-in catalog (informix.sysprocedures) through
 * openContext / execute / closeContext; every other line goes to the stand-in database through
 * the stand-in driver. Output goes to the standard output the server had before init. An
 * argument may be a routine call itself; those run first, and with --share-thread every call of
 * the statement runs on the DBA thread of its first, which the statement's stmtClose ends.
 *
 * An iterator routine (catalog flag) is executed with iteration state 1 (init, result not
 * printed), then 2 once a row (each result printed) until it sets itself done, then 3 (end).
 */
package standin;

import com.informix.jdbc.IfxDirectConnection;
import com.informix.jdbc.IfxLocator;
import com.informix.jdbc.IfxObject;
import com.informix.lang.IfxToJavaType;
import com.informix.lang.IfxTypes;
import com.informix.lang.JavaToIfxType;

import informix.jvp.dbapplet.IfxSQLException;
import informix.jvp.dbapplet.impl.DBAMonitorImpl;
import informix.jvp.dbapplet.impl.DBAThreadImpl;
import informix.jvp.dbapplet.impl.UDRDBAContextImpl;
import informix.jvp.impl.JVPPropertiesImpl;
import informix.jvp.impl.JVPStartUpImpl;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Engine
{
    private static int initAnswer;   // init runs once per VM; later runs reuse the VP
    private static final Pattern EXEC = Pattern.compile(
        "(?is)execute\\s+(function|procedure)\\s+([\\w.]+)\\s*\\((.*)\\)\\s*;?");
    private static final Pattern CALL = Pattern.compile("([\\w.]+)\\s*\\(");
    private final PrintStream out;
    private final boolean share;
    private Connection conn;
    private Context first;   // with --share-thread: the statement's first opened call

    private Engine(PrintStream out, boolean share)
    {
        this.out = out;
        this.share = share;
    }

    public static void main(String[] args) throws IOException
    {
        System.exit(run(args, new BufferedReader(new InputStreamReader(System.in)), System.out));
    }

    /** Runs the server on the given settings and input; returns the exit code. */
    public static int run(String[] settings, BufferedReader in, PrintStream out) throws IOException
    {
        Map<String, String> s = new HashMap<String, String>();
        boolean share = false;
        for (int i = 0; i < settings.length; i++) {
            if (settings[i].equals("--share-thread"))
                share = true;
            else
                s.put(settings[i].substring(2), settings[++i]);
        }
        String vpdir = new File(opt(s, "vpdir", "target")).getAbsolutePath() + "/";
        String db = opt(s, "db", "testdb");
        Natives.database = db;
        Natives.user = opt(s, "user", "informix");
        Natives.h2Url = s.containsKey("data")
            ? "jdbc:h2:" + new File(s.get("data"), db).getAbsolutePath()
            : "jdbc:h2:mem:" + db + ";DB_CLOSE_DELAY=-1";
        Natives.out = out;
        Natives.env.clear();
        Natives.env.put("JAR_TEMP_PATH", opt(s, "jar-temp", System.getProperty("java.io.tmpdir")));
        Natives.env.put("INFORMIXDIR", opt(s, "informixdir", vpdir));
        if (s.containsKey("db-locale"))
            Natives.env.put("DB_LOCALE", s.get("db-locale"));
        if (s.containsKey("client-locale"))
            Natives.env.put("CLIENT_LOCALE", s.get("client-locale"));

        PrintStream sysOut = System.out;
        System.setOut(out);
        JVPStartUpImpl.hello(" VP " + opt(s, "vp", "1"));
        System.setOut(sysOut);
        if (initAnswer != 199)
            initAnswer = UDRDBAContextImpl.init(vpdir,
                new JVPPropertiesImpl().getProperty("JVP.libs.native"), opt(s, "log", "jvp.log"),
                s.get("props"), Integer.parseInt(opt(s, "native-thread", "1")),
                Integer.parseInt(opt(s, "vp", "1")), Integer.parseInt(opt(s, "alarm", "0")),
                Long.parseLong(opt(s, "lang-handle", "1")));
        out.println("init: " + initAnswer);
        if (initAnswer != 199)
            return 1;

        Engine e = new Engine(out, share);
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.length() == 0 || line.startsWith("--"))
                continue;
            try {
                Matcher m = EXEC.matcher(line);
                if (m.matches())
                    e.statement(m.group(2).toLowerCase(), m.group(3));
                else
                    e.sql(line);
            } catch (Failed x) {
            } catch (SQLException x) {
                e.error(x);
            } catch (Exception x) {
                out.println("error 0: " + x);
            }
        }
        try {
            if (e.conn != null)
                e.conn.close();
        } catch (SQLException x) {
        }
        UDRDBAContextImpl.terminate();
        return 0;
    }

    private static String opt(Map<String, String> s, String name, String dflt)
    {
        String v = s.get(name);
        return v == null ? dflt : v;
    }

    private Connection conn() throws SQLException
    {
        if (conn == null)
            conn = DriverManager.getConnection("jdbc:informix-direct:");
        return conn;
    }

    /** Hands a statement to the stand-in database and prints its rows or its count. */
    private void sql(String line) throws SQLException
    {
        Statement st = conn().createStatement();
        try {
            if (!st.execute(line)) {
                out.println(st.getUpdateCount() + " row(s)");
                return;
            }
            ResultSet rs = st.getResultSet();
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                StringBuilder b = new StringBuilder();
                for (int i = 1; i <= n; i++)
                    b.append(i > 1 ? "|" : "").append(rs.getString(i));
                out.println(b);
            }
        } finally {
            st.close();
        }
    }

    /** A routine call of the statement failed; its error is printed. */
    private static class Failed extends Exception
    {
    }

    /**
     * Runs the routine call of a statement, the calls among its arguments first; with a shared
     * thread the statement ends with its stmtClose.
     */
    private void statement(String name, String args) throws Exception
    {
        first = null;
        try {
            call(name, args, true);
        } finally {
            if (first != null) {
                step(first, UDRDBAContextImpl.stmtClose((DBAThreadImpl) first.dbaThread), "stmtClose");
                Natives.release(first.tcb);
            }
        }
    }

    /**
     * Runs one routine call through the VP. The top call prints its results or its error; an
     * argument's call returns its result as a literal, or throws Failed after printing its error.
     */
    private String call(String name, String args, boolean top) throws Exception
    {
        List<String> lits = literals(args);
        int dot = name.indexOf('.');
        PreparedStatement ps = conn().prepareStatement("select paramtypes, rettype, externalname,"
            + " iterator from informix.sysprocedures where procname = ?"
            + (dot < 0 ? "" : " and owner = ?"));
        ps.setString(1, name.substring(dot + 1));
        if (dot >= 0)
            ps.setString(2, name.substring(0, dot));
        ResultSet rs = ps.executeQuery();
        Context c = null;
        boolean iterator = false;
        while (c == null && rs.next()) {
            c = context(name.substring(dot + 1), rs.getString(1), rs.getString(2),
                rs.getString(3), lits);
            iterator = rs.getBoolean(4);
        }
        ps.close();
        if (c == null)
            throw new SQLException("Routine (" + name + ") can not be resolved.", "IX000", -674);

        c.noShareJThread = !share;
        DBAThreadImpl t = first == null ? null : (DBAThreadImpl) first.dbaThread;
        if (t != null) {
            // the engine ties the shared thread to the new call; its signals come on the first tcb
            Natives.release(c.tcb);
            c.tcb = first.tcb;
            Natives.udrContextOpenSetLMINfo(c.lminfo, t, (DBAMonitorImpl) first.monitor, t.getThreadUID());
        }
        int rc = UDRDBAContextImpl.openContext(c.lminfo, t);
        if (rc == 199 && share && first == null)
            first = c;
        boolean ok = step(c, rc, "openContext");
        if (ok && iterator) {
            for (c.iterationState = 1; ok && !c.iterationDone; c.iterationState = 2) {
                ok = step(c, UDRDBAContextImpl.execute(c.lminfo), "execute");
                if (ok && c.iterationState == 2 && !c.iterationDone)
                    print(c);
            }
            c.iterationState = 3;
            if (ok)
                step(c, UDRDBAContextImpl.execute(c.lminfo), "execute");
        } else if (ok)
            ok = step(c, UDRDBAContextImpl.execute(c.lminfo), "execute");
        String value = c.resultNull ? null : show(c.result, c.retType, c.retIntervalQual);
        if (ok && top && !iterator)
            print(c);
        if (rc == 199)
            step(c, UDRDBAContextImpl.closeContext_phase1(c.lminfo), "closeContext_phase1");
        UDRDBAContextImpl.closeContext_phase2(c.lminfo);
        if (first == null || c.tcb != first.tcb)
            Natives.release(c.tcb);
        if (!ok && !top)
            throw new Failed();
        return value;
    }

    /**
     * The context of a call to a routine of the catalog (parameter types, return type, external
     * name), or null when the literals fit neither all its parameters nor its IN ones.
     */
    private Context context(String name, String params, String ret, String ext, List<String> lits)
        throws SQLException
    {
        List<String> types = split(params == null ? "" : params);
        int n = types.size(), in = 0;
        Context c = new Context();
        c.paramTypes = new int[n];
        c.paramTypeNames = new String[n];
        c.isOut = new boolean[n];
        c.distinct = new boolean[n];
        c.maxLength = new int[n];
        c.intervalQual = new int[n];
        c.argLen = new int[n];
        c.args = new Object[n];
        for (int i = 0; i < n; i++) {
            String t = types.get(i);
            c.isOut[i] = t.startsWith("out ") || t.startsWith("inout ");
            if (!t.startsWith("out "))
                in++;
            t = c.paramTypeNames[i] = t.substring(c.isOut[i] ? t.indexOf(' ') + 1 : 0);
            int code = ((IfxDirectConnection) conn()).gettypebyname(Natives.user, t);
            c.distinct[i] = (code & 0x800) != 0;
            c.paramTypes[i] = code & ~0x800;
            if (c.paramTypes[i] == 10 || c.paramTypes[i] == 14)
                c.intervalQual[i] = c.argLen[i] = IfxTypes.qualifier(t);
        }
        if (lits.size() != n && lits.size() != in) {
            Natives.release(c.lminfo);
            Natives.release(c.tcb);
            return null;
        }
        for (int i = 0, k = 0; i < n; i++)
            if (!types.get(i).startsWith("out ") || lits.size() == n)
                c.args[i] = value(c.paramTypeNames[i], c.paramTypes[i], c.argLen[i], lits.get(k++));
        if (ret != null) {
            c.numReturn = 1;
            c.retTypeName = ret;
            int code = ((IfxDirectConnection) conn()).gettypebyname(Natives.user, ret);
            c.retDistinct = (code & 0x800) != 0;
            c.retType = code & ~0x800;
            if (c.retType == 10 || c.retType == 14)
                c.retIntervalQual = IfxTypes.qualifier(ret);
        }
        c.sqlName = name;
        // "jar:pkg.Class.method(types)"; a jar name without dots is completed to db.user.jar
        int p = ext.indexOf('(');
        int d = ext.lastIndexOf('.', p < 0 ? ext.length() : p);
        c.signature = ext.substring(d + 1).trim();
        c.moduleName = ext.substring(0, d).trim();
        int colon = c.moduleName.indexOf(':');
        if (colon > 0 && c.moduleName.lastIndexOf('.', colon) < 0)
            c.moduleName = Natives.database + "." + Natives.user + "." + c.moduleName;
        return c;
    }

    /** Splits a list of type names at the commas outside parentheses. */
    private static List<String> split(String s)
    {
        List<String> l = new ArrayList<String>();
        int depth = 0, from = 0;
        for (int i = 0; i <= s.length(); i++) {
            char ch = i < s.length() ? s.charAt(i) : ',';
            if (ch == '(')
                depth++;
            else if (ch == ')')
                depth--;
            else if (ch == ',' && depth == 0) {
                if (s.substring(from, i).trim().length() > 0)
                    l.add(s.substring(from, i).trim());
                from = i + 1;
            }
        }
        return l;
    }

    /** The literal as the Java value or byte form the natives hand to the routine. */
    private static Object value(String type, int code, int qual, String lit) throws SQLException
    {
        switch (code) {
        case 7: case 10: case 14: case 17:
            return JavaToIfxType.fromText(lit, code, qual);
        }
        if (lit == null)
            return null;
        switch (code) {
        case 1: return Short.valueOf(lit);
        case 2: return Integer.valueOf(lit);
        case 52: return Long.valueOf(lit);
        case 3: return Double.valueOf(lit);
        case 4: return Float.valueOf(lit);
        case 45: return Boolean.valueOf(lit.startsWith("t"));
        case 19: case 20: case 21: case 22: return IfxObject.fromText(type, lit);
        case 40: case 41: return lit.getBytes(StandardCharsets.UTF_8);
        case 101: case 102: return IfxLocator.store(lit.getBytes(StandardCharsets.UTF_8));
        default: return lit;
        }
    }

    /** Prints the result of the last execute and the OUT values, then clears them. */
    private void print(Context c)
    {
        boolean any = false;
        if (c.numReturn > 0) {
            out.println(c.resultNull ? "null" : show(c.result, c.retType, c.retIntervalQual));
            any = true;
        }
        for (int i = 0; i < c.isOut.length; i++)
            if (c.isOut[i]) {
                Object v = c.outValues == null ? null : c.outValues[i];
                out.println(show(v, c.paramTypes[i], c.intervalQual[i]));
                any = true;
            }
        if (!any)
            out.println("ok");
        c.result = null;
        c.resultNull = false;
    }

    /** A value the routine put back, as text. */
    private static String show(Object v, int code, int qual)
    {
        if (!(v instanceof byte[]))
            return String.valueOf(v);
        byte[] b = (byte[]) v;
        switch (code) {
        case 7: case 10: case 14: case 17: return IfxToJavaType.toText(b, code, qual);
        case 19: case 20: case 21: case 22: return IfxObject.toText(b);
        case 101: case 102: return new String(IfxLocator.bytes(b), StandardCharsets.UTF_8);
        default: return new String(b, StandardCharsets.UTF_8);
        }
    }

    /**
     * Waits for the DBA thread's answer to a posted task and prints its error, if any. Returns
     * false when the call failed.
     */
    private boolean step(Context c, int rc, String what)
    {
        if (rc != 199) {
            out.println("error " + rc + ": " + what + " failed");
            return false;
        }
        Natives.ctx(c.tcb).awaitSignal();
        IfxSQLException e = ((DBAMonitorImpl) c.monitor).getException();
        if (e == null)
            return true;
        error(e.getSQLException());
        return false;
    }

    /** Prints "error <code>: <text>" with the first line of the text. */
    private void error(SQLException x)
    {
        out.println("error " + x.getErrorCode() + ": " + String.valueOf(x.getMessage()).split("\n")[0]);
    }

    /**
     * The literals of an argument list: text, numbers as text, null as null, and the result of
     * each routine call among them, run left to right.
     */
    private List<String> literals(String list) throws Exception
    {
        List<String> l = new ArrayList<String>();
        int i = 0, n = list.length();
        Matcher m;
        while (true) {
            while (i < n && list.charAt(i) == ' ')
                i++;
            if (i >= n)
                return l;
            if (list.charAt(i) == '\'') {
                StringBuilder b = new StringBuilder();
                for (i++; i < n; i++) {
                    if (list.charAt(i) == '\'' && (i + 1 >= n || list.charAt(++i) != '\''))
                        break;
                    b.append(list.charAt(i));
                }
                l.add(b.toString());
            } else if ((m = CALL.matcher(list).region(i, n)).lookingAt()) {
                int j = closing(list, m.end());
                l.add(call(m.group(1).toLowerCase(), list.substring(m.end(), j), false));
                i = j + 1;
            } else {
                int j = list.indexOf(',', i);
                String v = list.substring(i, j < 0 ? n : j).trim();
                l.add(v.equalsIgnoreCase("null") ? null : v);
                i = j < 0 ? n : j;
            }
            while (i < n && list.charAt(i) != ',')
                i++;
            i++;
        }
    }

    /** The index of the parenthesis that closes an argument list starting at from. */
    private static int closing(String s, int from)
    {
        boolean quoted = false;
        for (int i = from, depth = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '\'')
                quoted = !quoted;
            else if (!quoted && ch == '(')
                depth++;
            else if (!quoted && ch == ')' && depth-- == 0)
                return i;
        }
        return s.length();
    }
}
