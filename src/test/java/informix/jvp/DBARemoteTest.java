/*
 * Tests the DBA book of Solano connections, the ServiceDirectory reached over RMI and the
 * JVPControl port, all inside this JVM. setUp fills the static JVP.properties, JVP.log and
 * JVP.traceable once for the class; the server name t set there becomes part of the directory's
 * registry name. Each connection is a private H2 in-memory database, and the book keys it by the
 * int id of the thread that added it.
 */
package informix.jvp;

import static org.junit.Assert.*;

import informix.jvp.dbapplet.impl.JVPControl;
import informix.jvp.impl.JVPPropertiesImpl;
import informix.jvp.impl.JVPServiceImpl;
import informix.jvp.impl.LoggerImpl;
import informix.jvp.impl.TraceStreamImpl;
import informix.jvp.impl.TraceableImpl;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.sql.Connection;
import java.sql.DriverManager;
import org.junit.BeforeClass;
import org.junit.Test;

/** The Solano book, the RMI service directory and the control port. */
public class DBARemoteTest
{
    @BeforeClass
    public static void setUp() throws Exception
    {
        JVP.properties = new JVPPropertiesImpl();
        JVP.properties.setProperty("JVP.name", "t");
        JVP.log = new LoggerImpl(System.err);
        JVP.traceable = new TraceableImpl(new TraceStreamImpl());
    }

    private static Connection conn() throws Exception
    {
        // An unnamed H2 memory URL gives a new, separate database per call, so closing one
        // connection leaves the others open.
        return DriverManager.getConnection("jdbc:h2:mem:");
    }

    @Test
    public void bookListsKillsAndSweeps() throws Exception
    {
        Connection mine = conn();
        DBA.addSolanoConn(mine);
        final Connection[] other = new Connection[1];
        // The second connection is added from a thread that has ended before the sweep runs.
        Thread t = new Thread() {
            public void run() {
                try { other[0] = conn(); DBA.addSolanoConn(other[0]); } catch (Exception e) { }
            }
        };
        t.start();
        t.join();
        // Thread ids are cast to int because the book's ids are compared as int.
        int me = (int) Thread.currentThread().getId();
        assertTrue(DBA.getSolanoThreadIds().contains(me));
        assertEquals(2, DBA.listSolanoThreads().size());

        // The sweep closes only the connection whose thread has ended; the running test thread
        // keeps its own.
        DBA.closeConnsOfEndedThreads(-1);
        assertTrue(other[0].isClosed());
        assertFalse(mine.isClosed());

        // An id with no connection gives false; killing this thread's id closes its connection and
        // leaves the book empty.
        assertFalse(DBA.killSolanoConnection(-7, "u"));
        assertTrue(DBA.killSolanoConnection(me, "u"));
        assertTrue(mine.isClosed());
        assertTrue(DBA.getSolanoThreadIds().isEmpty());
    }

    @Test(timeout = 30000)
    public void rmiDirectory() throws Exception
    {
        // Creates a registry on the standard RMI port 1099; startServiceDirectory binds under a
        // name built from JVP.name and the argument 2.
        Registry reg = LocateRegistry.createRegistry(1099);
        assertTrue(DBA.startServiceDirectory(2));
        ServiceDirectory dir = (ServiceDirectory) reg.lookup("/t:2/ServiceDirectory");
        assertArrayEquals(new String[] {"Logger", "Tracer"}, dir.getJVPServiceList());

        // getNext returns null while the queue is empty, so each loop polls until the line
        // arrives, bounded by the test timeout.
        JVPServiceQueue q = dir.register("Logger");
        JVP.log.log("hello remote");
        Object line;
        while ((line = q.getNext()) == null || !line.toString().contains("hello remote"))
            ;

        dir.traceSet("JVP.X", 4);
        assertEquals(4, dir.traceLevel("JVP.X"));

        Connection c = conn();
        DBA.addSolanoConn(c);
        int me = (int) Thread.currentThread().getId();
        assertTrue(dir.getSolanoThreadIds().contains(me));
        // A kill through the directory closes the connection just as the DBA call does.
        assertTrue(dir.killSolanoConnection(me));
        assertTrue(c.isClosed());
        // the kill is asked in the remote caller's name, not in the server's own user's
        while ((line = q.getNext()) == null || !line.toString().contains("asks to kill"))
            ;
        // The kill's log line must not put the local user name before "asks".
        assertFalse(line.toString(), line.toString().contains(" " + System.getProperty("user.name") + " asks"));

        // an unregistered queue gets no later lines
        dir.unregister("Logger", q);
        // A second queue shows the line was logged after q was dropped.
        JVPServiceQueue q2 = dir.register("Logger");
        JVP.log.log("after unregister");
        while ((line = q2.getNext()) == null || !line.toString().contains("after unregister"))
            ;
        // "end" is put into q directly, so the loop drains q up to it and checks every earlier
        // line.
        q.addToQueue("end");
        while ((line = q.getNext()) == null || !line.equals("end"))
            assertFalse(String.valueOf(line).contains("after unregister"));
    }

    @Test(timeout = 30000)
    public void unregisterWhileDeliveringSkipsNoOtherQueue() throws Exception
    {
        // q1 unregisters while the forwarder delivers to it: q2 and q3 still get the message
        final JVPServiceImpl s = new JVPServiceImpl(null, "S");
        // All three queues are registered before the forwarder thread starts.
        final JVPServiceQueue q1 = s.register(), q2 = s.register(), q3 = s.register();
        s.addToQueue("m");
        Thread gone = new Thread(() -> s.unregister(q1));
        // Holding q1's monitor makes the forwarder block while delivering "m" to q1; the test
        // waits until it is BLOCKED, then until the unregister thread blocks or ends, before
        // releasing q1.
        synchronized (q1) {
            s.start();  // delivers "m" to q1 first, and waits there for q1
            while (s.getState() != Thread.State.BLOCKED)
                Thread.sleep(10);
            gone.start();
            while (gone.isAlive() && gone.getState() != Thread.State.BLOCKED)
                Thread.sleep(10);
        }
        // q3 comes after q1 in the list and must still get "m".
        assertEquals("m", q3.getNext());
        // If "m" had been skipped for q2, getNext would return "end" instead.
        q2.addToQueue("end");
        assertEquals("m", q2.getNext());
    }

    @Test(timeout = 30000)
    public void controlPortSetsZones() throws Exception
    {
        // Binding to port 0 and closing gets a port number the system just reported free, which
        // JVPControl then listens on.
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        new JVPControl(port).start();
        Socket s = new Socket("localhost", port);
        PrintWriter out = new PrintWriter(s.getOutputStream(), true);
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
        out.println("JVP.DBA=3");
        // Setting a zone answers with the new setting; the empty line that follows gets an answer
        // still holding it.
        assertTrue(in.readLine().contains("JVP.DBA=3"));
        out.println("");
        assertTrue(in.readLine().contains("JVP.DBA=3"));
        s.close();
    }
}
