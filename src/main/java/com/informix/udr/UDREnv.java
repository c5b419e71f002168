package com.informix.udr;

import informix.jvp.JVPProperties;

/**
 * What a routine learns about its call: names, locales, parameter types, its state kept between
 * calls, the iteration state of an iterator routine, and the log, trace and properties of the VP.
 */
public interface UDREnv
{
    String getName();

    String getClientLocale();

    String getDBLocale();

    String[] getParamTypeName();

    String getReturnTypeName();

    void setUDRState(Object state);

    Object getUDRState();

    int getSetIterationState();

    void setSetIterationIsDone(boolean done);

    UDRTraceable getTraceable();

    UDRLog getLog();

    JVPProperties getProperties();
}
