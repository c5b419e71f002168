package com.informix.udr;

/**
 * The log a routine writes to (UDREnv.getLog).
 */
public interface UDRLog
{
    void log(String message);
}
