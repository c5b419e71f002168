package informix.jvp.dbapplet.impl;

import informix.jvp.dbapplet.DBAManager;

import java.util.Hashtable;

/**
 * Keeps one class loader per jar name. loadUDRClass and unloadUDRClasses are synchronized on this
 * manager.
 */
public class UDRDBAManagerImpl implements DBAManager
{
	 Hashtable jarMap = null;

	JVPClassLoader   solanoLoader = null;
	public boolean passwordCheck = true;

	public UDRDBAManagerImpl ()
	{
	    jarMap = new Hashtable();
	    solanoLoader = new JVPClassLoader(true);
	}

   /*********************************************************
   *
   *            L O A D U D R C L A S S
   *
   *
   *********************************************************
   */
  @Override
  public synchronized void loadUDRClass(String moduleName) throws ClassNotFoundException
  {
    loadClassWorkhorse(moduleName);
  }

  void loadClassWorkhorse(String moduleName) throws ClassNotFoundException
  {
    JVPClassLoader loader = null;
    boolean needEntry = false;
    boolean addRef = false;
    String jarName = null;

    // moduleName must contain ':', or substring throws. For example, "a.jar:pkg.Cls" gives jarName
    // "a.jar".
    int pos = moduleName.indexOf(":");

    jarName = moduleName.substring(0,pos);

    // Check if classloader exists
    loader = (JVPClassLoader) jarMap.get(jarName);

    // A global jar reference is added only when this map had no loader. The reference is skipped
    // when the OS name starts with WINOS.
    if(loader == null)
      addRef = true;
    // check if this is a classloader to be kept around or one used
    // once for a function implementation's jar file
    if (loader == null
        || unloadUDRClasses(jarName) == true)
    {
      loader = new JVPClassLoader(jarName);
      needEntry = true;
    }

    loader.loadClass(moduleName, true);

    if (needEntry)
    {
       System.out.println("ADDING TO JARMAP: " + jarName + " + " + loader);
       jarMap.put(jarName, loader);
    }

    /*
    * add jar reference to the global JVP list
    */
    if( (JarHandler.thisOS.startsWith(JarHandler.WINOS)) == false &&
        addRef )
    {

      //ADDREF: -1 on failure
      if(UDRLMInfo.addJarReferenceToList(jarName, UDRDBAContextImpl.javaLangHandle, UDRDBAContextImpl.vpid) == -1)
          throw new ClassNotFoundException("Error adding jar " + jarName +
                                 " reference to global JVP list");
    }
  }

  @Override
  public synchronized boolean unloadUDRClasses(String jarName)
  {
    // On Windows, loaders are never unloaded.
    if (JarHandler.thisOS.startsWith(JarHandler.WINOS))
        return false;

    if(jarName != null)
    {
      // REMOVE REF: true if lastRef, false otherwise
      if(UDRLMInfo.getJarRemoveFlag(UDRDBAContextImpl.javaLangHandle,UDRDBAContextImpl.vpid, jarName))
      {
        jarMap.remove(jarName);
        return true;
      }
    }
    return false;
  }


    @Override
    public Class getLoadedClass(String name) throws ClassNotFoundException
    {
       // Without ':', pos is -1 and substring(0) is the whole name, which is then loaded through
       // Class.forName.
       int pos = name.indexOf(":");
       String clsName = name.substring(pos+1); // isolate the class name

       if (pos != -1)
       {
           String jarName = name.substring(0, pos);

           JVPClassLoader loader = (JVPClassLoader) jarMap.get(jarName);

           return loader.getClass(clsName);
       }
       // else load using System classLoader
       return Class.forName(clsName);
    }

    //Placer for the solanoLoader
    public JVPClassLoader getsolanoLoader()
    {
	return solanoLoader;
    }

    private native void addJarToList(String path);
}
