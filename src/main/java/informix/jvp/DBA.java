package informix.jvp;

import informix.jvp.dbapplet.impl.DBAThreadImpl;
import informix.jvp.impl.ServiceDirImpl;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Starts the RMI service directory and keeps the book of Solano connections: per thread, the
 * direct connections it opened in the "jdbc:informix-direct:/..." form. The driver adds and
 * removes them; threads are named by Thread.getId().
 */
public class DBA
{
    private static ServiceDirImpl serviceDir;
    private static final Hashtable<Thread, Vector<Connection>> book =
        new Hashtable<Thread, Vector<Connection>>();

    /** Creates the ServiceDirImpl of this VP; false when that fails. */
    public static boolean startServiceDirectory(int vpid)
    {
        try {
            serviceDir = new ServiceDirImpl(vpid);
            return true;
        } catch (Exception e) {
            JVP.log.log("Cannot start the service directory: " + e);
            return false;
        }
    }

    /** Records a Solano connection opened by the current thread. */
    public static synchronized void addSolanoConn(Connection c)
    {
        Vector<Connection> v = book.get(Thread.currentThread());
        if (v == null)
            book.put(Thread.currentThread(), v = new Vector<Connection>());
        v.add(c);
    }

    /** Takes a closed connection out of the book. */
    public static synchronized void removeSolanoConn(Connection c)
    {
        for (Thread t : new ArrayList<Thread>(book.keySet()))
        {
            Vector<Connection> v = book.get(t);
            if (v.remove(c) && v.isEmpty())
                book.remove(t);
        }
    }

    public static void closeConnsInThread(DBAThreadImpl t)
    {
        closeConns(t);
    }

    public static synchronized Vector getSolanoThreadIds()
    {
        Vector<Integer> ids = new Vector<Integer>();
        for (Thread t : book.keySet())
            ids.add(Integer.valueOf((int) t.getId()));
        return ids;
    }

    /** One line per thread: id, thread, number of connections. */
    public static synchronized Vector listSolanoThreads()
    {
        Vector<String> list = new Vector<String>();
        for (Thread t : book.keySet())
            list.add(t.getId() + " " + t + " " + book.get(t).size() + " connection(s)");
        return list;
    }

    /** Closes the connections of thread id; false when it holds none. */
    public static boolean killSolanoConnection(int id, String user)
    {
        Thread t = findThread(id);
        JVP.log.log("User " + user + " asks to kill the Solano connections of thread " + id);
        if (t == null)
            return false;
        closeConns(t);
        return true;
    }

    /** Interrupts thread id; false when it holds no Solano connection. */
    public static boolean askSolanoThreadToDie(int id, String user)
    {
        Thread t = findThread(id);
        JVP.log.log("User " + user + " asks thread " + id + " to die");
        if (t == null)
            return false;
        t.interrupt();
        return true;
    }

    /** Closes the connections of ended threads: of thread id only, or of any with -1. */
    public static void closeConnsOfEndedThreads(int id)
    {
        ArrayList<Thread> threads;
        synchronized (DBA.class) {
            threads = new ArrayList<Thread>(book.keySet());
        }
        for (Thread t : threads)
            if (!t.isAlive() && (id == -1 || t.getId() == id))
                closeConns(t);
    }

    private static synchronized Thread findThread(int id)
    {
        for (Thread t : book.keySet())
            if (t.getId() == id)
                return t;
        return null;
    }

    private static void closeConns(Thread t)
    {
        Vector<Connection> v;
        synchronized (DBA.class) {
            v = book.remove(t);
        }
        if (v == null)
            return;
        for (Connection c : new ArrayList<Connection>(v))
        {
            try {
                c.close();
            } catch (Exception e) {
                JVP.log.log("Cannot close a Solano connection: " + e);
            }
        }
    }
}
