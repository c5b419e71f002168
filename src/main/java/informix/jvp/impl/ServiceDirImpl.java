/*
 * An RMI remote object that binds itself in the local registry under a name built from the
 * JVP.name property and the VP id, then keeps a list of named services that remote callers look up
 * by name to register or unregister queues. The constructor creates, adds and starts a logger
 * service around JVP.log and a tracer service around JVP.traceable. The other methods pass trace
 * settings to JVP.traceable and thread listings or kill requests to DBA. The service list is
 * static, so every instance shares it.
 */
package informix.jvp.impl;

import informix.jvp.DBA;
import informix.jvp.JVP;
import informix.jvp.JVPService;
import informix.jvp.JVPServiceQueue;
import informix.jvp.ServiceDirectory;

import java.net.ConnectException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Vector;

public class ServiceDirImpl extends UnicastRemoteObject
	implements ServiceDirectory
{
	private static int numServices = 0;
	/**
	 * Stays null until the first addService creates it with room for 10, growing by 5;
	 * findServiceByName treats a null list like an empty one and finds nothing.
	 */
	static Vector services = null;

	public ServiceDirImpl(int vp_id)
	    throws RemoteException
        {
              // Getting the registry stub does not contact the registry, so a registry that is not
              // running only shows up as an exception from rebind below.
              Registry registry = LocateRegistry.getRegistry();
	      try {
		       // With JVP.name set to "jvp" and vp_id 3 the name is "/jvp:3/ServiceDirectory";
		       // rebind replaces any object already bound under that name.
		       String reg = "/"+JVP.properties.getProperty("JVP.name")+":"+vp_id+"/ServiceDirectory";
		       JVP.log.log("DBA API: binding to '"+reg+"'");
                       registry.rebind(reg, this);
	      }
              catch (Exception e)
              {
                 // A failed binding is only logged, and construction goes on, so the logger and
                 // tracer services are still created without a registry entry.
                 JVP.log.log("ServiceDirectory rebind err: " + e.getMessage());

                 if (e instanceof ConnectException)
		            JVP.log.log("Could not connect to RMI, rmiregistry probably not running");
	         if (e instanceof java.rmi.ConnectException)
		            JVP.log.log("Could not connect to RMI, rmiregistry probably not running");
	         else
		            e.printStackTrace();
               }

		if (JVP.log != null) {
			  JVPServiceImpl	service;			// Reference to the log service
		      service = null;

			  /* Create the log service object and register it */
  		 	  service = new JVPServiceImpl(JVP.log, "Logger");
  		 	  try {
  		 		  addService(service);
  		   	  }
  		 	  catch(  RemoteException rmie ) {
  		 		  JVP.log.log("LogTest exception: " + rmie.getMessage());
  		 		  rmie.printStackTrace();
      		  }
  		      // The service is added to the list before it is started.
  		      JVP.log.setService(service);
  		      service.start();
		}
		else
		{JVP.log.log(" Log is null");}
		// Without a traceable object no tracer service is made, but the logger service set up
		// above stays registered.
		if (JVP.traceable == null) {
			JVP.log.log(" traceable is null");
			return;
		}

		JVPServiceImpl	traceService;			// Reference to the trace service
		traceService = null;

		/* Create the trace service object and register it */
		traceService = new JVPServiceImpl(JVP.traceable, "Tracer");
		try {
			  addService(traceService);
		}
		catch(  RemoteException rmie ) {
			  JVP.log.log("LogTest exception: " + rmie.getMessage());
			  rmie.printStackTrace();
	    }
		JVP.traceable.setService(traceService);
		traceService.start();
	}

	/**
	 * Appends without checking names, so a second service whose name matches an earlier one
	 * (ignoring case) can never be found by findServiceByName, which returns the first match.
	 */
	public void addService(JVPService service)
		throws RemoteException
	{
		if (services == null) {
			services = new Vector(10, 5);
		}
		JVP.log.log("Registering service "+service.getServiceName());
		this.services.addElement(service);
	}

	public JVPServiceQueue register(String name) throws RemoteException {
		JVPService service = null;

		// Find the service we are registering to
		service = findServiceByName(name);
		// The name is matched without regard to case; no service by that name gives null.
		return (service == null) ? null : service.register();
	}

	/**
	 * An unknown name is ignored without error.
	 */
	public void unregister(String name, JVPServiceQueue queue)
		throws RemoteException
	{
		JVPService service = null;
		JVP.log.log("SDI: unregister");

		// Find the service we are unregistering from.
		service = findServiceByName(name);
		if (service != null)
			service.unregister(queue);
	}

	/**
	 * Names come back in the order the services were added, so the logger comes before the tracer
	 * when both exist.
	 */
	public String []getJVPServiceList()
	    	throws RemoteException {

		JVPService service = null;
		String ret[] = new String[services.size()];

		for (int index = 0; index < services.size(); index++) {
			service = (JVPService)services.elementAt(index);
			ret[index] = service.getServiceName();
		}
		return ret;
	}

	/**
	 * Linear scan comparing names without regard to case: "logger" finds the service named
	 * "Logger".
	 */
	public JVPService findServiceByName(String serviceName)
		throws RemoteException
	{
		int index;

		JVPService service = null;

		index = 0;
		if (services == null || services.size() == 0) {
			if (services == null) {
				JVP.log.log("findServiceByName: services list is null");
			}
		 	return null;
		}

		while( index < services.size() )
		{
			service = (JVPService)services.elementAt(index++);
			if( service.getServiceName().equalsIgnoreCase(serviceName) ) {
				JVP.log.log("returning service "+service.getServiceName());
				return service;
			}
		}
		return null;
	}

	/**
	 * Both traceSet overloads set the zone first and then trace a confirmation at zone "JVP",
	 * level 1.
	 */
	public void traceSet(String zone, int zoneLevel)
		throws RemoteException {

		JVP.traceable.traceSet(zone, zoneLevel);
		JVP.traceable.tracePrint("JVP", 1, "Set zone "+zone+" to level "+zoneLevel);
	}

	public void traceSet(int zone, int zoneLevel)
		throws RemoteException {
		JVP.traceable.traceSet(zone, zoneLevel);
		JVP.traceable.tracePrint("JVP", 1, "Set zone "+zone+" to level "+zoneLevel);
	}

	public int traceLevel(String zone)
		throws RemoteException {

	    return JVP.traceable.traceLevel(zone);
	}

        public String traceGetZoneTable()
            throws RemoteException
        {
            return JVP.traceable.toString();
        }

   public Vector getSolanoThreadIds() throws RemoteException
   {
      return DBA.getSolanoThreadIds();
   }

   public Vector listSolanoThreads() throws RemoteException
   {
      return DBA.listSolanoThreads();
   }

   /**
    * The caller's host name from RMI is what DBA receives as the user name.
    */
   public boolean killSolanoConnection(int threadNum) throws RemoteException, Exception
   {
      // RMI names the remote caller by its host; a call from outside RMI throws.
      String userName = getClientHost();
	  return DBA.killSolanoConnection(threadNum, userName);
   }

   /**
    * Like killSolanoConnection, but asks DBA to have the thread end itself, with the caller's host
    * passed as the user name.
    */
   public boolean askSolanoThreadToDie(int threadNum) throws RemoteException,
	   Exception
   {
	   String userName = getClientHost();
	   return DBA.askSolanoThreadToDie(threadNum, userName);
   }
}
