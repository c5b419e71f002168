/*
 * Stand-in for the JDBC driver's SQLOutput into the data of an opaque UDT that the stand-in server
 * holds for a handle, or into a row's fields. After each write the whole UDT data (form: see
 * IfmxSQLInStream) is written with UDRLMInfo.writeBytes(handle, data, 0, data.length); length()
 * gives its byte count.
 */
package com.informix.jdbc;

import informix.jvp.dbapplet.DBAMonitor;
import informix.jvp.dbapplet.impl.UDRLMInfo;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLOutput;
import java.sql.SQLXML;
import java.sql.Struct;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * Appends each written value to values in call order; with a nonzero handle, every write rewrites
 * the whole literal, "(" plus the comma-joined values plus ")", as UTF-8 through
 * UDRLMInfo.writeBytes and records its byte count for length().
 */
public class IfmxSQLOutStream implements SQLOutput
{
    final List<Object> values = new ArrayList<Object>();
    private long udtPtr;
    int length;

    public IfmxSQLOutStream(DBAMonitor mon, long conn, long udtPtr)
    {
        this.udtPtr = udtPtr;
    }

    IfmxSQLOutStream()
    {
    }

    void put(Object v) throws SQLException
    {
        values.add(v);
        if (udtPtr == 0)
            return;
        byte[] b = ("(" + IfxObject.join(values.toArray()) + ")").getBytes(StandardCharsets.UTF_8);
        UDRLMInfo.writeBytes(udtPtr, b, 0, b.length);
        length = b.length;
    }

    public int length()
    {
        return length;
    }

    private static SQLException no()
    {
        return new SQLFeatureNotSupportedException();
    }

    public void writeString(String x) throws SQLException { put(x); }
    public void writeBoolean(boolean x) throws SQLException { put(x); }
    public void writeByte(byte x) throws SQLException { put(x); }
    public void writeShort(short x) throws SQLException { put(x); }
    public void writeInt(int x) throws SQLException { put(x); }
    public void writeLong(long x) throws SQLException { put(x); }
    public void writeFloat(float x) throws SQLException { put(x); }
    public void writeDouble(double x) throws SQLException { put(x); }
    public void writeBigDecimal(BigDecimal x) throws SQLException { put(x); }
    public void writeBytes(byte[] x) throws SQLException
    {
        put(x == null ? null : new String(x, StandardCharsets.ISO_8859_1));
    }
    public void writeDate(Date x) throws SQLException { put(x); }
    public void writeTime(Time x) throws SQLException { put(x); }
    public void writeTimestamp(Timestamp x) throws SQLException { put(x); }
    public void writeObject(SQLData x) throws SQLException { put(x); }
    public void writeStruct(Struct x) throws SQLException { put(x); }
    public void writeArray(java.sql.Array x) throws SQLException { put(x); }
    public void writeNString(String x) throws SQLException { put(x); }
    public void writeCharacterStream(Reader x) throws SQLException { throw no(); }
    public void writeAsciiStream(InputStream x) throws SQLException { throw no(); }
    public void writeBinaryStream(InputStream x) throws SQLException { throw no(); }
    public void writeRef(Ref x) throws SQLException { throw no(); }
    public void writeBlob(Blob x) throws SQLException { throw no(); }
    public void writeClob(Clob x) throws SQLException { throw no(); }
    public void writeURL(URL x) throws SQLException { throw no(); }
    public void writeNClob(NClob x) throws SQLException { throw no(); }
    public void writeRowId(RowId x) throws SQLException { throw no(); }
    public void writeSQLXML(SQLXML x) throws SQLException { throw no(); }
}
