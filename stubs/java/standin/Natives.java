package standin;

import informix.jvp.dbapplet.impl.DBAMonitorImpl;
import informix.jvp.dbapplet.impl.DBAThreadImpl;
import informix.jvp.dbapplet.impl.PerJavaUDRContext;

import java.io.PrintStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the engine's language manager: the Java side of stubs/native/jvpnatives.c. Each
 * native the project calls lands here as a static method of the same name and JNI descriptor
 * (instance natives without `this`); the state lives here and in {@link Context}.
 *
 * Handles (lminfo, tcb, data and C-string "addresses") are ids of one table, from 1000 up; 0 is
 * no handle. A C string is a byte[] (copyCString copies it, then a 0 byte where there is room).
 * A data handle is a {@link Data}: readBytes/writeBytes take `offset` as the place in it,
 * grow it on writes, and return the offset after the bytes (-1: a read past the end). The global jar list keeps, per jar, the VPs holding a reference and the VPs whose
 * remove or new-path flag is up; a get clears the flag for that VP. The alarm natives are the
 * plainest form: a fixed interval and a counter of alarms.
 */
public class Natives
{
    /** The engine's message output (mtLogPrint); the engine stand-in sets its standard output. */
    public static PrintStream out = System.out;
    public static final Map<String, String> env = new ConcurrentHashMap<String, String>();
    public static String database, user, h2Url;
    public static int alarmTime = 3, alarms;
    static boolean udtCacheClean;
    static final Map<String, Jar> jars = new HashMap<String, Jar>();

    static final AtomicLong next = new AtomicLong(1000);
    static final Map<Long, Object> table = new ConcurrentHashMap<Long, Object>();
    static final Map<String, Long> cstrings = new ConcurrentHashMap<String, Long>();

    /** A growable byte buffer behind a data handle; len bytes of b are valid. */
    public static final class Data
    {
        public byte[] b;
        public int len;
        public Data(byte[] b) { this.b = b; len = b.length; }
    }

    static final class Jar
    {
        final Set<Integer> refs = new HashSet<Integer>(), remove = new HashSet<Integer>(),
            newPath = new HashSet<Integer>();
    }

    public static long handle(Object o)
    {
        long h = next.getAndIncrement();
        table.put(h, o);
        return h;
    }

    public static Object get(long h) { return h == 0 ? null : table.get(h); }

    public static void release(long h) { table.remove(h); }

    /** A C string handle for s (one per distinct text, kept); 0 for null. */
    public static long cstring(String s)
    {
        if (s == null)
            return 0;
        Long h = cstrings.get(s);
        if (h == null) {
            h = handle(s.getBytes());
            cstrings.put(s, h);
        }
        return h;
    }

    static Context ctx(long h) { return (Context) get(h); }

    // ---- UDREnvImpl, JarHandler, MTEventImpl, MTAlarmThreadImpl

    public static int copyCString(long address, byte[] buf)
    {
        byte[] s = (byte[]) get(address);
        if (s == null)
            return 0;
        int n = Math.min(s.length, buf.length);
        System.arraycopy(s, 0, buf, 0, n);
        if (n < buf.length)
            buf[n] = 0;
        return n;
    }

    public static void copyCStringWithLen(long address, byte[] buf, int len)
    {
        System.arraycopy((byte[]) get(address), 0, buf, 0, len);
    }

    public static long getEnv(String name, int[] len)
    {
        String v = env.get(name);
        len[0] = v == null ? 0 : v.getBytes().length;
        return cstring(v);
    }

    public static long ggetEnv(long lminfo, String name, int[] len) { return getEnv(name, len); }

    public static boolean sendSignal0(long mtcb, long vp)
    {
        Object c = get(mtcb);
        if (!(c instanceof Context))
            return false;
        ((Context) c).signal();
        return true;
    }

    public static void lockMtcb(long mtcb) {}

    public static long get_thr_bind_vp(long mtcb) { return 0; }

    public static int getSlaveAlarmTime() { return alarmTime; }

    public static synchronized void alarmHandling() { alarms++; }

    public static void mtLogPrint(String s) { out.println(s); }

    // ---- the context of a call

    public static String getModuleName(long h) { return ctx(h).moduleName; }

    public static String getSignature(long h) { return ctx(h).signature; }

    public static long getTCB(long h) { return ctx(h).tcb; }

    public static long getSQLName(long h) { return cstring(ctx(h).sqlName); }

