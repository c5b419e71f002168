package informix.jvp.dbapplet;

/**
 * Loads and unloads the classes of routines, per jar (UDRDBAManagerImpl).
 */
public interface DBAManager
{
    void loadUDRClass(String moduleName) throws ClassNotFoundException;

    boolean unloadUDRClasses(String jarName);

    Class getLoadedClass(String name) throws ClassNotFoundException;
}
