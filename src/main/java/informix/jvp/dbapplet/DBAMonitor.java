package informix.jvp.dbapplet;

/**
 * The hand-over between the engine thread and a DBA thread: tasks one way, status or
 * exception the other.
 */
public interface DBAMonitor
{
    int waitDBATask();

    void notifyDBATask(int task);

    void notifyDBAStatus(int status);

    void notifyDBAException(IfxSQLException exception);
}
