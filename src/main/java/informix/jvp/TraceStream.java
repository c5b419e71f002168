package informix.jvp;

/**
 * Marks the stream trace lines are written to (TraceStreamImpl); nothing is called through it.
 */
public interface TraceStream
{
}