    public static long getParamTypeName(long h, int i) { return cstring(ctx(h).paramTypeNames[i]); }

    public static long getReturnTypeName(long h) { return cstring(ctx(h).retTypeName); }

    public static long getClientLocale(long h) { return cstring(env.get("CLIENT_LOCALE")); }

    /** The database's locale: DB_LOCALE, else the default en_us.819. */
    public static long getDBLocale(long h)
    {
        return cstring(env.containsKey("DB_LOCALE") ? env.get("DB_LOCALE") : "en_us.819");
    }

    /** Every call comes from a session, so a first connection is always there. */
    public static long getConnection(long h) { return 1; }

    public static Object udrContextOpenSetLMINfo(long h, DBAThreadImpl t, DBAMonitorImpl m, int uid)
    {
        Context c = ctx(h);
        c.dbaThread = t;
        c.monitor = m;
        return c;
    }

    public static DBAThreadImpl getDBAThread(long h) { return (DBAThreadImpl) ctx(h).dbaThread; }

    public static Object setUDRContext(long h, PerJavaUDRContext p) { return ctx(h).udrContext = p; }

    public static PerJavaUDRContext getUDRContext(long h) { return (PerJavaUDRContext) ctx(h).udrContext; }

    public static boolean noShareJThread(long h) { return ctx(h).noShareJThread; }

    public static void close(long h)
    {
        Context c = ctx(h);
        for (Long d : c.udtHandles.values())
            release(d);
        for (Long d : c.handles)
            release(d);
        release(h);
    }

    public static int getSetIterationState(long h) { return ctx(h).iterationState; }

    public static void setSetIterationIsDone(long h, int done) { ctx(h).iterationDone = done == 1; }

    // ---- parameter and return descriptions

    public static int getTotalParams(long h) { return ctx(h).paramTypes.length; }

    public static int getNumOutput(long h)
    {
        int n = 0;
        Context c = ctx(h);
        for (int i = 0; c.isOut != null && i < c.isOut.length; i++)
            if (c.isOut[i])
                n++;
        return n;
    }

    public static boolean isOutputParameter(long h, int i) { return ctx(h).isOut[i]; }

    public static void getSQLParamTypes(long h, int[] types, int n)
    {
        System.arraycopy(ctx(h).paramTypes, 0, types, 0, n);
    }

    public static int getSQLRetType(long h, int i) { return ctx(h).retType; }

    public static int getNumReturn(long h) { return ctx(h).numReturn; }

    public static boolean isTypeDistinct(long h, int i)
    {
        Context c = ctx(h);
        return i == -1 ? c.retDistinct : c.distinct != null && c.distinct[i];
    }

    public static int getIntervalQual(long h, int i)
    {
        Context c = ctx(h);
        return i == -1 ? c.retIntervalQual : c.intervalQual[i];
    }

    public static int getParamMaxLength(long h, int i)
    {
        Context c = ctx(h);
        if (c.maxLength != null && c.maxLength[i] > 0)
            return c.maxLength[i];
        byte[] b = bytes(c, i);
        return b == null ? 0 : b.length;
    }

    public static int getMaxSmallIntValue() { return Short.MAX_VALUE; }

    /** There is always a place for a value, except the return of a routine without one. */
    public static boolean nullReturnPtr(long h, int i) { return i == -1 && ctx(h).numReturn == 0; }

    // ---- input values

    static byte[] bytes(Context c, int i)
    {
        byte[] b = c.udtData.get(i);
        if (b == null && i >= 0 && c.args[i] instanceof byte[])
            b = (byte[]) c.args[i];
        return b;
    }

    public static void getParamValue(long h, int i, byte[] buf, int[] encLen)
    {
        Context c = ctx(h);
        byte[] b = bytes(c, i);
        Arrays.fill(buf, (byte) 0);
        if (b != null)
            System.arraycopy(b, 0, buf, 0, Math.min(b.length, buf.length));
        if (encLen != null)
            encLen[0] = c.argLen == null ? 0 : c.argLen[i];
    }

    /** The decimal as its unscaled digits, the scale in scale[0]; null for NULL. */
    public static String getParamValueAsString(long h, int i, int[] scale)
    {
        Object v = ctx(h).args[i];
        if (v == null)
            return null;
        BigDecimal d = new BigDecimal(v.toString().trim());
        scale[0] = d.scale();
        return d.unscaledValue().toString();
    }

