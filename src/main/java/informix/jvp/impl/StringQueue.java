/*
 * An RMI-exported queue where addToQueue appends objects and wakes one waiter, and getNext hands
 * them out in order by a read index. Once the reader has caught up, getNext clears the list,
 * resets the index and waits once; after the wakeup it returns the next element, or null if none
 * arrived.
 */
package informix.jvp.impl;

import informix.jvp.JVPServiceQueue;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Vector;

public class StringQueue extends UnicastRemoteObject
    implements JVPServiceQueue {
    
    int QUEUESIZE = 20;
    int QUEUEINCR = 10;
    
    Vector strqueue = null;
    
    private boolean locked = false;
    private int index = 0;
    
    public StringQueue(int size, int increment)
        throws RemoteException
    {
        strqueue = new Vector(size, increment);
    }
    
    public StringQueue()
        throws RemoteException
    {
        strqueue = new Vector(QUEUESIZE, QUEUEINCR);
    }
    
    public synchronized void addToQueue(Object obj)
        throws RemoteException {

        strqueue.addElement(obj);
        this.notify();
    }
    
    public synchronized void flushQueue()
        throws RemoteException {
        
        strqueue.removeAllElements();
        index = 0;
    }
    
    /**
     * Example: after two adds and two reads the index is 2, so the list is flushed and the call
     * waits; a later addToQueue puts its object at index 0, which is returned.
     */
    public synchronized Object getNext() {
            
        /* Block */
        if (index >= strqueue.size()) {
            try {
                flushQueue();
            } catch (Exception e) {
                System.out.println("StringQueue.getNext exception: "+
                    e.getMessage());
                e.printStackTrace();
            }
            
            try {
                this.wait();
            } catch (Exception e) {
                System.out.println("StringQueue.getNext exception: "+
                    e.getMessage());
                e.printStackTrace();
            }
        }
        
        if (index < strqueue.size()) {
            return strqueue.elementAt(index++);
        }
        
        return null;
    }
}
