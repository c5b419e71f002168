/*
 * Stand-in for the JDBC driver's SQLInput over a distinct-type argument: the one value is the base
 * value of argument i, read through the scalar UDRLMInfo natives for the base type code.
 */
package com.informix.jdbc;

import informix.jvp.dbapplet.DBAMonitor;
import informix.jvp.dbapplet.impl.UDREnvImpl;
import informix.jvp.dbapplet.impl.UDRLMInfo;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.SQLException;

public class SQLDistinctInput extends IfmxSQLInStream
{
    public SQLDistinctInput(DBAMonitor mon, long conn, long lminfo, int i, int type)
    {
        super(new Object[] { base(lminfo, i, type) }, null);
    }

    /**
     * A NULL reads back as each base type's own marker: MIN_VALUE for short, int and bigint, -1
     * for boolean, the isNull flag for double and float, null digits for decimals, and a 0 pointer
     * for every other code.
     */
    private static Object base(long lminfo, int i, int type)
    {
        boolean[] isNull = new boolean[1];
        switch (type)
        {
        case 1:
            short s = UDRLMInfo.getShortInputParamValue(lminfo, i);
            return s == Short.MIN_VALUE ? null : (Object) s;
        case 2:
            int n = UDRLMInfo.getIntInputParamValue(lminfo, i);
            return n == Integer.MIN_VALUE ? null : (Object) n;
        case 52:
            long l = UDRLMInfo.getBigintInputParamValue(lminfo, i);
            return l == Long.MIN_VALUE ? null : (Object) l;
        case 3:
            double d = UDRLMInfo.getDoubleInputParamValue(lminfo, isNull, i);
            return isNull[0] ? null : (Object) d;
        case 4:
            float f = UDRLMInfo.getFloatInputParamValue(lminfo, isNull, i);
            return isNull[0] ? null : (Object) f;
        case 45:
            int b = UDRLMInfo.getBooleanInputParamValue(lminfo, i);
            return b == -1 ? null : (Object) (b != 0);
        case 5:
        case 8:
            int[] scale = new int[1];
            String digits = UDRLMInfo.getParamValueAsString(lminfo, i, scale);
            return digits == null ? null : new BigDecimal(new BigInteger(digits), scale[0]);
        default:
            int[] len = new int[1];
            long p = UDRLMInfo.getStringInputParamValue(lminfo, i, len);
            if (p == 0)
                return null;
            byte[] buf = new byte[len[0]];
            UDREnvImpl.copyCStringWithLen(p, buf, len[0]);
            return new String(buf);
        }
    }
}
