package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the engine: the state of one routine call (one openContext), from which
 * {@link Natives} answers the language manager natives. The engine stand-in fills the fields;
 * the constructor gives the context its lminfo and tcb handles.
 *
 * Conventions the natives follow:
 * - Index -1 is the return value, any other index a parameter (0-based, IN and OUT alike).
 * - args: Integer, Short, Long, Double, Float, Boolean, String (char types, decimal as text),
 *   or byte[] (byte forms of com.informix.lang / IfxObject.toIfx); null is SQL NULL. For a
 *   byte-form type a null arg gives getParamValue a zeroed buffer, so pass the type's own NULL
 *   byte form where it has one. maxLength[i] sizes the buffer of getParamValue (0: the arg's
 *   length); argLen[i] is the encLen it reports (datetime/interval qualifier).
 * - What the routine puts back is stored as a Java value (Integer, Short, Long, Double, Float,
 *   Boolean, String, BigDecimal for decimals) or byte[] (putParamValue, byte arrays, UDT data)
 *   into result (index -1, also clearing resultNull) or outValues[idx].
 * - UDT data (codes 40/41): udtData.get(i), else args[i] as byte[], is read through a data handle
 *   (a {@link Natives.Data}); setUDTLength stores the written bytes into udtData and
 *   result/outValues. The row descriptor (getJdr) is this context: column i = parameter i.
 *
 * Beside the call's data: udtHandles (the data handle per index) and handles (C
 * strings made for this call); both are released by close, as is lminfo. The tcb stays
 * registered, so a later signal on it (stmtClose of a shared thread) still finds this context;
 * Natives.release(tcb) drops it.
 */
public class Context
{
    public long lminfo, tcb;
    public String moduleName, signature, sqlName;
    public int[] paramTypes;
    public String[] paramTypeNames;
    public boolean[] isOut, distinct;
    public int[] maxLength, intervalQual, argLen;
    public Object[] args;
    public int retType;
    public String retTypeName;
    public int numReturn, retIntervalQual;
    public boolean retDistinct;
    public Object result;
    public boolean resultNull;
    public Object[] outValues;
    public int iterationState;
    public boolean iterationDone;
    public Object udrContext, dbaThread, monitor;
    public boolean noShareJThread = true;
    public boolean signalled;
    public Map<Integer, byte[]> udtData = new HashMap<Integer, byte[]>();
    public Map<Integer, Long> udtHandles = new HashMap<Integer, Long>();
    public List<Long> handles = new ArrayList<Long>();

    public Context()
    {
        lminfo = Natives.handle(this);
        tcb = Natives.handle(this);
    }

    /** Wakes awaitSignal (MTEventImpl.sendSignal0 on this tcb). */
    public synchronized void signal()
    {
        signalled = true;
        notifyAll();
    }

    /** Waits for the next signal on this tcb and clears it. */
    public synchronized void awaitSignal()
    {
        try {
            while (!signalled)
                wait();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        signalled = false;
    }
}
