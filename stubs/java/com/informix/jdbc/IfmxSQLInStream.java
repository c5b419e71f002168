/*
 * Stand-in for the JDBC driver's SQLInput over the data of an opaque UDT that the stand-in server
 * holds for a handle (read whole with UDRLMInfo.readBytes(handle, buf, 0, len)), or over a row's
 * fields. UDT data form: UTF-8 text of the fields as a row literal, e.g. "(1,'abc',2.5)" (see
 * IfxObject; the parentheses may be left out); the stand-in server passes an opaque literal's text.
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
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLInput;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Map;

public class IfmxSQLInStream implements SQLInput
{
    private final Object[] values;
    private final Map typeMap;
    private int next;
    private boolean wasNull;

    public IfmxSQLInStream(DBAMonitor mon, long conn, long udtPtr, int len) throws SQLException
    {
        this(udtFields(udtPtr, len), null);
    }

    IfmxSQLInStream(Object[] values, Map typeMap)
    {
        this.values = values;
        this.typeMap = typeMap;
    }

    private static Object[] udtFields(long udtPtr, int len) throws SQLException
    {
        byte[] b = new byte[len];
        UDRLMInfo.readBytes(udtPtr, b, 0, len);
        String s = new String(b, StandardCharsets.UTF_8).trim();
        return ((IfxObject) IfxObject.parse(s.endsWith(")") ? s : "(" + s + ")", new int[1], null)).values;
    }

    private Object get() throws SQLException
    {
        if (next >= values.length)
            throw new SQLException("No more attributes to read");
        Object v = values[next++];
        wasNull = v == null;
        return v;
    }

    private Number num() throws SQLException
    {
        Object v = get();
        return v == null ? Integer.valueOf(0) : v instanceof Number ? (Number) v
            : new BigDecimal(v.toString().trim());
    }

    private String str() throws SQLException
    {
        Object v = get();
        return v == null ? null : v.toString();
    }

    private static SQLException no()
    {
        return new SQLFeatureNotSupportedException();
    }

    public String readString() throws SQLException { return str(); }
    public boolean readBoolean() throws SQLException
    {
        Object v = get();
        return v instanceof Boolean ? (Boolean) v : v != null && v.toString().matches("(?i)t|true|1");
    }
    public byte readByte() throws SQLException { return num().byteValue(); }
    public short readShort() throws SQLException { return num().shortValue(); }
    public int readInt() throws SQLException { return num().intValue(); }
    public long readLong() throws SQLException { return num().longValue(); }
    public float readFloat() throws SQLException { return num().floatValue(); }
    public double readDouble() throws SQLException { return num().doubleValue(); }
    public BigDecimal readBigDecimal() throws SQLException
    {
        String s = str();
        return s == null ? null : new BigDecimal(s.trim());
    }
    public byte[] readBytes() throws SQLException
    {
        String s = str();
        return s == null ? null : s.getBytes(StandardCharsets.ISO_8859_1);
    }
    public Date readDate() throws SQLException
    {
        String s = str();
        return s == null ? null : Date.valueOf(s.trim());
    }
    public Time readTime() throws SQLException
    {
        String s = str();
        return s == null ? null : Time.valueOf(s.trim());
    }
    public Timestamp readTimestamp() throws SQLException
    {
        String s = str();
        return s == null ? null : Timestamp.valueOf(s.trim());
    }
    public Object readObject() throws SQLException
    {
        return IfxObject.member(get(), typeMap);
    }
    public java.sql.Array readArray() throws SQLException
    {
        Object v = get();
        return v == null ? null : (java.sql.Array) ((IfxCollection) v).toArray();
    }
    public boolean wasNull() { return wasNull; }
    public String readNString() throws SQLException { return str(); }
    public Reader readCharacterStream() throws SQLException { throw no(); }
    public InputStream readAsciiStream() throws SQLException { throw no(); }
    public InputStream readBinaryStream() throws SQLException { throw no(); }
    public Ref readRef() throws SQLException { throw no(); }
    public Blob readBlob() throws SQLException { throw no(); }
    public Clob readClob() throws SQLException { throw no(); }
    public URL readURL() throws SQLException { throw no(); }
    public NClob readNClob() throws SQLException { throw no(); }
    public SQLXML readSQLXML() throws SQLException { throw no(); }
    public RowId readRowId() throws SQLException { throw no(); }
}
