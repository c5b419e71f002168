/*
 * Stand-in for the JDBC driver's data pointer handed to routines taking sendrecv, impexp or
 * impexpbin values: the routine context (lminfo), the argument index and the argument's text
 * (impexp; null otherwise), and the byte count written, which the caller records as the
 * result's length. Plainest form.
 */
package com.informix.jdbc;

public class IfxDataPointer
{
    public long lminfo;
    public int written;
    int index;
    String text;

    public IfxDataPointer(long lminfo, int index, String text)
    {
        this.lminfo = lminfo;
        this.index = index;
        this.text = text;
    }
}