    public static int getIntInputParamValue(long h, int i)
    {
        Object v = ctx(h).args[i];
        return v == null ? Integer.MIN_VALUE : ((Number) v).intValue();
    }

    public static short getShortInputParamValue(long h, int i)
    {
        Object v = ctx(h).args[i];
        return v == null ? Short.MIN_VALUE : ((Number) v).shortValue();
    }

    public static long getBigintInputParamValue(long h, int i)
    {
        Object v = ctx(h).args[i];
        return v == null ? Long.MIN_VALUE : ((Number) v).longValue();
    }

    public static double getDoubleInputParamValue(long h, boolean[] isNull, int i)
    {
        Object v = ctx(h).args[i];
        isNull[0] = v == null;
        return v == null ? 0 : ((Number) v).doubleValue();
    }

    public static float getFloatInputParamValue(long h, boolean[] isNull, int i)
    {
        Object v = ctx(h).args[i];
        isNull[0] = v == null;
        return v == null ? 0 : ((Number) v).floatValue();
    }

    /** -1 for NULL, 0 for false, 1 for true. */
    public static int getBooleanInputParamValue(long h, int i)
    {
        Object v = ctx(h).args[i];
        return v == null ? -1 : ((Boolean) v).booleanValue() ? 1 : 0;
    }

    /** The database encoding of the current DBA thread (null: the platform default). */
    static Charset charset()
    {
        Thread t = Thread.currentThread();
        String e = t instanceof DBAThreadImpl ? ((DBAThreadImpl) t).getEncoding() : null;
        return e == null ? Charset.defaultCharset() : Charset.forName(e);
    }

    /** The text's length after copying it into buf; -1 when it does not fit, -2 for NULL. */
    public static int getStringInputParamValue_fast(long h, int i, byte[] buf, int size)
    {
        Object v = ctx(h).args[i];
        if (v == null)
            return -2;
        byte[] b = v.toString().getBytes(charset());
        if (b.length > size)
            return -1;
        System.arraycopy(b, 0, buf, 0, b.length);
        return b.length;
    }

    /** A C string handle of the text, its length in len[0]; 0 for NULL. */
    public static long getStringInputParamValue(long h, int i, int[] len)
    {
        Context c = ctx(h);
        if (c.args[i] == null)
            return 0;
        byte[] b = c.args[i].toString().getBytes(charset());
        len[0] = b.length;
        long s = handle(b);
        c.handles.add(s);
        return s;
    }

    /** The row descriptor of a call is the call's context: its columns are the parameters. */
    public static long getJdr(long h) { return h; }

    public static int[] getColTypeids(long jdr) { return ctx(jdr).paramTypes.clone(); }

    public static int getSingleColTypeid(long jdr, int i) { return ctx(jdr).paramTypes[i]; }

    public static int getColLen(long jdr, int i)
    {
        byte[] b = bytes(ctx(jdr), i);
        return b == null ? 0 : b.length;
    }

    /** Column i's bytes copied into arr; null for NULL. */
    public static byte[] fillColArray(long jdr, int i, byte[] arr, int len)
    {
        byte[] b = bytes(ctx(jdr), i);
        if (b == null)
            return null;
        System.arraycopy(b, 0, arr, 0, Math.min(len, b.length));
        return arr;
    }

    /** The data handle of parameter i (0 for a NULL input); an OUT parameter gets an empty one. */
    public static long getUDTArgDataHandle(long h, int i)
    {
        Context c = ctx(h);
        Long d = c.udtHandles.get(i);
        if (d == null) {
            byte[] b = bytes(c, i);
            if (b == null && i >= 0 && (c.isOut == null || !c.isOut[i]))
                return 0;
            d = handle(new Data(b == null ? new byte[0] : b.clone()));
            c.udtHandles.put(i, d);
        }
        return d;
    }

    public static long getUDTRetDataHandle(long h) { return getUDTArgDataHandle(h, -1); }

    public static int getUDTLength(long h, int i)
    {
        Context c = ctx(h);
        Long d = c.udtHandles.get(i);
        if (d != null)
            return ((Data) get(d)).len;
        byte[] b = bytes(c, i);
        return b == null ? 0 : b.length;
    }

