package informix.jvp.dbapplet.impl;

import informix.jvp.dbapplet.DBAMonitor;

/**
 * One routine call's Java side: its UDREnvImpl, and its SQLJParamImpl, which is made on the DBA
 * thread at the first invokeUDR (after the module's class is loaded through the manager when the
 * module names a jar). Built by openContext on the engine thread.
 */
public class PerJavaUDRContext
{
    /** True when the context has no first JDBC connection. */
    public boolean noJdbcConn;

    private String moduleName;
    private DBAMonitor dbaMonitor;
    private long lminfo;
    private UDREnvImpl env;
    private SQLJParamImpl paramMgr;

    public PerJavaUDRContext(String dbaName, String module, DBAMonitor mon, long lminfo)
    {
        this.moduleName = module;
        this.dbaMonitor = mon;
        this.lminfo = lminfo;
        env = new UDREnvImpl(lminfo);
        noJdbcConn = UDRLMInfo.getConnection(lminfo) == 0;
    }

    public UDREnvImpl getUDREnv()
    {
        return env;
    }

    public SQLJParamImpl getParamMgr()
    {
        return paramMgr;
    }

    public String getModuleName()
    {
        return moduleName;
    }

    public void setModuleName(String newName)
    {
        moduleName = newName;
    }

    /**
     * Runs the routine on the current DBA thread. A class missing from its jar gives -9442.
     */
    public void invokeUDR() throws Throwable
    {
        if (paramMgr == null)
        {
            if (moduleName.indexOf(':') != -1)
            {
                try {
                    UDRDBAContextImpl.udrDBAManager.loadUDRClass(moduleName);
                } catch (ClassNotFoundException cnfe) {
                    throw GenErr.sqle(-9442, "<" + moduleName + "> : " + cnfe.getMessage());
                }
            }
            paramMgr = new SQLJParamImpl(dbaMonitor, lminfo);
        }
        paramMgr.invoke(lminfo);
    }

    /** Drops the routine's state, the param manager and the env. */
    public void cleanup()
    {
        if (env != null)
            env.setUDRState(null);
        env = null;
        paramMgr = null;
    }
}
