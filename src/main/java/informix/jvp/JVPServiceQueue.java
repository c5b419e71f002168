package informix.jvp;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The remote queue a client of a JVPService reads lines from.
 */
public interface JVPServiceQueue extends Remote
{
    void addToQueue(Object obj) throws RemoteException;

    void flushQueue() throws RemoteException;

    Object getNext() throws RemoteException;
}
