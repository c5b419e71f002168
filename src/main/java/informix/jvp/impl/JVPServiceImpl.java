package informix.jvp.impl;

import informix.jvp.JVP;
import informix.jvp.JVPService;
import informix.jvp.JVPServiceQueue;

import java.lang.reflect.Proxy;
import java.util.Vector;

public class JVPServiceImpl
extends Thread
implements JVPService
{

    /*-------------------------------------------*\
    |    Local vars                               *
    \*-------------------------------------------*/
    private String serviceName         = null;
    private Object service         = null;
    private StringQueue strqueue = null;
    private Vector clients       = null;
    private String zone = "JVP.DBA.JVPService";

    /*-------------------------------------------*\
    |    Methods                                  *
    \*-------------------------------------------*/

    /**
     *  Constructor; sets service and name.
     *
     * @param service the service object that will respond to queued
     * requests.
     * @param name the name by which this service can be retrieved
     */
    public JVPServiceImpl(Object service, String name)
    {
	// Daemon, so this endlessly looping forwarder does not keep the VM from exiting.
	setDaemon(true);
	this.service = service;
	serviceName = name;
	strqueue = newQueue();
	clients = new Vector(3,3);
    }

    /**
     * Returns null if StringQueue construction throws; the exception is logged and callers receive
     * that null.
     */
    static StringQueue newQueue() {
		try {
		    return new StringQueue();
	    }
	    catch (Exception e){
		    JVP.log.log("JVPServiceImpl constructor: remote exception: "+e.getMessage());
		    e.printStackTrace();
		    return null;
	    }
    }

    /**
     * Returns the name of this service.
     */
    public String getServiceName()
    {
	return serviceName;
    }

    /*
     * Adds a message to the queue of this service.
     */
    public synchronized void addToQueue(String value)
    {
      // Synchronized on this service, so concurrent producers add one at a time; a failure is
      // logged, not thrown.
      try{
	strqueue.addToQueue(value);
	}
      catch (Exception e){
	JVP.log.log("JVPService.addToQueue remote exception: "+e.getMessage());
	e.printStackTrace();
      }
    }

    /**
     * Forwards the messages of the service queue to all the client queues
     */
    public void run ()
    {
	  String value;
	  JVP.traceable.tracePrint(zone,5,"JVPServiceImpl run "+getServiceName()+" JVPService");
	while (true) {
    	  // Runs for the thread's life; each non-null message from the service queue is copied to
    	  // every registered client queue.
    	  if ( (value = (String)strqueue.getNext()) != null) {
	      addToClientQueues(value);
          }
	}
    }

    /**
     * Returns the queue of this service.
     */
    public JVPServiceQueue getQueue ()
    {
	return strqueue;
    }

    /*
     * Creates a new queue and returns it as a result.
     */
    public JVPServiceQueue register ()
    {
	StringQueue queue = newQueue ();
	clients.addElement (queue);
	return queue;
    }

    /*
     * Removes the queue requested
     */
    public void unregister (JVPServiceQueue queue)
    {
      // A remote client hands back the queue's stub, which matches the queue through its handler.
      // A queue that was never registered is ignored.
      Object key = (queue != null && Proxy.isProxyClass(queue.getClass())) ? Proxy.getInvocationHandler(queue) : queue;
      if (!clients.contains(key)) return;
      int index = clients.indexOf(key);
      if (index < 0) return;
      clients.removeElementAt(index);
    }

    /*
     * Adds the message to all the client queues.
     */
    private void addToClientQueues(String message)
    {
	int index = 0;
	StringQueue queue = null;
	if (clients.size() <= 0) return;
         index = 0;
	// unregister waits on clients until every queue has the message, so no index moves here.
	synchronized (clients) {
    	  while (index < clients.size()) {
	      queue = (StringQueue)clients.elementAt(index++);
	      // A failure on one client queue is logged and the remaining queues still get the
	      // message.
	      try {
		  queue.addToQueue(message);
	      } catch (Exception e){
	    	  JVP.log.log("addToClientQueues : remote exception: "+e.getMessage());
	    	  e.printStackTrace();
	      }
          }
	}
    }
}
