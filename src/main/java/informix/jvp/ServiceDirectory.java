package informix.jvp;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Vector;

/**
 * The remote face of the VP's service directory (ServiceDirImpl): services, trace zones and
 * the Solano connections of DBA threads.
 */
public interface ServiceDirectory extends Remote
{
    JVPServiceQueue register(String name) throws RemoteException;

    void unregister(String name, JVPServiceQueue queue) throws RemoteException;

    String[] getJVPServiceList() throws RemoteException;

    void traceSet(String zone, int level) throws RemoteException;

    void traceSet(int zone, int level) throws RemoteException;

    int traceLevel(String zone) throws RemoteException;

    String traceGetZoneTable() throws RemoteException;

    Vector getSolanoThreadIds() throws RemoteException;

    Vector listSolanoThreads() throws RemoteException;

    boolean killSolanoConnection(int threadNum) throws RemoteException, Exception;

    boolean askSolanoThreadToDie(int threadNum) throws RemoteException, Exception;
}
