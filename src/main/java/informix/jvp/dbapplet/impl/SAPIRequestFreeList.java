package informix.jvp.dbapplet.impl;

import java.util.LinkedList;

/**
 * Pool of SAPIRequestImpl objects, holding at most size of them. The current DBA thread's cached
 * request is used before the shared list.
 */
public class SAPIRequestFreeList
{
    private final int size;
    private final LinkedList<SAPIRequestImpl> list = new LinkedList<SAPIRequestImpl>();

    public SAPIRequestFreeList(int size)
    {
        this.size = size;
    }

    /** The thread's cached request, else a listed one, else a new one. */
    public SAPIRequestImpl getFromFreeList()
    {
        Thread t = Thread.currentThread();
        if (t instanceof DBAThreadImpl)
        {
            DBAThreadImpl dt = (DBAThreadImpl) t;
            SAPIRequestImpl req = dt.getSAPIReqFromThreadCache();
            if (req != null)
            {
                dt.clearSAPIReqThreadCache();
                return req;
            }
        }
        synchronized (list) {
            if (!list.isEmpty())
                return list.removeFirst();
        }
        return new SAPIRequestImpl();
    }

    /** Keeps the request in the current DBA thread's cache when that is empty, else lists it. */
    public void returnToFreeList(SAPIRequestImpl req)
    {
        Thread t = Thread.currentThread();
        if (t instanceof DBAThreadImpl
            && ((DBAThreadImpl) t).getSAPIReqFromThreadCache() == null)
        {
            ((DBAThreadImpl) t).setSAPIReqThreadCache(req);
            return;
        }
        returnToFreeListDirectly(req);
    }

    /** Lists the request; one past the pool size is dropped. */
    public void returnToFreeListDirectly(SAPIRequestImpl req)
    {
        synchronized (list) {
            if (list.size() < size)
                list.addLast(req);
        }
    }
}
