/*
 * Stand-in for the JDBC driver's SQLOutput for a distinct-type result or OUT value: the value
 * written becomes the base value of index i (-1: the return value) through the scalar UDRLMInfo
 * natives for the base type code; over an opaque base type (40, 41) it is written as UDT data
 * (see IfmxSQLOutStream) and length() gives its byte count.
 */
package com.informix.jdbc;

import informix.jvp.dbapplet.DBAMonitor;
import informix.jvp.dbapplet.impl.UDRLMInfo;

import java.math.BigDecimal;
import java.sql.SQLException;

public class SQLDistinctOutput extends IfmxSQLOutStream
{
    private final long lminfo;
    private final int i, type;

    public SQLDistinctOutput(DBAMonitor mon, long conn, long lminfo, int i, int type)
    {
        super(mon, conn, type != 40 && type != 41 ? 0
            : i == -1 ? UDRLMInfo.getUDTRetDataHandle(lminfo) : UDRLMInfo.getUDTArgDataHandle(lminfo, i));
        this.lminfo = lminfo;
        this.i = i;
        this.type = type;
    }

    @Override
    void put(Object v) throws SQLException
    {
        if (v == null)
        {
            if (i == -1)
                UDRLMInfo.setReturnIsNull(lminfo);
            return;
        }
        Number n = v instanceof Number ? (Number) v : null;
        switch (type)
        {
        case 1: UDRLMInfo.putShortOutputParamValue(lminfo, n.shortValue(), i); break;
        case 2: UDRLMInfo.putIntOutputParamValue(lminfo, n.intValue(), i); break;
        case 52: UDRLMInfo.putBigintOutputParamValue(lminfo, n.longValue(), i); break;
        case 3: UDRLMInfo.putDoubleOutputParamValue(lminfo, n.doubleValue(), i); break;
        case 4: UDRLMInfo.putFloatOutputParamValue(lminfo, n.floatValue(), i); break;
        case 45: UDRLMInfo.putBooleanOutputParamValue(lminfo, (Boolean) v, i); break;
        case 5:
        case 8:
            BigDecimal d = (BigDecimal) v;
            UDRLMInfo.putDecString(lminfo, d.unscaledValue().toString(), i, d.scale());
            break;
        case 40:
        case 41: super.put(v); break;
        default: UDRLMInfo.putStringOutputParamValue(lminfo, v.toString(), i);
        }
    }
}
