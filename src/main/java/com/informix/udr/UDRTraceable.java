package com.informix.udr;

/**
 * The trace facility a routine sees (UDREnv.getTraceable): print a line in a zone at a level,
 * and ask the level a zone is traced at.
 */
public interface UDRTraceable
{
    void tracePrint(String zone, int level, String message);

    int traceLevel(String zone);
}
