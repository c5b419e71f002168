package informix.jvp.impl;

import informix.jvp.JVPFactory;

import java.util.Hashtable;

class JVPFactoryImpl implements JVPFactory
{
  private Hashtable factorylist = null;
  JVPFactoryImpl()
    {
      factorylist = new Hashtable();
    }

  /**
   *
   * @param dbname database name used to register the factory
   *
   * @returns valid Hashtable object if available otherwise returns null
   */
  public Hashtable getDbFactory(String dbname)
  {
    return((Hashtable)factorylist.get(dbname));
  }

  /**
   *
   * @param dbname database name used to register the factory
   *
   * @param factory Hashtable object
   */
  public void addDbFactory(String dbname, Hashtable factory)
    {
      // Hashtable rejects a null dbname or factory with NullPointerException. A second add for the
      // same dbname replaces the first.
      factorylist.put(dbname, factory);
    }

};