    /** The first len bytes of the data handle of index i become that index's value. */
    public static void setUDTLength(long h, int i, int len)
    {
        Context c = ctx(h);
        Data d = (Data) get(getUDTArgDataHandle(h, i));
        d.len = len;
        byte[] b = Arrays.copyOf(d.b, len);
        c.udtData.put(i, b);
        put(c, i, b);
    }

    // ---- results and OUT values

    static void put(Context c, int i, Object v)
    {
        if (i == -1) {
            c.result = v;
            c.resultNull = false;
        } else {
            if (c.outValues == null)
                c.outValues = new Object[c.paramTypes.length];
            c.outValues[i] = v;
        }
    }

    public static void setReturnIsNull(long h)
    {
        Context c = ctx(h);
        c.result = null;
        c.resultNull = true;
    }

    public static void putParamValue(long h, byte[] b, int i) { put(ctx(h), i, b.clone()); }

    public static int putByteArrayOutputParamValue(long h, byte[] b, int n, int i)
    {
        put(ctx(h), i, Arrays.copyOf(b, n));
        return 0;
    }

    /** Called as (context, unscaled digits, index, scale). */
    public static void putDecString(long h, String digits, int i, int scale)
    {
        put(ctx(h), i, new BigDecimal(new BigInteger(digits), scale));
    }

    public static void putStringOutputParamValue(long h, String s, int i) { put(ctx(h), i, s); }

    public static void putStringOutputParamValue_enc(long h, byte[] b, int len, int i)
    {
        put(ctx(h), i, new String(b, 0, len, charset()));
    }

    public static void putIntOutputParamValue(long h, int v, int i) { put(ctx(h), i, v); }

    public static void putShortOutputParamValue(long h, short v, int i) { put(ctx(h), i, v); }

    public static void putBigintOutputParamValue(long h, long v, int i) { put(ctx(h), i, v); }

    public static void putDoubleOutputParamValue(long h, double v, int i) { put(ctx(h), i, v); }

    public static void putFloatOutputParamValue(long h, float v, int i) { put(ctx(h), i, v); }

    public static void putBooleanOutputParamValue(long h, boolean v, int i) { put(ctx(h), i, v); }

    // ---- the global jar list (the language handle is not needed: there is one list)

    static Jar jar(String name)
    {
        Jar j = jars.get(name);
        if (j == null)
            jars.put(name, j = new Jar());
        return j;
    }

    public static synchronized int addJarToList(String name, long lang)
    {
        jar(name);
        return 0;
    }

    public static synchronized int addJarReferenceToList(String name, long lang, int vp)
    {
        jar(name).refs.add(vp);
        return 0;
    }

    /** Raises the remove flag of every VP holding a reference to the jar. */
    public static synchronized int setJarRemoveFlag(String name, long lang, int caller)
    {
        Jar j = jar(name);
        j.remove.addAll(j.refs);
        return 0;
    }

    /** Whether this VP must drop its loader of the jar; clears the flag. */
    public static synchronized boolean getJarRemoveFlag(long lang, int vp, String name)
    {
        return jar(name).remove.remove(vp);
    }

    public static synchronized int renameJarInList(String name, String newName, long lang)
    {
        jars.put(newName, jar(name));
        jars.remove(name);
        return 0;
    }

    public static synchronized int setNewPathFlag(String name, long lang)
    {
        Jar j = jar(name);
        j.newPath.addAll(j.refs);
        return 0;
    }

    public static synchronized boolean getNewPathFlag(String name, long lang, int vp)
    {
        return jar(name).newPath.remove(vp);
    }

    public static synchronized int setUDTCacheCleanFlag(long lang)
    {
        udtCacheClean = true;
        return 0;
    }

    /** Whether the UDT caches are stale; clears the flag. */
    public static synchronized boolean getUDTCacheCleanFlag(long lang)
    {
        boolean b = udtCacheClean;
        udtCacheClean = false;
        return b;
    }

    // ---- reading and writing data handles

    public static int readBytes(long h, byte[] dst, int off, int n)
    {
        Data d = (Data) get(h);
        if (off + n > d.len)
            return -1;
        System.arraycopy(d.b, off, dst, 0, n);
        return off + n;
    }

    public static int writeBytes(long h, byte[] src, int off, int n)
    {
        Data d = (Data) get(h);
        if (off + n > d.b.length)
            d.b = Arrays.copyOf(d.b, Math.max(2 * d.b.length, off + n));
        System.arraycopy(src, 0, d.b, off, n);
        d.len = Math.max(d.len, off + n);
        return off + n;
    }
}
