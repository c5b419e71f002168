package informix.jvp.dbapplet.impl;

import com.informix.jdbc.IfxResultSetMetaData;

/**
 * A reusable request on a row descriptor (jdr): its column count and column types, read through
 * UDRLMInfo. It holds no state of its own.
 */
public class SAPIRequestImpl
{
    public int getJdrNumCols(long jdr)
    {
        int[] types = UDRLMInfo.getColTypeids(jdr);
        return types == null ? 0 : types.length;
    }

    /** Sets the type of each column (1-based) of desc from the descriptor. */
    public void initOutputResultSetMetaData(IfxResultSetMetaData desc, long jdr)
    {
        int n = getJdrNumCols(jdr);
        for (int i = 0; i < n; i++)
            desc.setColumnType(i + 1, UDRLMInfo.getSingleColTypeid(jdr, i));
    }
}
