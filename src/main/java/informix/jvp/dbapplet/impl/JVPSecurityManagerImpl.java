package informix.jvp.dbapplet.impl;

import java.security.Permission;

/**
 * The security manager init installs. It permits every check, so the VP's own
 * work (files, sockets, RMI, class loading, threads) runs as without one.
 */
public class JVPSecurityManagerImpl extends SecurityManager
{
    public void checkPermission(Permission perm)
    {
    }

    public void checkPermission(Permission perm, Object context)
    {
    }
}
